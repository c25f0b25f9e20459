/*
 * Request parameters with no fields of their own; each call to getBeanToMap returns a new, empty
 * map.
 */
package com.zenvitec.cs.dc.params;

import java.util.HashMap;

/**
 * ダイレクトメッセージ削除のリクエストパラメータ
 */
public class CsDeleteDirectMessageParam extends CsParamBaseAbstract{
	/**
	 * There are no request-specific fields. The body holds only the common fields added by
	 * stringify.
	 */
	@Override
	protected HashMap<String, Object> getBeanToMap() {
		return new HashMap<>();
	}
}
