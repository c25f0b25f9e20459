/*
 * Builds the map from userList only; driveId is held for the caller and is never put in the map.
 */
package com.zenvitec.cs.dc.params;

import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * 共有ドライブメンバーの種別 (管理者/一般) を更新するリクエストパラメータ
 */
public class CsUpdateMemberTypeParams extends CsParamBaseAbstract{
	//クライアント処理に必須だがサーバにおいて不要な値を設定
	public String driveId;							// 必須 URL に埋め込まれる
	public List<Map<String, Object>> userList;		// 必須 更新するユーザと種別のリスト

	@Override
	protected HashMap<String, Object> getBeanToMap() {
		final HashMap<String, Object> map = new HashMap<>();
		map.put("userList", userList);
		return map;
	}
}
