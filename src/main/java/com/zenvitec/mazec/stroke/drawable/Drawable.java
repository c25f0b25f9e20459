/*
 * The drawable form of one stroke. It receives its style and resolver on every draw call;
 * transform and clone return a Drawable, and getBounds fills a rectangle the caller owns.
 */
package com.zenvitec.mazec.stroke.drawable;

import android.graphics.Canvas;
import android.graphics.Matrix;
import android.graphics.RectF;

import com.zenvitec.mazec.stroke.StrokeStyle;
import com.zenvitec.mazec.stroke.StrokeStyleResolver;

/**
 * The drawn form of one stroke, painted with a style through a resolver.
 */
public interface Drawable {
	void draw(Canvas canvas, StrokeStyle style, StrokeStyleResolver strokeStyleResolver, boolean isBasePart);
	Drawable transform(Matrix matrix);
	void getBounds(RectF outRect);
	Drawable clone();
}
