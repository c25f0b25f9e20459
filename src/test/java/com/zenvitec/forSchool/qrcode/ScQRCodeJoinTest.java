/*
 * Makes a real class note link by posting a note file to the gallery as the teacher, then opens
 * the editor's QR reader with a registered back camera and the camera permission. A synthetic NV21
 * preview frame carrying that link as a QR code is fed through the camera's preview callback. The
 * test waits for the reader's "parseQRCode" menu and checks the decoded text. It then taps "Open
 * in browser" and follows the link into WebPageActivity and from there to an ACTION_VIEW intent.
 */
package com.zenvitec.forSchool.qrcode;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Application;
import android.content.Intent;
import android.hardware.Camera;
import android.view.SurfaceView;
import android.widget.ListView;

import androidx.appcompat.app.AlertDialog;
import androidx.fragment.app.DialogFragment;

import com.google.zxing.BarcodeFormat;
import com.google.zxing.common.BitMatrix;
import com.google.zxing.qrcode.QRCodeWriter;
import com.zenvitec.cs.StubCloud;
import com.zenvitec.noteanytime.EditorActivity;
import com.zenvitec.noteanytime.R;
import com.zenvitec.ns.NsCollaboTestSupport;
import com.zenvitec.ns.NsCollaboTestSupport.Account;
import com.zenvitec.ns.service.NsCollaboURLConnectionForPostGallery;
import com.zenvitec.nt.NtCommand;
import com.zenvitec.ui.WebPageActivity;
import com.zenvitec.un.UnEditor;

import org.junit.After;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.LooperMode;
import org.robolectric.shadows.ShadowCamera;

import java.io.File;
import java.lang.reflect.Field;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.Arrays;

/**
 * As far as the app goes: the link of a class note, shown as a QR code (made here with zxing), is read by the
 * editor's QR reader from the camera's frames (QRCodeDecodeThread) and opened from the reader's menu.
 */
@RunWith(RobolectricTestRunner.class)
@LooperMode(LooperMode.Mode.PAUSED)
public class ScQRCodeJoinTest {
	@Rule public StubCloud cloud = new StubCloud();
	@Rule public TemporaryFolder tmp = new TemporaryFolder();

	@After
	public void tearDown() {
		UnEditor.closeAll();
	}

	/** The class note's link as the teacher's "distribute URL" makes it (the note posted to the gallery). */
	private String classNoteLink() throws Exception {
		Account teacher = NsCollaboTestSupport.account(cloud, "pw-t");
		NsCollaboTestSupport.deviceId();
		String roomId = NsCollaboTestSupport.createRoom(teacher, "Class 2B", "formal");
		File note = tmp.newFile("class2b.btshare");
		Files.write(note.toPath(), "note archive".getBytes(StandardCharsets.UTF_8));
		NsCollaboURLConnectionForPostGallery post = new NsCollaboURLConnectionForPostGallery(null);
		post.roomId = roomId;
		post.shareFile = note.getPath();
		post.title = "Class 2B";
		post.text = "";
		post.thumbnailData = new byte[] {(byte) 0xff, (byte) 0xd8, (byte) 0xff, (byte) 0xd9};
		// The reply is line-based: the first line is a status that must be "0", and the second
		// carries the link, trimmed of surrounding spaces.
		String[] answer = post.responseStringFromRequest().split("\n");
		assertEquals("0", answer[0]);
		return answer[1].trim();
	}

	/** A camera preview frame (NV21) of the size the camera delivers, showing the QR code of the text. */
	private static byte[] frameShowing(String text, int w, int h) throws Exception {
		// The code is square with a 10-pixel white margin on the shorter side; for 640x480 the
		// side is 460, placed at x0 90 and y0 10.
		int side = Math.min(w, h) - 20;
		BitMatrix qr = new QRCodeWriter().encode(text, BarcodeFormat.QR_CODE, side, side);
		// NV21 keeps w*h luma bytes followed by w*h/2 interleaved chroma bytes, so a 640x480 frame
		// needs 460800 bytes.
		byte[] nv21 = new byte[w * h * 3 / 2];
		Arrays.fill(nv21, (byte) 0xff);
		// Luma starts white and the chroma plane is set to 128, the neutral value, so the frame
		// carries no colour.
		Arrays.fill(nv21, w * h, nv21.length, (byte) 128);
		int x0 = (w - side) / 2, y0 = (h - side) / 2;
		// Only the luma plane is written: dark modules of the matrix become 0, shifted by the
		// centring margins.
		for (int y = 0; y < side; y++) for (int x = 0; x < side; x++) if (qr.get(x, y)) nv21[(y0 + y) * w + x0 + x] = 0;
		return nv21;
	}

	private static Object field(Object o, String name) throws Exception {
		// getDeclaredField looks only at the object's own class, so a field declared in a
		// superclass throws NoSuchFieldException.
		Field f = o.getClass().getDeclaredField(name);
		f.setAccessible(true);
		return f.get(o);
	}

	@Test
	public void classNoteLinkIsReadFromAQRCodeAndOpened() throws Exception {
		String link = classNoteLink();
		Camera.CameraInfo back = new Camera.CameraInfo();
		back.facing = Camera.CameraInfo.CAMERA_FACING_BACK;
		// A back-facing camera at index 0 together with the camera permission lets the reader open
		// a camera at all.
		ShadowCamera.addCameraInfo(0, back);
		shadowOf((Application) RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.CAMERA);
		EditorActivity editor = UnEditor.open(null, null).get();

		UnEditor.perform(NtCommand.CMD_QR_CODE_READER, null);
		ScQRCodeReaderDialog reader = (ScQRCodeReaderDialog) editor.getSupportFragmentManager().findFragmentByTag("ScQRCodeReaderDialog");
		assertNotNull("the QR reader did not open", reader);
		SurfaceView preview = reader.getDialog().findViewById(R.id.qrCodePreview);
		// Called by hand; after it, a camera is expected in the reader's private _qrCodeCamera
		// field, with capturing under way.
		reader.surfaceCreated(preview.getHolder()); // the host's preview surface is ready
		Camera camera = (Camera) field(reader, "_qrCodeCamera");
		assertNotNull("no camera opened", camera);
		assertTrue(reader.isQRCodeCapturing());
		// The frame is built at the camera's own preview size, so it matches the size the reader
		// decodes with.
		Camera.Size size = camera.getParameters().getPreviewSize();

		// the camera delivers a frame showing the QR code
		shadowOf(camera).invokePreviewCallback(frameShowing(link, size.width, size.height));
		DialogFragment[] menu = new DialogFragment[1];
		// The one-element array lets the lambda hand the found fragment out, and the wait ends
		// only once that fragment's dialog exists, so its list can be read.
		assertTrue("the code was not read", UnEditor.waitFor(() ->
				(menu[0] = (DialogFragment) editor.getSupportFragmentManager().findFragmentByTag("parseQRCode")) != null && menu[0].getDialog() != null));
		assertEquals(link, reader.getQrCodeText());

		// the reader's menu: "Open in browser" opens the class note's link
		ListView items = ((AlertDialog) menu[0].getDialog()).getListView();
		String open = editor.getString(R.string.MMJNT_LSTR_OPEN_IN_BROWSER);
		int at = -1;
		// Items are matched by their text against the localized label, and when several match, the
		// last one is used.
		for (int i = 0; i < items.getAdapter().getCount(); i++) if (open.equals(String.valueOf(items.getAdapter().getItem(i)))) at = i;
		assertTrue("no " + open + " in the menu", at >= 0);
		// A real item view from the adapter is passed, with the position also used as the id.
		items.performItemClick(items.getAdapter().getView(at, null, items), at, at);
		UnEditor.idle();
		Intent next = shadowOf(editor).getNextStartedActivity();
		assertNotNull("the browser did not open", next);
		assertEquals(WebPageActivity.class.getName(), next.getComponent().getClassName());
		assertEquals(link, next.getStringExtra("url"));

		// the page's own "Open in browser" button hands the link on to the device's browser; WebPageActivity's
		// WebViewClient has no shouldOverrideUrlLoading nor download listener, so a .btshare is not taken in there
		WebPageActivity page = Robolectric.buildActivity(WebPageActivity.class, next).setup().get();
		page.findViewById(R.id.openInBrowser).performClick();
		Intent browser = shadowOf(page).getNextStartedActivity();
		assertNotNull("the link was not handed to the browser", browser);
		assertEquals(Intent.ACTION_VIEW, browser.getAction());
		assertEquals(link, String.valueOf(browser.getData()));
	}
}
