/*
 * Resolves conflicts for a newly created library index XML by comparing last-update timestamps. If
 * the server's copy is newer, the server copy is downloaded; otherwise the client copy is
 * uploaded. The upload first stores the server id against the client id and then uploads, both
 * inside one proxy transaction. Any exception from it is logged and reported as FailSkipNext.
 * generateResourceIdOnServer maps a client id to its server resource id using the user's home URL.
 */
package com.zenvitec.dm.impl.sync.library.common.indexxml;

import com.zenvitec.cm.CmException;
import com.zenvitec.cm.CmLog;
import com.zenvitec.dm.fw.sync.DmSyncUserInfoBean;
import com.zenvitec.dm.impl.sync.common.DmDigitalCabinetAccessUtils;
import com.zenvitec.dm.impl.sync.common.DmNewContentsUploadIntentService;
import com.zenvitec.dm.impl.sync.library.common.DmLibrarySyncUtils;

import java.util.concurrent.Callable;

public abstract class DmNewLibraryIndexXMLUploadIntentService extends DmNewContentsUploadIntentService
{
	@Override
	protected StatusCode onConflict( final String clientId, final double clientLastupdate, final String resourceId, final double serverLastupdate ) 
	{
		StatusCode result = StatusCode.FailSkipNext;
		
		// The comparison is strict, so equal timestamps take the upload branch; for example, 100.0
		// against 100.0 uploads.
		if( clientLastupdate < serverLastupdate )
		{
			// download
			
			result = downloadUpdate( clientId, resourceId );
		}
		else
		{
			// upload

			final DmDigitalCabinetAccessUtils accessUtils = this.getAccessUtils();
			// The cast requires the concrete subclass's getContentsProxy to return a
			// DmSyncClientLibraryIndexXMLProxy; any other proxy type throws ClassCastException
			// here.
			final DmSyncClientLibraryIndexXMLProxy proxy = (DmSyncClientLibraryIndexXMLProxy)this.getContentsProxy();

			final String serverId = accessUtils.getServerIdForResourceId( resourceId );
			// The server id and the last synced revision are computed before the transaction and
			// captured as finals by the callable.
			final String lastSyncedRevision = accessUtils.generateLastSyncedRevision( clientId, serverId );

			Callable<StatusCode> task = new Callable<StatusCode>() {

				@Override
				public StatusCode call() throws Exception 
				{
					// A false result is turned into an exception, so uploadUpdate is not attempted
					// when the server id could not be stored.
					if( false == proxy.setServerId( serverId, clientId ) )
					{
						throw new CmException();
					}
					
					return uploadUpdate( clientId, resourceId, lastSyncedRevision );
				}
		    };
			
			try
			{
				result = proxy.executeTrans(task);
			}
			catch (Exception e) 
			{
				// Whatever the cause, the failure becomes FailSkipNext after logging.
				CmLog.error( e );
				result = StatusCode.FailSkipNext;
			}
		}
		return result;
	}

	@Override
	protected String generateResourceIdOnServer(String clientId) 
	{
		DmSyncUserInfoBean userInfo = this.getDmSyncUserInfoBean("mmjdm.sync.fw.extparam.key.userInfoBean");
		return DmLibrarySyncUtils.getResourceIdFromClientId(clientId, userInfo.getUserHomeUrl());
	}

}
