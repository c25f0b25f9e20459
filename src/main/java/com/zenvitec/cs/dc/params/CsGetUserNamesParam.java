/*
 * Puts the user ID list itself under "userIds", null included. No other request-specific entry is
 * sent.
 */
package com.zenvitec.cs.dc.params;

import java.util.ArrayList;
import java.util.HashMap;

// ユーザ名一覧取得
public class CsGetUserNamesParam extends CsParamBaseAbstract{

	public ArrayList<String>  userIds; 		// 必須
	
	@Override
	protected HashMap<String, Object> getBeanToMap() {
		final HashMap<String, Object> map = new HashMap<>();
		map.put("userIds", userIds);
		return map;
	}
}
