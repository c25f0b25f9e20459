/*
 * Takes a class box from its creation to a room opened from the share view. The teacher creates
 * the box and fetches its join code, and the student joins with it. The teacher then writes one
 * stroke on a copied note of the box, shares it as a room and syncs. openFromTheShareView lists
 * the room, taps it and waits for the editor, and strokes() counts what the editor shows. The
 * student repeats the opening after joining the room and losing the note's local contents.
 */
package com.zenvitec.ns;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.GridView;
import android.widget.RadioButton;
import android.widget.TextView;

import androidx.fragment.app.DialogFragment;

import com.zenvitec.cm.CmTaskManager;
import com.zenvitec.cm.CmUtils;
import com.zenvitec.cs.ShadowLicensedUserSettings;
import com.zenvitec.cs.StubCloud;
import com.zenvitec.cs.dc.CsCloudService;
import com.zenvitec.cs.dc.params.CsCreateClassBoxParam;
import com.zenvitec.cs.dc.params.CsGetClassCodeParam;
import com.zenvitec.cs.dc.params.CsJoinClassBoxParam;
import com.zenvitec.cs.dc.response.CsCreateClassBoxResponse;
import com.zenvitec.cs.dc.response.CsGetClassCodeResponse;
import com.zenvitec.df.controller.DfController;
import com.zenvitec.dm.DriveSyncTest;
import com.zenvitec.dm.FreshDrives;
import com.zenvitec.dvm.DvmDriveManager;
import com.zenvitec.dvm.fw.DvmDocumentManager;
import com.zenvitec.noteanytime.EditorActivity;
import com.zenvitec.noteanytime.R;
import com.zenvitec.ns.NsCollaboTestSupport.Account;
import com.zenvitec.nt.NtCommand;
import com.zenvitec.nt.NtNoteController;
import com.zenvitec.nt.NtPageController;
import com.zenvitec.ui.cabinet.ShareViewActivity;
import com.zenvitec.ui.cabinet.ShareViewNormalGridView;
import com.zenvitec.un.UnEditor;
import com.zenvitec.un.draw2.unit.DrUnUnitController;

import org.junit.After;
import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.LooperMode;
import org.robolectric.shadows.ShadowLooper;

import java.io.File;
import java.util.ArrayList;

/**
 * A note of a class box shared as a room opens from the share view with its strokes, for the teacher
 * who shared it and for a student of the class who joined the room. Both use this device in turn.
 */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = ShadowLicensedUserSettings.class)
@LooperMode(LooperMode.Mode.PAUSED)
public class ShareViewOpenRoomTest {
	@Rule public StubCloud cloud = new StubCloud();
	/**
	 * Holds every activity the test builds, in order. close and tearDown skip those already
	 * destroyed, so each one is destroyed once even when both run.
	 */
	private final ArrayList<ActivityController<?>> screens = new ArrayList<>();

	@After
	public void tearDown() throws InterruptedException {
		for (ActivityController<?> c : screens) if (!c.get().isDestroyed()) c.pause().stop().destroy();
		UnEditor.closeAll();
		// The logout runs on its own thread while this thread keeps idling the paused main looper,
		// so main-looper work the logout waits on can still run. After 10000 ms the loop gives up
		// without failing.
		Thread logout = new Thread(() -> NsCollaboManager.getInstance().logoutRoomSocket());
		logout.start();
		long end = System.currentTimeMillis() + 10000;
		while (logout.isAlive() && System.currentTimeMillis() < end) {
			ShadowLooper.idleMainLooper();
			logout.join(20);
		}
	}

	/** The strokes on the open note's first page, over all its layers. */
	private static int strokes() {
		NtPageController page = (NtPageController) UnEditor.sheet().getChild(0);
		int n = 0;
		// Only layers whose first child is a DrUnUnitController count, and their element counts
		// are summed, so one drawn line on one layer gives 1.
		for (DfController layer : page.getChildren()) if (layer.getChild(0) instanceof DrUnUnitController) n += ((DrUnUnitController) layer.getChild(0)).elementCount();
		return n;
	}

	/** The radio button a UiRadioButton takes its taps on. */
	private static View radioIn(View v) {
		// Searches depth-first: it returns the view itself if it is a RadioButton, else the first
		// one found among its children in order, else null.
		if (v instanceof RadioButton) return v;
		if (v instanceof ViewGroup) for (int i = 0; i < ((ViewGroup) v).getChildCount(); i++) {
			View radio = radioIn(((ViewGroup) v).getChildAt(i));
			if (radio != null) return radio;
		}
		return null;
	}

	/** Opens the share view on the rooms without an open date (its category button), taps the room and opens the editor it starts. */
	private EditorActivity openFromTheShareView(String title) throws Exception {
		ActivityController<ShareViewActivity> view = Robolectric.buildActivity(ShareViewActivity.class).create().start().resume();
		screens.add(view);
		radioIn(view.get().findViewById(R.id.shareview_category_not_set_open_date)).performClick();
		// not made visible: the grid sizes itself after each layout (onLayoutChange posts setLayoutParams), which the paused looper would run without end
		GridView grid = view.get().findViewById(R.id.cabinet_normal_view);
		TextView shown = null;
		long end = System.currentTimeMillis() + 20000; // the screen asks the server for the rooms
		// Each round idles the main looper, sleeps 20 ms and lays the grid out by hand at 800 by
		// 800. It stops once a row titled as asked is found or 20 seconds pass.
		while ((shown == null || !title.equals(shown.getText().toString())) && System.currentTimeMillis() < end) {
			ShadowLooper.idleMainLooper();
			Thread.sleep(20);
			grid.measure(View.MeasureSpec.makeMeasureSpec(800, View.MeasureSpec.EXACTLY), View.MeasureSpec.makeMeasureSpec(800, View.MeasureSpec.EXACTLY));
			grid.layout(0, 0, 800, 800); // one layout pass of the grid, which makes its rows
			shown = grid.findViewById(R.id.shareTitle);
		}
		assertNotNull("no room listed", shown);
		assertEquals(title, shown.getText().toString());
		// getPositionForView gives the adapter position, but the click needs the child view, found
		// by subtracting the first visible position; row 3 with first visible 0 is child 3.
		int row = grid.getPositionForView(shown);
		UnEditor.waitFor(() -> !CmTaskManager.getInstance().isBusy()); // a tap while a task runs is ignored
		CmTaskManager.getInstance().touch();
		grid.performItemClick(grid.getChildAt(row - grid.getFirstVisiblePosition()), row, grid.getItemIdAtPosition(row));
		Intent next = null;
		end = System.currentTimeMillis() + 30000; // the note is fetched in the background
		// getNextStartedActivity takes Intents off the share view's queue one at a time. Any
		// started activity other than EditorActivity is passed over until the editor's Intent
		// arrives or 30 seconds pass.
		while ((next == null || !EditorActivity.class.getName().equals(next.getComponent().getClassName())) && System.currentTimeMillis() < end) {
			ShadowLooper.idleMainLooper();
			Thread.sleep(20);
			next = shadowOf(view.get()).getNextStartedActivity();
		}
		assertNotNull("the note did not open", next);
		// The editor is built from that Intent, made visible, and kept in screens to be destroyed
		// later.
		ActivityController<EditorActivity> editor = Robolectric.buildActivity(EditorActivity.class, next).setup().visible();
		screens.add(editor);
		// waitFor's result is asserted, so a note that never becomes prepared fails here rather
		// than at the stroke count.
		assertTrue("the editor loaded nothing", UnEditor.waitFor(() -> UnEditor.window() != null && UnEditor.window().isNotePrepared()));
		return editor.get();
	}

	/**
	 * Closes through the editor's own command, then destroys every screen kept so far, the share
	 * view included, and idles the looper, so nothing stays open for the next opening.
	 */
	private void close(EditorActivity editor) {
		UnEditor.perform(NtCommand.CMD_CLOSE_DOCUMENT, null);
		assertTrue("the editor did not close", UnEditor.waitFor(editor::isFinishing));
		for (ActivityController<?> c : screens) if (!c.get().isDestroyed()) c.pause().stop().destroy();
		UnEditor.idle();
	}

	@Test
	public void teacherAndStudentOpenTheRoomFromTheShareView() throws Exception {
		FreshDrives.reset();
		Account teacher = NsCollaboTestSupport.account(cloud, "pw-teacher"), student = NsCollaboTestSupport.account(cloud, "pw-student");
		NsCollaboTestSupport.signInAtSchool(cloud, teacher, "school1");
		CsCreateClassBoxParam box = new CsCreateClassBoxParam();
		box.groupName = "Class 1A";
		// Runs as the teacher, who is signed in now; the response's driveId is the new class box's
		// id, which every later lookup uses.
		String boxId = ((CsCreateClassBoxResponse) CsCloudService.executeWithAutoLoginFor("executeCreateClassBoxWithParams", box)).driveId;
		CsGetClassCodeParam code = new CsGetClassCodeParam();
		code.driveId = boxId;
		CsJoinClassBoxParam join = new CsJoinClassBoxParam();
		// The join code is fetched while the teacher is still signed in, before the student signs
		// in to use it.
		join.joinCode = ((CsGetClassCodeResponse) CsCloudService.executeWithAutoLoginFor("executeGetClassCodeWithParams", code)).joinCode;
		NsCollaboTestSupport.signInAtSchool(cloud, student, "school1");
		assertEquals(0, CsCloudService.executeWithAutoLoginFor("executeJoinClassBoxWithParams", join).errorCode);

		// the teacher writes on a note of the class box and shares it as a room (the editor's share command and dialog)
		NsCollaboTestSupport.signInAtSchool(cloud, teacher, "school1");
		DriveSyncTest.fullSync();
		NsCollaboTestSupport.deviceId();
		// A new note is copied from the document manager of the null drive into the class box's
		// manager, and the copy's id is what the editor opens.
		String boxDocId = DvmDriveManager.getInstance().getDvmDocumentManager(null).copyDocument(DriveSyncTest.newNote("Lesson"),
				DvmDriveManager.getInstance().getDvmDocumentManager(boxId), new ArrayList<>(), false).getDocumentId();
		EditorActivity editor = UnEditor.open(boxId, boxDocId).get();
		UnEditor.perform(NtCommand.CMD_SET_NOTEMODE, UnEditor.ext("index", NtNoteController.NoteMode.PEN));
		// Draws one horizontal line from (40, 80) to (260, 80), the single stroke that both
		// openings later expect.
		UnEditor.stroke(UnEditor.page(editor), UnEditor.line(40, 80, 260, 80, 12));
		UnEditor.perform(NtCommand.CMD_COLLABO_NEW_DOCUMENT, null);
		DialogFragment[] share = new DialogFragment[1];
		// The lambda stores the fragment in a one-element array because it cannot assign a local.
		// The wait ends once the "createRoomSub" fragment exists and has its Dialog.
		assertTrue("no share dialog", UnEditor.waitFor(() -> (share[0] = (DialogFragment) editor.getSupportFragmentManager().findFragmentByTag("createRoomSub")) != null
				&& share[0].getDialog() != null));
		((TextView) share[0].getDialog().findViewById(R.id.titleEdit)).setText("Lesson note");
		share[0].getDialog().findViewById(R.id.dlg_right_button).findViewById(R.id.control_button_header).performClick(); // "done"
		NsCollaboManager m = NsCollaboManager.getInstance();
		// Sharing counts as done when the open document is a collaboration document and the
		// manager reports ONLINE; only then is the room id read.
		assertTrue("not shared", UnEditor.waitFor(() -> UnEditor.window().getDocument() != null && UnEditor.window().getDocument().isCollabo()
				&& m.connectStatus() == NsCollaboManager.ConnectStatus.ONLINE));
		String roomId = m.roomId();
		UnEditor.closeAll();
		DriveSyncTest.fullSync(); // the class box's copy of the room's note goes up

		EditorActivity atTeacher = openFromTheShareView("Lesson note");
		assertTrue(UnEditor.window().getDocument().isCollabo());
		// The teacher's reopened note must hold exactly the one line drawn above.
		assertEquals(1, strokes());
		close(atTeacher);

		// a student of the class joins the room (the lobby's login that opening a shared note sends) and signs in here
		NsCollaboTestSupport.loginRoom(student, roomId);
		NsCollaboTestSupport.signInAtSchool(cloud, student, "school1");
		DriveSyncTest.fullSync();
		// as on the student's own tablet, the class box's note is there as the sync brought it, without its contents: opening it fetches them
		DvmDocumentManager inBox = DvmDriveManager.getInstance().getDvmDocumentManager(boxId);
		// For every document id the box links to this room for the student's company, the contents
		// file or folder is deleted, while the ids themselves stay.
		for (String id : inBox.getDocumentIDsFromRoom(roomId, student.companyId)) CmUtils.deleteDirOrFile(new File(inBox.contentsPathWithDocId(id)));
		EditorActivity atStudent = openFromTheShareView("Lesson note");
		assertTrue(UnEditor.window().getDocument().isCollabo());
		assertEquals(1, strokes());
		close(atStudent);
	}

	@Test
	public void roomGridIsShownAgainAfterTwoQuickResizes() {
		Activity screen = Robolectric.buildActivity(Activity.class).setup().get();
		ShareViewNormalGridView grid = new ShareViewNormalGridView(screen);
		screen.setContentView(grid);
		// The first idle runs what setting the content posted, so the two layouts below start from
		// a settled looper.
		ShadowLooper.idleMainLooper();
		// two size changes before the grid's posted relayout runs, as on a rotation
		grid.layout(0, 0, 800, 600);
		grid.layout(0, 0, 600, 800);
		// A single idle runs whatever both size changes posted, and the grid must end up VISIBLE.
		ShadowLooper.idleMainLooper();
		assertEquals("the room grid stayed hidden", View.VISIBLE, grid.getVisibility());
	}
}
