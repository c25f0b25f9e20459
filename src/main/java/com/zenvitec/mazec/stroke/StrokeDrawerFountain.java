/*
 * Draws the fountain pen on top of the standard drawer's low-frame-rate mode. A FountainFactory
 * shares the Q2b interpolator's bezierPoints and penAttrArray lists and turns windows of them into
 * paths collected in a PathShapes. attachHwStroke copies the style's fountain properties into the
 * factory and starts new shapes. Each live update adds a path over recent Bezier points, and
 * drawableForStroke builds a whole stored stroke as one path.
 */
package com.zenvitec.mazec.stroke;

import android.graphics.Path;
import android.graphics.PointF;
import android.graphics.RectF;

import com.zenvitec.ci.FountainFactory;
import com.zenvitec.mazec.MazecConfig;
import com.zenvitec.mazec.stroke.drawable.Drawable;
import com.zenvitec.mazec.stroke.drawable.PathShapes;

import java.util.List;

public class StrokeDrawerFountain extends StrokeDrawerCIStandard {

	private FountainFactory mFountainFactory = null;

	public StrokeDrawerFountain () {
		super(true);

		mFountainFactory = new FountainFactory();
		// super(true) guarantees a Q2b interpolator, and these are reference assignments, so the
		// factory sees every point the interpolator produces.
		mFountainFactory.bezierPoints = mQ2bInterpolator.bezierPoints;
		mFountainFactory.penAttrArray = mQ2bInterpolator.penAttrArray;
		mFountainFactory.strongCouplingDistance = MazecConfig.getFountainPenStrongCouplingDistance();
		mFountainFactory.weakCouplingDistance = MazecConfig.getFountainPenWeakCouplingDistance();
	}

	@Override
	public void attachHwStroke(HwStroke stroke) {
		super.attachHwStroke(stroke);

		if (stroke == null) {
			mCurShapes = null;
			return;
		}

		StrokeFountainProperties properties =
				mHwStroke.getStrokeStyle().getFountainProperties();
		if (properties != null) {
			// A zero trans keeps the previous highDensityFatness instead of dividing by zero.
			if (properties.getTrans() != 0) {
				mFountainFactory.highDensityFatness = 1.0 / properties.getTrans();
			}
			mFountainFactory.mu = properties.getBeginStay();
			mFountainFactory.mu0 = properties.getBeginRun();
			mFountainFactory.nu = properties.getTailStay();
			mFountainFactory.nu0 = properties.getTailRun();
			mFountainFactory.omega = properties.getEndStay();
			mFountainFactory.omega0 = properties.getEndRun();
			mFountainFactory.muRate = properties.getBeginStayRate();
			mFountainFactory.muDelta = properties.getBeginStayDelta();
			mFountainFactory.mu0Rate = properties.getBeginRunRate();
			mFountainFactory.mu0Delta = properties.getBeginRunDelta();
			mFountainFactory.nuRate = properties.getTailStayRate();
			mFountainFactory.nuDelta = properties.getTailStayDelta();
			mFountainFactory.nu0Rate = properties.getTailRunRate();
			mFountainFactory.nu0Delta = properties.getTailRunDelta();
			mFountainFactory.omegaRate = properties.getEndStayRate();
			mFountainFactory.omegaDelta = properties.getEndStayDelta();
			mFountainFactory.omega0Rate = properties.getEndRunRate();
			mFountainFactory.omega0Delta = properties.getEndRunDelta();
			// Without fountain properties the factory is not reset and keeps the previous stroke's
			// settings.
			mFountainFactory.reset();
		}

		mCurShapes = new PathShapes();
	}

	@Override
	public boolean canDraw(StrokeStyle pPenStyle) {
		return pPenStyle.getPenType() == StrokeConstants.PENTYPE_FOUNTAIN;
	}

	@Override
	protected void updateCurrrentDrawable(List<PointF> bzPts, int idx, RectF rectNeedsDisplay, boolean isEndStroke) {
		// Passing null makes the base class update only the hidden mCurPath; the dirty rect comes
		// from the fountain path instead.
		super.updateCurrrentDrawable(bzPts, idx, null, isEndStroke);
		updateFountain(mCurShapes, idx, mHwStroke.getStrokeStyle(), rectNeedsDisplay, isEndStroke);
	}

	private void updateFountain(PathShapes shapes, int idx, StrokeStyle renderType, RectF rectNeedsDisplay, boolean isEndStroke) {
		Path path = null;

		mFountainFactory.penWidth = mStyleResolver.getAbsoluteLineWidth(renderType);

		// Index 0 at stroke end draws the whole stroke after a reset. Otherwise the window starts
		// 6 points back, 2 more if still positive, is rounded down to even and clamped at 0.
		// Example: idx 15 gives 9, then 7, then 6.
		if (idx == 0 && isEndStroke) {
			mFountainFactory.reset();
			path = mFountainFactory.createPath();
		} else {
			int idxStart = idx - 6;
			if (idxStart > 0) {
				// step back two more points
				idxStart -= 2;
			}
			if (idxStart % 2 != 0) {
				idxStart--;
			}
			if (idxStart < 0) {
				idxStart = 0;
			}

			int idxEnd = mFountainFactory.bezierPoints.size() - 1;

			// Live updates wait until the window spans at least seven points; the end-of-stroke
			// update always draws.
			if (idxEnd < idxStart + 6 && !isEndStroke) {
				// not enough points yet
			} else {
				path = mFountainFactory.createPath(idxStart, idxEnd, !isEndStroke);
			}
		}

		if (path != null) {
			shapes.addShape(path);

			if(rectNeedsDisplay != null) {
				if (isEndStroke) {
                    int renderColor = renderType.getLineColor();
					// With a nonzero alpha byte in the line colour, the final dirty rect covers
					// all shapes; otherwise only the last path.
					if ((renderColor & 0xff000000) != 0) {
						mCurShapes.getBounds(rectNeedsDisplay);
					} else {
						path.computeBounds(rectNeedsDisplay, false);
					}
				} else {
					path.computeBounds(rectNeedsDisplay, false);
				}
			}
		}
	}

	private PathShapes mCurShapes;

	@Override
	public Drawable getCurrentDrawable() {
		return mCurShapes;
	}

	@Override
	public Drawable drawableForStroke(HwStroke pStroke) {

		// Attaching makes pStroke the current stroke and loads its fountain settings, while the
		// result goes into a separate PathShapes.
		attachHwStroke(pStroke);
		solveCurve(pStroke);

		PathShapes fixedShapes = new PathShapes();
		updateFountain(fixedShapes, 0, pStroke.getStrokeStyle(), null, true);
		rebindInterpolator();
		return fixedShapes;
	}
}
