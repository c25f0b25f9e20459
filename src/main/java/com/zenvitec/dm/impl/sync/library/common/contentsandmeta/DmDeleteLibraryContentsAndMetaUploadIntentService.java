/*
 * Resolves a conflict during the delete upload of library contents by keeping the server's
 * version. It downloads the server update into the client, then detaches the client record from
 * the server inside a proxy transaction. Finally it marks the delete sync as ended and sends the
 * end message. Client ids are derived from resource ids through the user home URL held in the
 * userInfoBean extra parameter.
 */
package com.zenvitec.dm.impl.sync.library.common.contentsandmeta;

import com.zenvitec.dm.fw.sync.DmIntentService;
import com.zenvitec.dm.fw.sync.DmSyncUserInfoBean;
import com.zenvitec.dm.impl.sync.common.DmDeleteContentsUploadIntentService;
import com.zenvitec.dm.impl.sync.common.IDmSyncClientContentsCproxy;
import com.zenvitec.dm.impl.sync.library.common.DmLibrarySyncUtils;

import java.util.concurrent.Callable;

public abstract class DmDeleteLibraryContentsAndMetaUploadIntentService
	extends DmDeleteContentsUploadIntentService
{
//-------------------------------------------------------------------------------------------------
	@Override
	protected StatusCode onConflict(final String clientId, double clientLastUpdate, final String resourceId, double serverUpdateDate)
	{
		/* サーバー側の更新をダウンロードし、クライアントをサーバーから切り離す */
		final IDmSyncClientContentsCproxy proxy = getContentsProxy();
		// The download uses a client id regenerated from resourceId rather than the clientId
		// argument.
		StatusCode status = downloadUpdate(generateClientId(resourceId), resourceId);
		if(StatusCode.Success == status)
		{
			Callable<StatusCode> transaction = new Callable<DmIntentService.StatusCode>()
			{
				@Override
				public StatusCode call() throws Exception
				{
					/* 1. サーバーとの接続を切り離す */
					boolean result = proxy.disconnectFromServer(clientId);
					// A false result becomes FailSkipNext, which returns before the sync status is
					// touched.
					return (result) ? (StatusCode.Success): (StatusCode.FailSkipNext);
				}
			};
			boolean comp = false;
			try
			{
				status = proxy.executeTrans(transaction);
				comp = StatusCode.Success == status;
			}
			catch(Exception e) { comp = false; status = StatusCode.FailSkipNext; } 
			if(!comp) { return status; }
		}
		else
		{
			return status;
		}
		
		/* 分離したためサーバーから削除する必要は無いので、削除同期として同期状態を終了として同期対象から外す */
		proxy.setEndToDeleteSyncStatus(clientId);
		sendDeleteContentUploadEndMessage(clientId);
		return status;
	}
//-------------------------------------------------------------------------------------------------
	@Override
	protected String generateClientId(String resourceId)
	{
		DmSyncUserInfoBean info = getDmSyncUserInfoBean("mmjdm.sync.fw.extparam.key.userInfoBean");
		return DmLibrarySyncUtils.getClientIdFromResourceId(resourceId, info.getUserHomeUrl());
	}
//-------------------------------------------------------------------------------------------------
}
