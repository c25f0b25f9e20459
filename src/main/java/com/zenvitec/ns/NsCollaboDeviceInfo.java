/*
 * Holds the user's collaboration device ID, device code, nickname and agreed EULA version in one
 * shared instance that is created lazily and loads these values from NtUserDefaults when it is
 * built. Each setter writes its value straight back to NtUserDefaults, and a change of device ID
 * is also reported to NsCollaboManager. clearDeviceInfo resets the stored values and drops the
 * instance, so the next getInstance builds a fresh one from the cleared defaults.
 */
package com.zenvitec.ns;

import com.zenvitec.nt.NtUserDefaults;

/**
 * コラボ ユーザの個人の情報を集めたクラス．
 *
 * コラボ関連で使う個人の情報をこのクラスに収める。
 */
public class NsCollaboDeviceInfo {
	
	/** 最新EULAバージョン情報 */
	int m_latestEULAVersion;
	
	/** デバイスID */
	String m_deviceId = null;
	
	/** デバイスコード */
	String m_deviceCode = null;
	
	/** ユーザがコラボルーム内で使うニックネーム */
	String m_nickName = null;

	/** ユーザが最後に同意したEULAバージョン情報 */
	int m_confirmEULAVersion = 0;
	
	/**
	 * デフォルト・コンストラクタ．
	 * プライベート．のは singleton だから．
	 ********************************************************/
	private NsCollaboDeviceInfo() {
		this.loadDeviceInfo();
	}
		
	public String getDeviceId() { return m_deviceId; }
	public void setDeviceId( String value ) { 
		String oldValue = m_deviceId;
		m_deviceId = value;
		NtUserDefaults.getInstance().setValue("CollaboDeviceId", m_deviceId);
		// Notifies only on a real change: null to a value, or a value to a different value or to
		// null. Null to null and "a" to "a" send nothing.
		if (oldValue == null && m_deviceId != null || oldValue != null && ! oldValue.equals(m_deviceId) ) {
			NsCollaboManager.getInstance().deviceIdInitialized(m_deviceId);
		}
	}
	
	public String getDeviceCode() { return m_deviceCode; }
	public void setDeviceCode( String value ) {
		m_deviceCode = value;
		NtUserDefaults.getInstance().setValue("CollaboDeviceCode", m_deviceCode);
	}
	
	public String getNickName() { return m_nickName; }
	public void setNickName( String value ) { 
		m_nickName = value;
		NtUserDefaults.getInstance().setValue("CollaboNickName", m_nickName);
	}
	
	public int getConfirmEULAVersion() { return m_confirmEULAVersion; }
	public void setConfirmEULAVersion( int value ) { 
		m_confirmEULAVersion = value;
		NtUserDefaults.getInstance().setValue("CollaboConfirmEULAVersion", m_confirmEULAVersion);
	}
	
	public int getLatestEULAVersion() { return m_latestEULAVersion; }

	/*****************************************************************************************
	 * 共有インスタンスを取得する.
	 *******************************************************************************************/
	public static NsCollaboDeviceInfo getInstance() {
		 // The instance is created on first use, and its constructor reads the persisted values at
		 // that moment.
		 if ( s_sharedInstance == null ) {
			 s_sharedInstance = new NsCollaboDeviceInfo();
		 }
		return s_sharedInstance;
	}
	
	/*****************************************************************************************
	 * 共有インスタンスを破棄する．（"共有インスタンスがある" ときのみ有効）.
	 *******************************************************************************************/
	public static void clearDeviceInfo() {
		if (s_sharedInstance != null) {
			// Going through the setters persists the cleared values. If a device ID was set, it
			// also sends the device ID change notification with null.
			s_sharedInstance.setDeviceId(null);
			s_sharedInstance.setDeviceCode(null);
			s_sharedInstance.setNickName(null);
			s_sharedInstance.setConfirmEULAVersion(0);
		}
		s_sharedInstance = null;
	}
	
	void loadDeviceInfo() {
		NtUserDefaults userDefaults = NtUserDefaults.getInstance();
		
		m_deviceId = userDefaults.getStringValue("CollaboDeviceId");
		m_deviceCode = userDefaults.getStringValue("CollaboDeviceCode");
		m_nickName = userDefaults.getStringValue("CollaboNickName");
		m_confirmEULAVersion = userDefaults.getIntValue("CollaboConfirmEULAVersion", 0);
	}
	
	/********************************************************
	 * 情報が有効かどうかを返します．
	 * @return 有効なら YES，無効なら NO
	 ******************************************************/
	public boolean valid() {
		// Both strings must be non-null and non-empty, because the product of the lengths is zero
		// when either is empty. For example, "abc" and "" give 3*0 = 0, so the result is false.
		return m_deviceId != null && m_deviceCode != null && m_deviceId.length()*m_deviceCode.length()>0;
	}
	
	/***********************************************************//**
	 * ユーザーが EULA に同意しているか
	 * @return 最新の EULA に同意済みの場合YES、それ以外はNO
	 *****************************************************************/
	public boolean isConformLatestEULA() {
		// A negative agreed version counts as agreement to any version. Otherwise, agreed 2
		// against latest 3 gives false, and 3 against 3 gives true.
		if (m_confirmEULAVersion < 0) {
			return true;
		}
		return (m_confirmEULAVersion >= m_latestEULAVersion);
	}
	
	/** 共有インスタンス */
	private static  NsCollaboDeviceInfo s_sharedInstance;
}
