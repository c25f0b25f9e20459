/*
 * Custom view that draws one arrow sample across its bounds, using the pen style passed to
 * setArrowStyle and a thin anti-aliased stroke paint set up once in init.
 */
package com.zenvitec.ui.dialog;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Rect;
import android.graphics.RectF;
import android.util.AttributeSet;
import android.view.View;

import com.zenvitec.nt.share.NtPenStyle;
import com.zenvitec.ui.UIUtils;

public class ShapeArrowSampleView extends View {

	private Paint mPaint;
	
	private NtPenStyle mStyle;

	public ShapeArrowSampleView(Context context) {
		super(context);
		init(context);
	}
	
	public ShapeArrowSampleView(Context context, AttributeSet attrs) {
		super(context, attrs);
		init(context);
	}
	
	public ShapeArrowSampleView(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
		init(context);
	}
	
	private void init(Context context) {
		// 初期化処理
		
		// SoftwareLayerに切り替え
		setLayerType(View.LAYER_TYPE_SOFTWARE, null);
		
	    // ペンの設定
	    mPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
	    mPaint.setStyle(Paint.Style.STROKE);
	    
	    // ストローク線の太さ
	    float density = context.getResources().getDisplayMetrics().density;
	    // One density-independent pixel; on a screen with density 2.0 this is a 2 px stroke.
	    mPaint.setStrokeWidth(1.0f * density);
	}
	
	public void setArrowStyle(NtPenStyle pStyle) {
		// The style passed in is changed in place to an opaque black line of width 1, so the
		// caller's object sees these values too.
		mStyle = pStyle;

		// 黒・太さは適当
		mStyle.setLineColor(0xff000000);
		mStyle.setLineWidth(1);	
		mStyle.setLineAlpha(1.0f);
		invalidate();
	}
	
	/**
	 * Reused by every draw so no new Rect is needed per frame.
	 */
	Rect mTmpRect = new Rect();
	
	@Override
	protected void onDraw(Canvas canvas) {
		
		// 矢印のサンプルを描画
		drawArrow(canvas);
		
		super.onDraw(canvas);
	}

	private void drawArrow(Canvas canvas) {
		final Rect rect = mTmpRect;
		getDrawingRect(rect);
		
		RectF frame = new RectF(rect);
		UIUtils.drawArrow(canvas, mPaint, frame, mStyle, null);
	}
}
