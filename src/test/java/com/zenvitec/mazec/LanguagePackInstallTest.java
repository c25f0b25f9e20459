/*
 * Checks that starting the app after sign-in installs the Japanese pack. The device is made online
 * through shadowed network capabilities, a user is registered and signed in to the StubCloud
 * server, and StartupActivity is launched with the launcher intent. The test then polls, running
 * main-looper tasks every 50 ms for up to 60 seconds, until ja_JP is available. It also requires
 * that en_US was not installed.
 */
package com.zenvitec.mazec;

import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.net.NetworkCapabilities;

import com.zenvitec.cs.StubCloud;
import com.zenvitec.noteanytime.StartupActivity;

import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.Shadows;
import org.robolectric.shadows.ShadowNetworkCapabilities;
import org.robolectric.shadows.ShadowLooper;

/**
 * Installing a language pack: once a user has signed in (the handwriting licence of this edition,
 * NtMazecLicenseManager), the app's start (StartupActivity → NtStartup → NtMazecDownloader) reads the
 * packs on offer from the server's sysinfo, downloads the Japanese one and installs it with LangResouceManager.
 */
@RunWith(RobolectricTestRunner.class)
public class LanguagePackInstallTest {

	@Rule
	public StubCloud cloud = new StubCloud();

	/** The device is online: its network offers the internet (the stand-in server on this machine). */
	static void online(Context ctx) {
		// Gives the active network the internet capability, so a check of the active network's
		// capabilities reports internet access.
		ConnectivityManager cm = (ConnectivityManager) ctx.getSystemService(Context.CONNECTIVITY_SERVICE);
		NetworkCapabilities caps = ShadowNetworkCapabilities.newInstance();
		Shadows.shadowOf(caps).addCapability(NetworkCapabilities.NET_CAPABILITY_INTERNET);
		Shadows.shadowOf(cm).setNetworkCapabilities(cm.getActiveNetwork(), caps);
	}

	@Test
	public void startAfterSignInInstallsTheJapanesePack() throws Exception {
		Context ctx = RuntimeEnvironment.getApplication();
		final LangResouceManager langs = LangResouceManager.getInstance(ctx);
		// The pack must be absent at the start, or the later check would pass without the startup
		// doing anything.
		assertFalse(langs.isAvailable("ja_JP", false, true));

		online(ctx);
		// signed in to the server on this machine (no app licence is needed for this)
		cloud.signIn(cloud.register("secret1"), "secret1", false);
		Intent launch = new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER);
		// setup takes the activity through create, start and resume. The install completes later,
		// which is why the loop below polls for it.
		Robolectric.buildActivity(StartupActivity.class, launch).setup();
		long end = System.currentTimeMillis() + 60000;
		while (!langs.isAvailable("ja_JP", false, true) && System.currentTimeMillis() < end) {
			ShadowLooper.idleMainLooper();
			Thread.sleep(50);
		}
		assertTrue("the Japanese pack was not installed", langs.isAvailable("ja_JP", false, true));
		// only the licensed language is fetched
		assertFalse(langs.isAvailable("en_US", false, true));
	}
}
