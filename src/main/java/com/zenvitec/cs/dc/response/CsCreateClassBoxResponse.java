/*
 * Class box creation result that adds a group ID and a drive ID to the base response.
 */
package com.zenvitec.cs.dc.response;

public class CsCreateClassBoxResponse extends CsResponseBaseAbstract {
	public String groupId;
	public String driveId;
}
