/*
 * Like the ink amount parameters, sends licenseList under the all-lower-case key "licenselist",
 * which differs from the field name.
 */
package com.zenvitec.cs.dc.params;

import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * 製品ライセンス同期のリクエストパラメータ
 */
public class CsProductLicenseSyncParam extends CsParamBaseAbstract{
	public List<Map<String, Object>> licenseList;	// 端末側で保持しているライセンスのリスト

	@Override
	protected HashMap<String, Object> getBeanToMap() {
		final HashMap<String, Object> map = new HashMap<>();
		map.put("licenselist", licenseList);
		return map;
	}
}
