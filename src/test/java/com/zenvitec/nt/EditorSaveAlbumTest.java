/*
 * Robolectric tests save the note to the album, with native graphics so the JPEG is really drawn
 * and can be decoded. Each test opens a new note, grants the storage permission, runs the album
 * command and picks the extent in SendDialog: the current page, or the lassoed selection. After
 * the exec tap, the test polls the latest dialog until its message text shows, then checks the
 * single file in the pictures folder. The page test checks the JPEG header, a portrait image and
 * the hand-off to the media scanner. The selection test checks the image size against the ink's
 * bounds, and white corners around ink in the middle.
 */
package com.zenvitec.nt;

import static com.zenvitec.nt.EditorTestSupport.*;
import static com.zenvitec.un.UnEditor.drawUnit;
import static com.zenvitec.un.UnEditor.ext;
import static com.zenvitec.un.UnEditor.line;
import static com.zenvitec.un.UnEditor.page;
import static com.zenvitec.un.UnEditor.stroke;
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Dialog;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.os.Environment;
import android.widget.TextView;

import com.zenvitec.cm.CmUtils;
import com.zenvitec.cm.RectEx;
import com.zenvitec.ex.SendDialog;
import com.zenvitec.noteanytime.R;
import com.zenvitec.un.draw2.unit.DrUnUnitDefinitions;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowMediaScannerConnection;

import java.io.File;
import java.nio.file.Files;
import java.util.Arrays;

/** "Save to album", this page, writes the page's JPEG to the pictures folder and says so. */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class EditorSaveAlbumTest {

	@After
	public void tearDown() {
		closeAll();
	}

	@Test
	public void thisPageIsSavedToTheAlbum() throws Exception {
		// The album save writes to external storage, so it must read as mounted.
		ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
		open(editorIntent("newNote", null, null));
		// the user's Allow on the storage request
		shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.WRITE_EXTERNAL_STORAGE);
		perform(NtCommand.CMD_SEND_TARGET_SERVICE_ALBUM, null);
		androidx.fragment.app.FragmentManager fm = window().getEditorDelegate().getActivity().getSupportFragmentManager();
		waitFor(() -> fm.findFragmentByTag("SendDialog") != null);
		SendDialog dlg = (SendDialog) fm.findFragmentByTag("SendDialog");
		assertNotNull("no send dialog", dlg);
		// pageCurrentBtn picks the current page as the extent.
		tap(dlg.getDialog().findViewById(R.id.pageCurrentBtn));
		waitForTaskThread();
		tap(dlg.getDialog().findViewById(R.id.execBtn));

		String success = RuntimeEnvironment.getApplication().getString(R.string.Save_Album_Success);
		// Polls until the latest dialog has a non-empty message; message returns null while there
		// is none.
		waitFor(() -> message(ShadowDialog.getLatestDialog()) != null && !message(ShadowDialog.getLatestDialog()).isEmpty());
		assertEquals(success, message(ShadowDialog.getLatestDialog()));
		File[] saved = CmUtils.getPictureDir().listFiles();
		assertEquals(1, saved.length);
		assertTrue(saved[0].getName(), saved[0].getName().endsWith(".JPG"));
		byte[] head = Arrays.copyOf(Files.readAllBytes(saved[0].toPath()), 2);
		// A JPEG file starts with the bytes FF D8.
		assertArrayEquals(new byte[] {(byte) 0xFF, (byte) 0xD8}, head);
		Bitmap image = BitmapFactory.decodeFile(saved[0].getPath());
		assertNotNull("the page image does not decode", image);
		assertTrue("a portrait page", image.getHeight() > image.getWidth());
		// The saved path must have been passed to the media scanner.
		assertTrue("not handed to the media scanner", ShadowMediaScannerConnection.getSavedPaths().contains(saved[0].getPath()));
	}

	/** A lassoed stroke saved to the album as the selection is a JPEG with the ink on white. */
	@Test
	public void selectionIsSavedToTheAlbumAsJpegOnWhite() throws Exception {
		android.view.View page = page(open(editorIntent("newNote", null, null)).visible().get());
		perform(NtCommand.CMD_SET_NOTEMODE, ext("index", NtNoteController.NoteMode.PEN));
		// The pen stroke runs level at y 80, from x 60 to x 240.
		stroke(page, line(60, 80, 240, 80, 12));
		perform(NtCommand.CMD_SET_NOTEMODE, ext("index", NtNoteController.NoteMode.SELECT));
		// The lasso points run from x 28 to 272 and y 38 to 122, so they enclose the whole stroke.
		stroke(page, 30, 40, 150, 38, 270, 40, 272, 80, 270, 120, 150, 122, 30, 120, 28, 80, 30, 42);
		assertEquals(1, drawUnit().getSelectedStrokeInformations().size());
		// The first element's bounds are the ink extent used for the expected image size.
		RectEx ink = drawUnit().unitContext().elementManager().getElementByOrder(0).bounds();
		shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.WRITE_EXTERNAL_STORAGE);
		perform(NtCommand.CMD_SEND_TARGET_SERVICE_ALBUM, null);
		androidx.fragment.app.FragmentManager fm = window().getEditorDelegate().getActivity().getSupportFragmentManager();
		waitFor(() -> fm.findFragmentByTag("SendDialog") != null);
		SendDialog dlg = (SendDialog) fm.findFragmentByTag("SendDialog");
		// pageSelectedAreaBtn picks the lassoed selection instead of the whole page.
		tap(dlg.getDialog().findViewById(R.id.pageSelectedAreaBtn));
		waitForTaskThread();
		tap(dlg.getDialog().findViewById(R.id.execBtn));

		waitFor(() -> message(ShadowDialog.getLatestDialog()) != null && !message(ShadowDialog.getLatestDialog()).isEmpty());
		assertEquals(RuntimeEnvironment.getApplication().getString(R.string.Save_Album_Success), message(ShadowDialog.getLatestDialog()));
		File[] saved = CmUtils.getPictureDir().listFiles();
		assertEquals(1, saved.length);
		byte[] head = Arrays.copyOf(Files.readAllBytes(saved[0].toPath()), 2);
		assertArrayEquals(new byte[] {(byte) 0xFF, (byte) 0xD8}, head);
		Bitmap image = BitmapFactory.decodeFile(saved[0].getPath());
		// the HD setting's scale 2, round the ink and its margin
		float margin = DrUnUnitDefinitions.RASTERIZED_IMAGE_MARGIN;
		// Ink 100 wide with a margin of 5 gives (100 + 10) * 2 = 220 pixels, cut to an int.
		assertEquals((int) ((ink.width + margin * 2) * 2), image.getWidth());
		assertEquals((int) ((ink.height + margin * 2) * 2), image.getHeight());
		// The margin leaves the corners white, and the stroke crosses the middle.
		assertTrue("no white around the ink", white(image.getPixel(0, 0)) && white(image.getPixel(image.getWidth() - 1, image.getHeight() - 1)));
		assertTrue("no ink in the middle", !white(image.getPixel(image.getWidth() / 2, image.getHeight() / 2)));
	}

	private static boolean white(int pixel) {
		// Opaque with every channel above 250, so JPEG noise close to white still counts as white.
		return Color.alpha(pixel) == 255 && Color.red(pixel) > 250 && Color.green(pixel) > 250 && Color.blue(pixel) > 250;
	}

	private static String message(Dialog dialog) {
		// Gives null when there is no dialog or it has no message view, so the polling in waitFor
		// never throws.
		TextView text = dialog == null ? null : (TextView) dialog.findViewById(android.R.id.message);
		return text == null ? null : text.getText().toString();
	}
}
