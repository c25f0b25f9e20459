/*
 * Specializes the library not-edit content service for items, using an instance-owned item
 * contents-and-meta proxy. Two groups of hooks broadcast ProcessOne events with the client id as
 * entityId. The not-edit start, skipped, end and removed hooks use action delete. The one-content
 * start, skipped and end hooks use action upload. Listeners tell the stages apart by event name
 * and the two paths by the action value.
 */
package com.zenvitec.dm.impl.sync.library.item.contentsandmeta;

import com.zenvitec.dm.impl.sync.common.IDmSyncClientContentsCproxy;
import com.zenvitec.dm.impl.sync.library.common.contentsandmeta.DmNotEditLibraryContentsAndMetaUploadIntentService;

import java.io.Serializable;
import java.util.HashMap;

public class DmNotEditLibraryItemContentsAndMetaDownloadIntentService extends DmNotEditLibraryContentsAndMetaUploadIntentService
{
	/**
	 * A new proxy per service instance, returned by getContentsProxy to the base class.
	 */
	DmSyncClientItemContentsAndMetaProxy _proxy = new DmSyncClientItemContentsAndMetaProxy();
	
	@Override
	protected void sendNotEditContentUploadStartMessage( String clientId )
	{
		HashMap<String, Serializable> args = new HashMap<String, Serializable>();
		args.put( "entityId", clientId );
		args.put( "action", "delete" );
		// Not-edit events carry action delete, while the one-content hooks below carry upload.
		sendBroadcast( "ProcessOne", "onelibraryItemSyncStart", null, args );
	}
	
	@Override
	protected void sendNotEditContentUploadSkippedMessage( String clientId )
	{
		HashMap<String, Serializable> args = new HashMap<String, Serializable>();
		args.put( "entityId", clientId );
		args.put( "action", "delete" );
		sendBroadcast( "ProcessOne", "onelibraryItemSyncSkipped", null, args );
	}

	@Override
	protected void sendNotEditContentUploadEndMessage( String clientId )
	{
		HashMap<String, Serializable> args = new HashMap<String, Serializable>();
		args.put( "entityId", clientId );
		args.put( "action", "delete" );
		sendBroadcast( "ProcessOne", "onelibraryItemSyncEnd", null, args );
	}
	
	@Override
	protected void sendNotEditContentUploadRemovedMessage( String clientId )
	{
		HashMap<String, Serializable> args = new HashMap<String, Serializable>();
		args.put( "entityId", clientId );
		args.put( "action", "delete" );
		// Sends exactly the same event and arguments as the not-edit end message, so listeners
		// cannot tell a removal from an end.
		sendBroadcast( "ProcessOne", "onelibraryItemSyncEnd", null, args );
	}
	
	@Override
	protected void sendOneContentUploadStartMessage( String clientId )
	{
		HashMap<String, Serializable> args = new HashMap<String, Serializable>();
		args.put( "entityId", clientId );
		args.put( "action", "upload" );
		// The upload-path hooks reuse the event names of the delete path and differ only in the
		// action value.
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
		// Always the instance-owned proxy, so all base-class calls go through one proxy.
		return _proxy;
	}
}
