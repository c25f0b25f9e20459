/*
 * Signs a teacher in, creates a room, shares the open note into it as a class note, then runs the
 * editor's command to hand the room's link to another app. Confirming the yes/no dialog makes the
 * editor start an Intent whose text is the link. The test checks that the link lies under the
 * cloud's gallery path and that fetching it over HTTP returns an archive.
 */
package com.zenvitec.ns;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import android.content.DialogInterface;
import android.content.Intent;

import androidx.appcompat.app.AlertDialog;
import androidx.fragment.app.DialogFragment;
import androidx.fragment.app.FragmentActivity;

import com.zenvitec.cm.CmTaskManager;
import com.zenvitec.cs.StubCloud;
import com.zenvitec.forSchool.ScClassNoteSupport;
import com.zenvitec.noteanytime.SignedIn;
import com.zenvitec.ns.NsCollaboTestSupport.Account;
import com.zenvitec.nt.NtCommand;
import com.zenvitec.un.UnEditor;

import org.junit.After;
import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.LooperMode;

import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;

/** The gallery of the collaboration part against the stand-in server: a shared note's link, as the editor hands it out. */
@RunWith(RobolectricTestRunner.class)
@LooperMode(LooperMode.Mode.PAUSED)
public class NsGalleryLinkTest {
	@Rule public StubCloud cloud = new StubCloud();

	@After
	public void tearDown() {
		// Closes any editor a test left open, so the next test starts with none.
		UnEditor.closeAll();
	}

	/** The room's link handed out through another app (the editor's "URL by application"): the note posted to the gallery is served at it. */
	@Test
	public void galleryLinkServesThePostedNote() throws Exception {
		Account teacher = NsCollaboTestSupport.account(cloud, "pw-t");
		NsCollaboTestSupport.signInAtSchool(cloud, teacher, "school1");
		NsCollaboTestSupport.deviceId();
		String roomId = NsCollaboTestSupport.createRoom(teacher, "Gallery room", "casual");
		UnEditor.open(null, null);
		ScClassNoteSupport.shareOpenNoteAsClassNote(roomId, teacher.userId, teacher.companyId, null);
		FragmentActivity editor = (FragmentActivity) UnEditor.window().getEditorDelegate();
		UnEditor.perform(NtCommand.CMD_COLLABO_DISTRIBUTE_URL_BY_APPLICATION, null);
		UnEditor.waitFor(() -> !CmTaskManager.getInstance().isBusy()); // the editor's own background work first
		// The link is handed out only after the dialog under the tag "yesNoDialog" is confirmed,
		// so its positive button is clicked as a user would.
		AlertDialog confirm = (AlertDialog) ((DialogFragment) editor.getSupportFragmentManager().findFragmentByTag("yesNoDialog")).getDialog();
		CmTaskManager.getInstance().touch(); // the user's tap is activity: no idle round starts a task before the click is handled
		confirm.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		// This is the Intent the editor started in reply to the click; its EXTRA_TEXT carries the
		// link.
		Intent sent = SignedIn.nextStarted(editor);
		assertNotNull("no link handed out", sent);
		String link = sent.getStringExtra(Intent.EXTRA_TEXT);
		// The link itself is the failure message, so a wrong prefix shows the whole link.
		assertTrue(link, link.startsWith(cloud.root + "gallery/"));
		HttpURLConnection get = (HttpURLConnection) new URL(link).openConnection();
		assertEquals(200, get.getResponseCode());
		byte[] note = get.getInputStream().readAllBytes();
		// ISO_8859_1 maps each byte to one char, so bytes 0 and 1 become exactly two characters.
		assertEquals("PK", new String(note, 0, 2, StandardCharsets.ISO_8859_1)); // the note's archive
	}
}
