/*
 * Provides an abstract base for stroke renderers: subclasses build a Drawable for a finished
 * stroke and construct a live stroke point by point through addPoint, then endStroke or
 * cancelStroke. The draw overloads without a Matrix cache one Drawable per HwStroke until
 * clearPathCache, while the Matrix overloads build a fresh Drawable on each call. The style
 * resolver set here is passed to every Drawable.draw call.
 */
package com.zenvitec.mazec.stroke;

import android.graphics.Canvas;
import android.graphics.Matrix;
import android.graphics.RectF;

import com.zenvitec.mazec.stroke.drawable.Drawable;

import java.util.HashMap;

public abstract class StrokeDrawer {

    /**
     * 描画済みの設定集
     */
    protected HashMap<HwStroke, Drawable> mStrokeDrawableMap = new HashMap<HwStroke, Drawable>();

    protected HwStroke mHwStroke = null;
    protected StrokeStyleResolver mStyleResolver = null;


    /**
     * HwStroke設定
     */
    public void attachHwStroke(HwStroke stroke) {
        mHwStroke = stroke;
    }

    public void setStrokeStyleResolver(StrokeStyleResolver styleResolver){
        mStyleResolver = styleResolver;
    }


    /**
     * ストローククリアー
     */
    public void clearPathCache() {
        mStrokeDrawableMap.clear();
    }

    /**
     * 文字列系用ストローク描画
     */
    public void draw(Canvas canvas, HwStroke hwStrokeWord) {
        // Draws with the stroke's own style rather than a supplied one.
        draw(canvas, hwStrokeWord.getStrokeStyle(), hwStrokeWord);
    }

    public void draw(Canvas canvas, Matrix m, HwStroke hwStrokeWord) {
        draw(canvas, hwStrokeWord.getStrokeStyle(), m, hwStrokeWord);
    }

    /**
     * メイン側ストローク描画({@link Canvas}ベース)
     */
    public void draw(Canvas canvas, StrokeStyle strokeStyle, HwStroke hwStrokeWord) {
        // A null Drawable from the subclass is not stored, so the next call tries to build it
        // again.
        Drawable drawable = mStrokeDrawableMap.get(hwStrokeWord);
        if (null == drawable) {
            if (null == (drawable = drawableForStroke(hwStrokeWord))) {
                return;
            }
            mStrokeDrawableMap.put(hwStrokeWord, drawable);
        }
        drawable.draw(canvas, strokeStyle, mStyleResolver, false);
    }

    /**
     * メイン側ストローク描画({@link Canvas}ベース)
     */
    public void draw(Canvas canvas, StrokeStyle strokeStyle, Matrix m, HwStroke hwStrokeWord) {
        // Not cached, since each call may bring a different matrix; a null matrix draws the
        // Drawable untransformed.
        Drawable drawable = drawableForStroke(hwStrokeWord);
        if (null == drawable) {
            return;
        }
        if(m == null){
            drawable.draw(canvas, strokeStyle, mStyleResolver, false);
        }else{
            drawable.transform(m).draw(canvas, strokeStyle, mStyleResolver, false);
        }
    }

    /**
     * 実描画用Drawableを返す
     */
    public abstract Drawable drawableForStroke(HwStroke hwStrokeWord);

    /**
     * 新たにストロークの一点を追加する
     *
     * @param p ストロークの点
     */
    abstract public RectF addPoint(StrokeTouch p);

    /**
     * 構築途中のストロークを取り消す
     */
    abstract public void cancelStroke();


    /**
     * この描画ツールが現在のペンスタイルで描画可能か判定する
     */
    abstract public boolean canDraw(StrokeStyle style);


    /**
     * すでに構築し終わったストロークの再描画／変形／エフェクトのためのDrawableを返す。
     * 最終的なストロークの形が保証されているわけではない。
     */
    abstract public Drawable getCurrentDrawable();

    /**
     * ストロークの構築を終了する
     *
     * @return 全体の再描画が必要な領域(差分領域でなく、ストローク領域をそのまま返せば良い)
     */
    abstract public RectF endStroke();

}
