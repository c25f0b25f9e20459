package com.zenvitec.ui.library.item;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import com.zenvitec.cs.StubCloud;
import com.zenvitec.noteanytime.EditorActivity;
import com.zenvitec.noteanytime.SignedIn;
import com.zenvitec.nt.NtCommand;
import com.zenvitec.un.UnEditor;

import org.junit.After;
import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowSystemClock;

import java.util.concurrent.TimeUnit;

/** The paper library opens again on the page where the user last picked a template. */
@RunWith(RobolectricTestRunner.class)
public class LibraryLastPageTest {
	@Rule public StubCloud cloud = new StubCloud();

	@After
	public void closeNotes() {
		UnEditor.closeAll();
	}

	/** Opens the paper library of the new-note command (another than before) and gives its window the focus, which lays out its pages. */
	static LibraryViewDialog openPapers(EditorActivity editor, LibraryViewDialog before) {
		UnEditor.waitFor(() -> UnEditor.window().isNotePrepared());
		UnEditor.perform(NtCommand.CMD_NEW_DOCUMENT_SELECT_PAPER, null);
		UnEditor.waitFor(() -> { LibraryViewDialog d = LibraryItemTest.shown(editor, TAG); return d != null && d != before && d.getDialog() != null; });
		LibraryViewDialog papers = LibraryItemTest.shown(editor, TAG);
		papers.getDialog().getWindow().getDecorView().dispatchWindowFocusChanged(true);
		ShadowSystemClock.advanceBy(1, TimeUnit.SECONDS);
		ShadowLooper.idleMainLooper();
		return papers;
	}

	static final String TAG = "NtEditorWindowController#handleNewDocument";

	@Test
	public void paperLibraryOpensOnThePageOfTheLastPick() throws Exception {
		assertNotNull(SignedIn.startUp(cloud));
		EditorActivity editor = UnEditor.open();
		LibraryViewDialog papers = openPapers(editor, null);
		assertTrue(LibraryTaps.tap(papers, LibraryItemTest.SHEET));

		// the template is picked again from the history page
		LibraryViewDialog again = openPapers(editor, papers);
		again.setCurrentIndex(0);
		assertNotNull("the history page does not list the template", LibraryTaps.partView(again.pageViewOfIndex(0), LibraryItemTest.SHEET));
		assertTrue(LibraryTaps.tap(again, LibraryItemTest.SHEET));

		assertEquals("the library did not open on the history page", 0, openPapers(editor, again).getCurrentIndex());
	}
}
