package com.zenvitec.nt;

import static com.zenvitec.nt.EditorTestSupport.*;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;

import android.widget.CheckBox;
import android.widget.EditText;

import androidx.fragment.app.FragmentManager;

import com.zenvitec.noteanytime.R;
import com.zenvitec.ui.dialog.DocumentPassword;
import com.zenvitec.ui.dialog.DocumentSettings;
import com.zenvitec.ui.dialog.DocumentSettings2;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/** The note's password is set and cleared, and its settings changed, through the settings dialogs. */
@RunWith(RobolectricTestRunner.class)
public class EditorDocumentSettingsTest {

	@After
	public void tearDown() {
		closeAll();
	}

	private static FragmentManager fragments() {
		return window().getEditorDelegate().getActivity().getSupportFragmentManager();
	}

	/** Opens the note settings (CMD_DOCUMENT_SETTING2), types the password into its password dialog, and confirms both. */
	private static void applyPassword(String password) {
		perform(NtCommand.CMD_DOCUMENT_SETTING2, null);
		DocumentSettings2 settings = (DocumentSettings2) fragments().findFragmentByTag("DocumentSettings2");
		assertNotNull("no note settings dialog", settings);
		tap(settings.getDialog().findViewById(R.id.dlg_doc_set2_btn_password));
		DocumentPassword dlg = (DocumentPassword) fragments().findFragmentByTag(DocumentPassword.class.getName());
		assertNotNull("no password dialog", dlg);
		((CheckBox) dlg.getDialog().findViewById(R.id.dlg_doc_password_chk)).setChecked(password != null);
		if (password != null) ((EditText) dlg.getDialog().findViewById(R.id.dlg_doc_password_txt)).setText(password);
		// on a slow machine an idle round may have started a task: the wait screen keeps the user's tap back until it ends
		waitFor(() -> !com.zenvitec.cm.CmTaskManager.getInstance().isBusy());
		com.zenvitec.cm.CmTaskManager.getInstance().touch();
		dlg.onDone(null);
		if (password != null) {
			// a new password is typed once more to confirm it
			waitFor(() -> fragments().findFragmentByTag("acheckPassword") != null);
			androidx.fragment.app.DialogFragment confirm = (androidx.fragment.app.DialogFragment) fragments().findFragmentByTag("acheckPassword");
			assertNotNull("no password confirmation", confirm);
			((EditText) confirm.getDialog().findViewById(R.id.password)).setText(password);
			tap(((androidx.appcompat.app.AlertDialog) confirm.getDialog()).getButton(android.content.DialogInterface.BUTTON_POSITIVE));
		}
		waitFor(() -> fragments().findFragmentByTag(DocumentPassword.class.getName()) == null);
		settings.onDone(null);
		waitFor(() -> fragments().findFragmentByTag("DocumentSettings2") == null);
		waitFor(() -> !com.zenvitec.cm.CmTaskManager.getInstance().isBusy()); // the wait screen keeps the user out meanwhile
		idle();
	}

	@Test
	public void passwordIsSetAndCleared() {
		open(editorIntent("newNote", null, null));
		NtDocument document = window().getDocument();
		assertNull(document.getPassword());

		applyPassword("secret12");
		assertNotNull("the password was not set", document.getPassword());
		assertNotNull(document.getEncryptor());

		applyPassword(null);
		assertNull("the password was not cleared", document.getPassword());
		assertNull(document.getEncryptor());
	}

	@Test
	public void documentSettingsChangeTheHeader() {
		open(editorIntent("newNote", null, null));
		perform(NtCommand.CMD_DOCUMENT_SETTING, null);
		DocumentSettings dlg = (DocumentSettings) fragments().findFragmentByTag("DocumentSettings");
		assertNotNull("no document settings dialog", dlg);
		dlg.set_Header("Lesson 3");
		dlg.onDone(null);
		waitFor(() -> "Lesson 3".equals(window().getDocument().getDocumentEditor().getDocumentSettings().getHeader()));
		assertEquals("Lesson 3", window().getDocument().getDocumentEditor().getDocumentSettings().getHeader());
	}

	@Test
	public void textSettingsWithoutFontFamilyAreComparedInFull() {
		open(editorIntent("newNote", null, null));
		NtDocumentSettings settings = window().getDocument().getDocumentEditor().getDocumentSettings();
		// the font family falls back to the locale's default
		settings.removeLocaleDependantSettings();
		settings.setTextUnitFontSize(30.0f);
		assertFalse("a changed font size counted as the default", settings._textUnitSettings.equalsToDefault());
	}
}
