/*
 * Hooks for the base service that uploads newly created item index XML. It sends start, skip and
 * end broadcasts keyed by client id, all on "ProcessOne" and all with "action" set to "upload". An
 * index-XML proxy is provided through getContentsProxy.
 */
package com.zenvitec.dm.impl.sync.library.item.indexxml;

import com.zenvitec.dm.impl.sync.common.IDmSyncClientContentsCproxy;
import com.zenvitec.dm.impl.sync.library.common.indexxml.DmNewLibraryIndexXMLUploadIntentService;

import java.io.Serializable;
import java.util.HashMap;

/**
 * CreateしたOneResourceIndexXMLの同期をするためのIntentService
 */
public class DmNewLibraryItemIndexXMLUploadIntentService extends DmNewLibraryIndexXMLUploadIntentService {

    /**
     * One index-XML proxy per instance, returned by getContentsProxy.
     */
    DmSyncClientItemIndexXMLProxy _proxy = new DmSyncClientItemIndexXMLProxy();
    
    /*
     * Item専用処理
     *
     */

    // 同期の開始を伝える
    @Override
    protected void sendOneContentUploadStartMessage(String clientId) {
        HashMap<String, Serializable> extParams = new HashMap<String, Serializable>();
        extParams.put("entityId", clientId);
        // The contents update start sends this same action, so the action value alone does not
        // tell a new index upload from a contents upload.
        extParams.put("action",
                      "upload");
        this.sendBroadcast("ProcessOne",
                           "onelibraryItemSyncStart",
                           null,
                           extParams);
        
    }

    // 同期をスキップしたことを伝える
    @Override protected void sendOneContentUploadSkippedMessage(String clientId) {
        HashMap<String, Serializable> extParams = new HashMap<String, Serializable>();
         // Unlike the contents-and-meta services, the skip message here also carries the action.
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

    @Override protected IDmSyncClientContentsCproxy getContentsProxy() {
        return _proxy;
    }
}
