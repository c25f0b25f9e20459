/*
 * Opens LicenseKeyInputProxyActivity with the licence URL pointed at the StubCloud server, waits
 * for the licence dialog, then types a key and password and presses login. It expects the alert to
 * carry the invalid-key message. Last, it checks that LicenseUtil.queryRestDays returns null
 * against that server.
 */
package com.zenvitec.lc;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;

import android.app.Dialog;
import android.widget.EditText;

import androidx.fragment.app.DialogFragment;
import androidx.fragment.app.Fragment;

import com.zenvitec.cs.StubCloud;
import com.zenvitec.noteanytime.R;

import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowLooper;

/**
 * The licence-key screen (LicenseKeyInputProxyActivity → LicenseChecker.checkLicense) finds no
 * licence and asks for a key; a key that the code does not accept is refused with the code's message. The online
 * check goes to the refusing stand-in, which grants no expiry date.
 */
@RunWith(RobolectricTestRunner.class)
public class LicenseKeyEntryTest {
	@Rule public StubCloud cloud = new StubCloud();

	@Test
	public void keyIsAskedForAndAnUnacceptedKeyIsRefused() throws Exception {
		// Set before the activity is built so the check it starts reads this URL; a system
		// property stays set for the rest of the JVM.
		System.setProperty("license.url", cloud.root + "license/");
		LicenseKeyInputProxyActivity proxy = Robolectric.buildActivity(LicenseKeyInputProxyActivity.class).setup().get();
		Fragment f = null;
		// Waits up to 20 seconds of wall-clock time, draining the main looper and sleeping 20 ms
		// between looks, since the dialog appears only once the licence check has run.
		long end = System.currentTimeMillis() + 20000;
		while (f == null && System.currentTimeMillis() < end) {
			ShadowLooper.idleMainLooper();
			f = proxy.getSupportFragmentManager().findFragmentByTag("license_info");
			Thread.sleep(20);
		}
		assertNotNull("no licence-key dialog", f);
		Dialog dlg = ((DialogFragment) f).getDialog();
		((EditText) dlg.findViewById(R.id.editUserId)).setText("MA123-45678-9ABCD-EFGHJ-KLMNP");
		((EditText) dlg.findViewById(R.id.editPassword)).setText("WRONG123");
		// UiButton takes its clicks on the inner button face (its first child)
		((android.view.ViewGroup) dlg.findViewById(R.id.license_login_button)).getChildAt(0).performClick();
		// A single drain must be enough for the alert to be added; if the answer comes later, the
		// assertion below fails.
		ShadowLooper.idleMainLooper();
		Fragment answer = proxy.getSupportFragmentManager().findFragmentByTag("licenseAlertDialog");
		assertNotNull("the key was not answered", answer);
		Dialog alert = ((DialogFragment) answer).getDialog();
		assertEquals(proxy.getString(R.string.licensekey_err_invalid_key),
				((android.widget.TextView) alert.findViewById(android.R.id.message)).getText().toString());

		// the licence server stand-in refuses: no expiry date for any key
		assertNull(new LicenseUtil(proxy).queryRestDays(proxy));
	}
}
