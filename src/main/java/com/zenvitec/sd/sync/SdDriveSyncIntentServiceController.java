/*
 * Starts SdDriveSyncIntentService with a parameter map holding the user info bean and, when given,
 * one drive id. One lazily created instance is shared through getInstance. The one-argument
 * overload passes no drive id, so its map carries only the user info.
 */
package com.zenvitec.sd.sync;

import com.zenvitec.dm.fw.sync.DmIntentServiceController;
import com.zenvitec.dm.fw.sync.DmSyncUserInfoBean;

import java.io.Serializable;
import java.util.concurrent.ConcurrentHashMap;

//-----------------------------------------------------------------------------------------------------------------
public class SdDriveSyncIntentServiceController extends DmIntentServiceController
{
	//-----------------------------------------------------------------------------------------------------------------	
	private static SdDriveSyncIntentServiceController _instance = null;

	//-----------------------------------------------------------------------------------------------------------------	
	private SdDriveSyncIntentServiceController() {
	}
	
	//-----------------------------------------------------------------------------------------------------------------	
	public static SdDriveSyncIntentServiceController getInstance() {
		// The first call creates the instance and later calls return the same one.
		if (_instance == null) {
            _instance = new SdDriveSyncIntentServiceController();
        }
		return _instance;
	}

    //-----------------------------------------------------------------------------------------------------------------
    @Override
    public void initIntentServices(DmSyncUserInfoBean userInfoBean)
    {
        // Passing null leaves the drive id key out of the map entirely.
        initIntentServices(userInfoBean, null);
    }

	//-----------------------------------------------------------------------------------------------------------------	
    public void initIntentServices(DmSyncUserInfoBean userInfoBean, String driveId)
    {
        // ConcurrentHashMap rejects null values, so the drive id is put only when it is non-null.
        ConcurrentHashMap<String, Serializable> extParams = new ConcurrentHashMap<String, Serializable>();
		//--- set common properties ---
		extParams.put("mmjdm.sync.fw.extparam.key.userInfoBean", userInfoBean);
		//--- set additional properties ---
        if (driveId != null) {
            extParams.put("mmjsd.sync.extparam.key.driveId", driveId);
        }
		
		// build and start intent
		pushService("SdDriveSyncIntentService", SdDriveSyncIntentService.class, extParams);			
	}
}
