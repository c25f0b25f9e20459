/*
 * Checks the language pack check the user asks for while the device is offline. The shadow
 * ConnectivityManager is left with no active network, and CheckUpdateActivity is started with the
 * show-message extra set. After the main looper runs, the latest alert must hold the offline
 * message. The activity stays open until the dialog's positive button is clicked and then
 * finishes, and no language pack is available afterwards.
 */
package com.zenvitec.mazec;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.ConnectivityManager;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.Shadows;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowLooper;

/**
 * The language pack check the user asks for (CheckUpdateActivity) while the device is offline: no pack
 * is installed, the user is told that the device is offline, and the screen closes once that is read.
 */
@RunWith(RobolectricTestRunner.class)
public class CheckUpdateOfflineTest {

	@Test
	public void offlineCheckTellsTheUserAndCloses() {
		Context ctx = RuntimeEnvironment.getApplication();
		ConnectivityManager cm = (ConnectivityManager) ctx.getSystemService(Context.CONNECTIVITY_SERVICE);
		// A null active network is set before the activity is built, so the check made during
		// setup already sees the device as offline.
		Shadows.shadowOf(cm).setActiveNetworkInfo(null);

		// The extra's key string must match exactly the one the activity reads, or no message
		// would be shown.
		Intent intent = new Intent(ctx, CheckUpdateActivity.class).putExtra("com.zenvitec.mazecshowmsg", true);
		CheckUpdateActivity check = Robolectric.buildActivity(CheckUpdateActivity.class, intent).setup().get();
		ShadowLooper.idleMainLooper();
		AlertDialog shown = ShadowAlertDialog.getLatestAlertDialog();
		assertNotNull("the user was not told", shown);
		assertEquals(ctx.getString(RHelper.getResource("string.purchase_dialog_msg_offline")),
				Shadows.shadowOf(shown).getMessage().toString());
		// The screen must not close on its own while the message is still showing.
		assertFalse(check.isFinishing());

		shown.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		ShadowLooper.idleMainLooper();
		assertTrue(check.isFinishing());
		// An empty result from getAvailableLanguages(false, true) shows that the offline check
		// installed nothing.
		assertTrue(LangResouceManager.getInstance(ctx).getAvailableLanguages(false, true).isEmpty());
	}
}
