package com.zenvitec.mazec.stroke;

import android.graphics.Matrix;
import android.graphics.PointF;
import android.graphics.RectF;
import android.util.Log;

import com.zenvitec.ci.LineReducer;

import java.util.ArrayList;
import java.util.List;

/*
 * @brief [Single] Stroke struct
 */
public class HwStroke {


    /**
     * The maximum number of points in a stroke
     */
    public static final int STROKE_POINT_MAX = 10000;
    private long mStrokeOrder = -1;
    private int mGrainunarityType;
    private float mXCenterOfGravity = -1;
    private RectF mBounds;
    private ArrayList<PointF> mPoints;
    private StrokeStyle mStrokeStyle;
    private boolean mIsReduced;

    /**
     * List of segment attribute buffers after reduce lines<br>
     * Option flag
     */
    private List<Byte> mLineReduceSegmentAttr = null;

    /**
     * List of original stroke points before reducing lines
     */
    private List<StrokeTouch> mLineReduceOriginalPoints = null;

    /**
     * List of pen attribute buffers after reduce lines
     * Option flag
     */
    private List<Byte> mLineReducePenAttr = null;

    /*
     * Delta of line reducing
     * (Default 1/10000)
     */
    private float mLineReduceDelta = (float) 1 / 10000;


    /*
     * Pen information that was used at strokes
     */
    private StrokePenInfo mPenInfo;

    public HwStroke(StrokeStyle styleAttrs, int isReduced) {
        mStrokeStyle = styleAttrs;
        mGrainunarityType = 0;
        // Any nonzero value marks the stroke as reduced.
        this.mIsReduced = (isReduced == 0) ? false : true;
        mPoints = new ArrayList<PointF>();
        mBounds = new RectF();
    }

    public HwStroke(StrokeStyle styleAttrs) {
        this(styleAttrs, 0);
    }

    /*
     * Set StrokeStyle
     */
    public void setStrokeStyle(StrokeStyle styleAttrs) {
        mStrokeStyle = styleAttrs;
    }

    /*
     * Check stroke to ready be reduced
     */
    public boolean reduced() {
        return mIsReduced;
    }


    //-------------------------------------------------------------------------
    public HwStroke clone() {
        // The copy shares the style and the line-reduce lists with this stroke, while the point
        // list is a new list holding the same PointF objects.
        HwStroke ret = new HwStroke(this.mStrokeStyle, this.mIsReduced ? 1 : 0);
        ret.mGrainunarityType = this.mGrainunarityType;
        ret.mPenInfo = this.mPenInfo;
        ret.mBounds.set(this.mBounds);
        // Mutating a PointF through either stroke affects both, because the elements themselves
        // are shared.
        ret.mPoints = new ArrayList<PointF>(this.mPoints);
        ret.mStrokeOrder = this.mStrokeOrder;
        ret.mLineReduceSegmentAttr = this.mLineReduceSegmentAttr;
        ret.mLineReduceOriginalPoints = this.mLineReduceOriginalPoints;
        ret.mLineReducePenAttr = this.mLineReducePenAttr;
        ret.mLineReduceDelta = this.mLineReduceDelta;
        return ret;
    }

    public HwStroke cloneWithNewStrokeOrder() {
        HwStroke ret = this.clone();
        // A clone with a fresh order compares as a different stroke under isEqual.
        ret.mStrokeOrder = HwStroke.getCurrentStrokeOrder();
        return ret;
    }

    /*
     * Transforms
     */
    public HwStroke transform(Matrix mx) {
        if (mx == null) {
            // A null matrix returns this stroke itself, not a copy.
            return this;
        }

        HwStroke stroke = this.clone();

        int i;
        PointF pt;
        // pointsの座標変換
        {
            // pointsをfloat配列へコピー
            int count = mPoints.size();
            ArrayList<PointF> mappedPts = new ArrayList<PointF>(count);
            // Coordinates are packed as x0, y0, x1, y1, … so that one mapPoints call transforms
            // every point; 3 points need an array of 6 floats.
            float[] mappedCoords = new float[count * 2];
            // count is reused here as the write index into the packed array, so it advances by 2
            // for each point.
            for (i = 0, count = 0; i < mPoints.size(); i++) {
                pt = mPoints.get(i);
                mappedCoords[count++] = pt.x;
                mappedCoords[count++] = pt.y;
            }

            // 変換
            mx.mapPoints(mappedCoords);

            // 変換後の座標をPointFに戻す
            for (i = 0; i < mappedCoords.length; ) {
                // Java evaluates arguments left to right, so the first i++ reads x and the second
                // reads y of the same pair.
                mappedPts.add(new PointF(mappedCoords[i++], mappedCoords[i++]));
            }
            stroke.mPoints = mappedPts;
        }

        // lineReduceOriginalPointsの座標変換
        if (mLineReduceOriginalPoints != null) {
            // lineReduceOriginalPointsのfloat配列へコピー
            int count = mLineReduceOriginalPoints.size();
            ArrayList<StrokeTouch> mappedPts = new ArrayList<StrokeTouch>(count);
            float[] mappedCoords = new float[count * 2];
            for (i = 0, count = 0; i < mLineReduceOriginalPoints.size(); i++) {
                StrokeTouch touch = mLineReduceOriginalPoints.get(i);
                mappedCoords[count++] = touch.x;
                mappedCoords[count++] = touch.y;
            }

            // 変換
            mx.mapPoints(mappedCoords);

            // 変換後の座標をStrokeTouchに戻す
            for (i = 0, count = 0; i < mLineReduceOriginalPoints.size(); i++) {
                // Argument order again pairs x then y from the array, and the touch time is
                // carried over unchanged because a matrix maps only coordinates.
                mappedPts.add(new StrokeTouch(mappedCoords[count++], mappedCoords[count++], mLineReduceOriginalPoints.get(i).time));
            }
            stroke.mLineReduceOriginalPoints = mappedPts;

        }

        // boundsの座標変換
        {
            // The source bounds are mapped into the clone's bounds. Under rotation the result is
            // the axis-aligned box around the mapped rectangle, not a rotated box.
            mx.mapRect(stroke.mBounds, mBounds);
        }

        // The transformed copy keeps this stroke's order, so isEqual still treats it as the same
        // stroke.
        stroke.mStrokeOrder = this.mStrokeOrder;

        return stroke;
    }



    //-------------------------------------------------------------------------
    // 等価性チェック
    public boolean isEqual(HwStroke stroke) {
        // Equality rests only on stroke order; points and style are not compared.
        return mStrokeOrder == stroke.strokeOrder();
    }


    //-------------------------------------------------------------------------
    // 現在のStrokeOrder取得(線を引いた順番）
    private static long mCurStrokeOrder = System.currentTimeMillis();

    private static long getCurrentStrokeOrder() {
        return mCurStrokeOrder++;
    }

    public long strokeOrder() {
        return mStrokeOrder;
    }

    /**
     * In the case of copy the HwStroke, useful used this method.
     *
     * @param strokeOrder
     */
    public void setStrokeOrder(long strokeOrder) {
        this.mStrokeOrder = strokeOrder;
    }

    //-------------------------------------------------------------------------
    public StrokeStyle getStrokeStyle() {
        return this.mStrokeStyle;
    }


    //-------------------------------------------------------------------------
    public int granularityType() {
        return mGrainunarityType;
    }

    public void setGranularityType(int type) {
        mGrainunarityType = type;
    }


    //-------------------------------------------------------------------------
    public void getCoords(short[] xcords, short[] ycords) {
        int count = this.mPoints.size();
        for (int i = 0; i < count; i++) {
            PointF pt = this.mPoints.get(i);
            // The cast truncates toward zero, so 3.9 becomes 3 and -3.9 becomes -3. Both arrays
            // must hold at least countOfPoints() entries.
            xcords[i] = (short) pt.x;
            ycords[i] = (short) pt.y;
        }
    }

    protected void setStartPoint(PointF pt) {
        mBounds.set(pt.x, pt.y, pt.x, pt.y);
        mPoints.add(pt);
    }

    protected void addPoint(PointF pt) {
        // Once STROKE_POINT_MAX points are held, further points are dropped silently and the
        // bounds stay unchanged.
        if (mPoints.size() == STROKE_POINT_MAX) {
            return;
        }
        // The else-if is enough because setStartPoint collapses the bounds onto the first point,
        // so a new x can't be both below left and above right.
        if (pt.x < mBounds.left) {
            mBounds.left = pt.x;
        } else if (pt.x > mBounds.right) {
            mBounds.right = pt.x;
        }
        if (pt.y < mBounds.top) {
            mBounds.top = pt.y;
        } else if (pt.y > mBounds.bottom) {
            mBounds.bottom = pt.y;
        }

        mPoints.add(pt);
    }

    public void endStroke() {
        // A stroke gets its order only when it ends, so strokes are ordered by when they were
        // finished.
        mStrokeOrder = getCurrentStrokeOrder();
        this.recalcBounds();
    }

    public RectF bounds() {
        return mBounds;
    }

    /**
     * Get boundary rectangle of the stroke including line width<br>
     * The returned rect has the boundary info.
     *
     * @param lw   Width of stroke
     * @param rect An object to store result
     */
    public void boundsWithLineWidth(float lw, RectF rect) {
        // Half the width is added on each side, so lw 4 grows the box by 2 in every direction.
        lw /= 2;
        rect.left = this.mBounds.left - lw;
        rect.top = this.mBounds.top - lw;
        rect.right = this.mBounds.right + lw;
        rect.bottom = this.mBounds.bottom + lw;
    }

    public List<PointF> points() {
        return mPoints;
    }

    public int countOfPoints() {
        return this.mPoints.size();
    }

    public void setPoints(List<PointF> pt) {
        this.mPoints.clear();
        this.mPoints.addAll(pt);

        // Replacing the points gives the stroke a new order and fresh bounds, so it no longer
        // counts as equal to earlier copies.
        this.mStrokeOrder = getCurrentStrokeOrder();
        this.recalcBounds();
    }

    public void setPointsBeforeReduced(List<StrokeTouch> pt) {
        int penType = mStrokeStyle.getPenType();
        switch (penType) {
            // pen types whose points are line-reduced
            case StrokeConstants.PENTYPE_STANDARD:
            case StrokeConstants.PENTYPE_CALLIGRAPHY:
            case StrokeConstants.PENTYPE_FOUNTAIN:
                LineReducer lineReducer = new LineReducer();
                lineReducer.reducedPoints = new ArrayList<PointF>();
                lineReducer.segmentAttr = new ArrayList<Byte>();
                // Only pen type 4 gets a pen attribute buffer and is reduced with touch times. For
                // types 2 and 3 penAttr keeps whatever LineReducer starts with.
                if (penType == StrokeConstants.PENTYPE_FOUNTAIN) {
                    lineReducer.penAttr = new ArrayList<Byte>();
                }

                // The input-time delta must stay within 0.0001 to 0.9999. Pen type 3 uses 0.75 and
                // the other reduced types use 0.0001.
                lineReducer.deltaOfInputTime = (penType == StrokeConstants.PENTYPE_CALLIGRAPHY) ? 0.75 : 0.0001F;    // 必ず0.0001～0.9999
                lineReducer.initSequential();
                {
                    if (penType == StrokeConstants.PENTYPE_FOUNTAIN) {
                        lineReducer.reducePoints(StrokeTouch.convertToPoints(pt), StrokeTouch.convertToTimes(pt));
                    } else {
                        lineReducer.reducePoints(StrokeTouch.convertToPoints(pt));
                    }
                }
                this.setPoints(lineReducer.reducedPoints);
                this.setLineReduceSegmentAttr(lineReducer.segmentAttr);
                this.setLineReducePenAttr(lineReducer.penAttr);
                // The unreduced touches are stored after setPoints, so transform can map them
                // alongside the reduced points.
                this.setLineReduceOriginalPoints(pt);

                break;

            default:
                // Other pen types keep every touch as a point, and no reduction buffers are set.
                this.setPoints(StrokeTouch.convertToPoints(pt));
                break;
        }

    }


    //-------------------------------------------------------------------------
    public void setBounds(RectF bounds) {
        mBounds.set(bounds);
    }

    public void recalcBounds() {
        int count = mPoints.size();
        if (count == 0) {
            // With no points the bounds become a new empty rect at the origin rather than keeping
            // a stale box.
            mBounds = new RectF();
            return;
        }

        PointF tmpPt0 = mPoints.get(0);
        float xMin = tmpPt0.x;
        float yMin = tmpPt0.y;
        float xMax = tmpPt0.x;
        float yMax = tmpPt0.y;
        PointF pt;
        for (int i = 1; i < count; i++) {
            pt = mPoints.get(i);

            if (pt.x < xMin) {
                xMin = pt.x;
            }
            if (pt.y < yMin) {
                yMin = pt.y;
            }

            if (pt.x > xMax) {
                xMax = pt.x;
            }
            if (pt.y > yMax) {
                yMax = pt.y;
            }
        }
        // Max edges are widened by one unit. For points spanning x 10..20 the bounds become left
        // 10, right 21, so a single point still gives a 1×1 box rather than an empty rect.
        mBounds = new RectF(xMin, yMin, xMax + 1, yMax + 1);
    }

    /**
     * Get nearest point to (x, y) in points of the stroke.
     *
     * @param x            x of the point
     * @param y            y of the point
     * @param nearestPoint An object to store result
     * @return Distance between input point and nearest Point
     */
    public float nearestPointOfStroke(float x, float y, PointF nearestPoint) {
        ArrayList<PointF> points = this.mPoints;
        int count = points.size();
        PointF nearest = null;
        float distance = Float.MAX_VALUE;

        PointF pt;
        for (int i = 0; i < count; i++) {
            pt = points.get(i);
            // Squared distances are compared to avoid a square root per point. The root is taken
            // once for the winner.
            float len = (pt.x - x) * (pt.x - x) + (pt.y - y) * (pt.y - y);
            if (len < distance) {
                nearest = pt;
                distance = len;
            }
        }

        if (nearest != null) {
            nearestPoint.x = nearest.x;
            nearestPoint.y = nearest.y;
            return (float) Math.sqrt(distance);
        } else {
            // -1 means the stroke has no points, and nearestPoint is left untouched.
            return -1;
        }
    }


    //-------------------------------------------------------------------------
    public float xCenterOfGravity() {
        // The result is cached after the first call and -1 marks "not computed yet". Later changes
        // to the points don't clear the cache.
        if (mXCenterOfGravity != -1) {
            return mXCenterOfGravity;
        }
        int count = this.mPoints.size();
        // -1 means the stroke has no points.
        if (count == 0) {
            return -1;
        }
        PointF prevPt = this.points().get(0);
        // A single point has no segments, so its own x is returned.
        if (count == 1) {
            return prevPt.x;
        }
        float sum = 0;
        float sumX = 0;
        // 線分の中点座標の線分長による加重平均
        for (int i = 1; i < count; i++) {
            PointF currentPt = this.points().get(i);
            float len = (float) Math.sqrt((currentPt.x - prevPt.x) * (currentPt.x - prevPt.x) + (currentPt.y - prevPt.y) * (currentPt.y - prevPt.y));
            sumX += len * (currentPt.x + prevPt.x) / 2;
            sum += len;
            prevPt = currentPt;
        }

        // All points at one position give no length, so that position's x is returned.
        if (sum == 0) {
            return prevPt.x;
        }
        mXCenterOfGravity = sumX / sum;
        return mXCenterOfGravity;

    }


    //-------------------------------------------------------------------------

    /**
     * Get list of attribute buffers of segment (between two joints) after reduce lines
     *
     * @return Attributes list of segment
     */
    public List<Byte> getLineReduceSegmentAttr() {
        if (this.mLineReduceSegmentAttr == null) {
            Log.d("Mazec", "No segment attr.");
        }

        return this.mLineReduceSegmentAttr;
    }

    /**
     * Attributes list of segment<br>
     *
     * @param value Value to set
     */
    public void setLineReduceSegmentAttr(List<Byte> value) {
        if (value != null) {
            // The list is copied, so later changes to the caller's list don't reach the stroke.
            this.mLineReduceSegmentAttr = new ArrayList<Byte>(value);
        } else {
            this.mLineReduceSegmentAttr = null;
        }
    }


    //-------------------------------------------------------------------------

    /**
     * Attributes list of pen attribute buffers after reduce lines
     *
     * @return Attribute list of pen
     */
    public List<Byte> getLineReducePenAttr() {
        return this.mLineReducePenAttr;
    }

    /**
     * Attributes list of pen attribute buffers after reduce lines
     *
     * @param value Value to set
     */
    public void setLineReducePenAttr(List<Byte> value) {
        if (value != null) {
            this.mLineReducePenAttr = new ArrayList<Byte>(value);
        } else {
            this.mLineReducePenAttr = null;
        }
    }


    //-------------------------------------------------------------------------

    /**
     * Delta of line reducing<br>
     * Default 1/10000
     *
     * @return Delta
     */
    public double getLineReduceDelta() {
        return this.mLineReduceDelta;
    }

    /**
     * Delta of line reducing<br>
     * Default 1/10000
     *
     * @param value Value to set
     */
    public void setLineReduceDelta(float value) {
        this.mLineReduceDelta = value;
    }


    //-------------------------------------------------------------------------

    /**
     * pre-line-reducing-stroke point list<br>
     * When returns nil, it means there are no pre stroke point
     *
     * @return Pre-line-reducing-stroke point list
     */
    public List<StrokeTouch> getLineReduceOriginalPoints() {
        return this.mLineReduceOriginalPoints;
    }

    /**
     * Pre-line-reducing-stroke point list<br>
     * You can set nil to this value to clear pre line-reducing-points.
     *
     * @param value Value to set
     */
    public void setLineReduceOriginalPoints(List<StrokeTouch> value) {
        // A null value clears the stored touches. Otherwise a copy of the list is kept.
        this.mLineReduceOriginalPoints = (value != null) ? new ArrayList<StrokeTouch>(value) : value;
    }


    //-------------------------------------------------------------------------

    /**
     * Pen information that was used at strokes.
     * This info can be nil.
     *
     * @return Pen information
     */
    public StrokePenInfo getPenInfo() {
        return this.mPenInfo;
    }

    /**
     * Pen information that was used at strokes.
     * This info can be nil.
     *
     * @param value Value to set
     */
    public void setPenInfo(StrokePenInfo value) {
        this.mPenInfo = value;
    }


    //-------------------------------------------------------------------------


}
