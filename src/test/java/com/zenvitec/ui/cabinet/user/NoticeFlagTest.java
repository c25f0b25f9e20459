/*
 * Checks the notice mark across two fetches of the same server notice. The mark is set after the
 * first fetch, cleared when NtAnytimeNotifyButton opens the notice, and still clear after a second
 * fetch. The shared fetch helper makes both fetches end in the same finished state.
 */
package com.zenvitec.ui.cabinet.user;

import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import com.zenvitec.cs.StubCloud;
import com.zenvitec.nt.notify.NtAnytimeNotifyButton;
import com.zenvitec.nt.notify.NtSysInfoManager;

import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowLooper;

/**
 * The notice mark's rule: a notice of a new serial sets the mark; opening it with the notice button clears
 * the mark, and fetching the same serial again does not set it again.
 */
@RunWith(RobolectricTestRunner.class)
public class NoticeFlagTest {
	@Rule public StubCloud cloud = new StubCloud();

	/**
	 * Runs one update the way the app does, then waits until GetState reports 1. The join and the
	 * poll each stop after ten seconds, and a timeout simply returns, so the caller's assertion
	 * reports it.
	 */
	static void fetch() throws Exception {
		Thread t = new Thread(NtSysInfoManager::updateStateSync); // off the main thread, as the app does
		t.start();
		t.join(10000);
		ShadowLooper.idleMainLooper(); // the answer is taken in on the main thread
		long end = System.currentTimeMillis() + 10000;
		while (NtSysInfoManager.GetState() != 1 && System.currentTimeMillis() < end) { ShadowLooper.idleMainLooper(); Thread.sleep(20); }
	}

	@Test
	public void readNoticeClearsTheMarkUntilANewSerial() throws Exception {
		cloud.signIn(cloud.register("secret12"), "secret12", true); // the notices come from the signed-in user's server
		fetch();
		assertTrue("a new notice sets the mark", NtSysInfoManager.existNotifyFlag());

		org.robolectric.android.controller.ActivityController<UserViewActivity> host = Robolectric.buildActivity(UserViewActivity.class).setup();
		// handleNotify shows the notice on the host under the "notify" tag, which the next
		// assertion looks for.
		NtAnytimeNotifyButton.handleNotify(host.get());
		ShadowLooper.idleMainLooper();
		assertNotNull("notice not shown", host.get().getSupportFragmentManager().findFragmentByTag("notify"));
		assertFalse(NtSysInfoManager.existNotifyFlag());

		// Blanking the stored check day lets the second fetch run. Without it the fetch could be
		// skipped, and the last assertion would pass without testing the serial rule.
		com.zenvitec.nt.NtUserDefaults.getInstance().setValue("SysInfoLastCheckDate", ""); // a later day: the app fetches once a day
		fetch();
		assertFalse("the same serial set the mark again", NtSysInfoManager.existNotifyFlag());
		host.pause().stop().destroy();
	}
}
