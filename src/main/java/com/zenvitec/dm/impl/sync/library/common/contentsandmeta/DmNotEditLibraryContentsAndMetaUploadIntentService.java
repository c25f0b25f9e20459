/*
 * Narrows the not-edited upload sync for library contents and metadata so that client entries
 * whose contents are trial contents are left out, while the rest of the upload flow stays with the
 * base service.
 */
package com.zenvitec.dm.impl.sync.library.common.contentsandmeta;

import com.zenvitec.dm.impl.sync.common.DmNotEditContentsUploadIntentService;

/**
 * ライブラリのコンテンツとメタのうち、クライアントで編集されていないものを扱う IntentService の基底.
 * サーバから消えたものはクライアントからも消し、リカバリ時は新規としてアップロードする.
 */
public abstract class DmNotEditLibraryContentsAndMetaUploadIntentService
	extends DmNotEditContentsUploadIntentService
{
//-------------------------------------------------------------------------------------------------
	@Override
	protected boolean isSyncTargetClient(String clientId)
	{
		// Requires the contents proxy to be a DmSyncClientLibraryContentsAndMetaProxy; any other
		// proxy type makes this cast throw ClassCastException.
		DmSyncClientLibraryContentsAndMetaProxy proxy = (DmSyncClientLibraryContentsAndMetaProxy) getContentsProxy();
		return !(proxy.isTrialClientContents(clientId));
	}
//-------------------------------------------------------------------------------------------------
}
