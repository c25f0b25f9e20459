/*
 * Decides which server-side item index.xml resources need downloading and queues one download
 * service for each of them. It reads the dead properties of every resource under the user's home
 * URL on the server, and the client's stored dead properties keyed by server id, then walks the
 * server entries. Directory entries are skipped, and temporary server ids are either deleted from
 * the server or skipped. Entries whose lastSyncedRevision matches the client's are also skipped.
 * Every remaining entry is pushed to DmServerLibraryItemIndexXMLDownloadIntentService with a copy
 * of its server properties and the user info.
 */
package com.zenvitec.dm.impl.sync.library.item.indexxml;

import com.zenvitec.cm.CmLog;
import com.zenvitec.dm.fw.sync.DmIntentServiceController;
import com.zenvitec.dm.fw.sync.DmSyncUserInfoBean;
import com.zenvitec.dm.impl.sync.common.DmDigitalCabinetAccessUtils;

import java.io.Serializable;
import java.util.HashMap;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

/**
 * したサーバーライブラリアイテムのindex.xmlをダウンロードするためのコントローラ <BR>
 *
 */
public class DmServerLibraryItemIndexXMLDownloadIntentServiceController extends
	DmIntentServiceController {

	/**
	 * Created eagerly when the class loads, unlike the lazily created sibling controllers, so
	 * getInstance returns this one object every time.
	 */
	private static DmServerLibraryItemIndexXMLDownloadIntentServiceController _instance 
		= new DmServerLibraryItemIndexXMLDownloadIntentServiceController();
	private DmServerLibraryItemIndexXMLDownloadIntentServiceController() {
		super();
	}
	public static DmServerLibraryItemIndexXMLDownloadIntentServiceController getInstance(){
		return _instance;
	}
	
	/*
	 * 
	 * init Intent Services
	 * 
	 */
	@Override
	public void initIntentServices(DmSyncUserInfoBean userInfoBean )
	{
                
        DmDigitalCabinetAccessUtils utils =  new DmDigitalCabinetAccessUtils() ;
        // Initialised with the user before getUserHomeUrl and the server calls that follow on the
        // same object.
        utils.init(userInfoBean);
        String userDirUrl = utils.getUserHomeUrl();
        
       
         
        /*
         * Get Server info
         */
        Map<String, Map<String, String>> mapServerDeadProps
        	= utils.getServerResourceDeadProperties(userDirUrl);
        
        /*
         * Get Client info
         */
        DmSyncClientItemIndexXMLProxy proxy = new DmSyncClientItemIndexXMLProxy();
        // Client properties are keyed by server id, so each server entry is matched with a single
        // lookup below.
        Map<String, Map<String, Object>> mapClientDeadProps
        	= proxy.getAllClientDeadPropertiesDictWityServerIdKey();

        

        for ( String serverResourceName : mapServerDeadProps.keySet() )
        {
            // Names ending in "/" are treated as collections and never queued.
            if(serverResourceName.endsWith("/")) {
                continue;
            }
            
            /*
             * try to delete the temporary(only) serverid
             */
            if(utils.isTemporaryServerId(serverResourceName))
            {
                // The one-argument check selects temporary ids. This two-argument check with true
                // decides whether a temporary id is deleted from the server or only logged and
                // skipped.
                if( utils.isTemporaryServerId(serverResourceName,true))
                {
                    CmLog.warn("%s is temporary Id delete.", serverResourceName);
                    // Keeps only the part after the last "/", so "a/b/tmp1" becomes "tmp1", which
                    // is then appended to the home URL to form the delete target. A name without
                    // "/" is used unchanged.
                    int indexStartServerId = serverResourceName.lastIndexOf("/") ;
                    if( indexStartServerId >= 0 ) {
                        int startServerId = indexStartServerId + 1;
                        serverResourceName = serverResourceName.substring(startServerId);
                    }
                    
                    String serverResourceUrl = utils.getUserHomeUrl();
                    serverResourceUrl += serverResourceName;
                    utils.deleteFromServer(serverResourceUrl);
                }
                else
                {
                    CmLog.warn("%s is temporary Id skipped.", serverResourceName);
                }
                // Temporary entries are never downloaded, whether they were deleted or not.
                continue;
            }

            /*
             * Get ServerResourceDeadProperties
             */
            Map<String,String> mapServerResourceDeadProperties = mapServerDeadProps.get(serverResourceName);
            
            String serverId  = mapServerResourceDeadProperties.get("serverId");
            // The download target is the server URL plus the serverId property, not the resource
            // name being iterated.
            String contentUrl = utils.getServerUrl() + serverId;
            String serverLastSyncedRevision   = mapServerResourceDeadProperties.get("lastSyncedRevision");


            // 既にあるClinet Deadプロパティを取り出す
            Map<String,Object> clientDeadProps = null;

            // A server id with no client entry leaves clientDeadProps null, so that item is always
            // queued.
            if( mapClientDeadProps.containsKey(serverId) )
            {
                clientDeadProps = mapClientDeadProps.get(serverId);
            }

            // 存在したらリビジョンを比較して同期対象か判断する
            if(clientDeadProps != null)
            {
                // リビジョンを取得
                String clientLastSyncedRevision = (String)clientDeadProps.get("lastSyncedRevision");

                // リビジョンが同じだったら
                if( clientLastSyncedRevision != null && clientLastSyncedRevision.equals(serverLastSyncedRevision) )
                {
                    // Matching revisions mean the client copy is current. A null client revision
                    // never matches, so such an item is downloaded again.
                    continue;
                }
            }

            
            // The properties are copied into a HashMap because the map's values must be
            // Serializable, which a plain Map is not.
            ConcurrentHashMap<String,Serializable> map = new ConcurrentHashMap<String,Serializable>();
            map.put( "mmjdm.sync.fw.extparam.key.deadProperties",
                     new HashMap<String,String>(mapServerResourceDeadProperties) );
            map.put( "mmjdm.sync.fw.extparam.key.userInfoBean", userInfoBean );
            // Queued under the content URL, so each server resource gets its own service entry.
            pushService( contentUrl, 
                         DmServerLibraryItemIndexXMLDownloadIntentService.class, 
                         map);

        }//  for ( String serverResourceName : mapServerDeadProps.keySet() )
		
	}
}
