/*
 * Checks the routes that open the app from outside. A home shortcut and a widget item reach
 * EditorActivity through StartupActivity, carrying their document ids. A folder shortcut reaches
 * MainActivity and moves the cabinet to that folder. EntryActivity sends view and share intents to
 * ImportActivity or EditorActivity by type. Each test signs in first through SignedIn.startUp, and
 * the route helper starts EntryActivity and returns its next intent.
 */
package com.zenvitec.noteanytime;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import android.content.Intent;
import android.graphics.Bitmap;
import android.net.Uri;

import com.zenvitec.cs.StubCloud;
import com.zenvitec.ui.ImportActivity;

import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.Shadows;

import java.util.List;

/** A home shortcut and a widget item open their note through StartupActivity; EntryActivity routes files by type. A folder shortcut opens its folder. */
@RunWith(RobolectricTestRunner.class)
public class LaunchRoutesTest {
	@Rule public StubCloud cloud = new StubCloud();

	@org.junit.Before
	public void driveFolders() {
		// the app makes its drives' folders once a process; each test of this class has a data folder of its own
		new java.io.File(com.zenvitec.sd.SdPrivateDriveMOCManager.getDatabaseFileDir()).mkdirs();
	}

	@Test
	public void homeShortcutOpensItsNoteThroughStartup() throws Exception {
		assertNotNull(SignedIn.startUp(cloud));
		// The shortcut is installed by broadcast, so the test reads the last broadcast intent; the
		// 8 by 8 bitmap only fills the icon argument.
		ShortcutManager.createOpenShortcutOnHome("doc-1", "Note 1", Bitmap.createBitmap(8, 8, Bitmap.Config.ARGB_8888));
		List<Intent> sent = Shadows.shadowOf(RuntimeEnvironment.getApplication()).getBroadcastIntents();
		Intent install = sent.get(sent.size() - 1);
		assertEquals("com.android.launcher.action.INSTALL_SHORTCUT", install.getAction());
		// The shortcut's own intent travels in EXTRA_SHORTCUT_INTENT and must target
		// StartupActivity.
		Intent shortcut = install.getParcelableExtra(Intent.EXTRA_SHORTCUT_INTENT);
		assertEquals(StartupActivity.class.getName(), shortcut.getComponent().getClassName());

		StartupActivity startup = Robolectric.buildActivity(StartupActivity.class, shortcut).setup().get();
		// Startup must forward to EditorActivity with docid doc-1 and the editNote command.
		Intent next = SignedIn.nextStarted(startup);
		assertNotNull("the shortcut opened nothing", next);
		assertEquals(EditorActivity.class.getName(), next.getComponent().getClassName());
		assertEquals("doc-1", next.getStringExtra("docid"));
		assertEquals("editNote", next.getStringExtra("command"));
	}

	@Test
	public void widgetItemOpensItsNoteThroughStartup() throws Exception {
		assertNotNull(SignedIn.startUp(cloud));
		android.content.Context ctx = RuntimeEnvironment.getApplication();
		// the home screen places the widget; the manager runs the provider's onUpdate
		int id = Shadows.shadowOf(android.appwidget.AppWidgetManager.getInstance(ctx)).createWidget(AnytimeAppWidgetProvider.class, R.layout.appwidget_main);
		// FLAG_NO_CREATE returns a PendingIntent only if one matching this request code and intent
		// already exists, so null means the widget set no template. FLAG_MUTABLE lets fill-in
		// intents be merged into it.
		android.app.PendingIntent template = android.app.PendingIntent.getActivity(ctx, id, ShortcutManager.getTemplateIntent(ctx, id),
				android.app.PendingIntent.FLAG_NO_CREATE | android.app.PendingIntent.FLAG_MUTABLE);
		assertNotNull("the widget set no click template", template);
		// The saved template is copied and the item's fill-in intent is merged in with flags 0,
		// the way a tap on a collection item combines the two.
		Intent tap = new Intent(Shadows.shadowOf(template).getSavedIntent());
		tap.fillIn(ShortcutManager.WidgetOpenShortcut.create("doc-2", "Note 2").getFillInIntent(), 0);

		StartupActivity startup = Robolectric.buildActivity(StartupActivity.class, tap).setup().get();
		Intent next = SignedIn.nextStarted(startup);
		assertNotNull("the widget item opened nothing", next);
		assertEquals(EditorActivity.class.getName(), next.getComponent().getClassName());
		assertEquals("doc-2", next.getStringExtra("docid"));
	}

	/** A home shortcut of a folder opens the cabinet at that folder through StartupActivity. */
	@Test
	public void folderShortcutOpensItsFolderThroughStartup() throws Exception {
		Intent first = SignedIn.startUp(cloud);
		MainActivity main = Robolectric.buildActivity(MainActivity.class, first).setup().get();
		com.zenvitec.ui.cabinet.CabinetTreeItem root = com.zenvitec.ui.cabinet.FolderTreeViewFragment.getCurrentFolder();
		// The folder is made with the shared dialog helper, and the current folder must still be
		// the root afterwards. That way the final check shows that the shortcut, not the creation,
		// changed the current folder.
		MainActivity.createNewFolder(main, root, main);
		CabinetFolderTest.typeAndDone(main, "Folder A");
		com.zenvitec.ui.cabinet.CabinetTreeItem a = null;
		for (com.zenvitec.ui.cabinet.CabinetTreeItem c : root.getChildren()) if ("Folder A".equals(c.getLabelName())) a = c;
		assertNotNull("the folder was not made", a);
		assertEquals(root, com.zenvitec.ui.cabinet.FolderTreeViewFragment.getCurrentFolder());

		ShortcutManager.createFolderShortcutOnHome(a, a.getLabelName());
		List<Intent> sent = Shadows.shadowOf(RuntimeEnvironment.getApplication()).getBroadcastIntents();
		// The last broadcast sent is the install intent for this folder shortcut.
		Intent shortcut = sent.get(sent.size() - 1).getParcelableExtra(Intent.EXTRA_SHORTCUT_INTENT);
		StartupActivity startup = Robolectric.buildActivity(StartupActivity.class, shortcut).setup().get();
		Intent next = SignedIn.nextStarted(startup);
		assertNotNull("the shortcut opened nothing", next);
		assertEquals(MainActivity.class.getName(), next.getComponent().getClassName());
		// Folders are compared by absolute path, so the check holds whichever item object the
		// cabinet now uses for that folder.
		assertEquals(a.getAbsPath(), com.zenvitec.ui.cabinet.FolderTreeViewFragment.getCurrentFolder().getAbsPath());
	}

	/**
	 * Starts EntryActivity with the given intent and returns what it starts next, or null after
	 * SignedIn.nextStarted's 30 s bound.
	 */
	private static Intent route(Intent view) throws Exception {
		EntryActivity entry = Robolectric.buildActivity(EntryActivity.class, view).setup().get();
		return SignedIn.nextStarted(entry);
	}

	@Test
	public void entryRoutesFilesToTheScreensTheCodeNames() throws Exception {
		assertNotNull(SignedIn.startUp(cloud));
		// The atdoc view, the PDF view (marked insertable) and the PNG share go to ImportActivity,
		// while shared plain text goes to EditorActivity.
		Intent atdoc = route(new Intent(Intent.ACTION_VIEW).setDataAndType(Uri.parse("file:///sdcard/a.atdoc"), "application/vnd.zenvitec.atdoc"));
		assertEquals(ImportActivity.class.getName(), atdoc.getComponent().getClassName());
		Intent pdf = route(new Intent(Intent.ACTION_VIEW).setDataAndType(Uri.parse("file:///sdcard/a.pdf"), "application/pdf"));
		assertEquals(ImportActivity.class.getName(), pdf.getComponent().getClassName());
		assertTrue(pdf.getBooleanExtra("insertable", false));
		Intent image = route(new Intent(Intent.ACTION_SEND).setType("image/png").putExtra(Intent.EXTRA_STREAM, Uri.parse("file:///sdcard/a.png")));
		assertEquals(ImportActivity.class.getName(), image.getComponent().getClassName());
		Intent text = route(new Intent(Intent.ACTION_SEND).setType("text/plain").putExtra(Intent.EXTRA_TEXT, "hello"));
		assertEquals(EditorActivity.class.getName(), text.getComponent().getClassName());
	}
}
