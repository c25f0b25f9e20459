/*
 * Item hooks for the base not-edit index-XML service, covering two groups of broadcasts on
 * "ProcessOne". The not-edit hooks (start, skip, end and removed) are all tagged with "action" set
 * to "delete". The one-content upload hooks (start, skip and end) are tagged "upload".
 * getContentsProxy returns an index-XML proxy. The removed hook sends the same end event and
 * action as the not-edit end hook, so neither the event name nor the action tells a removal apart
 * from a completion.
 */
package com.zenvitec.dm.impl.sync.library.item.indexxml;

import com.zenvitec.dm.impl.sync.common.IDmSyncClientContentsCproxy;
import com.zenvitec.dm.impl.sync.library.common.indexxml.DmNotEditLibraryIndexXMLUploadIntentService;

import java.io.Serializable;
import java.util.HashMap;

/**
 * 編集なしを指示されたOneResourceの同期を行う Intent Service.
 */

public class DmNotEditLibraryItemIndexXMLDownloadIntentService extends DmNotEditLibraryIndexXMLUploadIntentService {

    /*
     * Item用処理
     *
     */

    // 編集なしのOneResourceの同期を開始した際に呼ばれる
    @Override protected void sendNotEditContentUploadStartMessage(String clientId) {
        // Client同期開始
        HashMap<String, Serializable> extParams = new HashMap<String, Serializable>();
        extParams.put("entityId", clientId);
        // The not-edit group uses "delete" as its action, which separates it from the "upload"
        // group further down.
        extParams.put("action",
                      "delete");
        this.sendBroadcast("ProcessOne",
                           "onelibraryItemSyncStart",
                           null,
                           extParams);
    }

    @Override protected void sendNotEditContentUploadSkippedMessage(String clientId) {
        // Client同期スキップ
        HashMap<String, Serializable> extParams = new HashMap<String, Serializable>();
        extParams.put("entityId", clientId);
        extParams.put("action",
                      "delete");
        this.sendBroadcast("ProcessOne",
                           "onelibraryItemSyncSkipped",
                           null,
                           extParams);
    }

    // 編集なしのOneResourceの同期の一連の流れが完了した際に呼ばれる
    @Override protected void sendNotEditContentUploadEndMessage(String clientId) {
        // Client同期終了
        HashMap<String, Serializable> extParams = new HashMap<String, Serializable>();
        extParams.put("entityId", clientId);
        extParams.put("action",
                      "delete");
        this.sendBroadcast("ProcessOne",
                           "onelibraryItemSyncEnd",
                           null,
                           extParams);
    }

    /**
     * Sends "onelibraryItemSyncEnd" rather than an event of its own; only the hook being called
     * differs from the end hook above.
     */
    @Override protected void sendNotEditContentUploadRemovedMessage(String clientId) {
        // Client削除完了
        HashMap<String, Serializable> extParams = new HashMap<String, Serializable>();
        extParams.put("entityId", clientId);
        extParams.put("action",
                      "delete");

        this.sendBroadcast("ProcessOne",
                           "onelibraryItemSyncEnd",
                           null,
                           extParams);
    }

    /*
     * Item専用処理
     *
     */

    @Override protected void sendOneContentUploadStartMessage(String clientId) {
        // Second group of hooks, tagged "upload". This class does not decide which group the base
        // service calls for a given id.
        HashMap<String, Serializable> extParams = new HashMap<String, Serializable>();
        extParams.put("entityId", clientId);
        extParams.put("action", "upload");

        this.sendBroadcast("ProcessOne",
                           "onelibraryItemSyncStart",
                           null,
                           extParams);
    }

    // 同期をスキップしたことを伝える
    @Override protected void sendOneContentUploadSkippedMessage(String clientId) {
        HashMap<String, Serializable> extParams = new HashMap<String, Serializable>();
        // The skip message in this group also carries the action, matching the new index-XML
        // service.
        extParams.put("entityId", clientId);
        extParams.put("action",
                      "upload");
        
        this.sendBroadcast("ProcessOne",
                           "onelibraryItemSyncSkipped",
                           null,
                           extParams);
    }

    // 同期の終了を伝える
    @Override protected void sendOneContentUploadEndMessage(String clientId) {
        HashMap<String, Serializable> extParams = new HashMap<String, Serializable>();
        extParams.put("entityId", clientId);
        extParams.put("action",
                      "upload");

        this.sendBroadcast("ProcessOne",
                           "onelibraryItemSyncEnd",
                           null,
                           extParams);
    }

    /**
     * Declared last, but it is initialized at construction, before any hook runs.
     */
    DmSyncClientItemIndexXMLProxy _proxy = new DmSyncClientItemIndexXMLProxy();
    
    @Override protected IDmSyncClientContentsCproxy  getContentsProxy() {
        return _proxy;
    }
    
}
