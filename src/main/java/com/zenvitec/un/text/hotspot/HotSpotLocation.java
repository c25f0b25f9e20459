/*
 * Holds a hotspot's text range together with the rectangles it covers on screen, for hit-testing
 * taps.
 */
package com.zenvitec.un.text.hotspot;

import android.graphics.PointF;
import android.graphics.RectF;

import com.zenvitec.un.text.model.TextRange;

import java.util.ArrayList;
import java.util.List;

public class HotSpotLocation {
	public TextRange range;
	public List<RectF> rects;
	
	public HotSpotLocation(TextRange range) {
		this.range = range;
		this.rects = new ArrayList<RectF>();
	}
	
	// 引数で指定されたPointを含むrectが holderのrectsの中に存在すれば true 
	public boolean rectsContainsPoint(PointF point) {
		boolean contains = false;
		for(RectF rect : this.rects) {
			// The assignment keeps the latest test, so an empty list gives false and the first hit
			// ends the loop.
			if(contains = rect.contains(point.x, point.y)) {
				break;
			}
		}
		return contains;
	}
}
