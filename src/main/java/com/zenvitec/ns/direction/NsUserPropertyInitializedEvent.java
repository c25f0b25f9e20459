/*
 * Immutable event carrying the user info that came with a property initialization.
 */
package com.zenvitec.ns.direction;

import com.zenvitec.ns.NsCollaboUserInfo;

/**
 * コラボ 参加ユーザのプロパティが初期化された（ユーザ一覧を作り直す）ことを知らせるイベント．
 ******************************************************************/
public class NsUserPropertyInitializedEvent {
	private final NsCollaboUserInfo m_userInfo;

	public NsUserPropertyInitializedEvent(NsCollaboUserInfo userInfo) {
		m_userInfo = userInfo;
	}

	public NsCollaboUserInfo getUserInfo() {
		return m_userInfo;
	}
}
