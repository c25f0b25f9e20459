/*
 * Class box join result that carries the drive ID.
 */
package com.zenvitec.cs.dc.response;

public class CsJoinClassBoxResponse extends CsResponseBaseAbstract{
	
	public String driveId;

}
