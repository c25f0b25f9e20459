/*
 * Resolves a conflict met while uploading a deletion of a library index XML by taking the server
 * copy back instead. It downloads the resource under a client id computed from the resource id.
 * Then, in one proxy transaction, it marks that id's update sync as ended. It returns the download
 * status if the download fails, FailSkipNext if the transaction throws, and otherwise the
 * transaction's status.
 */
package com.zenvitec.dm.impl.sync.library.common.indexxml;

import com.zenvitec.dm.fw.sync.DmSyncUserInfoBean;
import com.zenvitec.dm.impl.sync.common.DmDeleteContentsUploadIntentService;
import com.zenvitec.dm.impl.sync.common.IDmSyncClientContentsCproxy;
import com.zenvitec.dm.impl.sync.library.common.DmLibrarySyncUtils;

import java.util.concurrent.Callable;

public abstract class DmDeleteLibraryIndexXMLUploadIntentService extends DmDeleteContentsUploadIntentService
{

	@Override
	protected StatusCode onConflict(final String clientId, final double clientLastupdate, final String resourceId, final double serverLastupdate)
	{
		final IDmSyncClientContentsCproxy proxy = getContentsProxy();
		final StatusCode result2;
		
		// The clientId argument is not used here; the download target is the id computed from
		// resourceId and the user home URL.
		final String dupClientId = this.generateClientId(resourceId);

		StatusCode result = downloadUpdate(dupClientId, resourceId);
		if (result == StatusCode.Success)
		{
			Callable<StatusCode> task = new Callable<StatusCode>() 
			{
				public StatusCode call() throws Exception {
					proxy.setEndToUpdateSyncStatus(dupClientId);
					return StatusCode.Success;
				}
		    };
			try
			{
				// Ending the update sync status runs only after a successful download, so a failed
				// download leaves the sync status untouched.
				result2 = proxy.executeTrans(task);
				if (result2 != StatusCode.Success)
				{
					return result2;
				}
			}
			catch (Exception e)
			{
				return StatusCode.FailSkipNext;
			}
		}
		else
		{
			return result;
		}
		return result;
	}

	/**
	 * Reads the user info bean from the extra parameters under the shared key; the controllers put
	 * it there when they push the service.
	 */
	protected String generateClientId(String resourceId) 
	{
		DmSyncUserInfoBean userInfo = this.getDmSyncUserInfoBean("mmjdm.sync.fw.extparam.key.userInfoBean");
		return DmLibrarySyncUtils.getClientIdFromResourceId(resourceId, userInfo.getUserHomeUrl());
	}

}
