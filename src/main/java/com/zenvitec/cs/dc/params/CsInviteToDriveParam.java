/*
 * Builds a drive invitation from email and user ID lists plus a message. All three are put into
 * the map even when null.
 */
package com.zenvitec.cs.dc.params;

import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class CsInviteToDriveParam extends CsParamBaseAbstract{
	// 必須パラメータ
	public List<Map<String, Object>> emailList;		// 招待するユーザのメールアドレス
	public List<Map<String, Object>> userIdList;	// 招待するユーザのユーザID
	/**
	 * Not put into the map, so driveId is used only on the client side.
	 */
	public String driveId;							// 必須
	public String message;							// 必須

	@Override
	protected HashMap<String, Object> getBeanToMap() {
		final HashMap<String, Object> map = new HashMap<>();
		// 共有先設定
		map.put("emailList", emailList);
		map.put("userIdList", userIdList);
		map.put("message", message);
		return map;
	}
}
