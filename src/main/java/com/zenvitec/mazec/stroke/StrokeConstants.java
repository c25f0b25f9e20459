/*
 * Gathers constants shared by the stroke classes: sampling deltas, pen types, line width types,
 * granularity and ink type codes, colors, the standard character height and an empty rectangle.
 * Most are compile-time constants, but the colors are blank finals filled in the static block,
 * because the conversion color depends on a build-time device vendor setting.
 */
package com.zenvitec.mazec.stroke;

import android.graphics.Color;
import android.graphics.RectF;

import com.zenvitec.mazec.BuildConfig;
import com.zenvitec.mazec.BuildOption;

/**
 * ストローク系クラス間で共有される定数等を定義
 */
public class StrokeConstants {

    /**
     * ストロークサンプリングデルタ値(通常時用)
     */
    public static final float SAMPLING_DELTA = 0.0001f;

    /**
     * ストロークサンプリングデルタ値(万年筆用)
     */
    public static final float SAMPLING_DELTA_FOUNTAIN = 0.75f;

    /**
     * Refers to LINEWIDTHTYPE_NORMAL declared further down, which compiles because that field is a
     * compile-time constant.
     */
    public static final int DEFAULT_STROKE_LINEWIDTHTYPE = StrokeConstants.LINEWIDTHTYPE_NORMAL;
    /**
     * A pen ratio scaled by line height over STANDARD_CHARACTER_HEIGHT in
     * HwStrokes.lineWidthOfStrokeStyle, so 0.4 at height 60 means a width of 2.0.
     */
    public static final float DEFAULT_STROKE_LINEWIDTHRATIO = 0.4f;
    public static final int CALLIPAINTTYPE_DEFAULT = 0;

    /**
     * Each color is assigned exactly once in the static block; Color.rgb packs the three channels
     * into a fully opaque ARGB int.
     */
    public static final int LINECOLOR_BLACK;
    public static final int LINECOLOR_GRAY;
    public static final int LINECOLOR_RED;
    public static final int LINECOLOR_BLUE;
    public static final int LINECOLOR_GREEN;
    public static final int LINECOLOR_YELLOW;
    public static final int LINECOLOR_WHITE;
    public static final int LINECOLOR_PINK;

    /**
     * The conversion color is the default black unless the build's device vendor setting selects a
     * light blue instead.
     */
    public static final int DEFAULT_STROKE_COLOR;
    public static final int DEFAULT_CNV_STROKE_COLOR;

    static {
        LINECOLOR_BLACK = Color.rgb(0, 0, 0);
        LINECOLOR_GRAY = Color.rgb(128, 128, 128);
        LINECOLOR_RED = Color.rgb(255, 0, 0);
        LINECOLOR_BLUE = Color.rgb(0, 0, 255);
        LINECOLOR_GREEN = Color.rgb(0, 255, 0);
        LINECOLOR_YELLOW = Color.rgb(204, 170, 0);
        LINECOLOR_WHITE = Color.rgb(255, 255, 255);
        LINECOLOR_PINK = Color.rgb(255, 37, 187);

        // デフォルトのペン色（黒）
        DEFAULT_STROKE_COLOR = LINECOLOR_BLACK;

        // 変換用のペン色。Samsung端末では淡い水色、それ以外はデフォルトのペン色
        DEFAULT_CNV_STROKE_COLOR = BuildConfig.DEVICE_VENDOR == BuildOption.DeviceVendor.SAMSUNG ? Color.rgb(140, 230, 255) : DEFAULT_STROKE_COLOR;
    }

    /**
     * ペン種別:標準
     */
    public static final int PENTYPE_STANDARD = 2;

    /**
     * ペン種別:7Notes_1Age
     */
    public static final int PENTYPE_7NOTES1AGE = 1;

    /**
     * ペン種別:万年筆
     */
    public static final int PENTYPE_FOUNTAIN = 4;

    /**
     * ペン種別:カリグラフィー
     */
    public static final int PENTYPE_CALLIGRAPHY = 3;

    /**
     * ペンの線の太さ:標準
     */
    public static final int LINEWIDTHTYPE_NORMAL = 0;

    /**
     * ペンの線の太さ:細
     */
    public static final int LINEWIDTHTYPE_THIN = 1;

    /**
     * ペンの線の太さ:やや太
     */
    public static final int LINEWIDTHTYPE_SEMIBOLD = 2;

    /**
     * ペンの線の太さ:太
     */
    public static final int LINEWIDTHTYPE_BOLD = 3;

    /**
     * 詳細点  カリグラ用補正
     */
    public static final int GRANULARITY_RAW = 0;

    /**
     * 75＋分丸め
     */
    public static final int GRANULARITY_FDI_HIGH = 18;

    /**
     * 句点・濁点・半濁点補正用
     */
    public static final int GRANULARITY_CI = 64;

    public static final int INKTYPE_GRADIATION = 2;

    /**
     * インク表現種別：フラット
     */
    public static final int INKTYPE_PLAIN = 1;

    public static final int INKTYPE_CUBIC2SURFACE = 3;

    /**
     * ストロークの標準文字サイズ
     */
    public static final float STANDARD_CHARACTER_HEIGHT = 12f;

    /**
     * 空のRectF
     */
    public static final RectF RectNull = new RectF(0, 0, 0, 0);
}
