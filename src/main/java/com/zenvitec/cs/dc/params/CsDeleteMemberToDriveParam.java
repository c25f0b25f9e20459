/*
 * driveId is held for the client only; an empty map means the request carries just the common
 * fields.
 */
package com.zenvitec.cs.dc.params;

import java.util.HashMap;

public class CsDeleteMemberToDriveParam extends CsParamBaseAbstract{
	//クライアント処理に必須だがサーバにおいて不要な値を設定
	public String driveId;	// 必須

	@Override
	protected HashMap<String, Object> getBeanToMap() {
		return new HashMap<>();
	}
}
