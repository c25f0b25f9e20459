/*
 * Holds the state and result of one drag gesture on a rubber band: translation, scale, fixed point
 * and angle. actionForType creates the subclass for a given kind. A caller sets the band, handle
 * and touch, calls prepare to record the start point, then calls update on each move. update
 * ignores movement until the touch passes the threshold, then calls start once so subclasses can
 * capture their setup. cancel marks the action CANCELED, and subclasses also undo what they
 * changed.
 */
package com.zenvitec.un.draw2.library.overlay.rubberband;

import android.graphics.PointF;

import com.zenvitec.un.draw2.library.overlay.DrOvTouch;

public class DrOvRubberBandAction {
    
    public static enum Type { FRAME_MOVED, FRAME_RESIZED, FRAME_ROTATED, EXTRA_HANDLE_MOVED, CANCELED }
    
    Type m_type = Type.CANCELED;
    public Type type() { return m_type; }
    void setType(Type value) { m_type = value; }
    
    DrOvRubberBand m_rubberband;
    public DrOvRubberBand rubberBand() { return m_rubberband; }
    void setRubberBand(DrOvRubberBand value) { m_rubberband = value; }
    
    DrOvRubberBandHandle m_handle;
    public DrOvRubberBandHandle rubberBandHandle() { return m_handle; }
    void setRubberBandHandle(DrOvRubberBandHandle value) { m_handle = value; }
    
    DrOvTouch m_touch;
    public DrOvTouch touch() { return m_touch; }
    void setTouch(DrOvTouch value) { m_touch = value; }
    
    float m_translateX = 0;
    public float translateX() { return m_translateX; }
    
    float m_translateY = 0;
    public float translateY() { return m_translateY; }
    
    float m_scaleWidth = 1;
    public float scaleWidth() { return m_scaleWidth; }
    
    float m_scaleHeight = 1;
    public float scaleHeight() { return m_scaleHeight; }
    
    // this is in parent coordinates
    PointF m_fixedPoint;
    public PointF fixedPoint() { return m_fixedPoint; }
    
    float m_deltaAngle = 0;
    public float angleInRadians() { return m_deltaAngle; }
    
    /**
     * CANCELED is the only type without a subclass, so it yields null.
     */
    static DrOvRubberBandAction actionForType(Type type) {
        switch (type) {
        case FRAME_MOVED:
            return new DrOvRubberBandMoveAction();
        case FRAME_RESIZED:
            return new DrOvRubberBandResizeAction();
        case FRAME_ROTATED:
            return new DrOvRubberBandRotateAction();
        case EXTRA_HANDLE_MOVED:
            return new DrOvRubberBandExtraAction();
        default:
            return null;
        }
    }
    
    /**
     * Stored squared so update can compare it with dx*dx+dy*dy without a square root; a threshold
     * of 4 is stored as 16.
     */
    float m_thresholdSquared; // for drag
    float threshold() { return (float) Math.sqrt(m_thresholdSquared); }
    void setThreshold(float threshold) { m_thresholdSquared = threshold * threshold; }
    
    boolean m_thresholdExceeded;
    
    final PointF m_start = new PointF();
    final PointF m_point = new PointF();

    // for internal use
    void prepare() {
        // set copies the coordinates, so later movement of the touch does not shift the start.
        m_start.set(m_touch.point());
    }
    
    // return true once the drag threshold has been exceeded
    boolean update() {
        m_point.set(m_touch.point());
        if (!m_thresholdExceeded) {
            float dx = m_point.x - m_start.x;
            float dy = m_point.y - m_start.y;
            // Example: start (0,0), point (3,3), threshold 4 gives 9+9=18 > 16, so the drag
            // begins. The flag is never cleared here, so start runs at most once per action and
            // later updates skip this test.
            m_thresholdExceeded = (dx * dx + dy * dy) > m_thresholdSquared;
            if (m_thresholdExceeded)
                start();
        }
        return m_thresholdExceeded;
    }
    void cancel() {
        m_type = Type.CANCELED;
    }

    // for implementation (override)
    void start() { }

}
