/*
 * Sends only the accept flag, as a boxed Boolean that is false unless set; driveId never enters
 * the map.
 */
package com.zenvitec.cs.dc.params;

import java.util.HashMap;

/**
 * 共有ドライブへの招待に応答するリクエストパラメータ
 */
public class CsReplyToDriveParam extends CsParamBaseAbstract{
	//クライアント処理に必須だがサーバにおいて不要な値を設定
	public String driveId;		// 必須 URL に埋め込まれる
	public boolean accept;		// true: 参加する / false: 辞退する

	@Override
	protected HashMap<String, Object> getBeanToMap() {
		final HashMap<String, Object> map = new HashMap<>();
		map.put("accept", accept);
		return map;
	}
}
