/*
 * Draws a stroke as a smoothed path with no sampling. Each new touch adds a quadratic segment
 * whose control point is the previous touch and whose end is the midpoint of the previous and
 * current touches. endStroke finishes with a straight line to the last touch. addPoint returns the
 * bounds of the segment just added, and drawableForStroke rebuilds the same shape from stored
 * points.
 */
package com.zenvitec.mazec.stroke;

import android.graphics.Path;
import android.graphics.PointF;
import android.graphics.RectF;

import com.zenvitec.mazec.stroke.drawable.Drawable;
import com.zenvitec.mazec.stroke.drawable.PathCurve;

import java.util.List;

public class StrokeDrawerSimple extends StrokeDrawer {

	private Path mCurPath;
	private float mLastX;
	private float mLastY;
	private float mLastPathX;
	private float mLastPathY;
	private RectF mDrawRect;

	@Override
	public void attachHwStroke(HwStroke stroke) {
		super.attachHwStroke(stroke);
		mCurPath = new Path();
		mDrawRect = new RectF();
	}

	@Override
	public boolean canDraw(StrokeStyle pPenStyle) {
		return pPenStyle.getPenType() == StrokeConstants.PENTYPE_7NOTES1AGE;
	}

	@Override
	public RectF addPoint(StrokeTouch touch) {
		Path curPath = mCurPath;
		PointF touchPoint = touch.getPoint();

		float sx = touchPoint.x, sy = touchPoint.y;

		// The first touch becomes the start point and empties the dirty rect, so this call returns
		// an empty rect.
		if (mHwStroke.countOfPoints() == 0) {
			mHwStroke.setStartPoint(touchPoint);
			curPath.moveTo(sx, sy);
			mDrawRect.setEmpty();
			mLastPathX = sx;
			mLastPathY = sy;
		} else {
			mHwStroke.addPoint(touchPoint);
			// Example: a previous touch at (0,0) and a new one at (4,2) give control (0,0) and end
			// (2,1).
			float mx = (sx + mLastX) / 2;
			float my = (sy + mLastY) / 2;
			curPath.quadTo(mLastX, mLastY, mx, my);

			float x0 = mLastPathX, y0 = mLastPathY;
			float x1 = mLastX, y1 = mLastY;
			float x2 = mx, y2 = my;
			float minX, minY, maxX, maxY;
			// A quadratic curve stays within the box of its start, control and end points, so this
			// box covers the segment; +1 widens right and bottom.
			if (x0 < x1) {
				minX = x0;
				maxX = x1;
			} else if (x0 > x1) {
				maxX = x0;
				minX = x1;
			} else /* x0 == x1 */ {
				minX = maxX = x0;
			}
			if (y0 < y1) {
				minY = y0;
				maxY = y1;
			} else if (y0 > y1) {
				maxY = y0;
				minY = y1;
			} else /* y0 == y1 */ {
				minY = maxY = y0;
			}
			if (x2 < minX) {
				minX = x2;
			} else if (x2 > maxX) {
				maxX = x2;
			}
			if (y2 < minY) {
				minY = y2;
			} else if (y2 > maxY) {
				maxY = y2;
			}
			mDrawRect.set(minX, minY, maxX + 1, maxY + 1);

			mLastPathX = mx;
			mLastPathY = my;
		}
		mLastX = sx;
		mLastY = sy;
		return mDrawRect;
	}

	@Override
	public RectF endStroke() {
		Path curPath = mCurPath;
		int numPoints = mHwStroke.countOfPoints();

		// No points returns RectNull; a single point draws a 2-pixel diagonal so a tap is visible,
		// with a 3-by-3 dirty rect.
		if (numPoints <= 1) {
			if (numPoints == 0) {
				mHwStroke.endStroke();
				return StrokeConstants.RectNull;
			} else {
				// just render one dot
				curPath.lineTo(mLastX + 2, mLastY + 2);
				mDrawRect.set(mLastX, mLastY, mLastX + 3, mLastY + 3);
			}
		} else {
			// Closes the gap between the last midpoint and the last touch, so the box needs only
			// those two points.
			curPath.lineTo(mLastX, mLastY);

			float x0 = mLastPathX, y0 = mLastPathY;
			float x1 = mLastX, y1 = mLastY;
			float minX, minY, maxX, maxY;
			if (x0 < x1) {
				minX = x0;
				maxX = x1;
			} else {
				maxX = x0;
				minX = x1;
			}
			if (y0 < y1) {
				minY = y0;
				maxY = y1;
			} else {
				maxY = y0;
				minY = y1;
			}
			mDrawRect.set(minX, minY, maxX + 1, maxY + 1);
		}
		mHwStroke.endStroke();
		return mDrawRect;
	}

	@Override
	public void cancelStroke() {
	}

	@Override
	public Drawable drawableForStroke(HwStroke pStroke) {
		List<PointF> in = pStroke.points();
		Path curve = new Path();

		int numPoints = in.size();
		if (numPoints == 0) {
			return null;
		}

		PointF p0 = in.get(0);
		float x0 = p0.x;
		float y0 = p0.y;
		curve.moveTo(x0, y0);

		if (numPoints == 1) {
			// just render one dot
			curve.lineTo(p0.x + 2, p0.y + 2);
		} else {
			float sx0 = x0, sy0 = y0;
			// Mirrors addPoint and endStroke: each point yields a quadTo ending at a midpoint, and
			// the final lineTo reaches the last point.
			for (int i = 1; i < numPoints; i++) {
				PointF p = in.get(i);
				float sx1 = p.x, sy1 = p.y;
				float mx = (sx0 + sx1) / 2, my = (sy0 + sy1) / 2;
				curve.quadTo(sx0, sy0, mx, my);
				sx0 = sx1;
				sy0 = sy1;
			}
			curve.lineTo(sx0, sy0);
		}

		return new PathCurve(curve);
	}

	@Override
	public Drawable getCurrentDrawable() {
		// Unlike the standard drawer, a new PathCurve wraps mCurPath on each call.
		return new PathCurve(mCurPath);
	}
}
