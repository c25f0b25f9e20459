/*
 * Contract that a rubber band consults: a per-touch permission check, a constraint on where
 * dragged extra handles may go, and a sink for the resulting actions.
 */
package com.zenvitec.un.draw2.library.overlay.rubberband;

import android.graphics.PointF;

import com.zenvitec.un.draw2.library.overlay.DrOvTouch;

/**
 * Owner of a rubber band: decides which touches it may take, constrains extra handles and
 * receives the action each touch starts.
 */
public interface DrOvRubberBandOwner {
	boolean checkPermissionToTouch(DrOvTouch touch);

	/** Returns where the extra handle may go when dragged to point (parent coordinates). */
	PointF getPermittedPointForExtraHandle(DrOvRubberBandHandle handle, PointF point);

	void receiveAction(DrOvRubberBandAction action);
}
