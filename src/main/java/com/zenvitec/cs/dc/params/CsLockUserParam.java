/*
 * Puts lockToken into the map under the same key that the unlock parameters use.
 */
package com.zenvitec.cs.dc.params;

import java.util.HashMap;

/**
 * 同期のためのユーザロック取得のリクエストパラメータ
 */
public class CsLockUserParam extends CsParamBaseAbstract{
	public String lockToken;	// 必須 ロックを識別するトークン

	@Override
	protected HashMap<String, Object> getBeanToMap() {
		final HashMap<String, Object> map = new HashMap<>();
		map.put("lockToken", lockToken);
		return map;
	}
}
