/*
 * Plants two video files in the album folder, registers each in the upload status database and
 * opens the local file list dialog. It then checks the row order before and after a list mode
 * dialog switches the sort from ascending size to ascending date. keptVideo and listedSizes are
 * the setup and the readout, and the editor activity opened by the test is kept in a field so the
 * @After step can tear it down.
 */
package com.zenvitec.un.video;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.Manifest;

import androidx.fragment.app.DialogFragment;
import androidx.recyclerview.widget.RecyclerView;

import com.zenvitec.media.video.VfVideoFileManager;
import com.zenvitec.media.video.dialog.FileListAdapter;
import com.zenvitec.media.video.dialog.LocalFileItem;
import com.zenvitec.media.video.dialog.MfFileListDialog;
import com.zenvitec.media.video.dialog.MfListModeDialog;
import com.zenvitec.media.video.network.haunted.MediaFilesSettings;
import com.zenvitec.media.video.uploader.VfUploadStatusDB;
import com.zenvitec.noteanytime.EditorActivity;
import com.zenvitec.noteanytime.R;
import com.zenvitec.un.UnEditor;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.Shadows;
import org.robolectric.android.controller.ActivityController;

import java.io.File;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

/**
 * The list of the videos kept on the device but not sent (MfFileListDialog for local files) in the
 * order set in its list mode dialog (MfListModeDialog). A class of its own: a second video test in
 * one JVM finds the upload database closed.
 */
@RunWith(RobolectricTestRunner.class)
public class VideoLocalListTest {
	/**
	 * This stays null until the test opens the editor, so the teardown is skipped when the test
	 * fails earlier.
	 */
	private ActivityController<EditorActivity> editor;

	@After
	public void closeEditor() {
		if (editor != null) editor.pause().stop().destroy();
	}

	static void keptVideo(String name, int size, long modified) throws Exception {
		File file = new File(VfVideoFileManager.getInstance().getAlbumStorageFolder(), name);
		Files.write(file.toPath(), new byte[size]);
		// setLastModified returns false when the time cannot be set, and the date order checked
		// later rests on these times, so the test stops here.
		assertTrue(file.setLastModified(modified));
		// Each video is registered with INIT status under the same owner "me" that the list dialog
		// is opened with.
		VfVideoFileManager.getInstance().getUploader().statusDb.register(name, name, "me", null, false, VfUploadStatusDB.Status.INIT, null);
	}

	static List<Long> listedSizes(RecyclerView list) {
		FileListAdapter adapter = (FileListAdapter) list.getAdapter();
		List<Long> sizes = new ArrayList<>();
		// Rows that are not LocalFileItem are skipped, and a list with no adapter yet gives an
		// empty result instead of failing.
		for (int k = 0; adapter != null && k < adapter.getItemCount(); k++) {
			if (adapter.get(k) instanceof LocalFileItem) sizes.add(((LocalFileItem) adapter.get(k)).getFileInfo().getSize());
		}
		return sizes;
	}

	/** The list opens in ascending size; set to ascending date, the older, larger video comes first. */
	@Test
	public void theListFollowsItsOrder() throws Exception {
		Shadows.shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.WRITE_EXTERNAL_STORAGE);
		editor = UnEditor.open(null, null);
		keptVideo("old.mp4", 3000, 1_600_000_000_000L);
		// old.mp4 is larger and older while new.mp4 is smaller and newer, so size order and date
		// order give opposite lists.
		keptVideo("new.mp4", 1000, 1_700_000_000_000L);
		MediaFilesSettings.Companion.getInstance().setOrder(VfVideoFileManager.MediaFilesOrder.SIZE);
		MediaFilesSettings.Companion.getInstance().setOrderDir(VfVideoFileManager.MediaFilesOrderDir.ASCENDING);

		MfFileListDialog.newInstance(false, "me", true).show(editor.get().getSupportFragmentManager(), "MfFileListDialog");
		UnEditor.idle();
		RecyclerView list = ((DialogFragment) editor.get().getSupportFragmentManager().findFragmentByTag("MfFileListDialog")).getDialog().findViewById(R.id.fileListView);
		// This requires both local rows and a total of exactly two rows, so no extra entry can sit
		// in the list.
		assertTrue("the kept videos are not listed", UnEditor.waitFor(() -> listedSizes(list).size() == 2 && list.getAdapter().getItemCount() == 2));
		assertEquals(Arrays.asList(1000L, 3000L), listedSizes(list));

		MfListModeDialog mode = MfListModeDialog.Companion.newInstance(new MfListModeDialog.SortParams(VfVideoFileManager.MediaFilesOrder.TIMESTAMP, VfVideoFileManager.MediaFilesOrderDir.ASCENDING));
		mode.show(editor.get().getSupportFragmentManager(), MfListModeDialog.DIALOG_ID);
		UnEditor.idle();
		// onDone applies the timestamp ascending order, and the same RecyclerView fetched earlier
		// is read again, so the open dialog must reorder itself with 3000, the older file, now
		// before 1000.
		mode.onDone(null);
		UnEditor.idle();
		assertEquals(Arrays.asList(3000L, 1000L), listedSizes(list));
	}
}
