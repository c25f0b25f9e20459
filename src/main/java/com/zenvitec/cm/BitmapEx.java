package com.zenvitec.cm;

import android.graphics.Bitmap;
import android.graphics.Rect;

import java.io.Closeable;

/**
 * Owns a possibly scaled or cropped Bitmap along with the size it was made from. close() releases
 * the pixels, and after that getBitmap() returns null.
 */
public class BitmapEx implements Closeable
{
    /**
     * An arbitrary client data.
     */
    public String clientData;

    /**
     * Get the underlying Bitmap
     * @return
     *        Bitmap object
     */
    public Bitmap getBitmap()
    {
        return this._bitmap;
    }

    /**
     * Get horizontal scale factor of the bitmap
     * @return
     *        scale factor of the bitmap
     */
    public float getRatioX()
    {
        // A bitmap decoded at half size gives 0.5. An original width of zero yields Infinity or
        // NaN, not an exception.
        return (float)this._bitmap.getWidth() / (float)this._orgSize.width;
    }

    /**
     * Get vertical scale factor of the bitmap
     * @return
     *        scale factor of the bitmap
     */
    public float getRatioY()
    {
        return (float)this._bitmap.getHeight() / (float)this._orgSize.height;
    }

    public int getOrgWidth()
    {
        return this._orgSize.width;
    }

    public int getOrgHeight()
    {
        return this._orgSize.height;
    }

    public boolean isCropped()
    {
        return !(this._cropRect == null);
    }

    public Rect getCropRect()
    {
        return this._cropRect;
    }

    /**
     * Release the internal bitmap object
     */
    @Override
    public void close()
    {
        if (this._bitmap != null)
        {
            this._bitmap.recycle();
            this._bitmap = null;
        }
    }

    public BitmapEx (Bitmap bitmap, Size orgSize)
    {
        this._bitmap = bitmap;
        // Copied so that later changes to the caller's Size or Rect do not affect this object.
        this._orgSize = new Size (orgSize);
        this._cropRect = null;
    }

    public BitmapEx (Bitmap bitmap, Size orgSize, Rect cropRect)
    {
        this (bitmap, orgSize);
        this._cropRect = new Rect (cropRect);
    }

    private Bitmap _bitmap;
    private Size _orgSize;
    public Rect _cropRect;
}
