/*
 * Writes く twice on the pad of a new text box, choosing 車 the first time, and compares the order
 * of the candidate list before and after. It reuses the pad setup, stroke and candidate helpers of
 * MazecKanaKanjiTest. Each wait uses passTimeUntil, because recognition happens only as
 * main-looper time passes.
 */
package com.zenvitec.nt;

import static com.zenvitec.nt.NtMazecImsManagerTest.find;
import static com.zenvitec.nt.NtMazecImsManagerTest.passTimeUntil;
import static com.zenvitec.un.UnEditor.sheet;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import com.zenvitec.mazec.MazecIms;
import com.zenvitec.mazec.ui.HandWritingView;
import com.zenvitec.un.text.UnTextUnit;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.List;

/**
 * The converter learns what is chosen (the "learn conversion" setting is on by default): a word
 * predicted from "く" that was put in once is offered before the other words of "く" next time.
 */
@RunWith(RobolectricTestRunner.class)
public class MazecConversionLearningTest {

	@Test
	public void aChosenWordComesFirstNextTime() throws Exception {
		MazecKanaKanjiTest.padOfNewTextBox();
		final MazecIms ims = MazecIms.getInstance();
		final UnTextUnit text = (UnTextUnit) sheet().getFocusUnit();
		HandWritingView pad = find(ims.getInputView(), HandWritingView.class);
		// The character square is 60% of the pad's shorter side, and its top is one fifth of the
		// way down. For example, a pad 400 wide and 300 high gives s = 180 and top = 60.
		float s = Math.min(pad.getHeight(), pad.getWidth()) * 0.6f, top = pad.getHeight() * 0.2f;

		MazecKanaKanjiTest.writeKu(pad, s, top);
		passTimeUntil(() -> ims.getCnvResult() != null && "く".equals(ims.getCnvResult().getInput()));
		List<String> before = MazecKanaKanjiTest.candidates(ims);
		// Before any learning, 口 must be offered ahead of 車, so the later check shows a real
		// reordering and not a list that already had 車 first.
		assertTrue(before.indexOf("口") >= 0 && before.indexOf("口") < before.indexOf("車"));
		assertTrue(MazecKanaKanjiTest.tapCandidate(ims, "車"));
		passTimeUntil(() -> text.extractText().contains("車"));
		assertEquals("車", text.extractText().trim());

		MazecKanaKanjiTest.writeKu(pad, s, top);
		passTimeUntil(() -> ims.getCnvResult() != null && "く".equals(ims.getCnvResult().getInput()));
		List<String> after = MazecKanaKanjiTest.candidates(ims);
		assertTrue("the chosen word is not offered first: " + after, after.indexOf("車") >= 0 && after.indexOf("車") < after.indexOf("口"));
	}
}
