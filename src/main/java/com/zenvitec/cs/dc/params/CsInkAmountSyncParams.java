/*
 * Sends licenseList under the key "licenselist", all in lower case, so the map key differs in case
 * from the field name.
 */
package com.zenvitec.cs.dc.params;

import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * インク量 (消費型ライセンス) 同期のリクエストパラメータ
 */
public class CsInkAmountSyncParams extends CsParamBaseAbstract{
	public List<Map<String, Object>> licenseList;	// 端末側で保持しているライセンスのリスト

	@Override
	protected HashMap<String, Object> getBeanToMap() {
		final HashMap<String, Object> map = new HashMap<>();
		map.put("licenselist", licenseList);
		return map;
	}
}
