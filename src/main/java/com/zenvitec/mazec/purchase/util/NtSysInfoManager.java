/*
 * Loads a JSON settings file from a CDN into a process-wide singleton and exposes its load state
 * and values through static getters. updateStateAsync goes through the synchronized
 * updateStateInnerAsync, which checks the network, skips a finished load unless reload is set,
 * builds the URL, replaces the OkHttp client and starts a DownloadTask. On the worker thread
 * downloadSysInfo fetches and reads the body, then connectionDidFinishLoading parses it and swaps
 * in a new m_infoDic. m_state and m_infoDic are shared between that thread and callers, who poll
 * GetState to see the outcome.
 */
package com.zenvitec.mazec.purchase.util;

import android.content.Context;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.os.AsyncTask;

import com.zenvitec.cm.CmLog;
import com.zenvitec.mazec.purchase.LbInAppPurchaseUtils;
import com.zenvitec.mazec.util.JSONUtil;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.lang.reflect.Field;
import java.lang.reflect.Method;
import java.net.HttpURLConnection;
import java.text.SimpleDateFormat;
import java.util.LinkedHashMap;
import java.util.Locale;
import java.util.Map;
import java.util.concurrent.Executor;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.TimeUnit;

import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.Response;

import org.json.JSONException;
import org.json.JSONObject;
import org.json.JSONTokener;

/**
 * システムインフォマネージャークラス
 */
public class NtSysInfoManager {
	
	/** 状態種別 */
	public class State {
		/**
		 * Values stored in m_state; LOADING is only the initial value, since no later step assigns
		 * it again.
		 */
		public static final int LOADING = 0; 	// ロード中
		public static final int LOADED	= 1; 	// ロード完了 
		public static final int ERROR	= 2; 	// エラー発生
		public static final int OFFLINE	= 3;	// オフライン
	}
	
	/**
	 * The first %s is the server base from getCDNServer and the second the product name, so base
	 * B/ and product P give B/sysinfo_P.json.
	 */
	public static final String URL_FORMAT						= "%ssysinfo_%s.json";
	/**
	 * Fallback entry that parseDicFromJsonDic uses when a map has no entry for the requested
	 * version key.
	 */
	public  static final String JSON_KEY_ALMIGHTY				= "*";
	public  static final String JSON_KEY_WEBSITE_NOTIFY 		= "WebSite.notify";			// お知らせページ
	public  static final String JSON_KEY_WEBSITE_ABOUT			= "WebSite.about";			// MetaNote2ソフトトップページ
	public  static final String JSON_KEY_WEBSITE_MANUAL 		= "WebSite.manual";			// MetaNote2マニュアル
	public  static final String JSON_KEY_WEBSITE_TOS			= "WebSite.tos";			// 利用規約
	public  static final String JSON_KEY_WEBSITE_PRIVACY		= "WebSite.privacy";		// プライバシーポリシー
	public  static final String JSON_KEY_WEBSITE_GALLERY		= "WebSite.gallery";		// ギャラリー
	public  static final String JSON_KEY_WEBSITE_SUPPORT		= "WebSite.support";		// サポートページ
	public  static final String JSON_KEY_WEBSITE_SUPEN			= "WebSite.supen";			// 電子ペンサポート
	public  static final String JSON_KEY_WEBSITE_HELP_DCLOGIN	= "WebSite.help_DCLogin";	// クラウド同期のヘルプ	
	public  static final String JSON_KEY_WEBSITE_ABOUT_CABINET	= "WebSite.about_cabinet";	// MetaNote Cabinetソフトトップページ
	public  static final String JSON_KEY_WEBSITE_GUIDEMOVIES	= "WebSite.introduction";		// 動画ガイド
	public  static final String JSON_KEY_WEBSITE_GUIDEMOVIES_INTRODUCTION	= "WebSite.guidemovies.introduction";	// 動画ガイド
	public  static final String JSON_KEY_DC_SUPPORTED_LOCALE	= "DigitalCabinet.supported_locale";	// DC 対応国
	public  static final String JSON_KEY_SAMPLE_NOTE			= "sample.note";			// サンプルノート
	public  static final String JSON_KEY_GOOGLEPLAY_MAZEC2		= "GooglePlay.mazec2";		// googleplay mazec2

	// JSON中のnotify用のキー
	public  static final String JSON_KEY_WEBSITE_NOTIFY_URL		= "url";
	public  static final String JSON_KEY_WEBSITE_NOTIFY_SERIAL	= "serial";
	
	// infoDicから取り出すキー
	public  static final String INFODIC_KEY_NOTIFY				= "notify";					// お知らせページ
	public  static final String INFODIC_KEY_ABOUT				= "about";					// MetaNote2ソフトトップページ
	public  static final String INFODIC_KEY_MANUAL				= "manual";					// MetaNote2マニュアル
	public  static final String INFODIC_KEY_TOS					= "tos";					// 利用規約
	public  static final String INFODIC_KEY_PRIVACY				= "privacy";				// プライバシーポリシー
	public  static final String INFODIC_KEY_GALLERY				= "gallery";				// ギャラリー
	public  static final String INFODIC_KEY_SUPPORT				= "support";				// サポートページ
	public  static final String INFODIC_KEY_SUPEN				= "supen";					// 電子ペンサポート
	public  static final String INFODIC_KEY_HELP_DCLOGIN		= "help_dclogin";			// クラウド同期のヘルプ
	public  static final String INFODIC_KEY_ABOUT_CABINET		= "about_cabinet";			// MetaNote Cabinetソフトトップページ
	public  static final String INFODIC_KEY_GUIDEMOVIES		    = "introduction";					// 動画ガイド
	public  static final String INFODIC_KEY_GUIDEMOVIES_INTRODUCTION	= "guidemovies_introduction";	// 動画ガイド紹介ページ
	public  static final String INFODIC_KEY_DC_SUPPORTED_LOCALE	= "dc_supported_locale";	// DC で対応しているロケール  
	public  static final String INFODIC_KEY_SAMPLE_NOTE			= "sample_note";			// サンプルノート
	public  static final String INFODIC_KEY_GOOGLEPLAY_MAZEC2	= "googleplay_mazec2";		// googleplay mazec2
	public  static final String INFODIC_KEY_MAZEC_DIC			= "mazec.dic";				// mazec辞書
	
	protected SimpleDateFormat sdf = new SimpleDateFormat("yyyy/MM/dd", Locale.US);
	
	public static final String CHECK_VERSION_ANDLOCALE_FORMAT	= "%s_%s";
	
	/**
	 * Written by updateStateInnerAsync and by the download thread, and read by GetState; starts as
	 * LOADING.
	 */
	public int m_state = State.LOADING;
	
	/**
	 * Replaced with a fresh map at the start of each parse, so values from an earlier load
	 * disappear even when the new file lacks them.
	 */
	protected Map<String, Object> m_infoDic = new LinkedHashMap<String, Object>();
	
	/**
	 * Client for the current download; null before the first load and again after connectionAbort.
	 */
	protected OkHttpClient m_http = null;

	
    /**
     * Created eagerly when the class loads, so getInstance needs no locking.
     */
    private static NtSysInfoManager s_sharedInstance = new NtSysInfoManager();
    
    /**
     * コンストラクタ
     */
    private NtSysInfoManager() {
    }

    /**
     * インスタンスを取得する.
     * @return NtSysInfoManager  インスタンス
     */
    protected static NtSysInfoManager getInstance() {
        return s_sharedInstance;
    }

    //////////////////////////////////////////////////////////////////////////////////////////////////////////////
	// 一部の処理は専用スレッド上から排他制御付きで実行される.
	
    /**
     * 非同期に（バックグランドで）リロードする.
     * ロード完了は状態変化監視で検知する。
     * @param context コンテキスト
     */
    public static void updateStateAsync(Context context) {
    	updateStateAsync(context, true);
    }
    
    /**
     * 非同期に（バックグランドで）リロードする.
     * ロード完了は状態変化監視で検知する。
     * @param context コンテキスト
     * @param reload ロードフラグ
     */
    public static void updateStateAsync(Context context, boolean reload) {
    	NtSysInfoManager.getInstance().updateStateInnerAsync(context, reload);
    }
    
    //////////////////////////////////////////////////////////////////////////////////////////////////////////////
    // 以降の処理は、システムインフォ取得スレッドの処理状態に連動しない。

    /**
     * 現在の状態を返す
     * @return 現在の状態
     */
    public static int GetState() {
    	// Read without the instance lock, so the value can change right after it is returned.
    	return NtSysInfoManager.getInstance().m_state;
    }

    /**
     * 文字列データの取得
     */
    public static String GetStringData(String dicKey) {
    	if (NtSysInfoManager.getInstance().m_infoDic == null) {
    		return null;
    	}

		// A key not present in the map returns null.
		Object obj = NtSysInfoManager.getInstance().m_infoDic.get(dicKey);
		// Non-string values come back through toString, so the nested mazec.dic map yields its
		// toString form rather than its JSON text.
		return (obj != null) ? obj.toString() : null;
    }
    
    /**
     * Object型データの取得
     */
    public static Map<String, Object> GetDictionaryData(String dicKey) {
    	if (NtSysInfoManager.getInstance().m_infoDic == null) {
    		return null;
    	}

		Object obj = NtSysInfoManager.getInstance().m_infoDic.get(dicKey);
		// A string value is treated as JSON object text and parsed again on every call; malformed
		// text returns null.
		if (obj instanceof String) {
			Map<String, Object> map = null;
            try {
                JSONObject json = new JSONObject((String) obj);
    			map = JSONUtil.createMapFromJson(json);
            } catch (JSONException e) {
                return null;
            }
			return map;
		} else {
			// A missing key reaches here and returns null; a value that is neither String nor Map
			// makes this cast throw ClassCastException.
			@SuppressWarnings("unchecked")
			Map<String, Object> map = (Map<String, Object>)obj;
			return map;
		}
    }
	
	/** 
	 * connection 遮断
	 */
	void connectionAbort() {
		// Shuts down the client's dispatcher executor and drops the client so the next load builds
		// a new one; does nothing when no client exists.
		if (m_http != null) {
			ExecutorService es = m_http.dispatcher().executorService();
			es.shutdown();
			m_http = null;
		}
	}
	
    /**
     * 非同期に（バックグランドで）ステートをリロードする.
     * ロード完了はステート監視で検知する。
     * @param context コンテキスト
     * @param reload ロードフラグ
     */
    synchronized void updateStateInnerAsync(Context context, boolean reload) {
    	// When offline the state becomes OFFLINE and values from an earlier load stay in
    	// m_infoDic.
    	if (!LbInAppPurchaseUtils.isNetworkAvailable(context)) {
    		m_state = State.OFFLINE;
    		
    		return ;
    	}

		// すでにロード済みだったらリロードしない
    	if (!reload && m_state == State.LOADED) {
    		CmLog.debug("[NtSysInfoManager] already loaded.");
    		
    		return ;
    	}
		
		// URL生成
		String url = getCDNServer();
		url = String.format(URL_FORMAT, url, AddonStoreUtil.getProductName());
		
		CmLog.debug("[NtSysInfoManager] SysInfo URL=" + url);

		// 既に接続済みなら限切る
		connectionAbort();

		// http の生成
		m_http = new OkHttpClient.Builder()
			.connectTimeout(60*1000, TimeUnit.MILLISECONDS)
			.readTimeout(60*1000, TimeUnit.MILLISECONDS)
			.build();

		// タスク実行
		downloadSysInfoAsync(context,url);
    }
    
    /**
     * Load完了時に呼ばれる
     * @param context コンテキスト.
     */
    @SuppressWarnings("unchecked")
    synchronized void connectionDidFinishLoading(Context context, String responseJson) {
	    Map<String, Object> allPages;
	    
		// JSONコード
		try {
	        // nextValue returns whatever value the text starts with; a top-level array or plain
	        // value fails this cast and lands in the catch as ERROR.
	        JSONObject rootJsonObject = (JSONObject)(new JSONTokener(responseJson)).nextValue();
	    	allPages = JSONUtil.createMapFromJson(rootJsonObject);
	    	
			CmLog.debug("[NtSysInfoManager]responce============================================================");
			CmLog.debug(responseJson);
			CmLog.debug("=================================================================================");

			// json を m_infoDic に展開.
			m_infoDic = new LinkedHashMap<String, Object>();
			Map<String, Object> dic = null;
			String value;
			
			// mazec.dic 辞書データとして扱う Url だけ Map のままで入れる。
			value = INFODIC_KEY_MAZEC_DIC;
			dic = (Map<String, Object>)allPages.get(value);
			if (dic != null && dic.size() > 0) {
				m_infoDic.put(value, dic);
			}
		} catch (Exception e) {
			CmLog.error(e, "[GetAllPages] JSON parse FAILED!!");
	    	m_state = State.ERROR;

			return ;
		}
		
		m_state = State.LOADED;
	}
	
    /**
     * Mapオブジェクトのキー検索を行う
     * @param jsonDic　検索元となるJSONオブジェクト
     * @param versionStr バージョン別のキー（見つからない場合は JSON_KEY_ALMIGHTY を使う）
     * @param key JSONから検索したいキーの文字列
     * @param dicKey 辞書に保存する際のキーの文字列
     */
	@SuppressWarnings("unchecked")
	void parseDicFromJsonDic(Map<String, Object> jsonDic, String versionStr, String key, String dicKey) {
		// Looks up key's map, then its versionStr entry, falling back to the * entry; e.g. with
		// {about:{*:{url:u}}}, key about and versionStr 4.9, the * map is stored under dicKey. A
		// missing or empty result leaves m_infoDic unchanged.
		Map<String, Object> dic = null;
		
		Map<String, Object> allDic;
		allDic = (Map<String, Object>)jsonDic.get(key);
		if (allDic != null && allDic.size() > 0) {
			dic = (Map<String, Object>)allDic.get(versionStr);
			if (dic == null) {
				dic = (Map<String, Object>)allDic.get(JSON_KEY_ALMIGHTY);
			}
		}
		
		if (dic != null && dic.size() > 0) {
			m_infoDic.put(dicKey, dic);
		}
	}
	
	/**
	 * AsyncTask 実行処理
	 */
    public static void executeAsyncTask(AsyncTask task, String uri){
        try {
            // Reflection finds executeOnExecutor and passes the public THREAD_POOL_EXECUTOR, so
            // the task runs on the shared pool instead of the serial queue that execute uses.
            Method[] methods = AsyncTask.class.getMethods();

            Executor executor = null;
            // AsyncTask.class の public THREAD_POOL_EXECUTOR を取得する
            Field field = AsyncTask.class.getField("THREAD_POOL_EXECUTOR");
            if (field != null) {
                // The field is static, so the task argument to get is ignored.
                Object obj = field.get(task);
                if (obj != null && obj instanceof Executor) {
                    executor = (Executor)obj;
                }
            }

            for (int i=0; i<methods.length; i++) {
                // The first method with this name is invoked; if none exists the loop ends and
                // control falls through to plain execute below.
                if (methods[i].getName().equals("executeOnExecutor")) {
                	// 以下の形と同等
                    // executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, params)
                    methods[i].invoke(task, executor, new String[]{uri});
                    return;
                }
            }
        } catch (NoSuchFieldException nsfe) {
			// THREAD_POOL_EXECUTOR がなかった場合は execute で実行する
        } catch (Exception e) {
        	// Any reflection failure other than a missing field is logged and the task is never
        	// started, leaving m_state as it was.
        	CmLog.error(e);
			return ;
        }

        try {
            // Fallback path for a missing field or method: the URL is passed as the single params
            // element.
            task.execute((Object[]) new String[]{uri});
		} catch (Exception e) {
			CmLog.error(e);
			return ;
		}
    }
    
    /**
     * ダウンロード処理実行クラス（インナークラス）
     */
	class DownloadTask extends AsyncTask<String, Void, Integer> {

		Context m_context;
		
		public DownloadTask(Context context) {
			m_context = context;
		}

		@Override
		protected Integer doInBackground(String... args) {
			// Runs downloadSysInfo on the worker thread; this task does nothing with the returned
			// code, so outcomes are seen only through m_state.
			return downloadSysInfo(m_context, args[0]);
		}
	}
    
	/**
	 * システムインフォダウンロード
     * @param context コンテキスト　
     * @param url URL
	 * @return 1:正常終了 2:エラー
	 */
    protected int downloadSysInfo(final Context context, String url) {
		// Starts as ERROR and becomes LOADED only once the whole body has been read.
		int ret = State.ERROR;
		
		Request request = new Request.Builder()
			.url(url)
			.get()
			.build();
		
		// 受信バッファ等の待避
		InputStream is = null;
		BufferedReader reader = null;
		String responseJson = null;

		// 接続してHTTPレスポンスを取得する
		Response response = null;
		try {
			// Synchronous call on the worker thread; network failures are logged and leave
			// response null, which takes the error path.
			response = m_http.newCall(request).execute();
		} catch (IOException e) {
			CmLog.error(e, "NtSysInfoManager#DonloadTask");
		} catch (Exception e) {
			CmLog.error(e, "NtSysInfoManager#DonloadTask");
		}

		// エラー発生時は受付処理を行わない
		if ((response != null) && (response.code() < HttpURLConnection.HTTP_BAD_REQUEST)) {
			// 受信処理
			try {
				// ストリームから直接jsonデータを受け取る
				is = response.body().byteStream();
				// Any status below 400 is read as JSON; lines are joined without separators, which
				// JSON parsing tolerates.
				reader = new BufferedReader(new InputStreamReader(is));
				StringBuilder responce = new StringBuilder();
				String line;
				while ((line = reader.readLine()) != null) {
					responce.append(line);
				}
				responseJson = responce.toString();
				
				// load完了時.
				ret = State.LOADED;
			} catch (Exception e) {
				CmLog.error(e, "[NtSysInfoManager] Request FAILED!!");
			} finally {
				try {
					// Closing the byte stream ends the response body.
					if (is != null) {
						is.close();
						is = null;
					}
				} catch (IOException e) {
				}
			}
			
			// 受信したJSONを展開する
			if (responseJson != null) {
				// Parsing runs under the instance lock; a parse failure sets m_state to ERROR
				// there even though this method still returns LOADED.
				connectionDidFinishLoading(context, responseJson);
			}

			// リソース破棄
			connectionAbort();
		} else {
			// On a failed call or error status the client is not aborted here; the next
			// updateStateInnerAsync replaces it.
			CmLog.debug("[NtSysInfoManager] Not SuccessStatusCode...");
		}

		// Only failures are written here; the success state comes from connectionDidFinishLoading.
		if (ret == State.ERROR) {
			m_state = State.ERROR;
		}

		return ret;
	}

    /**
     * 非同期でJson解析.
     */
    protected void downloadSysInfoAsync(final Context context, final String url) {
    	// DownloadTask is an inner class, so it keeps this singleton and reaches m_http through
    	// it.
    	NtSysInfoManager.executeAsyncTask(new DownloadTask(context), url);
    }
    
	/**
	 * バージョン名をマイナーバージョンまでの形式で取得
	 * @return マイナーバージョンまでのバージョン名
	 */
	public static String getProductVersionToMinor(Context context) {
		// context must be non-null with a resolvable package, since a null version name makes
		// indexOf throw.
		String productVersion = getProductVersion(context);

		// Cuts at the second dot when there is one, otherwise at the first: 4.10.9 gives 4.10, but
		// 4.9 with one dot gives 4, and 4 with no dot is returned unchanged.
		int firstPointer = productVersion.indexOf(".");
		if (firstPointer != -1) {
			int secondPointer = productVersion.indexOf(".", firstPointer + 1);
			if (secondPointer != -1) {
				firstPointer = secondPointer;
			}
		}
		
		if (firstPointer != -1) {
			productVersion = productVersion.substring(0, firstPointer);
		}

		// アプリのバージョンコードは小数点のあとさきどちらかが２桁になる場合がある
		// ex) 4.9.10 → 4.9
		//	   4.10.9 → 4.10
		
		return productVersion;
	}
	
	public static String getProductVersion(Context context) {
		// Returns null for a null context or when the package cannot be found; otherwise the
		// manifest's versionName.
		if (context == null) {
			return null;
		}

		try {
			String packageName = context.getApplicationContext().getPackageName();
			PackageInfo packageInfo = context.getApplicationContext().getPackageManager().getPackageInfo(packageName, PackageManager.GET_META_DATA);
			return packageInfo.versionName;
		} catch (PackageManager.NameNotFoundException e) {
			return null;
		}
	}
	
	/**
	 * Assetから取得
	 */
	private static String getStringFromAssets(Context context, String fileName) throws IOException {
		
        // The buffer is sized from available() and filled by one read, then decoded with the
        // platform default charset.
        InputStream is = context.getAssets().open(fileName);
        int size = is.available();

        byte[] buffer = new byte[size];
        is.read(buffer);
        is.close();

        return new String(buffer);
   }
	
    /**
     * The returned base is placed directly before sysinfo_ in URL_FORMAT, so it has to end with a
     * slash.
     */
    public static String getCDNServer() {
        // The system property "cdn.url" points the check at another server (e.g. a stand-in on this machine).
        return System.getProperty("cdn.url", "https://cdn-test.vendor.example/");
    }
}
