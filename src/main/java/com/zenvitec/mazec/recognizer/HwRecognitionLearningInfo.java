/*
 * Carries one learned handwriting sample: a character, its strokes as a flat x,y point array with
 * per-stroke point counts, guideline positions, a registration date string, a type, an index and
 * an error code. getStrokes rebuilds drawable strokes from the flat arrays. A native handle
 * attached with setNativeHandle is freed once, on finalization. The one-argument constructor
 * builds an error-only instance whose other fields keep Java defaults.
 */
package com.zenvitec.mazec.recognizer;

import android.graphics.Color;
import android.graphics.PointF;

import com.zenvitec.mazec.MazecRACLibJNI;
import com.zenvitec.mazec.stroke.HwStroke;
import com.zenvitec.mazec.stroke.HwStrokes;
import com.zenvitec.mazec.stroke.StrokeStyle;

import java.util.ArrayList;
import java.util.List;

public class HwRecognitionLearningInfo {

    private String mCharacter;
    private float[] mPoints;
    /**
     * mPoints holds interleaved pairs x0,y0,x1,y1 and so on, and mPointsCounts splits them into
     * strokes. mPoints therefore needs at least twice the sum of the counts entries.
     */
    private int[]  mPointsCounts;

    private float     mTopLine;
    private float   mBaseLine;

    private String  mRegistedDate;
    private int       mLearningType;
    private int       mIndex;
    private int       mError;
    /**
     * Zero means no native object is attached; only a nonzero handle is destroyed.
     */
    private long mNativeHandle;

    public HwRecognitionLearningInfo(String     character,
                                     float[]    points,
                                     int[]      pointsCounts,
                                     float      topLine,
                                     float      baseLine,
                                     String     registedDate,
                                     int        learningType,
                                     int        index,
                                     int        error)
    {
        mCharacter = character;
        // The arrays are stored by reference, not copied, so later changes by the caller show
        // through.
        mPoints = points;
        mPointsCounts = pointsCounts;
        mTopLine = topLine;
        mBaseLine = baseLine;
        mRegistedDate = registedDate;
        mLearningType = learningType;
        mIndex = index;
        mError = error;
        mNativeHandle = 0;
    }

    /**
     * Leaves the character, points and counts null, so getStrokes returns null for such an
     * instance and toString prints null fields.
     */
    public HwRecognitionLearningInfo(int error) {
        mError = error;
    }

    public String getCharacter() {
        return mCharacter;
    }

    /**
     * ストローク情報の取得
     */
    public HwStrokes getStrokes() {
        // No counts means no stroke boundaries, so there is nothing to rebuild.
        if ((this.mPointsCounts == null) || (this.mPointsCounts.length == 0)) {
            return null;
        }
        // デフォルトスタイルに変更してインスタンス生成
        StrokeStyle ss = StrokeStyle.standartStyle(Color.BLACK, 0.4f, null);
        // ストローク情報の作成
        HwStrokes   strokes = new HwStrokes();
        strokes.setGuidelinesWithTop(this.mTopLine, this.mBaseLine);

        int nrStrokes = this.mPointsCounts.length;
        // pointsOfset counts points already consumed, not floats. The x of point k sits at
        // (pointsOfset + k) * 2 and its y one slot later. For example, with counts {2,3}, the
        // second stroke reads points 2 to 4, which are floats 4 to 9.
        int pointsOfset = 0;
        for (int i = 0; i < nrStrokes; i += 1) {
            int nrPoints = this.mPointsCounts[i];
            // Every rebuilt stroke shares the one style instance created above.
            HwStroke stroke = new HwStroke(ss);
            List<PointF> points = new ArrayList<PointF>();
            for (int k = 0; k < nrPoints; k += 1) {
                float x = mPoints[(pointsOfset + k) * 2];
                float y = mPoints[((pointsOfset + k) * 2) + 1];
                points.add(new PointF(x, y));
            }
            stroke.setPoints(points);
            strokes.addStroke(stroke);
            pointsOfset += nrPoints;
        }
        return strokes;
    }

    public float getTopLine() {
        return mTopLine;
    }

    public float getBaseLine() {
        return mBaseLine;
    }

    public String getRegistedDate() {
        return mRegistedDate;
    }

    public int getLearningType() {
        return mLearningType;
    }

    public int getIndex() {
        return mIndex;
    }

    public void setError(int error) {
        mError = error;
    }

    public int getError() {
        return mError;
    }

    public void setNativeHandle(long handle) {
        mNativeHandle = handle;
    }

    public long getNativeHandle() {
        return mNativeHandle;
    }

    /**
     * Clears the handle after destroying it, so a second call does nothing.
     */
    protected void finalize() {
        if (mNativeHandle != 0) {
            MazecRACLibJNI.destroyRecognitionLearningInfo(mNativeHandle);
            mNativeHandle = 0;
        }
    }

    /**
     * Debug dump that lists each stroke's points as [x,y], with pointsIndex running across all
     * strokes, followed by the guidelines, date, type, index and error. With null or empty counts,
     * only the point total and a notice are printed for the points.
     */
    public String toString() {
        StringBuilder   buf = new StringBuilder();
        buf.append("Characer:");
        buf.append(mCharacter);
        buf.append("¥n");

        if (mPoints == null) {
            buf.append("Poinsts:null");
        } else {
            buf.append(String.format("Points(%d):", mPoints.length));

            if ((mPointsCounts == null) || (mPointsCounts.length == 0)) {
                buf.append("Invalid data mPointsCounts must have value.");
            } else {
                int pointsIndex = 0;
                for (int i = 0; i < mPointsCounts.length; i += 1) {
                    int pointsCount = mPointsCounts[i];
                    buf.append(String.format("Stroke(%d) number of points:%d",
                        i, pointsCount));
                    buf.append("¥n");
                    for (int k = 0; k < pointsCount; k += 1) {
                        if (k > 0) {
                            buf.append("¥n");
                        }
                        buf.append("[");
                        buf.append(mPoints[(pointsIndex * 2)]);
                        buf.append(",");
                        buf.append(mPoints[(pointsIndex * 2) + 1]);
                        buf.append("]");
                        pointsIndex += 1;
                    }
                    buf.append("¥n");
                }
            }
        }

        buf.append("¥n");
        buf.append("baseLine:");
        buf.append(mBaseLine);
        buf.append("¥n");
        buf.append("topLine:");
        buf.append(mTopLine);
        buf.append("¥n");
        buf.append("registedDate:");
        buf.append(mRegistedDate);
        buf.append("¥n");
        buf.append("learningType:");
        buf.append(mLearningType);
        buf.append("¥n");
        buf.append("index:");
        buf.append(mIndex);
        buf.append("¥n");
        buf.append("error:");
        buf.append(mError);

        return buf.toString();
    }
}
