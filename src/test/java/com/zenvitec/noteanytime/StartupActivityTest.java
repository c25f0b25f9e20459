/*
 * With no account stored, builds StartupActivity from a launcher intent, runs the main looper once
 * and expects LoginActivity as the next screen. The controller is then taken through pause, stop
 * and destroy, so no activity outlives the test.
 */
package com.zenvitec.noteanytime;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;

import android.content.Intent;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.Shadows;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowLooper;

/** The launcher asks for a sign-in first: StartupActivity, started as the home screen starts it, hands on to the login screen. */
@RunWith(RobolectricTestRunner.class)
public class StartupActivityTest {

	@Test
	public void launcherOpensTheLoginScreenFirst() {
		Intent launch = new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER);
		ActivityController<StartupActivity> controller = Robolectric.buildActivity(StartupActivity.class, launch).setup();
		StartupActivity startup = controller.get();
		// There is a single looper pass and no polling, so the handoff must already be queued once
		// setup and that pass are done.
		ShadowLooper.idleMainLooper();
		Intent next = Shadows.shadowOf(startup).getNextStartedActivity();
		assertNotNull("the launcher opened no screen", next);
		assertEquals(com.zenvitec.li.LoginActivity.class.getName(), next.getComponent().getClassName());
		controller.pause().stop().destroy();
	}
}
