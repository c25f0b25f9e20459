/*
 * Opens a new note whose text box shows the handwriting pad, and provides helpers shared by the
 * other pad tests: drawing the strokes of く and つ, reading the candidate bar and tapping a
 * candidate. The test writes く, waits until the converter's input is く and checks that 車 is
 * predicted. It then writes つ to the right, waits for the input くつ, taps 靴 and waits until the
 * text box holds it. Each wait polls with passTimeUntil, because recognition only happens as
 * main-looper time passes.
 */
package com.zenvitec.nt;

import static com.zenvitec.nt.NtMazecImsManagerTest.find;
import static com.zenvitec.nt.NtMazecImsManagerTest.passTimeUntil;
import static com.zenvitec.nt.NtMazecImsManagerTest.touch;
import static com.zenvitec.un.UnEditor.idle;
import static com.zenvitec.un.UnEditor.perform;
import static com.zenvitec.un.UnEditor.sheet;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import android.graphics.Rect;

import com.zenvitec.mazec.MazecIms;
import com.zenvitec.mazec.converter.MmjiWord;
import com.zenvitec.mazec.ui.CnvCandidatesBarPanel;
import com.zenvitec.mazec.ui.HandWritingView;
import com.zenvitec.noteanytime.EditorActivity;
import com.zenvitec.tle.ConvertStrokesToTextTest;
import com.zenvitec.ui.ImportActivityTest;
import com.zenvitec.un.UnEditor;
import com.zenvitec.un.text.UnTextUnit;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/**
 * Kana become kanji: "く" written on the handwriting pad of a text box already brings the words it
 * begins (prediction); with "つ" written after it the converter offers the kanji of "くつ", and the
 * tapped kanji goes into the text box.
 */
@RunWith(RobolectricTestRunner.class)
public class MazecKanaKanjiTest {

	/** Opens a new note with a text box whose handwriting pad (MazecIms.getInstance()) is shown. */
	public static EditorActivity padOfNewTextBox() throws Exception {
		ConvertStrokesToTextTest.installJapanese(RuntimeEnvironment.getApplication());
		org.robolectric.android.controller.ActivityController<EditorActivity> controller = UnEditor.open(null, null);
		controller.windowFocusChanged(true); // the shown editor's window has the focus, as on a device
		EditorActivity editor = controller.get();
		perform(NtCommand.CMD_ADD_TEXT_UNIT, null);
		// The pad appears only after the main looper has run, so the code waits for it instead of
		// asserting at once.
		ImportActivityTest.idleUntil(() -> MazecIms.getInstance() != null && MazecIms.getInstance().isInputViewShown());
		MazecIms ims = MazecIms.getInstance();
		assertTrue("the handwriting pad is not shown", ims.isInputViewShown());
		// A pad with zero width has not been laid out yet. One requested layout pass gives it a
		// size, and the stroke coordinates used by callers depend on that size.
		if (find(ims.getInputView(), HandWritingView.class).getWidth() == 0) {
			editor.getWindow().getDecorView().requestLayout();
			idle();
		}
		return editor;
	}

	/** Writes く and, right of it, つ on the pad (s: a character's size, top: its top). */
	public static void writeKutsu(HandWritingView pad, float s, float top) {
		writeKu(pad, s, top);
		writeTsu(pad, s, top);
	}

	/** く: one stroke with a corner on the left. */
	static void writeKu(HandWritingView pad, float s, float top) {
		// Points are fractions of s, offset by top. With s = 100 and top = 20, the stroke runs
		// (50,30) → (15,65) → (50,100), a corner pointing left.
		touch(pad, s * 0.5f, top + s * 0.1f, s * 0.15f, top + s * 0.45f, s * 0.5f, top + s * 0.8f);
	}

	/** つ: a curve turning clockwise. */
	static void writeTsu(HandWritingView pad, float s, float top) {
		// Setting x = s puts つ in the square to the right of く, whose points all lie between 0 and
		// s.
		float x = s * 1.0f;
		touch(pad, x, top + s * 0.3f, x + s * 0.35f, top + s * 0.2f, x + s * 0.6f, top + s * 0.35f,
				x + s * 0.55f, top + s * 0.6f, x + s * 0.25f, top + s * 0.75f);
	}

	/**
	 * Reads the bar's candidates in order, starting at index 0 and stopping when getCandidateAt
	 * returns null; an empty bar gives an empty list.
	 */
	public static java.util.List<String> candidates(MazecIms ims) {
		CnvCandidatesBarPanel bar = find(ims.getInputView(), CnvCandidatesBarPanel.class);
		java.util.List<String> words = new java.util.ArrayList<String>();
		for (int i = 0; bar.getCandidateAt(i) != null; i++) words.add(bar.getCandidateAt(i).getCandidate());
		return words;
	}

	/** Taps the candidate of the bar above the pad that reads word; false if the bar has none. */
	static boolean tapCandidate(MazecIms ims, String word) {
		CnvCandidatesBarPanel bar = find(ims.getInputView(), CnvCandidatesBarPanel.class);
		for (int i = 0; bar.getCandidateAt(i) != null; i++) {
			MmjiWord w = bar.getCandidateAt(i);
			if (word.equals(w.getCandidate())) {
				Rect r = bar.getCandidateRectAt(i);
				// The touch lands at the horizontal centre of the candidate's rectangle and at
				// half the bar's height, which picks that one candidate.
				touch(bar, r.exactCenterX(), bar.getHeight() / 2f);
				return true;
			}
		}
		return false;
	}

	@Test
	public void writtenKanaAreConvertedToKanji() throws Exception {
		padOfNewTextBox();
		MazecIms ims = MazecIms.getInstance();
		final UnTextUnit text = (UnTextUnit) sheet().getFocusUnit();
		HandWritingView pad = find(ims.getInputView(), HandWritingView.class);
		float s = Math.min(pad.getHeight(), pad.getWidth()) * 0.6f, top = pad.getHeight() * 0.2f;
		assertTrue("the pad has no size", s > 0);
		writeKu(pad, s, top);
		passTimeUntil(() -> ims.getCnvResult() != null && "く".equals(ims.getCnvResult().getInput()));
		assertTrue("no words predicted from く", candidates(ims).contains("車"));
		writeTsu(pad, s, top);
		// This second wait needs the input to change to くつ, because a non-null result alone
		// already held after く.
		passTimeUntil(() -> ims.getCnvResult() != null && "くつ".equals(ims.getCnvResult().getInput()));
		assertNotNull("nothing was recognised", ims.getCnvResult());
		assertEquals("くつ", ims.getCnvResult().getInput());

		assertTrue("no kanji among the candidates", tapCandidate(ims, "靴"));
		passTimeUntil(() -> text.extractText().contains("靴"));
		assertEquals("靴", text.extractText().trim());
	}
}
