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

/**
 * Job 1: the ID-and-password, classroom simple and QR code logins of LoginActivity, with the organisation given by its URL, against the stand-in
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
}
