/*
 * Plugs the sheet index-xml proxy and three progress broadcasts into the generic new-upload
 * service. Every broadcast goes to "ProcessOne" with the entity id and an "action" of "upload".
 * Only the event name changes between start, skipped and end.
 */
package com.zenvitec.dm.impl.sync.library.sheet.indexxml;

import com.zenvitec.dm.impl.sync.common.IDmSyncClientContentsCproxy;
import com.zenvitec.dm.impl.sync.library.common.indexxml.DmNewLibraryIndexXMLUploadIntentService;

import java.io.Serializable;
import java.util.HashMap;

/**
 * 新規のシートコンテンツとindex.xml   をアップロードする (POST 処理を実行)
 */
public class DmNewLibrarySheetIndexXMLUploadIntentService extends DmNewLibraryIndexXMLUploadIntentService {

	/**
	 * One proxy per service instance, returned unchanged by getContentsProxy.
	 */
	DmSyncClientSheetIndexXMLProxy _proxy = new DmSyncClientSheetIndexXMLProxy();

	@Override
	protected IDmSyncClientContentsCproxy getContentsProxy() {
    	return _proxy;
		
	}
    /**
     * Announces that the upload of one new sheet has begun.
     */
    @Override
    protected void sendOneContentUploadStartMessage( String oneEntityId ) {
    	
        // Notify that sending from the transmission-source ServerId= has started.
        HashMap<String,Serializable> userData = new HashMap<String,Serializable>();
        userData.put("entityId", oneEntityId);
        userData.put("action", "upload");
        // The start event name is shared with the delete, update and download sheet services, so
        // listeners read "action" to tell them apart.
        sendBroadcast("ProcessOne", "onelibrarySheetSyncStart", null, userData);
    }

    /**
     * Reports that the upload of this entity was skipped.
     */
    @Override
    protected void sendOneContentUploadSkippedMessage( String oneEntityId ) {
    	
        // Notification of Skip at the transmission-source ServerId=
        HashMap<String,Serializable> userData = new HashMap<String,Serializable>();
        userData.put("entityId", oneEntityId);
        userData.put("action", "upload");
        // The skipped event keeps the "upload" action, unlike the update service's skipped
        // message, which sends the id alone.
        sendBroadcast("ProcessOne", "onelibrarySheetSyncSkipped", null, userData);
    }

    /**
     * Reports that this entity's upload finished.
     */
    @Override
    protected void sendOneContentUploadEndMessage( String oneEntityId ) {

        // Notify that sending from the transmission-source ServerId= has been successful and completed.
        HashMap<String,Serializable> userData = new HashMap<String,Serializable>();
        userData.put("entityId", oneEntityId);
        userData.put("action", "upload");
        // The end event likewise carries the entity id and the "upload" action.
        sendBroadcast("ProcessOne", "onelibrarySheetSyncEnd", null, userData);
    }
}
