/*
 * Shared helpers and tests for importing a PDF through ImportActivity under a paused main looper.
 * idleUntil pumps the looper until a condition holds. openWithTheApp starts ImportActivity with an
 * ACTION_VIEW intent, confirms the PDF option dialog, and scans started activities for the
 * EditorActivity intent carrying the new note's id. pageCount opens the stored note to count its
 * page models. Other test classes call these helpers, so their timeouts and the intent they return
 * affect those tests too.
 */
package com.zenvitec.ui;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.content.Intent;
import android.net.Uri;
import android.os.Looper;

import androidx.fragment.app.Fragment;

import com.zenvitec.df.model.IModel;
import com.zenvitec.dm.DmDocumentManagerCloseMode;
import com.zenvitec.dvm.DvmUtil;
import com.zenvitec.dvm.fw.IDvmDocumentEditor;
import com.zenvitec.noteanytime.EditorActivity;
import com.zenvitec.nt.NtPageController;
import com.zenvitec.pdf.PdfWriteParseTest;
import com.zenvitec.pdf.shadow.ShadowPdfDocument;
import com.zenvitec.pdf.shadow.ShadowPdfRenderer;
import com.zenvitec.pdf.shadow.ShadowPdfRendererPage;
import com.zenvitec.ui.dialog.PDFImportOption;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.annotation.LooperMode;

import java.io.File;

/**
 * A PDF opened with the app (ACTION_VIEW, as EntryActivity and the cabinet's import hand it on) goes
 * through ImportActivity and its option dialog into a new note, which the editor is asked to open.
 */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = {ShadowPdfDocument.class, ShadowPdfRenderer.class, ShadowPdfRendererPage.class})
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@LooperMode(LooperMode.Mode.PAUSED)
public class ImportActivityTest {
	@Rule public TemporaryFolder tmp = new TemporaryFolder();

	/** Runs the main looper until cond holds or 20 s pass (the import works on a background thread). */
	public static void idleUntil(java.util.function.BooleanSupplier cond) throws InterruptedException {
		// Checks every 20 ms for up to 20 s. A timeout does not fail here, so callers assert
		// afterwards.
		long end = System.currentTimeMillis() + 20000;
		while (!cond.getAsBoolean() && System.currentTimeMillis() < end) {
			shadowOf(Looper.getMainLooper()).idle();
			Thread.sleep(20);
		}
		// A final idle runs whatever was posted by the step that made cond true, or by the last
		// round after a timeout.
		shadowOf(Looper.getMainLooper()).idle();
	}

	static int count(IModel model, String type) {
		// Counts the model itself and every descendant whose type equals type, depth-first. For
		// example, a root with two page children gives 2 for the page type.
		int n = type.equals(model.getModelType()) ? 1 : 0;
		for (IModel child : model.getChildModels()) n += count(child, type);
		return n;
	}

	/** Opens file with the app (ACTION_VIEW of type mimeType) and returns the editor intent that ImportActivity ends with. */
	public static Intent openWithTheApp(File file, String mimeType) throws Exception {
		Intent intent = new Intent(Intent.ACTION_VIEW).setDataAndType(Uri.fromFile(file), mimeType);
		final ImportActivity activity = Robolectric.buildActivity(ImportActivity.class, intent).setup().get();
		// Only PDFs go through the option dialog; other types, such as .atdoc, go straight on to
		// the import.
		if ("application/pdf".equals(mimeType)) {
			final Fragment[] dialog = new Fragment[1];
			// The lambda keeps the fragment it found, so the dialog can be used after the wait.
			idleUntil(() -> (dialog[0] = activity.getSupportFragmentManager().findFragmentByTag("PdfImportOption")) != null);
			assertNotNull("the PDF import options were not shown", dialog[0]);
			// the header's done button, as the user taps it
			((PDFImportOption) dialog[0]).getDialog().findViewById(com.zenvitec.noteanytime.R.id.dlg_right_button)
					.findViewById(com.zenvitec.noteanytime.R.id.control_button_header).performClick();
		}
		final Intent[] next = new Intent[1];
		// the editor's intent (other screens started meanwhile are passed over)
		idleUntil(() -> {
			Intent started;
			while ((started = shadowOf(activity).getNextStartedActivity()) != null) {
				if (EditorActivity.class.getName().equals(started.getComponent().getClassName())) next[0] = started;
			}
			return next[0] != null;
		});
		assertNotNull("no editor was opened", next[0]);
		assertEquals(EditorActivity.class.getName(), next[0].getComponent().getClassName());
		// The editor must be asked to edit the imported note, whose id travels in docid.
		assertEquals("editImportedNote", next[0].getStringExtra("command"));
		assertNotNull(next[0].getStringExtra("docid"));
		return next[0];
	}

	/** The pages of a stored note. */
	public static int pageCount(String docId) {
		// Opens the stored note. Closing with Discard in finally leaves the note unchanged, even
		// when counting throws.
		IDvmDocumentEditor editor = DvmUtil.editDocument(null, docId, true);
		try {
			return count(editor.getModelManager().getRootModel(), NtPageController.MODELTYPE);
		} finally {
			DvmUtil.closeDocument(editor, DmDocumentManagerCloseMode.Discard);
		}
	}

	/** Reading files is allowed and the cabinet shows its top folder, where new notes go. */
	public static void cabinetShown() {
		shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.READ_EXTERNAL_STORAGE);
		// An empty folder path selects the top folder, where imported notes are placed.
		com.zenvitec.ui.cabinet.CabinetUtils.setCurrentFolder(new java.util.ArrayList<String>());
	}

	@Test
	public void pdfBecomesANoteWithAPagePerPdfPage() throws Exception {
		cabinetShown();
		File pdf = PdfWriteParseTest.writePdf(tmp.newFile("Lesson.pdf"), 2, "Lesson", null);
		String docId = openWithTheApp(pdf, "application/pdf").getStringExtra("docid");

		// the note in the cabinet: titled after the file, a page for each PDF page
		assertEquals("Lesson", DvmUtil.getDocTitle(null, docId));
		assertEquals(2, pageCount(docId));
	}

	/** A PDF in shared storage, picked in the cabinet's import dialog, goes to ImportActivity through the file provider. */
	@Test
	public void pdfPickedInSharedStorageGoesToTheImport() throws Exception {
		cabinetShown();
		com.zenvitec.noteanytime.SignedIn.signIn(null);
		// The PDF is written to external storage, and its folder is saved below as the initial
		// folder, so the file dialog opens showing it.
		File pdf = PdfWriteParseTest.writePdf(new File(android.os.Environment.getExternalStorageDirectory(), "Lesson.pdf"), 1, "Lesson", null);
		// the folder last used for PDFs
		com.zenvitec.nt.NtUserDefaults.getInstance().setValue("FileSelectionInitialDir.pdf", pdf.getParent());
		com.zenvitec.noteanytime.MainActivity main = Robolectric.buildActivity(com.zenvitec.noteanytime.MainActivity.class).setup().get();
		main.getCommandManager().execCommand(com.zenvitec.nt.NtCommand.CMD_IMPORT_PDF, null);
		// One idle lets the command's file dialog be shown before it is looked up by its tag.
		shadowOf(Looper.getMainLooper()).idle();
		android.widget.ListView files = ((androidx.fragment.app.DialogFragment) main.getSupportFragmentManager().findFragmentByTag("UiFileSelectDialog")).getDialog().findViewById(com.zenvitec.noteanytime.R.id.file_select_list);
		// Clicks the list's first entry, as a user picking the file would.
		files.performItemClick(files, 0, 0);
		Intent next;
		// Skips started activities until ImportActivity's. next is null if none was started, which
		// the assertion then reports.
		while ((next = shadowOf(main).getNextStartedActivity()) != null && !ImportActivity.class.getName().equals(next.getComponent().getClassName())) { }
		assertNotNull("no import was started", next);
		// The file reaches the import as a content URI, not as a file path.
		assertEquals("content", next.getData().getScheme());
	}
}
