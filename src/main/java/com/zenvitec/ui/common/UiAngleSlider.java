/*
 * Draws a circular dial with horizontal and vertical axes, degree labels at the four axis ends,
 * and a line-and-ball pointer that the user positions by touch. The angle is kept in radians,
 * counterclockwise from the positive x axis with y pointing up. The degree setters normalise their
 * input and pass it to setAngle, which notifies the listener and redraws. onMeasure computes the
 * centre and radius that onDraw and onTouchEvent both use. While disabled, the dial hides the
 * pointer and skips notification unless forced, and a touch enables it again.
 */
package com.zenvitec.ui.common;

import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Typeface;
import android.graphics.drawable.Drawable;
import android.util.AttributeSet;
import android.util.TypedValue;
import android.view.MotionEvent;
import android.view.View;

import com.zenvitec.noteanytime.R;

public class UiAngleSlider extends View {
	/**
	 * 値の変化を通知するリスナ
	 */
	public interface IOnValueChanged {
		/**
		 * 値が変化した
		 * @param degree 変化後の値
		 */
		void onValueChanged(int degree);
	}

	/** 外周円の線の太さ(単位:px) */
	float	mCircleStrokeWidth		= 8;
	/** 軸の線の太さ(単位:px) */
	float	mAxisStrokeWidth		= 2;
	/** 軸の左端、右端は円の外周よりマージン分だけ大きくする(単位:px) */
	float	mAxisMargin				= 10;
	/** スライドボールの半径(単位:px) */
	float	mBallRadius				= 10;
	/** 文字サイズ(単位:dp) */
	float	mFontSize				= 10;
	/** 円の周囲に取るマージンの比率 */
	float	mCircleMarginRatio		= 0.15f;
	/** 線や文字の色 */
	int		mLineColor				= Color.rgb(66, 76, 91);
	/** ボールの色 */
	int		mBallColor				= Color.rgb(13, 159, 190);

	/** 現在の角度(ラジアン表記) */
	float			mAngle		= 0;
	/** 中心位置(単位:px) */
	float			mCenterX	= 0;
	/** 中心位置(単位:px) */
	float			mCenterY	= 0;
	/** 円の半径(単位:px) */
	float			mRadius		= 0;
	/** 文字がかぶらないか等の対策でサイズをそのまま使えないためのマージン(単位:px) */
	float			mCircleMargin	= 50;

	/** 値の変化を通知するリスナ */
	IOnValueChanged	mOnValueChanged = null;

	/** 0[度]表記 */
	private static final String	m0dig		= "0\u00b0";
	/** 90[度]表記 */
	private static final String	m90dig		= "90\u00b0";
	/** 180[度]表記 */
	private static final String	m180dig		= "180\u00b0";
	/** 270[度]表記 */
	private static final String	m270dig		= "270\u00b0";

	/** ピクセル単位の文字サイズ */
	int	mFontSizePx		= -1;

	/** make instance from program */
	public UiAngleSlider(Context context) {
		// Field initializers have already run, so mFontSizePx is -1 here and is computed from the
		// default mFontSize.
		super(context);
		init(context);
	}
	/** make instance from layout xml */
	public UiAngleSlider(Context context, AttributeSet attrs) {
		this(context, attrs, 0);
	}
	/** make instance from layout xml */
	public UiAngleSlider(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
		init(context);
		// Each attribute overrides its field only when set in XML. getDimension returns pixels.
		TypedArray a = context.obtainStyledAttributes(attrs, R.styleable.UiAngleSlider);
		mCircleStrokeWidth	= a.getDimension(R.styleable.UiAngleSlider_circleLineWidth, mCircleStrokeWidth);
		mAxisStrokeWidth	= a.getDimension(R.styleable.UiAngleSlider_axisStrokeWidth, mAxisStrokeWidth);
		mAxisMargin			= a.getDimension(R.styleable.UiAngleSlider_axisMargin, mAxisMargin);
		mBallRadius			= a.getDimension(R.styleable.UiAngleSlider_ballRadius, mBallRadius);
		mFontSize			= a.getFloat(R.styleable.UiAngleSlider_fontSize, mFontSize);
		mCircleMarginRatio	= a.getFloat(R.styleable.UiAngleSlider_circleMarginRatio, mCircleMarginRatio);
		mLineColor			= a.getColor(R.styleable.UiAngleSlider_lineColor, mLineColor);
		mBallColor			= a.getColor(R.styleable.UiAngleSlider_ballColor, mBallColor);
		a.recycle();
	}


	private void init(Context context) {
		// The dp size is converted with the display density. For example, 10dp at density 2.0
		// gives 20px.
		if(mFontSizePx < 0) {
			// 初回インスタンス生成時のみ一度だけ計算する。
			mFontSizePx = (int)TypedValue.applyDimension(
				TypedValue.COMPLEX_UNIT_DIP,
				mFontSize,
				context.getResources().getDisplayMetrics()
			);
		}
	}

	/** リスナ登録 */
	public void setOnValueChangedListener(IOnValueChanged val) {
		mOnValueChanged = val;
	}


	/** 角度(度数法[度] 0～360)を指定(負の値は0～360に変換) */
	public void setAngleDegree(int degree) {
		setAngleDegree(degree, false);
	}
	/** 角度(度数法[度] 0～360)を指定(負の値は0～360に変換) */
	public void setAngleDegree(int degree, boolean ignoreChangedEnable) {
		// Java's % keeps the sign of the dividend, hence the correction. -90 % 360 is -90, which
		// becomes 270. 450 becomes 90. The result always lies in 0..359.
		int deg = degree % 360;
		if (deg < 0)
			deg += 360;
		setAngle((float) Math.toRadians(deg), ignoreChangedEnable);
	}
	/** 角度を取得(度数法[度] 0～360) */
	public int getAngleDegree() {
		// The value is rounded to whole degrees before % 360, so an angle of 2π reads back as 0.
		return (int) (Math.round(Math.toDegrees(mAngle)) % 360);
	}

	/** 角度(ラジアン 0～2π)を指定 */
	public void setAngle(float rad) {
		setAngle(rad, false);
	}
	/** 角度(ラジアン 0～2π)を指定 */
	public void setAngle(float rad, boolean ignoreChangedEnable) {
		// Nothing happens when the angle is unchanged, unless the call is forced. With a listener
		// set and the view disabled, the new angle is stored but both the notification and the
		// redraw are skipped.
		if(mAngle != rad || ignoreChangedEnable) {
			mAngle = rad;
			if(mOnValueChanged != null) {
				// 無効状態では通知も再描画もしない
				if(!isEnabled() && !ignoreChangedEnable)
					return;
				mOnValueChanged.onValueChanged(getAngleDegree());
			}
			// postInvalidate is used because it can be called from any thread.
			postInvalidate();
		}
	}
	/** 角度を取得(ラジアン) */
	public float getAngle() {
		return mAngle;
	}


	private void initDimmension(int w, int h) {
		// Math.min(w, h) / 2 is integer division. For example, w=400 and h=300 with stroke 8 and
		// margin 10 give 150-4-10 = 136. Landscape then gives 134, the margin is (134+10)*0.15 =
		// 21.6, the radius is 112.4, and the centre is (200, 150).
		mRadius = Math.min(w, h) / 2 - mCircleStrokeWidth / 2 - mAxisMargin;
		// 横長の場合は半径を少し小さくする
		if (h < w)
			mRadius -= 2;
		mCircleMargin =  (mRadius + mAxisMargin) * mCircleMarginRatio;
		mRadius -= mCircleMargin;
		mCenterX = w / 2;
		mCenterY = h / 2;
	}


	@Override
	protected void onLayout(boolean changed, int l, int t, int r, int b) {
		super.onLayout(changed, l, t, r, b);
	}

	@Override
	protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
		super.onMeasure(widthMeasureSpec, heightMeasureSpec);
		// Recomputed on every measure pass so the geometry follows the measured size.
		initDimmension(getMeasuredWidth(), getMeasuredHeight());
	}


	@Override
	protected void onDraw(Canvas canvas) {
		float				w				= getWidth();
		float				h				= getHeight();
	
		// 背景画像があれば最初に描画
		Drawable	bgDrawable	= getBackground();
		if (bgDrawable != null) {
			bgDrawable.setBounds(0, 0, (int) w, (int) h);
			bgDrawable.draw(canvas);
		}

		// paintをちゃんと使い回す
		Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG | Paint.FILTER_BITMAP_FLAG);

		// 外周円
		paint.setStyle(Paint.Style.STROKE);
		paint.setColor(mLineColor);
		paint.setStrokeWidth(mCircleStrokeWidth);
		canvas.drawCircle(mCenterX, mCenterY, mRadius, paint);

		// 水平・垂直の軸
		paint.setStrokeCap(Paint.Cap.ROUND);
		paint.setStrokeWidth(mAxisStrokeWidth);
		// Each axis extends mAxisMargin past the circle at both ends. Subtracting -mAxisMargin is
		// the same as adding it.
		canvas.drawLine(mCenterX - mRadius - mAxisMargin, mCenterY, mCenterX + mRadius - (-mAxisMargin), mCenterY, paint);
		canvas.drawLine(mCenterX, mCenterY - mRadius - mAxisMargin, mCenterX, mCenterY + mRadius - (-mAxisMargin), paint);

		// 現在の角度のスライダーを描画
		if (isEnabled()) {
			// スライダーの位置
			float rate				= mRadius / (float)1.0;
			// Screen y grows downward, so sliderY is subtracted below to draw the pointer above
			// centre for angles between 0 and π.
			float sliderX			= rate * (float)Math.cos(mAngle);
			float sliderY			= rate * (float)Math.sin(mAngle);

			{
				// スライダーの線
				paint.setColor(mBallColor);
				canvas.drawLine(mCenterX, mCenterY, mCenterX + sliderX, mCenterY - sliderY, paint);

				// スライダー球
				paint.setStyle(Paint.Style.FILL);
				canvas.drawCircle(mCenterX + sliderX, mCenterY - sliderY, mBallRadius, paint);
			}
		}
		else {
			// With no pointer drawn, the style is set to FILL only for the labels.
			paint.setStyle(Paint.Style.FILL);
		}

		{
			paint.setColor(mLineColor);
			paint.setTextSize(mFontSizePx);
			paint.setTypeface(Typeface.DEFAULT_BOLD);
			Paint.FontMetrics	metrics			= paint.getFontMetrics();

			{
				{
					// The 0° label starts one digit-width to the right of the axis end. Lowering
					// the baseline by a third of the (negative) ascent roughly centres the text on
					// the axis line.
					float textWidth0		= paint.measureText(m0dig, 0, 1);

					canvas.drawText(m0dig, mCenterX + mRadius + mAxisMargin + textWidth0, mCenterY - metrics.ascent / 3, paint);
				}
				{
					float textWidth180		= paint.measureText(m180dig);

					canvas.drawText(m180dig, mCenterX - mRadius - mAxisMargin - textWidth180, mCenterY - metrics.ascent / 3, paint);
				}
				{
					// The 90 and 270 labels are centred on the width of their digits alone. 90
					// sits on a baseline one descent above the top axis end. 270 sits below the
					// bottom end by |top| plus bottom.
					float textWidth90		= paint.measureText(m90dig, 0, 2);

					canvas.drawText(m90dig, mCenterX - textWidth90 / 2, mCenterY - mRadius - mAxisMargin - metrics.descent, paint);
				}
				{
					float textWidth270		= paint.measureText(m270dig, 0, 3);

					canvas.drawText(m270dig, mCenterX - textWidth270 / 2, mCenterY + mRadius + mAxisMargin - metrics.top + metrics.bottom, paint);
				}
			}
		}
	}

	@Override
	public boolean onTouchEvent(MotionEvent event) {
		// on single finger
		if (event.getPointerCount() == 1) {
			// ACTION_DOWN deliberately has no break. It stops the parent from intercepting, then
			// falls into the same angle update as MOVE and UP.
			switch (event.getAction()) {
				case MotionEvent.ACTION_DOWN:
					getParent().requestDisallowInterceptTouchEvent(true);
				case MotionEvent.ACTION_MOVE:
				case MotionEvent.ACTION_UP:
					{
						float x = event.getX() - mCenterX;
						// y is negated so that up is positive. acos gives 0..π, and the sign of
						// asin picks the lower half. For example, a touch 50px straight below the
						// centre gives x=0 and y=-50, so arccos is π/2, arcsin is -π/2, and the
						// angle is 3π/2 (270°).
						float y = -(event.getY() - mCenterY);
						float L = (float)Math.sqrt(x * x + y * y);
						// Touches within 0.01px of the centre are ignored because no direction can
						// be derived there.
						if(L > 0.01f) {
							float arccos = (float) Math.acos(x / L);
							float arcsin = (float) Math.asin(y / L);

							// The disabled state is captured before re-enabling. A touch on a
							// disabled dial therefore enables it and forces a notification even if
							// the angle is unchanged.
							boolean ignoreChangedEnable = !isEnabled();
							setEnabled(true);
							setAngle(arcsin > 0 ? arccos : (float) Math.PI * 2 - arccos, ignoreChangedEnable);
						}
					}
					break;
			}
			// Every single-finger event is consumed, whatever its action. Multi-finger events go
			// to the default handling.
			return true;
		}
		return super.onTouchEvent(event);
	}
}
