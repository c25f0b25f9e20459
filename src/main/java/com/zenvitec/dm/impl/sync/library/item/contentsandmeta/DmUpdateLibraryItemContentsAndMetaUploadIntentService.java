/*
 * Supplies the item-specific hooks for the base upload service that sends locally updated items.
 * It provides start, skip and end broadcasts keyed by client id, and the item contents-and-meta
 * proxy. All three broadcasts go to "ProcessOne". Only the start message adds an "action", set to
 * "upload", which is the same value the new index-XML upload sends.
 */
package com.zenvitec.dm.impl.sync.library.item.contentsandmeta;

import com.zenvitec.dm.impl.sync.common.IDmSyncClientContentsCproxy;
import com.zenvitec.dm.impl.sync.library.common.contentsandmeta.DmUpdateLibraryContentsAndMetaUploadIntentService;

import java.io.Serializable;
import java.util.HashMap;

/**
 * 更新のあったItemOneResourceの同期をするためのIntentService
 */
public class DmUpdateLibraryItemContentsAndMetaUploadIntentService extends DmUpdateLibraryContentsAndMetaUploadIntentService {

    /**
     * One proxy per service instance, returned by getContentsProxy for all work this service does.
     */
    DmSyncClientItemContentsAndMetaProxy _proxy = new DmSyncClientItemContentsAndMetaProxy();
    
    /*
     * Item専用処理
     *
     */
    
    // 更新したOneLibraryファイルの同期開始を通知
    @Override protected void sendOneContentsUploadStartMessage(String clientId) {
        HashMap<String, Serializable> extParams = new HashMap<String, Serializable>();
        extParams.put("entityId", clientId);
        // Same event name as the download start; the "upload" action is what distinguishes them.
        extParams.put("action",
                      "upload");
        this.sendBroadcast("ProcessOne",
                           "onelibraryItemSyncStart",
                           null,
                           extParams);
    }
    // 更新したOneLibraryファイルの同期をスキップしたことを通知
    @Override protected void sendOneContentsUploadSkippedMessage(String clientId) {
        
        HashMap<String, Serializable> extParams = new HashMap<String, Serializable>();
        extParams.put("entityId", clientId);
        // Like the download service, the skip and end messages send only the entity id.
        this.sendBroadcast("ProcessOne",
                           "onelibraryItemSyncSkipped",
                           null,
                           extParams);
    }
    // 更新したOneLibraryファイルの同期終了を通知
    @Override protected void sendOneContentsUploadEndMessage(String clientId) {
        
        HashMap<String, Serializable> extParams = new HashMap<String, Serializable>();
        extParams.put("entityId", clientId);
        this.sendBroadcast("ProcessOne",
                           "onelibraryItemSyncEnd",
                           null,
                           extParams);
    }

    @Override protected IDmSyncClientContentsCproxy  getContentsProxy() {
        return _proxy;
    }
}
