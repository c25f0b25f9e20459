/*
 * Provides the view-tree search, touch-stroke and time-passing helpers that the other pad tests
 * import. It also has a test that writes 十 in two strokes on the pad of a new text box and puts
 * the first candidate into the text box. Strokes are sent straight to the view with
 * dispatchTouchEvent, and recognition is awaited by advancing main-looper time.
 */
package com.zenvitec.nt;

import static com.zenvitec.un.UnEditor.idle;
import static com.zenvitec.un.UnEditor.perform;
import static com.zenvitec.un.UnEditor.sheet;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;

import com.zenvitec.mazec.MazecIms;
import com.zenvitec.mazec.ui.CnvCandidatesBarPanel;
import com.zenvitec.mazec.ui.HandWritingView;
import com.zenvitec.noteanytime.EditorActivity;
import com.zenvitec.tle.ConvertStrokesToTextTest;
import com.zenvitec.ui.ImportActivityTest;
import com.zenvitec.un.UnEditor;
import com.zenvitec.un.text.UnTextUnit;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/**
 * Handwriting in a text box: the editor's new text box starts the handwriting pad through
 * NtMazecImsManager; characters written on the pad are recognised and converted, and the tapped
 * candidate goes into the text box.
 */
@RunWith(RobolectricTestRunner.class)
public class NtMazecImsManagerTest {

	@SuppressWarnings("unchecked")
	public static <T extends View> T find(View root, Class<T> type) {
		// The search is depth-first and checks the root before its children, so it returns the
		// first match in that order, or null when there is none.
		if (type.isInstance(root)) return (T) root;
		if (root instanceof ViewGroup) {
			for (int i = 0; i < ((ViewGroup) root).getChildCount(); i++) {
				T found = find(((ViewGroup) root).getChildAt(i), type);
				if (found != null) return found;
			}
		}
		return null;
	}

	/**
	 * xy holds x,y pairs: the first pair is where the finger goes down and the last is where it
	 * lifts, so at least one pair is needed.
	 */
	static void touch(View view, float... xy) {
		long t = SystemClock.uptimeMillis();
		view.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, xy[0], xy[1], 0));
		for (int i = 2; i < xy.length; i += 2) {
			float x0 = xy[i - 2], y0 = xy[i - 1];
			// Each segment between consecutive points is split into 8 moves, 5 ms apart. For
			// example, from (0,0) to (80,40) the moves go (10,5), (20,10) … (80,40).
			for (int s = 1; s <= 8; s++) {
				t += 5;
				view.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_MOVE,
						x0 + (xy[i] - x0) * s / 8, y0 + (xy[i + 1] - y0) * s / 8, 0));
			}
		}
		// The up event repeats the last point, 5 ms after the last move.
		view.dispatchTouchEvent(MotionEvent.obtain(t, t + 5, MotionEvent.ACTION_UP, xy[xy.length - 2], xy[xy.length - 1], 0));
		idle();
	}

	/** Lets time pass on the main looper (the pad recognises after a pause) until cond holds, several minutes at most. */
	public static void passTimeUntil(java.util.function.BooleanSupplier cond) throws InterruptedException {
		// Each round advances the looper clock by 100 ms and also sleeps 50 ms of real time, so
		// 6000 rounds give up to 600 s of looper time. The method returns quietly if cond never
		// holds, so callers assert afterwards.
		for (int i = 0; i < 6000 && !cond.getAsBoolean(); i++) {
			org.robolectric.Shadows.shadowOf(android.os.Looper.getMainLooper()).idleFor(java.time.Duration.ofMillis(100));
			Thread.sleep(50);
		}
	}

	@Test
	public void handwritingGoesIntoATextBox() throws Exception {
		ConvertStrokesToTextTest.installJapanese(RuntimeEnvironment.getApplication());
		EditorActivity editor = UnEditor.open();
		perform(NtCommand.CMD_ADD_TEXT_UNIT, null);
		final UnTextUnit text = (UnTextUnit) sheet().getFocusUnit();
		ImportActivityTest.idleUntil(() -> MazecIms.getInstance() != null && MazecIms.getInstance().isInputViewShown());
		MazecIms ims = MazecIms.getInstance();
		assertTrue("the handwriting pad is not shown", ims.isInputViewShown());

		HandWritingView pad = find(ims.getInputView(), HandWritingView.class);
		assertNotNull(pad);
		if (pad.getWidth() == 0) {
			editor.getWindow().getDecorView().requestLayout();
			idle();
		}
		float h = pad.getHeight(), w = pad.getWidth();
		assertTrue("the pad has no size", h > 0 && w > 0);
		// 十: a line across, then one down, in the first character's square
		float s = Math.min(h, w) * 0.8f;
		float top = h * 0.2f;
		touch(pad, s * 0.1f, top + s * 0.4f, s * 0.7f, top + s * 0.4f);
		touch(pad, s * 0.4f, top + s * 0.1f, s * 0.4f, top + s * 0.7f);
		passTimeUntil(() -> ims.getCnvResult() != null);
		assertNotNull("nothing was recognised", ims.getCnvResult());

		// the first candidate of the bar above the pad
		CnvCandidatesBarPanel candidates = find(ims.getInputView(), CnvCandidatesBarPanel.class);
		assertNotNull(candidates);
		touch(candidates, 3, candidates.getHeight() / 2f);
		passTimeUntil(() -> text.extractText().contains("十"));
		assertEquals("十", text.extractText().trim());
	}
}
