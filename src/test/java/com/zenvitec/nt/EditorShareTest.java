package com.zenvitec.nt;

import static com.zenvitec.nt.EditorTestSupport.*;
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.ComponentName;
import android.content.Intent;
import android.content.IntentFilter;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.net.Uri;
import android.os.Environment;

import com.zenvitec.ex.SendDialog;
import com.zenvitec.noteanytime.R;
import com.zenvitec.pdf.PDFDocument;
import com.zenvitec.pdf.PDFUtil;
import com.zenvitec.pdf.shadow.ShadowPdfDocument;
import com.zenvitec.pdf.shadow.ShadowPdfRenderer;
import com.zenvitec.pdf.shadow.ShadowPdfRendererPage;
import com.zenvitec.ui.ImportActivityTest;

import org.junit.After;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowEnvironment;

import java.io.File;
import java.io.InputStream;
import java.io.RandomAccessFile;
import java.nio.file.Files;
import java.nio.file.StandardCopyOption;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * The editor's send-to-application command (SendDialog, NtShare) shares the note as PDF, as the
 * current page's JPEG and as .atdoc through ACTION_SEND with a FileProvider uri.
 */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = {ShadowPdfDocument.class, ShadowPdfRenderer.class, ShadowPdfRendererPage.class})
public class EditorShareTest {
	@Rule public TemporaryFolder tmp = new TemporaryFolder();

	@Before
	public void setUp() {
		// a device with its external storage mounted, and a mail app that takes any file
		ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
		ComponentName mail = new ComponentName("com.example.mail", "com.example.mail.Compose");
		shadowOf(RuntimeEnvironment.getApplication().getPackageManager()).addActivityIfNotPresent(mail);
		IntentFilter filter = new IntentFilter(Intent.ACTION_SEND);
		try {
			filter.addDataType("*/*");
		} catch (IntentFilter.MalformedMimeTypeException e) {
			throw new AssertionError(e);
		}
		shadowOf(RuntimeEnvironment.getApplication().getPackageManager()).addIntentFilterForActivity(mail, filter);
	}

	@After
	public void tearDown() {
		closeAll();
	}

	/** Opens the send dialog as the menu does, picks the type and page, taps send and returns the shared file. */
	private File share(int typeButton, int pageButton, String mimeType) throws Exception {
		perform(NtCommand.CMD_SEND_TARGET_SERVICE_APPLICATION, null);
		androidx.fragment.app.FragmentManager fm = window().getEditorDelegate().getActivity().getSupportFragmentManager();
		waitFor(() -> fm.findFragmentByTag("SendDialog") != null);
		SendDialog dlg = (SendDialog) fm.findFragmentByTag("SendDialog");
		assertNotNull("no send dialog", dlg);
		tap(dlg.getDialog().findViewById(typeButton));
		if (pageButton != 0) tap(dlg.getDialog().findViewById(pageButton));
		waitForTaskThread();
		tap(dlg.getDialog().findViewById(R.id.execBtn));

		android.app.Activity activity = window().getEditorDelegate().getActivity();
		Intent[] sent = new Intent[1];
		waitFor(() -> (sent[0] = shadowOf(activity).getNextStartedActivity()) != null);
		assertNotNull("nothing was shared", sent[0]);
		assertEquals(Intent.ACTION_SEND, sent[0].getAction());
		assertEquals(mimeType, sent[0].getType());
		assertEquals(window().getDocument().getDocumentTitle(), sent[0].getStringExtra(Intent.EXTRA_SUBJECT));
		Uri uri = sent[0].getParcelableExtra(Intent.EXTRA_STREAM);
		assertEquals("content", uri.getScheme());
		assertEquals("com.zenvitec.noteanytime.fileprovider", uri.getAuthority());
		// NtShare's temp folder in the app's private external files (file_paths.xml: external_files)
		assertTrue(uri.getPath(), uri.getPath().startsWith("/external_files/.sharedData/"));
		File copy = tmp.newFile();
		try (InputStream in = RuntimeEnvironment.getApplication().getContentResolver().openInputStream(uri)) {
			Files.copy(in, copy.toPath(), StandardCopyOption.REPLACE_EXISTING);
		}
		return copy;
	}

	/** One test: FileProvider keeps its roots for the process, and each Robolectric test has external storage of its own. */
	@Test
	public void noteIsSharedAsPdfPageImageAndAtdoc() throws Exception {
		open(editorIntent("newNote", null, null));
		perform(NtCommand.CMD_NEW_PAGE, null);

		File pdf = share(R.id.typePdfBtn, R.id.pageAllBtn, "application/pdf");
		PDFDocument doc = PDFUtil.loadPdf(new RandomAccessFile(pdf, "r"), null);
		try {
			assertEquals(2, doc.getPageCount());
			assertEquals(sheet().getPage(1).getPrintWidth(), doc.getPage(1).getWidth(), 1f);
		} finally {
			doc.close();
		}

		File jpeg = share(R.id.typeJpegBtn, R.id.pageCurrentBtn, "image/jpeg");
		byte[] head = Arrays.copyOf(Files.readAllBytes(jpeg.toPath()), 2);
		assertArrayEquals(new byte[] {(byte) 0xFF, (byte) 0xD8}, head);
		Bitmap image = BitmapFactory.decodeFile(jpeg.getPath());
		assertNotNull("the page image does not decode", image);
		assertTrue("a portrait page", image.getHeight() > image.getWidth());

		File atdoc = share(R.id.typeNoteAnytimeBtn, 0, "application/vnd.zenvitec.atdoc");
		closeAll();
		File named = new File(tmp.getRoot(), "Shared.atdoc");
		Files.move(atdoc.toPath(), named.toPath());
		ImportActivityTest.cabinetShown();
		String copyId = ImportActivityTest.openWithTheApp(named, "application/vnd.zenvitec.atdoc").getStringExtra("docid");
		assertEquals(2, ImportActivityTest.pageCount(copyId));
	}

	/**
	 * A teacher's all-in-one PDF of several students (NtShare, NtPDFExportMultiUserTargetPages): a last
	 * entry without a user id is skipped, and the pages of the others are still written.
	 */
	@Test
	public void allInOnePdfKeepsItsPagesWhenTheLastStudentHasNoId() throws Exception {
		// NtShare keeps its temp folder for the process, and each test has storage of its own
		NtShare._tempFolder = null;
		try {
			open(editorIntent("newNote", null, null));
			Map<String, Object> student = new HashMap<>();
			student.put("userId", "student1");
			student.put("nickname", "Hanako");
			Map<String, Object> noId = new HashMap<>();
			noId.put("nickname", "Taro");
			File[] sent = new File[1];
			waitForTaskThread();
			NtShare.shareAsMultiUserPdf(window().getDocument(), Arrays.asList(student, noId), true, null, new NtShare.ISendAction() {
				@Override public void sendFile(File file, String mimeType, String subject, String text, String[] to) { sent[0] = file; }
				@Override public void sendFiles(List<File> files, String mimeType) { }
			});
			waitFor(() -> sent[0] != null);
			assertNotNull("nothing was shared", sent[0]);
			PDFDocument doc = PDFUtil.loadPdf(new RandomAccessFile(sent[0], "r"), null);
			try {
				assertEquals(1, doc.getPageCount());
			} finally {
				doc.close();
			}
		} finally {
			NtShare._tempFolder = null;
		}
	}

	/**
	 * A send asks for the wait screen (NtShare) while the watcher thread is hiding the last one: the
	 * watcher must not hold the screen's lock while it waits for the UI thread, or the send hangs.
	 */
	@Test
	public void waitScreenCanBeAskedForWhileTheWatcherHidesIt() throws Exception {
		com.zenvitec.cm.CmTaskManager tm = com.zenvitec.cm.CmTaskManager.getInstance();
		tm.invokeWaitScreenNow();
		tm.revokeWaitScreenNow();
		Thread.sleep(400); // the watcher ticks every 100 ms and hides the screen
		// another thread stands in for the UI thread, which would hang here for good
		Thread asker = new Thread(tm::invokeWaitScreenNow);
		asker.start();
		asker.join(2000);
		boolean stuck = asker.isAlive();
		for (int i = 0; i < 20 && asker.isAlive(); i++) {
			idle();
			asker.join(100);
		}
		assertFalse("the watcher holds the wait screen's lock while it waits for the UI thread", stuck);
		tm.revokeWaitScreenNow();
	}
}
