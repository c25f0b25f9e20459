/*
 * Supplies the sheet index-xml proxy and three "ProcessOne" progress broadcasts to the generic
 * server download service. The start message sends the entity id with an "action" of "download".
 * The skipped and end messages send only the entity id.
 */
package com.zenvitec.dm.impl.sync.library.sheet.indexxml;

import com.zenvitec.dm.impl.sync.common.IDmSyncClientContentsCproxy;
import com.zenvitec.dm.impl.sync.library.common.indexxml.DmServerLibraryIndexXMLDownloadIntentService;

import java.io.Serializable;
import java.util.HashMap;

/**
 * サーバ上から新規のシートコンテンツと index.xml セットをダウンロードする
 */
public class DmServerLibrarySheetIndexXMLDownloadIntentService extends DmServerLibraryIndexXMLDownloadIntentService {

	/**
	 * Each service instance keeps one proxy, returned by getContentsProxy.
	 */
	DmSyncClientSheetIndexXMLProxy _proxy = new DmSyncClientSheetIndexXMLProxy();

	@Override
    protected IDmSyncClientContentsCproxy getContentsProxy() {
    	return _proxy;
    }  

    @Override
    protected void sendServerContentDownloadStartMessage( String oneEntityId) {
        // Each broadcast builds its own map, so no user data is shared between messages.
        HashMap<String,Serializable> userData = new HashMap<String,Serializable>();
        userData.put("entityId", oneEntityId);
        userData.put("action", "download");
        // The "download" action separates this start from the upload and delete starts sent under
        // the same event name.
        sendBroadcast("ProcessOne", "onelibrarySheetSyncStart", null, userData);
    }

    @Override
    protected void sendServerContentDownloadSkippedMessage( String oneEntityId ) {
        HashMap<String,Serializable> userData = new HashMap<String,Serializable>();
        userData.put("entityId", oneEntityId);
        // Without an "action" entry, listeners identify the skip by event name and entity id
        // alone.
        sendBroadcast("ProcessOne", "onelibrarySheetSyncSkipped", null, userData);
    }

    @Override
    protected void sendServerContentDownloadEndMessage( String oneEntityId ) {
        HashMap<String,Serializable> userData = new HashMap<String,Serializable>();
        userData.put("entityId", oneEntityId);
        // The end message is likewise sent without an "action" entry.
        sendBroadcast("ProcessOne", "onelibrarySheetSyncEnd", null, userData);
    }
}
