/*
 * Uploads changes to one existing document and handles conflicts, trunk clients and server
 * deletions. On conflict it duplicates the local document, pulls the server's update into the
 * original, and uploads the duplicate as a new resource. The duplicate is deleted if either of
 * those steps fails. When onClientIsTrunk is called, the local document is uploaded as an update
 * with a freshly generated revision. When the server copy is deleted, the client is disconnected
 * and uploaded again as new. Each getContentsProxy call builds a new proxy, so these steps share
 * no proxy object.
 */
package com.zenvitec.dm.impl.sync.documents;

import com.zenvitec.cm.CmLog;
import com.zenvitec.dm.impl.sync.common.DmDigitalCabinetAccessUtils;
import com.zenvitec.dm.impl.sync.common.DmUpdateContentsUploadIntentService;

import java.io.Serializable;
import java.util.HashMap;

/**
 * update sync upload service for file
 */
public class DmUpdateDocumentUploadIntentService extends DmUpdateContentsUploadIntentService {
    @Override
    protected boolean isSyncTargetClient(String clientId){
    	// Every client id counts as a sync target.
    	return true;
    }

	@Override
	protected void sendOneContentsUploadStartMessage(String clientId) {
    	HashMap<String, Serializable> params = new HashMap<String, Serializable>();
    	params.put("entityId", clientId);
    	params.put("action", "upload");

    	this.sendBroadcast("ProcessOne", "onenoteSyncStart", null, params);

	}

    @Override
	protected void sendOneContentsUploadSkippedMessage(String clientId) {
    	HashMap<String, Serializable> params = new HashMap<String, Serializable>();
    	params.put("entityId", clientId);
    	params.put("action", "upload");


    	this.sendBroadcast("ProcessOne", "onenoteSyncSkipped", null, params);
    }

    @Override
	protected void sendOneContentsUploadEndMessage(String clientId) {
    	HashMap<String, Serializable> params = new HashMap<String, Serializable>();
    	params.put("entityId", clientId);
    	params.put("action", "upload");

    	this.sendBroadcast("ProcessOne", "onenoteSyncEnd", null, params);
    }


	/**
	 * A failed duplication and any exception both yield FatalStopError. This differs from the
	 * FailSkipNext that DmNewDocumentUploadIntentService returns when its conflict transaction
	 * throws.
	 */
	@Override
    protected StatusCode onConflict(String clientId, double clientLastUpdate, String resourceId, double serverLastUpdate) {
        try {
            DmSyncClientDocumentsProxy proxy = getContentsProxy();
            DmDigitalCabinetAccessUtils utils = getAccessUtils();

            String newClientId = proxy.duplicateConflictedDocument(clientId);
            if (newClientId == null) {
                CmLog.error("Unable to duplicate client document");
                return StatusCode.FatalStopError;
            }
            StatusCode ret = downloadUpdate(clientId, resourceId);
            if (ret != StatusCode.Success) {
                // The duplicate is removed so that a failed download leaves no extra document.
                proxy.deleteDuplicatedDocument(newClientId);
                return ret;
            }
            // Must run before uploadNew, whose resource id is derived from the server id reserved
            // here and whose revision is read back from the proxy.
            reserveServerIdAndDefaultLastSyncedRevision(newClientId);
            ret = uploadNew(newClientId,
                            utils.getResourceIdFromServerId(proxy.getServerId(newClientId)),
                            proxy.getLastSyncedRevisionFromClient(newClientId));
            if (ret != StatusCode.Success) {
                proxy.deleteDuplicatedDocument(newClientId);
                return ret;
            }

            proxy.setEndToNewSyncStatus( newClientId );
            return StatusCode.Success;
        } catch (Exception e) {
            return StatusCode.FatalStopError;
        }
    }

    @Override
    protected StatusCode onClientIsTrunk(String clientId, double clientLastUpdate, String resourceId, double serverLastUpdate) {
        DmDigitalCabinetAccessUtils utils = getAccessUtils();
        // The revision passed with the update is generated from the client id and the server id
        // looked up for resourceId.
        return uploadUpdate(clientId, resourceId, utils.generateLastSyncedRevision(clientId, utils.getServerIdForResourceId(resourceId)));
    }

    @Override
    protected StatusCode onServerIsDeleted(String clientId, double clientLastUpdate, String resourceId) {
        DmDigitalCabinetAccessUtils utils = getAccessUtils();
        DmSyncClientDocumentsProxy proxy = getContentsProxy();
       	// Disconnecting comes first so that the reserve call below can give the client a new
       	// server id, which uploadNew then reads back.
       	if ( !proxy.disconnectFromServer(clientId)) {
       		return StatusCode.FailSkipNext;
       	}
        reserveServerIdAndDefaultLastSyncedRevision(clientId);
        return uploadNew(clientId, utils.getResourceIdFromServerId(proxy.getServerId(clientId)), proxy.getLastSyncedRevisionFromClient( clientId ));
    }

    @Override
    public StatusCode beforeProcess() {
        return StatusCode.Success;
    }

    @Override
    public StatusCode afterProcess() {
        return StatusCode.Success;
    }

    /**
     * The covariant return type lets callers use document-specific proxy methods without a cast;
     * every call builds a new proxy.
     */
    @Override
    protected DmSyncClientDocumentsProxy getContentsProxy() {
        return new DmSyncClientDocumentsProxy();
    }
}
