/*
 * Decides which server documents need downloading by comparing the server's dead properties with
 * local client properties keyed by server id. It then queues one download service per document
 * that needs it. Directory entries are skipped. Temporary ids are either deleted from the server
 * or skipped, depending on a second isTemporaryServerId check. Each service is keyed by the full
 * URL and gets a copy of the dead properties and the user info bean.
 */
package com.zenvitec.dm.impl.sync.documents;

import com.zenvitec.cm.CmLog;
import com.zenvitec.dm.fw.sync.DmIntentServiceController;
import com.zenvitec.dm.fw.sync.DmSyncUserInfoBean;
import com.zenvitec.dm.impl.sync.common.DmDigitalCabinetAccessUtils;

import java.io.Serializable;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

/**
 * Server Document Download Intent Service Controller
 */
public class DmServerDocumentDownloadIntentServiceController extends DmIntentServiceController {

    private static DmServerDocumentDownloadIntentServiceController _instance;

    private DmServerDocumentDownloadIntentServiceController() {

    }

    /**
     * Creates the instance on the first call and returns that same instance afterwards.
     */
    public static DmServerDocumentDownloadIntentServiceController getInstance() {
        if (_instance == null) {
            _instance = new DmServerDocumentDownloadIntentServiceController();
        }
        return _instance;
    }


    @Override
	public void initIntentServices( DmSyncUserInfoBean userInfoBean ) {

		DmDigitalCabinetAccessUtils utils = new DmDigitalCabinetAccessUtils();
        utils.init(userInfoBean);

        Map<String, Map<String, String>> serverResouces = utils.getServerResourceDeadProperties(utils.getUserHomeUrl());

        // Keyed by server id, so the serverId dead property below can be used for the lookup
        // directly.
        Map<String, Map<String,Object>> localResourceToClientProperties =  new DmSyncClientDocumentsProxy().getAllClientDeadPropertiesDictWityServerIdKey() ;

        Iterator<String> iter = serverResouces.keySet().iterator() ;

        while( iter.hasNext() ){
            String resourceId = iter.next();

            if (resourceId.endsWith("/")) {
                continue;
            }
            if (utils.isTemporaryServerId(resourceId)) {
                // When the two-argument check also holds, the resource is deleted; otherwise it is
                // only logged and skipped, and is never queued in either case.
                if (utils.isTemporaryServerId(resourceId, true)) {
                    CmLog.warn("%s is temporary Id delete.", resourceId);
                    // Only the last path segment is kept and appended to the user home URL, so
                    // "a/b/t1" becomes "t1". With no slash, lastIndexOf returns -1 and the id is
                    // used whole.
                    int i = resourceId.lastIndexOf("/");
                    if (i >= 0) {
                        resourceId = resourceId.substring(i+1);
                    }
                    utils.deleteFromServer(utils.getUserHomeUrl() + resourceId);
                } else {
                    CmLog.warn("%s is temporary Id skipped.", resourceId);
                }
                continue;
            }

            // The id comes from this map's own key set, so this lookup finds an entry.
            Map<String, String> deadProps = serverResouces.get( resourceId );
            String serverid =  deadProps.get( "serverId" ) ;
            String url = utils.getServerUrl() + serverid;
            Map<String,Object> localClientProps = null ;
            if( localResourceToClientProperties.containsKey( serverid ) ){
                localClientProps = localResourceToClientProperties.get( serverid );
            }

            boolean downloadActive = true;

            if( localClientProps != null ){
                String clientLastsyncedrevision = (String)localClientProps.get( "lastSyncedRevision" );
                String serverLastSyncedRevision = deadProps.get( "lastSyncedRevision" );
                // Equal revisions, such as both being "7", mean the client is current and nothing
                // is queued. A null client revision, a different server revision or no local entry
                // leaves downloadActive true.
                if( clientLastsyncedrevision != null && clientLastsyncedrevision.equals(serverLastSyncedRevision ) ){
                    downloadActive = false;
                }
            }

            if( downloadActive ){
                // キューイングする必要がある
                ConcurrentHashMap<String , Serializable> extParams = new ConcurrentHashMap<String, Serializable>();
                // Copied into a HashMap because extParams values must be Serializable and the Map
                // interface is not; the copy is also independent of the server map.
                extParams.put( "mmjdm.sync.fw.extparam.key.deadProperties" , new HashMap<String,String>(deadProps) );
    		    extParams.put( "mmjdm.sync.fw.extparam.key.userInfoBean" , userInfoBean );
                this.pushService(url, DmServerDocumentDownloadIntentService.class, extParams);
            }
        }
	}

}
