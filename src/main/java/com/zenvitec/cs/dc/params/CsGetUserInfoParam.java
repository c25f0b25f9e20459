/*
 * Stateless parameters: getBeanToMap adds no entries and returns a new HashMap each time.
 */
package com.zenvitec.cs.dc.params;

import java.util.HashMap;

/**
 * ログインユーザ情報の取得のリクエストパラメータ
 */
public class CsGetUserInfoParam extends CsParamBaseAbstract{
	/**
	 * There are no request-specific fields. The body holds only the common fields added by
	 * stringify.
	 */
	@Override
	protected HashMap<String, Object> getBeanToMap() {
		return new HashMap<>();
	}
}
