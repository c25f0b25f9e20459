/*
 * Builds the chain when penAttr holds hidden head or tail records; solve runs
 * createRealReducedPoints, then solveRealBezierPoints, then trims the result into the caller's
 * bezierPoints and penAttrArray. The first step replaces the first and last reduced points with
 * the points stored in those records and leaves penAttrPos on the density record, which
 * reducedCount and the header read. The second step builds a full chain in the same layout as
 * Q2bInterpolator.update and logs one reduce count per segment. The trim cuts that chain between
 * the head and tail params, splitting partial end segments and scaling their values by how much of
 * the segment is kept.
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
 OUTPUT penAttrArray: log(sqrt(wet))           penAttrArray (array<Number[1]>
 
 input Q2b data
 output interpolated data
 
 **/

class Q2bInterpolator2 {
  
  List<Number>    penAttrArray;
  List<PointF>    reducedPoints;
  List<Byte>      penAttr;
  List<PointF>    bezierPoints;
  
  List<Integer> followPointIndexes;
  /**
   * Holds one count per segment of realBezierPoints, indexed by segment number, which solve reads.
   */
  List<Integer> reducedCounts;
  
  double supplementAngle = 90.0;
  double equalitySupplementAngle = 90.0;

  List<PointF>            realReducedPoints;
  List<PointF>            realBezierPoints;
  
  HiddenPointsRecord      hiddenHead;
  HiddenPointsRecord      hiddenTail;
  
  /**
   * After createRealReducedPoints this is the offset of the density record, just past any hidden
   * records.
   */
  int penAttrPos;
   
  void createRealReducedPoints() {
    realReducedPoints = new ArrayList<PointF>();
    penAttrPos = 0;
    penAttrPos += 1;
    penAttr.get(0).byteValue();
    
    hiddenHead = null;
    byte b = penAttr.get(penAttrPos).byteValue();
    if (CI.isHiddenHeadRecord(b)) {
      // The record is parsed at penAttrPos, and then penAttrPos moves past it by hiddenRecordSize.
      hiddenHead = new HiddenPointsRecord(penAttr, penAttrPos);
      penAttrPos += CI.hiddenRecordSize(b);
      realReducedPoints.add(hiddenHead.point1);
      if (CI.isHiddenPoint2Record(b)) {
        realReducedPoints.add(hiddenHead.point2);
      }
    }
    
    hiddenTail = null;
    b = penAttr.get(penAttrPos).byteValue();
    if (CI.isHiddenTailRecord(b)) {
      hiddenTail = new HiddenPointsRecord(penAttr, penAttrPos);
      penAttrPos += CI.hiddenRecordSize(b);
    }
    
    // With six reduced points and both records, sublist(1, 5) keeps indices 1 to 4 between the
    // head points and the tail points.
    int i = 0;
    int last = reducedPoints.size() - 1;
    if (hiddenHead != null) i = 1;
    if (hiddenTail != null) last--;
    realReducedPoints.addAll(reducedPoints.subList(i, last + 1));
    if (hiddenTail != null) {
      realReducedPoints.add(hiddenTail.point1);
      if (CI.isHiddenPoint2Record(hiddenTail.magic)) {
        realReducedPoints.add(hiddenTail.point2);
      }
    }
  }
  
  int reducedCount(int i) {
    i = penAttrPos + 3 + i;
    // Indices past the end of penAttr read as 0; the count is bits 2 to 5, as in Q2bInterpolator.
    int reductedCount = (i < penAttr.size()) ? (penAttr.get(i).byteValue()) : 0;
    reductedCount = (reductedCount >> 2) & 0xf;
    return reductedCount;
  }
  
  /**
   * Each branch adds exactly one reducedCounts entry per segment, so segment k's count is
   * reducedCounts.get(k).
   */
  void solveRealBezierPoints() { 
    realBezierPoints = new ArrayList<PointF>();
    reducedCounts = new ArrayList<Integer>();
    followPointIndexes = new ArrayList<Integer>();
    final int len = realReducedPoints.size();
    realBezierPoints.add(realReducedPoints.get(0));
    if (len == 2) {
      PointF p0 = realReducedPoints.get(0), p1 = realReducedPoints.get(1);
      PointF r = CI.im(p0, p1, 0.5f);
      realBezierPoints.add(r);
      followPointIndexes.add(1);
      reducedCounts.add(reducedCount(0));
    } else if (len == 3) {
      PointF p0 = realReducedPoints.get(0);
      PointF p1 = realReducedPoints.get(1);
      PointF p2 = realReducedPoints.get(2);
      // spike point 0
      PointF r1 = CI.im(p0, p1, 0.4f), r2 = CI.im(p0, p1, 0.8f);
      // half point.
      PointF r3 = p1;
      
      realBezierPoints.add(r1);
      followPointIndexes.add(1);
      reducedCounts.add(reducedCount(0));
      
      realBezierPoints.add(r2);
      
      realBezierPoints.add(r3);
      followPointIndexes.add(2);
      reducedCounts.add(0);
      
      /* spike point 2 */
      PointF r4 = CI.im(p1, p2, 0.2f), r5 = CI.im(p1, p2, 0.6f);
      realBezierPoints.add(r4);
      realBezierPoints.add(r5);
      followPointIndexes.add(2);
      reducedCounts.add(reducedCount(1));
    } else {
      PointF p0 = null, p1 = realReducedPoints.get(0), p2 = p1;
      for (int i = 2; i < len; i++) {
        p0 = realReducedPoints.get(i - 2);
        p1 = realReducedPoints.get(i - 1);
        p2 = realReducedPoints.get(i);
        
        PointF m1 = CI.im(p0, p1, 0.5f);
        realBezierPoints.add(m1);
        followPointIndexes.add(i - 1);
        reducedCounts.add(reducedCount(i - 2));
        float dist01 = (float)CI.dist(p0, p1);
        float dist12 = (float)CI.dist(p1, p2);
        double turningAngle = CI.angle(p0, p1, p2);
        if (turningAngle < 0) turningAngle = -turningAngle;
        
        if (turningAngle > equalitySupplementAngle) {			// left turning is negative.
          float x = (dist12 < dist01) ? (dist12/50.0f) : (dist01/50.0f);
          
          // vertex strategy.
          m1 = CI.im(p0, p1, (dist01 - x) / dist01);
          PointF m2 = CI.im(p1, p2, x / dist12);
          
          realBezierPoints.add(m1);
          realBezierPoints.add(p1);
          followPointIndexes.add(i);
          reducedCounts.add(0);
          realBezierPoints.add(m2);
        } else if (turningAngle > supplementAngle) {			// left turning is negative.
          // vertex strategy.
          m1 = CI.im(p0, p1, 0.98f);
          PointF m2 = CI.im(p1, p2, 0.02f);
          realBezierPoints.add(m1);
          realBezierPoints.add(p1);
          followPointIndexes.add(i);
          reducedCounts.add(0);
          realBezierPoints.add(m2);
        } else {
          // smooth strategy. 
          PointF m2 = new PointF((p0.x + 2 * p1.x + p2.x) / 4.0f, (p0.y + 2 * p1.y + p2.y) / 4.0f);
          realBezierPoints.add(m2);
        }
      }
      
      PointF m1 = CI.im(p1, p2, 0.5f);
      realBezierPoints.add(m1);
      followPointIndexes.add(len - 1);
      reducedCounts.add(reducedCount(len - 2));
    }
    // Every branch ends the chain on the last real point.
    realBezierPoints.add(realReducedPoints.get(len - 1));
  }

  
  void solve() {
    createRealReducedPoints();
    solveRealBezierPoints();
    
    bezierPoints.clear();
    penAttrArray.clear();
    // The header takes the go and stop masks next to the density record, followed by two offset
    // slots.
    penAttrArray.add(penAttr.get(penAttrPos + 1));
    penAttrArray.add(penAttr.get(penAttrPos + 2));
    penAttrArray.add(0f);
    penAttrArray.add(0f);
    
    // A parameter's integer part selects a segment and its fraction is the local Bézier parameter;
    // 1.25 means segment 1 at 0.25.
    final int BEGIN = 0, LAST = (realBezierPoints.size() - 1)/2;
    float x1 = (hiddenHead != null) ? hiddenHead.param : BEGIN;
    float x2 = (hiddenTail != null) ? hiddenTail.param : LAST;
    if (hiddenHead != null) {
      // Old-format records leave the offset slot at 0f.
      if (!CI.isHiddenOldRecord(hiddenHead.magic)) {
        penAttrArray.set(2, hiddenHead.offset);
      }
    }
    if (hiddenTail != null) {
      if (!CI.isHiddenOldRecord(hiddenTail.magic)) {
        penAttrArray.set(3, hiddenTail.offset);
      }
    }

    int i1 = (int)x1;
    int i2 = (int)x2;
    int N = (realBezierPoints.size() - 1)/2;
    // A parameter equal to the segment count is moved onto the last segment, where x2 - i2 becomes
    // 1.
    if (i2 >= N) i2 = N - 1;
    // When both cuts fall in one segment, that piece becomes a single segment.
    if (i1 == i2) {
      PointF p0 = realBezierPoints.get(i1 * 2), p1 = realBezierPoints.get(i1 * 2 + 1), p2 = realBezierPoints.get(i1 * 2 + 2);
      PointF r1 = CI.bezier(p0, p1, p2, x1 - i1);
      PointF r2 = CI.bezier(p0, p1, p2, x2 - i2);
      // spike point 0
      bezierPoints.add(r1);
      bezierPoints.add(CI.im(r1, r2, 0.5f));
      bezierPoints.add(r2);
      
      // A count of 2 with a kept chord of 9 and a full chord of 19 gives 2 × 10 / 20 = 1.0.
      double opaq = (reducedCounts.get(i1) / 2.0 + 1) * (CI.dist(r1, r2) + 1.0) / (CI.dist(p0, p2) + 1.0);
      penAttrArray.add(opaq);
      return;
    }
    
    if (hiddenHead != null) {
      PointF p0 = realBezierPoints.get(i1 * 2), p1 = realBezierPoints.get(i1 * 2 + 1), p2 = realBezierPoints.get(i1 * 2 + 2);
      PointF r1 = CI.bezier(p0, p1, p2, x1 - i1);
      // The new start r1, control r2 and the old end p2, which begins the copied sublist, form the
      // partial head segment.
      PointF r2 = CI.im(p1, p2, x1 - i1);
      // spike point 0
      bezierPoints.add(r1);
      bezierPoints.add(r2);
      
      double opaq = (reducedCounts.get(i1) / 2.0 + 1) * (CI.dist(r1, p2) + 1.0) / (CI.dist(p0, p2) + 1.0);
      penAttrArray.add(opaq);
      
      i1++;
    }
    if (hiddenTail != null) {
      // The tail segment is excluded from the copy and rebuilt below from its start p0.
      i2--;
    }
    // Copies the start point of segment i1 through the end point of segment i2, which is i2*2+3
    // exclusive.
    bezierPoints.addAll(realBezierPoints.subList(i1 * 2, i2*2 + 3));
    for (int i = i1; i <= i2; i++) {
      // Uses the same count/2 + 1 formula as Q2bInterpolator.addReduceCount.
      double opaq = reducedCounts.get(i) / 2.0 + 1;
      penAttrArray.add(opaq);
    }
    if (hiddenTail != null) {
      int i = (int)hiddenTail.param;
      if (i >= N) i = N-1;
      float x = hiddenTail.param - i;
      // Caps the local parameter at 1 when a clamped param reaches past the last segment.
      if (x > 1) x = 1;
      
      PointF p0 = realBezierPoints.get(i * 2), p1 = realBezierPoints.get(i * 2 + 1), p2 = realBezierPoints.get(i * 2 + 2);
      PointF r1 = CI.im(p0, p1, x);
      PointF r2 = CI.bezier(p0, p1, p2, x);
      bezierPoints.add(r1);
      bezierPoints.add(r2);
      
      double opaq = (reducedCounts.get(i) / 2.0 + 1) * (CI.dist(p0, r2) + 1.0) / (CI.dist(p0, p2) + 1.0);
      penAttrArray.add(opaq);
    }
  }
  
  /**
   * Returns the head offset under the same rule solve uses for header slot 2, and 0 without a head
   * record.
   */
  float hiddenHeadOffset() {
    float offset = 0;
    if (hiddenHead != null)
      if (!CI.isHiddenOldRecord(hiddenHead.magic))
        offset += hiddenHead.offset;
    return offset;
  }
  
  /**
   * Returns the tail offset under the same rule solve uses for header slot 3.
   */
  float hiddenTailOffset() {
    float offset = 0;
    if (hiddenTail != null)
      if (!CI.isHiddenOldRecord(hiddenTail.magic))
        offset += hiddenTail.offset;
    return offset;
  }
}
