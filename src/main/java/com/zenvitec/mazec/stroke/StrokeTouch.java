/*
 * A touch sample: float coordinates plus a long timestamp, with helpers that turn sample lists
 * into PointF or time lists, or build samples from points with evenly spaced synthetic times.
 * getPoint creates its PointF on first use and returns that same object afterwards, so
 * convertToPoints hands out shared objects.
 */
package com.zenvitec.mazec.stroke;

import android.graphics.PointF;

import java.util.ArrayList;
import java.util.List;

public class StrokeTouch {
    
    public float x;
    public float y;
    public long time;

    private PointF mPoint = null;
    
    public StrokeTouch(float x, float y, long time) {
        this.x = x;
        this.y = y;
        this.time = time;
    }
    
    public PointF getPoint() {
        // The cached point takes x and y at the first call; later changes to the public fields are
        // not reflected in it.
        if (mPoint == null) {
            mPoint = new PointF(x, y);
        }
        return mPoint;
    }
    

    /**
     * Each entry is the touch's cached PointF rather than a new one, so changing an entry also
     * changes what getPoint returns.
     */
    public static List<PointF> convertToPoints(List<StrokeTouch> strokeTouches) {
        List<PointF> result = new ArrayList<PointF>(strokeTouches.size());
        for (StrokeTouch strokeTouch : strokeTouches) {
            result.add(strokeTouch.getPoint());
        }
        
        return result;
    }

    public static List<Long> convertToTimes(List<StrokeTouch> strokeTouches) {
        List<Long> result = new ArrayList<Long>(strokeTouches.size());
        for (StrokeTouch strokeTouch : strokeTouches) {
            result.add(strokeTouch.time);
        }
        
        return result;
    }

    /**
     * Times start at 0 and grow by fakeTimePassSpan per point; a span of 10 over three points
     * gives 0, 10 and 20.
     */
    public static List<StrokeTouch> makeStrokeTouchsWithFakeTime(List<PointF> points, long fakeTimePassSpan) {
        List<StrokeTouch> result = new ArrayList<StrokeTouch>(points.size());
        
        long fakeTime = 0;
        for (PointF point : points) {
            StrokeTouch touch = new StrokeTouch(point.x, point.y, fakeTime);
            
            result.add(touch);
            fakeTime += fakeTimePassSpan;
        }
        
        return result;
    }

}
