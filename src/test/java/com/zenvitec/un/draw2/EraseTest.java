/*
 * Draws two pen strokes, erases one and undoes that, counting the draw unit's elements after each
 * step; a second test checks the interval manager's sub-interval lookup with plain numbers.
 */
package com.zenvitec.un.draw2;

import static com.zenvitec.un.UnEditor.*;
import static org.junit.Assert.assertEquals;

import android.view.View;

import com.zenvitec.nt.NtCommand;
import com.zenvitec.nt.NtNoteController;
import com.zenvitec.un.draw2.library.interval.DrInIntervalManager;
import com.zenvitec.un.draw2.library.utility.id.DrUtId;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.Arrays;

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
		// The eraser path follows the upper stroke at y 80 from before its start to past its end
		// and stays far from the stroke at y 240.
		stroke(page, line(30, 80, 270, 80, 24));
		assertEquals(1, drawUnit().elementCount());

		perform(NtCommand.CMD_UNDO, null);
		assertEquals(2, drawUnit().elementCount());
	}

	@Test
	public void subIntervalsAfterOneReachingPastTheEndAreStillFound() {
		DrInIntervalManager intervals = new DrInIntervalManager();
		DrUtId base = DrUtId.idWithCount(1, 0), a = DrUtId.idWithCount(2, 0), b = DrUtId.idWithCount(3, 0), c = DrUtId.idWithCount(4, 0);
		intervals.addInterval(a, 0.0, 0.2, base);
		intervals.addInterval(b, 0.1, 0.9, base);
		intervals.addInterval(c, 0.3, 0.4, base);
		// For the query 0.0 to 0.5, a (0.0 to 0.2) and c (0.3 to 0.4) lie inside and b (0.1 to
		// 0.9) reaches past 0.5, so b is left out while c, added after b, must still be found.
		assertEquals(Arrays.asList(a, c), intervals.getSubIntervalsOfInterval(0.0, 0.5, base));
	}
}
