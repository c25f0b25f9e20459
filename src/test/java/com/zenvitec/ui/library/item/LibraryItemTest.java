/*
 * After SignedIn.startUp installs the shipped library, runs two library flows in one editor. The
 * parts library must place the system item on the page, and the paper library must make a new note
 * from the system template. Each dialog is found by the tag its command shows it under, and the
 * item is tapped by entity id through LibraryTaps. Success is judged by the page's element count
 * and by a changed document id. RegisterPartsTest reuses the dialog lookup.
 */
package com.zenvitec.ui.library.item;

import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import androidx.fragment.app.FragmentActivity;

import com.zenvitec.cs.StubCloud;
import com.zenvitec.noteanytime.EditorActivity;
import com.zenvitec.noteanytime.SignedIn;
import com.zenvitec.nt.NtCommand;
import com.zenvitec.un.UnEditor;

import org.junit.After;
import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/**
 * After the first start has installed the shipped library, the editor's parts library places the
 * system parts item on the page, and the paper library makes a new note from the system template item.
 */
@RunWith(RobolectricTestRunner.class)
public class LibraryItemTest {
	/**
	 * Entity ids that the dialogs' part views hold under "entityId".
	 */
	static final String ITEM = "com.zenvitec.classroom.item.system001.001";
	static final String SHEET = "com.zenvitec.noteanytime.sheet.system001.001";

	@Rule public StubCloud cloud = new StubCloud();

	@After
	public void closeNotes() {
		UnEditor.closeAll();
	}

	/** The library dialog that the command showed under tag (waits, bounded). */
	static LibraryViewDialog shown(FragmentActivity activity, String tag) {
		// The wait's result is ignored: on timeout the lookup returns null, and callers assert on
		// that.
		UnEditor.waitFor(() -> activity.getSupportFragmentManager().findFragmentByTag(tag) != null);
		return (LibraryViewDialog) activity.getSupportFragmentManager().findFragmentByTag(tag);
	}

	@Test
	public void partsItemGoesOnThePageAndTemplateItemMakesANote() throws Exception {
		assertNotNull(SignedIn.startUp(cloud));
		EditorActivity editor = UnEditor.open();
		// The starting count is kept so the check does not depend on the page being empty.
		int before = UnEditor.drawUnit().elementCount();

		UnEditor.perform(NtCommand.CMD_PUTIN_PARTS, null);
		LibraryViewDialog parts = shown(editor, "NtEditorWindowController#handlePutInParts");
		assertNotNull("the parts library did not open", parts);
		assertTrue("the parts library shows no system item", LibraryTaps.tap(parts, ITEM));
		assertTrue("the item was not placed on the page", UnEditor.waitFor(() -> UnEditor.drawUnit().elementCount() == before + 1));

		// The current id is saved first so the final wait can tell the new note from the one
		// already open.
		String first = UnEditor.window().getDocumentID();
		UnEditor.perform(NtCommand.CMD_NEW_DOCUMENT_SELECT_PAPER, null);
		LibraryViewDialog papers = shown(editor, "NtEditorWindowController#handleNewDocument");
		assertNotNull("the paper library did not open", papers);
		assertTrue("the paper library shows no template item", LibraryTaps.tap(papers, SHEET));
		// The note must also be prepared and have a non-null id, so a half-opened window does not
		// pass.
		assertTrue("no new note was made from the template", UnEditor.waitFor(() -> UnEditor.window().isNotePrepared()
				&& UnEditor.window().getDocumentID() != null && !UnEditor.window().getDocumentID().equals(first)));
	}
}
