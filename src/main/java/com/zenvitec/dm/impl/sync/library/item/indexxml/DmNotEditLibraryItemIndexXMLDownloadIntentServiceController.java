/*
 * Finds local items on the no-edit list that no longer exist on the server, and queues a not-edit
 * service for each one. It reads the server dead properties under the user's home URL and the
 * proxy's no-edit list. Every client id whose server id appears on the server is removed from that
 * list. What remains is pushed with the user info bean.
 */
package com.zenvitec.dm.impl.sync.library.item.indexxml;

import com.zenvitec.dm.fw.sync.DmIntentServiceController;
import com.zenvitec.dm.fw.sync.DmSyncUserInfoBean;
import com.zenvitec.dm.impl.sync.common.DmDigitalCabinetAccessUtils;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

public class DmNotEditLibraryItemIndexXMLDownloadIntentServiceController extends DmIntentServiceController {
    private static DmNotEditLibraryItemIndexXMLDownloadIntentServiceController _instance = new DmNotEditLibraryItemIndexXMLDownloadIntentServiceController() ; 
            
    private DmNotEditLibraryItemIndexXMLDownloadIntentServiceController() {
        
    }
    
    public static DmNotEditLibraryItemIndexXMLDownloadIntentServiceController getInstance() {
        return _instance;
    }
    
    /*
     * サービスを開始させる
     */
    @Override
    public void initIntentServices(DmSyncUserInfoBean userInfoBean) {

        // サーバ上のOneResourceの情報を取得
        DmDigitalCabinetAccessUtils utils = new DmDigitalCabinetAccessUtils();
        utils.init(userInfoBean);
        Map<String, Map<String, String>> serverResourceList = utils.getServerResourceDeadProperties(utils.getUserHomeUrl());
        
        DmSyncClientItemIndexXMLProxy cproxy = new DmSyncClientItemIndexXMLProxy();
        // This list is changed in the loop below; remove with a String argument drops the first
        // matching element.
        ArrayList<String> noEditList = cproxy.getNoEditList();
        //サーバーに存在するものは対象からはずす
        for (String serverResourceHref : serverResourceList.keySet()) {
            if (serverResourceHref.endsWith("/")) {
                //oneResourceは対象外
                continue;
            }
            
            // Temporary hrefs are never matched against clients, so they never take a client off
            // the list.
            if (utils.isTemporaryServerId(serverResourceHref)) {
                continue;
            }
            // サーバーURL以降の文字列をServerIdとしてClientIdを取得する
            String subStr = serverResourceHref.substring(utils.getServerUrl().length());
            String clientKeyId = cproxy.getClientIdFromServerId(subStr);
            // A server id with no local client gives null and leaves the list unchanged.
            if(clientKeyId!=null && noEditList.contains(clientKeyId)){
                noEditList.remove(clientKeyId);
            }
        }
        
        // The ids left are no-edit items with no matching server resource.
        for (String clientId : noEditList) {
            
            //Pushしなければいけないサービスを追加する
            ConcurrentHashMap<String, Serializable> extendedParamMap = new ConcurrentHashMap<String, Serializable>();;
            extendedParamMap.put("mmjdm.sync.fw.extparam.key.userInfoBean", userInfoBean);
            pushService(clientId, DmNotEditLibraryItemIndexXMLDownloadIntentService.class, extendedParamMap);
        }
    }
}
