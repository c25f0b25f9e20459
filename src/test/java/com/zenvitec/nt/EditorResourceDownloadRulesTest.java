/*
 * Checks the download manager over three starts in one process: a run cancelled before it begins,
 * a full run, and a fresh instance after that. Each manager reports through
 * NtDownloadProgressListener to Output, and Output appends what the display would show to the
 * shared list shown. The test can then check which begin and end calls arrived, and in what order.
 * The run helper calls download on a worker thread and pumps the main looper meanwhile, so work
 * posted to the main thread during the run still happens.
 */
package com.zenvitec.nt;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.view.View;

import com.zenvitec.cs.StubCloud;
import com.zenvitec.mazec.LangResouceManager;
import com.zenvitec.nt.dl.INtResourceDownloadStatusOutput;
import com.zenvitec.nt.dl.NtDownloadProgressListener;
import com.zenvitec.nt.dl.NtFontLicenseManager;
import com.zenvitec.nt.dl.NtResourceDownloadManager;

import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowLooper;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.atomic.AtomicReference;

/**
 * The rules the start's resource downloads (nt.dl) rest on: a cancelled run installs nothing but still closes its
 * progress display; once the packs and fonts are in, a later start finds nothing to download.
 */
@RunWith(RobolectricTestRunner.class)
public class EditorResourceDownloadRulesTest {
	@Rule public StubCloud cloud = new StubCloud();

	private final List<String> shown = new ArrayList<>();
	/**
	 * Because it is a field and not a local, Output stays reachable for the whole test even though
	 * the listener's reference alone would not keep it.
	 */
	private final Output output = new Output(); // the listener holds it weakly

	@Test
	public void cancelledRunInstallsNothingAndTheRunAfterTheNextFindsNothingToDo() throws Exception {
		EditorResourceDownloadTest.online();
		cloud.signIn(cloud.register("secret1"), "secret1", true);
		NtResourceDownloadManager cancelled = NtResourceDownloadManager.createInstance(true).setListener(new NtDownloadProgressListener(output));
		assertTrue("a signed-in user without the packs has something to download", cancelled.needToDownload());
		// cancel is called before download, so the run starts out cancelled. The expected outcome
		// is a false result and a display that receives only end, never begin.
		cancelled.cancel();
		assertFalse("a cancelled run reports success", run(cancelled));
		// "[end]" is the toString of a list holding a single entry, so any begin or cancellable
		// entry would make this comparison fail.
		assertEquals("the progress display is not closed", "[end]", shown.toString());
		assertFalse(LangResouceManager.getInstance(RuntimeEnvironment.getApplication()).isAvailable("ja_JP", true, true));
		assertFalse(NtFontLicenseManager.INSTANCE.getFontManager().isFontInstalled("font.cr"));

		// the next start downloads both, showing each in the progress display
		shown.clear();
		NtResourceDownloadManager next = NtResourceDownloadManager.createInstance(true).setListener(new NtDownloadProgressListener(output));
		assertTrue(next.needToDownload());
		assertTrue("the run failed", run(next));
		assertTrue(shown.toString(), shown.contains("begin " + RuntimeEnvironment.getApplication().getString(com.zenvitec.noteanytime.R.string.MMJNT_LSTR_DOWNLOADING_FONTS)));
		// Taking the last sublist element checks that end is the final call, so the display is
		// closed only after every pack and font step.
		assertEquals("[end]", shown.subList(shown.size() - 1, shown.size()).toString());
		assertTrue(LangResouceManager.getInstance(RuntimeEnvironment.getApplication()).isAvailable("ja_JP", true, true));

		// then nothing is left to download, for this run or the start after
		assertFalse("the finished run still wants to download", next.needToDownload());
		// A fresh instance with no listener answers from the installed files alone, as the start
		// after this one would.
		assertFalse("the start after downloads again", NtResourceDownloadManager.createInstance(true).needToDownload());
	}

	/** Runs the downloads off the main thread, as NtStartup's task does, running the main looper meanwhile (bounded). */
	private static boolean run(NtResourceDownloadManager manager) throws Exception {
		// An AtomicReference carries the worker's result back to this thread. It stays null if the
		// worker ends without setting it.
		AtomicReference<Boolean> result = new AtomicReference<>();
		Thread t = new Thread(() -> result.set(manager.download()), "downloads");
		t.start();
		// The run is bounded at 60 seconds from now.
		long end = System.currentTimeMillis() + 60000;
		while (t.isAlive() && System.currentTimeMillis() < end) {
			// Idling the main looper, then joining for 20 ms, lets posted main-thread work run
			// while the worker waits on it, and ends the loop within 20 ms of the thread
			// finishing.
			ShadowLooper.idleMainLooper();
			t.join(20);
		}
		// One more idle after the worker ends runs anything it posted last, such as the
		// endResourceDownload call.
		ShadowLooper.idleMainLooper();
		// If the deadline passed with the thread still running, the test fails here instead of
		// returning an unset result.
		assertFalse("the downloads did not end", t.isAlive());
		return result.get();
	}

	/** The start screen's progress display, as INtResourceDownloadStatusOutput tells it. */
	private class Output implements INtResourceDownloadStatusOutput {
		/**
		 * The entry records the label but ignores the click listener, so the tests check only
		 * which label began.
		 */
		@Override public void beginResourceDownload(String infoLabel, View.OnClickListener listener) { shown.add("begin " + infoLabel); }
		@Override public void setResourceDownloadCancellable() { shown.add("cancellable"); }
		/**
		 * Progress values are left out, so shown holds only the display's state changes.
		 */
		@Override public void progressResourceDownload(int progress) { }
		@Override public void endResourceDownload() { shown.add("end"); }
	}
}
