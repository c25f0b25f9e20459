/*
 * Checks the library download sync with a licence from ShadowLicensedUserSettings. An item packed
 * and uploaded over WebDAV, as another device would do it, must then be found through the local
 * metadata and contents managers after startDownloadV2Sync. A second test checks that resetting
 * all sync info drops a pending delete from the list of new items. In the first test order
 * matters: the drives are reset, the user signs in, the item is uploaded, and then the sync runs.
 */
package com.zenvitec.dm;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import com.zenvitec.cm.CmUtils;
import com.zenvitec.cs.ShadowLicensedUserSettings;
import com.zenvitec.cs.StubCloud;
import com.zenvitec.cs.dc.CsCloudService;
import com.zenvitec.cs.dc.params.CsGetUserInfoParam;
import com.zenvitec.cs.dc.response.CsGetUserInfoResponse;
import com.zenvitec.cv.xml.CvZippedXMLConvertUtils;
import com.zenvitec.dm.fw.sync.DmSyncUserInfoBean;
import com.zenvitec.dm.impl.contents.DmLibraryItemContentsManager;
import com.zenvitec.dm.impl.metadata.DmLibraryContentsSyncDataManager;
import com.zenvitec.dm.impl.metadata.DmLibraryItemMetaDataManager;
import com.zenvitec.dm.impl.metadata.entity.DmLibraryItemMetaData;
import com.zenvitec.dm.impl.sync.DmDCSyncManager;
import com.zenvitec.dm.impl.sync.common.DmDigitalCabinetAccessUtils;
import com.zenvitec.dm.impl.sync.library.common.DmLibrarySyncUtils;
import com.zenvitec.dm.impl.sync.library.item.contentsandmeta.DmSyncClientItemContentsAndMetaProxy;

import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.HashMap;
import java.util.Map;

/** The library sync with the test's own app licence (ShadowLicensedUserSettings): it brings down what is on the server. */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = ShadowLicensedUserSettings.class)
public class LicensedLibrarySyncTest {
	@Rule public StubCloud cloud = new StubCloud();

	/** A library item another device put into the user's WebDAV library home comes down with the library sync. */
	@Test
	public void libraryItemOnTheServerIsDownloadedBySync() throws Exception {
		FreshDrives.reset();
		String mail = cloud.register("secret12");
		cloud.signIn(mail, "secret12", true);

		// the other device: packs the item as the library sync packs one (contents "item" and "data.json") and puts it up
		CsGetUserInfoResponse me = CsCloudService.executeGetUserInfoWithParams(new CsGetUserInfoParam());
		DmSyncUserInfoBean bean = new DmSyncUserInfoBean();
		bean.setUserId(me.userId);
		bean.setPassword("secret12");
		bean.setApplicationAuthKey(me.appAuthKey);
		bean.setServerUrl(me.homeDir);
		bean.setUserHomeUrl(me.homeDir + "noteanytime/libraryitems_sa/");
		// This lock token is the same string later passed to generateLastSyncedRevision, so both
		// name the same uploader.
		bean.setUserLockToken("other-device");
		DmDigitalCabinetAccessUtils dav = new DmDigitalCabinetAccessUtils();
		dav.init(bean);
		// The creation results are not checked here; the collections only need to exist, and the
		// parent is made first.
		dav.prepareRequest().createDirectory(me.homeDir + "noteanytime/");
		dav.prepareRequest().createDirectory(bean.getUserHomeUrl());
		String resourceId = dav.generateResourceIdOnServer();
		// The client id is derived from the resource id and the home URL. It is both the
		// cdEntityId in data.json and the key the local managers are queried with after the sync.
		String clientId = DmLibrarySyncUtils.getClientIdFromResourceId(resourceId, bean.getUserHomeUrl());
		File dir = Files.createTempDirectory("item").toFile();
		byte[] contents = "a sheet of the library".getBytes(StandardCharsets.UTF_8);
		Files.write(new File(dir, "item").toPath(), contents);
		// Times are seconds since the epoch as a double, used alike for cdCreate, cdUpdate and
		// syncUpdate; for example, 1500 ms gives 1.5.
		double now = System.currentTimeMillis() / 1000.0;
		org.json.JSONObject meta = new org.json.JSONObject().put("cdEntityId", clientId).put("cdType", "sheet").put("cdName", "Lined sheet")
				.put("cdCreate", now).put("cdUpdate", now).put("cdBookmarked", 0);
		Files.write(new File(dir, "data.json").toPath(), meta.toString().getBytes(StandardCharsets.UTF_8));
		// The packed file is written to its own temporary directory, outside the directory being
		// compressed, so the archive is not part of its own input.
		File packed = new File(Files.createTempDirectory("pack").toFile(), "item");
		assertEquals(com.zenvitec.cv.CvResult.Export.Success, CvZippedXMLConvertUtils.compressDocumentInDirectory(dir, packed, null));
		DmDigitalCabinetAccessUtils.ContentsBean up = new DmDigitalCabinetAccessUtils.ContentsBean();
		up.contentsFile = packed;
		Map<String, String> props = new HashMap<>();
		props.put("serverId", dav.getServerIdForResourceId(resourceId));
		props.put("lastSyncedRevision", dav.generateLastSyncedRevision(me.userId, "other-device"));
		props.put("syncUpdate", String.valueOf(now));
		up.deadProps = props;
		String temp = dav.uploadToServer(up);
		assertNotNull("upload failed", temp);
		// As in the WebDAV test, the upload goes to a temporary id and is then moved to the
		// resource id that the client id was derived from.
		assertTrue("move failed", dav.moveServerResource(temp, resourceId));

		// The sync must run to the end before the local managers are read, because they are only
		// filled by the download.
		assertTrue("library sync did not run", SyncPump.startAndRun(() -> DmDCSyncManager.getInstance().startDownloadV2Sync(CmUtils.getApplicationContext()), 60000));
		// The metadata is looked up by the client id from data.json, and its name must be the
		// cdName that was packed.
		DmLibraryItemMetaData got = (DmLibraryItemMetaData) DmLibraryItemMetaDataManager.getInstance().getMetaData(clientId);
		assertNotNull("the item did not come down", got);
		assertEquals("Lined sheet", got.getName());
		// The contents file is looked up by the entry name item used when packing, and its text
		// must match the original bytes.
		String path = DmLibraryItemContentsManager.getInstance().getContentsFilePath(clientId, "item");
		assertNotNull("no contents", path);
		assertEquals(new String(contents, StandardCharsets.UTF_8), new String(Files.readAllBytes(new File(path).toPath()), StandardCharsets.UTF_8));
	}

	/** Signing in again resets the library sync state: an item whose delete was not sent yet is not sent up again as new. */
	@Test
	public void itemDeletedBeforeTheResetIsNotSyncedAgain() throws Exception {
		// No sign-in or drive reset comes before these calls; they act on the local library sync
		// data only.
		DmSyncClientItemContentsAndMetaProxy proxy = new DmSyncClientItemContentsAndMetaProxy();
		// A delete is recorded for the item first, with null as the second argument, and true
		// means it was stored.
		assertTrue(proxy.putDeleteSyncInfo("deleted-item", null));
		// The reset must succeed. Afterwards the deleted item must not be in getNewSyncList, the
		// list that would send it up again as new.
		assertTrue(DmLibraryContentsSyncDataManager.getInstance().disconnectAndResetAllSyncInfo());
		assertFalse("the deleted item is back in the new list", proxy.getNewSyncList().contains("deleted-item"));
	}
}
