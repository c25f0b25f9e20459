/*
 * Queues one upload service for each locally updated item. After configuring the access utility,
 * it asks the item proxy for the update list and returns early when that list is null or empty. It
 * then drops items whose metadata type is "system" or "download". Each remaining client id is
 * pushed with the user info bean as its only extra parameter.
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

/**
 * 更新のあったOneResourceの同期を立ち上げるためのIntentServiceController
 */
public class DmUpdateLibraryItemContentsAndMetaUploadIntentServiceController extends DmIntentServiceController {
    /**
     * Created on the first getInstance call, unlike the sibling controllers, which build their
     * singleton when the class loads.
     */
    private static DmUpdateLibraryItemContentsAndMetaUploadIntentServiceController _instance;
    
    private DmUpdateLibraryItemContentsAndMetaUploadIntentServiceController() {
        
    }
    
    public static DmUpdateLibraryItemContentsAndMetaUploadIntentServiceController getInstance() {
        if (_instance == null) {
            _instance = new DmUpdateLibraryItemContentsAndMetaUploadIntentServiceController();
        }
        return _instance;
    }
    
    @Override
    public void initIntentServices(DmSyncUserInfoBean userInfoBean) {

        //ローカル用のアクセス経路を設定
        new DmDigitalCabinetAccessUtils().init(userInfoBean);
        
        //UpdateするOneResourceのclientIdを取得
        DmSyncClientItemContentsAndMetaProxy cproxy = new DmSyncClientItemContentsAndMetaProxy();
        ArrayList<String> addList = cproxy.getUpdateSyncList();
        if(addList==null || addList.size()<=0){
            return;
        }
        DmLibraryItemMetaDataManager cMetaDataManager = DmLibraryItemMetaDataManager.getInstance();
        for (String clientId : addList) {
            
            //system、downloadタイプのItemは対象外
            DmLibraryItemMetaData itemMeta = (DmLibraryItemMetaData)cMetaDataManager.getMetaData(clientId);
            // Items with no metadata, or with a null type, pass the filter and are pushed. Only
            // exact lowercase matches of the two type names are excluded.
            if(itemMeta!=null && itemMeta.getType()!=null){
                String type = itemMeta.getType();
                if(type.equals("system") || type.equals("download"))
                {
                    continue;
                }
            }
            ConcurrentHashMap<String, Serializable> extendedParamMap = new ConcurrentHashMap<String, Serializable>();
            extendedParamMap.put("mmjdm.sync.fw.extparam.key.userInfoBean", userInfoBean);
            // The client id serves as the service key here, where the download controller uses a
            // server URL.
            pushService(clientId, DmUpdateLibraryItemContentsAndMetaUploadIntentService.class, extendedParamMap);
        }
        
    }

}
