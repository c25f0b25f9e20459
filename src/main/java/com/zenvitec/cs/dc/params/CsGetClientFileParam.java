/*
 * Puts the file key under "key"; a key left unset goes in as a null entry.
 */
package com.zenvitec.cs.dc.params;

import java.util.HashMap;

/**
 * クライアント設定ファイル取得のリクエストパラメータ
 */
public class CsGetClientFileParam extends CsParamBaseAbstract{
	public String key;	// 必須 取得するファイルのキー

	@Override
	protected HashMap<String, Object> getBeanToMap() {
		final HashMap<String, Object> map = new HashMap<>();
		map.put("key", key);
		return map;
	}
}
