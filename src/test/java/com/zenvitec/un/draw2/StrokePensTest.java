package com.zenvitec.un.draw2;

import static com.zenvitec.un.UnEditor.*;
import static org.junit.Assert.assertEquals;

import com.zenvitec.noteanytime.EditorActivity;
import com.zenvitec.nt.NtCommand;
import com.zenvitec.nt.NtNoteController;
import com.zenvitec.nt.NtPenSettings;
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

/** Issue 6, job 1: strokes written on the page with the simple, calligraphic and fountain pens stay in the note. */
@RunWith(RobolectricTestRunner.class)
public class StrokePensTest {

	@After
	public void tearDown() {
		closeAll();
	}

	@Test
	public void threePensWriteStrokesThatAreKept() {
		EditorActivity editor = open();
		perform(NtCommand.CMD_SET_NOTEMODE, ext("index", NtNoteController.NoteMode.PEN));
		NtPenSettings pens = (NtPenSettings) NtSystemSettings.getInstance().getSettings("MMJNtPenSettings");
		String[] types = { "standard", "calligraphy", "fountainpen" };
		for (int i = 0; i < types.length; i++) {
			// the pen attribute screen stores the pen's type, then the pen button picks it
			NtPenStyle style = new NtPenStyle(pens.getPenAt(i));
			style.setType(types[i]);
			pens.updatePen(style, i);
			perform(NtCommand.CMD_SELECTPEN, ext("index", i));
			stroke(page(editor), line(40, 60 + 60 * i, 260, 80 + 60 * i, 12));
		}
		DrUnUnitController unit = drawUnit();
		assertEquals(3, unit.elementCount());
		assertEquals("[SIMPLE, CALLIGRAPHIC, FOUNTAIN]", penTypes(unit).toString());

		closeAndReopen(editor);
		assertEquals(3, drawUnit().elementCount());
		assertEquals("[SIMPLE, CALLIGRAPHIC, FOUNTAIN]", penTypes(drawUnit()).toString());
	}

	/** The pen kind of each stroke on the page, in drawing order. */
	private static List<String> penTypes(DrUnUnitController unit) {
		DrElementManager elements = unit.unitContext().elementManager();
		List<String> types = new ArrayList<String>();
		for (int i = 0; i < elements.elementCount(); i++) {
			types.add(((DrStrokeElement) elements.getElementByOrder(i)).penStyle().penType().name());
		}
		return types;
	}
}
