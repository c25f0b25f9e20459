/*
 * Writes page and draw-item markers to the clipboard through NtNoteDataProvider and reads each
 * type back. It then sets plain text through the system ClipboardManager and expects N_TEXT. This
 * shows that getClipboardType reads whatever clip is current, not only clips the app wrote.
 */
package com.zenvitec.noteanytime;

import static org.junit.Assert.assertEquals;

import android.content.ClipData;
import android.content.ClipboardManager;
import android.content.Context;

import com.zenvitec.nt.NtNoteDataProvider;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/**
 * The app's content provider (declared in the manifest) answers the type queries that the page
 * copy and paste make: a copied page is recognised as a page, plain text as text.
 */
@RunWith(RobolectricTestRunner.class)
public class NoteDataProviderTest {

	@Test
	public void copiedPageAndTextAreRecognised() {
		Context ctx = RuntimeEnvironment.getApplication();
		NtNoteDataProvider.putClipboard(ctx, NtNoteDataProvider.N_PAGE);
		assertEquals(NtNoteDataProvider.N_PAGE, NtNoteDataProvider.getClipboardType(ctx));
		NtNoteDataProvider.putClipboard(ctx, NtNoteDataProvider.N_DRAWITEM_5);
		assertEquals(NtNoteDataProvider.N_DRAWITEM_5, NtNoteDataProvider.getClipboardType(ctx));
		((ClipboardManager) ctx.getSystemService(Context.CLIPBOARD_SERVICE)).setPrimaryClip(ClipData.newPlainText("t", "hello"));
		assertEquals(NtNoteDataProvider.N_TEXT, NtNoteDataProvider.getClipboardType(ctx));
	}
}
