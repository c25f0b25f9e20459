/*
 * Uploads new library contents with metadata, skipping trial client contents and deriving server
 * resource ids from the user home URL. On a conflict it downloads the server copy to a temporary
 * location and compares the cdUpdate value of the temporary metadata with the client's. If the
 * server value is larger, the download is applied in a proxy transaction. Otherwise the server id
 * is written to the client in a transaction, and the upload carries a last-synced revision built
 * from that id.
 */
package com.zenvitec.dm.impl.sync.library.common.contentsandmeta;

import com.zenvitec.dm.fw.sync.DmSyncUserInfoBean;
import com.zenvitec.dm.impl.sync.common.DmDigitalCabinetAccessUtils;
import com.zenvitec.dm.impl.sync.common.DmNewContentsUploadIntentService;
import com.zenvitec.dm.impl.sync.library.common.DmLibrarySyncUtils;

import java.util.concurrent.Callable;

public abstract class DmNewLibraryContentsAndMetaUploadIntentService
	extends DmNewContentsUploadIntentService
{
//-------------------------------------------------------------------------------------------------
	@Override
	protected boolean isSyncTargetClient(String clientId)
	{
		DmSyncClientLibraryContentsAndMetaProxy proxy = (DmSyncClientLibraryContentsAndMetaProxy) getContentsProxy();
		// Trial contents are never treated as upload targets.
		return !(proxy.isTrialClientContents(clientId));
	}
//-------------------------------------------------------------------------------------------------
	@Override
	protected StatusCode onConflict(final String clientId, double clientLastUpdate, final String resourceId, double serverUpdateDate)
	{
		/* コンフリクト時: サーバーとクライアントの更新日時を比較し、新しい方に合わせる */
		final DmSyncClientLibraryContentsAndMetaProxy p = (DmSyncClientLibraryContentsAndMetaProxy) getContentsProxy();
		final DmDigitalCabinetAccessUtils utils = getAccessUtils();
		
		/*
		 * 1. ダウンロードして中身を取得 
		 * 1.1 サーバーから一時ディレクトリにダウンロード
		 */
		p.writeContentsFilePathToTemporary(clientId, utils.downloadFromServer(resourceId, true).contentsFile);    
	    
	    /* 1.2 更新日時取得 */
	    double revisionUpdate = ((Number) p.getTemporaryMetaDataHashMap(clientId).get("cdUpdate")).doubleValue();
	    // Both metadata maps must hold a numeric cdUpdate. A missing key throws
	    // NullPointerException here, outside any catch.
	    double revisionHere   = ((Number) p.getClientMetaDictionaryForJson(clientId).get("cdUpdate")).doubleValue();
	    
	    /* 2. サーバーの方が新しい場合はダウンロードして更新する */
	    if(revisionHere < revisionUpdate)
	    {
			Callable<Void> transaction = new Callable<Void>()
			{
				@Override
				public Void call() throws Exception
				{
					downloadUpdate(clientId, resourceId);
					return null;
				}
			};
			try
			{
				p.executeTrans(transaction);
				// The status returned by downloadUpdate is not checked; Success is returned
				// whenever no exception escapes the transaction.
				return StatusCode.Success;
			}
			catch(Exception e)
			{
				// Any exception thrown inside the transaction, including one from downloadUpdate,
				// maps to FailSkipNext.
				return StatusCode.FailSkipNext;
			}
	    }
		
	    /* 3. クライアントの方が新しい場合はサーバーIDを登録してからアップロードする */
	    Callable<String> transaction = new Callable<String>()
	    {
			@Override
			public String call() throws Exception
			{
				String serverId = utils.getServerIdForResourceId(resourceId);
				p.setServerId(serverId, clientId);	/* write to client */
				return serverId;
			}
	    };
	    String now = null;
	    try
	    {
	    	now = p.executeTrans(transaction);
	    }
	    catch(Exception e)
	    {
	    	return StatusCode.FailSkipNext;
	    }
	    // now holds the server id returned by the transaction, so the revision uses the same id
	    // just written to the client.
	    return uploadUpdate(clientId, resourceId, utils.generateLastSyncedRevision(clientId, now));
	}
//-------------------------------------------------------------------------------------------------
	@Override
	protected String generateResourceIdOnServer(String clientId)
	{
		DmSyncUserInfoBean info = getDmSyncUserInfoBean("mmjdm.sync.fw.extparam.key.userInfoBean");
		return DmLibrarySyncUtils.getResourceIdFromClientId(clientId, info.getUserHomeUrl());
	}
//-------------------------------------------------------------------------------------------------
}
