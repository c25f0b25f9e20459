/*
 * Paints a layer from a bitmap frozen at one viewport state, shifted and scaled to follow later
 * zoom and scroll, over a thumbnail or a white backdrop. The constructor stores the inverse of the
 * viewport transform at that moment and requests a thumbnail, which arrives through a callback.
 * paint needs setOwner to have been called.
 */
package com.zenvitec.df.sprite;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Matrix;
import android.graphics.PointF;
import android.graphics.RectF;

class RenderAsFreezedBitmap implements Renderer
{
	private Layer owner;

	private Bitmap thumbBitmap;

	private float scaleA = 1.0f;

	private android.graphics.Paint white = new android.graphics.Paint();

	/**
	 * Maps screen coordinates of the moment the bitmap was captured back to content coordinates.
	 */
	private Matrix mAi;

	private Bitmap bitmap;
	private float width;
	private float height;

	RenderAsFreezedBitmap(Viewport viewport, Bitmap bitmap, float width, float height)
	{
		this.bitmap = bitmap;
		this.width = width;
		this.height = height;
		TurnOverMediator mediator = viewport.getTurnOverMediator();
		PointF t = viewport.getScrollTranslate();
		scaleA = viewport.getZoomScale();
		Matrix mA = new Matrix();
		mA.preTranslate(t.x, t.y);
		mA.preScale(scaleA, scaleA);
		mAi = Geometry.invert(mA);
		white.setColor(Color.WHITE);
		// The thumbnail may arrive later; until then paintThumb fills the area white.
		mediator.requestThumbnail(new ThumbnailRequest()
		{
			public void putThumbnail(Bitmap bm)
			{
				thumbBitmap = bm;
			}

			public void putSize(float width, float height)
			{
			}

			public int relativeIndex()
			{
				return 0;
			}

		});
	}

	private void paintThumb(Canvas canvas)
	{
		if (thumbBitmap == null)
		{
			canvas.drawRect(0, 0, width, height, white);

		}
		else
		{
			RectF src = new RectF(0, 0, thumbBitmap.getWidth(), thumbBitmap.getHeight());
			RectF dst = new RectF(0, 0, width, height);
			Matrix m = new Matrix();
			// CENTER keeps the thumbnail's aspect ratio and centres it within width by height.
			m.setRectToRect(src, dst, Matrix.ScaleToFit.CENTER);
			canvas.drawBitmap(thumbBitmap, m, null);
		}
	}

	// ----- Renderer --------------------------------------------------

	public void setOwner(Layer layer)
	{
		owner = layer;
	}

	public void paint(CanvasContext ctx)
	{

		Viewport viewport = owner.getViewport();
		PointF t = viewport.getScrollTranslate();
		float scaleB = viewport.getZoomScale();
		Matrix mB = new Matrix();
		mB.preTranslate(t.x, t.y);
		mB.preScale(scaleB, scaleB);
		PointF p0 = new PointF(0, 0);
		// p0 is where the captured screen origin sits now. Example: capture at t=(0,0) and scale
		// 1, now t=(10,20) and scale 2, give p0=(10,20) and zscale=2.
		p0 = Geometry.transform(mAi, p0);
		p0 = Geometry.transform(mB, p0);
		float tx = p0.x;
		float ty = p0.y;

		float zscale = scaleB / scaleA;
		Matrix mn = new Matrix();
		mn.preTranslate(tx, ty);
		mn.preScale(zscale, zscale);

		Canvas canvas = ctx.getCanvas();
		canvas.save();
		// The thumbnail is drawn in content space under mB. The frozen bitmap is drawn afterwards,
		// over it, with mn outside that save.
		canvas.concat(mB);
		paintThumb(canvas);
		canvas.restore();

		if (bitmap != null)
			canvas.drawBitmap(bitmap, mn, null);

	}

}
