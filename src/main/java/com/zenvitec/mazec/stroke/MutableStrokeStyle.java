/*
 * Editable StrokeStyle whose setters write StrokeStyle's fields directly. cloneImmutable puts the
 * current values into a new plain StrokeStyle through its constructor.
 */
package com.zenvitec.mazec.stroke;

/**
 * A StrokeStyle whose values can be changed; cloneImmutable() freezes the current values.
 */
public class MutableStrokeStyle extends StrokeStyle {

    /**
     * Package-private, so only this package can build one, and it does so from an existing style.
     */
    MutableStrokeStyle(StrokeStyle src) {
        super(src);
    }

    @Override
    public StrokeStyle cloneImmutable() {
        return new StrokeStyle(this);
    }

    public void setPenType(int penType) {
        mPenType = penType;
    }

    public void setInk(StrokeInk ink) {
        mInk = ink;
    }

    public void setLineColor(int lineColor) {
        mLineColor = lineColor;
    }

    public void setLineWidthRatio(double lineWidthRatio) {
        mLineWidthRatio = lineWidthRatio;
    }

    public void setLineWidthType(int lineWidthType) {
        mLineWidthType = lineWidthType;
    }
}
