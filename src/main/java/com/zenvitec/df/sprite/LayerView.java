/*
 * Lets a Layer drive whichever android View shows it. It sends redraw requests, asks for the
 * surface size, advances frames and passes on touch start and stop. asView() returns the View
 * itself so it can be added to a hierarchy.
 */
package com.zenvitec.df.sprite;

import android.graphics.Point;
import android.graphics.RectF;
import android.view.View;

/**
 * The android View that shows one Layer: an ordinary View or a TextureView.
 */
interface LayerView
{
	void setLayer(Layer layer);

	/** redraw the given area (in viewport coordinates) */
	void setNeedsDisplay(RectF viewportRect);

	/** redraw everything */
	void setNeedsDisplay();

	Point getSurfaceSize();

	RectF getSurfaceRect();

	/** advance one frame; true while drawing is still pending */
	boolean tick();

	/** a touch event sequence started */
	void eventStart();

	/** a touch event sequence ended */
	void eventStop();

	/** apply the monitor's paint interval settings */
	void updateFromMonitor();

	void dispose();

	View asView();
}
