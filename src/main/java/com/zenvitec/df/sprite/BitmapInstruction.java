/*
 * Draws a whole bitmap at (x, y) scaled by scaleX and scaleY, and reports the same rectangle for
 * bounds and hit tests. Each setter drops the cached matrix, which getMatrix rebuilds on the next
 * paint.
 */
package com.zenvitec.df.sprite;

import android.graphics.Bitmap;
import android.graphics.Matrix;
import android.graphics.PointF;
import android.graphics.RectF;

class BitmapInstruction implements GraphicsInstruction {
    private Bitmap bm;
    private float x, y;
    private float scaleX = 1, scaleY = 1;
    
    /**
     * A default Paint, without the anti-alias and filtering flags that BitmapRectInstruction sets.
     */
    private android.graphics.Paint apaint = new android.graphics.Paint();
    
    public BitmapInstruction(Bitmap bm) {
	this.bm = bm;
    }
    
    public float getX() { return x; }
    public void setX(float value) { x = value; matrix = null; }
    
    public float getY() { return y; }
    public void setY(float value) { y = value; matrix = null; }
    
    public float getScaleX() { return scaleX; }
    public void setScaleX(float value) { scaleX = value; matrix = null; }
    
    public float getScaleY() { return scaleY; }
    public void setScaleY(float value) { scaleY = value; matrix = null; }
    
    private Matrix matrix;
    
    /**
     * preScale after preTranslate applies the scale first, so bitmap pixel (px, py) lands at (x +
     * px*scaleX, y + py*scaleY); a 100x50 bitmap at (10, 0) with scale 2 covers 10..210 by 0..100,
     * the rectangle getBounds reports.
     */
    private Matrix createMatrix() {
	Matrix m = new Matrix();
	m.preTranslate(x, y);
	m.preScale(scaleX, scaleY);
	return m;
    }
    
    /**
     * The matrix is built on demand and cached until setX, setY, setScaleX or setScaleY
     * changes a value, so drawing follows the same values as getBounds.
     */
    private Matrix getMatrix() {
	if (matrix == null)
	    matrix = createMatrix();
	return matrix;
    }
    
    @Override
    public void paint(Context ctx) {
	ctx.drawBitmap(bm, getMatrix(), apaint);
    }
    
    @Override 
    public RectF getBounds() {
	float w = bm.getWidth() * scaleX;
	float h = bm.getHeight() * scaleY;
	return new RectF(x, y, w+x, h+y);
    }
    
    @Override
    public boolean containsPoint(PointF pt) {
	return getBounds().contains(pt.x, pt.y);
    }
    
    @Override
    public GraphicsInstruction clone() {
	// The copy shares the Bitmap object and copies position and scale; its matrix starts null and
	// is built on its first paint.
	BitmapInstruction n = new BitmapInstruction(bm);
	n.x = x;
	n.y = y;
	n.scaleX = scaleX;
	n.scaleY = scaleY;
	return n;
    }
    
    @Override
    public String toString() {
	String s = " bounds=" + Geometry.toString(getBounds());
	return "{Bi" + s + "}";
    }
}
