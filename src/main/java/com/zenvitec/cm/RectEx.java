/*
 * Keeps a rectangle as origin and size in four public, mutable floats and converts to and from
 * Android's RectF and Rect, which store edges instead. The static helpers build or set a RectF or
 * Rect from origin and size, and Intersection returns a new RectEx or null. Width and height are
 * not kept non-negative. offset and inset change the fields in place. Equality and hash compare
 * all four floats through their bit patterns.
 */
package com.zenvitec.cm;

import android.graphics.PointF;
import android.graphics.Rect;
import android.graphics.RectF;

/**
 * A rectangle held as origin (x, y) and size (width, height) in floats, as opposed to the
 * left/top/right/bottom of {@link RectF}. Most geometry on it lives in the callers (IOSUtil).
 */
public class RectEx {
	public float x;
	public float y;
	public float width;
	public float height;

	public RectEx() {
		this(0f, 0f, 0f, 0f);
	}

	public RectEx(float x, float y, float width, float height) {
		this.x = x;
		this.y = y;
		this.width = width;
		this.height = height;
	}

	public RectEx(RectEx src) {
		this(src.x, src.y, src.width, src.height);
	}

	public RectEx(RectF src) {
		// RectF width() and height() are right minus left and bottom minus top, so an inverted
		// RectF gives a negative size here.
		this(src.left, src.top, src.width(), src.height());
	}

	public RectEx(PointF origin, SizeF size) {
		this(origin.x, origin.y, size.width, size.height);
	}

	// --- static helpers ---------------------------------------------------------------------

	/** A RectF from origin and size. */
	public static RectF newRectF(float x, float y, float width, float height) {
		return new RectF(x, y, x + width, y + height);
	}

	/** A Rect from origin and size, each rounded to the nearest integer. */
	public static Rect newRect(float x, float y, float width, float height) {
		int left = Math.round(x);
		int top = Math.round(y);
		// Size is rounded separately from origin, not through the right edge. For x 0.4 and width
		// 0.4, left and right are both 0, whereas rounding the edge at 0.8 would give 1.
		return new Rect(left, top, left + Math.round(width), top + Math.round(height));
	}

	/** Sets a RectF from origin and size. */
	public static void setRect(RectF rect, float x, float y, float width, float height) {
		rect.set(x, y, x + width, y + height);
	}

	/** Sets a Rect from origin and size, each rounded to the nearest integer. */
	public static void setRect(Rect rect, float x, float y, float width, float height) {
		// Rect.set(Rect) copies the four edges, so the temporary Rect is not kept.
		rect.set(newRect(x, y, width, height));
	}

	/**
	 * The overlap of two rectangles.
	 * @return the overlap, or null when they do not overlap (touching edges do not count)
	 */
	public static RectEx Intersection(RectEx a, RectEx b) {
		float left = Math.max(a.x, b.x);
		float top = Math.max(a.y, b.y);
		float right = Math.min(a.x + a.width, b.x + b.width);
		float bottom = Math.min(a.y + a.height, b.y + b.height);
		// The test is <=, so a rectangle at x 0 with width 10 and one at x 10 meet with right 10
		// equal to left 10 and give null.
		if (right <= left || bottom <= top) {
			return null;
		}
		return new RectEx(left, top, right - left, bottom - top);
	}

	// --- instance ---------------------------------------------------------------------------

	public RectF getRectF() {
		return new RectF(x, y, x + width, y + height);
	}

	/** The rectangle in whole pixels, each value rounded. */
	public Rect getRect() {
		return newRect(x, y, width, height);
	}

	public void set(float x, float y, float width, float height) {
		this.x = x;
		this.y = y;
		this.width = width;
		this.height = height;
	}

	public void set(RectEx src) {
		set(src.x, src.y, src.width, src.height);
	}

	public void set(RectF src) {
		set(src.left, src.top, src.width(), src.height());
	}

	public void offset(float dx, float dy) {
		x += dx;
		y += dy;
	}

	/** Moves each side inward by dx and dy (outward when negative). */
	public void inset(float dx, float dy) {
		x += dx;
		y += dy;
		// Both opposite sides move, so the size shrinks by twice the inset. inset(2, 0) on width
		// 10 gives x plus 2 and width 6. An inset larger than half the size makes the size
		// negative.
		width -= dx * 2f;
		height -= dy * 2f;
	}

	/** True when the point lies inside; the left and top edges are inside, the others not. */
	public boolean contains(PointF p) {
		// The bounds are half-open, so a point on an edge two adjacent rectangles share is inside
		// only one of them.
		return x <= p.x && p.x < x + width && y <= p.y && p.y < y + height;
	}

	@Override
	public boolean equals(Object obj) {
		if (this == obj) {
			return true;
		}
		if (!(obj instanceof RectEx)) {
			return false;
		}
		RectEx r = (RectEx) obj;
		// Float.compare keeps equals in step with hashCode: NaN equals NaN, and 0.0 differs from
		// -0.0.
		return Float.compare(x, r.x) == 0 && Float.compare(y, r.y) == 0
				&& Float.compare(width, r.width) == 0 && Float.compare(height, r.height) == 0;
	}

	@Override
	public int hashCode() {
		int h = Float.floatToIntBits(x);
		h = h * 31 + Float.floatToIntBits(y);
		h = h * 31 + Float.floatToIntBits(width);
		h = h * 31 + Float.floatToIntBits(height);
		return h;
	}

	@Override
	public String toString() {
		return "{{" + x + ", " + y + "}, {" + width + ", " + height + "}}";
	}
}
