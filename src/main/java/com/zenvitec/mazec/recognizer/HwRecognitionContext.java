/*
 * Wraps a native recognition context handle and forwards settings, recognition and selection calls
 * to the JNI library. recognize flattens a RecognitionParam's strokes into parallel arrays of x,
 * y, per-stroke point counts and stroke orders. It also converts the optional split and join lists
 * to float arrays and hands everything, with guidelines, word-spacing coefficient, filter and exec
 * context handle, to the native recognizer. The selection methods report chosen candidate blocks
 * back by their stroke orders. The handle comes from the caller, and nothing in this class
 * releases it.
 */
package com.zenvitec.mazec.recognizer;

import android.graphics.PointF;
import android.graphics.RectF;

import com.zenvitec.mazec.MazecRACLibJNI;
import com.zenvitec.mazec.RACExecContext;
import com.zenvitec.mazec.stroke.HwStroke;
import com.zenvitec.mazec.stroke.HwStrokes;

import java.util.ArrayList;
import java.util.List;

public class HwRecognitionContext {

  /**
   * Native context handle given at construction; every native call in this class passes it.
   */
  private long hContext;

  public HwRecognitionContext(long hRECContext) {
    hContext = hRECContext;
  }

  public void setGuidelines(float baseline,
                            float midTop,
                            float graphicbaseline,
                            float height) {
    MazecRACLibJNI.setGuidelines(hContext, baseline, midTop, graphicbaseline, height);
  }

  public void setFilter(int flags) {
    MazecRACLibJNI.setFilter(hContext, flags);
  }

  /**
   * Snapshot of one recognition request. Strokes, guidelines and the position lists are copied at
   * construction, so later edits by the caller do not change a pending request. The exec context
   * is kept by reference.
   */
  public static class RecognitionParam {
    private HwStrokes  mStrokes;
    private int        mFilter;
    private float[]    mGuidelines;
    private float      mWordspacingCoef;
    private List<Float> mSplitPositions;
    private List<Float> mJoinPositions;
    private RACExecContext mRACExecContext;

    public RecognitionParam(HwStrokes strokes,
                            int       filter,
                            float[]   guidelines,
                            float     wordspacingCoef,
                            List<Float> splitPos,
                            List<Float> joinPos,
                            RACExecContext execContext) {
      // strokes and guidelines must be non-null here. The split and join lists may be null, and
      // then they stay null.
      mStrokes          = strokes.clone();
      mFilter           = filter;
      mGuidelines       = guidelines.clone();
      mWordspacingCoef  = wordspacingCoef;
      mRACExecContext   = execContext;
      mSplitPositions   = (splitPos == null) ? null : new ArrayList<Float>(splitPos);
      mJoinPositions    = (joinPos  == null) ? null : new ArrayList<Float>(joinPos);
    }

    public RACExecContext execContext() {
      return mRACExecContext;
    }

    /**
     * Debug dump: the stroke count, then for each stroke its index, point count, first and last
     * point, and bounds as left, top, width, height with two decimals. After that come the filter,
     * the guidelines and any split or join positions, each section ending in a newline.
     */
    @Override
    public String toString() {

      StringBuilder sb = new StringBuilder();
      sb.append("Strokes:");
      sb.append("count:");
      sb.append(mStrokes.strokeCount());
      sb.append("\n");
      int         sc = mStrokes.strokeCount();
      HwStroke  stroke;

      for(int i=0; i<sc; i++) {
        stroke = mStrokes.getStroke(i);

        sb.append(i);
        sb.append("-");
        int pc = stroke.countOfPoints();
        sb.append("pc:");
        sb.append(pc);
        // A stroke with no points gets only its index and count, since points.get(0) would fail on
        // an empty list.
        if(pc>0) {
          List<PointF> points = stroke.points();
          PointF sp = points.get(0);
          PointF ep = points.get(pc-1);
          sb.append(String.format(" sp:[%.02f, %.02f] ep:[%.02f, %.02f]",
                                  sp.x, sp.y,
                                  ep.x, ep.y));

          RectF boundsF = stroke.bounds();
          sb.append(" bounds:");
          sb.append(String.format("[%.02f, %.02f, %.02f, %.02f]",
                                  boundsF.left,
                                  boundsF.top,
                                  boundsF.width(),
                                  boundsF.height()));

        }
        sb.append("\n");
      }

      sb.append("filter:");
      sb.append(mFilter);
      sb.append("\n");

      if(mGuidelines != null) {
        sb.append("guidelines:");
        for(float val: mGuidelines) {
          sb.append(val);
          sb.append(" ");
        }
        sb.append("\n");
      }

      if(mSplitPositions != null) {
        sb.append("splitpos:");
        for(float val: mSplitPositions) {
          sb.append(val);
          sb.append(" ");
        }
        sb.append("\n");
      }
      if(mJoinPositions != null) {
        sb.append("joinpos:");
        for(float val: mJoinPositions) {
          sb.append(val);
          sb.append(" ");
        }
        sb.append("\n");
      }

      return sb.toString();
    }
  }

  public HwRecognitionResult recognize(RecognitionParam param) {
    long    result = 0;

    // The first pass sizes the flat arrays. For example, strokes of 3 and 5 points give
    // strokePoints {3,5} and allPoints 8.
    List<HwStroke>  strokes = param.mStrokes.getStrokes();
    int nrStrokes = strokes.size();
    int[]   strokePoints = new int[nrStrokes];
    long[]    strokeOrders = new long[nrStrokes];

    int allPoints = 0;
    int index = 0;
    for(HwStroke stroke: strokes) {
      strokePoints[index] = stroke.points().size();
      strokeOrders[index] = stroke.strokeOrder();

      allPoints += strokePoints[index];
      index++;
    }

    float[] xArray = new float[allPoints];
    float[] yArray = new float[allPoints];
    index = 0;
    // The second pass writes points stroke after stroke, so the second stroke's points start at
    // index strokePoints[0]. The per-stroke counts are what delimit the strokes inside xArray and
    // yArray.
    for(HwStroke stroke: strokes) {
      List<PointF>    points = stroke.points();
      int             nrPoints = points.size();
      for(int i=0; i<nrPoints; i++) {
        PointF point = points.get(i);
        xArray[index] = point.x;
        yArray[index] = point.y;
        index += 1;
      }
    }

    float[] splitPos;
    // A null list and an empty list both become null, so the native call receives either null or a
    // non-empty array.
    if(param.mSplitPositions != null && param.mSplitPositions.size() > 0) {
      splitPos = new float[param.mSplitPositions.size()];
      index = 0;
      for(Float f: param.mSplitPositions) {
        splitPos[index] = f;
        index++;
      }
    } else {
      splitPos = null;
    }

    float[] joinPos;
    if(param.mJoinPositions != null && param.mJoinPositions.size() > 0) {
      joinPos = new float[param.mJoinPositions.size()];
      index = 0;
      for(Float f: param.mJoinPositions) {
        joinPos[index] = f;
        index++;
      }
    } else {
      joinPos = null;
    }

    // The guidelines are read as four separate floats from indexes 0 to 3, so mGuidelines needs at
    // least four entries or this throws.
    result = MazecRACLibJNI.recognize(hContext,  xArray, yArray, strokePoints,  strokeOrders, null,
                                      nrStrokes,
                                      param.mGuidelines[0],
                                      param.mGuidelines[1],
                                      param.mGuidelines[2],
                                      param.mGuidelines[3],
                                      param.mWordspacingCoef,
                                      param.mFilter,
                                      splitPos,
                                      joinPos,
                                      param.mRACExecContext.getHandle());

    // A zero handle from native maps to null. Otherwise the new HwRecognitionResult holds the
    // handle and frees it in destroy or finalize.
    return (result == 0) ? null : new HwRecognitionResult(result);
  }

  public void      clearStrokes() {
    MazecRACLibJNI.clearStrokes(hContext);
  }

  public void  setWordspacingCoef(float wordspacingCoef) {
    MazecRACLibJNI.setWordspacingCoef(hContext, wordspacingCoef);
  }

  /**
   * Only the block's stroke orders and the chosen string are sent; the block's own selected index
   * is not used.
   */
  public void setHwCandidateSelection(HwCandidates candis, String selectedString) {
    long[] orders = candis.getStrokeOrders();
    MazecRACLibJNI.setHwCandidateSelection(hContext, orders, orders.length, selectedString, -1);
  }

  /**
   * Concatenates the stroke orders of all blocks into one array, plus an array of per-block sizes.
   * For example, blocks {1,2} and {3} give {1,2,3} and sizes {2,1}, which keeps the block
   * boundaries in list order.
   */
  public void setHwBlockSelection(List<HwCandidates> candisList) {

    int nrCandidates = candisList.size();
    int[] strokeOrderSizes = new int[nrCandidates];
    int    strokeCount = 0;
    int index = 0;
    for(HwCandidates candis: candisList) {
      int selectedCount = candis.getStrokeOrders().length;
      strokeOrderSizes[index] = selectedCount;
      strokeCount += selectedCount;
      index++;
    }

    long[] selectedStrokeOrders = new long[strokeCount];

    int dstIndex = 0;
    for(HwCandidates candis: candisList) {
      long[]    strokeOrders = candis.getStrokeOrders();
      int       strokeCount2 = strokeOrders.length;
      System.arraycopy(strokeOrders, 0, selectedStrokeOrders, dstIndex, strokeCount2);
      dstIndex += strokeCount2;
    }

    MazecRACLibJNI.setHwBlockSelection(hContext, selectedStrokeOrders, strokeOrderSizes, nrCandidates);
  }

  public void clearHwSelection() {
    MazecRACLibJNI.clearHwSelection(hContext);
  }

  public String getVersion(){
    return MazecRACLibJNI.getVersion(hContext);
  }

  /**
   * Exposes the raw handle so other code can pass it to native calls.
   */
  public long getNativeContext() {
    return hContext;
  }

  protected void finalize() {
  }
}
