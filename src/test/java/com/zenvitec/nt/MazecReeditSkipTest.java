/*
 * Uses the pad setup and MazecReeditTest.reconvertWrittenKutsu to put the pad into re-edit of くつ.
 * It then clicks the pad's skip button and checks that re-edit has ended while the text box still
 * holds the kana unchanged.
 */
package com.zenvitec.nt;

import static com.zenvitec.nt.NtMazecImsManagerTest.passTimeUntil;
import static com.zenvitec.un.UnEditor.idle;
import static com.zenvitec.un.UnEditor.sheet;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;

import com.zenvitec.mazec.MazecIms;
import com.zenvitec.mazec.RHelper;
import com.zenvitec.noteanytime.EditorActivity;
import com.zenvitec.un.text.UnTextUnit;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/**
 * Skipping a re-edit: with the written kana handed back to the handwriting pad for reconversion, the
 * pad's "skip" button ends the re-edit (there is no further handwriting in the text box) and the
 * text stays as it was.
 */
@RunWith(RobolectricTestRunner.class)
public class MazecReeditSkipTest {

	@Test
	public void skippedReeditLeavesTheText() throws Exception {
		EditorActivity editor = MazecKanaKanjiTest.padOfNewTextBox();
		final MazecIms ims = MazecIms.getInstance();
		final UnTextUnit text = (UnTextUnit) sheet().getFocusUnit();
		MazecReeditTest.reconvertWrittenKutsu(editor, ims, text);

		ims.getInputView().findViewById(RHelper.getResource("id.skip_reedit")).performClick();
		idle();
		// isInReedit is polled because the end of re-edit only shows after main-looper time
		// passes; the assertion after it reports the case where it never ended.
		passTimeUntil(() -> !ims.isInReedit());
		assertFalse("the pad is still re-editing", ims.isInReedit());
		assertEquals("くつ", text.extractText().trim());
	}
}
