/*
 * Checks the sign-in screen's server choice. One test picks the StubCloud address in the server
 * dialog, adds an organisation by ID alone and logs in, expecting the server to accept the
 * password and the licence check to refuse. The other test types the address, sends the activity
 * to the background and back, and only then confirms, expecting the typed URL to be stored. Both
 * tests set the build's root URL first and reuse LoginActivityTest's open, shown and teardown
 * helpers.
 */
package com.zenvitec.li;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;

import android.os.Bundle;
import android.widget.EditText;

import com.zenvitec.cm.CmUtils;
import com.zenvitec.cs.CsCloudServiceContext;
import com.zenvitec.cs.StubCloud;
import com.zenvitec.cs.dc.user.CsDCUserInfoSettings;
import com.zenvitec.li.dialog.AddOrganizationDialog;
import com.zenvitec.noteanytime.ModelInfo;
import com.zenvitec.noteanytime.R;
import com.zenvitec.nt.NtUserDefaults;
import com.zenvitec.nt.NtUserDefaultsConstants;
import com.zenvitec.ui.library.develop.StoreServerSelectDialog;

import org.junit.After;
import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.LooperMode;
import org.robolectric.shadows.ShadowLooper;

/**
 * The sign-in screen's "Server" button: its choice is the root server the app connects to. In its own class, as the
 * choice and the organisation it adds stay in the user defaults of the JVM.
 */
@RunWith(RobolectricTestRunner.class)
@LooperMode(LooperMode.Mode.PAUSED)
public class RootServerChoiceTest {
	@Rule public StubCloud cloud = new StubCloud();

	@After
	public void closeScreens() {
		// Uses LoginActivityTest's teardown for the activities this class adds to its shared list.
		new LoginActivityTest().closeScreens();
	}

	/** The stand-in chosen with the Server button; an organisation added by its ID alone, then a login, reach it. */
	@Test
	public void serverChosenWithTheServerButtonIsTheOneLoggedInTo() throws Exception {
		String mail = cloud.register("secret1");
		// Writes a fixed root URL into the static build options so the screen starts from a known
		// default, not one left behind by another test.
		ModelInfo.BuildOptions.DIGITAL_CABINET_URL_ROOT = "https://mps.example/"; // the build's root, as the app starts with
		// Resets the service context's root server before the screen opens, so the dialog's choice
		// is what decides it.
		CsCloudServiceContext.getInstance().setRootServer(null);
		LoginActivity a = LoginActivityTest.open();
		ShadowLooper.idleMainLooper();
		a.findViewById(R.id.login_page_button_change_root_server).performClick();
		ShadowLooper.idleMainLooper();
		// The dialog may sit in a child fragment manager, hence the recursive search.
		StoreServerSelectDialog server = LoginActivityTest.shown(a.getSupportFragmentManager(), StoreServerSelectDialog.class);
		assertNotNull("no server dialog", server);
		((EditText) server.getDialog().findViewById(R.id.url_edit)).setText(cloud.root);
		server.getDialog().findViewById(R.id.dlg_right_button).findViewById(R.id.control_button_header).performClick(); // "done"
		ShadowLooper.idleMainLooper();

		a.findViewById(R.id.normal_login_button).performClick();
		ShadowLooper.idleMainLooper();
		a.findViewById(R.id.login_page_button_setting).performClick(); // no organisation kept yet: the add dialog opens
		ShadowLooper.idleMainLooper();
		AddOrganizationDialog add = LoginActivityTest.shown(a.getSupportFragmentManager(), AddOrganizationDialog.class);
		assertNotNull("no add-organisation dialog", add);
		((EditText) add.requireView().findViewById(R.id.add_organization_txt_id)).setText("ORG1");
		ShadowLooper.idleMainLooper();
		add.getRightButton().performClick(); // no server URL given: the root server is asked for the organisation
		long end = System.currentTimeMillis() + 20000;
		// No server URL was given, so the organisation ID arriving shows the lookup reached the
		// server chosen above.
		while (!"ORG1".equals(a.viewModel.getCoLoginId().getValue()) && System.currentTimeMillis() < end) { ShadowLooper.idleMainLooper(); Thread.sleep(20); }
		assertEquals("ORG1", a.viewModel.getCoLoginId().getValue());

		((EditText) a.findViewById(R.id.login_name)).setText(mail);
		((EditText) a.findViewById(R.id.password)).setText("secret1");
		ShadowLooper.idleMainLooper();
		a.findViewById(R.id.normal_login_button).performClick();
		// The invalid-licence message means the chosen server accepted the password before the
		// licence check refused.
		assertEquals(CmUtils.loadString(R.string.ForBiz_Msg_Invalid_License), LoginActivityTest.awaitError(a));
		assertEquals(mail, CsDCUserInfoSettings.getInstanceFromSystemSettings().getUserInfo().loginName);
	}

	/** A URL typed in the Server dialog is still the one kept when the app went to the background and back before "done". */
	@Test
	public void serverTypedBeforeTheAppWentToTheBackgroundIsKept() {
		ModelInfo.BuildOptions.DIGITAL_CABINET_URL_ROOT = "https://mps.example/";
		// Empties the stored choice so the final assertion can pass only if the dialog writes the
		// typed URL.
		NtUserDefaults.getInstance().setValue(NtUserDefaultsConstants.Keys.DEV_DC_ROOT_SERVER, "");
		// Built directly so the test holds the controller for the lifecycle calls below; it is
		// still added to the shared list for teardown.
		ActivityController<LoginActivity> c = Robolectric.buildActivity(LoginActivity.class).setup();
		LoginActivityTest.opened.add(c);
		LoginActivity a = c.get();
		ShadowLooper.idleMainLooper();
		a.findViewById(R.id.login_page_button_change_root_server).performClick();
		ShadowLooper.idleMainLooper();
		StoreServerSelectDialog server = LoginActivityTest.shown(a.getSupportFragmentManager(), StoreServerSelectDialog.class);
		assertNotNull("no server dialog", server);
		((EditText) server.getDialog().findViewById(R.id.url_edit)).setText(cloud.root);

		// Saving state between stop and start follows what happens when the app is put away; the
		// same dialog instance is confirmed afterwards.
		c.pause().stop().saveInstanceState(new Bundle()).start().resume(); // to the background and back
		ShadowLooper.idleMainLooper();
		// Clicks the face inside the right button, as in the first test.
		server.getDialog().findViewById(R.id.dlg_right_button).findViewById(R.id.control_button_header).performClick(); // "done"
		ShadowLooper.idleMainLooper();
		// The URL typed before the trip to the background is the value now stored under the
		// root-server key.
		assertEquals(cloud.root, NtUserDefaults.getInstance().getStringValue(NtUserDefaultsConstants.Keys.DEV_DC_ROOT_SERVER, ""));
	}
}
