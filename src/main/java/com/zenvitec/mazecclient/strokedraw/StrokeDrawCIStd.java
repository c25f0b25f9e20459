/*
 * Draws a standard pen stroke as one anti-aliased line. The stored points and segment attributes
 * go through a curve interpolator, whose Bezier output is joined into a path of quadratic segments
 * and stroked with the style's color and line width. The static drawer method picks the drawer
 * class from the style's pen type. The constructor runs init, the delta setup and setPoints in
 * that order to prepare the interpolator, which the calligraphy subclass also uses.
 */
package com.zenvitec.mazecclient.strokedraw;

import android.graphics.Paint;
import android.graphics.Path;
import android.graphics.PointF;

import com.zenvitec.ci.CurveInterpolator;
import com.zenvitec.ci.LineReducer;
import com.zenvitec.cm.CmLog;
import com.zenvitec.df.sprite.Context;
import com.zenvitec.mazecclient.stroke.IStrokeStyle;
import com.zenvitec.mazecclient.stroke.StrokePenType;

import java.util.ArrayList;
import java.util.List;

public class StrokeDrawCIStd extends StrokeDraw {
	private static final float CURVEINTERPOLATOR_DELTA_MIN = 0.75f;
	CurveInterpolator curveInterpolator_;
	protected List<Byte> segmentAttr_;

	
	protected void initialize(IStrokeStyle strokeStyle) {
		curveInterpolator_ = new CurveInterpolator();
		curveInterpolator_.bezierPoints = new ArrayList<PointF>();
		curveInterpolator_.deltaOfInputTime = CURVEINTERPOLATOR_DELTA_MIN;
		strokeStyle_ = strokeStyle.cloneImmutable();
	}
	
	protected void init(LineReducer lineReducer, IStrokeStyle strokeStyle) {
		initialize(strokeStyle);
		StrokePenType penType = strokeStyle.getPenType();
		if ( !(penType == StrokePenType.STANDARD || penType == StrokePenType.CALLIGRAPHY) ) {
			CmLog.warn("Warning! MMJStrokeDrawCIStd is a drawer for stroke the pen type of which is starndard or calligraphy.");
		}
	}
	
	protected StrokeDrawCIStd(List<PointF> points, List<Byte> segmentAttr, IStrokeStyle strokeStyle, StrokeCIParams ciParams) {
		// init is virtual, so for a calligraphy drawer this runs its override and builds the
		// factory before the constructor goes on.
		init(null, strokeStyle);
		if(ciParams != null){
			setCurveInterpolatorDelta(ciParams.getDelta());
		}
		// points must not be null, since addPoints passes it to addAll.
		setPoints(points, segmentAttr);
	}

	protected List<Path> pathesForPoints(List<PointF> points) {
		if(points == null || points.size() == 0){
			return null;
		}
		curveInterpolator_.init(points, segmentAttr_);
		curveInterpolator_.solve();
		if(curveInterpolator_.bezierPoints == null || curveInterpolator_.bezierPoints.size() == 0){
			return null;
		}
	
		final Path path = new Path();
	
		PointF p0 = curveInterpolator_.bezierPoints.get(0);
		path.moveTo(p0.x, p0.y);
	
		// Bezier points are a start point followed by control/end pairs. With 5 points max_i is 4,
		// so the loop adds quads from (1,2) and (3,4). With 4 points the last one is left unused,
		// and a single point gives a path with only a moveTo.
		int max_i = curveInterpolator_.bezierPoints.size()-1;
	
		// each quad segment takes a control point and an end point
		for (int i=1; i<max_i; i=i+2) {
	
			PointF p1 = curveInterpolator_.bezierPoints.get(i);
			PointF p2 = curveInterpolator_.bezierPoints.get(i+1);
		 
			path.quadTo(p1.x, p1.y, p2.x, p2.y);
		 
		}
	
		return new ArrayList<Path>(){{ add(path); }};
	}
	
	
	public void draw(Context context) {
		List<Path> pathes = pathesForPoints(getPoints());
		if(pathes == null || pathes.size() == 0){
			return;
		}
		Path p = pathes.get(0);
		
		Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);
		applyDrawAttribute(paint);
		context.getCanvas().drawPath(p, paint);
	}

	
	protected void setPoints(List<PointF> points, List<Byte> segmentAttr){
		clearPoints();
		addPoints(points);
		segmentAttr_ = segmentAttr;
	}

	public List<PointF> getPoints(){
		return super.getPoints();
	}

	/**
	 * Fountain drawers ignore the points, segment attributes and interpolation params; any other
	 * pen type yields null.
	 */
	public static IStrokeDraw drawer(List<PointF> points, List<Byte> segmentAttr, IStrokeStyle strokeStyle,  StrokeCIParams ciParams){
		if (strokeStyle.getPenType() == StrokePenType.STANDARD) {
			return new StrokeDrawCIStd(points, segmentAttr, strokeStyle, ciParams);
		} else if (strokeStyle.getPenType() == StrokePenType.CALLIGRAPHY) {
			return new StrokeDrawCICalligraphy(points, segmentAttr, strokeStyle, ciParams);
		} else if (strokeStyle.getPenType() == StrokePenType.FOUNTAIN) {
			return new StrokeDrawFountain(strokeStyle);
		} else {
			return null;
		}
	}
	


	protected void setCurveInterpolatorDelta(double delta) {
		if(curveInterpolator_ == null){
			return;
		}
		// Clamps from below: a delta of 0.5 becomes 0.75, while 1.2 is kept.
		double deltaOfInputTime = delta < CURVEINTERPOLATOR_DELTA_MIN ? CURVEINTERPOLATOR_DELTA_MIN : delta;
		curveInterpolator_.deltaOfInputTime = deltaOfInputTime;
	}
}
