/*
 * Wraps an Android path with optional stroke and fill paints and their alphas, hands them to the
 * Context for drawing, and answers hit tests from a bounding box. The box is computed on the first
 * getBounds call and cached. No setter clears the cache, so a paint change made after that call
 * does not change the cached box.
 */
package com.zenvitec.df.sprite;

import android.graphics.PointF;
import android.graphics.RectF;

/**
 * GraphicsInstruction representing a path drawing.
 *
 */
class PathInstruction implements GraphicsInstruction {
    
    /**
     * Kept by reference, and clone passes the same object, so the original and its clones share
     * one path.
     */
    private android.graphics.Path path;

    private android.graphics.Paint linePaint;
    private float lineAlpha;
    private android.graphics.Paint fillPaint;
    private float fillAlpha;
    
    /**
     * Null until the first getBounds call, which fills it.
     */
    private RectF bounds;
    
    PathInstruction(android.graphics.Path path) {
        this.path = path;
    }

    public android.graphics.Paint getLinePaint() {
        return linePaint;
    }

    public void setLinePaint(android.graphics.Paint linePaint) {
        this.linePaint = linePaint;
    }

    public android.graphics.Paint getFillPaint() {
        return fillPaint;
    }

    public void setFillPaint(android.graphics.Paint fillPaint) {
        this.fillPaint = fillPaint;
    }

    public float getLineAlpha() {
        return lineAlpha;
    }

    public void setLineAlpha(float lineAlpha) {
        this.lineAlpha = lineAlpha;
    }

    public float getFillAlpha() {
        return fillAlpha;
    }

    public void setFillAlpha(float fillAlpha) {
        this.fillAlpha = fillAlpha;
    }

    /**
     * Example: path bounds (10,10)-(30,30) with a stroke width of 4 give (8,8)-(32,32). With no
     * line paint the path bounds are returned unchanged. computeBounds with exact=false measures
     * the control points, so curves may get a loose box.
     */
    private RectF createBounds() {
        RectF r = new RectF();
        path.computeBounds(r, false);
        float lineWidth = linePaint != null ? linePaint.getStrokeWidth() : 0.0f;
        // Only half the width is added, because a stroke sits centred on the outline and reaches
        // out by half its width on each side.
        lineWidth /= 2.0f;
        r.left -= lineWidth;
        r.top -= lineWidth;
        r.right += lineWidth;
        r.bottom += lineWidth;
        return r;
    }
    
    // ----- GraphicsInstruction --------------------------------------------------

    /* (non-Javadoc)
     * @see com.zenvitec.df.sprite.GraphicsInstruction#paint(com.zenvitec.df.sprite.Context)
     */
    public void paint(Context ctx) {
        ctx.drawPath(path, fillAlpha, fillPaint, lineAlpha, linePaint);
    }

    /* (non-Javadoc)
     * @see com.zenvitec.df.sprite.GraphicsInstruction#getBounds()
     */
    public RectF getBounds() {
        if (bounds == null)
            bounds = createBounds();
        return bounds;
    }

    /* (non-Javadoc)
     * @see com.zenvitec.df.sprite.GraphicsInstruction#containsPoint(android.graphics.PointF)
     */
    public boolean containsPoint(PointF point) {
        // Only the bounding box is tested, so a point inside the box but outside the drawn shape
        // still counts as a hit.
        return getBounds().contains(point.x, point.y);
    }

    /* (non-Javadoc)
     * @see com.zenvitec.df.sprite.GraphicsInstruction#clone()
     */
    public GraphicsInstruction clone() {
        // The path and both Paint objects are shared, not copied, and bounds is left null, so the
        // clone computes its own box on first use.
        PathInstruction gi = new PathInstruction(path);
        gi.linePaint = linePaint;
        gi.lineAlpha = lineAlpha;
        gi.fillPaint = fillPaint;
        gi.fillAlpha = fillAlpha;
        return gi;
    }
    
    // ----- Object --------------------------------------------------
    
    public String toString() {
        String body = " bounds=" + Geometry.toString(getBounds());
        return "{" + "Pi" + body + "}";
    }
    
}
