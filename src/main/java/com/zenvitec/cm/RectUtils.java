/*
 * Builds and edits Android RectF values by origin and size instead of by edges. Point, Size, Rect
 * and RectBySize create new values. The set methods and clipRect change their first argument,
 * while offset, inset, union and intersection copy first. union skips a rectangle that is the
 * shared Empty instance or that has zero width and zero height, wherever it lies.
 */
package com.zenvitec.cm;

import android.graphics.PointF;
import android.graphics.Rect;
import android.graphics.RectF;

/**
 * RectF helpers in terms of origin and size. The functions that return a RectF return a new
 * one and leave their arguments alone, except the set* ones and {@link #clipRect}.
 */
public class RectUtils {

	/** The empty rectangle; compared by identity, never changed. */
	public static final RectF Empty = new RectF(0f, 0f, 0f, 0f);

	private RectUtils() {
	}

	public static PointF Point(double x, double y) {
		return new PointF((float) x, (float) y);
	}

	public static SizeF Size(double width, double height) {
		return new SizeF((float) width, (float) height);
	}

	public static RectF Rect(PointF origin, SizeF size) {
		return new RectF(origin.x, origin.y, origin.x + size.width, origin.y + size.height);
	}

	public static RectF RectBySize(double x, double y, double width, double height) {
		// The edges are summed in double before narrowing, so each is rounded to float only once.
		return new RectF((float) x, (float) y, (float) (x + width), (float) (y + height));
	}

	public static PointF getOrigin(RectF rect) {
		return new PointF(rect.left, rect.top);
	}

	/** Moves the rectangle keeping its size. */
	public static void setOrigin(RectF rect, float x, float y) {
		// offsetTo keeps width and height, so the right and bottom edges move as well.
		rect.offsetTo(x, y);
	}

	public static void setOrigin(RectF rect, PointF origin) {
		rect.offsetTo(origin.x, origin.y);
	}

	/** Resizes the rectangle keeping its origin. */
	public static void setSize(RectF rect, float width, float height) {
		// Only right and bottom change. A negative width puts right to the left of left, and RectF
		// does not reorder the edges.
		rect.right = rect.left + width;
		rect.bottom = rect.top + height;
	}

	public static void setSize(RectF rect, SizeF size) {
		setSize(rect, size.width, size.height);
	}

	public static void setOriginSize(RectF rect, PointF origin, SizeF size) {
		rect.set(origin.x, origin.y, origin.x + size.width, origin.y + size.height);
	}

	public static void setWidth(RectF rect, float width) {
		rect.right = rect.left + width;
	}

	public static void setHeight(RectF rect, float height) {
		rect.bottom = rect.top + height;
	}

	/** Moves the left edge keeping the width. */
	public static void setLeft(RectF rect, float left) {
		// Moves the whole rectangle: setLeft on (0, 0, 10, 10) with 5 gives (5, 0, 15, 10), unlike
		// assigning rect.left.
		rect.offsetTo(left, rect.top);
	}

	/** Moves the top edge keeping the height. */
	public static void setTop(RectF rect, float top) {
		rect.offsetTo(rect.left, top);
	}

	/** A moved copy. */
	public static RectF offset(RectF rect, float dx, float dy) {
		RectF r = new RectF(rect);
		r.offset(dx, dy);
		return r;
	}

	/** A copy with each side moved inward by dx, dy. */
	public static RectF inset(RectF rect, float dx, float dy) {
		RectF r = new RectF(rect);
		r.inset(dx, dy);
		return r;
	}

	/**
	 * The smallest rectangle holding both; an empty one (no width and no height) does not count.
	 */
	public static RectF union(RectF a, RectF b) {
		if (isNull(a)) {
			// When a is skipped, b is copied even if it is empty too.
			return new RectF(b);
		}
		if (isNull(b)) {
			return new RectF(a);
		}
		// (0, 0, 2, 2) and (5, 5, 6, 6) give (0, 0, 6, 6), which includes the gap between them.
		return new RectF(Math.min(a.left, b.left), Math.min(a.top, b.top),
				Math.max(a.right, b.right), Math.max(a.bottom, b.bottom));
	}

	/** The overlap of the two, empty when they do not overlap. */
	public static RectF intersection(RectF a, RectF b) {
		RectF r = new RectF(a);
		// RectF.intersect changes r only when the two overlap and returns false otherwise. The
		// copy keeps a unchanged in either case.
		if (!r.intersect(b)) {
			r.setEmpty();
		}
		return r;
	}

	/** Clips rect in place to clip; it becomes empty when they do not overlap. */
	public static void clipRect(RectF rect, RectF clip) {
		// intersect leaves rect unchanged when there is no overlap, so setEmpty zeroes it
		// explicitly.
		if (!rect.intersect(clip)) {
			rect.setEmpty();
		}
	}

	/** Clips rect in place to clip; it becomes empty when they do not overlap. */
	public static void clipRect(Rect rect, Rect clip) {
		if (!rect.intersect(clip)) {
			rect.setEmpty();
		}
	}

	private static boolean isNull(RectF r) {
		// A rectangle with zero width but some height, such as (0, 0, 0, 5), is not skipped by
		// union.
		return r == Empty || (r.width() == 0f && r.height() == 0f);
	}
}
