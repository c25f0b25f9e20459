/*
 * Exercises export and import of .atdoc notes through the app's activities. A PDF is first
 * imported as a note through ImportActivityTest's helpers. The bulk activity then exports that
 * note to a folder, the exported file is opened with the app, and two copies in another folder are
 * imported at once. The PDF shadows are needed because importing draws the PDF's pages. With the
 * paused looper, nothing posted to the main thread runs until a helper idles it.
 */
package com.zenvitec.ui;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertTrue;

import android.content.Intent;
import android.view.View;
import android.widget.TextView;

import com.zenvitec.dvm.DvmUtil;
import com.zenvitec.noteanytime.R;
import com.zenvitec.pdf.PdfWriteParseTest;
import com.zenvitec.pdf.shadow.ShadowPdfDocument;
import com.zenvitec.pdf.shadow.ShadowPdfRenderer;
import com.zenvitec.pdf.shadow.ShadowPdfRendererPage;
import com.zenvitec.ui.cabinet.CabinetTreeItem;
import com.zenvitec.ui.cabinet.CabinetUtils;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.annotation.LooperMode;

import java.io.File;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;

/**
 * Notes go out as .atdoc files and come back in: the cabinet's bulk export (BulkImportActivity)
 * writes a note to a folder, one .atdoc opened with the app (ImportActivity) becomes a new note, and
 * the bulk import takes every .atdoc of a folder.
 */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = {ShadowPdfDocument.class, ShadowPdfRenderer.class, ShadowPdfRendererPage.class})
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@LooperMode(LooperMode.Mode.PAUSED)
public class AtdocImportExportTest {
	@Rule public TemporaryFolder tmp = new TemporaryFolder();

	// The note ids in the cabinet's top folder, counted before and after the bulk import.
	private static List<String> notesInTopFolder() throws Exception {
		return CabinetUtils.getDocumentIDs(CabinetTreeItem.createFromAbsPath("/", null), null);
	}

	private static String runBulk(Intent intent) throws Exception {
		// setup() takes the activity through its start; its work then runs while idleUntil idles
		// the main looper.
		final BulkImportActivity activity = Robolectric.buildActivity(BulkImportActivity.class, intent).setup().get();
		final TextView reports = activity.findViewById(R.id.report_view);
		final View back = activity.findViewById(R.id.button_return);
		// The return button becoming visible is taken as the end of the run; the report view's
		// text is returned after that.
		ImportActivityTest.idleUntil(() -> back.getVisibility() == View.VISIBLE);
		return reports.getText().toString();
	}

	@Test
	public void notesGoOutAsAtdocAndComeBack() throws Exception {
		ImportActivityTest.cabinetShown();
		File pdf = PdfWriteParseTest.writePdf(tmp.newFile("Lesson.pdf"), 2, "Lesson", null);
		String docId = ImportActivityTest.openWithTheApp(pdf, "application/pdf").getStringExtra("docid");

		File out = tmp.newFolder("exported");
		ArrayList<String> ids = new ArrayList<String>();
		ids.add(docId);
		runBulk(new Intent(Intent.ACTION_VIEW)
				.putExtra(BulkImportActivity.KEY_IS_EXPORT, true)
				.putStringArrayListExtra(BulkImportActivity.KEY_DOC_IDS, ids)
				.putExtra(BulkImportActivity.KEY_DESTINATION_ID, out.getPath()));
		// The export names the file after the note's title, here Lesson.
		File atdoc = new File(out, "Lesson.atdoc");
		assertTrue("no .atdoc written: " + java.util.Arrays.toString(out.list()), atdoc.isFile());

		// one .atdoc opened with the app
		String copyId = ImportActivityTest.openWithTheApp(atdoc, "application/vnd.zenvitec.atdoc").getStringExtra("docid");
		// Opening the .atdoc makes a new note with its own id, and that note keeps the title and
		// both pages.
		assertNotEquals(docId, copyId);
		assertEquals("Lesson", DvmUtil.getDocTitle(null, copyId));
		assertEquals(2, ImportActivityTest.pageCount(copyId));

		// a folder of .atdoc files at once
		File folder = tmp.newFolder("toImport");
		Files.copy(atdoc.toPath(), new File(folder, "One.atdoc").toPath());
		Files.copy(atdoc.toPath(), new File(folder, "Two.atdoc").toPath());
		int before = notesInTopFolder().size();
		String report = runBulk(new Intent(Intent.ACTION_VIEW)
				.putExtra(BulkImportActivity.KEY_IS_EXPORT, false)
				.putExtra(BulkImportActivity.KEY_SOURCE_ID, folder.getPath())
				.putExtra(BulkImportActivity.KEY_DESTINATION_ID, "/"));
		// Two files must give two more notes in the top folder; the report text serves as the
		// assertion's message.
		assertEquals(report, before + 2, notesInTopFolder().size());
	}
}
