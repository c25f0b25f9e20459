/*
 * Queues a delete-upload service for each client sheet id in the index-xml proxy's delete sync
 * list. Each service receives the user info bean as its only start value. The singleton is built
 * when the class loads, so getInstance always returns the same object.
 */
package com.zenvitec.dm.impl.sync.library.sheet.indexxml;

import com.zenvitec.dm.fw.sync.DmIntentServiceController;
import com.zenvitec.dm.fw.sync.DmSyncUserInfoBean;
import com.zenvitec.dm.impl.sync.common.DmDigitalCabinetAccessUtils;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.concurrent.ConcurrentHashMap;

/**
 * 削除する必要があるシートコンテンツと index.xml をアップロードする ( DELETE 処理を実行)
 */
public class DmDeleteLibrarySheetIndexXMLUploadIntentServiceController extends DmIntentServiceController {

	/**
	 * Eager creation means getInstance needs no null check.
	 */
	private static DmDeleteLibrarySheetIndexXMLUploadIntentServiceController _instance = new DmDeleteLibrarySheetIndexXMLUploadIntentServiceController ();
	private DmDeleteLibrarySheetIndexXMLUploadIntentServiceController()
	{

	}

	public static DmDeleteLibrarySheetIndexXMLUploadIntentServiceController getInstance() {
		return _instance;
	}

    @Override
    public void initIntentServices(DmSyncUserInfoBean userInfoBean ){

        // Initializing the DcAccessUtils
    	// DcAccessUtilsを初期化する
        DmDigitalCabinetAccessUtils dcUtils = new DmDigitalCabinetAccessUtils();
        dcUtils.init( userInfoBean );

        DmSyncClientSheetIndexXMLProxy proxy = new DmSyncClientSheetIndexXMLProxy();
        // Ids come from the client side, so nothing here is fetched from the server.
        ArrayList<String> syncList = proxy.getDeleteSyncList();
        // A null or empty delete list queues no services.
        if(syncList != null && syncList.size() > 0) {
            for(String client_Id : syncList) {

                // Start value set up
            	// Start値の設定
                ConcurrentHashMap<String,Serializable> startValues = new ConcurrentHashMap<String, Serializable>();
                // The user info bean is the only start value, stored under the framework's key
                // string.
                startValues.put("mmjdm.sync.fw.extparam.key.userInfoBean", userInfoBean);


                // The client id is the push key, so each deleted sheet gets its own
                // DmDeleteLibrarySheetIndexXMLUploadIntentService.
                pushService(client_Id, DmDeleteLibrarySheetIndexXMLUploadIntentService.class, startValues);
            }
        }
    }
}
