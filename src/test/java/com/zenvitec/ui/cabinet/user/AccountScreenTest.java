/*
 * Walks the account flow under Robolectric against the StubCloud rule: a registered and signed-in
 * user, the account dialog over a UserViewActivity, the notice fetch, and the notice preview
 * screen. The order matters because the dialog reads the signed-in session, and the preview looks
 * up what the fetch stored in NtSysInfoManager under the same "notify" key. Each wait polls the
 * main looper with a ten-second bound, so a stalled call ends in a failed assertion instead of a
 * hung run. Both activity controllers are torn down at the end.
 */
package com.zenvitec.ui.cabinet.user;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import android.content.Intent;
import android.widget.TextView;

import androidx.fragment.app.FragmentActivity;

import com.zenvitec.cs.StubCloud;
import com.zenvitec.cs.dc.CsDigitalCabinetUserManager;
import com.zenvitec.noteanytime.R;
import com.zenvitec.nt.notify.NtSysInfoManager;
import com.zenvitec.ui.NotifyPreviewActivity;
import com.zenvitec.ui.dialog.CabinetUserAccountBiz;
import com.zenvitec.ui.dialog.NotifyPreview;

import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowLooper;

/**
 * The account screen shows the signed-in user (the account dialog opened over UserViewActivity, as the
 * account command does), and the server's notices are fetched (NtSysInfoManager) and shown (NotifyPreviewActivity).
 */
@RunWith(RobolectricTestRunner.class)
public class AccountScreenTest {
	/**
	 * The rule provides the server the app talks to; its root is the base of the notice URL the
	 * test expects.
	 */
	@Rule public StubCloud cloud = new StubCloud();

	@Test
	public void accountShowsUserAndNoticesShow() throws Exception {
		String mail = cloud.register("secret12");
		cloud.signIn(mail, "secret12", true);

		// setup() takes the host through create, start and resume, so its fragment manager can
		// show the dialog.
		org.robolectric.android.controller.ActivityController<UserViewActivity> hostScreen = Robolectric.buildActivity(UserViewActivity.class).setup();
		FragmentActivity host = hostScreen.get();
		CsDigitalCabinetUserManager.showUserAccountBiz(host);
		// Idling runs the queued fragment transaction; without it the lookup by tag would still
		// return null.
		ShadowLooper.idleMainLooper();
		CabinetUserAccountBiz account = (CabinetUserAccountBiz) host.getSupportFragmentManager().findFragmentByTag("CabinetUserAccountBiz");
		assertNotNull("no account screen", account);
		TextView userId = account.getDialog().findViewById(R.id.dlg_account_biz_user_id);
		long end = System.currentTimeMillis() + 10000; // the screen asks the server for the user first
		// The loop ends once the field is filled or ten seconds pass; the sleep gives work off the
		// main thread time, and idling runs what it posts back.
		while (userId.getText().length() == 0 && System.currentTimeMillis() < end) { ShadowLooper.idleMainLooper(); Thread.sleep(20); }
		assertEquals(mail, userId.getText().toString());
		// The name only has to begin with the mail's local part: for "user1@host" the prefix is
		// "user1".
		assertTrue(((TextView) account.getDialog().findViewById(R.id.dlg_account_biz_user_name)).getText().toString().startsWith(mail.substring(0, mail.indexOf('@'))));

		Thread fetch = new Thread(NtSysInfoManager::updateStateSync); // the app makes this call off the main thread
		fetch.start();
		// The join is bounded, so a fetch that hangs falls through to the state poll and the
		// assertions below.
		fetch.join(10000);
		end = System.currentTimeMillis() + 10000;
		// The test treats state 1 as the finished fetch.
		while (NtSysInfoManager.GetState() != 1 && System.currentTimeMillis() < end) { ShadowLooper.idleMainLooper(); Thread.sleep(20); }
		assertEquals(cloud.root + "notices/notify.html", NtSysInfoManager.GetStringData("notify"));
		assertTrue(NtSysInfoManager.existNotifyFlag());

		// Key_TitleResourceKey takes a string resource id, not the text itself.
		Intent show = new Intent().putExtra(NotifyPreviewActivity.Key_DicKey, "notify").putExtra(NotifyPreviewActivity.Key_TitleResourceKey, R.string.Cabinet_User_Main_Whats);
		org.robolectric.android.controller.ActivityController<NotifyPreviewActivity> previewScreen = Robolectric.buildActivity(NotifyPreviewActivity.class, show).setup();
		NotifyPreviewActivity preview = previewScreen.get();
		ShadowLooper.idleMainLooper();
		NotifyPreview dialog = (NotifyPreview) preview.getSupportFragmentManager().findFragmentByTag("notify");
		assertNotNull("notice not shown", dialog);
		android.webkit.WebView page = dialog.getDialog().findViewById(R.id.webPreview);
		// Robolectric's WebView shadow records the last URL without rendering it, which is enough
		// to show the notice page was asked for.
		assertEquals(cloud.root + "notices/notify.html", org.robolectric.Shadows.shadowOf(page).getLastLoadedUrl());
		previewScreen.pause().stop().destroy(); // no screen stays registered as the current one for later tests
		hostScreen.pause().stop().destroy();
	}
}
