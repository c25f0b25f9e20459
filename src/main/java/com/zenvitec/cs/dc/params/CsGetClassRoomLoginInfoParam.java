/*
 * Sends the caller's own class login ID as the only request-specific entry, under "coLoginId",
 * even when it is null.
 */
package com.zenvitec.cs.dc.params;

import java.util.HashMap;

/**
 * DC クラスルームログイン関連情報取得パラメータ
 *
 */
public class CsGetClassRoomLoginInfoParam extends CsParamBaseAbstract{

	// DC仕様に沿い、必要なパラメータのみを指定
	public String coLoginId;	// 自分のクラスログインID

	@Override
	protected HashMap<String, Object> getBeanToMap() {
		final HashMap<String, Object> map = new HashMap<>();
		map.put("coLoginId",coLoginId);
		return map;
	}
}
