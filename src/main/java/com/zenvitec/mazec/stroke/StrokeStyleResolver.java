/*
 * Maps a StrokeStyle to the values a drawer paints with. The colour can differ for incremental
 * drawing, and the gradient is built for a given ink path.
 */
package com.zenvitec.mazec.stroke;

import android.graphics.Path;
import android.graphics.Shader;

/**
 * Resolves the screen values of a StrokeStyle (width in pixels, colour, gradient) for the view
 * that draws it.
 */
public interface StrokeStyleResolver {
	float getAbsoluteLineWidth(StrokeStyle strokeStyle);
	int getLineColor(StrokeStyle strokeStyle, boolean incremental);
	Shader getGradient(StrokeStyle strokeStyle, Path inkPath);
}
