/*
 * Converts between Android Bitmaps, encoded image bytes held in Blob objects, files, content URIs
 * and app resources, and reads image dimensions without decoding pixels. Most decoders first run
 * BitmapFactory with inJustDecodeBounds to learn the source size, turn that size and the caller's
 * limits into an inSampleSize, and then decode again at the reduced size. getBitmapScale holds the
 * shared orientation-independent scale rule, and decodeBitmap is the common two-pass routine that
 * the file and resource loaders feed through an IBitmapDecoder. Encoding goes the other way
 * through Bitmap.compress, with getMimeType labelling the resulting Blob.
 */
package com.zenvitec.cm;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Bitmap.CompressFormat;
import android.graphics.BitmapFactory;
import android.graphics.BitmapRegionDecoder;
import android.graphics.Matrix;
import android.graphics.Rect;
import android.net.Uri;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;

public class ImageUtils {
    /**
     * Maps a compression format to the MIME type stored with an encoded Blob; any format not
     * listed gets an empty type.
     */
    static String getMimeType(CompressFormat format) {
        switch (format) {
            case JPEG:
                return "image/jpeg";
            case PNG:
                return "image/png";
            case WEBP:
                return "image/webp";
        }
        return "";
    }

    public static Blob createBlobFromBitmap(Bitmap bmp, CompressFormat format) {
        ByteArrayOutputStream bstream = new ByteArrayOutputStream();
        // Encodes at the highest quality setting; a failed compress yields null rather than an
        // empty Blob.
        if (bmp.compress(format, 100, bstream) == false) return null;
        return new Blob(bstream.toByteArray(), getMimeType(format));
    }

    public static Blob createBlobFromBitmap(Bitmap bmp, CompressFormat format, int quality) {
        ByteArrayOutputStream bstream = new ByteArrayOutputStream();
        if (bmp.compress(format, quality, bstream) == false) return null;
        return new Blob(bstream.toByteArray(), getMimeType(format));
    }

    public static Blob createBlobFromBitmap(Bitmap bmp) {
        // Defaults to PNG, the format createImageBlobFromStream also falls back to when the caller
        // gives none.
        return createBlobFromBitmap(bmp, CompressFormat.PNG);
    }

    /**
     * Decodes only the rcDest region of the encoded bytes, optionally subsampled; any decoder
     * failure, including a rectangle outside the image, is caught and turned into null.
     */
    public static Bitmap createCroppedBitmapFromBlob(Blob b, Rect rcDest, int w, int h) {
        if(b == null) return null;
        try {
            if(w != 0 && h != 0) {
                BitmapFactory.Options opts = new BitmapFactory.Options();
                // The scale is taken from the region's size, not the whole image, so a small crop
                // of a large image is barely subsampled.
                float s = getBitmapScale(rcDest.width(), rcDest.height(), w, h);
                opts.inSampleSize = (int)Math.ceil(s);
                BitmapRegionDecoder brd = BitmapRegionDecoder.newInstance(b.getData(), 0, b.getData().length, true);
                return brd.decodeRegion(rcDest, opts);
            } else {
                BitmapFactory.Options opts = new BitmapFactory.Options();
                BitmapRegionDecoder brd = BitmapRegionDecoder.newInstance(b.getData(), 0, b.getData().length, true);
                return brd.decodeRegion(rcDest, opts);
            }
        } catch (Exception ex) {
            return null;
        }
    }

    // w: max length of the short side, h: max length of the long side
    public static float getBitmapScale(int bmpWidth, int bmpHeight, int w, int h) {
        int width = 0;
        int height = 0;
        // Puts the longer side in width and the shorter in height so the result does not depend on
        // orientation. Example: a 3000x4000 bitmap with w=1080, h=1920 gives width=4000,
        // height=3000, scaleWidth=4000/1920≈2.08, scaleHeight=3000/1080≈2.78, and the result 2.78,
        // which callers round up to an inSampleSize of 3.
        if (bmpHeight > bmpWidth) {
            width = bmpHeight;
            height = bmpWidth;
        } else {
            width = bmpWidth;
            height = bmpHeight;
        }
        float scaleWidth = 1f;
        float scaleHeight = 1f;
        if (width > h) {
            scaleWidth = (float) width / h;
        }
        if (height > w) {
            scaleHeight = (float) height / w;
        }
        // Never below 1, because each factor stays 1 unless its side exceeds the limit; the larger
        // factor wins so both limits are met.
        return Math.max(scaleWidth, scaleHeight);
    }

    /**
     * Decodes the Blob scaled to fit w and h, and writes the original (not the decoded) dimensions
     * into rSize when it is given; w or h of 0 means decode at full size.
     */
    public static Bitmap createBitmapFromBlob(Blob b, int w, int h, Size rSize) {
        if(b == null) return null;
        try {
            if (w != 0 && h != 0) {
                BitmapFactory.Options opts = new BitmapFactory.Options();
                opts.inJustDecodeBounds = true;
                // This pass only fills outWidth, outHeight and outMimeType; no pixels are
                // allocated.
                BitmapFactory.decodeByteArray(b.getData(), 0, b.getData().length, opts);
                if(rSize != null) { rSize.width = opts.outWidth; rSize.height = opts.outHeight; }
                float s = getBitmapScale(opts.outWidth, opts.outHeight, w, h);
                opts.inJustDecodeBounds = false;
                // Rounding up keeps the decoded sides at or below the limits, never above them.
                opts.inSampleSize = (int)Math.ceil(s);
                return BitmapFactory.decodeByteArray(b.getData(), 0, b.getData().length, opts);
            } else {
                // A null decode result makes getWidth throw, which the catch below turns into a
                // null return.
                Bitmap bitmap = BitmapFactory.decodeByteArray(b.getData(), 0, b.getData().length);
                if(rSize != null) { rSize.width = bitmap.getWidth(); rSize.height = bitmap.getHeight(); }
                return bitmap;
            }
        } catch (Exception ex) {
            return null;
        }
    }

    /**
     * Same two-pass approach as createBitmapFromBlob but reading a file path, with the
     * long/short-side comparison written inline: h limits the longer side and w the shorter.
     */
    public static Bitmap createBitmapFromFile(String path, int w, int h, Size rSize) {
        try {
            if (w != 0 && h != 0) {
                BitmapFactory.Options opts = new BitmapFactory.Options();
                opts.inJustDecodeBounds = true;
                BitmapFactory.decodeFile(path, opts);
                if (rSize != null) {
                    rSize.width = opts.outWidth;
                    rSize.height = opts.outHeight;
                }
                int height = 0, width = 0;
                if (opts.outHeight > opts.outWidth) {
                    height = opts.outHeight;
                    width = opts.outWidth;
                } else {
                    height = opts.outWidth;
                    width = opts.outHeight;
                }
                float scaleW = 1.0f;
                float scaleH = 1.0f;
                if (height > h) {
                    scaleH = (float) height / h;
                }
                if (width > w) {
                    scaleW = (float) width / w;
                }
                opts.inJustDecodeBounds = false;
                opts.inSampleSize = (int) Math.ceil(Math.max(scaleW, scaleH));
                return BitmapFactory.decodeFile(path, opts);
            } else {
                Bitmap bitmap = BitmapFactory.decodeFile(path);
                if (rSize != null) {
                    rSize.width = bitmap.getWidth();
                    rSize.height = bitmap.getHeight();
                }
                return bitmap;
            }
        } catch (Exception ex) {
            return null;
        }
    }

    /**
     * Lets decodeBitmap run the same two-pass logic over any source, since each pass needs a fresh
     * call with the given options.
     */
    private interface IBitmapDecoder {
        Bitmap decode(BitmapFactory.Options options);
    }

    /**
     * Unlike the other loaders, the result is resized to fit inside maxWidth x maxHeight exactly,
     * so small images are enlarged too. Example: a 200x100 source with a 1000x1000 limit decodes
     * at sample size 1, then scale=min(5,10)=5 gives a 1000x500 bitmap.
     */
    private static Bitmap decodeBitmap(IBitmapDecoder decoder, int maxWidth, int maxHeight) {
        BitmapFactory.Options opts = new BitmapFactory.Options();
        opts.inJustDecodeBounds = true;
        decoder.decode(opts);
        // Zero bounds mean the source could not be read as an image.
        if (opts.outWidth == 0 || opts.outHeight == 0) { return null; }
        float scaleW = 1.0f;
        float scaleH = 1.0f;
        if(opts.outWidth > maxWidth) { scaleW = (float)opts.outWidth / maxWidth; }
        if(opts.outHeight > maxHeight) { scaleH = (float)opts.outHeight / maxHeight; }
        opts.inJustDecodeBounds = false;
        // Rounding down can leave the decoded bitmap larger than the limits; the matrix scaling
        // below shrinks it the rest of the way. Example: 4000x3000 into 1000x1000 gives scaleW=4,
        // scaleH=3, sample size 4 and a decoded size near 1000x750, which then needs little or no
        // further scaling.
        opts.inSampleSize = (int) Math.floor(Math.max(scaleW, scaleH));
        Bitmap bitmap = decoder.decode(opts);
        if(bitmap == null) return null;

        int decodedWidth = bitmap.getWidth();
        int decodedHeight = bitmap.getHeight();
        float scale = Math.min(((float)maxWidth / decodedWidth), ((float)maxHeight / decodedHeight));
        Matrix matrix = new Matrix();
        matrix.postScale(scale, scale);

        Bitmap scaledBitmap = Bitmap.createBitmap(bitmap, 0, 0, decodedWidth, decodedHeight, matrix, true);
        // createBitmap can hand back the source instance when nothing changes, so recycling is
        // skipped in that case to keep the returned bitmap usable.
        if( !(bitmap.equals(scaledBitmap)) ) {
            bitmap.recycle();
        }

        return scaledBitmap;
    }

    /**
     * 画像ファイルからBitmap生成（maxWidth x maxHeight を超えない範囲で取得）
     * @param path 画像ファイルパス
     * @param maxWidth 取得する最大幅
     * @param maxHeight 取得する最大高さ
     * @return maxWidth x maxHeight を超えない範囲で取得したBitmap
     */
    public static Bitmap createBitmapFromFile2(final String path, int maxWidth, int maxHeight) {
        return decodeBitmap( new IBitmapDecoder() {
                                    @Override
                                    public Bitmap decode(BitmapFactory.Options options) {
                                        return BitmapFactory.decodeFile(path, options);
                                    }
                                },
                                maxWidth, maxHeight);
    }

    /**
     * Pairs the decoded bitmap with the source's original size, which createBitmapFromBlob writes
     * into rSize.
     */
    public static BitmapEx createBitmapExFromBlob(Blob b, int w, int h) {
        Size rSize = new Size();
        Bitmap bitmap = ImageUtils.createBitmapFromBlob(b, w, h, rSize);
        if(bitmap == null) return null;
        return new BitmapEx(bitmap, rSize);
    }

    /**
     * Reads only the header, so the size costs no pixel memory.
     */
    public static Size getBitmapSizeFromBlob(Blob b) {
        if (b == null) return null;
        try {
            BitmapFactory.Options	opts;
            opts = new BitmapFactory.Options();
            opts.inJustDecodeBounds = true;
            BitmapFactory.decodeByteArray(b.getData(), 0, b.getData().length, opts);
            return new Size(opts.outWidth, opts.outHeight);
        } catch (Exception ex) {
            return null;
        }
    }

    public static SizeF getBitmapSizeFromUri(Context context, Uri uri) {
        try {
            InputStream is;
            is = context.getContentResolver().openInputStream(uri);

            BitmapFactory.Options opts = new BitmapFactory.Options();
            opts.inJustDecodeBounds = true;
            // The empty Rect only receives the padding output that this overload of decodeStream
            // requires.
            BitmapFactory.decodeStream(is, new Rect(), opts);
            is.close();
            return new SizeF(opts.outWidth, opts.outHeight);
        } catch(Exception ex) {
            CmLog.error(ex);
            return null;
        }
    }

    /**
     * Uses a bounds-only pass to learn the source MIME type, then hands a new stream to
     * createImageBlobFromStream. A second stream is needed because the first pass consumes the one
     * it reads.
     */
    public static Blob createImageBlobFromUri(Context context, Uri uri, CompressFormat format) {
        InputStream is = null;
        try {
            is = context.getContentResolver().openInputStream(uri);

            BitmapFactory.Options opts = new BitmapFactory.Options();
            opts.inJustDecodeBounds = true;
            BitmapFactory.decodeStream(is, new Rect(), opts);
            is.close();

            is = context.getContentResolver().openInputStream(uri);
            return createImageBlobFromStream(is, opts.outMimeType, format);
        } catch(Exception ex) {
            CmLog.error(ex);
        } finally {
            // Closes the second stream, which createImageBlobFromStream leaves open; every failure
            // ends in null.
            if(is != null) { try{ is.close(); } catch(IOException e) { CmLog.error(e); } }
        }
        return null;
    }

    /**
     * When the source type already matches the requested format, or with no format is PNG or JPEG,
     * the bytes are copied unchanged; otherwise the image is decoded and re-encoded, as PNG when
     * format is null. Example: a WEBP source with format null is re-encoded as PNG.
     */
    public static Blob createImageBlobFromStream(InputStream iStream, String outMimeType, CompressFormat format) {
        boolean isSame;
        if(format == null) {
            isSame = (outMimeType.equalsIgnoreCase("image/png") || outMimeType.equalsIgnoreCase("image/jpeg"));
        } else {
            isSame = outMimeType.equalsIgnoreCase(getMimeType(format));
        }
        if(isSame) {
            return new Blob(CmUtils.loadStreamInBuffer(iStream), outMimeType);
        } else {
            Bitmap bitmap = BitmapFactory.decodeStream(iStream);
            Blob blob = (format == null) ? ImageUtils.createBlobFromBitmap(bitmap) : ImageUtils.createBlobFromBitmap(bitmap, format);
            // The intermediate bitmap is recycled as soon as it has been encoded into the Blob.
            bitmap.recycle();
            return blob;
        }
    }

    public static boolean saveBitmapToImageFile(Bitmap bitmap, File file, CompressFormat format, int quality) {
        FileOutputStream fo = null;
        try {
            fo = new FileOutputStream(file);
            // Returns the result of compress; the finally block still closes the stream after this
            // return.
            return bitmap.compress(format, quality, fo);
        } catch(FileNotFoundException ex) {
            CmLog.error(ex);
        } finally {
            if(fo != null) { try { fo.close(); } catch(IOException ex) { CmLog.error(ex); } }
        }
        return false;
    }

    public static Bitmap loadAssetBitmap(int resId) {
        // Decodes at full size through the application context's resources.
        return BitmapFactory.decodeResource(CmUtils.getApplicationContext().getResources(), resId);
    }

    /**
     * Scales a resource to fit inside maxWidth x maxHeight through decodeBitmap, enlarging it when
     * it is smaller.
     */
    public static Bitmap loadAssetBitmap(final int resId, int maxWidth, int maxHeight) {
        return decodeBitmap( new IBitmapDecoder() {
                                @Override
                                public Bitmap decode(BitmapFactory.Options options) {
                                    return BitmapFactory.decodeResource(CmUtils.getApplicationContext().getResources(), resId, options);
                                }
                            },
                            maxWidth, maxHeight);
    }
}
