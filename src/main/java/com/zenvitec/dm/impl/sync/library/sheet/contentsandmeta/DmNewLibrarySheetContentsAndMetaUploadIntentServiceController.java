/*
 * Queues one new-upload service for each client id that the sheet proxy reports as new. The ids
 * come from getNewSyncList, and an empty or null list returns at once. Otherwise each id is pushed
 * to DmNewLibrarySheetContentsAndMetaUploadIntentService, keyed by itself, with the user info as
 * the only extra parameter.
 */
package com.zenvitec.dm.impl.sync.library.sheet.contentsandmeta;

import com.zenvitec.dm.fw.sync.DmIntentServiceController;
import com.zenvitec.dm.fw.sync.DmSyncUserInfoBean;
import com.zenvitec.dm.impl.sync.common.DmDigitalCabinetAccessUtils;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.concurrent.ConcurrentHashMap;

/**
 * したサーバーシートライブラリの新規コンテンツとメタをアップロードするためのコントローラ <BR>
 * 
 */
public class DmNewLibrarySheetContentsAndMetaUploadIntentServiceController extends DmIntentServiceController {

	private static DmNewLibrarySheetContentsAndMetaUploadIntentServiceController _instance;

	private DmNewLibrarySheetContentsAndMetaUploadIntentServiceController() {
		super();
	}

	public static DmNewLibrarySheetContentsAndMetaUploadIntentServiceController getInstance() {
		// Created lazily on the first call, with no locking.
		if (_instance == null)
			_instance = new DmNewLibrarySheetContentsAndMetaUploadIntentServiceController();
		return _instance;
	}

	/*
	 * 
	 * init Intent Services
	 */
	@Override
	public void initIntentServices(DmSyncUserInfoBean userInfoBean) {

		// Only init is called here, and the utils object is not kept.
		new DmDigitalCabinetAccessUtils().init(userInfoBean);

		DmSyncClientSheetContentsAndMetaProxy proxy = new DmSyncClientSheetContentsAndMetaProxy();
		ArrayList<String> list = proxy.getNewSyncList();

		if (list == null || list.size() <= 0) {
			return;
		}

		for (String clientId : list) {
			ConcurrentHashMap<String,Serializable> map = new ConcurrentHashMap<String,Serializable>();
            map.put("mmjdm.sync.fw.extparam.key.userInfoBean", userInfoBean);
			// Each service gets a fresh map, so the queued entries share no parameter map.
			pushService( clientId, DmNewLibrarySheetContentsAndMetaUploadIntentService.class, map );
		}
	}
}
