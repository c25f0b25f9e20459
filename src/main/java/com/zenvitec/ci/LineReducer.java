/*
 * Simplifies a pen stroke polyline into fewer points and tags each kept segment as straight or
 * curved. reducePoints copies the points and optional millisecond times, keeps index 0, then picks
 * break points either by recursive farthest-point splitting (reduce) or, in sequential mode, by
 * stepping forward with findNext. It then drops kept points too close to the end, appends the last
 * index, and lets insertLinearMarker rebuild reducedPoints while writing per-segment codes into
 * segmentAttr and penAttr. Methods pass results through shared fields: makeEquation sets lineA/B/C
 * for distToLine, the two farthest-point searches set maxDist, and lastAddedIndex serves both
 * point selection and output. Sequential use needs initSequential before any addPoint call.
 */
package com.zenvitec.ci;

import android.graphics.PointF;

import java.util.ArrayList;
import java.util.List;

public class LineReducer {
    /**
     * first_t and last_t are second thresholds compared with stayTimeFor in updateGoStop; lambda
     * is the distance radius it measures, divided by scaleOfInputTime.
     */
    static final double first_t = 0.1;
    static final double last_t = 0.05;
    static final int lambda = 15;

    /**
     * deltaOfInputTime/scaleOfInputTime is the base distance unit used throughout; with the
     * defaults a point must lie at least 0.95 from a chord to force a split.
     */
    public double scaleOfInputTime = 1;
    public double deltaOfInputTime = 0.95;
    public double linearThreshold = 0.03; // 直線化する距離のしきい値
    public double linearCancelThreshold = 0.03; // 曲線化処理のしきい値
    public double headingNoiseFactor = 2; // 始点がノイズの場合、nPで叩き落とす
    public double continuousNoiseFactor = 0; // 連続する点がノイズの場合、nPで叩き落とす
    public double tailingNoiseFactor = 2; // 終点がノイズの場合、nPで叩き落とす
    public double curvedLimitAngle = 67.1053; // 曲線間と判断するしきい値
    public double minimumLineLength = 0; // dP以下を直線にしない
    public double curvePriority = 4.0;
    public double longestReduceDistance = 20.0;
    /**
     * Segment i goes into byte i/4 at bit shift (i%4)*2, so segment 5 uses bits 2-3 of byte 1;
     * null disables this output.
     */
    public List<Byte> segmentAttr;   // byte(2bit*4segs) per 4segment
    /**
     * Indexes 2 and 3 hold the start and end stop flags; segment i is stored at index i+4.
     */
    public List<Byte> penAttr; // 4バイトのヘッダの後、セグメントごとに1バイト
    public List<PointF> reducedPoints = new ArrayList<PointF>(); // セットされるのではなく、内部処理した結果がセットされる

    boolean isPrevLinearlized; // 直前のセグメントが直線になっているかどうか
    List<PointF> orgPoints;
    List<Long> orgTimes; // ミリ秒
    List<Integer> reducedIndexes;
    /**
     * lineA/B/C stay valid only until the next makeEquation call; maxDist is read by callers right
     * after findFarest or findEuclidFarest returns.
     */
    double lineA, lineB, lineC;
    double maxDist;
    /**
     * sequentialStart is the index findNext resumes from in addPoint.
     */
    int lastAddedIndex, sequentialStart;


    /*
     * メインルーチン
     *   reducePoints(...)
     *     reducedPoints  orgPoints orgTimes  reducedIndexes を初期化
     *     addIndex(0)
     *     reduce(0, n)   // n=データ点番号の最大値
     *       findFarest(0, n)
     *       reduce(0, Pmax)
     *         findFarest()
     *         reduce(0, Pmax1)
     *         ...
     *       addIndex(Pmaxi)
     *     
     *     for (int i=1; i < reducedIndexes.size(); i++)
     *       addReduced(Pi,)
     */
    
    double dist(PointF P, PointF Q)
    {
        double dx, dy;
        dx = P.x-Q.x;
        dy = P.y-Q.y;
        return Math.sqrt(dx*dx+dy*dy);
    }

    double distIndex(int I, int J)
    {
        return dist(orgPoints.get(I), orgPoints.get(J));
    }

    // 数値sを末尾に追加する（直前の点に近すぎる場合は追加しない）
    void addIndex(int s)
    {
    	// The first index is always kept; the second is dropped if within
    	// deltaOfInputTime*headingNoiseFactor (1.9 by default) of the first kept point; later ones
    	// use continuousNoiseFactor, whose default 0 drops nothing.
    	int sz = reducedIndexes.size();
    	if (sz == 1) {
            if (distIndex(lastAddedIndex, s) < deltaOfInputTime*headingNoiseFactor/scaleOfInputTime) return; // NormalCase
    	}
        else if (sz > 1) {
            if (distIndex(lastAddedIndex, s) < deltaOfInputTime * continuousNoiseFactor / scaleOfInputTime) return;
    	}
        lastAddedIndex = s;
        reducedIndexes.add(s);
    }

    // orgPoints[Pi]とorgPoints[Pj]を通る直線の方程式Ax+BY+C=0の係数 A,B,C を求める
    void makeEquation(int Pi, int Pj)
    {
        // The normal vector is (-dy, dx); for P=(0,0), Q=(2,0) this gives A=0, B=2, C=0, and the
        // point (1,1) then measures 2/2 = 1 in distToLine. P and Q must differ or the divisor is
        // zero, which is why reduce routes that case elsewhere.
        PointF P = orgPoints.get(Pi);
        PointF Q = orgPoints.get(Pj);
        double x = Q.x-P.x;
        double y = Q.y-P.y;
        lineA = -y;
        lineB = x;
        lineC = y*P.x-x*P.y;
    }

    // pointと求めた直線の距離の符号付きを求める
    double distToLine(int index)
    {
        // The sign only tells which side of the line the point lies on, so the searches use the
        // absolute value.
        PointF point = orgPoints.get(index);
        double dist = lineA*point.x+lineB*point.y+lineC;
        dist /= Math.sqrt(lineA*lineA + lineB*lineB);
        return dist;
    }

    double distToLineAbs(int index)
    {
    	double dist = distToLine(index);
    	if (dist < 0.0) {
    		dist = -dist; 
    	}
        return dist;
    }

    // 求めた直線と一番離れた点indexを求め、maxDistにセット
    int findFarest(int Pi, int Pj)
    {
    	// Returns the interior index farthest from the current line, or -1 with maxDist 0 when
    	// there is no interior point. For spans of 6 or more it samples every third point, then
    	// searches only the window around the best sample; for Pi=0, Pj=10 it samples 3, 6 and 9,
    	// and if 6 wins it then checks 4 through 8.
    	int index;
        maxDist = 0;
        if (Pj-Pi >= 6) {
        		index = -1;
        		// 3点おきに粗く探索
        		for (int i = Pi+3; i < Pj; i += 3) {
        				double d = distToLineAbs(i);
        				if (index == -1 || maxDist < d) {
        					maxDist = d; index = i;
        				}
        		}
        		Pi = index - 3;
        		if (index+3 < Pj) {
        			Pj = index+3;
        		}
        } else {
        index = -1;
        }
        for (int i = Pi+1; i < Pj; i++) {
        	double d = distToLineAbs(i);
        	if (index == -1 || maxDist < d) {
        		maxDist = d; index = i;
        	}
        }
        return index;
    }

    // 始点から次の始点を求める。終点の場合はその添字を返す
    int findNext(int start)
    {
        // Grows the end from start: once a point lies at least one base unit off the chord, that
        // farthest point is returned as the next break. Otherwise it cuts at the end point after 5
        // steps or once the straight distance exceeds longestReduceDistance/scaleOfInputTime.
        for (int end = start+1; end < orgPoints.size(); end++) {
            if (end >= start+2) {
                makeEquation(start, end);
                int current = findFarest(start, end);
                if (maxDist >= deltaOfInputTime/scaleOfInputTime) return current;
            }
            // 5点ごと、または一定距離を超えたら区切る
            if (end == start+5 || distIndex(start,end) > longestReduceDistance/scaleOfInputTime) {
                return end;
            }
        }
        // Reaching the last index means no break was found; addPoint treats this as undecided.
        return orgPoints.size()-1;
    }

    // Euclid距離の最遠点を選定
    int findEuclidFarest(PointF P, int Pi, int Pj)
    {
    	// Same coarse-then-fine search as findFarest, but by straight distance from P instead of
    	// distance from the line.
    	int index;
        maxDist = 0.0;
        if (Pj-Pi >= 6) {
        	index = -1;
        	// 3点おきに粗く探索
        	for (int i = Pi+3; i < Pj; i += 3) {
        		double d = dist(P, orgPoints.get(i));
        		if (index == -1 || maxDist < d) {
        			maxDist = d; index = i;
        		}
        	}
        	Pi = index - 3;
        	if (index+3 < Pj) {
        		Pj = index + 3;
        	}
        } else {
        index = -1;
        }
        for (int i = Pi+1; i < Pj; i++) {
        	double d = dist(P, orgPoints.get(i));
        	if (index == -1 || maxDist < d) {
        		maxDist = d;
        		index = i;
        	}
        }
        return index;
    }

    // 与えられた範囲に対して点列を削減する
    void reduce(int Pi, int Pj)
    {
        // A span with no interior point has nothing to remove.
        if (Pi==Pj || Pi+1==Pj) return;
        PointF P = orgPoints.get(Pi);
        PointF Q = orgPoints.get(Pj);
        // start=endだとlineA,B,Cは求まらないから,別の処理振り分け
        if (P.x == Q.x && P.y == Q.y) {
            // When start and end coincide, the stroke is split at the point farthest from that
            // shared position.
            int current = findEuclidFarest(P, Pi, Pj);
            reduce(Pi, current); addIndex(current); reduce(current, Pj);
            return;
        }
        // start=endではない走行シーケンス
        makeEquation(Pi, Pj);
        int current = findFarest(Pi, Pj);
        // Recursing left, adding current, then recursing right keeps reducedIndexes in ascending
        // order.
        if (maxDist >= deltaOfInputTime/scaleOfInputTime) {
            // 距離Max点を挟んで前後をそれぞれ再帰処理
            reduce(Pi, current); addIndex(current); reduce(current, Pj);
        } else {
            // 中点から最も遠い点が始点終点間の距離の半分より遠ければ追加する
            PointF center = new PointF((P.x + Q.x)/2, (P.y+Q.y)/2);
            // For P=(0,0), Q=(4,0), a point is added only if it lies more than 2 from (2,0), such
            // as (-1,0) where the stroke runs back past an endpoint.
            current = findEuclidFarest(center, Pi, Pj);
            if (maxDist > distIndex(Pi,Pj)/2.0) {
                addIndex(current);
            }
        }
    }

    /**
     * For i=5 and att=2, bits 2-3 of byte 1 are cleared and set to 8. For penAttr, 3 points with
     * att 2 store (3<<2)|2 = 14; counts above 15 are capped. Bytes are appended only when the
     * index reaches the list end, so segments must arrive in order.
     */
    void putSegmentAttr(int i, int att, int npoints) {
        if (segmentAttr != null) {
            int index = i/4; // 1バイトに 4seg*2bit
            if (segmentAttr.size() <= index) {
                segmentAttr.add((byte)0);
            }
            int bitshift = (i%4)*2;
            byte a = segmentAttr.get(index);
            a &=~(3<<bitshift);
            segmentAttr.set(index, (byte)(a | (att<<bitshift)));
        }
        if (penAttr != null) {
            int index = i+1 + 3;
            int a = (npoints>15)?15:npoints; // 曲線セグメントの頂点数
            a <<= 2;
            a |= att;
            if (index == penAttr.size()) {
                penAttr.add((byte)a);
            } else {
                penAttr.set(index, (byte)a);
            }
        }
    }

    // 点を reducedPoints に追加し、セグメント属性をセットする
    // 直線なら 0、直前の点と隣接していれば 2、それ以外は 1
    void addReduced(int i, boolean isLinear) {
        // The first output point has seg_idx -1 and starts no segment.
        reducedPoints.add(orgPoints.get(i));
        int seg_idx = reducedPoints.size()-2;
        if (seg_idx != -1) {
            int b;
            // npoints is the count of original points skipped; if the previous output index was 4
            // and i is 8, it is 3 and the code is 1.
            if (isLinear) b = 0;
            else if (i == lastAddedIndex+1) b = 2;
            else b = 1;
            putSegmentAttr(seg_idx, b, i - lastAddedIndex - 1);
        }
        lastAddedIndex = i;
    }

    // 角度を取得する。反時計回りを+とする
    // 座標系が反転しているスクリーン座標系で呼び出すので注意
    double angle(int i, int ctrl, int j)
    {
    	// Returns the turning angle at ctrl in degrees: the magnitude comes from acos of the
    	// normalized dot product and the sign from asin of the cross product. For P=(0,0),
    	// Q=(1,0), R=(1,1) this gives 90, R=(1,-1) gives -90, and a straight run gives 0.
    	final double pi = Math.PI;
        PointF P = orgPoints.get(i);
        PointF Q = orgPoints.get(ctrl);
        PointF R = orgPoints.get(j);

        double x1 = Q.x-P.x;
        double y1 = Q.y-P.y;

        double x2 = R.x-Q.x;
        double y2 = R.y-Q.y;

        double len = Math.sqrt(x1*x1+y1*y1)*Math.sqrt(x2*x2+y2*y2); 
        double theta = 180.0 * Math.asin((x1*y2 - x2*y1)/len) / pi;    // asin() = 0～±90°
        double thetaCos = 180.0 * Math.acos((x1*x2+y1*y2)/len) / pi;     // acos() = 0～180°
        // 反時計回りが正
        if (theta < 0) thetaCos *= -1;
        
        return thetaCos;
    }

    /**
     * Overwrites the shared line and maxDist; with d=10 and the default threshold 0.03, the
     * segment is straight if no point deviates by 0.3 or more.
     */
    boolean isLinear(int Pi, int Pj, double d)
    {
        makeEquation(Pi, Pj);
        findFarest(Pi, Pj);
        return maxDist/d < linearThreshold;
    }

    /**
     * True when the turn is smaller than the threshold. After a curved segment the default
     * threshold becomes 268.4, above 180, so every angle counts as small.
     */
    boolean isCancelAngle(double ag) {
        double th = curvedLimitAngle;
        if ( ! isPrevLinearlized) {
            // 前の segment が直線でなければ、しきい値を curvePriority 倍する
            th *= curvePriority;
        }
        if (th > 180) { return true; }
        if (-th < ag && ag < th) return true;
        return false;
    }

    // 点の周辺での滞在時間（秒）を求める
    double stayTimeFor(int pos) {
        // Expands outward by taking the nearer neighbor on either side until the two outermost
        // distances sum to lambda/scaleOfInputTime, then returns the time between those two
        // points. Returns 0 if both ends of the stroke are reached first.
        PointF center = orgPoints.get(pos);
        int P1 = pos, P2 = pos;
        double d1 = 0, d2 = 0;
        while (d1+d2 < lambda/scaleOfInputTime) {
            double dist1 = Double.MAX_VALUE, dist2 = Double.MAX_VALUE;
            if (P1-1 >= 0) {
                dist1 = CI.dist(center, orgPoints.get(P1-1));
            }
            if (P2+1 < orgPoints.size()) {
                dist2 = CI.dist(center, orgPoints.get(P2+1));
            }
            if (dist1 == Double.MAX_VALUE && dist2 == Double.MAX_VALUE) {
                return 0;
            }
            else if (dist1 < dist2) {
                d1 = dist1; P1--;
            } else {
                d2 = dist2; P2++;
            }
        }
        return (orgTimes.get(P2)-orgTimes.get(P1))/1000.0;
    }

    // ストローク始点の滞在時間が　first_ｔを超えるか,終点の滞在時間が　last_tを超えるか判定
    void updateGoStop() {
        // Flags are only set when every point has a time; otherwise they keep the zeros written by
        // reset.
        if (penAttr == null) return;
        if (orgPoints.size() > 0 && orgPoints.size() == orgTimes.size()) {
            {
                boolean isStop = stayTimeFor(0) > first_t;
                penAttr.set(2, (byte)(isStop?1:0));
            }
            {
                boolean isStop = stayTimeFor(orgPoints.size()-1) > last_t;
                penAttr.set(3, (byte)(isStop?1:0));
            }
        }
    }

    void insertLinearMarker() {
        // Rebuilds the output from reducedIndexes, which must start with 0 and have at least 2
        // entries. A segment is straight when it is nearly flat, longer than minimumLineLength
        // units, and either a neighboring turn is large or the neighboring segment is short
        // compared with it.
        reducedPoints.clear();
        updateGoStop();
        addReduced(0, false);
        // With only two indexes, the stroke is emitted as one curved segment from the first to the
        // last point.
        if (reducedIndexes.size() == 2) {
            // 打点型
            addReduced(reducedIndexes.get(reducedIndexes.size()-1), false);
            return;
        }
        int Pi = reducedIndexes.get(1), Pj = reducedIndexes.get(2);
        boolean isDotOrLine = false;
        double len0 = distIndex(0, Pi);
        double len1 = distIndex(Pi, Pj);
        double theta = angle(0, Pi, Pj);
        // The first segment has no predecessor, so the angle threshold stays unscaled.
        isPrevLinearlized = true; // for init phase
        // With len0=10 and len1=0.2, 0.2 is not above 0.3, so the segment is straight if flat
        // enough, whatever the angle.
        if (isLinear(0, Pi, len0) && len0 > minimumLineLength*deltaOfInputTime/scaleOfInputTime && ( ! isCancelAngle(theta) || ! (len1 > linearCancelThreshold*len0))) {
            isDotOrLine = true;
        }
        addReduced(Pi, isDotOrLine);
        for (int i = 3; i < reducedIndexes.size(); i++) {
            int Pk = reducedIndexes.get(i);
            double len2 = distIndex(Pj, Pk);
            double theta2 = angle(Pi, Pj, Pk);
            // The previous decision must be stored before isCancelAngle runs, because it scales
            // the threshold.
            isPrevLinearlized = isDotOrLine;
            isDotOrLine = false;
            if (isLinear(Pi, Pj, len1) && len1 > minimumLineLength * deltaOfInputTime / scaleOfInputTime && (!isCancelAngle(theta) || !(len0 > len1 * linearCancelThreshold) || !isCancelAngle(theta2) || !(len2 > len1 * linearCancelThreshold))) {
                isDotOrLine = true;
            }
            addReduced(Pj, isDotOrLine);
            Pi = Pj; Pj = Pk; len0 = len1; len1 = len2; theta = theta2;
        } 
        // The final segment checks only the turn at its start, since nothing follows it.
        isPrevLinearlized = isDotOrLine;
        isDotOrLine = false;
        if (isLinear(Pi, Pj, len1) && len1 > minimumLineLength*deltaOfInputTime/scaleOfInputTime && ( ! isCancelAngle(theta) || !(len0 > len1*linearCancelThreshold))) {
            isDotOrLine = true;
        }
        addReduced(Pj, isDotOrLine);
    }

    void reset()
    {
    	// Rewrites the four penAttr header bytes and replaces the working lists;
    	// isSequentialReduce is left unchanged.
    	reducedPoints.clear();
        if (segmentAttr != null) {
            segmentAttr.clear();
        }
        if (penAttr != null) {
            penAttr.clear();
            penAttr.add((byte)0xf0);
            penAttr.add((byte)0);
            penAttr.add((byte)0);       // 始点の停止
            penAttr.add((byte)0);       // 終点の停止
        }
        reducedIndexes = new ArrayList<Integer>();
        orgPoints = new ArrayList<PointF>();
        orgTimes = new ArrayList<Long>();
    }

    /**
     * The returned list is the internal reducedPoints, cleared on the next call. Inputs of two or
     * fewer points are returned as is, without segment attributes.
     */
    public List<PointF> reducePoints (List<PointF> w, List<Long> ot)
    {
        reset();
        orgPoints.addAll(w);
        if (ot != null) orgTimes.addAll(ot);
        if (w.size() <= 2) {
            reducedPoints.addAll(w);
            return reducedPoints;
        }
        
        int last = orgPoints.size()-1;
        int i = 0;
        addIndex(0);
        if (isSequentialReduce) {
            for (i = findNext(0); i != last; i = findNext(i)) {
                addIndex(i);
            }
        } else {
            reduce(0, last);
        }
        // 終点に近すぎる点を取り除く
        while (reducedIndexes.size() > 1) {
            // Kept points within deltaOfInputTime*tailingNoiseFactor (1.9 by default) of the last
            // point are removed so the final segment is not tiny.
            if (distIndex(reducedIndexes.get(reducedIndexes.size()-1), last) < deltaOfInputTime*tailingNoiseFactor/scaleOfInputTime) { reducedIndexes.remove(reducedIndexes.size()-1); continue; }
            break;
        }
        reducedIndexes.add(last);
        insertLinearMarker();
        return reducedPoints;
    }
    
    public List<PointF> reducePoints (List<PointF> w) {
        return reducePoints(w, null);
    }

    ////////////////////////////////////////////////////////////////////////////////
    // 逐次削減用
    ////////////////////////////////////////////////////////////////////////////////
    boolean isSequentialReduce = false;
    /**
     * Must be called before addPoint; it also makes later reducePoints calls use findNext
     * stepping.
     */
    public void initSequential() {
        reset();
        isSequentialReduce = true;
        sequentialStart = 0;
    }
    /**
     * A time of -1 means no time is recorded.
     */
    public void addPoint(PointF P, long time, boolean isPending) {
        orgPoints.add(P);
        if (time != -1) orgTimes.add(time);
        int i = orgPoints.size()-1;
        // The first point is always kept. On a pending call the end point is appended only for
        // this output; the committed indexes are restored afterwards.
        if (i == 0) {
            addIndex(0);
        } else if (isPending) {
            int lastsz = orgPoints.size();
            if (lastsz <= 2) {
                reducedPoints.clear();
                reducedPoints.addAll(orgPoints);
                return;
            }
            // The trimming and appending below would permanently change the committed selection,
            // and insertLinearMarker moves lastAddedIndex, so both are saved and restored.
            List<Integer> committed = new ArrayList<Integer>(reducedIndexes);
            int committedLast = lastAddedIndex;
            while (reducedIndexes.size() > 1) {
                if (distIndex(reducedIndexes.get(reducedIndexes.size()-1), lastsz-1) < deltaOfInputTime*tailingNoiseFactor/scaleOfInputTime) { reducedIndexes.remove(reducedIndexes.size()-1); continue; }
                break;
            }
            reducedIndexes.add(lastsz-1);
            insertLinearMarker();
            reducedIndexes = committed;
            lastAddedIndex = committedLast;
            return;
        } else if (orgPoints.size()-1 == 1) {
            // 2点目は何もしない
        } else {
            // A result equal to the newest index means the segment is not closed yet, so nothing
            // is committed until more points arrive.
            int next = findNext(sequentialStart);
            if (next != orgPoints.size()-1) {
                addIndex(next);
                sequentialStart = next;
            }
        }
        // Output here ends at the last committed index, because the newest point is not appended.
        if (reducedIndexes.size() >= 2) {
            insertLinearMarker();
        }
        return;
    }
    public void addPoint(PointF P, boolean isPending) { addPoint(P, -1, isPending); }
}
