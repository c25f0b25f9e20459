/*
 * Plugs item-level notifications and a client proxy into the inherited server-to-client index.xml
 * download flow. The three overrides supply the start, skipped and end broadcasts on the
 * "ProcessOne" channel, each carrying the client id as "entityId". Only the start event also
 * carries an "action" of "download". getContentsProxy hands the inherited flow the one proxy
 * created with this service.
 */
package com.zenvitec.dm.impl.sync.library.item.indexxml;

import com.zenvitec.dm.impl.sync.common.IDmSyncClientContentsCproxy;
import com.zenvitec.dm.impl.sync.library.common.indexxml.DmServerLibraryIndexXMLDownloadIntentService;

import java.io.Serializable;
import java.util.HashMap;

/**
 * したサーバーライブラリアイテムのindex.xmlをダウンロードするための IntentService 。<BR>
 */
public class DmServerLibraryItemIndexXMLDownloadIntentService extends
		DmServerLibraryIndexXMLDownloadIntentService {

	/**
	 * One proxy per service instance, and getContentsProxy returns this same object on every call.
	 */
	DmSyncClientItemIndexXMLProxy _proxy = new DmSyncClientItemIndexXMLProxy();

	/**
	 * Contentsのダウンロードを開始したことを通知する。<br>
	 */
	@Override
	protected void sendServerContentDownloadStartMessage(String clientId) {
		HashMap<String, Serializable> notificationInfo = new HashMap<String, Serializable>();
		notificationInfo.put("entityId", clientId);
		// Only the start message tags the action. DmUpdateLibraryItemIndexXMLUploadIntentService
		// sends the same "onelibraryItemSyncStart" event with "upload", so this value is what
		// separates the two.
		notificationInfo.put("action", "download");

        sendBroadcast("ProcessOne", "onelibraryItemSyncStart", null, notificationInfo);
	}

	/**
	 * Contentsのダウンロードをスキップしたことを通知する。<br>
	 */
	@Override
	protected void sendServerContentDownloadSkippedMessage(String clientId) {
		HashMap<String, Serializable> notificationInfo = new HashMap<String, Serializable>();
		notificationInfo.put("entityId", clientId);

        sendBroadcast("ProcessOne", "onelibraryItemSyncSkipped", null, notificationInfo);
	}

	/**
	 * Contentsのダウンロードが完了したことを通知する。<br>
	 */
	@Override
	protected void sendServerContentDownloadEndMessage(String clientId) {
		HashMap<String, Serializable> notificationInfo = new HashMap<String, Serializable>();
		notificationInfo.put("entityId", clientId);

        // Skipped and end carry no action, matching the item upload service's skipped and end
        // payloads.
        sendBroadcast("ProcessOne", "onelibraryItemSyncEnd", null, notificationInfo);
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
