/*
 * Lazily created singleton that queues new-upload services for library items. It reads the new
 * sync list from a fresh item proxy. For each client id it looks up the item metadata and skips
 * items typed system or download. It pushes one DmNewLibraryItemContentsAndMetaUploadIntentService
 * per remaining id, with the user info bean under the key the services read.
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

public class DmNewLibraryItemContentsAndMetaUploadIntentServiceController extends DmIntentServiceController 
{
	private static DmNewLibraryItemContentsAndMetaUploadIntentServiceController _instance = null;
	
	// singleton
	private DmNewLibraryItemContentsAndMetaUploadIntentServiceController()
	{
	}
	public static DmNewLibraryItemContentsAndMetaUploadIntentServiceController getInstance()
	{
		// Created on the first call and reused afterwards.
		if( _instance == null )
		{
			_instance = new DmNewLibraryItemContentsAndMetaUploadIntentServiceController();
		}
		return _instance;
	}

	/*! 
		@method 	
		@abstract 	各種サービスの初期化
	
		@param		userInfo	ユーザー情報
	
		@discussion	同期リストを取得し、新規同期すべきクライアントIDに対して、
						サービスを生成して処理を積み上げる
	 */
	@Override
	public void initIntentServices( DmSyncUserInfoBean userInfo ) 
	{
		DmDigitalCabinetAccessUtils accessUtils = new DmDigitalCabinetAccessUtils();
		accessUtils.init( userInfo );
		
		// 新規同期リストの取得
		DmSyncClientItemContentsAndMetaProxy proxy = new DmSyncClientItemContentsAndMetaProxy();
		ArrayList<String> newSynclist = proxy.getNewSyncList();
		// A null or empty new sync list queues no services.
		if( newSynclist != null && newSynclist.size() > 0 )
		{
			// 新規同期リストを回し、サービスを生成する
			DmLibraryItemMetaDataManager metaDataManager = DmLibraryItemMetaDataManager.getInstance();
			for( String clientId : newSynclist )
			{
				// system・download種別のアイテムはサービスを生成してpushしない
				DmLibraryItemMetaData ritmMeta = (DmLibraryItemMetaData)metaDataManager.getMetaData( clientId );
				// The type stays null when there is no metadata, and such items are pushed; only
				// the exact strings system and download skip an item.
				String type = null;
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
				// Each pushed service receives its own map holding the user info bean, which the
				// upload services later read back under the same key.
				ConcurrentHashMap<String, Serializable> extraParam = new ConcurrentHashMap<String, Serializable>();
				extraParam.put( "mmjdm.sync.fw.extparam.key.userInfoBean", userInfo );
				// Pushed under the client id, once per entry in the list, so a client id listed
				// twice is pushed twice.
				this.pushService( clientId, DmNewLibraryItemContentsAndMetaUploadIntentService.class, extraParam );
			}
		}
	}
}
