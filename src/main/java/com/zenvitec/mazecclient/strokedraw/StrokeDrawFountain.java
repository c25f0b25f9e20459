/*
 * Draws a fountain pen stroke as a filled shape. Its points, segment attributes and pen attributes
 * come from a handwriting stroke passed to draw, not from the inherited point list. Each draw
 * copies the style's fountain settings into the factory, solves the interpolator for the stroke,
 * then has the factory build a path at the current line width. The interpolator and factory share
 * their Bezier point and pen attribute lists, which is how the solved curve reaches the factory.
 */
package com.zenvitec.mazecclient.strokedraw;

import android.graphics.Paint;
import android.graphics.Path;

import com.zenvitec.ci.FountainFactory;
import com.zenvitec.ci.Q2bInterpolator;
import com.zenvitec.df.sprite.Context;
import com.zenvitec.mazecclient.stroke.IFountainProperties;
import com.zenvitec.mazecclient.stroke.IHandwriteStroke;
import com.zenvitec.mazecclient.stroke.IStrokeStyle;

import java.util.ArrayList;

public class StrokeDrawFountain extends StrokeDraw {
	private static final double FOUNTAIN_STRONG_COUPLING_DISTANCE_DEFAULT = 5;
	private static final double FOUNTAIN_WEEK_COUPLING_DISTANCE_DEFAULT = 20;
	private Q2bInterpolator _q2bInterpolator;
	private FountainFactory _fountainFactory;
	
	public StrokeDrawFountain(IStrokeStyle strokeStyle) {
		strokeStyle_ = strokeStyle;

		// Q2b interpolator
		_q2bInterpolator = new Q2bInterpolator();
		_q2bInterpolator.bezierPoints = new ArrayList<>();
		_q2bInterpolator.penAttrArray = new ArrayList<>();

		// Fountain Factory
		_fountainFactory = new FountainFactory();
		
		// These are the same list objects, not copies: the interpolator's solve fills them and the
		// factory's createPath reads them.
		_fountainFactory.bezierPoints = _q2bInterpolator.bezierPoints;
		_fountainFactory.penAttrArray = _q2bInterpolator.penAttrArray;
		_fountainFactory.strongCouplingDistance = FOUNTAIN_STRONG_COUPLING_DISTANCE_DEFAULT;
		_fountainFactory.weakCouplingDistance = FOUNTAIN_WEEK_COUPLING_DISTANCE_DEFAULT;
	}
	
	
	public void draw(Context context, IHandwriteStroke fountainStroke){
		int countOfPoints = fountainStroke.getCountOfPoints();
		if (countOfPoints > 0) {
			// Order matters: the settings come first, then the curve solve that fills the shared
			// lists, then path creation from those lists.
			attachHwStroke();
			solveCurve(fountainStroke);
			Path p = updateFountain();
			
			if (p != null) {
				Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);
				if (gradationParams_ != null) {
					paint.setStyle(Paint.Style.FILL);
					gradationParams_.applyDrawAttribute(paint);
				} else {
					applyDrawAttribute(paint);
				}
				context.getCanvas().drawPath(p, paint);
				
			}
		}
	}


	private void attachHwStroke() {
		IFountainProperties freeHandSettings = strokeStyle_.getFountainProperties();
		
		// Apply free drawing setting
		if (freeHandSettings != null) {
			// A getTrans value of 4 gives a fatness of 0.25. Zero is skipped, so the factory keeps
			// its earlier value instead of dividing by zero.
			if (freeHandSettings.getTrans() != 0) {
				_fountainFactory.highDensityFatness = 1.0 / freeHandSettings.getTrans();
			}
			_fountainFactory.mu = freeHandSettings.getBeginStay();
			_fountainFactory.mu0 = freeHandSettings.getBeginRun();
			_fountainFactory.nu = freeHandSettings.getTailStay();
			_fountainFactory.nu0 = freeHandSettings.getTailRun();
			_fountainFactory.omega = freeHandSettings.getEndStay();
			_fountainFactory.omega0 = freeHandSettings.getEndRun();
			_fountainFactory.muRate = freeHandSettings.getBeginStayRate();
			_fountainFactory.muDelta = freeHandSettings.getBeginStayDelta();
			_fountainFactory.mu0Rate = freeHandSettings.getBeginRunRate();
			_fountainFactory.mu0Delta = freeHandSettings.getBeginRunDelta();
			_fountainFactory.nuRate = freeHandSettings.getTailStayRate();
			_fountainFactory.nuDelta = freeHandSettings.getTailStayDelta();
			_fountainFactory.nu0Rate = freeHandSettings.getTailRunRate();
			_fountainFactory.nu0Delta = freeHandSettings.getTailRunDelta();
			_fountainFactory.omegaRate = freeHandSettings.getEndStayRate();
			_fountainFactory.omegaDelta = freeHandSettings.getEndStayDelta();
			_fountainFactory.omega0Rate = freeHandSettings.getEndRunRate();
			_fountainFactory.omega0Delta = freeHandSettings.getEndRunDelta();
		}
	}


	private void solveCurve(IHandwriteStroke fountainStroke) {
		_q2bInterpolator.segmentAttr = fountainStroke.getSegmentAttr();
		_q2bInterpolator.reducedPoints = fountainStroke.getPoints();
		_q2bInterpolator.penAttr = fountainStroke.getPenAttr();
		_q2bInterpolator.solve();
		
	}


	private Path updateFountain() {
		// Width is read from lineWidth_ at each draw, so setLineWidth changes the next drawing.
		_fountainFactory.penWidth = lineWidth_;
		_fountainFactory.reset();
		return _fountainFactory.createPath();
	}

	protected void applyDrawAttribute(Paint p){
		super.applyDrawAttribute(p);
		
		int color = strokeStyle_.getLineColor();
		// Fill rather than stroke; the width, cap and join set by the base class have no effect on
		// a filled path.
		p.setStyle(Paint.Style.FILL);
		p.setColor(color);
		
    }
}
