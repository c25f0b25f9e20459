/*
 * Drive entry result holding a list of entry maps, a separate map named urimap, and a uid string.
 */
package com.zenvitec.cs.dc.response;

import java.util.List;
import java.util.Map;

public class CsGetDriveEntryInfoResponse  extends CsResponseBaseAbstract{
	
	public List<Map<String,Object>> list;
	public Map<String,Object> urimap;
	public String uid;
	
}
