/*
 * writePdf builds a complete PDF object by object through PdfWriter and PdfXref, and pageText
 * reads a page's Tj strings back through ContentParser. The tests load the written file with
 * PDFUtil.loadPdf, once plain and once encrypted, and check the header version, page count, page
 * size, title and text. The encrypted file must refuse to load without its password. Object
 * numbers are reserved in the xref before anything is written, so pages can refer to their parent
 * and font before those objects exist.
 */
package com.zenvitec.pdf;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import android.app.Application;

import com.zenvitec.nt.pdfsave.PdfEncrypt;
import com.zenvitec.nt.pdfsave.PdfSaveToolKt;
import com.zenvitec.nt.pdfsave.PdfWriter;
import com.zenvitec.nt.pdfsave.PdfXref;
import com.zenvitec.pdf.content.ContentParser;
import com.zenvitec.pdf.content.Instruction;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

import java.io.BufferedOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.OutputStream;
import java.io.RandomAccessFile;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.EnumSet;
import java.util.List;

/**
 * A two-page PDF with text, written by the app's own PDF writer (nt.pdfsave), read back by its PDF
 * parser (com.zenvitec.pdf): page count, page size, title and the text of each page, plain and
 * encrypted with a password.
 */
@RunWith(RobolectricTestRunner.class)
@Config(application = Application.class)
public class PdfWriteParseTest {
	@Rule public TemporaryFolder tmp = new TemporaryFolder();

	/** Writes pages of 595 x 842 points, each showing "Page N text"; encrypted when password is set. */
	public static File writePdf(File file, int pageCount, String title, String password) throws Exception {
		byte[] fileId = PdfSaveToolKt.newUUID();
		PdfEncrypt encrypt = password == null ? null
				: PdfEncrypt.Companion.create(fileId, EnumSet.noneOf(PdfEncrypt.Prohibit.class), password, null);
		try (OutputStream out = new BufferedOutputStream(new FileOutputStream(file))) {
			PdfXref xref = new PdfXref();
			PdfWriter w = new PdfWriter(out, xref, encrypt);
			// The numbers for info, catalog, page tree and font are reserved first so that each
			// page can name its parent and font; those objects are written after the pages.
			int info = xref.addObject(), root = xref.addObject(), pages = xref.addObject(), font = xref.addObject();
			w.write("%PDF-1.4\n");
			List<Integer> kids = new ArrayList<>();
			for (int i = 0; i < pageCount; i++) {
				// Each page takes two new numbers, one for the page and one for its content
				// stream, and the page number is kept for the page tree's Kids.
				int page = xref.addObject(), contents = xref.addObject();
				kids.add(page);
				w.beginObject(page);
				w.beginDictionary();
				w.write("/Type/Page/Parent " + PdfSaveToolKt.OBJREF(pages) + "/MediaBox[0 0 595 842]"
						+ "/Resources<</Font<</F1 " + PdfSaveToolKt.OBJREF(font) + ">>>>/Contents " + PdfSaveToolKt.OBJREF(contents));
				w.endDictionary();
				w.endObject();

				w.beginObject(contents);
				w.beginDictionary();
				w.writeStreamProps(true);
				w.endDictionary();
				try (OutputStream s = w.beginStream()) {
					// The stream selects F1 at size 24, moves to (72, 720) and shows one literal,
					// for example "Page 1 text" when i = 0. LITERAL gets a null key here, unlike
					// the title.
					s.write(("BT /F1 24 Tf 72 720 Td " + PdfSaveToolKt.LITERAL("Page " + (i + 1) + " text", null) + " Tj ET\n")
							.getBytes(StandardCharsets.US_ASCII));
				}
				w.endObject();
			}
			StringBuilder kidRefs = new StringBuilder();
			// References are joined with spaces and the trailing space is trimmed, so two pages
			// give two references with one space between them.
			for (int kid : kids) kidRefs.append(PdfSaveToolKt.OBJREF(kid)).append(' ');
			w.beginObject(pages);
			w.beginDictionary();
			w.write("/Type/Pages/Count " + pageCount + "/Kids[" + kidRefs.toString().trim() + "]");
			w.endDictionary();
			w.endObject();

			w.beginObject(font);
			w.beginDictionary();
			w.write("/Type/Font/Subtype/Type1/BaseFont/Helvetica");
			w.endDictionary();
			w.endObject();

			w.beginObject(root);
			w.beginDictionary();
			w.write("/Type/Catalog/Pages " + PdfSaveToolKt.OBJREF(pages));
			w.endDictionary();
			w.endObject();

			w.beginObject(info);
			w.beginDictionary();
			// The title literal is given the writer's key, so it is stored encrypted when a
			// password is set; the encrypted test checks that the raw file does not contain the
			// plain title.
			w.write("/Title" + PdfSaveToolKt.LITERAL(title, w.getKey()));
			w.endDictionary();
			w.endObject();

			// The encryption object is written only when a password is set, and 0 then means the
			// trailer gets no /Encrypt entry.
			int encryptId = encrypt != null ? encrypt.save(w) : 0;
			// The xref is saved after every object has been written, so all their offsets are
			// known when it is saved.
			xref.save(w);
			// Size is one more than the object count, which accounts for object 0. The same file
			// ID appears twice in /ID, and the encryption setup above was also built from it.
			w.write("trailer\n<</Size " + (xref.getCount() + 1) + "/Root " + PdfSaveToolKt.OBJREF(root)
					+ "/Info " + PdfSaveToolKt.OBJREF(info)
					+ "/ID[" + PdfSaveToolKt.HEX(fileId, null) + PdfSaveToolKt.HEX(fileId, null) + "]"
					+ (encryptId != 0 ? "/Encrypt " + PdfSaveToolKt.OBJREF(encryptId) : "") + ">>\n");
			w.write("startxref\n" + xref.getStartxref() + "\n%%EOF\n");
		}
		return file;
	}

	/** The strings that the page's Tj operators show, found by the content parser. */
	public static List<String> pageText(PDFDocument doc, int index) throws Exception {
		List<String> text = new ArrayList<>();
		PDFPage page = doc.getPage(index);
		ContentParser parser = new ContentParser(page.openContents(), doc);
		for (Instruction inst : parser.load()) {
			// Only Tj operators are collected, and the first argument of each is the shown string.
			if (inst.getOp().equals("Tj")) {
				text.add(PDFUtil.INSTANCE.getDisplayString(inst.getArgs().get(0).stringVal()));
			}
		}
		return text;
	}

	@Test
	public void plainPdfIsReadBack() throws Exception {
		File file = writePdf(tmp.newFile("plain.pdf"), 2, "Two pages", null);
		PDFDocument doc = PDFUtil.loadPdf(new RandomAccessFile(file, "r"), null);
		try {
			assertFalse(doc.isEncrypted());
			// 4 is the version number that comes from the "%PDF-1.4" header written by writePdf.
			assertEquals(4, doc.getVersion());
			assertEquals(2, doc.getPageCount());
			assertEquals("Two pages", doc.getTitle());
			// Index 1 is the second page; every page has the same MediaBox of 595 by 842.
			PDFPage page = doc.getPage(1);
			assertEquals(595f, page.getWidth(), 0.01f);
			assertEquals(842f, page.getHeight(), 0.01f);
			assertEquals(0, page.getAnnotationCount());
			assertEquals(List.of("Page 1 text"), pageText(doc, 0));
			assertEquals(List.of("Page 2 text"), pageText(doc, 1));
		} finally {
			doc.close();
		}
	}

	@Test
	public void encryptedPdfNeedsItsPassword() throws Exception {
		File file = writePdf(tmp.newFile("secret.pdf"), 2, "Secret pages", "open sesame");
		// ISO-8859-1 maps each byte to exactly one char, so the raw bytes can be searched as text.
		String raw = new String(java.nio.file.Files.readAllBytes(file.toPath()), StandardCharsets.ISO_8859_1);
		assertFalse("the title is stored encrypted", raw.contains("Secret pages"));
		assertTrue(raw.contains("/Filter/Standard"));

		try {
			PDFUtil.loadPdf(new RandomAccessFile(file, "r"), null);
			fail("opened without the password");
		} catch (Exception expected) {
			// The load must throw with exactly this message. fail() throws an AssertionError,
			// which this catch does not take, so a load that succeeds still fails the test.
			assertEquals("password needed", expected.getMessage());
		}

		PDFDocument doc = PDFUtil.loadPdf(new RandomAccessFile(file, "r"), "open sesame");
		try {
			assertTrue(doc.isEncrypted());
			assertFalse(doc.isLocked());
			assertEquals(2, doc.getPageCount());
			assertEquals("Secret pages", doc.getTitle());
			assertEquals(List.of("Page 1 text"), pageText(doc, 0));
			assertEquals(List.of("Page 2 text"), pageText(doc, 1));
		} finally {
			doc.close();
		}
	}
}
