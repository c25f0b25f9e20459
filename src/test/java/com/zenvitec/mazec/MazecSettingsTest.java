/*
 * Robolectric tests drive the input method's settings screens as a user would and check what each
 * one keeps or shows. The tap helper finds a setting by its key in the activity's list, clicks it,
 * and runs the main looper so the click's effects are visible when it returns. Dialogs are reached
 * through ShadowDialog.getLatestDialog, so each dialog step must be finished and the looper idled
 * before the next dialog is fetched. Each test builds its own activities, and the list screen
 * checked after an addition is a new activity that reads the stored dictionary.
 */
package com.zenvitec.mazec;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.preference.PreferenceActivity;
import android.preference.PreferenceManager;
import android.widget.EditText;
import android.widget.ListAdapter;
import android.widget.ListView;

import com.zenvitec.mazec.converter.MmjiWord;
import com.zenvitec.tle.ConvertStrokesToTextTest;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLooper;

/**
 * The input method's settings screen (MazecPreferenceActivity): a setting is kept, a user word is
 * added through its "add word" entry, and the word list (UserDictionaryActivity) shows, edits and
 * deletes it; the input method's alert screen shows its message until it is dismissed; the install
 * guide offers the import from an installed app; the default conversion mode is kept in the work
 * settings.
 */
@RunWith(RobolectricTestRunner.class)
public class MazecSettingsTest {

	@Before
	public void setUp() throws Exception {
		// Runs before every test, so each test starts with the Japanese setup installed for the
		// application.
		ConvertStrokesToTextTest.installJapanese(RuntimeEnvironment.getApplication());
	}

	/** Taps the settings entry with the key, as the user taps it in the list. */
	static void tap(PreferenceActivity screen, String key) {
		// Scans the adapter rather than the preference tree because the list position, not the
		// preference, is what performItemClick needs.
		ListView list = screen.getListView();
		ListAdapter adapter = list.getAdapter();
		for (int i = 0; i < adapter.getCount(); i++) {
			Object item = adapter.getItem(i);
			// The instanceof check skips adapter items that are not preferences.
			if (item instanceof android.preference.Preference && key.equals(((android.preference.Preference) item).getKey())) {
				// Passes null as the view because the click is routed through the list's listener
				// by position and id only.
				list.performItemClick(null, i, adapter.getItemId(i));
				// Runs the work posted by the click, such as a stored value or a dialog being
				// shown, before the caller checks it.
				ShadowLooper.idleMainLooper();
				return;
			}
		}
		// A missing key fails the test here instead of letting it go on without having tapped
		// anything.
		throw new AssertionError("no setting " + key);
	}

	@Test
	public void settingIsKept() {
		MazecPreferenceActivity screen = Robolectric.buildActivity(MazecPreferenceActivity.class).setup().get();
		// Uses true as the fallback when nothing is stored, so the test holds whatever the
		// starting value is: the tap must flip it, for example true to false.
		boolean before = PreferenceManager.getDefaultSharedPreferences(screen).getBoolean("auto_commit_enabled", true);
		tap(screen, "auto_commit_enabled");
		assertEquals(!before, PreferenceManager.getDefaultSharedPreferences(screen).getBoolean("auto_commit_enabled", true));
		// a new settings screen shows the kept value
		MazecPreferenceActivity again = Robolectric.buildActivity(MazecPreferenceActivity.class).setup().get();
		// A second activity rebuilds its checkbox from the shared preferences, so this checks that
		// the value was stored and not only shown.
		assertEquals(!before, ((android.preference.CheckBoxPreference) again.findPreference("auto_commit_enabled")).isChecked());
	}

	@Test
	public void userWordIsAddedListedAndDeleted() {
		MazecPreferenceActivity screen = Robolectric.buildActivity(MazecPreferenceActivity.class).setup().get();
		tap(screen, "pref_key_add_user_word");
		// The latest dialog is the one opened by the tap, because tap idles the looper before
		// returning.
		AlertDialog add = (AlertDialog) ShadowDialog.getLatestDialog();
		assertNotNull("no add-word dialog", add);
		((EditText) add.findViewById(RHelper.getResource("id.edit_text_user_word"))).setText("真恵");
		((EditText) add.findViewById(RHelper.getResource("id.edit_text_user_reading"))).setText("まさえ");
		add.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		ShadowLooper.idleMainLooper();

		// A new list activity is built, so the count comes from the stored dictionary; exactly one
		// entry expects the dictionary to hold nothing but this word.
		UserDictionaryActivity words = Robolectric.buildActivity(UserDictionaryActivity.class).setup().get();
		ListView list = words.findViewById(RHelper.getResource("id.user_dictionary_word_list"));
		assertEquals(1, list.getAdapter().getCount());
		MmjiWord word = (MmjiWord) list.getAdapter().getItem(0);
		assertEquals("真恵", word.getCandidate());
		assertEquals("まさえ", word.getReading());

		// the word's dialog: delete, then confirm
		list.performItemClick(null, 0, 0);
		AlertDialog edit = (AlertDialog) ShadowDialog.getLatestDialog();
		// On the word's dialog the neutral button starts deletion, which opens a confirmation
		// dialog instead of deleting right away.
		edit.getButton(DialogInterface.BUTTON_NEUTRAL).performClick();
		ShadowLooper.idleMainLooper();
		AlertDialog confirm = (AlertDialog) ShadowDialog.getLatestDialog();
		// A reference comparison shows that a new dialog was shown, not the word's own dialog
		// fetched again.
		assertTrue(confirm != edit);
		confirm.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		ShadowLooper.idleMainLooper();
		// The adapter of the same list is checked, so the deletion must refresh the open list.
		assertEquals(0, list.getAdapter().getCount());
	}

	@Test
	public void alertShowsItsMessageUntilDismissed() {
		// The alert activity reads the message from a string resource id passed in the intent
		// extra.
		Intent intent = new Intent(RuntimeEnvironment.getApplication(), MazecAlertMessageActivity.class)
				.putExtra(MazecAlertMessageActivity.KEY_MSG_ID, RHelper.getResource("string.msg_word_not_input"));
		MazecAlertMessageActivity alert = Robolectric.buildActivity(MazecAlertMessageActivity.class, intent).setup().get();
		AlertDialog dialog = (AlertDialog) ShadowDialog.getLatestDialog();
		// The dialog is already showing after setup, with no click needed to open it.
		assertTrue(dialog.isShowing());
		assertEquals(alert.getString(RHelper.getResource("string.msg_word_not_input")),
				org.robolectric.Shadows.shadowOf(dialog).getMessage().toString());
		dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		ShadowLooper.idleMainLooper();
		// Confirming the dialog finishes the activity that hosts it.
		assertTrue(alert.isFinishing());
	}

	@Test
	public void installGuideOffersTheImportFromAnInstalledApp() {
		android.content.pm.PackageInfo app = new android.content.pm.PackageInfo();
		app.packageName = "com.velrelor.sevennotesproduct";
		app.applicationInfo = new android.content.pm.ApplicationInfo();
		app.applicationInfo.packageName = app.packageName;
		org.robolectric.Shadows.shadowOf(RuntimeEnvironment.getApplication().getPackageManager()).installPackage(app);

		InstallGuideActivity guide = Robolectric.buildActivity(InstallGuideActivity.class).setup().get();
		assertTrue(guide.findViewById(RHelper.getResource("id.button_import_from_7notes")).isEnabled());
	}

	@Test
	public void defaultConversionModeIsKeptInTheWorkSettings() {
		String stored = WorkSettings.conversinMode2string(MazecPreferences.CONVERSION_MODE_DEFAULT);
		// Converting the default mode to its stored string and back must give the same mode.
		assertEquals(MazecPreferences.CONVERSION_MODE_DEFAULT, WorkSettings.string2conversionMode(stored));
	}
}
