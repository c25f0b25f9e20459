/*
 * Runs the same check online. The StubCloud rule serves the content, and its root is put in the
 * cdn.url system property before the activity is built, so the check reads from it. The first
 * dialog must be the download offer, and clicking its negative button starts the download. The
 * test then polls, idling the main looper every 50 ms for up to 60 seconds, until ja_JP becomes
 * available.
 */
package com.zenvitec.mazec;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;

import com.zenvitec.cs.StubCloud;

import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.Shadows;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowLooper;

/**
 * The language pack check the user asks for (CheckUpdateActivity), its CDN root pointed at the
 * stand-in server by -Dcdn.url: the check offers the Japanese pack, and "download now" installs it.
 */
@RunWith(RobolectricTestRunner.class)
public class CheckUpdateOnlineTest {
	@Rule public StubCloud cloud = new StubCloud();

	@Test
	public void checkOffersTheJapanesePackAndInstallsIt() throws Exception {
		Context ctx = RuntimeEnvironment.getApplication();
		LangResouceManager langs = LangResouceManager.getInstance(ctx);
		// Must be set before buildActivity, because setup already starts the check.
		System.setProperty("cdn.url", cloud.root);
		Intent intent = new Intent(ctx, CheckUpdateActivity.class).putExtra("com.zenvitec.mazecshowmsg", true);
		Robolectric.buildActivity(CheckUpdateActivity.class, intent).setup();
		ShadowLooper.idleMainLooper();
		AlertDialog offer = ShadowAlertDialog.getLatestAlertDialog();
		assertEquals(ctx.getString(RHelper.getResource("string.dic_download_start_msg")), Shadows.shadowOf(offer).getMessage().toString());
		offer.getButton(DialogInterface.BUTTON_NEGATIVE).performClick(); // "download now"
		long end = System.currentTimeMillis() + 60000;
		// Download and install finish after the click returns, so the loop keeps running posted
		// main-looper tasks and sleeps between checks. It stops as soon as the pack appears, and
		// the assertion below reports a timeout.
		while (!langs.isAvailable("ja_JP", false, true) && System.currentTimeMillis() < end) {
			ShadowLooper.idleMainLooper();
			Thread.sleep(50);
		}
		assertTrue("the Japanese pack was not installed", langs.isAvailable("ja_JP", false, true));
	}
}
