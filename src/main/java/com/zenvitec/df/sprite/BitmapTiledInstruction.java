/*
 * Draws one bitmap repeatedly across a rectangle as a grid of tiles, each scaled by fixed X and Y
 * factors, and answers bounds and hit tests from that same rectangle. paint walks the rows and
 * then the columns in steps of the scaled tile size and passes each cell to drawBitmap. drawBitmap
 * snaps the cell outward to whole pixels and fills a reused matrix, which the Context then draws
 * with.
 */
package com.zenvitec.df.sprite;

import android.graphics.Bitmap;
import android.graphics.Matrix;
import android.graphics.PointF;
import android.graphics.RectF;

class BitmapTiledInstruction implements GraphicsInstruction{
	
	private Bitmap bm;
	private RectF rect;
	/**
	 * Tile scale factors; a tile is the bitmap's pixel size times these, e.g. a 32x16 bitmap at 2
	 * and 0.5 gives 64x8 tiles.
	 */
	private float scaleX, scaleY;
	
	private android.graphics.Paint apaint = new android.graphics.Paint(android.graphics.Paint.FILTER_BITMAP_FLAG|android.graphics.Paint.ANTI_ALIAS_FLAG );
	private Matrix matrix = new Matrix();
	
	BitmapTiledInstruction(Bitmap bm, RectF rect, float scaleX, float scaleY){
		this.bm = bm;
		this.rect = rect;
		this.scaleX = scaleX;
		this.scaleY = scaleY;
	}
	public void paint(Context ctx){
		// The loops advance by these sizes, so scaleX and scaleY must be positive for them to end.
		float dw = bm.getWidth() * scaleX;
		float dh = bm.getHeight() * scaleY;
		
		// Tiles start at the rect's top-left corner; only a tile's start is tested against the
		// edge, so the last row and column may extend past the right and bottom edges.
		for(float y = rect.top; y < rect.bottom; y += dh ){    // vertical
			for( float x = rect.left; x < rect.right; x += dw ){ 
				drawBitmap( ctx, x, y, x + dw, y + dh, apaint );
			}
		}
	}
	
	private void drawBitmap ( Context ctx, final float dst_x1, final float dst_y1, final float dst_x2, final float dst_y2, android.graphics.Paint aPaint ){
		// The top-left is floored and the bottom-right is ceiled plus one, so each tile covers at
		// least one extra pixel and neighbours overlap instead of leaving hairline gaps.
		final float  left = (float)Math.floor( dst_x1 );
		final float   top = (float)Math.floor( dst_y1 );
		final float right = (float)Math.ceil(  dst_x2 ) + 1.0f;
		final float  bottom = (float)Math.ceil(  dst_y2 ) + 1.0f;
		// Example: x from 10.4 to 42.4 gives left 10 and right 44, so a 32-pixel-wide bitmap is
		// stretched by 34/32.
		final float xRatio = ( right - left )/bm.getWidth() ;
		final float yRatio = ( bottom - top )/bm.getHeight() ;
		// preScale after setTranslate scales about the tile's own corner, not the origin.
		matrix.setTranslate( left, top ) ;
		matrix.preScale( xRatio, yRatio );
		ctx.drawBitmap( this.bm, matrix, aPaint );
	}
	@Override
	public RectF getBounds() {
		return this.rect;
	}

	@Override
	public boolean containsPoint(PointF ptDocumentSpace) {
		return this.rect.contains( ptDocumentSpace.x, ptDocumentSpace.y );
	}
	@Override
	public GraphicsInstruction clone() {
		// The copy shares the same bitmap and rect objects instead of duplicating them.
		return new BitmapTiledInstruction( this.bm, this.rect, this.scaleX, this.scaleY );
	}
	@Override
	public String toString() {
		final String s_rect = " rect=" + Geometry.toString( rect );
		return "{Bt" + s_rect + "}";
	}
}
