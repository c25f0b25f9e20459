/*
 * Draws the sourceRect part of a bitmap stretched into destinationRect with anti-aliasing and
 * bitmap filtering, and uses destinationRect as its bounds and hit area. destinationRect must be
 * set before paint, getBounds or containsPoint is called.
 */
package com.zenvitec.df.sprite;

import android.graphics.Bitmap;
import android.graphics.PointF;
import android.graphics.Rect;
import android.graphics.RectF;

class BitmapRectInstruction implements GraphicsInstruction {
    private Bitmap bm;
    private Rect sourceRect;
    
    public Rect getSourceRect() { return sourceRect; }
    public void setSourceRect(Rect value) { sourceRect = value; }
    
    private RectF destinationRect;
    
    public RectF getDestinationRect() { return destinationRect; }
    public void setDestinationRect(RectF value) { destinationRect = value; }
    
    private android.graphics.Paint apaint = new android.graphics.Paint(android.graphics.Paint.ANTI_ALIAS_FLAG | android.graphics.Paint.FILTER_BITMAP_FLAG);
    
    public BitmapRectInstruction(Bitmap bm) {
	this.bm = bm;
    }
    
    @Override
    public void paint(Context ctx) {
	ctx.drawBitmap(bm, sourceRect, destinationRect, apaint);
    }
    
    @Override 
    public RectF getBounds() {
	// Returns the stored RectF itself, so changing the returned object also moves where the bitmap
	// is drawn.
	return destinationRect;
    }
    
    @Override
    public boolean containsPoint(PointF pt) {
	return getBounds().contains(pt.x, pt.y);
    }
    
    @Override
    public GraphicsInstruction clone() {
	BitmapRectInstruction n = new BitmapRectInstruction(bm);
	// Only references are copied: the clone shares the Bitmap and both rectangle objects with the
	// original, so changing one rectangle in place affects both.
	n.sourceRect = sourceRect;
	n.destinationRect = destinationRect;
	return n;
    }
    
    @Override
    public String toString() {
	String s = " bounds=" + Geometry.toString(getBounds());
	return "{Br" + s + "}";
    }
}
