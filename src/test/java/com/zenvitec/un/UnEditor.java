/*
 * Opens EditorActivity under Robolectric and drives it as a user would, for the editor tests. open
 * first puts the preconditions in place: a rest host, a signed-in user and the system sheet
 * template. It then builds the activity with the open-doc intent and pumps the main looper until
 * the note is prepared. perform runs commands through the NtEditorWindowController singleton and
 * waits for them to take effect. stroke turns view points into a stylus touch sequence. The static
 * OPENED list and current hold the controllers that closeAll and closeAndReopen end, so open must
 * come before window(), sheet(), drawUnit() or perform, and closeAll belongs in each test's
 * teardown.
 */
package com.zenvitec.un;

import static org.junit.Assert.assertNotNull;

import android.content.Intent;
import android.graphics.PointF;
import android.os.Looper;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;

import com.zenvitec.cm.CmContext;
import com.zenvitec.cm.CmLog;
import com.zenvitec.noteanytime.EditorActivity;
import com.zenvitec.nt.NtCommand;
import com.zenvitec.nt.NtEditorWindowController;
import com.zenvitec.nt.NtNoteController;
import com.zenvitec.un.draw2.unit.DrUnUnitController;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowLooper;

/**
 * Test helper: opens a note in EditorActivity with the intent StartupActivity.createOpenDocIntent builds, runs
 * the editor's commands and sends touch events to the page view.
 */
public final class UnEditor {
	/**
	 * Contents id under which installSystemSheetTemplate checks for and stores the template,
	 * always with the type "sheettemplate".
	 */
	public static final String SYSTEM_SHEET = "com.zenvitec.noteanytime.sheet.system001.001";

	private UnEditor() {
	}

	/** The intent StartupActivity.createOpenDocIntent builds for a note that is no template. */
	public static Intent openDocIntent(String driveId, String docId) {
		Intent intent = new Intent(RuntimeEnvironment.getApplication(), EditorActivity.class);
		intent.putExtra("driveid", driveId);
		intent.putExtra("docid", docId);
		// A null docId asks for a new note, any other for that note: openDocIntent(null, null)
		// carries "newNote" and openDocIntent("d", "n1") carries "editNote".
		intent.putExtra("command", docId == null ? "newNote" : "editNote");
		intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
		return intent;
	}

	/** The blank system sheet that a new note copies, kept in the library contents as the library setup does. */
	public static void installSystemSheetTemplate() throws Exception {
		com.zenvitec.dm.impl.contents.DmLibrarySheetTemplateContentsManager contents = com.zenvitec.dm.impl.contents.DmLibrarySheetTemplateContentsManager.getInstance();
		// Returns early when the template is already stored, so repeated opens in one run do not
		// write it again.
		if (contents.existsContentsData(SYSTEM_SHEET, "sheettemplate")) return;
		java.io.File dir = com.zenvitec.cm.CmUtils.getTemporaryDataDirectory();
		// createTempFile gives a unique name in the temporary data directory, and newDocument
		// builds the sheet's state under that name. The state is saved and closed before its file
		// is copied into the library contents.
		java.io.File state = java.io.File.createTempFile("sheet", ".state", dir);
		com.zenvitec.df.model.IModelManager mm = com.zenvitec.nt.NtDocumentTemplate.newDocument(dir, state.getName());
		mm.ensureSavedToStateData(new com.zenvitec.df.model.ModelManagerSaveContext());
		mm.close();
		// A false result fails the setup at once, rather than leaving a later open with no sheet
		// to copy.
		if (!contents.writeContentsDataFromFile(state, SYSTEM_SHEET, "sheettemplate")) throw new AssertionError("template not stored");
	}

	/** Opens a new note (docId null) or a kept one in the editor and waits until its page is ready. */
	public static ActivityController<EditorActivity> open(String driveId, String docId) {
		// Setting the system property "editor.log" turns on the app log and sends Robolectric's
		// log to standard output.
		if (System.getProperty("editor.log") != null) {
			CmLog.initialize(true, "units", "units", "units.log.ctrl");
			org.robolectric.shadows.ShadowLog.stream = System.out;
		}
		// Set only when no host is known, so a host set elsewhere stays in place.
		if (com.zenvitec.cs.CsCloudServiceContext.getInstance().getRestHost() == null) {
			com.zenvitec.cs.CsCloudServiceContext.getInstance().setRestHost("127.0.0.1");
		}
		// the editor is reached after sign-in: a user is known
		com.zenvitec.cs.dc.user.CsDCUserInfoSettings users = com.zenvitec.cs.dc.user.CsDCUserInfoSettings.getInstanceFromSystemSettings();
		com.zenvitec.cs.dc.user.CsDCUserInfo user = users.getUserInfo();
		// The user is filled in and written back only when no user id is known, so a stored user
		// is left as it is.
		if (user.userId == null) {
			user.userId = "u-units";
			user.loginName = user.email = "u-units@example.com";
			user.nickname = "u-units";
			user.alreadyLogined = true;
			users.updateUserInfoForSettings(user);
		}
		// Wraps the checked exceptions so that open needs no throws clause and a failure still
		// fails the test.
		try {
			installSystemSheetTemplate();
		} catch (Exception e) {
			throw new AssertionError(e);
		}
		// setup runs the lifecycle up to a resumed, visible activity, so the page view is laid out
		// and can take touches.
		ActivityController<EditorActivity> controller = Robolectric.buildActivity(EditorActivity.class, openDocIntent(driveId, docId)).setup().visible();
		// window() stays null until the editor registers its window controller, hence the null
		// check. A timeout is not reported here; the assertion below fails when no document
		// loaded.
		waitFor(() -> window() != null && window().isNotePrepared());
		assertNotNull("the editor loaded no document", controller.get().getMainSheet());
		idle();
		// Recorded only after the page is ready, so an open that failed is never closed by
		// closeAll.
		current = controller;
		OPENED.add(controller);
		return controller;
	}

	/**
	 * Every controller opened since the last closeAll. It is static, so it is shared across tests
	 * until closeAll clears it.
	 */
	private static final java.util.List<ActivityController<EditorActivity>> OPENED = new java.util.ArrayList<ActivityController<EditorActivity>>();

	/** Closes the notes the test opened (as the editor's close command does) so the next test starts afresh. */
	public static void closeAll() {
		for (ActivityController<EditorActivity> c : OPENED) {
			try {
				// The close command, which saves the note and finishes the activity, is sent only
				// while the activity is not already finishing and a document is loaded.
				if (!c.get().isFinishing() && window() != null && window().getDocument() != null) {
					perform(NtCommand.CMD_CLOSE_DOCUMENT, null);
					waitFor(() -> c.get().isFinishing());
				}
				// Runs the rest of the lifecycle so no activity stays alive into the next test.
				// RuntimeExceptions from controllers already ended are swallowed.
				if (!c.get().isDestroyed()) c.pause().stop().destroy();
			} catch (RuntimeException e) {
				// already closed
			}
		}
		OPENED.clear();
		// Waits for background tasks such as the save to end, so they do not run into the next
		// test.
		waitFor(() -> !com.zenvitec.cm.CmTaskManager.getInstance().isBusy());
	}

	/**
	 * Controller from the latest open; closeAndReopen destroys it.
	 */
	private static ActivityController<EditorActivity> current;

	/** Opens a new note. */
	public static EditorActivity open() {
		return open(null, null).get();
	}

	/** Closes the note with the editor's close command (which saves it) and opens it again from its id. */
	public static EditorActivity closeAndReopen(EditorActivity editor) {
		// Ids are read before the close command, while the window still holds the document, so the
		// same note can be opened again with "editNote".
		String docId = window().getDocumentID();
		String driveId = window().getDriveID();
		perform(NtCommand.CMD_CLOSE_DOCUMENT, null);
		waitFor(() -> editor.isFinishing());
		if (!editor.isFinishing()) throw new AssertionError("the editor did not close");
		// The close command only finishes the activity; the controller takes it through pause,
		// stop and destroy before the note is reopened.
		current.pause().stop().destroy();
		idle();
		return open(driveId, docId).get();
	}

	/**
	 * Each round idles the main looper, checks the condition and sleeps 25 ms so background
	 * threads can progress. 12000 rounds × 25 ms gives at least 300 s. An interrupt restores the
	 * flag and returns false; after the last round the condition is checked once more.
	 */
	public static boolean waitFor(java.util.function.BooleanSupplier done) {
		for (int i = 0; i < 12000; i++) { // several minutes: a busy machine opens and saves slowly
			ShadowLooper.idleMainLooper();
			if (done.getAsBoolean()) return true;
			try {
				Thread.sleep(25);
			} catch (InterruptedException e) {
				Thread.currentThread().interrupt();
				return false;
			}
		}
		return done.getAsBoolean();
	}

	/**
	 * Five rounds, each draining the main looper in two ways, so tasks posted by tasks that just
	 * ran also run.
	 */
	public static void idle() {
		for (int i = 0; i < 5; i++) {
			ShadowLooper.idleMainLooper();
			org.robolectric.Shadows.shadowOf(Looper.getMainLooper()).idle();
		}
	}

	/** Runs an editor command as the menus do. */
	public static boolean perform(NtCommand command, CmContext options) {
		// The activity is taken before the command, so the wait after a close checks the same
		// activity.
		android.app.Activity editor = window().getEditorDelegate().getActivity();
		boolean done = window().performCommand(command, options);
		// a closed note is never prepared again: its editor finishes and its save ends
		if (command == NtCommand.CMD_CLOSE_DOCUMENT) waitFor(() -> editor.isFinishing() && !com.zenvitec.cm.CmTaskManager.getInstance().isBusy());
		else waitFor(() -> window() == null || window().isNotePrepared());
		idle();
		return done;
	}

	/**
	 * Reads arguments in key/value pairs whose keys must be Strings: ext("index", NoteMode.PEN)
	 * sets one extra, "index". An odd count fails on the last key.
	 */
	public static CmContext ext(Object... keyValues) {
		CmContext context = new CmContext();
		for (int i = 0; i < keyValues.length; i += 2) {
			context.setExtData((String) keyValues[i], keyValues[i + 1]);
		}
		return context;
	}

	public static NtEditorWindowController window() {
		return NtEditorWindowController.getInstance();
	}

	public static NtNoteController sheet() {
		return window().getMainSheet();
	}

	/** The drawing unit of the current page's edit layer. */
	public static DrUnUnitController drawUnit() {
		// The cast fails if the current page's root unit is not a drawing unit.
		return (DrUnUnitController) sheet().getCurrentRootUnitController();
	}

	/** The page view the editor draws the note in and takes touches from. */
	public static View page(EditorActivity editor) {
		try {
			// Reads the private field "_rootView"; if it cannot be read, the test fails with an
			// AssertionError.
			java.lang.reflect.Field f = EditorActivity.class.getDeclaredField("_rootView");
			f.setAccessible(true);
			return (View) f.get(editor);
		} catch (ReflectiveOperationException e) {
			throw new AssertionError(e);
		}
	}

	/** Draws one stroke with a finger/pen through the given view points (x0, y0, x1, y1, ...). */
	public static void stroke(View view, float... xy) {
		// Every event shares the down time and comes 16 ms after the one before. xy needs at least
		// one pair; a single pair gives a down and an up at the same point, which is a tap. The 13
		// points of line(..., 12) give one down, 12 moves and an up at the last point.
		long down = SystemClock.uptimeMillis();
		long t = down;
		view.dispatchTouchEvent(event(down, t, MotionEvent.ACTION_DOWN, xy[0], xy[1]));
		for (int i = 2; i < xy.length; i += 2) {
			t += 16;
			view.dispatchTouchEvent(event(down, t, MotionEvent.ACTION_MOVE, xy[i], xy[i + 1]));
		}
		t += 16;
		view.dispatchTouchEvent(event(down, t, MotionEvent.ACTION_UP, xy[xy.length - 2], xy[xy.length - 1]));
		idle();
	}

	/** A line from (x0,y0) to (x1,y1) sampled in n steps, as view points for stroke(). */
	public static float[] line(float x0, float y0, float x1, float y1, int n) {
		// Gives n + 1 points, both ends included: line(0, 0, 10, 0, 2) gives (0,0), (5,0), (10,0).
		// An n of zero gives NaN coordinates.
		float[] xy = new float[2 * (n + 1)];
		for (int i = 0; i <= n; i++) {
			xy[2 * i] = x0 + (x1 - x0) * i / n;
			xy[2 * i + 1] = y0 + (y1 - y0) * i / n;
		}
		return xy;
	}

	/**
	 * Builds a one-pointer event with pointer id 0, a stylus tool type and source, and pressure
	 * 0.6, so the editor takes it as pen input rather than a finger.
	 */
	private static MotionEvent event(long down, long time, int action, float x, float y) {
		MotionEvent.PointerProperties[] props = { new MotionEvent.PointerProperties() };
		props[0].id = 0;
		props[0].toolType = MotionEvent.TOOL_TYPE_STYLUS;
		MotionEvent.PointerCoords[] coords = { new MotionEvent.PointerCoords() };
		coords[0].x = x;
		coords[0].y = y;
		coords[0].pressure = 0.6f;
		coords[0].size = 1;
		return MotionEvent.obtain(down, time, action, 1, props, coords, 0, 0, 1, 1, 0, 0, android.view.InputDevice.SOURCE_STYLUS, 0);
	}

	public static PointF pt(float x, float y) {
		return new PointF(x, y);
	}
}
