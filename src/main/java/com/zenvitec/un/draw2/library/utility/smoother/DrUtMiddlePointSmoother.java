/*
 * Smooths a traced stroke by repeated midpoint averaging and appends the smoothed coordinates to a
 * growing point list. beginAtPoint must come first, then any number of moveAtPoint calls, then
 * endAtPoint; the configuration setters are refused while a stroke is open. m_centerPoints holds
 * one averaged point per smoothing level, with the latest raw point at index m_smoothness, and
 * each move pushes the new point down through the levels. m_resultPoints keeps points from earlier
 * strokes until clear(), while m_inferentialPoints holds at most one two-point segment from the
 * latest move. smoothPoints runs the whole sequence over a finished array.
 */
package com.zenvitec.un.draw2.library.utility.smoother;

import android.graphics.PointF;

import com.zenvitec.cm.PointArray;
import com.zenvitec.un.draw2.library.accessor.DrAcPointArray;
import com.zenvitec.un.draw2.library.utility.application.DrUtLogger;
import com.zenvitec.un.draw2.library.utility.path.DrUtPathUtility;

public class DrUtMiddlePointSmoother implements DrUtSmoother {
    /**
     * Number of averaging levels; m_centerPoints gets m_smoothness + 1 slots, and 0 means each
     * move passes the previous and current raw points through unaveraged.
     */
    private int m_smoothness;
    private float m_inferenceRatio1;  // 推論ベクトルの長さをどの程度にするかの割合(0.0なら推論ベクトルなしの意味)。
    private float m_inferenceRatio2; // 推論ベクトルの角度をどの程度にするかの割合(0.0なら推論ベクトルなしの意味)。
    private boolean m_began;           // 始点が設定されたか否か。
    private boolean m_added;           // 始点、終点を除いて、1つ以上の点が追加されたか否か(つまり、polyline か否か)
    /**
     * True only while endAtPoint replays moveAtPoint to flush the levels; it stops inferred
     * segments from being built during that replay.
     */
    private boolean m_ending;          // 内部処理の為のフラグ。

    /**
     * Created in beginAtPoint, so it is null until the first stroke begins; clear() checks for
     * that.
     */
    private PointArray m_centerPoints;     // 中心点の配列。
    private PointArray m_resultPoints;     // 平滑化された座標の配列。
    private PointArray m_inferentialPoints; // 推論ベクトルの座標の配列。

    /** PointF オブジェクトの内容を他の PointF オブジェクトにコピーします。 */
    private PointF copy(PointF srcPoint, PointF dstPoint) {
        dstPoint.set(srcPoint);
        return dstPoint;
    }

    /** 内部処理用のPointFオブジェクト1 */
    final private PointF m_tmp1 = new PointF();
    /** 内部処理用のPointFオブジェクト2 */
    final private PointF m_tmp2 = new PointF();
    /** 内部処理用のPointFオブジェクト3 */
    final private PointF m_tmp3 = new PointF();
    /** 内部処理用のPointFオブジェクト4 */
    final private PointF m_tmp4 = new PointF();


    /**
     * m_centerPoints is not created here because its size depends on the smoothness in force when
     * a stroke begins; both ratios start at 0, which turns inferred segments off.
     */
    public DrUtMiddlePointSmoother() {
        m_resultPoints = DrAcPointArray.newPointArray();
        m_inferentialPoints = DrAcPointArray.newPointArray();

        m_smoothness = 0;
        m_inferenceRatio1 = m_inferenceRatio2 = 0;

        m_began = m_added = m_ending = false;
    }

    /** 平滑化された座標の配列を返します。*/
    @Override
    public PointArray resultPoints() {
        return m_resultPoints;
    }

    /** 推論ベクトルの座標の配列を返します。*/
    @Override
    public PointArray inferentialPoints() {
        return m_inferentialPoints;
    }

    /** 追跡を開始します。*/
    @Override
    public int beginAtPoint(PointF point) {
        // A second begin without endAtPoint is logged and ignored; each tracking method returns
        // the number of points it appended, 0 here.
        if (m_began) {
            DrUtLogger.error(0, null);
            return 0;
        }
        m_began = true;
        m_added = false;
        int localIndex;
        // Every slot starts at the start point, so early moves average toward the start. Example:
        // smoothness 2 gives three slots all equal to the start point.
        final int capacity = m_smoothness + 1;
        m_centerPoints = DrAcPointArray.newPointArrayWithCapacity(capacity);
        for (localIndex = 0; localIndex < capacity; localIndex++) {
            DrAcPointArray.addPoint(point, m_centerPoints);
        }
        // Appended after any points from earlier strokes, which stay until clear().
        DrAcPointArray.addPoint(point, m_resultPoints);

        return 1;
    }

    /** 座標を追加します。 */
    @Override
    public int moveAtPoint(PointF point) {
        if (!m_began) {
            DrUtLogger.error(0, null);
            return 0;
        }
        // Only the segment inferred by the latest move is kept.
        DrAcPointArray.removeAllPoints(m_inferentialPoints);
        // m_centerPoints 配列の末尾を現時点の座標で置き換える。
        PointF beginPoint = DrAcPointArray.pointAtIndex(m_smoothness, m_centerPoints, m_tmp1);
        PointF centerPoint = copy(point, m_tmp2);
        PointF addedPoint = copy(beginPoint, m_tmp3);
        DrAcPointArray.replacePointAtIndex(m_smoothness, point, m_centerPoints);

        int localIndex;
        // m_tmp starts as the new raw point so that with smoothness 0 the loop is skipped and that
        // raw point is what gets appended.
        final PointF m_tmp = m_tmp4;
        m_tmp.set(centerPoint);

        // 過去座標から滑らかな現時点座標を引き出す。
        for (localIndex = m_smoothness; localIndex > 0; localIndex--) {
            int index = localIndex - 1;
            // At the lowest level addedPoint takes the old value of slot 1, which is appended
            // ahead of the new slot-0 midpoint.
            if (index == 0) {
                addedPoint.set(beginPoint);
            }
            float x = (beginPoint.x + centerPoint.x)/2;
            float y = (beginPoint.y + centerPoint.y)/2;
            m_tmp.set(x, y);
            beginPoint.set(DrAcPointArray.pointAtIndex(index, m_centerPoints));   // 座標を取得。
            centerPoint.set(m_tmp); // centerPoint を更新。

            DrAcPointArray.replacePointAtIndex(index, m_tmp, m_centerPoints); // 座標を更新。
        }
        // Every move appends exactly two points, which is why it returns 2.
        DrAcPointArray.addPoint(addedPoint, m_resultPoints);
        DrAcPointArray.addPoint(m_tmp, m_resultPoints);
        // An inferred segment needs an earlier move in this stroke, both ratios above zero and at
        // least one level, and is skipped while endAtPoint flushes.
        if (!m_ending && m_added && m_inferenceRatio1 > 0 && m_inferenceRatio2 > 0 && m_smoothness > 0) { // 推論ベクトルを付加する。
            addedPoint.set(DrAcPointArray.pointAtIndex(1, m_centerPoints));
            beginPoint.set(DrAcPointArray.pointAtIndex(m_smoothness, m_centerPoints));
            centerPoint.set(DrAcPointArray.pointAtIndex(m_smoothness - 1, m_centerPoints));
            // Starts at slot 1 and adds the step from slot m_smoothness - 1 to slot m_smoothness;
            // the result is then passed with each ratio in turn to getDivisionOfSegment.
            m_tmp.set(addedPoint.x + beginPoint.x - centerPoint.x, addedPoint.y + beginPoint.y - centerPoint.y);
            m_tmp.set(DrUtPathUtility.getDivisionOfSegment(m_tmp, beginPoint, m_inferenceRatio1, 1.0f));
            m_tmp.set(DrUtPathUtility.getDivisionOfSegment(addedPoint, m_tmp, m_inferenceRatio2, 1.0f));
            DrAcPointArray.addPoint(addedPoint, m_inferentialPoints);
            DrAcPointArray.addPoint(m_tmp, m_inferentialPoints);
        }
        m_added = true;
        return 2;
    }

    /** 追跡を終了します。 */
    @Override
    public int endAtPoint(PointF point) {
        if (!m_began) {
            DrUtLogger.error(0, null);
            return 0;
        }
        // Taken first so the return value is the number of points this call appended.
        int count = DrAcPointArray.count(m_resultPoints);
        int smoothness;
        if (m_added && (smoothness = m_smoothness) != 0) {
            // An end point exactly equal to the last raw point gets one fewer flush pass, so that
            // point is not pushed twice.
            if (point.equals(DrAcPointArray.pointAtIndex(m_smoothness, m_centerPoints))) { // 終点が追跡されている。
               m_smoothness--; // 重複させない為に、追跡回数を1減らす。
            }
            m_ending = true; // 終点へ向けて追跡するフラグをセット。
            // Each pass calls moveAtPoint with the end point while m_smoothness drops by one, so
            // moveAtPoint treats a lower slot as the raw one each time; passes run from the
            // starting value down to 0. Example: smoothness 2 and a new end point give three
            // passes and six result points.
            do {
                moveAtPoint(point); // 終点へ向けて追跡。
            } while (m_smoothness-- > 0);
            m_ending = false;
            m_smoothness = smoothness; // 設定を元に戻す。
        } else {
            // With no moves, or with smoothness 0, the last raw point and the end point are
            // appended. Example: begin then end with no move leaves start, start, end.
            DrAcPointArray.addPoint(DrAcPointArray.pointAtIndex(m_smoothness, m_centerPoints), m_resultPoints);
            DrAcPointArray.addPoint(point, m_resultPoints);
        }
        // Emptying the slots and clearing the flags lets the next beginAtPoint run, while
        // m_resultPoints keeps its points.
        DrAcPointArray.removeAllPoints(m_centerPoints);
        DrAcPointArray.removeAllPoints(m_inferentialPoints);
        m_began = m_added = false;
        return DrAcPointArray.count(m_resultPoints) - count;
    }

    /** 座標配列の追跡状況をクリアします。*/
    @Override
    public void clear() {
        // The arrays are emptied rather than replaced, so objects returned earlier by
        // resultPoints() and inferentialPoints() remain the ones in use; the settings are kept.
        DrAcPointArray.removeAllPoints(m_resultPoints);
        DrAcPointArray.removeAllPoints(m_inferentialPoints);
        if (m_centerPoints != null) {
            DrAcPointArray.removeAllPoints(m_centerPoints);
        }
        m_began = m_added = false;
    }

    /** 平滑さ(=追跡回数)を取得します。*/
    public int smothness() {
        return m_smoothness;
    }
    /** 平滑さを「追跡回数」で表して設定します。
     平滑さは直前座標までの追跡回数で表します。*/
    public void setSmoothness(int smoothness) {
        // Refused mid-stroke because m_centerPoints was sized from the old value and moveAtPoint
        // indexes it by m_smoothness.
        if (m_began) {
            DrUtLogger.error(0, null);
            return;
        }
        m_smoothness = smoothness;
    }

    /** 推論ベクトルの長さをどの程度にするかの割合を返します。*/
    public float inferenceRatio1() {
        return m_inferenceRatio1;
    }
    /** 推論ベクトルの長さを直前ベクトルの長さの何倍にするかを指定します。*/
    public void setInferenceRatio1(float inferenceRatio1) {
        // Refused mid-stroke, like setSmoothness.
        if (m_began) {
            DrUtLogger.error(0, null);
            return;
        }
        m_inferenceRatio1 = inferenceRatio1;
    }

    /** 推論ベクトルの角度をどの程度にするかの割合を返します。*/
    public float inferenceRatio2() {
        return m_inferenceRatio2;
    }
    /** 推論ベクトルの角度を「過去2群点を結ぶ線分」と「推論ベクトル」の角をどの程度にするかの比率で指定します。*/
    public void setInferenceRatio2(float inferenceRatio2) {
        if (m_began) {
            DrUtLogger.error(0, null);
            return;
        }
        m_inferenceRatio2 = inferenceRatio2;
    }

    /** 平滑化された座標配列を取得します。*/
    static PointArray smoothPoints(PointArray srcPoints, int smoothness) {
        // Null input is logged and gives null; empty input is logged and returned as it is.
        if (srcPoints == null) {
            DrUtLogger.error(0, null);
            return null;
        }
        int pointCount = DrAcPointArray.count(srcPoints);
        PointArray dstPoints = null;
        switch (pointCount) {
        case 0:
            DrUtLogger.error(1, null);
            dstPoints = srcPoints;

            break;
        // One point becomes three copies, the same shape a begin and end with no moves produce.
        case 1: {
            PointF point = DrAcPointArray.lastPoint(srcPoints);
            dstPoints = DrAcPointArray.newPointArrayWithCapacity(3);
            DrAcPointArray.addPoint(point, dstPoints);
            DrAcPointArray.addPoint(point, dstPoints);
            DrAcPointArray.addPoint(point, dstPoints);
            break;
        }
        default:
            // スムーザを生成して、全座標配列を追加して終了。
            DrUtMiddlePointSmoother smoother = new DrUtMiddlePointSmoother();
            smoother.setSmoothness(smoothness);
            smoother.beginAtPoint(DrAcPointArray.pointAtIndex(0, srcPoints));
            for (int index = 1; index < pointCount - 1; index++) {
                smoother.moveAtPoint(DrAcPointArray.pointAtIndex(index, srcPoints));
            }
            smoother.endAtPoint(DrAcPointArray.pointAtIndex(pointCount - 1, srcPoints));
            dstPoints = smoother.resultPoints();
        }
        return dstPoints;
    }
}
