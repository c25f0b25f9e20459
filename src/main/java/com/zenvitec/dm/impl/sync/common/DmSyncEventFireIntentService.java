/*
 * Service run for a queued sync event: it reads the event key and an optional parameter map from
 * its extras and broadcasts them under "ProcessOne". It has no contents to sync.
 */
package com.zenvitec.dm.impl.sync.common;

import com.zenvitec.cm.CmLog;
import com.zenvitec.dm.fw.sync.DmIntentService;

import java.util.HashMap;

public class DmSyncEventFireIntentService extends DmDigitalCabinetSyncIntentService 
{
	@Override
	public StatusCode beforeProcess() {
		return DmIntentService.StatusCode.Success;
	}

	@Override
	public StatusCode processOne() 
	{
		String eventKey = getStringExtra("dm.event.key");
		// These extra keys match the ones the controller puts; the map is absent when the
		// controller was given null params.
		HashMap eventParams = getHashMapExtra("dm.event.param.key");
		
		CmLog.debug("sync event fire:%s", eventKey);
		sendBroadcast("ProcessOne", eventKey, null, eventParams);
		
		return DmIntentService.StatusCode.Success;
	}
	
	@Override
	public StatusCode afterProcess() {
		return DmIntentService.StatusCode.Success;
	}

	@Override
	protected IDmSyncClientContentsCproxy getContentsProxy() 
	{
		// Returns null because this service handles no document contents.
		return null;
	}
}
