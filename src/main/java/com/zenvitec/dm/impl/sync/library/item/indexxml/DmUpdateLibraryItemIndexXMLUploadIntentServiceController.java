/*
 * Queues one upload service for each item that the client proxy lists as updated. It takes the
 * update list from DmSyncClientItemIndexXMLProxy and drops null entries and the special ids
 * "index_system" and "index_download". It then pushes
 * DmUpdateLibraryItemIndexXMLUploadIntentService for every other client id, along with the user
 * info.
 */
package com.zenvitec.dm.impl.sync.library.item.indexxml;

import com.zenvitec.dm.fw.sync.DmIntentServiceController;
import com.zenvitec.dm.fw.sync.DmSyncUserInfoBean;
import com.zenvitec.dm.impl.sync.common.DmDigitalCabinetAccessUtils;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.concurrent.ConcurrentHashMap;

/**
 * したサーバーライブラリアイテムのindex.xmlをアップロードするためのコントローラ <BR>
 *
 */
public class DmUpdateLibraryItemIndexXMLUploadIntentServiceController extends
	DmIntentServiceController {
	
	private static DmUpdateLibraryItemIndexXMLUploadIntentServiceController _instance;
	private DmUpdateLibraryItemIndexXMLUploadIntentServiceController() {
		super();
	}
	public static DmUpdateLibraryItemIndexXMLUploadIntentServiceController getInstance(){
		// Created lazily on the first call, with no locking.
		if (_instance == null)
			_instance = new DmUpdateLibraryItemIndexXMLUploadIntentServiceController();
		return _instance;
	}
	
	/*
	 * 
	 * init Intent Services
	 * 
	 */
	@Override
	public void initIntentServices( DmSyncUserInfoBean userInfoBean )
    {
	        
        DmDigitalCabinetAccessUtils utils =  new DmDigitalCabinetAccessUtils();
        utils.init(userInfoBean);
         
        
        DmSyncClientItemIndexXMLProxy proxy = new DmSyncClientItemIndexXMLProxy();
		ArrayList<String> list = proxy.getUpdateSyncList();
		
		// A null or empty list ends the call with nothing queued.
		if(list == null || list.size() <= 0) {
            return;
        }
        
        for (String clientId : list) {
        	// Null ids and "index_system" are never uploaded.
        	if (clientId == null || clientId.equals("index_system")) {
        		continue;
        	}
			
        	if (clientId.equals("index_download")) {
        		// ダウンロードの場合には何もしない
        		continue;
            } else {
                ConcurrentHashMap<String,Serializable> map = new ConcurrentHashMap<String,Serializable>();
                map.put("mmjdm.sync.fw.extparam.key.userInfoBean", userInfoBean);
                // The client id itself is the queue key, whereas the item download controller keys
                // by content URL.
                pushService( clientId, DmUpdateLibraryItemIndexXMLUploadIntentService.class, map );

            }
		}
    }

}
