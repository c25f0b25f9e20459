/*
 * Extends ImageButton to draw one text label over its image. init reads the text, its preferred
 * and minimum size and the horizontal alignment from layout attributes. onMeasure shrinks the size
 * to fit the padded area, positions the text and trims it with an ellipsis, then builds a
 * StaticLayout that onDraw paints after the image. setText forces a new measure, so the layout is
 * rebuilt for the new text.
 */
package com.zenvitec.ui;

import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.PointF;
import android.graphics.Typeface;
import android.text.Layout;
import android.text.StaticLayout;
import android.text.TextPaint;
import android.util.AttributeSet;
import android.widget.ImageButton;

import com.zenvitec.cm.CmUtils;
import com.zenvitec.noteanytime.R;

/**
 * ImageButton に文字列を表示可能にした ImageButton
 */
public class ImageButtonWithText extends ImageButton {

	/**
	 * Appended after the kept prefix; calculateEllipsis reserves its measured width when it
	 * decides how much text to keep.
	 */
	private static final String ELLIPSIS_NORMAL	= "...";

	/* (非 Javadoc)
	 * @see android.view.View#View(Context,AttributeSet,int)
	 */
	public ImageButtonWithText(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
		init(context, attrs);
	}

	/* (非 Javadoc)
	 * @see android.view.View#View(Context,AttributeSet)
	 */
	public ImageButtonWithText(Context context, AttributeSet attrs) {
		super(context, attrs);
		init(context, attrs);
	}

	/* (非 Javadoc)
	 * @see android.view.View#View(Context)
	 */
	public ImageButtonWithText(Context context) {
		super(context);
		init(context, null);
	}

	private void init(Context context, AttributeSet attrs) {
		// The defaults, 12sp and 4sp converted to pixels, are used as they are when the view is
		// built from code without attributes.
		_textSize = (int)CmUtils.spToPx(12.0f);
		_minTextSize = (int)CmUtils.spToPx(4.0f);
		if (context != null && attrs != null) {
			TypedArray ta = context.obtainStyledAttributes(attrs, R.styleable.ImageButtonWithText);
			_text = ta.getString(R.styleable.ImageButtonWithText_text);
			_textSize = ta.getDimensionPixelSize(R.styleable.ImageButtonWithText_textSize, (int)CmUtils.spToPx(12.0f));
			_minTextSize = ta.getDimensionPixelSize(R.styleable.ImageButtonWithText_minTextSize, (int)CmUtils.spToPx(4.0f));
			// 0 leaves the text at the left padding; only 1 centers it.
			_textHAlign = ta.getInt(R.styleable.ImageButtonWithText_textHAlign, 0);
		}

		_paint = new TextPaint(TextPaint.ANTI_ALIAS_FLAG | TextPaint.SUBPIXEL_TEXT_FLAG | TextPaint.LINEAR_TEXT_FLAG);
		_paint.setColor(Color.BLACK);
	}

	public void setTypeface(Typeface typeface) {
		_paint.setTypeface(typeface);
	}

	/* (非 Javadoc)
	 * @see android.widget.ImageButton#onMeasure(int, int)
	 */
	@Override
	protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
		super.onMeasure(widthMeasureSpec, heightMeasureSpec);
		// Without text no layout is kept, so onDraw paints only the image.
		if (_text == null) {
			_layout = null;
			return;
		}
		_paint.setTextSize(_textSize);
		// 実際に描画できるテキストサイズを求める
		int measuredTextSize = _textSize;	// 一応もとの設定値
		final Paint.FontMetrics fm_init = _paint.getFontMetrics();
		float textHeight = (-fm_init.ascent + fm_init.descent);
		int drawHeight = getMeasuredHeight() - getPaddingTop() - getPaddingBottom();
		int drawWidth = getMeasuredWidth() - getPaddingLeft() - getPaddingRight();
		// Shrinking is proportional. A 36 px size with a 42 px line height in a 30 px area becomes
		// 36 * 30 / 42 = 25.
		if (drawHeight < textHeight) {
			// テキストの高さがボタンの高さより長い場合、縮小する
			measuredTextSize = (int)(measuredTextSize * (drawHeight / textHeight));
		}
		float textWidth = getTextWidths(_paint, _text, null);
		if (drawWidth < textWidth) {
			// テキストの幅がサイズより長い場合は、縮小表示する
			measuredTextSize = Math.min(measuredTextSize, (int)(_textSize * ((float)drawWidth / textWidth)));
		}
		// The minimum overrides both fits, so the text can still be too wide here;
		// calculateEllipsis then trims it.
		if (measuredTextSize < _minTextSize) {
			measuredTextSize = _minTextSize;
		}
		_paint.setTextSize(measuredTextSize);
		final Paint.FontMetrics fm = _paint.getFontMetrics();
		// テキストを縦中央に
		_drawPt = new PointF(getPaddingLeft(), getPaddingTop() + drawHeight / 2 - (-fm.ascent + fm.descent) / 2);
		// テキストの水平寄せ
		if (_textHAlign == 1) {
			// 中央寄せ
			if (measuredTextSize != _textSize) {
				// フォントサイズを調整した場合は改めて計算する
				textWidth = getTextWidths(_paint, _text, null);
			}
			if (textWidth < drawWidth) {
				// Only text narrower than the area is centered; wider text stays at the left and
				// is trimmed instead.
				_drawPt.x += (drawWidth / 2) - (textWidth / 2);
			}
		}
		// 表示幅よりもテキストが長くないか調べる
		calculateEllipsis();
		final String text;
		if (_ellipsisCount > 0) {
			text = String.format("%s%s", _text.substring(0, _ellipsisStart), ELLIPSIS_NORMAL);
		} else {
			text = _text;
		}
		// The layout is as wide as the padded area, and onDraw places it at _drawPt.
		_layout = new StaticLayout(text, _paint, drawWidth, Layout.Alignment.ALIGN_NORMAL, 1, 0, false);
	}

	/* (非 Javadoc)
	 * @see android.widget.ImageButton#onDraw(android.graphics.Canvas)
	 */
	@Override
	protected void onDraw(Canvas canvas) {
		super.onDraw(canvas);
		if (_layout != null) {
			canvas.save();
			canvas.translate(_drawPt.x, _drawPt.y);
			_layout.draw(canvas);
			canvas.restore();
		}
	}

	/**
	 * テキストを設定する
	 *
	 * @param text テキスト
	 */
	public void setText(String text) {
		// requestLayout makes onMeasure run again and rebuild the layout for the new text.
		_text = text;
		requestLayout();
		invalidate();
	}

	private int _textSize;		/*!< テキストサイズ */
	private int _minTextSize;	/*!< 最小テキストサイズ */
	private TextPaint _paint;
	private StaticLayout _layout;
	private String _text;
	private PointF _drawPt;
	private int _textHAlign;	/*!< 水平方向の寄せ */
	private int _ellipsisStart;
	private int _ellipsisCount;

	/**
	 * Sums per-character widths into the array, which is allocated at the text's length when null.
	 * A surrogate pair is measured as one glyph by a one-line StaticLayout; its width goes into
	 * the first slot and 0 into the second. The pair check and that layout read _text and _paint,
	 * which are what both callers pass.
	 */
	private float getTextWidths(final Paint paint, final String text, float[] measuredTextWidths) {
		final int textLen = text.length();
		if (measuredTextWidths == null) {
			measuredTextWidths = new float[textLen];
		}
		paint.getTextWidths(text, measuredTextWidths);
		float width = 0;
		for (int i = 0; i < textLen; i++) {
			if (i + 1 < textLen  && Character.isSurrogatePair(_text.charAt(i), _text.charAt(i + 1))) {
				// メモ：
				// デフォルトの文字幅を求めるメソッドはサロゲートペア非対応のため、
				// StaticLayout で1行として配置した場合の幅を使う。
				final int startChar = i;
				final int endChar = i + 2;
				final StaticLayout layout = new StaticLayout(
						_text,
						startChar,
						endChar,
						_paint,
						Integer.MAX_VALUE,
						Layout.Alignment.ALIGN_NORMAL,
						1.0f,
						0.0f,
						false
					);
				final float glyphWidth = layout.getLineWidth(0);
				measuredTextWidths[i] = glyphWidth;
				measuredTextWidths[i + 1] = 0;
				width += glyphWidth;
				i++;
				continue;
			}
			width += measuredTextWidths[i];
		}
		return width;
	}

	/**
	 * Keeps the longest prefix whose width plus the ellipsis fits the area. With 10 px characters,
	 * a 12 px ellipsis and 100 px of room, 8 characters are kept (80 + 12 = 92 fits, 90 + 12 = 102
	 * does not). The second half of a surrogate pair measures 0, so the cut never falls between
	 * its halves. When the whole text fits, both results stay 0.
	 */
	private void calculateEllipsis() {
		final int drawWidth = getMeasuredWidth() - getPaddingLeft() - getPaddingRight();
		int endIndex = 0;
		_ellipsisStart = _ellipsisCount = 0;
		final int textLen = _text.length();
		final float[] measuredTextWidths = new float[textLen];
		final float textWidth = getTextWidths(_paint, _text, measuredTextWidths);
		if (textWidth <= drawWidth) {
			return;
		}
		float wants = _paint.measureText(ELLIPSIS_NORMAL);
		float willBe = 0;
		for (int i = 0; i < textLen; i++) {
			willBe += measuredTextWidths[i];
			if (willBe + wants > drawWidth) {
				break;
			}
			endIndex = i + 1;
		}
		_ellipsisStart = endIndex;
		_ellipsisCount = textLen - endIndex;
	}
}
