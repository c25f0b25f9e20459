/*
 * Queues a new-upload service for each client sheet id in the index-xml proxy's new sync list.
 * Each service gets the user info bean as its start value. The singleton is created at class load
 * and returned by getInstance.
 */
package com.zenvitec.dm.impl.sync.library.sheet.indexxml;

import com.zenvitec.dm.fw.sync.DmIntentServiceController;
import com.zenvitec.dm.fw.sync.DmSyncUserInfoBean;
import com.zenvitec.dm.impl.sync.common.DmDigitalCabinetAccessUtils;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.concurrent.ConcurrentHashMap;

/**
 * 新規のシートコンテンツと index.xml をアップロードする ( POST 処理を実行)
 */
public class DmNewLibrarySheetIndexXMLUploadIntentServiceController extends DmIntentServiceController {

	/**
	 * Built eagerly, so every getInstance call returns this one object.
	 */
	private static DmNewLibrarySheetIndexXMLUploadIntentServiceController _instance = new DmNewLibrarySheetIndexXMLUploadIntentServiceController ();
	private DmNewLibrarySheetIndexXMLUploadIntentServiceController()
	{

	}
	public static DmNewLibrarySheetIndexXMLUploadIntentServiceController getInstance() {
		return _instance;
	}
	
    @Override
    public void initIntentServices(DmSyncUserInfoBean userInfoBean) {

    	
        // The access utilities are created and initialised with the user's info before the proxy
        // is consulted.
        DmDigitalCabinetAccessUtils dcUtils = new DmDigitalCabinetAccessUtils();

        dcUtils.init( userInfoBean );

        DmSyncClientSheetIndexXMLProxy proxy = new DmSyncClientSheetIndexXMLProxy();
        // Ids come from the proxy's list of sheets created on the client.
        ArrayList<String> newSyncList = proxy.getNewSyncList();
        // A null or empty list queues no services.
        if(newSyncList != null && newSyncList.size() > 0) {
            for(String client_Id : newSyncList) {

                // Start value set up
            	// Start値の設定
                ConcurrentHashMap<String,Serializable> startValues = new ConcurrentHashMap<String, Serializable>();
                // A fresh start-value map per id keeps queued services independent.
                startValues.put("mmjdm.sync.fw.extparam.key.userInfoBean", userInfoBean);
                // Each new sheet is pushed under its client id to run
                // DmNewLibrarySheetIndexXMLUploadIntentService.
                pushService(client_Id, DmNewLibrarySheetIndexXMLUploadIntentService.class, startValues);
            }
        }
    }

}
