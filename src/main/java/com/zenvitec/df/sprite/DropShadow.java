/*
 * Holds drop-shadow settings and derives from them the ARGB shadow colour and the rectangle that a
 * shadowed shape can cover.
 */
package com.zenvitec.df.sprite;

import android.graphics.RectF;

/**
 * ドロップシャドウの設定データの構造体みたいなもの。
 *
 */
public class DropShadow {
	/** ドロップシャドウのオフセットX。デフォルトは4 */
	public float x = 4;
	/** ドロップシャドウのオフセットY。デフォルトは4 */
	public float y = 4;
	/** ドロップシャドウのぼかし幅。デフォルトは4 */
	public float blur = 4;
	/** ドロップシャドウの色。RGB値のみ設定する。透過度はalphaで設定する。デフォルトは黒色 */
	public int color = 0xff000000;
	/** ドロップシャドウの透過度。デフォルトは1 */
	public float alpha = 1f;
	
	public DropShadow clone(){
		DropShadow dropShadow = new DropShadow();
		dropShadow.x = this.x;
		dropShadow.y = this.y;
		dropShadow.blur = this.blur;
		dropShadow.color = this.color;
		dropShadow.alpha = this.alpha;
		return dropShadow;
	}
	
	/**
	 * Grows rect in place to also cover its shadow: a pooled copy is widened by blur on every
	 * side, shifted by the offset, unioned into rect and then returned to the pool. Example:
	 * (0,0)-(10,10) with the defaults becomes (0,0)-(18,18). A null rect is returned as is.
	 */
	RectF inflate( RectF rect ) {
		if( rect != null ){
			RectF rectRes = Geometry.rectPool.withdraw();
			rectRes.set( rect );
			rectRes.inset( -blur, -blur );
			
			rectRes.offset( x, y );
			rect.union( rectRes );
			Geometry.rectPool.deposit( rectRes );
		}
		return rect;
	}
	
	public int getARGB(){
		// alpha replaces the top byte of color, e.g. 0.5 gives 127, so colour 0x336699 yields
		// 0x7F336699.
		return (((int)(alpha*255))<<24)&0xff000000 | color & 0xffffff;
	}
	
	public String toString(){
		final String x_s = " x=" + x;
		final String y_s = " y=" + y;
		final String blur_s = " blur=" + blur;
		final String color_s = " color=#" + Integer.toString( color & 0x0ffffff, 16 );
		final String alpha_s = " alpha=" + alpha;
		return "{DropShadow" + x_s + y_s + blur_s + color_s + alpha_s + "}";
	}
}
