/*
 * Converts between client ids and server resource ids. A resource id is the user home URL, forced
 * to end in a slash, followed by the escaped client id; the reverse drops that prefix and
 * unescapes the rest.
 */
package com.zenvitec.dm.impl.sync.library.common;

import com.zenvitec.cm.CmLocalIdManager;

public class DmLibrarySyncUtils
{
	private DmLibrarySyncUtils()
	{
		super();
	}
	
	public static String getResourceIdFromClientId(String clientId, String userHomeUrl)
	{
		if((null != userHomeUrl) && !(userHomeUrl.endsWith("/"))) { userHomeUrl += "/"; }
		
		String resourceId = CmLocalIdManager.escapeString(clientId);
		
		return userHomeUrl + resourceId;
	}
	
	public static String getClientIdFromResourceId(String resourceId, String userHomeUrl)
	{
		if(null == resourceId) { return null; }
		
		if(null == userHomeUrl) { userHomeUrl = ""; }
		else if(!userHomeUrl.endsWith("/")) { userHomeUrl += "/"; }
		
		int userHomeUrlLength = userHomeUrl.length();
		// Only the prefix length is used. For example, home "h" becomes "h/", so the first two
		// characters are dropped.
		String clientId = resourceId.substring(userHomeUrlLength);
		clientId = CmLocalIdManager.unescapeString(clientId);
		
		return clientId;
	}
}
