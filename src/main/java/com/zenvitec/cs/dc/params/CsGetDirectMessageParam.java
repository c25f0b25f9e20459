/*
 * No fields of its own; getBeanToMap returns a new empty map on every call, so whoever receives it
 * can fill it.
 */
package com.zenvitec.cs.dc.params;

import java.util.HashMap;

/**
 * ダイレクトメッセージ取得のリクエストパラメータ
 */
public class CsGetDirectMessageParam extends CsParamBaseAbstract{
	/**
	 * There are no request-specific fields. The body holds only the common fields added by
	 * stringify.
	 */
	@Override
	protected HashMap<String, Object> getBeanToMap() {
		return new HashMap<>();
	}
}
