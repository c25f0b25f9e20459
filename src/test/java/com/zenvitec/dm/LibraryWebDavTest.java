/*
 * Sends one file with its properties to the signed-in user's WebDAV library home and reads both
 * back, without going through the licence-gated sync. The user info supplies the id, auth key and
 * home directory that fill the DmSyncUserInfoBean, and init must receive the bean before any
 * request is made. The item goes up under a temporary id, is moved to its generated id, and is
 * then downloaded and listed.
 */
package com.zenvitec.dm;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import com.zenvitec.cs.StubCloud;
import com.zenvitec.cs.dc.CsCloudService;
import com.zenvitec.cs.dc.params.CsGetUserInfoParam;
import com.zenvitec.cs.dc.response.CsGetUserInfoResponse;
import com.zenvitec.dm.fw.sync.DmSyncUserInfoBean;
import com.zenvitec.dm.impl.sync.common.DmDigitalCabinetAccessUtils;

import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.HashMap;
import java.util.Map;

/**
 * The part the licence does not gate: a library item goes up to the user's WebDAV home and comes back with
 * its properties, through DmDigitalCabinetAccessUtils as the library item sync services use it.
 */
@RunWith(RobolectricTestRunner.class)
public class LibraryWebDavTest {
	@Rule public StubCloud cloud = new StubCloud();

	@Test
	public void libraryItemRoundTripsOverWebDav() throws Exception {
		String mail = cloud.register("secret12");
		cloud.signIn(mail, "secret12", false);
		CsGetUserInfoResponse me = CsCloudService.executeGetUserInfoWithParams(new CsGetUserInfoParam());
		DmSyncUserInfoBean bean = new DmSyncUserInfoBean(); // as DmDCSyncManager fills it from the user info
		bean.setUserId(me.userId);
		bean.setPassword("secret12");
		bean.setApplicationAuthKey(me.appAuthKey);
		bean.setServerUrl(me.homeDir);
		bean.setUserHomeUrl(me.homeDir + "noteanytime/libraryitems_sa/");
		bean.setUserLockToken("lock1");
		DmDigitalCabinetAccessUtils dav = new DmDigitalCabinetAccessUtils();
		dav.init(bean);
		// The collections are made parent first. Status 201 shows that each one was newly created.
		assertEquals(201, dav.prepareRequest().createDirectory(me.homeDir + "noteanytime/").getResponseStatusCode());
		assertEquals(201, dav.prepareRequest().createDirectory(bean.getUserHomeUrl()).getResponseStatusCode());
		assertTrue(dav.checkHomeCollectionExists());

		File item = File.createTempFile("item", ".sheet");
		Files.write(item.toPath(), "a sheet of the library".getBytes(StandardCharsets.UTF_8));
		DmDigitalCabinetAccessUtils.ContentsBean up = new DmDigitalCabinetAccessUtils.ContentsBean();
		up.contentsFile = item;
		Map<String, String> props = new HashMap<>();
		props.put("title", "Lined sheet");
		String id = dav.generateResourceIdOnServer();
		// The generated id starts with the home directory, and cutting that prefix leaves the id
		// under the home. For example, a home of h/ and an id of h/x gives a serverId of x.
		props.put("serverId", id.substring(me.homeDir.length())); // the item's id under the home, which the listing keys on
		up.deadProps = props;
		// The upload lands under a temporary id, which isTemporaryServerId confirms. Only
		// moveServerResource puts it at the final id that the download and the listing use.
		String temp = dav.uploadToServer(up);
		assertNotNull("upload failed", temp);
		assertTrue(dav.isTemporaryServerId(temp));
		assertTrue("move failed", dav.moveServerResource(temp, id));

		DmDigitalCabinetAccessUtils.ContentsBean down = dav.downloadFromServer(id, true);
		assertNotNull("download failed", down);
		assertArrayEquals(Files.readAllBytes(item.toPath()), Files.readAllBytes(down.contentsFile.toPath()));
		assertEquals("Lined sheet", down.deadProps.get("title"));
		// The listing is keyed by resource id and must hold exactly the one item, together with
		// its title dead property.
		Map<String, Map<String, String>> listed = dav.getServerResourceDeadProperties(bean.getUserHomeUrl());
		assertEquals(java.util.Set.of(id), listed.keySet());
		assertEquals("Lined sheet", listed.get(id).get("title"));
	}
}
