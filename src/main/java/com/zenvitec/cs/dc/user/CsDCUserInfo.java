/*
 * Holds a user's account, server, sync and license state in public fields, with helpers that read
 * the cached license list and the service settings. isLicenseValid and hasLicense both scan the
 * "licenselist" entry of licenseInfoCache for a matching licenseId, and only the first one also
 * checks the expiry date. onSuccessLogin records a successful login and is synchronized on the
 * instance. clone builds a new object field by field and copies the four maps into new HashMaps,
 * so top-level changes to a clone's maps leave the original alone, while Date objects and map
 * values stay shared.
 */
package com.zenvitec.cs.dc.user;

import com.zenvitec.cm.CmJson;
import com.zenvitec.cm.CmUtils;
import com.zenvitec.dm.fw.DmUtils;
import com.zenvitec.mazec.purchase.LbInAppPurchaseUtils;

import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.Map;

import org.json.JSONObject;

/**
 * ユーザー情報
 * 
 */
public class CsDCUserInfo implements Cloneable {

	// サービス設定のキー
	public static final String SERVICE_SETTINGS_KEY_CUSTOMIZE = "customize";
	public static final String SERVICE_SETTINGS_KEY_MAZEC =   "mazec";

	/// カンパニーID
	public String companyId;
	/// ログインID
	public String coLoginId;
	/// ログイン名
	public String loginName;
	/// パスコード
	public String passcode;
	/// サーバのホスト
	public String restHost;
	/// ユーザが入力したサーバ
	public String inputedRootServer;
	/// 会社名
	public String companyName;
	/// 会社ごとのバージョン
	public int companyVersion;
	/// オンプレミス版かどうか
	public boolean isOnPremise;
	/// ClassRoomかどうか
	public boolean isClassRoom;
	/// 現在のグループID.
	public String currentGroupId;
	public String classGroupId;
	/// ID番号
	public String idNumber;
	/// ユーザID
	public String userId;
	/// メールアドレス
	public String email;
	/// パスワード
	public String password;
	/// ログインに成功したパスワード
	public String loginedPassword;
	public String qwd;
	/// ログインに成功したQWD
	public String loginedQwd;
	/// 自動ログインフラグ
	public boolean autologin;
	/// メンテナンス判定のURL
	public String maintenanceCheckURL;
	public String nickname;
	/// ユーザ種別
	public int userType;
	/// ログイン済み判定.
	public boolean alreadyLogined;
	/// 直前のユーザID
	public String previousUserId;
	/// ユーザ単位Lock Token
	public String userLockToken;
	/// 管理者かどうか
	public boolean isAdmin;
	/// 直近同期した日時
	public Date lastSyncedTime;
	/// サーバから取得した日時
	public Date serverDate;
	/// 直近ダウンロード同期した日時
	public Date lastDownloadSyncedTime;
	/// 復旧処理が必要かどうかのフラグ
	public boolean needRecovery;
	/// 復旧処理が完了したかどうかのフラグ
	public boolean completeRecovery;
	/// CRのlicenseを持っているか.
	public boolean hasCRLicense;
	public String serverDeviceId;
	public String locale;
	public String timezone;
	/// サーバのバージョン
	public int serverVersion;

	public boolean useSync; // 同期を使うかどうか
	public boolean autoSync; // 自動同期するかどうか
	public boolean syncWithCellular; // モバイル通信でも同期するかどうか
	public double  autoSyncInterval; // 自動同期の間隔
	public boolean isGold;
	/// ライセンス残り月数
	public int remainingMonths;
	/// ライセンス期限
	public Date expireDate;
	/// ライセンス期限文字列（ユーザに見せるもの）
	public String expireDateStr;
	/// 課金プラン名
	public String dcPlanName;

	/// サーバ時刻のキャッシュ
	public Date serverTimeCache;
	public Date lastInviteToBasicDate;
	/// 無料ユーザの自動同期間隔
	public double autoSyncIntervalForFree;

	/// ライセンス情報のキャッシュ
	public Map<String, Object> licenseInfoCache;
	public Map<String, Object> userActionInfoCache;
	public Map<String, Object> serviceSettings;
	public Map<String, Object> featureCustomizeSettings;
	
	public String userUsageDiskSpace;

	/**
	 * Returns false for a null ID, a missing cache or a missing list, and also when no entry
	 * matches. Only the first entry whose licenseId matches is decided. Later duplicates are never
	 * looked at.
	 */
	public boolean isLicenseValid(String szLicenseId)
	{
		if(szLicenseId == null || licenseInfoCache == null)
			return false;
		ArrayList<HashMap<String,Object>> licenseList = (ArrayList<HashMap<String,Object>>)licenseInfoCache.get( "licenselist" );
		if( null == licenseList )
			return false;
		for(int i=0; i<licenseList.size(); ++i) {
			HashMap<String,Object> dic = licenseList.get(i);
			String lid = (String)dic.get("licenseId");
			if( lid != null && lid.equals(szLicenseId) ){
				// A missing or unconvertible expireDateVal falls back to 0.0, which leads to an
				// expiry at the epoch, so the license tests as expired.
				double d = CmUtils.toDouble(dic.get("expireDateVal"), 0.0);
				// The value is divided by 1000 before conversion, so 1700000000000 is passed to
				// dateFromNumber as 1700000000.0.
				Date date = DmUtils.dateFromNumber(d/1000.0);
				// ネットワークが使えればサーバ日時、使えなければ端末日時と比較する
				if(LbInAppPurchaseUtils.isNetworkAvailable()){
					// The comparison is strict, so an expiry equal to the reference time counts as
					// invalid. The reference is the cached serverDate, not the live clock.
					return date.compareTo(this.serverDate)>0;
				}else{
					return date.compareTo(new Date())>0;
				}
			}
		}
		return false;
	}

	/**
	 * Reports only whether a matching licenseId is present. Unlike isLicenseValid it ignores
	 * expireDateVal, so an expired license still returns true.
	 */
	public boolean hasLicense(String  szLicenseId)
	{
		if(szLicenseId == null || licenseInfoCache == null)
			return false;
		ArrayList<HashMap<String,Object>> licenseList = (ArrayList<HashMap<String,Object>>)licenseInfoCache.get( "licenselist" );
		if( null == licenseList )
			return false;
		for(int i=0; i<licenseList.size(); ++i) {
			HashMap<String,Object> dic = licenseList.get(i);
			String lid = (String)dic.get("licenseId");
			if( lid != null && lid.equals(szLicenseId) )
				return true;
		}
		return false;
	}

	// ログイン成功時に実行するユーザーデータの更新
	synchronized public void onSuccessLogin(String password, boolean bAutoLogin)
	{
		// After this method, previousUserId is null and userType is 4, whatever values they held
		// before.
		if (previousUserId != null) {
			previousUserId = null;
		}

		alreadyLogined = true;
		// The given password is kept as the last password that logged in, separate from the
		// password field, which this method leaves unchanged.
		loginedPassword = password;
		autologin = bAutoLogin;
		
		if(userType!=4)
		{
			userType = 4;
		}
	}

	public boolean isAppLicenseValid()
	{
		// Delegates with the fixed license ID "CR", so the result follows the expiry and clock
		// rules of isLicenseValid.
		return isLicenseValid("CR");
	}

	public boolean isAvailablePremiumFunction(int number)
	{
		// Returns false for any number.
		return false;
	}

	// サービス設定のJSON文字列をMapに変換して返す
	public Map<String,Object> getServiceSetting(String szServiceCode){
		// Returns null for a null code, missing settings, a missing key or text that does not
		// parse as a JSON object. Callers must handle null rather than an empty map.
		if(szServiceCode==null)
			return null;
		if(this.serviceSettings==null)
			return null;
		Object obj = this.serviceSettings.get(szServiceCode);
		if(obj==null)
			return null;
		// The stored value is turned into text with toString, so either a JSON string or an object
		// whose toString yields JSON text can be parsed. The value is parsed again on every call.
		String str = obj.toString();
		try{
			JSONObject j1 = new JSONObject(str);
			return CmJson.createMapFromJson(j1);
		}catch(Exception e){
			return null;
		}
	}

	/**
	 * Builds the copy with new rather than super.clone(), so this body itself never throws the
	 * declared CloneNotSupportedException. A field added to the class has to be assigned here too,
	 * or the clone keeps the Java default for it.
	 */
	@Override
	protected CsDCUserInfo clone() throws CloneNotSupportedException {
		CsDCUserInfo newObj = new CsDCUserInfo();
		newObj.companyId                = companyId;
		newObj.coLoginId                = coLoginId;
		newObj.loginName                = loginName;
		newObj.passcode                 = passcode;
		newObj.restHost                 = restHost;
		newObj.inputedRootServer        = inputedRootServer;
		newObj.companyName              = companyName;
		newObj.companyVersion           = companyVersion;
		newObj.isOnPremise              = isOnPremise;
		newObj.isClassRoom              = isClassRoom;
		newObj.currentGroupId           = currentGroupId;
		newObj.classGroupId             = classGroupId;
		newObj.idNumber                 = idNumber;
		newObj.isAdmin                  = isAdmin;
		newObj.userId                   = userId;
		newObj.email                    = email;
		newObj.password                 = password;
		newObj.loginedPassword          = loginedPassword;
		newObj.qwd                      = qwd;
		newObj.loginedQwd               = loginedQwd;
		newObj.autologin                = autologin;
		newObj.maintenanceCheckURL      = maintenanceCheckURL;
		newObj.nickname                 = nickname;
		newObj.userType                 = userType;
		newObj.alreadyLogined           = alreadyLogined;
		newObj.previousUserId           = previousUserId;
		newObj.userLockToken            = userLockToken;
		// Date fields are copied by reference, so changing a Date object through the clone also
		// changes it in the original.
		newObj.lastSyncedTime           = lastSyncedTime;
		newObj.serverDate               = serverDate;
		
		newObj.isGold                   = isGold;
		newObj.remainingMonths          = remainingMonths;
		newObj.expireDate               = expireDate;  
		newObj.expireDateStr            = expireDateStr;  
		newObj.useSync                  = useSync;
		newObj.autoSync                 = autoSync;
		newObj.syncWithCellular         = syncWithCellular;  
		newObj.autoSyncInterval         = autoSyncInterval;
		newObj.lastDownloadSyncedTime   = lastDownloadSyncedTime;
		newObj.dcPlanName               = dcPlanName;
		newObj.userUsageDiskSpace       = userUsageDiskSpace;
		
		if (licenseInfoCache != null) {
			// The HashMap copy constructor copies only the top level. Adding or removing keys on
			// the clone leaves the original alone, but nested lists and maps, such as the license
			// list, stay shared.
			newObj.licenseInfoCache = new HashMap<String, Object>(licenseInfoCache);
		} else {
			newObj.licenseInfoCache = null;
		}
		
		if (userActionInfoCache != null) {
			newObj.userActionInfoCache = new HashMap<String, Object>(userActionInfoCache);
		} else {
			newObj.userActionInfoCache = null;
		}
		
		if (serviceSettings != null) {
			newObj.serviceSettings = new HashMap<String, Object>(serviceSettings);
		} else {
			newObj.serviceSettings = null;
		}

		if (featureCustomizeSettings != null) {
			newObj.featureCustomizeSettings = new HashMap<String, Object>(featureCustomizeSettings);
		} else {
			newObj.featureCustomizeSettings = null;
		}

		newObj.serverTimeCache          = serverTimeCache;
		newObj.lastInviteToBasicDate    = lastInviteToBasicDate;
		// basicCourseCheckPoint is declared at the end of the class, but it is still copied here,
		// because field order does not limit access within a class.
		newObj.basicCourseCheckPoint    = basicCourseCheckPoint;
		newObj.autoSyncIntervalForFree  = autoSyncIntervalForFree;
		
		newObj.needRecovery             = needRecovery;
		newObj.completeRecovery         = completeRecovery;
		newObj.hasCRLicense             = hasCRLicense;
		newObj.serverDeviceId           = serverDeviceId;
		newObj.locale                   = locale;
		newObj.timezone                 = timezone;
		newObj.serverVersion            = serverVersion;

		return newObj;
	}
	
	public double basicCourseCheckPoint;
}
