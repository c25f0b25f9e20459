/*
 * Checks that a stroke and a text box survive select all, copy and paste as new elements. A stroke
 * is drawn in pen mode, then a text unit is added and text is typed into it through the soft-input
 * view's InputConnection. Select mode, select all, copy and paste must then leave four elements,
 * with two text units that hold the same text but have different unit ids.
 */
package com.zenvitec.un.draw2;

import static com.zenvitec.un.UnEditor.*;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;

import android.view.View;
import android.view.inputmethod.EditorInfo;
import android.view.inputmethod.InputConnection;

import com.zenvitec.noteanytime.EditorActivity;
import com.zenvitec.nt.NtCommand;
import com.zenvitec.nt.NtNoteController;
import com.zenvitec.un.draw2.unit.DrUnUnitController;
import com.zenvitec.un.text.UnTextUnit;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowLooper;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.TimeUnit;

/** A stroke and a text box, selected, copied and pasted with the editor's commands, appear twice. */
@RunWith(RobolectricTestRunner.class)
public class CopyPasteTest {

	@After
	public void tearDown() {
		closeAll();
	}

	@Test
	public void copiedStrokeAndTextBoxArePastedAsNewOnes() throws Exception {
		EditorActivity editor = open();
		perform(NtCommand.CMD_SET_NOTEMODE, ext("index", NtNoteController.NoteMode.PEN));
		stroke(page(editor), line(60, 300, 240, 320, 12));
		perform(NtCommand.CMD_ADD_TEXT_UNIT, null);
		perform(NtCommand.CMD_TOGGLE_IME_AND_MAZEC, null);
		// Moves the looper clock on by one second so posts delayed after the input toggle run
		// before the input view is read.
		ShadowLooper.idleMainLooper(1, TimeUnit.SECONDS);
		// Reads the private field "_viewForSoftInput". Text committed through its InputConnection
		// goes into the new text unit.
		java.lang.reflect.Field f = EditorActivity.class.getDeclaredField("_viewForSoftInput");
		f.setAccessible(true);
		InputConnection ic = ((View) f.get(editor)).onCreateInputConnection(new EditorInfo());
		ic.commitText("copy me", 1);
		idle();

		perform(NtCommand.CMD_SET_NOTEMODE, ext("index", NtNoteController.NoteMode.SELECT));
		perform(NtCommand.CMD_DRAW_SELECT_ALL, null);
		DrUnUnitController unit = drawUnit();
		// The stroke is counted among the selected stroke informations and the text box among the
		// unit controllers, one each.
		assertEquals(2, unit.getSelectedStrokeInformations().size() + unit.getSelectedUnitControllers().size());
		perform(NtCommand.CMD_COPY, null);
		perform(NtCommand.CMD_PASTE, null);

		// Two originals plus two pasted copies; elementCount counts strokes and text boxes
		// together.
		assertEquals(4, unit.elementCount());
		List<UnTextUnit> texts = texts();
		assertEquals(2, texts.size());
		// Index 1 is the pasted box, as texts() keeps the order of getChildren; trim compares only
		// the typed text.
		assertEquals("copy me", texts.get(1).extractText().trim());
		assertNotEquals(texts.get(0).getUnitId(), texts.get(1).getUnitId());
	}

	/**
	 * Keeps only the text units among the drawing unit's children, in their order.
	 */
	private static List<UnTextUnit> texts() {
		List<UnTextUnit> result = new ArrayList<UnTextUnit>();
		for (com.zenvitec.df.controller.DfController unit : drawUnit().getChildren()) {
			if (unit instanceof UnTextUnit) result.add((UnTextUnit) unit);
		}
		return result;
	}
}
