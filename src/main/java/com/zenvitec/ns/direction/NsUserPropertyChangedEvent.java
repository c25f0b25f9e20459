/*
 * Immutable event carrying the user whose property changed, plus the key and value. An empty key
 * means all properties of that user were removed, so the value is then not tied to a single key.
 */
package com.zenvitec.ns.direction;

import com.zenvitec.ns.NsCollaboUserInfo;

/**
 * コラボ 参加ユーザのプロパティが変わったことを知らせるイベント．
 * key が空文字のときは、そのユーザのプロパティがすべて消されたことを表す。
 ******************************************************************/
public class NsUserPropertyChangedEvent {
	private final NsCollaboUserInfo m_userInfo;
	private final String m_key;
	private final String m_value;

	public NsUserPropertyChangedEvent(NsCollaboUserInfo userInfo, String key, String value) {
		m_userInfo = userInfo;
		m_key = key;
		m_value = value;
	}

	public NsCollaboUserInfo getUserInfo() {
		return m_userInfo;
	}

	public String getKey() {
		return m_key;
	}

	public String getValue() {
		return m_value;
	}
}
