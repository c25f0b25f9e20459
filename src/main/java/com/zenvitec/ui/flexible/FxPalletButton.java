/*
 * A clickable, non-focusable View with a fixed size taken from setSize that draws nothing itself;
 * onMeasure reports the stored size and onLayout keeps the laid-out bounds in _realrect in local
 * coordinates.
 */
package com.zenvitec.ui.flexible;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Rect;
import android.view.View;

public class FxPalletButton extends View
{	
	// Variable
	Rect  _realrect = new Rect();

	float    _layoutwidth      = 40.f;	      // 実際のラウンド時の幅のサイズ
	float    _layoutheight     = 40.f;		  // 実際のラウンド時の高さのサイズ

	boolean _ispush = false;
	boolean _ispush_inside = false;

	FxManagerDef.FxId               _fxid;
	
	private Paint            _paint;
		
	// Constructor	
	public  FxPalletButton  ( Context context, FxManagerDef.FxId fxid ) 
	{
		super ( context );
		
        _fxid = fxid;
        
        _paint= new Paint (Paint.ANTI_ALIAS_FLAG | Paint.FILTER_BITMAP_FLAG );
        _paint.setStyle(Paint.Style.FILL);
        _paint.setColor(0xFF0000FF);

        setClickable(true);
        setFocusable(false);
    }

    /**
     * Empty, so only what View itself draws, such as any background, appears.
     */
    @Override
    protected void  onDraw ( Canvas canvas )
    {
    }

    public float get_layoutwidth  () {return _layoutwidth;};
	public float get_layoutheight () {return _layoutheight;};
	public FxManagerDef.FxId get_fxid          () {return _fxid;};

	public void  setSize (   int width,   int height )           // 実際のリアルサイズを設定する
	{	
		_layoutwidth  = (float)( width );
		_layoutheight = (float)( height );
	
	};
	
	@Override
	protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec)
	{
		// Measure specs are ignored; the stored floats are truncated, so the default size gives 40
		// by 40 regardless of the parent.
		setMeasuredDimension( 
				(int)( _layoutwidth  ),
				(int)( _layoutheight ) );
	};
	
	@Override
	protected void onLayout(boolean changed, int left, int top, int right, int bottom)
	{	
		super.onLayout(changed, left, top, right, bottom);

		// Origin is always 0,0; width and height come from the laid-out bounds.
		_realrect.left   = 0;
		_realrect.top    = 0;
		_realrect.right  = (right-left);
		_realrect.bottom = (bottom-top);
		
	}
}
