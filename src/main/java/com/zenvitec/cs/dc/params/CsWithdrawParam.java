/*
 * Puts the password under "password" in a fresh map on each call.
 */
package com.zenvitec.cs.dc.params;

import java.util.HashMap;

/**
 * 退会のリクエストパラメータ
 */
public class CsWithdrawParam extends CsParamBaseAbstract{
	public String password;	// 必須 本人確認用のパスワード

	@Override
	protected HashMap<String, Object> getBeanToMap() {
		final HashMap<String, Object> map = new HashMap<>();
		map.put("password", password);
		return map;
	}
}
