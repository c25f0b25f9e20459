/*
 * Draws one pen stroke, selects everything, and registers it with the register-my-item command.
 * The new item is found by comparing the local drive's list of item documents before and after.
 * The new id is then tapped in the parts library, and the test waits for a second element on the
 * page. The "before" list is taken after the stroke but before registering, so the difference is
 * exactly the registered item.
 */
package com.zenvitec.ui.library.item;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import com.zenvitec.cm.CmTaskManager;
import com.zenvitec.cs.StubCloud;
import com.zenvitec.dvm.DvmDriveManager;
import com.zenvitec.noteanytime.EditorActivity;
import com.zenvitec.noteanytime.SignedIn;
import com.zenvitec.nt.NtCommand;
import com.zenvitec.nt.NtNoteController;
import com.zenvitec.un.UnEditor;

import org.junit.After;
import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.ArrayList;
import java.util.List;

/**
 * A stroke selected on the page and registered with the operation menu's "Register item" becomes the
 * user's own parts item; the parts library lists it and places it on the page again.
 */
@RunWith(RobolectricTestRunner.class)
public class RegisterPartsTest {
	@Rule public StubCloud cloud = new StubCloud();

	@After
	public void closeNotes() {
		UnEditor.closeAll();
	}

	/** The user's parts items (library documents of LbShareItem's type) in the local drive. */
	static List<String> userItems() {
		// The result is copied into a new ArrayList so the caller can remove entries from it.
		return new ArrayList<String>(DvmDriveManager.getInstance().getDvmDocumentManager(null)
				.getDocumentIDsInFolder(null, "application/vnd.zenvitec.model.item.cr"));
	}

	@Test
	public void selectedStrokeIsRegisteredListedAndPlacedAgain() throws Exception {
		assertNotNull(SignedIn.startUp(cloud));
		EditorActivity editor = UnEditor.open();
		// Pen mode is set first, so the drag below is drawn as a stroke.
		UnEditor.perform(NtCommand.CMD_SET_NOTEMODE, UnEditor.ext("index", NtNoteController.NoteMode.PEN));
		UnEditor.stroke(UnEditor.page(editor), UnEditor.line(60, 80, 240, 160, 20));
		assertEquals(1, UnEditor.drawUnit().elementCount());
		List<String> before = userItems();

		UnEditor.perform(NtCommand.CMD_SELECT_ALL, null);
		UnEditor.perform(NtCommand.CMD_REGISTERMYITEM, null);
		// Waits until the task manager is idle and the list has grown; the result is ignored, so a
		// timeout shows up in the size assertion.
		UnEditor.waitFor(() -> !CmTaskManager.getInstance().isBusy() && userItems().size() > before.size());
		List<String> added = userItems();
		// For before = [a] and after = [a, b], added becomes [b].
		added.removeAll(before);
		assertEquals("the stroke was not registered as a library item", 1, added.size());

		UnEditor.perform(NtCommand.CMD_PUTIN_PARTS, null);
		LibraryViewDialog parts = LibraryItemTest.shown(editor, "NtEditorWindowController#handlePutInParts");
		assertNotNull("the parts library did not open", parts);
		assertTrue("the parts library does not list the registered item", LibraryTaps.tap(parts, added.get(0)));
		// Two elements means the drawn stroke plus the placed item.
		assertTrue("the registered item was not placed on the page", UnEditor.waitFor(() -> UnEditor.drawUnit().elementCount() == 2));
	}
}
