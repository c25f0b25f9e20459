package com.zenvitec.df.sprite;

import android.graphics.DashPathEffect;
import android.graphics.Matrix;
import android.graphics.PointF;
import android.graphics.RectF;

// Path
//
// パス。
//
public class Path implements GraphicsInstruction {

	/**
	 * The platform path may be shared with other Path objects made by clone, transform or
	 * getPathArray. Edits to the path show in all of them.
	 */
	private android.graphics.Path path;
	private float lineWidth;
	private LineCap lineCap;
	private LineJoin lineJoin;
	private float[] lineDash;
	private Paint linePaint;
	private float lineAlpha;
	private Paint fillPaint;
	private float fillAlpha;

	public Path() {
		this(new android.graphics.Path());
	}

	// initializes path.
	public Path(android.graphics.Path path) {
		this.path = path;
		reset();
	}

	// for shallow copy.
	private Path(android.graphics.Path path, Path rhs) {
		this.path = path;
		this.lineWidth = rhs.lineWidth;
		this.lineCap = rhs.lineCap;
		this.lineJoin = rhs.lineJoin;
		this.lineDash = rhs.lineDash;
		this.linePaint = rhs.linePaint;
		this.lineAlpha = rhs.lineAlpha;
		this.fillPaint = rhs.fillPaint;
		this.fillAlpha = rhs.fillAlpha;
	}

	// caches.
	private RectF bounds = new RectF();
	/**
	 * Bit 0x2 means bounds is valid, 0x4 means andLinePaint is valid, 0x8 means andFillPaint is
	 * valid.
	 */
	private int flags;
	private android.graphics.Paint andLinePaint = new android.graphics.Paint(android.graphics.Paint.ANTI_ALIAS_FLAG);
	private android.graphics.Paint andFillPaint = new android.graphics.Paint(android.graphics.Paint.ANTI_ALIAS_FLAG);

	// enabled_bounds flag.
	private boolean IS_ENABLED_BOUNDS() {
		return (flags & 0x2) != 0;
	}

	private int SET_ENABLED_BOUNDS(boolean b) {
		int f;
		// Clears the bit by subtracting only that bit, so other flags are left as they are.
		f = b ? flags | 0x2 : flags - (flags & 0x2);
		flags = f;
		return f;
	}

	// enabled_and_line_paint flag.
	private boolean IS_ENABLED_AND_LINE_PAINT() {
		return (flags & 0x4) != 0;
	}

	private int SET_ENABLED_AND_LINE_PAINT(boolean b) {
		int f;
		f = b ? flags | 0x4 : flags - (flags & 0x4);
		flags = f;
		return f;
	}

	// enabled_and_fill_paint flag.
	private boolean IS_ENABLED_AND_FILL_PAINT() {
		return (flags & 0x8) != 0;
	}

	private int SET_ENABLED_AND_FILL_PAINT(boolean b) {
		int f;
		f = b ? flags | 0x8 : flags - (flags & 0x8);
		flags = f;
		return f;
	}

	// clear line_paint cache.
	private void clearLinePaintCache() {
		synchronized (this) {
			SET_ENABLED_AND_LINE_PAINT(false);
		}
	}

	// clear fill_paint cache.
	private void clearFillPaintCache() {
		synchronized (this) {
			SET_ENABLED_AND_FILL_PAINT(false);
		}
	}

	// clear bounds cache.
	private void clearCacheBounds() {
		synchronized (this) {
			SET_ENABLED_BOUNDS(false);
		}
	}

	// reset.
	private void reset() {
		lineWidth = 1f;
		lineCap = LineCap.BUTT;
		lineJoin = LineJoin.BEVEL;
		lineDash = null;
		linePaint = PaintSolid.BLACK;
		lineAlpha = 1f;
		fillPaint = null;
		fillAlpha = 1f;
		// Changes the fill type of the wrapped path. A platform path passed to the constructor is
		// therefore reset to WINDING.
		setFillRule(FillRule.WINDING);
		clearLinePaintCache();
		clearFillPaintCache();
		clearCacheBounds();
	}

	// Return the path.
	public android.graphics.Path getPath() {
		return path;
	}

	// Sets the path.
	public void setPath(android.graphics.Path path) {
		this.path = path;
		clearCacheBounds();
	}

	// returns the lineWidth.
	public float getLineWidth() {
		return lineWidth;
	}

	// Sets the lineWidth.
	public void setLineWidth(float lineWidth) {
		// Setters return early when the value is unchanged, so the cached paint is kept.
		if (this.lineWidth == lineWidth) {
			return;
		}
		this.lineWidth = lineWidth;
		clearLinePaintCache();
		clearCacheBounds();
	}

	// returns the lineCap.
	public LineCap getLineCap() {
		return lineCap;
	}

	// Sets the lineCap.
	public void setLineCap(LineCap lineCap) {
		if (this.lineCap == lineCap) {
			return;
		}
		this.lineCap = lineCap;
		clearLinePaintCache();
	}

	// returns the lineJoin.
	public LineJoin getLineJoin() {
		return lineJoin;
	}

	// Sets the lineJoin.
	public void setLineJoin(LineJoin lineJoin) {
		if (this.lineJoin == lineJoin) {
			return;
		}
		this.lineJoin = lineJoin;
		clearLinePaintCache();
	}

	// Returns the lineDash.
	//
	// array is { on, off, on, off... }
	public float[] getLineDash() {
		return lineDash;
	}

	// Sets the lineDash.
	//
	// array is { on, off, on, off... }
	public void setLineDash(float[] lineDash) {
		// Compares array contents, because a new array with the same values must not clear the
		// cache.
		if (eq(this.lineDash, lineDash)) {
			return;
		}
		this.lineDash = lineDash;
		clearLinePaintCache();
	}

	// eq
	private static boolean eq(float[] lhs, float[] rhs) {
		if (lhs == null && rhs == null) {
			return true;
		}
		if (lhs == null && rhs != null) {
			return false;
		}
		if (lhs != null && rhs == null) {
			return false;
		}
		if (lhs.length != rhs.length) {
			return false;
		}
		for (int i = 0; i < lhs.length; i++) {
			if (lhs[i] != rhs[i]) {
				return false;
			}
		}
		return true;
	}

	// returns the line_paint.
	public Paint getLinePaint() {
		return linePaint;
	}

	// Sets the linePaint.
	public void setLinePaint(Paint linePaint) {
		if (this.linePaint == linePaint) {
			return;
		}
		this.linePaint = linePaint;
		clearLinePaintCache();
	}

	// returns the lineAlpha.
	public float getLineAlpha() {
		return lineAlpha;
	}

	// Sets the lineAlpha.
	public void setLineAlpha(float lineAlpha) {
		// The alphas are passed at draw time and are not part of the cached paint, so no cache is
		// cleared.
		this.lineAlpha = lineAlpha;
	}

	// returns the fill_paint.
	public Paint getFillPaint() {
		return fillPaint;
	}

	// Sets the fillPaint.
	public void setFillPaint(Paint fillPaint) {
		if (this.fillPaint == fillPaint) {
			return;
		}
		this.fillPaint = fillPaint;
		clearFillPaintCache();
	}

	// returns the fillAlpha.
	public float getFillAlpha() {
		return fillAlpha;
	}

	// Sets the fillAlpha.
	public void setFillAlpha(float fillAlpha) {
		this.fillAlpha = fillAlpha;
	}

	// Returns the fillRule.
	public FillRule getFillRule() {
		return FillRule.valueOf(path.getFillType());
	}

	// Sets the fillRule.
	public void setFillRule(FillRule fillRule) {
		path.setFillType(fillRule.toType());
	}

	// build bounds.
	private void buildBounds(RectF out) {
		path.computeBounds(out, false);
		float hf;
		// Bounds grow by half the stroke width on each side. Example: width 4 adds 2 on every
		// side.
		hf = (float) (lineWidth / 2.);
		out.left -= hf;
		out.top -= hf;
		out.right += hf;
		out.bottom += hf;
	}

	// ensure.
	private void ensure() {
		synchronized (this) {
			internalEnsure();
		}
	}

	// ensure (synchronized)
	private void internalEnsure() {
		// A null paint leaves its flag unset, so paint draws nothing for that part. A line width
		// of 0 or less also turns off the stroke.
		if (!IS_ENABLED_AND_FILL_PAINT() && this.fillPaint != null) {
			andFillPaint = fillPaint.resolve(andFillPaint);
			andFillPaint.setStyle(android.graphics.Paint.Style.FILL);
			SET_ENABLED_AND_FILL_PAINT(true);
		}
		// The line paint is also used for hit testing, so stroke width, cap, join and dash must
		// all be set before the flag is set.
		if (!IS_ENABLED_AND_LINE_PAINT() && lineWidth > 0 && this.linePaint != null) {
			andLinePaint = linePaint.resolve(andLinePaint);
			andLinePaint.setStyle(android.graphics.Paint.Style.STROKE);
			andLinePaint.setStrokeWidth(lineWidth);
			andLinePaint.setStrokeCap(lineCap.toCap());
			andLinePaint.setStrokeJoin(lineJoin.toJoin());
			if (lineDash != null) {
				andLinePaint.setPathEffect(new DashPathEffect(lineDash, 0f));
			} else {
				andLinePaint.setPathEffect(null);
			}
			SET_ENABLED_AND_LINE_PAINT(true);
		}
	}

	// Paints.
	@Override
	public void paint(Context context) {
		ensure();
		context.drawPath(path, //
				fillAlpha, IS_ENABLED_AND_FILL_PAINT() ? andFillPaint : null, //
				lineAlpha, IS_ENABLED_AND_LINE_PAINT() ? andLinePaint : null);
	}

	// Returns the bounds.
	@Override
	public RectF getBounds() {
		synchronized (this) {
			return internalGetBounds();
		}
	}

	// getBounds, synchronized
	private RectF internalGetBounds() {
		// The bounds rectangle is reused and filled again in place. Callers get the same object
		// each time, and later changes to the path alter it.
		if (!IS_ENABLED_BOUNDS()) {
			RectF bounds;
			bounds = this.bounds;
			buildBounds(bounds);
			SET_ENABLED_BOUNDS(true);
		}
		return this.bounds;
	}

	// Returns true if the stroke contains pointF.
	@Override
	public boolean containsPoint(PointF pointF) {
		// Hit testing uses the stroke only. A filled area with no stroke never contains a point.
		return strokeContainsPoint(pointF);
	}

	// Return true if the stroke contains the point.
	public boolean strokeContainsPoint(PointF point) {
		ensure();
		if (IS_ENABLED_AND_LINE_PAINT()) {
			return PathUtil.strokeContainsPoint(path, andLinePaint, point);
		}
		return false;
	}

	// Returns true if the fill area contains the point.
	public boolean fillContainsPoint(PointF point) {
		return PathUtil.fillContainsPoint(path, point);
	}

	// Returns the clone.
	@Override
	public GraphicsInstruction clone() {
		return new Path(path, this);
	}

	// Clear
	public void clear() {
		path.reset();
		reset();
	}

	// Moves to the coordinate.
	public void moveTo(float x, float y) {
		path.moveTo(x, y);
		clearCacheBounds();
	}

	// Makes a line from the current posision to the coordinate.
	public void lineTo(float x, float y) {
		path.lineTo(x, y);
		clearCacheBounds();
	}

	// Makes a cubic curve from the current position to (x, y) using (x1, y1) and (x2, y2) as control points.
	public void curveTo(float x, float y, float x1, float y1, float x2, float y2) {
		path.cubicTo(x1, y1, x2, y2, x, y);
		clearCacheBounds();
	}

	// Makes a quadratic arc.
	public void quadTo(float x, float y, float sx, float sy) {
		path.quadTo(sx, sy, x, y);
		clearCacheBounds();
	}

	// Makes it closed path.
	public void close() {
		// close does not clear the bounds cache, because closing adds no new points.
		path.close();
	}

	// Adds subpath.
	public void addPath(Path subpath) {
		path.addPath(subpath.path);
		clearCacheBounds();
	}

	// Transforms the path.
	public Path transform(Matrix affine) {
		android.graphics.Path newPath;
		newPath = new android.graphics.Path();
		path.transform(affine, newPath);
		// The new Path has its own platform path but shares the style settings; the original is
		// left unchanged.
		return new Path(newPath, this);
	}

	// Transforms the path. (affine: non null)
	public void apply(Matrix affine) {
		path.transform(affine);
		clearCacheBounds();
	}

	// Does nothing.
	public void draw() {
	}


	// For debug purpose.
	public String toString() {
		String fields = "";

		// bounds.
		fields += " bounds=" + Geometry.toString(getBounds());

		return "{Ph" + fields + "}";
	}

}
