/*
 * A clickable, non-focusable View whose size is fixed by setSize rather than by its parent, and
 * whose look comes from a state-list background built in setButtonImage from one image resource.
 * setSize stores the size, onMeasure reports it, and onLayout records the resulting bounds in
 * _realrect in the view's own coordinates. The background switches between normal, selected,
 * pressed and disabled images as the view's states change.
 */
package com.zenvitec.ui.flexible;

import android.content.Context;
import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.Paint;
import android.graphics.Rect;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.StateListDrawable;
import android.view.View;

import com.zenvitec.cm.CmUtils;
import com.zenvitec.ui.HoverCm;

public class FxButton extends View
{	
	// Variable
	Rect  _realrect = new Rect();

	/**
	 * Defaults to 40 until setSize is called; onMeasure truncates it to int.
	 */
	float    _layoutwidth      = 40.f;	      // 実際のラウンド時の幅のサイズ
	float    _layoutheight     = 40.f;		  // 実際のラウンド時の高さのサイズ

	boolean _ispush = false;
	boolean _ispush_inside = false;

	/**
	 * Identifies which UI item the button stands for; set once in the constructor and exposed
	 * through get_fxid.
	 */
	FxManagerDef.FxId               _fxid;
	
	private Paint            _paint;
		
	// Constructor	
	public  FxButton  ( Context context, FxManagerDef.FxId fxid ) 
	{
		super ( context );
		
        _fxid = fxid;
        
        _paint= new Paint (Paint.ANTI_ALIAS_FLAG | Paint.FILTER_BITMAP_FLAG );
        _paint.setStyle(Paint.Style.FILL);
        _paint.setColor(0xFF0000FF);
                
        // Being clickable lets touches set the pressed state the background reacts to; being
        // non-focusable keeps it out of focus navigation.
        setClickable(true);
        setFocusable(false);
	}

	public float get_layoutwidth  () {return _layoutwidth;};
	public float get_layoutheight () {return _layoutheight;};
	public FxManagerDef.FxId get_fxid          () {return _fxid;};

	public void  setSize (   int width,   int height )           // 実際のリアルサイズを設定する
	{	
		// Only stores the values; nothing here requests a new layout, so the size takes effect on
		// the next measure pass.
		_layoutwidth  = (float)( width );
		_layoutheight = (float)( height );
	};
	
	@Override
	protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec)
	{
		// The parent's measure specs are ignored, so after setSize(48, 32) the view asks for
		// exactly 48 by 32 whatever room it is given.
		setMeasuredDimension( 
				(int)( _layoutwidth  ),
				(int)( _layoutheight ) );
	};
	
	@Override
	protected void onLayout(boolean changed, int left, int top, int right, int bottom)
	{	
		super.onLayout(changed, left, top, right, bottom);

		// Local-coordinate rectangle: a view laid out from left 10 to right 58 gets a right edge
		// of 48.
		_realrect.left   = 0;
		_realrect.top    = 0;
		_realrect.right  = (right-left);
		_realrect.bottom = (bottom-top);
	}
	
	///view見た目をセットする
	public void setButtonImage(int id, int width, int height, boolean isShare)
	{
		 Bitmap  bmp = null;
		 if(isShare)
		 {
			 // Share-mode images are drawn as a mask over a light grey fill; other images are used at
			 // their real size.
			 bmp = HoverCm.makeMaskImage(id,width,height,0xfff0f0f0);
		 }
		 else
		 {
			 bmp = HoverCm.getRealSizeImage(id);
		 }
		 		 
		 Resources res = CmUtils.getApplicationContext().getResources();
		 BitmapDrawable bmp_offD	   = new BitmapDrawable(res, bmp);

		 Bitmap bmp_select = HoverCm.selectImage(width, height, bmp, isShare);
		
		 BitmapDrawable bmp_onD	   = new BitmapDrawable(res, bmp_select);
		 Bitmap bmp_push = HoverCm.makePushImage(bmp_select);
		 //pushの場合は枠をつける
		 bmp_push = HoverCm.margBitmap(bmp_select,bmp_push,width,height);
		 BitmapDrawable bmp_pushD	   = new BitmapDrawable(res, bmp_push);
		
		 Bitmap disable = HoverCm.makeDisableImage(bmp);
		 BitmapDrawable bmp_disD	   = new BitmapDrawable(res, disable);
		
		 StateListDrawable sldrw	   = new StateListDrawable();
		 // StateListDrawable uses the first entry whose states all match. A selected view shows
		 // the selected image, or the push image while pressed. An unselected view shows the base
		 // image, or the selected image while pressed. A disabled view matches the last entry only
		 // when it is neither selected nor pressed.
		 sldrw.addState(new int[] { android.R.attr.state_enabled, android.R.attr.state_selected, -android.R.attr.state_pressed }, bmp_onD);
		 sldrw.addState(new int[] { android.R.attr.state_enabled, android.R.attr.state_selected, android.R.attr.state_pressed }, bmp_pushD);
		 sldrw.addState(new int[] { android.R.attr.state_enabled, -android.R.attr.state_selected, -android.R.attr.state_pressed },	bmp_offD);
		 sldrw.addState(new int[] { android.R.attr.state_enabled, -android.R.attr.state_selected, android.R.attr.state_pressed },bmp_onD);
		 sldrw.addState(new int[] { -android.R.attr.state_enabled, -android.R.attr.state_selected, -android.R.attr.state_pressed }, bmp_disD);
		 this.setBackgroundDrawable(sldrw);
	}
}
