/*
 * Starts SdAllSyncIntentService with a parameter map. The map always holds the user info bean, and
 * holds the sync mode and any non-null id lists when option params are given. One lazily created
 * instance is shared through getInstance. The keys written here are the ones
 * SdAllSyncIntentService reads back in createSyncProcess.
 */
package com.zenvitec.sd.sync;

import com.zenvitec.dm.fw.sync.DmIntentServiceController;
import com.zenvitec.dm.fw.sync.DmSyncUserInfoBean;
import com.zenvitec.dm.impl.sync.DmDCSyncManager;

import java.io.Serializable;
import java.util.concurrent.ConcurrentHashMap;

//-----------------------------------------------------------------------------------------------------------------
public class SdAllSyncIntentServiceController extends DmIntentServiceController
{
	//-----------------------------------------------------------------------------------------------------------------	
	private static SdAllSyncIntentServiceController _instance = null;

	//-----------------------------------------------------------------------------------------------------------------	
	private SdAllSyncIntentServiceController() {
	}
	
	//-----------------------------------------------------------------------------------------------------------------	
	public static SdAllSyncIntentServiceController getInstance() {
		// The first call creates the instance and later calls return the same one.
		if (_instance == null) {
            _instance = new SdAllSyncIntentServiceController();
        }
		return _instance;
	}

    //-----------------------------------------------------------------------------------------------------------------
    public void initIntentServices(DmSyncUserInfoBean userInfoBean) {
        // With no option params only the user info is sent, so the service falls back to mode 0
        // and null id lists.
        initIntentServices(userInfoBean, null);
    }

	//-----------------------------------------------------------------------------------------------------------------	
    public void initIntentServices(DmSyncUserInfoBean userInfoBean, DmDCSyncManager.DmSyncOptionParams optionParams) {
        // ConcurrentHashMap rejects null values, so each optional list is put only when it is
        // non-null.
        ConcurrentHashMap<String, Serializable> extParams = new ConcurrentHashMap<String, Serializable>();

        //--- set common properties ---
        extParams.put("mmjdm.sync.fw.extparam.key.userInfoBean", userInfoBean);
        if (optionParams != null) {
            //--- set additional properties ---
            extParams.put("mmjsd.sync.extparam.key.driveEntrySyncMode", optionParams.driveEntrySyncMode);
            if (optionParams.specifiedIds != null) {
                extParams.put("mmjsd.sync.extparam.key.specifiedIds", optionParams.specifiedIds);
            }
            if (optionParams.groupIds != null) {
                extParams.put("mmjsd.sync.extparam.key.groupIds", optionParams.groupIds);
            }
        }
		
		// build and start intent
		pushService("SdAllSyncIntentService", SdAllSyncIntentService.class, extParams);			
	}
}
