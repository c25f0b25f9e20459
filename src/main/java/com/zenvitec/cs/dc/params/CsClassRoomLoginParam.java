/*
 * Builds the classroom login request map. The four public fields go in under keys that match their
 * names. The base class adds the common device fields when it serializes the map.
 */
package com.zenvitec.cs.dc.params;

import java.util.HashMap;

/**
 * DC クラスルームログインパラメータ
 *
 *
 */
public class CsClassRoomLoginParam extends CsParamBaseAbstract {

	// DC API仕様で指定される値を設定
	public String coLoginId;	// クラスログインID  (必須)
	public String classGroupId;	// 作成したクラス/グループのグループID (必須)
	public String idNumber; 	// 本人であることを確認するための番号(例えば、生徒番号等) 
	public String password;  	// パスワード 

	@Override
	protected HashMap<String, Object> getBeanToMap() {

		// Fields that are null are still put, so each of the four keys is always present.
		final HashMap<String, Object> map = new HashMap<>();

		// マップに必須項目を設定
		map.put("coLoginId", coLoginId);
		map.put("classGroupId", classGroupId);

		map.put("idNumber", idNumber);

		// マップにオプション項目を設定
		map.put("password", password);
		return map;
	}

}
