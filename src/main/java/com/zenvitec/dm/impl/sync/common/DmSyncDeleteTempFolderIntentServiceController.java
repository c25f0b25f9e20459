/*
 * Singleton controller whose initIntentServices queues one service,
 * DmSyncDeleteTempFolderIntentService, with an empty parameter map. It does the queuing through
 * pushService, inherited from DmIntentServiceController.
 */
package com.zenvitec.dm.impl.sync.common;

import com.zenvitec.dm.fw.sync.DmIntentServiceController;
import com.zenvitec.dm.fw.sync.DmSyncUserInfoBean;

import java.io.Serializable;
import java.util.concurrent.ConcurrentHashMap;

/**
 * 同期の最後に一時フォルダを削除するサービスを積むコントローラ
 */
public class DmSyncDeleteTempFolderIntentServiceController extends DmIntentServiceController
{
	private static DmSyncDeleteTempFolderIntentServiceController _instance = null;

	// singleton
	private DmSyncDeleteTempFolderIntentServiceController()
	{
	}

	/**
	 * This lazy singleton has no synchronization, so it must be called from one thread.
	 */
	public static DmSyncDeleteTempFolderIntentServiceController getInstance()
	{
		if( _instance == null )
		{
			_instance = new DmSyncDeleteTempFolderIntentServiceController();
		}
		return _instance;
	}

	/**
	 * The service needs no user info, so userInfo may be null and is not passed on.
	 */
	@Override
	public void initIntentServices( DmSyncUserInfoBean userInfo )
	{
		// A fresh, empty map is made on each call, so every queued entry gets its own map.
		ConcurrentHashMap<String, Serializable> extraParam = new ConcurrentHashMap<String, Serializable>();
		// Each call queues the service again; nothing here checks whether it is already queued.
		this.pushService( "DmSyncDeleteTempFolderIntentService", DmSyncDeleteTempFolderIntentService.class, extraParam );
	}
}
