/*
 * Uploads updated library contents and metadata, skipping trial client contents, and handles each
 * sync outcome the base class reports. On a conflict the server copy is downloaded to a temporary
 * location and the two cdUpdate values are compared. A larger server value applies the download;
 * otherwise the client is uploaded. When the client is the trunk it uploads directly. When the
 * server copy is deleted, it disconnects the client from the server and then uploads it as new.
 * The before and after hooks do nothing and report Success.
 */
package com.zenvitec.dm.impl.sync.library.common.contentsandmeta;

import com.zenvitec.dm.impl.sync.common.DmDigitalCabinetAccessUtils;
import com.zenvitec.dm.impl.sync.common.DmUpdateContentsUploadIntentService;

import java.util.concurrent.Callable;

public abstract class DmUpdateLibraryContentsAndMetaUploadIntentService
	extends DmUpdateContentsUploadIntentService
{
//-------------------------------------------------------------------------------------------------
	@Override
	protected boolean isSyncTargetClient(String clientId)
	{
		DmSyncClientLibraryContentsAndMetaProxy proxy = (DmSyncClientLibraryContentsAndMetaProxy) getContentsProxy();
		return !(proxy.isTrialClientContents(clientId));
	}
//-------------------------------------------------------------------------------------------------
	@Override
	protected StatusCode onConflict(String clientId, double clientLastUpdate, String resourceId, double serverUpdateDate)
	{
		/* コンフリクト時: サーバーとクライアントの更新日時を比較し、新しい方に合わせる */
		DmSyncClientLibraryContentsAndMetaProxy p = (DmSyncClientLibraryContentsAndMetaProxy) getContentsProxy();
		DmDigitalCabinetAccessUtils utils = getAccessUtils();
		
		/*
		 * 1. ダウンロードして中身を取得 
		 * 1.1 サーバーから一時ディレクトリにダウンロード
		 */
		p.writeContentsFilePathToTemporary(clientId, utils.downloadFromServer(resourceId, true).contentsFile);    
	    
	    /* 1.2 更新日時取得 */
	    double revisionUpdate = ((Number) p.getTemporaryMetaDataHashMap(clientId).get("cdUpdate")).doubleValue();
	    // Both maps must hold a numeric cdUpdate, or a NullPointerException or ClassCastException
	    // escapes this method.
	    double revisionHere   = ((Number) p.getClientMetaDictionaryForJson(clientId).get("cdUpdate")).doubleValue();
	    
	    /* 2. サーバーの方が新しい場合はダウンロードして更新する */
	    if(revisionHere < revisionUpdate) { return downloadUpdate(clientId, resourceId); }
	    
	    /* 3. クライアントの方が新しい場合はアップロードする */
	    StatusCode status = uploadUpdate(clientId, resourceId, utils.generateLastSyncedRevision(clientId, utils.getServerIdForResourceId(resourceId)));
	    // The end message is sent only when the upload returned Success.
	    if(StatusCode.Success == status) { sendOneContentsUploadEndMessage(clientId); }
	    return status;
	}
//-------------------------------------------------------------------------------------------------
	@Override
	protected StatusCode onClientIsTrunk(String clientId, double clientLastUpdate, String resourceId, double serverUpdateDate)
	{
		DmDigitalCabinetAccessUtils utils = getAccessUtils();
		StatusCode status = uploadUpdate(clientId, resourceId, utils.generateLastSyncedRevision(clientId, utils.getServerIdForResourceId(resourceId)));
		if(StatusCode.Success == status) { sendOneContentsUploadEndMessage(clientId); }
		return status;
	}
//-------------------------------------------------------------------------------------------------
	@Override
	public StatusCode beforeProcess() { return StatusCode.Success; }
	/**
	 * Both hooks return Success without doing any work.
	 */
	@Override
	public StatusCode afterProcess() { return StatusCode.Success; }
//-------------------------------------------------------------------------------------------------
	@Override
	protected StatusCode onServerIsDeleted(final String clientId, double clientLastUpdate, String resourceId)
	{
		final DmSyncClientLibraryContentsAndMetaProxy proxy = (DmSyncClientLibraryContentsAndMetaProxy) getContentsProxy();
		final DmDigitalCabinetAccessUtils utils = getAccessUtils();
		
		Callable<Void> transaction = new Callable<Void>()
		{
			@Override
			public Void call() throws Exception
			{
				boolean result = proxy.disconnectFromServer(clientId);
				// A false disconnect is turned into an exception, so the catch maps it to
				// FailSkipNext and no upload is attempted.
				if(!result) { throw new Exception(); }
				return null;
			}
		};
		try
		{
			proxy.executeTrans(transaction);
		}
		catch(Exception e)
		{
			return StatusCode.FailSkipNext;
		}
		
		StatusCode status = uploadNew(clientId, resourceId, utils.generateLastSyncedRevision(clientId, utils.getServerIdForResourceId(resourceId)));
		if(StatusCode.Success != status)
		{
			// After a failed new upload, the resource is deleted from the server and a skipped
			// message is sent. The upload's own failure status is still returned.
			utils.deleteFromServer(resourceId);
			sendOneContentsUploadSkippedMessage(clientId);
			return status;
		}
		else
		{
			sendOneContentsUploadEndMessage(clientId);
			return status;
		}
	}
//-------------------------------------------------------------------------------------------------
}
