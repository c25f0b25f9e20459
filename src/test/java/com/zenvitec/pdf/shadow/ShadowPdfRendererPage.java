/*
 * Backs each PdfRenderer.Page with a PDFPage from the owning ShadowPdfRenderer's document. The
 * constructor runs from the renderer's openPage and claims the renderer's single page slot, and
 * close frees that slot. render prepares a Canvas on the bitmap and hands the drawing to
 * PdfPageDrawer.
 */
package com.zenvitec.pdf.shadow;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Matrix;
import android.graphics.Rect;
import android.graphics.pdf.PdfRenderer;

import com.zenvitec.pdf.PDFPage;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadow.api.Shadow;

/**
 * A page of {@link ShadowPdfRenderer}: its size in points and its drawing into a bitmap, through
 * a transform from page space (top-left origin, y down) to bitmap pixels.
 */
@Implements(PdfRenderer.Page.class)
public class ShadowPdfRendererPage {
	private ShadowPdfRenderer owner;
	private PDFPage page;
	private int index;
	private boolean closed;

	@Implementation
	protected void __constructor__(PdfRenderer renderer, int index) {
		// owner is the renderer's shadow, which holds the loaded document and the open-page slot.
		this.owner = Shadow.extract(renderer);
		this.index = index;
		this.page = owner.document.getPage(index);
		owner.openPage = this;
	}

	private void throwIfClosed() {
		if (closed) throw new IllegalStateException("Already closed");
	}

	@Implementation
	protected int getIndex() {
		return index;
	}

	@Implementation
	protected int getWidth() {
		// Page size in points, rounded to the nearest int, so 595.3 gives 595.
		return Math.round(page.getWidth());
	}

	@Implementation
	protected int getHeight() {
		return Math.round(page.getHeight());
	}

	@Implementation
	protected void render(Bitmap destination, Rect destClip, Matrix transform, int renderMode) {
		throwIfClosed();
		if (renderMode != PdfRenderer.Page.RENDER_MODE_FOR_DISPLAY && renderMode != PdfRenderer.Page.RENDER_MODE_FOR_PRINT) {
			throw new IllegalArgumentException("Unsupported render mode");
		}
		if (destination.getConfig() != Bitmap.Config.ARGB_8888) {
			throw new IllegalArgumentException("Unsupported pixel format");
		}
		Canvas canvas = new Canvas(destination);
		// A null destClip means the whole bitmap.
		Rect clip = destClip != null ? destClip : new Rect(0, 0, destination.getWidth(), destination.getHeight());
		canvas.clipRect(clip);
		if (transform != null) {
			// A given transform is applied after the clip and maps page points to pixels
			// unchanged.
			canvas.concat(transform);
		} else {
			// no transform: the page fills the clip
			canvas.translate(clip.left, clip.top);
			// For example, a 612×792 page drawn into a 306×396 clip scales by 0.5 on both axes;
			// unequal ratios stretch the page.
			canvas.scale(clip.width() / page.getWidth(), clip.height() / page.getHeight());
		}
		new PdfPageDrawer(page).draw(canvas);
	}

	@Implementation
	protected void close() {
		throwIfClosed();
		closed = true;
		// Frees the renderer so it can open another page or be closed.
		owner.openPage = null;
	}
}
