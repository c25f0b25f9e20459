/*
 * Queues one new-index upload service for each client id in the proxy's new-sync list. It returns
 * early when the list is null or empty. Each push carries only the user info bean.
 */
package com.zenvitec.dm.impl.sync.library.item.indexxml;

import com.zenvitec.dm.fw.sync.DmIntentServiceController;
import com.zenvitec.dm.fw.sync.DmSyncUserInfoBean;
import com.zenvitec.dm.impl.sync.common.DmDigitalCabinetAccessUtils;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.concurrent.ConcurrentHashMap;

/**
 * CreateしたOneResourceのインデックスXMLの同期を立ち上げるためのIntentServiceController
 */
public class DmNewLibraryItemIndexXMLUploadIntentServiceController extends DmIntentServiceController {
    /**
     * Eagerly created singleton reached only through getInstance.
     */
    private static DmNewLibraryItemIndexXMLUploadIntentServiceController _instance = new DmNewLibraryItemIndexXMLUploadIntentServiceController();
    
    private DmNewLibraryItemIndexXMLUploadIntentServiceController() {
        
    }
    
    public static DmNewLibraryItemIndexXMLUploadIntentServiceController getInstance() {
        return _instance;
    }
    
    /*
     * サービスを開始させる
     */
    @Override
    public void initIntentServices(DmSyncUserInfoBean userInfoBean) {

        //ローカル用のアクセス経路を設定
        new DmDigitalCabinetAccessUtils().init(userInfoBean);

        //ADDItemのClientリストを取得
        DmSyncClientItemIndexXMLProxy cproxy = new DmSyncClientItemIndexXMLProxy();
        // Unlike the update controller, no metadata type filter is applied, so every listed id is
        // pushed.
        ArrayList<String> addList = cproxy.getNewSyncList();
        if(addList==null || addList.size()<=0){
            return;
        }

        for (String clientId : addList) {

            //PushしなければいけないIntentServiceを追加する
            ConcurrentHashMap<String, Serializable> extendedParamMap = new ConcurrentHashMap<String, Serializable>();
            extendedParamMap.put("mmjdm.sync.fw.extparam.key.userInfoBean", userInfoBean);
            pushService(clientId, DmNewLibraryItemIndexXMLUploadIntentService.class, extendedParamMap);
        }
    }
}
