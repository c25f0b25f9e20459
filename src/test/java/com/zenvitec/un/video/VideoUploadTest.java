/*
 * Uploads an imported video and then finds it in the cloud list. After signing in to the StubCloud
 * rule, importVideo from VideoImportTest puts a unit in the note and the unit's upload command
 * runs. A polling loop then keeps opening the MfFileListDialog until its adapter holds a
 * RemoteFileItem. The loop reopens the list when it is closed and closes it when it stays without
 * the item, so the list is opened afresh until the upload shows.
 */
package com.zenvitec.un.video;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import android.Manifest;

import androidx.fragment.app.DialogFragment;
import androidx.recyclerview.widget.RecyclerView;

import com.zenvitec.cm.CmContext;
import com.zenvitec.cs.StubCloud;
import com.zenvitec.media.MediaUploadTest;
import com.zenvitec.media.video.VfVideoFileManager;
import com.zenvitec.media.video.dialog.FileListAdapter;
import com.zenvitec.media.video.dialog.MfFileListDialog;
import com.zenvitec.media.video.dialog.RemoteFileItem;
import com.zenvitec.noteanytime.EditorActivity;
import com.zenvitec.noteanytime.R;
import com.zenvitec.nt.NtCommand;
import com.zenvitec.un.UnEditor;

import org.junit.After;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.Shadows;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowLooper;

/**
 * A video unit's movie is sent to the video server (CMD_VIDEO_UPLOAD_TO_MEDIASERVER,
 * VfUploader) and then shows in the editor's list of the cloud's videos (CMD_VIDEO_ADD_FROM_MEDIASERVER,
 * MfFileListDialog).
 */
@RunWith(RobolectricTestRunner.class)
public class VideoUploadTest {
	/**
	 * JUnit makes a new test instance for each test, so each test gets its own StubCloud.
	 */
	@Rule
	public StubCloud cloud = new StubCloud();

	private ActivityController<EditorActivity> editor;

	@Before
	public void host() {
		if (System.getProperty("media.log") != null) {
			com.zenvitec.cm.CmLog.initialize(true, "media", "media", "media.log.ctrl");
			org.robolectric.shadows.ShadowLog.stream = System.out;
		}
		Shadows.shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.WRITE_EXTERNAL_STORAGE);
	}

	@After
	public void closeEditor() {
		if (editor != null) editor.pause().stop().destroy();
	}

	@Test
	public void videoIsUploadedAndListed() throws Exception {
		// Signed in before the editor opens.
		MediaUploadTest.signIn(cloud);
		editor = UnEditor.open(null, null);
		// importVideo registered only lesson.mp4; the loop after it gives videoAt every file in
		// the album folder, so the kept file's name need not be known.
		UnVideoUnit unit = VideoImportTest.importVideo(editor);
		// the note keeps the trimmed movie under its ticket's name: the host's media reader knows it there too
		for (java.io.File kept : VfVideoFileManager.getInstance().getAlbumStorageFolder().listFiles()) VideoImportTest.videoAt(kept);
		// Runs through the unit's own command manager with an empty CmContext, not through
		// UnEditor.perform.
		unit.getCommandManager().execCommand(NtCommand.CMD_VIDEO_UPLOAD_TO_MEDIASERVER, new CmContext());

		// the list of the server's videos, opened again until the uploaded one is in it
		final RemoteFileItem[] found = {null};
		// Counts rounds with the dialog closed or still without the item; the count drives both
		// the reopening and the dismissal below.
		final int[] tick = {0};
		for (int i = 0; i < 60000 && found[0] == null; i++) { // several minutes
			ShadowLooper.idleMainLooper(10, java.util.concurrent.TimeUnit.MILLISECONDS);
			Thread.sleep(5);
			DialogFragment d = (DialogFragment) editor.get().getSupportFragmentManager().findFragmentByTag(MfFileListDialog.class.getSimpleName());
			if (d == null || d.getDialog() == null) {
				// This fires at tick 0, 50, 100 and so on: the first closed round asks for the
				// list at once, and after that every 50th closed round asks again.
				if (tick[0]++ % 50 == 0) UnEditor.perform(NtCommand.CMD_VIDEO_ADD_FROM_MEDIASERVER, null);
				continue;
			}
			RecyclerView list = d.getDialog().findViewById(R.id.fileListView);
			FileListAdapter adapter = (FileListAdapter) list.getAdapter();
			// A null adapter is skipped; if there are several RemoteFileItems, the last one is
			// kept.
			for (int k = 0; adapter != null && k < adapter.getItemCount(); k++) {
				if (adapter.get(k) instanceof RemoteFileItem) found[0] = (RemoteFileItem) adapter.get(k);
			}
			// At tick 99, 199 and so on, an open list that still lacks the item is closed, and the
			// branch above opens it again.
			if (found[0] == null && tick[0]++ % 100 == 99) d.dismiss();
		}
		assertNotNull("the video did not reach the list of the server's videos", found[0]);
		// 4 frames of 1000 bytes, from the clip that importVideo wrote.
		assertEquals(4 * 1000, found[0].getClip().getClipsize());
		assertTrue(found[0].getClip().existInServer());
	}
}
