/*
 * Holds the input method's constants (preference keys, string prefixes, time intervals, file
 * names) and static helpers that map a locale string such as "ja_JP" to dictionary files and
 * feature availability. Conversion user dictionary checks are driven by the CONVERSION_USER_DICS
 * map, and recognition learning checks by the RECOG_LEARN_ENABLE_LOCALES array. Two static
 * learning limits are process-wide state shared by every caller; their getters, setters and resets
 * act only for locales that pass the learning check. A device tag helper joins model, OS release
 * and screen size in pixels and dp into one string.
 */
package com.zenvitec.mazec;

import android.content.Context;
import android.os.Build;
import android.view.Display;
import android.view.WindowManager;

import java.io.File;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * Mazec の設定定数集
 */
public class MazecConfig {

	/** Application パッケージ名 */
	public static final String APP_PACKAGE_NAME							= "com.zenvitec.mazec";
	/** アップデートチェック日付リクエスト時の保存 Key */
	public static final String UPDATE_CHECKED_DATE						= "UpdateCheckedDate";
	/**
	 * Date pattern whose trailing Z adds a numeric time-zone offset, so stored dates keep their
	 * zone.
	 */
	public static final String UPDATE_CHECKED_DATE_FORMAT				= "yyyy/MM/dd HH:mm:ss Z";
	/** インストール済みを示すファイル名 */
	public static final String INSTALL_FILE_NAME						= ".install";
	/** フルスクリーン有効設定 */
	public static final String PREF_KEY_FULLSCREEN_ENABLED				= "fullscreen_enabled";
	// 自動スクロール領域の幅
	public static final String PREF_KEY_AUTO_SCROLL_AREA_WIDTH			= "auto_scroll_area_width";
	// 自動スクロール判定遅延msec
	public static final String PREF_KEY_AUTO_SCROLL_DELAY				= "auto_scroll_delay";
	// 自動スクロール判定機能設定
	public static final String PREF_KEY_AUTO_SCROLL_ENABLED				= "auto_scroll_enabled";
	
	public static final String PREF_KEY_UPDATE_QUERY_DATE				= "last_update_query_date";
	public static final String PREF_KEY_UPDATE_QUERY_VERSION_CODE		= "last_update_query_version_code";
	public static final String UPDATE_QUERY_DATE_FORMAT					= "yyyy/MM/dd HH:mm:ss Z";
	/**
	 * Preference keys for the last notification check time and message id; the key strings are
	 * spelled as shown and must stay unchanged to read previously stored values.
	 */
	public static final String PREF_KEY_LAST_NOTIFICATION_CHECK_TIME	= "last_notifed_datetime";
	public static final String PREF_KEY_LAST_NOTIFICATION_CHECK_ID		= "last_notified_msg_id";

	/** ＞ デバッグ版か否かの判定: デバッグ版なら true */
	public static final boolean	DEBUG													= false;
	
	/**
	 * 24*60*60*1000 = 86,400,000 ms; int arithmetic is enough since the product stays below 2^31
	 * before widening to long.
	 */
	public static final long	UPDATE_CHECK_INTERVAL_IN_MSEC							= 24 * 60 * 60 * 1000; //１日
	/**
	 * 6*60*60*1000 = 21,600,000 ms.
	 */
	public static final long	UPDATE_QUERY_INTERVAL_IN_MSEC							= 6 * 60 * 60 * 1000;	// ６時間毎
	
	/** ＞ VerboseLoggable (デバッグ・トレースログが出力される) */
	public static final boolean	INFO													= DEBUG && true;
	public static final boolean	STROKE_DEBUG											= false;
	
	public static final String DEFAULT_LANG										= "ja_JP";
	public static final String PREF_KEY_INPUT_MODE								= "input_mode";
	public static final String PREF_KEY_CONVERSION_MODE							= "conversion_mode";
	public static final String PREF_KEY_KANJI_RECOGNITION_MODE					= "kanji_recognition_mode";
	public static final String PREF_KEY_SCHOOL_YEAR								= "school_year";
	public static final String PREF_KEY_INPUT_LANGUAGE							= "input_language";
	public static final String PREF_KEY_USE_BUTTON_TYPE							= "use_button_type";
	
	public static final String PURCHASE_PRODUCT_PREFIX							= "PurchaseProduct:";
	public static final String SYNC_PURCHASE_PRODUCT_PREFIX						= "SyncPurchaseProduct:";
	public static final String DEV_RESTORE_PRODUCTS_PREFIX						= "DevRestoreProducts:";
	public static final String DEV_AUTO_RESTORE_PRODUCTS						= "DevAutoRestore";
	public static final String UPDATE_DIC_PREFIX								= "UpdateDic:";
	
	// 言語ごとのコンバート用ユーザ辞書ファイル名
	static final Map<String, String> CONVERSION_USER_DICS;
	static {
		// Keys are locale strings and values are file names resolved later through
		// getDatabasePath.
		Map<String, String> map = new HashMap<String, String>();
		map.put("ja_JP", "writableJAJP.dic");
		map.put("en_US", "writableEN.dic");
		// Wrapped as unmodifiable so the key set handed out by
		// getConversionUserDictionaryAvailableLanguages cannot be changed by callers; changing it
		// throws UnsupportedOperationException.
		CONVERSION_USER_DICS = Collections.unmodifiableMap(map);
	}
	
	public static File getInstallFile(Context context) {
		// Resolves a path inside the app's private files directory; the file is not created here,
		// so existence must be checked by the caller.
		return context.getFileStreamPath(INSTALL_FILE_NAME);
	}
	
	public static File getLanguageBaseDirectory(Context context) {
		// getDir creates the private directory if it does not exist yet and returns it.
		return context.getDir("lang", Context.MODE_PRIVATE);
	}
	
	public static Collection<String> getConversionUserDictionaryAvailableLanguages() {
		return CONVERSION_USER_DICS.keySet();
	}
	
	/**
	 * Returns null for any locale not in the map, e.g. "fr_FR".
	 */
	public static String getConversionUserDictionaryFileName(Context context, String lang) {
		return CONVERSION_USER_DICS.get(lang);
	}
	
	public static File getConversionUserDictionary(Context context, String lang) {
		String fileName = getConversionUserDictionaryFileName(context, lang);
		// A null name is passed through as a null File so callers can tell an unsupported locale
		// apart from a missing file.
		if (fileName == null) {
			return null;
		}
		// Resolves under the app's databases directory; nothing is created.
		return context.getDatabasePath(fileName);
	}
	
	public static boolean hasUserDictionary(String lang) {
		// Null yields false; otherwise true only for the exact keys "ja_JP" and "en_US".
		return (lang != null) && CONVERSION_USER_DICS.containsKey(lang);
	}
	
	/**
	 * Both user-word and learning-word availability reduce to the same dictionary-map check.
	 */
	public static boolean isUserWordAvailable(String lang) {
		return hasUserDictionary(lang);
	}
	public static boolean isLearningWordAvailable(String lang) {
		return hasUserDictionary(lang);
	}
	/**
	 * True as soon as one element has a user dictionary; a null or empty list gives false.
	 */
	public static boolean isLearningWordAvailable(List<String> langs) {
		if (langs != null) {
			for (String lang : langs) {
				if (hasUserDictionary(lang)) {
					return true;
				}
			}
		}
		return false;
	}
	public static boolean isSegmentationMarkerAvailable(String lang) {
		// Exact match only, so "ja" or "ja-JP" give false.
		return ((lang != null) && lang.equals("ja_JP"));
	}

	// 入力文字セグメンテーション位置をデバッグ用に表示するかどうかのメンバ
	private static boolean bDebugShowRecognitionSegmentationPoints = false;
	
	// デバッグメソッド：入力文字セグメンテーション位置をデバッグ用に表示するかどうかを設定
	public static void setDebugShowRecognitionSegmentationPoints(boolean showSegmentationPoints) {
		// Static and process-wide, so the setting reaches every reader in the process until it is
		// set again.
		bDebugShowRecognitionSegmentationPoints = showSegmentationPoints;
	}

	// デバッグメソッド：入力文字セグメンテーション位置をデバッグ用に表示するかどうかを取得
	public static boolean getDebugShowRecognitionSegmentationPoints() {
		return bDebugShowRecognitionSegmentationPoints;
	}

	/**
	 * 認識エンジン学習用情報取得
	 *   機種名、OSバージョン、画面解像度(px)、画面サイズ(dp)を連結した文字列を返す。
	 */
	public static String getRecogLearningDeviceTag(Context context){
		// A01n
		String a01n = "A01N:" + "\"" + Build.MODEL + "\"";
		// V
		String v = "V:" + Build.VERSION.RELEASE;
		// R
		WindowManager wm = (WindowManager)context.getSystemService(Context.WINDOW_SERVICE);
		Display display = wm.getDefaultDisplay();
		// Raw pixel size of the default display as reported at call time, so rotation changes
		// which value is width.
		int w_px = display.getWidth();
		int h_px = display.getHeight();
		// Height comes first, e.g. 1920x1080 for a 1080-wide, 1920-high screen.
		String r = String.format("R:%dx%d", h_px, w_px);
		// S
		float density = context.getResources().getDisplayMetrics().density;
		// Division truncates toward zero: 1080/3.0 = 360 and 1920/3.0 = 640, giving "S:640x360".
		int w_dp = (int)(w_px/density);
		int h_dp = (int)(h_px/density);
		String s = String.format("S:%dx%d", h_dp, w_dp);
		// Parts are joined with no separator, e.g. A01N:"<model>"V:<release>R:1920x1080S:640x360,
		// the quotes around the model marking its extent.
		return a01n + v + r + s;
	}

	/* **********************************************************************
	 * 認識エンジン ユーザ辞書機能（学習機能） 関連
	 */
	
	// 機能が実装されているロケールの ISO 639 と ISO 3166 を連結した文字列
	public static String[] RECOG_LEARN_ENABLE_LOCALES = {
		"ja_JP",   // 日本語(日本)
	};
	// ロケールが学習機能に対応しているか否か
	public static boolean isRecognitionLearningAvailable(String lang) {
		// Null gives false; otherwise an exact, case-sensitive match against the array entries.
		if( null != lang ){
			for (String str : RECOG_LEARN_ENABLE_LOCALES) {
				if (lang.equals(str))
					return true;
			}
		}
		return false;
	}
	// ロケールのリストが学習機能に対応しているか否か
	public static boolean isRecognitionLearningAvailable(List<String> langs) {
		// True if any element is supported; a null or empty list gives false.
		if (langs != null) {
			for (String lang : langs) {
				if (isRecognitionLearningAvailable(lang)) {
					return true;
				}
			}
		}
		return false;
	}
	// ロケールのリストのうち、学習機能に対応しているロケールのリスト
	public static List<String> GetRecognitionLearningAvailableLanguages(List<String> recognizer_languages){
		// Keeps input order and duplicates, and always returns a new list, empty for null input.
		List<String> list = new ArrayList<String>();
		if( null != recognizer_languages ){
			for(String lang: recognizer_languages){
				if( isRecognitionLearningAvailable(lang) ){
					list.add(lang);
				}
			}
		}
		return list;
	}
	
	// 暗黙的に学習したデータを保持する辞書ファイル名
	public static final String RECOGNITION_IMPLICIT_LEARNING_DIC_JAJP = "ja_JP_impl.res";
	// ロケールに対する、暗黙的に学習したデータを保持する辞書ファイル名
	private static String getRecognitionImplicitLearningDictionaryFilename(String lang) {
		// Only "ja_JP" maps to a file name; every other locale gets null.
		if( lang.equals("ja_JP") ){
			return RECOGNITION_IMPLICIT_LEARNING_DIC_JAJP;
		}
		else{
			return null;
		}
	}
	
	
	// 明示的に学習したデータを保持する辞書ファイル名
	public static final String RECOGNITION_EXPLICIT_LEARNING_DIC_JAJP = "ja_JP_expl.res";
	// ロケールに対する、明示的に学習したデータを保持する辞書ファイル名
	private static String getRecognitionExplicitLearningDictionaryFilename(String lang) {
		if( lang.equals("ja_JP") ){
			return RECOGNITION_EXPLICIT_LEARNING_DIC_JAJP;
		}
		else{
			return null;
		}
	}

	/**
	 * ロケールに対する学習辞書ファイルのパスを取得する。
	 * 対応していないロケールの場合は null。
	 **/
	public static File getRecognitionImplicitLearningDictionary(Context context, String lang) {
		// Null for locales without a file name; otherwise a path in the private files directory
		// that may not exist yet.
		String fileName = getRecognitionImplicitLearningDictionaryFilename(lang);
		if (fileName == null) {
			return null;
		}
		return context.getFileStreamPath(fileName);
	}
	
	public static File getRecognitionExplicitLearningDictionary(Context context, String lang) {
		String fileName = getRecognitionExplicitLearningDictionaryFilename(lang);
		if (fileName == null) {
			return null;
		}
		return context.getFileStreamPath(fileName);
	}

	// 暗黙的に学習するデータ最大数
	private static int _recognitionImplicitLearningLimit = MazecConfig.RECOGNITION_IMPLICIT_LEARNING_LIMIG_DEFAULT;
	
	// 初期値
	static final int RECOGNITION_IMPLICIT_LEARNING_LIMIG_DEFAULT = 800;

	// 暗黙的に学習するデータ最大数を取得
	public static int getRecognitionImplicitLearningLimit(String lang) {
		// One shared value serves every supported locale; unsupported locales always read 0
		// whatever is stored.
		if (!isRecognitionLearningAvailable(lang)) { return 0; }
		return _recognitionImplicitLearningLimit;
	}
	// 暗黙的に学習するデータ最大数を初期化
	public static void resetRecognitionImplicitLearningLimit(String lang) {
		if (!isRecognitionLearningAvailable(lang)) { return; }
		_recognitionImplicitLearningLimit = MazecConfig.RECOGNITION_IMPLICIT_LEARNING_LIMIG_DEFAULT;
	}
	// 暗黙的に学習するデータ最大数を設定
	public static void setRecognitionImplicitLearningLimit(String lang, int implicitLimit) {
		if (!isRecognitionLearningAvailable(lang)) { return; }
		// The value is stored as given with no range check; storing 0 turns implicit learning off
		// through isRecognitionImplicitLearningEnabled.
		_recognitionImplicitLearningLimit = implicitLimit;
	}
	// 暗黙的な学習が有効かどうか
	public static boolean isRecognitionImplicitLearningEnabled(String lang) {
		if (!isRecognitionLearningAvailable(lang)) { return false; }
		// Any nonzero value, including a negative one, counts as enabled.
		return _recognitionImplicitLearningLimit != 0;
	}
	
	
	// 明示的に学習するデータ最大数
	private static int _recognitionExplicitLearningLimit = MazecConfig.RECOGNITION_EXPLICIT_LEARNING_LIMIG_DEFAULT;
	
	// 初期値
	static final int RECOGNITION_EXPLICIT_LEARNING_LIMIG_DEFAULT = 200;
	// 明示的に学習するデータ最大数を取得
	public static int getRecognitionExplicitLearningLimit(String lang) {
		if (!isRecognitionLearningAvailable(lang)) { return 0; }
		// Shared across supported locales like the implicit limit; unsupported locales read 0.
		return _recognitionExplicitLearningLimit;
	}
	// 明示的に学習するデータ最大数を初期化
	public static void resetRecognitionExplicitLearningLimit(String lang) {
		if (!isRecognitionLearningAvailable(lang)) { return; }
		_recognitionExplicitLearningLimit = MazecConfig.RECOGNITION_EXPLICIT_LEARNING_LIMIG_DEFAULT;
	}
	// 明示的に学習するデータ最大数を設定
	public static void setRecognitionExplicitLearningLimit(String lang, int explicitLimit) {
		if (!isRecognitionLearningAvailable(lang)) { return; }
		// Stored unchecked; 0 disables explicit learning.
		_recognitionExplicitLearningLimit = explicitLimit;
	}

	public static boolean isRecognitionExplicitLearningEnabled(String lang) {
		if (!isRecognitionLearningAvailable(lang)) { return false; }
		// Enabled means supported locale and a nonzero limit.
		return _recognitionExplicitLearningLimit != 0;
	}
	
	public static final String ADDON_STORE_ACTIVITY_CLASS_NAME = null;
	public static final String PACKAGE_NAME = "com.zenvitec.noteanytime";
	public static final String PREF_KEY_AUTO_COMMIT_STROKE_DELAY = "auto_commit_delay";
	public static final String PREF_KEY_AUTO_COMMIT_STROKE_ENABLED = "auto_commit_enabled";
	public static final String PREF_KEY_JP_DEFAULT_SPACE = "jp_default_space";
	public static final String PREF_KEY_LEARN_CONVERSION_ENABLED = "learn_conversion_enabled";
	public static final String PREF_KEY_LEARN_RECOGNITION_ENABLED = "learn_recognition_enabled";
	public static final String PREF_KEY_MAZEC_ENABLE_LEARNING = "is_auto_learning_enabled";
	public static final String PREF_KEY_MAZEC_ENABLE_PREV_NEXT_KEYS = "is_prev_next_keys_enabled";
	public static final String PREF_KEY_MAZEC_HEIGHT_RANK = "mazec_height_rank";
	public static final String PREF_KEY_MAZEC_SETTING_PASSWORD = "mazec_setting_password";
	public static final String PREF_KEY_SELECTED_COLOR = "selected_color";
	public static final String PREF_KEY_SELECTED_FILTERS = "selected_filters";
	public static final String PREF_KEY_SELECTED_LWT = "selected_lwt";
	public static final String PREF_KEY_SHOW_CNV_CANDIDATES = "show_cnv_candidates";
	public static final String PREF_KEY_WORDSPACING_COEF = "wordspacing_coef";
	public static final String PREF_KEY_IS_HIGHER_HW_PANEL = "is_higher_hw_panel";
	public static final String PREF_KEY_IS_BASELINE_UP = "is_baseline_up";
	public static final String PREF_KEY_IS_SHOW_ADVERTISEMENT = "is_show_advertisement";
	public static final String PREF_KEY_IS_DISP_COLOR_LIST = "is_disp_color_list";
	public static final String PREF_KEY_IS_DISP_WIDTH_LIST = "is_disp_width_list";
	public static final String PREF_KEY_IS_DISP_FILTER_LIST = "is_disp_filter_list";
	public static final String SEVENNOTES_APP_PACKAGE_NAME = "com.velrelor.sevennotesproduct";
	public static final String TRIAL_APP_PACKAGE_NAME = "com.zenvitec.mazectrial";
	public static final String BETA_APP_PACKAGE_NAME = "com.zenvitec.mazecbeta";
	public static final String URI_PRODUCT_ON_GOOGLE_PLAY = "market://details?id=com.zenvitec.mazec";

	/**
	 * Fixed value, smaller than the weak coupling distance of 20.0 returned below.
	 */
	public static double getFountainPenStrongCouplingDistance() {
		return 5.0;
	}

	public static double getFountainPenWeakCouplingDistance() {
		return 20.0;
	}
}
