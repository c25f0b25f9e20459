/*
 * Wraps a native recognition result handle and caches what is read from it. The first getter call
 * after construction, setActive or selectCandidate runs retrieveResult, which loads every
 * candidate block, the stroke blocks and the top candidate string in one pass. setActive and
 * selectCandidate change the native selection and mark the cache stale. destroy frees the handle
 * once, and finalize calls it too.
 */
package com.zenvitec.mazec.recognizer;

import com.zenvitec.mazec.MazecRACLibJNI;
import com.zenvitec.mazec.stroke.StrokeBlock;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

public class HwRecognitionResult{

  private long hHwrResult = 0;

  private StrokeBlock[] mStrokeBlocks = null;
  private String      mTopCandidateString = null;
  private boolean     mRetrievedFlag = false;
  private ArrayList<HwCandidates> mCandidateLists;

  public HwRecognitionResult(long handle) {
    hHwrResult = handle;
    mCandidateLists = new ArrayList<HwCandidates>();
  }

  public void finalize() {
    destroy();
  }

  /**
   * Zeroing hHwrResult makes repeat calls do nothing, so destroy followed by finalize frees the
   * handle only once.
   */
  public void destroy() {
    if (hHwrResult != 0) {
      MazecRACLibJNI.HwRecognitionResult_destroy(hHwrResult);
      hHwrResult = 0;
    }
  }

  public long getHandle() {
    return hHwrResult;
  }

  /**
   * If any block fetch returns null early, or the stroke blocks or top string are null, all three
   * are reset to empty so getters never see a partial mix. For example, a count of 3 with block 1
   * null gives an empty list, no stroke blocks and "".
   */
  private void retrieveResult() {

    mCandidateLists.clear();

    int count = MazecRACLibJNI.HwRecognitionResult_getCandidatesCount(hHwrResult);
    for(int i=0; i<count ; i++) {
      HwCandidates candidates = MazecRACLibJNI.HwRecognitionResult_getCandidatesAt(hHwrResult, i);
      if (candidates == null) {
        break;
      }
      mCandidateLists.add(candidates);
    }
    mStrokeBlocks = MazecRACLibJNI.HwRecognitionResult_getStrokeBlocks(hHwrResult);
    mTopCandidateString = MazecRACLibJNI.HwRecognitionResult_getTopCandidateString(hHwrResult, " ");

    if(mCandidateLists.size()!=count || mStrokeBlocks==null || mTopCandidateString==null) {
      mCandidateLists.clear();

      mStrokeBlocks = new StrokeBlock[0];
      mTopCandidateString = "";
    }
    mRetrievedFlag = true;
  }

  public List<HwCandidates> getCandidatesList() {
    if(!mRetrievedFlag) {
      retrieveResult();
    }
    return mCandidateLists;
  }

  /**
   * Packs stroke orders the same way HwRecognitionContext.setHwBlockSelection does. The cache is
   * marked stale before the native call, so the next getter reloads.
   */
  public boolean setActive(List<HwCandidates> candisList) {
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

    long[]    selectedStrokeOrders = new long[strokeCount];

    int dstIndex = 0;
    for(HwCandidates candis: candisList) {
      long[]    strokeOrders = candis.getStrokeOrders();
      int       strokeCount2 = strokeOrders.length;
      System.arraycopy(strokeOrders, 0, selectedStrokeOrders, dstIndex, strokeCount2);
      dstIndex += strokeCount2;
    }

    mRetrievedFlag = false;
    mTopCandidateString = null;

    return MazecRACLibJNI.HwRecognitionResult_setActive(hHwrResult, selectedStrokeOrders, strokeOrderSizes, nrCandidates);
  }

  public int getCount() {
    if(!mRetrievedFlag) {
      retrieveResult();
    }
    return mCandidateLists.size();
  }

  public HwCandidates getCandidates(int index) {
    if(!mRetrievedFlag) {
      retrieveResult();
    }
    if(index<0 || mCandidateLists.size()<=index) {
      return null;
    }
    return mCandidateLists.get(index);
  }

  /**
   * The flag is reset before the native call, so the next getter reloads even if the call returns
   * false.
   */
  public  boolean selectCandidate(int candisIndex, String selectedString) {
    mRetrievedFlag = false;
    return MazecRACLibJNI.HwRecognitionResult_selectCandidate(hHwrResult, candisIndex, selectedString, -1);
  }

  public  List<StrokeBlock> getStrokeBlocks() {
    if(!mRetrievedFlag) {
      retrieveResult();
    }
    // Arrays.asList returns a fixed-size view backed by the cached array.
    return Arrays.asList(mStrokeBlocks);
  }

  public String getTopCandidateString() {
    if(!mRetrievedFlag) {
      retrieveResult();
    }
    return mTopCandidateString;
  }

  /**
   * Not cached; it queries native each call. The count covers sIndex to eIndex, while blocks are
   * fetched by positions 0 to altCount-1. Null blocks are skipped, so the list can be shorter than
   * altCount.
   */
  public List<List<HwCandidates>> getAltCandidates(int sIndex, int eIndex) {
    ArrayList<List<HwCandidates>> altCandis = new ArrayList<List<HwCandidates>>();
    int altCount = MazecRACLibJNI.HwRecognitionResult_getAltBlocksCount(hHwrResult, sIndex, eIndex);

    if(altCount>0) {
      for(int i=0; i<altCount; i++) {
        HwCandidates[] candis = MazecRACLibJNI.HwRecognitionResult_getAltBlocks(hHwrResult, i);
        if(candis!=null) {
          altCandis.add(Arrays.asList(candis));
        }
      }
    }
    return altCandis;
 }
}
