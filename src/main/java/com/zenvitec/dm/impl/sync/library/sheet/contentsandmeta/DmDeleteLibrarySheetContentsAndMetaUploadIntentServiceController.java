/*
 * Queues one delete-upload service for each client id that the sheet proxy lists for deletion. The
 * list comes from getDeleteSyncList, and a null or empty list queues nothing. Otherwise each id is
 * pushed to DmDeleteLibrarySheetContentsAndMetaUploadIntentService with the user info.
 */
package com.zenvitec.dm.impl.sync.library.sheet.contentsandmeta;

import com.zenvitec.dm.fw.sync.DmIntentServiceController;
import com.zenvitec.dm.fw.sync.DmSyncUserInfoBean;
import com.zenvitec.dm.impl.sync.common.DmDigitalCabinetAccessUtils;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.concurrent.ConcurrentHashMap;

/**
 * したサーバーシートライブラリのコンテンツとメタの削除をアップロードするためのコントローラ <BR>
 * 
 */
public class DmDeleteLibrarySheetContentsAndMetaUploadIntentServiceController extends DmIntentServiceController {

	private static DmDeleteLibrarySheetContentsAndMetaUploadIntentServiceController _instance;

	private DmDeleteLibrarySheetContentsAndMetaUploadIntentServiceController() {
		super();
	}

	public static DmDeleteLibrarySheetContentsAndMetaUploadIntentServiceController getInstance() {
		// Created lazily on the first call, with no locking.
		if (_instance == null)
			_instance = new DmDeleteLibrarySheetContentsAndMetaUploadIntentServiceController();
		return _instance;
	}

	/*
	 * 
	 * init Intent Services
	 */
	@Override
	public void initIntentServices(DmSyncUserInfoBean userInfoBean) {
	    DmDigitalCabinetAccessUtils utils =  new DmDigitalCabinetAccessUtils();
        utils.init(userInfoBean);

		DmSyncClientSheetContentsAndMetaProxy proxy = new DmSyncClientSheetContentsAndMetaProxy();
		ArrayList<String> list = proxy.getDeleteSyncList();

		// Returns before any service is pushed when there is nothing to delete.
		if (list == null || list.size() <= 0) {
			return;
		}

		for (String clientId : list) {
		    ConcurrentHashMap<String,Serializable> map = new ConcurrentHashMap<String,Serializable>();
            map.put("mmjdm.sync.fw.extparam.key.userInfoBean", userInfoBean);
            // Each pushed service gets its own map holding only the user info, and is keyed by the
            // client id.
            pushService( clientId, DmDeleteLibrarySheetContentsAndMetaUploadIntentService.class, map );
		}
	}
}
