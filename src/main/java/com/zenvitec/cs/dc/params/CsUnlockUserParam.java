/*
 * Puts lockToken into the map under the same key that the lock parameters use.
 */
package com.zenvitec.cs.dc.params;

import java.util.HashMap;

/**
 * ユーザロック解除のリクエストパラメータ
 */
public class CsUnlockUserParam extends CsParamBaseAbstract{
	public String lockToken;	// 必須 ロック取得時に渡したトークン

	@Override
	protected HashMap<String, Object> getBeanToMap() {
		final HashMap<String, Object> map = new HashMap<>();
		map.put("lockToken", lockToken);
		return map;
	}
}
