/*
 * Draws one menu row with a localized version label on the left and the product version string
 * right-aligned, at a fixed 40dp height and a width sized to fit both texts plus margins.
 */
package com.zenvitec.ui.menu;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Rect;
import android.view.View;

import com.zenvitec.cm.CmUtils;
import com.zenvitec.noteanytime.R;

public class UiMenuVersionView extends View {
	
	
	Context _context;
	/**
	 * Field initializers run before this body, so the strings and text sizes used here are already
	 * set; the measured width is computed only here, so later text changes would not resize the
	 * view.
	 */
	public UiMenuVersionView(Context context) {
		super(context);

		_paint = new Paint(Paint.ANTI_ALIAS_FLAG| Paint.FILTER_BITMAP_FLAG) ;
		_paint.setAntiAlias(true);
		_paint.setColor(Color.BLACK);
		_paint.setTextSize(_labelH);

		_paintForVersion = new Paint(Paint.ANTI_ALIAS_FLAG| Paint.FILTER_BITMAP_FLAG) ;
		_paintForVersion.setAntiAlias(true);
		_paintForVersion.setColor(Color.BLACK);
		_paintForVersion.setTextSize(_versionH);
		

		_layoutheight =  (int)CmUtils.dipToPx(40);
		_layoutwidth =  (int)(CmUtils.dipToPx(M_L+M_R+S_M) + _paint.measureText(_label) + _paintForVersion.measureText(_version));
	
	}


	/**
	 * Left margin, right margin and the gap between label and version, in dp and converted to
	 * pixels where used.
	 */
	static int M_L = 12;
	static int M_R = 12;
	static int S_M = 4;
	
	private Rect _realrect = new Rect();

	Paint _paint;
	Paint _paintForVersion;
	String _label = CmUtils.loadString(R.string.SystemOption_Version);
	String _version = CmUtils.getProductVersion();
	float _labelH =CmUtils.dipToPx(15);
	float _versionH =CmUtils.dipToPx(12);
	float  _offset = CmUtils.dipToPx(8);
	@Override
	protected void onDraw(Canvas canvas) {
		
		float l = CmUtils.dipToPx(M_L);
		// A baseline at (height + text size) / 2 roughly centres the text vertically; with a 40px
		// row and a 15px label the baseline lands at 27.5.
		float ty = (_realrect.height() + _labelH)/2;
		
		canvas.drawText(_label, l , ty, _paint);

		 ty = (_realrect.height() + _versionH)/2;

		 // Right-aligns the version: its left edge is the view width minus the text width minus
		 // the right margin.
		 float tx = _realrect.right - _paintForVersion.measureText(_version);
		 
		 tx = tx - CmUtils.dipToPx(M_R);
		 
		canvas.drawText(_version, tx , ty, _paintForVersion);
		
		
	}


	private int _layoutwidth;
	private int _layoutheight;

	@Override
	protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
		setMeasuredDimension(_layoutwidth, _layoutheight);
	}


	@Override
	protected void onLayout(boolean changed, int l, int t, int r, int b) {

		super.onLayout(changed, l, t, r, b);
		
		// The rectangle is stored in the view's own coordinates, because onDraw positions text
		// from 0,0 rather than from the parent offsets l and t.
		_realrect.left = 0;
		_realrect.top = 0;
		_realrect.right = (r - l);
		_realrect.bottom = (b - t);

	}

}
