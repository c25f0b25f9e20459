/*
 * Bean holding the credentials, server addresses and lock token that sync services need. Fields
 * are set one by one through setters, and clone yields a copy whose fields can then be changed on
 * their own.
 */
package com.zenvitec.dm.fw.sync;

import java.io.Serializable;

/**
 * 同期サービスに渡すユーザ情報 (認証情報、サーバ URL、ユーザロックのトークン).
 * Intent で渡すため Serializable. 同期領域ごとに clone してホーム URL を変える.
 */
public class DmSyncUserInfoBean implements Serializable, Cloneable {
	/**
	 * Changing this breaks deserialization of beans serialized under the old value.
	 */
	private static final long serialVersionUID = 1L;

	private String m_userId;
	private String m_password;
	private String m_serverUrl;
	private String m_userHomeUrl;
	private String m_applicationAuthKey;
	private String m_userLockToken;
	private Number m_key;

	public String getUserId() { return m_userId; }
	public void setUserId(String value) { m_userId = value; }

	public String getPassword() { return m_password; }
	public void setPassword(String value) { m_password = value; }

	/** サーバのユーザ領域の URL ("/" で終わる) */
	public String getServerUrl() { return m_serverUrl; }
	public void setServerUrl(String value) { m_serverUrl = value; }

	/** 同期領域の URL (serverUrl + 領域名) */
	public String getUserHomeUrl() { return m_userHomeUrl; }
	public void setUserHomeUrl(String value) { m_userHomeUrl = value; }

	public String getApplicationAuthKey() { return m_applicationAuthKey; }
	public void setApplicationAuthKey(String value) { m_applicationAuthKey = value; }

	public String getUserLockToken() { return m_userLockToken; }
	public void setUserLockToken(String value) { m_userLockToken = value; }

	public Number getKey() { return m_key; }
	public void setKey(Number value) { m_key = value; }

	@Override
	public Object clone() {
		try {
			// Object.clone copies field references; a setter on the copy swaps its own reference
			// and leaves the original unchanged.
			return super.clone();
		} catch (CloneNotSupportedException e) {
			// Cannot happen, since the class implements Cloneable.
			throw new AssertionError(e);
		}
	}
}
