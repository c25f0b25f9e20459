/*
 * A Robolectric test checks the page-turning limits on a note of three pages. Two new-page
 * commands on a new note leave three pages with the last one current. Turning forward at the last
 * page and backward at the first leave the index as it was, checked once the task thread is done.
 * The page-number dialog's picker runs from 1 to the page count, and the chosen number lands on
 * the matching 0-based page.
 */
package com.zenvitec.nt;

import static com.zenvitec.nt.EditorTestSupport.*;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;

import android.widget.NumberPicker;

import com.zenvitec.noteanytime.R;
import com.zenvitec.ui.dialog.PageJumpSpecified;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/** The page-turning rules: turning stops at the note's first and last page, and a typed page number stays in range. */
@RunWith(RobolectricTestRunner.class)
public class EditorPageRulesTest {

	@After
	public void tearDown() {
		closeAll();
	}

	@Test
	public void turningStopsAtTheEndsAndTheJumpDialogKeepsToThePages() {
		open(editorIntent("newNote", null, null));
		perform(NtCommand.CMD_NEW_PAGE, null);
		perform(NtCommand.CMD_NEW_PAGE, null);
		// Each new page becomes the current one, so index 2 is the last of three.
		assertEquals(2, sheet().getCurrentPageIndex());

		perform(NtCommand.CMD_PAGE_FORW, null);
		waitForTaskThread();
		assertEquals("turned past the last page", 2, sheet().getCurrentPageIndex());
		perform(NtCommand.CMD_PAGE_JUMP_HEAD, null);
		waitFor(() -> sheet().getCurrentPageIndex() == 0);
		perform(NtCommand.CMD_PAGE_BACKW, null);
		waitForTaskThread();
		assertEquals("turned before the first page", 0, sheet().getCurrentPageIndex());

		// the page number dialog offers pages 1 to 3 only; a larger number is taken as the last page
		perform(NtCommand.CMD_PAGE_JUMP_SPECIFIED, null);
		androidx.fragment.app.FragmentManager fm = window().getEditorDelegate().getActivity().getSupportFragmentManager();
		// The page-number dialog is registered under the tag ScGroupEditDialog.
		waitFor(() -> fm.findFragmentByTag("ScGroupEditDialog") != null);
		PageJumpSpecified dlg = (PageJumpSpecified) fm.findFragmentByTag("ScGroupEditDialog");
		assertNotNull("no page number dialog", dlg);
		NumberPicker picker = dlg.getDialog().findViewById(R.id.numPicker);
		assertEquals(1, picker.getMinValue());
		assertEquals(3, picker.getMaxValue());
		picker.setValue(9);
		dlg.onDone(null);
		// The picker counts from 1, so page 3, the last, is index 2.
		waitFor(() -> sheet().getCurrentPageIndex() == 2);
		assertEquals(2, sheet().getCurrentPageIndex());
	}
}
