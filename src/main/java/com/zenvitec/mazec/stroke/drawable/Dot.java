/*
 * Draws a stroke as a single point with a round cap, so it shows as a filled circle. Its color and
 * width come from the style resolver on each draw. transform and clone return new Dot instances
 * and leave this one unchanged.
 */
package com.zenvitec.mazec.stroke.drawable;

import android.graphics.Canvas;
import android.graphics.Matrix;
import android.graphics.Paint;
import android.graphics.PointF;
import android.graphics.RectF;

import com.zenvitec.mazec.stroke.StrokeStyle;
import com.zenvitec.mazec.stroke.StrokeStyleResolver;

public class Dot implements Drawable {
	private Paint mPaint = new Paint();
	/**
	 * Stays NaN when the no-argument constructor is used, because only the coordinate constructors
	 * set it.
	 */
	private float mX = Float.NaN;
	private float mY = Float.NaN;
	
	private void initPaint() {
		mPaint.setAntiAlias(true);	// アンチエイリアシングを有効にする
		mPaint.setStyle(Paint.Style.STROKE);
		mPaint.setStrokeJoin(Paint.Join.ROUND);
		mPaint.setStrokeCap(Paint.Cap.ROUND);	// 線の両端は丸くする
	}

	public Dot() {
		initPaint();
	}

	public Dot(PointF pt) {
		this(pt.x, pt.y);
	}

	public Dot(float x, float y) {
		initPaint();
		mX = x;
		mY = y;
	}
	
	@Override
	public void draw(Canvas canvas, StrokeStyle style,
			StrokeStyleResolver strokeStyleResolver, boolean isBasePart) {
		mPaint.setColor(strokeStyleResolver.getLineColor(style, isBasePart));
		mPaint.setStrokeWidth(strokeStyleResolver.getAbsoluteLineWidth(style));
		canvas.drawPoint(mX, mY, mPaint);
	}

	@Override
	public Drawable transform(Matrix matrix) {
		float[] dst = {mX, mY};
		matrix.mapPoints(dst);
		return new Dot(dst[0], dst[1]);
	}
	
	@Override
	public void getBounds(RectF outRect) {
		float x = mX;
		float y = mY;
		// A point has no area, so the bounds are a zero-size rect at (mX, mY).
		outRect.set(x, y, x, y);
	}
    
	@Override
	public Drawable clone() {
		return new Dot(mX, mY);
	}	
}
