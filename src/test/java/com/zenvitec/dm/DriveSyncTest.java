package com.zenvitec.dm;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import android.app.Application;
import android.content.Intent;

import com.zenvitec.cm.CmUtils;
import com.zenvitec.cs.dc.user.CsDCUserInfoSettings;
import com.zenvitec.li.LoginActivity;
import com.zenvitec.cs.StubCloud;
import com.zenvitec.df.model.IModelManager;
import com.zenvitec.df.model.ModelManagerSaveContext;
import com.zenvitec.dm.impl.sync.DmDCSyncManager;
import com.zenvitec.dm.impl.sync.documents.DmSyncClientDocumentsProxy;
import com.zenvitec.dvm.DvmUtil;
import com.zenvitec.nt.NtDocument;
import com.zenvitec.nt.NtDocumentTemplate;
import com.zenvitec.nt.doceditor.NtDocumentEditorForMetaData;

import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.Shadows;
import org.robolectric.shadows.ShadowApplication;

import java.io.File;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.util.HashMap;
import java.util.zip.ZipEntry;
import java.util.zip.ZipInputStream;

/** A note made in the private drive, the full sync of the drives and the library sync (DmDCSyncManager) against the stand-in. */
@RunWith(RobolectricTestRunner.class)
public class DriveSyncTest {
	@Rule public StubCloud cloud = new StubCloud();

	/** A new note, made and imported as the import screen makes one; returns its document id. */
	public static String newNote(String title) throws Exception {
		File state = File.createTempFile("_work", ".state", CmUtils.getTemporaryDataDirectory());
		IModelManager mm = NtDocumentTemplate.newDocument(CmUtils.getTemporaryDataDirectory(), state.getName());
		NtDocumentEditorForMetaData editor = new NtDocumentEditorForMetaData(mm);
		DvmUtil.doInitMetaData(editor);
		editor.setMetaData("title", title);
		mm.ensureSavedToStateData(new ModelManagerSaveContext());
		return NtDocument.importDocumentBinary(state, new java.util.ArrayList<>(), new HashMap<>()); // into the top folder
	}

	/** What the server's private drive of this user holds (its drive.json), read as another device would. */
	static String serverDrive(StubCloud cloud, String userId) throws Exception {
		HttpURLConnection c = (HttpURLConnection) new URL(cloud.root + "sd/rest/drives/p-" + userId + "/data?lastsyncrev=0").openConnection();
		try (InputStream in = c.getInputStream(); ZipInputStream z = new ZipInputStream(in)) {
			for (ZipEntry e; (e = z.getNextEntry()) != null; ) if (e.getName().equals("drive.json")) return new String(z.readAllBytes(), StandardCharsets.UTF_8);
		}
		return "";
	}

	/** The sync button's full sync: the user info is read again from the server first, so the licence is the server's. */
	public static void fullSync() throws Exception {
		assertTrue("sync did not run", SyncPump.startAndRun(() -> DmDCSyncManager.getInstance().startFullSync(CmUtils.getApplicationContext()), 60000));
	}

	/**
	 * The stand-in grants no app licence, and the sync re-reads the licence from the server: the sync is stopped and
	 * the login screen opens, so the note stays on this device only. The library sync is refused the same way.
	 */
	@Test
	public void syncIsRefusedWithoutTheServersLicence() throws Exception {
		FreshDrives.reset();
		String mail = cloud.register("secret12");
		String userId = cloud.signIn(mail, "secret12", true).userId;
		String docId = newNote("Sync probe note");
		assertNotNull("note not made", docId);
		ShadowApplication app = Shadows.shadowOf((Application) RuntimeEnvironment.getApplication());
		app.clearNextStartedActivities();
		fullSync();
		assertFalse(CsDCUserInfoSettings.getInstanceFromSystemSettings().getUserInfo().isAppLicenseValid());
		Intent next = app.getNextStartedActivity();
		assertNotNull("the login screen did not open", next);
		assertEquals(LoginActivity.class.getName(), next.getComponent().getClassName());
		String drive = serverDrive(cloud, userId);
		assertFalse(drive, drive.contains(docId));

		// The library items' sync over WebDAV (the library download) is gated the same way
		assertTrue("library sync did not run", SyncPump.startAndRun(() -> DmDCSyncManager.getInstance().startDownloadV2Sync(CmUtils.getApplicationContext()), 60000));
		next = app.getNextStartedActivity();
		assertNotNull("the login screen did not open", next);
		assertEquals(LoginActivity.class.getName(), next.getComponent().getClassName());
	}

	/** A note's sync record tells its sync status: a record first made from the server's properties is "nop". */
	@Test
	public void entitySyncStatusIsTheSyncRecords() throws Exception {
		FreshDrives.reset();
		DmSyncClientDocumentsProxy proxy = new DmSyncClientDocumentsProxy();
		HashMap<String, String> props = new HashMap<>();
		props.put("lastSyncedRevision", "1");
		assertTrue(proxy.putSyncInfoMetaData("status-probe", props));
		assertEquals("nop", proxy.getEntitySyncStatus("status-probe"));
	}
}
