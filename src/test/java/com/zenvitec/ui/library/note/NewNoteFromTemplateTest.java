/*
 * Follows the cabinet path to a new note. SignedIn.startUp must lead to MainActivity, whose
 * new-document command shows the template picker. Tapping the system template must start
 * EditorActivity with a copyFromTemplate command that names the template as docid. The test builds
 * that editor from the same intent and waits for a prepared note whose id differs from the
 * template's, which shows that a copy was made instead of the template being opened.
 */
package com.zenvitec.ui.library.note;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import android.content.Intent;

import com.zenvitec.cs.StubCloud;
import com.zenvitec.noteanytime.EditorActivity;
import com.zenvitec.noteanytime.MainActivity;
import com.zenvitec.noteanytime.SignedIn;
import com.zenvitec.nt.NtCommand;
import com.zenvitec.nt.NtEditorWindowController;
import com.zenvitec.ui.library.item.LibraryTaps;
import com.zenvitec.un.UnEditor;

import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowLooper;

/**
 * The cabinet's new-note command opens the template picker, whose system template (installed
 * from the app's library assets at the first start) makes a new note that opens in the editor.
 */
@RunWith(RobolectricTestRunner.class)
public class NewNoteFromTemplateTest {
	/**
	 * The template's entity id, which is also the docid the started intent must carry.
	 */
	static final String SHEET = "com.zenvitec.noteanytime.sheet.system001.001";

	@Rule public StubCloud cloud = new StubCloud();

	@Test
	public void newNoteCommandPicksATemplateAndOpensTheEditor() throws Exception {
		Intent cabinet = SignedIn.startUp(cloud);
		assertEquals(MainActivity.class.getName(), cabinet.getComponent().getClassName());
		// The cabinet is built from the very intent startUp returned, so it sees that intent's
		// extras.
		MainActivity main = Robolectric.buildActivity(MainActivity.class, cabinet).setup().get();
		ShadowLooper.idleMainLooper();

		main.getCommandManager().execCommand(NtCommand.CMD_NEW_DOCUMENT, null);
		// The picker appears asynchronously under NoteListViewFragment's tag; the wait's result is
		// ignored, and the null check below reports a timeout.
		UnEditor.waitFor(() -> main.getSupportFragmentManager().findFragmentByTag("NoteListViewFragment#showLibraryViewDialog") != null);
		LibraryNoteViewDialog picker = (LibraryNoteViewDialog) main.getSupportFragmentManager().findFragmentByTag("NoteListViewFragment#showLibraryViewDialog");
		assertNotNull("the template picker did not open", picker);
		assertTrue("the picker shows no system template", LibraryTaps.tap(picker, SHEET));

		// Robolectric does not launch started activities, so the intent is read from main and the
		// editor is built by hand below.
		Intent open = SignedIn.nextStarted(main);
		assertNotNull("picking the template opened nothing", open);
		assertEquals(EditorActivity.class.getName(), open.getComponent().getClassName());
		assertEquals("copyFromTemplate", open.getStringExtra("command"));
		assertEquals(SHEET, open.getStringExtra("docid"));

		ActivityController<EditorActivity> editor = Robolectric.buildActivity(EditorActivity.class, open).setup();
		// All three conditions are needed: the controller exists, its note is prepared, and the
		// editor has a main sheet.
		assertTrue("the editor made no note", UnEditor.waitFor(() -> NtEditorWindowController.getInstance() != null
				&& NtEditorWindowController.getInstance().isNotePrepared() && editor.get().getMainSheet() != null));
		String docId = NtEditorWindowController.getInstance().getDocumentID();
		assertNotNull(docId);
		assertNotEquals(SHEET, docId);
		// The document is closed through the controller, and the test waits until the editor is
		// finishing, so no editor is left open afterwards.
		NtEditorWindowController.getInstance().performCommand(NtCommand.CMD_CLOSE_DOCUMENT, null);
		UnEditor.waitFor(() -> editor.get().isFinishing());
	}
}
