/*
 * Draws one stroke path as an outline with round joins and caps, using the color and width the
 * style resolver gives at each draw. transform and clone each return a new PathCurve with its own
 * Path and leave this instance unchanged.
 */
package com.zenvitec.mazec.stroke.drawable;

import android.graphics.Canvas;
import android.graphics.Matrix;
import android.graphics.Paint;
import android.graphics.Path;
import android.graphics.RectF;

import com.zenvitec.mazec.stroke.StrokeStyle;
import com.zenvitec.mazec.stroke.StrokeStyleResolver;

public class PathCurve implements Drawable {
	private Path mPath = null;
	private Paint mPaint = new Paint();
	private void initPaint() {
		mPaint.setAntiAlias(true);	// アンチエイリアシングを有効にする
		mPaint.setStyle(Paint.Style.STROKE);
		mPaint.setStrokeJoin(Paint.Join.ROUND);
		mPaint.setStrokeCap(Paint.Cap.ROUND);	// 線の両端は丸くする
	}

	public PathCurve() {
		initPaint();
		mPath = new Path();
	}

	public PathCurve(Path path) {
		initPaint();
		// The given Path is kept by reference, so later changes the caller makes to it show up
		// when drawing.
		mPath = path;
	}

	public void set(Path path) {
		mPath = path;
	}
	
	@Override
	public void draw(Canvas canvas, StrokeStyle style, StrokeStyleResolver strokeStyleResolver, boolean isBasePart) {
		mPaint.setColor(strokeStyleResolver.getLineColor(style, isBasePart));
		mPaint.setStrokeWidth(strokeStyleResolver.getAbsoluteLineWidth(style));
		canvas.drawPath(mPath, mPaint);
	}

	@Override
	public Drawable transform(Matrix matrix) {
		Path path = new Path();
		mPath.transform(matrix, path);
		return new PathCurve(path);		
	}
	
	@Override
	public void getBounds(RectF outRect) {
		// With exact set to false, the bounds may come from the path's control points, so they can
		// be larger than the drawn curve.
		mPath.computeBounds(outRect, false);
	}
    
	@Override
	public Drawable clone() {
		PathCurve curve = new PathCurve();
		curve.mPath = new Path(mPath);
		return curve;
	}	
}
