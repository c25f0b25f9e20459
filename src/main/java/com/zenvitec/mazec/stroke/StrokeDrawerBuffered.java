/*
 * Buffers touch points, smooths them in small windows, and appends the smoothed points to the
 * attached stroke. It then extends a live Path by a segment per new point, using a quad where the
 * direction bends gently, straight lines at sharp corners, and a break at near reversals. addPoint
 * and endStroke both go through incrementallyDrawPath, which flushes the buffer and then either
 * extends mCurPath from saved resume indices or builds a short path outright. pathForStroke builds
 * the same kind of path from a finished stroke in one pass. attachHwStroke must come first,
 * because it creates mCurPath and resets the buffer and the resume state.
 */
package com.zenvitec.mazec.stroke;

import android.graphics.Path;
import android.graphics.PointF;
import android.graphics.RectF;

import com.zenvitec.mazec.stroke.drawable.Drawable;
import com.zenvitec.mazec.stroke.drawable.PathCurve;

import java.util.List;

public class StrokeDrawerBuffered extends StrokeDrawer {
    /**
     * A flush keeps two points for the next smoothing window, so after the first three touches
     * every further touch fills the buffer and triggers a draw.
     */
    private static final int POINT_BUFFER_SIZE = 3;
    /**
     * Turns of at least this angle (90 degrees) are drawn as a sharp corner instead of a quad.
     */
    private static final double middlePointAngleMin = Math.PI / 2.0;
    
    private PointF[] mPointsBuffer = new PointF[POINT_BUFFER_SIZE];
    /**
     * Scratch output for the smoothing call, sized at twice the buffer.
     */
    private PointF[] mWorkSmoothed = new PointF[POINT_BUFFER_SIZE * 2];
    private RectF mWorkRect = new RectF();
    private int mNumberOfBufferedPoints = 0;
    private Path mCurPath;
    
    /**
     * Resume state for incremental pathForPoints: the index where the next segment starts, the
     * point before it, and the last turn angle. A value of 0 in mLastIndex means start the path at
     * the first point.
     */
    private int mPrevLastIndex, mLastIndex;
    private double mLastAngleDelta;

    
    @Override
    public void attachHwStroke(HwStroke hwStroke) {
        super.attachHwStroke(hwStroke);
        
        // for current drawable request, we need prepare mCurPath beforehand 
        mCurPath = (hwStroke == null) ? null : new Path();

        mNumberOfBufferedPoints = 0;
        mPrevLastIndex = -1;
        mLastIndex = 0;
        mLastAngleDelta = 0;
    }
    
    
    @Override
    public boolean canDraw(StrokeStyle strokeStyle) {
        return strokeStyle.getPenType() == StrokeConstants.PENTYPE_7NOTES1AGE;
    }
    
    @Override
    public void cancelStroke() {
        // does nothing in this.
    }
    
    //
    // main process flow:
    //      addPoint();   buffers points, smooths and draws every POINT_BUFFER_SIZE points
    //      endStroke();  flushes the remaining buffered points
    //

    @Override
    public RectF addPoint(StrokeTouch strokeTouch) {
        PointF newPoint = strokeTouch.getPoint();
        // The buffer holds at most three points, because reaching three always flushes it back to
        // two or zero.
        mPointsBuffer[mNumberOfBufferedPoints++] = newPoint;
        
        if(mNumberOfBufferedPoints == POINT_BUFFER_SIZE) {
            return incrementallyDrawPath(false);
        } else {
            return StrokeConstants.RectNull;
        }
    }
    
    @Override
    public RectF endStroke() {
        // Flushes whatever is buffered, including the held-back tail, and draws the closing line
        // to the last point.
        RectF ret = incrementallyDrawPath(true);

        // end the stroke once the remaining points are flushed
        mHwStroke.endStroke();
        
        return ret;
    }
    
    private RectF incrementallyDrawPath(boolean finish) {
        List<PointF> points = mHwStroke.points();
        int lastSize = points.size();
        // The changed box starts one point before the previous last point, so it reaches back to
        // where the new segment joins. Example: 5 points before and 6 after gives points 3 to 5.
        int lastIndex = lastSize - 2;
        if(lastIndex < 0) lastIndex = 0;
        
        flushPointsBufferWithFinish(finish);
        int newSize = points.size();
        // Nothing was smoothed in, so there is nothing to redraw.
        if(lastSize >= newSize) {
            return StrokeConstants.RectNull;
        }
        
        // A finished stroke of one or two points gets a simple dot or line path in place of
        // mCurPath.
        if(finish && newSize <= 2) {
            mCurPath = pathForStroke(mHwStroke);
        } else {
            // While only one or two points are stored this returns null and leaves mCurPath and
            // the resume state untouched, so drawing starts once a third point exists.
            pathForPoints(points, true/*incrementally*/, finish);
        }

        
        PointF p = points.get(lastIndex);
        float left1, top1, right1, bottom1;
        left1 = right1 = p.x;
        top1 = bottom1 = p.y;
        for(int i = lastIndex + 1; i < newSize; ++i) {
            p = points.get(i);
            if(right1 < p.x) {
                right1 = p.x;
            } else if(left1 > p.x) {
                left1 = p.x;
            }
            if(bottom1 < p.y) {
                bottom1 = p.y;
            } else if(top1 > p.y) {
                top1 = p.y;
            }
        }
        // mWorkRect is reused, so a returned box is overwritten by the next call.
        mWorkRect.set(left1, top1, right1 + 1.0f, bottom1 + 1.0f);
        
        return mWorkRect;
    }
    
    private void flushPointsBufferWithFinish(boolean finish) {
        int n1 = mNumberOfBufferedPoints;
        if(n1 == 0) {
            return;
        }

        HwStroke hwStroke = mHwStroke;
        
        List<PointF> strokePoints = hwStroke.points();
        PointF[] smoothedPoints = mWorkSmoothed;
        int count = strokePoints.size();
        
        // The smoothed count, not the buffered count, decides what is added; a non-positive result
        // drops the buffer.
        int newCount = StrokeSmoothUtil.MMJmiddlePointSmooth(mPointsBuffer, 0, n1 - 1, smoothedPoints);
        if(newCount <= 0) {
            // no smoothed
            mNumberOfBufferedPoints = 0;
            return;
        }
        // Index 0 is used only as the start point of an empty stroke; later flushes skip it.
        if(count == 0) {
            // append first point
            hwStroke.setStartPoint(smoothedPoints[0]);
        }
        int i = 1;
        // The last two smoothed points are held back unless finishing, since the next window
        // recomputes them from the kept raw points.
        for(; i < newCount - 2; ++i) {
            // add smoothedPoints[1 .. newCount - 3]
            hwStroke.addPoint(smoothedPoints[i]);
        }
        if(finish) {
            // on finish, add the remaining smoothed points
            for(;i < newCount; ++i) {
                hwStroke.addPoint(smoothedPoints[i]);
            }
            mNumberOfBufferedPoints = 0;
        } else {
            // keep the last two buffered points for the next smoothing
            mPointsBuffer[0] = mPointsBuffer[n1 - 2];
            mPointsBuffer[1] = mPointsBuffer[n1 - 1];
            mNumberOfBufferedPoints = 2;
        }            
    }
    
    public Path pathForStroke(HwStroke hwStroke) {
        List<PointF> points = hwStroke.points();
        int count = points.size();
        // No points give null, one gives a short diagonal dot, and two give a straight line; from
        // three points on, the full curve builder is used.
        if(count == 0) {
            return null;
        }
        if(count <= 2) {
            Path path = new Path();
            PointF p0 = points.get(0);
            path.moveTo(p0.x, p0.y);
            if(count == 1) {
                path.lineTo(p0.x + 2.0f, p0.y + 2.0f);
            } else {
                PointF p1 = points.get(1);
                path.lineTo(p1.x, p1.y);
            }
            return path;
        }
        return pathForPoints(points, false, true);
    }

    private Path pathForPoints(List<PointF> points, boolean incrementally, boolean finish) {
        int count = points.size();
        if(count <= 2) {
            return null;
        }

        Path path;
        double shiftAngle = 0.0;
        int curIdx = 0;
        int prevIdx = -1;
        PointF p0, p1, p2;
        
        // A full build starts a new path, while an incremental one appends to mCurPath from the
        // saved segment.
        if(!incrementally) {
            path = new Path();
            p0 = points.get(0);
            path.moveTo(p0.x, p0.y);
        } else {
            // continue from where the previous call stopped
            path = mCurPath;
            curIdx = mLastIndex;
            if(curIdx == 0) {
                p0 = points.get(0);
                path.moveTo(p0.x, p0.y);
            } else {
                prevIdx = mPrevLastIndex;
                shiftAngle = mLastAngleDelta;
            }
        }
        
        // Each step ends at the midpoint of the current point and the next one, so consecutive
        // segments join at those midpoints.
        for(; curIdx < count - 1; ++curIdx) {
            p0 = points.get(curIdx);
            p1 = points.get(curIdx + 1);
            float cpX = (p0.x + p1.x) / 2.f;
            float cpY = (p0.y + p1.y) / 2.f;
            if(curIdx == 0) {
                path.lineTo(cpX, cpY);
            } else {
                p2 = points.get(prevIdx);
                float p2x = (p2.x + p0.x) / 2.f;
                float p2y = (p2.y + p0.y) / 2.f;
                double a = p0.x - p2.x;
                double b = p0.y - p2.y;
                double c = p1.x - p0.x;
                double d = p1.y - p0.y;
                // change of direction at p0, normalized to [-PI, PI]
                shiftAngle = Math.atan2(b, a) - Math.atan2(d, c);
                final double app = Math.PI;
                if(shiftAngle > app) {
                    shiftAngle -= Math.PI * 2;
                }
                if(shiftAngle < -app) {
                    shiftAngle += Math.PI * 2;
                }
                
                // nearly reversed direction (about 179 degrees)
                if(Math.abs(shiftAngle) >= 3.12413936106985) {
                    // A near reversal draws to the turning point, then starts a new subpath at the
                    // previous segment's end, the midpoint of the point before and the turning
                    // point.
                    path.lineTo(p0.x,p0.y);
                    path.moveTo(p2x, p2y);
                } else {
                    if(Math.abs(shiftAngle) >= middlePointAngleMin) {                        
                        path.lineTo(p0.x,p0.y);
                        path.lineTo(cpX, cpY);
                    } else {
                        path.quadTo(p0.x, p0.y, cpX, cpY);
                    }
                }
            }
            prevIdx = curIdx;
        }

        // Saving the stopping index makes the next call resume at the segment from the last point
        // already used; the final line to the last point is drawn only once no more points will
        // follow.
        if(incrementally && !finish) {   // more points will follow
            mLastIndex = curIdx;
            mPrevLastIndex = prevIdx;
            mLastAngleDelta = shiftAngle;
        } else {              // finish with a line to the last point
            p0 = points.get(count - 1);
            path.lineTo(p0.x, p0.y);
        }
        
        return path;
    }

    @Override
    public Drawable drawableForStroke(HwStroke hwStroke) {
        return new PathCurve(pathForStroke(hwStroke));
    }
    
    @Override
    public Drawable getCurrentDrawable() {
        return new PathCurve(mCurPath);
    }
}
