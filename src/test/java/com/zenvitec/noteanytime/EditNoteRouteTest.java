/*
 * Opens a new note after startUp, draws one stroke and closes it so the note is kept, and records
 * its document id. It then starts StartupActivity with the EditNote command and that id. The
 * forwarded intent must carry the editNote command, and building EditorActivity from it must open
 * the same document. All editors are closed after each test.
 */
package com.zenvitec.noteanytime;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import android.content.Intent;

import com.zenvitec.cs.StubCloud;
import com.zenvitec.nt.NtCommand;
import com.zenvitec.un.UnEditor;

import org.junit.After;
import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

/**
 * A kept note (a new note made from the shipped system template and written on) opens again through
 * StartupActivity's EditNote route, as a home shortcut or widget item starts it, once the first start has
 * installed the library.
 */
@RunWith(RobolectricTestRunner.class)
public class EditNoteRouteTest {
	@Rule public StubCloud cloud = new StubCloud();

	@After
	public void closeNotes() {
		// Closing every editor after each test keeps open documents from leaking into the next
		// test.
		UnEditor.closeAll();
	}

	@Test
	public void editNoteRouteOpensAKeptNote() throws Exception {
		assertNotNull(SignedIn.startUp(cloud));
		EditorActivity first = UnEditor.open();
		// The document id is read while the note is open, because it is the key that the shortcut
		// intent carries later.
		String docId = UnEditor.window().getDocumentID();
		// a written note is kept when it closes
		UnEditor.stroke(UnEditor.page(first), UnEditor.line(100, 100, 300, 200, 10));
		UnEditor.perform(NtCommand.CMD_CLOSE_DOCUMENT, null);
		assertTrue("the note did not close", UnEditor.waitFor(first::isFinishing));

		// Builds the intent that a shortcut or widget sends: EXTRA_CMD set to CMD_EditNote, plus
		// the document id.
		Intent shortcut = new Intent(Intent.ACTION_MAIN).putExtra(StartupActivity.EXTRA_CMD, StartupActivity.CMD_EditNote)
				.putExtra(StartupActivity.EXTRA_DOC_ID, docId);
		StartupActivity startup = Robolectric.buildActivity(StartupActivity.class, shortcut).setup().get();
		Intent edit = SignedIn.nextStarted(startup);
		assertNotNull("the EditNote route opened nothing", edit);
		assertEquals("editNote", edit.getStringExtra("command"));
		Robolectric.buildActivity(EditorActivity.class, edit).setup();
		// The editor prepares the note after setup, so the test polls until a window exists, its
		// note is prepared and its id matches.
		assertTrue("the editor did not open the note", UnEditor.waitFor(() -> UnEditor.window() != null && UnEditor.window().isNotePrepared()
				&& docId.equals(UnEditor.window().getDocumentID())));
		UnEditor.perform(NtCommand.CMD_CLOSE_DOCUMENT, null);
	}
}
