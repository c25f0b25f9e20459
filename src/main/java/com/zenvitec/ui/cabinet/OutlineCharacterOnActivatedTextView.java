/*
 * Gives a TextView a white outline around its text while it is activated. onDraw stamps the text
 * in white four times, each shifted one pixel diagonally, then draws it once more in its own
 * colors on top.
 */
package com.zenvitec.ui.cabinet;

import android.content.Context;
import android.content.res.ColorStateList;
import android.graphics.Canvas;
import android.graphics.Color;
import android.util.AttributeSet;
import android.widget.TextView;

/**
 * Activate時にTextViewの文字まわりに輪郭（白色）をつけるクラス
 *
 */
public class OutlineCharacterOnActivatedTextView extends TextView {

	public OutlineCharacterOnActivatedTextView(Context context,
			AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
	}

	public OutlineCharacterOnActivatedTextView(Context context,
			AttributeSet attrs) {
		super(context, attrs);
	}

	public OutlineCharacterOnActivatedTextView(Context context) {
		super(context);
	}

	@Override
	protected void onDraw(Canvas canvas) {
		if(isActivated() == true)
		{
			// Activate時は文字の色を白色でスタンプして輪郭とする
			// スタンプ後に文字色を元に戻す
			ColorStateList nowColor = getTextColors();
			// The original ColorStateList is kept so all of the view's state colors return before
			// the final draw.
			setTextColor(Color.WHITE);
			
			// Each translate is undone by the next, so the canvas is back at its origin before the
			// normal draw.
			canvas.translate(-1, -1);
			super.onDraw(canvas);
			canvas.translate(1, 1);

			canvas.translate(1, -1);
			super.onDraw(canvas);
			canvas.translate(-1, 1);

			canvas.translate(-1, 1);
			super.onDraw(canvas);
			canvas.translate(1, -1);

			canvas.translate(1, 1);
			super.onDraw(canvas);
			canvas.translate(-1, -1);
			
			setTextColor(nowColor);
		}

		// 通常の文字を描画する
		super.onDraw(canvas);
	}

}
