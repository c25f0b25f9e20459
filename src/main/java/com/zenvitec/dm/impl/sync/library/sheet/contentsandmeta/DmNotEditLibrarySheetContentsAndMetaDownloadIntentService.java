/*
 * Supplies notifications and a client proxy to the inherited flow for sheet contents that exist on
 * the client but have no server resource. It overrides two families of messages. The NotEdit
 * start, skipped, end and removed messages broadcast sheet events with action "delete", and the
 * OneContent start, skipped and end messages broadcast the same sheet events with action "upload".
 * All are sent on "ProcessOne" with the client id as "entityId". getContentsProxy returns the one
 * proxy created with this service.
 */
package com.zenvitec.dm.impl.sync.library.sheet.contentsandmeta;

import com.zenvitec.dm.impl.sync.common.IDmSyncClientContentsCproxy;
import com.zenvitec.dm.impl.sync.library.common.contentsandmeta.DmNotEditLibraryContentsAndMetaUploadIntentService;

import java.io.Serializable;
import java.util.HashMap;

/**
 * したサーバーシートライブラリにないが、クライアント側に存在するコンテンツとメタを扱うIntentServiceです。<br>
 * <br>
 */
public class DmNotEditLibrarySheetContentsAndMetaDownloadIntentService extends DmNotEditLibraryContentsAndMetaUploadIntentService {

	/**
	 * Per-instance proxy, returned unchanged by getContentsProxy.
	 */
	DmSyncClientSheetContentsAndMetaProxy _proxy = new DmSyncClientSheetContentsAndMetaProxy();

	/**
	 * 削除アップロードのContents開始を通知する。<br>
	 */
	@Override
	protected void sendNotEditContentUploadStartMessage(String clientId) {
		HashMap<String, Serializable> notificationInfo = new HashMap<String, Serializable>();
		notificationInfo.put("entityId", clientId);
		// The NotEdit messages use "delete", the same value as the delete-upload service's removal
		// end event, not its "deleteUpload".
		notificationInfo.put("action", "delete");

        sendBroadcast("ProcessOne", "onelibrarySheetSyncStart", null, notificationInfo);
	}

	/**
	 * 削除アップロードのContentsをスキップしたことを通知する。<br>
	 */
	@Override
	protected void sendNotEditContentUploadSkippedMessage(String clientId) {
		HashMap<String, Serializable> notificationInfo = new HashMap<String, Serializable>();
		notificationInfo.put("entityId", clientId);
		notificationInfo.put("action", "delete");

        sendBroadcast("ProcessOne", "onelibrarySheetSyncSkipped", null, notificationInfo);
	}

	/**
	 * 削除アップロードのContentsが完了したことを通知する。<br>
	 */
	@Override
	protected void sendNotEditContentUploadEndMessage(String clientId) {
		HashMap<String, Serializable> notificationInfo = new HashMap<String, Serializable>();
		notificationInfo.put("entityId", clientId);
		notificationInfo.put("action", "delete");

        sendBroadcast("ProcessOne", "onelibrarySheetSyncEnd", null, notificationInfo);
	}

	/**
	 * 削除アップロードのContentsが削除されたことを通知する。<br>
	 */
	@Override
	protected void sendNotEditContentUploadRemovedMessage(String clientId) {
		// Removed sends the same event name and payload as the NotEdit end message, so the
		// broadcast alone does not tell the two apart.
		HashMap<String, Serializable> notificationInfo = new HashMap<String, Serializable>();
		notificationInfo.put("entityId", clientId);
		notificationInfo.put("action", "delete");

        sendBroadcast("ProcessOne", "onelibrarySheetSyncEnd", null, notificationInfo);

	}

	/**
	 * 新規アップロードのContents開始を通知する。<br>
	 */
	@Override
	protected void sendOneContentUploadStartMessage(String clientId) {
		HashMap<String, Serializable> notificationInfo = new HashMap<String, Serializable>();
		notificationInfo.put("entityId", clientId);
		// The OneContent messages use "upload", so their payloads match those of the new-upload
		// service.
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

        // The end message reuses "onelibrarySheetSyncEnd", the same event that closes every other
        // sheet path.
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
