/*
 * Fetches a JSON file of notice and website links from a remote host, picks the entry for the app
 * version and current locale, and keeps the results in the shared singleton's m_infoDic for static
 * getters. updateStateExec decides whether a fetch is needed, and runs it either on an AsyncTask
 * or blocking on the caller's thread. getContents then downloads the text, and
 * getContentsCompleted hands it to connectionDidFinishLoading for parsing. The parsed results, the
 * check date and the version/locale key are stored in NtUserDefaults. Later calls on the same day
 * reuse those stored values instead of fetching again.
 */
package com.zenvitec.nt.notify;

import android.os.AsyncTask;

import com.zenvitec.cm.CmJson;
import com.zenvitec.cm.CmLog;
import com.zenvitec.cm.CmTaskManager;
import com.zenvitec.cm.TimeUtils;
import com.zenvitec.cs.CsCloudServiceContext;
import com.zenvitec.cs.dc.user.CsDCUserInfo;
import com.zenvitec.cs.dc.user.CsDCUserInfoSettings;
import com.zenvitec.mazec.purchase.LbInAppPurchaseUtils;
import com.zenvitec.network.NwHttpClient;
import com.zenvitec.noteanytime.ModelInfo;
import com.zenvitec.nt.NtLocale;
import com.zenvitec.nt.NtLocaleUtils;
import com.zenvitec.nt.NtUserDefaults;

import java.io.BufferedReader;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.LinkedHashMap;
import java.util.Locale;
import java.util.Map;
import java.util.TimeZone;

import okhttp3.Call;
import okhttp3.Request;
import okhttp3.Response;

import org.json.JSONException;
import org.json.JSONObject;
import org.json.JSONTokener;

public class NtSysInfoManager {

	/**
	 * Filled with the host, the fixed target name and the stored last-check date; a null date
	 * formats as the text "null".
	 */
	public static final String URL_FORMAT = "%ssysinfo_%s.json?last=%s";
	protected SimpleDateFormat sdf = new SimpleDateFormat("yyyy/MM/dd", Locale.US);

	public class State {
		public static final int LOADING = 0;
		public static final int LOADED = 1;
		public static final int ERROR = 2;
		public static final int OFFLINE = 3;
	}

	public static final String CHECK_VERSION_ANDLOCALE_FORMAT = "%s_%s";
	public static final String JSON_KEY_ALMIGHTY = "*";

	public static final String JSON_KEY_WEBSITE_NOTIFY = "WebSite.notify";
	public static final String JSON_KEY_WEBSITE_NOTIFY_SERIAL = "serial";
	public static final String JSON_KEY_WEBSITE_NOTIFY_URL = "url";

	public static final String JSON_KEY_WEBSITE_SUPPORT = "WebSite.support";
	public static final String JSON_KEY_WEBSITE_SUPEN = "WebSite.supen";
	public static final String JSON_KEY_WEBSITE_TOS = "WebSite.tos";
	public static final String JSON_KEY_WEBSITE_PRIVACY = "WebSite.privacy";
	public static final String JSON_KEY_WEBSITE_ABOUT = "WebSite.about";
	public static final String JSON_KEY_WEBSITE_ABOUT_CABINET = "WebSite.about_cabinet";
	public static final String JSON_KEY_WEBSITE_HELP_DCLOGIN = "WebSite.help_DCLogin";

	public static final String JSON_KEY_DC_SUPPORTED_LOCALE = "DigitalCabinet.supported_locale";

	public static final String JSON_KEY_WEBSITE_MANUAL = "WebSite.manual";
	public static final String JSON_KEY_WEBSITE_MANUAL_HINTHELP = "WebSite.manual.hinthelp";

	public static final String JSON_KEY_GOOGLEPLAY_MAZEC2 = "GooglePlay.mazec2";

	public static final String JSON_KEY_SAMPLE_NOTE = "sample.note";

	public static final String JSON_KEY_SHARE_WEBSITE_EULA = "Share.WebSite.EULA";
	public static final String JSON_KEY_SHARE_WEBSITE_EULA_VERSION = "Share.WebSite.EULA.version";

	public static final String JSON_KEY_WEBSITE_PROMO_SAFREE = "WebSite.promo.SAFree";
	public static final String JSON_KEY_WEBSITE_PROMO_NA = "WebSite.promo.NA";
	public static final String JSON_KEY_WEBSITE_PROMO_SHARED_DRIVE = "WebSite.promo.SharedDrive";

	public static final String JSON_KEY_MAZEC_DIC = "mazec.dic";
	public static final String JSON_KEY_FONT_CR = "font.cr";

	public static final String INFODIC_KEY_NOTIFY = "notify";
	public static final String INFODIC_KEY_SUPPORT = "support";
	public static final String INFODIC_KEY_SUPEN = "supen";
	public static final String INFODIC_KEY_TOS = "tos";
	public static final String INFODIC_KEY_PRIVACY = "privacy";
	public static final String INFODIC_KEY_ABOUT = "about";
	public static final String INFODIC_KEY_ABOUT_CABINET = "about_cabinet";
	public static final String INFODIC_KEY_HELP_DCLOGIN = "help_dclogin";

	public static final String INFODIC_KEY_DC_SUPPORTED_LOCALE = "dc_supported_locale";

	public static final String INFODIC_KEY_MANUAL = "manual";
	public static final String INFODIC_KEY_MANUAL_HINTHELP = "manual_hinthelp";

	public static final String INFODIC_KEY_GOOGLEPLAY_MAZEC2 = "googleplay_mazec2";

	public static final String INFODIC_KEY_SAMPLE_NOTE = "sample_note";

	public static final String INFODIC_KEY_SHARE_EULA = "share_EULA";
	public static final String INFODIC_KEY_SHARE_EULA_VERSION = "share_EULA_version";
	
	public static final String INFODIC_KEY_PROMO_SAFREE = "promo_safree";
	public static final String INFODIC_KEY_PROMO_NA = "promo_na";
	public static final String INFODIC_KEY_PROMO_SHARED_DRIVE = "promo_shared_drive";

	public static final String INFODIC_KEY_MAZEC_DIC = "mazec.dic";
	public static final String INFODIC_KEY_FONT_CR = "font.cr";
	
	private static NtSysInfoManager s_sharedInstance = new NtSysInfoManager();
	protected static NtSysInfoManager getInstance() {
		return s_sharedInstance;
	}

	/**
	 * Holds one of the State constants and is read through GetState; it starts as LOADING until
	 * the first fetch or cache restore.
	 */
	public int m_state = State.LOADING;
	/**
	 * Keys are the INFODIC_KEY_* names; values are URL strings or nested maps. It is cleared on a
	 * host change and at the start of each successful parse.
	 */
	protected Map<String, Object> m_infoDic = new LinkedHashMap<>();
	/**
	 * The in-flight request; a non-null value makes asynchronous updates return early, so every
	 * path must reset it to null.
	 */
	protected Call m_httpCall = null;
	/**
	 * Host used for the previous update; when it changes, the cached info and any request are
	 * dropped.
	 */
	String m_host = null;
	
	private NtSysInfoManager(){
	}

	public static void updateStateAsync(){
		updateStateAsync(null);
	}
	public static void updateStateAsync(NtAnytimeNotifyButton ntAnytimeButton){
		getInstance().updateStateExec(true, ntAnytimeButton);
	}

	public static void updateStateSync(){
		getInstance().updateStateExec(false, null);
	}

	/**
	 * Returns the stored unread flag only while a notice URL is loaded; without one the result is
	 * false, even if the flag is still true.
	 */
	public static boolean existNotifyFlag(){

		boolean existNotify = false;

		Map<String, Object> infoDic = getInstance().m_infoDic;
		if (infoDic != null) {
			// お知らせ通知情報があるかチェックする
			if( infoDic.containsKey(INFODIC_KEY_NOTIFY) ){
				existNotify = NtUserDefaults.getInstance().getBoolValue("SysInfoExistNotify", existNotify);
			}
		}

		return existNotify;
	}
	public static void clearNotifyFlag(){
		NtUserDefaults.getInstance().setValue("SysInfoExistNotify", false);
	}

	public static int GetState(){
		return getInstance().m_state;
	}

	public static String GetStringData(String dicKey){
		if (getInstance().m_infoDic == null) return null;
		return (String)getInstance().m_infoDic.get(dicKey);
	}

	/**
	 * Accepts either a stored Map or a String holding JSON text, which is parsed into a new map;
	 * unparsable text returns null.
	 */
	public static Map<String, Object> GetDictionaryData(String dicKey){
		if (getInstance().m_infoDic == null) return null;
		Object _data = getInstance().m_infoDic.get(dicKey);
		if (_data instanceof String) {
			try {
				JSONObject json = new JSONObject((String) _data);
				return CmJson.createMapFromJson(json);
			} catch (JSONException e) {
				return null;
			}
		}
		else {
			return (Map<String, Object>)_data;
		}
	}
	
	/**
	 * Cancel failures are only logged, and the field is cleared in every case.
	 */
	void connectionAbort() {
		if (m_httpCall != null) {
			try {
				m_httpCall.cancel();
			}
			catch (Exception e) {
				CmLog.error(e, "[NtSysInfoManager] URLConnection request cancel FAILED!!");
			}
		}
		m_httpCall = null;
	}
	
	//--------------------------------------------------------------------------------------------
	// ネットワーク通信
	//--------------------------------------------------------------------------------------------
	void updateStateExec(final boolean isAsync, final NtAnytimeNotifyButton ntAnytimeButton){
		// Refuses synchronous calls on the UI thread, because the sync path blocks on the network.
		// When a fetch is needed, it sends the request with the last check date.
		final NtAnytimeNotifyButton _ntAnytimeButton = ntAnytimeButton;

		if (!isAsync && CmTaskManager.getInstance().isUIThread()) {
			CmLog.warn("NtSysinfoManager#updateStateExec(false) : This method should be called on back thread");
			return;
		}

		final String url;
		// The checks, cache decisions and request start run under the instance lock; the blocking
		// sync download runs after the lock is released.
		synchronized (this) {
		// 既に通信中なら処理しない
		if (isAsync && m_httpCall != null) {
			return;
		}

		// Only users whose userType is 4 get a request; everyone else ends in ERROR without
		// touching the cache.
		CsDCUserInfo userInfo = CsDCUserInfoSettings.getInstanceFromSystemSettings().getUserInfo();
		if(userInfo == null || userInfo.userType != 4){
			// 対象外のユーザーなら Web リクエストしない
			this.m_state = State.ERROR;
			return;
		}

		// On-premise users fetch from their root server rather than the default host.
		String __host = "https://cdn.vendor.example/";
		if (userInfo.isOnPremise == true){
			__host = CsCloudServiceContext.getInstance().getRootServer();
		}
		if (this.m_host != null && !this.m_host.equals(__host)){
			this.m_infoDic.clear();
			this.m_state = State.LOADING;
			connectionAbort();
		}
		this.m_host = __host;

		// Offline sets OFFLINE before any cache restore, so m_infoDic keeps whatever it already
		// held.
		if (LbInAppPurchaseUtils.isNetworkAvailable() == false) {
			this.m_state = State.OFFLINE;
			return;
		}

		// URL生成
		//					%@sysinfo_%@.json?last=%@
		//
		//				_host							ホスト
		// &sysinfo_	target is fixed				Android-Share-G-ClassRoom.json
		// &last=		前回のチェック日
		String versionAndLocale = String.format(CHECK_VERSION_ANDLOCALE_FORMAT,
				ModelInfo.getProductVersionToMinor(),
				NtLocaleUtils.localeStringFromLocale(NtLocaleUtils.getCurrentLocale()));

			// 前回の処理時の情報を取得する
		String lastCheckDate = null;
		// The cache is only trusted when the stored version_locale key matches the current one,
		// such as V_L for version V and locale L.
		NtUserDefaults defaults = NtUserDefaults.getInstance();

		String strLastCheckVersionAndLocale = defaults.getStringValue("SysInfoLastCheckVersionAndLocale");
		lastCheckDate = defaults.getStringValue("SysInfoLastCheckDate");
		String lastCheckKeyVersionForClassRoom = defaults.getStringValue("SysInfoLastCheckKeyVersionForClassRoom");
		if (strLastCheckVersionAndLocale != null  &&  versionAndLocale.equals(strLastCheckVersionAndLocale)) {
			// 同じバージョン＆言語の場合のみ必要
			if (lastCheckDate != null  &&  lastCheckDate.length() > 0) {
				// A same-day hit also needs a matching key version. Then it restores the stored
				// infos once, moving to LOADED, and returns without a request.
				if (isSameDate(lastCheckDate, new Date())) {
					// 同じ日に２回目以降の処理なので何もせずに終了する
					if (checkKeyVersionForClassRoom(lastCheckKeyVersionForClassRoom)) {
						if (this.m_state != State.LOADED) {
							this.m_infoDic.putAll(defaults.getMapValue("SysInfoLastCheckInfos"));
							this.m_state = State.LOADED;
						}
						CmLog.debug("[NtSysInfoManager] date check. skip.");
						if (_ntAnytimeButton != null) _ntAnytimeButton.updateImage();
						return;
					}
				}

				// On a later day, the stored values are loaded into an empty map so callers have
				// data while the new fetch runs.
				if (this.m_infoDic.size() == 0) {
					this.m_infoDic.putAll(defaults.getMapValue("SysInfoLastCheckInfos"));
				}
				if (_ntAnytimeButton != null) _ntAnytimeButton.updateImage();
			}
		}

		// lastCheckDate is sent even when the version/locale key differs, because it is read
		// before that check.
		String _url = String.format(URL_FORMAT, __host, "Android-Share-G-ClassRoom", lastCheckDate);
		CmLog.debug("[NtSysInfoManager] SysInfo URL="+_url);

		// 通信中だったら切断する
		connectionAbort();

		// リクエスト
		url = _url;
		// If executeOnExecutor throws, one retry is posted after 500 ms. A second failure sets
		// ERROR unless data is already LOADED.
		if (isAsync) {
			try {
				new DownloadTask(_ntAnytimeButton).executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, url);
			}
			catch (Exception e) {
				CmTaskManager.getInstance().getHandler().postDelayed(new Runnable() {
					@Override
					public void run() {
						try {
							new DownloadTask(_ntAnytimeButton).executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, url);
						}
						catch (Exception e) {
							if (NtSysInfoManager.this.m_state != State.LOADED)
								NtSysInfoManager.this.m_state = State.ERROR;
						}
					}
				}, 500);
			}
		}
		}
		// The sync path downloads on the calling thread, then posts the parsing to the UI thread,
		// matching where onPostExecute would run it.
		if (!isAsync) {
			final String contents = getContents(url);
			CmTaskManager.getInstance().safeRunOnUIThreadAsync(new Runnable() {
				@Override
				public void run() {
					getContentsCompleted(contents, _ntAnytimeButton);
				}
			});
		}
	}

	/**
	 * Returns the whole body with line breaks removed, or null. A failed send leaves response
	 * null, and a non-2xx status also ends in ERROR.
	 */
	String getContents(String _url){

		String contents = null;
		InputStream is = null;

		Response response = null;
		// Storing the call in m_httpCall lets connectionAbort cancel it from another update.
		try {
			// パラメータつきのGetリクエスト作成
			m_httpCall = NwHttpClient.getClient().newCall(new Request.Builder().url(_url).build());
			response = m_httpCall.execute();
		} catch (Exception e) {
			CmLog.error(e, "NtSysInfoManager#DonloadTask" );
		}
		try {
			if (response != null && response.isSuccessful()) {
				try {
					is = response.body().byteStream();
					// The body is decoded as UTF-8; appending lines without separators is harmless
					// for JSON structure.
					try (BufferedReader __br = new BufferedReader(new InputStreamReader(is, "UTF-8"))) {
						StringBuilder sb = new StringBuilder();
						String line;
						while ((line = __br.readLine()) != null) {
							sb.append(line);
						}
						contents = sb.toString();
					}
				} finally {
					if (is != null) {
						is.close();
					}
				}
			} else {
				CmLog.debug("[NtSysInfoManager] Not SuccessStatusCode...");
				this.m_state = State.ERROR;
			}
		}
		catch (Exception e) {
			CmLog.error(e, "[NtSysInfoManager] Request FAILED!!");
			this.m_state = State.ERROR;
		}
		finally {
			if (response != null) response.close();
		}
		return contents;
	}
	
	/**
	 * m_httpCall is nulled before parsing, so the closing connectionAbort does not cancel the
	 * finished call. A null result (failure or cancel) keeps the state set by getContents.
	 */
	void getContentsCompleted(String contents, NtAnytimeNotifyButton _ntAnytimeButton){

		if(contents != null) {
			m_httpCall = null;
			connectionDidFinishLoading(contents);
			if (_ntAnytimeButton != null) _ntAnytimeButton.updateImage();
		}

		connectionAbort();
	}

	/**
	 * Compares calendar days in the device's current time zone. For example, a stored 23:30 UTC
	 * and a current 00:30 UTC the next day are both the same day in UTC+9, so this returns true.
	 * Any parse or format failure returns false, which forces a fetch.
	 */
	public boolean isSameDate(String utcDateStr1, Date date2){

    	try{
			CmLog.debug("NtSysInfoManager.isSameDate: last=%s, current=%s", utcDateStr1, TimeUtils.dateToISOString(date2));
    		Date date1 = TimeUtils.isoStringToDate(utcDateStr1);

    		TimeZone timezoneLocal = TimeZone.getDefault();
    		sdf.setTimeZone(timezoneLocal);

			String str1 = sdf.format(date1);
			String str2 = sdf.format(date2);
    		return str1.equals(str2);
    	}
    	catch(Exception e) {
    		return false;
    	}
	}

	//--------------------------------------------------------------------------------------------
	// レスポンス後処理
	//--------------------------------------------------------------------------------------------

	private static final String KEY_VERSION_FOR_CLASSROOM_CURRENT = "3.11.5";
	/**
	 * setUserDefaults stores the CURRENT constant, while checkKeyVersionForClassRoom compares
	 * against this one. If they differ, the same-day cache never matches.
	 */
	private static final String KEY_VERSION_FOR_CLASSROOM_202007 = "3.11.5";

	/**
	 * A null or different stored marker returns false, so data saved under another key version is
	 * fetched again.
	 */
	public boolean checkKeyVersionForClassRoom(String lastCheckKeyVersionForClassRoom){
		if (lastCheckKeyVersionForClassRoom != null) {
			if (lastCheckKeyVersionForClassRoom.equals(KEY_VERSION_FOR_CLASSROOM_202007)) {
				return true;
			}
		}
		return false;
	}
	
	/**
	 * Runs while holding the lock that updateStateExec uses. A non-object top level throws
	 * ClassCastException, which is caught and sets ERROR before m_infoDic is cleared.
	 */
	synchronized void connectionDidFinishLoading(String response) {
		try {

			// レスポンスのJSONをdictionaryにパース.
			JSONTokener tokener = new JSONTokener(response);
			JSONObject jsonObj = (JSONObject)tokener.nextValue();
			Map<String, Object> jsonDic = CmJson.createMapFromJson(jsonObj);

			CmLog.debug("[NtSysInfoManager]responce============================================================");
			CmLog.debug(response);
			CmLog.debug("=================================================================================");

			String locale = NtLocaleUtils.localeStringFromLocale(NtLocaleUtils.getCurrentLocale());
			String appliVer = ModelInfo.getProductVersionToMinor();

			//---------------------------------------------------------
			// Notify用 serial と url の取得
			String serial = null;	// 取得が失敗して未設定のところはnilの可能性あり
			String url = null;

			//時系列情報を取り出す。
			Map<String, Object> timeLine = (Map<String, Object>)jsonDic.get(JSON_KEY_WEBSITE_NOTIFY);
			
			// Lookup order is the exact version, then "*". For example, with appliVer 2.1 and
			// {"*": {"en": {...}}}, the "*" entry is used.
			if (timeLine != null && timeLine.size() > 0) {
				// 通知情報からバージョンに該当するデータを取り出す。（ない場合は "*" のものを使う）
				Map<String, Object> itemVersion = (Map<String, Object>)timeLine.get(appliVer);
				if (itemVersion == null) {
					itemVersion = (Map<String, Object>)timeLine.get(JSON_KEY_ALMIGHTY);
				}

				// Locale lookup is the exact locale, then "*", then en. Only null falls through
				// here, unlike parseUrlFromJsonDic, which also skips empty strings.
				if (itemVersion != null && itemVersion.size() > 0) {
					// ロケールに該当するデータを取り出す。（ない場合は "*"、さらに en のものを使う）
					Map<String, Object> itemLocale = (Map<String, Object>)itemVersion.get(locale);
					if (itemLocale == null) {
						itemLocale = (Map<String, Object>)itemVersion.get(JSON_KEY_ALMIGHTY);
						if (itemLocale == null) {
							itemLocale = (Map<String, Object>)itemVersion.get(NtLocaleUtils.localeStringFromLocale(NtLocale.en));
						}
					}
					if (itemLocale != null) {
						serial = (String)itemLocale.get(JSON_KEY_WEBSITE_NOTIFY_SERIAL);
						url = (String)itemLocale.get(JSON_KEY_WEBSITE_NOTIFY_URL);
					}
				}
			}

			// 情報を更新
			m_infoDic.clear();

			// An empty or missing URL leaves no notify key, which keeps existNotifyFlag false.
			if (url != null  &&  url.length() > 0) {
				m_infoDic.put(INFODIC_KEY_NOTIFY, url);
			}

			// 各種URLの取り出し

			// * こちらは文字列を返す *

			// サポート
			parseUrlFromJsonDic(jsonDic, appliVer, locale, JSON_KEY_WEBSITE_SUPPORT, INFODIC_KEY_SUPPORT);

			// サポート（supen）
			parseUrlFromJsonDic(jsonDic, appliVer, locale, JSON_KEY_WEBSITE_SUPEN, INFODIC_KEY_SUPEN);

			// 利用規約
			parseUrlFromJsonDic(jsonDic, appliVer, locale, JSON_KEY_WEBSITE_TOS, INFODIC_KEY_TOS);

			// プライバシーポリシー
			parseUrlFromJsonDic(jsonDic, appliVer, locale, JSON_KEY_WEBSITE_PRIVACY, INFODIC_KEY_PRIVACY);

			// このアプリについて
			parseUrlFromJsonDic(jsonDic, appliVer, locale, JSON_KEY_WEBSITE_ABOUT, INFODIC_KEY_ABOUT);

			// このカビネットについて
			parseUrlFromJsonDic(jsonDic, appliVer, locale, JSON_KEY_WEBSITE_ABOUT_CABINET, INFODIC_KEY_ABOUT_CABINET);

			// ヘルプ（ログイン）
			parseUrlFromJsonDic(jsonDic, appliVer, locale, JSON_KEY_WEBSITE_HELP_DCLOGIN, INFODIC_KEY_HELP_DCLOGIN);

			// 対応言語・ロケール設定
			parseDicFromJsonDic(jsonDic, appliVer, JSON_KEY_DC_SUPPORTED_LOCALE, INFODIC_KEY_DC_SUPPORTED_LOCALE);

			// サンプルノート
			parseUrlFromJsonDic(jsonDic, appliVer, locale, JSON_KEY_SAMPLE_NOTE, INFODIC_KEY_SAMPLE_NOTE);

			// マニュアル
			parseUrlFromJsonDic(jsonDic, appliVer, locale, JSON_KEY_WEBSITE_MANUAL, INFODIC_KEY_MANUAL);
			
			// マニュアル（ヒントヘルプ）
			parseUrlFromJsonDic(jsonDic, appliVer, locale, JSON_KEY_WEBSITE_MANUAL_HINTHELP, INFODIC_KEY_MANUAL_HINTHELP);

			// Google Play (mazec2)
			parseUrlFromJsonDic(jsonDic, appliVer, locale, JSON_KEY_GOOGLEPLAY_MAZEC2, INFODIC_KEY_GOOGLEPLAY_MAZEC2);

			// 共有EULA
			parseUrlFromJsonDic(jsonDic, appliVer, locale, JSON_KEY_SHARE_WEBSITE_EULA, INFODIC_KEY_SHARE_EULA);
			parseUrlFromJsonDic(jsonDic, appliVer, locale, JSON_KEY_SHARE_WEBSITE_EULA_VERSION, INFODIC_KEY_SHARE_EULA_VERSION);

			// プロモーション
			parseUrlFromJsonDic(jsonDic, appliVer, locale, JSON_KEY_WEBSITE_PROMO_SAFREE, INFODIC_KEY_PROMO_SAFREE);
			parseUrlFromJsonDic(jsonDic, appliVer, locale, JSON_KEY_WEBSITE_PROMO_NA, INFODIC_KEY_PROMO_NA);
			parseUrlFromJsonDic(jsonDic, appliVer, locale, JSON_KEY_WEBSITE_PROMO_SHARED_DRIVE, INFODIC_KEY_PROMO_SHARED_DRIVE);

			// Mazec用の辞書情報
			copyDicFromJsonDic(jsonDic, JSON_KEY_MAZEC_DIC, INFODIC_KEY_MAZEC_DIC);

			parseUrlFromJsonDic(jsonDic, appliVer, locale, JSON_KEY_FONT_CR, INFODIC_KEY_FONT_CR);

			// お知らせの既読設定.
			if (serial == null) serial = "";
			// The serial is compared with the one saved for this locale. With nothing saved, ""
			// does not equal null, so the first run counts as newer.
			boolean isNewer = !serial.equals(NtUserDefaults.getInstance().getStringValue(String.format("SysInfoSerial_%s", locale)));
			setUserDefaults(isNewer, appliVer, locale, serial);

		} catch (Exception e) {
			CmLog.error(e, "[GetAllPages] JSON parse FAILED!!");
			this.m_state = State.ERROR;
			return;
		}

		this.m_state = State.LOADED;
	}

	/**
	 * Writes the unread flag, check date, version_locale key, per-locale serial, info map and key
	 * version that updateStateExec reads back next time.
	 */
	void setUserDefaults(boolean isNewer, String appliVer, String locale, String serial) {

		NtUserDefaults defaults = NtUserDefaults.getInstance();

		// 前回の通知内容と異なれば、未読と見なす
		if (isNewer) defaults.setValue("SysInfoExistNotify", true);

		// このタイミングで、最後に情報をチェックした時刻を更新しておく
		defaults.setValue("SysInfoLastCheckDate", TimeUtils.dateToISOString(new Date()));

		// 将来バージョンやロケールが変更されたときに再更新させるためのキーバージョンと
		// なるロケールを更新しておく。（version_language形式）
		defaults.setValue("SysInfoLastCheckVersionAndLocale", String.format(CHECK_VERSION_ANDLOCALE_FORMAT, appliVer, locale));

		// 前回の通知内容を覚えておく
		defaults.setValue(String.format("SysInfoSerial_%s", locale), serial);

		// URL情報を保持する
		defaults.setValue("SysInfoLastCheckInfos", m_infoDic);
		defaults.setValue("SysInfoLastCheckKeyVersionForClassRoom", KEY_VERSION_FOR_CLASSROOM_CURRENT);
	}

	/**
	 * Picks a string by version ("*" fallback), then by locale ("*", then en), treating empty
	 * strings as missing. A non-string value throws ClassCastException and fails the whole parse.
	 */
	void parseUrlFromJsonDic(Map<String, Object> jsonDic, String appliVer, String locale, String jsonKey, String dicKey) {

		// 時系列情報を取り出す。
		Map<String, Object> timeLine = (Map<String, Object>)jsonDic.get(jsonKey);
		
		String urlString = null;
		if (timeLine != null && timeLine.size() > 0) {
			// バージョンに該当するデータを取り出す。（ない場合は "*" のものを使う）
			Map<String, Object> itemVersion = (Map<String, Object>)timeLine.get(appliVer);
			if (itemVersion == null) {
				itemVersion = (Map<String, Object>)timeLine.get(JSON_KEY_ALMIGHTY);
			}

			if (itemVersion != null && itemVersion.size() > 0) {
				// ロケールに該当するURLを取り出す。（ない場合は "*"、さらに en のものを使う）
				urlString = (String)itemVersion.get(locale);

				// An empty localized value falls back as well, so "" never overrides a "*" or en
				// entry.
				if (urlString == null || urlString.length() == 0) {

					urlString = (String)itemVersion.get(JSON_KEY_ALMIGHTY);

					if (urlString == null || urlString.length() == 0) {
						urlString = (String)itemVersion.get(NtLocaleUtils.localeStringFromLocale(NtLocale.en));
					}
				}
			}
		}
		// Nothing is stored for a missing or empty result, so getters return null for that key.
		if (urlString != null && urlString.length() > 0) {
			m_infoDic.put(dicKey, urlString);
		}
	}

	/**
	 * Keeps the whole version entry, with no locale selection, for reading through
	 * GetDictionaryData.
	 */
	void parseDicFromJsonDic(Map<String, Object> jsonDic, String appliVer, String jsonKey, String dicKey) {

		// 時系列情報を取り出す。
		Map<String, Object> timeLine = (Map<String, Object>)jsonDic.get(jsonKey);

		Map<String, Object> itemVersion = null;
		if (timeLine != null && timeLine.size() > 0) {
			// バージョンに該当するデータを取り出す。（ない場合は "*" のものを使う）
			itemVersion = (Map<String, Object>)timeLine.get(appliVer);
			if (itemVersion == null) {
				itemVersion = (Map<String, Object>)timeLine.get(JSON_KEY_ALMIGHTY);
			}
		}
		if (itemVersion != null && itemVersion.size() > 0) {
			m_infoDic.put(dicKey, itemVersion);
		}
	}

	/**
	 * Copies the top-level map as is, without version or locale selection; an empty map is
	 * skipped.
	 */
	void copyDicFromJsonDic(Map<String, Object> jsonDic, String jsonKey, String dicKey) {

		Map<String, Object> srcDic = (Map<String, Object>)jsonDic.get(jsonKey);
		if (srcDic != null && srcDic.size() > 0) {
			m_infoDic.put(dicKey, srcDic);
		}
	}

	// 前回のチェック日を無効にして、次回の更新時にサーバーから再取得させる
	public static void updateSysInfo(){
		// Overwrites the check date with a value meant to fail the same-day comparison, so the
		// next update requests fresh data.
		NtUserDefaults.getInstance().setValue("SysInfoLastCheckDate", "*****");
	}

	// ASync
	private class DownloadTask extends AsyncTask<String, Void, String> {
		NtAnytimeNotifyButton m_ntAnytimeButton = null;
		/**
		 * The button is updated on the UI thread after the download.
		 */
		public DownloadTask(NtAnytimeNotifyButton ntAnytimeButton){
			m_ntAnytimeButton = ntAnytimeButton;
		}
		/**
		 * Runs on a thread-pool thread and performs the blocking download.
		 */
		@Override
		protected String doInBackground(String... urls){
			return getContents(urls[0]);
		}
		/**
		 * Runs on the UI thread with a null result when the download failed.
		 */
		@Override
		protected void onPostExecute(String result){
			getContentsCompleted(result, m_ntAnytimeButton);
		}
	}
}
