package com.zenvitec.nt;

import static com.zenvitec.nt.NtMazecImsManagerTest.passTimeUntil;
import static com.zenvitec.un.UnEditor.idle;
import static com.zenvitec.un.UnEditor.sheet;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import android.inputmethodservice.Keyboard;
import android.inputmethodservice.KeyboardView;
import android.os.SystemClock;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.widget.PopupWindow;

import com.zenvitec.mazec.MazecIms;
import com.zenvitec.mazec.RHelper;
import com.zenvitec.un.text.UnTextUnit;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/**
 * Typing on the soft keyboard: from the handwriting pad's menu the keyboard input mode is chosen,
 * and the keys tapped on the keyboard (KeyboardManager) go into the text box: letters, a capital
 * after the shift key, and the delete key. The pad's button bar (MenuBarLayout) opens its spacers
 * when the buttons leave room for them.
 */
@RunWith(RobolectricTestRunner.class)
public class MazecKeyboardTest {

	static void tap(View view, float x, float y) {
		long t = SystemClock.uptimeMillis();
		view.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, x, y, 0));
		view.dispatchTouchEvent(MotionEvent.obtain(t, t + 30, MotionEvent.ACTION_UP, x, y, 0));
		idle();
	}

	static void typeKey(KeyboardView view, int code) {
		for (Keyboard.Key key : view.getKeyboard().getKeys()) {
			if (key.codes[0] == code) {
				tap(view, key.x + key.width / 2f, key.y + key.height / 2f);
				return;
			}
		}
		throw new AssertionError("no key " + code);
	}

	@Test
	public void typedKeysGoIntoTheTextBox() throws Exception {
		MazecKanaKanjiTest.padOfNewTextBox();
		MazecIms ims = MazecIms.getInstance();
		final UnTextUnit text = (UnTextUnit) sheet().getFocusUnit();

		// the pad's menu, then its keyboard mode
		View menu = ims.getInputView().findViewById(RHelper.getResource("id.menu"));
		tap(menu, 2, 2);
		PopupWindow popup = org.robolectric.Shadows.shadowOf(org.robolectric.RuntimeEnvironment.getApplication()).getLatestPopupWindow();
		assertNotNull("the pad's menu did not open", popup);
		popup.getContentView().findViewById(RHelper.getResource("id.input_mode_keyboard")).performClick();
		idle();
		assertEquals(MazecIms.INPUT_MODE_KEYBOARD, ims.getInputMode());

		KeyboardView keyboard = ims.getInputView().findViewById(RHelper.getResource("id.keyboard"));
		assertTrue("the keyboard is not shown", keyboard.isShown());
		if (keyboard.getWidth() == 0) {
			ims.getInputView().getRootView().requestLayout();
			idle();
		}
		// shift for a capital, then small letters; the delete key takes the last one back
		typeKey(keyboard, Keyboard.KEYCODE_SHIFT);
		typeKey(keyboard, 'N');
		typeKey(keyboard, Keyboard.KEYCODE_SHIFT);
		for (char c : "otes".toCharArray()) {
			typeKey(keyboard, c);
		}
		passTimeUntil(() -> text.extractText().contains("Notes"));
		typeKey(keyboard, Keyboard.KEYCODE_DELETE);
		passTimeUntil(() -> !text.extractText().contains("Notes"));
		assertEquals("Note", text.extractText().trim());
	}

	@Test
	public void menuBarSpacersOpenWhenTheButtonsLeaveRoom() {
		MazecIms ims = new MazecIms(); // the bar reads its spacer width from the running engine
		ims.attachBaseContext(RuntimeEnvironment.getApplication());
		View bar = LayoutInflater.from(RuntimeEnvironment.getApplication()).inflate(RHelper.getResource("layout.menu_bar_na"), null);
		float dp = ims.getResources().getDisplayMetrics().density;
		// the counted buttons take 250dp; a 400dp bar leaves 30dp for each of the five gaps
		bar.measure(View.MeasureSpec.makeMeasureSpec(Math.round(400 * dp), View.MeasureSpec.EXACTLY),
				View.MeasureSpec.makeMeasureSpec(Math.round(40 * dp), View.MeasureSpec.EXACTLY));
		int max = ims.getResources().getDimensionPixelSize(RHelper.getResource("dimen.menu_bar_spacer_max_na_w"));
		assertEquals(max, bar.findViewById(RHelper.getResource("id.spacer0")).getLayoutParams().width);
	}
}
