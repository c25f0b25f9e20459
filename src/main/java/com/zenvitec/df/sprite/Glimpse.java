/*
 * Draws thumbnails of the previous and next pages beside the current page while the user scrolls
 * sideways, and reports when one has moved far enough to take its place. The constructor asks a
 * TurnOverMediator for each neighbour's thumbnail and keeps only those it accepts. setOwner then
 * records where the neighbours start, from the owner layer's bounds, the viewport's scroll
 * translate and its scrollable margin. Each paint shifts both neighbours by how far the scroll has
 * moved since then. required() reads the positions left by the last paint and, once a neighbour
 * crosses a quarter of the page width, returns the translate and the fitted rectangle needed to
 * finish the page turn.
 */
package com.zenvitec.df.sprite;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Matrix;
import android.graphics.Point;
import android.graphics.PointF;
import android.graphics.RectF;

public class Glimpse implements Renderer {
	/**
	 * Static, so one pair of margins is shared by every Glimpse, and setGlimpseMargin changes it
	 * for all of them; paint and required both shrink the page by these values to get the
	 * thumbnail frame.
	 */
	static float
		FIT_WIDTH_MARGIN = 20,
		FIT_HEIGHT_MARGIN = 70;

	public static void
	setGlimpseMargin(final float W, final float H) {
		FIT_WIDTH_MARGIN = W;
		FIT_HEIGHT_MARGIN = H;
	}

	/**
	 * Horizontal scroll translate when connect ran; paint measures the scroll offset from this
	 * value.
	 */
	private float
		beginTx;

	/**
	 * prevRight and nextLeft are the neighbour edges fixed at connect; prevX and nextX are those
	 * edges after the latest scroll offset, and required reads them.
	 */
	private float
		prevX,
		nextX,
		prevRight,
		nextLeft;

	private Layer
		owner;

	static class Required {
		boolean
			next;
		RectF
			rect;
		float
			translate;
	}

	/**
	 * Receives the stage size and, once it is ready, the bitmap from the mediator; until the
	 * bitmap arrives it paints a white rectangle with the stage's proportions, so the layout does
	 * not jump when the image appears.
	 */
	private abstract static class Thumb implements ThumbnailRequest {
		private float
			width,
			height;
		private Bitmap
			thumbnail;
		@Override
		public void
		putSize(final float W, final float H) {
			width = W;
			height = H;
		}
		@Override
		public void
		putThumbnail(final Bitmap BITMAP) {
			thumbnail = BITMAP;
		}
		void
		paint(final Canvas CANVAS, final RectF RECT) {
			final Matrix
				matrix = Geometry.matrixPool.withdraw();
			// No bitmap yet: scale the stage-sized rectangle into RECT with its aspect kept and
			// centred, then fill it white.
			if (thumbnail == null) {
				final RectF
					rect = new RectF(0, 0, width, height);
				matrix.setRectToRect(rect, RECT, Matrix.ScaleToFit.CENTER);
				CANVAS.save();
				CANVAS.concat(matrix);
				CANVAS.drawRect(rect, Glimpse.white);
				CANVAS.restore();
			} else {
				final int
					w = thumbnail.getWidth(),
					h = thumbnail.getHeight();
				matrix.setRectToRect(new RectF(0, 0, w, h), RECT, Matrix.ScaleToFit.CENTER);
				CANVAS.drawBitmap(thumbnail, matrix, Glimpse.white);
			}
			Geometry.matrixPool.deposit(matrix);
		}
		RectF
		getPaperRect() {
			if (thumbnail == null) {
				return new RectF(0, 0, width, height);
			}
			final int
				w = thumbnail.getWidth(),
				h = thumbnail.getHeight();
			return new RectF(0, 0, w, h);
		}
	}

	private Thumb
		prevThumb,
		nextThumb;

	private static final android.graphics.Paint
		white = new android.graphics.Paint(android.graphics.Paint.ANTI_ALIAS_FLAG | android.graphics.Paint.FILTER_BITMAP_FLAG);
	{
		white.setColor(0xFFFFFFFF);
		white.setStyle(android.graphics.Paint.Style.FILL);
	}

	/**
	 * A neighbour the mediator refuses stays null, and paint and required skip it; for example,
	 * with no previous page only the next thumbnail is drawn.
	 */
	Glimpse(final TurnOverMediator TO) {
		final Thumb
			prev = new Thumb() {
				@Override
				public int
				relativeIndex() {
					return -1;
				}
			};
		if (TO.requestThumbnail(prev)) {
			prevThumb = prev;
		}
		final Thumb
			next = new Thumb() {
				@Override
				public int
				relativeIndex() {
					return 1;
				}
			};
		if (TO.requestThumbnail(next)) {
			nextThumb = next;
		}
	}

	private Viewport
	getViewport() {
		return (owner != null)? owner.getViewport() : null;
	}

	private void
	connect() {
		final Viewport
			viewport = getViewport();
		final RectF
			bounds = owner.getBounds();
		final PointF
			translate = viewport.getScrollTranslate();
		beginTx = translate.x;
		final Stage
			stage = viewport.getStage();
		final float
			w = stage.getWidth(),
			h = stage.getHeight();
		final RectF
			rect = new RectF(0, 0, w, h);
		rect.offset(translate.x, translate.y);
		final RectF
			scroll = Geometry.inflate(rect, viewport.getScrollableMargin());
		// The next page starts at whichever edge lies further right; with bounds.right 800 and
		// scroll.right 1100, nextLeft is 1100.
		if (bounds.right < scroll.right) {
			nextLeft = scroll.right;
		} else {
			nextLeft = bounds.right;
		}
		// In the same way, the previous page ends at whichever edge lies further left.
		if (scroll.left < bounds.left) {
			prevRight = scroll.left;
		} else {
			prevRight = bounds.left;
		}
		// Until the first paint, the current positions equal the edges recorded at connect.
		nextX = nextLeft;
		prevX = prevRight;
		if (prevThumb != null) {
			prevThumb.putSize(w, h);
		}
		if (nextThumb != null) {
			nextThumb.putSize(w, h);
		}
	}

	private void
	disconnect() {
	}

	@Override
	public void
	setOwner(final Layer LAYER) {
		if (owner != null) {
			disconnect();
		}
		owner = LAYER;
		if (owner != null) {
			connect();
		}
	}
	private void
	paint(final Canvas CANVAS) {
		final PointF
			currentTx = getViewport().getScrollTranslate();
		final float
			offset = currentTx.x - beginTx;
		// A scroll of 30 since connect (beginTx 0, translate.x 30) moves a nextLeft of 1100 to
		// 1130, and prevRight moves by the same amount.
		nextX = nextLeft + offset;
		prevX = prevRight + offset;
		final Point
			size = owner.getSize();
		final int
			w = size.x,
			h = size.y;
		final RectF
			margin = new RectF(FIT_WIDTH_MARGIN, FIT_HEIGHT_MARGIN, FIT_WIDTH_MARGIN, FIT_HEIGHT_MARGIN),
			page = new RectF(0, 0, w, h),
			fit = Geometry.deflate(page, margin);
		// The previous thumbnail fills the strip of width w that ends at prevX; the canvas is
		// translated so the fit rectangle, given in page coordinates, lands in that strip.
		if (prevThumb != null) {
			final RectF
				prev = new RectF(prevX - w, 0, prevX, h);
			CANVAS.save();
			CANVAS.translate(prev.left, 0);
			prevThumb.paint(CANVAS, fit);
			CANVAS.restore();
		}
		if (nextThumb != null) {
			final RectF
				next = new RectF(nextX, 0, nextX + w, h);
			CANVAS.save();
			CANVAS.translate(next.left, 0);
			nextThumb.paint(CANVAS, fit);
			CANVAS.restore();
		}
	}
	@Override
	public void
	paint(final CanvasContext CC) {
		paint(CC.getCanvas());
	}
	Required
	required() {
		final Point
			size = owner.getSize();
		boolean
			prevReq,
			nextReq;
		prevReq = nextReq = false;

		// size.x is an int, so this is integer division: width 1001 gives left 250 and right 750.
		final float
			left = size.x / 4;
		final float
			right = left * 3;

		// The next page is needed once its left edge passes three quarters of the width, and the
		// previous page once its right edge passes one quarter.
		if (nextX < right && nextThumb != null) {
			nextReq = true;
		}
		if (left < prevX && prevThumb != null) {
			prevReq = true;
		}
		if (!nextReq && !prevReq) {
			return null;
		}
		final Required
			req = new Required();
		req.next = nextReq;
		final Viewport
			viewport = getViewport();
		final Stage stage = viewport.getStage();
		final float
			width = stage.getWidth();
		final RectF
			scroll = viewport.getScrollableMargin();
		// When both are needed, the next page wins for both the translate and the paper rectangle.
		if (nextReq) {
			req.translate = -(width + scroll.right);
		} else {
			req.translate = size.x + scroll.left;
		}
		final RectF
			paper = (nextReq)? nextThumb.getPaperRect() : prevThumb.getPaperRect();
		final RectF
			margin = new RectF(FIT_WIDTH_MARGIN, FIT_HEIGHT_MARGIN,
							   FIT_WIDTH_MARGIN, FIT_HEIGHT_MARGIN);
		final RectF
			rect = new RectF(0, 0, size.x, size.y);
		final RectF fit = Geometry.deflate(rect, margin);
		final Matrix
			matrix = Geometry.matrixPool.withdraw();
		// The paper is fitted into the margin-shrunk page with the same centring paint uses, so
		// the returned rect matches the thumbnail's on-screen frame.
		matrix.setRectToRect(paper, fit, Matrix.ScaleToFit.CENTER);
		req.rect = Geometry.transform(matrix, paper);
		Geometry.matrixPool.deposit(matrix);
		return req;
	}
}
