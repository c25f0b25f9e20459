/*
 * Imports a generated clip through the gallery flow. importVideo writes a small MP4 with Mp4Clip
 * and uses videoAt to register what Robolectric's media reader reports for it. It then answers the
 * editor's gallery request with the clip's Uri, calls Done on the trimming dialog, and polls with
 * run until videoUnit finds a selected UnVideoUnit. VideoUploadTest reuses importVideo, videoAt
 * and run, which is why they are static and package-visible. The test then checks the unit's kept
 * tickets and its markers.
 */
package com.zenvitec.un.video;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import android.Manifest;
import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.media.MediaMetadataRetriever;
import android.net.Uri;

import com.zenvitec.media.video.VfVideoFileManager;
import com.zenvitec.noteanytime.EditorActivity;
import com.zenvitec.nt.NtCommand;
import com.zenvitec.nt.NtUnitController;
import com.zenvitec.un.UnEditor;
import com.zenvitec.un.video.dialog.VideoTrimmingDialog;
import com.zenvitec.video.Mp4Clip;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.Shadows;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowMediaMetadataRetriever;
import org.robolectric.shadows.util.DataSource;

import java.io.File;

/**
 * A video picked from the gallery in the editor (CMD_VIDEO_SELECT_PHOTOLIBRARY) goes
 * through the trimming dialog (AmvTranscoder2) into the note as a video unit, which opens its
 * player with its markers when tapped.
 */
@RunWith(RobolectricTestRunner.class)
public class VideoImportTest {
	/**
	 * Set by the test itself so that closeEditor can end the activity; it stays null if the test
	 * fails before opening one.
	 */
	private ActivityController<EditorActivity> editor;

	@Before
	public void host() {
		// Setting the media.log system property turns on the app's media log and sends
		// Robolectric's Log output to stdout.
		if (System.getProperty("media.log") != null) {
			com.zenvitec.cm.CmLog.initialize(true, "media", "media", "media.log.ctrl");
			org.robolectric.shadows.ShadowLog.stream = System.out;
		}
		Shadows.shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.WRITE_EXTERNAL_STORAGE);
	}

	@After
	public void closeEditor() {
		// Pause, stop, destroy: the activity lifecycle run backwards from resumed.
		if (editor != null) editor.pause().stop().destroy();
	}

	/** What the host's media reader tells of the trimmed file: a 64x48 video of 2 s with its first frame. */
	static void videoAt(File file) {
		// Robolectric's shadow answers by data source, so any MediaMetadataRetriever set to this
		// path gets these values and this frame at time 0.
		DataSource ds = DataSource.toDataSource(file.getAbsolutePath());
		ShadowMediaMetadataRetriever.addMetadata(ds, MediaMetadataRetriever.METADATA_KEY_VIDEO_WIDTH, "64");
		ShadowMediaMetadataRetriever.addMetadata(ds, MediaMetadataRetriever.METADATA_KEY_VIDEO_HEIGHT, "48");
		// 2000 ms matches the clip importVideo writes with Mp4Clip: 4 frames of 500 ms.
		ShadowMediaMetadataRetriever.addMetadata(ds, MediaMetadataRetriever.METADATA_KEY_DURATION, "2000");
		ShadowMediaMetadataRetriever.addFrame(ds, 0, Bitmap.createBitmap(64, 48, Bitmap.Config.ARGB_8888));
	}

	static boolean run(java.util.function.BooleanSupplier done) throws InterruptedException {
		// Each round moves the main looper's clock 10 ms and sleeps 5 ms of real time for other
		// threads; 60000 rounds come to up to 300 s of sleep.
		for (int i = 0; i < 60000 && !done.getAsBoolean(); i++) { // several minutes
			ShadowLooper.idleMainLooper(10, java.util.concurrent.TimeUnit.MILLISECONDS);
			Thread.sleep(5);
		}
		// The condition is checked once more, so a timeout gives false and the caller can assert
		// on it.
		return done.getAsBoolean();
	}

	static UnVideoUnit videoUnit() {
		// Looks only among the selected controllers; returns null when none of them is a video
		// unit.
		for (NtUnitController u : UnEditor.drawUnit().getSelectedUnitControllers()) {
			if (u instanceof UnVideoUnit) return (UnVideoUnit) u;
		}
		return null;
	}

	/** Picks a camera clip in the gallery, trims it whole and waits for the video unit in the note. */
	static UnVideoUnit importVideo(ActivityController<EditorActivity> editor) throws Exception {
		// 4 frames of 500 ms and 1000 bytes each: a 2 s clip with 4000 bytes of samples.
		File clip = Mp4Clip.write(new File(RuntimeEnvironment.getApplication().getCacheDir(), "lesson.mp4"), 4, 500, 1000);
		// Registered for lesson.mp4 in the album storage folder, not for the cache file handed
		// back as the gallery result below.
		videoAt(new File(VfVideoFileManager.getInstance().getAlbumStorageFolder(), "lesson.mp4"));

		UnEditor.perform(NtCommand.CMD_VIDEO_SELECT_PHOTOLIBRARY, null);
		// The gallery request is the next activity the editor started for result; null means the
		// command asked for none.
		ShadowActivity.IntentForResult pick = Shadows.shadowOf(editor.get()).getNextStartedActivityForResult();
		assertNotNull("no gallery was asked", pick);
		// Answered on the same intent, so Robolectric matches the result to the request's code.
		Shadows.shadowOf(editor.get()).receiveResult(pick.intent, Activity.RESULT_OK, new Intent().setData(Uri.fromFile(clip)));
		assertTrue("no trimming dialog", run(() -> editor.get().getSupportFragmentManager().findFragmentByTag("VideoTrimmingDialog") != null));
		VideoTrimmingDialog trimming = (VideoTrimmingDialog) editor.get().getSupportFragmentManager().findFragmentByTag("VideoTrimmingDialog");
		// Done is called directly, with no view.
		trimming.onDone(null);
		assertTrue("no video unit in the note", run(() -> videoUnit() != null));
		return videoUnit();
	}

	@Test
	public void importsAVideoFromTheGallery() throws Exception {
		editor = UnEditor.open(null, null);
		UnVideoUnit unit = importVideo(editor);
		assertNotNull("the video is not kept", unit.getModel().getPropertyAsString("dataTicket"));
		assertNotNull("the poster is not kept", unit.getModel().getPropertyAsString("thumbnailTicket"));

		// a marker set on the video, then the unit tapped: the player opens over the note with it
		unit.getMarkerManager().addMarker(1.0);
		// The marker is set as 1.0 and read back as 1000.0 in the assert below: seconds in,
		// milliseconds out. Giving the unit focus plays the tap.
		UnEditor.sheet().requestSetFocus(unit);
		UnEditor.idle();
		UnVideoPlayerLayer layer = editor.get().findViewById(com.zenvitec.noteanytime.R.id.videoPlayerLayer);
		// Polls until the layer's first child exists and is shown.
		assertTrue("no player over the note", run(() -> layer.getChildCount() > 0 && layer.getChildAt(0).isShown()));
		// the player takes its markers in milliseconds
		assertEquals(java.util.Collections.singletonList(1000.0), new java.util.ArrayList<>(unit.getMarkerManager().getMarkersForView()));
	}
}
