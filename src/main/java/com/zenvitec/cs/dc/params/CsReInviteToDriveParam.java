/*
 * Builds the map from message only; driveId stays on the object and is never placed in the map.
 */
package com.zenvitec.cs.dc.params;

import java.util.HashMap;

/**
 * 共有ドライブへの再招待のリクエストパラメータ
 */
public class CsReInviteToDriveParam extends CsParamBaseAbstract{
	//クライアント処理に必須だがサーバにおいて不要な値を設定
	public String driveId;		// 必須 URL に埋め込まれる
	public String message;		// 任意 招待メッセージ

	@Override
	protected HashMap<String, Object> getBeanToMap() {
		final HashMap<String, Object> map = new HashMap<>();
		// message is left out when unset.
		if(message != null){
			map.put("message", message);
		}
		return map;
	}
}
