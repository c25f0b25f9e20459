/*
 * Sets up sheet-library index XML uploads. It asks the client sheet proxy for the entity IDs that
 * need uploading and pushes one upload service per ID, passing the user info as the only extra
 * parameter. The single instance is created lazily on the first getInstance call.
 */
package com.zenvitec.dm.impl.sync.library.sheet.indexxml;

import com.zenvitec.dm.fw.sync.DmIntentServiceController;
import com.zenvitec.dm.fw.sync.DmSyncUserInfoBean;
import com.zenvitec.dm.impl.sync.common.DmDigitalCabinetAccessUtils;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.concurrent.ConcurrentHashMap;

/**
 * シートライブラリのインデックスXMLのアップロードを行うＩｎｔｅｎｔＳｅｒｖｉｃｅを起動するController
 */
public class DmUpdateLibrarySheetIndexXMLUploadIntentServiceController extends DmIntentServiceController {
	// インスタンス
	private static DmUpdateLibrarySheetIndexXMLUploadIntentServiceController _instance;
	private DmUpdateLibrarySheetIndexXMLUploadIntentServiceController() {
	}
	public static DmUpdateLibrarySheetIndexXMLUploadIntentServiceController getInstance() {
		// The instance is built on the first call, and later calls return that same object.
		if(_instance == null){
			_instance = new DmUpdateLibrarySheetIndexXMLUploadIntentServiceController();
		}
		return _instance;
	}


    /**
     * アップロードが必要なシートごとにアップロード用ＩＮＴＥＮＴ＿ＳＥＲＶＩＣＥを起動する。<br>
     * @param userInfo
     */
    @Override
    public void initIntentServices(DmSyncUserInfoBean userInfo) {

        DmDigitalCabinetAccessUtils utils = new DmDigitalCabinetAccessUtils();
        utils.init(userInfo);

        // プロキシオブジェクト生成
        DmSyncClientSheetIndexXMLProxy controller = new DmSyncClientSheetIndexXMLProxy();
        // アップロードが必要な物のリストを取得
        ArrayList<String> syncTaskList = controller.getUpdateSyncList();
        // A null or empty list pushes no services at all.
        if(syncTaskList != null && syncTaskList.size() > 0){
            for(String entityId : syncTaskList) {
                ConcurrentHashMap<String, Serializable> extParams = new ConcurrentHashMap<String, Serializable>();
                extParams.put("mmjdm.sync.fw.extparam.key.userInfoBean", userInfo);
                // Each entityId is the job key. Unlike the download controller, no dead properties
                // are passed here; the service gets them through its proxy.
                pushService(entityId, DmUpdateLibrarySheetIndexXMLUploadIntentService.class, extParams);
            }
        }
    }
}
