/*
 * Draws one PDF page at a movable position, sized to the page's width and height. paint takes one
 * of three routes. With a PDF context and a non-null getTicket(), it draws the page directly. With
 * a window bitmap, it renders a fresh bitmap each time. Otherwise it uses a bitmap cached per
 * window kind, re-rendered only when the page's scale or offset changes.
 */
package com.zenvitec.df.sprite;

import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.Matrix;
import android.graphics.PointF;
import android.graphics.RectF;

import com.zenvitec.df.sprite.pdf.PDFPage;

public class PDFPageInstruction implements GraphicsInstruction {

	private PDFPage page;
	private float width;
	private float height;
	/**
	 * Serves as bounds and as clip; setX and setY move it but keep its size.
	 */
	private RectF destinationRect = new RectF();
	private android.graphics.Paint apaint = new android.graphics.Paint();

	public PDFPageInstruction(PDFPage page) {
		this.page = page;
		this.width = page.getWidth();
		this.height = page.getHeight();
		this.destinationRect.set(0, 0, width, height);
	}

	/**
	 * Pairs a device-sized bitmap with the X scale and X/Y translation it was rendered at.
	 */
	static class Cache {
		private Bitmap bm;
		private float scale;
		private float tx;
		private float ty;

		Bitmap getBitmap(Context c) {
			if (needsCreate(c)) {
				Bitmap bmp;
				bmp = Bitmap.createBitmap(c.getSize().x, c.getSize().y,
						Bitmap.Config.ARGB_8888);
				setBitmap(bmp);
			}
			return bm;
		}

		private void setBitmap(Bitmap v) {
			// Zeroing the stored transform makes needsUpdate see any nonzero transform as a
			// change, so the new bitmap gets rendered.
			if (bm != null) {
				bm.recycle();
				bm = null;
				scale = 0f;
				tx = 0f;
				ty = 0f;
			}
			bm = v;
		}

		private boolean needsCreate(Context c) {
			if (bm == null) {
				return true;
			}

			int w = bm.getWidth();
			int h = bm.getHeight();
			int vw = c.getSize().x;
			int vh = c.getSize().y;

			// Reused while at least as large as the view, so an 800x600 bitmap still serves a
			// 640x480 view.
			return w < vw || h < vh;
		}

		boolean needsUpdate(float[] m) {
			return m[Matrix.MSCALE_X] != scale || m[Matrix.MTRANS_X] != tx
					|| m[Matrix.MTRANS_Y] != ty;
		}

		void doneUpdate(float[] m) {
			scale = m[Matrix.MSCALE_X];
			tx = m[Matrix.MTRANS_X];
			ty = m[Matrix.MTRANS_Y];
		}
	}

	private Cache main;
	private Cache detail;

	Cache getCache(Context c) {
		// Main and detail windows keep separate caches, so each one's zoom doesn't overwrite the
		// other's bitmap.
		return c.isDetailWindow() ? detail : main;
	}

	void setCache(Context c, Cache v) {
		if (c.isDetailWindow()) {
			detail = v;
		} else {
			main = v;
		}
	}

	// 左上コーナーの X 座標を返します。
	public float getX() {
		return destinationRect.left;
	}

	// 左上コーナーの X 座標を指定します。
	public void setX(float x) {
		float y = destinationRect.top;
		destinationRect.set(x, y, x + width, y + height);
	}

	// 左上コーナーの Y 座標を返します。
	public float getY() {
		return destinationRect.top;
	}

	// 左上コーナーの Y 座標を指定します。
	public void setY(float y) {
		float x = destinationRect.left;
		destinationRect.set(x, y, x + width, y + height);
	}

	// Paint as bitmap
	private void paintAsBitmap(Context context, Bitmap bm) {
		context.save();
		context.clipRect(destinationRect);
		// The clip is set while the page transform still applies; the identity matrix then puts
		// the device-space bitmap at pixel (0, 0).
		context.setMatrix(new Matrix());
		context.drawBitmap(bm, 0, 0, apaint);
		context.restore();
	}

	// Update bitmap
	private Bitmap updatedBitmap(Context context, Cache cache) {
		Bitmap bitmap;
		bitmap = cache.getBitmap(context);
		if (bitmap != null) {
			Matrix tempMatrix;
			tempMatrix = Geometry.matrixPool.withdraw();
			context.getMatrix(tempMatrix);
			// Moves the page origin to destinationRect's corner: with scale 2, translation 10 and
			// left 50, MTRANS_X becomes 10 + 2*50 = 110.
			tempMatrix.preTranslate(destinationRect.left, destinationRect.top);
			float[] c = new float[9];
			tempMatrix.getValues(c);
			if (cache.needsUpdate(c)) {
				// スケールが変化または平行移動しているので描画しなおす。
				bitmap.eraseColor(Color.WHITE);
				page.renderToBitmap(bitmap, 0, tempMatrix);
				cache.doneUpdate(c);
			}
			Geometry.matrixPool.deposit(tempMatrix);
		}
		return bitmap;
	}

	// Paint as cooked
	private void paintCooked(Context c) {
		Cache cache;
		cache = getCache(c);
		if (cache == null) {
			cache = new Cache();
			setCache(c, cache);
		}
		Bitmap bitmap;
		bitmap = updatedBitmap(c, cache);
		if (bitmap != null) {
			paintAsBitmap(c, bitmap);
		}
	}

	// put raw pdf as bitmap
	private void paintRaw(Context context) {
		Bitmap windowBitmap;
		// A window-sized bitmap is allocated, rendered, drawn and recycled on every call, with
		// nothing kept.
		windowBitmap = context.getBitmap();
		int width;
		width = windowBitmap.getWidth();
		int height;
		height = windowBitmap.getHeight();
		Bitmap cache;
		cache = Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888);
		cache.eraseColor(Color.WHITE);
		Matrix matrix;
		matrix = Geometry.matrixPool.withdraw();
		context.getMatrix(matrix);
		matrix.preTranslate(destinationRect.left, destinationRect.top);
		page.renderToBitmap(cache, 0, matrix);
		context.save();
		context.clipRect(destinationRect);
		matrix.reset();
		context.setMatrix(matrix);
		context.drawBitmap(cache, 0, 0, apaint);
		context.restore();
		cache.recycle();
		Geometry.matrixPool.deposit(matrix);
	}

	// put pdf
	private void paintPdf(Context c) {
		c.drawPDFPage(page, destinationRect);
	}

	// 塗りつぶします。
	@Override
	public void paint(Context context) {
		if (context.isPDF() && page.getTicket() != null) {
			paintPdf(context);
		} else if (context.getBitmap() != null) {
			paintRaw(context);
		} else {
			paintCooked(context);
		}
	}

	// 境界矩形を返します。
	@Override
	public RectF getBounds() {
		return destinationRect;
	}

	// p は境界矩形内に存在しますか？
	@Override
	public boolean containsPoint(PointF p) {
		return getBounds().contains(p.x, p.y);
	}

	// クローンを返します。
	@Override
	public GraphicsInstruction clone() {
		PDFPageInstruction copy;
		// The copy shares the page but gets its own rectangle and starts with no caches.
		copy = new PDFPageInstruction(page);
		copy.width = width;
		copy.height = height;
		copy.destinationRect.set(this.destinationRect);
		return copy;
	}

	// デバッグに役立ちます。
	@Override
	public String toString() {
		String fields = "";
		fields += " page=" + page;
		fields += " destinationRect=" + Geometry.toString(this.destinationRect);
		return "{Pp" + fields + "}";
	}

}
