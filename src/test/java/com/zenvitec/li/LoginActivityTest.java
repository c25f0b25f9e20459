package com.zenvitec.li;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;

import android.content.DialogInterface;
import android.widget.EditText;

import androidx.fragment.app.Fragment;

import com.zenvitec.cm.CmUtils;
import com.zenvitec.cs.StubCloud;
import com.google.zxing.BarcodeFormat;
import com.google.zxing.Result;
import com.journeyapps.barcodescanner.BarcodeResult;
import com.zenvitec.cs.dc.CsCloudService;
import com.zenvitec.cs.dc.params.CsCreateClassBoxParam;
import com.zenvitec.cs.dc.params.CsGetClassCodeParam;
import com.zenvitec.cs.dc.params.CsJoinClassBoxParam;
import com.zenvitec.cs.dc.response.CsCreateClassBoxResponse;
import com.zenvitec.cs.dc.user.CsDCUserInfoSettings;
import com.zenvitec.li.driver.LoginDriver;
import com.zenvitec.li.model.SimpleLoginViewModel;
import com.zenvitec.li.view.panel.LoginQRCodeFragment;
import com.zenvitec.lib.dialog.UtMessageBox;
import com.zenvitec.noteanytime.R;

import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.LooperMode;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowMediaPlayer;

import android.content.Intent;
import android.net.Uri;

import com.google.zxing.common.BitMatrix;
import com.google.zxing.PlanarYUVLuminanceSource;
import com.google.zxing.qrcode.QRCodeWriter;
import com.journeyapps.barcodescanner.DecoratedBarcodeView;

import java.net.HttpURLConnection;
import java.net.URL;

/**
 * The ID-and-password, classroom simple and QR code logins of LoginActivity, with the organisation given by its URL, against the stand-in
 * server. The server accepts the password, then the app licence check refuses (the stand-in grants none); a wrong
 * password is refused with the code's message.
 */
@RunWith(RobolectricTestRunner.class)
@LooperMode(LooperMode.Mode.PAUSED)
public class LoginActivityTest {
	@Rule public StubCloud cloud = new StubCloud();
	static final java.util.List<org.robolectric.android.controller.ActivityController<?>> opened = new java.util.ArrayList<>();

	/** Closes the screens a test opened, so none stays registered as the current one for later tests. */
	@org.junit.After
	public void closeScreens() {
		for (org.robolectric.android.controller.ActivityController<?> c : opened) c.pause().stop().destroy();
		opened.clear();
	}

	static LoginActivity open() {
		org.robolectric.android.controller.ActivityController<LoginActivity> c = Robolectric.buildActivity(LoginActivity.class).setup();
		opened.add(c);
		return c.get();
	}

	/** Types the organisation URL, name and password on the normal panel and presses login; returns the error shown (and closes it). */
	static String loginThroughScreen(String orgUrl, String name, String password) throws Exception {
		return loginOn(open(), orgUrl, name, password);
	}

	static String loginOn(LoginActivity a, String orgUrl, String name, String password) throws Exception {
		ShadowLooper.idleMainLooper();
		a.viewModel.getCoLoginId().setValue(orgUrl);
		a.findViewById(R.id.normal_login_button).performClick();
		ShadowLooper.idleMainLooper();
		((EditText) a.findViewById(R.id.login_name)).setText(name);
		((EditText) a.findViewById(R.id.password)).setText(password);
		ShadowLooper.idleMainLooper();
		a.findViewById(R.id.normal_login_button).performClick();
		return awaitError(a);
	}

	/** Waits for the login task's error box; returns its message and closes it. */
	static String awaitError(LoginActivity a) throws Exception {
		long end = System.currentTimeMillis() + 20000;
		while (System.currentTimeMillis() < end) {
			ShadowLooper.idleMainLooper();
			Fragment f = a.getSupportFragmentManager().findFragmentByTag("error");
			if (f instanceof UtMessageBox) {
				String message = ((UtMessageBox) f).getMessage();
				((UtMessageBox) f).onClick(null, DialogInterface.BUTTON_POSITIVE); // lets the login task end
				while (LoginDriver.Companion.isBusy() && System.currentTimeMillis() < end) { ShadowLooper.idleMainLooper(); Thread.sleep(20); }
				return message;
			}
			Thread.sleep(20);
		}
		return null;
	}

	@Test
	public void passwordLoginIsAcceptedByServerThenLicenceIsRefused() throws Exception {
		String mail = cloud.register("secret1");
		assertEquals(CmUtils.loadString(R.string.ForBiz_Msg_Invalid_License), loginThroughScreen(cloud.root + "?cid=ORG1", mail, "secret1"));
		// the server took the login: the organisation and name are kept, the login result is cleared again
		assertEquals("ORG1", CsDCUserInfoSettings.getInstanceFromSystemSettings().getUserInfo().coLoginId);
		assertEquals(mail, CsDCUserInfoSettings.getInstanceFromSystemSettings().getUserInfo().loginName);
		assertNull(CsDCUserInfoSettings.getInstanceFromSystemSettings().getUserInfo().userId);
	}

	@Test
	public void wrongPasswordIsRefusedWithTheCodesMessage() throws Exception {
		String mail = cloud.register("secret1");
		assertEquals(CmUtils.loadString(R.string.ForBiz_Msg_Wrong_Login_Parameter), loginThroughScreen(cloud.root + "?cid=ORG1", mail, "wrong"));
	}

	@Test
	public void classroomSimpleLoginIsAcceptedByServerThenLicenceIsRefused() throws Exception {
		String teacher = cloud.register("teach-pw1"), pupil = cloud.register("pupil-pw1");
		cloud.signIn(teacher, "teach-pw1", false);
		CsCreateClassBoxParam box = new CsCreateClassBoxParam();
		box.groupName = "Class 1A";
		CsCreateClassBoxResponse created = CsCloudService.executeCreateClassBoxWithParams(box);
		CsGetClassCodeParam codeParam = new CsGetClassCodeParam();
		codeParam.driveId = created.driveId;
		CsJoinClassBoxParam join = new CsJoinClassBoxParam();
		join.joinCode = CsCloudService.executeGetClassCodeWithParams(codeParam).joinCode;
		cloud.signIn(pupil, "pupil-pw1", false);
		assertEquals(0, CsCloudService.executeJoinClassBoxWithParams(join).errorCode);
		String pupilNumber = pupil.substring(0, pupil.indexOf('@'));

		LoginActivity a = open();
		ShadowLooper.idleMainLooper();
		a.viewModel.getCoLoginId().setValue(cloud.root + "?cid=ORG1");
		a.findViewById(R.id.simple_login_button).performClick();
		SimpleLoginViewModel simple = a.viewModel.getSimpleModel();
		long end = System.currentTimeMillis() + 20000; // the panel asks the server for the classes
		while ((simple.getClassList().getValue() == null || simple.getClassList().getValue().isEmpty()) && System.currentTimeMillis() < end) {
			ShadowLooper.idleMainLooper();
			Thread.sleep(20);
		}
		SimpleLoginViewModel.ClassInfo classInfo = simple.getClassList().getValue().get(0);
		assertEquals("Class 1A", classInfo.getName());
		assertEquals(java.util.List.of(pupilNumber), classInfo.getIdNumberList());
		simple.getCurrentSelectedClass().setValue(classInfo); // as the class and number pickers set them
		simple.getCurrentIdNumber().setValue(pupilNumber);
		((EditText) a.findViewById(R.id.password)).setText("wrong");
		ShadowLooper.idleMainLooper();
		a.findViewById(R.id.simple_login_button).performClick();
		assertEquals(CmUtils.loadString(R.string.ForBiz_Msg_Wrong_Login_Parameter), awaitError(a));
		((EditText) a.findViewById(R.id.password)).setText("pupil-pw1");
		ShadowLooper.idleMainLooper();
		a.findViewById(R.id.simple_login_button).performClick();
		assertEquals(CmUtils.loadString(R.string.ForBiz_Msg_Invalid_License), awaitError(a));
		assertEquals(pupil, CsDCUserInfoSettings.getInstanceFromSystemSettings().getUserInfo().loginName);
	}

	@Test
	public void qrCodeLoginIsAcceptedByServerThenLicenceIsRefused() throws Exception {
		String mail = cloud.register("secret1");
		addBackCamera();
		LoginActivity a = open();
		ShadowLooper.idleMainLooper();
		a.findViewById(R.id.qrcode_login_button).performClick();
		ShadowLooper.idleMainLooper();
		LoginQRCodeFragment qr = null;
		for (Fragment f : a.getSupportFragmentManager().getFragments()) if (f instanceof LoginQRCodeFragment) qr = (LoginQRCodeFragment) f;
		assertNotNull("no QR code panel", qr);
		ShadowMediaPlayer.setMediaInfoProvider(source -> new ShadowMediaPlayer.MediaInfo(100, 0)); // the scan's beep
		// a code with the password (no qwd) fills the normal login panel, where the user presses login
		String code = "cid=" + cloud.root + "?cid=ORG1,uid=" + mail + ",pwd=secret1";
		qr.barcodeResult(new BarcodeResult(new Result(code, null, null, BarcodeFormat.QR_CODE), null));
		ShadowLooper.idleMainLooper();
		assertEquals(mail, ((EditText) a.findViewById(R.id.login_name)).getText().toString());
		a.findViewById(R.id.normal_login_button).performClick();
		assertEquals(CmUtils.loadString(R.string.ForBiz_Msg_Invalid_License), awaitError(a));
		assertEquals("ORG1", CsDCUserInfoSettings.getInstanceFromSystemSettings().getUserInfo().coLoginId);
	}

	/** The portal's QR code button shows only while a camera is there to scan with. */
	@Test
	public void qrCodeButtonIsHiddenWithoutACamera() throws Exception {
		LoginActivity a = open();
		ShadowLooper.idleMainLooper();
		assertEquals(android.view.View.GONE, a.findViewById(R.id.qrcode_login_button).getVisibility()); // the test device has no camera
		addBackCamera();
		a = open();
		ShadowLooper.idleMainLooper();
		assertEquals(android.view.View.VISIBLE, a.findViewById(R.id.qrcode_login_button).getVisibility());
	}

	/** A back camera on the test device, which the portal's QR code button needs to show. */
	static void addBackCamera() {
		android.hardware.Camera.CameraInfo back = new android.hardware.Camera.CameraInfo();
		back.facing = android.hardware.Camera.CameraInfo.CAMERA_FACING_BACK;
		org.robolectric.shadows.ShadowCamera.addCameraInfo(0, back);
	}

	/** The QR code panel, opened from the portal as its button does. */
	static LoginQRCodeFragment openQrPanel(LoginActivity a) {
		ShadowLooper.idleMainLooper();
		a.findViewById(R.id.qrcode_login_button).performClick();
		ShadowLooper.idleMainLooper();
		for (Fragment f : a.getSupportFragmentManager().getFragments()) if (f instanceof LoginQRCodeFragment) return (LoginQRCodeFragment) f;
		return null;
	}

	@Test
	public void qrCodeImageWithQwdLogsInStraightAwayThenLicenceIsRefused() throws Exception {
		String mail = cloud.register("secret1");
		// the account's login key, which the organisation's QR code sheet carries instead of the password (the server's login list gives it)
		String qwd = CsCloudService.executeGetLoginInfoWithAccessCode(mail).list.get(0).qwd;
		assertNotNull(qwd);
		org.robolectric.Shadows.shadowOf(org.robolectric.RuntimeEnvironment.getApplication()).grantPermissions(android.Manifest.permission.CAMERA);
		ShadowMediaPlayer.setMediaInfoProvider(source -> new ShadowMediaPlayer.MediaInfo(100, 0)); // the scan's beep
		addBackCamera();
		LoginActivity a = open();
		LoginQRCodeFragment qr = openQrPanel(a);
		assertNotNull("no QR code panel", qr);

		// the code as the camera sees it: a QR image made here, as a grey frame, read by the panel's own decoder
		DecoratedBarcodeView scanner = qr.requireView().findViewById(R.id.barcode_scanner);
		com.journeyapps.barcodescanner.Decoder decoder = scanner.getBarcodeView().getDecoderFactory().createDecoder(new java.util.HashMap<>());
		Result read = null;
		// the decoder misreads about one random content in a hundred at one error-correction level, so the code is printed at each by turns
		for (com.google.zxing.qrcode.decoder.ErrorCorrectionLevel level : com.google.zxing.qrcode.decoder.ErrorCorrectionLevel.values()) {
			if (read != null) break;
			BitMatrix m = new QRCodeWriter().encode("cid=" + cloud.root + "?cid=ORG1,uid=" + mail + ",qwd=" + qwd, BarcodeFormat.QR_CODE, 320, 320,
					java.util.Map.of(com.google.zxing.EncodeHintType.ERROR_CORRECTION, level));
			byte[] frame = new byte[m.getWidth() * m.getHeight()];
			for (int y = 0; y < m.getHeight(); y++) for (int x = 0; x < m.getWidth(); x++) frame[y * m.getWidth() + x] = (byte) (m.get(x, y) ? 0 : 255);
			// the panel scans for normal and inverted codes by turns, one camera frame each
			for (int i = 0; i < 2 && read == null; i++) read = decoder.decode(new PlanarYUVLuminanceSource(frame, m.getWidth(), m.getHeight(), 0, 0, m.getWidth(), m.getHeight(), false));
		}
		assertNotNull("the panel's decoder did not read the code", read);
		qr.barcodeResult(new BarcodeResult(read, null));
		assertEquals(CmUtils.loadString(R.string.ForBiz_Msg_Invalid_License), awaitError(a));
		assertEquals(mail, CsDCUserInfoSettings.getInstanceFromSystemSettings().getUserInfo().loginName);
		assertEquals("ORG1", CsDCUserInfoSettings.getInstanceFromSystemSettings().getUserInfo().coLoginId);
	}

	/** Google sign-in: the portal's button opens the sign-in page in the browser; the page's answer comes back to the screen. */
	@Test
	public void googleSignInIsAcceptedByServerThenLicenceIsRefused() throws Exception {
		String mail = cloud.register("secret1");
		org.robolectric.android.controller.ActivityController<LoginActivity> c = Robolectric.buildActivity(LoginActivity.class).setup();
		opened.add(c);
		LoginActivity a = c.get();
		ShadowLooper.idleMainLooper();

		a.findViewById(R.id.google_login_button).performClick();
		Intent browser = org.robolectric.Shadows.shadowOf(a).getNextStartedActivity();
		assertNotNull("no browser opened", browser);
		Uri page = browser.getData();
		assertEquals(cloud.root + "sso/oidcidpinfo", page.toString().substring(0, page.toString().indexOf('?')));
		assertEquals("Google", page.getQueryParameter("authentication"));

		// a wrong answer (an account the server does not know) is refused with the code's message
		c.newIntent(new Intent(Intent.ACTION_VIEW, Uri.parse(signInOnPage(page, "nobody@example.com"))));
		ShadowLooper.idleMainLooper();
		UtMessageBox refused = (UtMessageBox) a.getSupportFragmentManager().findFragmentByTag("sso_primary_error_message");
		assertNotNull("no error shown", refused);
		assertEquals(a.getString(R.string.MMJNT_GOOGLE_ID_LOGIN_ERROR), refused.getMessage());
		refused.dismiss();

		a.findViewById(R.id.google_login_button).performClick();
		page = org.robolectric.Shadows.shadowOf(a).getNextStartedActivity().getData();
		c.newIntent(new Intent(Intent.ACTION_VIEW, Uri.parse(signInOnPage(page, mail))));
		assertEquals(CmUtils.loadString(R.string.ForBiz_Msg_Invalid_License), awaitError(a));
		assertEquals(mail, CsDCUserInfoSettings.getInstanceFromSystemSettings().getUserInfo().loginName);
	}

	/** The browser's part: signs in on the stand-in's sign-in page; returns where it sends the browser back to. */
	static String signInOnPage(Uri page, String account) throws Exception {
		HttpURLConnection h = (HttpURLConnection) new URL(page + "&account=" + Uri.encode(account)).openConnection();
		h.setInstanceFollowRedirects(false);
		assertEquals(302, h.getResponseCode());
		return h.getHeaderField("Location");
	}

	/** The dialog of a type shown over the screen (dialogs may sit in other fragments' child managers). */
	static <T extends Fragment> T shown(androidx.fragment.app.FragmentManager fm, Class<T> type) {
		for (Fragment f : fm.getFragments()) {
			if (type.isInstance(f)) return type.cast(f);
			T inner = shown(f.getChildFragmentManager(), type);
			if (inner != null) return inner;
		}
		return null;
	}

	/** The organisation typed in by its ID and server URL in the add-organisation dialogs, then a login with it. */
	@Test
	public void organisationAddedByUrlInTheDialogsIsUsedForLogin() throws Exception {
		String mail = cloud.register("secret1");
		LoginActivity a = open();
		ShadowLooper.idleMainLooper();
		a.findViewById(R.id.normal_login_button).performClick();
		ShadowLooper.idleMainLooper();
		a.findViewById(R.id.login_page_button_setting).performClick(); // no organisation kept yet: the add dialog opens
		ShadowLooper.idleMainLooper();
		com.zenvitec.li.dialog.AddOrganizationDialog add = shown(a.getSupportFragmentManager(), com.zenvitec.li.dialog.AddOrganizationDialog.class);
		assertNotNull("no add-organisation dialog", add);
		((EditText) add.requireView().findViewById(R.id.add_organization_txt_id)).setText("ORG1");
		add.requireView().findViewById(R.id.add_organization_btn_url).performClick();
		ShadowLooper.idleMainLooper();
		com.zenvitec.li.dialog.GetServerUrlDialog url = shown(a.getSupportFragmentManager(), com.zenvitec.li.dialog.GetServerUrlDialog.class);
		assertNotNull("no server URL dialog", url);
		((EditText) url.requireView().findViewById(R.id.set_serverurl_txt_url)).setText(cloud.root);
		ShadowLooper.idleMainLooper();
		url.getRightButton().performClick();
		ShadowLooper.idleMainLooper();
		add.getRightButton().performClick(); // the server is asked for the organisation, then it is kept and chosen
		long end = System.currentTimeMillis() + 20000;
		while (!"ORG1".equals(a.viewModel.getCoLoginId().getValue()) && System.currentTimeMillis() < end) { ShadowLooper.idleMainLooper(); Thread.sleep(20); }
		assertEquals("ORG1", a.viewModel.getCoLoginId().getValue());
		assertEquals(cloud.root, a.viewModel.getRootServer().getValue());

		((EditText) a.findViewById(R.id.login_name)).setText(mail);
		((EditText) a.findViewById(R.id.password)).setText("secret1");
		ShadowLooper.idleMainLooper();
		a.findViewById(R.id.normal_login_button).performClick();
		assertEquals(CmUtils.loadString(R.string.ForBiz_Msg_Invalid_License), awaitError(a));
		assertEquals("ORG1", CsDCUserInfoSettings.getInstanceFromSystemSettings().getUserInfo().coLoginId);
	}
}
