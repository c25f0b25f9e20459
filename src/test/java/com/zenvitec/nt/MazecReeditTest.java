/*
 * Writes くつ, puts it into the text box as kana, selects all the text and goes through the text
 * box's context menu to reconvert, then taps 靴 on the pad and checks that it replaced the kana.
 * item and moreButton search the view tree depth-first for shown menu item views. tapMenuItem
 * pages through the menu with the more button until a match appears. reconvertWrittenKutsu does
 * everything up to re-edit and is shared with the skip test.
 */
package com.zenvitec.nt;

import static com.zenvitec.nt.NtMazecImsManagerTest.passTimeUntil;
import static com.zenvitec.nt.NtMazecImsManagerTest.touch;
import static com.zenvitec.un.UnEditor.idle;
import static com.zenvitec.un.UnEditor.perform;
import static com.zenvitec.un.UnEditor.sheet;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.view.View;
import android.view.ViewGroup;

import com.zenvitec.mazec.MazecIms;
import com.zenvitec.mazec.ui.HandWritingView;
import com.zenvitec.noteanytime.EditorActivity;
import com.zenvitec.ui.CustomMenuView;
import com.zenvitec.ui.UiMenuItem;
import com.zenvitec.un.text.UnTextUnit;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.function.Predicate;

/**
 * Re-editing handwritten text: kana written in a text box are put in as they are; later the text is
 * selected and "reconvert" is chosen from the text box's menu, the text box hands the strokes back to
 * the handwriting pad (MazecAction's app private commands), and the kanji chosen there replaces the kana.
 */
@RunWith(RobolectricTestRunner.class)
public class MazecReeditTest {

	/** The first shown menu item that matches, found in the view tree under root. */
	static CustomMenuView.MenuItemView item(View root, Predicate<UiMenuItem> match) {
		// The node itself is checked before its children, and hidden item views are passed over,
		// so only a visible item can match.
		if (root instanceof CustomMenuView.MenuItemView && root.isShown()) {
			UiMenuItem it = ((CustomMenuView.MenuItemView) root).get_item();
			// An item view that has no UiMenuItem is skipped without calling match.
			if (it != null && match.test(it)) return (CustomMenuView.MenuItemView) root;
		}
		if (root instanceof ViewGroup) {
			for (int i = 0; i < ((ViewGroup) root).getChildCount(); i++) {
				CustomMenuView.MenuItemView found = item(((ViewGroup) root).getChildAt(i), match);
				if (found != null) return found;
			}
		}
		return null;
	}

	/** Taps the menu item that matches, going through the menu's "more" pages until it shows. */
	static void tapMenuItem(CustomMenuView menu, Predicate<UiMenuItem> match) {
		// At most five searches are made. When no more button is shown, the loop stops early, and
		// in either case an item that was never found ends in an AssertionError.
		for (int page = 0; page < 5; page++) {
			CustomMenuView.MenuItemView v = item(menu, match);
			if (v != null) {
				touch(v, 2, 2);
				return;
			}
			CustomMenuView.MenuItemView more = moreButton(menu);
			if (more == null) break;
			// Touching more changes what the menu shows, so the next pass searches the newly shown
			// items.
			touch(more, 2, 2);
		}
		throw new AssertionError("no such menu item");
	}

	static CustomMenuView.MenuItemView moreButton(View root) {
		if (root instanceof CustomMenuView.MenuItemView && root.isShown() && ((CustomMenuView.MenuItemView) root).isMore()) {
			return (CustomMenuView.MenuItemView) root;
		}
		if (root instanceof ViewGroup) {
			for (int i = 0; i < ((ViewGroup) root).getChildCount(); i++) {
				CustomMenuView.MenuItemView found = moreButton(((ViewGroup) root).getChildAt(i));
				if (found != null) return found;
			}
		}
		return null;
	}

	/**
	 * Writes "くつ" in the text box as kana, then selects it and chooses "reconvert" from the text box's
	 * menu (under its "other" items); returns when the pad re-edits the strokes.
	 */
	static void reconvertWrittenKutsu(EditorActivity editor, final MazecIms ims, final UnTextUnit text) throws Exception {
		HandWritingView pad = NtMazecImsManagerTest.find(ims.getInputView(), HandWritingView.class);
		float s = Math.min(pad.getHeight(), pad.getWidth()) * 0.6f, top = pad.getHeight() * 0.2f;
		MazecKanaKanjiTest.writeKutsu(pad, s, top);
		passTimeUntil(() -> ims.getCnvResult() != null && "くつ".equals(ims.getCnvResult().getInput()));
		// Tapping the candidate くつ itself puts the kana in unchanged, which leaves kana in the
		// text box to reconvert later.
		assertTrue(MazecKanaKanjiTest.tapCandidate(ims, "くつ"));
		passTimeUntil(() -> text.extractText().contains("くつ"));
		assertEquals("くつ", text.extractText().trim());

		perform(NtCommand.CMD_SELECT_ALL, null);
		perform(NtCommand.CMD_TEXT_SHOW_CONTEXT_MENU, null);
		CustomMenuView menu = editor.getMenu();
		// The reconvert item is under the submenu of other items, so that entry is tapped first.
		// It is recognised by having a submenu and by its caption string.
		tapMenuItem(menu, it -> it.is_haveSubMenu() && it.get_captionid() == com.zenvitec.noteanytime.R.string.ContextMenu_TextUnitOthers);
		tapMenuItem(menu, it -> it.get_command() == UnTextUnit.CommandId.Reconvert);
		idle();

		// Re-edit counts as ready only when the pad is re-editing and its conversion input is くつ
		// again, so callers can tap candidates for those strokes straight away.
		passTimeUntil(() -> ims.isInReedit() && ims.getCnvResult() != null && "くつ".equals(ims.getCnvResult().getInput()));
		assertTrue("the pad is not re-editing", ims.isInReedit());
	}

	@Test
	public void writtenKanaAreReconvertedToKanji() throws Exception {
		EditorActivity editor = MazecKanaKanjiTest.padOfNewTextBox();
		MazecIms ims = MazecIms.getInstance();
		final UnTextUnit text = (UnTextUnit) sheet().getFocusUnit();
		reconvertWrittenKutsu(editor, ims, text);

		// the pad has the strokes back and offers the kanji again
		assertTrue("no kanji offered for the re-edited strokes", MazecKanaKanjiTest.tapCandidate(ims, "靴"));
		passTimeUntil(() -> text.extractText().contains("靴"));
		assertEquals("靴", text.extractText().trim());
	}
}
