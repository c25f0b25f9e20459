package com.zenvitec.nt;

import static org.junit.Assert.assertNotNull;

import android.content.Intent;

import com.zenvitec.cm.CmLog;
import com.zenvitec.noteanytime.EditorActivity;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;

/** Opens notes in EditorActivity the way StartupActivity and the cabinet build the editor intent. */
final class EditorTestSupport {

	private EditorTestSupport() {
	}

	/** The intent that StartupActivity.createOpenDocIntent and the cabinet build to open a note in the editor. */
	static Intent editorIntent(String command, String driveId, String docId) {
		Intent intent = new Intent(RuntimeEnvironment.getApplication(), EditorActivity.class);
		intent.putExtra("driveid", driveId);
		intent.putExtra("docid", docId);
		intent.putExtra("command", command);
		intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
		return intent;
	}

	private static final java.util.List<ActivityController<EditorActivity>> OPENED = new java.util.ArrayList<>();

	/** Closes the notes a test left open (CMD_CLOSE_DOCUMENT, as the back button does) and ends their editors. */
	static void closeAll() {
		for (ActivityController<EditorActivity> c : OPENED) {
			try {
				// an editor the test destroyed itself never finishes; the open note is another editor's
				if (!c.get().isFinishing() && !c.get().isDestroyed() && window() != null && window().getDocument() != null) {
					perform(NtCommand.CMD_CLOSE_DOCUMENT, null);
					waitFor(() -> c.get().isFinishing());
				}
				if (!c.get().isDestroyed()) c.pause().stop().destroy();
			} catch (RuntimeException e) {
				// already torn down
			}
		}
		OPENED.clear();
		waitForTaskThread();
	}

	static final String SYSTEM_SHEET = "com.zenvitec.noteanytime.sheet.system001.001";

	/**
	 * Puts the system sheet template that "newNote" copies into the library contents, as the library
	 * setup does from the app's init assets: a blank one-page note.
	 */
	static void installSystemSheetTemplate() throws Exception {
		com.zenvitec.dm.impl.contents.DmLibrarySheetTemplateContentsManager contents = com.zenvitec.dm.impl.contents.DmLibrarySheetTemplateContentsManager.getInstance();
		if (contents.existsContentsData(SYSTEM_SHEET, "sheettemplate")) return;
		java.io.File dir = com.zenvitec.cm.CmUtils.getTemporaryDataDirectory();
		java.io.File state = java.io.File.createTempFile("sheet", ".state", dir);
		com.zenvitec.df.model.IModelManager mm = NtDocumentTemplate.newDocument(dir, state.getName());
		mm.ensureSavedToStateData(new com.zenvitec.df.model.ModelManagerSaveContext());
		mm.close();
		if (!contents.writeContentsDataFromFile(state, SYSTEM_SHEET, "sheettemplate")) throw new AssertionError("template not stored");
	}

	/**
	 * The editor is reached after sign-in: the user settings hold the account as LoginDriver keeps it,
	 * with the app's licence given by the test's own call, and the cloud context has its REST host.
	 */
	static void signIn() {
		com.zenvitec.cs.dc.user.CsDCUserInfoSettings settings = com.zenvitec.cs.dc.user.CsDCUserInfoSettings.getInstanceFromSystemSettings();
		com.zenvitec.cs.dc.user.CsDCUserInfo info = settings.getUserInfo();
		info.userId = "u-editor-1";
		info.loginName = info.email = "u-editor-1@example.com";
		info.nickname = "editor";
		info.restHost = "127.0.0.1";
		info.autologin = true;
		info.alreadyLogined = true;
		java.util.HashMap<String, Object> cr = new java.util.HashMap<>();
		cr.put("licenseId", "CR");
		cr.put("expireDateVal", (double) (System.currentTimeMillis() + 86400000L));
		java.util.ArrayList<java.util.HashMap<String, Object>> list = new java.util.ArrayList<>();
		list.add(cr);
		info.licenseInfoCache = new java.util.HashMap<>();
		info.licenseInfoCache.put("licenselist", list);
		info.serverDate = new java.util.Date();
		settings.updateUserInfoForSettings(info);
		com.zenvitec.cs.CsCloudServiceContext.getInstance().setRestHost(info.restHost);
	}

	/**
	 * The app makes its drive's folders once a process, at the first start; each Robolectric test has a
	 * data folder of its own, so a later test in the same JVM makes them again here.
	 */
	static void ensureDriveFolders() {
		Object dm = com.zenvitec.dvm.DvmDriveManager.getInstance().getDvmDocumentManager(null);
		if (dm instanceof com.zenvitec.dvm.impl.DvmZenvitecCloudDocumentManager) {
			com.zenvitec.sd.SdDriveDocumentManager sd = ((com.zenvitec.dvm.impl.DvmZenvitecCloudDocumentManager) dm).sdDocumentManager();
			if (sd != null) new java.io.File(sd.contentsPathWithDocId("x")).getParentFile().mkdirs();
		}
	}

	/** Starts the editor and runs the main looper (and the task threads) until its document is loaded. */
	static ActivityController<EditorActivity> open(Intent intent) {
		if (System.getProperty("editor.log") != null) {
			CmLog.initialize(true, "editor", "editor", "editor.log.ctrl");
			org.robolectric.shadows.ShadowLog.stream = System.out;
		}
		signIn();
		org.robolectric.shadows.ShadowEnvironment.setExternalStorageState(android.os.Environment.MEDIA_MOUNTED); // as on a device
		try {
			installSystemSheetTemplate();
		} catch (Exception e) {
			throw new AssertionError(e);
		}
		ensureDriveFolders();
		ActivityController<EditorActivity> controller = Robolectric.buildActivity(EditorActivity.class, intent).setup();
		OPENED.add(controller);
		waitFor(() -> window() != null && window().isNotePrepared());
		assertNotNull("the editor loaded no document", controller.get().getMainSheet());
		idle();
		return controller;
	}

	/** Runs posted work until the condition holds, several minutes at most (a busy machine opens and saves slowly). */
	static boolean waitFor(java.util.function.BooleanSupplier done) {
		return com.zenvitec.un.UnEditor.waitFor(done);
	}

	/**
	 * Runs posted work until no task holds the one task thread. The idle listeners' autosave and sync
	 * take it when a note has sat for 3 s (a loaded machine opens slowly), and NtShare turns a send
	 * away meanwhile.
	 */
	static void waitForTaskThread() {
		waitFor(() -> !com.zenvitec.cm.CmTaskManager.getInstance().isBusy());
	}

	static void idle() {
		com.zenvitec.un.UnEditor.idle();
	}

	/** Runs an editor command as the menus do and waits until the editor is idle again. */
	static boolean perform(NtCommand command, com.zenvitec.cm.CmContext options) {
		// a menu runs a command only while the editor is idle
		waitFor(() -> window().isNotePrepared());
		return com.zenvitec.un.UnEditor.perform(command, options);
	}

	/** Taps a control as a finger does: the view itself, or the part of it that takes the click (UiButton's base). */
	static void tap(android.view.View view) {
		android.view.View target = clickable(view);
		if (target == null) throw new AssertionError("nothing to tap in " + view);
		target.performClick();
		idle();
	}

	private static android.view.View clickable(android.view.View view) {
		if (view.hasOnClickListeners()) return view;
		if (view instanceof android.view.ViewGroup) {
			android.view.ViewGroup group = (android.view.ViewGroup) view;
			for (int i = 0; i < group.getChildCount(); i++) {
				android.view.View found = clickable(group.getChildAt(i));
				if (found != null) return found;
			}
		}
		return null;
	}

	static NtNoteController sheet() {
		return window().getMainSheet();
	}

	static NtEditorWindowController window() {
		return NtEditorWindowController.getInstance();
	}
}
