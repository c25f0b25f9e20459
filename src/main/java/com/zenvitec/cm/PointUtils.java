/*
 * PointF helpers: one makes a copy, and setters return the target so calls can be nested.
 */
package com.zenvitec.cm;

import android.graphics.PointF;

/**
 * PointF helpers.
 */
public class PointUtils {
	private PointUtils() {
	}

	/** A copy of the point. */
	public static PointF PointF(PointF p) {
		return new PointF(p.x, p.y);
	}

	/** Sets dst to src's coordinates and returns dst. */
	public static PointF set(PointF dst, PointF src) {
		// Returns dst itself, which has now been changed.
		dst.set(src.x, src.y);
		return dst;
	}

	/** Sets dst to (x, y) and returns dst. */
	public static PointF set(PointF dst, float x, float y) {
		dst.set(x, y);
		return dst;
	}
}
