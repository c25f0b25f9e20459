/*
 * Queues one update-upload service for each sheet entity in the client proxy's update sync list.
 * Each service is keyed by its entity id and gets the user info bean as its only start value. The
 * controller is a singleton that getInstance creates on first use.
 */
package com.zenvitec.dm.impl.sync.library.sheet.contentsandmeta;

import com.zenvitec.dm.fw.sync.DmIntentServiceController;
import com.zenvitec.dm.fw.sync.DmSyncUserInfoBean;
import com.zenvitec.dm.impl.sync.common.DmDigitalCabinetAccessUtils;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.concurrent.ConcurrentHashMap;

/**
 * クライアントで編集されたシートコンテンツと情報をアップロードする ( PUT 処理を実行)
 */
public class DmUpdateLibrarySheetContentsAndMetaUploadIntentServiceController extends DmIntentServiceController {

	private static DmUpdateLibrarySheetContentsAndMetaUploadIntentServiceController _instance = null;
	private DmUpdateLibrarySheetContentsAndMetaUploadIntentServiceController ()
	{

	}
	public static DmUpdateLibrarySheetContentsAndMetaUploadIntentServiceController getInstance()
	{
        // The instance is built on the first call and the same object is returned afterwards.
        if (_instance == null) {
        	_instance  =  new DmUpdateLibrarySheetContentsAndMetaUploadIntentServiceController ();
        }
    	return _instance;
	}
    @Override
    public void initIntentServices(DmSyncUserInfoBean userInfoBean) {

    	// Initializing the DcAccessUtils
    	// DcAccessUtilsを初期化する
        DmDigitalCabinetAccessUtils dcUtils = new DmDigitalCabinetAccessUtils();
        dcUtils.init( userInfoBean );

        DmSyncClientSheetContentsAndMetaProxy proxy = new DmSyncClientSheetContentsAndMetaProxy();
        ArrayList<String> syncList = proxy.getUpdateSyncList();
        // A null or empty list queues nothing.
        if(syncList != null && syncList.size() > 0) {
            for(String oneEntityId : syncList) {
                // Each entity gets its own map, so no two queued services share start values.
                ConcurrentHashMap<String,Serializable> startValues = new ConcurrentHashMap<String, Serializable>();
                startValues.put("mmjdm.sync.fw.extparam.key.userInfoBean", userInfoBean);
                // The entity id is the key the service is pushed under, and
                // DmUpdateLibrarySheetContentsAndMetaUploadIntentService is the class run for it.
                pushService(oneEntityId, DmUpdateLibrarySheetContentsAndMetaUploadIntentService.class, startValues);
            }
        }
    }


}
