/*
 * Supplies the document proxy and broadcast events for downloading one server document: start and
 * end with action "download", and skipped with only the entity id, all on "ProcessOne". Every
 * client id counts as a sync target.
 */
package com.zenvitec.dm.impl.sync.documents;

import com.zenvitec.dm.impl.sync.common.DmServerContentsDownloadIntentService;
import com.zenvitec.dm.impl.sync.common.IDmSyncClientContentsCproxy;

import java.io.Serializable;
import java.util.HashMap;

/**
 * Server Document Download Intent Service
 */
public class DmServerDocumentDownloadIntentService extends DmServerContentsDownloadIntentService {

    /**
     * One proxy per service instance, returned by getContentsProxy.
     */
    private DmSyncClientDocumentsProxy _proxy = new DmSyncClientDocumentsProxy();

    @Override
    protected boolean isSyncTargetClient(String clientId){
    	return true;
    }

    @Override
	protected void sendServerContentDownloadStartMessage(String clientId){
    	HashMap<String, Serializable> params = new HashMap<String, Serializable>();
    	params.put("entityId", clientId);
    	params.put("action", "download");

    	this.sendBroadcast("ProcessOne", "onenoteSyncStart", null, params);
    }

    @Override
	protected void sendServerContentDownloadSkippedMessage(String clientId) {
    	HashMap<String, Serializable> params = new HashMap<String, Serializable>();
    	params.put("entityId", clientId);

    	this.sendBroadcast("ProcessOne", "onenoteSyncSkipped", null, params);
    }

    @Override
	protected void sendServerContentDownloadEndMessage(String clientId) {
    	HashMap<String, Serializable> params = new HashMap<String, Serializable>();
    	params.put("entityId", clientId);
    	params.put("action", "download");

    	this.sendBroadcast("ProcessOne", "onenoteSyncEnd", null, params);
    }

    @Override
    protected IDmSyncClientContentsCproxy getContentsProxy() {
        return _proxy;
    }

}
