/*
 * driveId stays on the client; the empty map leaves only the common fields in the request.
 */
package com.zenvitec.cs.dc.params;

import java.util.HashMap;

public class CsGetDriveHomeParam extends CsParamBaseAbstract{
	//クライアント処理に必須だがサーバにおいて不要な値を設定
	public String driveId;	// 必須

	@Override
	protected HashMap<String, Object> getBeanToMap() {
		return new HashMap<>();
	}
}
