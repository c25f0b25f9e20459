/*
 * Starts StartupActivity as the launcher would for a signed-in user. It then polls until the
 * Japanese handwriting pack and the font.cr font both report installed, pumping the main looper
 * between checks. Every font with a normal file is then checked: its normal and bold files must
 * both load as TrueType through java.awt, and FontUtils must build a Typeface from it. online is
 * static and package-visible, so the download rules test uses it too.
 */
package com.zenvitec.nt;

import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import android.content.Intent;
import android.graphics.Typeface;
import android.net.ConnectivityManager;
import android.net.NetworkCapabilities;

import com.zenvitec.cs.StubCloud;
import com.zenvitec.mazec.LangResouceManager;
import com.zenvitec.noteanytime.StartupActivity;
import com.zenvitec.nt.dl.NtFontLicenseManager;
import com.zenvitec.un.text.FontInfo;
import com.zenvitec.un.text.FontUtils;

import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.Shadows;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowNetworkCapabilities;

/**
 * The launcher of a signed-in user runs the resource downloads of nt.dl against the stand-in server:
 * the handwriting language pack lands where mazec reads it, and the fonts where the editor's text units load them.
 */
@RunWith(RobolectricTestRunner.class)
public class EditorResourceDownloadTest {
	@Rule public StubCloud cloud = new StubCloud();

	@Test
	public void launcherDownloadsLanguagePackAndFonts() throws Exception {
		// This must run before the activity starts, because the start decides whether to download.
		online();
		String mail = cloud.register("secret1");
		cloud.signIn(mail, "secret1", true);
		Intent launch = new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER);
		// setup takes the activity through create, start and resume. The downloads continue after
		// it returns, so the loop below waits for their results.
		Robolectric.buildActivity(StartupActivity.class, launch).setup();

		LangResouceManager langs = LangResouceManager.getInstance(RuntimeEnvironment.getApplication());
		long end = System.currentTimeMillis() + 60000;
		// The loop polls every 50 ms for up to 60 seconds and leaves as soon as both the pack and
		// the font are present. The two asserts after it then say which one is missing.
		while (System.currentTimeMillis() < end
				&& !(langs.isAvailable("ja_JP", true, true) && NtFontLicenseManager.INSTANCE.getFontManager().isFontInstalled("font.cr"))) {
			ShadowLooper.idleMainLooper();
			Thread.sleep(50);
		}
		assertTrue("the Japanese handwriting pack was not installed", langs.isAvailable("ja_JP", true, true));
		assertTrue("the fonts were not installed", NtFontLicenseManager.INSTANCE.getFontManager().isFontInstalled("font.cr"));

		for (FontInfo font : FontUtils.getFontInfos()) {
			// Fonts without a normal file are skipped. For the others, the bold file is read with
			// no null check.
			if (font.normalFontFile == null) continue;
			// each file is a real font (the stand-in's), and the editor gets a typeface from it
			for (java.io.File file : new java.io.File[] { font.normalFontFile, font.boldFontFile })
				assertTrue(file.getName(), java.awt.Font.createFont(java.awt.Font.TRUETYPE_FONT, file).canDisplay('A'));
			assertNotNull(font.familyName, FontUtils.createTypeface(font, Typeface.NORMAL));
		}
	}

	/** The device is online: its active network offers the internet (nt.dl checks this before downloading). */
	static void online() {
		ConnectivityManager cm = RuntimeEnvironment.getApplication().getSystemService(ConnectivityManager.class);
		NetworkCapabilities caps = ShadowNetworkCapabilities.newInstance();
		Shadows.shadowOf(caps).addCapability(NetworkCapabilities.NET_CAPABILITY_INTERNET);
		// The capabilities are attached to the active network, which is the one the connectivity
		// check reads.
		Shadows.shadowOf(cm).setNetworkCapabilities(cm.getActiveNetwork(), caps);
	}
}
