/*
 * Checks that the eraser removes only the stroke it is rubbed over, and that undo brings it back.
 * Two horizontal pen strokes are drawn at y 80 and y 240. The eraser is rubbed along y 80, which
 * must leave one element, and undo must restore two.
 */
package com.zenvitec.un.draw2;

import static com.zenvitec.un.UnEditor.*;
import static org.junit.Assert.assertEquals;

import android.view.View;

import com.zenvitec.nt.NtCommand;
import com.zenvitec.nt.NtNoteController;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/** The eraser rubbed over a stroke on the page removes it and leaves the others. */
@RunWith(RobolectricTestRunner.class)
public class EraseTest {

	@After
	public void tearDown() {
		closeAll();
	}

	@Test
	public void eraserRemovesTheStrokeItIsRubbedOver() {
		View page = page(open());
		perform(NtCommand.CMD_SET_NOTEMODE, ext("index", NtNoteController.NoteMode.PEN));
		stroke(page, line(40, 80, 260, 80, 12));
		stroke(page, line(40, 240, 260, 240, 12));
		assertEquals(2, drawUnit().elementCount());

		perform(NtCommand.CMD_SET_NOTEMODE, ext("index", NtNoteController.NoteMode.ERASER));
		// The eraser path runs 10 units past each end of the stroke (40..260), and 24 steps over
		// 240 units put a sample every 10 units.
		stroke(page, line(30, 80, 270, 80, 24));
		assertEquals(1, drawUnit().elementCount());

		perform(NtCommand.CMD_UNDO, null);
		assertEquals(2, drawUnit().elementCount());
	}
}
