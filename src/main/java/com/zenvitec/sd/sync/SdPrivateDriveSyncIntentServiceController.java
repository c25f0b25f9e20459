/*
 * Starts SdPrivateDriveSyncIntentService with a parameter map. The map holds the user info bean
 * and, when given, the private id under the key that service reads in createSyncProcess. One
 * lazily created instance is shared through getInstance.
 */
package com.zenvitec.sd.sync;

import com.zenvitec.dm.fw.sync.DmIntentServiceController;
import com.zenvitec.dm.fw.sync.DmSyncUserInfoBean;

import java.io.Serializable;
import java.util.concurrent.ConcurrentHashMap;

//-----------------------------------------------------------------------------------------------------------------
public class SdPrivateDriveSyncIntentServiceController extends DmIntentServiceController
{
	//-----------------------------------------------------------------------------------------------------------------	
	private static SdPrivateDriveSyncIntentServiceController _instance = null;

	//-----------------------------------------------------------------------------------------------------------------	
	private SdPrivateDriveSyncIntentServiceController() {
	}
	
	//-----------------------------------------------------------------------------------------------------------------	
	public static SdPrivateDriveSyncIntentServiceController getInstance() {
		// The first call creates the instance and later calls return the same one.
		if (_instance == null) {
            _instance = new SdPrivateDriveSyncIntentServiceController();
        }
		return _instance;
	}

    //-----------------------------------------------------------------------------------------------------------------
    @Override
    public void initIntentServices(DmSyncUserInfoBean userInfoBean)
    {
        // Without a private id the map carries only the user info, so the service's process
        // receives a null id.
        initIntentServices(userInfoBean, null);
    }

	//-----------------------------------------------------------------------------------------------------------------	
    public void initIntentServices(DmSyncUserInfoBean userInfoBean, String privateId)
    {
        // ConcurrentHashMap rejects null values, so the private id is put only when it is
        // non-null.
        ConcurrentHashMap<String, Serializable> extParams = new ConcurrentHashMap<String, Serializable>();
		//--- set common properties ---
		extParams.put("mmjdm.sync.fw.extparam.key.userInfoBean", userInfoBean);
		//--- set additional properties ---
        if (privateId != null) {
            extParams.put("mmjsd.sync.extparam.key.privateId", privateId);
        }
		
		// build and start intent
		pushService("SdPrivateDriveSyncIntentService", SdPrivateDriveSyncIntentService.class, extParams);			
	}
}
