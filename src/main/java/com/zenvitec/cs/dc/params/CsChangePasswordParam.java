/*
 * Puts the old and new passwords under their field names; either one left unset goes into the map
 * as null.
 */
package com.zenvitec.cs.dc.params;

import java.util.HashMap;

/**
 * パスワード変更のリクエストパラメータ
 */
public class CsChangePasswordParam extends CsParamBaseAbstract{
	public String passwordOld;	// 必須 現在のパスワード
	public String passwordNew;	// 必須 新しいパスワード

	@Override
	protected HashMap<String, Object> getBeanToMap() {
		final HashMap<String, Object> map = new HashMap<>();
		map.put("passwordOld", passwordOld);
		map.put("passwordNew", passwordNew);
		return map;
	}
}
