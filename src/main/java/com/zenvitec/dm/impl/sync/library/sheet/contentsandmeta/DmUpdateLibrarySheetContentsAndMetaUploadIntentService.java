/*
 * Supplies the sheet-specific parts of the generic update-upload service. getContentsProxy hands
 * back the sheet proxy, and three hooks broadcast per-entity progress on the "ProcessOne" channel.
 * The start message carries the entity id and an "action" of "upload". The skipped and end
 * messages carry only the entity id.
 */
package com.zenvitec.dm.impl.sync.library.sheet.contentsandmeta;

import com.zenvitec.dm.impl.sync.common.IDmSyncClientContentsCproxy;
import com.zenvitec.dm.impl.sync.library.common.contentsandmeta.DmUpdateLibraryContentsAndMetaUploadIntentService;

import java.io.Serializable;
import java.util.HashMap;

/**
 * クライアントで編集されたシートのコンテンツと情報   をアップロード (PUT 処理を実行) 
 */
public class DmUpdateLibrarySheetContentsAndMetaUploadIntentService extends DmUpdateLibraryContentsAndMetaUploadIntentService {

	/**
	 * Created once per service instance, and getContentsProxy returns this same object on every
	 * call.
	 */
	DmSyncClientSheetContentsAndMetaProxy _proxy = new DmSyncClientSheetContentsAndMetaProxy();

    @Override
    protected void sendOneContentsUploadStartMessage(String client_id) {

        HashMap<String,Serializable> userData = new HashMap<String,Serializable>();
        userData.put("entityId", client_id);
        userData.put("action", "upload");
        // The sheet index-xml services use the same event name, so "action" is what marks this
        // start as an upload.
        sendBroadcast("ProcessOne", "onelibrarySheetSyncStart", null, userData);
    }

    @Override
    protected void sendOneContentsUploadSkippedMessage(String client_id) {

        HashMap<String,Serializable> userData = new HashMap<String,Serializable>();
        userData.put("entityId", client_id);
        sendBroadcast("ProcessOne", "onelibrarySheetSyncSkipped", null, userData);
    }

    @Override
    protected void sendOneContentsUploadEndMessage(String client_id) {

        HashMap<String,Serializable> userData = new HashMap<String,Serializable>();
        userData.put("entityId", client_id);
        sendBroadcast("ProcessOne", "onelibrarySheetSyncEnd", null, userData);
    }

	@Override
	protected IDmSyncClientContentsCproxy getContentsProxy() {
		return _proxy;
	}
}
