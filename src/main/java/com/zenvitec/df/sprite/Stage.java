/*
 * Shows one Sprite scaled uniformly by a zoom factor and turns the sprite's own invalidations into
 * stage-space dirty rectangles. As the sprite's SpriteOwner, it gets sprite-space rects, maps them
 * through a lazily cached scale matrix and hands them to invalidate(RectF). That method drops them
 * while frozen, merges them into one rect while queueing, and otherwise passes them to the Layer.
 * Every boolean state, including whether each cached matrix is current, is a bit in one int.
 * Changing the zoom marks both matrices stale, and the next getter rebuilds them under a lock on
 * this.
 */
package com.zenvitec.df.sprite;

import android.graphics.Matrix;
import android.graphics.PointF;
import android.graphics.RectF;

//----------------------------------------------------------------------------------------------------------------------------------------------------
//Stage
//----------------------------------------------------------------------------------------------------------------------------------------------------

public class Stage implements SpriteOwner
{
    /**
     * Scale applied to both axes when mapping sprite space to stage space; the constructor sets it
     * to 1.0, so stage and sprite sizes match until it is changed.
     */
    private float zoom;

    private Sprite sprite;
    private Layer layer;

    /**
     * Bit set backing every IS_/SET_ helper below; the constructor starts it at VISIBLE alone, so
     * a new stage is shown, not queueing or frozen, and both matrix caches count as stale.
     */
    private int flags;

    private static final int VISIBLE = 0x01;
    private boolean IS_VISIBLE() { return (flags & VISIBLE) != 0; }
    /**
     * Each SET_ helper sets or clears only its own bit and returns the whole new flags value,
     * which no caller in this class uses.
     */
    private int SET_VISIBLE(boolean b) { flags = b ? (flags | VISIBLE) : (flags & ~VISIBLE); return flags; }

    private static final int QUEUEING = 0x02;
    private boolean IS_QUEUEING() { return (flags & QUEUEING) != 0; }
    private int SET_QUEUEING(boolean b) { flags = b ? (flags | QUEUEING) : (flags & ~QUEUEING); return flags; }

    private static final int FROZEN = 0x04;
    private boolean IS_FROZEN() { return (flags & FROZEN) != 0; }
    private int SET_FROZEN(boolean b) { flags = b ? (flags | FROZEN) : (flags & ~FROZEN); return flags; }

    private static final int IGNORE_DRAW = 0x08;
    private boolean IS_IGNORE_DRAW() { return (flags & IGNORE_DRAW) != 0; }
    private int SET_IGNORE_DRAW(boolean b) { flags = b ? (flags | IGNORE_DRAW) : (flags & ~IGNORE_DRAW); return flags; }

    /**
     * While this bit is clear, getStageMatrix rebuilds the matrix from zoom before returning it;
     * clearStageMatrix clears it.
     */
    private static final int ENABLED_MATRIX = 0x10;
    private boolean IS_ENABLED_MATRIX() { return (flags & ENABLED_MATRIX) != 0; }
    private int SET_ENABLED_MATRIX(boolean b) { flags = b ? (flags | ENABLED_MATRIX) : (flags & ~ENABLED_MATRIX); return flags; }

    private static final int ENABLED_INVERSE_MATRIX = 0x20;
    private boolean IS_ENABLED_INVERSE_MATRIX() { return (flags & ENABLED_INVERSE_MATRIX) != 0; }
    private int SET_ENABLED_INVERSE_MATRIX(boolean b) { flags = b ? (flags | ENABLED_INVERSE_MATRIX) : (flags & ~ENABLED_INVERSE_MATRIX); return flags; }

    /**
     * Set once queueingRect holds a rect from the current queueing period: the first invalidation
     * while queueing copies into it, later ones union with it.
     */
    private static final int ENABLED_QUEUEING_RECT = 0x40;
    private boolean IS_ENABLED_QUEUEING_RECT() { return (flags & ENABLED_QUEUEING_RECT) != 0; }
    private int SET_ENABLED_QUEUEING_RECT(boolean b) { flags = b ? (flags | ENABLED_QUEUEING_RECT) : (flags & ~ENABLED_QUEUEING_RECT); return flags; }

    /**
     * Stage-space area collected while queueing; it is sent on only when queueing is switched off.
     */
    private RectF queueingRect;
    private Matrix matrix;
    private Matrix inverseMatrix;

    public Viewport getViewport()
    {
        return (layer != null) ? layer.getViewport() : null;
    }

    /**
     * Drops the layer, and lets go of the sprite only if this stage is still its owner, so a
     * sprite already handed to another owner keeps that owner.
     */
    public void dispose()
    {
        layer = null;
        if (sprite != null && sprite.getOwner() == this) {

            sprite.setOwner(null);
            sprite = null;
        }
    }

    public Layer getLayer()
    {
        return layer;
    }

    public void setLayer(Layer layer)
    {
        this.layer = layer;
    }

    public boolean isVisible()
    {
        return IS_VISIBLE();
    }

    public void setVisible(boolean v)
    {
        // The guard means setting the same value repaints nothing; after a real change the
        // sprite's bounds are invalidated so the area is redrawn shown or hidden.
        if (IS_VISIBLE() != v) {

            SET_VISIBLE(v);

            invalidate();
        }
    }

    public Sprite getSprite()
    {
        return sprite;
    }

    public void setSprite(Sprite sprite)
    {
        if (this.sprite != sprite) {

            // The old sprite's area is invalidated while it is still attached, and the new
            // sprite's area after it is attached, so both regions get repainted.
            invalidate();

            if (this.sprite != null) {

                // The outgoing sprite loses this owner before the swap, so it no longer routes its
                // invalidations here.
                this.sprite.setOwner(null);
            }

            this.sprite = sprite;

            if (sprite != null) {

                sprite.setOwner(this);
            }

            invalidate();
        }
    }

    public float getZoom()
    {
        return zoom;
    }

    public void setZoom(float zoom)
    {
        if (this.zoom != zoom) {

            // Order matters: the first invalidate maps bounds at the old zoom, the cache is then
            // marked stale, and the second maps at the new zoom. With bounds (0,0,100,50), going
            // from zoom 1 to 2 invalidates (0,0,100,50) and then (0,0,200,100).
            invalidate();

            this.zoom = zoom;
            clearStageMatrix();

            invalidate();
        }
    }

    public boolean isQueueing()
    {
        return IS_QUEUEING();
    }

    public void setQueueing(boolean queueing)
    {
        if (IS_QUEUEING() != queueing) {

            SET_QUEUEING(queueing);

            // Starting a queueing period marks queueingRect as empty, so leftovers from an earlier
            // period are overwritten, not merged.
            if (queueing) {

                SET_ENABLED_QUEUEING_RECT(false);

            } else { // not queueing

                // The queueing bit is already clear, so this call goes straight on to the layer
                // unless the stage is frozen.
                invalidate(queueingRect);
            }
        }
    }

    public boolean isFrozen()
    {
        return IS_FROZEN();
    }

    /**
     * While frozen, invalidate(RectF) discards every rect; unfreezing does not resend what was
     * dropped.
     */
    public void setFrozen(boolean freeze)
    {
        if (IS_FROZEN() != freeze) {

            SET_FROZEN(freeze);
        }
    }

    public boolean isIgnoreDraw()
    {
        return IS_IGNORE_DRAW();
    }

    /**
     * Read only by paint; invalidations keep flowing while drawing is ignored.
     */
    public void setIgnoreDraw(boolean ignoreDraw)
    {
        if (IS_IGNORE_DRAW() != ignoreDraw) {

            SET_IGNORE_DRAW(ignoreDraw);
        }
    }

    /**
     * Pure scale about the origin, with no translation, so sprite (10,20) at zoom 2 maps to stage
     * (20,40).
     */
    private void buildStageMatrix(Matrix matrix)
    {
        matrix.reset();
        matrix.postScale(zoom, zoom);
    }

    /**
     * Locks on this, like clearStageMatrix, so a rebuild cannot interleave with a zoom change
     * marking the cache stale. It returns the shared instance, and any change made to it by a
     * caller persists until the next rebuild.
     */
    public Matrix getStageMatrix()
    {
        synchronized (this) {

            if (!IS_ENABLED_MATRIX()) {

                buildStageMatrix(matrix);

                SET_ENABLED_MATRIX(true);
            }

            return matrix;
        }
    }

    public Matrix getStageInverseMatrix()
    {
        synchronized (this) {

            if (!IS_ENABLED_INVERSE_MATRIX()) {

                // The lock is reentrant, so this nested call is allowed, and it makes sure the
                // forward matrix is current before it is inverted.
                Matrix stageMatrix = getStageMatrix();
                stageMatrix.invert(inverseMatrix);

                SET_ENABLED_INVERSE_MATRIX(true);
            }

            return inverseMatrix;
        }
    }

    private void clearStageMatrix()
    {
        synchronized (this) {

            SET_ENABLED_MATRIX(false);
            SET_ENABLED_INVERSE_MATRIX(false);
        }
    }

    public PointF stageToSprite(PointF p)
    {
        return Geometry.transform(getStageInverseMatrix(), p);
    }

    public PointF spriteToStage(PointF p)
    {
        return Geometry.transform(getStageMatrix(), p);
    }

    public RectF stageToSprite(RectF r)
    {
        return Geometry.transform(getStageInverseMatrix(), r);
    }

    public RectF spriteToStage(RectF r)
    {
        return Geometry.transform(getStageMatrix(), r);
    }

    /**
     * Writes into a caller-supplied rect instead of allocating; invalidateSpriteRect passes a
     * pooled rect here.
     */
    private RectF spriteToStage(RectF dst, RectF src)
    {
        dst.set(src);
        getStageMatrix().mapRect(dst);

        return dst;
    }

    public Stage()
    {
        zoom = 1.0f;
        flags = VISIBLE;
        queueingRect = new RectF();
        matrix = new Matrix();
        inverseMatrix = new Matrix();
    }

    /**
     * Draws nothing when drawing is ignored or the stage is hidden. Otherwise it applies the stage
     * matrix so the sprite can draw in its own coordinates.
     */
    public void paint(Context context)
    {
        if (IS_IGNORE_DRAW()) {

            return;
        }

        if (!IS_VISIBLE()) {

            return;
        }

        context.save();
        {
            context.concat(getStageMatrix());

            RectF clipRect = context.getDirtyRect();

            float sl = clipRect.left;
            float st = clipRect.top;
            float sr = clipRect.right;
            float sb = clipRect.bottom;

            // The dirty rect is rewritten in place into sprite space for paintContent and restored
            // afterwards. At zoom 2, a dirty rect of (0,0,100,100) reads (0,0,50,50) to the
            // sprite, then (0,0,100,100) again for the caller.
            getStageInverseMatrix().mapRect(clipRect); // -> spriteRect

            paintContent(context);

            clipRect.left = sl;
            clipRect.top = st;
            clipRect.right = sr;
            clipRect.bottom = sb;
        }
        context.restore();
    }

    /**
     * Subclasses can override this to draw something other than the single sprite; the stage
     * matrix is already applied when it runs.
     */
    protected void paintContent(Context context)
    {
        if (sprite != null) {

            sprite.paint(context);
        }
    }

    /**
     * Invalidates the sprite's whole bounds, which are in sprite space, so they go through
     * invalidateSpriteRect to be scaled; does nothing when there is no sprite.
     */
    public void invalidate()
    {
        if (sprite != null) {

            invalidateSpriteRect(sprite.getBounds());
        }
    }

    public void invalidate(RectF stageRect)
    {
        if (IS_FROZEN()) {

            return;
        }

        if (IS_QUEUEING()) {

            if (IS_ENABLED_QUEUEING_RECT()) {

                // The result is reassigned because Geometry.union returns the merged rect rather
                // than being relied on to grow queueingRect in place.
                queueingRect = Geometry.union(queueingRect, stageRect);

            } else {

                // Copies the values, so queueingRect never aliases the caller's rect, which may be
                // a pooled one.
                queueingRect.set(stageRect);
                SET_ENABLED_QUEUEING_RECT(true);
            }

            return;
        }

        if (layer != null) {

            layer.invalidateStageRect(stageRect);
        }
    }

    public void setSpriteAndZoom(Sprite sprite, float zoom)
    {
        // Sprite first, so the zoom change that follows invalidates the new sprite's area at both
        // zoom levels.
        setSprite(sprite);
        setZoom(zoom);
    }

    public float getWidth()
    {
        return sprite.getWidth() * zoom;
    }

    public float getHeight()
    {
        return sprite.getHeight() * zoom;
    }

    /**
     * Scaled size for any zoom, worked out without changing this stage's own zoom.
     */
    PointF zoomedSize(float zoom)
    {
        return new PointF(sprite.getWidth() * zoom, sprite.getHeight() * zoom);
    }

    public void setBackgroundColor(String color)
    {
    }

    //--SpriteOwner...

    @Override
    public Stage toStage() { return this; }

    @Override
    public void invalidateSpriteRect(RectF r)
    {
        // A null rect is ignored. The pooled rect is deposited back once invalidate returns, so it
        // is valid only during that call.
        if (r != null) {

            RectF dst = Geometry.rectPool.withdraw();
            invalidate(spriteToStage(dst, r));
            Geometry.rectPool.deposit(dst);
        }
    }

    /**
     * Appends only the states that differ from a fresh stage, apart from sprite, which is always
     * shown.
     */
    public String toString()
    {
        StringBuilder s = new StringBuilder();
        s.append("{Stage");
        if (zoom != 1.0f) {
            s.append(" zoom=" + zoom);
        }
        s.append(" sprite=" + sprite);
        if (!IS_VISIBLE()) {
            s.append(" visible=" + IS_VISIBLE());
        }
        if (IS_QUEUEING()) {
            s.append(" queueing=" + IS_QUEUEING());
        }
        if (IS_FROZEN()) {
            s.append(" frozen=" + IS_FROZEN());
        }
        if (IS_IGNORE_DRAW()) {
            s.append(" ignoreDraw=" + IS_IGNORE_DRAW());
        }
        s.append("}");
        return s.toString();
    }
}
