/*
 * Holds nineteen double parameters for a fountain-style stroke: a trans value and, for each of the
 * begin, end and tail parts, a stay and a run value, each with a rate and a delta. The values are
 * set at construction, either directly or copied field by field from an NtPenStyle by the static
 * factory, and are only read back through getters. equals compares every field exactly, and
 * hashCode folds the fields into a small value that equal instances share. clone rebuilds an
 * identical instance through the constructor, and isValid treats a zero trans as unset.
 */
package com.zenvitec.mazecapi;

import com.zenvitec.nt.share.NtPenStyle;

public class StrokeFountainProperties {
    private double mTrans;
    private double mBeginStay;
    private double mBeginStayRate;
    private double mBeginStayDelta;
    private double mBeginRun;
    private double mBeginRunRate;
    private double mBeginRunDelta;
    private double mEndStay;
    private double mEndStayRate;
    private double mEndStayDelta;
    private double mEndRun;
    private double mEndRunRate;
    private double mEndRunDelta;
    private double mTailStay;
    private double mTailStayRate;
    private double mTailStayDelta;
    private double mTailRun;
    private double mTailRunRate;
    private double mTailRunDelta;
    
    /**
     * Arguments come in this order: trans, then the begin, end and tail groups, each as stay, stay
     * rate, stay delta, run, run rate, run delta. All nineteen are doubles, so a swapped pair
     * still compiles. The factory and clone must keep exactly this order.
     */
    public StrokeFountainProperties(double trans,
                                    double beginStay,
                                    double beginStayRate,
                                    double beginStayDelta,
                                    double beginRun,
                                    double beginRunRate,
                                    double beginRunDelta,
                                    double endStay,
                                    double endStayRate,
                                    double endStayDelta,
                                    double endRun,
                                    double endRunRate,
                                    double endRunDelta,
                                    double tailStay,
                                    double tailStayRate,
                                    double tailStayDelta,
                                    double tailRun,
                                    double tailRunRate,
                                    double tailRunDelta) {
        mTrans = trans;
        mBeginStay = beginStay;
        mBeginStayRate = beginStayRate;
        mBeginStayDelta = beginStayDelta;
        mBeginRun = beginRun;
        mBeginRunRate = beginRunRate;
        mBeginRunDelta = beginRunDelta;
        mEndStay = endStay;
        mEndStayRate = endStayRate;
        mEndStayDelta = endStayDelta;
        mEndRun = endRun;
        mEndRunRate = endRunRate;
        mEndRunDelta = endRunDelta;
        mTailStay = tailStay;
        mTailStayRate = tailStayRate;
        mTailStayDelta = tailStayDelta;
        mTailRun = tailRun;
        mTailRunRate = tailRunRate;
        mTailRunDelta = tailRunDelta;
    }
    
    public double getTrans() {
        return mTrans;
    }
    
    public double getBeginStay() {
        return mBeginStay;
    }
    
    public double getBeginStayRate() {
        return mBeginStayRate;
    }
    
    public double getBeginStayDelta() {
        return mBeginStayDelta;
    }
    
    public double getBeginRun() {
        return mBeginRun;
    }
    
    public double getBeginRunRate() {
        return mBeginRunRate;
    }
    
    public double getBeginRunDelta() {
        return mBeginRunDelta;
    }
    
    public double getEndStay() {
        return mEndStay;
    }
    
    public double getEndStayRate() {
        return mEndStayRate;
    }
    
    public double getEndStayDelta() {
        return mEndStayDelta;
    }
    
    public double getEndRun() {
        return mEndRun;
    }
    
    public double getEndRunRate() {
        return mEndRunRate;
    }
    
    public double getEndRunDelta() {
        return mEndRunDelta;
    }
    
    public double getTailStay() {
        return mTailStay;
    }
    
    public double getTailStayRate() {
        return mTailStayRate;
    }
    
    public double getTailStayDelta() {
        return mTailStayDelta;
    }
    
    public double getTailRun() {
        return mTailRun;
    }
    
    public double getTailRunRate() {
        return mTailRunRate;
    }
    
    public double getTailRunDelta() {
        return mTailRunDelta;
    }
    
    /**
     * Reads the same-named public fields of NtPenStyle in constructor order. A null penStyle
     * throws NullPointerException at the first field read.
     */
    public static StrokeFountainProperties fountainPropertiesFromPenStyle(NtPenStyle penStyle)
    {
        return new StrokeFountainProperties(penStyle.trans,
                                            penStyle.beginStay,
                                            penStyle.beginStayRate,
                                            penStyle.beginStayDelta,
                                            penStyle.beginRun,
                                            penStyle.beginRunRate,
                                            penStyle.beginRunDelta,
                                            penStyle.endStay,
                                            penStyle.endStayRate,
                                            penStyle.endStayDelta,
                                            penStyle.endRun,
                                            penStyle.endRunRate,
                                            penStyle.endRunDelta,
                                            penStyle.tailStay,
                                            penStyle.tailStayRate,
                                            penStyle.tailStayDelta,
                                            penStyle.tailRun,
                                            penStyle.tailRunRate,
                                            penStyle.tailRunDelta);
    }
    
    /**
     * instanceof is false for null and for other types, so only a StrokeFountainProperties reaches
     * the private overload.
     */
    @Override
    public boolean equals(Object obj) {
        if (obj instanceof StrokeFountainProperties) {
            return equals((StrokeFountainProperties)obj);
        }
        
        return false;
    }
    
    private boolean equals(StrokeFountainProperties obj) {
        if (this == obj) {
            return true;
        } else if (null == obj) {
            return false;
        }
        
        // Fields are compared with double ==, so 0.0 and -0.0 match. A NaN field makes two
        // distinct instances unequal; the same reference still matches through the identity check
        // above.
        return (mTrans == obj.mTrans) &&
               (mBeginStay == obj.mBeginStay) &&
               (mBeginStayRate == obj.mBeginStayRate) &&
               (mBeginStayDelta == obj.mBeginStayDelta) &&
               (mBeginRun == obj.mBeginRun) &&
               (mBeginRunRate == obj.mBeginRunRate) &&
               (mBeginRunDelta == obj.mBeginRunDelta) &&
               (mEndStay == obj.mEndStay) &&
               (mEndStayRate == obj.mEndStayRate) &&
               (mEndStayDelta == obj.mEndStayDelta) &&
               (mEndRun == obj.mEndRun) &&
               (mEndRunRate == obj.mEndRunRate) &&
               (mEndRunDelta == obj.mEndRunDelta) &&
               (mTailStay == obj.mTailStay) &&
               (mTailStayRate == obj.mTailStayRate) &&
               (mTailStayDelta == obj.mTailStayDelta) &&
               (mTailRun == obj.mTailRun) &&
               (mTailRunRate == obj.mTailRunRate) &&
               (mTailRunDelta == obj.mTailRunDelta);
    }
    
    @Override
    public int hashCode() {
        // Each field other than the delta ones is scaled by 256, truncated to int and reduced mod
        // 256, which keeps its low eight bits in 1/256 steps: 1.5 gives 384 % 256 = 128 and 0.25
        // gives 64. The delta fields are truncated without scaling, so 300.7 gives 300 % 256 = 44.
        // The pieces are ORed, so with non-negative fields the hash stays within 0..255. A
        // negative field gives a negative remainder (-0.25 gives -64), which sets the high bits.
        // Instances that are equal under equals always get the same value.
        return (((int)(mTrans * 256) % 256) |
                ((int)(mBeginStay * 256) % 256) |
                ((int)(mBeginStayRate * 256) % 256) |
                ((int)mBeginStayDelta % 256) |
                ((int)(mBeginRun * 256) % 256) |
                ((int)(mBeginRunRate * 256) % 256) |
                ((int)mBeginRunDelta % 256) |
                ((int)(mEndStay * 256) % 256) |
                ((int)(mEndStayRate * 256) % 256) |
                ((int)mEndStayDelta % 256) |
                ((int)(mEndRun * 256) % 256) |
                ((int)(mEndRunRate * 256) % 256) |
                ((int)mEndRunDelta % 256) |
                ((int)(mTailStay * 256) % 256) |
                ((int)(mTailStayRate * 256) % 256) |
                ((int)mTailStayDelta % 256) |
                ((int)(mTailRun * 256) % 256) |
                ((int)(mTailRunRate * 256) % 256) |
                ((int)mTailRunDelta % 256));
    }
    
    @Override
    public StrokeFountainProperties clone() {
        // Builds the copy through the constructor instead of Object.clone, so no Cloneable is
        // needed. Every field is a primitive, so the copy shares nothing and equals this instance.
        return new StrokeFountainProperties(mTrans,
                                            mBeginStay,
                                            mBeginStayRate,
                                            mBeginStayDelta,
                                            mBeginRun,
                                            mBeginRunRate,
                                            mBeginRunDelta,
                                            mEndStay,
                                            mEndStayRate,
                                            mEndStayDelta,
                                            mEndRun,
                                            mEndRunRate,
                                            mEndRunDelta,
                                            mTailStay,
                                            mTailStayRate,
                                            mTailStayDelta,
                                            mTailRun,
                                            mTailRunRate,
                                            mTailRunDelta);
    }
    
    /**
     * Only trans is checked. Any non-zero trans, even a negative or NaN one, counts as valid,
     * while 0.0 and -0.0 do not; the other eighteen fields are ignored.
     */
    public boolean isValid() {
        return mTrans != 0.0;
    }
    
    @Override
    public String toString() {
        // Output starts with the Class's toString in brackets, then each field with three decimals
        // and no separator, e.g. "[class com.zenvitec.mazecapi.StrokeFountainProperties]
        // trans:1.000beginStay:0.500...". String.format uses the default locale, so the decimal
        // mark may be a comma.
        StringBuffer buffer = new StringBuffer(String.format("[%s] ", getClass()));
        buffer.append(String.format("trans:%.03f", mTrans));
        buffer.append(String.format("beginStay:%.03f", mBeginStay));
        buffer.append(String.format("beginStayRate:%.03f", mBeginStayRate));
        buffer.append(String.format("beginStayDelta:%.03f", mBeginStayDelta));
        buffer.append(String.format("beginRun:%.03f", mBeginRun));
        buffer.append(String.format("beginRunRate:%.03f", mBeginRunRate));
        buffer.append(String.format("beginRunDelta:%.03f", mBeginRunDelta));
        buffer.append(String.format("endStay:%.03f", mEndStay));
        buffer.append(String.format("endStayRate:%.03f", mEndStayRate));
        buffer.append(String.format("endStayDelta:%.03f", mEndStayDelta));
        buffer.append(String.format("endRun:%.03f", mEndRun));
        buffer.append(String.format("endRunRate:%.03f", mEndRunRate));
        buffer.append(String.format("endRunDelta:%.03f", mEndRunDelta));
        buffer.append(String.format("tailStay:%.03f", mTailStay));
        buffer.append(String.format("tailStayRate:%.03f", mTailStayRate));
        buffer.append(String.format("tailStayDelta:%.03f", mTailStayDelta));
        buffer.append(String.format("tailRun:%.03f", mTailRun));
        buffer.append(String.format("tailRunRate:%.03f", mTailRunRate));
        buffer.append(String.format("tailRunDelta:%.03f", mTailRunDelta));
        
        return buffer.toString();
    }
}
