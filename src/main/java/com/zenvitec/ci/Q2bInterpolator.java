/*
 * Turns a time-ordered list of reduced points into a chain of quadratic Bézier segments in
 * bezierPoints, plus one attribute value per segment in penAttrArray after a four-entry header.
 * The caller assigns the public lists, then either calls solve once or calls reset and then update
 * repeatedly as points arrive, passing true on the last call. Per-point reduce counts and the
 * go/stop masks are read from the byte list penAttr at an offset that setDensityRecordOff caches.
 * When penAttr carries a hidden head or tail record, solve hands the same lists to
 * Q2bInterpolator2 instead. getRestoredPoints and searchNearest read the finished chain.
 */
package com.zenvitec.ci;

import android.graphics.PointF;

import java.util.ArrayList;
import java.util.List;

/**
  parameters:
	 ordered from time                             reducedPoints
   OUTPUT BEZIER runes descriptor                bezierPoints
   reduce count(1-7)                             penAttr
   OUTPUT penAttrArray: opaq(1-255)              penAttrArray (array<Number[2]>
   OUTPUT penAttrArray: log(sqrt(wet))  			     penAttrArray (array<Number[1]>

	 input Q2b data
	 output interpolated data
	 
**/

public class Q2bInterpolator {

  /**
   * Sentinel for densityRecordOff meaning the offset has not been computed yet, so
   * setDensityRecordOff will scan penAttr again.
   */
  static final int DENSITY_RECORD_UNKNOWN = -1;
  /**
   * Sentinel meaning penAttr has no density record, so reducedCount yields 0 and updateGoStop
   * leaves the header untouched.
   */
  static final int DENSITY_RECORD_NONE = -2;
  
  /**
   * Holds go mask, stop mask, 0f, 0f, then one value per quadratic segment, in the same order as
   * the segments in bezierPoints.
   */
  public List<Number>	penAttrArray;
  public List<PointF>	reducedPoints;
  public List<Byte>		penAttr;
  public List<Byte>		segmentAttr;
  /**
   * Laid out as a start point followed by (control, end) pairs, so segment k uses entries 2k, 2k+1
   * and 2k+2.
   */
  public List<PointF>	bezierPoints;
  
  /**
   * Index of the next reduced point that ends a triple in update, which lets later calls resume
   * there; 0 means no triple has been processed.
   */
  int cursor;
  boolean	hasHiddenPointRecord;
  int densityRecordOff;
 
	public double scaleOfInputTime	= 1.0;
	public double deltaOfInputTime	= 0.95;

  public double supplementAngle = 90.0;
  public double equalitySupplementAngle = 90.0;

  public Q2bInterpolator() {
  }
  
  /**
   * The constructor creates no lists, so the caller must assign them first; reducedPoints is kept
   * and only the outputs and cached offset are cleared.
   */
  public void reset() {
    cursor = 0;
	  bezierPoints.clear();
		penAttrArray.clear();
	  densityRecordOff = DENSITY_RECORD_UNKNOWN;
  }
  
  // penAttr[0] is the record id.
  // penAttr[1-] is the record itself.
  void setDensityRecordOff() {
    // The result is cached until reset sets the offset back to unknown.
    if (densityRecordOff != DENSITY_RECORD_UNKNOWN) return;
    densityRecordOff = DENSITY_RECORD_NONE;
    hasHiddenPointRecord = false;
    if (penAttr == null) return;
    // Without the expected record id in byte 0, the offset stays DENSITY_RECORD_NONE.
    if (penAttr.get(0) != -(byte)0x10) return;
    hasHiddenPointRecord = false;
    int off = 1;
    // Hidden head and tail records are skipped in that order, so off ends on the density record.
    byte b = penAttr.get(off);
    if (CI.isHiddenHeadRecord(b)) {
      hasHiddenPointRecord = true;
      off += CI.hiddenRecordSize(b);
    }
    b = penAttr.get(off);
    if (CI.isHiddenTailRecord(b)) {
      hasHiddenPointRecord = true;
      off += CI.hiddenRecordSize(b);
    }
    densityRecordOff = off;
  }
  
  // penAttr[0] is the record id.
  // penAttr[1-] is the record itself.
  int reducedCount(int i) {
    if (densityRecordOff == DENSITY_RECORD_NONE) return 0;
    // Skips the record byte and the two mask bytes; with densityRecordOff 3 and i 0, the byte read
    // is penAttr[6].
    i = densityRecordOff + 1 + 2 + i;
    if (i >= penAttr.size()) return 0;
    // Keeps bits 2 to 5; a byte of 0xAC gives 11.
    return ((byte)(((byte)penAttr.get(i)) >> 2)) & 0xf;
  }
  
  // The first two penAttrArray records are [ goMask, stopMask ].
  void updateGoStop() {
    if (densityRecordOff == DENSITY_RECORD_NONE) return;
    // Needs the header entries added by update; calling this on an empty penAttrArray would fail.
    penAttrArray.set(0, penAttr.get(densityRecordOff + 1));
    penAttrArray.set(1, penAttr.get(densityRecordOff + 2));
  }
  
  void addReduceCount(int reductedCount) {
    // A count of 3 gives 1 + 1.5 = 2.5, and 0 gives 1.0.
    double log2Density = (1 + (reductedCount/2.0));
    penAttrArray.add(log2Density);
  }
  
  public void update(boolean isEnd) {
    final int len = reducedPoints.size();
    // The first call seeds the start point and the four header entries.
    if (bezierPoints.isEmpty()) {
      if (len == 0) return;
      // spike
      bezierPoints.add(reducedPoints.get(0));
      penAttrArray.add(Byte.valueOf((byte)0));
      penAttrArray.add(Byte.valueOf((byte)0));  
      // log2density.
      penAttrArray.add(0f);
      penAttrArray.add(0f);
    }
    
    setDensityRecordOff();
    updateGoStop();
    // 2 or 3 points.
    if (isEnd && len <= 3 && cursor == 0) {
      if (len == 1) return;
      if (len == 2)	{
        // 2 points.
        PointF p0 = reducedPoints.get(0);
        PointF p1 = reducedPoints.get(1);
        PointF r = CI.im(p0, p1, 0.5f);
        bezierPoints.add(r);
        
        addReduceCount(reducedCount(0));
      } else {
        // 3 points.
        PointF p0 = reducedPoints.get(0);
        PointF p1 = reducedPoints.get(1);
        PointF p2 = reducedPoints.get(2);
        // spike point 0
        PointF r1 = CI.im(p0, p1, 0.4f), r2 = CI.im(p0, p1, 0.8f);
        // half point.
        PointF r3 = p1;
        // spike point 2
        PointF r4 = CI.im(p1, p2, 0.2f), r5 = CI.im(p1, p2, 0.6f);
        
        bezierPoints.add(r1);
        bezierPoints.add(r2);
        bezierPoints.add(r3);
        
        bezierPoints.add(r4);
        bezierPoints.add(r5);
        
        addReduceCount(reducedCount(0));
        addReduceCount(0);
        addReduceCount(reducedCount(1));
      }
      // spike point 3
      bezierPoints.add(reducedPoints.get(len - 1));
      return;
    }
    
    // 3 or more points.
    if (len <= 2) return;
		// Starting at 2 makes the first triple reducedPoints 0, 1 and 2.
		if (cursor == 0) cursor = 2;
    for (int i = cursor; i < len; i++, cursor++) {
      PointF p0 = reducedPoints.get(i - 2), p1 = reducedPoints.get(i - 1), p2 = reducedPoints.get(i);
  	 		
      PointF m1 = CI.im(p0, p1, 0.5f);
      bezierPoints.add(m1);
      float dist01 = (float)CI.dist(p0, p1);
      float dist12 = (float)CI.dist(p1, p2);
			double turningAngle = CI.angle(p0, p1, p2);
      if (turningAngle < 0) turningAngle = -turningAngle;
      
      // For a sharp turn, x is the shorter leg over 50; with dist01 100 and dist12 50, x is 1, so
      // CI.im gets 0.99 and 0.02, and two segments and two counts are added.
      if (turningAngle > equalitySupplementAngle) {			// left turning is negative.
				float x = (dist12 < dist01) ? (dist12/50.0f) : (dist01/50.0f);

        // vertex strategy.
        m1 = CI.im(p0, p1, (dist01 - x) / dist01);
        PointF m2 = CI.im(p1, p2, x / dist12);

        bezierPoints.add(m1);
        bezierPoints.add(p1);
        bezierPoints.add(m2);
        
        addReduceCount(reducedCount(i - 2));
        addReduceCount(0);
      } else if (turningAngle > supplementAngle) {			// left turning is negative.
        // vertex strategy.
        m1 = CI.im(p0, p1, 0.98f);
        PointF m2 = CI.im(p1, p2, 0.02f);
        bezierPoints.add(m1);
        bezierPoints.add(p1);
        bezierPoints.add(m2);
        
        addReduceCount(reducedCount(i - 2));
        addReduceCount(0);
      } else {
        // smooth strategy. 
        PointF m2 = new PointF((p0.x + 2 * p1.x + p2.x) / 4.0f, (p0.y + 2 * p1.y + p2.y) / 4.0f);
        bezierPoints.add(m2);
        
        addReduceCount(reducedCount(i - 2));
      }
    }
    
    // Closes the chain with one segment that ends on the last reduced point.
    if (isEnd) {
        PointF p0 = reducedPoints.get(len - 2), p1 = reducedPoints.get(len - 1);
        PointF m1 = CI.im(p0, p1, 0.5f);
        bezierPoints.add(m1);
        bezierPoints.add(p1);
        
        addReduceCount(reducedCount(len - 2));
    }
  }

  public void solve() {
    reset();
    setDensityRecordOff();
    // Q2bInterpolator2 receives this object's own list objects, so its output lands in
    // bezierPoints and penAttrArray here.
    if (hasHiddenPointRecord) {
      Q2bInterpolator2 i2 = new Q2bInterpolator2();
      i2.reducedPoints = reducedPoints;
      i2.penAttr = penAttr;
      i2.bezierPoints = bezierPoints;
      i2.penAttrArray = penAttrArray;
      i2.supplementAngle = supplementAngle;
      i2.equalitySupplementAngle = equalitySupplementAngle;
      i2.solve();
      return;
    }
    update(true);
  }

  /**
   * Samples each segment at equal parameter steps, using the two chords through its parameter-0.5
   * point as a length estimate, and keeps each segment end exactly.
   */
  public List<PointF> getRestoredPoints(double dist) {
    List<PointF> points = new ArrayList<PointF>();
    PointF p0 = bezierPoints.get(0);
    points.add(p0);
    for (int i = 1; i < bezierPoints.size(); i+= 2) {
      PointF p1 = bezierPoints.get(i);
      PointF p2 = bezierPoints.get(i + 1);
      
      PointF m = CI.bezier(p0, p1, p2, 0.5f);
      
      double len = CI.dist(p0, m) + CI.dist(m, p2);
      // A length of 25 with dist 10 gives STEP 3, adding samples at 1/3 and 2/3 before the end
      // point.
      final int STEP = (int) (len / dist) + 1;
      for (int j = 1; j < STEP; j++) {
        PointF n = CI.bezier(p0, p1, p2, ((float)j) / STEP);
        points.add(n);
      }
      points.add(p2);
      p0 = p2;
    }
    return points;
  }
  
  /**
   * Returns the segment index plus the local parameter of the closest segment, such as 2.3 for
   * segment 2 at 0.3, or -1 when there is no segment.
   */
  public float searchNearestParam(PointF p) {
    final int N = bezierPoints.size() / 2;
    float t = -1;
    double minDist = 0;
    for (int i = 0; i < N; i++) {
      PointF p0 = bezierPoints.get(i * 2), p1 = bezierPoints.get(i * 2 + 1), p2 = bezierPoints.get(i * 2 + 2);
      float t1 = CI.nearestParamOnBezier(p, p0, p1, p2);
      PointF r = CI.bezier(p0, p1, p2, t1);
      
      double dist = CI.dist(p, r);
      if (t == -1 || dist < minDist) {
        t = t1 + i;
        minDist = dist;
      }
    }
    return t;
  }
  
  // got nearest point in q2b curve.
  public PointF searchNearest(PointF p) {
    float t = searchNearestParam(p);
    // Feeds that combined parameter to CI.bezier over the whole chain.
    return CI.bezier(bezierPoints, t);
  }

}
