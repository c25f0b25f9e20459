/*
 * A Robolectric test runs the print command on a new note and checks what reached the shadowed
 * print manager: one spooled file that is a PDF, under the note's title as its name.
 * ShadowSpoolingPrintManager keeps its spooled files and names in static lists, which tearDown
 * empties after each test.
 */
package com.zenvitec.nt;

import static com.zenvitec.nt.EditorTestSupport.*;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import com.zenvitec.ex.SendDialog;
import com.zenvitec.pdf.shadow.ShadowPdfDocument;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

import java.nio.file.Files;

/** The print command makes the note's PDF through NtPrintPDF and hands it to the host's print service. */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = {ShadowSpoolingPrintManager.class, ShadowPdfDocument.class})
public class EditorPrintTest {

	@After
	public void tearDown() {
		closeAll();
		// The shadow's lists are static, so they would carry one test's print jobs into the next.
		ShadowSpoolingPrintManager.SPOOLED.clear();
		ShadowSpoolingPrintManager.NAMES.clear();
	}

	@Test
	public void printCommandSpoolsThePdf() throws Exception {
		open(editorIntent("newNote", null, null));
		perform(NtCommand.CMD_SEND_TARGET_SERVICE_PRINTER, null);
		waitFor(() -> window().getEditorDelegate().getActivity().getSupportFragmentManager().findFragmentByTag("SendDialog") != null);
		SendDialog dlg = (SendDialog) window().getEditorDelegate().getActivity().getSupportFragmentManager().findFragmentByTag("SendDialog");
		assertNotNull("no send dialog", dlg);
		// The task thread must be done before onDone, or the send may start while earlier work is
		// still running.
		waitForTaskThread();
		dlg.onDone(null);
		waitFor(() -> !ShadowSpoolingPrintManager.SPOOLED.isEmpty());
		assertEquals("nothing was printed", 1, ShadowSpoolingPrintManager.SPOOLED.size());
		byte[] pdf = Files.readAllBytes(ShadowSpoolingPrintManager.SPOOLED.get(0).toPath());
		assertTrue(pdf.length > 100);
		// ISO-8859-1 maps each byte to one char, so the first four bytes read as the PDF header.
		assertEquals("%PDF", new String(pdf, 0, 4, "ISO-8859-1"));
		// The print job is named after the document title.
		assertEquals(window().getDocument().getDocumentTitle(), ShadowSpoolingPrintManager.NAMES.get(0));
	}
}
