/*
 * Fills a list of paths with one resolved color, and each path may get its own gradient shader
 * from the style resolver. transform returns a new PathShapes holding transformed copies. clone
 * copies the list but shares the Path objects with this instance. getBounds joins the bounds of
 * every path.
 */
package com.zenvitec.mazec.stroke.drawable;

import android.graphics.Canvas;
import android.graphics.Matrix;
import android.graphics.Paint;
import android.graphics.Path;
import android.graphics.RectF;
import android.graphics.Shader;

import com.zenvitec.mazec.stroke.StrokeStyle;
import com.zenvitec.mazec.stroke.StrokeStyleResolver;

import java.util.ArrayList;
import java.util.List;

public class PathShapes implements Drawable {
	private Paint mPaint = new Paint();
	private List<Path> mShapes;
	
	private void initPaint() {
		mPaint.setAntiAlias(true);	// アンチエイリアシングを有効にする
		mPaint.setStyle(Paint.Style.FILL);
		mPaint.setStrokeJoin(Paint.Join.ROUND);
		mPaint.setStrokeCap(Paint.Cap.ROUND);
	}
	
	public PathShapes() {
		initPaint();
		mShapes = new ArrayList<Path>();
	}

	public PathShapes(List<Path> shapes) {
		initPaint();
		mShapes = shapes;
	}

	@Override
	public void draw(Canvas canvas, StrokeStyle style, StrokeStyleResolver strokeStyleResolver, boolean isBasePart) {
		// グラデーションは StrokeStyle から決まる
		if(mShapes == null) return;
		int color = strokeStyleResolver.getLineColor(style, isBasePart);
		mPaint.setColor(color);
		// Clears any shader left from an earlier draw, so the plain color is used until a path
		// supplies a gradient.
		mPaint.setShader(null);
		for(final Path path : mShapes) {
			Shader shader = strokeStyleResolver.getGradient(style, path);
			if(shader != null) {
				mPaint.setShader(shader);
			}
			canvas.drawPath(path, mPaint);			
		}
	}
	
	@Override
	public Drawable transform(Matrix matrix) {
		List<Path> shapes = new ArrayList<Path>();
		for(Path path : mShapes) {
			Path transformedPath = new Path();
			path.transform(matrix, transformedPath);
			shapes.add(transformedPath);
		}
		return new PathShapes(shapes);
	}

	@Override
	public Drawable clone() {
		PathShapes shapes = new PathShapes();
		shapes.mShapes = new ArrayList<Path>(mShapes);
		return shapes;
	}
	
	public void addShape(Path path) {
		mShapes.add(path);
	}
	
	@Override
	public void getBounds(RectF outRect) {
		// Starting empty lets the first path's bounds become the result, and with no paths the
		// rect stays all zeros.
		outRect.setEmpty();
		for(Path path : mShapes) {
			RectF rect = new RectF();
			path.computeBounds(rect, false);
			outRect.union(rect);
		}
	}
	
	public boolean isEmpty() {
		// Returns true for a null list as well as an empty one, and draw also returns early on
		// null.
		return(mShapes == null || mShapes.size() == 0);
	}
}
