/*
 * Draws a single string, "abc123" unless setText replaces it, directly with a TextPaint so that
 * the typeface given to setTypeface is used exactly as given. Each setter updates the paint or the
 * text and then calls requestLayout and invalidate. onMeasure then sizes the view to the string's
 * width and its ascent-plus-descent height, and draw paints the string flush with the top-left
 * corner.
 */
package com.zenvitec.ui.dialog;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Typeface;
import android.text.TextPaint;
import android.util.AttributeSet;
import android.util.TypedValue;
import android.view.View;

/**
 * フォントリスト内の文字列はTextViewでレンダリングするとフォントがローカライズされてしまいサンプルにならない.
 * サンプルも文字列もすべてTypefaceを指定してレンダリングするために自作のViewクラス.
 */
public class FontListSampleView extends View {

    private static final String SAMPLE_TEXT = "abc123";
    /**
     * The size is in sp, and initView converts it to pixels through setTextSize; on a display
     * where one sp is two pixels, the paint gets 28.
     */
    private static final int TEXT_SIZE = 14;

    private TextPaint textPaint;
    private String text;

    public FontListSampleView(Context context) {
        super(context);
        initView();
    }

    public FontListSampleView(Context context, AttributeSet attrs) {
        super(context, attrs);
        initView();
    }

    public FontListSampleView(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        initView();
    }

    public FontListSampleView(Context context, AttributeSet attrs, int defStyle, int defRes) {
        super(context, attrs, defStyle, defRes);
        initView();
    }

    private void initView() {
        // This can run before the paint exists because setText only stores the string and requests
        // layout and redraw. setTextSize below must follow the paint's creation, since it
        // dereferences textPaint.
        setText(SAMPLE_TEXT);
        textPaint = new TextPaint(Paint.ANTI_ALIAS_FLAG
                | Paint.LINEAR_TEXT_FLAG
                | Paint.SUBPIXEL_TEXT_FLAG);
        setTextSize(TypedValue.COMPLEX_UNIT_SP, TEXT_SIZE);
    }

    public TextPaint getPaint() {
        return this.textPaint;
    }

    public void setText(String text) {
        this.text = text;
        requestLayout();
        invalidate();
    }

    public void setTextSize(int unit, float size) {
        float pixelSize = TypedValue.applyDimension(unit, size, getContext().getResources().getDisplayMetrics());
        textPaint.setTextSize(pixelSize);
        requestLayout(); // コントロールはサイズが変更されたときに レイアウトを作成し直す
        invalidate();    // コントロールは描画内容が変更されたときに undraw, redraw を行う
    }

    public void setTypeface(Typeface tf) {
        textPaint.setTypeface(tf);
        requestLayout();
        invalidate();
    }

    // Canvas#drawText()のy座標指定は文字列の下端ではなくベースラインとなっているので注意
    @Override
    public void draw(Canvas canvas) {
        super.draw(canvas);
        Paint.FontMetrics metrics = textPaint.getFontMetrics();
        // Passing minus the ascent as the baseline puts the top of the tallest glyphs at y = 0;
        // with an ascent of -13, the baseline sits at 13.
        canvas.drawText(text, 0, -metrics.ascent, textPaint);
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        int width = (int) textPaint.measureText(text);

        Paint.FontMetrics metrics = textPaint.getFontMetrics();
        // Ascent is negative above the baseline, so an ascent of -13 and a descent of 4 give a
        // height of 17 pixels, truncated toward zero.
        int height = (int) (-metrics.ascent + metrics.descent);

        // resolveSize keeps the text's own size unless the parent's spec is EXACTLY, or an AT_MOST
        // limit smaller than that size.
        setMeasuredDimension(resolveSize(width, widthMeasureSpec), resolveSize(height, heightMeasureSpec));
    }
}
