/*
 * Holds a file key and a local file path; getBeanToMap returns the key alone, and a key left unset
 * goes in as null.
 */
package com.zenvitec.cs.dc.params;

import java.util.HashMap;

/**
 * クライアント設定ファイル保存のリクエストパラメータ (マルチパートで送信)
 */
public class CsSetClientFileParam extends CsParamBaseAbstract{
	public String key;	// 必須 保存するファイルのキー
	public String url;	// 必須 送信するローカルファイルのパス

	/**
	 * The request is sent as multipart form data built from key and url, so the JSON map holds
	 * only the key.
	 */
	@Override
	protected HashMap<String, Object> getBeanToMap() {
		final HashMap<String, Object> map = new HashMap<>();
		map.put("key", key);
		return map;
	}
}
