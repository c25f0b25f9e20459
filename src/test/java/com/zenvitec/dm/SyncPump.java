/*
 * Drains the services the app has started under Robolectric and reports whether the sync manager
 * became idle within a time limit. runUntilIdle loops: it idles the main looper, builds and runs
 * the next started service, and only when none is pending asks DmDCSyncManager whether it is still
 * processing. startAndRun drains first, then fires the supplied start and drains again, each drain
 * with its own full timeout.
 */
package com.zenvitec.dm;

import android.app.Application;
import android.app.IntentService;
import android.app.Service;
import android.content.Intent;
import android.os.Handler;
import android.os.HandlerThread;

import com.zenvitec.dm.impl.sync.DmDCSyncManager;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.Shadows;
import org.robolectric.android.controller.IntentServiceController;
import org.robolectric.shadows.ShadowApplication;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.util.ReflectionHelpers;
import org.robolectric.util.ReflectionHelpers.ClassParameter;

/** Test helper: runs the services the app starts (as Android would) until the sync manager is done, bounded. */
public final class SyncPump {
	private SyncPump() { }

	/** Starts a sync as a button does (again after any sync the app runs by itself) and runs it to its end. */
	public static boolean startAndRun(java.util.function.BooleanSupplier start, long timeoutMs) throws Exception {
		// Five tries at most: a start that returns false gets another drain and a new try, while a
		// drain that times out ends the whole call with false.
		for (int attempt = 0; attempt < 5; attempt++) {
			if (!runUntilIdle(timeoutMs)) return false;
			if (start.getAsBoolean()) return runUntilIdle(timeoutMs);
		}
		return false;
	}

	/**
	 * Returns true only when, in one pass, no started service is pending and the manager is not
	 * processing; an exception thrown by onHandleIntent is rethrown wrapped in Exception.
	 */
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
					// as on Android, the work runs as a message on the service's own looper thread while the main thread goes on
					// (not through IntentServiceController.handleIntent(), which must be called on the main thread)
					IntentServiceController<? extends IntentService> service = Robolectric.buildIntentService((Class<? extends IntentService>) c, next).create();
					HandlerThread worker = new HandlerThread(c.getSimpleName());
					// The worker's lambda fills this holder, and it is read only after isAlive has
					// turned false; a thread's end happens-before that check, so the value is
					// visible here.
					Throwable[] failure = new Throwable[1];
					worker.start();
					new Handler(worker.getLooper()).post(() -> {
						try {
							ReflectionHelpers.callInstanceMethod(service.get(), "onHandleIntent", ClassParameter.from(Intent.class, next));
						} catch (Throwable t) {
							failure[0] = t;
						}
						worker.quitSafely(); // what it posted to its own looper till now still runs
					});
					// The main looper keeps running meanwhile, so work the service posts to the
					// main thread is not left waiting.
					while (worker.isAlive() && System.currentTimeMillis() < end) { ShadowLooper.idleMainLooper(); Thread.sleep(5); }
					if (worker.isAlive()) return false;
					if (failure[0] != null) throw new Exception(failure[0]);
					service.destroy();
				} else {
					// Plain services are only created and given one start command (flags 0, start
					// id 1), and they are not destroyed.
					Robolectric.buildService((Class<? extends Service>) c, next).create().startCommand(0, 1);
				}
				// Every pending service is handled before the idle check runs.
				continue;
			}
			if (!DmDCSyncManager.getInstance().isProcessing()) return true;
			Thread.sleep(20);
		}
		return false;
	}
}
