/*
 * Item-specific hooks for the base service that uploads deletions of item index XML. It sends
 * start, skip and end broadcasts for one client id, each on "ProcessOne" and each carrying
 * "action" set to "deleteUpload". getContentsProxy returns an index-XML proxy rather than the
 * contents-and-meta one.
 */
package com.zenvitec.dm.impl.sync.library.item.indexxml;

import com.zenvitec.dm.impl.sync.common.IDmSyncClientContentsCproxy;
import com.zenvitec.dm.impl.sync.library.common.indexxml.DmDeleteLibraryIndexXMLUploadIntentService;

import java.io.Serializable;
import java.util.HashMap;

/**
 * 削除を指示されたOneResourceのインデックスXMLの同期を行う Intent Service.
 */
public class DmDeleteLibraryItemIndexXMLUploadIntentService extends DmDeleteLibraryIndexXMLUploadIntentService {

    /*
     * Item用処理
     *
     */
    //DeleteRemoveするOneResourceのclientIdの同期を開始した際に呼ばれる
    @Override
    protected void sendDeleteContentUploadStartMessage(String clientId) {
        //Client同期開始
        HashMap<String, Serializable> extParams = new HashMap<String, Serializable>();
        extParams.put("entityId", clientId);
        // Unlike the contents services, this service also sends the action with its skip and end
        // messages, so every event from it is tagged "deleteUpload".
        extParams.put("action", "deleteUpload");

        this.sendBroadcast("ProcessOne",
                           "onelibraryItemSyncStart",
                           null,
                           extParams);
    }
    @Override
    protected void sendDeleteContentUploadSkippedMessage(String clientId) {
        //Client同期スキップ
        HashMap<String, Serializable> extParams = new HashMap<String, Serializable>();
        extParams.put("entityId", clientId);
        // Listeners can match a skipped deletion by this action even though the event name is
        // shared with the other services.
        extParams.put("action", "deleteUpload");
        
        this.sendBroadcast("ProcessOne",
                           "onelibraryItemSyncSkipped",
                           null,
                           extParams);
    }
    //DeleteRemoveするOneResourceの同期の一連の流れが完了した際に呼ばれる
    @Override
    protected void sendDeleteContentUploadEndMessage(String clientId) {
        //Client同期終了
        HashMap<String, Serializable> extParams = new HashMap<String, Serializable>();
        extParams.put("entityId", clientId);
        extParams.put("action", "deleteUpload");

        this.sendBroadcast("ProcessOne",
                           "onelibraryItemSyncEnd",
                           null,
                           extParams);
    }
    
    /**
     * Declared after the hooks, but field initializers run at construction, so the proxy exists
     * before any hook or getContentsProxy call.
     */
    DmSyncClientItemIndexXMLProxy _proxy = new DmSyncClientItemIndexXMLProxy();
    
    @Override protected IDmSyncClientContentsCproxy  getContentsProxy() {
        return _proxy;
    }
    
}
