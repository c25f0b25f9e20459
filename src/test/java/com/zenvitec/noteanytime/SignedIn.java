/*
 * Signs in a test account and then launches the app the way the home screen does. signIn registers
 * and logs in through StubCloud and falls back to a fixed local account when that fails. It copies
 * the answer into the stored user info, marks auto-login and adds a one-day "CR" licence. startUp
 * runs StartupActivity after the sign-in, returns the intent it started and waits until the app's
 * task manager is no longer busy. nextStarted pumps the main looper until an activity starts a
 * screen or 30 s pass.
 */
package com.zenvitec.noteanytime;

import com.zenvitec.cs.StubCloud;
import com.zenvitec.cs.dc.response.CsLoginResponse;
import com.zenvitec.cs.dc.user.CsDCUserInfo;
import com.zenvitec.cs.dc.user.CsDCUserInfoSettings;

import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;

/**
 * Test helper: signs a new account in against the stand-in server through the app's own login call, keeps the
 * answer in the user settings as LoginDriver.updateUserInfo does, and gives the account the app ("CR") licence by
 * the test's own call (the stand-in grants none).
 */
public final class SignedIn {
	private SignedIn() { }

	/** Runs the main looper (and waits, bounded) until the activity starts another screen; null if none. */
	public static android.content.Intent nextStarted(android.app.Activity activity) throws InterruptedException {
		// Each pass idles the main looper and checks for a started activity, sleeping 20 ms
		// between passes. getNextStartedActivity takes the intent off Robolectric's queue, so each
		// started screen is returned once.
		long end = System.currentTimeMillis() + 30000;
		while (System.currentTimeMillis() < end) {
			org.robolectric.shadows.ShadowLooper.idleMainLooper();
			android.content.Intent next = org.robolectric.Shadows.shadowOf(activity).getNextStartedActivity();
			if (next != null) return next;
			Thread.sleep(20);
		}
		return null;
	}

	/** Signs in and lets the launcher run the app's first-start setup; returns what StartupActivity opened. */
	public static android.content.Intent startUp(StubCloud cloud) throws InterruptedException {
		// The account must be saved before StartupActivity is built; without it the launcher
		// routes to the login screen, as StartupActivityTest shows.
		signIn(cloud);
		android.content.Intent launch = new android.content.Intent(android.content.Intent.ACTION_MAIN).addCategory(android.content.Intent.CATEGORY_LAUNCHER);
		StartupActivity startup = org.robolectric.Robolectric.buildActivity(StartupActivity.class, launch).setup().get();
		android.content.Intent next = nextStarted(startup);
		// the first start's background work (the my-item migration asks the server) ends before the test goes on;
		// a start while it runs is refused with CmTaskBusy
		com.zenvitec.un.UnEditor.waitFor(() -> !com.zenvitec.cm.CmTaskManager.getInstance().isBusy());
		return next;
	}

	public static CsDCUserInfo signIn(StubCloud cloud) {
		// Against the stand-in server when it answers the login; else the app's own local sign-in state
		// (a stored user id, which is what LoginPageActivity.isAlreadyLoggedIn reads).
		CsLoginResponse res = null;
		// A registration or login that throws, or that answers without a user id, falls back to a
		// fixed local account so that the sign-in state is still written.
		try {
			String mail = cloud.register("secret1");
			res = cloud.login(mail, "secret1");
		} catch (RuntimeException e) {
			res = null;
		}
		if (res == null || res.userId == null) {
			res = new CsLoginResponse();
			res.userId = "u-test-1";
			res.loginName = res.email = "u-test-1@example.com";
			res.name = "u-test-1";
		}
		// Every response field is copied into the stored info, and auto-login plus
		// already-logged-in are set so the app treats the account as signed in.
		CsDCUserInfoSettings settings = CsDCUserInfoSettings.getInstanceFromSystemSettings();
		CsDCUserInfo info = settings.getUserInfo();
		info.coLoginId = res.coLoginId;
		info.companyId = res.companyId;
		info.loginName = res.loginName;
		info.restHost = res.restHost;
		info.email = res.email;
		info.userId = res.userId;
		info.password = "secret1";
		info.nickname = res.name;
		info.autologin = true;
		info.alreadyLogined = true;
		// the test's own licence: one "CR" entry valid for a day
		HashMap<String, Object> cr = new HashMap<>();
		cr.put("licenseId", "CR");
		// The expiry is now plus a day in milliseconds, stored as a double.
		cr.put("expireDateVal", (double) (System.currentTimeMillis() + 86400000L));
		ArrayList<HashMap<String, Object>> list = new ArrayList<>();
		list.add(cr);
		info.licenseInfoCache = new HashMap<>();
		info.licenseInfoCache.put("licenselist", list);
		// serverDate is set to the current time, which keeps the licence's expiry a day ahead of
		// it.
		info.serverDate = new Date();
		settings.updateUserInfoForSettings(info);
		return info;
	}
}
