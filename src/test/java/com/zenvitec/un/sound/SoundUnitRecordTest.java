/*
 * Adds a sound unit from the editor, records a memo through its recorder bar and checks that
 * closing the bars keeps a recording of the right length in the note. HostMedia is installed
 * before each test, and the recorded sound comes from HostMedia.soundAt, which is handed the
 * recorder's file and a length. A record button press starts recording and a second press stops
 * it; the memo only gets its ticket once a tap beside the bars closes them. recordMemo and
 * keepMemo are public and static so other tests can record a memo the same way.
 */
package com.zenvitec.un.sound;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.view.MotionEvent;
import android.view.View;

import com.zenvitec.cm.CmContext;
import com.zenvitec.cm.CmUtils;
import com.zenvitec.media.HostMedia;
import com.zenvitec.media.voice.VcUtil;
import com.zenvitec.noteanytime.EditorActivity;
import com.zenvitec.noteanytime.R;
import com.zenvitec.nt.NtCommand;
import com.zenvitec.nt.NtUnitController;
import com.zenvitec.un.UnEditor;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.io.File;

/** A voice memo is added from the editor (CMD_SOUND_UNIT_ADD), recorded with the recorder bar and kept in the note. */
@RunWith(RobolectricTestRunner.class)
public class SoundUnitRecordTest {
	@Before
	public void host() {
		// Media logging and Robolectric's log go to standard output only when the media.log system
		// property is set.
		if (System.getProperty("media.log") != null) {
			com.zenvitec.cm.CmLog.initialize(true, "media", "media", "media.log.ctrl");
			org.robolectric.shadows.ShadowLog.stream = System.out;
		}
		// Runs before each test, ahead of the editor the test opens.
		HostMedia.install();
	}

	/**
	 * Held so the editor can be shut down after the test; it stays null if a test never opened
	 * one.
	 */
	private org.robolectric.android.controller.ActivityController<com.zenvitec.noteanytime.EditorActivity> editor;

	@org.junit.After
	public void closeEditor() {
		// The editor is taken down in lifecycle order: pause, stop, then destroy.
		if (editor != null) editor.pause().stop().destroy();
	}

	static UnSoundUnit addSoundUnit() {
		// After the add command, the new unit is among the selected units; the first UnSoundUnit
		// there is returned.
		UnEditor.perform(NtCommand.CMD_SOUND_UNIT_ADD, null);
		for (NtUnitController u : UnEditor.drawUnit().getSelectedUnitControllers()) {
			if (u instanceof UnSoundUnit) return (UnSoundUnit) u;
		}
		// Fails with a message when the add command selected no sound unit.
		throw new AssertionError("no sound unit was added");
	}

	/** Opens the unit's recorder bar, records lengthMs of sound and stops; the player bar then shows it. */
	public static UnSoundUnit recordMemo(EditorActivity editor, int lengthMs) {
		UnSoundUnit unit = addSoundUnit();
		// Opens the recorder bar through the unit's own command manager, with an empty context.
		unit.getCommandManager().execCommand(NtCommand.CMD_SOUND_UNIT_BAR, new CmContext());
		UnEditor.idle();
		// the bars stand in the overlay dialog over the editor
		assertNotNull("the recorder did not open", unit.recorder_);
		// The record button is found inside the overlay guard view that holds the bars.
		View record = unit.recorder_.getOverlayGuardView().findViewById(R.id.record_button);
		assertTrue("the recorder bar is not shown", record.isShown());
		// The first press starts recording.
		record.performClick();
		UnEditor.idle();
		// The sound is placed at the recorder's file before the second press stops recording.
		HostMedia.soundAt(new File(new File(CmUtils.getTemporaryDataDirectory(), "recording"), "soundButton.m4a"), lengthMs);
		record.performClick();
		UnEditor.idle();
		// Once stopped, the recorder shows its player bar.
		assertTrue("the player bar is not shown", unit.recorder_.getPlayerBar().isShown());
		return unit;
	}

	/** A tap beside the bars closes them and keeps the recording in the note. */
	public static String keepMemo(UnSoundUnit unit) {
		View guard = unit.recorder_.getOverlayGuardView();
		// A down and up at (2, 2) of the guard view, away from the bars, form the tap that closes
		// them.
		guard.dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_DOWN, 2, 2, 0));
		guard.dispatchTouchEvent(MotionEvent.obtain(0, 10, MotionEvent.ACTION_UP, 2, 2, 0));
		UnEditor.idle();
		// The ticket is set later, so the test polls for it and fails if polling gives up.
		assertTrue(UnEditor.waitFor(() -> unit.getTicket() != null));
		return unit.getTicket();
	}

	@Test
	public void recordsAVoiceMemoIntoTheNote() {
		editor = UnEditor.open(null, null);
		UnSoundUnit unit = recordMemo(editor.get(), 5400);
		// No ticket yet: the recording is kept only when the bars close.
		assertNull("recorded before the bar was closed", unit.getTicket());
		keepMemo(unit);
		assertNotNull(unit.getMediaId());
		File kept = new File(unit.getCacheFolder(), unit.getCacheFileName());
		assertTrue(kept.exists());
		// The kept file lasts 5.4 seconds, matching the 5400 ms recorded, within 0.001.
		assertEquals(5.4, VcUtil.getDuration(kept), 0.001);
	}
}
