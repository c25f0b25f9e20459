/*
 * Queues one new-upload service for each client id that the document proxy lists for new sync,
 * after initializing a cabinet access helper with the user info. Each service is keyed by its
 * client id and carries the user info bean. The controller is a lazily created singleton.
 */
package com.zenvitec.dm.impl.sync.documents;

import com.zenvitec.dm.fw.sync.DmIntentServiceController;
import com.zenvitec.dm.fw.sync.DmSyncUserInfoBean;
import com.zenvitec.dm.impl.sync.common.DmDigitalCabinetAccessUtils;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.concurrent.ConcurrentHashMap;

/**
 * new sync upload service controller for file
 */
public class DmNewDocumentUploadIntentServiceController extends DmIntentServiceController {

    private static DmNewDocumentUploadIntentServiceController _instance;

    private DmNewDocumentUploadIntentServiceController() {

    }

    /**
     * Creates the instance on the first call and returns that same instance afterwards.
     */
    public static DmNewDocumentUploadIntentServiceController getInstance() {
        if (_instance == null) {
            _instance = new DmNewDocumentUploadIntentServiceController();
        }
        return _instance;
    }

    @Override
    public void initIntentServices( DmSyncUserInfoBean userInfoBean ) {

        DmDigitalCabinetAccessUtils utils = new DmDigitalCabinetAccessUtils();
        utils.init(userInfoBean);

        DmSyncClientDocumentsProxy proxy = new DmSyncClientDocumentsProxy();
        ArrayList<String> newClientIds = proxy.getNewSyncList();

        // A null or empty list queues nothing.
        if( newClientIds != null && newClientIds.size() > 0 ){
            for( String clientId : newClientIds ){
                // A separate parameter map for each queued service.
                ConcurrentHashMap<String , Serializable> extParams = new ConcurrentHashMap<String, Serializable>();
                extParams.put( "mmjdm.sync.fw.extparam.key.userInfoBean" , userInfoBean );
                this.pushService(clientId, DmNewDocumentUploadIntentService.class, extParams);
            }
        }
    }

}
