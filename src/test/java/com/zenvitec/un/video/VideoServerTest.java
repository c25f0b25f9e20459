package com.zenvitec.un.video;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;

import android.app.Dialog;
import android.widget.RadioButton;

import androidx.fragment.app.DialogFragment;

import com.zenvitec.cs.StubCloud;
import com.zenvitec.media.MediaUploadTest;
import com.zenvitec.media.video.VfVideoFileManager;
import com.zenvitec.media.video.dialog.MfListModeDialog;
import com.zenvitec.media.video.network.salvation.NwServerAccessor;
import com.zenvitec.noteanytime.EditorActivity;
import com.zenvitec.noteanytime.R;
import com.zenvitec.un.UnEditor;

import org.junit.After;
import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowLooper;

import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.net.SocketTimeoutException;

import kotlin.coroutines.EmptyCoroutineContext;
import kotlinx.coroutines.BuildersKt;

/**
 * The editor's video server: the commands sent to a server named in the settings (NwServerAccessor) and
 * the dialog that sets the order of the server's list (MfListModeDialog). VideoUploadTest holds the
 * upload itself; a second video test in its JVM finds the upload database closed.
 */
@RunWith(RobolectricTestRunner.class)
public class VideoServerTest {
	@Rule
	public StubCloud cloud = new StubCloud();

	private ActivityController<EditorActivity> editor;

	@After
	public void closeEditor() {
		if (editor != null) editor.pause().stop().destroy();
	}

	/** A media server named without a scheme is reached over TLS, so the sign-in sent with each command is not plain text. */
	@Test
	public void aServerNamedWithoutSchemeIsReachedOverTls() throws Exception {
		MediaUploadTest.signIn(cloud);
		editor = UnEditor.open(null, null);
		try (ServerSocket server = new ServerSocket(0, 1, InetAddress.getLoopbackAddress())) {
			String name = "127.0.0.1:" + server.getLocalPort();
			Thread call = new Thread(() -> {
				try {
					BuildersKt.runBlocking(EmptyCoroutineContext.INSTANCE, (scope, cont) -> NwServerAccessor.INSTANCE.getServerStatus(name, cont));
				} catch (InterruptedException ignored) {
				}
			});
			call.start();
			// the sign-in is looked up through the editor before the command is sent
			Socket client = null;
			server.setSoTimeout(10);
			for (int i = 0; i < 6000 && client == null; i++) {
				try {
					client = server.accept();
				} catch (SocketTimeoutException e) {
					ShadowLooper.idleMainLooper();
				}
			}
			assertNotNull("the command did not reach the server", client);
			try (Socket c = client) {
				assertEquals("the command did not open with a TLS handshake", 0x16, c.getInputStream().read());
			}
			for (int i = 0; i < 6000 && call.isAlive(); i++) {
				ShadowLooper.idleMainLooper();
				call.join(10);
			}
		}
	}

	/** With size as the list's key, the ascending button reads ascending size and the descending one descending size. */
	@Test
	public void theOrderButtonsNameTheirOwnDirectionForSize() {
		editor = UnEditor.open(null, null);
		MfListModeDialog.Companion.newInstance(new MfListModeDialog.SortParams(VfVideoFileManager.MediaFilesOrder.SIZE, VfVideoFileManager.MediaFilesOrderDir.ASCENDING))
				.show(editor.get().getSupportFragmentManager(), MfListModeDialog.DIALOG_ID);
		UnEditor.idle();
		Dialog d = ((DialogFragment) editor.get().getSupportFragmentManager().findFragmentByTag(MfListModeDialog.DIALOG_ID)).getDialog();
		assertEquals(editor.get().getString(R.string.MMJNT_LSTR_MEDIAFILES_CLIPLIST_ASC_SIZE), ((RadioButton) d.findViewById(R.id.radioOrderAsc)).getText().toString());
		assertEquals(editor.get().getString(R.string.MMJNT_LSTR_MEDIAFILES_CLIPLIST_DESC_SIZE), ((RadioButton) d.findViewById(R.id.radioOrderDesc)).getText().toString());
	}
}
