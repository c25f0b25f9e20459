/*
 * Checks lasso selection and editing of the selected strokes. Each test draws in pen mode,
 * switches to SELECT and lassoes with a closed path of view points. The first test moves,
 * restyles, reorders and groups, restyling through applyPenStyle. The second restyles through the
 * "Change style" command and the pen dialog. The third lassoes after a placeholder frame was
 * added. twoStrokesLassoed and restyleRedFromMenu are package-visible so RestyleKeptTest can
 * repeat the same steps.
 */
package com.zenvitec.un.draw2;

import static com.zenvitec.un.UnEditor.*;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import android.graphics.Color;
import android.view.View;

import androidx.fragment.app.FragmentActivity;

import com.zenvitec.noteanytime.EditorActivity;
import com.zenvitec.noteanytime.R;
import com.zenvitec.nt.NtCommand;
import com.zenvitec.nt.NtNoteController;
import com.zenvitec.nt.NtPenSettings;
import com.zenvitec.nt.NtSystemSettings;
import com.zenvitec.nt.share.NtPenStyle;
import com.zenvitec.ui.PopupCommand;
import com.zenvitec.ui.common.UiColorSelectionView2;
import com.zenvitec.ui.dialog.PenSettings2;
import com.zenvitec.un.draw2.module.element.DrElement;
import com.zenvitec.un.draw2.module.element.DrElementManager;
import com.zenvitec.un.draw2.module.element.stroke.DrStrokeElement;
import com.zenvitec.un.draw2.unit.DrUnUnitController;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/** A lasso drawn round a stroke selects it; the selection is moved, restyled, reordered and grouped. */
@RunWith(RobolectricTestRunner.class)
public class LassoEditTest {

	@After
	public void tearDown() {
		closeAll();
	}

	@Test
	public void lassoSelectsThenMoveRestyleReorderAndGroup() {
		View page = page(open());
		perform(NtCommand.CMD_SET_NOTEMODE, ext("index", NtNoteController.NoteMode.PEN));
		// a plain pen from the pen buttons
		NtPenSettings pens = (NtPenSettings) NtSystemSettings.getInstance().getSettings("MMJNtPenSettings");
		// Takes the pen after the current one, wrapping around: with 3 pens and current index 2 it
		// takes 0. That pen is made "standard", stored and selected.
		int plain = (pens.getCurrentIndex() + 1) % pens.getCount();
		NtPenStyle standard = new NtPenStyle(pens.getPenAt(plain));
		standard.setType("standard");
		pens.updatePen(standard, plain);
		perform(NtCommand.CMD_SELECTPEN, ext("index", plain));
		stroke(page, line(60, 80, 240, 80, 12));
		stroke(page, line(60, 240, 240, 240, 12));
		DrUnUnitController unit = drawUnit();
		DrElementManager elements = unit.unitContext().elementManager();
		DrElement first = elements.getElementByOrder(0);

		perform(NtCommand.CMD_SET_NOTEMODE, ext("index", NtNoteController.NoteMode.SELECT));
		// The lasso spans y 38..122, so it encloses the stroke at y 80 but not the one at 240.
		stroke(page, 30, 40, 150, 38, 270, 40, 272, 80, 270, 120, 150, 122, 30, 120, 28, 80, 30, 42);
		assertEquals(1, unit.getSelectedStrokeInformations().size());
		assertEquals(first.uid(), elements.getElementById(first.uid()).uid());

		// drag the selection down by its middle
		float y0 = first.bounds().y;
		// The drag starts at (150, 80), on the selected stroke, and goes 80 down. Requiring more
		// than 20 leaves room for drag slop.
		stroke(page, line(150, 80, 150, 160, 10));
		assertTrue("the stroke did not move: " + y0 + " -> " + first.bounds().y, first.bounds().y > y0 + 20);

		// restyle as the pen dialog's OK does: a red line for the selection
		NtPenStyle red = new NtPenStyle(unit.penStyleFromSelection(null));
		red.setLineColor(Color.RED);
		unit.applyPenStyle(red, null);
		assertEquals(Color.RED, (int) ((DrStrokeElement) elements.getElementById(first.uid())).penStyle().lineColor());

		// After send to back and then bring to front, the first stroke must sit at order 1, the
		// front of two elements.
		perform(NtCommand.CMD_SEND_TO_BACK, null);
		perform(NtCommand.CMD_BRING_TO_FRONT, null);
		assertEquals(first.uid(), elements.getElementByOrder(1).uid());

		perform(NtCommand.CMD_DRAW_SELECT_ALL, null);
		assertEquals(2, unit.getSelectedStrokeInformations().size());
		perform(NtCommand.CMD_GROUP, null);
		assertEquals(1, unit.unitContext().groupManager().groupCount());
	}

	/** The operation menu's "Change style" opens the pen dialog for the lassoed strokes; its OK restyles them. */
	@Test
	public void changeStyleFromMenuRestylesSelection() {
		DrUnUnitController unit = twoStrokesLassoed();
		restyleRedFromMenu();
		for (int i = 0; i < 2; i++) {
			assertEquals(Color.RED, (int) ((DrStrokeElement) unit.unitContext().elementManager().getElementByOrder(i)).penStyle().lineColor());
		}
	}

	/** Once a placeholder frame is added, a tap elsewhere gives the page back its focus and the lasso selects. */
	@Test
	public void lassoSelectsAfterPlaceholderFrame() {
		EditorActivity editor = open();
		View page = page(editor);
		perform(NtCommand.CMD_SET_NOTEMODE, ext("index", NtNoteController.NoteMode.PEN));
		stroke(page, line(60, 80, 240, 80, 12));
		// Adds the placeholder frame through the editor's popup command.
		editor.doCommand(PopupCommand.NEW_DUMMY_UNIT);
		idle();
		// a tap beside the frame, then select mode
		stroke(page, 20, 300);
		perform(NtCommand.CMD_SET_NOTEMODE, ext("index", NtNoteController.NoteMode.SELECT));
		stroke(page, 30, 40, 150, 38, 270, 40, 272, 80, 270, 120, 150, 122, 30, 120, 28, 80, 30, 42);
		assertEquals(1, drawUnit().getSelectedStrokeInformations().size());
	}

	static DrUnUnitController twoStrokesLassoed() {
		View page = page(open());
		perform(NtCommand.CMD_SET_NOTEMODE, ext("index", NtNoteController.NoteMode.PEN));
		stroke(page, line(60, 80, 240, 80, 12));
		stroke(page, line(60, 140, 240, 140, 12));
		perform(NtCommand.CMD_SET_NOTEMODE, ext("index", NtNoteController.NoteMode.SELECT));
		// The lasso spans y 38..182, enclosing both strokes, at y 80 and y 140.
		stroke(page, 30, 40, 150, 38, 270, 40, 272, 110, 270, 180, 150, 182, 30, 180, 28, 110, 30, 42);
		assertEquals(2, drawUnit().getSelectedStrokeInformations().size());
		return drawUnit();
	}

	/** "Change style" as the operation menu sends it, then red and OK in the pen dialog. */
	static void restyleRedFromMenu() {
		FragmentActivity activity = window().getEditorDelegate().getActivity();
		// The page view is passed as "AnchorView", as the operation menu does. The dialog is then
		// found by its fragment tag "PenSettings".
		perform(NtCommand.CMD_CHANGE_STYLE, ext("AnchorView", page((EditorActivity) activity)));
		PenSettings2 dlg = (PenSettings2) activity.getSupportFragmentManager().findFragmentByTag("PenSettings");
		assertNotNull("no pen dialog for the selection", dlg);
		((UiColorSelectionView2) dlg.getDialog().findViewById(R.id.colorPalette)).selectItemByColor(Color.RED);
		// onDone is what the dialog's OK runs. idle lets the restyle reach the elements before the
		// callers read them.
		dlg.onDone(null);
		idle();
	}
}
