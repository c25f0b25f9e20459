/*
 * Checks that the shape pen turns sketches into shapes. Pen mode is set and the shape pen is
 * toggled on before four sketches are drawn: an almost level line, a round loop, a flat loop and a
 * closed box. The element class names, in drawing order, must be a line, two disk shapes and a
 * rectangle, so the circle and the ellipse both become DrDiskShapeElement.
 */
package com.zenvitec.un.draw2;

import static com.zenvitec.un.UnEditor.*;
import static org.junit.Assert.assertEquals;

import android.view.View;

import com.zenvitec.nt.NtCommand;
import com.zenvitec.nt.NtNoteController;
import com.zenvitec.un.draw2.module.element.DrElementManager;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.ArrayList;
import java.util.List;

/**
 * With the shape pen (the editor's shape pen mode) a sketch on the page becomes a line, a circle, an
 * ellipse or a rectangle through the drawing unit's shape recognizer.
 */
@RunWith(RobolectricTestRunner.class)
public class SketchToShapeTest {

	@After
	public void tearDown() {
		closeAll();
	}

	@Test
	public void sketchesBecomeLineCircleEllipseAndRectangle() {
		View page = page(open());
		perform(NtCommand.CMD_SET_NOTEMODE, ext("index", NtNoteController.NoteMode.PEN));
		perform(NtCommand.CMD_SHAPE_PEN_MODECHANGE, null);

		// Rises 2 units over 240, close enough to level to be taken as a straight line.
		stroke(page, line(40, 40, 280, 42, 24));
		stroke(page, loop(90, 160, 50, 50));
		stroke(page, loop(220, 160, 70, 30));
		stroke(page, box(40, 260, 280, 400));

		DrElementManager elements = drawUnit().unitContext().elementManager();
		List<String> kinds = new ArrayList<String>();
		for (int i = 0; i < elements.elementCount(); i++) {
			kinds.add(elements.getElementByOrder(i).getClass().getSimpleName());
		}
		assertEquals("[DrLineArrowElement, DrDiskShapeElement, DrDiskShapeElement, DrRectangleElement]", kinds.toString());
	}

	/** A closed box drawn corner to corner, as view points. */
	private static float[] box(float left, float top, float right, float bottom) {
		// The fifth corner sits 2 units below the start, so the path closes without repeating the
		// first point exactly.
		float[][] corners = { { left, top }, { right, top }, { right, bottom }, { left, bottom }, { left, top + 2 } };
		int n = 16;
		float[] xy = new float[2 * (4 * n + 1)];
		for (int k = 0; k < 4; k++) {
			// Each side takes 16 samples from its corner up to, but not including, the next one.
			// For box(40, 260, 280, 400), k = 1 and i = 8 give (280, 330), halfway down the right
			// side.
			for (int i = 0; i < n; i++) {
				xy[2 * (k * n + i)] = corners[k][0] + (corners[k + 1][0] - corners[k][0]) * i / n;
				xy[2 * (k * n + i) + 1] = corners[k][1] + (corners[k + 1][1] - corners[k][1]) * i / n;
			}
		}
		// The last pair, at index 8n = 128 of the 130 floats, is that fifth corner.
		xy[8 * n] = corners[4][0];
		xy[8 * n + 1] = corners[4][1];
		return xy;
	}

	/** A hand-drawn closed loop round an ellipse, as view points. */
	private static float[] loop(float cx, float cy, float rx, float ry) {
		// 49 points run t from 0 to 2π, so the loop ends where it began except for the wobble.
		// loop(90, 160, 50, 50) at i = 12 lies near (90, 210).
		int n = 48;
		float[] xy = new float[2 * (n + 1)];
		for (int i = 0; i <= n; i++) {
			double t = 2 * Math.PI * i / n;
			// The wobble adds at most 0.6 units to either radius and is 0 at i = 0, so the stroke
			// looks hand-drawn without changing its shape.
			float wobble = (float) Math.sin(i * 1.7) * 0.6f;
			xy[2 * i] = (float) (cx + (rx + wobble) * Math.cos(t));
			xy[2 * i + 1] = (float) (cy + (ry + wobble) * Math.sin(t));
		}
		return xy;
	}
}
