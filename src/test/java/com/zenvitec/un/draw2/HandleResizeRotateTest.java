/*
 * Checks that a lassoed stroke is resized by its corner handle and turned by its rotation handle.
 * A horizontal stroke is drawn and then lassoed. handleOnView converts a handle's rubber-band
 * bounds from sprite to stage to viewport coordinates, so stroke() can drag it. The stroke's
 * bounds must widen after the corner drag and stand upright after a quarter-circle drag of the
 * side handle.
 */
package com.zenvitec.un.draw2;

import static com.zenvitec.un.UnEditor.*;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.graphics.PointF;
import android.graphics.RectF;
import android.view.View;

import com.zenvitec.cm.RectEx;
import com.zenvitec.nt.NtCommand;
import com.zenvitec.nt.NtNoteController;
import com.zenvitec.un.draw2.library.overlay.rubberband.DrOvRubberBand;
import com.zenvitec.un.draw2.library.overlay.rubberband.DrOvRubberBandHandle.Position;
import com.zenvitec.un.draw2.module.element.DrElement;
import com.zenvitec.un.draw2.unit.DrUnUnitController;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/** A lasso-selected stroke is resized by dragging its corner handle and rotated by its side handle. */
@RunWith(RobolectricTestRunner.class)
public class HandleResizeRotateTest {

	@After
	public void tearDown() {
		closeAll();
	}

	@Test
	public void cornerHandleResizesAndSideHandleRotates() {
		View page = page(open());
		perform(NtCommand.CMD_SET_NOTEMODE, ext("index", NtNoteController.NoteMode.PEN));
		stroke(page, line(60, 100, 240, 100, 12));
		DrUnUnitController unit = drawUnit();
		DrElement stroke = unit.unitContext().elementManager().getElementByOrder(0);
		perform(NtCommand.CMD_SET_NOTEMODE, ext("index", NtNoteController.NoteMode.SELECT));
		// The lasso goes round the box 28..272 × 58..142 and ends near its start, enclosing the
		// stroke at y 100.
		stroke(page, 30, 60, 150, 58, 270, 60, 272, 100, 270, 140, 150, 142, 30, 140, 28, 100, 30, 62);
		assertEquals(1, unit.getSelectedStrokeInformations().size());
		// Copied into a new RectEx, so the earlier values stay fixed when bounds() is read again
		// after the drag.
		RectEx before = new RectEx(stroke.bounds().x, stroke.bounds().y, stroke.bounds().width, stroke.bounds().height);

		// drag the lower right corner handle 60 to the right and 40 down
		PointF corner = handleOnView(Position.FRAME_RIGHT_BOTTOM);
		stroke(page, line(corner.x, corner.y, corner.x + 60, corner.y + 40, 10));
		RectEx resized = stroke.bounds();
		// The corner moves 60 to the right; requiring more than 40 of that leaves room for the
		// handle's offset from the frame.
		assertTrue("not wider: " + before.width + " -> " + resized.width, resized.width > before.width + 40);

		// turn the right rotation handle a quarter round about the selection's middle: the stroke stands up
		PointF side = handleOnView(Position.OUTSIDE_RIGHT);
		PointF mid = handleOnView(Position.FRAME_TOP);
		// r is the horizontal distance from the top-middle handle to the rotation handle. The 13
		// arc points run from angle 0, which is the handle itself at (mid.x + r, side.y), to π/2,
		// straight below at (mid.x, side.y + r). With r = 150, i = 6 gives about (mid.x + 106,
		// side.y + 106).
		float r = side.x - mid.x;
		float[] arc = new float[2 * 13];
		for (int i = 0; i <= 12; i++) {
			double a = Math.PI / 2 * i / 12;
			arc[2 * i] = (float) (mid.x + r * Math.cos(a));
			arc[2 * i + 1] = (float) (side.y + r * Math.sin(a));
		}
		// Width taken after the resize, as the reference for the turn.
		float wide = stroke.bounds().width;
		stroke(page, arc);
		// After a quarter turn the old width shows up as height, so height must exceed 0.7 of it
		// and width fall below half.
		assertTrue("not turned: " + stroke.bounds(), stroke.bounds().height > wide * 0.7f && stroke.bounds().width < wide * 0.5f);
	}

	/** Where the selection's handle at the given place shows on the page view. */
	private static PointF handleOnView(Position position) {
		// Uses the first selection's rubber band and the centre of the handle's bounds.
		DrOvRubberBand band = drawUnit().unitContext().selectionManager().getAllSelections().get(0).rubberBand();
		RectF bounds = band.getHandleAtPosition(position).bounds();
		PointF stage = sheet().getCurrentPage().getStage().spriteToStage(new PointF(bounds.centerX(), bounds.centerY()));
		return drawUnit().getViewport().stageToViewport(stage);
	}
}
