/*
 * Supplies the document proxy and broadcast messages for the not-edit upload flow of one document.
 * The not-edit start, end and removed messages carry action "delete". The single-content upload
 * start, skipped and end messages carry action "upload". All go to "ProcessOne" with the client id
 * as entityId.
 */
package com.zenvitec.dm.impl.sync.documents;

import com.zenvitec.dm.impl.sync.common.DmNotEditContentsUploadIntentService;
import com.zenvitec.dm.impl.sync.common.IDmSyncClientContentsCproxy;

import java.io.Serializable;
import java.util.HashMap;

/**
 * not edit sync upload service for file
 */
public class DmNotEditDocumentUploadIntentService extends DmNotEditContentsUploadIntentService {
    /**
     * One proxy per service instance, returned by getContentsProxy.
     */
    private DmSyncClientDocumentsProxy _proxy = new DmSyncClientDocumentsProxy();

    @Override
    protected boolean isSyncTargetClient(String clientId){
    	// Every client id counts as a sync target.
    	return true;
    }


    @Override
	protected void sendNotEditContentUploadStartMessage(String clientId){
    	HashMap<String, Serializable> params = new HashMap<String, Serializable>();
    	params.put("entityId", clientId);
    	params.put("action", "delete");

    	this.sendBroadcast("ProcessOne", "onenoteSyncStart", null, params);
    }

    @Override
	protected void sendNotEditContentUploadSkippedMessage(String clientId) {
    	HashMap<String, Serializable> params = new HashMap<String, Serializable>();
    	// This skipped message carries only entityId, with no action key.
    	params.put("entityId", clientId);

    	this.sendBroadcast("ProcessOne", "onenoteSyncSkipped", null, params);
    }

    @Override
	protected void sendNotEditContentUploadEndMessage(String clientId) {
    	HashMap<String, Serializable> params = new HashMap<String, Serializable>();
    	params.put("entityId", clientId);
    	params.put("action", "delete");

    	this.sendBroadcast("ProcessOne", "onenoteSyncEnd", null, params);
    }

    @Override
	protected void sendNotEditContentUploadRemovedMessage(String clientId) {
    	// Sends the same onenoteSyncEnd event and parameters as the not-edit end message, so
    	// listeners cannot tell a removal from a normal end by this event alone.
    	HashMap<String, Serializable> params = new HashMap<String, Serializable>();
    	params.put("entityId", clientId);
    	params.put("action", "delete");

    	this.sendBroadcast("ProcessOne", "onenoteSyncEnd", null, params);
    }

    @Override
	protected void sendOneContentUploadStartMessage(String clientId){
    	// The upload-step messages use action "upload", which separates them from the
    	// delete-action messages above.
    	HashMap<String, Serializable> params = new HashMap<String, Serializable>();
    	params.put("entityId", clientId);
    	params.put("action", "upload");

    	this.sendBroadcast("ProcessOne", "onenoteSyncStart", null, params);
    }

    @Override
	protected void sendOneContentUploadSkippedMessage(String clientId) {
    	HashMap<String, Serializable> params = new HashMap<String, Serializable>();
    	params.put("entityId", clientId);
    	params.put("action", "upload");


    	this.sendBroadcast("ProcessOne", "onenoteSyncSkipped", null, params);
    }

    @Override
	protected void sendOneContentUploadEndMessage(String clientId) {
    	HashMap<String, Serializable> params = new HashMap<String, Serializable>();
    	params.put("entityId", clientId);
    	params.put("action", "upload");

    	this.sendBroadcast("ProcessOne", "onenoteSyncEnd", null, params);
    }

    @Override
    protected IDmSyncClientContentsCproxy getContentsProxy() {
        return _proxy;
    }


}
