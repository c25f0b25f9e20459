/*
 * Checks that a background image chosen in the paper settings lands on the current page. The test
 * writes a 200×280 yellow PNG to the cache directory and fills the parameters the paper dialog
 * returns on Done. It sends CMD_PAPER_BACK_SETTING_DONE, picks item 1 in the "apply to" list that
 * follows, and waits until the current page's background parameters hold an image blob with the
 * CENTER style.
 */
package com.zenvitec.un.bgimage;

import static com.zenvitec.un.UnEditor.*;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;

import android.graphics.Bitmap;
import android.graphics.Color;
import android.net.Uri;

import com.zenvitec.noteanytime.EditorActivity;
import com.zenvitec.nt.NtCommand;
import com.zenvitec.nt.NtPageController;
import com.zenvitec.ui.UiPaperSettingsParam;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.io.File;
import java.io.FileOutputStream;

/** A background image chosen in the paper background settings is laid on the current page. */
@RunWith(RobolectricTestRunner.class)
public class PaperBackgroundTest {

	@After
	public void tearDown() {
		closeAll();
	}

	@Test
	public void backgroundImageIsSetOnTheCurrentPage() throws Exception {
		EditorActivity editor = open();
		// The picture is also written to a file so that bgImageUri names a real file, while the
		// bitmap itself goes in bgImage.
		File picture = new File(editor.getCacheDir(), "paper.png");
		Bitmap bitmap = Bitmap.createBitmap(200, 280, Bitmap.Config.ARGB_8888);
		bitmap.eraseColor(Color.YELLOW);
		try (FileOutputStream out = new FileOutputStream(picture)) {
			bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
		}
		// what the paper background dialog hands the editor on Done after a picture was imported
		UiPaperSettingsParam param = new UiPaperSettingsParam();
		param.bgImageUsed = true;
		param.bgImageJpeg = false;
		param.bgImage = bitmap;
		param.bgImageUri = Uri.fromFile(picture).toString();
		param.bgImageLayout = UnBGImageUnit.Style.CENTER;
		perform(NtCommand.CMD_PAPER_BACK_SETTING_DONE, ext("UiPaperSettingsParam", param));

		// "apply to": the current page
		android.app.Dialog shown = org.robolectric.shadows.ShadowDialog.getLatestDialog();
		assertNotNull("no 'apply to' choice was shown", shown);
		android.widget.ListView items = ((androidx.appcompat.app.AlertDialog) shown).getListView();
		// Item 1 is taken to be the current-page choice. If the list order changes, the click
		// applies the image somewhere else and the wait below times out.
		items.performItemClick(items.getAdapter().getView(1, null, items), 1, 1);
		idle();
		NtPageController page = sheet().getCurrentPage();
		// The image is laid on the page after the click returns, hence the wait. The assertion
		// after it reports a timeout.
		waitFor(() -> page.getBackgroundImageParams() != null && page.getBackgroundImageParams().ImageBlob != null);
		assertNotNull(page.getBackgroundImageParams().ImageBlob);
		assertEquals(UnBGImageUnit.Style.CENTER, page.getBackgroundImageParams().Style_2);
	}
}
