/*
 * Puts driveName into a fresh map on each call; a name left unset is sent as a null entry.
 */
package com.zenvitec.cs.dc.params;

import java.util.HashMap;

/**
 * 共有ドライブ作成のリクエストパラメータ
 */
public class CsCreateDriveParam extends CsParamBaseAbstract{
	public String driveName;	// 必須 作成するドライブの名前

	@Override
	protected HashMap<String, Object> getBeanToMap() {
		final HashMap<String, Object> map = new HashMap<>();
		map.put("driveName", driveName);
		return map;
	}
}
