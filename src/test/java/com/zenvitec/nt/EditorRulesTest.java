/*
 * Tests two editor guards on a new one-page note. The first guard keeps the only page from being
 * deleted and makes undo and redo stop at the ends of the history. The second is the password
 * dialog, which refuses an empty new password and leaves neither the dialog's settings nor the
 * document with a password. Commands go through perform, which first waits until the editor is
 * idle.
 */
package com.zenvitec.nt;

import static com.zenvitec.nt.EditorTestSupport.*;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;

import android.widget.CheckBox;

import androidx.fragment.app.FragmentManager;

import com.zenvitec.cm.CmContext;
import com.zenvitec.noteanytime.R;
import com.zenvitec.ui.dialog.DocumentPassword;
import com.zenvitec.ui.dialog.DocumentSettings2;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/** The rules the page and password jobs rest on: a note keeps one page, undo stops at its start, no empty password. */
@RunWith(RobolectricTestRunner.class)
public class EditorRulesTest {

	@After
	public void tearDown() {
		closeAll();
	}

	@Test
	public void lastPageStaysAndUndoStopsAtTheStart() {
		open(editorIntent("newNote", null, null));
		CmContext first = new CmContext();
		// The "pages" extra is a list of page indexes; index 0 is the note's only page.
		first.setExtData("pages", new java.util.ArrayList<>(java.util.Arrays.asList(0)));
		perform(NtCommand.CMD_PAGE_DELETE, first);
		assertEquals("the only page was deleted", 1, sheet().getNumberOfPages());

		perform(NtCommand.CMD_NEW_PAGE, null);
		perform(NtCommand.CMD_UNDO, null);
		// With one new page in the history, the first undo removes it and the second reaches the
		// start. A page count of 1 shows that the second undo removed nothing more.
		perform(NtCommand.CMD_UNDO, null);
		assertEquals(1, sheet().getNumberOfPages());
		perform(NtCommand.CMD_REDO, null);
		// In the same way, the second redo finds nothing left to redo, so the count stays at the 2
		// pages from the first redo.
		perform(NtCommand.CMD_REDO, null);
		assertEquals(2, sheet().getNumberOfPages());
	}

	@Test
	public void emptyNewPasswordIsRefused() {
		open(editorIntent("newNote", null, null));
		FragmentManager fm = window().getEditorDelegate().getActivity().getSupportFragmentManager();
		perform(NtCommand.CMD_DOCUMENT_SETTING2, null);
		DocumentSettings2 settings = (DocumentSettings2) fm.findFragmentByTag("DocumentSettings2");
		tap(settings.getDialog().findViewById(R.id.dlg_doc_set2_btn_password));
		DocumentPassword dlg = (DocumentPassword) fm.findFragmentByTag(DocumentPassword.class.getName());
		((CheckBox) dlg.getDialog().findViewById(R.id.dlg_doc_password_chk)).setChecked(true);
		// onDone with null confirms the dialog the way OK does.
		dlg.onDone(null);
		idle();
		// Finding the dialog still in the fragment manager shows it refused the input and stayed
		// open.
		assertNotNull("the password dialog closed on an empty password", fm.findFragmentByTag(DocumentPassword.class.getName()));
		assertNull(settings.getPasswordHash());
		assertNull(window().getDocument().getPassword());
	}
}
