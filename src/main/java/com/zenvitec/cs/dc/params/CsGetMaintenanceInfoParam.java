/*
 * Carries one flag, fixed at construction and read through isForDCUser; getBeanToMap always
 * returns an empty map, so the flag never enters it.
 */
package com.zenvitec.cs.dc.params;

import java.util.HashMap;

/**
 * メンテナンス情報取得のパラメータ。サーバには送らず、確認先 URL の選択にだけ使う。
 */
public class CsGetMaintenanceInfoParam extends CsParamBaseAbstract{
	// true の場合はログインユーザ用のメンテナンス確認 URL を使う
	private final boolean m_forDCUser;

	public CsGetMaintenanceInfoParam(boolean forDCUser) {
		m_forDCUser = forDCUser;
	}

	public boolean isForDCUser() {
		return m_forDCUser;
	}

	@Override
	protected HashMap<String, Object> getBeanToMap() {
		return new HashMap<>();
	}
}
