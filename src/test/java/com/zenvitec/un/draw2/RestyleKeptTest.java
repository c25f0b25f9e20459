/*
 * Checks that a colour applied to lassoed strokes through the pen dialog survives closing and
 * reopening the note. It reuses LassoEditTest's helpers to lasso two strokes and turn them red.
 * closeAndReopen then saves the note with the close command and loads it again by its id.
 * drawUnit() is called again after reopening, so both strokes are read from the reloaded note.
 */
package com.zenvitec.un.draw2;

import static com.zenvitec.un.UnEditor.*;
import static org.junit.Assert.assertEquals;

import android.graphics.Color;

import com.zenvitec.noteanytime.EditorActivity;
import com.zenvitec.un.draw2.module.element.stroke.DrStrokeElement;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/** A colour applied to lassoed strokes through the pen dialog is kept when the note is closed and opened again. */
@RunWith(RobolectricTestRunner.class)
public class RestyleKeptTest {

	@After
	public void tearDown() {
		closeAll();
	}

	@Test
	public void restyledSelectionIsKept() {
		LassoEditTest.twoStrokesLassoed();
		LassoEditTest.restyleRedFromMenu();
		closeAndReopen((EditorActivity) window().getEditorDelegate().getActivity());
		for (int i = 0; i < 2; i++) {
			assertEquals(Color.RED, (int) ((DrStrokeElement) drawUnit().unitContext().elementManager().getElementByOrder(i)).penStyle().lineColor());
		}
	}
}
