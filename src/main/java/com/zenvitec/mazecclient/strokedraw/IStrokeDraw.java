package com.zenvitec.mazecclient.strokedraw;

import android.graphics.PointF;

import com.zenvitec.df.sprite.Context;

import java.util.List;

/**
 * Draws one stroke into a sprite context with a given line width and optional gradation.
 */
public interface IStrokeDraw {

	void setLineWidth( float lineWidth );

	void setGradationParams( StrokeGradationParams params );

	void addPoints( List<PointF> points );

	void clearPoints();

	List<PointF> getPoints();

	void draw( Context context );
}
