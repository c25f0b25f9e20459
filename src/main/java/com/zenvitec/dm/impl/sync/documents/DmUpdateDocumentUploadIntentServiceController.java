/*
 * Queues one upload intent service for each document name in the update sync list from the
 * documents proxy. Each service receives the user info under the userInfoBean extra-parameter key.
 * A single shared controller is reached through getInstance. initIntentServices first initializes
 * an access-utilities object with the user info, then reads the list and pushes the services keyed
 * by document name.
 */
package com.zenvitec.dm.impl.sync.documents;

import com.zenvitec.dm.fw.sync.DmIntentServiceController;
import com.zenvitec.dm.fw.sync.DmSyncUserInfoBean;
import com.zenvitec.dm.impl.sync.common.DmDigitalCabinetAccessUtils;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.concurrent.ConcurrentHashMap;

public class DmUpdateDocumentUploadIntentServiceController
	extends DmIntentServiceController
{
	private static DmUpdateDocumentUploadIntentServiceController _instance;
	
	private DmUpdateDocumentUploadIntentServiceController()
	{
		super();
	}
	
	public static DmUpdateDocumentUploadIntentServiceController getInstance()
	{
		if(null == _instance) { _instance = new DmUpdateDocumentUploadIntentServiceController(); }
		return _instance;
	}
	
	@Override
	public void initIntentServices(DmSyncUserInfoBean userInfo)
	{
		/* initialize accessutils by userInfo. */
		DmDigitalCabinetAccessUtils utils = new DmDigitalCabinetAccessUtils();
		utils.init(userInfo);
		
		/* get sync list */
		ArrayList<String> list = new DmSyncClientDocumentsProxy().getUpdateSyncList();
		if((null != list) && (0 < list.size()))
		{
			for(String documentName : list)
			{
				// Each document gets a fresh map, and every map holds the same userInfo object.
				ConcurrentHashMap<String, Serializable> extParams = new ConcurrentHashMap<String, Serializable>();
				extParams.put("mmjdm.sync.fw.extparam.key.userInfoBean", userInfo);
				pushService(documentName, DmUpdateDocumentUploadIntentService.class, extParams);
			}
		}
	}
}
