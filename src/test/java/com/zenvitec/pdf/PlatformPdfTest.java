/*
 * Writes a two-page PDF through the platform PdfDocument API into a temporary file and checks it
 * two ways. The app's parser must report two pages, a width of 595 and one text line per page.
 * PdfRenderer must report the page size and paint the red square, the white margin and dark text
 * pixels into a half-size bitmap. Both tests call drawTwoPages on their own file, so nothing
 * carries over between them.
 */
package com.zenvitec.pdf;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.app.Application;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.Matrix;
import android.graphics.Paint;
import android.graphics.pdf.PdfDocument;
import android.graphics.pdf.PdfRenderer;
import android.os.ParcelFileDescriptor;

import com.zenvitec.pdf.shadow.ShadowPdfDocument;
import com.zenvitec.pdf.shadow.ShadowPdfRenderer;
import com.zenvitec.pdf.shadow.ShadowPdfRendererPage;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;

import java.io.File;
import java.io.FileOutputStream;
import java.io.RandomAccessFile;
import java.util.List;

/**
 * The host's stand-ins for the platform's PDF writer and renderer (test shadows): a two-page PDF
 * drawn through android.graphics.pdf.PdfDocument is read back by the app's parser and drawn again
 * by PdfRenderer.
 */
@RunWith(RobolectricTestRunner.class)
@Config(application = Application.class,
		shadows = {ShadowPdfDocument.class, ShadowPdfRenderer.class, ShadowPdfRendererPage.class})
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class PlatformPdfTest {
	// Gives each test a fresh directory that JUnit deletes afterwards, so the two files named
	// drawn.pdf never collide.
	@Rule public TemporaryFolder tmp = new TemporaryFolder();

	/** Two A4 pages, each with a red square at (100, 100) and the line "Hello page N". */
	public static File drawTwoPages(File file) throws Exception {
		PdfDocument pdf = new PdfDocument();
		Paint red = new Paint();
		red.setColor(Color.RED);
		Paint text = new Paint();
		text.setColor(Color.BLACK);
		text.setTextSize(24f);
		for (int i = 1; i <= 2; i++) {
			// PageInfo numbers pages from 1, while the parser and PdfRenderer below index them
			// from 0.
			PdfDocument.Page page = pdf.startPage(new PdfDocument.PageInfo.Builder(595, 842, i).create());
			page.getCanvas().drawRect(100, 100, 200, 200, red);
			// The baseline sits at y 300 in the canvas's y-down space, with 24-point glyphs.
			page.getCanvas().drawText("Hello page " + i, 72, 300, text);
			pdf.finishPage(page);
		}
		// writeTo runs after every finishPage, and the stream is closed before any reader opens
		// the file.
		try (FileOutputStream out = new FileOutputStream(file)) {
			pdf.writeTo(out);
		}
		// The page list holds finished pages, so a count of two means both loop passes reached
		// finishPage.
		assertEquals(2, pdf.getPages().size());
		pdf.close();
		return file;
	}

	@Test
	public void writtenPagesAreReadByTheParser() throws Exception {
		File file = drawTwoPages(tmp.newFile("drawn.pdf"));
		PDFDocument doc = PDFUtil.loadPdf(new RandomAccessFile(file, "r"), null);
		try {
			assertEquals(2, doc.getPageCount());
			// A width of 595 shows that the PageInfo width reached the parsed page.
			assertEquals(595f, doc.getPage(0).getWidth(), 0.01f);
			assertEquals(List.of("Hello page 1"), PdfWriteParseTest.pageText(doc, 0));
			assertEquals(List.of("Hello page 2"), PdfWriteParseTest.pageText(doc, 1));
		} finally {
			// The finally block closes the document even when an assertion fails.
			doc.close();
		}
	}

	@Test
	public void rendererDrawsThePages() throws Exception {
		File file = drawTwoPages(tmp.newFile("drawn.pdf"));
		ParcelFileDescriptor fd = ParcelFileDescriptor.open(file, ParcelFileDescriptor.MODE_READ_ONLY);
		PdfRenderer renderer = new PdfRenderer(fd);
		assertEquals(2, renderer.getPageCount());
		PdfRenderer.Page page = renderer.openPage(1);
		assertEquals(1, page.getIndex());
		assertEquals(595, page.getWidth());
		assertEquals(842, page.getHeight());

		// 298 by 421 is the 595 by 842 page halved and rounded up (297.5 and 421), to match the
		// 0.5 scale below.
		Bitmap bitmap = Bitmap.createBitmap(298, 421, Bitmap.Config.ARGB_8888);
		// Starting white gives the corner check at (20, 20) a known value where nothing is drawn.
		bitmap.eraseColor(Color.WHITE);
		Matrix half = new Matrix();
		half.setScale(0.5f, 0.5f);
		page.render(bitmap, null, half, PdfRenderer.Page.RENDER_MODE_FOR_DISPLAY);
		// The square spans 100 to 200 in page units, which is 50 to 100 after halving, so (75, 75)
		// is its middle and (20, 20) lies outside it.
		assertEquals(Color.RED, bitmap.getPixel(75, 75));
		assertEquals(Color.WHITE, bitmap.getPixel(20, 20));
		int dark = 0;
		// The baseline at y 300 halves to 150 and the text starts at x 72, which halves to 36, so
		// this box covers the glyph bodies just above the baseline. A red channel under 128 counts
		// a pixel as dark.
		for (int x = 36; x < 150; x++) for (int y = 135; y < 152; y++) if (Color.red(bitmap.getPixel(x, y)) < 128) dark++;
		assertTrue("text drawn", dark > 20);
		// The page is closed before the renderer, and the renderer before the descriptor it was
		// opened on.
		page.close();
		renderer.close();
		fd.close();
	}
}
