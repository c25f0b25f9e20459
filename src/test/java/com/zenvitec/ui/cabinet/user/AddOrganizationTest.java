/*
 * Tests for the old login screen's add-organisation dialogs. They run in PAUSED looper mode, where
 * posted main-thread work runs only when idleMainLooper is called, so each step idles after it.
 * The StubCloud rule supplies the server root URL that the first test enters. In the first test,
 * an ID and server URL are entered through the settings button and the URL dialog, and the test
 * checks the stored organisation list once the dialog closes. In the second test, a server that
 * never answers keeps the lookup pending while the activity is saved and restored, and the
 * restored dialog must still close on cancel.
 */
package com.zenvitec.ui.cabinet.user;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;

import android.widget.EditText;

import com.zenvitec.cs.StubCloud;
import com.zenvitec.noteanytime.R;

import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.LooperMode;
import org.robolectric.shadows.ShadowLooper;

/** The old login screen's add-organisation dialog: an ID and server URL that the server accepts are kept in the organisation list. */
@RunWith(RobolectricTestRunner.class)
@LooperMode(LooperMode.Mode.PAUSED)
public class AddOrganizationTest {
	/**
	 * The rule sets up the stub cloud for each test. Its root field is used as the organisation's
	 * server URL.
	 */
	@Rule public StubCloud cloud = new StubCloud();

	@Test
	public void organisationAddedWithDoneIsKept() throws Exception {
		ActivityController<OldLoginPageActivity> c = Robolectric.buildActivity(OldLoginPageActivity.class).setup();
		try {
			OldLoginPageActivity a = c.get();
			ShadowLooper.idleMainLooper();
			// With no organisation stored yet, the settings button opens the add dialog instead of
			// a list.
			a.findViewById(R.id.login_page_button_setting).performClick(); // no organisation kept yet: the add dialog opens
			ShadowLooper.idleMainLooper();
			// The tag comes from the Kotlin companion object of AddOrganizationDialogEx.
			AddOrganizationDialogEx add = (AddOrganizationDialogEx) a.getSupportFragmentManager().findFragmentByTag(AddOrganizationDialogEx.Companion.getTagName());
			assertNotNull("no add-organisation dialog", add);
			((EditText) add.requireDialog().findViewById(R.id.add_organization_txt_id)).setText("org1");
			((android.view.ViewGroup) add.requireDialog().findViewById(R.id.add_organization_btn_url)).getChildAt(0).performClick(); // UiButton takes its clicks on its face
			ShadowLooper.idleMainLooper();
			SetOnPremisesServerURLDialog url = (SetOnPremisesServerURLDialog) a.getSupportFragmentManager().findFragmentByTag(SetOnPremisesServerURLDialog.class.getName());
			assertNotNull("no server URL dialog", url);
			((EditText) url.requireDialog().findViewById(R.id.set_serverurl_txt_url)).setText(cloud.root);
			// onDone is called directly with a null view, standing in for the Done button.
			url.onDone(null);
			ShadowLooper.idleMainLooper();
			// The lookup finishes off the main thread, so the loop below idles the main looper
			// every 20 ms until the dialog is gone or 20 s pass. The assertNull after it reports a
			// timeout.
			add.onDone(null); // the server is asked for the organisation, then it is kept
			long end = System.currentTimeMillis() + 20000;
			while (a.getSupportFragmentManager().findFragmentByTag(AddOrganizationDialogEx.Companion.getTagName()) != null && System.currentTimeMillis() < end) { ShadowLooper.idleMainLooper(); Thread.sleep(20); }
			assertNull("the add-organisation dialog stayed open", a.getSupportFragmentManager().findFragmentByTag(AddOrganizationDialogEx.Companion.getTagName()));
			// The ID typed as org1 is expected back as ORG1, with an empty second field and the
			// stub's root URL. The comparison relies on OrganizationItem equality.
			assertEquals(java.util.List.of(new OrganizationItem("ORG1", "", cloud.root)), OrganizationItem.loadFromUserDefaults());
		} finally {
			// The finally block tears the activity down even when an assertion fails.
			c.pause().stop().destroy();
		}
	}

	/** The app is restored while the organisation list's add dialog waits for a server that has not answered: the restored dialog closes on cancel. */
	@Test
	public void addDialogRestoredDuringLookupCanBeCancelled() throws Exception {
		// Port 0 lets the system choose a free port, which is read back with getLocalPort for the
		// URL below.
		java.net.ServerSocket silent = new java.net.ServerSocket(0, 50, java.net.InetAddress.getLoopbackAddress()); // takes the lookup and never answers
		try {
			ActivityController<OldLoginPageActivity> c = Robolectric.buildActivity(OldLoginPageActivity.class).setup();
			ShadowLooper.idleMainLooper();
			String tag = AddOrganizationDialog.class.getName();
			// The dialog is shown directly, with its class name as the tag, rather than through
			// the settings button.
			new AddOrganizationDialog().show(c.get().getSupportFragmentManager(), tag);
			ShadowLooper.idleMainLooper();
			AddOrganizationDialog add = (AddOrganizationDialog) c.get().getSupportFragmentManager().findFragmentByTag(tag);
			((EditText) add.requireDialog().findViewById(R.id.add_organization_txt_id)).setText("org1");
			((android.view.ViewGroup) add.requireDialog().findViewById(R.id.add_organization_btn_url)).getChildAt(0).performClick();
			ShadowLooper.idleMainLooper();
			SetOnPremisesServerURLDialog url = (SetOnPremisesServerURLDialog) c.get().getSupportFragmentManager().findFragmentByTag(SetOnPremisesServerURLDialog.class.getName());
			((EditText) url.requireDialog().findViewById(R.id.set_serverurl_txt_url)).setText("http://127.0.0.1:" + silent.getLocalPort() + "/");
			url.onDone(null);
			ShadowLooper.idleMainLooper();
			add.onDone(null);
			android.os.Bundle saved = new android.os.Bundle();
			// The saved bundle carries the open dialog. The new activity built from it below
			// recreates the dialog under the same tag, while the lookup sent from the first
			// activity is still pending.
			c.pause().stop().saveInstanceState(saved); // the process then ends with the lookup
			OldLoginPageActivity a = Robolectric.buildActivity(OldLoginPageActivity.class).setup(saved).get();
			ShadowLooper.idleMainLooper();
			((AddOrganizationDialog) a.getSupportFragmentManager().findFragmentByTag(tag)).onCancel((android.view.View) null);
			ShadowLooper.idleMainLooper();
			assertNull("the restored dialog ignores cancel", a.getSupportFragmentManager().findFragmentByTag(tag));
		} finally {
			silent.close();
			// Closing the socket drops the pending connection. Waiting until the task manager is
			// no longer busy keeps the lookup task from running on into the next test.
			com.zenvitec.un.UnEditor.waitFor(() -> !com.zenvitec.cm.CmTaskManager.getInstance().isBusy());
		}
	}
}
