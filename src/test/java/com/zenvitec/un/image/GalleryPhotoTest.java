/*
 * Takes a camera photo through the editor with the gallery setting left at its default and checks
 * that it becomes an image unit and also leaves one file in the pictures folder. The test plays
 * the camera itself: it writes a JPEG to the output Uri the editor put in the camera intent, then
 * sends back RESULT_OK. Permissions and mounted shared storage are set first, because the editor
 * checks them before starting the camera.
 */
package com.zenvitec.un.image;

import static com.zenvitec.un.UnEditor.*;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import android.Manifest;
import android.app.Activity;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.Environment;
import android.provider.MediaStore;

import com.zenvitec.cm.CmUtils;
import com.zenvitec.noteanytime.EditorActivity;
import com.zenvitec.nt.NtCommand;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.Shadows;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowMediaScannerConnection;

import java.io.File;
import java.io.OutputStream;

/**
 * A camera photo kept in the gallery (the default) becomes an image unit, and its file
 * stays in the pictures folder. Its own class: the file provider keeps the first test's storage roots.
 */
@RunWith(RobolectricTestRunner.class)
public class GalleryPhotoTest {

	@After
	public void tearDown() {
		// Closes every editor opened by the test.
		closeAll();
	}

	@Test
	public void photoKeptInTheGalleryBecomesAnImageUnit() throws Exception {
		EditorActivity editor = open();
		Shadows.shadowOf(editor.getApplication()).grantPermissions(Manifest.permission.CAMERA, Manifest.permission.WRITE_EXTERNAL_STORAGE);
		// shared storage mounted, its public folders in its root as on a device; "SaveCameraRoll" left unset
		ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
		// The public picture folders point into the shared storage root, so the kept photo lands
		// where CmUtils.getPictureDir() lists it.
		ShadowEnvironment.setExternalStoragePublicDirectory(Environment.getExternalStorageDirectory().toPath());
		perform(NtCommand.CMD_TAKE_A_PICTURE, null);
		ShadowActivity shadow = Shadows.shadowOf(editor);
		// The camera request the editor started; null means the picture command started nothing.
		ShadowActivity.IntentForResult camera = shadow.getNextStartedActivityForResult();
		assertNotNull("no camera was started", camera);
		// The Uri the editor expects the camera to write its photo to.
		Uri output = camera.intent.getParcelableExtra(MediaStore.EXTRA_OUTPUT);
		try (OutputStream out = editor.getContentResolver().openOutputStream(output)) {
			// A blank 120 by 80 JPEG stands for the camera's picture.
			Bitmap.createBitmap(120, 80, Bitmap.Config.ARGB_8888).compress(Bitmap.CompressFormat.JPEG, 90, out);
		}
		// No result data is sent, since the photo already sits at the output Uri.
		shadow.receiveResult(camera.intent, Activity.RESULT_OK, null);
		// The image unit is added later, so the test polls for it.
		waitFor(() -> drawUnit().getChildren().stream().anyMatch(u -> u instanceof UnImageUnit));
		assertTrue("the photo is no image unit", drawUnit().getChildren().stream().anyMatch(u -> u instanceof UnImageUnit));
		File[] kept = CmUtils.getPictureDir().listFiles();
		// Exactly one file, so the photo was not saved twice.
		assertEquals(1, kept.length);
		// Non-empty, so the JPEG bytes were kept and not just an empty file.
		assertTrue(kept[0].getName(), kept[0].getName().startsWith("IMG_") && kept[0].length() > 0);
		assertTrue("not handed to the media scanner", ShadowMediaScannerConnection.getSavedPaths().contains(kept[0].getPath()));
	}
}
