/*
 * Holds one block of recognition candidates: the candidate array, the stroke orders of the strokes
 * they were recognized from, the covered stroke index range, and which candidate is selected. The
 * constructor copies both arrays, so later changes to the caller's arrays do not reach this
 * object, and it forces the selection into range. getTargetStrokes looks up the stored stroke
 * orders in a full stroke set to rebuild the input strokes of this block.
 */
package com.zenvitec.mazec.recognizer;

import com.zenvitec.mazec.stroke.HwStroke;
import com.zenvitec.mazec.stroke.HwStrokes;

public class HwCandidates{

    private int mFirstStrokeIndex;
    private int mLastStrokeIndex;
    private HwCandidate[] mCandidates;
    private long[] mStrokeOrders;
    private int mSelectedIndex;

    public HwCandidates(int firstStrokeIndex,
                        int lastStrokeIndex,
                        HwCandidate[] candidates,
                        long[] strokeOrders,
                        int selectedIndex)
    {
        mFirstStrokeIndex = firstStrokeIndex;
        mLastStrokeIndex = lastStrokeIndex;
        mCandidates = new HwCandidate[candidates.length];
        System.arraycopy(candidates, 0, mCandidates, 0, candidates.length);
        mStrokeOrders = new long[strokeOrders.length];
        System.arraycopy(strokeOrders, 0, mStrokeOrders, 0, strokeOrders.length);
        // An out-of-range selection falls back to 0. For example, 3 with two candidates, or -1,
        // both become 0. With an empty candidate array the index is still 0.
        if(selectedIndex<0||candidates.length<=selectedIndex){
            selectedIndex = 0;
        }
        mSelectedIndex = selectedIndex;
    }

    /**
     * Goes through the constructor, so the copy gets fresh arrays. The HwCandidate elements are
     * shared, because arraycopy copies references.
     */
    public HwCandidates clone(){
        return new HwCandidates(mFirstStrokeIndex,
                                mLastStrokeIndex,
                                mCandidates,
                                mStrokeOrders,
                                mSelectedIndex);
    }

    public int firstStrokeIndex(){
        return mFirstStrokeIndex;
    }

    public int lastStrokeIndex(){
        return mLastStrokeIndex;
    }

    public int getCount(){
        return mCandidates.length;
    }

    /**
     * Returns the internal array rather than a copy, so writes by the caller change this object's
     * stroke orders.
     */
    public long[] getStrokeOrders(){
        return mStrokeOrders;
    }

    /**
     * Builds a new stroke set with allStrokes' guidelines, holding the strokes whose orders appear
     * in mStrokeOrders, in that array's order. Returns null as soon as any order is missing from
     * allStrokes.
     */
    public HwStrokes getTargetStrokes(HwStrokes allStrokes){

        HwStrokes targetStrokes = new HwStrokes();
        targetStrokes.setGuidelinesWithTop(allStrokes.topLine(), allStrokes.baseLine());
        final int strokeCount = mStrokeOrders.length;
        for(int i=0; i<strokeCount; i++){
            HwStroke stroke = allStrokes.getStrokeByStrokeOrder(mStrokeOrders[i]);
            if(stroke==null){
                return null;
            }
            targetStrokes.addStroke(stroke);
        }
        return targetStrokes;
    }


    public HwCandidate  getMostProbableCandidate(){

        if (mCandidates == null || mCandidates.length == 0) {
            return null;
        }
        // The index is in range whenever the array is non-empty, because the constructor clamped
        // it.
        return mCandidates[mSelectedIndex];
    }

    public String getSelectedString(){
        if(mSelectedIndex>=0 && mSelectedIndex<mCandidates.length){
            return mCandidates[mSelectedIndex].text;
        }else{
            // Reached only when the candidate array is empty.
            return "";

        }
    }

    public HwCandidate getCandidateAt(int i){
        if(i<0 || mCandidates.length<=i){
            return null;
        }
        return mCandidates[i];
    }

}
