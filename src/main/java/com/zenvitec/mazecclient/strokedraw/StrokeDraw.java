/*
 * Holds the state shared by the stroke drawers: a style, line width, optional gradient settings
 * and point list, plus the stroke paint setup used by subclasses. Subclasses must assign
 * strokeStyle_ before setGradationParams or applyDrawAttribute runs, because both read it. draw
 * here paints nothing, and each subclass supplies its own drawing.
 */
package com.zenvitec.mazecclient.strokedraw;

import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.PointF;

import com.zenvitec.cm.ColorUtils;
import com.zenvitec.df.sprite.Context;
import com.zenvitec.mazecclient.stroke.IStrokeInk;
import com.zenvitec.mazecclient.stroke.IStrokeStyle;

import java.util.ArrayList;
import java.util.List;

public class StrokeDraw implements IStrokeDraw{
	
	protected IStrokeStyle strokeStyle_;
	protected float lineWidth_;
	protected StrokeGradationParams gradationParams_;
	protected List<PointF> points_;

	protected StrokeDraw() {
		points_ = new ArrayList<PointF>();
	}
	
	public void setLineWidth(float lineWidth) {
		lineWidth_ = lineWidth;
	}

	/**
	 * When the gradient has points but no color pair, it is rebuilt as a linear gradient from the
	 * ink's start and end colors, each given the line color's alpha. A complete gradient, a null
	 * gradient or a missing ink is left unchanged.
	 */
	protected void complementGradationParams(){
		
		if (gradationParams_ == null) return;
		if (gradationParams_.getLinearGradationStartColor() != null) return;
		IStrokeInk ink = strokeStyle_.getInk();
		if (ink == null) return;
		
		int alpha = Color.alpha(strokeStyle_.getLineColor());
		gradationParams_ = StrokeGradationParams.linearGradation(
				gradationParams_.getLinearGradationStartPoint(), gradationParams_.getLinearGradationEndPoint(), 
				ColorUtils.colorWithAlpha(ink.getGradationStartColor(), alpha), ColorUtils.colorWithAlpha(ink.getGradationEndColor(), alpha));
		
	}
	public void setGradationParams(StrokeGradationParams params){
		gradationParams_ = params;
		complementGradationParams();
	}

	public void addPoints(List<PointF> points){
		points_.addAll(points);
	}
	public void clearPoints(){
		points_.clear();
	}
	/**
	 * Returns the live list, so a caller's changes show up in the next draw.
	 */
	public List<PointF> getPoints(){
		return points_;
	}

	@Override
	public void draw(Context context) {	
		// nothing to do in super class
	}
	
    protected void applyDrawAttribute(Paint p){
		int color = strokeStyle_.getLineColor();
		p.setStyle(Paint.Style.STROKE);
		p.setColor(color);
		p.setStrokeWidth(lineWidth_);
		p.setStrokeCap(Paint.Cap.ROUND);
		p.setStrokeJoin(Paint.Join.ROUND);
    }

}
