package com.zenvitec.df.sprite;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Matrix;
import android.graphics.RectF;

/**
 * Rasterizer performs rasterization of a given sprite.
 * 
 * Caller specifies offset and scale(xscale,yscale) to render
 * content of a given sprite.
 * 
 * Output image has dimension of its width and height that was offered
 * when this object was created.
 *
 */
public class Rasterizer {
    
    private int width;
    private int height;
    private Bitmap bitmap;
    private Canvas canvas;
    
    public Rasterizer() {
        this(0, 0);
    }
    
    public Rasterizer(int width, int height) {
        this.width = width;
        this.height = height;
    }

    public int getWidth() {
        return width;
    }

    public void setWidth(int width) {
        this.width = width;
    }

    public int getHeight() {
        return height;
    }

    public void setHeight(int height) {
        this.height = height;
    }

    public Bitmap getImage() {
        return bitmap;
    }
    
    public void clear() {
        bitmap = null;
        canvas = null;
    }
    
    /**
     * The bitmap is created lazily at the current size; after setWidth or setHeight, clear() must
     * be called for the new size to take effect.
     */
    private Canvas ensure() {
        if (bitmap == null) {
            bitmap = Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888);
            canvas = new Canvas(bitmap);
        }
        return canvas;
    }

    /**
     * paint.
     * 
     * @param sprite target sprite to render.
     * @param x coord x of sprite's local space where output has origin.
     * @param y coord y of sprite's loacl space where output has origin.
     * @param xscale x scale factor.
     * @param yscale y scale factor.
     */
    public void paint(Sprite sprite, float x, float y, float xscale, float yscale) {
        Canvas canvas = ensure();

        // Moves the sprite's own position to the output point (x, y) after scaling.
        float tx = x - sprite.getX() * xscale; 
        float ty = y - sprite.getY() * yscale;
        
        canvas.save();
        
        Matrix m = new Matrix();
        // Pre-multiplication means the scale is applied to points first and the translation
        // second.
        m.preTranslate(tx, ty);
        m.preScale(xscale, yscale);
        canvas.concat(m);

        // The output rectangle mapped back into sprite space, so the sprite only paints what can
        // appear in the output.
        RectF dirty = new RectF(0, 0, width, height);
        dirty = Geometry.transform(Geometry.invert(m), dirty);
        
        CanvasContext ctx = new CanvasContext();
        ctx.setCanvas(canvas);
        ctx.setSize(width, height);
        ctx.setBitmap(bitmap);
        ctx.setDirtyRect(dirty);

        sprite.paint(ctx);
            
        // Undoes the matrix so repeated paint calls do not stack transforms.
        canvas.restore();
    }    
    
}
