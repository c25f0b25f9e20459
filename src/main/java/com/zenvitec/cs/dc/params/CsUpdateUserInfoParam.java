/*
 * Puts all five fields into the map under their field names.
 */
package com.zenvitec.cs.dc.params;

import java.util.HashMap;

/**
 * ユーザ情報更新のリクエストパラメータ
 */
public class CsUpdateUserInfoParam extends CsParamBaseAbstract{
	public String email;
	public String password;			// 必須 本人確認用の現在のパスワード
	public String name;				// ニックネーム
	public String updateLocale;		// 設定するロケール
	public String updateTimezone;	// 設定するタイムゾーン

	/**
	 * The new locale and time zone travel under their own keys, because stringify overwrites
	 * "locale" and "timezone" with the device's current values.
	 */
	@Override
	protected HashMap<String, Object> getBeanToMap() {
		final HashMap<String, Object> map = new HashMap<>();
		// Every key is always present, so a field left unset is sent as a null value rather than
		// left out.
		map.put("email", email);
		map.put("password", password);
		map.put("name", name);
		map.put("updateLocale", updateLocale);
		map.put("updateTimezone", updateTimezone);
		return map;
	}
}
