/*
 * Robolectric tests drive the cabinet's folder handling through MainActivity after a signed-in
 * start-up against StubCloud. The folder actions are the static createNewFolder, renameFolder and
 * deleteFolder calls on MainActivity, and their dialogs are found by fragment tag once the main
 * looper has run. The typeAndDone helper fills and confirms the name dialog, then alternates
 * idling and sleeping so that work finishing off the main thread can post its results back. A
 * restore test saves the activity's state with the folder and tag dialogs open and rebuilds it
 * from that state. A last test checks TreeAdapter's item count on its own, with no activity.
 */
package com.zenvitec.noteanytime;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.content.Intent;
import android.widget.EditText;

import com.zenvitec.cs.StubCloud;
import com.zenvitec.ui.cabinet.CabinetTreeItem;
import com.zenvitec.ui.cabinet.FolderTreeViewFragment;
import com.zenvitec.ui.cabinet.TreeAdapter;
import com.zenvitec.ui.dialog.CreateFolder;

import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowLooper;

import java.util.ArrayList;
import java.util.List;

/** The cabinet creates, renames and deletes a folder through its dialogs and lists it. */
@RunWith(RobolectricTestRunner.class)
public class CabinetFolderTest {
	/**
	 * The rule gives each test a cloud to sign in to; its instance is handed to SignedIn.startUp.
	 */
	@Rule public StubCloud cloud = new StubCloud();

	/**
	 * Collects the labels of the folder's children as they stand when called, so it is called
	 * again after each change.
	 */
	private static List<String> names(CabinetTreeItem parent) throws Exception {
		List<String> names = new ArrayList<>();
		for (CabinetTreeItem c : parent.getChildren()) names.add(c.getLabelName());
		return names;
	}

	public static void typeAndDone(MainActivity main, String name) throws Exception {
		// Lets the fragment transaction that shows the dialog run, or the lookup by tag finds
		// nothing.
		ShadowLooper.idleMainLooper();
		CreateFolder dialog = (CreateFolder) main.getSupportFragmentManager().findFragmentByTag("CreateFolder");
		assertNotNull("no folder dialog", dialog);
		((EditText) dialog.getDialog().findViewById(R.id.CreateFolder_EditText)).setText(name);
		// Calls the dialog's done handler directly, with a null argument in place of a view.
		dialog.onDone(null);
		// Alternates 50 idles with 20 ms sleeps, about one second, so that work finishing on
		// another thread can post back to the main looper and be run.
		for (int i = 0; i < 50; i++) { ShadowLooper.idleMainLooper(); Thread.sleep(20); }
	}

	@Test
	public void folderIsCreatedRenamedDeletedAndListed() throws Exception {
		// Clears the folders left by an earlier test, so the lists below hold only what this test
		// makes.
		com.zenvitec.dm.FreshDrives.reset(); // a new process: no folders of an earlier test
		Intent next = SignedIn.startUp(cloud);
		MainActivity main = Robolectric.buildActivity(MainActivity.class, next).setup().get();
		ShadowLooper.idleMainLooper();
		// Uses the cabinet's current folder, which is read statically, as the parent of the new
		// folder.
		CabinetTreeItem root = FolderTreeViewFragment.getCurrentFolder();
		assertNotNull("the cabinet shows no folder", root);

		MainActivity.createNewFolder(main, root, main);
		typeAndDone(main, "Folder A");
		assertTrue("the new folder is not listed: " + names(root), names(root).contains("Folder A"));

		// Stays null if no child has the label; the rename would then get null.
		CabinetTreeItem a = null;
		for (CabinetTreeItem c : root.getChildren()) if ("Folder A".equals(c.getLabelName())) a = c;
		MainActivity.renameFolder(main, a, main);
		typeAndDone(main, "Folder B");
		assertTrue("the renamed folder is not listed: " + names(root), names(root).contains("Folder B"));
		// Renaming must replace the old label, not add a second folder.
		assertTrue(!names(root).contains("Folder A"));

		CabinetTreeItem b = null;
		for (CabinetTreeItem c : root.getChildren()) if ("Folder B".equals(c.getLabelName())) b = c;
		MainActivity.deleteFolder(main, b, main);
		ShadowLooper.idleMainLooper();
		// The yes/no fragment's dialog may be either the AndroidX or the framework AlertDialog, so
		// both types are handled to reach its positive button.
		android.app.Dialog confirm = ((androidx.fragment.app.DialogFragment) main.getSupportFragmentManager().findFragmentByTag("yesNoDialog")).getDialog();
		if (confirm instanceof androidx.appcompat.app.AlertDialog) {
			((androidx.appcompat.app.AlertDialog) confirm).getButton(android.content.DialogInterface.BUTTON_POSITIVE).performClick();
		} else {
			((android.app.AlertDialog) confirm).getButton(android.content.DialogInterface.BUTTON_POSITIVE).performClick();
		}
		// Same wait as in typeAndDone, because the deletion is not confirmed through that helper.
		for (int i = 0; i < 50; i++) { ShadowLooper.idleMainLooper(); Thread.sleep(20); }
		assertTrue("the deleted folder is still listed: " + names(root), !names(root).contains("Folder B"));
	}

	/** The app is restored while the folder dialog and its tag list are open: the folder they work on is not kept, so both close instead of crashing. */
	@Test
	public void folderDialogsRestoredWithoutTheirFolderClose() throws Exception {
		com.zenvitec.dm.FreshDrives.reset();
		Intent next = SignedIn.startUp(cloud);
		org.robolectric.android.controller.ActivityController<MainActivity> c = Robolectric.buildActivity(MainActivity.class, next).setup();
		ShadowLooper.idleMainLooper();
		MainActivity.createNewFolder(c.get(), FolderTreeViewFragment.getCurrentFolder(), c.get());
		ShadowLooper.idleMainLooper();
		CreateFolder dialog = (CreateFolder) c.get().getSupportFragmentManager().findFragmentByTag("CreateFolder");
		((android.view.ViewGroup) dialog.getDialog().findViewById(R.id.cabinet_create_folder_select_tag_btn)).getChildAt(0).performClick();
		ShadowLooper.idleMainLooper();
		assertNotNull("no tag list", c.get().getSupportFragmentManager().findFragmentByTag("SelectTag"));
		android.os.Bundle saved = new android.os.Bundle();
		// State is saved after pause and stop, as at a process kill; the old activity is not
		// destroyed because nothing more of it runs.
		c.pause().stop().saveInstanceState(saved); // the process then ends: nothing more of it runs
		// A new activity built from the saved bundle restores its fragments, including both
		// dialogs, without the folder object they were working on.
		MainActivity main = Robolectric.buildActivity(MainActivity.class, next).setup(saved).get();
		ShadowLooper.idleMainLooper();
		// Each dialog must be gone after the restore; a null tag lookup means it closed itself.
		assertNull("the tag list came back without its folder dialog", main.getSupportFragmentManager().findFragmentByTag("SelectTag"));
		assertNull("the folder dialog came back without its folder", main.getSupportFragmentManager().findFragmentByTag("CreateFolder"));
	}

	/** The folder tree's adapter shows what add, remove and clear leave in its items. */
	@Test
	public void treeShowsItsItemsAfterAddRemoveAndClear() {
		CabinetTreeItem all = CabinetTreeItem.createAsAllNote(), bin = CabinetTreeItem.createAsRecycleBin();
		// Both abstract methods return null because only the item count is checked; List.of is
		// immutable, so the items are copied into an ArrayList the adapter can change.
		TreeAdapter<CabinetTreeItem> tree = new TreeAdapter<CabinetTreeItem>(org.robolectric.RuntimeEnvironment.getApplication(), 0, new ArrayList<>(List.of(all, bin))) {
			@Override public List<CabinetTreeItem> getChildObjects(CabinetTreeItem target) { return null; }
			@Override public android.view.View getTreeItemView(CabinetTreeItem item, boolean isExpanded, int position) { return null; }
		};
		tree.remove(bin);
		// Starting from two items, removing one must leave a count of 1, then adding it back gives
		// 2.
		assertEquals("the removed item is still shown", 1, tree.getCount());
		tree.add(bin);
		assertEquals("the added item is not shown", 2, tree.getCount());
		tree.clear();
		assertEquals("cleared items are still shown", 0, tree.getCount());
	}
}
