/*
 * Drives one recording from the editor to the media server and back. A fresh account is signed in
 * on the StubCloud rule, HostMedia is installed, and a 3000 ms memo is recorded and kept. The test
 * then polls until MediaUploadManager2 reports the memo's ticket as uploaded. Next it runs a list
 * task directly and checks that the server lists exactly that ticket, for this user and with the
 * expected size. Finally it downloads the file through MediaUtil.downloadSoundFile and checks its
 * length. waitFor runs the Robolectric main looper while it polls, so queued callbacks can run
 * while the test thread waits.
 */
package com.zenvitec.media;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import com.zenvitec.cs.StubCloud;
import com.zenvitec.cs.dc.response.CsLoginResponse;
import com.zenvitec.cs.dc.user.CsDCUserInfo;
import com.zenvitec.cs.dc.user.CsDCUserInfoSettings;
import com.zenvitec.media.service.MediaBgTask;
import com.zenvitec.media.service.MediaBgTaskForGetList;
import com.zenvitec.media.service.MediaGetMediaFile;

import com.zenvitec.un.UnEditor;
import com.zenvitec.un.sound.SoundUnitRecordTest;
import com.zenvitec.un.sound.UnSoundUnit;

import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowLooper;

import java.io.File;
import java.io.FileOutputStream;
import java.util.List;
import java.util.Map;

/** A recording is queued for upload, sent to the media server and found in its list. */
@RunWith(RobolectricTestRunner.class)
public class MediaUploadTest {
	@org.junit.Before
	public void log() {
		// Logging is turned on only when the media.log system property is set, and
		// ShadowLog.stream sends Android log output to standard out.
		if (System.getProperty("media.log") != null) {
			com.zenvitec.cm.CmLog.initialize(true, "media", "media", "media.log.ctrl");
			org.robolectric.shadows.ShadowLog.stream = System.out;
		}
	}
	@Rule
	public StubCloud cloud = new StubCloud();

	/** Signs a new account in through the app's login call and keeps it as the login screen does. */
	public static CsDCUserInfo signIn(StubCloud cloud) {
		// register returns the new account's mail, which the login call then uses with the same
		// password; that password is also stored in the user info below.
		String mail = cloud.register("secret1");
		CsLoginResponse res = cloud.login(mail, "secret1");
		// The shared settings object is filled from the login response and saved last, after
		// onSuccessLogin, so the stored info holds every field set here.
		CsDCUserInfoSettings settings = CsDCUserInfoSettings.getInstanceFromSystemSettings();
		CsDCUserInfo info = settings.getUserInfo();
		info.userId = res.userId;
		info.loginName = res.loginName;
		info.email = res.email;
		info.companyId = res.companyId;
		info.coLoginId = res.coLoginId;
		info.restHost = res.restHost;
		info.password = "secret1";
		info.onSuccessLogin("secret1", true);
		settings.updateUserInfoForSettings(info);
		return info;
	}

	/**
	 * Runs at most 30000 passes, each idling the main looper and then sleeping 10 ms, so sleeping
	 * alone bounds it near 300 s. It returns the final check, so a timeout gives false for the
	 * caller's assertTrue rather than throwing.
	 */
	static boolean waitFor(java.util.function.BooleanSupplier done) throws InterruptedException {
		for (int i = 0; i < 30000 && !done.getAsBoolean(); i++) { // several minutes
			ShadowLooper.idleMainLooper();
			Thread.sleep(10);
		}
		return done.getAsBoolean();
	}

	private org.robolectric.android.controller.ActivityController<com.zenvitec.noteanytime.EditorActivity> editor;

	@org.junit.After
	public void closeEditor() {
		// The controller is null when a test failed before opening the editor; otherwise the
		// editor's lifecycle is ended so it does not carry into the next test.
		if (editor != null) editor.pause().stop().destroy();
	}

	@Test
	public void recordingIsUploadedAndListed() throws Exception {
		CsDCUserInfo user = signIn(cloud);
		HostMedia.install();
		editor = UnEditor.open(null, null);
		// The memo is recorded for 3000 ms; keepMemo returns the ticket that the upload manager
		// tracks and that the server later lists as mediaId.
		UnSoundUnit unit = SoundUnitRecordTest.recordMemo(editor.get(), 3000);
		String ticket = SoundUnitRecordTest.keepMemo(unit);
		assertTrue("the recording was not uploaded", waitFor(() -> MediaUploadManager2.SharedInstance().isUploaded(ticket)));

		// A one-element array lets the callback lambda store its result, because a lambda may only
		// capture effectively final locals.
		final Object[] listed = {null};
		MediaBgTaskForGetList task = new MediaBgTaskForGetList(MediaBgTask.IMediaAction.NOP, list -> listed[0] = list);
		task.setDisplayWaitView(false);
		// doInBackground runs on the test thread with the wait view off, but the callback can
		// still come through the looper, so the result is polled.
		task.doInBackground();
		assertTrue(waitFor(() -> listed[0] != null));
		@SuppressWarnings("unchecked") List<Object> list = (List<Object>) listed[0];
		assertEquals(1, list.size());
		@SuppressWarnings("unchecked") Map<String, Object> entry = (Map<String, Object>) list.get(0);
		assertEquals(ticket, entry.get("mediaId"));
		assertEquals(user.userId, entry.get("userId"));
		// The listed size must equal the length of "sound:3000", 10, the same figure the
		// downloaded file is checked against below.
		assertEquals("sound:3000".length(), ((Number) entry.get("size")).intValue());

		// and comes back from the server as a sound unit fetches it
		final File[] got = {null};
		// The URL is built from the ticket, which is also passed as the id; the callback's file
		// must arrive and have the listed byte length.
		MediaUtil.downloadSoundFile(MediaGetMediaFile.urlForGetMediaFileForMediaId(ticket), ticket, true, "back.m4a",
				(file, modified, cancelled) -> got[0] = file);
		assertTrue(waitFor(() -> got[0] != null));
		assertEquals("sound:3000".length(), got[0].length());
	}
}
