/*
 * Static helpers that smooth a polyline by replacing its interior vertices with midpoints of
 * adjacent segments while keeping both end points. Each takes an inclusive index range and writes
 * into caller-supplied output, returning how many slots it filled. Two variants, one on PointF
 * arrays and one on parallel x/y float arrays, also keep a vertex where the path turns by π/2 or
 * more. The third variant drops every interior vertex.
 */
package com.zenvitec.mazec.stroke;

import android.graphics.PointF;

public class StrokeSmoothUtil {

    /**
     * Turn threshold: a vertex whose direction changes by at least a right angle is kept beside
     * its midpoint, so sharp corners are not rounded away.
     */
    private static final double middlePointAngleMin = Math.PI / 2.0;

    /**
     * For n = inEnd - inBegin + 1 input points, the output needs up to 2n - 1 slots: the first
     * point, one midpoint per segment, each sharp interior vertex, and the last point.
     */
    public static int MMJmiddlePointSmooth(PointF[] inPoints, int inBegin, int inEnd, PointF[] outPoints) {
        int end = inEnd - inBegin + 1;
        // One point is copied through; two points give start, midpoint and end.
        if (end <= 2) {
            outPoints[0] = inPoints[inBegin];
            if (end == 1) return 1;
            if (end == 2) {
                PointF nextPoint = inPoints[inBegin + 1];
                outPoints[1] = new PointF((outPoints[0].x + nextPoint.x) / 2, (outPoints[0].y + nextPoint.y) / 2);
                outPoints[2] = nextPoint;
                return  3;
            }
        }
        PointF prevPoint = inPoints[inBegin];
        PointF curPoint = inPoints[inBegin + 1];
        int count = 1;
        
        outPoints[0] = prevPoint;
        for (int i = 1; i < end - 1; i++) {
            PointF nextPoint = inPoints[inBegin + i + 1];
            
            PointF middlePoint = new PointF((prevPoint.x + curPoint.x) / 2, (prevPoint.y + curPoint.y) / 2);
            
            double prevX = curPoint.x - prevPoint.x;
            double prevY = curPoint.y - prevPoint.y;
            
            double nextX = nextPoint.x - curPoint.x;
            double nextY = nextPoint.y - curPoint.y;
            
            // Incoming minus outgoing segment direction, wrapped into -π..π below, so its
            // magnitude is the turn at curPoint whichever way it bends.
            double angle = Math.atan2(prevY, prevX) - Math.atan2(nextY, nextX);
            
            if (angle > Math.PI) {
                angle = angle - 2 * Math.PI;
            }
            if (angle < -Math.PI) {
                angle = angle + 2 * Math.PI;
            }

            double angleAbs = Math.abs(angle);
            
            outPoints[count++] = middlePoint;
            // For (0,0),(10,0),(10,10) the turn is π/2, so the output is
            // (0,0),(5,0),(10,0),(10,5),(10,10). For (0,0),(10,0),(20,5) the turn is about 0.46,
            // so the vertex is dropped and four points result.
            if (angleAbs >= middlePointAngleMin) {
                outPoints[count++] = curPoint;                
            }
            
            prevPoint = curPoint;
            curPoint = nextPoint;
        }
        
        // The loop stops before the last segment, whose midpoint and end point are added here.
        PointF middlePoint = new PointF((prevPoint.x + curPoint.x) / 2, (prevPoint.y + curPoint.y) / 2);

        outPoints[count++] = middlePoint;
        outPoints[count++] = curPoint;
        return count;
    }
    
    /**
     * Same midpoint scheme without the corner test, so n input points (n ≥ 2) always give n + 1
     * outputs; 4 points give 5.
     */
    public static int MMJmiddlePointSmoothWithoutAngle(PointF[] inPoints, int inBegin, int inEnd, PointF[] outPoints) {
        int end = inEnd - inBegin + 1;
        if (end <= 2) {
            outPoints[0] = inPoints[inBegin];
            if (end == 1) return 1;
            if (end == 2) {
                PointF nextPoint = inPoints[inBegin + 1];
                outPoints[1] = new PointF((outPoints[0].x + nextPoint.x) / 2, (outPoints[0].y + nextPoint.y) / 2);
                outPoints[2] = nextPoint;
                return  3;
            }
        }
        PointF prevPoint = inPoints[inBegin];
        PointF curPoint = inPoints[inBegin + 1];
        int count = 1;
        
        outPoints[0] = prevPoint;
        for (int i = 1; i < end - 1; i++) {
            PointF nextPoint = inPoints[inBegin + i + 1];
            
            PointF middlePoint = new PointF((prevPoint.x + curPoint.x) / 2, (prevPoint.y + curPoint.y) / 2);
            outPoints[count++] = middlePoint;
            
            prevPoint = curPoint;
            curPoint = nextPoint;
        }
        
        PointF middlePoint = new PointF((prevPoint.x + curPoint.x) / 2, (prevPoint.y + curPoint.y) / 2);
        
        outPoints[count++] = middlePoint;
        outPoints[count++] = curPoint;
        return count;
    }
    
    /**
     * Parallel-array form of the PointF version: same outputs at the same indices in outX and
     * outY, with the same 2n - 1 capacity requirement.
     */
    public static int MMJmiddlePointSmooth(float[] inX, float[] inY, int inBegin, int inEnd, float[] outX, float[] outY) {
        int end = inEnd - inBegin + 1;
        if (end <= 2) {
            float prevX = inX[inBegin];
            float prevY = inY[inBegin];
            outX[0] = prevX;
            outY[0] = prevY;
            if (end == 1) return 1;
            if (end == 2) {
                float nextX = inX[inBegin + 1];
                float nextY = inY[inBegin + 1];
                outX[1] = (prevX + nextX) / 2;
                outY[1] = (prevY + nextY) / 2;
                outX[2] = nextX;
                outY[2] = nextY;
                return 3;
            }
        }
        
        float prevX = inX[inBegin];
        float prevY = inY[inBegin];
        float curX = inX[inBegin + 1];
        float curY = inY[inBegin + 1];
        int count = 1;
        
        outX[0] = prevX;
        outY[0] = prevY;
        for (int i = 1; i < end - 1; i++) {
            float nextX = inX[inBegin + i + 1];
            float nextY = inY[inBegin + i + 1];
            
            float middleX = (prevX + curX) / 2;
            float middleY = (prevY + curY) / 2;
            
            double prevAngle = Math.atan2(curY - prevY, curX - prevX);
            double nextAngle = Math.atan2(nextY - curY, nextX - curX);
            
            double angle = prevAngle - nextAngle;
            if (angle > Math.PI) {
                angle = angle - 2 * Math.PI;
            }
            if (angle < -Math.PI) {
                angle = angle + 2 * Math.PI;
            }
            
            double angleAbs = Math.abs(angle);
            
            outX[count] = middleX;
            outY[count++] = middleY;
            if (angleAbs >= middlePointAngleMin) {
                outX[count] = curX;
                outY[count++] = curY;;
            }
            
            prevX = curX;
            prevY = curY;
            curX = nextX;
            curY = nextY;
        }
        
        float middleX = (prevX + curX) / 2;
        float middleY = (prevY + curY) / 2;
        
        outX[count] = middleX;
        outY[count++] = middleY;
        outX[count] = curX;
        outY[count++] = curY;
        return count;
    }
}
