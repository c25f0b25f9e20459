/*
 * Puts driveId into the map, unlike the drive-member parameters, which keep it out.
 */
package com.zenvitec.cs.dc.params;

import java.util.HashMap;

/**
 * クラスボックスの参加コード取得のリクエストパラメータ
 */
public class CsGetClassCodeParam extends CsParamBaseAbstract{
	public String driveId;	// 必須 クラスボックスのドライブ ID

	@Override
	protected HashMap<String, Object> getBeanToMap() {
		final HashMap<String, Object> map = new HashMap<>();
		map.put("driveId", driveId);
		return map;
	}
}
