/*
 * Puts email, password and name under their own names; all three keys are always present, with
 * null for a field left unset.
 */
package com.zenvitec.cs.dc.params;

import java.util.HashMap;

/**
 * ユーザ登録のリクエストパラメータ
 */
public class CsRegisterParam extends CsParamBaseAbstract{
	public String email;		// 必須
	public String password;		// 必須
	public String name;			// 必須 ニックネーム

	@Override
	protected HashMap<String, Object> getBeanToMap() {
		final HashMap<String, Object> map = new HashMap<>();
		map.put("email", email);
		map.put("password", password);
		map.put("name", name);
		return map;
	}
}
