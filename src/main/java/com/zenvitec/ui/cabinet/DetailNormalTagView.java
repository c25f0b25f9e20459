/*
 * Draws a single string over an ImageView with its own TextPaint, scaling the text down when the
 * view is too short and cutting it with "..." when it is too wide. setText stores the string and
 * requests a new layout; onMeasure then sets the text size, runs calculateEllipsis, and builds the
 * StaticLayout that onDraw paints at the padding offset.
 */
package com.zenvitec.ui.cabinet;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.text.Layout;
import android.text.StaticLayout;
import android.text.TextPaint;
import android.util.AttributeSet;
import android.widget.ImageView;

import com.zenvitec.cm.CmUtils;
import com.zenvitec.noteanytime.R;

public class DetailNormalTagView extends ImageView {

	private static final String ELLIPSIS_NORMAL = "...";

	private StaticLayout _layout;
	private TextPaint _paint;

	private String _text;
	private int _ellipsisStart;
	private int _ellipsisCount;

	public DetailNormalTagView(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
		init();
	}

	public DetailNormalTagView(Context context, AttributeSet attrs) {
		super(context, attrs);
		init();
	}

	public DetailNormalTagView(Context context) {
		super(context);
		init();
	}

	private void init() {
		_paint = new TextPaint(Paint.ANTI_ALIAS_FLAG);
		_paint.setColor(Color.BLACK);
	}

	@Override
	protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
		super.onMeasure(widthMeasureSpec, heightMeasureSpec);

		float baseTextSize = CmUtils.getApplicationContext().getResources().getDimension(R.dimen.cabinetNormalTagTextSize);
		_paint.setTextSize(baseTextSize);
		Paint.FontMetrics fm = _paint.getFontMetrics();
		float baseFontHeight = -fm.ascent + fm.descent;
		int measuredHeight = getMeasuredHeight() - getPaddingTop() - getPaddingBottom();
		int measuredWidth = getMeasuredWidth() - getPaddingLeft() - getPaddingRight();

		float newTextSize = baseTextSize;
		if (measuredHeight < baseFontHeight) {
			// The int height is divided by a float, so the scale is fractional: a 30px content
			// height and a 40px font height give 0.75 times the base size.
			newTextSize = baseTextSize * (measuredHeight / baseFontHeight);
		}

		_paint.setTextSize(newTextSize);

		String resultText = _text;
		// Must follow setTextSize, because the widths it measures come from the current paint
		// size; _text must already be non-null here.
		calculateEllipsis();
		if (_ellipsisCount > 0) {
			resultText = String.format("%s%s", _text.substring(0, _ellipsisStart), ELLIPSIS_NORMAL);
		}

		_layout = new StaticLayout(resultText, _paint, measuredWidth, Layout.Alignment.ALIGN_NORMAL, 1.0f, 0, false);
	}

	@Override
	protected void onDraw(Canvas canvas) {
		super.onDraw(canvas);
		canvas.save();
		canvas.translate(getPaddingLeft(), getPaddingTop());
		// _layout exists only after a measure pass has run.
		_layout.draw(canvas);
		canvas.restore();
	}

	public void setText(String text) {
		_text = text;

		requestLayout();
		invalidate();
	}

	private void calculateEllipsis() {
		final float horizontalPadding = getMeasuredWidth() - getPaddingLeft() - getPaddingRight();

		_ellipsisStart = 0;
		_ellipsisCount = 0;

		//描画幅取得時のサロゲートペアの文字幅が不正になるため、ペアの部分は１文字の描画幅に置き換える。
		final int textLength = _text.length();
		float[] textWidth = new float[textLength];
		_paint.getTextWidths(_text, textWidth);
		for (int i = 0; i < textLength; ++i) {
			if( (i + 1 < textLength) && Character.isSurrogatePair(_text.charAt(i), _text.charAt(i+1)) ){
				StaticLayout layout = new StaticLayout(_text, i,i+2, _paint,Integer.MAX_VALUE, Layout.Alignment.ALIGN_NORMAL, 1.0f, 0, false);
				textWidth[i] = layout.getLineWidth(0);
				// The low half gets zero width, so the cut below can never fall between the two
				// halves of a pair.
				textWidth[i+1] = 0;
				++i;
			}
		}

		//超えないところまでのStringを取得する。
		float textSize = 0;
		float ellipsisSize = _paint.measureText(ELLIPSIS_NORMAL);

		int index = 0;
		for (index = 0; index < textLength; ++index) {
			textSize += textWidth[index];
			// Room for the ellipsis is kept at every step: with 100px available, a 15px ellipsis
			// and 20px characters, the loop stops at index 4 and keeps four characters. A text
			// that fits only without the ellipsis is still cut.
			if (textSize + ellipsisSize > horizontalPadding) {
				break;
			}
		}
		_ellipsisStart = index;
		_ellipsisCount = _text.length() - index;

	}
}
