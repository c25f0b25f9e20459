/*
 * Puts email into a fresh map; an address left unset is sent as a null entry.
 */
package com.zenvitec.cs.dc.params;

import java.util.HashMap;

/**
 * パスワード再発行のリクエストパラメータ
 */
public class CsResetPasswordParam extends CsParamBaseAbstract{
	public String email;	// 必須 再発行したパスワードを送るアドレス

	@Override
	protected HashMap<String, Object> getBeanToMap() {
		final HashMap<String, Object> map = new HashMap<>();
		map.put("email", email);
		return map;
	}
}
