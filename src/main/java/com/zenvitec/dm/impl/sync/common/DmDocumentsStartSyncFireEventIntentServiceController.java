/*
 * Singleton controller that queues the document start-sync service with the user info bean, under
 * the key that beforeProcess(Intent) reads. The without-download variant also sets serverdownload
 * to false, so processOne() skips the server comparison.
 */
package com.zenvitec.dm.impl.sync.common;

import com.zenvitec.dm.fw.sync.DmIntentServiceController;
import com.zenvitec.dm.fw.sync.DmSyncUserInfoBean;

import java.io.Serializable;
import java.util.concurrent.ConcurrentHashMap;

public class DmDocumentsStartSyncFireEventIntentServiceController extends DmIntentServiceController
{
	private static DmDocumentsStartSyncFireEventIntentServiceController _instance = new DmDocumentsStartSyncFireEventIntentServiceController();

	private DmDocumentsStartSyncFireEventIntentServiceController()
	{
		super();
	}
	
	public static DmDocumentsStartSyncFireEventIntentServiceController getInstance()
	{
		return _instance;
	}
	
	@Override
	public void initIntentServices(DmSyncUserInfoBean userInfoBean)
	{
		ConcurrentHashMap<String, Serializable> extParams = new ConcurrentHashMap<String, Serializable>();
		// ConcurrentHashMap rejects null values, so a null userInfoBean makes this put throw
		// NullPointerException.
		extParams.put("mmjdm.sync.fw.extparam.key.userInfoBean", userInfoBean);
		
	    pushService(DmDocumentsStartSyncEventFireIntentService.class.getName(),DmDocumentsStartSyncEventFireIntentService.class,extParams);

	}
	
	public void initIntentServicesWithoutDownload(DmSyncUserInfoBean userInfoBean)
	{
		ConcurrentHashMap<String, Serializable> extParams = new ConcurrentHashMap<String, Serializable>();
		extParams.put("mmjdm.sync.fw.extparam.key.userInfoBean", userInfoBean);
		extParams.put("serverdownload", false);

	    pushService(DmDocumentsStartSyncEventFireIntentService.class.getName(),DmDocumentsStartSyncEventFireIntentService.class,extParams);

	}
}
