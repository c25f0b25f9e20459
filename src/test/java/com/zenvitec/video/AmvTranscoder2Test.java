/*
 * Runs AmvTranscoder2 on a clip from Mp4Clip. run sets the completion listener, starts a transcode
 * or a truncate, and turns the main looper until the listener reports. The same transcoder does
 * both jobs in turn, and the second test checks that dispose leaves its Transformer with no
 * transformation running.
 */
package com.zenvitec.video;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.content.Context;

import com.google.android.exoplayer2.transformer.ProgressHolder;
import com.google.android.exoplayer2.transformer.Transformer;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowLooper;

import java.io.File;

/**
 * A video is rewritten to mp4 whole (transcode) and cut to a part (truncate) by exoplayer's
 * Transformer under AmvTranscoder2. Robolectric's MediaMuxer writes the samples it is given as they
 * come, so the cut file holds just the frames of the part.
 */
@RunWith(RobolectricTestRunner.class)
public class AmvTranscoder2Test {
	@org.junit.Before
	public void log() {
		if (System.getProperty("media.log") != null) {
			com.zenvitec.cm.CmLog.initialize(true, "media", "media", "media.log.ctrl");
			org.robolectric.shadows.ShadowLog.stream = System.out;
		}
	}

	private Boolean run(AmvTranscoder2 t, boolean trim, File dst) throws Exception {
		// Stays null until the listener reports, then holds TRUE or FALSE; if it is still null
		// after the last round, the callers' assertEquals against TRUE fails.
		final Boolean[] result = {null};
		t.getCompletionListener().set((sender, ok) -> {
			result[0] = ok;
			return null;
		});
		if (trim) t.truncate(dst, 500, 1500);
		else t.transcode(dst);
		// 60000 rounds of 10 ms looper time and 5 ms of sleep each.
		for (int i = 0; i < 60000 && result[0] == null; i++) { // several minutes
			// the player thread waits on the clock, which moves as the main looper is run forward
			ShadowLooper.idleMainLooper(10, java.util.concurrent.TimeUnit.MILLISECONDS);
			Thread.sleep(5);
		}
		return result[0];
	}

	@Test
	public void transcodesAndTrimsToMp4() throws Exception {
		Context context = RuntimeEnvironment.getApplication();
		// 4 frames of 500 ms and 1000 bytes each.
		File src = Mp4Clip.write(new File(context.getCacheDir(), "camera.mp4"), 4, 500, 1000);
		AmvTranscoder2 t = new AmvTranscoder2(src, context);

		File whole = new File(context.getCacheDir(), "whole.mp4");
		assertEquals("transcode failed: " + t.getError().getMessage(), Boolean.TRUE, run(t, false, whole));
		// The result file is the destination that was passed in.
		assertEquals(whole, t.getResultFile());

		File part = new File(context.getCacheDir(), "part.mp4");
		// The same instance runs a second job after the first one completed.
		assertEquals("trim failed: " + t.getError().getMessage(), Boolean.TRUE, run(t, true, part));
		// Exactly the 4 × 1000 sample bytes: the muxer writes nothing else, so any extra byte in
		// the output would change this.
		assertEquals(4 * 1000, whole.length());
		// The part must be shorter than the whole but not empty.
		assertTrue("the part has " + part.length() + " bytes", part.length() > 0 && part.length() < whole.length());
	}

	@Test
	public void disposeStopsARunningTranscode() throws Exception {
		Context context = RuntimeEnvironment.getApplication();
		File src = Mp4Clip.write(new File(context.getCacheDir(), "camera.mp4"), 4, 500, 1000);
		AmvTranscoder2 t = new AmvTranscoder2(src, context);
		t.transcode(new File(context.getCacheDir(), "whole.mp4"));
		// Taken before dispose, so it can still be asked afterwards.
		Transformer running = t.getTransformer();
		t.dispose();
		// dispose is called right after the start, with no looper turns in between.
		assertEquals("the transcode still runs", Transformer.PROGRESS_STATE_NO_TRANSFORMATION, running.getProgress(new ProgressHolder()));
	}
}
