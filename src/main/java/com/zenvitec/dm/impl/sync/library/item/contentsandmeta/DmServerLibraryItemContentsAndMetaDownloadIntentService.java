/*
 * Supplies the item-specific parts of the base service that downloads contents and metadata from
 * the server: three broadcast hooks that report the start, skip and end of one server id, and the
 * item proxy that the base service uses to reach local item data. Every broadcast goes to
 * "ProcessOne" with an "onelibraryItemSync..." event name and the server id under "entityId". Only
 * the start message also carries an "action", set to "download".
 */
package com.zenvitec.dm.impl.sync.library.item.contentsandmeta;

import com.zenvitec.dm.impl.sync.common.IDmSyncClientContentsCproxy;
import com.zenvitec.dm.impl.sync.library.common.contentsandmeta.DmServerLibraryContentsAndMetaDownloadIntentService;

import java.io.Serializable;
import java.util.HashMap;

/**
 * サーバー上のItemのコンテンツとメタ情報をダウンロードする IntentService.
 */
public class DmServerLibraryItemContentsAndMetaDownloadIntentService extends DmServerLibraryContentsAndMetaDownloadIntentService {
    /**
     * One item proxy per service instance, created with the instance and returned as is by every
     * getContentsProxy call.
     */
    DmSyncClientItemContentsAndMetaProxy _proxy = new DmSyncClientItemContentsAndMetaProxy();
    private String _docId = null;

    /*
     * Item専用処理
     *
     */

    //サーバーIDの新規Clientを作成する開始メッセージ
    @Override protected void sendServerContentDownloadStartMessage(String serverId) {
        HashMap<String, Serializable> extParams = new HashMap<String, Serializable>();
        extParams.put("entityId", serverId);
        // The upload services send this same start event with "action" set to "upload", so
        // listeners use this key to tell the direction apart.
        extParams.put("action",
                      "download");
        this.sendBroadcast("ProcessOne",
                           "onelibraryItemSyncStart",
                           null,
                           extParams);
    }

    //サーバーIDのClientが存在した場合は処理をスキップができることを通知
    @Override protected void sendServerContentDownloadSkippedMessage(String serverId) {
        HashMap<String, Serializable> extParams = new HashMap<String, Serializable>();
        // The skip and end messages carry only the entity id and have no action key.
        extParams.put("entityId", serverId);
        this.sendBroadcast("ProcessOne",
                           "onelibraryItemSyncSkipped",
                           null,
                           extParams);
    }

    //サーバーIDの新規Clientの作成が終了したことを通知
    @Override protected void sendServerContentDownloadEndMessage(String serverId) {
        HashMap<String, Serializable> extParams = new HashMap<String, Serializable>();
        extParams.put("entityId", serverId);
        this.sendBroadcast("ProcessOne",
                           "onelibraryItemSyncEnd",
                           null,
                           extParams);
    }

    @Override protected IDmSyncClientContentsCproxy getContentsProxy() {
        return _proxy;
    }

}
