/*
 * Point data of one stroke for the handwriting engine, together with its reduce delta, optional
 * per-point byte attributes, a style and pen info. setPoints replaces all point data at once with
 * copies of the given lists. The getters hand out the stored lists themselves, so changes made
 * through them alter the stroke. getBounds recomputes the point rectangle on every call.
 */
package com.zenvitec.mazecapi;

import android.graphics.PointF;
import android.graphics.RectF;

import java.util.ArrayList;
import java.util.List;

/**
 * One stroke as passed to and from the handwriting engine: the reduced points with their segment
 * and pen attributes, the reduce delta, a style and an optional pen info.
 */
public class Stroke {
    /**
     * LineReducer delta used when none is given.
     */
    public static final double DEFAULT_DELTA = 0.75;

    /**
     * Used until setPoints supplies another delta.
     */
    private double _delta = DEFAULT_DELTA;
    /**
     * Never null: setPoints turns a null list into an empty one, so getPointCount and getBounds
     * need no check.
     */
    private List<PointF> _points = new ArrayList<PointF>();
    /**
     * Null until setPoints receives a list, here and in _penAttr, so readers must allow for null.
     */
    private List<Byte> _segmentAttr;
    private List<Byte> _penAttr;
    private StrokeStyle _style;
    private StrokePenInfo _penInfo;

    public Stroke() {}

    /**
     * The lists are copied, so later changes by the caller do not reach this stroke. Null
     * attribute lists stay null.
     */
    public void setPoints(double delta, List<PointF> points, List<Byte> segmentAttr, List<Byte> penAttr) {
        _delta = delta;
        // Only the list is copied; the PointF objects are still shared with the caller.
        _points = (points != null) ? new ArrayList<PointF>(points) : new ArrayList<PointF>();
        _segmentAttr = (segmentAttr != null) ? new ArrayList<Byte>(segmentAttr) : null;
        _penAttr = (penAttr != null) ? new ArrayList<Byte>(penAttr) : null;
    }

    public double getDelta() {
        return _delta;
    }

    public List<PointF> getPoints() {
        return _points;
    }

    public int getPointCount() {
        return _points.size();
    }

    public List<Byte> getSegmentAttr() {
        return _segmentAttr;
    }

    public List<Byte> getPenAttr() {
        return _penAttr;
    }

    public StrokeStyle getStyle() {
        return _style;
    }

    public void setStyle(StrokeStyle style) {
        _style = style;
    }

    public StrokePenInfo getPenInfo() {
        return _penInfo;
    }

    public void setPenInfo(StrokePenInfo penInfo) {
        _penInfo = penInfo;
    }

    /**
     * Rectangle around the points; an empty rectangle for a stroke without points.
     */
    public RectF getBounds() {
        RectF bounds = new RectF();
        boolean first = true;
        for (PointF p : _points) {
            if (first) {
                // The first point seeds the rectangle; union with the initial zero rectangle would
                // stretch it out to 0,0.
                bounds.set(p.x, p.y, p.x, p.y);
                first = false;
            } else {
                bounds.union(p.x, p.y);
            }
        }
        return bounds;
    }
}
