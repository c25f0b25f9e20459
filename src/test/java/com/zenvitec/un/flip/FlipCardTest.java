/*
 * Adds a flip card through the editor's command and its colour dialog, then drives it over and
 * back with the card menu, with the page's flip-back-all and with a tap in view mode. It reads
 * flip state 0 as showing the front and 1 as turned over. Flips run after delays and animations,
 * so the test either waits for the state or idles the main looper long enough before asserting.
 * flipCards() rebuilds its list on each call, which is why the test calls it again after
 * reopening.
 */
package com.zenvitec.un.flip;

import static com.zenvitec.un.UnEditor.*;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import android.widget.ListView;

import com.zenvitec.noteanytime.EditorActivity;
import com.zenvitec.nt.NtCommand;
import com.zenvitec.un.flip.ui.UnFlipCreateUnitDialog;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowLooper;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.TimeUnit;

/** A flip card added from the editor's menu, with the colour its dialog offers, flips over and back. */
@RunWith(RobolectricTestRunner.class)
public class FlipCardTest {

	@After
	public void tearDown() {
		closeAll();
	}

	@Test
	public void addedFlipCardFlipsOverAndBack() {
		EditorActivity editor = open();
		perform(NtCommand.CMD_FLIP_UNIT_ADD, null);
		// The dialog is found by its fragment tag; a null result means the add command showed no
		// colour choice.
		UnFlipCreateUnitDialog dialog = (UnFlipCreateUnitDialog) editor.getSupportFragmentManager().findFragmentByTag("UnFlipCreateUnitDialog");
		assertNotNull("no colour dialog", dialog);
		ListView colours = dialog.getDialog().findViewById(com.zenvitec.noteanytime.R.id.listView);
		// White is taken to be the second-to-last entry: with 10 colours that is position 8. The
		// background check below confirms the pick.
		int white = colours.getCount() - 2;
		// The item's view comes from the adapter at the same position, and position and id are
		// both passed as that index.
		colours.performItemClick(colours.getAdapter().getView(white, null, colours), white, white);
		idle();
		assertEquals(1, flipCards().size());
		UnFlipUnit card = flipCards().get(0);
		assertEquals(0xFFFFFFFF, card.getBackgroundColor());
		assertEquals(0, card.getFlipState());

		// the card is selected once added: its menu's flip command turns it over, the page's "flip back all" turns it back
		perform(NtCommand.CMD_FLIP_UNIT_FLIP_OVER, null);
		// The flip animates, so the test polls until the state turns 1.
		waitFor(() -> card.getFlipState() == 1);
		assertEquals(1, card.getFlipState());
		perform(NtCommand.CMD_FLIP_UNIT_FLIP_BACK_ALL, null);
		// the page turns its cards 100 ms later, then animates them
		ShadowLooper.idleMainLooper(1, TimeUnit.SECONDS);
		idle();
		// By now the delayed flip-back and its animation are done, so the card shows its front
		// again.
		assertEquals(0, card.getFlipState());

		// in view mode a tap on the card turns it over (after the double-tap wait), and the note keeps it turned
		perform(NtCommand.CMD_SET_NOTEMODE, ext("index", com.zenvitec.nt.NtNoteController.NoteMode.VIEW));
		// The card's rectangle in page view coordinates, so its centre can be tapped.
		android.graphics.RectF r = card.getFlipUnitRectToView(page(editor));
		// A stroke with a single point acts as a tap at the card's centre.
		stroke(page(editor), r.centerX(), r.centerY());
		ShadowLooper.idleMainLooper(1, TimeUnit.SECONDS);
		idle();
		assertEquals(1, card.getFlipState());
		closeAndReopen(editor);
		// After reopening, the card is fetched again and still shows state 1.
		assertEquals(1, flipCards().get(0).getFlipState());

		// a colour change without a colour, as a peer may send, leaves the card drawn in the default colour
		flipCards().get(0).setBackgroundColor(null, null, false);
		assertEquals(UnFlipUnitUtil.DEFAULT_COLOR, flipCards().get(0).getBackgroundColor());
	}

	private static List<UnFlipUnit> flipCards() {
		// Cards are collected in the draw unit's child order; the list is empty when the page has
		// none.
		List<UnFlipUnit> result = new ArrayList<UnFlipUnit>();
		for (com.zenvitec.df.controller.DfController unit : drawUnit().getChildren()) {
			if (unit instanceof UnFlipUnit) result.add((UnFlipUnit) unit);
		}
		return result;
	}
}
