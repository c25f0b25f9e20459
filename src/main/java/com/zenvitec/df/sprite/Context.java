/*
 * Declares the surface that graphics instructions paint through. It offers transform and clip
 * operations that mirror a canvas, and draw calls that take a Paint plus per-call alphas. It also
 * holds shared state for alpha, drop shadow, dirty rectangle and size. Implementations may adjust
 * the supplied Paint before drawing, as CanvasContext does, and isPDF marks output for which
 * drawPDFPage applies.
 */
package com.zenvitec.df.sprite;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Matrix;
import android.graphics.Point;
import android.graphics.Rect;
import android.graphics.RectF;

import com.zenvitec.df.sprite.pdf.PDFPage;

import java.util.List;

public interface Context {

	/**
	 * Drawing directly on the returned canvas skips the alpha and shadow that CanvasContext
	 * applies in its own draw calls.
	 */
	@Deprecated
	public Canvas getCanvas();
	public Bitmap getBitmap();
	
	public boolean isDetailWindow();
	
	public boolean isPDF();
	
	public float getAlpha();
	
	public void setAlpha(float alpha);
	
	public DropShadow getDropShadow();
	
	public void setDropShadow(DropShadow dropShadow);
	
	public RectF getDirtyRect();
	
	public void setDirtyRect(RectF dirtyRect);
	
	public Point getSize();
	
	public void setSize( int width, int height );
	
	public void save();
	
	public void restore();
	
	public void concat(Matrix m);
	
	public void getMatrix(Matrix m);
	
	public void setMatrix(Matrix m);
	
	public Rect getClipBounds();
	
	public void clipRect(RectF r);
	
	public void clipRect(float left, float top, float right, float bottom);
	
	public void clipPath(android.graphics.Path clippingPath);
	
	public void drawBitmap(Bitmap bm, float left, float top, android.graphics.Paint mPaint);
	
	public void drawBitmap(Bitmap bm, Matrix m, android.graphics.Paint mPaint);
	
	public void drawBitmap(Bitmap bm, Rect srcIRect, RectF dstFRect, android.graphics.Paint mPaint);
	
	public void drawPath(android.graphics.Path path, android.graphics.Paint mPaint);
	
	public void drawPathList(List<android.graphics.Path> pathList, android.graphics.Paint mPaint );
	
	public void drawPath(android.graphics.Path path, float innerAlpha, android.graphics.Paint aInnerPaint, float outerAlpha, android.graphics.Paint aOuterPaint );
	
	/**
	 * y is the top of the text, not its baseline; alpha is multiplied with the context alpha.
	 */
	public void drawText(String text, float x, float y, float alpha, android.graphics.Paint aPaint );
	
	public void drawPDFPage(PDFPage page, RectF zoomedArea);
}
