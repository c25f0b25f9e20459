/*
 * Runs the normal login flow with ShadowLicensedUserSettings installed as a shadow, so the licence
 * check passes and a new user's first login ends signed in. It reuses LoginActivityTest's login
 * helper and teardown, then reads the stored user info.
 */
package com.zenvitec.li;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;

import com.zenvitec.cs.ShadowLicensedUserSettings;
import com.zenvitec.cs.StubCloud;
import com.zenvitec.cs.dc.user.CsDCUserInfoSettings;

import org.junit.After;
import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.LooperMode;

/**
 * The login of LoginActivity past the licence check, with the test's own app licence (ShadowLicensedUserSettings; the
 * stand-in grants none), against the stand-in server.
 */
@RunWith(RobolectricTestRunner.class)
@LooperMode(LooperMode.Mode.PAUSED)
@Config(shadows = ShadowLicensedUserSettings.class)
public class LicensedLoginTest {
	@Rule public StubCloud cloud = new StubCloud();

	@After
	public void closeScreens() {
		// Borrows LoginActivityTest's teardown, which destroys the activities in the shared static
		// list that loginThroughScreen adds to.
		new LoginActivityTest().closeScreens();
	}

	/** A new user's first login, behind the test's own licence: the server keeps no settings backup yet, and the login ends signed in. */
	@Test
	public void newUsersFirstLoginWithLicenceSignsIn() throws Exception {
		String mail = cloud.register("secret1");
		// A null result means awaitError found no error box before its 20-second wait ran out.
		assertNull(LoginActivityTest.loginThroughScreen(cloud.root + "?cid=ORG1", mail, "secret1")); // no error box while the login ends
		assertNotNull(CsDCUserInfoSettings.getInstanceFromSystemSettings().getUserInfo().userId);
		assertEquals(mail, CsDCUserInfoSettings.getInstanceFromSystemSettings().getUserInfo().loginName);
	}
}
