/*
 * Runs the web clip flow across two activities. The editor's CMD_READ_WEBPAGE request for
 * WebPageActivity is caught, and that activity is built from the same intent. Its bookmark dialogs
 * are clicked through, and the editor is then answered as after a capture. webUnits reads the
 * resulting units from drawUnit's children; click works as the helper of the same name in
 * TextBoxTest.
 */
package com.zenvitec.un.web;

import static com.zenvitec.un.UnEditor.*;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;

import android.app.Activity;
import android.content.Intent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ListView;

import com.zenvitec.noteanytime.EditorActivity;
import com.zenvitec.noteanytime.R;
import com.zenvitec.nt.NtCommand;
import com.zenvitec.ui.WebPageActivity;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.Shadows;
import org.robolectric.shadows.ShadowActivity;

import java.util.ArrayList;
import java.util.List;

/** A web page opened from the editor is bookmarked, captured and added to the page as a web unit. */
@RunWith(RobolectricTestRunner.class)
public class WebClipTest {

	@After
	public void tearDown() {
		closeAll();
	}

	@Test
	public void webPageIsBookmarkedAndClipped() {
		EditorActivity editor = open();
		perform(NtCommand.CMD_READ_WEBPAGE, null);
		ShadowActivity shadow = Shadows.shadowOf(editor);
		// The request comes from the editor's shadow; its intent is reused below, both to start
		// the page screen and to answer the editor.
		ShadowActivity.IntentForResult request = shadow.getNextStartedActivityForResult();
		assertNotNull("no web page screen was started", request);
		assertEquals(WebPageActivity.class.getName(), request.intent.getComponent().getClassName());
		// Added to the intent before the activity is built, so the page screen is created with
		// this url.
		request.intent.putExtra("url", "http://127.0.0.1/clip.html");

		// setup() takes the activity through create, start and resume.
		WebPageActivity web = Robolectric.buildActivity(WebPageActivity.class, request.intent).setup().get();
		idle();
		// bookmark the page: the bookmark list's Add, then Done in the edit dialog
		click(web.findViewById(R.id.bookmark));
		BookmarkListDialog list = (BookmarkListDialog) web.getSupportFragmentManager().findFragmentByTag("BookmarkList");
		// The name and url are set on the list dialog before Add is clicked.
		list.setAddedBookmarkName("clip");
		list.setAddedBookmarkUrl("http://127.0.0.1/clip.html");
		click(list.getDialog().findViewById(R.id.bookmarklist_add));
		// The edit dialog is looked up in the same fragment manager as the list dialog.
		BookmarkEditDialog edit = (BookmarkEditDialog) list.getFragmentManager().findFragmentByTag("BookmarkEdit");
		click(edit.getDialog().findViewById(R.id.dlg_right_button));
		ListView items = (ListView) list.getDialog().findViewById(R.id.bookmarklist_list);
		// One entry: the list is expected to hold only the bookmark just added.
		assertEquals(1, items.getAdapter().getCount());

		// Robolectric's WebView draws no page, so its capture (the Done button) fails there; the editor is answered
		// as the web page screen answers after a capture: the page image and its url
		click(web.findViewById(R.id.done));
		android.graphics.Bitmap page = android.graphics.Bitmap.createBitmap(320, 300, android.graphics.Bitmap.Config.ARGB_8888);
		page.eraseColor(android.graphics.Color.WHITE);
		// The page image is handed over in the static capturedBlob; the result intent carries only
		// the url.
		WebPageActivity.capturedBlob = com.zenvitec.cm.ImageUtils.createBlobFromBitmap(page);
		// Uses the request's own intent, so Robolectric finds the request code to answer.
		shadow.receiveResult(request.intent, Activity.RESULT_OK, new Intent().putExtra(WebPageActivity.KEY_URL, "http://127.0.0.1/clip.html"));
		// Polled, because the unit may be added after the result is handled.
		waitFor(() -> webUnits().size() == 1);
		assertEquals(1, webUnits().size());
		assertEquals("http://127.0.0.1/clip.html", webUnits().get(0).getRequestURL());
	}

	private static List<UnWebUnit> webUnits() {
		List<UnWebUnit> result = new ArrayList<UnWebUnit>();
		// Only the direct children of drawUnit are scanned.
		for (com.zenvitec.df.controller.DfController unit : drawUnit().getChildren()) {
			if (unit instanceof UnWebUnit) result.add((UnWebUnit) unit);
		}
		return result;
	}

	private static void click(View view) {
		if (view.hasOnClickListeners()) {
			view.performClick();
		} else if (view instanceof ViewGroup) {
			ViewGroup group = (ViewGroup) view;
			for (int i = 0; i < group.getChildCount(); i++) {
				click(group.getChildAt(i));
			}
		}
		idle();
	}
}
