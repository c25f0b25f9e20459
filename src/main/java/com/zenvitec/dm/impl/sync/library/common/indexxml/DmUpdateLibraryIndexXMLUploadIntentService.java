/*
 * Handles the outcomes of an update upload for a library index XML. When the client copy is the
 * trunk, it is uploaded as an update. When the server copy is reported deleted, the client copy is
 * uploaded as new. On conflict, the newer timestamp decides between download and upload, and equal
 * timestamps upload. Each upload runs in one proxy transaction that first stores the server id
 * against the client id and throws CmException if that fails. Any exception is logged and mapped
 * to FailSkipNext. beforeProcess and afterProcess do no work and report Success.
 */
package com.zenvitec.dm.impl.sync.library.common.indexxml;

import com.zenvitec.cm.CmException;
import com.zenvitec.cm.CmLog;
import com.zenvitec.dm.fw.sync.DmIntentService;
import com.zenvitec.dm.impl.sync.common.DmDigitalCabinetAccessUtils;
import com.zenvitec.dm.impl.sync.common.DmUpdateContentsUploadIntentService;

import java.util.concurrent.Callable;

public abstract class DmUpdateLibraryIndexXMLUploadIntentService extends DmUpdateContentsUploadIntentService 
{

	@Override
	protected StatusCode onClientIsTrunk( final String clientId, final double clientLastupdate, final String resourceId, final double serverLastupdate ) 
	{
		StatusCode result = StatusCode.FailSkipNext;
		
		final DmDigitalCabinetAccessUtils accessUtils = this.getAccessUtils();
		// Same cast rule as the other upload paths: the subclass's proxy must be a
		// DmSyncClientLibraryIndexXMLProxy.
		final DmSyncClientLibraryIndexXMLProxy proxy = (DmSyncClientLibraryIndexXMLProxy)this.getContentsProxy();
		
		final String serverId = accessUtils.getServerIdForResourceId( resourceId );
		// The revision is derived from both ids outside the transaction; the callable only uses
		// the captured values.
		final String lastSyncedRevision = accessUtils.generateLastSyncedRevision( clientId, serverId );
		
		Callable<StatusCode> task = new Callable<StatusCode>() 
		{
			public StatusCode call() throws Exception 
			{
				// Storing the server id precedes the upload, so a failed store stops the task
				// before any upload call.
				if( false == proxy.setServerId( serverId, clientId ) )
				{
					throw new CmException();
				}

				return uploadUpdate( clientId, resourceId, lastSyncedRevision );
			}
	    };
		
		try
		{
			// The result is the uploadUpdate status when the task completes; otherwise the catch
			// replaces it.
			result = proxy.executeTrans(task);
		}
		catch (Exception e) 
		{
			CmLog.error( e );
			result = StatusCode.FailSkipNext;
		}
		
		return result;
	}

	@Override
	protected StatusCode onServerIsDeleted(final String clientId, final double clientLastUpdate, final String resourceId) 
	{
		StatusCode result = StatusCode.FailSkipNext;
		
		final DmDigitalCabinetAccessUtils accessUtils = this.getAccessUtils();
		final DmSyncClientLibraryIndexXMLProxy proxy = (DmSyncClientLibraryIndexXMLProxy)this.getContentsProxy();
		
		final String serverId = accessUtils.getServerIdForResourceId( resourceId );
		// The server id is still derived from the resource id even though the server copy is the
		// deleted one.
		final String lastSyncedRevision = accessUtils.generateLastSyncedRevision( clientId, serverId );

		Callable<StatusCode> task = new Callable<StatusCode>()
		{
			public StatusCode call() throws Exception
			{
				if( false == proxy.setServerId( serverId, clientId ) )
				{
					throw new CmException();
				}
				
				// Calls uploadNew where onClientIsTrunk calls uploadUpdate; the id and revision
				// handling is otherwise identical.
				return uploadNew( clientId, resourceId, lastSyncedRevision );
			}
		};

		try
		{
			result = proxy.executeTrans(task);
		}
		catch( Exception e )
		{
			CmLog.error( e );
			result = StatusCode.FailSkipNext;
		}

		return result;
	}

	@Override
	protected StatusCode onConflict(final String clientId, final double clientLastupdate, final String resourceId, final double serverLastupdate) 
	{
		DmIntentService.StatusCode result = StatusCode.FailSkipNext;
		
		// Strict comparison: a client timestamp of 50.0 against a server timestamp of 60.0
		// downloads, while 60.0 against 60.0 uploads.
		if( clientLastupdate < serverLastupdate )
		{
			// download
			
			result = downloadUpdate( clientId, resourceId );
		}
		else
		{
			// upload

			final DmDigitalCabinetAccessUtils accessUtils = this.getAccessUtils();
			final DmSyncClientLibraryIndexXMLProxy proxy = (DmSyncClientLibraryIndexXMLProxy)this.getContentsProxy();

			final String serverId = accessUtils.getServerIdForResourceId( resourceId );
			final String lastSyncedRevision = accessUtils.generateLastSyncedRevision( clientId, serverId );
			
			Callable<StatusCode> task = new Callable<StatusCode>() 
			{
				public StatusCode call() throws Exception 
				{
					if( false == proxy.setServerId( serverId, clientId ) )
					{
						throw new CmException();
					}

					return uploadUpdate( clientId ,resourceId , lastSyncedRevision );
				}
		    };
			try
			{
				// The upload branch matches onClientIsTrunk; only the download branch skips the
				// transaction.
				result = proxy.executeTrans(task);
			}
			catch (Exception e) 
			{
				CmLog.error( e );
				result = StatusCode.FailSkipNext;
			}
		}
		return result;
	}
	
	@Override
	public DmIntentService.StatusCode beforeProcess()
	{
		// No preparation is needed, so processing always proceeds.
		return StatusCode.Success;
	}
	
	@Override
	public DmIntentService.StatusCode afterProcess()
	{
		// Nothing is done after processing; the status is always Success.
		return StatusCode.Success;
	}
}
