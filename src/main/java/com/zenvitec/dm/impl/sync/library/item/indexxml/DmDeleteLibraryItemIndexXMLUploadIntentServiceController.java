/*
 * Queues one delete-upload service for each client id that the item index-XML proxy lists for
 * deletion. It configures the access utility and returns at once when the delete list is null or
 * empty. Otherwise it pushes each id with only the user info bean as an extra parameter. No server
 * state is read.
 */
package com.zenvitec.dm.impl.sync.library.item.indexxml;

import com.zenvitec.dm.fw.sync.DmIntentServiceController;
import com.zenvitec.dm.fw.sync.DmSyncUserInfoBean;
import com.zenvitec.dm.impl.sync.common.DmDigitalCabinetAccessUtils;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.concurrent.ConcurrentHashMap;

public class DmDeleteLibraryItemIndexXMLUploadIntentServiceController extends DmIntentServiceController {
    /**
     * Eagerly created singleton reached only through getInstance.
     */
    private static DmDeleteLibraryItemIndexXMLUploadIntentServiceController _instance = new DmDeleteLibraryItemIndexXMLUploadIntentServiceController() ; 
            
    private DmDeleteLibraryItemIndexXMLUploadIntentServiceController() {
        
    }
    
    public static DmDeleteLibraryItemIndexXMLUploadIntentServiceController getInstance() {
        return _instance;
    }
    
    /*
     * サービスを開始させる
     */
    @Override
    public void initIntentServices(DmSyncUserInfoBean userInfoBean) {
        // Clientにdelete登録があるServiceしかPushする必要がないので現在のClientの状態を見て処理をするか決める
        new DmDigitalCabinetAccessUtils().init(userInfoBean);
        
        DmSyncClientItemIndexXMLProxy cproxy = new DmSyncClientItemIndexXMLProxy();
        ArrayList<String> deleteList = cproxy.getDeleteSyncList();
        if(deleteList==null || deleteList.size()<=0){
            return;
        }
        
        for (String clientId : deleteList) {
            
            //PushしなければいけないIntentServiceを追加する
            ConcurrentHashMap<String, Serializable> extendedParamMap = new ConcurrentHashMap<String, Serializable>();;
            extendedParamMap.put("mmjdm.sync.fw.extparam.key.userInfoBean", userInfoBean);
            pushService(clientId, DmDeleteLibraryItemIndexXMLUploadIntentService.class, extendedParamMap);
            
        }
    }

}
