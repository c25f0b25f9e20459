/*
 * Two tests of the editor's shape list. The first opens a note, runs the put-in-shape command,
 * taps the first cell of the list shown in the ShapeList dialog, and checks that one shape element
 * is on the page. The second builds a UiShapeSelectionView with no editor around it and checks
 * that a view too small for its rows can scroll down.
 */
package com.zenvitec.ui.dialog;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;

import com.zenvitec.noteanytime.EditorActivity;
import com.zenvitec.noteanytime.R;
import com.zenvitec.nt.NtCommand;
import com.zenvitec.nt.share.NtPenStyle;
import com.zenvitec.ui.common.UiShapeSelectionView;
import com.zenvitec.un.UnEditor;
import com.zenvitec.un.draw2.module.element.DrElementType;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/** The first shape of the editor's shape list (a rectangle) is placed on the page. */
@RunWith(RobolectricTestRunner.class)
public class ShapeListTest {

	@After
	public void closeNotes() {
		UnEditor.closeAll();
	}

	@Test
	public void pickedShapeIsOnThePage() {
		EditorActivity editor = UnEditor.open();
		UnEditor.perform(NtCommand.CMD_PUTIN_SHAPE, null);
		// The dialog is shown through posted work, so the test waits until its fragment appears
		// under this tag.
		assertTrue(UnEditor.waitFor(() -> editor.getSupportFragmentManager().findFragmentByTag("NtEditorWindowController#handlePutInShape") != null));
		ShapeList list = (ShapeList) editor.getSupportFragmentManager().findFragmentByTag("NtEditorWindowController#handlePutInShape");
		View cells = ((ViewGroup) list.getDialog().findViewById(R.id.shapeList)).getChildAt(0);
		assertNotNull("the shape list shows no shapes", cells);

		// a tap in the first cell (top-left)
		float x = editor.getResources().getDimensionPixelSize(R.dimen.ShapeListSideMargin) + 5;
		// Adding 5 px past the side and top margins puts the touch inside the top-left cell.
		float y = editor.getResources().getDimensionPixelSize(R.dimen.ShapeListTopMargin) + 5;
		long t = SystemClock.uptimeMillis();
		cells.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, x, y, 0));
		cells.dispatchTouchEvent(MotionEvent.obtain(t, t + 50, MotionEvent.ACTION_UP, x, y, 0));

		// The drawing unit must end up with exactly one element. The check below reads that
		// element by its order, 0.
		assertTrue("the shape was not placed on the page", UnEditor.waitFor(() -> UnEditor.drawUnit().elementCount() == 1));
		assertEquals(DrElementType.SHAPE, UnEditor.drawUnit().unitContext().elementManager().getElementByOrder(0).type());
	}

	@Test
	public void rowsBelowAShortListScrollIntoView() {
		android.content.Context context = org.robolectric.RuntimeEnvironment.getApplication();
		UiShapeSelectionView list = new UiShapeSelectionView(context);
		list.createContents(new NtPenStyle());
		// two cells wide and one high: the fifteen shapes take eight rows
		int cell = context.getResources().getDimensionPixelSize(R.dimen.ShapeListCellWidth) + context.getResources().getDimensionPixelSize(R.dimen.ShapeListCellHorzSpacing);
		list.measure(View.MeasureSpec.makeMeasureSpec(2 * cell, View.MeasureSpec.EXACTLY), View.MeasureSpec.makeMeasureSpec(cell, View.MeasureSpec.EXACTLY));
		list.layout(0, 0, 2 * cell, cell);
		// Direction 1 means downward. It is true only when rows lie below the laid-out height.
		assertTrue("the lower rows cannot be scrolled to", list.canScrollVertically(1));
	}
}
