/*
 * Response that adds one untyped map of login entries, held in allList.
 */
package com.zenvitec.cs.dc.response;

import java.util.Map;

public class CsGetClassRoomLoginInfoResponse extends CsResponseBaseAbstract{

	public Map<String, Object> allList;
	
}
