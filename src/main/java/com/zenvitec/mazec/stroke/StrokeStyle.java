/*
 * Describes how a stroke is drawn. It holds the pen type, an ARGB color, optional ink and a width
 * ratio scaled by height, plus fields that only some pen types use: calligraphy angle, rate and
 * paint type, fountain properties, and a width type for the 7NOTES1AGE pen. Instances come from
 * the per-type factories or from strokeStyleFromPenStyle, which maps an NtPenStyle's type string
 * onto them and otherwise falls back to a standard style. equals and hashCode look only at the
 * fields the pen type uses, by the same rules, so equal styles hash alike.
 */
package com.zenvitec.mazec.stroke;

import android.graphics.Color;
import android.util.Log;

import com.zenvitec.nt.share.NtPenStyle;

import java.util.Arrays;
import java.util.List;

public class StrokeStyle {

    protected int mPenType = StrokeConstants.PENTYPE_STANDARD;
    protected StrokeInk mInk;
    protected int mLineColor = Color.BLACK;
    protected double mLineWidthRatio = DEFAULT_LINE_WIDTH_RATIO;
    /**
     * Null when no dash pattern is set. No factory here sets one; the copy constructor and
     * getLineDash copy it.
     */
    protected double[] mLineDash = null;
    protected double mCalliAngle;
    protected double mCalliRate;
    protected int mCalliPaintType;
    /**
     * Only for the 7NOTES1AGE pen; for that type, equals and hashCode compare this instead of ink,
     * ratio, dash and pen-specific fields.
     */
    protected int mLineWidthType;
    /**
     * Set only by fountainStyle; otherwise null.
     */
    protected StrokeFountainProperties mFountainProps = null;

    /**
     * A float widened to double on assignment, so the stored default ratio is the float value of
     * 0.4, not the double 0.4, which matters for exact equals comparisons.
     */
    public static final float DEFAULT_LINE_WIDTH_RATIO = 0.4f;
    private static final double STANDARD_HEIGHT = 12.0;
    
    /**
     * Calligraphy, width-type and fountain fields keep their zero or null defaults.
     */
    public static StrokeStyle standartStyle(int lineColor, double lineWidthRatio, StrokeInk ink) {
        StrokeStyle style = new StrokeStyle();
        style.mPenType = StrokeConstants.PENTYPE_STANDARD;
        style.mLineColor = lineColor;
        style.mLineWidthRatio = lineWidthRatio;
        style.mInk = ink;
        return style;
    }
    
    public static StrokeStyle calligraphyStyle(int calliPaintType, double calliAngle, double calliRate, int lineColor, double lineWidthRatio, StrokeInk ink) {
        StrokeStyle style = new StrokeStyle();
        style.mPenType = StrokeConstants.PENTYPE_CALLIGRAPHY;
        style.mCalliPaintType = calliPaintType;
        style.mCalliAngle = calliAngle;
        style.mCalliRate = calliRate;
        style.mLineColor = lineColor;
        style.mLineWidthRatio = lineWidthRatio;
        style.mInk = ink;
        return style;
    }

    public static StrokeStyle fountainStyle(int lineColor, double lineWidthRatio, StrokeInk ink, StrokeFountainProperties fountainProps) {
        StrokeStyle style = new StrokeStyle();
        style.mPenType = StrokeConstants.PENTYPE_FOUNTAIN;
        style.mLineColor = lineColor;
        style.mLineWidthRatio = lineWidthRatio;
        style.mInk = ink;
        style.mFountainProps = fountainProps;
        return style;
    }

    /**
     * Only color and width type are set; ink stays null and the ratio stays at the default, and
     * equals ignores both for this pen type.
     */
    public static StrokeStyle sevenNotes1ageStrokeStyle(int lineColor, int lineWidthType) {
        StrokeStyle style = new StrokeStyle();
        style.mPenType = StrokeConstants.PENTYPE_7NOTES1AGE;
        style.mLineColor = lineColor;
        style.mLineWidthType = lineWidthType;
        return style;
    }

    /**
     * NtPenStyle からStrokeStyleを作る
     * 
     * @param penStyle .penStyle あるいは ‘.fontStyle’から得られるPenStyleインスタンス
     * @return NtPenStyle から作成されたStrokeStyleインスタンス
     * 
     */
    public static StrokeStyle strokeStyleFromPenStyle(NtPenStyle penStyle) {
        
        // The type string is matched exactly; any other type, including unknown ones, produces a
        // standard style.
        String type = penStyle.getType();
        if (type.equals("calligraphy")) {
            // The calligraphy paint type is always 0 when built from an NtPenStyle.
            return calligraphyStyle(0, penStyle.penAngle, penStyle.penRate, getColorFromPenStyle(penStyle), penStyle.lineWidth, getInkFromPenStyle(penStyle));
        }
        
        if (type.equals("fountainpen")) {
            // A trans of exactly 0.0f is taken to mean the fountain settings are absent, so the
            // medium preset is used with the pen's color, width and ink.
            if (penStyle.trans == 0.0f) {
                // 万年筆の設定が無効な場合は中字の設定を使う
                Log.w("Mazec", "NtPenStyle fountain properties is invalid.");
                return StrokeStyle.fountainStyleMedium(penStyle);
            } else {
                // 万年筆のStrokeStyleを作る準備
                StrokeFountainProperties fpProperties = StrokeFountainProperties.fountainPropertiesFromPenStyle(penStyle);
                return fountainStyle(getColorFromPenStyle(penStyle), penStyle.lineWidth, getInkFromPenStyle(penStyle), fpProperties);
            }
        }
        
        return StrokeStyle.standartStyle(getColorFromPenStyle(penStyle), penStyle.lineWidth, getInkFromPenStyle(penStyle));
    }
    
    public static int getColorFromPenStyle(NtPenStyle penStyle) {
        int color;
        // Builds an ARGB int: alpha in 0..1 is scaled to 0..255 with rounding into the top byte,
        // and only the low 24 RGB bits of the line color are kept; alpha 0.5 with color 0x123456
        // gives 0x80123456.
        color = (int)(((long)((255.0f)*penStyle.getLineAlpha()+0.5f))<<24);
        color |= (penStyle.getLineColor()&0x00FFFFFF);
        return color;
    }

    public static StrokeInk getInkFromPenStyle(NtPenStyle penStyle) {
        // Only the gradation type yields an ink, built from the first two ink colors, so that list
        // needs at least two entries. A null, standard or unknown type gives null, the same result
        // as standard.
        List<Integer> colorColors = penStyle.getInkColors();
        String type = penStyle.getInkType();
        if (type == null) {
            return null;
        }
        else if (type.equals("standard")) {
            return null;
        }
        else if (type.equals("gradation")) {
            return StrokeInk.strokeInkGradation(colorColors.get(0), colorColors.get(1));
        }
        else {
            return null;
        }
    }

    /**
     * 指定された高さに対する線幅を取得します
     * 
     * @param comparisonHeight 基準となる高さ
     */
    public double getLineWidthForHeight(double comparisonHeight) {
        // The ratio is relative to a 12-unit height: ratio 0.4 at height 24 gives 24 * 0.4 / 12 =
        // 0.8.
        return (comparisonHeight * mLineWidthRatio / STANDARD_HEIGHT);
    }

    /** デフォルト値で生成するコンストラクタ */
    StrokeStyle() {
        // 通常の線
        this.mPenType = StrokeConstants.PENTYPE_STANDARD;
        // A default style is therefore a black standard pen with the default ratio and no ink,
        // dash or fountain settings.
        this.mLineColor = Color.BLACK;
        this.mInk = null;
        this.mLineWidthRatio = DEFAULT_LINE_WIDTH_RATIO;
        this.mLineDash = null;
        this.mFountainProps = null;
    }

    /** クローン用のコンストラクタ */
    StrokeStyle(StrokeStyle src) {
        // The dash array is copied element by element, while ink and fountain properties are
        // shared by reference.
        mPenType = src.mPenType;
        mInk = src.mInk;
        mLineColor = src.mLineColor;
        mLineWidthRatio = src.mLineWidthRatio;
        if(src.mLineDash != null) {
            mLineDash = new double[src.mLineDash.length];
            System.arraycopy(src.mLineDash, 0, mLineDash, 0, src.mLineDash.length);
        }
        mLineWidthType = src.mLineWidthType;
        mCalliAngle = src.mCalliAngle;
        mCalliRate = src.mCalliRate;
        mCalliPaintType = src.mCalliPaintType;
        mFountainProps = src.mFountainProps;
    }

    /** 不変なので自身を返します */
    public StrokeStyle cloneImmutable() {
        return this;
    }
    
    public MutableStrokeStyle cloneMutable() {
        return new MutableStrokeStyle(this);
    }
    
    /** ストローク線のタイプ([Standart,Calligraphy,...]) */
    public int getPenType() {
        return mPenType;
    }

    /** インクタイプ */
    public StrokeInk getInk() {
        return mInk;
    }

    /** 線の色 */
    public int getLineColor() {
        return mLineColor;
    }

    /** 線幅の比率 */
    public double getLineWidthRatio() {
        return mLineWidthRatio;
    }

    /** 線の破線情報 */
    public double[] getLineDash() {
        if (mLineDash == null) {
            return null;
        }
        // A copy is returned so callers cannot alter the dash pattern that equals and hashCode
        // depend on.
        return mLineDash.clone();
    }

    /** 墨書きペンの角度 */
    public double getCalliAngle() {
        return mCalliAngle;
    }

    /** 墨書きペンの幅の比率 */
    public double getCalliRate() {
        return mCalliRate;
    }

    /** 墨書きペンの筆の形状 */
    public int getCalliPaintType() {
        return mCalliPaintType;
    }

    /** ペンタイプ1用の線種 */
    public int getLineWidthType() {
        return mLineWidthType;
    }

    /** 万年筆の設定を取得します */
    public StrokeFountainProperties getFountainProperties() {
        return mFountainProps;
    }

    @Override
    public boolean equals(Object that) {
        // instanceof is false for null, so null gives false; a StrokeStyle goes to the typed
        // overload.
        if (!(that instanceof StrokeStyle)) {
            return false;
        }
        return equals((StrokeStyle)that);
    }

    public boolean equals(StrokeStyle that) {
        if (this == that) return true;
        if (that == null) return false;
        if (this.mPenType != that.mPenType) return false;
        if (this.mLineColor != that.mLineColor) return false;

        // For the 7NOTES1AGE pen, only width type counts beyond pen type and color. Every other
        // type compares ink, width ratio and dash, plus the calligraphy fields when the pen is
        // calligraphy, and fountain properties.
        if (this.mPenType == StrokeConstants.PENTYPE_7NOTES1AGE) {
            if (this.mLineWidthType != that.mLineWidthType) return false;
        }
        else {

            if (this.mInk == null) {
                if (that.mInk != null) return false;
            }
            else {
                if (that.mInk == null) return false;
                if (!this.mInk.equals(that.mInk)) return false;
            }

            // Double.compare treats NaN as equal to itself and 0.0 as different from -0.0,
            // matching the bit patterns hashCode folds in.
            if (Double.compare(this.mLineWidthRatio, that.mLineWidthRatio) != 0) return false;

            if (this.mLineDash == null) {
                if (that.mLineDash != null) return false;
            }
            else {
                if (that.mLineDash == null) return false;
                int linerDash_len = this.mLineDash.length;
                if (linerDash_len != that.mLineDash.length) return false;
                for (int linerDash_idx = 0; linerDash_idx < linerDash_len; linerDash_idx++) {
                    if (Double.compare(this.mLineDash[linerDash_idx], that.mLineDash[linerDash_idx]) != 0) return false;
                }
            }

            if (this.mPenType == StrokeConstants.PENTYPE_CALLIGRAPHY) {
                if (Double.compare(this.mCalliAngle, that.mCalliAngle) != 0) return false;
                if (Double.compare(this.mCalliRate, that.mCalliRate) != 0) return false;
                if (this.mCalliPaintType != that.mCalliPaintType) return false;
            }

            // The same reference, including both null, counts as equal; otherwise both must be
            // non-null and equal.
            if (mFountainProps != that.mFountainProps) {
                if (mFountainProps == null || that.mFountainProps == null) {
                    return false;
                }
                if (!mFountainProps.equals(that.mFountainProps)) {
                    return false;
                }
            }
        }

        return true;
    }

    @Override
    public int hashCode() {
        int result = 17;
        // Mixes in the same fields, chosen by the same pen-type rules as equals, so equal styles
        // get equal hashes.
        result = (result * 31) + mPenType;
        result = (result * 31) + mLineColor;

        if (this.mPenType == StrokeConstants.PENTYPE_7NOTES1AGE) {
            result = (result * 31) + mLineWidthType;
        }
        else {

            if (mInk != null) result = (result * 31) + mInk.hashCode();

            long longValue = Double.doubleToLongBits(mLineWidthRatio);
            // Folds the 64-bit pattern of the double into an int, the way Double.hashCode does.
            result = (result * 31) + (int)(longValue ^ (longValue >>> 32));

            if (mLineDash != null) {
                result = (result * 31) + Arrays.hashCode(mLineDash);
            }

            if (mPenType == StrokeConstants.PENTYPE_CALLIGRAPHY) {
                longValue = Double.doubleToLongBits(mCalliAngle);
                result = (result * 31) + (int)(longValue ^ (longValue >>> 32));
                longValue = Double.doubleToLongBits(mCalliRate);
                result = (result * 31) + (int)(longValue ^ (longValue >>> 32));
                result = (result * 31) + mCalliPaintType;
            }
            
            if (mFountainProps != null) {
                result = (result * 31) + mFountainProps.hashCode();
            }
        }

        return result;
    }

    @Override
    public String toString() {
        // Calligraphy fields are written only for the calligraphy pen, and fountain properties are
        // appended through their own toString.
        StringBuilder builder = new StringBuilder();
        builder.append("penType:");
        builder.append(mPenType);
        builder.append("ink:");
        builder.append(mInk);
        builder.append("lineColor:");
        builder.append(mLineColor);
        builder.append("lineWidthRation:");
        builder.append(mLineWidthRatio);
        builder.append("lineWidthType:");
        builder.append(mLineWidthType);

        builder.append("lineDash:");
        if (mLineDash != null) {
            boolean isFirst = true;
            for (double lineValue: mLineDash) {
                if (!isFirst) builder.append(",");
                builder.append(lineValue);
                isFirst = false;
            }
        }
        else {
            builder.append("null");
        }

        if (mPenType == StrokeConstants.PENTYPE_CALLIGRAPHY) {
            builder.append("calliAngle:");
            builder.append(mCalliAngle);
            builder.append("calliRate:");
            builder.append(mCalliRate);
            builder.append("calliPaintType:");
            builder.append(mCalliPaintType);
        }
        
        if (mFountainProps != null) {
            builder.append(mFountainProps.toString());
        }

        return builder.toString();
    }
    
    /**
     * 標準の万年筆（中字）の設定を取得します
     */
    public static StrokeStyle fountainStyleMedium(NtPenStyle penStyle) {
        // Keeps color, width and ink from penStyle but replaces its fountain settings with fixed
        // preset values.
        StrokeFountainProperties fp = new StrokeFountainProperties(0.33, 1.5, 0.2, 35.0, 0.9, 0.2, 35.0, 
                1.2, 0.2, 35.0, 1.2, 0.2, 35.0, 0.9, 0.2, 35.0, 0.9, 0.2, 35.0);
        return fountainStyle(getColorFromPenStyle(penStyle), penStyle.lineWidth, getInkFromPenStyle(penStyle), fp);
    }
    
    /**
     * 標準の万年筆（毛筆）の設定を取得します
     */
    public static StrokeStyle fountainStyleMouhitsu(NtPenStyle penStyle) {
        // Built the same way as fountainStyleMedium, with a different set of fixed values.
        StrokeFountainProperties fp = new StrokeFountainProperties(0.33, 1.8, 0.2, 35.0, 1.5, 0.2, 35.0,
                1.2, 0.2, 35.0, 1.2, 0.2, 35.0, 0.6, 0.2, 35.0, 0.6, 0.2, 35.0);
        return fountainStyle(getColorFromPenStyle(penStyle), penStyle.lineWidth, getInkFromPenStyle(penStyle), fp);
    }
}
