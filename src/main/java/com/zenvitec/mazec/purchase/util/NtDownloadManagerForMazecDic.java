/*
 * Works out which purchased language dictionaries have a newer server version, caches that list in
 * shared preferences, and drives the dialogs that let the user start downloading them. The three
 * dictionaryUpdateCheckOn* entry points call performDownloadTaskInBackground. It either reuses the
 * cached list (startup style within 24 hours of the last check) or calls checkUpdateAsync. It then
 * shows a no-update notice, an offline notice, or a select dialog whose button starts a download
 * task. The check time and per-language URLs are stored under "UpdateCheckedDate" and
 * "UpdateDic:"-prefixed keys, which shouldUpdateCheck, clearUpdateCheckFlag and
 * getUpdateInfoFromPreference read back.
 */
package com.zenvitec.mazec.purchase.util;

import android.content.Context;
import android.content.DialogInterface;
import android.content.SharedPreferences;

import androidx.fragment.app.FragmentActivity;

import com.zenvitec.cm.CmLog;
import com.zenvitec.mazec.LangResouceManager;
import com.zenvitec.mazec.RHelper;
import com.zenvitec.mazec.purchase.LbInAppPurchaseConstants;
import com.zenvitec.mazec.purchase.LbInAppPurchaseUtils;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;

public class NtDownloadManagerForMazecDic
{
	/**
	 * May be null, in which case getContext falls back to the activity held by CmTaskManager.
	 */
	Context m_context;

	public NtDownloadManagerForMazecDic(Context context)
	{
		m_context = context;
	}
	
	public Context getContext()
	{
		if(m_context == null)
			return CmTaskManager.getInstance().getActivity();
		else
			return m_context;
	}
	
	// リソース更新処理（起動時）
	public void dictionaryUpdateCheckOnStartup(OnFinishedListener listener)
	{
		// Startup style suppresses the completed, offline and no-update messages, and may reuse
		// the cached list instead of querying the server.
		performDownloadTaskInBackground(listener, false, false, true);
	}

	// リソース更新処理（購入操作時）
	public void dictionaryUpdateCheckOnPurchaseOperation(OnFinishedListener listener)
	{
		// Shows offline messages but not the "no update" notice.
		performDownloadTaskInBackground(listener, true, false, false);
	}

	// リソース更新処理（ユーザ操作時）
	public void dictionaryUpdateCheckOnUserOperation(OnFinishedListener listener)
	{
		// Shows every notice, including "no update".
		performDownloadTaskInBackground(listener, true, true, false);
	}
	
	public void performDownloadTaskInBackground(final OnFinishedListener listener, final boolean showCompletedMsg, final boolean showNoUpdateMsg, final boolean isStartupStyle)
	{
		final LinkedHashMap<String, String> downloadDic;
		// Only the startup style may skip the server query, and only while the last check is under
		// 24 hours old.
		if(isStartupStyle && !shouldUpdateCheck(getContext()))
			downloadDic = getUpdateInfoFromPreference(getContext());
		else
			downloadDic = checkUpdateAsync(getContext(), showCompletedMsg, listener);

		performDownloadTaskInBackground(listener, downloadDic, showCompletedMsg, showNoUpdateMsg);
	}

	private void performDownloadTaskInBackground(final OnFinishedListener listener, final LinkedHashMap<String, String> downloadDic, final boolean showCompletedMsg, final boolean showNoUpdateMsg) {

		// Null means checkUpdateAsync already ended the flow (no purchases, offline or no server
		// data) and already notified the listener, so returning here avoids a second onFinish.
		if(downloadDic == null)
			return;

		// An empty map means nothing is newer; the listener gets onFinish(false) after the notice,
		// or at once when the notice is suppressed.
		if(downloadDic.size() == 0)
		{
			showNoUpdateMsg(getContext(), showCompletedMsg, showNoUpdateMsg, new DialogInterface.OnClickListener(){
				public void onClick(DialogInterface dialog, int which) {
					if(listener != null)
						listener.onFinish(false);
				}
			});
			return;
		}
		
		// Always true here because the empty case returned above.
		boolean isNeedDownload = downloadDic.size() > 0;
		// True only when every language in the map is already installed, which selects update
		// wording over download wording in the dialogs.
		final boolean isUpdate = isUpdate(getContext(), downloadDic);
		if (!LbInAppPurchaseUtils.isNetworkAvailable(getContext())) {
			showOfflineMsg(getContext(), showCompletedMsg, isNeedDownload, isUpdate, new DialogInterface.OnClickListener(){
				public void onClick(DialogInterface dialog, int which) { 
					if(listener != null)
						listener.onFinish(false);
				}
			});
			return;
		}
		
		// Runs when the select dialog closes. With an activity, BUTTON_NEGATIVE starts the
		// download task; without one on Kindle, BUTTON_POSITIVE does. Any other button or a cancel
		// falls through to onFinish(true).
		final DialogInterface.OnClickListener onClickListener = new DialogInterface.OnClickListener() {
			public void onClick(DialogInterface dialog, int which) {
				boolean isStartDownload = false;
				FragmentActivity activity = CmTaskManager.getInstance().getActivity();
				if(activity != null)
				{
					if(which == DialogInterface.BUTTON_NEGATIVE)
					{
						isStartDownload = true;
						final NtDownloadBackgroundTaskForMazecDic dlTask = new NtDownloadBackgroundTaskForMazecDic(getContext(), downloadDic, isUpdate, showCompletedMsg, listener);
						try {
							// The task is executed on the UI thread. This handler can run from a
							// cancel callback or from a headless path.
							CmTaskManager.getInstance().runOnUIThread(new Runnable() {
								@Override
								public void run() {
									dlTask.execute();
								}
							});
						}
						catch (Exception e) {
							CmLog.error("[NtDownloadManagerForMazecDic]error occurred in download dictinary: %s", e.toString());
						}
					}
				}
				else
				if(LbInAppPurchaseUtils.isKindle())
				{
					if(which == DialogInterface.BUTTON_POSITIVE)
					{
						isStartDownload = true;
						final NtDownloadBackgroundTaskForMazecDicKindle dlTask = new NtDownloadBackgroundTaskForMazecDicKindle(getContext(), downloadDic, isUpdate, showCompletedMsg, listener);
						try {
							CmTaskManager.getInstance().runOnUIThread(new Runnable() {
								@Override
								public void run() {
									dlTask.execute();
								}
							});
						}
						catch (Exception e) {
							CmLog.error("[NtDownloadManagerForMazecDicKindle]error occurred in download dictinary: %s", e.toString());
						}
					}
				}
				// Covers other buttons, cancel (which arrives as which == 0), and the non-Kindle
				// case with no activity.
				if(!isStartDownload)
				{
					if(listener != null)
						listener.onFinish(true);
				}
			}
		};
	
		// The dialog helper also records "last_update_query_date" when it runs.
		showDownloadSelectDialog(getContext(), isUpdate, onClickListener);

	}

	/*
	 * 辞書の更新情報を取得します
	 */
	public static void loadUpdateInfo(final Context context) {
		// Only queries the server when the 24-hour interval has passed.
		loadUpdateInfo(context, false);
	}	
	/**
	 * @param bCheckAlways true..更新時間によらず更新情報を常に取得する
	 */
	public static void loadUpdateInfo(final Context context, boolean bCheckAlways) {
		
		// The returned map is discarded; the call matters for the preferences that saveUpdateInfo
		// writes.
		if(shouldUpdateCheck(context) || bCheckAlways)
		{
			// 辞書の更新情報をチェックします。
			checkUpdateAsync(context, false, null);
		}
	}

	/**
	 * Returns true when no check time is stored, when it can't be parsed, or when it is at least
	 * 86,400,000 ms (24 h) old. For example, a check 23 hours ago gives false and one 25 hours ago
	 * gives true.
	 */
	public static boolean shouldUpdateCheck(Context context)
	{
		SharedPreferences pref = LbInAppPurchaseUtils.getSharedPreferences(context);

		String dateStr = pref.getString("UpdateCheckedDate", null);
		boolean shouldUpdate = true;
		if(dateStr != null)
		{
			SimpleDateFormat format = new SimpleDateFormat("yyyy/MM/dd HH:mm:ss Z", Locale.US);
			try {
				Date date = format.parse(dateStr);
				// A stored time in the future gives a negative difference and so also counts as
				// recent.
				if(new Date().getTime() - date.getTime() < 24 * 60  * 60  * 1000)
				{
					shouldUpdate = false;
				}
			} catch (ParseException e) {
			}
		}
		
		return shouldUpdate;
	}
	
	// 更新チェック間隔を無視して次回起動時に必ず更新チェックさせます
	public static void clearUpdateCheckFlag(Context context)
	{
		// Removing the time makes shouldUpdateCheck return true; the cached "UpdateDic:" entries
		// are left in place.
		SharedPreferences pref = LbInAppPurchaseUtils.getSharedPreferences(context);
		
		String dateStr = pref.getString("UpdateCheckedDate", null);
		if(dateStr != null)
		{
			SharedPreferences.Editor editor = pref.edit();
			editor.remove("UpdateCheckedDate");
			editor.commit();
		}
	}
	
	/**
	 * The cached path never returns null, but the server path can, so callers must handle both.
	 */
	public static LinkedHashMap<String, String> getUpdateInfo(Context context, final OnFinishedListener listener)
	{
		return !shouldUpdateCheck(context) ? 
				getUpdateInfoFromPreference(context) :
				checkUpdateAsync(context, false, listener);
	}

	/**
	 * Returns false as soon as one language in the map is not installed; an empty map gives true.
	 */
	private static boolean isUpdate(Context context, LinkedHashMap<String, String> dicMap) {
		
		List<String> list = LangResouceManager.getInstance(context).getAvailableLanguages(false, true);
		for(Map.Entry<String, String> entry : dicMap.entrySet()) {
			if(!list.contains(entry.getKey())){
				return false;
			}
		}
		return true;
	}

	
	/**
	 * Runs entirely on the calling thread and can block while polling NtSysInfoManager. It
	 * collects the purchased locales and the installed versions, fetches the server dictionary
	 * table, keeps only entries newer than what is installed, saves them and returns them.
	 */
	private static LinkedHashMap<String, String> checkUpdateAsync(final Context context, final boolean showOfflineMsg, final OnFinishedListener listener)
	{
		CmLog.debug("NtDownloadManagerForMazecDic#checkUpdateAsync");
		
		ArrayList<String> purchaseLocales = new ArrayList<String>();
		// The all-languages add-on adds all 13 locales; otherwise each product adds its own.
		if(LbInAppPurchaseUtils.isPurchaseProduct(context, LbInAppPurchaseConstants.PRODUCTID_MAZEC_ADDON_ALL))
		{
			purchaseLocales.add(NtLocaleUtils.getMazecLocaleStr(NtLocale.ja));
			purchaseLocales.add(NtLocaleUtils.getMazecLocaleStr(NtLocale.en));
			purchaseLocales.add(NtLocaleUtils.getMazecLocaleStr(NtLocale.fr));
			purchaseLocales.add(NtLocaleUtils.getMazecLocaleStr(NtLocale.de));
			purchaseLocales.add(NtLocaleUtils.getMazecLocaleStr(NtLocale.it));
			purchaseLocales.add(NtLocaleUtils.getMazecLocaleStr(NtLocale.zhHans));
			purchaseLocales.add(NtLocaleUtils.getMazecLocaleStr(NtLocale.zhHant));
			purchaseLocales.add(NtLocaleUtils.getMazecLocaleStr(NtLocale.ko));
			purchaseLocales.add(NtLocaleUtils.getMazecLocaleStr(NtLocale.es));
			purchaseLocales.add(NtLocaleUtils.getMazecLocaleStr(NtLocale.ru));
			purchaseLocales.add(NtLocaleUtils.getMazecLocaleStr(NtLocale.pt));
			purchaseLocales.add(NtLocaleUtils.getMazecLocaleStr(NtLocale.nl));
			purchaseLocales.add(NtLocaleUtils.getMazecLocaleStr(NtLocale.pl));
		}
		else
		{
			// Japanese is included on every non-Kindle device whether or not it was purchased.
			if (LbInAppPurchaseUtils.isPurchaseProduct(context, LbInAppPurchaseConstants.PRODUCTID_MAZEC_ADDON_JA) || !LbInAppPurchaseUtils.isKindle())
				purchaseLocales.add(NtLocaleUtils.getMazecLocaleStr(NtLocale.ja));
			if (LbInAppPurchaseUtils.isPurchaseProduct(context, LbInAppPurchaseConstants.PRODUCTID_MAZEC_ADDON_EN))
				purchaseLocales.add(NtLocaleUtils.getMazecLocaleStr(NtLocale.en));
			if (LbInAppPurchaseUtils.isPurchaseProduct(context, LbInAppPurchaseConstants.PRODUCTID_MAZEC_ADDON_FR))
				purchaseLocales.add(NtLocaleUtils.getMazecLocaleStr(NtLocale.fr));
			if (LbInAppPurchaseUtils.isPurchaseProduct(context, LbInAppPurchaseConstants.PRODUCTID_MAZEC_ADDON_DE))
				purchaseLocales.add(NtLocaleUtils.getMazecLocaleStr(NtLocale.de));
			if (LbInAppPurchaseUtils.isPurchaseProduct(context, LbInAppPurchaseConstants.PRODUCTID_MAZEC_ADDON_IT))
				purchaseLocales.add(NtLocaleUtils.getMazecLocaleStr(NtLocale.it));
			// One Chinese product covers both the Simplified and Traditional locales.
			if (LbInAppPurchaseUtils.isPurchaseProduct(context, LbInAppPurchaseConstants.PRODUCTID_MAZEC_ADDON_ZH))
			{
				purchaseLocales.add(NtLocaleUtils.getMazecLocaleStr(NtLocale.zhHans));
				purchaseLocales.add(NtLocaleUtils.getMazecLocaleStr(NtLocale.zhHant));
			}
			if (LbInAppPurchaseUtils.isPurchaseProduct(context, LbInAppPurchaseConstants.PRODUCTID_MAZEC_ADDON_KO))
				purchaseLocales.add(NtLocaleUtils.getMazecLocaleStr(NtLocale.ko));
			if (LbInAppPurchaseUtils.isPurchaseProduct(context, LbInAppPurchaseConstants.PRODUCTID_MAZEC_ADDON_ES))
				purchaseLocales.add(NtLocaleUtils.getMazecLocaleStr(NtLocale.es));
			if (LbInAppPurchaseUtils.isPurchaseProduct(context, LbInAppPurchaseConstants.PRODUCTID_MAZEC_ADDON_RU))
				purchaseLocales.add(NtLocaleUtils.getMazecLocaleStr(NtLocale.ru));
			if (LbInAppPurchaseUtils.isPurchaseProduct(context, LbInAppPurchaseConstants.PRODUCTID_MAZEC_ADDON_PT))
				purchaseLocales.add(NtLocaleUtils.getMazecLocaleStr(NtLocale.pt));
			if (LbInAppPurchaseUtils.isPurchaseProduct(context, LbInAppPurchaseConstants.PRODUCTID_MAZEC_ADDON_NL))
				purchaseLocales.add(NtLocaleUtils.getMazecLocaleStr(NtLocale.nl));
			if (LbInAppPurchaseUtils.isPurchaseProduct(context, LbInAppPurchaseConstants.PRODUCTID_MAZEC_ADDON_PL))
				purchaseLocales.add(NtLocaleUtils.getMazecLocaleStr(NtLocale.pl));
		}
		
		// Only reachable on Kindle with no product purchased.
		if(purchaseLocales.size() == 0)
		{
			if(listener != null)
				listener.onFinish(false);
			return null;
		}


		LangResouceManager mgr = LangResouceManager.getInstance(context);
		List<String> availableLanguages = mgr.getAvailableLanguages(false, true);
		
		// バージョン情報の取得
		
		LinkedHashMap<String, LangResouceManager.VersionInfo> verDic = new LinkedHashMap<String, LangResouceManager.VersionInfo>();  // key: language name
		
		boolean isNeedPlist = false;
		// Installed languages contribute their current version. If getVersion throws, the language
		// has no entry, so any server entry for it later counts as an update. A language that is
		// not installed forces a wait for server data.
		for (String localeStr: purchaseLocales) {
			
			if(availableLanguages.contains(localeStr))
			{
				try {
					LangResouceManager.VersionInfo verInfo = mgr.getVersion(localeStr);
					if (verInfo != null) {
						verDic.put(localeStr, verInfo);
					}
				} catch (Exception e) {
					CmLog.error(e, "[NtDownloadManagerForMazecDic]performDownloadTaskInBackground");
				}
			}
			else
				isNeedPlist = true;
		}
		
		NtSysInfoManager.updateStateAsync(context);
		
		// Polls every 500 ms while the state is 0. A state of 3 then shows the offline notice and
		// ends with null.
		if(isNeedPlist)
		{
			// 状態の取得完了を待つ
			while(NtSysInfoManager.GetState() == 0)
			{
				try {
					Thread.sleep(500);
				} catch (InterruptedException e) {
				}
			}

			if(NtSysInfoManager.GetState() == 3)
			{
				// !isNeedPlist is always false inside this block, so the download title is used.
				showOfflineMsg(context, showOfflineMsg, true, !isNeedPlist, new DialogInterface.OnClickListener(){
					public void onClick(DialogInterface dialog, int which) { 
						if(listener != null)
							listener.onFinish(false);
					}
				});
				return null;
			}
		}
		
		// Expected layout: locale string → major version string → map holding "url" and "Vlang-mi"
		// (minor version).
		Map<String, Object> plist = NtSysInfoManager.GetDictionaryData("mazec.dic");                     
		if(plist == null)
		{
			if(listener != null)
				listener.onFinish(false);
			return null;
		}

		// ダウンロード対象のファイルを抽出
		LinkedHashMap<String, String> downloadDic = new LinkedHashMap<String, String>();  // key: language name, value: URL
		// The supported major version picks the server entry. A language is skipped when
		// getSupportedVersion throws or when the server has no entry for that locale and version.
		for (String localeStr : purchaseLocales) {
			int version = 0;
			try {
				LangResouceManager.SupportedVersionInfo ver2 =
						mgr.getSupportedVersion(localeStr);
				version = ver2.mVer;
					
			} catch (Exception e) {
				CmLog.error(e, "[NtDownloadManagerForMazecDic]performDownloadTaskInBackground");
				continue;
			}

			@SuppressWarnings("unchecked")
			Map<String, Object> uri_plist = (Map<String, Object>) plist.get(localeStr); 
			@SuppressWarnings("unchecked")
			Map<String, String> lang_dic = 
					(uri_plist != null ? (Map<String, String>) uri_plist.get(Integer.toString(version)) : null);  
			
			if (lang_dic == null)
				continue;
			
			// For installed 3.2: a server entry for major 3 with minor 5 is an update, minor 2 is
			// not, major 2 is not, and major 4 is. A missing or non-numeric minor makes parseInt
			// throw, so isUpdate stays true.
			boolean isUpdate = true;
			// 現在有効となっている辞書のバージョンより大きい場合のみ更新
			LangResouceManager.VersionInfo verInfo = verDic.get(localeStr);
			if (verInfo != null) {

				int currentMajorVersion = verInfo.mVerMajor;
				int currentMinorVersion = verInfo.mVerMinor;
				if (version <= currentMajorVersion) {
					if (version == currentMajorVersion) {
						String minorStr = lang_dic.get("Vlang-mi");
						int minor = 0;
						try {
							minor = Integer.parseInt(minorStr);
							isUpdate = minor > currentMinorVersion;
							if (isUpdate) {
								CmLog.debug("[%s]need update. minor version : local=%d, server=%s", localeStr, currentMinorVersion, minorStr);
							}
						} catch (Exception e) {
							// ログを出力して更新する
							CmLog.error(e, "[NtDownloadManagerForMazecDic]performDownloadTaskInBackground");
						}
					}
					else {
						isUpdate = false;
					}
				}
				else {
					CmLog.debug("[%s]need update. major version : local=%d, server=%d", localeStr, currentMajorVersion, version);
				}
			}
			
			if(isUpdate)
				downloadDic.put(localeStr, lang_dic.get("url"));
		}

		// Saved even when empty, so the 24-hour timer restarts and the cache is cleared.
		saveUpdateInfo(downloadDic, context);
		
		return downloadDic;
	}
	
	/**
	 * Writes the check time, removes every old "UpdateDic:" entry and writes the new ones in one
	 * commit, so the cache holds exactly the last result. Any exception is logged and nothing is
	 * committed.
	 */
	private static void saveUpdateInfo(Map<String, String> downloadDic, Context context)
	{
		try
		{
			SharedPreferences pref = LbInAppPurchaseUtils.getSharedPreferences(context);
			
			SharedPreferences.Editor editor = pref.edit();
			
			SimpleDateFormat sdf = new SimpleDateFormat(
					"yyyy/MM/dd HH:mm:ss Z", Locale.US);
			editor.putString("UpdateCheckedDate", sdf.format(new Date()));
			
			for(Map.Entry<String, ?> entry : pref.getAll().entrySet())
			{
				if(entry.getKey().startsWith("UpdateDic:"))
				{
					editor.remove(entry.getKey());
				}
			}
			
			for(Map.Entry<String, String> entry : downloadDic.entrySet())
			{
				String lang = entry.getKey();
				String url = entry.getValue();
				editor.putString("UpdateDic:"+lang, url);
			}
			
			editor.commit();
		}
		catch(Exception e)
		{
			CmLog.error(e);
		}
	}
	
	/**
	 * Rebuilds the map from "UpdateDic:" keys. It never returns null; an error leaves the entries
	 * collected so far.
	 */
	private static LinkedHashMap<String, String> getUpdateInfoFromPreference(Context context)
	{
		LinkedHashMap<String, String> downloadDic = new LinkedHashMap<String, String>();
		
		try
		{
			SharedPreferences pref = LbInAppPurchaseUtils.getSharedPreferences(context);
		
			for(Map.Entry<String, ?> entry : pref.getAll().entrySet())
			{
				String key = entry.getKey();
				if(key.startsWith("UpdateDic:"))
				{
					// 10 is the length of "UpdateDic:", so a key like "UpdateDic:xx" yields "xx".
					String lang = key.substring(10); 
					String url = (String)entry.getValue();
					downloadDic.put(lang, url);
				}
			}
		}
		catch(Exception e)
		{
			CmLog.error(e);
		}
		
		return downloadDic;
	}
	
	/**
	 * When the notice is suppressed, or there is no activity off Kindle, the listener is called
	 * directly with (null, 0) so the caller's flow still finishes.
	 */
	private static void showNoUpdateMsg(Context context, boolean showCompletedMsg, boolean showNoUpdateMsg, final DialogInterface.OnClickListener listener) {
		if(!showNoUpdateMsg)
		{
			if(listener != null)
				listener.onClick(null, 0);
			return;
		}
		
		final FragmentActivity activity = CmTaskManager.getInstance().getActivity();
		String title = context.getResources().getString(RHelper.getResource("string.dic_update_title"));
		final String message = context.getResources().getString(RHelper.getResource("string.dic_noupdate_msg"));
		
		try {
			if(activity != null)
			{
				CmTaskManager.getInstance().runOnUIThread(new Runnable(){
					public void run(){
						LbInAppPurchaseUtils.confirmDialog(activity, message, title, listener);	
					}
				});
			}
			else
				if(LbInAppPurchaseUtils.isKindle())
				{
					AddonStoreUtil.showConfirmMsg(message, title, listener);
				}
				else
				{
					if(listener != null)
						listener.onClick(null, 0);
				}
		}
		catch (Exception e) {
			CmLog.error(e);
		}
	}
	
	/**
	 * Uses showCompletedMsg as the gate. Every branch that does not throw reaches the listener,
	 * directly or through the dialog.
	 */
	private static void showOfflineMsg(Context context, boolean showCompletedMsg, boolean isNeedDownload, final boolean isUpdate, final DialogInterface.OnClickListener listener) {
		if(!showCompletedMsg)
		{
			if(listener != null)
				listener.onClick(null, 0);
			return;
		}
		
		final FragmentActivity activity = CmTaskManager.getInstance().getActivity();
		try {
			final int titleId = getDialogTitle(isUpdate);
			if(activity != null)
			{
				CmTaskManager.getInstance().runOnUIThread(new Runnable(){
					public void run(){
						LbInAppPurchaseUtils.showOfflineMsg(activity, titleId, listener);
					}
				});
			}
			else
				if(LbInAppPurchaseUtils.isKindle())
				{
					String title = context.getResources().getString(titleId);
					AddonStoreUtil.showConfirmMsg(context.getResources().getString(RHelper.getResource("string.purchase_dialog_msg_offline")), title, listener);
				}
				else
				{
					if(listener != null)
						listener.onClick(null, 0);
				}
		}
		catch (Exception e) {
			CmLog.error(e);
		}
	}
	
	/**
	 * Shows errorMsg under the update or download title. Dismissing it, or having no way to show
	 * it, reports onFinish(true).
	 */
	public static void showConfirmMsg(Context context, final String errorMsg, boolean isUpdate, final OnFinishedListener listener) {
		final FragmentActivity activity = CmTaskManager.getInstance().getActivity();
		String title = context.getString(getDialogTitle(isUpdate));
		final DialogInterface.OnClickListener onClickListener = new DialogInterface.OnClickListener(){
			public void onClick(DialogInterface dialog, int which) {
				if(listener != null)
					listener.onFinish(true);
			}
		};	
		try {
			CmTaskManager.getInstance().runOnUIThread(new Runnable() {
				public void run() {
					if(activity != null)
					{
						LbInAppPurchaseUtils.confirmDialog(activity, errorMsg, title, onClickListener);
					}
					else
					{
						if(LbInAppPurchaseUtils.isKindle())
							AddonStoreUtil.showConfirmMsg(errorMsg, title, onClickListener);
						else
							if(listener != null)
								listener.onFinish(true);
					}
				}
			});
		}
		catch (Exception e) {
			CmLog.error(e);
		}		
	}

	
	/**
	 * A cancel is turned into onClick(null, 0). 0 is neither BUTTON_POSITIVE nor BUTTON_NEGATIVE,
	 * so the handler treats it as "not started".
	 */
	public static void showDownloadSelectDialog(final Context context, boolean isUpdate, final DialogInterface.OnClickListener listener)
	{
		final DialogInterface.OnCancelListener listener2 = new DialogInterface.OnCancelListener() {
			
			@Override
			public void onCancel(DialogInterface dialog) 
			{
				if(listener != null)
					listener.onClick(null, 0);
			}
		};
		final String title = context.getString(getDialogTitle(isUpdate));
		final String msg = context.getString(getDownloadStartMessage(isUpdate));
		final String now = context.getString(RHelper.getResource("string.dic_download_msg"));
		final String later = context.getString(RHelper.getResource("string.dic_download_later_msg"));
		final FragmentActivity activity = CmTaskManager.getInstance().getActivity();
		try {
			CmTaskManager.getInstance().runOnUIThread(new Runnable() {
				public void run() {
					if(activity != null)
					{
						// The label order here is the reverse of the Kindle call below. The
						// handler in performDownloadTaskInBackground starts on NEGATIVE here and
						// on POSITIVE there, so both must change together.
						LbInAppPurchaseUtils.selectDialog(activity, msg, title, later, now, listener, listener2, true);
					}
					else
					{
						if(LbInAppPurchaseUtils.isKindle())
						{
							// Maps any non-positive Kindle button to the cancel path.
							DialogInterface.OnClickListener onClickListener = new DialogInterface.OnClickListener() {
								@Override
								public void onClick(DialogInterface dialog, int which) {
									if(which == DialogInterface.BUTTON_POSITIVE){
										listener.onClick(dialog, which);
									}
									else
									{
										listener2.onCancel(dialog);
									}
								}
							};	

							AddonStoreUtil.selectDialog(msg, title, now, later, onClickListener, true);
						}
						else
							if(listener != null)
								listener.onClick(null, DialogInterface.BUTTON_POSITIVE);
					}
					// Stores when the prompt ran, on every branch. This key is separate from
					// "UpdateCheckedDate" and is not read in this class.
					String date = new SimpleDateFormat("yyyy/MM/dd HH:mm:ss Z", Locale.US).format(new Date());
					LbInAppPurchaseUtils.getSharedPreferences(context).edit().putString("last_update_query_date", date).commit();
				}
			});
		}
		catch (Exception e) {
			CmLog.error(e);
		}
	}
	
	/**
	 * Shared by the select, offline and confirm dialogs, so they all use the same update or
	 * download wording.
	 */
	public static int getDialogTitle(boolean isUpdate)
	{
		return RHelper.getResource(isUpdate ? "string.dic_update_title" : "string.dic_download_title");
	}
	
	public static int getDownloadStartMessage(boolean isUpdate)
	{
		return RHelper.getResource(isUpdate ? "string.dic_update_start_msg" : "string.dic_download_start_msg");
	}

	/**
	 * isCanceled is false from the no-update, offline and no-data paths, and true when the select
	 * dialog ends without a download or a confirm message is dismissed.
	 */
	public	interface OnFinishedListener 
		{
			void onFinish(boolean isCanceled);
		}

	
}
