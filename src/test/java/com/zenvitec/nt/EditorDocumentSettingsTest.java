/*
 * Robolectric tests drive the note editor's settings dialogs the way the user does, on a new note
 * each time. Each step issues an editor command through perform, finds the dialog fragment by its
 * tag in the activity's fragment manager, edits its views and calls onDone. The dialogs finish
 * their work asynchronously, so each step polls with waitFor or waitForTaskThread before the next
 * lookup or assertion. applyPassword and makeTemplate hold the multi-dialog flows that the
 * password and template tests share, and tearDown runs closeAll after each test.
 */
package com.zenvitec.nt;

import static com.zenvitec.nt.EditorTestSupport.*;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.widget.CheckBox;
import android.widget.EditText;

import androidx.fragment.app.FragmentManager;

import com.zenvitec.noteanytime.R;
import com.zenvitec.ui.dialog.DocumentPassword;
import com.zenvitec.ui.dialog.DocumentSettings;
import com.zenvitec.ui.dialog.DocumentSettings2;
import com.zenvitec.ui.dialog.TextUnitStyle;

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

	/**
	 * Goes through the current editor window's activity, so it can only be called after open has
	 * shown a note.
	 */
	private static FragmentManager fragments() {
		return window().getEditorDelegate().getActivity().getSupportFragmentManager();
	}

	/** Opens the note settings (CMD_DOCUMENT_SETTING2), types the password into its password dialog, and confirms both. */
	private static void applyPassword(String password) {
		perform(NtCommand.CMD_DOCUMENT_SETTING2, null);
		DocumentSettings2 settings = (DocumentSettings2) fragments().findFragmentByTag("DocumentSettings2");
		assertNotNull("no note settings dialog", settings);
		// The password button opens DocumentPassword, which is registered under its class name
		// rather than a short tag.
		tap(settings.getDialog().findViewById(R.id.dlg_doc_set2_btn_password));
		DocumentPassword dlg = (DocumentPassword) fragments().findFragmentByTag(DocumentPassword.class.getName());
		assertNotNull("no password dialog", dlg);
		((CheckBox) dlg.getDialog().findViewById(R.id.dlg_doc_password_chk)).setChecked(password != null);
		// A checked box with typed text sets the password; an unchecked box with no text clears
		// it, so a null password skips the text.
		if (password != null) ((EditText) dlg.getDialog().findViewById(R.id.dlg_doc_password_txt)).setText(password);
		// on a slow machine an idle round may have started a task: the wait screen keeps the user's tap back until it ends
		waitForTaskThread();
		com.zenvitec.cm.CmTaskManager.getInstance().touch();
		// onDone(null) confirms the dialog directly, with no tap on its button.
		dlg.onDone(null);
		if (password != null) {
			// a new password is typed once more to confirm it
			waitFor(() -> fragments().findFragmentByTag("acheckPassword") != null);
			androidx.fragment.app.DialogFragment confirm = (androidx.fragment.app.DialogFragment) fragments().findFragmentByTag("acheckPassword");
			assertNotNull("no password confirmation", confirm);
			((EditText) confirm.getDialog().findViewById(R.id.password)).setText(password);
			// Tapping the AlertDialog's positive button runs the confirmation dialog's own click
			// handling.
			tap(((androidx.appcompat.app.AlertDialog) confirm.getDialog()).getButton(android.content.DialogInterface.BUTTON_POSITIVE));
		}
		// The settings dialog is confirmed only once the password dialog has left the fragment
		// manager.
		waitFor(() -> fragments().findFragmentByTag(DocumentPassword.class.getName()) == null);
		settings.onDone(null);
		waitFor(() -> fragments().findFragmentByTag("DocumentSettings2") == null);
		waitForTaskThread(); // the wait screen keeps the user out meanwhile
		// idle runs pending main-thread work before the caller reads the document.
		idle();
	}

	@Test
	public void passwordIsSetAndCleared() {
		open(editorIntent("newNote", null, null));
		NtDocument document = window().getDocument();
		// A new note starts without a password, so the later non-null result can only come from
		// the dialogs.
		assertNull(document.getPassword());

		applyPassword("secret12");
		assertNotNull("the password was not set", document.getPassword());
		assertNotNull(document.getEncryptor());

		// A null password takes the clear branch of applyPassword, which removes the encryptor as
		// well.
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
		// waitFor returns a result instead of failing, so the assertEquals below is what reports a
		// header that never arrived.
		waitFor(() -> "Lesson 3".equals(window().getDocument().getDocumentEditor().getDocumentSettings().getHeader()));
		assertEquals("Lesson 3", window().getDocument().getDocumentEditor().getDocumentSettings().getHeader());
	}

	/** Makes a template of the open note through the template settings dialog, changed first by edit, and waits until it is open. */
	private static void makeTemplate(java.util.function.Consumer<DocumentSettings2> edit) {
		NtDocument note = window().getDocument();
		// The new-template command opens the same DocumentSettings2 dialog as the note settings,
		// under the same tag.
		perform(NtCommand.CMD_NEW_DOCTEMPLATE_FROM_CURRENT, null);
		DocumentSettings2 dlg = (DocumentSettings2) fragments().findFragmentByTag("DocumentSettings2");
		assertNotNull("no template settings dialog", dlg);
		// edit runs while the dialog is still open, before onDone applies it.
		edit.accept(dlg);
		dlg.onDone(null);
		// The template counts as open only when the window holds a different document than the
		// note and that document is prepared; the result of waitFor is asserted.
		assertTrue("no template was opened", waitFor(() -> window().getDocument() != note && window().isNotePrepared()));
		idle();
	}

	@Test
	public void templateKeepsTheChosenTextFont() {
		open(editorIntent("newNote", null, null));
		makeTemplate(dlg -> {
			((android.widget.CompoundButton) dlg.getDialog().findViewById(R.id.dlg_doc_set2_chk_use_system)).setChecked(true);
			// The use-system box is checked before the default text style button is tapped.
			tap(dlg.getDialog().findViewById(R.id.dlg_doc_set2_btn_textunit_def));
			TextUnitStyle style = (TextUnitStyle) fragments().findFragmentByTag(TextUnitStyle.class.getName());
			assertNotNull("no text style dialog", style);
			style.setFontName("Courier New");
			// The style is confirmed and the main thread drained before makeTemplate confirms the
			// template dialog.
			style.onDone(null);
			idle();
		});
		// The window now holds the template, so these are the template's settings, not the source
		// note's.
		assertEquals("Courier New", window().getDocument().getDocumentEditor().getDocumentSettings().getTextUnitFontFamily());
	}

	@Test
	public void templateSettingsKeepTheShareTemplate() {
		open(editorIntent("newNote", null, null));
		makeTemplate(dlg -> { });
		// a template made on another device carries its share settings
		java.util.Map<String, Object> share = new java.util.HashMap<>();
		share.put("roomType", "class");
		// The share settings are set directly on the open template's settings.
		window().getDocument().getDocumentEditor().getDocumentSettings().setShareTemplateDic(share);
		perform(NtCommand.CMD_NOTETEMPLATE_SETTING, null);
		DocumentSettings2 dlg = (DocumentSettings2) fragments().findFragmentByTag("DocumentSettings2");
		assertNotNull("no template settings dialog", dlg);
		// Confirming the template settings without any change must leave the share settings in
		// place.
		dlg.onDone(null);
		waitFor(() -> fragments().findFragmentByTag("DocumentSettings2") == null);
		idle();
		assertNotNull("the share template was dropped", window().getDocument().getDocumentEditor().getDocumentSettings().getShareTemplateDic());
	}

	@Test
	public void textSettingsWithoutFontFamilyAreComparedInFull() {
		open(editorIntent("newNote", null, null));
		NtDocumentSettings settings = window().getDocument().getDocumentEditor().getDocumentSettings();
		// the font family falls back to the locale's default
		settings.removeLocaleDependantSettings();
		settings.setTextUnitFontSize(30.0f);
		// Goes to _textUnitSettings directly: the size of 30 must count as a change even though
		// the font family was removed.
		assertFalse("a changed font size counted as the default", settings._textUnitSettings.equalsToDefault());
	}
}
