/*
 * Lazily created singleton that queues not-edit services for library items. It reads the dead
 * properties of the server resources under the user home URL and the proxy's no-edit list of
 * client ids. Then it removes from that list every client id that maps to a server resource. Keys
 * ending in a slash and temporary server ids are skipped before mapping. One
 * DmNotEditLibraryItemContentsAndMetaDownloadIntentService is pushed for each client id left, so
 * only no-edit items with no matching server resource get a service.
 */
package com.zenvitec.dm.impl.sync.library.item.contentsandmeta;

import com.zenvitec.dm.fw.sync.DmIntentServiceController;
import com.zenvitec.dm.fw.sync.DmSyncUserInfoBean;
import com.zenvitec.dm.impl.sync.common.DmDigitalCabinetAccessUtils;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

public class DmNotEditLibraryItemContentsAndMetaDownloadIntentServiceController extends DmIntentServiceController 
{
	private static DmNotEditLibraryItemContentsAndMetaDownloadIntentServiceController _instance = null;
	
	// singleton
	private DmNotEditLibraryItemContentsAndMetaDownloadIntentServiceController()
	{
	}
	public static DmNotEditLibraryItemContentsAndMetaDownloadIntentServiceController getInstance()
	{
		if( _instance == null )
		{
			_instance = new DmNotEditLibraryItemContentsAndMetaDownloadIntentServiceController();
		}
		return _instance;
	}

	@Override
	public void initIntentServices( DmSyncUserInfoBean userInfo ) 
	{
		DmDigitalCabinetAccessUtils accessUtils = new DmDigitalCabinetAccessUtils();
		accessUtils.init( userInfo );
		
		// ユーザーホーム配下のサーバーリソースのデッドプロパティを取得
		Map<String, Map<String, String>> properties = accessUtils.getServerResourceDeadProperties( accessUtils.getUserHomeUrl() );
		
		DmSyncClientItemContentsAndMetaProxy proxy = new DmSyncClientItemContentsAndMetaProxy();
		ArrayList<String> noEditList = proxy.getNoEditList();
		
		// サーバーに存在するリソースのクライアントIDをリストから除外する
		Iterator<String> iterator = properties.keySet().iterator();
		while( iterator.hasNext() )
		{
			String serverId = iterator.next();
			// Keys ending in a slash are not matched against client ids.
			if( serverId.endsWith( "/" ) )
			{
				continue;
			}
			
			if( accessUtils.isTemporaryServerId(serverId) )
			{
				continue;
			}
			// The server URL prefix is cut off by length; for example, with a 20-character server
			// URL the first 20 characters are dropped. This assumes each key starts with that URL.
			serverId = serverId.substring( accessUtils.getServerUrl().length() );
			// A server id with no known client id returns null and leaves the list unchanged.
			String clientId = proxy.getClientIdFromServerId(serverId);
			if( clientId != null )
			{
				if( noEditList.contains( clientId ) )
				{
					// ArrayList.remove(Object) removes only the first occurrence, so a client id
					// listed twice keeps one entry and still gets a service.
					noEditList.remove( clientId );
				}
			}
		}
		// 残ったリストを回し、サービスを生成する
		for( String clientId : noEditList )
		{
			// Each remaining client id gets its own parameter map holding the user info bean.
			ConcurrentHashMap<String, Serializable> extraParam = new ConcurrentHashMap<String, Serializable>();
			extraParam.put( "mmjdm.sync.fw.extparam.key.userInfoBean", userInfo );
			this.pushService( clientId, DmNotEditLibraryItemContentsAndMetaDownloadIntentService.class, extraParam );
		}
	}
}
