/*
 * Paints the candidate bar: each cell gets a fill colour chosen by its word type and by whether
 * its index in the row is even or odd, and each line gets a white 2-pixel outline. Row height,
 * text size and text padding come from dimension resources looked up by name through RHelper,
 * while the four cell margins are fixed at 4 pixels. The two drawing methods share the Paint
 * objects created in init, so they must not run before init has set them.
 */
package com.zenvitec.mazec.ui;

import android.content.Context;
import android.content.res.Resources;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.util.AttributeSet;

import com.zenvitec.mazec.RHelper;

public class CnvCandidatesViewNA extends CnvCandidatesView {

    // Colors.
    private static final int COLOR_INPUT = Color.argb(0xFF, 0xFF, 0xFF, 0xCC);
    private static final int COLOR_INPUT_TOUCHED = Color.argb(0xFF, 0xE6, 0xE6, 0xB8);

    /**
     * DARK colours are used for even-indexed cells and LIGHT colours for odd-indexed ones, so
     * neighbouring candidates alternate shades; each has a darker TOUCHED variant for the pressed
     * state.
     */
    private static final int COLOR_CONV_DARK = Color.argb(0xFF, 0xE6, 0xE6, 0xE6);
    private static final int COLOR_CONV_DARK_TOUCHED = Color.argb(0xFF, 0xCF, 0xCF, 0xCF);
    private static final int COLOR_CONV_LIGHT = Color.argb(0xFF, 0xF6, 0xF6, 0xF6);
    private static final int COLOR_CONV_LIGHT_TOUCHED = Color.argb(0xFF, 0xDD, 0xDD, 0xDD);

    /**
     * CORR colours are used only for cells whose word type is 5.
     */
    private static final int COLOR_CORR_DARK = Color.argb(0xFF, 0xDD, 0xDD, 0xFF);
    private static final int COLOR_CORR_DARK_TOUCHED = Color.argb(0xFF, 0xC7, 0xC7, 0xE6);
    private static final int COLOR_CORR_LIGHT = Color.argb(0xFF, 0xED, 0xED, 0xFF);
    private static final int COLOR_CORR_LIGHT_TOUCHED = Color.argb(0xFF, 0xD5, 0xD5, 0xD5);

    /**
     * Opaque white, used only by the stroke paint for line borders.
     */
    private static final int COLOR_BORDER = Color.argb(0xFF, 0xFF, 0xFF, 0xFF);

    // Members.
    private Paint mPaintFill;
    /**
     * Shared outline paint with a fixed colour; only the fill paint has its colour changed per
     * cell.
     */
    private Paint mPaintStroke;

    protected void init() {
        // The superclass setup runs first, and the paints are then created once here so drawing
        // does not allocate a Paint per cell.
        super.init();

        Paint paint;

        // Create reusable paints.
        paint = new Paint();
        paint.setAntiAlias(true);
        paint.setDither(true);
        paint.setStyle(Paint.Style.FILL);
        mPaintFill = paint;

        paint = new Paint();
        paint.setAntiAlias(true);
        // The outline is 2 pixels wide and centred on the rectangle edge, so about 1 pixel falls
        // outside the line bounds.
        paint.setStrokeWidth(2);
        paint.setStyle(Paint.Style.STROKE);
        paint.setColor(COLOR_BORDER);
        mPaintStroke = paint;
    }

    //---------------------------------------------
    // Rendering control
    //---------------------------------------------

    protected int getRowHeight(Resources res) {
        // The resource id is resolved from its name at each call rather than cached.
        return res.getDimensionPixelSize(RHelper.getResource("dimen.cnv_candates_bar_h"));
    }

    public float getTextSize(Resources res) {
        return res.getDimension(RHelper.getResource("dimen.cnv_candates_bar_text_size"));
    }
    public int getTextPadding(Resources res) {
        return res.getDimensionPixelSize(RHelper.getResource("dimen.cnv_candates_bar_text_padding"));
    }

    //---------------------------------------------
    // Drawing controls.
    //---------------------------------------------

    protected void drawCellBackground(Canvas canvas, CnvCandidatesViewNA.CandidateCell cell, int indexInRow, boolean touched) {
        int color;
        // Parity picks the shade: index 0 takes the dark branch and index 1 the light branch, so a
        // row alternates dark, light, dark.
        if ((indexInRow % 2) == 0) {
            // 偶数番
            switch (cell.word.getWordType()) {
            // Word type 1 gets the same input colour in both parities, so input cells do not
            // alternate.
            case 1:
                color = (touched == true) ? COLOR_INPUT_TOUCHED : COLOR_INPUT;
                break;
            case 5:
                color = (touched == true) ? COLOR_CORR_DARK_TOUCHED : COLOR_CORR_DARK; 
                break;
            default:
                color = (touched == true) ? COLOR_CONV_DARK_TOUCHED : COLOR_CONV_DARK; 
                break;
            }
        } else {
            // 奇数番
            switch (cell.word.getWordType()) {
            case 1:
                color = (touched == true) ? COLOR_INPUT_TOUCHED : COLOR_INPUT; 
                break;
            case 5:
                color = (touched == true) ? COLOR_CORR_LIGHT_TOUCHED : COLOR_CORR_LIGHT; 
                break;
            default:
                color = (touched == true) ? COLOR_CONV_LIGHT_TOUCHED : COLOR_CONV_LIGHT; 
                break;
            }
        }

        // The one fill paint is recoloured before every cell, so each call must set the colour
        // before drawing.
        mPaintFill.setColor(color);
        canvas.drawRect(cell.left, cell.top, cell.right, cell.bottom, mPaintFill);
    }

    /**
     * isTop and isBottom are ignored; every line gets the same full rectangle outline.
     */
    protected void drawLineBorder(Canvas canvas, CandidatesLine line, boolean isTop, boolean isBottom) {

        // Border.
        canvas.drawRect(line.left, line.top, line.right, line.bottom, mPaintStroke);
    }

    /** 描画に一時使用するセルの座標の上下左右マージン */
    protected int getBottomPadding(Resources res) { return 4; }
    /**
     * Margins are constant and do not read from the Resources argument.
     */
    protected int getLeftPadding(Resources res)   { return 4; }
    protected int getRightPadding(Resources res)  { return 4; }
    protected int getTopPadding(Resources res)    { return 4; }

    public CnvCandidatesViewNA(Context context, AttributeSet attrs) { super(context, attrs); }
    public CnvCandidatesViewNA(Context context) { super(context); }
}
