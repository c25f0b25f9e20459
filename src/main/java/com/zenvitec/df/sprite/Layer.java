/*
 * Binds one Stage to one Android view and decides how the stage is drawn into it. The constructor
 * builds a vector renderer and a live-bitmap renderer that wraps it, and picks one of them as the
 * default main renderer according to LAYER_VIEW_IS_A_TEXTURE_VIEW. paint runs the main renderer
 * first and then the optional over renderer. Overlay mode switches the main renderer to vector
 * drawing, and a screenshot swaps it for a frozen bitmap until endScreenShot restores the default.
 * The view is created lazily once a Viewport is set; invalidation, tick, event and monitor calls
 * are forwarded to it only when it exists.
 */
package com.zenvitec.df.sprite;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Point;
import android.graphics.RectF;
import android.view.View;

/**
 * 画面上の一つのレイヤーに対応します。
 * 独自のビューと Stage を持ちます。
 */
public class Layer {
    /**
     * true の場合 {@link LayerViewTextureView} が使用されます。
     * falseの場合 {@link LayerViewOrdinaryView} が使用されます。
     * デフォルトは true 。
     */
    public static boolean LAYER_VIEW_IS_A_TEXTURE_VIEW = true;

    // 1 ビットコンパクション用
    private static final int OVERLAY = 1;
    /**
     * OVERLAY and DETAIL are separate bits of flags, so a layer that is both overlay and detail
     * has flags == 3.
     */
    private boolean IS_OVERLAY() {
        return (flags & OVERLAY) != 0;
    }
    /**
     * Returns the whole updated flags word, not just the overlay bit.
     */
    private int SET_OVERLAY(boolean v) {
        if (v) {
            flags |= OVERLAY;
        } else {
            flags &= ~OVERLAY;
        }
        return flags;
    }
    // 2 ビットコンパクション用
    private static final int DETAIL = 2;
    private boolean IS_DETAIL() {
        return (flags & DETAIL) != 0;
    }
    private int SET_DETAIL(boolean v) {
        if (v) {
            flags |= DETAIL;
        } else {
            flags &= ~DETAIL;
        }
        return flags;
    }

    private int flags;
    private Viewport viewport;
    private Stage stage;
    private Renderer defaultRenderer;
    /**
     * Renderer painted first; it starts as defaultRenderer and is switched by setOverlay,
     * beginScreenShot and endScreenShot.
     */
    private Renderer mainRenderer;
    /**
     * Optional renderer painted on top of mainRenderer; this layer becomes its owner while it is
     * set.
     */
    private Renderer overRenderer;
    private RenderAsLiveBitmap renderAsBitmap;
    private RenderAsVector renderAsVector;
    /**
     * Non-null only between beginScreenShot and endScreenShot, which is how repeated begin calls
     * are detected.
     */
    private RenderAsFreezedBitmap renderAsScreenShot;
    private LayerView view;

    /**
     * setStage runs while view is still null, so its invalidate does nothing here; the bitmap
     * renderer draws through the vector renderer it wraps.
     */
    public Layer(Stage stage) {
        setStage(stage);
        renderAsVector = new RenderAsVector();
        renderAsVector.setOwner(this);
        renderAsBitmap = new RenderAsLiveBitmap(renderAsVector);
        renderAsBitmap.setOwner(this);
        defaultRenderer = LAYER_VIEW_IS_A_TEXTURE_VIEW ? renderAsBitmap : renderAsVector;
        mainRenderer = defaultRenderer;
    }

    /**
     * 親.
     * @return
     */
    public Viewport getViewport() {
        return viewport;
    }

    /**
     * 親.
     * @param viewport
     */
    public void setViewport(Viewport viewport) {
        this.viewport = viewport;
    }

    /**
     * 中の Stage.
     * @return
     */
    public Stage getStage() {
        return stage;
    }

    /**
     * 中の Stage.
     * @param stage
     */
    public void setStage(Stage stage) {
        // Passing the current stage again is a no-op; otherwise the old stage's layer link is
        // cleared before the new one is linked, then a full repaint is requested.
        if (this.stage != stage) {
            if (this.stage != null) {
                this.stage.setLayer(null);
            }
            this.stage = stage;
            if (this.stage != null) {
                this.stage.setLayer(this);
            }
            invalidate();
        }
    }

    /**
     * Ownership moves with the reference: the previous renderer is released before the new one is
     * claimed, and null simply removes the top renderer.
     */
    void setOverRenderer(Renderer r) {
        if (overRenderer != null) {
            overRenderer.setOwner(null);
        }
        overRenderer = r;
        if (overRenderer != null) {
            overRenderer.setOwner(this);
        }
    }

    Renderer getOverRenderer() {
        return overRenderer;
    }

    boolean isOverlay() {
        return IS_OVERLAY();
    }

    /**
     * Turning overlay on forces vector drawing; turning it off only clears the bit and leaves
     * mainRenderer as it is.
     */
    void setOverlay(boolean overlay) {
        SET_OVERLAY(overlay);
        if (overlay) {
            mainRenderer = renderAsVector;
        }
    }

    boolean isDetail() {
        return IS_DETAIL();
    }
    void setDetail(boolean detail) {
        SET_DETAIL(detail);
    }

    /**
     * 再描画を要求します。
     * 即時描画されるわけではありません。
     */
    void invalidate() {
        if (view != null) {
            view.setNeedsDisplay();
        }
    }

    /**
     * Stage 座標系の小矩形で再描画を要求します。
     * @param stageRect
     */
    void invalidateStageRect(RectF stageRect) {
        // Does nothing for a null rect or before both viewport and view exist; the pooled rect is
        // borrowed only for the conversion and returned right after.
        if (stageRect != null) {
            if (viewport != null && view != null) {
                RectF viewportRect = Geometry.rectPool.withdraw();
                view.setNeedsDisplay(viewport.stageToViewport(viewportRect, stageRect));
                Geometry.rectPool.deposit(viewportRect);
            }
        }
    }

    public void paint(CanvasContext ctx) {
        if (mainRenderer != null) {
            mainRenderer.paint(ctx);
        }
        if (overRenderer != null) {
            overRenderer.paint(ctx);
        }
    }

    /**
     * Freezes the live renderer's offscreen bitmap, sized to the root sprite, as the main
     * renderer; it needs a stage, and a second call while a screenshot is active does nothing.
     */
    public void beginScreenShot() {
        if (renderAsScreenShot == null) {
            Bitmap bitmap = renderAsBitmap.getOffscreenBitmap();
            Sprite rootSprite = stage.getSprite();
            float width = rootSprite.getWidth();
            float height = rootSprite.getHeight();
            renderAsScreenShot = new RenderAsFreezedBitmap(viewport, bitmap, width, height);
            renderAsScreenShot.setOwner(this);
            mainRenderer = renderAsScreenShot;
        }
    }

    /**
     * Releases the frozen renderer, restores the default renderer and requests a full repaint;
     * nothing happens if no screenshot is active.
     */
    public void endScreenShot() {
        if (renderAsScreenShot != null) {
            renderAsScreenShot.setOwner(null);
            renderAsScreenShot = null;
            mainRenderer = defaultRenderer;
            view.setNeedsDisplay();
        }
    }

    /**
     * 内部の View を返します。
     * このメソッドは、必要になったときに初めて内部の View を作成します。
     * Viewport が未設定で作成できない場合は null を返します。
     * @return
     */
    public View getView() {
        // A null result here is not cached, so a later call after setViewport can still create the
        // view.
        if (view == null) {
            view = createView();
        }
        return view != null ? view.asView() : null;
    }

    /**
     * 内部の View を作成せずに返します。
     * まだ作成されていなければ null を返します。
     * @return
     */
    public View getViewNoCreate() {
        return view == null ? null : view.asView();
    }

    /**
     * 内部の LayerView を返します。
     * @return
     */
    LayerView getLayerView() {
        return view;
    }

    /**
     * The view class follows LAYER_VIEW_IS_A_TEXTURE_VIEW at this moment, and the new view is
     * linked back to this layer.
     */
    private LayerView createView() {
        if (viewport != null) {
            LayerView v;
            if (LAYER_VIEW_IS_A_TEXTURE_VIEW) {
                v = new LayerViewTextureView(viewport.getContext());
            } else {
                v = new LayerViewOrdinaryView(viewport.getContext());
            }
            v.setLayer(this);
            return v;
        }
        return null;
    }

    /**
     * Without a view there is nothing to paint, so false is returned.
     */
    boolean tick() {
        return view != null ? view.tick() : false;
    }

    /**
     * Needs the view to exist already; neither this nor getSize creates it.
     */
    RectF getBounds() {
        return view.getSurfaceRect();
    }

    Point getSize() {
        return view.getSurfaceSize();
    }

    void eventStart() {
        if (view != null) {
            view.eventStart();
        }
    }

    void eventStop() {
        if (view != null) {
            view.eventStop();
        }
    }

    /**
     * Disposes the stage and view and releases the bitmap renderer; the view reference itself is
     * kept.
     */
    void dispose() {
        viewport = null;
        if (stage != null) {
            stage.dispose();
            stage = null;
        }
        if (view != null) {
            view.dispose();
        }
        if (renderAsBitmap != null) {
            renderAsBitmap.setOwner(null);
            renderAsBitmap.dispose();
            renderAsBitmap = null;
        }
    }

    /**
     * 表示・非表示を設定します。
     * @param visible
     */
    public void setVisible(boolean visible) {
        // Showing creates the view if needed, but hiding never does; INVISIBLE keeps the view's
        // layout space.
        if (visible) {
            View v = getView();
            if (v != null) {
                v.setVisibility(View.VISIBLE);
            }
        }
        else {
            View v = getViewNoCreate();
            if (v != null) {
                v.setVisibility(View.INVISIBLE);
            }
        }
    }

    void updateFromMonitor() {
        if (view != null) {
            view.updateFromMonitor();
        }
    }

    /**
     * Forwarded to the viewport only while one is set, so after dispose it does nothing.
     */
    void monitorNotify() {
        if (viewport != null) {
            viewport.monitorNotify();
        }
    }

    /**
     * Copies the live renderer's offscreen bitmap at the origin; nothing is drawn if no bitmap
     * exists yet.
     */
    void forceUpdate(Canvas canvas) {
        Bitmap bmp = renderAsBitmap.getOffscreenBitmap();
        if (bmp != null) {
            canvas.drawBitmap(bmp, 0, 0, null);
        }
    }

    /**
     * For example, an overlay layer prints as "{Layer overlay=true stage=...}"; the stage part
     * uses the stage's own toString.
     */
    @Override
    public String toString() {
        StringBuilder sb = new StringBuilder();
        sb.append("{Layer");
        if (IS_OVERLAY()) {
            sb.append(" overlay=true");
        }
        if (IS_DETAIL()) {
            sb.append(" detail=true");
        }
        sb.append(" stage=" + stage);
        sb.append("}");
        return sb.toString();
    }
}
