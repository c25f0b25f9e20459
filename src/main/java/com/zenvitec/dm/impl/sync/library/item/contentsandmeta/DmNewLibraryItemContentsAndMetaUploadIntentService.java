/*
 * Specializes the library new-content upload for items. Each instance owns an item
 * contents-and-meta proxy, which getContentsProxy returns to the base class. The start, skipped
 * and end hooks broadcast ProcessOne events named onelibraryItemSyncStart,
 * onelibraryItemSyncSkipped and onelibraryItemSyncEnd. Each event carries the client id as
 * entityId and upload as the action.
 */
package com.zenvitec.dm.impl.sync.library.item.contentsandmeta;

import com.zenvitec.dm.impl.sync.common.IDmSyncClientContentsCproxy;
import com.zenvitec.dm.impl.sync.library.common.contentsandmeta.DmNewLibraryContentsAndMetaUploadIntentService;

import java.io.Serializable;
import java.util.HashMap;

public class DmNewLibraryItemContentsAndMetaUploadIntentService extends DmNewLibraryContentsAndMetaUploadIntentService
{
	/**
	 * One proxy per service instance; it is the only proxy this service gives its base class.
	 */
	private DmSyncClientItemContentsAndMetaProxy _proxy = new DmSyncClientItemContentsAndMetaProxy();

	@Override
	protected void sendOneContentUploadStartMessage( String clientId )
	{
		HashMap<String, Serializable> args = new HashMap<String, Serializable>();
		args.put( "entityId", clientId );
		args.put( "action", "upload" );
		// The third broadcast argument is null in every hook of these item services.
		sendBroadcast( "ProcessOne", "onelibraryItemSyncStart", null, args );
	}
	
	@Override
	protected void sendOneContentUploadSkippedMessage( String clientId )
	{
		HashMap<String, Serializable> args = new HashMap<String, Serializable>();
		args.put( "entityId", clientId );
		args.put( "action", "upload" );
		sendBroadcast( "ProcessOne", "onelibraryItemSyncSkipped", null, args );
	}

	@Override
	protected void sendOneContentUploadEndMessage( String clientId )
	{
		HashMap<String, Serializable> args = new HashMap<String, Serializable>();
		args.put( "entityId", clientId );
		args.put( "action", "upload" );
		sendBroadcast( "ProcessOne", "onelibraryItemSyncEnd", null, args );
	}
	
	@Override
	protected IDmSyncClientContentsCproxy getContentsProxy() 
	{
		
		// Returns the instance-owned proxy rather than creating one per call, so every base-class
		// call shares it.
		return _proxy;
	}
}
