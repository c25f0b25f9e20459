/*
 * Two Robolectric tests run against the stub server that StubCloud starts. The first writes a user
 * default and backs the client settings up. It then changes the value locally and restores it,
 * expecting the backed-up value to return. The second starts MainActivity signed in, sets the
 * one-tap scroller location, opens the system options and closes them with Done, expecting the
 * value to remain.
 */
package com.zenvitec.cs;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;

import com.zenvitec.cs.dc.response.CsResponseBaseAbstract;
import com.zenvitec.noteanytime.MainActivity;
import com.zenvitec.noteanytime.SignedIn;
import com.zenvitec.nt.NtClientSettingsStore;
import com.zenvitec.nt.NtUserDefaults;

import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowLooper;

/** The client settings go up to the cloud (NtClientSettingsStore) and come back after a change. */
@RunWith(RobolectricTestRunner.class)
public class ClientSettingsBackupTest {
	@Rule public StubCloud cloud = new StubCloud();

	@Test
	public void settingsAreBackedUpAndRestored() {
		String mail = cloud.register("secret12");
		// The store and restore calls come after a sign-in with the test licence granted, and an
		// errorCode of 0 marks that sign-in as accepted.
		assertEquals(0, cloud.signIn(mail, "secret12", true).errorCode);
		NtUserDefaults.getInstance().setValue("backupProbe", "kept in the cloud");
		NtClientSettingsStore.storeClientSettingsToServer();
		// Overwriting the value after the backup means the last assertion can only pass if the
		// restore really brought the old value back.
		NtUserDefaults.getInstance().setValue("backupProbe", "changed here");
		CsResponseBaseAbstract res = NtClientSettingsStore.restoreClientSettingsFromServer();
		assertNotNull("nothing restored", res);
		assertEquals(0, res.errorCode);
		assertEquals("kept in the cloud", NtUserDefaults.getInstance().getStringValue("backupProbe"));
	}

	/** A one-tap scroller setting that came back from the backup is kept when the user closes the system options with Done. */
	@Test
	public void restoredScrollerSettingSurvivesSystemOptionsDone() throws Exception {
		MainActivity main = Robolectric.buildActivity(MainActivity.class, SignedIn.startUp(cloud)).setup().get();
		// Idling the main looper runs the posted start-up work, so the activity has settled before
		// the setting changes.
		ShadowLooper.idleMainLooper();
		NtUserDefaults.getInstance().setValue("OneTapScrollerLocation", 1);
		MainActivity.showSystemOption(main.getSupportFragmentManager(), main);
		ShadowLooper.idleMainLooper();
		com.zenvitec.ui.dialog.SystemOption options = (com.zenvitec.ui.dialog.SystemOption) main.getSupportFragmentManager().findFragmentByTag("SystemOption");
		assertNotNull("no system options", options);
		// Done is called directly with a null argument, and the value must stay 1 rather than fall
		// back to the default of 0.
		options.onDone(null);
		ShadowLooper.idleMainLooper();
		assertEquals(1, NtUserDefaults.getInstance().getIntValue("OneTapScrollerLocation", 0));
	}
}
