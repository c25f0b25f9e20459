/*
 * Plain View used when layers are not texture views. Repaint requests become postInvalidate calls,
 * and onDraw paints the canvas clip area through the layer. After each draw of a non-overlay layer
 * it fires the viewport's repaint callback. Size comes from onSizeChanged, and the tick, event and
 * monitor hooks do nothing because the view system drives drawing.
 */
package com.zenvitec.df.sprite;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Point;
import android.graphics.Rect;
import android.graphics.RectF;
import android.util.AttributeSet;
import android.view.View;

class LayerViewOrdinaryView extends View implements LayerView {

    private Layer layer;
    private Point surfaceSize = new Point();
    private RectF surfaceRect = new RectF();

    private CanvasContext ctx = new CanvasContext();

    /**
     * Scratch integer rect reused by roundOutTo to avoid allocating on each paint.
     */
    private Rect work = new Rect();

    public LayerViewOrdinaryView(Context context) {
        super(context);
        setup();
    }

    public LayerViewOrdinaryView(Context context, AttributeSet attrs) {
        super(context, attrs);
        setup();
    }

    public LayerViewOrdinaryView(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        setup();
    }

    /**
     * Expands a float rect to the enclosing integer bounds, e.g. (0.2, 0.5, 3.1, 4.0) becomes (0,
     * 0, 4, 4).
     */
    private void roundOutTo(RectF out, RectF in) {
        in.roundOut(work);
        out.set(work);
    }

    /**
     * Only a rect whose width and height are both near zero is skipped; a zero-width but tall rect
     * is still rounded out and posted.
     */
    @Override
    public void setNeedsDisplay(RectF viewportRect) {
        // 幅と高さがともにほぼゼロの矩形は無視します。
        if (viewportRect.width() < 1e-06) {
            if (viewportRect.height() < 1e-06) {
                return;
            }
        }
        RectF r = viewportRect;
        r.roundOut(workR);
        postInvalidate(workR.left, workR.top, workR.right, workR.bottom);
    }

    @Override
    public void setNeedsDisplay() {
        postInvalidate();
    }

    /**
     * getClipBounds returns false for an empty clip, which skips painting, but the repaint
     * callback still fires for a main layer.
     */
    @Override
    protected void onDraw(Canvas canvas) {
        if (canvas.getClipBounds(workR)) {
            workRF.set(workR);
            // 描画
            paint(canvas, workRF);
        }
        if (layer != null && !layer.isOverlay()) {
            layer.getViewport().fireRepaintCallback();
        }
    }

    /**
     * Scratch rects shared by onDraw and setNeedsDisplay to avoid per-call allocation.
     */
    Rect workR = new Rect();
    RectF workRF = new RectF();

    @Override
    public Point getSurfaceSize() {
        return surfaceSize;
    }

    @Override
    public RectF getSurfaceRect() {
        return surfaceRect;
    }

    /**
     * Keeps surfaceRect and surfaceSize in pixels, so paint can clip the dirty area to the view.
     */
    @Override
    protected void onSizeChanged(int w, int h, int oldw, int oldh) {
        super.onSizeChanged(w, h, oldw, oldh);
        surfaceRect.set(0, 0, w, h);
        surfaceSize.set(w, h);
    }

    public Layer getLayer() {
        return layer;
    }

    @Override
    public void setLayer(Layer layer) {
        this.layer = layer;
    }

    /**
     * The dirty area is rounded out to whole pixels and clipped to the view before the layer
     * paints into it.
     */
    private void paint(Canvas canvas, RectF dirtyRect) {
        if (layer != null) {
            ctx.setSize(surfaceSize.x, surfaceSize.y);
            ctx.setCanvas(canvas);
            roundOutTo(ctx.getDirtyRect(), dirtyRect);
            ctx.getDirtyRect().intersect(surfaceRect);
            ctx.setDetailWindow(layer.isDetail());
            layer.paint(ctx);
        }
    }

    @Override
    public void dispose() {
        layer = null;
    }

    @Override
    public View asView() {
        return this;
    }

    private void setup() {
    }

    @Override
    public void eventStart() {
    }

    @Override
    public void eventStop() {
    }

    /**
     * Drawing happens in onDraw, so there is never pending work to report.
     */
    @Override
    public boolean tick() {
        return false;
    }

    @Override
    public void updateFromMonitor() {
    }
}
