/*
 * Supplies sheet-level notifications and a client proxy to the inherited new-content upload flow.
 * Its start, skipped and end overrides broadcast on "ProcessOne" using the sheet event names, each
 * with the client id as "entityId" and "action" set to "upload". This differs from the item
 * services, where only the start event names an action. getContentsProxy returns the one proxy
 * created with this service.
 */
package com.zenvitec.dm.impl.sync.library.sheet.contentsandmeta;

import com.zenvitec.dm.impl.sync.common.IDmSyncClientContentsCproxy;
import com.zenvitec.dm.impl.sync.library.common.contentsandmeta.DmNewLibraryContentsAndMetaUploadIntentService;

import java.io.Serializable;
import java.util.HashMap;

/**
 * したサーバーシートライブラリの新規コンテンツとメタをアップロードするIntentServiceです。<br>
 * <br>
 */
public class DmNewLibrarySheetContentsAndMetaUploadIntentService extends DmNewLibraryContentsAndMetaUploadIntentService {

	/**
	 * Per-instance proxy; getContentsProxy returns this same object every time.
	 */
	DmSyncClientSheetContentsAndMetaProxy _proxy = new DmSyncClientSheetContentsAndMetaProxy();

	/**
	 * 新規アップロードのContents開始を通知する。<br>
	 */
	@Override
	protected void sendOneContentUploadStartMessage(String clientId) {
		HashMap<String, Serializable> notificationInfo = new HashMap<String, Serializable>();
		notificationInfo.put("entityId", clientId);
		// All three messages carry the same action, so the event name alone separates start, skip
		// and end.
		notificationInfo.put("action", "upload");

        sendBroadcast("ProcessOne", "onelibrarySheetSyncStart", null, notificationInfo);
	}

	/**
	 * 新規アップロードのContentsをスキップしたことを通知する。<br>
	 */
	@Override
	protected void sendOneContentUploadSkippedMessage(String clientId) {
		HashMap<String, Serializable> notificationInfo = new HashMap<String, Serializable>();
		notificationInfo.put("entityId", clientId);
		notificationInfo.put("action", "upload");

        sendBroadcast("ProcessOne", "onelibrarySheetSyncSkipped", null, notificationInfo);
	}

	/**
	 * 新規アップロードのContentsが完了したことを通知する。<br>
	 */
	@Override
	protected void sendOneContentUploadEndMessage(String clientId) {
		HashMap<String, Serializable> notificationInfo = new HashMap<String, Serializable>();
		notificationInfo.put("entityId", clientId);
		notificationInfo.put("action", "upload");

        sendBroadcast("ProcessOne", "onelibrarySheetSyncEnd", null, notificationInfo);
	}

	// ======================================================================
	/*
	 * IDmSyncClientContentsCproxyを実装したコントローラーを返す。
	 */
	@Override
	protected IDmSyncClientContentsCproxy getContentsProxy() {
		return _proxy;
	}
}
