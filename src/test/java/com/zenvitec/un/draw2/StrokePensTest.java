/*
 * Checks that strokes drawn with three pen types each stay on the page, with their pen kind, after
 * the note is closed and reopened. For each pen slot in turn, the test stores a pen style of the
 * wanted type in the shared pen settings, selects that slot and draws one line. It then reads the
 * strokes back through penTypes in drawing order. Its own settings edits must come before
 * CMD_SELECTPEN, or the selected pen would still carry the old type.
 */
package com.zenvitec.un.draw2;

import static com.zenvitec.un.UnEditor.*;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import com.zenvitec.noteanytime.EditorActivity;
import com.zenvitec.nt.NtCommand;
import com.zenvitec.nt.NtNoteController;
import com.zenvitec.nt.NtPenSettings;
import com.zenvitec.nt.NtSystemPenSettings;
import com.zenvitec.nt.NtSystemSettings;
import com.zenvitec.nt.share.NtPenStyle;
import com.zenvitec.un.draw2.module.element.DrElementManager;
import com.zenvitec.un.draw2.module.element.stroke.DrStrokeElement;
import com.zenvitec.un.draw2.unit.DrUnUnitController;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.ArrayList;
import java.util.List;

/** Strokes written on the page with the simple, calligraphic and fountain pens stay in the note. */
@RunWith(RobolectricTestRunner.class)
public class StrokePensTest {

	@After
	public void tearDown() {
		// Closes every editor the test opened, so the next test starts without one.
		closeAll();
	}

	@Test
	public void threePensWriteStrokesThatAreKept() {
		EditorActivity editor = open();
		// Pen mode makes the strokes below draw ink instead of selecting.
		perform(NtCommand.CMD_SET_NOTEMODE, ext("index", NtNoteController.NoteMode.PEN));
		NtPenSettings pens = (NtPenSettings) NtSystemSettings.getInstance().getSettings("MMJNtPenSettings");
		String[] types = { "standard", "calligraphy", "fountainpen" };
		for (int i = 0; i < types.length; i++) {
			// the pen attribute screen stores the pen's type (a fountain pen with its template's nib shape, as
			// PenSettings2 copies it), then the pen button picks it
			NtPenStyle style = new NtPenStyle(pens.getPenAt(i));
			// The type strings in types are in the same order as the enum names checked later, so
			// slot 0 gives SIMPLE, slot 1 CALLIGRAPHIC and slot 2 FOUNTAIN.
			style.setType(types[i]);
			if (types[i].equals("fountainpen")) {
				// Only the fountain pen gets the begin, end and tail nib values; the other two
				// types keep what slot i already held.
				NtPenStyle nib = ((NtSystemPenSettings) NtSystemSettings.getInstance().getSettings("MMJNtSystemPenSettings"))
						.getPenTemplateById("com.zenvitec.pen.builtin.fountainpen1").getDefaultStyle();
				style.setTrans(nib.getTrans());
				style.setBeginStay(nib.getBeginStay());
				style.setBeginStayRate(nib.getBeginStayRate());
				style.setBeginStayDelta(nib.getBeginStayDelta());
				style.setBeginRun(nib.getBeginRun());
				style.setBeginRunRate(nib.getBeginRunRate());
				style.setBeginRunDelta(nib.getBeginRunDelta());
				style.setEndStay(nib.getEndStay());
				style.setEndStayRate(nib.getEndStayRate());
				style.setEndStayDelta(nib.getEndStayDelta());
				style.setEndRun(nib.getEndRun());
				style.setEndRunRate(nib.getEndRunRate());
				style.setEndRunDelta(nib.getEndRunDelta());
				style.setTailStay(nib.getTailStay());
				style.setTailStayRate(nib.getTailStayRate());
				style.setTailStayDelta(nib.getTailStayDelta());
				style.setTailRun(nib.getTailRun());
				style.setTailRunRate(nib.getTailRunRate());
				style.setTailRunDelta(nib.getTailRunDelta());
			}
			// The style is written back into slot i before CMD_SELECTPEN picks slot i, so the pen
			// in use carries the new type.
			pens.updatePen(style, i);
			perform(NtCommand.CMD_SELECTPEN, ext("index", i));
			// Each line is moved 60 down per pen so the strokes do not overlap: i = 0 runs from
			// (40, 60) to (260, 80), i = 2 from (40, 180) to (260, 200).
			stroke(page(editor), line(40, 60 + 60 * i, 260, 80 + 60 * i, 12));
		}
		DrUnUnitController unit = drawUnit();
		// One element per drawn line; a merged or dropped stroke changes the count.
		assertEquals(3, unit.elementCount());
		assertEquals("[SIMPLE, CALLIGRAPHIC, FOUNTAIN]", penTypes(unit).toString());
		for (int i = 0; i < 3; i++) {
			float w = unit.unitContext().elementManager().getElementByOrder(i).bounds().width;
			// Each line spans 220 across, so a width between 100 and 400 means the stroke got an
			// outline of about that length rather than an empty or runaway one.
			assertTrue("stroke " + i + " has no outline: " + w, w > 100 && w < 400);
		}

		// The counts below call drawUnit() again, so they read the strokes loaded from the saved
		// note.
		closeAndReopen(editor);
		assertEquals(3, drawUnit().elementCount());
		assertEquals("[SIMPLE, CALLIGRAPHIC, FOUNTAIN]", penTypes(drawUnit()).toString());
	}

	/** The pen kind of each stroke on the page, in drawing order. */
	private static List<String> penTypes(DrUnUnitController unit) {
		DrElementManager elements = unit.unitContext().elementManager();
		List<String> types = new ArrayList<String>();
		for (int i = 0; i < elements.elementCount(); i++) {
			// The cast assumes every element on the page is a stroke; any other element would
			// throw ClassCastException.
			types.add(((DrStrokeElement) elements.getElementByOrder(i)).penStyle().penType().name());
		}
		return types;
	}
}
