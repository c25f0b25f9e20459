/*
 * Server lookup result with the server URL, the user and login IDs, qwd, and flags for on-premise
 * and ClassRoom servers.
 */
package com.zenvitec.cs.dc.response;

public class CsGetServerUrlResponse extends CsResponseBaseAbstract{
	
	public String serverUrl;
	public String userId;
	public String coLoginId;
	public boolean isOnPremise;
	public boolean isClassRoom;
	public String qwd;

}
