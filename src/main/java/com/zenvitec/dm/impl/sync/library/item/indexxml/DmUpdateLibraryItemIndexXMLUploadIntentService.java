/*
 * Supplies item-level notifications and a client proxy to the inherited index.xml upload flow. The
 * three overrides broadcast start, skipped and end events on "ProcessOne" with the client id as
 * "entityId", using the same event names as the item download service. Only the start event adds
 * "action" = "upload" to tell the two apart. getContentsProxy returns the one proxy created with
 * this service.
 */
package com.zenvitec.dm.impl.sync.library.item.indexxml;

import com.zenvitec.dm.impl.sync.common.IDmSyncClientContentsCproxy;
import com.zenvitec.dm.impl.sync.library.common.indexxml.DmUpdateLibraryIndexXMLUploadIntentService;

import java.io.Serializable;
import java.util.HashMap;

/**
 * したサーバーライブラリアイテムのindex.xmlをアップロードするIntentServiceです。<br>
 * <br>
 */
public class DmUpdateLibraryItemIndexXMLUploadIntentService extends DmUpdateLibraryIndexXMLUploadIntentService {
	
	/**
	 * Held per service instance and returned by getContentsProxy on every call.
	 */
	DmSyncClientItemIndexXMLProxy _proxy = new DmSyncClientItemIndexXMLProxy();

	/**
	 * Contentsのアップロードを開始したことを通知する。<br>
	 */
	@Override
	protected void sendOneContentsUploadStartMessage(String clientId) {
		HashMap<String, Serializable> notificationInfo = new HashMap<String, Serializable>();
		notificationInfo.put("entityId", clientId);
		notificationInfo.put("action", "upload");

        sendBroadcast("ProcessOne", "onelibraryItemSyncStart", null, notificationInfo);
	}

	/**
	 * Contentsのアップロードをスキップしたことを通知する。<br>
	 */
	@Override
	protected void sendOneContentsUploadSkippedMessage(String clientId) {
		HashMap<String, Serializable> notificationInfo = new HashMap<String, Serializable>();
		notificationInfo.put("entityId", clientId);

        // There is no action key here, so a skipped item upload and a skipped item download
        // produce identical payloads.
        sendBroadcast("ProcessOne", "onelibraryItemSyncSkipped", null, notificationInfo);
	}

	/**
	 * Contentsのアップロードが完了したことを通知する。<br>
	 */
	@Override
	protected void sendOneContentsUploadEndMessage(String clientId) {
		HashMap<String, Serializable> notificationInfo = new HashMap<String, Serializable>();
		notificationInfo.put("entityId", clientId);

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
