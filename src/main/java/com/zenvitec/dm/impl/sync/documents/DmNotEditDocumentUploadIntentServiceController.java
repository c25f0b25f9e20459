/*
 * Queues not-edit upload services for the documents the proxy lists as not edited whose server
 * resource no longer appears under the user's home. It reads the dead properties of every server
 * resource there and maps each one back to a client id. Each client found this way is removed from
 * the candidate list. Whatever remains is queued, one service per client id, with the user info
 * bean attached.
 */
package com.zenvitec.dm.impl.sync.documents;

import com.zenvitec.dm.fw.sync.DmIntentServiceController;
import com.zenvitec.dm.fw.sync.DmSyncUserInfoBean;
import com.zenvitec.dm.impl.sync.common.DmDigitalCabinetAccessUtils;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

/**
 * not edit sync upload service controller for file
 */
public class DmNotEditDocumentUploadIntentServiceController extends DmIntentServiceController {

    private static DmNotEditDocumentUploadIntentServiceController _instance;

    private DmNotEditDocumentUploadIntentServiceController() {

    }

    public static DmNotEditDocumentUploadIntentServiceController getInstance() {
        if (_instance == null) {
            _instance = new DmNotEditDocumentUploadIntentServiceController();
        }
        return _instance;
    }

    @Override
    public void initIntentServices( DmSyncUserInfoBean userInfoBean ) {

        DmDigitalCabinetAccessUtils utils = new DmDigitalCabinetAccessUtils();
        utils.init(userInfoBean);

        // Keyed by resource id; only the keys are used here.
        Map<String, Map<String, String>> serverResouces = utils.getServerResourceDeadProperties(utils.getUserHomeUrl());

        DmSyncClientDocumentsProxy proxy = new DmSyncClientDocumentsProxy();
        ArrayList<String> editclients = proxy.getNoEditList();


        Iterator<String> iter = serverResouces.keySet().iterator();
        while( iter.hasNext() ){
        	String resourceId = iter.next();

        	// Resource ids ending in a slash are skipped and never match a client.
        	if (resourceId.endsWith("/")) {
                continue;
            }
        	if (utils.isTemporaryServerId(resourceId)) {
                // 一時的なリソースはスキップ
                continue;
            }

        	// Strips the server URL prefix to get the server id. If getServerUrl() is 20
        	// characters long, the first 20 characters are dropped. This reverses how the download
        	// controller builds its URL as server URL plus server id.
        	String clientId = proxy.getClientIdFromServerId( resourceId.substring(utils.getServerUrl().length() ) );
        	// A null client id means no local document maps to this resource, so the list is left
        	// unchanged.
        	if( clientId != null && editclients.contains(clientId) ){
        		// サーバ上に存在するリソースに対応するclientはqueue対象外
        		editclients.remove(clientId);
        	}
        }

        // 残ったclientをキューイングする
        for( String clientId : editclients ){
            // A separate parameter map for each queued service.
            ConcurrentHashMap<String , Serializable> extParams = new ConcurrentHashMap<String, Serializable>();
            extParams.put( "mmjdm.sync.fw.extparam.key.userInfoBean" , userInfoBean );
            this.pushService(clientId, DmNotEditDocumentUploadIntentService.class, extParams);
        }
	}

}
