/*
 * Teaches the recogniser a user shape through the app's screens, with the main looper paused so
 * the test runs posted work itself. Once the add-form activity stops waiting, a Z-shaped stroke is
 * written on its stroke view by dispatched touch events, given the character Ｚ and registered, and
 * the form must finish. The list activity must then show one registered character and its one
 * stroke shape, and an enabled delete that empties the panel. Every wait uses
 * ImportActivityTest.idleUntil on the activity's isWaiting flag.
 */
package com.zenvitec.mazec;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.widget.EditText;
import android.widget.ListView;

import com.zenvitec.mazec.ui.FlowLayout;
import com.zenvitec.mazec.ui.StrokeView;
import com.zenvitec.tle.ConvertStrokesToTextTest;
import com.zenvitec.ui.ImportActivityTest;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.LooperMode;
import org.robolectric.shadows.ShadowLooper;

/**
 * Teaching the recogniser a letter shape from its own screens: the shape is written on the
 * "add character form" screen and registered, the list screen shows it under its character, and
 * deleting it there removes it.
 */
@RunWith(RobolectricTestRunner.class)
@LooperMode(LooperMode.Mode.PAUSED)
public class TeachRecogniserTest {

	@Before
	public void setUp() throws Exception {
		ConvertStrokesToTextTest.installJapanese(RuntimeEnvironment.getApplication());
	}

	/** Writes a stroke through the points with the finger, as touch events on the view. */
	static void write(View view, float... xy) {
		long t = SystemClock.uptimeMillis();
		view.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, xy[0], xy[1], 0));
		for (int i = 2; i < xy.length; i += 2) {
			t += 20;
			float x0 = xy[i - 2], y0 = xy[i - 1];
			for (int s = 1; s <= 8; s++) {
				view.dispatchTouchEvent(MotionEvent.obtain(t, t + s, MotionEvent.ACTION_MOVE,
						x0 + (xy[i] - x0) * s / 8, y0 + (xy[i + 1] - y0) * s / 8, 0));
			}
		}
		view.dispatchTouchEvent(MotionEvent.obtain(t, t + 20, MotionEvent.ACTION_UP, xy[xy.length - 2], xy[xy.length - 1], 0));
		// With the looper paused, idling runs what the touches posted before the caller checks the
		// strokes.
		ShadowLooper.idleMainLooper();
	}

	@Test
	public void shapeIsTaughtListedAndDeleted() throws Exception {
		final RecognizeUserDictionaryAddCharFormActivity add =
				Robolectric.buildActivity(RecognizeUserDictionaryAddCharFormActivity.class).setup().get();
		ImportActivityTest.idleUntil(() -> !add.isWaiting());
		StrokeView pad = add.findViewById(RHelper.getResource("id.stroke_view"));
		// The view is given a 300 by 300 layout by hand, so the touch points from 40 to 260 fall
		// inside it.
		pad.layout(0, 0, 300, 300);
		// The points trace a Z as one stroke: the top edge left to right, the diagonal down to the
		// left, then the bottom edge.
		write(pad, 40, 40, 260, 40, 40, 260, 260, 260);
		assertEquals(1, pad.getStrokes().strokeCount());
		((EditText) add.findViewById(RHelper.getResource("id.char_for_strokes"))).setText("Ｚ");
		add.findViewById(RHelper.getResource("id.button_register")).performClick();
		// Registration finishes later; the wait ends when isWaiting turns false.
		ImportActivityTest.idleUntil(() -> !add.isWaiting());
		// a taken shape closes the form
		assertTrue("the shape was not taken", add.isFinishing());

		final RecognizeUserDictionaryListActivity list =
				Robolectric.buildActivity(RecognizeUserDictionaryListActivity.class).setup().get();
		ImportActivityTest.idleUntil(() -> !list.isWaiting());
		FlowLayout registered = list.findViewById(RHelper.getResource("id.registerd_chars_panel"));
		assertEquals(1, registered.getChildCount());
		// Clicking the character opens its list of stored shapes, which loads while the activity
		// waits.
		registered.getChildAt(0).performClick();
		ImportActivityTest.idleUntil(() -> !list.isWaiting());
		ListView shapes = list.findViewById(RHelper.getResource("id.recog_user_char_list_stroke_list"));
		assertEquals(1, shapes.getAdapter().getCount());

		// The shape row is selected first, and delete must be enabled after that.
		shapes.performItemClick(null, 0, 0);
		View delete = list.findViewById(RHelper.getResource("id.button_delete"));
		assertTrue(delete.isEnabled());
		delete.performClick();
		ImportActivityTest.idleUntil(() -> !list.isWaiting());
		// Deleting the only shape also removes its character from the registered panel.
		assertEquals(0, registered.getChildCount());
	}
}
