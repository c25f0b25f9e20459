/*
 * Stacks menu item views vertically, either as an action menu (the default) or as a context
 * submenu, switched by setMenuTypeAction. onMeasure measures every child and passes its total size
 * to both this view and the shared MenuUtils; onLayout then gives each non-gone child one common
 * width and stacks them with the item margin between. Action mode caps that width to the screen
 * minus the frame and shadow margins and draws no shadow; submenu mode insets the items and builds
 * a shadow outline from them for onDraw.
 */
package com.zenvitec.ui.menu;

import android.content.Context;
import android.graphics.BlurMaskFilter;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Path;
import android.util.DisplayMetrics;
import android.view.KeyEvent;
import android.view.View;
import android.view.ViewGroup;

import com.zenvitec.cm.CmUtils;
import com.zenvitec.ui.CustomMenuView;

public class UiContextSubMenuContainer extends ViewGroup
{
	//**********************************************************************
	//** ■ menuitem info ■
	//**********************************************************************
	/** 間隔 */
	int _itemMargin = 0;
	/** アクションメニュー */
	boolean _isActionMenu = true;

	int _maxWidth = 0;
	int _minWidth = 0;

	
	//**********************************************************************
	//** ■ 表示情報など ■
	//**********************************************************************
	MenuUtils _mutl;
	int _zurashi;
	
	//**********************************************************************
	//** ■ Paint ■
	//**********************************************************************
	BlurMaskFilter _blur;
	Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG|Paint.FILTER_BITMAP_FLAG);
	Path path = new Path();
	
	//**********************************************************************
	//** debug debug debug ■
	//**********************************************************************
	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		return super.onKeyDown(keyCode, event);
	}
	
	/**
	 * @param context
	 * @param menuutl 標準 menuutl パラメータ
	 *  */
	public UiContextSubMenuContainer(Context context,MenuUtils menuutl) {
		super(context);
		setLayerType(View.LAYER_TYPE_SOFTWARE,null);
		setWillNotDraw(false);
		_mutl = menuutl;
		_zurashi = (int) menuutl.CTX_SHADOW_OFFSET_Y;
		
		_blur = new BlurMaskFilter(_mutl.CTX_SHADOW_RADIUS, BlurMaskFilter.Blur.NORMAL);
		paint.setStyle(Paint.Style.FILL);
		paint.setColor(MenuUtils.CTX_SHADOW_COLOR);
		paint.setMaskFilter(_blur);
	}


	@Override
	protected void onDraw(Canvas canvas) {
		// The shadow path is rebuilt in onLayout, so nothing shows before the first layout.
		if (!_isActionMenu) {
			canvas.drawPath(path, _mutl._paintShadow);
		}
	}
	
	@Override
	protected void onLayout(boolean changed, int l, int t, int r, int b) {
		int width = 0;
		int childCount = getChildCount();
		if(childCount == 0){ return; }
		
		int margin = _itemMargin;
		
		//**********************************************************************
		//** ユーザーアクションメニュー固定
		//**********************************************************************
		int l_w = 0;//アクションメニューの場合処理のみ処理を走らるためパラメータ値を保持する
		int l_x = 0;
		int l_y = 0;
		if( _isActionMenu ){
			
			DisplayMetrics outMetrics = CmUtils.getDisplayMetrics();
			// Example: a 1080 px screen with frame plus shadow margin 24 caps the width at 1080 -
			// 48 = 1032.
			int marginX = (int)(_mutl.rv(MenuUtils.Def.ACT_FRAME_M) + _mutl.rv(MenuUtils.Def.ACT_SHADOW_M));
			int size = outMetrics.widthPixels-marginX*2;
			l_w = size;
		}
		else{

			int subMargin = (int)_mutl.rv(MenuUtils.Def.CTX_SUB_M_L);
			l_x = subMargin;
			l_y = subMargin;
		}
		
		for(int i=0; i<childCount; i++) {
			final View v = getChildAt(i);
			// Gone children are counted here too, since visibility is not checked.
			int tempW = v.getMeasuredWidth();
			width = Math.max(tempW, width);
		}

		// アクションメニューは画面幅に収める
		if( _isActionMenu ){
			width = Math.min(width, l_w);
		}
		for (int i = 0; i < childCount; i++) 
		{
			View child = getChildAt(i);
			if( child.getVisibility() != GONE )
			{
				int h = child.getMeasuredHeight();
				// Each next top is this child's bottom plus the item margin.
				child.layout(l_x, l_y, l_x+width, l_y+h);
				l_y += h+margin;
			}
		}
		if(!_isActionMenu){
			//**********************************************************************
			//** MEMO: 影用に境界線を算出
			//**********************************************************************

			int l_l = (int)_mutl.rv(MenuUtils.Def.CTX_SUB_M_L);
			path.reset();
			for (int i = 0; i < childCount; i++) {
				View child = getChildAt(i);
				// Invisible children keep their slot but add no shadow; each outline has the
				// item's real rect size and is moved to where the child was just placed.
				if( child.getVisibility() == VISIBLE && child instanceof CustomMenuView.MenuItemView){
					CustomMenuView.MenuItemView menuitemview = (CustomMenuView.MenuItemView) child;
					int x = (int) (child.getLeft());
					int y = (int) (child.getTop());
					Path path_tmp = _mutl.newFramePathWithStyle(menuitemview.get_realrect().width(),
							menuitemview.get_realrect().height(), menuitemview.get_style(),
							0);
					path.addPath(path_tmp, x, y);
				}
			}
		}
			
	}

	@Override
	protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) 
	{
		
		int maxWidth = 0;
		int maxHeight = 0;
		int childCount = getChildCount();
		for (int i = 0; i < childCount; i++) {
			View v = getChildAt(i);
			// Children get the parent's specs unchanged; width counts every child, height only
			// non-gone ones, each adding one item margin.
			v.measure(widthMeasureSpec, heightMeasureSpec);
			int tmpw = v.getMeasuredWidth();
			if( maxWidth < tmpw ){
				maxWidth = tmpw;
			}
			if( v.getVisibility() != GONE ){
				maxHeight += v.getMeasuredHeight()+_itemMargin;
			}
		}
		if(!_isActionMenu)
		{
			// The inset is added on both sides and one trailing margin is taken back. Example: two
			// items 40 high, margin 4, inset 6: 88 + 12 - 4 = 96. Action mode keeps the trailing
			// margin.
			maxWidth = (int)(maxWidth + _mutl.rv(MenuUtils.Def.CTX_SUB_M_L)*2.0F);
			maxHeight = (int)(maxHeight + (_mutl.rv(MenuUtils.Def.CTX_SUB_M_L)*2.0F-_itemMargin));
		}
		
		// MenuUtils receives the size on every measure pass.
		_mutl.set_contextSubMenuGroupSize(maxWidth,  maxHeight);
		setMeasuredDimension(maxWidth, maxHeight);
	}

	
	//**********************************************************************
	//** ■ menuitem info api ■
	//**********************************************************************
	/**
	 * アイテム間のマージンを設定
	 * @param margin
	 */
	public void setItemMargin(int margin){
		_itemMargin = margin;
	}
	/**
	 * Measure, layout and draw all read this flag, so set it before the next layout pass.
	 */
	public void setMenuTypeAction(boolean flag){
		_isActionMenu = flag;
	}
	public boolean isMenuTypeAction(){
		return _isActionMenu;
	}

}
