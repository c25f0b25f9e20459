/*
 * Fills a list of Android paths with one two-stop linear gradient and reports their combined
 * bounding box for hit testing. createPaint turns the colors, alphas and two points into a paint
 * that is kept until any of those setters clears it. The bounds are kept the same way but are
 * dropped only when the path list is replaced. paint draws every path in one drawPathList call
 * with that shared paint.
 */
package com.zenvitec.df.sprite;

import android.graphics.PointF;
import android.graphics.RectF;

import java.util.ArrayList;
import java.util.List;

// LinearGradientPath
//
// 直線グラデーションをかけたパス。
//
public class LinearGradientPath implements GraphicsInstruction {

	/**
	 * The setters and clone store the given list object itself, not a copy.
	 */
	private List<android.graphics.Path> pathList;
	/**
	 * Only the RGB bits are used; the alpha byte of stop 0.0 comes from fillAlpha instead.
	 */
	private int fillColor;
	/**
	 * Scaled from 0..1 to 0..255 when the stop is built, so 0.5 gives 127.
	 */
	private float fillAlpha = 1.0f;
	/**
	 * The end color at stop 1.0; only its RGB bits are used, with alterFillAlpha as its alpha.
	 */
	private int alterFillColor;
	private float alterFillAlpha = 1.0f;
	/**
	 * createPaint reads the x and y of both points, so both must be set before the first paint.
	 */
	private PointF startPoint;
	private PointF endPoint;

	public LinearGradientPath() {
	}

	// 描画するパスリストを返します。
	public List<android.graphics.Path> getPathList() {
		return pathList;
	}

	// 描画するパスリストを設定します。
	public void setPathList(List<android.graphics.Path> pathList) {
		this.pathList = pathList;
		// Bounds depend only on the paths, so the cached paint stays valid here.
		bounds = null;
	}

	// 描画するパスを返します。
	@Deprecated
	public android.graphics.Path getAPath() {
		if (pathList != null && pathList.size() > 0) {
			return pathList.get(0);
		}
		return null;
	}

	// 描画するパスリストを返します。
	public List<Path> getPathArray() {
		// Each wrapper shares its android path, and the Path constructor sets that path's fill
		// rule to WINDING.
		if (pathList != null) {
			List<Path> array = new ArrayList<Path>();
			for (int i = 0, len = pathList.size(); i < len; i++) {
				android.graphics.Path path = pathList.get(i);
				array.add(new Path(path));
			}
			return array;
		}
		return null;
	}

	// 描画するパスリストを設定します。
	public void setPathArray(List<Path> pathArray) {
		// Only the android path inside each wrapper is kept, and its stroke and fill settings are
		// dropped; null clears the list.
		if (pathArray != null) {
			List<android.graphics.Path> list = new ArrayList<android.graphics.Path>();
			for (int i = 0, len = pathArray.size(); i < len; i++) {
				Path path = pathArray.get(i);
				list.add(path.getPath());
			}
			setPathList(list);
		} else {
			setPathList(null);
		}
	}

	// 描画するパスを返します。
	public Path getPath() {
		// Wraps only the first path; returns null when the list is null or empty.
		if (pathList != null && pathList.size() > 0) {
			android.graphics.Path path = pathList.get(0);
			return new Path(path);
		}
		return null;
	}

	// 描画するパスを設定します。
	public void setPath(Path path) {
		if (path != null) {
			List<android.graphics.Path> list = new ArrayList<android.graphics.Path>();
			list.add(path.getPath());
			setPathList(list);
		} else {
			setPathList(null);
		}
	}

	// 塗りつぶす色を返します。
	public int getFillColor() {
		return fillColor;
	}

	// 塗りつぶす色を設定します。
	public void setFillColor(int fillColor) {
		this.fillColor = fillColor;
		paint = null;
	}

	// 透明度を返します。
	public float getFillAlpha() {
		return fillAlpha;
	}

	// 透明度を設定します。
	public void setFillAlpha(float fillAlpha) {
		this.fillAlpha = fillAlpha;
		paint = null;
	}

	// 塗りつぶす色を返します。
	public int getAlterFillColor() {
		return alterFillColor;
	}

	// 塗りつぶす色を設定します。
	public void setAlterFillColor(int alterFillColor) {
		this.alterFillColor = alterFillColor;
		paint = null;
	}

	// 透明度を返します。
	public float getAlterFillAlpha() {
		return alterFillAlpha;
	}

	// 透明度を設定します。
	public void setAlterFillAlpha(float alterFillAlpha) {
		this.alterFillAlpha = alterFillAlpha;
		paint = null;
	}

	// グラデーションの始点を返します。
	public PointF getStartPoint() {
		return startPoint;
	}

	// グラデーションの始点を設定します。
	public void setStartPoint(PointF startPoint) {
		this.startPoint = startPoint;
		paint = null;
	}

	// グラデーションの終点を返します。
	public PointF getEndPoint() {
		return endPoint;
	}

	// グラデーションの終点を設定します。
	public void setEndPoint(PointF endPoint) {
		this.endPoint = endPoint;
		paint = null;
	}

	// ペイントを生成します。
	private android.graphics.Paint createPaint() {
		PaintLinearGradient result;
		result = new PaintLinearGradient();
		result.setStart(startPoint);
		result.setEnd(endPoint);
		// The gradient runs from fillColor at startPoint to alterFillColor at endPoint, and each
		// alpha replaces the color's own alpha byte.
		result.addStop(0.0f, fillColor, fillAlpha);
		result.addStop(1.0f, alterFillColor, alterFillAlpha);
		// A null argument makes resolve build a new anti-aliased paint whose shader is clamped
		// beyond the two points.
		return result.resolve(null);
	}

	// キャッシュ：android.graphics.Paint
	private android.graphics.Paint paint;

	// ペイントを返します。
	private android.graphics.Paint getPaint() {
		// The paint is built on demand and kept until a color, alpha or point setter clears it.
		if (paint == null) {
			paint = createPaint();
		}
		return paint;
	}

	// 境界矩形を生成します。
	private RectF createBounds() {
		RectF rect = null;
		// An empty list never enters the loop, so rect stays null and null is returned.
		for (int i = 0, len = pathList.size(); i < len; i++) {
			// 個々のパスの境界矩形を求めます。
			android.graphics.Path path;
			path = pathList.get(i);
			RectF subRect;
			subRect = new RectF();
			path.computeBounds(subRect, false);
			// 境界矩形に加えます。
			rect = Geometry.union(rect, subRect);
		}
		return rect;
	}

	// cache: bounds
	private RectF bounds;

	// 塗りつぶします。
	@Override
	public void paint(Context context) {
		if (pathList != null) {
			// 個々のパスを単純塗りつぶします。
			context.drawPathList(pathList, getPaint());
		}
	}

	// 境界矩形を返します。
	@Override
	public RectF getBounds() {
		// Bounds are computed on demand and kept until the path list is replaced.
		if (bounds == null) {
			bounds = createBounds();
		}
		return bounds;
	}

	// p は境界矩形内に存在しますか？
	@Override
	public boolean containsPoint(PointF p) {
		return getBounds().contains(p.x, p.y);
	}

	// クローンを返します。
	@Override
	public GraphicsInstruction clone() {
		// Caches are not copied, so the copy rebuilds its paint and bounds on first use; the list
		// and points are shared.
		LinearGradientPath copy;
		copy = new LinearGradientPath();
		copy.pathList = pathList;
		copy.fillColor = fillColor;
		copy.fillAlpha = fillAlpha;
		copy.alterFillColor = alterFillColor;
		copy.alterFillAlpha = alterFillAlpha;
		copy.startPoint = startPoint;
		copy.endPoint = endPoint;
		return copy;
	}

	// デバッグに役立ちます。
	@Override
	public String toString() {
		// Calls getBounds, so printing also fills the bounds cache.
		String fields = "";

		// bounds
		fields += " bounds=" + Geometry.toString(getBounds());

		return "{Lg" + fields + "}";
	}

}
