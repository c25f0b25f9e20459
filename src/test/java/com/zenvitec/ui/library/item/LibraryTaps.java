/*
 * Finds a LibraryPartView by its entity id in a library dialog's view tree and sends it a down/up
 * touch pair. tap drives the main looper while it polls, because the dialog fills its list
 * asynchronously and Robolectric never gives the dialog's window focus by itself. partView is the
 * depth-first search that tap runs on each pass.
 */
package com.zenvitec.ui.library.item;

import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;

import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowSystemClock;

/** Test helper: finds a library item in an open library dialog and taps it as a finger does. */
public final class LibraryTaps {
	private LibraryTaps() {
	}

	/** The part view that shows the library item entityId, or null. */
	public static LibraryPartView partView(View view, String entityId) {
		// A match needs a non-null m_partDic whose "entityId" equals the wanted id; entityId
		// itself must be non-null, since equals is called on it.
		if (view instanceof LibraryPartView && ((LibraryPartView) view).m_partDic != null
				&& entityId.equals(((LibraryPartView) view).m_partDic.get("entityId"))) {
			return (LibraryPartView) view;
		}
		if (view instanceof ViewGroup) {
			// Children are searched in index order and the first match wins, so with duplicate ids
			// the earliest one in tree order is returned.
			for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
				LibraryPartView found = partView(((ViewGroup) view).getChildAt(i), entityId);
				if (found != null) return found;
			}
		}
		return null;
	}

	/** Waits (bounded) until the dialog shows the item, then taps it; false if it never showed. */
	public static boolean tap(LibraryViewDialog dialog, String entityId) throws InterruptedException {
		LibraryPartView part = null;
		// Each pass idles the looper over 50 ms of scheduled time and, if nothing was found,
		// sleeps 20 ms; over 15000 passes the sleeps alone add up to five minutes.
		for (int i = 0; i < 15000 && part == null; i++) { // several minutes
			ShadowLooper.idleMainLooper(50, java.util.concurrent.TimeUnit.MILLISECONDS);
			// The dialog and its window stay null until the fragment creates them, so such a pass
			// just waits.
			if (dialog.getDialog() != null && dialog.getDialog().getWindow() != null) {
				View decor = dialog.getDialog().getWindow().getDecorView();
				// the shown dialog's window takes the focus, as the window manager gives it (Robolectric does not)
				if (!decor.hasWindowFocus()) {
					// Focus is given only once; later passes find it set and skip the clock jump.
					decor.dispatchWindowFocusChanged(true);
					// let the page scroll (a Scroller animation that reposts itself each frame) run to its end
					ShadowSystemClock.advanceBy(1, java.util.concurrent.TimeUnit.SECONDS);
					ShadowLooper.idleMainLooper();
				}
				// Searching from the decor view covers the dialog's whole tree.
				part = partView(decor, entityId);
			}
			if (part == null) Thread.sleep(20);
		}
		if (part == null) return false;
		long t = SystemClock.uptimeMillis();
		// (5, 5) is in the part view's own coordinates, just inside its top-left corner.
		part.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, 5, 5, 0));
		part.dispatchTouchEvent(MotionEvent.obtain(t, t + 50, MotionEvent.ACTION_UP, 5, 5, 0));
		// Idling runs the tap's handlers before the caller checks the result.
		ShadowLooper.idleMainLooper();
		return true;
	}
}
