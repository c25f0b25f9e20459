package com.zenvitec.media.voice.controller;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import com.zenvitec.cm.CmUtils;
import com.zenvitec.media.HostMedia;
import com.zenvitec.media.voice.audio.VcFilePlayer;
import com.zenvitec.media.voice.audio.VcPlayer;
import com.zenvitec.media.voice.audio.VcRecorder;
import com.zenvitec.nt.NtCommand;
import com.zenvitec.un.UnEditor;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowLooper;

import java.io.File;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Map;
import java.util.concurrent.TimeUnit;

/**
 * The note's voice recording is made from the editor with an index mark, kept in the
 * note with its length, played back and jumped to its index mark.
 */
@RunWith(RobolectricTestRunner.class)
public class VoiceRecordingTest {
	@Before
	public void host() {
		if (System.getProperty("media.log") != null) {
			com.zenvitec.cm.CmLog.initialize(true, "media", "media", "media.log.ctrl");
			org.robolectric.shadows.ShadowLog.stream = System.out;
		}
		HostMedia.install();
	}

	private org.robolectric.android.controller.ActivityController<com.zenvitec.noteanytime.EditorActivity> editor;

	@org.junit.After
	public void closeEditor() {
		if (editor != null) editor.pause().stop().destroy();
	}

	@Test
	public void recordsWithAnIndexMarkPlaysAndJumpsToIt() throws Exception {
		editor = UnEditor.open(null, null);
		VcRecordingsController recordings = UnEditor.sheet().getRecordingsController();
		UnEditor.perform(NtCommand.CMD_VC_START_RECORDING, null);
		assertEquals(VcRecorder.VC_RECORDING_STATUS.RECORDING, VcRecorder.getSharedInstance().getRecordingStatus());
		Thread.sleep(1600); // marks are set a second before the tap
		UnEditor.perform(NtCommand.CMD_VC_ADD_INDEX, null);
		HostMedia.soundAt(new File(new File(CmUtils.getTemporaryDataDirectory(), "recording"), "recordAudio.m4a"), 8000);
		UnEditor.perform(NtCommand.CMD_VC_STOP_RECORDING, null);
		assertTrue("the recording was not kept", UnEditor.waitFor(() -> recordings.getRecordingsManager().hasTicket()));

		String ticket = recordings.getRecordingsManager().getAllTickets().get(0);
		Map<String, Object> data = recordings.getRecordingsManager().getTicketData(ticket);
		assertEquals(8.0, VcRecordingsManager.durationTicketDatas(java.util.Collections.singletonList(data)), 0.001);
		Map<String, Object> indexes = recordings.getRecordingsManager().getIndexes(ticket);
		assertEquals(1, indexes.size());
		@SuppressWarnings("unchecked") Map<String, Object> mark = (Map<String, Object>) indexes.values().iterator().next();
		double at = CmUtils.toDouble(mark.get(VcRecordingsDef.MODELPROP_RECORDING_INDEX_START_TIME));
		assertTrue("index mark at " + at, at > 0.3 && at < 8.0);

		// play it back, then jump to the mark
		UnEditor.perform(NtCommand.CMD_VC_PLAY, UnEditor.ext(VcRecordingsController.EXTINFO_TICKET, ticket));
		assertTrue(UnEditor.waitFor(() -> VcPlayer.getSharedInstance().getPlayingStatus() == VcPlayer.VC_PLAYING_STATUS.PLAYING));
		UnEditor.perform(NtCommand.CMD_VC_SEEK_TO_TIME, UnEditor.ext(VcRecordingsController.EXTINFO_TICKET, ticket, VcRecordingsController.EXTINFO_START_TIME, at));
		assertEquals(at, VcPlayer.getSharedInstance().getCurrentTime(), 0.05);
	}

	@Test
	public void anInterruptedMicPermissionRequestStartsNothing() {
		editor = UnEditor.open(null, null);
		// the system hands back empty arrays when the permission prompt is interrupted
		assertFalse(UnEditor.sheet().getRecordingsController().onRequestPermissionsResult(4, new String[0], new int[0]));
		assertEquals(VcRecorder.VC_RECORDING_STATUS.STOPPED, VcRecorder.getSharedInstance().getRecordingStatus());
	}

	/** A player for a three-second memo that adds each end of playing it reports to ends. */
	private static VcFilePlayer memoPlayer(List<VcPlayer.VC_PLAYER_ERROR_STATUS> ends) {
		VcFilePlayer player = new VcFilePlayer();
		player.setListener(new VcPlayer.IVcPlayerListener() {
			public void playerWasReadyToPlay() { }
			public void playerStartedToPlay() { }
			public void playerWillFinishToPlay() { }
			public void playerDidFinishToPlay(VcPlayer.VC_PLAYER_ERROR_STATUS status) { ends.add(status); }
			public void playerWasPaused() { }
			public void playerWasSeeked() { }
		});
		return player;
	}

	/** A memo's player stopped after playing is played again: it reports that playing failed. */
	@Test
	public void playingAgainAfterAStopReportsFailed() {
		File memo = new File(RuntimeEnvironment.getApplication().getCacheDir(), "memo.m4a");
		HostMedia.soundAt(memo, 3000);
		List<VcPlayer.VC_PLAYER_ERROR_STATUS> ends = new ArrayList<>();
		VcFilePlayer player = memoPlayer(ends);
		assertTrue(player.prepareToPlay(memo));
		player.play();
		player.stop(true, null);
		// played again without preparing: the stopped player has let its MediaPlayer go
		player.play();
		assertEquals(Arrays.asList(VcPlayer.VC_PLAYER_ERROR_STATUS.NONE, VcPlayer.VC_PLAYER_ERROR_STATUS.FAILED), ends);
		assertEquals(VcPlayer.VC_PLAYING_STATUS.STOPPED, player.getPlayingStatus());
	}

	/** A memo's player prepared a second time without a stop plays to its end: it reports the end and stops. */
	@Test
	public void aPlayerPreparedTwiceReportsItsEnd() {
		File memo = new File(RuntimeEnvironment.getApplication().getCacheDir(), "memo.m4a");
		HostMedia.soundAt(memo, 3000);
		List<VcPlayer.VC_PLAYER_ERROR_STATUS> ends = new ArrayList<>();
		VcFilePlayer player = memoPlayer(ends);
		assertTrue(player.prepareToPlay(memo));
		assertTrue(player.prepareToPlay(memo));
		player.play();
		ShadowLooper.idleMainLooper(4, TimeUnit.SECONDS);
		assertEquals(Arrays.asList(VcPlayer.VC_PLAYER_ERROR_STATUS.NONE), ends);
		assertEquals(VcPlayer.VC_PLAYING_STATUS.STOPPED, player.getPlayingStatus());
	}

	/** A memo's player told to play from 0.5 s to 1.5 s stops when the span is over and reports it. */
	@Test
	public void aPlayedRangeStopsAtItsEnd() {
		File memo = new File(RuntimeEnvironment.getApplication().getCacheDir(), "memo.m4a");
		HostMedia.soundAt(memo, 3000);
		List<VcPlayer.VC_PLAYER_ERROR_STATUS> ends = new ArrayList<>();
		VcFilePlayer player = memoPlayer(ends);
		assertTrue(player.prepareToPlay(memo));
		player.play(0.5, 1.5);
		ShadowLooper.idleMainLooper(1100, TimeUnit.MILLISECONDS);
		assertEquals(Arrays.asList(VcPlayer.VC_PLAYER_ERROR_STATUS.FORCE), ends);
		assertEquals(VcPlayer.VC_PLAYING_STATUS.STOPPED, player.getPlayingStatus());
	}
}
