/*
 * Picks the last size in PaperSelect's list, confirms it, and answers the follow-up
 * "PaperSelect_Confirm" question with its first item. Both pages of the two-page note must then
 * share a width that differs from the one read before.
 */
package com.zenvitec.nt;

import static com.zenvitec.nt.EditorTestSupport.*;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNotNull;

import android.widget.ListView;

import androidx.fragment.app.DialogFragment;
import androidx.fragment.app.FragmentManager;

import com.zenvitec.noteanytime.R;
import com.zenvitec.ui.dialog.PaperSelect;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/** The paper size of the note's pages is changed through CMD_PAPER_SIZE_SETTING and its dialogs. */
@RunWith(RobolectricTestRunner.class)
public class EditorPaperTest {

	@After
	public void tearDown() {
		closeAll();
	}

	@Test
	public void paperSizeChangesOnAllPages() {
		open(editorIntent("newNote", null, null));
		perform(NtCommand.CMD_NEW_PAGE, null);
		float before = sheet().getPage(0).getPaperWidth();
		FragmentManager fm = window().getEditorDelegate().getActivity().getSupportFragmentManager();

		perform(NtCommand.CMD_PAPER_SIZE_SETTING, null);
		PaperSelect dlg = (PaperSelect) fm.findFragmentByTag("PaperSelect");
		assertNotNull("no paper size dialog", dlg);
		ListView sizes = (ListView) dlg.getDialog().findViewById(R.id.papersize_view);
		// the last size of the list (the largest), not the note's
		int last = sizes.getAdapter().getCount() - 1;
		// The row view comes from the adapter itself, and the position and id passed are both the
		// last index.
		sizes.performItemClick(sizes.getAdapter().getView(last, null, sizes), last, last);
		dlg.onDone(null);
		idle();
		// The size chosen in the dialog must already differ from the note's, or the checks on the
		// pages below would prove nothing.
		assertNotEquals(before, dlg.get_paperSize().width, 0.01f);
		DialogFragment confirm = (DialogFragment) fm.findFragmentByTag("PaperSelect_Confirm");
		assertNotNull("no 'apply to' question", confirm);
		// "all pages"
		((androidx.appcompat.app.AlertDialog) confirm.getDialog()).getListView().performItemClick(null, 0, 0);
		// A change on the second page, added by CMD_NEW_PAGE, shows that the choice reached pages
		// beyond the first.
		waitFor(() -> sheet().getPage(1).getPaperWidth() != before);
		assertNotEquals(before, sheet().getPage(0).getPaperWidth(), 0.01f);
		assertEquals(sheet().getPage(0).getPaperWidth(), sheet().getPage(1).getPaperWidth(), 0.01f);
	}
}
