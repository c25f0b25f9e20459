/*
 * Sends a list of setting keys under the single key "key", the same name the file parameters use
 * for one string.
 */
package com.zenvitec.cs.dc.params;

import java.util.HashMap;
import java.util.List;

/**
 * クライアント設定取得のリクエストパラメータ
 */
public class CsGetClientSettingsParam extends CsParamBaseAbstract{
	public List<String> key;	// 必須 取得する設定のキーのリスト

	@Override
	protected HashMap<String, Object> getBeanToMap() {
		final HashMap<String, Object> map = new HashMap<>();
		map.put("key", key);
		return map;
	}
}
