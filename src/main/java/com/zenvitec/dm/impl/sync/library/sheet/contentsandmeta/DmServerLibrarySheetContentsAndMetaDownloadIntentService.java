/*
 * Supplies sheet-level notifications and a client proxy to the inherited server-to-client contents
 * and metadata download flow. The start, skipped and end overrides broadcast sheet sync events on
 * "ProcessOne" with the client id as "entityId". Only the start event adds "action" = "download",
 * mirroring the item index.xml download service. getContentsProxy returns the one proxy created
 * with this service.
 */
package com.zenvitec.dm.impl.sync.library.sheet.contentsandmeta;

import com.zenvitec.dm.impl.sync.common.IDmSyncClientContentsCproxy;
import com.zenvitec.dm.impl.sync.library.common.contentsandmeta.DmServerLibraryContentsAndMetaDownloadIntentService;

import java.io.Serializable;
import java.util.HashMap;

/**
 * したサーバーシートライブラリのコンテンツとメタをダウンロードするための IntentService 。<BR>
 */
public class DmServerLibrarySheetContentsAndMetaDownloadIntentService extends
		DmServerLibraryContentsAndMetaDownloadIntentService {

	/**
	 * Held per instance; every getContentsProxy call returns it.
	 */
	DmSyncClientSheetContentsAndMetaProxy _proxy = new DmSyncClientSheetContentsAndMetaProxy();

	/**
	 * Contentsのダウンロードを開始したことを通知する。<br>
	 */
	@Override
	protected void sendServerContentDownloadStartMessage(String clientId) {

		HashMap<String, Serializable> notificationInfo = new HashMap<String, Serializable>();
		notificationInfo.put("entityId", clientId);
		// The action marks this start as a download, since the sheet upload services send the same
		// start event name.
		notificationInfo.put("action", "download");

        sendBroadcast("ProcessOne", "onelibrarySheetSyncStart", null, notificationInfo);
	}

	/**
	 * Contentsのダウンロードをスキップしたことを通知する。<br>
	 */
	@Override
	protected void sendServerContentDownloadSkippedMessage(String clientId) {

		HashMap<String, Serializable> notificationInfo = new HashMap<String, Serializable>();
		notificationInfo.put("entityId", clientId);

        // Skipped and end carry no action, whereas every sheet upload message in these services
        // does, so a missing action marks a download.
        sendBroadcast("ProcessOne", "onelibrarySheetSyncSkipped", null, notificationInfo);
	}

	/**
	 * Contentsのダウンロードが完了したことを通知する。<br>
	 */
	@Override
	protected void sendServerContentDownloadEndMessage(String clientId) {

		HashMap<String, Serializable> notificationInfo = new HashMap<String, Serializable>();
		notificationInfo.put("entityId", clientId);

        sendBroadcast("ProcessOne", "onelibrarySheetSyncEnd", null, notificationInfo);
	}

	// --------------------------------------------------------------------------
	/*
	 * IDmSyncClientContentsCproxyを実装したコントローラーを返す。
	 */
	@Override
	protected IDmSyncClientContentsCproxy getContentsProxy() {
		return _proxy;
	}
}
