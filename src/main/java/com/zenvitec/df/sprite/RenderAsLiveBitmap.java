/*
 * Caches a layer's vector rendering in an offscreen bitmap sized to the layer view surface, and
 * copies it onto the target canvas. Usually only the dirty rectangle is redrawn, through the
 * wrapped vector renderer. The whole surface rect is redrawn when the bitmap is first created or
 * the surface size changes. setOwner must come before paint. dispose recycles the bitmap, and the
 * next paint creates a new one.
 */
package com.zenvitec.df.sprite;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Point;
import android.graphics.PorterDuff;
import android.graphics.RectF;

class RenderAsLiveBitmap implements Renderer {

    private Layer owner;
    /**
     * Can be larger than offscreenSize after the surface shrinks, because the bitmap is then kept
     * rather than replaced.
     */
    private Bitmap offscreenBitmap;
    private Point offscreenSize = new Point();
    /**
     * This context and the canvas below are reused on every paint; the canvas is re-bound to the
     * current bitmap each time.
     */
    private CanvasContext offscreenCtx = new CanvasContext();
    private Canvas canvas = new Canvas();
    private Renderer renderAsVector;
    
    /**
     *  constructor.
     * @param renderAsVector renderer that paints the content into the offscreen bitmap.
     */
    RenderAsLiveBitmap(RenderAsVector renderAsVector) {
        this.renderAsVector = renderAsVector;
    }
    
    /**
     *  dispose internal bitmap.
     */
    void dispose() {
        if (offscreenBitmap != null) {
            if (!offscreenBitmap.isRecycled())
                offscreenBitmap.recycle();
            offscreenBitmap = null;
        }
    }

    public Bitmap getOffscreenBitmap() {
        return offscreenBitmap;
    }

    // paint as bitmap ----------
    
    private void paintAsBitmap(CanvasContext ctx) {
        RectF dstRect = ctx.getDirtyRect();
        Bitmap image = getOffscreen(dstRect, ctx);
        if (image != null) {
            Canvas canvas = ctx.getCanvas();
            // Drawn at the origin with no scaling, so the offscreen pixels line up with the target
            // canvas's coordinates.
            canvas.drawBitmap(image, 0, 0, null);
        }
    }

    private Bitmap getOffscreen(RectF dirtyRect, CanvasContext originalCtx) {
        LayerView layerView = owner.getLayerView();
        Point size = layerView.getSurfaceSize();
        RectF dstRect = dirtyRect;
        // On first use the whole surface is drawn, not just the dirty part.
        if (offscreenBitmap == null) {
            offscreenBitmap = createBitmap(size);
            offscreenSize.x = size.x;
            offscreenSize.y = size.y;
            dstRect = layerView.getSurfaceRect();
        }
        else if (size.x != offscreenSize.x || size.y != offscreenSize.y) {
            // The bitmap is only replaced when it must grow. Example: with an 800x600 bitmap, a
            // 640x480 surface erases and reuses it, while 1024x768 replaces it.
            if (size.x > offscreenBitmap.getWidth() || size.y > offscreenBitmap.getHeight()) {
                offscreenBitmap.recycle();
                offscreenBitmap = createBitmap(size);
            }
            else {
                offscreenBitmap.eraseColor(Color.TRANSPARENT);
            }
            offscreenSize.x = size.x;
            offscreenSize.y = size.y;
            dstRect = layerView.getSurfaceRect();
        }
        // createBitmap returns null for a zero or negative size. Then nothing is rendered, null is
        // returned, and paintAsBitmap draws nothing.
        if (offscreenBitmap != null)
            updateOffscreen(dstRect, originalCtx);

        return offscreenBitmap;
    }

    private void updateOffscreen(RectF dstRect, CanvasContext originalCtx) {
        canvas.setBitmap(offscreenBitmap);
        canvas.save();
        // The clip limits both the clear and the redraw to dstRect, so cached pixels outside it
        // survive.
        canvas.clipRect(dstRect);
        // CLEAR mode wipes pixels to transparent instead of blending over them.
        canvas.drawColor(Color.TRANSPARENT, PorterDuff.Mode.CLEAR);
        offscreenCtx.setSize(offscreenSize.x, offscreenSize.y);
        offscreenCtx.setCanvas(canvas);
        offscreenCtx.setDirtyRect(dstRect);
        offscreenCtx.setDetailWindow(originalCtx.isDetailWindow());
        renderAsVector.paint(offscreenCtx);
        canvas.restore();
    }
    
    private static Bitmap createBitmap(Point size) {
        Bitmap bitmap = null;
        if (size.x > 0 && size.y > 0) {
            bitmap = Bitmap.createBitmap(size.x, size.y, Bitmap.Config.ARGB_8888);
        }
        return bitmap;
    }

    // ----- Renderer --------------------------------------------------

    public void setOwner(Layer layer) {
        owner = layer;
    }
                                                            
    public void paint(CanvasContext ctx) {
        paintAsBitmap(ctx);
    }
}
