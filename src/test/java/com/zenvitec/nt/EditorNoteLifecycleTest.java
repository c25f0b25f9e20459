/*
 * Checks that a note survives leaving the editor in two ways. In one, it is closed with
 * CMD_CLOSE_DOCUMENT and reopened as "editNote" by its drive and document ids. In the other, the
 * system drops it after its instance state is saved, and it comes back as "restore". The page
 * count, one for a new note and two after CMD_NEW_PAGE, shows that the contents came back.
 */
package com.zenvitec.nt;

import static com.zenvitec.nt.EditorTestSupport.*;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import com.zenvitec.noteanytime.EditorActivity;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;

/** A new note opens, what is written in it is saved by CMD_CLOSE_DOCUMENT and shows on reopening. */
@RunWith(RobolectricTestRunner.class)
public class EditorNoteLifecycleTest {

	@After
	public void tearDown() {
		closeAll();
	}

	@Test
	public void newNoteIsSavedOnCloseAndReopens() {
		ActivityController<EditorActivity> first = open(editorIntent("newNote", null, null));
		// The ids are read while the editor is open, because the reopening needs both.
		String docId = window().getDocumentID();
		String driveId = window().getDriveID();
		assertNotNull(docId);
		assertEquals(1, sheet().getNumberOfPages());
		perform(NtCommand.CMD_NEW_PAGE, null);
		assertEquals(2, sheet().getNumberOfPages());

		perform(NtCommand.CMD_CLOSE_DOCUMENT, null);
		waitFor(() -> first.get().isFinishing());
		assertTrue("the editor did not close", first.get().isFinishing());
		// The finishing editor is driven to destroyed and the looper idled, so the reopened editor
		// is the only one.
		first.pause().stop().destroy();
		idle();

		open(editorIntent("editNote", driveId, docId));
		assertEquals(docId, window().getDocumentID());
		assertEquals(2, sheet().getNumberOfPages());
	}

	@Test
	public void noteFromTemplateOpensAsNewCopy() {
		open(editorIntent("copyFromTemplate", null, SYSTEM_SHEET));
		assertNotNull(window().getDocumentID());
		// The copy must get an id of its own, never the template's.
		assertTrue(!SYSTEM_SHEET.equals(window().getDocumentID()));
		assertEquals(1, sheet().getNumberOfPages());
	}

	@Test
	public void editingIsRestoredAfterTheEditorWasLost() {
		ActivityController<EditorActivity> first = open(editorIntent("newNote", null, null));
		String docId = window().getDocumentID();
		perform(NtCommand.CMD_NEW_PAGE, null);
		// the system takes the editor away without the note being closed
		first.pause().stop();
		android.os.Bundle state = new android.os.Bundle();
		first.saveInstanceState(state);
		first.destroy();
		idle();
		// Destroyed without being closed, the editor must leave restore data behind, which the
		// "restore" opening then reads.
		assertTrue("no editing state kept", com.zenvitec.nt.doceditor.NtDocumentEditor.isExistRestoreData());

		open(editorIntent("restore", null, null));
		assertEquals(docId, window().getDocumentID());
		assertEquals(2, sheet().getNumberOfPages());
	}
}
