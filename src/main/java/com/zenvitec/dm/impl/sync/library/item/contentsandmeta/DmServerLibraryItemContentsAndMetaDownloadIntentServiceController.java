/*
 * Decides which server-side items need downloading and queues one download service for each. It
 * reads the dead properties of every resource under the user's home URL, and all local item dead
 * properties keyed by server id. It then walks the server entries. Hrefs ending in "/" and
 * temporary ids are passed over, and some temporary ids are also deleted from the server. An item
 * is pushed unless its local copy has the same lastSyncedRevision as the server. Each pushed
 * service gets the item URL, a copy of the server dead properties and the user info bean.
 */
package com.zenvitec.dm.impl.sync.library.item.contentsandmeta;

import com.zenvitec.cm.CmLog;
import com.zenvitec.dm.fw.sync.DmIntentServiceController;
import com.zenvitec.dm.fw.sync.DmSyncUserInfoBean;
import com.zenvitec.dm.impl.sync.common.DmDigitalCabinetAccessUtils;

import java.io.Serializable;
import java.util.HashMap;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

public class DmServerLibraryItemContentsAndMetaDownloadIntentServiceController extends DmIntentServiceController {
    /**
     * Eagerly created singleton; the private constructor leaves getInstance as the only way to
     * reach it.
     */
    private static DmServerLibraryItemContentsAndMetaDownloadIntentServiceController _instance = new DmServerLibraryItemContentsAndMetaDownloadIntentServiceController();

    private DmServerLibraryItemContentsAndMetaDownloadIntentServiceController() {}

    public static DmServerLibraryItemContentsAndMetaDownloadIntentServiceController getInstance() {
        return _instance;
    }

    /*
     * サービスを開始させる
     */
    @Override
    public void initIntentServices(DmSyncUserInfoBean userInfoBean) {

        // ServerのoneResourceの情報を取得
        DmDigitalCabinetAccessUtils utils = new DmDigitalCabinetAccessUtils();
        // Configures the utility from the user info bean before any of the URL lookups below.
        utils.init(userInfoBean);
        Map<String, Map<String, String>> serverList = utils.getServerResourceDeadProperties(utils.getUserHomeUrl());

        //クライアント側の各oneResourceのdeadPropertyを参照して同期の対象を絞り込む

        DmSyncClientItemContentsAndMetaProxy cproxy = new DmSyncClientItemContentsAndMetaProxy();
        Map<String, Map<String,Object>> ClientList = cproxy.getAllClientDeadPropertiesDictWityServerIdKey();

        for (String serverResourceHref : serverList.keySet()) {
            if (serverResourceHref.endsWith("/")) {
                //oneResourceは対象外
                continue;
            }

            if (utils.isTemporaryServerId(serverResourceHref)) {
                // The two-argument check with true chooses between deleting and only logging. Both
                // branches continue the loop, so a temporary id never gets a download.
                if (utils.isTemporaryServerId(serverResourceHref, true)) {
                    CmLog.warn("%s is temporary Id delete.", serverResourceHref);

                    String tmpId = serverResourceHref;
                    // Keeps only the last path segment as the id. For "a/b/tmp1", lastIndexOf
                    // gives 3 and substring(4) gives "tmp1", which is appended to the home URL. A
                    // href with no slash is used whole.
                    int index = tmpId.lastIndexOf("/");
                    if (index >= 0) {
                        tmpId = tmpId.substring(index + 1);
                    }
                    utils.deleteFromServer(utils.getUserHomeUrl() + tmpId);
                } else {
                    CmLog.warn("%s is temporary Id skipped.", serverResourceHref);
                }
                continue;
            }
            Map<String, String> serverDeadPropertyMap = serverList.get(serverResourceHref);
            String sId = serverDeadPropertyMap.get("serverId");
            // The item URL is built from the server URL and the "serverId" dead property, not from
            // the href being iterated.
            String url = utils.getServerUrl() + sId;
            boolean onSync = true;
            
            //Item は Client側に存在しなければonSyncにしてしまってよい
            Map<String, Object> clientDeadPropertyMap = null;
            if(ClientList.containsKey(sId)){
                clientDeadPropertyMap = ClientList.get(sId);
                
            }
            if(clientDeadPropertyMap!=null){
                String revisionId = (String) clientDeadPropertyMap.get("lastSyncedRevision");
                String revisionIdServer = serverDeadPropertyMap.get("lastSyncedRevision");
                // Only equal, non-null revisions skip the item. Client "r5" against server "r5"
                // skips; a null client revision or a missing client entry always downloads.
                if(revisionId!=null && revisionId.equals(revisionIdServer)){
                        onSync = false;
                }
            }
            if(onSync == false){
                continue;
            }
            
            //PushしなければいけないIntentServiceを追加する
            ConcurrentHashMap<String, Serializable> extendedParamMap = new ConcurrentHashMap<String, Serializable>();
            // put needs a Serializable value, so the server properties are copied into a HashMap
            // rather than passed as the Map interface.
            extendedParamMap.put("mmjdm.sync.fw.extparam.key.deadProperties", new HashMap<>(serverDeadPropertyMap));
            extendedParamMap.put("mmjdm.sync.fw.extparam.key.userInfoBean", userInfoBean);

            pushService(url, DmServerLibraryItemContentsAndMetaDownloadIntentService.class, extendedParamMap);
        }
    }
}
