/*
 * Puts groupId into a fresh map on each call; a null groupId stays in the map as a null entry.
 */
package com.zenvitec.cs.dc.params;

import java.util.HashMap;

/**
 * グループに属する全ユーザ取得のリクエストパラメータ
 */
public class CsGetAllUsersParam extends CsParamBaseAbstract{
	public String groupId;	// 対象グループ ID

	@Override
	protected HashMap<String, Object> getBeanToMap() {
		final HashMap<String, Object> map = new HashMap<>();
		map.put("groupId", groupId);
		return map;
	}
}
