/*
 * An overlay layer with no sprite of its own that plays short animated effects as temporary
 * Android views on the overlay's viewport. shrinkCircle converts the centre, radius and pen style
 * from canvas to overlay space unless coordinates are ignored. It builds a circle path and a
 * two-phase animator, then hands both to a PathAnimationView. That view adds itself to the
 * viewport when the animation starts and removes itself when it ends or is cancelled. The layer's
 * repaint, clear and visibility members do nothing.
 */
package com.zenvitec.un.draw2.library.overlay.effect;

import android.animation.Animator;
import android.animation.AnimatorSet;
import android.animation.ObjectAnimator;
import android.content.Context;
import android.graphics.Canvas;
import android.graphics.DashPathEffect;
import android.graphics.Paint;
import android.graphics.Path;
import android.graphics.PointF;
import android.graphics.RectF;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.DecelerateInterpolator;

import com.zenvitec.df.sprite.LineCap;
import com.zenvitec.df.sprite.LineJoin;
import com.zenvitec.df.sprite.Sprite;
import com.zenvitec.df.sprite.Viewport;
import com.zenvitec.un.draw2.library.overlay.DrOvLayer;
import com.zenvitec.un.draw2.library.overlay.DrOvLayerType;
import com.zenvitec.un.draw2.library.overlay.DrOvOverlay;
import com.zenvitec.un.draw2.library.style.pen.DrStSimplePenStyle;

public class DrOvEffectLayer implements DrOvLayer {
    private boolean      m_ignoreCoordinates;
    private int          m_uid;
    private DrOvOverlay  m_overlay;

    // == accessors ==
    @Override public DrOvLayerType type() { return DrOvLayerType.EFFECT; }
    @Override public DrOvOverlay overlay() { return m_overlay; }
    @Override public void setOverlay(final DrOvOverlay value) { m_overlay = value; }
    @Override public boolean ignoreCoordinates() { return m_ignoreCoordinates; }
    @Override public void setIgnoreCoordinates(boolean value) { m_ignoreCoordinates = value; }
    @Override public int uid() { return m_uid; }
    @Override public void setUid(final int value) { m_uid = value; }
    /**
     * The layer exposes no sprite and reports itself as not visible, and the visibility setters
     * are ignored. Its only output is the temporary effect views.
     */
    @Override public Sprite sprite () { return null; }
    @Override public boolean autoVisible() { return true; }
    @Override public void setAutoVisible(boolean value) { }
    @Override public boolean isVisible() { return false; }
    @Override public void setIsVisible(boolean value) { }

    // == initializer & finalizer ==
    public DrOvEffectLayer() {
        m_ignoreCoordinates = false;
    }

    @Override
    public void destroy() {
        clear();
    }

    // == update ==
    @Override public void repaint() {}
    @Override public void internalUpdate() {}
    @Override public void repaintWithRect(RectF rect) {}

    // == methods ==
    @Override
    public void clear() {
        // NOP
    }

    /**
     * Silently does nothing if there is no overlay or the overlay has no viewport. duration is a
     * multiplier on a base timing of 450 ms plus 550 ms.
     */
    public void shrinkCircle(PointF center, float radius, DrStSimplePenStyle style, double duration) {
        if (m_overlay == null) {
            return;
        }

        final Viewport viewport = m_overlay.getViewport();
        if (viewport == null) {
            return;
        }

        final PointF c;
        final float r;
        final DrStSimplePenStyle st;
        if (!m_ignoreCoordinates) {
            c = m_overlay.overlayPointFromCanvasPoint(center);
            // Example: zoom 2 and density 2 give scale 1, so radius 10 stays 10. zoom 3 and
            // density 1.5 give scale 2, so radius 10 becomes 20. The view's own density scaling
            // then multiplies the radius by density, making it radius times zoom in pixels.
            final float scale = m_overlay.zoom() / m_overlay.density();
            r = radius * scale;
            st = (DrStSimplePenStyle)style.cloneWithScale(scale, null);
        } else {
            // The centre, radius and style are used exactly as given.
            c = center;
            r = radius;
            st = style;
        }

        final PathAnimationView animationView = new PathAnimationView(viewport.getContext());
        // The pivot is set to the circle's centre, so scaling and rotation happen around it and
        // the centre stays in place.
        animationView.setPivotX(c.x);
        animationView.setPivotY(c.y);

        final Path circle = new Path();
        circle.addCircle(c.x, c.y, r, Path.Direction.CW);
        // These read the density scale the view set in its constructor, so the animated scales
        // below are relative to that base rather than to 1.
        final float defaultScaleX = animationView.getScaleX();
        final float defaultScaleY = animationView.getScaleY();

        final AnimatorSet st1 = new AnimatorSet();
        // Phase one fades in, turns from 45 degrees back to 0 and shrinks from five times the base
        // scale to the base scale.
        st1.playTogether(
                ObjectAnimator.ofFloat(animationView, "alpha",    0.0f,           1.0f),
                ObjectAnimator.ofFloat(animationView, "rotation", 45.0f,          0.0f),
                ObjectAnimator.ofFloat(animationView, "scaleX",   5.0f*defaultScaleX, 1.0f*defaultScaleX),
                ObjectAnimator.ofFloat(animationView, "scaleY",   5.0f*defaultScaleY, 1.0f*defaultScaleY)
        );
        // With duration 1.0, phase one takes 450 ms and the fade-out 550 ms, 1000 ms in all. With
        // duration 2.0 they take 900 ms and 1100 ms.
        st1.setDuration((long)(450*duration));
        st1.setInterpolator(new DecelerateInterpolator());

        final ObjectAnimator a0 = ObjectAnimator.ofFloat(animationView, "alpha", 1.0f, 0.0f);
        a0.setDuration((long)(550*duration));

        final AnimatorSet animator = new AnimatorSet();
        // The fade-out starts only after phase one finishes.
        animator.play(st1).before(a0);

        animationView.setup(circle, st, animator);
        // The view is not attached here. The listener added in start attaches it when the animator
        // starts.
        animationView.start(viewport);
    }

    /**
     * Maps the sprite library's line cap to Android's Paint.Cap. A value not listed gives null.
     */
    private static Paint.Cap toCap(LineCap value) {
        switch (value) {
            case BUTT:
                return Paint.Cap.BUTT;
            case ROUND:
                return Paint.Cap.ROUND;
            case SQUARE:
                return Paint.Cap.SQUARE;
        }
        return null;
    }

    /**
     * Maps the sprite library's line join to Android's Paint.Join. A value not listed gives null.
     */
    private static Paint.Join toJoin(LineJoin value) {
        switch (value) {
            case BEVEL:
                return Paint.Join.BEVEL;
            case MITER:
                return Paint.Join.MITER;
            case ROUND:
                return Paint.Join.ROUND;
        }
        return null;
    }

    // == subclasses ==
    private static interface EffectAnimation {
        public void start(ViewGroup parent);
        public void cancel();
    }

    @SuppressWarnings("hiding")
    private static class AnimationSupporter implements Animator.AnimatorListener {
        private ViewGroup parent;
        private View child;
        public AnimationSupporter(ViewGroup parent, View child) {
            super();
            this.child = child;
            this.parent = parent;
        }

        @Override public void onAnimationCancel(Animator animation) {
            parent.removeView(child);
        }
        @Override public void onAnimationEnd(Animator animation) {
            parent.removeView(child);
        }
        @Override public void onAnimationStart(Animator animation) {
            parent.addView(child);
        }
        @Override public void onAnimationRepeat(Animator animation) {}
    }

    @SuppressWarnings("hiding")
    private static class PathAnimationView extends View implements EffectAnimation {
        private Path m_path;
        private final Paint m_paint = new Paint();
        private AnimatorSet m_animator;
        private Integer m_strokeColor;
        private Integer m_fillColor;

        public PathAnimationView(Context context) {
            super(context);
            // The view starts scaled by the screen density, so path coordinates in overlay points
            // appear at their pixel size.
            float density = context.getResources().getDisplayMetrics().density;
            setScaleX(density);
            setScaleY(density);
        }

        public void setup(Path path, DrStSimplePenStyle style, AnimatorSet animator) {
            m_path = path;
            m_paint.setAntiAlias(false);

            applyStyle(style);

            m_animator = animator;
        }

        @Override
        public void start(ViewGroup parent) {
            m_animator.addListener(new AnimationSupporter(parent, this));
            m_animator.start();
        }

        @Override
        public void cancel() {
            m_animator.cancel();
        }

        @Override
        protected void onDraw(Canvas canvas) {
            // The fill is drawn first and the stroke on top, each only when its colour was set by
            // applyStyle. One Paint is reused by switching style and colour between the two draws.
            if (m_fillColor != null) {
                m_paint.setStyle(Paint.Style.FILL);
                m_paint.setColor(m_fillColor);

                canvas.drawPath(m_path, m_paint);
            }
            if (m_strokeColor != null) {
                m_paint.setStyle(Paint.Style.STROKE);
                m_paint.setColor(m_strokeColor);

                canvas.drawPath(m_path, m_paint);
            }
        }

        private void applyStyle(DrStSimplePenStyle style) {
            // The stroke is used only when both width and alpha are positive. Otherwise
            // m_strokeColor is null and onDraw skips the outline.
            if (style.lineWidth() > 0.0f && style.lineAlpha() > 0.0f) {
                m_paint.setStrokeWidth(style.lineWidth());
                m_paint.setStrokeCap(toCap(style.lineCap()));
                m_paint.setStrokeJoin(toJoin(style.lineJoin()));
                float[] dash = style.lineDashAsArray();
                // DashPathEffect needs an even number of on/off lengths, so a null or odd-length
                // dash array gives a solid line instead.
                if (dash != null && dash.length % 2 == 0) {
                    m_paint.setPathEffect(new DashPathEffect(dash, 0));
                } else {
                    m_paint.setPathEffect(null);
                }
                m_strokeColor = style.getLineColorARGB();
            } else {
                m_strokeColor = null;
            }

            // The fill is used only when a fill colour exists and its alpha is positive.
            if (style.fillColor() != null && style.fillAlpha() > 0.0f) {
                m_fillColor = style.getFillColorARGB();
            } else {
                m_fillColor = null;
            }
        }
    }
}
