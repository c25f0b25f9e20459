/*
 * Sets a password through the settings dialogs after first mistyping the confirmation, then closes
 * and reopens the note and answers its password prompt wrongly before rightly. answer types into
 * the dialog under a tag, taps its positive button and returns that dialog. The caller then waits
 * for a different fragment under the same tag, which tells a repeated question apart from the old
 * one. The note opens with both its pages only after the right password.
 */
package com.zenvitec.nt;

import static com.zenvitec.nt.EditorTestSupport.*;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.content.DialogInterface;
import android.widget.CheckBox;
import android.widget.EditText;

import androidx.appcompat.app.AlertDialog;
import androidx.fragment.app.DialogFragment;
import androidx.fragment.app.FragmentManager;

import com.zenvitec.noteanytime.EditorActivity;
import com.zenvitec.noteanytime.R;
import com.zenvitec.ui.dialog.DocumentPassword;
import com.zenvitec.ui.dialog.DocumentSettings2;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;

/** The password rules: a mistyped confirmation or a wrong password is asked for again and changes or opens nothing. */
@RunWith(RobolectricTestRunner.class)
public class EditorPasswordRulesTest {

	@After
	public void tearDown() {
		closeAll();
	}

	private static FragmentManager fragments() {
		// The current activity is asked rather than the editor window, because the window may be
		// missing while the reopened note waits for its password.
		return com.zenvitec.ui.UiCurrentActivityManager.getInstance().getCurrentActivity().getSupportFragmentManager();
	}

	/** Types into the password dialog shown under the tag and confirms it; returns that dialog. */
	private static DialogFragment answer(String tag, String password) {
		waitFor(() -> fragments().findFragmentByTag(tag) != null);
		DialogFragment dlg = (DialogFragment) fragments().findFragmentByTag(tag);
		assertNotNull("no password dialog " + tag, dlg);
		((EditText) dlg.getDialog().findViewById(R.id.password)).setText(password);
		tap(((AlertDialog) dlg.getDialog()).getButton(DialogInterface.BUTTON_POSITIVE));
		// The dialog is returned so the caller can compare identities, since the next question
		// under the same tag is a new fragment.
		return dlg;
	}

	@Test
	public void mistypedConfirmationIsAskedAgainAndWrongPasswordOpensNothing() {
		ActivityController<EditorActivity> first = open(editorIntent("newNote", null, null));
		String docId = window().getDocumentID();
		String driveId = window().getDriveID();
		perform(NtCommand.CMD_NEW_PAGE, null);

		perform(NtCommand.CMD_DOCUMENT_SETTING2, null);
		DocumentSettings2 settings = (DocumentSettings2) fragments().findFragmentByTag("DocumentSettings2");
		tap(settings.getDialog().findViewById(R.id.dlg_doc_set2_btn_password));
		DocumentPassword dlg = (DocumentPassword) fragments().findFragmentByTag(DocumentPassword.class.getName());
		((CheckBox) dlg.getDialog().findViewById(R.id.dlg_doc_password_chk)).setChecked(true);
		((EditText) dlg.getDialog().findViewById(R.id.dlg_doc_password_txt)).setText("secret12");
		dlg.onDone(null);

		DialogFragment mistyped = answer("acheckPassword", "secret13");
		// A new fragment under "acheckPassword" means the mismatch was caught and asked again; the
		// old one is kept in mistyped for the comparison.
		waitFor(() -> fragments().findFragmentByTag("acheckPassword") != null && fragments().findFragmentByTag("acheckPassword") != mistyped);
		assertNotSame("a mistyped confirmation was not asked again", mistyped, fragments().findFragmentByTag("acheckPassword"));
		// No hash is kept while the confirmation has failed.
		assertNull(settings.getPasswordHash());
		answer("acheckPassword", "secret12");
		waitFor(() -> fragments().findFragmentByTag(DocumentPassword.class.getName()) == null);
		settings.onDone(null);
		waitFor(() -> window().getDocument().getPassword() != null);
		assertNotNull("the confirmed password was not set", window().getDocument().getPassword());

		perform(NtCommand.CMD_CLOSE_DOCUMENT, null);
		waitFor(() -> first.get().isFinishing());
		first.pause().stop().destroy();
		idle();

		// reopened, the note asks for its password; a wrong one is asked again
		ActivityController<EditorActivity> again = Robolectric.buildActivity(EditorActivity.class, editorIntent("editNote", driveId, docId)).setup();
		DialogFragment wrong = answer("acheckPassword", "secret13");
		waitFor(() -> fragments().findFragmentByTag("acheckPassword") != null && fragments().findFragmentByTag("acheckPassword") != wrong);
		assertNotSame("a wrong password was not asked again", wrong, fragments().findFragmentByTag("acheckPassword"));
		// Any of three states counts as not opened: no window, a window whose note is not
		// prepared, or no main sheet.
		assertTrue("the note opened with a wrong password", window() == null || !window().isNotePrepared() || window().getMainSheet() == null);

		answer("acheckPassword", "secret12");
		waitFor(() -> window() != null && window().isNotePrepared() && window().getMainSheet() != null);
		assertEquals(docId, window().getDocumentID());
		// Two pages show that the page added before the password was set was saved along with it.
		assertEquals(2, sheet().getNumberOfPages());
		perform(NtCommand.CMD_CLOSE_DOCUMENT, null);
		waitFor(() -> again.get().isFinishing());
		again.pause().stop().destroy();
	}
}
