/*
 * Adapts the generic index XML upload service to the sheet library. It supplies the sheet proxy
 * and broadcasts per-entity start, skipped and end messages on "ProcessOne". Only the start
 * message also carries action "upload"; the other two carry just the entityId.
 */
package com.zenvitec.dm.impl.sync.library.sheet.indexxml;

import com.zenvitec.dm.impl.sync.common.IDmSyncClientContentsCproxy;
import com.zenvitec.dm.impl.sync.library.common.indexxml.DmUpdateLibraryIndexXMLUploadIntentService;

import java.io.Serializable;
import java.util.HashMap;

/**
 * シートライブラリのインデックスXMLのアップロードを行うＩｎｔｅｎｔＳｅｒｖｉｃｅ
 */
public class DmUpdateLibrarySheetIndexXMLUploadIntentService extends
		DmUpdateLibraryIndexXMLUploadIntentService {
	// プロキシオブジェクト生成
	DmSyncClientSheetIndexXMLProxy _proxy = new DmSyncClientSheetIndexXMLProxy();

    @Override
    protected void sendOneContentsUploadStartMessage(String entityId) {
        HashMap<String, Serializable> data = new HashMap<String, Serializable>();
        data.put("entityId", entityId);
        data.put("action", "upload");
        // Each broadcast builds a fresh data map, so no state is shared between messages.
        sendBroadcast("ProcessOne", "onelibraryItemSyncStart", null, data);
    }

    @Override
    protected void sendOneContentsUploadSkippedMessage(String entityId) {
        HashMap<String, Serializable> data = new HashMap<String, Serializable>();
        data.put("entityId", entityId);
        sendBroadcast("ProcessOne", "onelibraryItemSyncSkipped", null, data);
    }

    @Override
    protected void sendOneContentsUploadEndMessage(String entityId) {
        HashMap<String, Serializable> data = new HashMap<String, Serializable>();
        data.put("entityId", entityId);
        sendBroadcast("ProcessOne", "onelibraryItemSyncEnd", null, data);
    }

    /**
     * プロキシを返す
     * @return
     */
    @Override
    protected IDmSyncClientContentsCproxy getContentsProxy() {
        // Each service object returns the same proxy, created when its field is initialised.
        return _proxy;
    }
}
