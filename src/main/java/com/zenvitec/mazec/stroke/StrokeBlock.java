/*
 * Holds one word or character block: its inner and outer bounds and the orders of its strokes; the
 * constructor copies the order array, so later changes to the caller's array do not reach the
 * block.
 */
package com.zenvitec.mazec.stroke;

import android.graphics.RectF;

/**
 * HwStrokes（単語単位や文字単位）に含まれるblockのデータ
 */
public class StrokeBlock {
    public RectF innerBounds = null;
    public RectF outerBounds = null;
    /**
     * ブロックに含まれるHwStroke（のstrokeOrder）のリスト
     */
    public long[] strokeOrders = null;

    public StrokeBlock(float irLeft, float irTop, float irRight, float irBottom, float orLeft, float orTop, float orRight, float orBottom, long[] strokeOrders) {
        this.innerBounds = new RectF(irLeft, irTop, irRight, irBottom);
        this.outerBounds = new RectF(orLeft, orTop, orRight, orBottom);
        long[] sos = new long[strokeOrders.length];
        System.arraycopy(strokeOrders, 0, sos, 0, strokeOrders.length);
        this.strokeOrders = sos;
    }

}
