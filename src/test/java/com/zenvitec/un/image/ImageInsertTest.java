package com.zenvitec.un.image;

import static com.zenvitec.un.UnEditor.*;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.net.Uri;

import com.zenvitec.noteanytime.EditorActivity;
import com.zenvitec.nt.NtCommand;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.Shadows;
import org.robolectric.shadows.ShadowActivity;

import java.io.File;
import java.io.FileOutputStream;
import java.util.ArrayList;
import java.util.List;

/** Issue 6, job 6: the photo picker's answer becomes an image unit on the page. */
@RunWith(RobolectricTestRunner.class)
public class ImageInsertTest {

	@After
	public void tearDown() {
		closeAll();
	}

	@Test
	public void pickedPhotoBecomesAnImageUnit() throws Exception {
		EditorActivity editor = open();
		perform(NtCommand.CMD_SELECT_PHOTOLIBRARY, null);
		ShadowActivity shadow = Shadows.shadowOf(editor);
		ShadowActivity.IntentForResult picker = shadow.getNextStartedActivityForResult();
		assertNotNull("no photo picker was started", picker);
		Intent wanted = picker.intent.getParcelableExtra(Intent.EXTRA_INTENT);
		assertEquals(Intent.ACTION_GET_CONTENT, wanted.getAction());

		// the host's gallery answers with a photo
		File photo = new File(editor.getCacheDir(), "photo.png");
		Bitmap bitmap = Bitmap.createBitmap(120, 80, Bitmap.Config.ARGB_8888);
		bitmap.eraseColor(Color.BLUE);
		try (FileOutputStream out = new FileOutputStream(photo)) {
			bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
		}
		shadow.receiveResult(picker.intent, Activity.RESULT_OK, new Intent().setData(Uri.fromFile(photo)));
		waitFor(() -> images().size() == 1);
		assertEquals(1, images().size());
	}

	private static List<UnImageUnit> images() {
		List<UnImageUnit> result = new ArrayList<UnImageUnit>();
		for (com.zenvitec.df.controller.DfController unit : drawUnit().getChildren()) {
			if (unit instanceof UnImageUnit) result.add((UnImageUnit) unit);
		}
		return result;
	}
}
