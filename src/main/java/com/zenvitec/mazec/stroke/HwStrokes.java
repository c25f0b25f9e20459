/*
 * Keeps an ordered list of handwritten strokes together with a top and a base guideline, whose
 * distance is the line height used to scale coordinates and pen widths. Inner bounds and a
 * stroke-order lookup map are computed lazily and cached, and every mutating method clears the
 * flags or the map so the next query recomputes them. Geometric changes go through transform,
 * which maps the strokes, any explicitly set outer bounds and both guidelines with one Matrix.
 * Splitting into word or character blocks flattens all points and hands them to the native
 * recognition library, falling back to one block covering everything.
 */
package com.zenvitec.mazec.stroke;

import android.graphics.Matrix;
import android.graphics.PointF;
import android.graphics.RectF;

import com.zenvitec.mazec.MazecRACLibJNI;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

public class HwStrokes {
    /**
     * Pen width as a fraction of line height for the PENTYPE_7NOTES1AGE pen, one ratio per line
     * width type; these are static and not final, so all instances share them.
     */
    private static float mLineWidthRatioThin = 0.025f;
    private static float mLineWidthRatioNormal = 0.033f;
    private static float mLineWidthRatioSemiBold = 0.045f;
    private static float mLineWidthRatioBold = 0.065f;
    /**
     * Y coordinates of the guidelines; only their y values are ever mapped, and lineHeight is base
     * minus top.
     */
    private float mTopLine;
    private float mBaseLine;
    /**
     * Cached union of stroke bounds widened by pen width, valid only while mInnerBoundsFlag is
     * true; the same RectF object is reused on each recomputation.
     */
    private RectF mInnerBounds;
    /**
     * Meaningful only while mOuterBoundsFlag is true; otherwise outerBounds falls back to a copy
     * of the inner bounds.
     */
    private RectF mOuterBounds;
    /**
     * Lazy index from stroke order to stroke; null means it is rebuilt on the next lookup.
     */
    private HashMap<Long, HwStroke> mStrokeMap;
    private boolean mInnerBoundsFlag;
    private boolean mOuterBoundsFlag;
    private boolean mCenterOfGravityFlag;
    private ArrayList<HwStroke> mStrokes;
    /**
     * Scratch rectangle that calcInnerBounds and boundsWithStrokeStyle overwrite for each stroke
     * instead of allocating one per stroke.
     */
    private RectF mWorkRect;

    // ========================================================================
    // Constructor & Clone
    // ========================================================================
    {
        // The instance initializer also runs for the instance created inside clone.
        mWorkRect = new RectF();                // temporary

        mTopLine = 0;
        mBaseLine = 0;
        mInnerBounds = null;
        mOuterBounds = null;
        mStrokeMap = null;
        mOuterBoundsFlag = mInnerBoundsFlag = false;
        mStrokes = new ArrayList<HwStroke>();
    }

    @Override
    public HwStrokes clone() {
        // Copies the guidelines, the stroke references and a fresh copy of any explicit outer
        // bounds, leaving the caches to be rebuilt; the stroke list is new, so later transforms or
        // removals on the clone replace entries only in its own list.
        HwStrokes result = new HwStrokes();
        result.setGuidelinesWithTop(mTopLine, mBaseLine);
        result.mStrokes.addAll(mStrokes);
        if (mOuterBoundsFlag) {
            result.setOuterBounds(new RectF(mOuterBounds));
        }
        return result;
    }

    /**
     * 引数の空間に座標を拡大縮小したストローク群を返す
     */
    public HwStrokes clone(float topLine, float baseLine) {
        // Rescales the copy, not this object; equal guidelines skip the transform.
        HwStrokes result = clone();
        if (topLine != mTopLine || baseLine != mBaseLine) {
            result.updateGuidelinesWithTop(topLine, baseLine);
        }
        return result;
    }

    /**
     * Compares count plus first and last strokes only; two empty lists are equal.
     */
    public boolean isEqual(HwStrokes word) {
        int len = mStrokes.size();
        if (len != word.strokeCount())
            return false;
        if (len == 0)
            return true;
        if (!mStrokes.get(0).isEqual(word.getStroke(0)))
            return false;
        if (!mStrokes.get(len - 1).isEqual(word.getStroke(len - 1)))
            return false;
        return true;
    }

    public void setGuidelinesWithTop(float topLine, float baseLine) {
        mTopLine = topLine;
        mBaseLine = baseLine;
    }

    public float topLine() {
        return (mTopLine);
    }

    public float baseLine() {
        return (mBaseLine);
    }

    public void updateGuidelinesWithTop(float topLine, float baseLine) {
        if (topLine == mTopLine && baseLine == mBaseLine)
            return;
        // Moves the old top to y 0, scales both axes by new height over old height, then moves to
        // the new top. Old guidelines 10 and 50 with new 0 and 20 give scale 0.5, and y 50 becomes
        // 40, then 20, which is the new base line. X is scaled about x 0 too.
        Matrix m = new Matrix();
        m.setTranslate(0, -mTopLine);
        float scale = (baseLine - topLine) / (mBaseLine - mTopLine);
        m.postScale(scale, scale);
        m.postTranslate(0, topLine);
        transform(m);
    }

    public void transform(Matrix m) {
        int len = mStrokes.size();
        for (int i = 0; i < len; i++) {
            HwStroke stroke = mStrokes.get(i);
            // The slot receives whatever transform returns, which may be a different object, so
            // the stroke-order map is dropped below.
            mStrokes.set(i, stroke.transform(m));
        }
        if (mOuterBoundsFlag) {
            // mapRect rewrites the explicit outer bounds in place so it stays aligned with the
            // strokes; inner bounds are only marked stale.
            m.mapRect(mOuterBounds);
        }
        mInnerBoundsFlag = false;
        mStrokeMap = null;

        // The guidelines are mapped as two points on x 0 and only their y results are kept, so a
        // pure x translation leaves them unchanged.
        float[] pts = {
                0, mTopLine,
                0, mBaseLine
        };
        m.mapPoints(pts);
        mTopLine = pts[1];
        mBaseLine = pts[3];
    }

    public void shift(final float delta) {
        Matrix m = new Matrix();
        m.setTranslate(delta, 0);
        transform(m);
    }

    // ========================================================================
    // Methods
    // ========================================================================
    public List<StrokeBlock> divideToWordStrokes(float wordspacingCoef) {
        // wordspacingCoef goes straight to native word segmentation; character segmentation does
        // not take it, so 0 is passed and ignored.
        return divideToStrokes(wordspacingCoef, true);
    }

    public List<StrokeBlock> divideToCharStrokes() {
        return divideToStrokes(0.0f, false);
    }

    /**
     * HwStrokesに含まれるHwStrokeを単語/文字ごとに分ける
     */
    private List<StrokeBlock> divideToStrokes(float wordspacingCoef, boolean isWordSeparation) {

        int len = mStrokes.size();

        // The first pass counts points and collects stroke orders so the flat arrays can be sized
        // exactly; strokes with 2 and 3 points give nPts {2, 3} and 5 entries in xx and yy, stroke
        // by stroke.
        int nt = 0;
        int[] nPts = new int[len];
        long[] strokeOrders = new long[len];
        for (int i = 0; i < len; i++) {
            HwStroke hwStroke = mStrokes.get(i);
            int n = hwStroke.points().size();
            nPts[i] = n;
            strokeOrders[i] = hwStroke.strokeOrder();
            nt += n;
        }
        float[] xx = new float[nt];
        float[] yy = new float[nt];
        int index = 0;
        for (int i = 0; i < len; i++) {
            List<PointF> pts = mStrokes.get(i).points();
            int n = pts.size();
            for (int j = 0; j < n; j++) {
                PointF pt = pts.get(j);
                xx[index] = pt.x;
                yy[index] = pt.y;
                index++;
            }
        }

        StrokeBlock[] blocks;
        if (isWordSeparation) {
            // Native segmentation receives the flattened points, per-stroke counts and orders, and
            // the guidelines; the returned blocks identify strokes by order, which
            // getStrokeByStrokeOrder can resolve back.
            blocks = MazecRACLibJNI.getWordStrokeBlocks(xx, yy, nPts, strokeOrders, null, len, mTopLine, mBaseLine, wordspacingCoef);
        } else {
            blocks = MazecRACLibJNI.getCharStrokeBlocks(xx, yy, nPts, strokeOrders, null, len, mTopLine, mBaseLine);
        }

        // A null native result becomes one block holding this object's inner and outer bounds and
        // every stroke order, so this method never returns null.
        if (blocks == null) {
            // 分解できなかった場合にはこのワードのバウンディングボックスを使って配列を作る
            RectF ir = this.innerBounds();
            RectF or = this.outerBounds();
            long[] sOrders = new long[len];
            for (int i = 0; i < len; i++) {
                sOrders[i] = strokeOrders[i];
            }
            StrokeBlock blk = new StrokeBlock(ir.left, ir.top, ir.right, ir.bottom, or.left, or.top, or.right, or.bottom, sOrders);
            blocks = new StrokeBlock[1];
            blocks[0] = blk;
        }
        // Arrays.asList gives a fixed-size list backed by the array, so callers cannot add or
        // remove blocks.
        return (Arrays.asList(blocks));
    }

    /**
     * Appends each input set, rescaled so its guidelines land on this object's guidelines and
     * shifted right to start at the previous set's outer right edge, beginning at 0. The input
     * sets themselves are transformed in place. Returns how many sets were appended, which is the
     * index of the first set left out.
     */
    public int mergeStrokesArray(List<HwStrokes> arrayOfStrokes, float widthLimit) {
        int n = arrayOfStrokes.size();
        Matrix m = new Matrix();
        float origin = 0;
        boolean firstChar = true;
        int i;
        for (i = 0; i < n; i++) {
            HwStrokes strokes = arrayOfStrokes.get(i);
            float top = strokes.topLine();
            float base = strokes.baseLine();
            m.setTranslate(0, -top);
            // Both numerator and denominator are top minus base, so this is the ratio of line
            // heights; a set of height 40 merged into one of height 20 gets scale 0.5.
            float scale = (mTopLine - mBaseLine) / (top - base);
            m.postScale(scale, scale);
            m.postTranslate(0, mTopLine);
            m.postTranslate(origin, 0);
            strokes.transform(m);

            // The width check is skipped only while no set has been checked and this object's
            // right edge is not above 0, as when it starts empty, so that first set is appended
            // even if too wide. With limit 100 and shifted inner right edges 40, 90 and 130, the
            // third set stops the loop and 2 is returned; that set has already been transformed.
            if (widthLimit > 0 && (!firstChar || this.outerBounds().right > 0)) {
                if (widthLimit < strokes.innerBounds().right) {
                    break;
                }
                firstChar = false;
            }

            this.addStrokes(strokes);
            // Spacing follows outer bounds, while the limit is tested against inner bounds.
            origin = strokes.outerBounds().right;
        }
        return i;
    }

    public List<PointF> points() {
        // The list is new; its PointF objects are those returned by each stroke, in stroke order.
        ArrayList<PointF> list = new ArrayList<PointF>();

        int len = mStrokes.size();

        for (int i = 0; i < len; i++) {
            HwStroke hwStr = mStrokes.get(i);
            list.addAll(hwStr.points());
        }

        return list;
    }

    public void shiftStrokes(float dx, List<HwStroke> strokes) {
        Matrix m = new Matrix();
        m.setTranslate(dx, 0);

        int len = mStrokes.size();
        int n = strokes.size();
        // Each given stroke is matched with isEqual, only its first match moves by dx, and
        // unmatched strokes are ignored; caches are cleared even when nothing moved.
        for (int i = 0; i < n; i++) {
            HwStroke sp = strokes.get(i);
            for (int j = 0; j < len; j++) {
                HwStroke stroke = mStrokes.get(j);
                if (stroke.isEqual(sp)) {
                    mStrokes.set(j, stroke.transform(m));
                    break;
                }
            }
        }
        mCenterOfGravityFlag = false;
        mOuterBoundsFlag = false;
        mInnerBoundsFlag = false;
        mStrokeMap = null;
    }

    public void insertSpace(float xPosAcross, float dx) {
        Matrix m = new Matrix();
        m.setTranslate(dx, 0);

        boolean moved = false;
        int len = mStrokes.size();
        for (int j = 0; j < len; j++) {
            HwStroke stroke = mStrokes.get(j);
            // A stroke whose horizontal center of gravity is at or right of xPosAcross moves by
            // dx, the same boundary getRightStrokes uses; caches are cleared only if some stroke
            // moved.
            if (xPosAcross <= stroke.xCenterOfGravity()) {
                mStrokes.set(j, stroke.transform(m));
                moved = true;
            }
        }
        if (moved) {
            mCenterOfGravityFlag = false;
            mOuterBoundsFlag = false;
            mInnerBoundsFlag = false;
            mStrokeMap = null;
        }
    }

    public void deleteSpace(float xPosAcross, float dx) {
        Matrix m = new Matrix();
        m.setTranslate(-dx, 0);

        // Strokes centered at or right of xPosAcross move left by dx, and those centered in
        // [xPosAcross - dx, xPosAcross) are removed. With xPosAcross 100 and dx 30, centers 120,
        // 80 and 60 give a move left, a removal and no change.
        float xPosAcross2 = xPosAcross - dx;
        int i = mStrokes.size();
        // Walking from the end means remove(i) only shifts entries that were already visited.
        while (--i >= 0) {
            HwStroke stroke = mStrokes.get(i);
            float x = stroke.xCenterOfGravity();
            if (xPosAcross <= x) {
                mStrokes.set(i, stroke.transform(m));
            } else if (xPosAcross2 <= x) {
                mStrokes.remove(i);
            }
        }
        mCenterOfGravityFlag = false;
        mOuterBoundsFlag = false;
        mInnerBoundsFlag = false;
        mStrokeMap = null;
    }

    public void replaceStroke(HwStroke src, HwStroke[] dstArray) {
        // indexOf uses equals, unlike the isEqual matching of removeStroke and shiftStrokes; if
        // src is absent nothing changes and caches stay valid.
        int idx = mStrokes.indexOf(src);
        if (idx >= 0) {
            mStrokes.remove(idx);
            // Inserting at one index from the last element backward leaves dstArray in its own
            // order where src was; an empty array just deletes src.
            for (int i = dstArray.length; --i >= 0; ) {
                mStrokes.add(idx, dstArray[i]);
            }
            mCenterOfGravityFlag = false;
            mOuterBoundsFlag = false;
            mInnerBoundsFlag = false;
            mStrokeMap = null;
        }
    }

    public void replaceStroke(HwStroke src, HwStroke dst) {
        int idx = mStrokes.indexOf(src);
        if (idx >= 0) {
            mStrokes.set(idx, dst);
            mCenterOfGravityFlag = false;
            mOuterBoundsFlag = false;
            mInnerBoundsFlag = false;
            mStrokeMap = null;
        }
    }

    public RectF innerBounds() {
        if (!mInnerBoundsFlag) {
            calcInnerBounds();
        }
        return mInnerBounds;
    }

    private void calcInnerBounds() {
        // Reuses the cached RectF, so a reference returned earlier by innerBounds changes on
        // recomputation; with no strokes the result is the zero rectangle from setEmpty or new
        // RectF.
        RectF mInBounds = mInnerBounds;
        if (mInBounds == null) {
            mInBounds = new RectF();
        } else {
            mInBounds.setEmpty();
        }
        if (this.mStrokes.size() > 0) {
            StrokeStyle cachedStrokeStyle = null;
            float cachedLineWidth = 1.0f;    // This should not be used.
            StrokeStyle strokeStyle;
            // Seeded from the first stroke's raw bounds, after which every stroke, the first
            // included, adds its bounds widened by its own style's line width.
            mInBounds.set(mStrokes.get(0).bounds());
            for (int i = 0; i < mStrokes.size(); i++) {
                HwStroke hwStr = mStrokes.get(i);
                strokeStyle = hwStr.getStrokeStyle();
                // Width is recomputed only when the style differs from the previous stroke's;
                // starting from null makes the first stroke compute it, so the 1.0 placeholder is
                // never applied.
                if (!strokeStyle.equals(cachedStrokeStyle)) {
                    cachedStrokeStyle = strokeStyle;
                    cachedLineWidth = lineWidthOfStrokeStyle(strokeStyle);
                }
                hwStr.boundsWithLineWidth(cachedLineWidth, mWorkRect);
                mInBounds.union(mWorkRect);
            }
        }
        mInnerBounds = mInBounds;
        mInnerBoundsFlag = true;
    }

    public RectF boundsWithStrokeStyle(StrokeStyle strokeStyle, RectF rect) {
        // Unlike calcInnerBounds, one given style sets the width for every stroke and nothing is
        // cached; a supplied rect is cleared and filled.
        if (rect == null) {
            rect = new RectF();
        } else {
            rect.setEmpty();
        }
        ArrayList<HwStroke> strokes = this.mStrokes;
        float lineWidth = lineWidthOfStrokeStyle(strokeStyle);
        int size = strokes.size();
        for (int i = 0; i < size; i++) {
            HwStroke stk = strokes.get(i);
            stk.boundsWithLineWidth(lineWidth, mWorkRect);
            rect.union(mWorkRect);
        }
        return rect;
    }

    public RectF outerBounds() {
        // An explicit value is returned as the stored object, while the fallback is a copy so
        // callers cannot alter the cached inner bounds; every mutator except transform clears the
        // explicit value.
        if (mOuterBoundsFlag) {
            return mOuterBounds;
        } else {
            return new RectF(innerBounds());
        }
    }

    public void setOuterBounds(RectF bounds) {
        // Stored as given, and transform later maps this same object in place.
        mOuterBounds = bounds;
        mOuterBoundsFlag = true;
    }

    public int strokeCount() {
        return mStrokes.size();
    }

    public HwStroke getStroke(int i) {
        return mStrokes.get(i);
    }

    public HwStroke getStrokeByStrokeOrder(long strokeOrder) {
        // Built on the first lookup after any change; if two strokes share an order the later one
        // wins, and an unknown order gives null.
        if (mStrokeMap == null) {
            int len = mStrokes.size();
            mStrokeMap = new HashMap<Long, HwStroke>(len);
            for (int i = 0; i < len; i++) {
                HwStroke sPtr = mStrokes.get(i);
                mStrokeMap.put(sPtr.strokeOrder(), sPtr);
            }
        }
        return mStrokeMap.get(strokeOrder);
    }

    public List<HwStroke> getStrokes() {
        // Returns the live list; changes made through it leave the cached bounds and map as they
        // were.
        return mStrokes;
    }

    public void addStroke(HwStroke stroke) {
        mStrokes.add(stroke);
        mCenterOfGravityFlag = false;
        mOuterBoundsFlag = false;
        mInnerBoundsFlag = false;
        mStrokeMap = null;
    }

    public void addStrokes(HwStrokes strokes) {
        mStrokes.addAll(strokes.getStrokes());
        mCenterOfGravityFlag = false;
        mOuterBoundsFlag = false;
        mInnerBoundsFlag = false;
        mStrokeMap = null;
    }

    public void setStrokes(List<HwStroke> strokes) {
        mStrokes.clear();
        mStrokes.addAll(strokes);
        mCenterOfGravityFlag = false;
        mOuterBoundsFlag = false;
        mInnerBoundsFlag = false;
        mStrokeMap = null;
    }

    public PointF getLeftMostPoint() {
        // Strict less-than keeps the first of several points with equal x; with no points the
        // result is null.
        float minX = Float.MAX_VALUE;
        PointF retPt = null;
        int sLen = mStrokes.size();

        for (int i = 0; i < sLen; i++) {
            HwStroke hwStr = mStrokes.get(i);
            List<PointF> pts = hwStr.points();

            int pLen = pts.size();
            for (int j = 0; j < pLen; j++) {
                PointF pt = pts.get(j);
                if (pt.x < minX) {
                    minX = pt.x;
                    retPt = pt;
                }
            }
        }

        return retPt;
    }

    public int removeStroke(HwStroke stroke) {
        int len = mStrokes.size();
        for (int i = 0; i < len; i++) {
            HwStroke tmpStroke = mStrokes.get(i);
            // Only the first isEqual match is removed and its former index returned; with no
            // match, -1 is returned and caches stay untouched.
            if (tmpStroke.isEqual(stroke)) {
                mStrokes.remove(i);
                mCenterOfGravityFlag = false;
                mOuterBoundsFlag = false;
                mInnerBoundsFlag = false;
                mStrokeMap = null;
                return i;
            }
        }
        return -1;
    }

    /**
     * 指定されたstrokeOrderと一致するhwStrokeを削除する
     */
    public int removeStroke(long strokeOrder) {
        int len = mStrokes.size();
        for (int i = 0; i < len; i++) {
            HwStroke tmpStroke = mStrokes.get(i);
            // Only the first stroke with this order is removed; -1 means none matched.
            if (tmpStroke.strokeOrder() == strokeOrder) {
                mStrokes.remove(i);
                mCenterOfGravityFlag = false;
                mOuterBoundsFlag = false;
                mInnerBoundsFlag = false;
                mStrokeMap = null;
                return i;
            }
        }
        return -1;
    }

    public void removeAllStrokes() {
        mStrokes.clear();
        mCenterOfGravityFlag = false;
        mOuterBoundsFlag = false;
        mInnerBoundsFlag = false;
        mStrokeMap = null;
    }

    public HwStroke removeLastStroke() {
        int len = mStrokes.size();
        if (len == 0)
            return null;
        HwStroke stroke = mStrokes.remove(len - 1);
        mCenterOfGravityFlag = false;
        mOuterBoundsFlag = false;
        mInnerBoundsFlag = false;
        mStrokeMap = null;
        return stroke;
    }

    public float lineHeight() {
        return (mBaseLine - mTopLine);
    }

    public float lineWidthOfStrokeStyle(StrokeStyle strokeStyle) {
        // Calculate line width by type, not by cache.
        float lineHeight = lineHeight();
        if (lineHeight > 0) {
            float lineWidth = lineHeight;
            if (strokeStyle.getPenType() == StrokeConstants.PENTYPE_7NOTES1AGE) {
                switch (strokeStyle.getLineWidthType()) {
                    case StrokeConstants.LINEWIDTHTYPE_THIN:
                        lineWidth *= mLineWidthRatioThin;
                        break;

                    case StrokeConstants.LINEWIDTHTYPE_NORMAL:
                        lineWidth *= mLineWidthRatioNormal;
                        break;

                    case StrokeConstants.LINEWIDTHTYPE_SEMIBOLD:
                        lineWidth *= mLineWidthRatioSemiBold;
                        break;

                    case StrokeConstants.LINEWIDTHTYPE_BOLD:
                        lineWidth *= mLineWidthRatioBold;
                        break;

                    default:
                        lineWidth *= mLineWidthRatioNormal;
                        break;
                }
            } else {
                lineWidth = (float) strokeStyle.getLineWidthRatio() * lineHeight / StrokeConstants.STANDARD_CHARACTER_HEIGHT;
            }
            return lineWidth;
        }
        return 1.0f;
    }

    public void setStrokeStyle(StrokeStyle strokeStyle) {
        // One copy from cloneImmutable is made and handed to every stroke.
        strokeStyle = strokeStyle.cloneImmutable();
        for (HwStroke stroke : mStrokes) {
            stroke.setStrokeStyle(strokeStyle);
        }
    }

    public static Set<HwStroke> getRightStrokes(HwStrokes strokes, float cx, Set<HwStroke> set) {
        if (set == null) {
            // A supplied set is cleared and refilled, so its previous contents are lost.
            set = new HashSet<HwStroke>();
        } else {
            set.clear();
        }

        int len = strokes.strokeCount();
        for (int i = 0; i < len; i++) {
            HwStroke stroke = strokes.getStroke(i);
            if (stroke.xCenterOfGravity() >= cx) {
                set.add(stroke);
            }
        }

        return set;
    }
}
