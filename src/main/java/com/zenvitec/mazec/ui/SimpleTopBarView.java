/*
 * Draws a plain top bar in one of two resource colors: the stroke color normally, and the reedit
 * color while MazecIms reports reedit mode. onUIModeChanged switches the color and asks for a
 * redraw.
 */
package com.zenvitec.mazec.ui;

import android.content.Context;
import android.content.res.Resources;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.util.AttributeSet;
import android.view.View;

import com.zenvitec.mazec.MazecIms;
import com.zenvitec.mazec.RHelper;

public class SimpleTopBarView extends View {
	static private int mBkColorStroke;
	static private int mBkColorReedit;
	static private int mShadowColor = Color.argb(128,170,170,170);

	private int mBkColor;
	private Paint mPaint;
	
	public SimpleTopBarView(Context context) {
		super(context);
		init();
	}
	
	public SimpleTopBarView(Context context, AttributeSet attrs) {
		super(context, attrs);
		init();
	}
	
	private void init() {
		final Paint paint = new Paint();
		paint.setAntiAlias(true);
		paint.setDither(true);
		paint.setStrokeWidth(2.0f);
		paint.setStyle(Paint.Style.FILL);
		mPaint = paint;
		// New views start in the stroke color, and the reedit color is applied only by a later
		// onUIModeChanged call.
		mPaint.setColor(mBkColor = mBkColorStroke);
		mPaint.setShadowLayer(1.5f, 1.5f, 1.5f, mShadowColor);
	}
	
	@Override
	public void onDraw(Canvas canvas) {
		final int width = getWidth();
		final int height = getHeight();
		canvas.drawColor(mBkColor);
		// The rect stops 2 pixels short of the bottom, leaving a strip where the paint's offset
		// shadow shows.
		canvas.drawRect(0, 0, width, height - 2, mPaint);
	}
	
	void onUIModeChanged(final MazecIms mazec) {
		mBkColor = mazec.isInReedit() ? mBkColorReedit : mBkColorStroke;
		mPaint.setColor(mBkColor);
		invalidate();
	}

	static {
		// Runs when the class is first loaded, so MazecIms.getInstance() must already return the
		// running service before this class is used.
		final Resources res = MazecIms.getInstance().getResources();
		mBkColorStroke = res.getColor(RHelper.getResource("color.top_bar_bkcolor_stroke"));
		mBkColorReedit = res.getColor(RHelper.getResource("color.top_bar_bkcolor_reedit"));
	}

}
