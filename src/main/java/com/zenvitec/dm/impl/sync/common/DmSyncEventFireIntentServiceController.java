/*
 * Queues a DmSyncEventFireIntentService for an event key, passing the key and optional parameters
 * as service extras. The per-user setup hook is left empty.
 */
package com.zenvitec.dm.impl.sync.common;

import com.zenvitec.dm.fw.sync.DmIntentServiceController;
import com.zenvitec.dm.fw.sync.DmSyncUserInfoBean;

import java.io.Serializable;
import java.util.HashMap;
import java.util.concurrent.ConcurrentHashMap;

public class DmSyncEventFireIntentServiceController extends DmIntentServiceController 
{
	public void initEventFireIntentService(String eventKey, HashMap<String, Serializable> eventParams, boolean forceExecute)
	{
		// ConcurrentHashMap rejects null keys and values, so a null eventKey throws
		// NullPointerException at the put below.
		ConcurrentHashMap<String, Serializable> serviceParams = new ConcurrentHashMap<String, Serializable>();
		{
			serviceParams.put("dm.event.key", eventKey);
			
			// Null params are left out instead of being put, because the put would throw.
			if(eventParams != null)
			{
				serviceParams.put("dm.event.param.key", eventParams);
			}
		}

		// The event key is used both as the push key and as an extra; forceExecute is passed
		// through unchanged.
		this.pushService(eventKey, DmSyncEventFireIntentService.class, serviceParams, forceExecute);
	}
	
	@Override
	public void initIntentServices(DmSyncUserInfoBean userInfo) 
	{
		// not in use
	}

}
