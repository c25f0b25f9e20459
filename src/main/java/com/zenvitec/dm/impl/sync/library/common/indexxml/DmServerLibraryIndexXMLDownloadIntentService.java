/*
 * Adapts the generic server-content download service to library index XML. Client ids are derived
 * from server resource ids relative to the user's home URL. When starting from a server id, it is
 * first converted to a resource id through the access utils and then mapped the same way. Both
 * mappings read the user info bean from the service's extra parameters. No client id is filtered
 * out as a sync target.
 */
package com.zenvitec.dm.impl.sync.library.common.indexxml;

import com.zenvitec.dm.fw.sync.DmSyncUserInfoBean;
import com.zenvitec.dm.impl.sync.common.DmServerContentsDownloadIntentService;
import com.zenvitec.dm.impl.sync.library.common.DmLibrarySyncUtils;

public abstract class DmServerLibraryIndexXMLDownloadIntentService extends DmServerContentsDownloadIntentService 
{
	@Override
	protected String generateClientId( String resourceId ) 
	{
		DmSyncUserInfoBean userInfo = this.getDmSyncUserInfoBean( "mmjdm.sync.fw.extparam.key.userInfoBean" );
		return DmLibrarySyncUtils.getClientIdFromResourceId( resourceId, userInfo.getUserHomeUrl() );
	}

	/*! 
		@method
		@abstract	get client id from server id
		
		@param	serverId  				server id
		@return	client id
	*/
	@Override
	protected String getClientIdFromServerId( String serverId )
	{
		DmSyncUserInfoBean userInfo = this.getDmSyncUserInfoBean( "mmjdm.sync.fw.extparam.key.userInfoBean" );
		// The server id becomes a resource id first, so both id mappings share one
		// resource-to-client rule.
		String resourceId = this.getAccessUtils().getResourceIdFromServerId(serverId);
		return DmLibrarySyncUtils.getClientIdFromResourceId( resourceId, userInfo.getUserHomeUrl() );
	}

	@Override
	protected boolean isSyncTargetClient(String clientId) 
	{
		// Always true, so every client id counts as a sync target here.
		return true;
	}
}
