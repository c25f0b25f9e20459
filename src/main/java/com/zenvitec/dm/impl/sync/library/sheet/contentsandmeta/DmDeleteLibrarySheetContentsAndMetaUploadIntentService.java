/*
 * Adapts the inherited delete-upload flow for sheet library contents and metadata. On a conflict,
 * onConflict calls downloadUpdate with the client and resource ids, marks the client entry's
 * delete sync as ended through the proxy, and broadcasts an end event with action "delete". The
 * start, skipped and end overrides broadcast sheet sync events with action "deleteUpload".
 * getContentsProxy returns the one proxy created with this service.
 */
package com.zenvitec.dm.impl.sync.library.sheet.contentsandmeta;

import com.zenvitec.dm.fw.sync.DmIntentService;
import com.zenvitec.dm.impl.sync.common.IDmSyncClientContentsCproxy;
import com.zenvitec.dm.impl.sync.library.common.contentsandmeta.DmDeleteLibraryContentsAndMetaUploadIntentService;

import java.io.Serializable;
import java.util.HashMap;

/**
 * したサーバーシートライブラリのコンテンツとメタの削除をアップロードするIntentServiceです。<br>
 * <br>
 */
public class DmDeleteLibrarySheetContentsAndMetaUploadIntentService extends DmDeleteLibraryContentsAndMetaUploadIntentService {

	/**
	 * This same instance is returned by getContentsProxy, so onConflict's status update goes
	 * through it.
	 */
	DmSyncClientSheetContentsAndMetaProxy _proxy = new DmSyncClientSheetContentsAndMetaProxy();

	/**
	 * Both timestamps are ignored, so every conflict is handled the same way whichever side
	 * changed last. The steps run in order: download, then status update, then broadcast, so the
	 * end event follows the status change.
	 */
	@Override
	protected DmIntentService.StatusCode onConflict(final String clientId, final double clientLastupdate, final String resourceId, final double serverLastupdate) {
		
		// サーバ側のインデックスをディレクトリ上に適用するのみ
		DmIntentService.StatusCode result = downloadUpdate(clientId, resourceId);
		
		// 同期完了したとする
		getContentsProxy().setEndToDeleteSyncStatus(clientId);
		
		// 削除による同期終了を通知する
		sendEndSyncEntityRemoved(clientId);
		
		// The result of downloadUpdate is returned, and the status update and broadcast above run
		// whatever that result was.
		return result;
		
	}
	
	/**
	 * 削除アップロードのContents開始を通知する。<br>
	 */
	@Override
	protected void sendDeleteContentUploadStartMessage(String clientId) {
		HashMap<String, Serializable> notificationInfo = new HashMap<String, Serializable>();
		notificationInfo.put("entityId", clientId);
		notificationInfo.put("action", "deleteUpload");

        sendBroadcast("ProcessOne", "onelibrarySheetSyncStart", null, notificationInfo);
	}

	/**
	 * 削除アップロードのContentsをスキップしたことを通知する。<br>
	 */
	@Override
	protected void sendDeleteContentUploadSkippedMessage(String clientId) {
	
		HashMap<String, Serializable> notificationInfo = new HashMap<String, Serializable>();
		notificationInfo.put("entityId", clientId);
		// Every delete-upload message carries "deleteUpload", while the conflict path's end event
		// carries "delete", which lets listeners tell the two endings apart.
		notificationInfo.put("action", "deleteUpload");

        sendBroadcast("ProcessOne", "onelibrarySheetSyncSkipped", null, notificationInfo);
		
	}

	/**
	 * 削除アップロードのContentsが完了したことを通知する。<br>
	 */
	@Override
	protected void sendDeleteContentUploadEndMessage(String clientId) {
		HashMap<String, Serializable> notificationInfo = new HashMap<String, Serializable>();
		notificationInfo.put("entityId", clientId);
		notificationInfo.put("action", "deleteUpload");

        sendBroadcast("ProcessOne", "onelibrarySheetSyncEnd", null, notificationInfo);
	}
	
	/**
	 * 削除による同期終了のメッセージを通知する
	 * 
	 * @param clientId
	 */
	public void sendEndSyncEntityRemoved(String clientId) {

        // This method is public and reuses the "onelibrarySheetSyncEnd" event name, so only the
        // action value distinguishes a removal from a normal delete-upload end.
        HashMap<String, Serializable> notificationInfo = new HashMap<String, Serializable>();
        notificationInfo.put( "entityId",  clientId);
        notificationInfo.put( "action", "delete" );

        sendBroadcast(
                "ProcessOne",
                "onelibrarySheetSyncEnd",
                null,
                notificationInfo );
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
