/*
 * Request parameters that carry one log list under the key logList; a list left unset goes in as a
 * null value.
 */
package com.zenvitec.cs.dc.params;

import java.util.HashMap;
import java.util.List;

/**
 * API 利用ログ登録のリクエストパラメータ
 */
public class CsAddApiLogParam extends CsParamBaseAbstract{
	public List<Object> logList;	// 必須 送信するログのリスト

	@Override
	protected HashMap<String, Object> getBeanToMap() {
		final HashMap<String, Object> map = new HashMap<>();
		map.put("logList", logList);
		return map;
	}
}
