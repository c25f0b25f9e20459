/*
 * Holds a group name for creating a class box and sends it as the single "groupName" entry.
 */
package com.zenvitec.cs.dc.params;

import java.util.HashMap;

public class CsCreateClassBoxParam extends CsParamBaseAbstract{		
	// DC API仕様で指定される値を設定
	public	String	groupName;
	
	@Override
	protected HashMap<String, Object> getBeanToMap() {
		final HashMap<String, Object> map = new HashMap<>();
		map.put("groupName", groupName);
		return map;
		}
	}
