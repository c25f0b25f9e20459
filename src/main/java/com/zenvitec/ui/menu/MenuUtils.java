/*
 * Measures and renders menu items for a custom menu view, scaling every size by the screen density
 * given to the constructor. The constructor stores the context, density and density dpi, converts
 * the float margin fields from unscaled units to pixels, and builds the shared paints. getItemW,
 * getItemH and getTextLayoutLeftPos give a layout for each menu style. CreateBitmapImage2 draws an
 * item's frame, icon, arrow and check mark into a bitmap. The path builders outline rounded frames
 * and pointer balloons, using corner and pointer sizes from rv. Every method relies on the
 * constructor's fields, so an instance must be built before any call.
 */
package com.zenvitec.ui.menu;

import android.content.Context;
import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.BlurMaskFilter;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Path;
import android.graphics.Rect;
import android.graphics.RectF;
import android.graphics.Typeface;
import android.graphics.drawable.Drawable;

import com.zenvitec.cm.CmUtils;
import com.zenvitec.cm.Size;
import com.zenvitec.noteanytime.R;
import com.zenvitec.ui.CustomMenuView;
import com.zenvitec.ui.UiMenuItem;

public class MenuUtils {
	


	 /**
	  * Width is the caption's measured width at FONT_SIZE times density plus 32 dp, or 64 dp plus
	  * 32 dp when there is no caption. Height is fixed at 40 dp. Example at density 2 with a
	  * caption measuring 120 px: width 120 + 64 = 184, height 80.
	  */
	 Size desiredSize( UiMenuItem _item ){

		 Paint	paint ;
		 int sx ;  
		 
		 if( _item.get_caption() != null ){
			 paint = new Paint(Paint.ANTI_ALIAS_FLAG);
			 paint.setTextSize( FONT_SIZE*_density );
			 paint.setColor(Color.WHITE);
			 sx = (int)paint.measureText(_item.get_caption());
		 }else{
			sx = (int)(64.0f*_density);
		 }

		 Size sz = new Size(0, 0);
		 sz.width = sx + (int)(32.0f*_density);
		 sz.height = (int)(40.0f*_density);

		 return sz;
	}

	 
	 /**
	  * Layers are drawn onto a w by h canvas in this order, so later ones cover earlier ones:
	  * frame fill, icon, submenu arrow, "more" indicator, check mark. The finished image is then
	  * stretched to r_w by r_h. No caption text is drawn here.
	  */
	 public Bitmap CreateBitmapImage2( UiMenuItem _item, CustomMenuView.MMJUIMenuStyle _menuStyle, int r_w, int r_h, int w, int h, boolean select, boolean push ){		  
		
		 Bitmap bmpcanv = Bitmap.createBitmap(w, h, Bitmap.Config.ARGB_8888);
		 Canvas canvas  = new Canvas(bmpcanv);
		 
		 Paint  paint = new Paint(Paint.FILTER_BITMAP_FLAG);
     	 paint.setAntiAlias(true);
		 
		 // Only the context styles get a filled frame. Action styles keep a transparent background
		 // in this method.
		 boolean isNeedFrame = false;
		 
		 switch(_menuStyle){
		 case CTX_NORMAL:
		 case CTX_BOTH_ROUND:
		 case CTX_LEFT_ROUND:
		 case CTX_RIGHT_ROUND:
		 case CTX_MORE:
		 case CTX_SUBMENU:
			 isNeedFrame = true;
			 break;
		 default:
			 break;
		 }
		 
		 
		 if(isNeedFrame){
			 // When not pushed, only CTX_SUBMENU gets a background fill. Other context styles stay
			 // transparent until pushed, and then they get the highlight fill in their own frame
			 // shape.
			 if(!push){
				 if(_menuStyle == CustomMenuView.MMJUIMenuStyle.CTX_SUBMENU){
					 Path path = newFramePathWithStyle(w, h, _menuStyle, 0.0f);
					 paint.setStyle(Paint.Style.FILL);	
					 paint.setColor(Color.argb(255, 66, 76, 91)); 
					 canvas.drawPath(path, paint);
				 }
			 }else{
				 Path path = newFramePathWithStyle(w, h, _menuStyle, 0.0f);
				 paint.setStyle(Paint.Style.FILL);	
				 paint.setColor(Color.argb(255, 13, 159, 190));
				 canvas.drawPath(path, paint);
			 }
		 }
		 
		 // The icon resource id wins over the drawable. The centre x is the raw sum 16 + 60/2 =
		 // 46, with no density scaling. The -1 arguments ask for vertical centring at the image's
		 // own size.
		 if( _menuStyle == CustomMenuView.MMJUIMenuStyle.ACTION_NORMAL ||
			 _menuStyle == CustomMenuView.MMJUIMenuStyle.ACTION_HASSUBMENUS ||
			 _menuStyle == CustomMenuView.MMJUIMenuStyle.ACTION_SUBMENU ||                                                                  
			 _menuStyle == CustomMenuView.MMJUIMenuStyle.ACTION_HASCHECK ){
			 if( _item.get_NormalIcon_resid() != 0 ){
				DrawBitmapByResCenterX(canvas, paint, _item.get_NormalIcon_resid(), MNU_ICON_MARGIN_L+MNU_ICON_W/2, -1, -1, -1);
			 }else if( _item.get_NormalIcon_drawable() != null ){
				 DrawDrawable(canvas, paint, _item.get_NormalIcon_drawable(), MNU_ICON_MARGIN_L, -1, -1, -1);
			 }
		 }

		 
		 // The arrow depends on the item. An unpushed context item gets the right arrow at the
		 // fixed top margin. A pushed one gets the down arrow at y = (CTX_H - CTX_ARROW_D_H)/2 =
		 // (80 - 20)/2 = 30. Action styles get a vertically centred right arrow. All of these
		 // offsets are unscaled.
		 if( _item != null && _item.is_haveSubMenu() ){
			 if(isNeedFrame){
				 if(!push){
					 DrawBitmapByRes(canvas, paint, R.drawable.context_has_submenu_arrow_right, w-CTX_ARROW_SPACE-2, CTX_ARROW_MARGIN_T, -1, -1);
				 }
				 else{
					 DrawBitmapByRes(canvas, paint, R.drawable.context_has_submenu_arrow_down_p, w-CTX_ARROW_SPACE-6, (CTX_H-CTX_ARROW_D_H)/2, -1, -1);
				 }
			 }
			 else{
				 DrawBitmapByRes(canvas, paint, R.drawable.menu_right_arrow, w-CTX_ARROW_SPACE-6, -1, -1, -1);
			 }
			 
		 }

		 // The "more" indicator is stretched to a fixed 48 by 8 box at (32, 36), using the white
		 // image while pushed.
		 if( _menuStyle == CustomMenuView.MMJUIMenuStyle.CTX_MORE ){
			 if(!push){
				 DrawBitmapByRes(canvas, paint, R.drawable.context_menu_ten, CTX_MORE_MARGIN_L, CTX_MORE_MARGIN_T, CTX_MORE_W, CTX_MORE_H);
			 }else{
				 DrawBitmapByRes(canvas, paint, R.drawable.context_menu_ten_white, CTX_MORE_MARGIN_L, CTX_MORE_MARGIN_T, CTX_MORE_W, CTX_MORE_H);
			 }
		 }
		 
		 // The last argument puts the check box on the left for context submenus and on the right
		 // for check-able action items.
		 if( _menuStyle == CustomMenuView.MMJUIMenuStyle.CTX_SUBMENU ){
			 drawCheckMark(canvas, paint, w, h, _item.get_checkState(), push, true);		
		 }
		 if( _menuStyle == CustomMenuView.MMJUIMenuStyle.ACTION_HASCHECK ){
			 drawCheckMark(canvas, paint, w, h, _item.get_checkState(), push, false);
		 }
		 
		 // 描画倍率変更 
		 {
			 // The whole w by h source is drawn into the whole r_w by r_h target with bitmap
			 // filtering. For example, w = 200 and r_w = 100 halves the image horizontally.
			 Bitmap tBmpCanv = Bitmap.createBitmap(r_w, r_h, Bitmap.Config.ARGB_8888);
			 Canvas tCanvas  = new Canvas(tBmpCanv);
			 
			 Paint t_paint = new Paint(Paint.FILTER_BITMAP_FLAG);
			 t_paint.setAntiAlias(true);
			 tCanvas.drawBitmap(bmpcanv,
					 new Rect(	0, 0,
			                   w, h),
	                 new Rect(	0, 0,
	                		  	r_w, r_h),
	                   t_paint);
			 
			 return tBmpCanv;
		 }		 
	 }
	 
	 /**
	  * _r is the corner diameter, 2 * rv(CTX_R), which is 10 dp. Each arcTo joins the current
	  * point to the arc's start with a straight line. For the left-rounded style the path starts
	  * at the top-right corner and runs down the straight right edge. It then rounds the
	  * bottom-left corner (90 to 180 degrees) and the top-left corner (180 to 270). Closing the
	  * path draws the top edge.
	  */
	 public Path newFramePathWithStyle( int w, int h, CustomMenuView.MMJUIMenuStyle type, float arcHeight){
	 	
		 Path path = new Path();
	 	
		 float _r = (float)(rv(Def.CTX_R) * 2);
		 float _w = (float)w;
		 float _h = (float)h;
	 	
		 if(type == CustomMenuView.MMJUIMenuStyle.CTX_LEFT_ROUND){
			 path.moveTo(_w, 0);
			 path.lineTo(_w, _h);
			 path.arcTo(new RectF(0, _h - _r, 0 + _r, _h), 90.0f, 90.0f);
			 path.arcTo(new RectF(0, 0, 0 + _r, 0 + _r), 180.0f, 90.0f);
		 }
		 else if((type == CustomMenuView.MMJUIMenuStyle.CTX_RIGHT_ROUND) || (type == CustomMenuView.MMJUIMenuStyle.CTX_MORE)){
			 path.moveTo(0, 0);
			 path.arcTo(new RectF(_w - _r, 0, _w, 0 + _r), 270.0f, 90.0f);
			 path.arcTo(new RectF(_w - _r, _h - _r, _w, _h), 0.0f, 90.0f);
			 path.lineTo( 0, _h);
		 }
		 else if((type == CustomMenuView.MMJUIMenuStyle.CTX_BOTH_ROUND) || (type == CustomMenuView.MMJUIMenuStyle.CTX_SUBMENU)){
			 path.moveTo(_w - _r, 0);
			 path.arcTo(new RectF(_w - _r, 0, _w, 0 + _r), 270.0f, 90.0f);
			 path.arcTo(new RectF(_w - _r, _h - _r, _w, _h), 0.0f, 90.0f);
			 path.arcTo(new RectF(0, _h - _r, 0 + _r, _h), 90.0f, 90.0f);
			 path.arcTo(new RectF(0, 0, 0 + _r, 0 + _r), 180.0f, 90.0f);
		 }
		 else{
			 path.moveTo( 0, 0);
			 path.lineTo(_w, 0);
			 path.lineTo(_w, _h);
			 path.lineTo( 0, _h);
		 }

		 path.close();
	 	
		 return path;
	 }
	 
	 /**
	  * The path is reset and then rebuilt as a rounded rectangle (l, t, r, b) with a triangular
	  * pointer on the right edge. The pointer's tip is at (r + _b, by) and its base runs from by -
	  * _b to by + _b. At density 1, _b = 22, so the tip sticks out 22 px and the base is 44 px
	  * tall. The caller's Path object is reused.
	  */
	 public void makeBalloonPathForRight(Path path, int l, int t, int r, int b, int by){
			
			path.reset();
			
			int _b = (int) rv(Def.BALLOON_SIZE);
			int _r = (int) rv(Def.CTX_R);
			
			path.moveTo(r,by-_b);
			path.lineTo(r+_b,by);
			path.lineTo(r,by+_b);
			path.arcTo(new RectF(r-(_r*2), b-(_r*2), r, b),0.0f,90.0f);
			path.arcTo(new RectF(l, b-(_r*2), l+(_r*2), b),90.0f,90.0f);
			path.arcTo(new RectF(l, t, l+(_r*2), t+(_r*2)),180.0f,90.0f);
			path.arcTo(new RectF(r-(_r*2), t, r, t+(_r*2)),270.0f,90.0f);
			path.close();
		}	 
	 
	 
	 /**
	  * The pointer goes on the top edge, tip at (bx, t - _b), when down is false. It goes on the
	  * bottom edge, tip at (bx, b + _b), when down is true. Each branch starts at the pointer and
	  * then visits the four corner arcs in the order that follows it around the outline.
	  */
	 public void makeBalloonPath(Path path, int l, int t, int r, int b, int bx, boolean down){
		 
		 if(!down){
			 
			 path.reset();
			 
			 int _b = (int) rv(Def.BALLOON_SIZE);
			 int _r = (int) rv(Def.CTX_R);
			 
			 path.moveTo(bx-_b,t);
			 path.lineTo(bx,t-_b);
			 path.lineTo(bx+_b,t);
			 path.arcTo(new RectF(r-(_r*2), t, r, t+(_r*2)),270.0f,90.0f);
			 path.arcTo(new RectF(r-(_r*2), b-(_r*2), r, b),0.0f,90.0f);
			 path.arcTo(new RectF(l, b-(_r*2), l+(_r*2), b),90.0f,90.0f);
			 path.arcTo(new RectF(l, t, l+(_r*2), t+(_r*2)),180.0f,90.0f);
			 path.close();
		 }
		 else{
			 
			 path.reset();
			 
			 int _b = (int) rv(Def.BALLOON_SIZE);
			 int _r = (int) rv(Def.CTX_R);
			 
			 path.moveTo(bx+_b,b);
			 path.lineTo(bx,b+_b);
			 path.lineTo(bx-_b,b);
			 path.arcTo(new RectF(l, b-(_r*2), l+(_r*2), b),90.0f,90.0f);
			 path.arcTo(new RectF(l, t, l+(_r*2), t+(_r*2)),180.0f,90.0f);
			 path.arcTo(new RectF(r-(_r*2), t, r, t+(_r*2)),270.0f,90.0f);
			 path.arcTo(new RectF(r-(_r*2), b-(_r*2), r, b),0.0f,90.0f);
			 path.close();
		 }
	}

	 // 横方向への画像リピート用
	 private void DrawBitmapByRes( Canvas canvas, Paint paint, int resid, int x, int y, int w, int h ) {
		 Resources as = _context.getResources();
		 
		 BitmapFactory.Options opts = new BitmapFactory.Options();
		 opts.inScaled = true;
		 opts.inDensity= (int)_densitydpi;

		 Bitmap bmp = BitmapFactory.decodeResource(as, resid, opts );
		 
		 canvas.save();
	
		 if( w < 0 ){
			 w = bmp.getWidth(); 
			 h = bmp.getHeight();
		 }
		 if( y < 0 ){
			 y = (canvas.getHeight()-h)/2;
		 }
		 
		 int _x = x;
		 
		 // The clip trims the last tile to the requested width. Example: a 20 px bitmap with w =
		 // 50 is drawn at x, x+20 and x+40, and the last copy shows only 10 px. save and restore
		 // remove the clip afterwards.
		 canvas.clipRect( _x, y, _x+w, y+h );
		 
		 while( _x < x+w ){
			 canvas.drawBitmap(bmp, _x, y, paint );
			 _x += bmp.getWidth();
		 }
		 
		 canvas.restore();
	 } 
	 
	 // 横方向への画像リピート用 X方向センタリング版
	 private void DrawBitmapByResCenterX( Canvas canvas, Paint paint, int resid, int x, int y, int w, int h ) {
		 Resources as = _context.getResources();
		 
		 BitmapFactory.Options opts = new BitmapFactory.Options();
		 opts.inScaled = true;
		 opts.inDensity= (int)_densitydpi;


		 Bitmap bmp = BitmapFactory.decodeResource(as, resid, opts );
		 
		 canvas.save();
	
		 if( w < 0 ){
			 w = bmp.getWidth(); 
			 h = bmp.getHeight();
		 }
		 if( y < 0 ){
			 y = (canvas.getHeight()-h)/2;
		 }
		 
		 int _x = x-w/2;
		 
		 canvas.clipRect( _x, y, _x+w, y+h );
		 
		 while( _x < x-w/2+w ){
			 canvas.drawBitmap(bmp, _x, y, paint );
			 _x += bmp.getWidth();
		 }
		 
		 canvas.restore();
	 } 	 
	 
	/**
	 * A negative w means a square 35 dp on a side, using the display metrics density from CmUtils
	 * rather than _density. x is then moved right by a fifth of that side: at density 2, w = h =
	 * 70 and x grows by 14. The bounds set on the drawable stay on it after this call.
	 */
	private void DrawDrawable(Canvas canvas, Paint paint, Drawable drawable, int x, int y, int w, int h){
		
		canvas.save();
		
		if( w < 0){
			// 正方形の場合
			w = (int)((35f*CmUtils.getDisplayMetrics().density));
			x += w/5;
			h = w;
		}
		
		if(y < 0){
			y = (canvas.getHeight() - h)/2;
		}
		drawable.setBounds(x, y, x+w, y+h);
		drawable.draw(canvas);
		
		canvas.restore();
	}
	 
	 /**
	  * The bitmap is chosen by check state, with the pressed image used when highLight is set for
	  * ON and NONE. OFF always uses the same image. Any state without a case, such as hidden,
	  * leaves bmp null and nothing is drawn.
	  */
	 void drawCheckMark(Canvas canvas, Paint paint, int w, int h, UiMenuItem.MMJUIMenuCheckState m_checkState, boolean highLight, boolean isLeft){
		Resources as = _context.getResources();
		
		BitmapFactory.Options opts = new BitmapFactory.Options();
		opts.inScaled = true;
		opts.inDensity= (int)_densitydpi;
		

		Bitmap bmp = null;
		
		switch(m_checkState){
		case MMJUI_MENU_CHECKSTATE_ON:
			bmp = BitmapFactory.decodeResource(as, highLight ? R.drawable.checkbox_on_p : R.drawable.checkbox_on_n, opts );
			break;
		case MMJUI_MENU_CHECKSTATE_OFF:
			bmp = BitmapFactory.decodeResource(as, R.drawable.checkbox, opts);
			break;
		case MMJUI_MENU_CHECKSTATE_NONE:
			bmp = BitmapFactory.decodeResource(as, highLight ? R.drawable.checkbox_minus_p : R.drawable.checkbox_minus_n, opts);
		}
		
		if(bmp != null){
			// The subtraction is halved in integer arithmetic before it becomes a float. For
			// example, h = 64 and a 45 px bitmap give 9. The left margin of 20 is unscaled. On the
			// right side, x = w - 20 - bitmap width.
			float y = (h - bmp.getHeight())/2;
			float x = CHK_BOX_MARGIN_L;
			if(!isLeft) x = w -  x - bmp.getWidth();
			canvas.drawBitmap(bmp, x, y, paint);
		}
		
	}
	 
	 // リソース画像を指定サイズに拡大縮小
	 public Bitmap makeBitmap(int resid, int w, int h){
	 	
		 Resources as = _context.getResources();
		 
		 BitmapFactory.Options opts = new BitmapFactory.Options();
		 opts.inScaled = true;
		 opts.inDensity= (int)_densitydpi;


		 Bitmap bmp = BitmapFactory.decodeResource(as, resid, opts );

		 Bitmap bmpcanv  	 = Bitmap.createBitmap(w, h,
				 Bitmap.Config.ARGB_8888);
		 Canvas  canv  	 	 = new Canvas(bmpcanv);
		 
		 Paint  pnt			 = new Paint(Paint.FILTER_BITMAP_FLAG);
		 pnt.setAntiAlias(true);
		 
		 canv.drawBitmap(bmp, new Rect(	0, 0,
						   				bmp.getWidth(), bmp.getHeight()),
				           new Rect(	0, 0,
					    				w, h),
		                     pnt);

		 return bmpcanv;
	 }	 
	 
	/**
	 * Returns true for the normal, left-rounded, right-rounded and "more" context styles. It
	 * returns false for CTX_BOTH_ROUND, CTX_SUBMENU and every action style.
	 */
	public static boolean isContextBody(CustomMenuView.MMJUIMenuStyle menuStyle){
		boolean isContextBody = false;

		switch(menuStyle){
		case CTX_LEFT_ROUND:
		case CTX_RIGHT_ROUND:
		case CTX_MORE:
		case CTX_NORMAL:                              
			isContextBody = true;
		default:
			break;
		}
		return isContextBody;
	}
	 
	/**
	 * Returns true for the four action styles and the undo/redo combo. It returns false for every
	 * context style.
	 */
	public static boolean isActionMenuColor(CustomMenuView.MMJUIMenuStyle menuStyle){
		boolean isActionMenu = false;

		switch(menuStyle){
		case ACTION_NORMAL:
		case ACTION_HASSUBMENUS:
		case ACTION_SUBMENU:
		case UNDO_REDO_COMBO_MENU:
		case ACTION_HASCHECK:
			isActionMenu = true;
			break;
		case CTX_NORMAL:
		case CTX_BOTH_ROUND:
		case CTX_LEFT_ROUND:
		case CTX_RIGHT_ROUND:
		case CTX_SUBMENU:
		case CTX_MORE:
			break;
		}
		return isActionMenu;		
	}
	
	/**
	 * Converts an unscaled value to pixels. Example: 16 at density 1.5 gives 24.0.
	 */
	public float conv(int  val){
		return val * _density;
	}
	
	/**
	 * Gives base values before density scaling. PALLET_BTN_W has no case, so it returns 0.
	 */
	public int vv(Def def){
        int val = 0;
        switch(def){
            case BALLOON_SIZE:          val = 22; break;
            case CTX_R:                 val = 5;  break;
            case CTX_ITEM_MARGIN:       val = 16; break;
            case CTX_SUB_M_L:           val = 10; break;
            case ACT_ANCHOR_SPACE:      val = 16; break;
            case ACT_SHADOW_M:          val = 10; break;
            case ACT_FRAME_M:           val = 8;  break;
            case ACT_SUB_TITLE_H:       val = 84; break;
            case ACT_BACK_W:            val = 70; break;
            case ACT_BACK_H:            val = 60; break;
            case ACT_BACK_M:            val = 10; break;
        }
        return val;
    }    
	 
	/**
	 * Returns the density-scaled value. Example: CTX_R at density 1.5 gives 5 * 1.5 = 7.5.
	 */
	public float rv( Def def ){
		 return vv(def) * _density;
	}
	
	public enum Def{
		BALLOON_SIZE,
		CTX_R,
		CTX_ITEM_MARGIN,
		CTX_SUB_M_L,
		ACT_SHADOW_M,
		ACT_FRAME_M,
		ACT_ANCHOR_SPACE,                     
		PALLET_BTN_W,
		ACT_SUB_TITLE_H,
		ACT_BACK_W,
		ACT_BACK_H,
		ACT_BACK_M,
	}
	
	/**
	 * CTX_SHADOW_COLOR is the fill of _paintShadow. CTX_BACK_COLOR has the same channel values as
	 * the submenu fill in CreateBitmapImage2.
	 */
	public static int CTX_SHADOW_COLOR = Color.argb(255, 100,100,100);
	public static int CTX_BACK_COLOR = Color.argb(255, 66, 76, 91);
	public static int ACT_BACK_COLOR = Color.argb(255, 236, 236, 236);
	
	/**
	 * These int sizes are unscaled. The width and height methods multiply them by _density, but
	 * several drawing offsets use them raw.
	 */
	public static int MNU_MARGIN_R = 48;							
		public static int MNU_ICON_MARGIN_L = 16 ;
		public static int MNU_ICON_MARGIN_T = 8 ;
		public static int MNU_ICON_W = 60 ;
		public static int MNU_ICON_H = 80 ;
		public static int MNU_TITLE_MARGIN_R = 30 ;
		public static int MNU_TITLE_MARGIN_L = 24 ;                            // ボタンの左端から文字列の左端までの長さ
		
		public static int MNU_H = 80 ;	
	public static int SMNU_H = 64 ;
	/**
	 * CTX_H is scaled in getItemH but used raw for the pushed arrow's y position.
	 */
	public static int CTX_H = 80 ;
	public static int CTX_SUB_H = 64;
			
		public static int CHK_BOX_SIZE = 50;
		public static int CHK_BOX_MARGIN_L  = 20;	
		public static int CHK_BOX_MARGIN_R  = 4;
		
	// Frames
	static int SMNU_L_W = 32 ;	// サブメニューの左フレーム幅			
	static int SMNU_R_W = 32 ;	// サブメニューの右フレーム幅			
	static int CTX_L_W  = 16 ;	// ボタンの左フレーム幅				
	static int CTX_R_W  = 16 ;	// ボタンの右フレーム幅		
	static int CTX_ROUND_L_W = 48 ; // 左端リピートフレーム
	static int CTX_ROUND_R_W = 48; // 右端リピートフレーム

		static int MNU_L_W = 72 ;	// アクションメニューの左リピートフレーム幅
		static int MNU_R_W = 72 ;	// アクションメニューの右リピートフレーム幅
	
	static int CTX_SUB_L_W  = 16 ;	// サブメニューの左フレーム幅			
	static int CTX_SUB_R_W  = 40 ;	// サブメニューの右フレーム幅	

	// その他関係
	public static int ARROW_IMG_H = 40 ;	// 矢印の首の高さ
	public static int ARROW_IMG_W = 64 ;
	
		static int CTX_MORE_MARGIN_T = 36 ;
		static int CTX_MORE_MARGIN_L = 32 ;
		
		static int CTX_MORE_W = 48 ;
		static int CTX_MORE_H = 8 ;
	
		static int CTX_ARROW_MARGIN_T = 24 ;
		static int CTX_ARROW_SPACE    = 40 ;
		static int  CTX_ARROW_W = 20 ;
		static int  CTX_ARROW_H = 30 ;
		static int  CTX_ARROW_D_H = 20 ;
	
	/**
	 * Every measuring paint uses FONT_SIZE * _density as its text size.
	 */
	static int FONT_SIZE = 30 ;				// テクストのサイズ
	
	//---ベースとなる値
	private Context 	_context;		// コンストラクタで取得
	
	/**
	 * _density scales every layout value. _densitydpi becomes the decoder's inDensity for resource
	 * images.
	 */
	private float 		_density;		// コンストラクタで取得
	
	private float 		_densitydpi;		// コンストラクタで取得
	
	public  Paint 		_paint;
	public	Paint 		_paintShadow;
	private Bitmap 		_arrowImage;
	private Rect		_arrowRect;
	public 	Rect		_displayArea;
	
	// 		ボタンサイズ系
	private Size		_contextSubMenuItemSize;
	
	//       サイズ系
	private Size		_ontextSubMenuGroupSize;

	/**
	 * Loaded once in the constructor. calcSubMenuW adds its width when an item shows the normal
	 * color.
	 */
	private String		_normalstring;	
	
	//---減らしてもよい値
	public  float 		CTX_MARGIN				= 32.0f;
	
	public  float 		CTX_HIGHT				= 80.0f;
	public  float 		CTX_SUB_HIGHT			= 64.0f;
	public  float 		CTX_SUB_SPACE			= 16.0f;
	public  float 		CTX_MORE_WIDTH			= 112.0f;
	
	public 	float		MENU_SHADOW_LEFT_MARGIN	= 10.0f;
	public 	float		MENU_SHADOW_RIGHT_MARGIN= 30.0f;
	float				MENU_SHADOW_TOP_MARGIN	= 10.0f;
	float				MENU_SHADOW_BOTTOM_MARGIN=60.0f;

	public 	float		MENU_TEXT_MARGIN		= 24.0f;
	
	public 	float 		SUBTITLE_SPACE			= 20.0f;
	public 	float 		COLOR_WIDTH				= 140.0f;
	public 	float 		SPACE					= 10.0f;
	public 	float 		ARROW_SPACE				= 12.0f;
	
	public 	float 		ARROW_IMAGE_OFFSET_Y	= 12.0f;
	public 	float 		ARROW_H					= 28.0f;
	public 	float 		ARROW_BODY_H			= ARROW_IMG_H;
	public 	float 		ARROW_W					= 64.0f;
	
	public  float 		CTX_SHADOW_MARGIN		= 20.0f;
	public	float 		CTX_SHADOW_OFFSET_Y		= 10.0f;
	public	float 		CTX_SHADOW_RADIUS		= 8.0f;

	/**
	 * The density must be stored before the fields are scaled. CTX_SHADOW_RADIUS must be scaled
	 * before the BlurMaskFilter is built, because the filter takes its radius when it is created.
	 * The submenu item size gets only a height, CTX_SUB_HIGHT in pixels (128 at density 2), and
	 * its width stays 0 until set_contextSubMenuItemSize replaces it.
	 */
	public MenuUtils(Context context, float density, float densitydpi) {
		_context	= context;
		_density 	= density;
		_densitydpi = densitydpi;

		CTX_MARGIN				= 32.0f*_density;
		CTX_HIGHT				= 80.0f*_density;
		CTX_SUB_HIGHT			= 64.0f*_density;
		CTX_SUB_SPACE			= 16.0f*_density;
		CTX_MORE_WIDTH			= 112.0f*_density;

		MENU_SHADOW_LEFT_MARGIN		= 10.0f*_density;
		MENU_SHADOW_RIGHT_MARGIN	= 30.0f*_density;
		MENU_SHADOW_TOP_MARGIN		= 10.0f*_density;
		MENU_SHADOW_BOTTOM_MARGIN	= 60.0f*_density;

		MENU_TEXT_MARGIN		= 24.0f*_density;

		SUBTITLE_SPACE			= 20.0f*_density;
		COLOR_WIDTH				= 140.0f*_density;
		SPACE					= 10.0f*_density;
		ARROW_SPACE				= 12.0f*_density;
		ARROW_IMAGE_OFFSET_Y	= 12.0f*_density;
		ARROW_H					= 28.0f*_density;
		ARROW_W					= 64.0f*_density;
		ARROW_BODY_H			= ARROW_IMG_H*_density;
		CTX_SHADOW_MARGIN		= 20.0f*_density;
		CTX_SHADOW_OFFSET_Y		= 10.0f*_density;
		CTX_SHADOW_RADIUS		= 8.0f*_density;
		
		    
		_contextSubMenuItemSize = new Size(0, 0);
		_contextSubMenuItemSize.height = (int)CTX_SUB_HIGHT;
		
		_normalstring  = _context.getResources().getString( R.string.ContextMenu_NormalPrefix );
		_paint = new Paint(Paint.ANTI_ALIAS_FLAG | Paint.FILTER_BITMAP_FLAG);
		_paintShadow = new Paint(Paint.ANTI_ALIAS_FLAG | Paint.FILTER_BITMAP_FLAG);
		_paintShadow.setStyle(Paint.Style.FILL);
		_paintShadow.setColor(CTX_SHADOW_COLOR);
		_paintShadow.setMaskFilter(new BlurMaskFilter(CTX_SHADOW_RADIUS,BlurMaskFilter.Blur.NORMAL));		
	}
	
	/**
	 * Replaces the stored group size with a new Size. It stays null until this is first called.
	 */
	public void set_contextSubMenuGroupSize(int w, int h) {
		_ontextSubMenuGroupSize = new Size(w, h);
	}

	public Size get_contextSubMenuGroupSize() {
		return _ontextSubMenuGroupSize;
	}

	public Size get_contextSubMenuItemSize() {
		return _contextSubMenuItemSize;
	}

	
	/**
	 * Stores the caller's Size object itself, so later changes the caller makes to it show
	 * through.
	 */
	public void set_contextSubMenuItemSize(Size s) {
		_contextSubMenuItemSize = s;
	}
	
	/**
	 * With titleleftmargin true, only the left margin plus the check box width is returned, and
	 * getTextLayoutLeftPos uses this as the text's x. Otherwise the result adds the title,
	 * subtitle, color swatch, "normal" label and right margin. Example at density 1 with a check
	 * box and only a title measuring 100: 24 + 54 + 100 + 30 = 208.
	 */
	private int calcSubMenuW( UiMenuItem item, boolean titleleftmargin ){
		/* テキストサイズの計算 */          
		int width = (int)(MNU_TITLE_MARGIN_L * _density);                                                  
		                                                                                                    
		 // チェックボックスのサイズを足す                                                                  
		if( item.get_checkState() != UiMenuItem.MMJUIMenuCheckState.MMJUI_MENU_CHECKSTATE_HIDDEN ){                  
			width += (int)((CHK_BOX_SIZE + CHK_BOX_MARGIN_R)*_density);                                   
		}                                                                                                   

		if( titleleftmargin ){
			return width;
		}
		
		/*----ここからサブタイトル以降 */                                                              
		Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);                                            
		paint.setTextSize( FONT_SIZE*_density );                                                       
		paint.setColor( Color.WHITE );                                                              
                                                                                                    
		// typefaceを取っておく
		Typeface typeface = item.get_subTitleTypeface();                                               
		                                                                                                    
		// When the item has a subtitle typeface, it is also used to measure the caption, because
		// one paint measures both.
		if( typeface != null ){
			paint.setTypeface(typeface);
		}                                                                                                   
		                                                                                                    
		/* タイトル部分の幅 */                                                                          
		int titleWidth = (int)Math.round(paint.measureText( item.get_caption() ));
		
		width += titleWidth;                                                                        
		                                                                                                    
		/* サブタイトルの幅 */                                                                          
		if( item.get_subTitle() != null ){                                                              
			int subWidth = (int)Math.round(paint.measureText( item.get_subTitle() ));
			width += subWidth + SUBTITLE_SPACE;                                                         
		}                                                                                                   
		                                                                                                    
		/* カラー */                                                                                        
		if( item.is_colorEnable() ){                                                                                                                          
			// Each int cast truncates. Example at density 2 with width 150: 150 + 280 gives 430,
			// and adding 40 gives 470.
			width = (int)((int)(width + COLOR_WIDTH) + SUBTITLE_SPACE);
			//サブメニューにあるカラーが標準の時は提供されている文字列を乗せる。                         
			if( item.is_colorNormal() ){                                                                
				width = (int)((int)(width + paint.measureText( _normalstring )) + SPACE);
			}                                                                                               
		}                                                                                                   
		                                                                                                    
		width += (int)(MNU_TITLE_MARGIN_R * _density);                                                        
		                                                                                                    
		return width;                                                                                       
	}  
	
	/**
	 * Context styles add the caption, the arrow space when there is a submenu, and one CTX_MARGIN;
	 * getTextLayoutLeftPos puts half of that margin on the left. A null item means the "more"
	 * button: 48 dp plus two margins, which is 112 dp and matches CTX_MORE_WIDTH. Action styles
	 * add a fixed 178 dp (16 + 60 + 24 + 30 + 48) to the caption. Undo/redo adds 102 dp. A style
	 * with no case returns 0.
	 */
	public int getItemW( UiMenuItem item, CustomMenuView.MMJUIMenuStyle menuStyle ){
		int width = 0;
		Paint paint;
		
		switch(menuStyle){
		case CTX_NORMAL:
		case CTX_BOTH_ROUND:
		case CTX_LEFT_ROUND:
		case CTX_RIGHT_ROUND:
		case CTX_MORE:
			if(item != null){
				 paint = new Paint(Paint.ANTI_ALIAS_FLAG);  
				 paint.setTextSize( FONT_SIZE*_density );
				 width += (int)paint.measureText( item.get_caption() );
				 if(item.is_haveSubMenu()) width += (int)(CTX_ARROW_SPACE*_density);
				 width += (int)CTX_MARGIN;
			}
			else{
				width = (int)(CTX_MORE_W*_density) + (int)(CTX_MARGIN * 2.0f);
			}
			break;
		case CTX_SUBMENU:
			width += calcSubMenuW( item, false );
			break;
		case ACTION_NORMAL:
		case ACTION_HASSUBMENUS:
		case ACTION_SUBMENU:
		case ACTION_HASCHECK:
			width += (int)(( MNU_ICON_MARGIN_L + MNU_ICON_W + MNU_TITLE_MARGIN_L + MNU_TITLE_MARGIN_R + MNU_MARGIN_R ) * _density);
			paint = new Paint(Paint.ANTI_ALIAS_FLAG);  
			paint.setTextSize( FONT_SIZE*_density );
			width += (int)paint.measureText( item.get_caption() );						
			break;
		case UNDO_REDO_COMBO_MENU:
			width += (int)(( MNU_TITLE_MARGIN_L + MNU_TITLE_MARGIN_R + MNU_MARGIN_R ) * _density);
			paint = new Paint(Paint.ANTI_ALIAS_FLAG);  
			paint.setTextSize( FONT_SIZE*_density );
			width += (int)paint.measureText( item.get_caption() );						
			break;
		}
		return width;
	}	
	
	/**
	 * Context rows are 80 dp, submenu rows 64 dp and action rows 80 dp. The scaled result is
	 * truncated. Example: 64 at density 1.5 gives 96.
	 */
	public int getItemH(CustomMenuView.MMJUIMenuStyle menuStyle){
		int h = 0;
		switch(menuStyle){
		case CTX_NORMAL:
		case CTX_BOTH_ROUND:
		case CTX_LEFT_ROUND:
		case CTX_RIGHT_ROUND:
		case CTX_MORE:
			h = CTX_H;
			break;
		case CTX_SUBMENU:
			h = CTX_SUB_H;
			break;
		case ACTION_NORMAL:
		case ACTION_HASSUBMENUS:
		case ACTION_SUBMENU:
		case UNDO_REDO_COMBO_MENU:
		case ACTION_HASCHECK:
				h = MNU_H;
			break;
		}
		return (int)(h * _density);		
	}

	/**
	 * These values match the widths in getItemW. Context text starts at half of CTX_MARGIN, which
	 * is 16 dp. Submenu text starts after the margin and the check box. Action text starts after
	 * the icon column, 16 + 60 + 24 = 100 dp. Undo/redo text starts at 24 dp.
	 */
	public  int getTextLayoutLeftPos(UiMenuItem item, CustomMenuView.MMJUIMenuStyle menuStyle){
		int left = 0;
		
		switch(menuStyle){
		case CTX_NORMAL:
		case CTX_BOTH_ROUND:
		case CTX_LEFT_ROUND:
		case CTX_RIGHT_ROUND:
		case CTX_MORE:
			left = (int)(CTX_MARGIN / 2.0f);
			return left;
		case CTX_SUBMENU:
			left = calcSubMenuW( item, true);
			return left;
		case ACTION_NORMAL:
		case ACTION_HASSUBMENUS:
		case ACTION_SUBMENU:
		case ACTION_HASCHECK:
			left = (int)(( MNU_ICON_MARGIN_L + MNU_ICON_W + MNU_TITLE_MARGIN_L ) * _density);
			break;
		case UNDO_REDO_COMBO_MENU:
			left = (int)(( MNU_TITLE_MARGIN_L ) * _density);
			break;
		}
		
		return left;
	}

	public float get_density() {
		return _density;
	}
	
	/**
	 * Returns the single shared paint made in the constructor, so any change a caller makes to it
	 * affects every other user.
	 */
	public Paint get_paint() {
		return _paint;
	}
	
	public Bitmap get_arrowImage() {
		return _arrowImage;
	}

	public void set_arrowImage(Bitmap arrowImage) {
		_arrowImage = arrowImage;
	}
	
	public Rect get_arrowRect() {
		return _arrowRect;
	}

	public void set_arrowRect(Rect arrowRect) {
		_arrowRect = arrowRect;
	}
	
	/**
	 * Stores the caller's Rect object itself.
	 */
	public void set_displayArea(Rect a) {
		_displayArea = a;
	}

}
