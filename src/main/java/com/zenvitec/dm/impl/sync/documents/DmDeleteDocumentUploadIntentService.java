/*
 * Handles the delete-upload sync of one document, supplying the document proxy, the start, skipped
 * and end broadcasts, and conflict handling. On conflict it first downloads the server's copy
 * under a freshly generated client id. It then runs a proxy transaction that disconnects the
 * deleted client entry from the server. Only if both steps succeed does it mark the delete sync
 * finished and broadcast the end message. Every broadcast goes to "ProcessOne" with the client id
 * as entityId and action "deleteUpload".
 */
package com.zenvitec.dm.impl.sync.documents;

import com.zenvitec.dm.impl.sync.common.DmDeleteContentsUploadIntentService;
import com.zenvitec.dm.impl.sync.common.IDmSyncClientContentsCproxy;

import java.io.Serializable;
import java.util.HashMap;
import java.util.concurrent.Callable;

/**
 * delete sync upload service for file
 */
public class DmDeleteDocumentUploadIntentService extends DmDeleteContentsUploadIntentService {
    /**
     * One proxy per service instance; getContentsProxy returns this same object, so onConflict
     * works on the proxy the service was built with.
     */
    private DmSyncClientDocumentsProxy _proxy = new DmSyncClientDocumentsProxy();

    @Override
    protected boolean isSyncTargetClient(String clientId){
    	// Every client id counts as a sync target; no filtering happens here.
    	return true;
    }

    @Override
	protected void sendDeleteContentUploadStartMessage(String clientId){
    	HashMap<String, Serializable> params = new HashMap<String, Serializable>();
    	params.put("entityId", clientId);
    	params.put("action", "deleteUpload");

    	this.sendBroadcast("ProcessOne", "onenoteSyncStart", null, params);
    }

    @Override
	protected void sendDeleteContentUploadSkippedMessage(String clientId) {
    	HashMap<String, Serializable> params = new HashMap<String, Serializable>();
    	params.put("entityId", clientId);
    	params.put("action", "deleteUpload");

    	this.sendBroadcast("ProcessOne", "onenoteSyncSkipped", null, params);
    }

    @Override
	protected void sendDeleteContentUploadEndMessage(String clientId) {
    	HashMap<String, Serializable> params = new HashMap<String, Serializable>();
    	params.put("entityId", clientId);
    	params.put("action", "deleteUpload");

    	this.sendBroadcast("ProcessOne", "onenoteSyncEnd", null, params);
    }

    @Override
    protected IDmSyncClientContentsCproxy getContentsProxy() {
        return _proxy;
    }

    /**
     * Keeps the server's version as a new local document before the local deletion is applied. If
     * that download fails, its status is returned before any local state is touched.
     */
    @Override
    protected StatusCode onConflict(final String clientId, double clientLastupdate, String resourceId, double serverLastupdate) {
        final IDmSyncClientContentsCproxy proxy = getContentsProxy();

        // 1. download server's resource to client new file
        String downloadId = proxy.generateClientId();
        StatusCode ret = downloadNew(downloadId, resourceId);
        if (ret != StatusCode.Success) {
            return ret;
        }
        // 2. regard client delete operation as server delete operation
        Callable<StatusCode> onTrans = new Callable<StatusCode>() {
            @Override
            public StatusCode call() throws Exception {
            	// A failed disconnect yields FailSkipNext, which the outer code returns like any
            	// other non-Success status from the transaction.
            	boolean result = proxy.disconnectFromServer(clientId);
            	if ( !result ){
            		return StatusCode.FailSkipNext;
            	}

            	return StatusCode.Success;
            }
        };

        ret = StatusCode.Success;

        // 3. clear delete file info at client
        try {
            ret = proxy.executeTrans(onTrans);
            if (ret != StatusCode.Success) {
                return ret;
            }
        } catch (Exception e) {
            // An exception from the transaction becomes FailSkipNext, so callers get a status
            // instead of the exception, and the completion steps below are skipped.
            ret = StatusCode.FailSkipNext;
        }
	    // The delete status is closed and the end message sent only when both the download and the
	    // transaction returned Success.
	    if (ret == StatusCode.Success) {
	        proxy.setEndToDeleteSyncStatus(clientId);
	        sendDeleteContentUploadEndMessage( clientId );
        }
        return ret;
    }

}
