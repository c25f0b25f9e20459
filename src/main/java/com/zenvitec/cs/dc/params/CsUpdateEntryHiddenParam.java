/*
 * Sends the list of entry maps to update under "entryList". The list is put as it is, even when
 * null.
 */
package com.zenvitec.cs.dc.params;

import java.util.ArrayList;
import java.util.HashMap;

public class CsUpdateEntryHiddenParam extends CsParamBaseAbstract{
	
	public ArrayList<HashMap<String,Object>> entryList;			// 必須 更新対象リスト

	
	@Override
	protected HashMap<String, Object> getBeanToMap() {
		final HashMap<String, Object> paramMap = new HashMap<>();
		
		paramMap.put("entryList", entryList);
		return paramMap;
	}
}
