/*
 * Draws a small time balloon, a rounded box with a downward pointer and an HH:MM:SS label, above a
 * horizontal position on a wave view. The balloon outline is built once in init, in local
 * coordinates 92 px wide and 36 px tall, with the tip at the bottom centre. setPos moves the
 * balloon by converting a rectangle from the wave view's coordinates into this layout's
 * coordinates, formats the time label, and invalidates both the old and the new area. onDraw then
 * translates the canvas to that rectangle and draws the path and the centred text.
 */
package com.zenvitec.media.voice.ui;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Path;
import android.graphics.Rect;
import android.graphics.RectF;
import android.util.AttributeSet;
import android.view.View;
import android.widget.FrameLayout;

import com.zenvitec.cm.CmUtils;

public class VcTimeBalloonLayout extends FrameLayout
{
	/**
	 * Sizes in raw pixels: the body is 28 tall, the width is 2 × 46 = 92, and the pointer sticks
	 * out 8 below the body.
	 */
	static private int Baloon_HeightOfBody	= 28;
	static private int Baloon_HalfOfWidth	= 46;
	static private int Baloon_SizeOfStackOut = 8;
	
	Paint	mPaint;
	Paint	mTextPaint;
	Path	mPath;

	// 内部データ
	RectF	mRect;
	double	mTime;
	String	mText;
	float	_viewwidth;
	float	_viewheight;
	
	public VcTimeBalloonLayout(Context context, AttributeSet attrs, int defStyle)
	{
		super(context, attrs, defStyle);
		init(context);
	}

	public VcTimeBalloonLayout(Context context, AttributeSet attrs)
	{
		super(context, attrs);
		init(context);
	}

	public VcTimeBalloonLayout(Context context)
	{
		super(context);
		init(context);
	}
	
	void init(Context context)
	{
		// setWillNotDraw(false) is needed because a FrameLayout otherwise skips its own onDraw.
		setLayerType(LAYER_TYPE_SOFTWARE, null);
		setWillNotDraw(false);
		
		// 塗りグラシ用
		mPaint = new Paint();
		mPaint.setAntiAlias(true);
		mPaint.setColor(Color.argb(255, 13, 159, 190));
		mPaint.setStrokeWidth(0);
		mPaint.setStyle(Paint.Style.FILL);

		// 時間表示の文字用
		mTextPaint = new Paint();
		mTextPaint.setAntiAlias(true);
		mTextPaint.setColor(Color.WHITE);
		mTextPaint.setTextSize(20);
		
		mPath = new Path();
		makeBalloon(mPath);
	}
	
	@Override
	protected void onDetachedFromWindow()
	{
		super.onDetachedFromWindow();
	}
	
	@Override
	protected void onDraw( Canvas canvas )
	{
		// The text baseline is at 2 × 10 = 20 px, inside the 28 px body.
		int kTextOffset = 10;
		
		// 非表示なら何もしない
		if( getVisibility() != View.VISIBLE )
		{
			return;
		}
		
		//--------------------------------
		// 設定された座標の座標系に変換しておく
		//--------------------------------
		canvas.save();
		// The path and text are built around (0, 0), so translating to the rectangle's corner
		// places them at the position last set by setPos.
		canvas.translate(mRect.left,  mRect.top);
	
		// Path描画
		canvas.drawPath(mPath, mPaint);
		
		//--------------------------------
		// 時間の表示
		//--------------------------------
		if( mText != null )
		{
			float	width = mTextPaint.measureText( mText );
			float	pos;

			// Centres the text in the 92 px body; for example, text measuring 72 px starts at (92
			// − 72) / 2 = 10.
			pos = ((float) (Baloon_HalfOfWidth * 2) - width) / 2;
			canvas.drawText( mText, pos, kTextOffset * 2, mTextPaint );
		}
		
		canvas.restore();
	}
	
	@Override
	protected void onLayout(boolean isChanged, int pLeft, int pTop, int pRight, int pBottom) {
		super.onLayout(isChanged, pLeft, pTop, pRight, pBottom);
		
		_viewwidth	= pRight;
		_viewheight	= pBottom;
	}
	
	public void setPos(VcWaveView tickView,float pos, double time )
	{
		// 表示領域を2pass
		if( mRect != null )
			invalidate(new Rect((int) mRect.left, (int) mRect.top, (int) mRect.right, (int) mRect.bottom));
		
		// 座標系とズレを考慮
		int depthLineSpace = Baloon_HeightOfBody + Baloon_SizeOfStackOut + 4;
		// The previous area is invalidated first so the old balloon is erased. depthLineSpace is
		// 28 + 8 + 4 = 40, so the rectangle spans pos − 46 to pos + 46 horizontally and −40 to 0
		// vertically in the wave view, leaving a 4 px gap between the pointer tip at 36 and the
		// wave view's top edge.
		mRect = CmUtils.transformRect( new RectF(pos-Baloon_HalfOfWidth, -depthLineSpace, pos+Baloon_HalfOfWidth, 0), tickView, this );

		// 時間を設定
		mTime = time;
		

		// 時間表示用の文字を作成
		int hour = (int) time;
		// Fractional seconds are dropped. For example, 3725.9 gives hour = 3725, then min = 3725 %
		// 3600 = 125, sec = 125 % 60 = 5, hour = 3725 / 3600 = 1, min = 125 / 60 = 2, which
		// formats as "01:02:05".
		int min  = hour % 3600;		// 1時間を切り捨て
		int sec  = min  % 60;			// 1メニットを切り捨て
		hour	/= 3600;
		min		/= 60;
		mText	= String.format( "%1$02d:%2$02d:%3$02d", hour, min, sec );
		
		// 表示領域を1pass
		invalidate(new Rect((int) mRect.left, (int) mRect.top, (int) mRect.right, (int) mRect.bottom));
	}
	
	void makeBalloon( Path path )
	{
		int halfOfWidth = Baloon_HalfOfWidth;
		int heightOfBody= Baloon_HeightOfBody;
		int sizeOfStackOut = Baloon_SizeOfStackOut;
		int bottom = heightOfBody + sizeOfStackOut;

		int r = 3;

		// 吹き出しの先端から始めて、角丸の本体を一周する
		path.moveTo(halfOfWidth + 0, bottom + 0);

		// From the tip at (46, 36), the outline runs up-left to (38, 28) on the body's bottom
		// edge.
		path.lineTo(halfOfWidth - sizeOfStackOut, bottom - sizeOfStackOut);

		// The four 3 px corner arcs go around the body in order: bottom-left, top-left, top-right,
		// bottom-right. Each arcTo first draws a straight line to the start of its arc, which
		// forms the body's edges.
		path.arcTo(new RectF(0, heightOfBody - r * 2, r * 2, heightOfBody), 90, 90);
		path.arcTo(new RectF(0, 0, r * 2, r * 2),			180, 90);
		path.arcTo(new RectF(halfOfWidth * 2 - r * 2, 0, halfOfWidth * 2, r * 2), 270, 90);
		path.arcTo(new RectF(halfOfWidth * 2 - r * 2, heightOfBody - r * 2, halfOfWidth * 2, heightOfBody), 0, 90);
		// Returns to (54, 28) on the bottom edge; closing the path then draws the right side of
		// the pointer back to the tip.
		path.lineTo(halfOfWidth + sizeOfStackOut, heightOfBody);

		path.close();
	}
}
