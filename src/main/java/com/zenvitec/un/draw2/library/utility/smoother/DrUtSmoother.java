/*
 * Stateful smoothing contract whose output accumulates in resultPoints across one stream until
 * clear() resets it.
 */
package com.zenvitec.un.draw2.library.utility.smoother;

import android.graphics.PointF;

import com.zenvitec.cm.PointArray;

/**
 * Smooths a stream of points: beginAtPoint, any number of moveAtPoint, then endAtPoint. Each call
 * returns how many new points it appended to resultPoints().
 */
public interface DrUtSmoother {
	/** Smoothed points so far. */
	PointArray resultPoints();

	/** Points of the inference vectors, when the smoother infers them. */
	PointArray inferentialPoints();

	int beginAtPoint(PointF point);
	/**
	 * The return value marks the new tail: if resultPoints held 5 points and this returns 2, the
	 * new points sit at indices 5 and 6.
	 */
	int moveAtPoint(PointF point);
	int endAtPoint(PointF point);

	/** Forgets the current stream so a new one can begin. */
	void clear();
}
