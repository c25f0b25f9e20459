/*
 * Lazily created singleton that queues delete-upload services for library items. It reads the
 * delete sync list from a fresh item proxy. For each client id it looks up the item metadata and
 * skips items typed system or download. It pushes one
 * DmDeleteLibraryItemContentsAndMetaUploadIntentService per remaining id, each with the user info
 * bean in its extra parameters under the key the services read.
 */
package com.zenvitec.dm.impl.sync.library.item.contentsandmeta;

import com.zenvitec.dm.fw.sync.DmIntentServiceController;
import com.zenvitec.dm.fw.sync.DmSyncUserInfoBean;
import com.zenvitec.dm.impl.metadata.DmLibraryItemMetaDataManager;
import com.zenvitec.dm.impl.metadata.entity.DmLibraryItemMetaData;
import com.zenvitec.dm.impl.sync.common.DmDigitalCabinetAccessUtils;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.concurrent.ConcurrentHashMap;

public class DmDeleteLibraryItemContentsAndMetaUploadIntentServiceController extends DmIntentServiceController 
{
	private static DmDeleteLibraryItemContentsAndMetaUploadIntentServiceController _instance = null;
	
	// singleton
	private DmDeleteLibraryItemContentsAndMetaUploadIntentServiceController()
	{
	}
	public static DmDeleteLibraryItemContentsAndMetaUploadIntentServiceController getInstance()
	{
		// The instance is created on the first call and reused afterwards.
		if( _instance == null )
		{
			_instance = new DmDeleteLibraryItemContentsAndMetaUploadIntentServiceController();
		}
		return _instance;
	}

	@Override
	public void initIntentServices( DmSyncUserInfoBean userInfo ) 
	{
		DmDigitalCabinetAccessUtils accessUtils = new DmDigitalCabinetAccessUtils();
		accessUtils.init( userInfo );
		
		// 削除同期リストの取得
		DmSyncClientItemContentsAndMetaProxy proxy = new DmSyncClientItemContentsAndMetaProxy();
		ArrayList<String> deleteSynclist = proxy.getDeleteSyncList();
		// A null or empty list queues nothing.
		if( deleteSynclist != null && deleteSynclist.size() > 0 )
		{
			// 削除同期リストを回し、サービスを生成する
			DmLibraryItemMetaDataManager metaDataManager = DmLibraryItemMetaDataManager.getInstance();
			for( String clientId : deleteSynclist )
			{
				// system・download種別のアイテムはサービスを生成してpushしない
				DmLibraryItemMetaData ritmMeta = (DmLibraryItemMetaData)metaDataManager.getMetaData( clientId );
				String type = null;
				// Items with no metadata, or with a null type, are not skipped and get a service;
				// only the exact strings system and download are filtered.
				if( ritmMeta != null )
				{
					type = ritmMeta.getType();
					if( type != null )
					{
						if( type.equals( "system" ) || type.equals( "download" ) )
						{
							continue;
						}
					}
				}
				// Each service gets its own parameter map, so one service's changes to its map do
				// not affect another's.
				ConcurrentHashMap<String, Serializable> extraParam = new ConcurrentHashMap<String, Serializable>();
				extraParam.put( "mmjdm.sync.fw.extparam.key.userInfoBean", userInfo );
				// The client id is the key the service is pushed under.
				this.pushService( clientId, DmDeleteLibraryItemContentsAndMetaUploadIntentService.class, extraParam );
			}
		}
	}
}
