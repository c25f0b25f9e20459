/*
 * Runs the full drive sync with a licence supplied through ShadowLicensedUserSettings and checks
 * that notes move both ways. A local note must reach the server's private drive, a note put on the
 * server as if from another device must reach this device, and so must a note put into a drive
 * this user creates. putFromAnotherDevice makes the server-side notes by copying an existing
 * note's zip under a new id and title. Each server change is followed by a fullSync before the
 * device's document manager is read.
 */
package com.zenvitec.dm;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import com.zenvitec.cs.ShadowLicensedUserSettings;
import com.zenvitec.cs.StubCloud;
import com.zenvitec.cs.dc.CsCloudService;
import com.zenvitec.dvm.DvmDriveManager;
import com.zenvitec.dvm.fw.bean.DvmDocumentMetaDataBean;

import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.util.UUID;
import java.util.zip.ZipEntry;
import java.util.zip.ZipInputStream;
import java.util.zip.ZipOutputStream;

/**
 * The drive sync with the test's own app licence (ShadowLicensedUserSettings puts it in the user info the sync re-reads
 * from the stand-in, which grants none): notes sync both ways with the private drive and come down from a shared drive.
 */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = ShadowLicensedUserSettings.class)
public class LicensedDriveSyncTest {
	@Rule public StubCloud cloud = new StubCloud();

	/** As another device of the same user: uploads a copy of a drive note under a new id and title through the drive REST API. */
	static String putFromAnotherDevice(StubCloud cloud, String fromDriveId, String fromDocId, String driveId, String title) throws Exception {
		String base = cloud.root + "sd/rest/drives/" + driveId + "/documents/";
		ByteArrayOutputStream zip = new ByteArrayOutputStream();
		// The new id is a random UUID with the --local suffix. It names both the uploaded document
		// and the documentId inside its meta.json, so the two agree.
		String newId = UUID.randomUUID() + "--local";
		// Every entry of the source note's zip is copied unchanged except meta.json, whose
		// documentId and title are replaced. Closing the output stream at the end of this try also
		// finishes the zip before its bytes are sent.
		try (InputStream in = new URL(cloud.root + "sd/rest/drives/" + fromDriveId + "/documents/" + fromDocId + "/data").openStream(); ZipInputStream z = new ZipInputStream(in); ZipOutputStream out = new ZipOutputStream(zip)) {
			for (ZipEntry e; (e = z.getNextEntry()) != null; ) {
				byte[] data = z.readAllBytes();
				if (e.getName().equals("meta.json")) {
					org.json.JSONObject meta = new org.json.JSONObject(new String(data, StandardCharsets.UTF_8));
					meta.put("documentId", newId).put("title", title);
					data = meta.toString().getBytes(StandardCharsets.UTF_8);
				}
				out.putNextEntry(new ZipEntry(e.getName()));
				out.write(data);
				out.closeEntry();
			}
		}
		// The zip is sent by PUT to the new document's data path, and any status other than 200
		// fails the test.
		HttpURLConnection c = (HttpURLConnection) new URL(base + newId + "/data?check=").openConnection();
		c.setRequestMethod("PUT");
		c.setDoOutput(true);
		c.setRequestProperty("Content-Type", "application/zip");
		try (OutputStream o = c.getOutputStream()) { new ByteArrayInputStream(zip.toByteArray()).transferTo(o); }
		assertEquals(200, c.getResponseCode());
		return newId;
	}

	@Test
	public void noteMadeOnEitherSideAppearsOnTheOther() throws Exception {
		FreshDrives.reset();
		String mail = cloud.register("secret12");
		String userId = cloud.signIn(mail, "secret12", true).userId;
		String docId = DriveSyncTest.newNote("Made on this device");
		// The first sync sends the local note up, so the drive.json listing must name both its id
		// and its title.
		DriveSyncTest.fullSync();
		String drive = DriveSyncTest.serverDrive(cloud, userId);
		assertTrue(drive, drive.contains(docId) && drive.contains("Made on this device"));

		// The source and the target are both the private drive here, so the copy appears as a
		// second note of the same user.
		String otherId = putFromAnotherDevice(cloud, "p-" + userId, docId, "p-" + userId, "Made on another device");
		DriveSyncTest.fullSync();
		// The private drive's note is found through the manager given null, while the shared
		// drive's note below is found through the manager for its drive id.
		DvmDocumentMetaDataBean got = DvmDriveManager.getInstance().getDvmDocumentManager(null).getDocumentInfo(otherId);
		assertNotNull("the server's note is not in this device's cabinet", got);
		assertEquals("Made on another device", got.getTitle());

		// the shared drive: a drive made by this user, where another member's device puts a note
		com.zenvitec.cs.dc.params.CsCreateDriveParam create = new com.zenvitec.cs.dc.params.CsCreateDriveParam();
		create.driveName = "Team";
		// executeWithAutoLoginFor is given the service method by name along with its param, and
		// its result is cast to read the new drive's id.
		String driveId = ((com.zenvitec.cs.dc.response.CsCreateDriveResponse) CsCloudService.executeWithAutoLoginFor("executeCreateDriveWithParam", create)).driveId;
		// The shared note is copied from the private-drive note but put into the new drive, so the
		// sync must also bring down drives other than the private one.
		String sharedId = putFromAnotherDevice(cloud, "p-" + userId, docId, driveId, "Put in the team drive");
		DriveSyncTest.fullSync();
		got = DvmDriveManager.getInstance().getDvmDocumentManager(driveId).getDocumentInfo(sharedId);
		assertNotNull("the shared drive's note is not on this device", got);
		assertEquals("Put in the team drive", got.getTitle());
	}
}
