/*
 * Cuts a stroke to the span between two curve parameters, producing its points, pen-attribute
 * bytes and packed segment attributes. cut rebuilds ip from the public input lists, maps both
 * parameters onto ip.realBezierPoints with convertParam, writes a head record and a tail record,
 * and then writes per-point bytes and segment slots. penAttrDataApplyMatrix transforms the points
 * stored in such records in place.
 */
package com.zenvitec.ci;

import android.graphics.Matrix;
import android.graphics.PointF;

import java.util.ArrayList;
import java.util.List;

public class StrokeCutter {
  public List<Byte> penAttr;
  public List<PointF> reducedPoints;
  public List<Byte> segmentAttr;
  public List<Byte> cuttedPenAttr;
  public List<PointF> cuttedReducedPoints;
  public List<Byte> cuttedSegmentAttr;

  Q2bInterpolator2 ip;

  /**
   * Gives ip empty output lists so nothing from a previous cut carries over; the input lists are
   * shared by reference.
   */
  void setupInterpolator() {
    ip = new Q2bInterpolator2();
    ip.reducedPoints = reducedPoints;
    ip.penAttr = penAttr;
    ip.bezierPoints = new ArrayList<>();
    ip.penAttrArray = new ArrayList<>();
    ip.solve();
  }

  /**
   * Section sec reads points 2sec to 2sec+2, so neighbouring sections share an end point; 7 points
   * give 3 sections.
   */
  float nearestParamOnRealBezier(PointF p, int sec) {
    return CI.nearestParamOnBezier(p, ip.realBezierPoints.get(2*sec+0), ip.realBezierPoints.get(2*sec+1), ip.realBezierPoints.get(2*sec+2));

  }

  /**
   * With a hidden head param of 1.4, sec is 1 and r 0.3 becomes 1.3, still in section 1, so the
   * point is re-projected onto real section 1. Other r are shifted by sec and re-projected only
   * once they reach the hidden tail's section.
   */
  float convertParam(float r) {
    PointF p = CI.bezier(ip.bezierPoints, r);
    if (ip.hiddenHead != null) {
      int sec = (int)ip.hiddenHead.param;
      r += sec;
      if (sec == (int)r)
        return sec + nearestParamOnRealBezier(p, sec);
    }
    if (ip.hiddenTail != null) {
      int sec = (int)ip.hiddenTail.param;
      if (sec == (ip.realBezierPoints.size() - 1)/2)
        sec--;
      if (sec <= (int)r) {
        r = sec + nearestParamOnRealBezier(p, sec);

      }
    }
    return r;
  }

  /**
   * Four 2-bit slots per byte, lowest first: index 5 sets bits 2-3 of byte 1. Only one byte is
   * appended per call, so indexes must ascend, as in cut.
   */
  void putSegmentAttr(int index, int v) {
    int b4i = index / 4; // byte index
    if (cuttedSegmentAttr.size() <= b4i)
      cuttedSegmentAttr.add((byte)0);
    index %= 4;
    cuttedSegmentAttr.set(b4i, (byte)((cuttedSegmentAttr.get(b4i) & (byte)~(3<<(2*index))) | (byte)(v<<(2*index))));
  }

  /**
   * Slots past the stored bytes read as 2; the & 3 drops the shifted byte's sign extension.
   */
  int segmentAttr(int index) {
    int b4i = index / 4;
    index %= 4;
    if (b4i >= segmentAttr.size())
      return 2;
    return (segmentAttr.get(b4i) >> (2*index)) & 3;
  }

  /**
   * Adds CI.dist between end points 2i and 2i+2 of each whole section plus a fraction of the next:
   * r = 2.5 adds sections 0 and 1 and half of 2, while r = 2.0 adds sections 0 and 1 in full.
   */
  float offset(double r) {
    float off = 0.0f;
    int i = 0;
    for (; r > 1.0; r--,i++) {
      off += CI.dist(ip.bezierPoints.get(i*2), ip.bezierPoints.get(i*2+2));
    }
    off += CI.dist(ip.bezierPoints.get(i*2), ip.bezierPoints.get(i*2+2)) * r;
    return off;
  }

  public void cut(float from, float to) {
    setupInterpolator();
    cuttedReducedPoints = new ArrayList<>();
    if (segmentAttr != null)
      cuttedSegmentAttr = new ArrayList<>();
    cuttedPenAttr = new ArrayList<>();

    cuttedPenAttr.add((byte)0xf0);

    //
    //
    //   from                 to
    //   |                     |
    // ~~~~======================~~~~~   realReducedPoints & segmentAttr
    //   *<->*   *    *    *<-->*        bezierPoints. *はアンカーポイント
    //

    // delete head part
    float fromParam = convertParam(from);
    float toParam = convertParam(to);

    int segment = (int)fromParam;
    int index = (int)ip.followPointIndexes.get(segment);
    int index1 = index-1;

    HiddenPointsRecord headHiddenPoints2 = new HiddenPointsRecord();
    headHiddenPoints2.magic = 5;
    headHiddenPoints2.param = fromParam - (float)(int)fromParam;
    headHiddenPoints2.offset = offset(from) + ip.hiddenHeadOffset();

    int headIndex = index1;
    // When index1 is not the first real point, the record also keeps the point before it, and
    // param counts one more section.
    if (index1 != 0) {
      headHiddenPoints2.magic = 6;
      headIndex = index1 - 1;
      ++headHiddenPoints2.param;
    }
    if (segment != 0 && index == ip.followPointIndexes.get(segment-1)) {
      ++headHiddenPoints2.param;
    }
    // Saved before the record object is reused for the tail, whose param is measured from this
    // section.
    int headSection = (int)headHiddenPoints2.param;

    headHiddenPoints2.point1 = ip.realReducedPoints.get(headIndex);
    if (CI.isHiddenPoint2Record(headHiddenPoints2.magic))
      headHiddenPoints2.point2 = ip.realReducedPoints.get(headIndex+1);
    headHiddenPoints2.toBytes(cuttedPenAttr);

    // delete tail part

    segment = (int)toParam;
    if (segment == ip.followPointIndexes.size())
      --segment; // clamp to the last segment
    int index2 = (int)ip.followPointIndexes.get(segment)-1;

    // the same record object is reused for the tail part
    HiddenPointsRecord tailHiddenPoints2 = headHiddenPoints2;
    // Re-based onto the cut stroke: fromParam 2.3, headSection 1 and toParam 4.6 give 3.6.
    tailHiddenPoints2.param = toParam - ((float)(int)fromParam) + (float)headSection;
    tailHiddenPoints2.magic = 7;
    // Length left after to, plus the stroke's existing hidden tail offset.
    tailHiddenPoints2.offset = ip.hiddenTailOffset() + offset((ip.bezierPoints.size()-1)/2) - offset(to);


    int tailIndex = index2 + 1;
    tailHiddenPoints2.point1 = ip.realReducedPoints.get(tailIndex);
    int endIndex = tailIndex;
    if (tailIndex != ip.realReducedPoints.size()-1) {
      tailHiddenPoints2.magic = 8;
      endIndex = tailIndex + 1;
      tailHiddenPoints2.point2 = ip.realReducedPoints.get(endIndex);
    }

    tailHiddenPoints2.toBytes(cuttedPenAttr);

    cuttedPenAttr.add(ip.penAttr.get(ip.penAttrPos+0));
    cuttedPenAttr.add(ip.penAttr.get(ip.penAttrPos+1));
    cuttedPenAttr.add(ip.penAttr.get(ip.penAttrPos+2));

    // 頭と後ろの点は１つ多めに取得する

    // stroke attr in cutted section
    for (int i = headIndex; i < endIndex; i++) {
      int pos = i + 3 + ip.penAttrPos;
      // Positions past the end of penAttr are written as 0.
      cuttedPenAttr.add((byte) (pos < ip.penAttr.size() ? (int) ip.penAttr.get(pos) : 0));
    }

    if (segmentAttr != null) {
      if (ip.hiddenHead != null && CI.isHiddenPoint2Record(ip.hiddenHead.magic))
        index1--;    // 点が２つある場合は片方は無視する
      // For example, index 4 and index2 6 copy four slots.
      for (int i = 0; i < index2 - index + 2; i++) {
        putSegmentAttr(i, segmentAttr(index1+i));
      }
    }
    // The point at fromParam, then real reduced points from index to tailIndex exclusive, then the
    // point at toParam.
    cuttedReducedPoints.add(CI.bezier(ip.realBezierPoints, fromParam));
    cuttedReducedPoints.addAll(ip.realReducedPoints.subList(index, tailIndex));
    cuttedReducedPoints.add(CI.bezier(ip.realBezierPoints, toParam));
  }

  static void applyMatrix(PointF pt, Matrix m) {
    float pp[] = {pt.x, pt.y};
    m.mapPoints(pp);
    pt.x = pp[0];
    pt.y = pp[1];
  }

  /**
   * Each record is re-serialised over its old positions; set cannot grow the list, so the new
   * bytes must fit there. Without a head record, the tail is checked at byte 1.
   */
  public static void penAttrDataApplyMatrix(List<Byte> penAttr,  Matrix m) {
    byte state = penAttr.get(0);

    int pos = 1;
    byte b = penAttr.get(pos);
    if (CI.isHiddenHeadRecord(b)) {
      HiddenPointsRecord hp2 = new HiddenPointsRecord(penAttr, pos);
      applyMatrix(hp2.point1, m);
      if (CI.isHiddenPoint2Record(b))
        applyMatrix(hp2.point2, m);
      List<Byte> bytes = new ArrayList<>();
      hp2.toBytes(bytes);
      for (byte b2 : bytes)
        penAttr.set(pos++, b2);
    }

    b = penAttr.get(pos);
    if (CI.isHiddenTailRecord(b)) {
      HiddenPointsRecord hp2 = new HiddenPointsRecord(penAttr, pos);
      applyMatrix(hp2.point1, m);
      if (CI.isHiddenPoint2Record(b))
        applyMatrix(hp2.point2, m);
      List<Byte> bytes = new ArrayList<>();
      hp2.toBytes(bytes);
      for (byte b2 : bytes)
        penAttr.set(pos++, b2);
    }
  }

}
