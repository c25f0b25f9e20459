/*
 * Opens a new note, then runs the new-page, undo and redo commands in that order, checking the
 * sheet's page count after each step: it goes from one page to two, back to one, and then to two
 * again.
 */
package com.zenvitec.nt;

import static com.zenvitec.nt.EditorTestSupport.*;
import static org.junit.Assert.assertEquals;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/** An added page is undone and redone from the editor's commands. */
@RunWith(RobolectricTestRunner.class)
public class EditorUndoRedoTest {

	@After
	public void tearDown() {
		closeAll();
	}

	@Test
	public void undoAndRedoAddPage() {
		open(editorIntent("newNote", null, null));
		perform(NtCommand.CMD_NEW_PAGE, null);
		// Two pages here shows that the new note opened with exactly one, and the undo check below
		// relies on that.
		assertEquals(2, sheet().getNumberOfPages());
		perform(NtCommand.CMD_UNDO, null);
		assertEquals(1, sheet().getNumberOfPages());
		perform(NtCommand.CMD_REDO, null);
		assertEquals(2, sheet().getNumberOfPages());
	}
}
