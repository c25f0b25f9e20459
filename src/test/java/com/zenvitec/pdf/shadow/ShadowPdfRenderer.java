/*
 * Replaces PdfRenderer under Robolectric by parsing the descriptor's bytes with PDFDocument. The
 * constructor copies the input to a temporary file, loads it, and keeps the document open until
 * close. openPage builds a real PdfRenderer.Page; its shadow, ShadowPdfRendererPage, stores itself
 * in openPage and clears it on its own close, which enforces the one-open-page rule here.
 */
package com.zenvitec.pdf.shadow;

import android.graphics.pdf.PdfRenderer;
import android.os.ParcelFileDescriptor;

import com.zenvitec.pdf.PDFDocument;
import com.zenvitec.pdf.PDFFile;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.annotation.RealObject;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.RandomAccessFile;
import java.lang.reflect.Constructor;

/**
 * Stand-in for the platform's PDF renderer (android.graphics.pdf.PdfRenderer), whose native side
 * does not exist under Robolectric: the document is read by the app's own parser
 * (com.zenvitec.pdf) and pages are drawn by {@link PdfPageDrawer}. As on a device, a locked
 * document throws SecurityException, a file that is no PDF IOException, and one page at a time
 * may be open.
 */
@Implements(PdfRenderer.class)
public class ShadowPdfRenderer {
	/**
	 * Package-visible so ShadowPdfRendererPage can fetch pages from it and set openPage.
	 */
	PDFDocument document;
	ShadowPdfRendererPage openPage;
	private File copy;
	private boolean closed;

	@Implementation
	protected void __constructor__(ParcelFileDescriptor input) throws IOException {
		if (input == null) throw new NullPointerException("input cannot be null");
		// PDFFile reads from a RandomAccessFile, so the descriptor's stream is copied to a
		// temporary file first. The copy is deleted on both failure paths and in close.
		copy = File.createTempFile("_renderer", ".pdf");
		try (InputStream in = new FileInputStream(input.getFileDescriptor()); OutputStream out = new FileOutputStream(copy)) {
			byte[] buf = new byte[8192];
			for (int n; (n = in.read(buf)) > 0; ) out.write(buf, 0, n);
		}
		PDFDocument doc = new PDFDocument(new PDFFile(new RandomAccessFile(copy, "r")));
		try {
			doc.load();
		} catch (Exception e) {
			// Any load failure closes the document and deletes the copy, then is reported as
			// IOException, the type a device throws for a file that is not a PDF.
			doc.close();
			copy.delete();
			throw new IOException("file not in PDF format or corrupted", e);
		}
		// The document loaded but is locked, so it is released the same way before
		// SecurityException is thrown.
		if (doc.isLocked()) {
			doc.close();
			copy.delete();
			throw new SecurityException("password required or incorrect password");
		}
		document = doc;
	}

	private void throwIfClosed() {
		if (closed) throw new IllegalStateException("Already closed");
	}

	@Implementation
	protected int getPageCount() {
		throwIfClosed();
		return document.getPageCount();
	}

	@Implementation
	protected boolean shouldScaleForPrinting() {
		throwIfClosed();
		// Returns false only when the catalog's ViewerPreferences give PrintScaling as None; any
		// other value gives true.
		return !"None".equals(document.getCatalog().get("ViewerPreferences").get("PrintScaling").name("AppDefault"));
	}

	@Implementation
	protected PdfRenderer.Page openPage(int index) {
		throwIfClosed();
		if (openPage != null) throw new IllegalStateException("Current page not closed");
		if (index < 0 || index >= document.getPageCount()) throw new IllegalArgumentException("Invalid page index");
		try {
			Constructor<PdfRenderer.Page> k = PdfRenderer.Page.class.getDeclaredConstructor(PdfRenderer.class, int.class);
			k.setAccessible(true);
			// realRenderer is passed so the page's shadow can extract this shadow from it.
			return k.newInstance(realRenderer, index);
		} catch (ReflectiveOperationException e) {
			throw new IllegalStateException(e);
		}
	}

	@Implementation
	protected void close() {
		throwIfClosed();
		// A page still open would keep using the document, so closing is refused until that page
		// is closed.
		if (openPage != null) throw new IllegalStateException("Current page not closed");
		closed = true;
		document.close();
		copy.delete();
	}

	/**
	 * Robolectric fills this with the PdfRenderer object this shadow belongs to.
	 */
	@RealObject
	private PdfRenderer realRenderer;
}
