/*
 * Robolectric tests run the editor's page commands on a new note and check the page count and the
 * current index after each one. A second test exports the current page as paste data together with
 * extra values and reads the file back, checking that a map and a list under the paste extras
 * prefix come back equal.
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
		// The note starts with one page, and each new page becomes current: 3 pages with the last,
		// index 2, shown.
		assertEquals(3, sheet().getNumberOfPages());
		assertEquals(2, sheet().getCurrentPageIndex());

		perform(NtCommand.CMD_PAGE_BACKW, null);
		// Back from 2 gives 1, jump to head gives 0, forward gives 1.
		assertEquals(1, sheet().getCurrentPageIndex());
		perform(NtCommand.CMD_PAGE_JUMP_HEAD, null);
		assertEquals(0, sheet().getCurrentPageIndex());
		perform(NtCommand.CMD_PAGE_FORW, null);
		assertEquals(1, sheet().getCurrentPageIndex());

		// the page list sends the selected pages
		com.zenvitec.cm.CmContext selected = new com.zenvitec.cm.CmContext();
		// The page list passes 0-based indices under the key pages; deleting index 1 of 3 leaves 2
		// pages.
		selected.setExtData("pages", new java.util.ArrayList<>(java.util.Arrays.asList(1)));
		perform(NtCommand.CMD_PAGE_DELETE, selected);
		assertEquals(2, sheet().getNumberOfPages());
	}

	@Test
	public void mapAndListExtrasComeBackWithPastedPageData() {
		open(editorIntent("newNote", null, null));
		java.util.Map<String, Object> map = new java.util.HashMap<String, Object>();
		map.put("name", "value");
		java.util.List<Object> list = new java.util.ArrayList<Object>(java.util.Arrays.asList("item"));
		java.util.Map<String, Object> extras = new java.util.HashMap<String, Object>();
		extras.put(NtPasteboardExtrasConstants.PASTEBOARD_EXTRAS_PREFIX + "map", map);
		extras.put(NtPasteboardExtrasConstants.PASTEBOARD_EXTRAS_PREFIX + "list", list);
		// The factory makes the export's root model, named pbpage, at version 1; the extras are
		// written along with the page model.
		java.io.File file = NtPasteDataUtil.exportModelsAsFile(java.util.Arrays.asList(sheet().getCurrentPage().getModel()), window().getDocument(), manager -> {
			com.zenvitec.df.model.IModel root = manager.newModel("pbpage");
			root.setVersion(1);
			return root;
		}, extras);

		java.util.Map<String, Object> read = new java.util.HashMap<String, Object>();
		// The root callback does nothing here; only the extras read back into read are checked.
		NtPasteDataUtil.importModelsFromFile(file, window().getDocument(), root -> { }, read);
		assertEquals(map, read.get(NtPasteboardExtrasConstants.PASTEBOARD_EXTRAS_PREFIX + "map"));
		assertEquals(list, read.get(NtPasteboardExtrasConstants.PASTEBOARD_EXTRAS_PREFIX + "list"));
	}
}
