/*
 * Sends the join code as the only request-specific entry, under "joinCode", null included.
 */
package com.zenvitec.cs.dc.params;

import java.util.HashMap;

public class CsJoinClassBoxParam extends CsParamBaseAbstract{
	public String joinCode;
	
	@Override
	protected HashMap<String, Object> getBeanToMap() {

		final HashMap<String, Object> map = new HashMap<>();
		
		map.put("joinCode", joinCode);
		return map;
	}
}
