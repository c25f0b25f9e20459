/*
 * Smooths a live stroke by passing each new touch through a cascade of midpoint averages,
 * mSmoothness levels deep, and collects the output in mSmoothedPoints. The first addPoint on an
 * empty list seeds the cascade state in mPrevPoints. Each later touch that moved emits one
 * averaged point, which trails the pen. endStroke then flushes midpoints toward the newest touch
 * and adds that touch itself, so the stroke ends where the pen lifted.
 */
package com.zenvitec.mazec.stroke;

import java.util.ArrayList;
import java.util.List;

public class StrokePointSamplerMidPoint implements StrokePointSampler {
    private static final int MAX_SMOOTHNESS = 4;
    
    /**
     * The constructor replaces this value. mPrevPoints is indexed up to mSmoothness, so it must
     * stay within 0..MAX_SMOOTHNESS.
     */
    private int mSmoothness = MAX_SMOOTHNESS;
    /**
     * Caps how many flushed midpoints endStroke emits; 0 leaves only the final raw touch.
     */
    private int mEndSmoothness;
    List<StrokeTouch> mSmoothedPoints = new ArrayList<StrokeTouch>();
    
    // 最大4点分のポイントを記録しておくサイズ5の配列
    // mPrevPoints[0] が一番新しく追加された点
    StrokeTouch[] mPrevPoints = new StrokeTouch[MAX_SMOOTHNESS + 1];
    
    // タッチを終了する時に利用するワーク用ポイント配列
    // サイズは maxSmoothness (最大4点）
    private StrokeTouch[] mWorkEndStroke = new StrokeTouch[MAX_SMOOTHNESS];
    /**
     * Input for each recursive step of getPointsForEndPoint: slot 0 holds the next deeper stored
     * level, and the following slots hold the previous step's midpoints.
     */
    private StrokeTouch[] mWorkEndPoint = new StrokeTouch[MAX_SMOOTHNESS];

    public StrokePointSamplerMidPoint(int smoothness, int endSmoothness) {
        mSmoothness = smoothness;
        mEndSmoothness = endSmoothness;
    }
    
    @Override
    public void reset() {
        mSmoothedPoints.clear();
    }
    
    @Override
    public void addPoint(StrokeTouch newPoint) {
        if (mSmoothedPoints.size() == 0) {
            setStartPoint(newPoint);
        }
        else {
            StrokeTouch lastPoint = mPrevPoints[0];
            // A touch at the same position is dropped, so the cascade never averages a point with
            // an unmoved copy of itself.
            if (lastPoint.x != newPoint.x || lastPoint.y != newPoint.y) {
                addMiddlePoint(newPoint);
            }
        }
    }
    
    @Override
    public void endStroke() {
        int nbPoints = mSmoothedPoints.size();
        // With smoothness 0 every touch was already emitted raw, so nothing lags behind and
        // nothing is flushed.
        if (nbPoints == 0 || mSmoothness == 0) return;
        
        // Only the start point was emitted, so there is no cascade output to flush; the newest
        // touch is added only if it lies away from the start.
        if (nbPoints == 1) {
            StrokeTouch firstPoint = mSmoothedPoints.get(0);
            StrokeTouch lastPoint = mPrevPoints[0];

            if (firstPoint.x != lastPoint.x || firstPoint.y != lastPoint.y) {
                addSmoothedPoint(lastPoint);
            }
            return;
        }
        
        StrokeTouch[] allLastPoints = mPrevPoints;
        
        // Returns max(1, mSmoothness - 1) midpoints; smoothness 4, for example, yields 3, of which
        // at most mEndSmoothness are emitted.
        int endSmoothnessCount = getPointsForEndPoint(allLastPoints[0], allLastPoints, 1, 1, mWorkEndStroke);
        for (int i = 0; i < endSmoothnessCount && i < mEndSmoothness; i++) {
            addSmoothedPoint(mWorkEndStroke[i]);
        }

        // 常に最新の点を最終点として追加
        addSmoothedPoint(mPrevPoints[0]);
    }
    
    @Override
    public List<StrokeTouch> getSamplingPoints() {
        return mSmoothedPoints;
    }

    private void setStartPoint(StrokeTouch point) {
        reset();
        // Seeding every level with the start point pulls the first outputs toward it: with
        // smoothness 2 and start A, the next touch B yields 0.75A + 0.25B.
        for (int pi = 0; pi <= mSmoothness; pi++) {
            mPrevPoints[pi] = point;
        }
        addSmoothedPoint(point);
    }
    
    private void addMiddlePoint(StrokeTouch newPoint) {
        StrokeTouch thisPoint = newPoint;
        // Each level averages the incoming value with the value it stored last, then stores the
        // incoming one, so mPrevPoints[a1] holds the latest input to level a1. Times use integer
        // division, so 10 and 15 give 12.
        for (int a1 = 0; a1 < mSmoothness; a1++) {
            StrokeTouch nextPoint = new StrokeTouch(
                    (thisPoint.x + mPrevPoints[a1].x) / 2.0f,
                    (thisPoint.y + mPrevPoints[a1].y) / 2.0f,
                    (thisPoint.time + mPrevPoints[a1].time) / 2);
            mPrevPoints[a1] = thisPoint;
            thisPoint = nextPoint;
        }
        // This only matters when mSmoothness is 0: the loop does not run, and the raw touch is
        // stored here and emitted unchanged.
        mPrevPoints[0] = newPoint;
        addSmoothedPoint(thisPoint);
    }
    
    /**
     * 終了点用の中間点を求める
     * 
     * @param ptEnd           終了点の座標
     * @param ptsBellow       一段下の点の配列
     * @param begin_idx_under 一段下の点の配列の開始進数
     * @param rank            階調
     * @param pts4End         結果を格納する点配列
     * @return                点の数
     */
    private int getPointsForEndPoint(StrokeTouch ptEnd, StrokeTouch[] ptsBellow, int begin_idx_under, int rank, StrokeTouch[] pts4End) {
        int ptCount = 0;
        StrokeTouch ptPrev = ptsBellow[begin_idx_under];
        
        // Takes midpoints of adjacent entries from begin_idx_under on, then one last midpoint with
        // ptEnd. A call with begin 0 and rank r therefore yields r points, and the first call
        // (begin 1, rank 1) yields one point.
        for (int a1 = begin_idx_under + 1; a1 < rank; a1++) {
            StrokeTouch ptNext = ptsBellow[a1];
            StrokeTouch ptMid = new StrokeTouch(
                    (ptPrev.x+ptNext.x)/2.0f,
                    (ptPrev.y+ptNext.y)/2.0f,
                    (ptPrev.time+ptNext.time)/2);
            pts4End[ptCount++] = ptMid;
            ptPrev = ptNext;
        }
        
        StrokeTouch ptLast = new StrokeTouch(
                (ptPrev.x+ptEnd.x)/2.0f,
                (ptPrev.y+ptEnd.y)/2.0f,
                (ptPrev.time+ptEnd.time)/2);
        pts4End[ptCount++] = ptLast;
        
        int currentRank = rank + 1;
        // 処理する点の数が smoothness を超えない場合には再帰的に処理
        if (currentRank < mSmoothness) {
            mWorkEndPoint[0] = mPrevPoints[currentRank];
            // The results are copied into a separate array because the recursive call overwrites
            // pts4End while it reads its input.
            System.arraycopy(pts4End, 0, mWorkEndPoint, 1, ptCount);
            
            ptCount = getPointsForEndPoint(ptEnd, mWorkEndPoint, 0, currentRank, pts4End);
        }
        
        return ptCount;
    }
    
    private void addSmoothedPoint(StrokeTouch nextPoint) {
        mSmoothedPoints.add(nextPoint);
    }
    
}
