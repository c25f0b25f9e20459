/*
 * Text view that shrinks its font on each layout until the text fits the width, down to a
 * density-scaled minimum. The size found at the first resize is kept as the base, and every text
 * change restores the base so the next layout starts shrinking from full size again. Text color
 * follows an enabled flag that the class keeps itself, unless setTextColorStateList has switched
 * it to a color state list.
 */
package com.zenvitec.ui.common;

import android.content.Context;
import android.content.res.ColorStateList;
import android.content.res.Resources;
import android.content.res.TypedArray;
import android.graphics.Color;
import android.text.TextPaint;
import android.util.AttributeSet;
import android.util.DisplayMetrics;
import android.util.TypedValue;
import android.widget.TextView;

import com.zenvitec.cm.CmUtils;
import com.zenvitec.noteanytime.R;

public class UiTextView extends TextView {
	private boolean mResize = true;
	private boolean mEnabled = true;
	private int mEnabledColor = Color.BLACK;
	private int mDisabledColor = Color.LTGRAY;
	private float mTextSize = 0.0f;
	/**
	 * Minimum size in pixels; the constructor rescales the 12 px default by screen density.
	 */
	private float MIN_TEXT_SIZE = 12.0f;
	
	/**
	 * True once a color state list is installed; setEnabled then leaves the text color alone.
	 */
	boolean _extmode = false;

	public UiTextView(Context context, AttributeSet attrs) {
		super(context, attrs);

		MIN_TEXT_SIZE = 12;
		DisplayMetrics metrics = CmUtils.getDisplayMetrics();

		// DENSITY_XHIGH is 320 dpi, so at 480 dpi the minimum becomes 12 * 480 / 320 = 18 px.
		MIN_TEXT_SIZE = ((float) (metrics.densityDpi)) / ((float) (DisplayMetrics.DENSITY_XHIGH))
				* MIN_TEXT_SIZE;

		{
			TypedArray ta = context.obtainStyledAttributes(attrs, R.styleable.UiTextView);
			try {
				// enabledTextColor falls back to android:textColor, then to black.
				mEnabledColor = ta.getInteger(R.styleable.UiTextView_enabledTextColor, ta.getInteger(R.styleable.UiTextView_android_textColor, Color.BLACK));
				mDisabledColor = ta.getInteger(R.styleable.UiTextView_disabledTextColor, Color.LTGRAY);
				setEnabled(ta.getBoolean(R.styleable.UiTextView_android_enabled, true)); // force set text color
			} finally {
				ta.recycle();
			}
		}
		// Zero means no base size yet; resize and measureText take it from getTextSize on first
		// use.
		mTextSize = 0;
	}

	public UiTextView(Context context) {
		this(context, null);
	}

	@Override
	protected void onLayout(boolean isChanged, int left,
							 int top, int right, int bottom) {
		super.onLayout(isChanged, left,
				top, right, bottom);

		this.resize();
	}

	@Override
	protected void onTextChanged(CharSequence text, int start,
			int before, int after) {
		super.onTextChanged(text, start, before, after);
			// Restores the base size so the next resize shrinks from full size instead of the last
			// reduced size.
			if ( mTextSize > 0 ){				
						setTextSize(TypedValue.COMPLEX_UNIT_PX, mTextSize);
			}
	}

	@SuppressWarnings("deprecation")
	public void resize() {
		TextPaint textPaint = new TextPaint();
		textPaint.set(this.getPaint());

		if ( mTextSize == 0.0f ){
			mTextSize = getTextSize();
		}
		float textSize = mTextSize;
		int targetWidth = getWidth();
		textPaint.setTextSize(textSize);
		
		String sss = getText().toString();
		float sssSize = textPaint.measureText(sss);

		if (mResize) {
			// Steps down 1 px at a time, measuring again each time, until the text fits or the
			// minimum is reached; then the minimum is used.
			while (targetWidth < sssSize) {
				if (MIN_TEXT_SIZE >= textSize) {
					textSize = MIN_TEXT_SIZE;
					break;
				}
				textSize--;
				textPaint.setTextSize(textSize);
				sssSize = textPaint.measureText(sss);
			}
			// Applied only when resizing is on; with it off the current size is left unchanged.
			setTextSize (TypedValue.COMPLEX_UNIT_PX, textSize );
			
			
		}
	}

	@SuppressWarnings("deprecation")
	@Override
	public void setEnabled(boolean enabled) {
		if ( _extmode == false ){
			// Does not call the superclass; the flag is kept in mEnabled and reported by
			// isEnabled.
			setTextColor(enabled ? mEnabledColor : mDisabledColor);
		}
		mEnabled = enabled;
	}
	
	public void setTextColorStateList ( int resourceId ){	
		// Set before loading, so setEnabled stops changing the color even if loading fails.
		_extmode = true;
		
		try{
			Context context = CmUtils.getApplicationContext();
			Resources res = context.getResources();
			setTextColor (ColorStateList.createFromXml(res, res.getXml(resourceId)));
		}catch(Exception e ){
			
		}
	}

	@Override
	public boolean isEnabled() {
		return mEnabled;
	}

	public void setEnabledColor(int color) {
		mEnabledColor = color;
	}
	
	public void setDisabledColor(int color) {
		mDisabledColor = color;
	}

	public void setResizable(boolean value) {
		mResize = value;
	}

	public float measureText() {

		TextPaint textPaint = new TextPaint();
		textPaint.set(this.getPaint());

		if ( mTextSize == 0.0f ){
			mTextSize = getTextSize();
		}
		
		float fontSize = mTextSize;
		textPaint.setTextSize(fontSize);
		
		String sss = getText().toString();
		// Width of the text at the base size, not at any shrunk size resize set.
		return textPaint.measureText(sss);
	}
}
