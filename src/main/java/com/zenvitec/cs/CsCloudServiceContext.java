/*
 * Holds the values needed to talk to the cloud server: product name and version, locale, time
 * zone, REST base path and host, root server URL and device name. A single instance is built
 * eagerly. Field initializers run before the constructor body, so locale, time zone and device
 * name are captured once and later system changes are not seen. The constructor then takes the
 * REST host and the root server from saved user info when any exists.
 */
package com.zenvitec.cs;

import android.os.Build;
import android.text.TextUtils;

import com.zenvitec.cs.dc.user.CsDCUserInfo;
import com.zenvitec.cs.dc.user.CsDCUserInfoSettings;
import com.zenvitec.noteanytime.ModelInfo;
import com.zenvitec.nt.NtLocaleUtils;
import com.zenvitec.nt.NtUserDefaults;
import com.zenvitec.nt.NtUserDefaultsConstants;

import java.util.TimeZone;

/**
 * クラウドサーバーとの通信に必要な情報を保持するクラスです
 */
public class CsCloudServiceContext {
	/**
	 * Created during class initialization, so the saved user settings are read the first time this
	 * class is used.
	 */
	private static CsCloudServiceContext _instance = new CsCloudServiceContext();

	/** singleton のインスタンスを取得します */
	public static CsCloudServiceContext getInstance() { return _instance; }

	/** 保存済みのユーザー情報から REST ホストとルートサーバーを設定します */
	private CsCloudServiceContext(){
		
	    CsDCUserInfo userInfo = CsDCUserInfoSettings.getInstanceFromSystemSettings().getUserInfo();
	    // With no saved user info, the REST host stays null and the root server falls back inside
	    // getRootServer.
	    if (userInfo != null){
		    m_restHost = userInfo.restHost;
		    this.setRootServer(userInfo.inputedRootServer);
	    }
	}
	
	/** ★ CS ★ サーバーの URL を取得します */
	public static String dcServerURL() {
		return ModelInfo.BuildOptions.DIGITAL_CABINET_URL_BASE();
	}
	
	/** ★ CS ★ プロダクト名を取得します */
	private String m_productName = "Android-Share-G-ClassRoom";
	/**
	 * ★ CS ★
	 * プロダクト名を取得します
	 * @return プロダクト名
	 */
	public String getProductName(){ return m_productName; }

	/** ★ CS ★ プロダクトバージョンを取得します */
	private String m_productVersion = ModelInfo.getProductVersion();
	/**
	 * ★ CS ★
	 * プロダクトバージョンを取得します
	 * @return プロダクトバージョン
	 */
	public String getProductVersion(){ return m_productVersion; }

	/** ★ CS ★ ロケールを取得します */
	private String m_locale = NtLocaleUtils.localeStringFromLocale(NtLocaleUtils.getCurrentLocale());
	/**
	 * ★ CS ★
	 * ロケールを取得します
	 * @return ロケール
	 */
	public String getLocale(){ return m_locale; }

	/** ★ CS ★ 時間帯を取得します */
	private String m_timeZone = TimeZone.getDefault().getDisplayName();
	/**
	 * ★ CS ★
	 * 時間帯を取得します
	 * @return 時間帯
	 */
	public String getTimeZone(){ return m_timeZone; }

	/** ★ CS ★ REST ベースパスを取得します */
	private String m_restBasePath = "mmjeditor2/2.0";
	/**
	 * ★ CS ★
	 * REST ベースパスを取得します
	 * @return REST ベースパス
	 */
	public String getRestBasePath(){ return m_restBasePath; }
	/**
		 * ★ CS ★
		 * REST ベースパスを設定します
		 */
	public void setRestBasePath(String value) { m_restBasePath = value; }

	/** REST ホストを取得します */
	private String m_restHost;
	/**
	 * ★ CS ★
	 * REST ホストを取得します
	 * @return REST ホスト
	 */
	public String getRestHost(){ return m_restHost; }
	/**
	 * REST ホストを設定します
	 */
	public void setRestHost(String value) { m_restHost = value; }

	/** メンテナンスチェックを行うかを取得します */
	public boolean isCheckMaint() {
		// 全ユーザーをチェック対象にする
		return true;
	}

	/** ルートサーバーの URL を取得します */
	private String m_rootServer;
/**
	 * ルートサーバーの URL を取得します
	 * 
	 * @return ルートサーバーの URL
	 */
	public String getRootServer() {
		String m_rootServer2;
		// A stored value wins. TextUtils.isEmpty treats both null and "" as missing, and in either
		// case the user-defaults value is used, which itself falls back to the build's root URL.
		if (!TextUtils.isEmpty(m_rootServer)) {
			m_rootServer2 = m_rootServer;
		}
		else {
			m_rootServer2 = NtUserDefaults.getInstance().getStringValue(NtUserDefaultsConstants.Keys.DEV_DC_ROOT_SERVER, ModelInfo.BuildOptions.DIGITAL_CABINET_URL_ROOT);
		}
		// The fallback value never passed through setRootServer, so the trailing slash is added
		// here: "srv" becomes "srv/", and null or "" is returned unchanged.
		if (m_rootServer2 != null && m_rootServer2.length() > 0
				&& !m_rootServer2.endsWith("/")) {
			m_rootServer2 = String.format("%s/", m_rootServer2);
		}

		return m_rootServer2;
	}
	/**
	 * ルートサーバーの URL を設定します
	 * 
	 * @param inUrl
	 *            新しい URL
	 */
	public void setRootServer(String inUrl) {
		// Normalizes on store: "srv" becomes "srv/" and "srv/" is kept. Null or empty is stored as
		// it is, which later makes getRootServer use the fallback.
		if (!TextUtils.isEmpty(inUrl) && !inUrl.endsWith("/")) {
			inUrl = String.format("%s/", inUrl);
		}

		this.m_rootServer = inUrl;
	}
	
	/** DeviceName を取得します */
	private String m_deviceName = Build.BRAND + ' ' + Build.MODEL;
	/**
	 * ★ CS ★
	 * DeviceName を取得します
	 * @return デバイス名
	 */
	public String getDeviceName(){ return m_deviceName; }

}
