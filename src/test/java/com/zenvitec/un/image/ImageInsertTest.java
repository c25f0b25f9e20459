/*
 * Checks two ways a photo reaches the page: a picture chosen from the gallery picker and a picture
 * taken with the camera, each of which must give exactly one image unit. In both tests the test
 * stands in for the other app, writing a 120 by 80 bitmap and answering the editor's started
 * activity with RESULT_OK. The picker is answered with a file Uri in the result data; the camera
 * is answered with no data, because the photo was already written to the Uri the editor gave it.
 * images() gathers the image units from the draw unit's direct children.
 */
package com.zenvitec.un.image;

import static com.zenvitec.un.UnEditor.*;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import android.Manifest;
import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.net.Uri;
import android.os.Environment;
import android.provider.MediaStore;

import com.zenvitec.noteanytime.EditorActivity;
import com.zenvitec.nt.NtCommand;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.Shadows;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowEnvironment;

import java.io.File;
import java.io.FileOutputStream;
import java.io.OutputStream;
import java.util.ArrayList;
import java.util.List;

/** The photo picker's answer becomes an image unit on the page. */
@RunWith(RobolectricTestRunner.class)
public class ImageInsertTest {

	@After
	public void tearDown() {
		// Closes every editor opened by the test.
		closeAll();
	}

	@Test
	public void pickedPhotoBecomesAnImageUnit() throws Exception {
		EditorActivity editor = open();
		perform(NtCommand.CMD_SELECT_PHOTOLIBRARY, null);
		ShadowActivity shadow = Shadows.shadowOf(editor);
		ShadowActivity.IntentForResult picker = shadow.getNextStartedActivityForResult();
		assertNotNull("no photo picker was started", picker);
		// The started intent wraps the real request in EXTRA_INTENT, as a chooser does; that inner
		// request must ask for content.
		Intent wanted = picker.intent.getParcelableExtra(Intent.EXTRA_INTENT);
		assertEquals(Intent.ACTION_GET_CONTENT, wanted.getAction());

		// the host's gallery answers with a photo
		File photo = new File(editor.getCacheDir(), "photo.png");
		// A solid blue bitmap, so the file holds a real decodable image.
		Bitmap bitmap = Bitmap.createBitmap(120, 80, Bitmap.Config.ARGB_8888);
		bitmap.eraseColor(Color.BLUE);
		try (FileOutputStream out = new FileOutputStream(photo)) {
			bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
		}
		// The gallery's answer names the photo through a file Uri in the result's data.
		shadow.receiveResult(picker.intent, Activity.RESULT_OK, new Intent().setData(Uri.fromFile(photo)));
		waitFor(() -> images().size() == 1);
		// Exactly one, so the answer did not add the photo twice.
		assertEquals(1, images().size());
	}

	/** The camera writes its photo through the Uri the editor hands it, and the photo becomes an image unit. */
	@Test
	public void photoTakenBecomesAnImageUnit() throws Exception {
		EditorActivity editor = open();
		// Camera and storage permissions are granted before the command, since the editor checks
		// them before starting the camera.
		Shadows.shadowOf(editor.getApplication()).grantPermissions(Manifest.permission.CAMERA, Manifest.permission.WRITE_EXTERNAL_STORAGE);
		// shared storage mounted; photos not kept in the gallery (the system options' switch), so they go to its cache
		ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
		// Turns off keeping photos in the gallery, so this run differs from the default-setting
		// case.
		com.zenvitec.nt.NtUserDefaults.getInstance().setValue("SaveCameraRoll", false);
		perform(NtCommand.CMD_TAKE_A_PICTURE, null);
		ShadowActivity shadow = Shadows.shadowOf(editor);
		ShadowActivity.IntentForResult camera = shadow.getNextStartedActivityForResult();
		assertNotNull("no camera was started", camera);
		// The editor's output Uri, which the camera must write to.
		Uri output = camera.intent.getParcelableExtra(MediaStore.EXTRA_OUTPUT);
		try (OutputStream out = editor.getContentResolver().openOutputStream(output)) {
			Bitmap.createBitmap(120, 80, Bitmap.Config.ARGB_8888).compress(Bitmap.CompressFormat.JPEG, 90, out);
		}
		// No data is sent back, since the photo already sits at the output Uri.
		shadow.receiveResult(camera.intent, Activity.RESULT_OK, null);
		waitFor(() -> images().size() == 1);
		assertEquals(1, images().size());
	}

	private static List<UnImageUnit> images() {
		// Image units in child order; the list is empty when the page has none.
		List<UnImageUnit> result = new ArrayList<UnImageUnit>();
		for (com.zenvitec.df.controller.DfController unit : drawUnit().getChildren()) {
			if (unit instanceof UnImageUnit) result.add((UnImageUnit) unit);
		}
		return result;
	}
}
