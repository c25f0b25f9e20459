/*
 * Puts both driveId and driveName in the map, unlike the member parameters, which keep driveId out
 * of it.
 */
package com.zenvitec.cs.dc.params;

import java.util.HashMap;

/**
 * 共有ドライブ名変更のリクエストパラメータ
 */
public class CsRenameDriveParam extends CsParamBaseAbstract{
	public String driveId;		// 必須
	public String driveName;	// 必須 新しいドライブ名

	@Override
	protected HashMap<String, Object> getBeanToMap() {
		final HashMap<String, Object> map = new HashMap<>();
		map.put("driveId", driveId);
		map.put("driveName", driveName);
		return map;
	}
}
