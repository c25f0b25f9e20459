/*
 * Runs the cabinet's note list, folder tree and dialogs under Robolectric against a stubbed cloud.
 * Each test starts up signed in, imports one or more PDFs as notes, builds MainActivity, and then
 * works the context menus as a user would. listed and itemOf walk the list fragment's view tree to
 * read what the adapters show. showing reloads the list for one folder and reads it back, so
 * folder contents are always checked through what is displayed. Idling the looper with an
 * advancing clock and short sleeps lets delayed reloads and other pending work finish between
 * steps.
 */
package com.zenvitec.ui.cabinet;

import static org.junit.Assert.assertTrue;

import android.content.Intent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Adapter;
import android.widget.AdapterView;

import com.zenvitec.cs.StubCloud;
import com.zenvitec.noteanytime.MainActivity;
import com.zenvitec.noteanytime.SignedIn;
import com.zenvitec.pdf.PdfWriteParseTest;
import com.zenvitec.pdf.shadow.ShadowPdfDocument;
import com.zenvitec.pdf.shadow.ShadowPdfRenderer;
import com.zenvitec.pdf.shadow.ShadowPdfRendererPage;
import com.zenvitec.ui.ImportActivityTest;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowLooper;

import java.util.HashSet;
import java.util.Set;

/**
 * Two notes that the user imported are listed in the cabinet's note list; the
 * context menu deletes one to the recycle bin and restores it.
 */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = {ShadowPdfDocument.class, ShadowPdfRenderer.class, ShadowPdfRendererPage.class})
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class CabinetNoteListTest {
	// The stubbed cloud that SignedIn.startUp signs in against, fresh for each test.
	@Rule public StubCloud cloud = new StubCloud();
	@Rule public TemporaryFolder tmp = new TemporaryFolder();

	@org.junit.Before
	public void driveFolders() {
		// the app makes its drives' folders once a process; each test of this class has a data folder of its own
		new java.io.File(com.zenvitec.sd.SdPrivateDriveMOCManager.getDatabaseFileDir()).mkdirs();
	}

	/** The notes that the list's adapters show. */
	static Set<String> listed(View view, Set<String> into) {
		// Every AdapterView adds the doc ids of its NoteListViewFragment items; items with a null
		// id are skipped.
		if (view instanceof AdapterView) {
			Adapter a = ((AdapterView<?>) view).getAdapter();
			for (int i = 0; a != null && i < a.getCount(); i++) {
				Object item = a.getItem(i);
				if (item instanceof NoteListViewFragment.Item && ((NoteListViewFragment.Item) item).getDocId() != null) {
					into.add(((NoteListViewFragment.Item) item).getDocId());
				}
			}
		}
		// Recurses into every child, so notes shown by several adapters are all gathered, and the
		// set collapses duplicates.
		if (view instanceof ViewGroup) {
			for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) listed(((ViewGroup) view).getChildAt(i), into);
		}
		return into;
	}

	@Test
	public void importedNotesAreListedDeletedAndRestored() throws Exception {
		// startUp returns the intent that MainActivity is built with below.
		Intent next = SignedIn.startUp(cloud);
		ImportActivityTest.cabinetShown();
		// Both notes are imported through ImportActivity before the main screen exists.
		String one = ImportActivityTest.openWithTheApp(PdfWriteParseTest.writePdf(tmp.newFile("One.pdf"), 1, "One", null), "application/pdf").getStringExtra("docid");
		String two = ImportActivityTest.openWithTheApp(PdfWriteParseTest.writePdf(tmp.newFile("Two.pdf"), 1, "Two", null), "application/pdf").getStringExtra("docid");

		MainActivity main = Robolectric.buildActivity(MainActivity.class, next).setup().get();
		Set<String> shown = new HashSet<>();
		long end = System.currentTimeMillis() + 20000;
		// Polls for up to 20 s until both notes are listed.
		while (!(shown.contains(one) && shown.contains(two)) && System.currentTimeMillis() < end) {
			// the list reloads itself after a short delay (postDelayed): let the looper's clock run
			ShadowLooper.idleMainLooper(100, java.util.concurrent.TimeUnit.MILLISECONDS);
			Thread.sleep(20);
			// shown is rebuilt each round from what the list displays now, not added to.
			shown = listed(MainActivity.getNoteListViewFragment(main).getView(), new HashSet<String>());
		}
		assertTrue("the cabinet lists " + shown + ", not both notes", shown.contains(one) && shown.contains(two));

		// The context menu's delete moves a note to the recycle bin, and restore brings it back
		CabinetTreeItem top = FolderTreeViewFragment.getCurrentFolder();
		NoteListViewFragment list = MainActivity.getNoteListViewFragment(main);
		// Delete first asks for confirmation in a dialog tagged NoteList_deleteNote; its positive
		// button performs the delete.
		list.onSelect(null, com.zenvitec.ui.PopupCommand.CABINET_DELETE_NOTE, itemOf(list.getView(), one));
		ShadowLooper.idleMainLooper();
		androidx.appcompat.app.AlertDialog confirm = (androidx.appcompat.app.AlertDialog)
				((androidx.fragment.app.DialogFragment) list.getFragmentManager().findFragmentByTag("NoteList_deleteNote")).getDialog();
		confirm.getButton(android.content.DialogInterface.BUTTON_POSITIVE).performClick();
		ShadowLooper.idleMainLooper();
		assertTrue("the deleted note is still in its folder", !showing(main, top).contains(one));

		CabinetTreeItem bin = null;
		// The recycle bin is looked up among the top folder's children; bin stays null if there is
		// none.
		for (CabinetTreeItem c : top.getChildren()) if (c.getType() == CabinetTreeItem.Type.RECYCLE_BIN) bin = c;
		assertTrue("the note is not in the recycle bin", showing(main, bin).contains(one));
		// Restore acts on the note's item as listed now, in the recycle bin shown last.
		list.onSelect(null, com.zenvitec.ui.PopupCommand.CABINET_RESTORE_NOTE, itemOf(list.getView(), one));
		ShadowLooper.idleMainLooper();
		// Both notes must be back in the top folder's listing.
		Set<String> back = showing(main, top);
		assertTrue("the restored note is not back", back.contains(one) && back.contains(two));
	}

	/** The destination picker opens; a note moves or is copied into a folder of its drive. */
	@Test
	public void noteMovesThroughThePicker() throws Exception {
		pasteThroughThePicker(com.zenvitec.ui.PopupCommand.CABINET_MOVE_NOTE);
	}

	@Test
	public void noteIsCopiedThroughThePicker() throws Exception {
		pasteThroughThePicker(com.zenvitec.ui.PopupCommand.CABINET_COPY_NOTE);
	}

	// Shared by the move and copy tests. It sets up one imported note and a new folder A under the
	// top folder, then works the picker dialog tagged SelectNote.
	private void pasteThroughThePicker(com.zenvitec.ui.PopupCommand command) throws Exception {
		Intent next = SignedIn.startUp(cloud);
		ImportActivityTest.cabinetShown();
		String one = ImportActivityTest.openWithTheApp(PdfWriteParseTest.writePdf(tmp.newFile("One.pdf"), 1, "One", null), "application/pdf").getStringExtra("docid");
		MainActivity main = Robolectric.buildActivity(MainActivity.class, next).setup().get();
		CabinetTreeItem top = FolderTreeViewFragment.getCurrentFolder();
		MainActivity.createNewFolder(main, top, main);
		// typeAndDone enters the name into the new-folder dialog and confirms it.
		com.zenvitec.noteanytime.CabinetFolderTest.typeAndDone(main, "A");
		CabinetTreeItem a = null;
		// a stays null if no child is labelled A.
		for (CabinetTreeItem c : top.getChildren()) if ("A".equals(c.getLabelName())) a = c;
		assertTrue("the note is not listed", showing(main, top).contains(one));

		NoteListViewFragment list = MainActivity.getNoteListViewFragment(main);
		list.onSelect(null, command, itemOf(list.getView(), one));
		ShadowLooper.idleMainLooper();
		android.app.Dialog picker = ((androidx.fragment.app.DialogFragment) main.getSupportFragmentManager().findFragmentByTag("SelectNote")).getDialog();
		// the user taps folder A in the picker's grid, then its done button
		AdapterView<?> grid = picker.findViewById(com.zenvitec.noteanytime.R.id.cabinet_normal_view);
		// Each grid cell is built from the adapter, and the cell labelled A gets an ACTION_DOWN at
		// (1,1) on its thumbnail, the way a tap begins.
		for (int i = 0; i < grid.getAdapter().getCount(); i++) {
			View cell = grid.getAdapter().getView(i, null, grid);
			if ("A".equals(((android.widget.TextView) cell.findViewById(com.zenvitec.noteanytime.R.id.mainText)).getText().toString())) {
				cell.findViewById(com.zenvitec.noteanytime.R.id.thumbnail).dispatchTouchEvent(android.view.MotionEvent.obtain(0, 0, android.view.MotionEvent.ACTION_DOWN, 1, 1, 0));
			}
		}
		// Twenty rounds of idling with 20 ms sleeps give the picker and the paste time to finish.
		for (int i = 0; i < 20; i++) { ShadowLooper.idleMainLooper(); Thread.sleep(20); }
		picker.findViewById(com.zenvitec.noteanytime.R.id.dlg_right_button).findViewById(com.zenvitec.noteanytime.R.id.control_button_header).performClick();
		for (int i = 0; i < 20; i++) { ShadowLooper.idleMainLooper(); Thread.sleep(20); }

		Set<String> inA = showing(main, a);
		Set<String> inTop = showing(main, top);
		if (command == com.zenvitec.ui.PopupCommand.CABINET_MOVE_NOTE) {
			assertTrue("the note was not moved: A " + inA + ", top " + inTop, inA.contains(one) && !inTop.contains(one));
		} else {
			// A copy gets a new id. A must hold exactly one note, which is not the original, and
			// the original must stay in the top folder.
			assertTrue("no copy in A " + inA + ", or the original left the top " + inTop, inA.size() == 1 && !inA.contains(one) && inTop.contains(one));
			// a copy into the note's own folder is refused, as coded
			list.onSelect(null, command, itemOf(list.getView(), one));
			ShadowLooper.idleMainLooper();
			((androidx.fragment.app.DialogFragment) main.getSupportFragmentManager().findFragmentByTag("SelectNote")).getDialog()
					.findViewById(com.zenvitec.noteanytime.R.id.dlg_right_button).findViewById(com.zenvitec.noteanytime.R.id.control_button_header).performClick();
			ShadowLooper.idleMainLooper();
			// The refusal shows a message dialog tagged CabinetUtils_showMsgDialog.
			assertTrue("a copy into its own folder was not refused", main.getSupportFragmentManager().findFragmentByTag("CabinetUtils_showMsgDialog") != null);
		}
	}

	/** Deleting /Trips/ through the tree menu trashes the notes of /Trips/ and /Trips/Rome/, not those of /Work/Trips/. */
	@Test
	public void deletedFolderLeavesASameNamedFolderAlone() throws Exception {
		Intent next = SignedIn.startUp(cloud);
		ImportActivityTest.cabinetShown();
		MainActivity main = Robolectric.buildActivity(MainActivity.class, next).setup().get();
		CabinetTreeItem top = FolderTreeViewFragment.getCurrentFolder();
		// Builds /Trips/, /Trips/Rome/ and /Work/Trips/, so two folders named Trips sit at
		// different depths.
		CabinetTreeItem trips = newFolder(main, top, "Trips");
		CabinetTreeItem rome = newFolder(main, trips, "Rome");
		CabinetTreeItem workTrips = newFolder(main, newFolder(main, top, "Work"), "Trips");
		// One note goes into each folder, imported while that folder is open.
		String inTrips = importInto(main, trips, "One");
		String inRome = importInto(main, rome, "Two");
		String inWorkTrips = importInto(main, workTrips, "Three");

		FolderTreeViewFragment tree = (FolderTreeViewFragment) main.getSupportFragmentManager().findFragmentById(com.zenvitec.noteanytime.R.id.folder_tree_view_fragmnet);
		// Delete through the tree's menu; the yesNoDialog's positive button confirms it, and
		// twenty idle rounds follow.
		tree.onSelect(null, com.zenvitec.ui.PopupCommand.CABINET_DELETE_FOLDER, trips);
		ShadowLooper.idleMainLooper();
		((androidx.appcompat.app.AlertDialog) ((androidx.fragment.app.DialogFragment) main.getSupportFragmentManager().findFragmentByTag("yesNoDialog")).getDialog())
				.getButton(android.content.DialogInterface.BUTTON_POSITIVE).performClick();
		for (int i = 0; i < 20; i++) { ShadowLooper.idleMainLooper(); Thread.sleep(20); }
		CabinetTreeItem bin = null;
		for (CabinetTreeItem c : top.getChildren()) if (c.getType() == CabinetTreeItem.Type.RECYCLE_BIN) bin = c;
		Set<String> trashed = showing(main, bin);
		// Only the notes under the deleted /Trips/ may be in the bin, and the note of /Work/Trips/
		// must stay where it was.
		assertTrue("the recycle bin holds " + trashed, trashed.contains(inTrips) && trashed.contains(inRome) && !trashed.contains(inWorkTrips));
		assertTrue("/Work/Trips/ lost its note", showing(main, workTrips).contains(inWorkTrips));
	}

	// Creates a folder named name under parent through the dialog and returns its tree item.
	// Throws AssertionError if no child carries that label.
	private static CabinetTreeItem newFolder(MainActivity main, CabinetTreeItem parent, String name) throws Exception {
		MainActivity.createNewFolder(main, parent, main);
		com.zenvitec.noteanytime.CabinetFolderTest.typeAndDone(main, name);
		for (CabinetTreeItem c : parent.getChildren()) if (name.equals(c.getLabelName())) return c;
		throw new AssertionError("folder " + name + " was not made");
	}

	/** A note imported while the folder is open goes into it. */
	private String importInto(MainActivity main, CabinetTreeItem folder, String title) throws Exception {
		// Clicking the folder makes it the current one, which the import then uses as its
		// destination.
		main.onFolderItemClick(folder);
		String id = ImportActivityTest.openWithTheApp(PdfWriteParseTest.writePdf(tmp.newFile(title + ".pdf"), 1, title, null), "application/pdf").getStringExtra("docid");
		assertTrue("the note is not in " + folder.getAbsPath(), showing(main, folder).contains(id));
		return id;
	}

	/** The listed item of the note, from the list's adapters. */
	static NoteListViewFragment.Item itemOf(View view, String docId) {
		// Depth-first search that returns the first matching item, or null if the note is not
		// listed anywhere in the tree.
		if (view instanceof AdapterView) {
			Adapter a = ((AdapterView<?>) view).getAdapter();
			for (int i = 0; a != null && i < a.getCount(); i++) {
				Object item = a.getItem(i);
				if (item instanceof NoteListViewFragment.Item && docId.equals(((NoteListViewFragment.Item) item).getDocId())) return (NoteListViewFragment.Item) item;
			}
		}
		if (view instanceof ViewGroup) {
			for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
				NoteListViewFragment.Item found = itemOf(((ViewGroup) view).getChildAt(i), docId);
				if (found != null) return found;
			}
		}
		return null;
	}

	static Set<String> showing(MainActivity main, CabinetTreeItem folder) {
		NoteListViewFragment list = MainActivity.getNoteListViewFragment(main);
		// Reloads the list for folder, then advances the looper clock five times by 100 ms so
		// delayed reloads run before the list is read.
		list.update(folder, true);
		for (int i = 0; i < 5; i++) ShadowLooper.idleMainLooper(100, java.util.concurrent.TimeUnit.MILLISECONDS);
		return listed(list.getView(), new HashSet<String>());
	}

	/** A note that the user tags "urgent" through its tag dialog is found by the tag search. */
	@Test
	public void tagSearchFindsTheTaggedNote() throws Exception {
		Intent next = SignedIn.startUp(cloud);
		ImportActivityTest.cabinetShown();
		String one = ImportActivityTest.openWithTheApp(PdfWriteParseTest.writePdf(tmp.newFile("Memo.pdf"), 1, "Memo", null), "application/pdf").getStringExtra("docid");
		MainActivity main = Robolectric.buildActivity(MainActivity.class, next).setup().get();
		CabinetTreeItem top = FolderTreeViewFragment.getCurrentFolder();
		assertTrue("the note is not listed", showing(main, top).contains(one));

		// the note's context menu "set tags": a new tag "urgent", ticked, done
		NoteListViewFragment list = MainActivity.getNoteListViewFragment(main);
		// CABINET_EDIT_TAG opens SelectTagList. The first child of its new-tag button opens
		// EntryTag, where urgent is typed and confirmed.
		list.onSelect(null, com.zenvitec.ui.PopupCommand.CABINET_EDIT_TAG, itemOf(list.getView(), one));
		ShadowLooper.idleMainLooper();
		com.zenvitec.ui.dialog.SelectTagList select = (com.zenvitec.ui.dialog.SelectTagList) main.getSupportFragmentManager().findFragmentByTag("SelectTagList");
		((android.view.ViewGroup) select.getDialog().findViewById(com.zenvitec.noteanytime.R.id.cabinet_newtag_btn)).getChildAt(0).performClick();
		ShadowLooper.idleMainLooper();
		com.zenvitec.ui.dialog.EntryTag entry = (com.zenvitec.ui.dialog.EntryTag) main.getSupportFragmentManager().findFragmentByTag("EntryTag");
		((android.widget.EditText) entry.getDialog().findViewById(com.zenvitec.noteanytime.R.id.EntryTag_EditText)).setText("urgent");
		entry.onDone(null);
		ShadowLooper.idleMainLooper();
		android.widget.ListView tags = select.getDialog().findViewById(com.zenvitec.noteanytime.R.id.cabinet_select_tag_list_view);
		// Clicks the urgent row's view to tick it; other rows are left as they are.
		for (int i = 0; i < tags.getCount(); i++) {
			if ("urgent".equals(((com.zenvitec.dvm.fw.bean.DvmTagBean) tags.getItemAtPosition(i)).getName())) tags.performItemClick(tags.getAdapter().getView(i, null, tags), i, i);
		}
		// Done closes the tag dialog with urgent ticked for the note.
		select.onDone(null);
		ShadowLooper.idleMainLooper();

		// the cabinet's tag search, "urgent" ticked
		MainActivity.showSearchTagListDialog(main);
		ShadowLooper.idleMainLooper();
		com.zenvitec.ui.dialog.SearchTagList search = (com.zenvitec.ui.dialog.SearchTagList) main.getSupportFragmentManager().findFragmentByTag("SearchTagList");
		tags = search.getDialog().findViewById(com.zenvitec.noteanytime.R.id.cabinet_search_tag_list_view);
		for (int i = 0; i < tags.getCount(); i++) {
			if ("urgent".equals(((com.zenvitec.dvm.fw.bean.DvmTagBean) tags.getItemAtPosition(i)).getName())) tags.performItemClick(tags.getAdapter().getView(i, null, tags), i, i);
		}
		search.onDone(null);
		// The list is read while the search condition holds, and liftSearchCondition removes the
		// condition before the assertion runs.
		Set<String> found = showing(main, top);
		MainActivity.liftSearchCondition(main);
		assertTrue("the tag search finds " + found, found.contains(one));
	}
}
