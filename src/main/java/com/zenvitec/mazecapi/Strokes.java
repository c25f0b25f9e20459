/*
 * Holds the strokes of one writing box in the order added, along with the y values of its top and
 * base guide lines. getOuterBounds returns the explicitly set rectangle if there is one. Otherwise
 * it merges the bounds of every stroke that has points, afresh on each call. Iteration runs over
 * the live list.
 */
package com.zenvitec.mazecapi;

import android.graphics.RectF;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

/**
 * The strokes of one writing box with its guide lines (top line and base line y) and outer bounds.
 */
public class Strokes implements Iterable<Stroke> {
    /**
     * The y positions of the top and base guide lines, fixed by the constructor.
     */
    private float _topLine;
    private float _baseLine;
    private List<Stroke> _strokes = new ArrayList<Stroke>();
    /**
     * Null until setOuterBounds is called; setting null brings back the computed bounds.
     */
    private RectF _outerBounds;

    public Strokes(float topLine, float baseLine) {
        _topLine = topLine;
        _baseLine = baseLine;
    }

    public float getTopLine() {
        return _topLine;
    }

    public float getBaseLine() {
        return _baseLine;
    }

    public void addStroke(Stroke stroke) {
        _strokes.add(stroke);
    }

    public Stroke getStroke(int index) {
        // Throws IndexOutOfBoundsException for an index outside 0 to getStrokeCount() - 1.
        return _strokes.get(index);
    }

    public int getStrokeCount() {
        return _strokes.size();
    }

    /**
     * The bounds set by setOuterBounds; when none are set, the rectangle around all points.
     */
    public RectF getOuterBounds() {
        if (_outerBounds != null) {
            return _outerBounds;
        }
        RectF bounds = null;
        for (Stroke stroke : _strokes) {
            // A stroke without points has no rectangle to add.
            if (stroke.getPointCount() == 0) {
                continue;
            }
            if (bounds == null) {
                bounds = stroke.getBounds();
            } else {
                bounds.union(stroke.getBounds());
            }
        }
        // With no points at all the result is an empty rectangle, a new object on every call.
        return (bounds != null) ? bounds : new RectF();
    }

    public void setOuterBounds(RectF outerBounds) {
        _outerBounds = outerBounds;
    }

    @Override
    public Iterator<Stroke> iterator() {
        return _strokes.iterator();
    }
}
