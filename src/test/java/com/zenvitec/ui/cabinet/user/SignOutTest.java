/*
 * Signs a user in, marks the stored user info with an organisation login id, then calls
 * logoutWithClearPasscode. It checks that the next started activity is LoginActivity, that the
 * stored user has no userId but keeps coLoginId, and that a user-info request to the server now
 * returns error 106. The login screen is found by polling ShadowApplication's queue of started
 * activities for up to twenty seconds.
 */
package com.zenvitec.ui.cabinet.user;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;

import android.app.Application;
import android.content.Intent;

import com.zenvitec.cs.StubCloud;
import com.zenvitec.cs.dc.CsCloudService;
import com.zenvitec.cs.dc.params.CsGetUserInfoParam;
import com.zenvitec.cs.dc.user.CsDCUserInfo;
import com.zenvitec.cs.dc.user.CsDCUserInfoSettings;
import com.zenvitec.li.LoginActivity;

import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.Shadows;
import org.robolectric.shadows.ShadowApplication;
import org.robolectric.shadows.ShadowLooper;

/** Sign out (the logout command's LoginPageActivity.logoutWithClearPasscode): the server session ends, the organisation stays, the login screen opens. */
@RunWith(RobolectricTestRunner.class)
public class SignOutTest {
	@Rule public StubCloud cloud = new StubCloud();

	@Test
	public void signOutEndsTheSessionAndKeepsTheOrganisation() throws Exception {
		com.zenvitec.dm.FreshDrives.reset();
		String mail = cloud.register("secret12");
		cloud.signIn(mail, "secret12", true);
		CsDCUserInfoSettings settings = CsDCUserInfoSettings.getInstanceFromSystemSettings();
		CsDCUserInfo signedIn = settings.getUserInfo();
		// The id is written back through the settings object, so logout finds it in stored state
		// and not only in this local copy.
		signedIn.coLoginId = "ORG1"; // as signed in through an organisation
		settings.updateUserInfoForSettings(signedIn);
		ShadowApplication app = Shadows.shadowOf((Application) RuntimeEnvironment.getApplication());
		// Clearing the queue drops activities started earlier, so the first one polled is the one
		// logout starts.
		app.clearNextStartedActivities();
		LoginPageActivity.logoutWithClearPasscode(true);
		Intent next = null;
		long end = System.currentTimeMillis() + 20000;
		// Each pass runs posted main-thread work before taking the next started intent from the
		// queue, so an activity started from a posted task is still seen.
		while (next == null && System.currentTimeMillis() < end) { ShadowLooper.idleMainLooper(); next = app.getNextStartedActivity(); Thread.sleep(20); }
		assertNotNull("the login screen did not open", next);
		assertEquals(LoginActivity.class.getName(), next.getComponent().getClassName());
		// Settings are read again instead of reusing signedIn, so the assertions see what logout
		// stored.
		CsDCUserInfo u = CsDCUserInfoSettings.getInstanceFromSystemSettings().getUserInfo();
		assertNull(u.userId);
		assertEquals("ORG1", u.coLoginId);
		// The request goes to the server, which shows that the session ended there too and not
		// only in local settings.
		assertEquals(106, CsCloudService.executeGetUserInfoWithParams(new CsGetUserInfoParam()).errorCode); // not logged in any more
	}
}
