/*
 * Checks that a signed-in launch ends in the cabinet. SignedIn.startUp must hand on to
 * MainActivity, and building that activity must show a note list. A second test grants a teacher
 * licence, refreshes the school licence and sends CMD_HELP_MODE through CabinetCommandManager. It
 * then expects the help view to be visible.
 */
package com.zenvitec.noteanytime;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;

import android.content.Intent;

import com.zenvitec.cs.StubCloud;
import com.zenvitec.ui.cabinet.NoteListViewFragment;

import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowLooper;

/**
 * A user signed in against the stand-in server, whose licence the test has set, goes from the
 * launcher through the first-start setup (the system library) to the cabinet. The help shows there.
 */
@RunWith(RobolectricTestRunner.class)
public class CabinetStartTest {
	@Rule public StubCloud cloud = new StubCloud();

	@Test
	public void signedInLauncherOpensTheCabinet() throws Exception {
		Intent next = SignedIn.startUp(cloud);
		assertNotNull("the launcher opened no screen", next);
		// The launcher's next screen is checked by class name before the activity is built from
		// that same intent.
		assertEquals(MainActivity.class.getName(), next.getComponent().getClassName());

		MainActivity main = Robolectric.buildActivity(MainActivity.class, next).setup().get();
		ShadowLooper.idleMainLooper();
		NoteListViewFragment list = MainActivity.getNoteListViewFragment(main);
		assertNotNull("the cabinet shows no note list", list);
	}

	/** A teacher's help command (the menu's hint help) shows the help over the cabinet. */
	@Test
	public void helpCommandShowsTheHelpOverTheCabinet() throws Exception {
		Intent next = SignedIn.startUp(cloud);
		// The licence is granted and refreshed before MainActivity is built, so the cabinet starts
		// with it in place.
		com.zenvitec.ns.NsCollaboTestSupport.grantTeacherLicence();
		com.zenvitec.forSchool.ScSchoolManager.sharedInstance().updateSchoolUserLicense();
		MainActivity main = Robolectric.buildActivity(MainActivity.class, next).setup().get();
		ShadowLooper.idleMainLooper();
		new CabinetCommandManager(main).performCommand(com.zenvitec.nt.NtCommand.CMD_HELP_MODE, null);
		// The looper runs tasks due within one second of scheduled time, so delayed work that
		// shows the help runs before the check.
		ShadowLooper.idleMainLooper(1, java.util.concurrent.TimeUnit.SECONDS);
		assertEquals("the help is not shown", android.view.View.VISIBLE, main.findViewById(R.id.CustomHelpView).getVisibility());
	}
}
