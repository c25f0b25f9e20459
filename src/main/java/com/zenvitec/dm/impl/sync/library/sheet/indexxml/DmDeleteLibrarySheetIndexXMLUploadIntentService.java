package com.zenvitec.dm.impl.sync.library.sheet.indexxml;

import com.zenvitec.dm.impl.sync.common.IDmSyncClientContentsCproxy;
import com.zenvitec.dm.impl.sync.library.common.indexxml.DmDeleteLibraryIndexXMLUploadIntentService;

import java.io.Serializable;
import java.util.HashMap;

/**
 * 削除する必要があるシートコンテンツとindex.xml   をアップロードする (DELETE 処理を実行)
 */
public class DmDeleteLibrarySheetIndexXMLUploadIntentService extends DmDeleteLibraryIndexXMLUploadIntentService {

	/**
	 * Proxy for index.xml sync, shared by all calls on this service instance.
	 */
	DmSyncClientSheetIndexXMLProxy _proxy = new DmSyncClientSheetIndexXMLProxy();

    @Override
    protected IDmSyncClientContentsCproxy getContentsProxy() {
    	return _proxy;
    }

    // Notifying log

    @Override
    protected void sendDeleteContentUploadStartMessage( String client_id) {

        // Notify that the deletion of transmission-source(client) ServerId= has started.
        HashMap<String,Serializable> userData = new HashMap<String,Serializable>();
        userData.put("entityId", client_id);
        userData.put("action", "deleteUpload");
        // All three delete messages carry "deleteUpload" so listeners can tell them from ordinary
        // uploads on the same notification names.
        sendBroadcast("ProcessOne", "onelibrarySheetSyncStart", null, userData);
    }

    @Override
    protected void sendDeleteContentUploadSkippedMessage( String client_id){

        // Notify that skip has occurred since DELETE has already been execued by the transmission-source ServerId=.
        // 送信元ServerId=に対しては既にDELETEが実行されているためskipを通知
        HashMap<String,Serializable> userData = new HashMap<String,Serializable>();
        userData.put("entityId", client_id);
        userData.put("action", "deleteUpload");
        // Sent when DELETE has already been done for this entity.
        sendBroadcast("ProcessOne", "onelibrarySheetSyncSkipped", null, userData);
    }

    @Override
    protected void sendDeleteContentUploadEndMessage( String client_id ) {

        // Notify that the deletion of the transmission-source ServerId= is successful and completed.
        HashMap<String,Serializable> userData = new HashMap<String,Serializable>();
        userData.put("entityId", client_id);
        userData.put("action", "deleteUpload");
        sendBroadcast("ProcessOne", "onelibrarySheetSyncEnd", null, userData);
    }

}
