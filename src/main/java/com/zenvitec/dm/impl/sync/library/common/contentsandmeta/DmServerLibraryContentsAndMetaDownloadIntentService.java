/*
 * Downloads library contents and metadata from the server, excluding trial client contents. A
 * client id is computed by stripping the user home URL from a resource id. The user home URL comes
 * from the userInfoBean extra parameter. When only a server id is known, it is first mapped to a
 * resource id through the access utilities.
 */
package com.zenvitec.dm.impl.sync.library.common.contentsandmeta;

import com.zenvitec.dm.fw.sync.DmSyncUserInfoBean;
import com.zenvitec.dm.impl.sync.common.DmServerContentsDownloadIntentService;
import com.zenvitec.dm.impl.sync.library.common.DmLibrarySyncUtils;

public abstract class DmServerLibraryContentsAndMetaDownloadIntentService
	extends DmServerContentsDownloadIntentService
{
//-------------------------------------------------------------------------------------------------
	@Override
	protected boolean isSyncTargetClient(String clientId)
	{
		DmSyncClientLibraryContentsAndMetaProxy proxy = (DmSyncClientLibraryContentsAndMetaProxy) getContentsProxy();
		// A trial client id is reported as not a sync target, so it is left out of the download.
		return !(proxy.isTrialClientContents(clientId));
	}
//-------------------------------------------------------------------------------------------------
	@Override
	protected String generateClientId(String resourceId)
	{
		DmSyncUserInfoBean info = getDmSyncUserInfoBean("mmjdm.sync.fw.extparam.key.userInfoBean");
		return DmLibrarySyncUtils.getClientIdFromResourceId(resourceId, info.getUserHomeUrl());
	}
//-------------------------------------------------------------------------------------------------
	@Override
	protected String getClientIdFromServerId(String serverId)
	{
		// The server id is translated to a resource id before the home-URL prefix is removed.
		String resourceId = getAccessUtils().getResourceIdFromServerId(serverId);
		DmSyncUserInfoBean info = getDmSyncUserInfoBean("mmjdm.sync.fw.extparam.key.userInfoBean");
		return DmLibrarySyncUtils.getClientIdFromResourceId(resourceId, info.getUserHomeUrl());
	}
//-------------------------------------------------------------------------------------------------
}
