/*
 * Implements the drawing Context on top of an Android Canvas. Transforms and clips go straight to
 * the canvas, while every draw call first runs its Paint through formula, which applies the
 * context's alpha and drop shadow. The canvas, bitmap, detail-window flag and PDF output list are
 * injected by setters before drawing; most calls dereference the canvas, so it must be set first.
 * When a PDF output list is present the context counts as PDF output, and drawPDFPage records each
 * page in that list and draws an encoded marker rectangle on the canvas.
 */
package com.zenvitec.df.sprite;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Matrix;
import android.graphics.Point;
import android.graphics.Rect;
import android.graphics.RectF;

import com.zenvitec.df.sprite.pdf.PDFOutputInfo;
import com.zenvitec.df.sprite.pdf.PDFPage;

import java.util.List;

public class CanvasContext
	implements Context
{
	private Canvas canvas;
	private Bitmap bitmap;
	private boolean detailWindow;
	/**
	 * Non-null only for PDF output; both isPDF and drawPDFPage key off it.
	 */
	private List<PDFOutputInfo> pdfOutputInfo;
	private float alpha = 1f;
	private DropShadow dropShadow;
	
	/**
	 * Owned instance; setDirtyRect copies values into it, so callers may reuse their own rect.
	 */
	private RectF dirtyRect = new RectF();
	
	private Point size = new Point();
	
	public void setCanvas(Canvas canvas)
	{
		this.canvas = canvas;
	}
	
	public void setBitmap(Bitmap bitmap)
	{
		this.bitmap = bitmap;
	}
	
	public void setDetailWindow(boolean detailWindow)
	{
		this.detailWindow = detailWindow;
	}

	
	public void setPDFOutputInfo(List<PDFOutputInfo> pdfOutputInfo)
	{
		this.pdfOutputInfo = pdfOutputInfo;
	}
		
	/**
	 * Paint used only for the PDF marker rectangle.
	 */
	private android.graphics.Paint dummyPaint = new android.graphics.Paint(android.graphics.Color.RED);
	private Matrix pdfMarkerMatrix = new Matrix();
	/**
	 * Reused buffer for the marker matrix's nine values.
	 */
	private float[] pdfMarker = new float[9];
				
	/**
	 * Combines the context alpha and a per-call alpha into a 0–255 paint alpha, e.g. 0.5 * 255 *
	 * 0.8 truncates to 102.
	 */
	private int mul(float colorAlpha){
		return (int)(this.alpha * 0xff * colorAlpha );
	}
	/**
	 * Mutates and returns the caller's Paint: it overwrites the alpha and sets or clears the
	 * shadow layer on every call, so a Paint's own alpha and shadow never reach the canvas.
	 */
	private android.graphics.Paint formula( float colorAlpha,  android.graphics.Paint aPaint ){
		aPaint.setAlpha( this.mul( colorAlpha ) );
		if( this.dropShadow != null ){
			aPaint.setShadowLayer( this.dropShadow.blur, this.dropShadow.x, this.dropShadow.y, this.dropShadow.getARGB() );
		}else{
			aPaint.clearShadowLayer();
		}
		return aPaint;
	}
	
	@Override
	public Canvas getCanvas(){ return this.canvas; }
	
	public Bitmap getBitmap(){
		return this.bitmap;
	}
	
	@Override
	public boolean isDetailWindow(){ return this.detailWindow; }
	
	@Override
	public boolean isPDF(){ return this.pdfOutputInfo != null; }
	
	@Override
	public float getAlpha(){ return this.alpha; }
	
	@Override
	public void setAlpha(float alpha){ this.alpha = alpha; }
	
	@Override
	public DropShadow getDropShadow(){ return this.dropShadow; }
	
	@Override
	public void setDropShadow(DropShadow dropShadow){ this.dropShadow = dropShadow; }
	
	@Override
	public RectF getDirtyRect(){ return this.dirtyRect; }
	
	@Override
	public void setDirtyRect(RectF dirtyRect){ this.dirtyRect.set( dirtyRect ); }
	
	public Point getSize(){ return size; }
	
	public void setSize( int width, int height ){ size.set(width, height); }
	
	@Override
	public void save()
	{
		this.canvas.save();
	}

	@Override
	public void restore()
	{
		this.canvas.restore();
	}

	@Override
	public void concat(Matrix m)
	{
		this.canvas.concat(m);
	}

	@Override
	public void getMatrix(Matrix m)
	{
		this.canvas.getMatrix(m);
	}
	
	@Override
	public void setMatrix(Matrix m)
	{
		this.canvas.setMatrix(m);
	}
	
	@Override
	public Rect getClipBounds()
	{
		return this.canvas.getClipBounds();
	}

	@Override
	public void clipRect(RectF r)
	{
		this.canvas.clipRect(r);
	}
	
	@Override
	public void clipRect(float left, float top, float right, float bottom)
	{
		this.canvas.clipRect(left, top, right, bottom);
	}

	@Override
	public void clipPath(android.graphics.Path clippingPath)
	{
		this.canvas.clipPath(clippingPath);
	}

	@Override
	public void drawBitmap(Bitmap bm, float left, float top, android.graphics.Paint aPaint)
	{
		this.canvas.drawBitmap(bm, left, top, formula( 1.0f, aPaint ) );
	}
	
	@Override
	public void drawBitmap(Bitmap bm, Matrix m, android.graphics.Paint aPaint)
	{
		this.canvas.drawBitmap(bm, m, formula( 1.0f, aPaint ) );
	}
	
	@Override
	public void drawBitmap(Bitmap bm, Rect src, RectF dst, android.graphics.Paint aPaint)
	{
		this.canvas.drawBitmap(bm, src, dst, formula( 1.0f, aPaint ) );
	}

	@Override
	public void drawPath(android.graphics.Path path, android.graphics.Paint aPaint)
	{
		this.canvas.drawPath(path, formula( 1.0f, aPaint ) );
	}
	
	@Override
	public void drawPathList(List<android.graphics.Path> pathList, android.graphics.Paint aPaint)
	{
		// The paint is prepared once for the whole list, because alpha and shadow do not change
		// between paths.
		android.graphics.Paint fixedPaint = formula( 1.0f, aPaint );
		
		int size = pathList.size();
		for(int i = 0; i < size; i++){
			android.graphics.Path path = pathList.get( i );
			this.canvas.drawPath(path, fixedPaint );
		}
	}
	@Override
	public void drawPath(android.graphics.Path path, float innerAlpha, android.graphics.Paint aInnerPaint, 
														float outerAlpha, android.graphics.Paint aOuterPaint ){
		// The inner pass is drawn before the outer, so the outer lands on top; either paint may be
		// null to skip that pass.
		if( aInnerPaint != null ){
			this.canvas.drawPath( path, formula( innerAlpha, aInnerPaint ) );
		}
		if( aOuterPaint != null ){
			this.canvas.drawPath( path, formula( outerAlpha, aOuterPaint ) );
		}
	}
	@Override
	public void drawText(String text, float x, float y, float alpha, android.graphics.Paint aPaint )
	{
		// y is the top of the text; shift down to the baseline
        final float ascent = aPaint.getFontMetrics().ascent ;
        // Ascent is negative, so subtracting it moves y down by the font's ascent height.
        this.canvas.drawText(text, x, y -ascent, formula( alpha, aPaint ) );
	}

	@Override
	public void drawPDFPage(PDFPage page, RectF zoomedArea)
	{
		// Outside PDF output, or for a page without a ticket, this throws an Error rather than
		// doing nothing.
		if(this.pdfOutputInfo == null || page.getTicket() == null){
			throw new Error("N/A");
		}
		
		PDFOutputInfo output = new PDFOutputInfo(page, zoomedArea);
		// The page is appended first, so size() - 1 below is the index of this page.
		this.pdfOutputInfo.add(output);

		// marker rect whose transform carries the index of the output info
		this.canvas.save();

        // Slot 5 is the translate-Y entry in Android's matrix value order, so it carries the
        // index; for the first page it is 0.
        this.pdfMarker[0] = 10; this.pdfMarker[1] = 3; this.pdfMarker[2] = 1;
        this.pdfMarker[3] = 1; this.pdfMarker[4] = 4; this.pdfMarker[5] = this.pdfOutputInfo.size() - 1;
        this.pdfMarker[6] = 0; this.pdfMarker[7] = 0; this.pdfMarker[8] = 1;

        this.pdfMarkerMatrix.setValues(this.pdfMarker);
        // setMatrix replaces the whole transform; the surrounding save and restore bring back the
        // caller's matrix after the marker is drawn.
        this.canvas.setMatrix(this.pdfMarkerMatrix);
        this.canvas.drawRect(1, 1, 2, 2, this.dummyPaint);

        this.canvas.restore();
	}

	public String toString(){
		final String s_canvas = " canvas=" + this.canvas;
		final String s_alpha  = " alpha=" + this.alpha;
		final String s_dropShadow  = " dropShadow=" + this.dropShadow;
		return "{CanvasContext" + s_canvas + s_alpha + s_dropShadow + "}";
	}
	
}
