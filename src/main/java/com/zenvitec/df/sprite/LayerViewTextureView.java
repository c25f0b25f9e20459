/*
 * TextureView-backed layer view that draws by locking the surface canvas itself instead of relying
 * on onDraw. setNeedsDisplay gathers a pending dirty rect under the view's monitor and, for
 * overlay layers outside event handling, notifies the layer's monitor. tick or updateFromMonitor
 * then paints the pending area and clears the pending flag. The surface listener keeps size and
 * availability current, and syncCanvas serializes canvas locking with window detachment. Overlay
 * paints are spaced at least MIN_PAINT_INTERVAL milliseconds apart.
 */
package com.zenvitec.df.sprite;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Point;
import android.graphics.PorterDuff;
import android.graphics.Rect;
import android.graphics.RectF;
import android.graphics.SurfaceTexture;
import android.os.SystemClock;
import android.util.AttributeSet;
import android.util.Log;
import android.view.TextureView;
import android.view.View;

class LayerViewTextureView extends TextureView implements LayerView {

    /**
     * Minimum gap in milliseconds between overlay paints; at its default of 0 no sleep ever
     * happens.
     */
    static long MIN_PAINT_INTERVAL;

    /**
     * Set while dirtyRect holds a pending repaint area, and cleared after that area is painted.
     */
    private static final int ENABLED_DIRTY_RECT = 1;
    private int flags;

    private boolean IS_ENABLED_DIRTY_RECT() {
        return (flags & ENABLED_DIRTY_RECT) != 0;
    }

    private int SET_ENABLED_DIRTY_RECT(boolean v) {
        if (v) {
            flags |= ENABLED_DIRTY_RECT;
        } else {
            flags &= ~ENABLED_DIRTY_RECT;
        }
        return flags;
    }

    private Layer layer;
    private Point surfaceSize = new Point();
    private RectF surfaceRect = new RectF();
    /**
     * Union of the pending repaint requests; its contents matter only while the pending bit is
     * set.
     */
    private RectF dirtyRect = new RectF();
    /**
     * True between surface-available and surface-destroyed; the paint paths return early
     * otherwise.
     */
    private boolean available;
    private CanvasContext ctx = new CanvasContext();
    /**
     * While true, setNeedsDisplay records dirty areas without notifying the monitor.
     */
    private boolean eventHandling;
    private Rect work = new Rect();
    /**
     * Guards every lockCanvas/unlockCanvasAndPost pair and detachment, so the surface is not torn
     * down mid-paint.
     */
    Object syncCanvas = new Object();

    /**
     * Used only to build the log tag.
     */
    private String name() {
        return layer != null ? (layer.isOverlay() ? "overlay" : "main") : "null";
    }

    private String tag() {
        return "LayerView(" + name() + ")";
    }

    public LayerViewTextureView(Context context) {
        super(context);
        setup();
    }

    public LayerViewTextureView(Context context, AttributeSet attrs) {
        super(context, attrs);
        setup();
    }

    public LayerViewTextureView(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        setup();
    }

    private void roundOutTo(RectF out, RectF in) {
        in.roundOut(work);
        out.set(work);
    }

    private long lastPaint = 0;

    /**
     * With MIN_PAINT_INTERVAL 16 and the last overlay paint 10 ms ago, this sleeps 6 ms; lastPaint
     * records the time before the sleep, and a non-positive gap never sleeps.
     */
    private void paint(Canvas canvas, RectF dirtyRect) {
        if (layer != null && layer.isOverlay()) {
            // オーバレイの描画間隔を MIN_PAINT_INTERVAL 以上に保ちます。
            long now = SystemClock.uptimeMillis();
            long diff = now - lastPaint;
            if (diff > 0) {
                if (diff < MIN_PAINT_INTERVAL) {
                    try {
                        Thread.sleep(MIN_PAINT_INTERVAL - diff);
                    } catch (InterruptedException e) {
                    }
                }
            }
            lastPaint = now;
        }
        // 常にクリアします。
        canvas.drawColor(0, PorterDuff.Mode.CLEAR);
        if (layer != null) {
            ctx.setSize(surfaceSize.x, surfaceSize.y);
            ctx.setCanvas(canvas);
            roundOutTo(ctx.getDirtyRect(), dirtyRect);
            ctx.getDirtyRect().intersect(surfaceRect);
            ctx.setDetailWindow(layer.isDetail());
            layer.paint(ctx);
        }
    }

    private void setup() {
        // 背景を透明にします。
        setOpaque(false);

        setSurfaceTextureListener(new SurfaceTextureListener() {

            // The surface is cleared before available is set, so the first frame starts
            // transparent, and then a full repaint is requested.
            @Override
            public void onSurfaceTextureAvailable(SurfaceTexture surface,
                    int width, int height) {
                surfaceSize.set(width, height);
                surfaceRect.set(0, 0, width, height);
                clear();
                available = true;
                setNeedsDisplay();
            }

            @Override
            public boolean onSurfaceTextureDestroyed(SurfaceTexture surface) {
                // Marks the surface unusable and zeroes the size; returning true lets the view
                // release the surface texture.
                available = false;
                surfaceSize.set(0, 0);
                surfaceRect.set(0, 0, 0, 0);
                return true;
            }

            @Override
            public void onSurfaceTextureSizeChanged(SurfaceTexture surface,
                    int width, int height) {
                // A full repaint is queued for the next tick, and main layers also get the
                // offscreen bitmap copied straight away.
                surfaceSize.set(width, height);
                surfaceRect.set(0, 0, width, height);
                setNeedsDisplay();
                // メインビューの場合はサイズ変更後に明示的な描画をおこないます。
                forceUpdate();
            }

            @Override
            public void onSurfaceTextureUpdated(SurfaceTexture surface) {
            }
        });
    }

    @Override
    protected void onDetachedFromWindow() {
        // Holding syncCanvas keeps detachment from running while an update has the canvas locked.
        synchronized (syncCanvas) {
            super.onDetachedFromWindow();
        }
    }

    /**
     * Main layers only: copies the bitmap renderer's offscreen image straight to the surface,
     * bypassing the dirty-rect path.
     */
    private void forceUpdate() {
        synchronized (this) {
            if (layer != null && !layer.isOverlay()) {
                Canvas canvas = lockCanvas();
                try {
                    layer.forceUpdate(canvas);
                } finally {
                    unlockCanvasAndPost(canvas);
                }
            }
        }
    }

    private void clear() {
        synchronized (this) {
            internalClear();
        }
    }

    /**
     * Locks are always taken in the order this, then syncCanvas, as in tick and clear, so these
     * paths cannot deadlock against each other.
     */
    private void internalClear() {
        synchronized (syncCanvas) {
            Canvas canvas = lockCanvas();
            if (canvas != null) {
                try {
                    canvas.drawColor(0, PorterDuff.Mode.CLEAR);
                } finally {
                    unlockCanvasAndPost(canvas);
                }
            }
        }
    }

    /**
     * Errors from painting are logged rather than thrown, and the canvas is always posted back so
     * the surface stays usable.
     */
    private void update(RectF dirtyRect) {
        synchronized (syncCanvas) {
            if (!available) {
                return;
            }
            Canvas canvas = lockCanvas();
            if (canvas != null) {
                try {
                    paint(canvas, dirtyRect);
                } catch (Throwable e) {
                    Log.e(tag(), "update() error.", e);
                } finally {
                    unlockCanvasAndPost(canvas);
                }
            }
        }
    }

    private void updateRect(RectF dirtyRect) {
        synchronized (syncCanvas) {
            if (!available) {
                return;
            }
            Canvas canvas = lockCanvas();
            if (canvas != null) {
                try {
                    // 常にサーフェス全体を再描画します。
                    paint(canvas, surfaceRect);
                } finally {
                    unlockCanvasAndPost(canvas);
                }
            }
        }
    }

    /**
     * Runs under this, from tick; it returns true only when a pending repaint was painted, and
     * clears the flag afterwards.
     */
    private boolean updateIfNeeded() {
        if (IS_ENABLED_DIRTY_RECT()) {
            update(dirtyRect);
            SET_ENABLED_DIRTY_RECT(false);
            return true;
        }
        return false;
    }

    private void updateIfNeededRect() {
        if (IS_ENABLED_DIRTY_RECT()) {
            updateRect(dirtyRect);
            SET_ENABLED_DIRTY_RECT(false);
        }
    }

    /**
     * The first request copies the rect and sets the pending bit; later requests merge into
     * dirtyRect with Geometry.union until a paint clears it.
     */
    @Override
    public void setNeedsDisplay(RectF viewportRect) {
        // setNeedsDisplay() と tick() のほぼ同時的な呼び出しの衝突を制御
        synchronized (this) {
            if (IS_ENABLED_DIRTY_RECT()) {
                dirtyRect = Geometry.union(dirtyRect, viewportRect);
            } else {
                dirtyRect.set(viewportRect);
                SET_ENABLED_DIRTY_RECT(true);
            }
        }
        synchronized (this) {
            if (!eventHandling) {
                monitorNotify();
            }
        }
    }

    /**
     * surfaceRect is all zeros until the surface is available, so a request made earlier marks an
     * empty area.
     */
    @Override
    public void setNeedsDisplay() {
        // サーフェス全体を再描画対象にします。
        setNeedsDisplay(surfaceRect);
    }

    @Override
    public Point getSurfaceSize() {
        return surfaceSize;
    }

    @Override
    public RectF getSurfaceRect() {
        return surfaceRect;
    }

    public Layer getLayer() {
        return layer;
    }

    @Override
    public void setLayer(Layer layer) {
        this.layer = layer;
    }

    /**
     * available is checked without the lock first, so ticks before the surface exists return false
     * cheaply.
     */
    @Override
    public boolean tick() {
        if (!available) {
            return false;
        }
        synchronized (this) {
            return updateIfNeeded();
        }
    }

    @Override
    public void eventStart() {
        // eventStart() と eventStop() の間は monitorNotify() を抑制します。
        synchronized (this) {
            eventHandling = true;
        }
    }

    /**
     * The notify happens after the flag is cleared and outside the lock, so requests gathered
     * during the event get painted.
     */
    @Override
    public void eventStop() {
        synchronized (this) {
            eventHandling = false;
        }
        monitorNotify();
    }

    /**
     * Setting eventHandling while painting stops repaint requests raised by that paint from
     * notifying the monitor again; the previous value is restored afterwards.
     */
    @Override
    public void updateFromMonitor() {
        synchronized (this) {
            boolean save = eventHandling;
            try {
                // 更新中は monitorNotify() を抑制します。
                eventHandling = true;
                updateIfNeededRect();
            } finally {
                // 元の状態に戻します。
                eventHandling = save;
            }
        }
    }

    /**
     * Only overlay layers are driven by the monitor, so main layers never notify.
     */
    private void monitorNotify() {
        // layer がまだ設定されていない可能性がある.
        if (layer != null && layer.isOverlay()) {
            layer.monitorNotify();
        }
    }

    /**
     * After this, paint, forceUpdate and monitorNotify skip layer work.
     */
    @Override
    public void dispose() {
        layer = null;
    }

    @Override
    public View asView() {
        return this;
    }
}
