/*
 * Builds a closed Android Path that outlines a variable-width fountain-pen stroke from
 * bezierPoints, a list of end points (even indices) and quadratic control points (odd indices),
 * plus the per-stroke attributes in penAttrArray. Cached angles and cumulative distances per end
 * point feed widthOnBezier0, which turns point density, head and tail tapering and a per-length
 * change limit into a half width. Both sides of the stroke are then offset along the normal and
 * joined with semicircular caps. createPath(st, en, flag) works on the caller's points while
 * drawing. createPath() first builds adjusted copies, swaps them in, resets the caches and puts
 * the originals back afterward.
 */
package com.zenvitec.ci;

import android.graphics.Path;
import android.graphics.PointF;
import android.graphics.RectF;

import java.util.ArrayList;
import java.util.List;

//! 万年筆.
public class FountainFactory
{
    //@name External Parameters.
    public List <PointF> bezierPoints;                 //!< Cropping bezier points.
    /**
     * Reduce factor k, at index 4+k, belongs to segment k, which runs from point 2k to point 2k+2;
     * the neighbour distances in widthOnBezier0 are divided by it.
     */
    public List <Number> penAttrArray;                 //!< Cropping attribute array.  0:headStart, 1:headEnd, 2:head offset, 3:tail offset, 4-:reduce factors.

    /**
     * At h equal to highDensityFatness the returned half width is penWidth/2, so 7.0 gives 3.5.
     */
    public double penWidth = 7.0;                      //!< Pen width.
    public double scaleOfInputTime = 1.0;              //!< Scale of time delta.
    public double deltaOfInputTime = 0.95;             //!< Adjustment rate of delta.  0.0:ignore time delta, 1.0:fully use time delta.

    /**
     * The coupling distances are doubled and divided by scaleOfInputTime before use; with the
     * defaults scd=10 and wcd=40, and a neighbour distance of 25 gives h = 3 - 15/30*2 = 2.
     */
    public double highDensityFatness = 3.0;            //!< How many times we make fat on high density.  = high-density-fat (hdf)
    public double strongCouplingDistance = 5.0;        //!< The density where we get the maximum fatness.  = strong-coupling-distance (scd)
    public double weakCouplingDistance = 20.0;         //!< The density where we get fatness back to onemax.  = weak-coupling-distance (wcd)

    /**
     * mu with muDelta and muRate applies when the headStart flag is 1, and mu0 with its pair
     * otherwise: the multiplier at the head, falling linearly to 1 at the end of the range.
     */
    public double mu = 1.5;                            //!< Max delta on adding width on head start.  = line-width-effect-top-head (lweth)
    public double mu0 = 1.0;                           //!< Max delta on tucking width on head end.  = line-width-effect-bottom-head (lwebh)
    public double nu = 0.9;                            //!< Max delta on tucking width on tail start.  = line-width-effect-top-tail (lwett)
    public double nu0 = 0.9;                           //!< Max delta on adding width on tail end.  = line-width-effect-bottom-tail (lwebt)
    /**
     * The tail multiplier depends on the headStart and headEnd flags: (1,1) omega, (1,0) nu, (0,1)
     * omega0, (0,0) nu0, each with its own Rate and Delta.
     */
    public double omega = 1.5;                         //!< .  = line-width-effect-top-side (lwets)
    public double omega0 = 1.3;                        //!< .  = line-width-effect-bottom-side (lweb-s)
    public double omega0Delta = 35.0;                  //!<  Max Delta on adding width on bottomside      = line-width-effect-bottom-side-range-delta (lwebsrd)
    public double omegaDelta = 35.0;                   //!<  Max Delta on adding width on topside         = line-width-effect-top-side-range-delta (lwetsrd)
    public double nu0Delta = 35.0;                     //!<  Max Delta on adding width on bottomtail      = line-width-effect-bottom-tail-range-delta (lwebtrd)
    public double nuDelta = 35.0;                      //!<  Max Delta on tucking width on tailshoulder   = line-width-effect-top-tail-range-delta (lwetsrd)
    public double mu0Delta = 35.0;                     //!<  Max Delta on tucking width on headshoudler   = line-width-effect-bottom-head-range-delta (lwebhrd)
    /**
     * A finished stroke's range is min(totalLength*rate, delta/scaleOfInputTime); while drawing
     * the delta alone is used, capped by drawingMaxDelta.
     */
    public double muDelta = 35.0;                      //!<  Max Delta on adding width on headtail        = line-width-effect-top-head-range-delta (lwethrd)
    public double omega0Rate = 0.2;                    //!<  Factor of range-delta on adding width on bottomside    = line-width-effect-bottom-side-range-rate (lwebsrr)
    public double omegaRate = 0.2;                     //!<  Factor of range-delta on adding width on topside       = line-width-effect-top-side-range-rate (lwetsrr)
    public double nu0Rate = 0.2;                       //!<  Factor of range-delta on adding width on bottomtail    = line-width-effect-bottom-tail-range-rate (lwebtrr)
    public double nuRate = 0.2;                        //!<  Factor of range-delta on tucking width on tailshoulder = line-width-effect-top-tail-range-rate (lwetsrr)
    public double mu0Rate = 0.2;                       //!<  Factor of range-delta on tucking width on headshoudler = line-width-effect-bottom-head-range-rate (lwebhrr)
    public double muRate = 0.2;                        //!<  Factor of range-delta on adding width on headtail     = line-width-effect-top-head-range-rate (lwethrr)

    /**
     * Multiplies the first point's width to form the head trimming radius; read only when
     * headAdjustment is true.
     */
    public double headNoiseFilterRate = 1.5;           //!< .  = head-noise-filter (hnf)
    public double tailNoiseFilterRate = 1.0;           //!< .  = tail-noise-filter (tnf)
    public boolean headAdjustment = false;

    public double drawingMaxDelta = 50.0;
    /**
     * Above this, the extra width is added without the h scaling: penWidth 45 and h=1 give 35/3 +
     * 10/3 = 15, halved to 7.5.
     */
    public double widthLimit = 35.0;
    /**
     * Largest change of width per unit of cumulative distance between neighbouring end points.
     */
    public double widthDisplacementLimit = 0.1;        //!< .  = Limit rate of changing width delta-w (dw)

    public boolean shortStrokeAdjustment = true;

    /**
     * One angle in radians per end point, at index i/2.
     */
    List  <Double>  angles = new ArrayList<>();
    /**
     * Cumulative chord length up to each end point; only appended, so it stays valid while points
     * are appended.
     */
    List  <Double>  distances = new ArrayList<>();
    /**
     * Cached half widths per end point, filled strictly in order by widthOnBezier.
     */
    List  <Float>  widths = new ArrayList<>();
    boolean isDrawing;
    List <PointF> newBezierPoints;
    List <Number> newPenAttrArray;

    /**
     * Last end-point index whose angle has been computed; updateAnglesFromBezier restarts two
     * points before it.
     */
    int solvedAngle;  //Solved index of bezierPoint.

    //! Reset.  Needs because bezierPoints will modifies at the end of input.
    public void reset()
    {
        // angles is not cleared because updateAnglesFromBezier overwrites every entry from index 0
        // once solvedAngle is 0.
        solvedAngle = 0;
        distances.clear();
        widths.clear();
    }

    /** bezier curve の derivative */
    PointF dBezier( PointF P0, PointF P1, PointF P2, float t) {
        // Expanded form of 2(1-t)(P1-P0) + 2t(P2-P1); at t=0 it gives 2(P1-P0).
        return new PointF(  ( ( P0.x - 2*P1.x + P2.x ) * 2*t + ( P1.x - P0.x ) * 2 ),
                            ( ( P0.y - 2*P1.y + P2.y ) * 2*t + ( P1.y - P0.y ) * 2 ) );
    }

    //! 角度を返す.
    double angle(PointF p0, PointF p1)
    {
        return Math.atan2((p1.y-p0.y), (p1.x-p0.x));
    }

    //! 制御点からカーブの角度をもとめる. rad.
    double angleFromBezier(int i)
    {
        // The two ends use the chord to their single neighbouring end point; an interior point
        // takes the incoming chord angle plus half of the CI.angle value, converted as degrees to
        // radians.
        if (i == 0) {
            return angle(bezierPoints.get(i), bezierPoints.get(i+2));
        } else if (i == bezierPoints.size()-1) {
            return angle(bezierPoints.get(i-2), bezierPoints.get(i));
        } else {
            double diffA = angle(bezierPoints.get(i-2), bezierPoints.get(i));
            double adjustment = CI.angle(bezierPoints.get(i-2), bezierPoints.get(i), bezierPoints.get(i+2));
            if (!Double.isNaN(adjustment)) {
                return diffA + adjustment * 2.0 * Math.PI / 360.0 / 2.0;
            } else {
                return diffA;
            }
        }
    }

    //! Update angles if needed.
    void updateAnglesFromBezier()
    {
        // c is the number of end points: a size of 7 gives 4 angles, stored at indices 0..3.
        int end = bezierPoints.size();
        int c = (end+1)/2;
        while (angles.size() < c) angles.add(null);
        // Recomputing from two points back refreshes the previous last point, which was computed
        // as an end and is now interior once more points arrive.
        int start = solvedAngle - 2;
        if (start < 0) start = 0;
        for (int i = start; i <= end; i += 2) {
            angles.set(i/2, angleFromBezier(i));
        }
        solvedAngle = end - 1;
    }

    void updateDistancesFromBezier()
    {
        // Entry k adds the straight distance from point 2k-2 to 2k; for example ends at (0,0),
        // (3,4), (3,10) give distances 0, 5, 11.
        int count = (bezierPoints.size()+1)/2;
        while (distances.size() < count) {
            double newDistance = 0.0;
            if (distances.size() == 0) {
                newDistance = 0.0;
            } else {
                int end = distances.size();
                newDistance = distances.get(end-1) + CI.dist(bezierPoints.get(end*2-2), bezierPoints.get(end*2));
            }
            distances.add(newDistance);
        }
    }

    double reduceFactor(int i)
    {
        return penAttrArray.get(i + 4).doubleValue();
    }

    // Indexからその点までの距離を返す.
    double distance(int i)
    {
        // Indices beyond the cache are clamped to the last entry, so an end point not yet cached
        // reads the total length.
        int d2;
        if ((i / 2) >= distances.size())
            d2 = distances.size() - 1;
        else
            d2 = i / 2;
        return distances.get(d2);
    }

    //! Width on the bezier point.
    //境界の上下で不等号の向きが逆転し、widthが急激に変化してしまうので
    //2点の距離の小さい方でなく、平均距離をとることにした.
    float widthOnBezier0(int i)
    {
        // -1 marks a missing neighbour; with no neighbour at all dist stays negative and h becomes
        // hdf.
        double dist = -1.0;
        double dist2 = -1.0;

        PointF bp = bezierPoints.get(i);
        if (i >= 1) {
            dist = CI.dist(bp, bezierPoints.get(i-2)) / reduceFactor((i-2)/2);
        }
        if (i < bezierPoints.size()-1) {
            dist2 = CI.dist(bp, bezierPoints.get(i+2)) / reduceFactor(i/2);
        }
        // Only one available neighbour is used on its own; both are averaged otherwise.
        if (dist > 0.0 && dist2 >= 0.0) {
            dist = (dist + dist2) / 2;
        } else if (dist > 0.0) {
        } else {
            dist = dist2;
        }

        double h = 0.0;                             //current high density fatness
        double scd = strongCouplingDistance * 2 / scaleOfInputTime;         //strong coupling length
        double wcd = weakCouplingDistance * 2 / scaleOfInputTime;           //weak coupling length
        double hdf = highDensityFatness;                                           //high density fatness
        double mu, omega;

        if (dist < scd) {
            h = hdf;
        } else if (dist >= wcd) {
            h = 1;
        } else {
            h = hdf - (dist-scd)/(wcd-scd) * (hdf-1);
        }

        // A flag counts as set only when its byte value is exactly 1.
        int headStart = penAttrArray.get(0).byteValue() == 1 ? 1 : 0;
        int headEnd = penAttrArray.get(1).byteValue() == 1 ? 1 : 0;
        double length = distances.get(distances.size() - 1);

        // length first holds the head range; the total length read above is only the base for the
        // rate.
        if (headStart != 0) {
            mu = this.mu;
            if (isDrawing) {
                length = this.muDelta / this.scaleOfInputTime;
            } else {
                length = length*muRate;
                if (length > this.muDelta / this.scaleOfInputTime) length = this.muDelta/ this.scaleOfInputTime;
            }
        } else {
            mu = this.mu0;
            if (isDrawing) {
                length = this.mu0Delta/ this.scaleOfInputTime;
            } else {
                length = length*mu0Rate;
                if (length > this.mu0Delta / this.scaleOfInputTime) {
                    length = this.mu0Delta / this.scaleOfInputTime;
                }
            }
        }

        if (isDrawing) {
            if (length > this.drawingMaxDelta / this.scaleOfInputTime) {
                length = this.drawingMaxDelta / this.scaleOfInputTime;
            }
        }

        double len = length;
        // The head offset shifts the distance from the start; with mu=1.5, len=10 and d=4 the
        // factor is 1.5 - 0.5/10*4 = 1.3, and it reaches 1 at d=len.
        double d = distance(i) + penAttrArray.get(2).floatValue();
        if (d < len) {
            h *= mu - (mu-1)/len*d;
        }

        // The tail taper is applied only to a finished stroke, since a stroke being drawn has no
        // known end; d here is the distance left to the end plus the tail offset.
        if (!isDrawing) {
            length = distances.get(distances.size() - 1);
            if (headStart != 0) {
                if (headEnd != 0) {
                    omega = this.omega;
                    length = length*omegaRate;
                    if (length > this.omegaDelta/this.scaleOfInputTime) length = this.omegaDelta/this.scaleOfInputTime;
                } else {
                    omega = nu;
                    length = length*nuRate;
                    if (length > nuDelta/this.scaleOfInputTime) length = nuDelta/this.scaleOfInputTime;
                }
            } else {
                if (headEnd != 0) {
                    omega = omega0;
                    length = length*omega0Rate;
                    if (length > this.omega0Delta/this.scaleOfInputTime) length = this.omega0Delta/this.scaleOfInputTime;
                } else {
                    omega = nu0;
                    length = length*nu0Rate;
                    if (length > this.nu0Delta/this.scaleOfInputTime) length = this.nu0Delta/this.scaleOfInputTime;
                }
            }

            len = length;
            d = distances.get(distances.size() - 1) - distance(i) + penAttrArray.get(3).floatValue();

            if (d < len) {
                h *= omega - (omega-1)/len*d;
            }
        }

        double newWidth;
        // Widths below widthLimit scale fully with h; beyond it only widthLimit is scaled.
        if (penWidth < widthLimit) {
            newWidth = h*penWidth/highDensityFatness;
        } else {
            newWidth = h*widthLimit/highDensityFatness + (penWidth-widthLimit)/highDensityFatness;
        }
        return (float)newWidth / 2.0f;
    }

    // 対応したWidth
    float widthOnBezier(int i)
    {
        // While drawing, the last end point reuses the last cached width without caching its own,
        // since that point can still move.
        int index = i/2;
        int maxIndex = bezierPoints.size()/2;   // 最後の点(1点しかない)
        if (isDrawing && index >= maxIndex) {
            if (widths.size() != 0) {
                // 書いてるときはいくら時間をかけても n:1 関係のある幅にする.
                return widths.get(widths.size()-1);
            } else {
                return widthOnBezier0(i);
            }
        }

        // Widths are computed for every missing index in order because each one is clamped against
        // its predecessor: previous 3.5, dt 10 and limit 0.1 allow at most 4.5.
        while (index >= widths.size()) {
            int j = widths.size();
            double newWidth = widthOnBezier0(j*2);
            if (j != 0) {
                // Limit the width change per unit length.
                double dt = distances.get(j) - distances.get(j - 1);
                double dw = (newWidth - widths.get(j-1)) / dt;
                if (dw > widthDisplacementLimit) {
                    newWidth = widths.get(j-1) + dt*widthDisplacementLimit;
                } else if (dw < -widthDisplacementLimit) {
                    newWidth = widths.get(j-1) - dt*widthDisplacementLimit;
                }
            }
            widths.add((float)newWidth);
        }
        return widths.get(index);
    }

    // ベクトル (x,y)
    PointF vector(int i)
    {
        // Unit direction vector of the angle at end-point index i.
        double angle = angles.get(i);
        return (new PointF((float) Math.cos(angle), (float)Math.sin(angle)));
    }

    // Inserts interpolated points so that the list alternates end points and control points.
    List <PointF> quickInterpolate(List <PointF> aArray)
    {
        // For n of 2 or more the result has an odd length that alternates end and control points:
        // n=4 with A,B,C,D gives A, B, CI.im(B,C,.5), C, D.
        List <PointF> a = new ArrayList<>();
        a.add(aArray.get(0));

        int n = aArray.size();
        if ( n == 2) {
            a.add(CI.im( aArray.get( 0 ), aArray.get( 1 ), .5f ) );
        } else if ( n == 3) {
            PointF p0 = aArray.get( 0 );
            PointF p1 = aArray.get( 1 );
            PointF p2 = aArray.get( 2 );
            a.add(CI.im( p0, p1, .4f ) );
            a.add(CI.im( p0, p1, .8f ) );
            a.add(p1);
            a.add(CI.im( p1, p2, .2f ) );
            a.add(CI.im( p1, p2, .6f ) );
        } else {
            for( int j = 1; j <= n - 3; j++ ) {
                a.add(aArray.get(j));
                a.add(CI.im( aArray.get( j ), aArray.get( j+1 ), .5f ) );
            }
            a.add(aArray.get(aArray.size()-2));
        }
        a.add(aArray.get(aArray.size()-1));
        return a;
    }

    //! Angle difference between angle indices (angle of j minus angle of i).  RETURN:degree.
    double dAngle(int i, int j)
    {
        // Both angles are mapped to 0..360 degrees and the difference is wrapped into -180..180: j
        // at 10 and i at 350 give -340, then 20.
        double angle0 = angles.get(j) * 360.0 / 2.0 / Math.PI;
        double angle1 = angles.get(i) * 360.0 / 2.0 / Math.PI;
        if (angle0 < 0) angle0 += 360;
        if (angle1 < 0) angle1 += 360;
        double a = angle0 - angle1;
        if (a > 180) {
            a -= 360;
        } else if (a < -180) {
            a += 360;
        }
        return a;
    }


    //! Path created from bezierPoints.  RETURN:new closed path.  st:start index of bezierPoints array, en:end index of bezierPoints array.
    Path createPathMain(int st, int en, boolean updateEndFlag)
    {
        // Caches must be current before any width or vector lookup below.
        updateAnglesFromBezier();
        updateDistancesFromBezier();
        Path pth = new Path();

        // Only a whole, finished call can become a dot: a circle of radius w when 1.2*w exceeds
        // the total length.
        if (st == 0 && en == bezierPoints.size()-1 && !updateEndFlag) {
            //stroke shorter than its width: draw a dot.
            float w = widthOnBezier(st);
            if (w * 1.2 > distances.get(distances.size() - 1)) {
                PointF p = bezierPoints.get(0);
                pth.addArc(new RectF(p.x - w, p.y - w,p.x + w, p.y + w), 0, 360);
                return pth;
            }
        }

        // An update of a stroke still in progress drops the last quadratic piece, and the first
        // one unless st is 0, from each side and skips the caps there.
        int headOmit = 0;
        int tailOmit = 0;
        if (updateEndFlag) {
            headOmit = (st != 0) ? 2 : 0;
            tailOmit = 2;
        }

        //Left.  --
        List <PointF> points = new ArrayList<>();
        PointF start, end, rightStart, rightEnd;
        double d = 0;
        PointF prevPoint = null;
        // Left side: point offset by the normal (-v.y, v.x) times the half width.
        for (int j = st; j <= en; j += 2) {
            PointF p = bezierPoints.get(j);
            PointF v = vector(j/2);
            float w = widthOnBezier(j);
            if (j != st && j != en) {
                d = dAngle(j/2, j/2+1);
                // A turn sharper than 80 degrees to the left halves the width on that side.
                if (d > 80.0) {
                    w = (float)(0.5*w);
                }
            }
            PointF newPoint = new PointF((p.x-v.y*w), (p.y+v.x*w));
            // On a finished stroke, a point inside a curve of over 10 degrees is dropped when it
            // lies within innerCurveNoiseFilter*w of the last kept point.
            if (!isDrawing  && j != st && j != en && d > 10.0 && CI.dist(newPoint, prevPoint) < w*(innerCurveNoiseFilter)) {
                // Skip points too close to the previous one on the inside of a curve.
            } else {
                points.add(newPoint);
                prevPoint = newPoint;
            }
        }
        points = quickInterpolate(points);
        start = points.get(headOmit);
        end = points.get(points.size()-1-tailOmit);
        pth.moveTo(start.x, start.y);
        // Each step draws one quadratic from the control point at j-1 to the end point at j.
        for (int j = 2+headOmit; j <= points.size()-1-tailOmit; j += 2) {
            PointF p1 = points.get(j-1);
            PointF p2 = points.get(j);
            pth.quadTo(p1.x, p1.y, p2.x, p2.y);
        }

        //Right.
        points.clear();
        // The right side is walked backward so the outline continues from the end of the left
        // side.
        for (int j = en; j >= st; j -= 2) {
            PointF p = bezierPoints.get(j);
            PointF v = vector(j/2);
            float w = widthOnBezier(j);
            if (j != st && j != en) {
                d = dAngle(j/2, j/2+1);
                if (d < -80.0) {
                    w = (float)(0.5*w);
                }
            }
            // Right side: offset by (v.y, -v.x)*w, the opposite normal.
            PointF newPoint = new PointF((p.x+v.y*w), (p.y-v.x*w));
            if (!isDrawing && j != st && j != en && d < -10.0 && CI.dist(newPoint, prevPoint) < innerCurveNoiseFilter*w) {
                // Skip points too close to the previous one on the inside of a curve.
            } else {
                points.add(newPoint);
                prevPoint = newPoint;
            }
        }

        points = quickInterpolate(points);
        rightStart = points.get(tailOmit);
        rightEnd = points.get(points.size()-1-headOmit);

        if (updateEndFlag) {
            pth.lineTo(rightStart.x, rightStart.y);
        } else {
            //2点間を直線で接続.
            pth.lineTo(rightStart.x, rightStart.y);
        }

        // The omit counts swap here because this side runs from the tail to the head.
        for (int j = 2+tailOmit; j <= points.size()-1-headOmit; j += 2) {
            PointF p1 = points.get(j-1);
            PointF p2 = points.get(j);
            pth.quadTo(p1.x, p1.y, p2.x, p2.y);
        }

        // Without an omitted head, the outline is joined back to the first left point.
        if (headOmit == 0) {
            //tail --> head
            pth.lineTo(start.x, start.y);
        }

        pth.close();

        // The tail cap is a half circle centred between the left end and right start, with a
        // radius of half their distance, swept -180 degrees from the chord angle plus 180.
        if (!updateEndFlag) {
            //後端を、接続世、半ドーナツ状に閉じる
            float arcAngle = (float)(angle(end , rightStart) / Math.PI * 180);
            float arcR = (float)(CI.dist(end , rightStart) / 2);
            PointF arcP = CI.im( end , rightStart, .5f );

            pth.addArc(new RectF(arcP.x - arcR, arcP.y - arcR,arcP.x + arcR, arcP.y + arcR), arcAngle+180, -180f);
        }

        // The head cap is built the same way between the right end and the left start.
        if (headOmit == 0) {
            //先端を、接続世、半ドーナツ状に閉じる
            float arcAngle = (float)(angle(rightEnd , start) / Math.PI * 180);
            float arcR = (float)(CI.dist(rightEnd , start) / 2);
            PointF arcP = CI.im( rightEnd , start, .5f );

            pth.addArc(new RectF(arcP.x - arcR, arcP.y - arcR,arcP.x + arcR, arcP.y + arcR), arcAngle+180, -180f);
        }

        return pth;
    }

    // Pathの取得.
    public Path createPath(int st, int en, boolean updateEndFlag)
    {
        // A stroke being drawn skips fullStrokeAdjustment and works on bezierPoints directly.
        isDrawing = true;
        return createPathMain(st, en, updateEndFlag);
    }

    //! newBezierPoints を分割.
    void splitNewBezier(double dist)
    {
        // Finds the segment holding dist: distances 0, 10, 25 and dist 12 stop the loop at 2, so
        // i=1 and t = 2/15.
        int i;
        for (i = 0; i < distances.size() && !(distances.get(i) > dist); i++);
        i -= 1;
        float t = (float)((dist-distances.get(i)) / (distances.get(i+1)-distances.get(i)));
        PointF pp = newBezierPoints.get(i*2);
        PointF cp = newBezierPoints.get(i*2+1);
        PointF np = newBezierPoints.get(i*2+2);
        // Segment i is replaced by two segments around a new end point, which adds two points, and
        // its reduce factor r is split into r*t and r*(1-t).
        newBezierPoints.add(i*2+1, CI.im(pp, cp, t));
        // Point CP:
        newBezierPoints.set(i*2+2, CI.bezier(pp, cp, np, t));
        newBezierPoints.add(i*2+3, CI.im(cp, np, t));
        double r = newPenAttrArray.get(i+4).doubleValue();
        newPenAttrArray.set(i+4, r*t);                                  //reduceFactor.
        newPenAttrArray.add(i+5, r*(1-t));                              //reduceFactor.
    }

    //! newBezierPoints and newPenAttrArray is created.
    void fullStrokeAdjustment()
    {
        //Adjust for attributes RANGE-DELTA* and RANGE-RATE*

        newBezierPoints = new ArrayList<>(bezierPoints);
        // Copies so that splitting and trimming leave the caller's lists untouched.
        newPenAttrArray = new ArrayList<>(penAttrArray);

        updateAnglesFromBezier();
        updateDistancesFromBezier();

        int headStart = (penAttrArray.get(0).byteValue() == 1) ? 1 : 0;
        int headEnd = (penAttrArray.get(1).byteValue() == 1) ? 1 : 0;
        double length = distances.get(distances.size() - 1);
        boolean shortFlag = false;

        // Only a single-segment stroke, three points, is checked: it is split when its narrower
        // end is below 70% of penWidth.
        if (shortStrokeAdjustment) {
            shortFlag = false;
            if (newBezierPoints.size() == 3) {
                double pw = widthOnBezier0(0);
                double fw = widthOnBezier0(2);
                shortFlag = ((pw < fw ? pw : fw) < penWidth*0.7 );
                // Short stroke adjustment if the narrower end width is less than 70% of pen width.
            }
        }

        if (shortFlag) {
            double omg = 0.0;

            // Split off the tail range.
            if (headStart != 0) {
                if (headEnd != 0) {
                    // Each range is min(rate*length, delta); scaleOfInputTime is not applied here.
                    omg = ((this.omegaRate*length) > (omegaDelta)) ? omegaDelta : (this.omegaRate*length);
                } else {
                    omg = ((this.nuRate*length) > (nuDelta)) ? nuDelta : (this.nuRate*length);
                }
            } else {
                if (headEnd != 0) {
                    omg = ((this.omega0Rate*length) > (omega0Delta)) ? omega0Delta : (this.omega0Rate*length);
                } else {
                    omg = ((this.nu0Rate*length) > (nu0Delta)) ? nu0Delta : (this.nu0Rate*length);
                }
            }
            // The tail split runs first so that the later head split, located through the unsplit
            // distances, still indexes the unchanged front of newBezierPoints.
            if (omg != 0.0) {
                splitNewBezier(length-omg);
            }

            // Split off the head range.
            if (headStart != 0) {
                if (headEnd != 0) {
                    omg = ((this.muRate*length) > (muDelta)) ? muDelta : (this.muRate*length);
                } else {
                    omg = ((this.muRate*length) > (muDelta)) ? muDelta : (this.muRate*length);
                }
            } else {
                if (headEnd != 0) {
                    omg = ((this.mu0Rate*length) > (mu0Delta)) ? mu0Delta : (this.mu0Rate*length);
                } else {
                    omg = ((this.mu0Rate*length) > (mu0Delta)) ? mu0Delta : (this.mu0Rate*length);
                }
            }
            if (omg != 0.0) {
                splitNewBezier(omg);
            }
        }

        // Drops the first control point and the next end point while that end point lies within
        // the filter radius of the original start, merging the first two reduce factors; at least
        // three points remain.
        if (headAdjustment) {
            double noiseFilter = headNoiseFilterRate * widthOnBezier(0);
            PointF op2 = bezierPoints.get(0);
            while (newBezierPoints.size() > 3) {
                if (CI.dist(op2, newBezierPoints.get(2)) < noiseFilter) {
                    newBezierPoints.remove(1);
                    newBezierPoints.remove(1);
                    newPenAttrArray.set(4, newPenAttrArray.get(4).doubleValue() + newPenAttrArray.get(5).doubleValue());
                    newPenAttrArray.remove(5);
                } else {
                    break;
                }
            }
        }

        {
            // The same trimming from the tail end, which always runs.
            double noiseFilter = tailNoiseFilterRate * widthOnBezier(bezierPoints.size()-1);
            PointF op2 = bezierPoints.get(bezierPoints.size()-1);
            while (newBezierPoints.size() > 3) {
                if (CI.dist(op2, newBezierPoints.get(newBezierPoints.size()-3)) < noiseFilter) {
                    newBezierPoints.remove(newBezierPoints.size()-2);
                    newBezierPoints.remove(newBezierPoints.size()-2);
                    // The last two reduce factors are summed into one, keeping one factor per
                    // remaining segment.
                    newPenAttrArray.set(newPenAttrArray.size()-2, newPenAttrArray.get(newPenAttrArray.size()-1).doubleValue() + newPenAttrArray.get(newPenAttrArray.size()-2).doubleValue());
                    newPenAttrArray.remove(newPenAttrArray.size()-1);
                } else {
                    break;
                }
            }
        }
    }

    //! Path created from bezierPoints.
    public Path createPath()
    {
        // isDrawing must be false before fullStrokeAdjustment so its widths include the tail
        // taper.
        isDrawing = false;
        fullStrokeAdjustment();

        // The adjusted lists are swapped in because createPathMain reads only the fields, and
        // reset makes the caches rebuild from them.
        List <PointF> savedBezierPoints = this.bezierPoints;
        List <Number> savedPenAttrArray = this.penAttrArray;
        this.bezierPoints = this.newBezierPoints;
        this.penAttrArray = this.newPenAttrArray;
        reset();
        Path pth = createPathMain(0, this.bezierPoints.size()-1, false);
        // The caches are left describing the adjusted list after the originals are restored.
        this.bezierPoints = savedBezierPoints;
        this.penAttrArray = savedPenAttrArray;
        return pth;
    }

    /**
     * Fraction of the local half width below which an inner-curve outline point is dropped.
     */
    static final double innerCurveNoiseFilter = 0.2;
    static final double insideWidthAdjustAngle = 80.0;
    static final double insideWidthAdjustRate = 0.5;
}
