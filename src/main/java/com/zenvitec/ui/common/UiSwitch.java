/*
 * Draws a two-state switch as a background image instead of using separate widgets. setEtc
 * measures the on and off labels, sizes a knob to fit the longer one, and renders four bitmaps
 * (on, off, and a grey disabled version of each), with the knob drawn right for on and left for
 * off. These bitmaps go into a StateListDrawable keyed on enabled and checked, so CompoundButton's
 * checked state picks the image. onMeasure sizes the view from the same base width and height
 * multiplied by _scale.
 */
package com.zenvitec.ui.common;

import android.content.Context;
import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Rect;
import android.graphics.Typeface;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.graphics.drawable.StateListDrawable;
import android.text.TextPaint;
import android.util.AttributeSet;
import android.util.DisplayMetrics;
import android.widget.CompoundButton;

import com.zenvitec.cm.CmUtils;
import com.zenvitec.noteanytime.R;

/**
 * A CompoundButton, so clicking toggles the checked state that the state list keys on.
 */
public class UiSwitch extends CompoundButton {
	TextPaint mTextPaint;
	private Context _context;
	float _density;
	float _textHeight;
	int _width;
	int _height;
	float _scale = 1;

	/**
	 * Base sizes in dp; conv scales them by _scale and converts them to pixels.
	 */
	static int BaseImageWidth_dp = 115;
	static int TextAreaWidth_dp = 42;
	static int SwitchWidth_dp = 53;
	static int TextMargin_dp = 6;
	static int TextSize_dp = 18;
	static int textHight_dp = 32;
	
	
	private UiTextView mTextOn = null;

	public UiSwitch(Context context, AttributeSet attrs) {
		super(context, attrs);
		_context = context;
		init();
	}

	public UiSwitch(Context context) {
		super(context);
		_context = context;
		init();
	}

	public UiSwitch(Context context, AttributeSet attrs, int defStyleAttr) {
		super(context, attrs, defStyleAttr);
		_context = context;
	}

	private void init() {

		setClickable(true);
		setFocusable(false);
		DisplayMetrics metrics = getContext().getResources().getDisplayMetrics();
		// Uses scaledDensity, so the user's font scale enters _scale.
		_density = metrics.scaledDensity;
		_height = textHight_dp;
		_width = BaseImageWidth_dp;
		setEtc();

	}

	private void setEtc() {
		Context context = CmUtils.getApplicationContext();
		Resources res = context.getResources();
		mTextPaint = new TextPaint(Paint.ANTI_ALIAS_FLAG);
		mTextPaint.density = res.getDisplayMetrics().density;

		// Line spacing of a default-size TextPaint; its ratio to the 18 dp label size gives
		// _scale.
		_textHeight = mTextPaint.getFontMetricsInt(null);
		_scale = _textHeight * _density / TextSize_dp;

		
		String onText = res.getString(R.string.CustomControl_Switch_On);
		String offText = res.getString(R.string.CustomControl_Switch_Off);
		
		Paint p = new Paint(Paint.ANTI_ALIAS_FLAG);
		// Measures the labels at the raw 18 before any scaling, so switchWidth stays in base units
		// like the other dp constants.
		p.setTextSize(TextSize_dp);
		p.setColor(Color.WHITE);
		p.setTypeface(Typeface.DEFAULT_BOLD);

		// 幅取得
		int switchWidth = 0;
		float w;
		float w2;
		w = p.measureText(onText);
		w2 = p.measureText(offText);
		if (w < w2) {
			w = w2;
		}
		// Knob width is the longer label, at least 42; for example labels of 30 and 25 give 42.
		switchWidth = Math.max((int) w, TextAreaWidth_dp);

		Rect r = new Rect();
		r.left = conv(TextMargin_dp);
		r.right = conv(TextMargin_dp + switchWidth);
		// r.top stays 0, so r.height() is conv(32), the bitmap height.
		r.bottom = conv(_height);

		Bitmap img;
		BitmapDrawable drOn;
		BitmapDrawable drOff;
		BitmapDrawable drOnDes;
		BitmapDrawable drOffDes;

		double rateFoo = 1.8; // width * rateFoo が背景画像の長さ
		// Track is the knob plus two 6-unit margins, stretched by 1.8: (12 + 42) * 1.8 = 97.2,
		// stored as 97.
		_width = (int) ((TextMargin_dp * 2 + switchWidth) * rateFoo);

		int imgWidth = conv(_width);

		img = makeImage(imgWidth, r.height(), conv(TextMargin_dp * 2 + switchWidth), true, onText, Color.WHITE);
		drOn = new BitmapDrawable(res,img);
		img = null;

		img = makeImage(imgWidth, r.height(), conv(TextMargin_dp * 2 + switchWidth), false, offText, Color.GRAY);
		drOff = new BitmapDrawable(res, img);
		img = null;

		img = makeDesImage(imgWidth, r.height(), conv(TextMargin_dp * 2 + switchWidth), true, onText);
		drOnDes = new BitmapDrawable(res, img);
		img = null;

		img = makeDesImage(imgWidth, r.height(), conv(TextMargin_dp * 2 + switchWidth), false, offText);
		drOffDes = new BitmapDrawable(res, img);
		img = null;

		StateListDrawable sd = new StateListDrawable();
		// Each entry also requires the view to be unselected; the first entry whose states match
		// the view's current states is shown.
		sd.addState(new int[] { android.R.attr.state_enabled, -android.R.attr.state_checked, -android.R.attr.state_selected }, drOff);
		sd.addState(new int[] { android.R.attr.state_enabled, android.R.attr.state_checked, -android.R.attr.state_selected }, drOn);
		sd.addState(new int[] { -android.R.attr.state_enabled, -android.R.attr.state_checked, -android.R.attr.state_selected }, drOffDes);
		sd.addState(new int[] { -android.R.attr.state_enabled, android.R.attr.state_checked, -android.R.attr.state_selected }, drOnDes);

		setBackgroundDrawable(sd);

		return;
	}

	private Bitmap makeImage(int width, int height, int switchWidth, boolean on, String text, 
			int textColor) {
		// A fresh ARGB bitmap per call; setEtc wraps each result in a BitmapDrawable.
		Bitmap bitmap = Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888);

		Canvas canvas = new Canvas(bitmap);
		Paint p = new Paint(Paint.ANTI_ALIAS_FLAG | Paint.DITHER_FLAG);
		
		Context context = CmUtils.getApplicationContext();
		Resources res = context.getResources();
		Drawable baseImg;
		if ( on == true ){
			baseImg = res.getDrawable(R.drawable.ui_switch_base_on);
		}else{
			baseImg = res.getDrawable(R.drawable.ui_switch_base_off);
		}
		Drawable backImg = res.getDrawable(R.drawable.ui_switch_back);

		// Track image fills the whole bitmap; the knob image is drawn over it.
		backImg.setBounds(0, 0, width, height);
		backImg.draw(canvas);
		
		
		if ( on == true ) {
			// On puts the knob at the right end, off at the left end.
			baseImg.setBounds(width-switchWidth, 0, width , height);
		}else{
			baseImg.setBounds(0, 0, switchWidth, height);
		}
		baseImg.draw(canvas);
		
		p.setTextSize(conv(TextSize_dp));
		p.setTypeface(Typeface.DEFAULT_BOLD);
		p.setColor(textColor);

		float w1 = p.measureText(text);
		
		float left;
		// Centers the label within the knob, shifted into the right-hand knob when on.
		left = (switchWidth-w1)/ 2.0f;
		if ( on == true ) left += width - switchWidth;
		
		int top = textHight_dp;
		// Baseline at conv(32 - (32 - 18) / 2); integer division makes this conv(25).
		canvas.drawText(text, left, conv(top - (top - TextSize_dp) / 2), p);
		
		return bitmap;
	}

	/**
	 * Disabled variant of makeImage: always the off knob image and light grey text, with TorF only
	 * choosing the knob side.
	 */
	private Bitmap makeDesImage(int w, int h, int w3, boolean TorF, String msg) {
		Bitmap bitmap = Bitmap.createBitmap(w, h, Bitmap.Config.ARGB_8888);
		Canvas canvas = new Canvas(bitmap);
		Paint p = new Paint(Paint.ANTI_ALIAS_FLAG | Paint.DITHER_FLAG);
		
		Context context = CmUtils.getApplicationContext();
		Resources res = context.getResources();
		Drawable baseImg;
		baseImg = res.getDrawable(R.drawable.ui_switch_base_off);
		Drawable backImg = res.getDrawable(R.drawable.ui_switch_back);

		backImg.setBounds(0, 0, w, h);
		backImg.draw(canvas);
		
		if ( TorF == true ) {
			baseImg.setBounds(w - w3, 0, w, h);
		}else{
			baseImg.setBounds(0, 0, w3, h);
		}
		baseImg.draw(canvas);
		
		p.setTextSize(conv(TextSize_dp));
		p.setTypeface(Typeface.DEFAULT_BOLD);
		p.setColor(Color.LTGRAY);

		float width = p.measureText(msg);
		float left;
		left = (w3-width)/ 2.0f;
		if ( TorF== true ) left += (w - w3 );
		
		int top = textHight_dp;
		canvas.drawText(msg, left, conv(top - (top - TextSize_dp) / 2), p);
		
		return bitmap;
	}

	/**
	 * 基準サイズに倍率を掛けた大きさを自分の大きさとする。
	 */
	@Override
	protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
		// Ignores the parent's specs and reports the base size scaled by _scale.
		setMeasuredDimension((int)(_width * _scale),(int) ( _height * _scale ));
	}

	private int conv(float value) {
		// Applies the text scale first, then converts dp to pixels.
		return (int) CmUtils.dipToPx ( value * _scale );
	}
}
