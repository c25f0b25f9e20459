/*
 * Checks a text box end to end through UnEditor's static helpers: open() gives an editor,
 * perform() sends it commands, and idle() or waitFor() come before each result is read. Each test
 * starts with newTextBoxInput, which adds a text box and returns the InputConnection of the
 * editor's soft-input view, so text arrives the way a keyboard sends it. The new box is then the
 * sheet's focus unit and is read back as a UnTextUnit. Results come from the unit's text, its
 * selection and its TextModel.
 */
package com.zenvitec.un.text;

import static com.zenvitec.un.UnEditor.*;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.graphics.Canvas;
import android.graphics.Paint;
import android.text.TextPaint;
import android.view.View;
import android.view.inputmethod.EditorInfo;
import android.view.inputmethod.InputConnection;

import com.zenvitec.noteanytime.EditorActivity;
import com.zenvitec.nt.NtCommand;
import com.zenvitec.un.text.model.TextModel;
import com.zenvitec.un.text.model.TextRange;
import com.zenvitec.un.text.model.paragstyle.ParagraphStyle;
import com.zenvitec.un.text.model.stringws.ImmutableStringWithStrokes;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/** A text box added from the editor takes typed text, styles, bullets and vertical writing; search finds it. */
@RunWith(RobolectricTestRunner.class)
public class TextBoxTest {

	@After
	public void tearDown() {
		// JUnit runs this after every test, including one that failed.
		closeAll();
	}

	@Test
	public void typeStyleAndSearchInATextBox() throws Exception {
		EditorActivity editor = open();
		InputConnection ic = newTextBoxInput(editor);
		// The cast expects the box just added by newTextBoxInput to hold the focus.
		UnTextUnit text = (UnTextUnit) sheet().getFocusUnit();
		ic.commitText("Hello units", 1);
		idle();
		// trim() drops any whitespace around the extracted text, so only the typed words are
		// compared.
		assertEquals("Hello units", text.extractText().trim());

		// the input style bar's bold and bullet buttons, on the whole text
		perform(NtCommand.CMD_SELECT_ALL, null);
		// Taken right after select all, so it covers the whole of "Hello units" for the font
		// weight check below.
		TextRange all = new TextRange(text.getSelectedTextRange());
		// 700 is the bold weight on the usual 100 to 900 scale.
		text.changeAttrFontWeight(700);
		text.commandInsertBulletedList();
		idle();
		// the bullet dialog's first mark, then Done
		androidx.fragment.app.DialogFragment bullets = (androidx.fragment.app.DialogFragment) editor.getSupportFragmentManager().findFragmentByTag("SelectBulletedListChar");
		click(bullets.getDialog().findViewById(com.zenvitec.noteanytime.R.id.dlg_right_button));
		idle();
		TextModel model = text.getTextModel();
		assertEquals(700, model.getAttributesInRange(all).getFontWeight());
		assertEquals(ParagraphStyle.ListKind.BulletedList, model.getParagraphStyleAtLine(0).getListKind());

		perform(NtCommand.CMD_CHANGE_TEXTUNIT_VERTICAL_WRITING, null);
		assertTrue(text.getTextModel().getVerticalWriting());

		// search the note from the search bar
		perform(NtCommand.CMD_SHOW_SEARCH_TEXT_BAR, null);
		// In "Hello units" the word starts at offset 6, after five letters and a space, and ends
		// at 11 (6 + 5), so the expected selection is 6-11.
		perform(NtCommand.CMD_SEARCH_TEXT_NEXT, ext("searchWord", "units"));
		// The test does not read the selection at once; it waits until the selection starts at 6.
		waitFor(() -> text.getSelectedTextRange().getStart().textOffset == 6);
		TextRange found = text.getSelectedTextRange();
		// Both ends go into one string, so a failure shows the whole range that was found.
		assertEquals("6-11", found.getStart().textOffset + "-" + found.getEnd().textOffset);
	}

	/** A numbered list in vertical writing draws its number "1." one character after the other down the line. */
	@Test
	public void verticalListNumberStepsDown() throws Exception {
		EditorActivity editor = open();
		InputConnection ic = newTextBoxInput(editor);
		UnTextUnit text = (UnTextUnit) sheet().getFocusUnit();
		ic.commitText("Hello", 1);
		idle();
		perform(NtCommand.CMD_CHANGE_TEXTUNIT_VERTICAL_WRITING, null);
		idle();
		perform(NtCommand.CMD_SELECT_ALL, null);
		text.commandInsertBulletedListNumbered();
		idle();
		androidx.fragment.app.DialogFragment numbers = (androidx.fragment.app.DialogFragment) editor.getSupportFragmentManager().findFragmentByTag("SelectBulletedListNumberedKind");
		click(numbers.getDialog().findViewById(com.zenvitec.noteanytime.R.id.dlg_right_button));
		TextModel model = text.getTextModel();
		ImmutableStringWithStrokes prefix = model.getListPrefixSnapshot(0);
		StringBuilder drawn = new StringBuilder();
		// A one-element array, because the anonymous Canvas below may only read locals that are
		// effectively final, not assign them.
		float[] down = new float[1];
		// The canvas records instead of drawing. translate keeps the last dy and moves nothing,
		// and drawText notes each piece with whether the last translate went down (dy > 0). So "1
		// at top;. below;" means "1" was drawn before any downward step and "." after one.
		Canvas canvas = new Canvas() {
			@Override
			public void translate(float dx, float dy) {
				down[0] = dy;
			}
			@Override
			public void drawText(String s, int start, int end, float x, float y, Paint paint) {
				drawn.append(s, start, end).append(down[0] > 0 ? " below" : " at top").append(';');
			}
		};
		prefix.draw(canvas, prefix.getLineRef(0), 0, 0, model.getLineTable().getLineInfoAtIndex(0), new TextPaint(), model.getDefaultStringAttributes());
		assertEquals("1 at top;. below;", drawn.toString());
	}

	/** The handwriting pad's "Enter strokes" with nothing written commits a bundle without strokes; the text box stays empty. */
	@Test
	public void commitOfNoStrokes() throws Exception {
		// The empty Bundle carries no strokes.
		InputConnection ic = newTextBoxInput(open());
		UnTextUnit text = (UnTextUnit) sheet().getFocusUnit();
		ic.performPrivateCommand("com.zenvitec.mazecapi.client_action.commit", new android.os.Bundle());
		// Moves the main looper forward by one second, so work the command posted has run before
		// the check.
		org.robolectric.shadows.ShadowLooper.idleMainLooper(1, java.util.concurrent.TimeUnit.SECONDS);
		assertEquals("", text.extractText().trim());
	}

	/** The input method empties the composing region while composing, then commits: the text goes in at the caret, nothing before it is deleted. */
	@Test
	public void commitAfterEmptyComposingRegion() throws Exception {
		InputConnection ic = newTextBoxInput(open());
		UnTextUnit text = (UnTextUnit) sheet().getFocusUnit();
		ic.commitText("Hello", 1);
		ic.setComposingText("ab", 1);
		// "Hello" plus the composing "ab" makes "Helloab", and then the region is set empty at
		// offset 2. The commit must land at the caret after "ab" and keep "ab", giving "HelloabX".
		// It must not write at offset 2 or replace the composing text.
		ic.setComposingRegion(2, 2);
		ic.commitText("X", 1);
		org.robolectric.shadows.ShadowLooper.idleMainLooper(1, java.util.concurrent.TimeUnit.SECONDS);
		assertEquals("HelloabX", text.extractText().trim());
	}

	/** Adds a text box and opens the editor's input connection on it, with the system keyboard instead of the handwriting pad, as the text pallet's toggle does. */
	private static InputConnection newTextBoxInput(EditorActivity editor) throws Exception {
		perform(NtCommand.CMD_ADD_TEXT_UNIT, null);
		perform(NtCommand.CMD_TOGGLE_IME_AND_MAZEC, null);
		// The private field is looked up by its name as a string, so renaming it in EditorActivity
		// makes this throw NoSuchFieldException; setAccessible is needed to read it at all.
		java.lang.reflect.Field f = EditorActivity.class.getDeclaredField("_viewForSoftInput");
		f.setAccessible(true);
		// The EditorInfo is passed blank and is not read afterwards.
		return ((View) f.get(editor)).onCreateInputConnection(new EditorInfo());
	}

	/** Clicks a button, or the first clickable view inside it (header buttons click through their image). */
	private static void click(View view) {
		// A view with a listener is clicked and its children are not visited; a group without a
		// listener passes the click to each child in order, depth first.
		if (view.hasOnClickListeners()) {
			view.performClick();
		} else if (view instanceof android.view.ViewGroup) {
			android.view.ViewGroup group = (android.view.ViewGroup) view;
			for (int i = 0; i < group.getChildCount(); i++) {
				click(group.getChildAt(i));
			}
		}
		// idle() follows every click, at each level of the recursion, before the caller looks
		// anything up.
		idle();
	}
}
