/*
 * Adds two pages to a new note, turns back, to the head and forward again, then deletes one page
 * chosen through the "pages" data of a CmContext.
 */
package com.zenvitec.nt;

import static com.zenvitec.nt.EditorTestSupport.*;
import static org.junit.Assert.assertEquals;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/** Pages are added, turned and deleted from the editor's commands. */
@RunWith(RobolectricTestRunner.class)
public class EditorPagesTest {

	@After
	public void tearDown() {
		closeAll();
	}

	@Test
	public void addTurnAndDeletePages() {
		open(editorIntent("newNote", null, null));
		perform(NtCommand.CMD_NEW_PAGE, null);
		perform(NtCommand.CMD_NEW_PAGE, null);
		assertEquals(3, sheet().getNumberOfPages());
		// Each new page becomes current, so after two additions the third page, index 2, is shown.
		assertEquals(2, sheet().getCurrentPageIndex());

		perform(NtCommand.CMD_PAGE_BACKW, null);
		assertEquals(1, sheet().getCurrentPageIndex());
		perform(NtCommand.CMD_PAGE_JUMP_HEAD, null);
		assertEquals(0, sheet().getCurrentPageIndex());
		perform(NtCommand.CMD_PAGE_FORW, null);
		assertEquals(1, sheet().getCurrentPageIndex());

		// the page list sends the selected pages
		com.zenvitec.cm.CmContext selected = new com.zenvitec.cm.CmContext();
		// The list holds a single page, so the count drops from 3 to 2.
		selected.setExtData("pages", new java.util.ArrayList<>(java.util.Arrays.asList(1)));
		perform(NtCommand.CMD_PAGE_DELETE, selected);
		assertEquals(2, sheet().getNumberOfPages());
	}
}
