/*
 * Shared steps for the collaboration tests. They register and log in an account on the StubCloud
 * server, fill a request's account fields by reflection, run a background task to its end on the
 * paused looper, and make the room requests directly. account also points the cloud service
 * context at the server root, so it must run before any request that uses the REST host. deviceId
 * then fetches the lobby id through the app's own task, which most room tests need next.
 * signInAtSchool and grantTeacherLicence write straight into the stored user settings.
 */
package com.zenvitec.ns;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import com.zenvitec.cs.CsCloudServiceContext;
import com.zenvitec.cs.StubCloud;
import com.zenvitec.cs.dc.response.CsLoginResponse;
import com.zenvitec.forSchool.ScSchoolManager;
import com.zenvitec.ns.service.NsCollaboURLConnection;
import com.zenvitec.ns.service.NsCollaboURLConnectionForCreateRoom;
import com.zenvitec.ns.service.NsCollaboURLConnectionForGetRoomInfo;
import com.zenvitec.ns.service.NsCollaboURLConnectionForLoginRoom;
import com.zenvitec.ns.task.NsCollaboBgTaskBase;
import com.zenvitec.ns.task.NsCollaboBgTaskForCreateUniqueID;

import org.robolectric.shadows.ShadowLooper;

import java.lang.reflect.Field;
import java.util.Date;
import java.util.Map;
import java.util.concurrent.atomic.AtomicReference;

/** Shared steps of the collaboration tests: a cabinet account on the stand-in server, the lobby device id, and running a task. */
public final class NsCollaboTestSupport {
	private NsCollaboTestSupport() { }

	/** One registered, logged-in cabinet user. */
	public static final class Account {
		/**
		 * companyId starts empty and is filled only by signInAtSchool. as sends it to every
		 * request that has the field.
		 */
		public String email, password, userId, name, companyId = "";
	}

	public static Account account(StubCloud cloud, String password) {
		Account a = new Account();
		a.password = password;
		// register returns the new account's email, which then serves as the login name.
		a.email = cloud.register(password);
		CsLoginResponse res = cloud.login(a.email, password);
		assertEquals("login of " + a.email, 0, res.errorCode);
		a.userId = res.userId;
		a.name = res.name;
		// Every call to account resets the REST host to the server root.
		CsCloudServiceContext.getInstance().setRestHost(cloud.root);
		return a;
	}

	/** Fills the request's account fields (email, password, companyId) as the app's tasks do. */
	public static <T extends NsCollaboURLConnection> T as(T conn, Account a) {
		// Looks up each field by name with getField, so only public fields are found, inherited
		// ones included. A request that lacks a field is left unchanged.
		for (String[] f : new String[][] {{"email", a.email}, {"password", a.password}, {"companyId", a.companyId}}) {
			try {
				Field field = conn.getClass().getField(f[0]);
				field.set(conn, f[1]);
			} catch (NoSuchFieldException e) {
				// this request has no such field
			} catch (IllegalAccessException e) {
				// A public field that cannot be set means the setup is broken, so the error is
				// rethrown unchecked.
				throw new IllegalStateException(e);
			}
		}
		return conn;
	}

	/** Runs a background task the way the app starts it and waits (bounded) for its end; true when it completed. */
	public static boolean run(NsCollaboBgTaskBase task) throws InterruptedException {
		AtomicReference<Boolean> cancelled = new AtomicReference<>();
		task.setAfterAction(new INsCollaboAction() {
			@Override
			public void action(boolean cancel) {
				cancelled.set(cancel);
			}
		});
		// Starts the task on the test thread; its end arrives only through the after-action.
		task.doInBackground();
		long end = System.currentTimeMillis() + 30000;
		// Waits up to 30 s in 10 ms steps and idles the looper on each round.
		while (cancelled.get() == null && System.currentTimeMillis() < end) {
			ShadowLooper.idleMainLooper();
			Thread.sleep(10);
		}
		// One more idle runs any main-thread work posted together with or after the after-action.
		ShadowLooper.idleMainLooper();
		assertTrue("task did not end", cancelled.get() != null);
		// Inverts the flag: true means completed, false means cancelled.
		return !cancelled.get();
	}

	/** Gets this device's collaboration id from the lobby through the app's own task. */
	public static String deviceId() throws InterruptedException {
		// Clears the stored device info first, so the task has to fetch a new id.
		NsCollaboDeviceInfo.clearDeviceInfo();
		assertTrue("CreateUniqueID failed", run(new NsCollaboBgTaskForCreateUniqueID(null)));
		assertTrue(NsCollaboDeviceInfo.getInstance().valid());
		return NsCollaboDeviceInfo.getInstance().getDeviceId();
	}

	/** A room made as the share dialog's "create" does (NsCollaboBgTaskForCreateRoom's request); returns its id. */
	public static String createRoom(Account owner, String title, String roomType) {
		NsCollaboURLConnectionForCreateRoom req = as(new NsCollaboURLConnectionForCreateRoom(null), owner);
		req.title = title;
		req.roomType = roomType;
		req.roomPassword = "";
		req.date = new Date();
		req.prevStartMode = ScSchoolManager.DeadlineMode.FREE;
		req.endMode = ScSchoolManager.DeadlineMode.FREE;
		// Unlike the createRoom in NsCollaboRoomTest, this one returns null instead of failing
		// when roomID is missing.
		return (String) req.responseJsonFromRequest().get("roomID");
	}

	/** The socket address and session of a room (NsCollaboBgTaskForLogin's request). */
	public static Map<String, Object> loginRoom(Account a, String roomId) {
		NsCollaboURLConnectionForLoginRoom req = as(new NsCollaboURLConnectionForLoginRoom(null), a);
		req.roomId = roomId;
		req.roomPassword = "";
		return req.responseJsonFromRequest();
	}

	public static Map<String, Object> roomInfo(Account a, String roomId) {
		NsCollaboURLConnectionForGetRoomInfo req = as(new NsCollaboURLConnectionForGetRoomInfo(null), a);
		req.roomId = roomId;
		return req.responseJsonFromRequest();
	}

	/**
	 * Signs the account in as a member of a school (the organisation login id coLoginId) through the app's login call and
	 * keeps it in the user settings as LoginDriver does: the school edition's shared notes carry the school's company id.
	 */
	public static void signInAtSchool(StubCloud cloud, Account a, String coLoginId) {
		com.zenvitec.cs.dc.params.CsLoginParam p = new com.zenvitec.cs.dc.params.CsLoginParam();
		p.loginName = a.email;
		p.password = a.password;
		p.coLoginId = coLoginId;
		// Logs in through CsCloudService with the school's coLoginId; errorCode 0 is required.
		CsLoginResponse res = com.zenvitec.cs.dc.CsCloudService.executeLoginWithParam(p);
		assertEquals(0, res.errorCode);
		com.zenvitec.cs.dc.user.CsDCUserInfoSettings settings = com.zenvitec.cs.dc.user.CsDCUserInfoSettings.getInstanceFromSystemSettings();
		com.zenvitec.cs.dc.user.CsDCUserInfo u = settings.getUserInfo();
		// Copies the login response into the stored user info field by field, with autologin and
		// alreadyLogined set to true.
		u.coLoginId = coLoginId; u.inputedRootServer = cloud.root; u.companyId = res.companyId; u.loginName = res.loginName;
		u.restHost = res.restHost; u.email = res.email; u.userId = res.userId; u.nickname = res.name;
		u.password = a.password; u.loginedPassword = a.password; u.qwd = res.qwd; u.loginedQwd = res.qwd;
		u.isOnPremise = res.isOnPremise; u.companyName = res.companyName;
		u.autologin = true; u.alreadyLogined = true; u.userType = 4;
		settings.updateUserInfoForSettings(u);
		// Sets the account's companyId to the school's, so later requests built through as carry
		// it.
		a.companyId = res.companyId;
	}

	/** The test's own school TEACHER licence for the signed-in user, valid for a day (the stand-in grants none). */
	public static void grantTeacherLicence() {
		com.zenvitec.cs.dc.user.CsDCUserInfoSettings settings = com.zenvitec.cs.dc.user.CsDCUserInfoSettings.getInstanceFromSystemSettings();
		com.zenvitec.cs.dc.user.CsDCUserInfo u = settings.getUserInfo();
		java.util.HashMap<String, Object> teacher = new java.util.HashMap<>();
		teacher.put("licenseId", "TEACHER");
		// expireDateVal is epoch milliseconds stored as a double: now plus 86,400,000 ms, which is
		// one day.
		teacher.put("expireDateVal", (double) (System.currentTimeMillis() + 86400000L));
		java.util.ArrayList<java.util.HashMap<String, Object>> list = new java.util.ArrayList<>();
		list.add(teacher);
		u.licenseInfoCache = new java.util.HashMap<>();
		// Replaces the whole licence cache with a licenselist that holds only this entry.
		u.licenseInfoCache.put("licenselist", list);
		// serverDate is set to now, alongside the expiry one day ahead.
		u.serverDate = new Date();
		settings.updateUserInfoForSettings(u);
	}
}
