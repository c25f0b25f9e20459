/*
 * Puts the EULA version under eulaAgreeVersion as a boxed Integer; if the field is never set, it
 * sends 0.
 */
package com.zenvitec.cs.dc.params;

import java.util.HashMap;

/**
 * EULA 同意のリクエストパラメータ
 */
public class CsAgreeEulaParam extends CsParamBaseAbstract{
	public int eulaAgreeVersion;	// 同意する EULA のバージョン

	@Override
	protected HashMap<String, Object> getBeanToMap() {
		final HashMap<String, Object> map = new HashMap<>();
		map.put("eulaAgreeVersion", eulaAgreeVersion);
		return map;
	}
}
