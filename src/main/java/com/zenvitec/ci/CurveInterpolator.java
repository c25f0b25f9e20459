/*
 * Fits a chain of quadratic Bezier segments through the polyline in reducedPoints, then samples
 * that curve or finds the point on it nearest a given point. init stores the input and resets the
 * walk. update moves a window of three or four consecutive input points forward, and each step
 * appends a control point and an end point to bezierPoints. Each segment is drawn straight, fitted
 * to one tangent or fitted to two, chosen from turn angles, per-segment attributes and how far the
 * fitted control point strays from its chord. getRestoredPoints and searchNearest read
 * bezierPoints back in that layout: a start point, then control/end pairs.
 */
package com.zenvitec.ci;

import android.graphics.PointF;

import java.util.ArrayList;
import java.util.List;

public class CurveInterpolator{
    public double scaleOfInputTime = 1.0;
    public double deltaOfInputTime = 0.95;
    /**
     * Turn size in degrees above which a corner counts as sharp and its segment is drawn straight.
     */
    public double theta = 75.0;
    /**
     * deltaOfInputTime / scaleOfInputTime times this factor is the farthest a fitted control point
     * may lie from its chord: 0.95 / 1.0 * 4.0 = 3.8 with the defaults.
     */
    public double leaveFactor = 4.0;
    /**
     * In cp4's final window, a last segment shorter than the previous one divided by this ratio is
     * reshaped as a short tail.
     */
    public double noiseAcceptor = 8.0;
    /**
     * Raises theta when the previous segment is curved: 75 * 4 = 300 is capped at 180, so only a
     * NaN angle can then be sharp.
     */
    public double curvePriority = 4.0;
    /**
     * Extra multiplier for segments with attribute 2, making the limit 3.8 * 20 = 76 with the
     * defaults.
     */
    public double eccentricity = 20.0;
    
    List<PointF> reducedPoints;
    List<Byte> segmentAttr;
 
    /**
     * Starts with the first input point, then holds one control point and one end point per
     * segment, so its size stays odd once seeded.
     */
    public List<PointF> bezierPoints;
    /**
     * Codes returned by cp4 that tell step to advance by one input point, by two, or by two and
     * then start afresh with cp3.
     */
    static final int DRAW_TO_P2 = 0;
    static final int DRAW_TO_P3 = 1;
    static final int RESTART_FROM_P2 = 2;
    /**
     * While isRestart holds, bezierPoints ends at reducedPoints[cursor]; otherwise it ends at
     * reducedPoints[cursor+1]. step relies on this to know where the next segment begins.
     */
    boolean isRestart;
    
    int cursor;
    
    /**
     * Keeps both lists by reference, so update resumes from the stored cursor when called again.
     */
    public void init(List<PointF> reducedPointsArg, List<Byte>segmentAttrArg)
    {
        reducedPoints = reducedPointsArg;
        segmentAttr = segmentAttrArg;
        bezierPoints.clear();
        cursor = 0;
        isRestart = true;
    }
    

    void addPoint(PointF p)
    {
        bezierPoints.add(p);
    }
    void addPoint(float x, float y) 
    { 
        addPoint(new PointF(x, y));
    }
    /**
     * A quadratic whose control point is the midpoint of its ends traces the straight line from
     * point i to point i+1.
     */
    void cp2(int i) 
    {
        PointF pi0 = reducedPoints.get(i);
        PointF pi1 = reducedPoints.get(i+1);
        addPoint((pi0.x+pi1.x)/2, (pi0.y+pi1.y)/2);
        addPoint(pi1);
    }
    // Segment attributes are packed as 2 bits per segment, 4 segments per byte.
    int getSegmentAttr(int id)
    {
        // Missing attributes, and ids past the end of the list, read as 2. For example, id 5 reads
        // byte 1, bits 2 and 3; the mask drops any sign bits that shifting a negative Byte brings
        // in.
        if (segmentAttr == null) return 2;
        int arrayIdx = id / 4;
        int bitOffset = (id % 4) * 2;
        if(arrayIdx >= segmentAttr.size()) return 2;
        else return (segmentAttr.get(arrayIdx) >> bitOffset) & 0x03;
    }
    /**
     * Attribute 0 marks a segment drawn straight.
     */
    boolean isLinear(int i) { return getSegmentAttr(i) == 0; }
    /**
     * Signed turn at qp, in degrees from -180 to 180: acos of the normalised dot product gives the
     * size, and asin of the cross product only supplies the sign.
     */
    double angle(PointF pp, PointF qp, PointF rp)
    {
        double x1 = qp.x - pp.x;
        double y1 = qp.y - pp.y;
        double x2 = rp.x - qp.x;
        double y2 = rp.y - qp.y;
        double l1 = Math.sqrt(x1 * x1 + y1 * y1);
        double l2 = Math.sqrt(x2 * x2 + y2 * y2);
        double rad = Math.asin((x1 * y2 - x2 * y1) / (l1 * l2));
        double ang = Math.acos((x1 * x2 + y1 * y2) / (l1 * l2)) * 180 / Math.PI;
        return (rad < 0 ? ang * -1 : ang);
    }

    
    /**
     * Curve priority applies only when at least one earlier segment exists and segment i-1 is not
     * linear. A NaN angle fails both bounds and counts as sharp; 80 degrees is sharp against 75
     * but not against 180.
     */
    boolean isSharpTurn(double ang, int i, boolean withCurvePriority)
    {
        double adjustedTheta = theta;
        if(i >= 2 && !isLinear(i-1) && withCurvePriority)
        {
            adjustedTheta = theta * curvePriority;               
            if(adjustedTheta > 180) adjustedTheta = 180;
        }
        if(-adjustedTheta <= ang && ang <= adjustedTheta) return false;
        else return true;
    }
    boolean isSharpTurn(double ang, int i)
    {
        return isSharpTurn(ang, i, true);
    }
    double dist(double sx, double sy){ return Math.sqrt(sx*sx + sy*sy); }
    /**
     * Control point for a segment from pp to qp that meets the tangent at qp. It lies on that
     * tangent and on the perpendicular bisector of pp and qp. For example, pp (0,0), qp (2,0), rp
     * (2,2) give ppqrVec (-4,4), gradient -1, denominator 2 and the result (1,-1).
     */
    PointF cpReflect3(PointF pp, PointF qp, PointF rp)
    {
        double ppqLength = dist(qp.x-pp.x, qp.y-pp.y);
        double qprLength = dist(rp.x-qp.x, rp.y-qp.y);
        double ppqVecX = qp.x - pp.x;
        double ppqVecY = qp.y - pp.y;
        double qprVecX = rp.x - qp.x;
        double qprVecY = rp.y - qp.y;
        // |pq| times the qr direction minus |qr| times the pq direction is perpendicular to the
        // sum of the two unit directions, so it is the normal of the tangent at qp.
        double ppqrVecX = ppqLength * qprVecX - qprLength * ppqVecX;
        double ppqrVecY = ppqLength * qprVecY - qprLength * ppqVecY;
        // Collinear points, or a tangent parallel to pp–qp, leave the midpoint, which gives a
        // straight segment.
        double resultX = (pp.x + qp.x) / 2;
        double resultY = (pp.y + qp.y) / 2;
        if(!isNearlyZero(ppqrVecY))
        {
            double gradient = ppqrVecX / ppqrVecY;
            double denominator = ppqVecX - gradient * ppqVecY;
            if(!isNearlyZero(denominator))
            {
                // Substitutes the tangent line through qp into (R - mid)·pq = 0 and solves for x.
                resultX = (-ppqVecY * (qp.y + gradient * qp.x - resultY) + ppqVecX * resultX) 
                              / denominator;
                resultY = qp.y - gradient * (resultX - qp.x);
            }
        }
        else if(!isNearlyZero(ppqrVecX))
        {
            // Same solve with x and y swapped, for a normal with almost no y part.
            double gradient = ppqrVecY / ppqrVecX;
            double denominator = ppqVecY - gradient * ppqVecX;
            if(!isNearlyZero(denominator))
            {
                resultY = (-ppqVecX * (qp.x + gradient * qp.y - resultX) + ppqVecY * resultY) 
                              / denominator;
                resultX = qp.x - gradient * (resultY - qp.y);
            }
        }
        return new PointF((float)resultX, (float)resultY);
    }
    /**
     * Perpendicular distance from rp to the infinite line through pp and qp; for example, (1,-1)
     * lies 1 from the line through (0,0) and (2,0).
     */
    double distToLine(PointF pp, PointF qp, PointF rp)
    {
        double A = qp.y - pp.y;
        double C = qp.x - pp.x;
        double B = -1.0 * C;
        double D = pp.y * C - pp.x * A;
        double distance = (A * rp.x + B * rp.y + D) / dist(A, B);                       
        if(distance < 0) distance *= -1.0;
        return distance;
    }
    double leaveFactorOf(int i)
    {
        double lf;
        // Attribute 2, also the default, loosens the limit by eccentricity.
        if(getSegmentAttr(i) == 0x02) lf = leaveFactor * eccentricity;
        else lf = leaveFactor;
        return lf;
    }
    /**
     * Appends the segment from point i to point i+1, shaped only by the tangent at i+1, which rp
     * helps set.
     */
    void cp3(int i)
    {
        PointF pp = reducedPoints.get(i);
        PointF qp = reducedPoints.get(i+1);
        PointF rp = reducedPoints.get(i+2);

        if(isLinear(i))
        {
            addPoint((pp.x+qp.x)/2, (pp.y+qp.y)/2);
            addPoint(qp);                
        }else if(isSharpTurn(angle(pp, qp, rp),i))
        {
            cp2(i);
        }else {
            PointF s = cpReflect3(pp, qp, rp);
            double distance = distToLine(pp,qp,s);
            // A control point beyond the limit, for example 5 against 3.8, gives a straight
            // segment instead of an overshooting bulge.
            if(distance > deltaOfInputTime/scaleOfInputTime*leaveFactorOf(i)) 
                cp2(i);
            else{
                addPoint(s); 
                addPoint(qp);
            }
        }
    }
    /**
     * Appends the segment from point i+1 to point i+2 with its tangent matched at i+1; it closes
     * the curve and handles a sharp corner at i+2.
     */
    void cp3e(int i) 
    {
        PointF pp = reducedPoints.get(i);
        PointF qp = reducedPoints.get(i+1);
        PointF rp = reducedPoints.get(i+2);
        if(isSharpTurn(angle(pp, qp, rp),i)) 
        {
            cp2(i+1);
        }else {
            // Swapping the ends puts the control point on the bisector of qp and rp and on the
            // tangent at qp.
            PointF r = cpReflect3(rp, qp, pp);
            double distance = distToLine(qp,rp,r);
            if(distance > deltaOfInputTime/scaleOfInputTime*leaveFactorOf(i+1)) 
                cp2(i+1);
            else{
                addPoint(r); 
                addPoint(rp);
            }
        }
    }
    /**
     * Intersects the tangent at qp with the tangent at rp. The denominator is the cross product of
     * their normals, so parallel tangents keep the midpoint of qp and rp.
     */
    PointF cpReflect4(PointF pp, PointF qp, PointF rp, PointF sp)
    {
        double ppqLength = dist(qp.x-pp.x, qp.y-pp.y);
        double qprLength = dist(rp.x-qp.x, rp.y-qp.y);
        double rpsLength = dist(sp.x-rp.x, sp.y-rp.y);
        double ppqVecX = qp.x - pp.x;
        double ppqVecY = qp.y - pp.y;
        double qprVecX = rp.x - qp.x;
        double qprVecY = rp.y - qp.y;
        double rpsVecX = sp.x - rp.x;
        double rpsVecY = sp.y - rp.y;
        double ppqrVecX = ppqLength * qprVecX - qprLength * ppqVecX;
        double ppqrVecY = ppqLength * qprVecY - qprLength * ppqVecY;
        double qprsVecX = qprLength * rpsVecX - rpsLength * qprVecX;
        double qprsVecY = qprLength * rpsVecY - rpsLength * qprVecY;
        double denominator = qprsVecX * ppqrVecY - qprsVecY * ppqrVecX;
        double resultX = (qp.x + rp.x) / 2;
        double resultY = (qp.y + rp.y) / 2;
        if(!isNearlyZero(denominator))
        {
            if(!isNearlyZero(ppqrVecY))
            {
                resultX = (qprsVecX * ppqrVecY * rp.x - qprsVecY * ppqrVecY * (qp.y - rp.y) -  qprsVecY * ppqrVecX * qp.x) 
                            / denominator;
                resultY = qp.y - (resultX - qp.x) * ppqrVecX / ppqrVecY;
            }
            else if (!isNearlyZero(ppqrVecX))
            {
                resultY = -(qprsVecY * ppqrVecX * rp.y - ppqrVecX * qprsVecX * (qp.x - rp.x) -  qprsVecX * ppqrVecY * qp.y) 
                            / denominator;
                resultX = qp.x - ppqrVecY * (resultY - qp.y) / ppqrVecX;
            }
        }
        return new PointF((float)resultX, (float)resultY);
    }
    /**
     * Appends the segment from point i+1 to point i+2 using both neighbours, and returns how far
     * step should move the cursor.
     */
    int cp4(int i)
    {
        PointF pp = reducedPoints.get(i);
        PointF qp = reducedPoints.get(i+1);
        PointF rp = reducedPoints.get(i+2);
        PointF sp = reducedPoints.get(i+3);
        
        if(isLinear(i+1))
        {
            addPoint((qp.x+rp.x)/2, (qp.y+rp.y)/2);
            addPoint(rp);
            return DRAW_TO_P2;
        }
        double angleGoing_P = angle(pp,qp,rp);
        double angleGoing_Q = angle(qp,rp,sp);
        // A positive product means both turns bend the same way. A negative product is an
        // inflection, and zero takes the same-direction path without curve priority.
        double angleMultiply = angleGoing_P * angleGoing_Q;
        boolean withCurvePriority = false;
        if(angleMultiply > 0) withCurvePriority = true;
        if(isSharpTurn(angleGoing_P,i,withCurvePriority))
        {
            if (angleMultiply < 0 && isSharpTurn(angleGoing_Q,i+1,withCurvePriority)) {
                addPoint((qp.x+rp.x)/2, (qp.y+rp.y)/2);
                addPoint(rp);
                return DRAW_TO_P2;
            }else if(!(-80 <= angleGoing_P && angleGoing_P <= 80) && i==reducedPoints.size()-4)
            {
                // Only in the final window with a turn beyond 80 degrees: if rs is under qr/8, the
                // curve runs straight to the point r3, 75% along qr, then curves through rp to sp.
                double qrLength = dist(qp.x-rp.x, qp.y-rp.y);
                double rsLength = dist(rp.x-sp.x, rp.y-sp.y);
                if(rsLength < qrLength / noiseAcceptor)
                {
                    PointF r3 = new PointF((float)(qp.x + (rp.x-qp.x)*0.75), (float)(qp.y + (rp.y-qp.y)*0.75));
                    addPoint((qp.x+r3.x)/2, (qp.y+r3.y)/2);
                    addPoint(r3);
                    addPoint(rp);
                    addPoint(sp);
                    return DRAW_TO_P3;
                }
            }
            // The corner at qp is sharp, so only the tangent at rp shapes this segment.
            cp3(i+1);
            return DRAW_TO_P2;
        }else if(isSharpTurn(angleGoing_Q,i+1,withCurvePriority))
		{
            cp3e(i);
            return DRAW_TO_P2;
        }else{
            PointF rRef = new PointF((qp.x+rp.x)/2, (qp.y+rp.y)/2);                            
            if(angleMultiply < 0)
            {
                if(angleGoing_Q > 90 || angleGoing_Q < -90)
                {
                    // An inflection with a turn over 90 degrees at rp ends the chain at rp and
                    // restarts the fit from there.
                    cp3e(i);
                    return RESTART_FROM_P2;
                }else{
                    // Drops the control and end point of the segment that ended at qp, then
                    // redraws it so that qp and rp become control points around the midpoint rRef,
                    // reaching sp.
                    bezierPoints.remove(bezierPoints.size()-1);
                    bezierPoints.remove(bezierPoints.size()-1);
                    addPoint(qp);
                    addPoint(rRef);
                    addPoint(rp);
                    addPoint(sp);
                    return DRAW_TO_P3;
                }
            }else{
                PointF r = cpReflect4(pp, qp, rp, sp);
                double distance = distToLine(qp,rp,r);
                // The fit along both tangents is used only if its control point stays within this
                // limit of the chord.
                double ddL = deltaOfInputTime / scaleOfInputTime * leaveFactorOf(i+1);
                if(distance > ddL){
                    PointF prRef = cpReflect3(rp, qp, pp);        
                    double d_p_r = distToLine(qp,rp,prRef);
                    PointF rsRef = cpReflect3(qp, rp, sp);        
                    double d_r_s = distToLine(qp,rp,rsRef);
                    // When both one-sided fits fail, the segment stays straight. A distance
                    // exactly equal to ddL falls to the final else, which picks rsRef.
                    if(d_p_r > ddL && d_r_s > ddL)
                    {
                        // rRef stays at the midpoint of qp and rp
                    }else if(d_p_r < ddL && d_r_s < ddL)
                    {
                        // When both fit, the control point comes from the side with the longer
                        // neighbouring segment.
                        if(dist(pp.x-qp.x,pp.y-qp.y) < dist(rp.x-sp.x,rp.y-sp.y))
                            rRef = rsRef;
                        else rRef = prRef;
                    }else if(d_p_r < ddL)
                    {
                        rRef = prRef;
                    }else{
                        rRef = rsRef;
                    }
                    addPoint(rRef);
                }else{
                    addPoint(r);
                }
                addPoint(rp);
            }
        }
        return DRAW_TO_P2;
    }
    
    /**
     * Returns false once too few points remain past the cursor, which ends update's loop.
     */
    boolean step()
    {
        int numPoints = reducedPoints.size();
        int result = 0;
        if(isRestart)
        {
            if(cursor + 3 <= numPoints){
                cp3(cursor);
                isRestart = false;
                return true;
            }
        }else{      
            if(cursor + 4 <= numPoints){
                result = cp4(cursor);
                if (result == DRAW_TO_P2) {
                    cursor += 1;
                }else if (result == DRAW_TO_P3) {
                    cursor += 2;
                }else{
                    cursor += 2;
                    isRestart = true;
                }
                return true;
            }
        }
        return false;
    }
    /**
     * Seeds bezierPoints with the first input point and runs step until it stops. With five points
     * and isLast set: cp3(0), cp4(0), cp4(1), then cp3e(2) finishes at point 4.
     */
    public void update(boolean isLast)
    {
        if(bezierPoints.size() == 0){
            if(reducedPoints.size() == 0) return;
            bezierPoints.add(reducedPoints.get(0));
        }
        while(step());
        if(isLast) {
            int numPoints = reducedPoints.size(); 
            // After a restart only one segment remains and it is drawn straight; otherwise the
            // last segment is fitted by cp3e.
            if (cursor + 2 == numPoints && isRestart){
                cp2(cursor);
            }else if (cursor + 3 == numPoints){
                cp3e(cursor);
            }
        } 
    }
    public void solve()
    {
        update(true);
    }
    
    
    /**
     * De Casteljau evaluation of the quadratic at t.
     */
    PointF bezier(PointF p0, PointF p1, PointF p2, float t)
    {
        float p01x = p0.x + (p1.x - p0.x) * t; float p01y = p0.y + (p1.y - p0.y) * t;
        float p12x = p1.x + (p2.x - p1.x) * t, p12y = p1.y + (p2.y - p1.y) * t;
        return new PointF(p01x + (p12x - p01x)*t, p01y + (p12y - p01y)*t);
    }

    public List<PointF> getRestoredPoints(double resolution)
    {
        List<PointF> resultPoints = new ArrayList<PointF>();
        PointF p = bezierPoints.get(0);
        resultPoints.add(p);
        for(int i = 1; i < bezierPoints.size(); i+=2)
        {
            PointF c = bezierPoints.get(i);
            PointF n = bezierPoints.get(i+1);
            PointF m = bezier(p, c, n, 0.5f);
            // The two chords through the curve midpoint approximate its length. For example, 10 /
            // 3 truncates to 3, plus 1 gives 4 parts, sampled at 0.25, 0.5 and 0.75 before n.
            int sampleNum = (int)((dist(p.x - m.x, p.y - m.y) + dist(m.x - n.x, m.y - n.y)) / resolution)+1;
            for(int j = 1; j < sampleNum; j++){
                float ratio = (float)j / (float)sampleNum;
                resultPoints.add(bezier(p, c, n, ratio));
            }
            resultPoints.add(n);
            p = n;
        }
        return resultPoints;
    }

    /**
     * Bisection over t that keeps whichever half has the nearer end, halving until its two end
     * points are within 0.5 units.
     */
    PointF searchNearestOnBezier(PointF pe, PointF pcs, PointF pc, PointF pce)
    {
        float lo = 0f, hi = 1f;
        PointF ps = bezier(pcs, pc, pce, lo); 
        PointF pl = bezier(pcs, pc, pce, hi);
        double dl = dist(pe.x - ps.x, pe.y - ps.y); 
        double dh = dist(pe.x - pl.x, pe.y - pl.y);
        double divRatio = 0.5;
        while(dist(ps.x - pl.x, ps.y - pl.y) > divRatio )
        {
            float med = (lo + hi) / 2;
            // On equal distances the upper end moves inward.
            if(dl > dh){
                lo = med; 
                ps = bezier(pcs, pc, pce, lo); 
                dl = dist(pe.x - ps.x, pe.y - ps.y);
            }else{
                hi = med; 
                pl = bezier(pcs, pc, pce, hi); 
                dh = dist(pe.x - pl.x, pe.y - pl.y);
            }
        }
        return bezier(pcs, pc, pce, (lo + hi)/2);
    }

    /**
     * Checks every segment and keeps the first closest point; with no segments it returns a zero
     * PointF.
     */
    public PointF searchNearest(PointF pe)
    {
        PointF pcs = bezierPoints.get(0);
        PointF mp = new PointF();
        double minDist = -1;
        for(int i = 1; i < bezierPoints.size(); i+=2)
        {
            PointF pc = bezierPoints.get(i);
            PointF pce= bezierPoints.get(i+1);
            PointF p = searchNearestOnBezier(pe,pcs,pc,pce);
            double d = dist(pe.x - p.x, pe.y - p.y);
            if(minDist == -1 || minDist > d){ mp = p; minDist = d; }
            pcs = pce;
        }
        return mp;
    }
    
    
    /**
     * Absolute tolerance of 1e-7, applied to raw coordinate products.
     */
    boolean isNearlyZero(double a){return -0.0000001 < a && a < 0.0000001;}
}
