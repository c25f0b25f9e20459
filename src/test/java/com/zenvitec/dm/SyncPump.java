package com.zenvitec.dm;

import android.app.Application;
import android.app.IntentService;
import android.app.Service;
import android.content.Intent;

import com.zenvitec.dm.impl.sync.DmDCSyncManager;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.Shadows;
import org.robolectric.shadows.ShadowApplication;
import org.robolectric.shadows.ShadowLooper;

/** Test helper: runs the services the app starts (as Android would) until the sync manager is done, bounded. */
public final class SyncPump {
	private SyncPump() { }

	/** Starts a sync as a button does (again after any sync the app runs by itself) and runs it to its end. */
	public static boolean startAndRun(java.util.function.BooleanSupplier start, long timeoutMs) throws Exception {
		for (int attempt = 0; attempt < 5; attempt++) {
			if (!runUntilIdle(timeoutMs)) return false;
			if (start.getAsBoolean()) return runUntilIdle(timeoutMs);
		}
		return false;
	}

	@SuppressWarnings("unchecked")
	public static boolean runUntilIdle(long timeoutMs) throws Exception {
		ShadowApplication app = Shadows.shadowOf((Application) RuntimeEnvironment.getApplication());
		long end = System.currentTimeMillis() + timeoutMs;
		while (System.currentTimeMillis() < end) {
			ShadowLooper.idleMainLooper();
			Intent next = app.getNextStartedService();
			if (next != null && next.getComponent() != null) {
				Class<?> c = Class.forName(next.getComponent().getClassName());
				if (IntentService.class.isAssignableFrom(c)) {
					Robolectric.buildIntentService((Class<? extends IntentService>) c, next).create().handleIntent().destroy();
				} else {
					Robolectric.buildService((Class<? extends Service>) c, next).create().startCommand(0, 1);
				}
				continue;
			}
			if (!DmDCSyncManager.getInstance().isProcessing()) return true;
			Thread.sleep(20);
		}
		return false;
	}
}
