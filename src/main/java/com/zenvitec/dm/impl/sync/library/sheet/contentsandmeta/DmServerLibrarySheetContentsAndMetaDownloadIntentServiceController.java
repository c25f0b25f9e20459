package com.zenvitec.dm.impl.sync.library.sheet.contentsandmeta;

import com.zenvitec.cm.CmLog;
import com.zenvitec.dm.fw.sync.DmIntentServiceController;
import com.zenvitec.dm.fw.sync.DmSyncUserInfoBean;
import com.zenvitec.dm.impl.sync.common.DmDigitalCabinetAccessUtils;

import java.io.Serializable;
import java.util.HashMap;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

/**
 * SERVER と CLIENT にある、すべてのシートコンテンツの新規・編集情報をダウンロードする ( GET 処理を実行)
 */
public class DmServerLibrarySheetContentsAndMetaDownloadIntentServiceController extends DmIntentServiceController {

    /**
     * Created lazily on first getInstance call; nothing here guards against two threads creating
     * separate instances.
     */
    private static DmServerLibrarySheetContentsAndMetaDownloadIntentServiceController _instance = null;
    private DmServerLibrarySheetContentsAndMetaDownloadIntentServiceController() { }
    public static DmServerLibrarySheetContentsAndMetaDownloadIntentServiceController getInstance() {
        if ( _instance == null ) {
            _instance = new DmServerLibrarySheetContentsAndMetaDownloadIntentServiceController ();
        }
        return _instance;
    }

    /**
     * Queues one download service per server resource whose lastSyncedRevision differs from the
     * client copy or has no client copy. Directories and temporary IDs are never queued.
     */
    @Override
    public void initIntentServices( final DmSyncUserInfoBean userInfo ){

    	// Initializing the DcAccessUtils
    	// DcAccessUtilsを初期化する
        DmDigitalCabinetAccessUtils dcUtils = new DmDigitalCabinetAccessUtils();
        dcUtils.init( userInfo );

        // Acquire a resource dictionary on the server. This dictionary also contains already downloaded resources, but that is ok.
        // サーバ上のリソースDictionaryを取得. ある程度Download済みのリソースも含んでいるが、それはOK.
        Map<String, Map<String, String>> serverResourceMetaData = dcUtils.getServerResourceDeadProperties( dcUtils.getUserHomeUrl() );


        // Obtain dictionary using the "entity ID" on the client as the key. "Entity ID" is almost the same as "server ID".
        // クライアント上のdictionaryはクライアント上の「entityID」を key に取得。「entityID」はほぼ「serverID」と同じ！
        Map<String, Map<String, Object>> clientResourceMetaData =
    		(new DmSyncClientSheetContentsAndMetaProxy()).getAllClientDeadPropertiesDictWityServerIdKey();

        // Update check
        // DL必要判定
        for(String serverId : serverResourceMetaData.keySet()){

        	//　末尾がスラッシュで終わるものはディレクトリなので DLしない
        	if(serverId.endsWith("/"))
        		continue;

        	// Temporary ID?
    		// 仮IDか？
    		if (dcUtils.isTemporaryServerId(serverId)) {
    			// It is a temporary ID
    			if (dcUtils.isTemporaryServerId(serverId, true)) {
    				// A temporary ID that qualifies for deletion is removed from the server here
    				// rather than downloaded.
    				CmLog.warn("%s is temporary Id delete.", serverId);
    				// Only the last path segment is kept and appended to the user home URL. For
    				// "a/b/uuid1" the delete target is home URL + "uuid1"; with no slash the whole
    				// ID is used.
    				int lastSlashIndex = serverId.lastIndexOf("/");
    				String uuidOnly = serverId;
    				if (lastSlashIndex >= 0) {
    					uuidOnly = serverId.substring(lastSlashIndex + 1);
    				}
    				// Deletion
    				// 削除
    				dcUtils.deleteFromServer(dcUtils.getUserHomeUrl() + uuidOnly);
    			} else {
    				// Temporary ID but there is no need to delete
    				// 仮IDであるが、削除する必要なし
    				CmLog.warn("%s is temporary Id skipped.", serverId);
    			}

    			// As it is a temporary ID, skipping.
    			// 仮IDなのでスキップ
    			continue;
    		}

        	// Separating into two cases: Filtering is necessary (dl) or not (not dl)
        	// フィルタ必要(DL)か、必要ではない(DLしない)か
        	
            Map <String, String>temp = serverResourceMetaData.get(serverId);
            // The map key is not used for lookups; the "serverId" dead property is the key into
            // the client dictionary and the suffix of the download URL.
            String server_id = temp.get("serverId");
            String remoteResourceUrl = dcUtils.getServerUrl() + server_id;
            
            // Compare with the client
            // clientと比較
        	Map <String, Object> clientMetaData = null;
            if(clientResourceMetaData.containsKey(server_id)){
            	clientMetaData = clientResourceMetaData.get(server_id);
            }

            if(clientMetaData != null) {

            	// A missing client revision always forces a download, even if the server revision
            	// is also missing.
            	String clientRevisionStr = (String)clientMetaData.get("lastSyncedRevision");
            	String serverRevisionStr = temp.get("lastSyncedRevision");

            	// Download is skipped only when both revisions are equal strings; any difference,
            	// including a server-side null, queues a download.
            	if(clientRevisionStr != null && clientRevisionStr.equals(serverRevisionStr)) {
            		// Do not perform download as they are the same.
            		// 同じだからdownload不要
                    continue;
            	}
           	}

            // Register the DmServerLibrarySheetContentsAndMetaDownloadIntentService
            // DmServerLibrarySheetContentsAndMetaDownloadIntentService を登録
            // Start values
            // Start値の設定
            ConcurrentHashMap<String,Serializable> startValues = new ConcurrentHashMap<String, Serializable>();
            // A HashMap copy of the server properties is stored because start values must be
            // Serializable and the Map type returned by the server call is not declared so.
            startValues.put("mmjdm.sync.fw.extparam.key.deadProperties", new HashMap<String,String>(temp));
            startValues.put("mmjdm.sync.fw.extparam.key.userInfoBean", userInfo);


            // The remote resource URL serves as the service key for this download.
            pushService(remoteResourceUrl, DmServerLibrarySheetContentsAndMetaDownloadIntentService.class, startValues);
        }
    }


}
