/*
 * Queues one delete-upload service for each document that the document proxy lists for delete
 * sync. It first initializes a cabinet access helper with the user info. Each service is keyed by
 * its client id and gets the user info bean in its extra parameters. The controller is a lazily
 * created singleton.
 */
package com.zenvitec.dm.impl.sync.documents;

import com.zenvitec.dm.fw.sync.DmIntentServiceController;
import com.zenvitec.dm.fw.sync.DmSyncUserInfoBean;
import com.zenvitec.dm.impl.sync.common.DmDigitalCabinetAccessUtils;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.concurrent.ConcurrentHashMap;

/**
 * delete sync upload service controller for document
 */
public class DmDeleteDocumentUploadIntentServiceController extends DmIntentServiceController {

    private static DmDeleteDocumentUploadIntentServiceController _instance;

    private DmDeleteDocumentUploadIntentServiceController() {

    }

    /**
     * Creates the instance on the first call and returns that same instance on every later call;
     * the private constructor blocks other instantiation.
     */
    public static DmDeleteDocumentUploadIntentServiceController getInstance() {
        if (_instance == null) {
            _instance = new DmDeleteDocumentUploadIntentServiceController();
        }
        return _instance;
    }

    @Override
	public void initIntentServices( DmSyncUserInfoBean userInfoBean ) {

		DmDigitalCabinetAccessUtils utils = new DmDigitalCabinetAccessUtils();
        utils.init(userInfoBean);

        // 削除indexリストへキューイングする
        DmSyncClientDocumentsProxy proxy = new DmSyncClientDocumentsProxy();
        ArrayList<String> deleteClientIds = proxy.getDeleteSyncList();

        // A null or empty list queues nothing.
        if( deleteClientIds != null && deleteClientIds.size() > 0 ){
            for( String clientId : deleteClientIds ){
                // A fresh map for each client, so no two queued services share one parameter map.
                ConcurrentHashMap<String , Serializable> extParams = new ConcurrentHashMap<String, Serializable>();
                extParams.put( "mmjdm.sync.fw.extparam.key.userInfoBean" , userInfoBean );
                this.pushService(clientId, DmDeleteDocumentUploadIntentService.class, extParams);
            }
        }
	}

}
