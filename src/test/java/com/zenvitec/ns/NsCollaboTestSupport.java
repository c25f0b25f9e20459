package com.zenvitec.ns;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import com.zenvitec.cs.CsCloudServiceContext;
import com.zenvitec.cs.StubCloud;
import com.zenvitec.cs.dc.response.CsLoginResponse;
import com.zenvitec.ns.service.NsCollaboURLConnection;
import com.zenvitec.ns.task.NsCollaboBgTaskBase;
import com.zenvitec.ns.task.NsCollaboBgTaskForCreateUniqueID;

import org.robolectric.shadows.ShadowLooper;

import java.lang.reflect.Field;
import java.util.concurrent.atomic.AtomicReference;

/** Shared steps of the collaboration tests: a cabinet account on the stand-in server, the lobby device id, and running a task. */
public final class NsCollaboTestSupport {
	private NsCollaboTestSupport() { }

	/** One registered, logged-in cabinet user. */
	public static final class Account {
		public String email, password, userId, name, companyId = "";
	}

	public static Account account(StubCloud cloud, String password) {
		Account a = new Account();
		a.password = password;
		a.email = cloud.register(password);
		CsLoginResponse res = cloud.login(a.email, password);
		assertEquals("login of " + a.email, 0, res.errorCode);
		a.userId = res.userId;
		a.name = res.name;
		CsCloudServiceContext.getInstance().setRestHost(cloud.root);
		return a;
	}

	/** Fills the request's account fields (email, password, companyId) as the app's tasks do. */
	public static <T extends NsCollaboURLConnection> T as(T conn, Account a) {
		for (String[] f : new String[][] {{"email", a.email}, {"password", a.password}, {"companyId", a.companyId}}) {
			try {
				Field field = conn.getClass().getField(f[0]);
				field.set(conn, f[1]);
			} catch (NoSuchFieldException e) {
				// this request has no such field
			} catch (IllegalAccessException e) {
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
		task.doInBackground();
		long end = System.currentTimeMillis() + 30000;
		while (cancelled.get() == null && System.currentTimeMillis() < end) {
			ShadowLooper.idleMainLooper();
			Thread.sleep(10);
		}
		ShadowLooper.idleMainLooper();
		assertTrue("task did not end", cancelled.get() != null);
		return !cancelled.get();
	}

	/** Gets this device's collaboration id from the lobby through the app's own task. */
	public static String deviceId() throws InterruptedException {
		NsCollaboDeviceInfo.clearDeviceInfo();
		assertTrue("CreateUniqueID failed", run(new NsCollaboBgTaskForCreateUniqueID(null)));
		assertTrue(NsCollaboDeviceInfo.getInstance().valid());
		return NsCollaboDeviceInfo.getInstance().getDeviceId();
	}
}
