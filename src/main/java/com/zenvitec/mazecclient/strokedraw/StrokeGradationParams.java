/*
 * Holds the points and colors of a stroke gradient and turns them into a linear gradient shader on
 * a paint. The lists are stored as given. The linear getters read the first two entries and return
 * null when the list has fewer than two, and StrokeDraw fills in that missing-color state with ink
 * colors.
 */
package com.zenvitec.mazecclient.strokedraw;

import android.graphics.LinearGradient;
import android.graphics.Paint;
import android.graphics.PointF;
import android.graphics.Shader;

import com.zenvitec.cm.PointUtils;

import java.util.ArrayList;
import java.util.List;

public class StrokeGradationParams {
	
	StrokeGradationType type_;
	List<PointF> points_;
	List<Integer> colors_;
	
	public StrokeGradationParams(StrokeGradationType type, List<PointF> points, List<Integer> colors){
		type_ = type;
		points_ = points;
		colors_ = colors;
	}
	
	public static StrokeGradationParams linearGradation(final PointF startPoint, final PointF endPoint, final int startColor, final int endColor) {
		List<PointF> points = new ArrayList<PointF>(){{
			add(startPoint);
			add(endPoint);
		}};
		List<Integer> colors = new ArrayList<Integer>(){{
			add(startColor);
			add(endColor);
		}};
		return new StrokeGradationParams(StrokeGradationType.Linear, points, colors);
	}

	public PointF getLinearGradationStartPoint(){
		if(points_.size() < 2) return null;
		return PointUtils.PointF(points_.get(0));
	}
	public PointF getLinearGradationEndPoint(){
		if(points_.size() < 2) return null;
		return PointUtils.PointF(points_.get(1));
	}

	public Integer getLinearGradationStartColor(){
		if(colors_.size() < 2) return null;
		return colors_.get(0);
	}
	public Integer getLinearGradationEndColor(){
		if(colors_.size() < 2) return null;
		return colors_.get(1);
	}
	
	public void applyDrawAttribute(Paint p){
		
		PointF start = getLinearGradationStartPoint();
		PointF end = getLinearGradationEndPoint();
		
		int startColor = getLinearGradationStartColor();
		int endColor = getLinearGradationEndColor();
		
		// CLAMP keeps the start and end colors beyond the two points. This needs two points and
		// two colors, since the color getters' results are unboxed to int.
		LinearGradient gradation = new LinearGradient(start.x, start.y, end.x, end.y, startColor, endColor, Shader.TileMode.CLAMP);
		p.setShader(gradation);
	}
}
