/*
 * Draws a pen stroke as it is written, smoothing each touch through three levels of running
 * midpoints and growing a live Path from quadratic segments. Call order is attachHwStroke with a
 * stroke, then addPoint for each touch, then endStroke. Both touch calls update the stroke's
 * stored points and the live path, and return the area they changed. drawableForStroke rebuilds a
 * path from a stroke's stored points alone and does not use the live state. getCurrentDrawable
 * exposes the path being built.
 */
package com.zenvitec.mazec.stroke;

import android.graphics.Path;
import android.graphics.PointF;
import android.graphics.RectF;

import com.zenvitec.mazec.stroke.drawable.Drawable;
import com.zenvitec.mazec.stroke.drawable.PathCurve;

import java.util.List;

public class StrokeDrawer3Mid extends StrokeDrawer {
    /**
     * Live path extended by addPoint and endStroke; it is null while no stroke is attached, so a
     * stroke must be attached before those calls.
     */
    private Path mCurPath;
    /**
     * One instance is reused for every result, so a rectangle returned by addPoint or endStroke is
     * overwritten by the next call.
     */
    private RectF mDrawRect;
    /**
     * Previous event's three smoothing levels: midpoint of two raw touches, midpoint of two of
     * those, and midpoint of two of the second level.
     */
    private float mLastMidX1, mLastMidY1, mLastMidX2, mLastMidY2, mLastMidX3, mLastMidY3;
    /**
     * Previous raw touch, needed for the next first-level midpoint and for closing the stroke.
     */
    private float mLastX, mLastY;

    public void attachHwStroke(HwStroke hwStroke) {
        super.attachHwStroke(hwStroke);
        if(hwStroke == null) {
            mCurPath = null;
        } else {
            mCurPath = new Path();
        }
        mDrawRect = new RectF();
    }
    
    public boolean canDraw(StrokeStyle strokeStyle) {
        return strokeStyle.getPenType() == StrokeConstants.PENTYPE_7NOTES1AGE;
    }

    @Override
    public void cancelStroke() {
    }

    @Override
    public RectF addPoint(StrokeTouch strokeTouch) {
        Path path = mCurPath;
        HwStroke hwStroke = mHwStroke;
        final float x = strokeTouch.x;
        final float y = strokeTouch.y;
        final int count = hwStroke.countOfPoints();
        PointF p = strokeTouch.getPoint();
        if(count == 0) {
            hwStroke.setStartPoint(p);
            path.moveTo(x, y);
            mDrawRect.setEmpty();
            // Seeding every level with the first touch makes the early midpoints pull toward it
            // rather than toward values left over from an earlier stroke.
            mLastMidX1 = mLastMidX2 = mLastMidX3 = x;
            mLastMidY1 = mLastMidY2 = mLastMidY3 = y;
        } else {
            // Example: first touch (0,0), then (4,0): midX1 = 2, midX2 = (0+2)/2 = 1, midX3 =
            // (0+1)/2 = 0.5, so (1,0) is stored and the path goes to (0.5,0).
            final float midX1 = (mLastX + x) / 2.f;
            final float midY1 = (mLastY + y) / 2.f;
            final float midX2 = (mLastMidX1 + midX1) / 2.f;
            final float midY2 = (mLastMidY1 + midY1) / 2.f;
            final float midX3 = (mLastMidX2 + midX2) / 2.f;
            final float midY3 = (mLastMidY2 + midY2) / 2.f;
            
            // stroke: store the smoothed point
            p.x = midX2;
            p.y = midY2;
            hwStroke.addPoint(p);
            
            // curpath building
            if(count == 1) {
                // The second touch has no earlier third-level end to curve from, so a straight
                // line is drawn from the seeded start.
                path.lineTo(midX3, midY3);
            } else {
                // The previous second-level midpoint is the control and the new third-level
                // midpoint is the end, so each quad starts where the last one ended (mLastMid3).
                path.quadTo(mLastMidX2, mLastMidY2, midX3, midY3);
            }
            
            // extend the export rect on curpath's modification of this event
            float left = mLastMidX2;
            float top = mLastMidY2;
            float right = mLastMidX3;
            float bottom = mLastMidY3;
            float tmp;
            if(right < left) {
                tmp = left; left = right; right = tmp;
            } else if(!(right > left)) {
                left = right;
            }
            if(bottom < top) {
                tmp = top; top = bottom; bottom = tmp;
            } else if(!(bottom > top)) {
                top = bottom;
            }
            if(right < midX3) {
                right = midX3;
            } else if(left > midX3) {
                left = midX3;
            }
            if(bottom < midY3) {
                bottom = midY3;
            } else if(top > midY3) {
                top = midY3;
            }
            
            // The extra unit on right and bottom keeps a single-point box from being empty. In the
            // example above this gives (0,0,1.5,1).
            mDrawRect.set(left, top, right+1.f, bottom+1.f);
            
            // shift the midpoint history
            mLastMidX1 = midX1;
            mLastMidY1 = midY1;
            mLastMidX2 = midX2;
            mLastMidY2 = midY2;
            mLastMidX3 = midX3;
            mLastMidY3 = midY3;
        }
        
        // store some processed data
        mLastX = x;
        mLastY = y;
        
        return mDrawRect;
    }
    
    @Override
    public RectF endStroke() {
        Path path = mCurPath;
        final int count = mHwStroke.countOfPoints();
        // Zero stored points means nothing to draw; one means a tap, which is finished as a dot.
        if(count <= 1) {
            if(count == 0) {
                mHwStroke.endStroke();
                return StrokeConstants.RectNull;
            } else {
                // draw a point
                mHwStroke.addPoint(new PointF(mLastX + 2.0f, mLastY + 2.0f));
                path.lineTo(mLastX + 2.0f, mLastY + 2.0f);
                mDrawRect.set(mLastX, mLastY, mLastX+3.0f, mLastY+3.0f);
            }
        } else {
            // Closes the curve with a quad to the midpoint of the last touch and its last
            // first-level midpoint, then a line to the last touch itself, so the stroke reaches
            // the final position.
            final float midX1 = (mLastX + mLastMidX1) / 2.f;
            final float midY1 = (mLastY + mLastMidY1) / 2.f;
            
            mHwStroke.addPoint(new PointF(midX1, midY1));
            mHwStroke.addPoint(new PointF(mLastX, mLastY));
            
            path.quadTo(mLastMidX2, mLastMidY2, midX1, midY1);
            path.lineTo(mLastX, mLastY);
            
            // extend the export rect on curpath's modification of this event
            float left = mLastMidX2;
            float top = mLastMidY2;
            float right = mLastMidX3;
            float bottom = mLastMidY3;
            float tmp;
            if(right < left) {
                tmp = left; left = right; right = tmp;
            } else if(!(right > left)) {
                left = right;
            }
            if(bottom < top) {
                tmp = top; top = bottom; bottom = tmp;
            } else if(!(bottom > top)) {
                top = bottom;
            }
            if(right < midX1) {
                right = midX1;
            } else if(left > midX1) {
                left = midX1;
            }
            if(bottom < midY1) {
                bottom = midY1;
            } else if(top > midY1) {
                top = midY1;
            }
            if(right < mLastX) {
                right = mLastX;
            } else if(left > mLastX) {
                left = mLastX;
            }
            if(bottom < mLastY) {
                bottom = mLastY;
            } else if(top > mLastY) {
                top = mLastY;
            }
            mDrawRect.set(left, top, right+1.f, bottom+1.f);
        }
        
        mHwStroke.endStroke();
        
        return mDrawRect;
    }
    
    @Override
    public Drawable drawableForStroke(HwStroke hwStroke) {
        // Example: points (0,0),(4,0),(4,4) give a line to (2,0), a quad with control (4,0) ending
        // at (4,2), then a line to (4,4).
        List<PointF> points = hwStroke.points();
        Path path = new Path();
        int count = points.size();
        // An empty stroke yields no drawable.
        if(count == 0) {
            return null;
        }
        PointF p0 = points.get(0);
        path.moveTo(p0.x, p0.y);
        if(count == 1) {
            path.lineTo(p0.x+2.f, p0.y+2.f);
        } else {
            PointF p1 = points.get(1);
            float x1 = p1.x, y1 = p1.y;
            float x0 = (p0.x + x1) / 2.f; 
            float y0 = (p0.y + y1) / 2.f; 

            // line to midpoint of p0 and p1
            path.lineTo(x0, y0);
            
            for(int i = 2; i < count; ++i) {
                PointF pN = points.get(i);
                float xC = (pN.x + x1) / 2.f;
                float yC = (pN.y + y1) / 2.f;
                path.quadTo(x1, y1, xC, yC);
                x1 = pN.x; y1 = pN.y;
            }
            
            path.lineTo(x1, y1);
        }
        return new PathCurve(path);
    }
    
    @Override
    public Drawable getCurrentDrawable() {
        // Wraps mCurPath itself, which is null while no stroke is attached.
        return new PathCurve(mCurPath);
    }
}
