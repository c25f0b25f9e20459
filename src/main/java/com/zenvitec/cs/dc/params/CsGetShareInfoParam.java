/*
 * No fields of its own; getBeanToMap returns a new, empty map on every call.
 */
package com.zenvitec.cs.dc.params;

import java.util.HashMap;

/**
 * 共有 (コラボ) ライセンス情報取得のリクエストパラメータ
 */
public class CsGetShareInfoParam extends CsParamBaseAbstract{
	/**
	 * There are no request-specific fields. The body holds only the common fields added by
	 * stringify.
	 */
	@Override
	protected HashMap<String, Object> getBeanToMap() {
		return new HashMap<>();
	}
}
