/*
 * Draws the standard pen. Each touch passes through a combined sampler, and the newly sampled
 * points are appended to the attached HwStroke. The active interpolator then extends its Bezier
 * point list from the line reducer's output, and only the new tail is appended to a live Path. The
 * constructor creates exactly one interpolator: Q2bInterpolator in low-frame-rate mode,
 * CurveInterpolator otherwise. attachHwStroke must run before addPoint and endStroke. endStroke
 * and cancelStroke reinitialise the sampler and reducer and rebind the interpolator. Stored
 * strokes are redrawn by pointing the interpolator at their saved points and attributes, then
 * rebinding it.
 */
package com.zenvitec.mazec.stroke;

import android.graphics.Path;
import android.graphics.PointF;
import android.graphics.RectF;

import com.zenvitec.ci.CurveInterpolator;
import com.zenvitec.ci.LineReducer;
import com.zenvitec.ci.Q2bInterpolator;
import com.zenvitec.mazec.stroke.drawable.Dot;
import com.zenvitec.mazec.stroke.drawable.Drawable;
import com.zenvitec.mazec.stroke.drawable.PathCurve;

import java.util.ArrayList;
import java.util.List;

public class StrokeDrawerCIStandard extends StrokeDrawer {

	/**
	 * Used as the reducer's deltaOfInputTime in low-frame-rate mode and as the CurveInterpolator's
	 * in the other mode, where the reducer gets 0.0001 instead.
	 */
	private static final double CURVEINTERPOLATOR_DELTA = 0.75;

	protected CurveInterpolator mCurveInterpolator;
	protected Q2bInterpolator mQ2bInterpolator;
	private StrokePointSampler mSampler;
	private StrokePointSamplerMidPoint mSamplerMidPoint;
	private LineReducer mLineReducer;

	private Path mCurPath;

	StrokeDrawerCIStandard (final boolean preferLowFps) {
		// Low-frame-rate mode gives the mid-point sampler a period of 1, the other mode 4; both
		// keep a first-point count of 4.
		final int midPointSamplerPeriod = preferLowFps ? 1 : 4;
		final int midPointSamplerKeepFirstPointNum = 4;

		mSamplerMidPoint = new StrokePointSamplerMidPoint(midPointSamplerKeepFirstPointNum, midPointSamplerPeriod);

		mLineReducer = new LineReducer();
		mLineReducer.reducedPoints = new ArrayList<>();
		mLineReducer.segmentAttr = new ArrayList<>();

		if(preferLowFps) {
			// penAttr is only assigned in low-frame-rate mode, yet endStroke hands it to the
			// stroke in either mode.
			mLineReducer.penAttr = new ArrayList<>();
		}

		if (preferLowFps) {
			mLineReducer.deltaOfInputTime = CURVEINTERPOLATOR_DELTA;
		} else {
			mLineReducer.deltaOfInputTime = 0.0001f;
		}
		mLineReducer.initSequential();

		// addPoint and endStroke read the combined sampler's points, while the mid-point sampler
		// is also kept on its own because endStroke stores its points as the stroke's original
		// points.
		mSampler = new StrokePointSamplerCombine(
				mSamplerMidPoint, new StrokePointSamplerLR(mLineReducer, preferLowFps));

		if (preferLowFps) {
			mQ2bInterpolator = new Q2bInterpolator();
			// These are plain reference assignments, so the Q2b interpolator reads the very lists
			// the reducer fills; StrokeDrawerFountain later shares its bezierPoints and
			// penAttrArray too.
			mQ2bInterpolator.reducedPoints = mLineReducer.reducedPoints;
			mQ2bInterpolator.bezierPoints = new ArrayList<>();
			mQ2bInterpolator.penAttr = mLineReducer.penAttr;
			mQ2bInterpolator.penAttrArray = new ArrayList<>();
			mQ2bInterpolator.segmentAttr = mLineReducer.segmentAttr;
			mCurveInterpolator = null;
		} else {
			mCurveInterpolator = new CurveInterpolator();
			mCurveInterpolator.bezierPoints = new ArrayList<>();
			mCurveInterpolator.deltaOfInputTime = CURVEINTERPOLATOR_DELTA;
			mCurveInterpolator.init(mLineReducer.reducedPoints, mLineReducer.segmentAttr);
			mQ2bInterpolator = null;
		}
	}

	@Override
	public void attachHwStroke(HwStroke stroke) {
		super.attachHwStroke(stroke);

		if (stroke == null) {
			mCurPath = null;
		} else {
			// A fresh Path per stroke; addPoint and endStroke only append to it, and
			// getCurrentDrawable wraps it.
			mCurPath = new Path();
		}
	}

	@Override
	public RectF addPoint(StrokeTouch touch) {

		int interpolatedPointCn;

		// A touch can be absorbed without yielding a sample, so sizes before and after are
		// compared; if nothing grew, RectNull is returned and nothing is drawn. Example: 5 points
		// before and 7 after copies indices 5 and 6 into the stroke.
		int reduciblePointsCn =
				mSampler.getSamplingPoints().size();
		mSampler.addPoint(touch);
		int reduciblePointsCnToSet =
				mSampler.getSamplingPoints().size();

		if (reduciblePointsCn >= reduciblePointsCnToSet) {
			return StrokeConstants.RectNull;
		}

		List<? extends StrokeTouch> samplingPoints =
				mSampler.getSamplingPoints();
		for (int i = reduciblePointsCn ; i < reduciblePointsCnToSet ; i++) {
			StrokeTouch samplingPoint = samplingPoints.get(i);
			mHwStroke.addPoint(new PointF(samplingPoint.x, samplingPoint.y));
		}

		// Same before/after check on the Bezier list: only points from interpolatedPointCn onward
		// are appended to the path.
		interpolatedPointCn =
				getInterpolatorBezierPoints().size();
		updateInterpolator(false);

		if (interpolatedPointCn >= getInterpolatorBezierPoints().size()) {
			return StrokeConstants.RectNull;
		}

		List<PointF> interpolatedPoints = getInterpolatorBezierPoints();
		RectF rectDisplay = new RectF();
		updateCurrrentDrawable(interpolatedPoints, interpolatedPointCn, rectDisplay, false);

		return rectDisplay;
	}

	@Override
	public boolean canDraw(StrokeStyle pPenStyle) {
		return pPenStyle.getPenType() == StrokeConstants.PENTYPE_STANDARD;
	}

	@Override
	public RectF endStroke() {
		int reduciblePointsCn;
		int reduciblePointsCnToSet;
		int interpolatedPointCn;

		reduciblePointsCn = mSampler.getSamplingPoints().size();
		// Flushes whatever the sampler still holds, copies it to the stroke, and ends the stroke
		// before the interpolator's final update.
		mSampler.endStroke();
		List<? extends StrokeTouch> samplingPoints =
				mSampler.getSamplingPoints();
		reduciblePointsCnToSet = samplingPoints.size();

		for (int i = reduciblePointsCn ; i < reduciblePointsCnToSet ; i++) {
			StrokeTouch samplingPoint = samplingPoints.get(i);
			mHwStroke.addPoint(new PointF(samplingPoint.x, samplingPoint.y));
		}

		mHwStroke.endStroke();

		interpolatedPointCn =
				getInterpolatorBezierPoints().size();
		updateInterpolator(true);

		RectF rectDisplay;
		if (interpolatedPointCn >= getInterpolatorBezierPoints().size()) {
			rectDisplay = StrokeConstants.RectNull;
		} else {
			List<PointF> interpolatedPoints = getInterpolatorBezierPoints();
			rectDisplay = new RectF();
			updateCurrrentDrawable(interpolatedPoints, interpolatedPointCn, rectDisplay, true);
		}

		// A one-point stroke gets granularity 0 and no reducer data; longer strokes store the
		// reducer's segment and pen attributes and the mid-point samples, which solveCurve reads
		// back when redrawing.
		if (mHwStroke.points().size() == 1) {
			mHwStroke.setGranularityType(0);
		} else {
			mHwStroke.setLineReduceSegmentAttr(mLineReducer.segmentAttr);
			mHwStroke.setLineReducePenAttr(mLineReducer.penAttr);
			mHwStroke.setGranularityType(64);

			List<StrokeTouch> midPointSamplerSamplingPoints = mSamplerMidPoint.getSamplingPoints();
			mHwStroke.setLineReduceOriginalPoints(midPointSamplerSamplingPoints);
		}

		// The interpolator is rebound after initSequential so the next stroke starts from the
		// reducer's reinitialised state.
		mSampler.reset();
		mLineReducer.initSequential();
		rebindInterpolator();

		return rectDisplay;
	}

	@Override
	public void cancelStroke() {
		mSampler.reset();
		mLineReducer.initSequential();
		rebindInterpolator();
	}

	@Override
	public Drawable drawableForStroke(HwStroke pStroke) {
		// Null or empty gives null and one point gives a Dot; otherwise the whole curve is built
		// from index 0, then the interpolator is rebound because solveCurve pointed it at this
		// stroke.
		List<PointF> in = pStroke.points();
		if (in == null || in.size() == 0) {
			return null;
		}

		if (in.size() == 1) {
			PointF p = in.get(0);
			return new Dot(p.x, p.y);
		}

		solveCurve(pStroke);

		Path curve = new Path();
		updateBezierPath(curve, getInterpolatorBezierPoints(), 0);
		rebindInterpolator();

		return new PathCurve(curve);
	}

	/**
	 * Binds the interpolator to the reducer's lists again and resets it, after a stroke ends or is
	 * cancelled, or after solveCurve pointed it at a stored stroke, so the next live stroke uses
	 * them.
	 */
	protected void rebindInterpolator() {
		if (mCurveInterpolator != null) {
			mCurveInterpolator.init(mLineReducer.reducedPoints, mLineReducer.segmentAttr);
		}
		if (mQ2bInterpolator != null) {
			mQ2bInterpolator.reducedPoints = mLineReducer.reducedPoints;
			mQ2bInterpolator.penAttr = mLineReducer.penAttr;
			mQ2bInterpolator.segmentAttr = mLineReducer.segmentAttr;
			mQ2bInterpolator.reset();
		}
	}

	/**
	 * Solves a stored stroke in one pass, filling the interpolator's bezierPoints, and leaves the
	 * interpolator bound to that stroke, so callers must call rebindInterpolator afterwards.
	 */
	protected void solveCurve(HwStroke pStroke) {

		List<PointF> points = pStroke.points();
		if (mCurveInterpolator != null) {
			mCurveInterpolator.init(points, pStroke.getLineReduceSegmentAttr());
			mCurveInterpolator.solve();
		}
		if (mQ2bInterpolator != null) {
			mQ2bInterpolator.segmentAttr = pStroke.getLineReduceSegmentAttr();
			mQ2bInterpolator.reducedPoints = points;
			mQ2bInterpolator.penAttr = pStroke.getLineReducePenAttr();
			mQ2bInterpolator.solve();
		}
	}

	/**
	 * The dirty rect starts two Bezier points before idx so the segment joining old and new points
	 * is covered; for example, idx 7 with 11 points spans indices 5 to 10.
	 */
	protected void updateCurrrentDrawable(List<PointF> bzPts, int idx, RectF rectNeedsDisplay, boolean isEndStroke) {
		updateBezierPath(mCurPath, bzPts, idx);

		if(rectNeedsDisplay != null) {
			int start = 0;
			if (idx < 2) {
				start = 0;
			} else {
				start = idx - 2;
			}
			getRectNeedsDisplay(bzPts, start, bzPts.size() - 1, rectNeedsDisplay);
		}
	}

	/**
	 * The list holds a start point followed by (control, end) pairs. With 1 or 2 points it draws a
	 * moveTo or a straight line whatever idx is. Otherwise idx must be 0 or a control index with
	 * whole pairs after it. Example: 5 points from 0 give moveTo p0, quadTo(p1,p2), quadTo(p3,p4);
	 * from idx 3 only quadTo(p3,p4).
	 */
	private void updateBezierPath(Path path, List<PointF> bzPts, int idx) {
		int bzPtsSize = bzPts.size();
		int i = idx;

		if (bzPtsSize == 0) {
			return;
		}

		if (bzPtsSize == 1) {
			PointF point = bzPts.get(0);
			path.moveTo(point.x, point.y);
			return;
		}

		if (bzPtsSize == 2) {
			PointF point;

			point = bzPts.get(0);
			path.moveTo(point.x, point.y);

			point = bzPts.get(1);
			path.lineTo(point.x, point.y);
			return;
		}

		while (i < bzPtsSize) {
			if (i == 0) {
				PointF p = bzPts.get(i++);
				path.moveTo(p.x, p.y);
			} else {
				PointF c = bzPts.get(i++);
				PointF e = bzPts.get(i++);
				path.quadTo(c.x, c.y, e.x, e.y);
			}
		}
	}

	private void getRectNeedsDisplay(List<PointF> bzPts, int startIdx, int endIdx, RectF to) {

		// NaN fails every comparison, so the first point sets all four. Despite the names, maxX
		// and maxY end up as the smallest coordinates and minX and minY as the largest, matching
		// set's left, top, right, bottom order. Example: (3,5) and (1,8) give (1,5,3,8). An empty
		// range leaves NaN and an empty rect.
		float maxX = Float.NaN;
		float maxY = Float.NaN;
		float minX = Float.NaN;
		float minY = Float.NaN;

		for (int idx = startIdx; idx <= endIdx; idx++) {

			PointF p = bzPts.get(idx);
			if (!(maxX <= p.x)) {
				maxX = p.x;
			}
			if (!(maxY <= p.y)) {
				maxY = p.y;
			}
			if (!(minX >= p.x)) {
				minX = p.x;
			}
			if (!(minY >= p.y)) {
				minY = p.y;
			}
		}

		if (Float.isNaN(maxX)) {
			to.setEmpty();
		} else {
			to.set(maxX, maxY, minX, minY);
		}
	}

	/**
	 * One PathCurve is refilled from mCurPath on every getCurrentDrawable call, so callers all
	 * receive the same object.
	 */
	private PathCurve mWorkCurrentDrawable = new PathCurve();

	@Override
	public Drawable getCurrentDrawable() {
		mWorkCurrentDrawable.set(mCurPath);
		return mWorkCurrentDrawable;
	}

	/**
	 * The constructor sets exactly one interpolator, so the null return is not reached for objects
	 * it builds.
	 */
	private List<PointF> getInterpolatorBezierPoints() {

		if (mCurveInterpolator != null) {
			return mCurveInterpolator.bezierPoints;
		}

		if (mQ2bInterpolator != null) {
			return mQ2bInterpolator.bezierPoints;
		}
		return null;
	}

	private void updateInterpolator(boolean isEndStroke) {
		if (mCurveInterpolator != null) {
			mCurveInterpolator.update(isEndStroke);
		} else if (mQ2bInterpolator != null) {
			mQ2bInterpolator.update(isEndStroke);
		}
	}
}
