/*
 * Replaces PdfDocument under Robolectric. startPage hands out a Page whose canvas is a
 * PdfRecordingCanvas, finishPage files that page's info and canvas in matching order, and writeTo
 * turns the filed canvases into a PDF 1.4 file through the inner Writer. Only one page may be open
 * at a time. Every canvas shares one image list, so image numbers run across the whole document.
 * close only marks the document closed; after it, startPage, finishPage and writeTo throw
 * IllegalStateException.
 */
package com.zenvitec.pdf.shadow;

import android.graphics.Canvas;
import android.graphics.Rect;
import android.graphics.pdf.PdfDocument;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.lang.reflect.Constructor;
import java.lang.reflect.Field;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.zip.DeflaterOutputStream;

/**
 * Stand-in for the platform's PDF writer (android.graphics.pdf.PdfDocument and so
 * PrintedPdfDocument), whose native side does not exist under Robolectric. Each page's canvas is a
 * {@link PdfRecordingCanvas}; writeTo writes a PDF 1.4 file of those pages.
 */
@Implements(PdfDocument.class)
public class ShadowPdfDocument {
	/**
	 * pages and canvases always grow together in finishPage, so entry i of one belongs to entry i
	 * of the other, and writeTo relies on that pairing.
	 */
	private final List<PdfDocument.PageInfo> pages = new ArrayList<>();
	private final List<PdfRecordingCanvas> canvases = new ArrayList<>();
	/**
	 * The same list is handed to every page's canvas. Its order decides the image object numbers
	 * and the /Im names written into each page's resources.
	 */
	private final List<PdfRecordingCanvas.Image> images = new ArrayList<>();
	private PdfDocument.Page current;
	private PdfRecordingCanvas currentCanvas;
	private boolean closed;

	@Implementation
	protected void __constructor__() {
	}

	@Implementation
	protected PdfDocument.Page startPage(PdfDocument.PageInfo info) {
		if (closed) throw new IllegalStateException("document is closed!");
		if (current != null) throw new IllegalStateException("Previous page not finished!");
		PdfRecordingCanvas canvas = new PdfRecordingCanvas(info.getPageWidth(), info.getPageHeight(), images);
		// With a content rect, the canvas origin moves to its top-left corner and drawing is
		// clipped to its size. For example, a 612×792 page with content rect (36,36,576,756) draws
		// from (0,0) into a 540×720 area placed 36 points in from the edges.
		Rect contentRect = info.getContentRect();
		if (contentRect != null) {
			canvas.translate(contentRect.left, contentRect.top);
			canvas.clipRect(0, 0, contentRect.width(), contentRect.height());
		}
		try {
			// Page has no public constructor, so it is built by reflection around the recording
			// canvas; any reflection failure becomes IllegalStateException.
			Constructor<PdfDocument.Page> k = PdfDocument.Page.class.getDeclaredConstructor(Canvas.class, PdfDocument.PageInfo.class);
			k.setAccessible(true);
			current = k.newInstance(canvas, info);
		} catch (ReflectiveOperationException e) {
			throw new IllegalStateException(e);
		}
		currentCanvas = canvas;
		return current;
	}

	@Implementation
	protected void finishPage(PdfDocument.Page page) {
		if (closed) throw new IllegalStateException("document is closed!");
		// Only the page returned by the last startPage is accepted. Finishing the same page twice
		// fails, because current is cleared below.
		if (page == null || page != current) throw new IllegalStateException("invalid page");
		pages.add(page.getInfo());
		canvases.add(currentCanvas);
		try {
			// Clearing the Page's mCanvas field detaches the recording canvas from the finished
			// page object; the canvas itself stays in canvases for writeTo.
			Field canvas = PdfDocument.Page.class.getDeclaredField("mCanvas");
			canvas.setAccessible(true);
			canvas.set(page, null);
		} catch (ReflectiveOperationException e) {
			throw new IllegalStateException(e);
		}
		current = null;
		currentCanvas = null;
	}

	@Implementation
	protected List<PdfDocument.PageInfo> getPages() {
		return Collections.unmodifiableList(pages);
	}

	@Implementation
	protected void close() {
		closed = true;
		current = null;
	}

	@Implementation
	protected void writeTo(OutputStream out) throws IOException {
		if (closed) throw new IllegalStateException("document is closed!");
		// An open page is in neither pages nor canvases, so writing is refused until that page is
		// finished.
		if (current != null) throw new IllegalStateException("Current page not finished!");
		new Writer(out).write();
	}

	/** Catalog 1, page tree 2, font 3, then each page and its contents, then the images. */
	private final class Writer {
		private final OutputStream out;
		/**
		 * Entry id-1 is the byte position where object id starts; these positions fill the xref
		 * table.
		 */
		private final List<Long> offsets = new ArrayList<>();
		/**
		 * Bytes written so far. text encodes as ISO-8859-1, one byte per char, so pos stays the
		 * exact byte offset that the xref entries and startxref need.
		 */
		private long pos;

		Writer(OutputStream out) {
			this.out = out;
		}

		private void raw(byte[] b) throws IOException {
			out.write(b);
			pos += b.length;
		}

		private void text(String s) throws IOException {
			raw(s.getBytes(StandardCharsets.ISO_8859_1));
		}

		/**
		 * Pads offsets with zeros up to id, then records where object id begins. Objects are
		 * written in ascending id order, so no padded zero is left when the xref is written.
		 */
		private void begin(int id) throws IOException {
			while (offsets.size() < id) offsets.add(0L);
			offsets.set(id - 1, pos);
			text(id + " 0 obj\n");
		}

		/**
		 * /Length is the byte count of data as given, meaning after any compression, which is the
		 * encoded length a filtered stream declares.
		 */
		private void stream(int id, String dict, byte[] data) throws IOException {
			begin(id);
			text("<<" + dict + "/Length " + data.length + ">>\nstream\n");
			raw(data);
			text("\nendstream\nendobj\n");
		}

		void write() throws IOException {
			int n = pages.size();
			// Worked numbering for n = 2: pages are objects 4 and 6, their contents 5 and 7, and
			// images start at 8, so /Im0 is 8 0 R.
			int imageBase = 4 + 2 * n;
			text("%PDF-1.4\n%\u00e2\u00e3\u00cf\u00d3\n");
			begin(1);
			text("<</Type/Catalog/Pages 2 0 R>>\nendobj\n");
			StringBuilder kids = new StringBuilder();
			// Builds "4 0 R 6 0 R …" with a space between entries and none before the first.
			for (int i = 0; i < n; i++) kids.append(i == 0 ? "" : " ").append(4 + 2 * i).append(" 0 R");
			begin(2);
			text("<</Type/Pages/Count " + n + "/Kids[" + kids + "]>>\nendobj\n");
			begin(3);
			text("<</Type/Font/Subtype/Type1/BaseFont/Helvetica/Encoding/WinAnsiEncoding>>\nendobj\n");
			StringBuilder xobjects = new StringBuilder();
			// Every page's resources list all images, whether or not that page's content draws
			// each one.
			for (int i = 0; i < images.size(); i++) xobjects.append("/Im").append(i).append(' ').append(imageBase + i).append(" 0 R");
			for (int i = 0; i < n; i++) {
				PdfDocument.PageInfo info = pages.get(i);
				begin(4 + 2 * i);
				text("<</Type/Page/Parent 2 0 R/MediaBox[0 0 " + info.getPageWidth() + " " + info.getPageHeight() + "]"
						+ "/Resources<</Font<</F1 3 0 R>>/XObject<<" + xobjects + ">>>>/Contents " + (5 + 2 * i) + " 0 R>>\nendobj\n");
				ByteArrayOutputStream content = new ByteArrayOutputStream();
				// Each content stream is zlib-compressed, matching /FlateDecode. Closing the
				// DeflaterOutputStream at the end of the try block finishes the compressed data
				// before toByteArray reads it.
				try (DeflaterOutputStream z = new DeflaterOutputStream(content)) {
					z.write(canvases.get(i).content().getBytes(StandardCharsets.ISO_8859_1));
				}
				stream(5 + 2 * i, "/Filter/FlateDecode", content.toByteArray());
			}
			for (int i = 0; i < images.size(); i++) {
				PdfRecordingCanvas.Image im = images.get(i);
				// im.data is written unchanged under /FlateDecode, so it must already hold
				// deflated 8-bit RGB samples for width × height pixels.
				stream(imageBase + i, "/Type/XObject/Subtype/Image/Width " + im.width + "/Height " + im.height
						+ "/ColorSpace/DeviceRGB/BitsPerComponent 8/Filter/FlateDecode", im.data);
			}
			// startxref below must point at this byte, where the xref keyword begins.
			long xref = pos;
			// Entry 0 is the fixed free entry, so both the count and /Size are offsets.size() + 1.
			// Each "%010d 00000 n \n" entry is exactly 20 bytes, as the table format requires.
			text("xref\n0 " + (offsets.size() + 1) + "\n0000000000 65535 f \n");
			for (long off : offsets) text(String.format("%010d 00000 n \n", off));
			text("trailer\n<</Size " + (offsets.size() + 1) + "/Root 1 0 R>>\nstartxref\n" + xref + "\n%%EOF\n");
			out.flush();
		}
	}
}
