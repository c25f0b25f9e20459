/*
 * Uploads one newly created document, broadcasting start, skipped and end events with action
 * "upload", and resolves conflicts with the server. On conflict, a proxy transaction duplicates
 * the local document and pulls the server's update into the original client id. If the download
 * fails, the duplicate is removed and an exception makes the whole transaction fail. The duplicate
 * then gets a reserved server id and default revision and is uploaded as a new resource. A failed
 * upload deletes it again, while success marks its new sync finished.
 */
package com.zenvitec.dm.impl.sync.documents;

import com.zenvitec.cm.CmException;
import com.zenvitec.cm.CmLog;
import com.zenvitec.dm.impl.sync.common.DmNewContentsUploadIntentService;
import com.zenvitec.dm.impl.sync.common.IDmSyncClientContentsCproxy;

import java.io.Serializable;
import java.util.HashMap;
import java.util.concurrent.Callable;

/**
 * new sync upload service for file
 */
public class DmNewDocumentUploadIntentService extends DmNewContentsUploadIntentService {
    /**
     * One proxy per service instance, returned by getContentsProxy and used directly by
     * onConflict.
     */
    private DmSyncClientDocumentsProxy _proxy = new DmSyncClientDocumentsProxy();

    @Override
    protected boolean isSyncTargetClient(String clientId){
    	return true;
    }

    @Override
	protected void sendOneContentUploadStartMessage(String clientId){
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

    @Override
    protected StatusCode onConflict(final String clientId, final double clientLastupdate, final String resourceId, final double serverLastupdate) {
        // Taken from the field as DmSyncClientDocumentsProxy rather than through getContentsProxy,
        // which is declared to return only the interface type.
        final DmSyncClientDocumentsProxy proxy = _proxy;

        Callable<String> trans = new Callable<String>() {
            @Override
            public String call() throws Exception {
                String downloadClientId = proxy.duplicateConflictedDocument(clientId);
                // A null id means no copy was made; throwing makes executeTrans fail before
                // anything is downloaded.
                if (downloadClientId == null) {
                    CmLog.error("Unable to duplcate client document");
                    throw new CmException();
                }
                // On download failure the new copy is deleted before throwing, so a failed
                // transaction leaves no extra document.
                if (downloadUpdate(clientId, resourceId) != StatusCode.Success) {
                    proxy.deleteDuplicatedDocument(downloadClientId);
                    throw new CmException();
                }
                return downloadClientId;
            }
        };

        String downloadClientId = null;
        StatusCode ret = StatusCode.Success;
        try {
            downloadClientId = proxy.executeTrans(trans);
        } catch (Exception e) {
            // Any failure inside the transaction, including the CmException thrown above, is
            // reported as FailSkipNext.
            ret = StatusCode.FailSkipNext;
        }
        if (ret != StatusCode.Success) {
            CmLog.warn("failed server's trunk Resource download. skip next...");
            return ret;
        }
        // Must run before uploadNew, because its resource id and revision arguments are read back
        // for the duplicate right after this call.
        reserveServerIdAndDefaultLastSyncedRevision(downloadClientId);
        ret = uploadNew(downloadClientId, getResourceIdFromClientId(downloadClientId), proxy.getLastSyncedRevisionFromClient(downloadClientId));
        if (ret != StatusCode.Success) {
            // Removes the duplicate so that a failed upload leaves no orphan copy on the client.
            proxy.deleteDuplicatedDocument(downloadClientId);
            return ret;
        }
        proxy.setEndToNewSyncStatus(downloadClientId);
        return StatusCode.Success;
    }

}
