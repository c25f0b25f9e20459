/*
 * Drives one account through its life against the stub server. It registers through
 * CsRegisterExecutor, signs in, accepts the EULA and requests a password reset. It then changes
 * the password and the user name through CsDigitalCabinetUserManager's asynchronous calls. Each
 * step checks both the server's answer and what the app stored locally.
 */
package com.zenvitec.cs.dc;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;

import com.zenvitec.cm.CmUtils;
import com.zenvitec.cs.StubCloud;
import com.zenvitec.cs.dc.params.CsChangePasswordParam;
import com.zenvitec.cs.dc.params.CsGetUserInfoParam;
import com.zenvitec.cs.dc.params.CsUpdateUserInfoParam;
import com.zenvitec.cs.dc.response.CsGetUserInfoResponse;
import com.zenvitec.cs.dc.response.CsResponseBaseAbstract;
import com.zenvitec.cs.dc.user.CsDCUserInfoSettings;

import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowLooper;

import java.util.UUID;
import java.util.concurrent.atomic.AtomicReference;

/**
 * Register (CsRegisterExecutor), accept the EULA, reset the password, then change the password and update
 * the user info through CsDigitalCabinetUserManager, against the stand-in server.
 */
@RunWith(RobolectricTestRunner.class)
public class AccountTest {
	@Rule public StubCloud cloud = new StubCloud();

	/**
	 * Waits up to 20 seconds for a callback to fill ref, idling the main looper every 20 ms so
	 * results posted there are delivered. On timeout it returns null, which the callers'
	 * assertNotNull turns into a failure.
	 */
	static CsResponseBaseAbstract await(AtomicReference<CsResponseBaseAbstract> ref) throws InterruptedException {
		long end = System.currentTimeMillis() + 20000;
		while (ref.get() == null && System.currentTimeMillis() < end) { ShadowLooper.idleMainLooper(); Thread.sleep(20); }
		return ref.get();
	}

	@Test
	public void registerAgreeResetChangePasswordAndUpdate() throws Exception {
		// This first account only makes the REST host known; the executor under test then
		// registers a second account.
		cloud.register("first-pw1"); // any account: the REST host is known from here on
		CsRegisterExecutor reg = new CsRegisterExecutor();
		reg.email = "r" + UUID.randomUUID().toString().substring(0, 8) + "@example.com";
		reg.password = "secret12";
		reg.nickname = "Ren";
		// executeSync returns once the run is over, so the response state can be read right after.
		reg.executeSync();
		assertEquals(-207, reg.getResponseState().errorCode); // registered: the state machine's success code
		// Registration also stores the new email in the local user info.
		assertEquals(reg.email, CsDCUserInfoSettings.getInstanceFromSystemSettings().getUserInfo().email);

		// The EULA, reset and manager calls all run after this sign-in, with the test licence
		// granted.
		assertEquals(0, cloud.signIn(reg.email, "secret12", true).errorCode);
		CsAgreeEULAExecutor eula = new CsAgreeEULAExecutor();
		eula.eulaAgreeVersion = 2;
		eula.executeSync();
		assertEquals(0, eula.getResponseState().errorCode);
		CsResetPasswordExecutor reset = new CsResetPasswordExecutor();
		reset.email = reg.email;
		reset.executeSync();
		assertEquals(0, reset.getResponseState().errorCode);

		CsDigitalCabinetUserManager mgr = new CsDigitalCabinetUserManager();
		CsChangePasswordParam change = new CsChangePasswordParam();
		change.passwordOld = "secret12";
		change.passwordNew = "secret34";
		AtomicReference<CsResponseBaseAbstract> changed = new AtomicReference<>();
		// The answer arrives through the callback, which only sets the reference; await then polls
		// for it.
		mgr.changePasswordAsync(change, CsCloudServiceExecutorAsyncTaskLoader.AutoLoginBehavior.MODE_DO_NOT_USER_INTERACTION_IF_WARING,
				CmUtils.getApplicationContext(), changed::set);
		assertNotNull("no answer to the password change", await(changed));
		assertEquals(0, changed.get().errorCode);
		// The change is checked three ways: the locally stored password, a refused login with the
		// old password and an accepted login with the new one.
		assertEquals("secret34", CsDCUserInfoSettings.getInstanceFromSystemSettings().getUserInfo().password);
		assertEquals(123, cloud.login(reg.email, "secret12").errorCode); // the old one no longer works
		assertEquals(0, cloud.login(reg.email, "secret34").errorCode);

		CsUpdateUserInfoParam update = new CsUpdateUserInfoParam();
		// The update carries the current password, which is secret34 after the change above.
		update.password = "secret34";
		update.name = "Renamed";
		AtomicReference<CsResponseBaseAbstract> updated = new AtomicReference<>();
		mgr.updateUserToServer(update, CsCloudServiceExecutorAsyncTaskLoader.AutoLoginBehavior.MODE_DO_NOT_USER_INTERACTION_IF_WARING,
				CmUtils.getApplicationContext(), updated::set);
		assertNotNull("no answer to the update", await(updated));
		assertEquals(0, updated.get().errorCode);
		assertEquals("Renamed", CsDCUserInfoSettings.getInstanceFromSystemSettings().getUserInfo().nickname);
		// Reading the user info straight from the server shows that the rename reached it, not
		// just the local copy.
		CsGetUserInfoResponse info = CsCloudService.executeGetUserInfoWithParams(new CsGetUserInfoParam());
		assertEquals("Renamed", info.name);
	}
}
