/*
 * Wraps another Drawable and, when drawing a non-base part, draws groups of small colored circles
 * on top of it. Each group is a point list with one color, added by addPoints. transform and clone
 * build a new wrapper with copied lists, so the source's groups are left as they were.
 */
package com.zenvitec.mazec.stroke.drawable;

import android.graphics.Canvas;
import android.graphics.Matrix;
import android.graphics.Paint;
import android.graphics.PointF;
import android.graphics.RectF;

import com.zenvitec.mazec.stroke.StrokeStyle;
import com.zenvitec.mazec.stroke.StrokeStyleResolver;

import java.util.ArrayList;
import java.util.List;

public class DrawableWithDebugStrokePoints implements Drawable {
	private Paint mPaint = new Paint();
	private Drawable mDrawable;
	/**
	 * Entry i is painted with mColors entry i, so both lists must grow together, as addPoints
	 * does.
	 */
	private List<List<PointF>> mPointsList;
	private List<Integer> mColors;
	
	private void initPaint() {
		mPaint.setAntiAlias(true);	// アンチエイリアシングを有効にする
		mPaint.setStyle(Paint.Style.FILL);
		mPaint.setStrokeJoin(Paint.Join.ROUND);
		mPaint.setStrokeCap(Paint.Cap.ROUND);
	}
	
	private DrawableWithDebugStrokePoints() {
		initPaint();
		mPointsList = new ArrayList<List<PointF>>();
		mColors = new ArrayList<Integer>();
	}
	
	public DrawableWithDebugStrokePoints(Drawable drawable) {
		this();
		mDrawable = drawable;
	}

	@Override
	public void draw(Canvas canvas, StrokeStyle style, StrokeStyleResolver strokeStyleResolver, boolean isBasePart) {
		mDrawable.draw(canvas, style, strokeStyleResolver, isBasePart);
		// The wrapped drawable is drawn in both cases, and the circles, radius 2 in canvas units,
		// are added only when isBasePart is false.
		if(isBasePart == false)
		{
			int colorIndex = 0;
			for(List<PointF> pointList : mPointsList) {
				mPaint.setColor(mColors.get(colorIndex++));
				for(PointF point : pointList) {
					canvas.drawCircle(point.x, point.y, 2, mPaint);
				}
			}
		}
	}

	@Override
	public Drawable transform(Matrix matrix) {
		DrawableWithDebugStrokePoints transformedDrawable = (DrawableWithDebugStrokePoints) clone();
		transformedDrawable.mDrawable = transformedDrawable.mDrawable.transform(matrix);
		// point も変換する
		for(List<PointF> pointList : transformedDrawable.mPointsList) {
			int point_count = pointList.size();
			// Each point is packed as an x,y pair so mapPoints maps the whole group in one call,
			// e.g. two points need four floats.
			float[] dst = new float[point_count * 2];
			for(int i = 0; i < point_count; i++) {
				PointF pt = pointList.get(i);
				dst[i * 2] = pt.x;
				dst[i * 2 + 1] = pt.y;
			}
			matrix.mapPoints(dst);
			for(int i = 0; i < point_count; i++) {
				// A new PointF is set instead of editing the old one, because the cloned lists
				// still hold the source's PointF objects.
				PointF pt = new PointF(dst[i * 2], dst[i * 2 + 1]);
				pointList.set(i, pt);
			}		
		}
		return transformedDrawable;
	}
	
	@Override
	public void getBounds(RectF outRect) {
		mDrawable.getBounds(outRect);
	}

	public void addPoints(List<PointF> pointList, int color) {
		// The caller's list is stored by reference, not copied.
		mPointsList.add(pointList);
		mColors.add(color);
	}
	
	public void setPathShapes(PathShapes pathShapes) {
		mDrawable = pathShapes;
	}
    
	@Override
	public Drawable clone() {
		DrawableWithDebugStrokePoints dwdsp = new DrawableWithDebugStrokePoints();
		dwdsp.mDrawable = mDrawable.clone();
		dwdsp.mPointsList = new ArrayList<List<PointF>>(mPointsList.size());

		for(List<PointF> pointList : mPointsList) {
			dwdsp.mPointsList.add(new ArrayList<PointF>(pointList));
		}
		
		dwdsp.mColors = new ArrayList<Integer>(mColors);
		
		return dwdsp;
	}	
}
