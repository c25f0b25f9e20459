/*
 * Specializes the library delete upload for items. Each instance owns an item contents-and-meta
 * proxy, which getContentsProxy returns to the base class. The start, skipped and end hooks
 * broadcast ProcessOne events carrying the client id as entityId and deleteUpload as the action.
 * On conflict it downloads the server copy and marks the delete sync as ended. It then broadcasts
 * an end event with action delete and returns the download status.
 */
package com.zenvitec.dm.impl.sync.library.item.contentsandmeta;

import com.zenvitec.dm.impl.sync.common.IDmSyncClientContentsCproxy;
import com.zenvitec.dm.impl.sync.library.common.contentsandmeta.DmDeleteLibraryContentsAndMetaUploadIntentService;

import java.io.Serializable;
import java.util.HashMap;

public class DmDeleteLibraryItemContentsAndMetaUploadIntentService extends DmDeleteLibraryContentsAndMetaUploadIntentService
{
	/**
	 * A new proxy is created per service instance and is the only one getContentsProxy hands out.
	 */
	DmSyncClientItemContentsAndMetaProxy _proxy = new DmSyncClientItemContentsAndMetaProxy();

	/*! 
		@method 	
		@abstract 	競合検出時の処理
		
		@param	clientId			クライアントID
		@param	clientLastupdate	クライアントの最終更新日付
		@param	resourceId			リソースID
		@param	serverLastupdate	サーバの最終更新日付
		@return	ステータスコード
	 */
	@Override
	protected StatusCode onConflict(final String clientId, final double clientLastupdate, final String resourceId, final double serverLastupdate)
	{
		StatusCode result = downloadUpdate( clientId, resourceId );
		
		// The delete sync status is ended and the end event sent even when the download failed,
		// while the returned status still reports that failure.
		this.getContentsProxy().setEndToDeleteSyncStatus(clientId);
		
		// end sync entity removed
		sendEndSyncEntityRemoved( clientId );
		
		return result;
	}
	
	
	@Override
	protected void sendDeleteContentUploadStartMessage( String clientId )
	{
		HashMap<String, Serializable> args = new HashMap<String, Serializable>();
		args.put( "entityId", clientId );
		args.put( "action", "deleteUpload" );
		// The event name tells listeners the stage, and the action value tells them which sync
		// kind it belongs to.
		sendBroadcast( "ProcessOne", "onelibraryItemSyncStart", null, args );
	}
	
	@Override
	protected void sendDeleteContentUploadSkippedMessage( String clientId )
	{
		HashMap<String, Serializable> args = new HashMap<String, Serializable>();
		args.put( "entityId", clientId );
		args.put( "action", "deleteUpload" );
		sendBroadcast( "ProcessOne", "onelibraryItemSyncSkipped", null, args );
	}

	@Override
	protected void sendDeleteContentUploadEndMessage( String clientId )
	{
		HashMap<String, Serializable> args = new HashMap<String, Serializable>();
		args.put( "entityId", clientId );
		args.put( "action", "deleteUpload" );
		sendBroadcast( "ProcessOne", "onelibraryItemSyncEnd", null, args );
	}
	
	/*! 
	    @method
	    @abstract 完了したことを通知する
	 */
	public void sendEndSyncEntityRemoved( final String clientId )
	{
		HashMap<String, Serializable> args = new HashMap<String, Serializable>();
		args.put( "entityId", clientId );
		args.put( "action", "delete" );
		// Sends the same end event as sendDeleteContentUploadEndMessage, but with action delete
		// instead of deleteUpload, so listeners can tell a removal from a finished delete upload.
		sendBroadcast("ProcessOne", "onelibraryItemSyncEnd", null, args);
	}
	
	@Override
	protected IDmSyncClientContentsCproxy getContentsProxy()
	{
		return _proxy;
	}
}
