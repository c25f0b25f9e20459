/*
 * Saves the app's client settings to the cloud service and restores them, and can also reset them
 * locally. To store, getSettingsFile packs up to three entries into a temporary zip: user defaults
 * as JSON, system settings as a Base64 string and the mazec user data file. That zip is then
 * uploaded under one key. To restore, the document manager version is read first from a key/value
 * call, and then the zip is fetched under the same key and unpacked entry by entry. If the server
 * gives back an empty location, an older format is read instead, with one key per settings group
 * and a separate key for the mazec file. Every member is static, so all state lives in the
 * singletons it calls.
 */
package com.zenvitec.nt;

import android.content.ClipData;
import android.content.ClipboardManager;
import android.content.Context;

import com.zenvitec.cm.CmLog;
import com.zenvitec.cm.CmTaskManager;
import com.zenvitec.cm.CmUtils;
import com.zenvitec.cs.dc.CsCloudService;
import com.zenvitec.cs.dc.params.CsGetClientFileParam;
import com.zenvitec.cs.dc.params.CsGetClientSettingsParam;
import com.zenvitec.cs.dc.params.CsSetClientFileParam;
import com.zenvitec.cs.dc.params.CsSetClientSettingsParam;
import com.zenvitec.cs.dc.response.CsGetClientFileResponse;
import com.zenvitec.cs.dc.response.CsGetClientSettingsResponse;
import com.zenvitec.cs.dc.response.CsResponseBaseAbstract;
import com.zenvitec.cs.dc.response.CsSetClientFileResponse;
import com.zenvitec.cs.dc.response.CsSetClientSettingsResponse;
import com.zenvitec.dvm.DvmDocumentManagerInitializer;
import com.zenvitec.ns.NsCollaboDeviceInfo;
import com.zenvitec.sd.SdUtils;
import com.zenvitec.tle.TextLineExtractorManager;
import com.zenvitec.un.text.UnTextUnit;

import java.io.BufferedOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Enumeration;
import java.util.HashMap;
import java.util.zip.CRC32;
import java.util.zip.CheckedInputStream;
import java.util.zip.ZipEntry;
import java.util.zip.ZipFile;
import java.util.zip.ZipOutputStream;

public class NtClientSettingsStore {
	/**クライアント設定の更新完了／失敗コールバック*/
	public interface IClientSettingsCallBack {
		/**
		 * @param isSucceeded	設定の更新が成功したかどうか。（true:成功、false:失敗）
		 */
		public void getBoolean(boolean isSucceeded);
	}

	/**
	 * Key for the zip archive; storing and the first restore step both use it.
	 */
	private final static String KEY_CLIENT_SETTINGS = "AND_ST_CR_V1";
	/**
	 * Keys of the older per-group format; only the fallback restore reads them.
	 */
	private final static String KEY_CLIENT_SETTINGS_USERDEFAULTS = "AND_UD_CR_V1";
	private final static String KEY_CLIENT_SETTINGS_SYSTEMSETTINGS = "AND_SS_CR_V1";
	/**
	 * Key of the mazec user data file in the older format.
	 */
	private final static String KEY_CLIENT_SETTINGS_MAZEC = "AND_MZ_CR_V1";

	/**
	 * The value is kept on the server as a decimal string, not as a number.
	 */
	private final static String KEY_DOCUMENT_MANAGER_VERSION = "COM_DMV_V1";

	/**
	 * Zip entry names; restoreSettings compares them exactly, so renaming one makes archives
	 * already uploaded unreadable for that group.
	 */
	private final static String _FILENAME_MAZEC_USER_DATA = "mazecUserData";
	private final static String _FILENAME_SYSTEM_SETTINGS = "systemSettings";
	private final static String _FILENAME_USER_DEFAULTS = "userDefaults";
	/**
	 * Passed to File.createTempFile, which appends the suffix as given, so temporary names end in
	 * "dat" with no dot.
	 */
	private final static String _SETTINGS_FILE_EXT = "dat";
	private final static String _SETTINGS_FILE_PREFIX = "settings";

	/**
	 * Operation names for executeWithAutoLoginFor; each call casts the result to the response type
	 * that matches the operation, so the name and the cast must agree.
	 */
	private final static String executeGetClientFileWithParams = "executeGetClientFileWithParams";
	private final static String executeGetClientSettingsWithParams = "executeGetClientSettingsWithParams";
	
	private final static String executeSetClientFileWithParams = "executeSetClientFileWithParams";
	private final static String executeSetClientSettingsWithParams = "executeSetClientSettingsWithParams";

	/**
	 * Resets each settings store before clearing the text caches and reloading the document list,
	 * so those caches and the list are rebuilt after the reset. Only the clipboard step is posted
	 * to the UI thread; the rest runs on the caller's thread.
	 */
	public static void resetClientSettings(){
		NtUserDefaults.getInstance().ResetUserDefaults();
		NtSystemSettings.getInstance().resetAllSettings();
		NtMazecManager.getInstance().reloadSettings();
		
		UnTextUnit.clearTextUnitSettingsCache();
		TextLineExtractorManager.clearTextLineExtractorSettingsCache();
		
		//doc list
		NtMRUDocList.getInstance().reload();
		
		// Collabo device info.
		NsCollaboDeviceInfo.clearDeviceInfo();
		
		// clear clipboard
		CmTaskManager.getInstance().safeRunOnUIThread( new Runnable() {
			@Override
			public void run() {
				ClipboardManager clipboardManager = (ClipboardManager)CmUtils.getApplicationContext().getSystemService(Context.CLIPBOARD_SERVICE);
				// An empty plain-text clip replaces whatever is on the primary clipboard.
				ClipData clipData = ClipData.newPlainText( "", "" );
				clipboardManager.setPrimaryClip(clipData);
			}
		} );
		
		// unified DocumentManager init.
		DvmDocumentManagerInitializer.init();
		
		// mazec user data clear
		NtMazecManager.getInstance().clearUserData();
	}
	
	/**
	 * Returns null when the zip request fails. Otherwise it returns the result of unpacking the
	 * zip or of the older-format restore.
	 */
	public static CsResponseBaseAbstract restoreClientSettingsFromServer(){

		// document manager versionを先に復元する。
		NtClientSettingsStore.restoreDocumentManagerVersionFromServer();
		// それ以外の設定
		return _restoreClientSettingsFromServer();
	}
	
	private static CsResponseBaseAbstract _restoreClientSettingsFromServer(){
		
		CsGetClientFileParam sendParams = new CsGetClientFileParam();
		sendParams.key =  KEY_CLIENT_SETTINGS;
       
		CsGetClientFileResponse response = (CsGetClientFileResponse)CsCloudService.executeWithAutoLoginFor(executeGetClientFileWithParams, sendParams);
    
		// Any of these three cases aborts the restore and returns null without trying the older
		// format.
		if (response == null || response.errorCode != 0 || response.url == null) {
			return null;
		}
		
		final String url = response.url;
		// A non-null location that CmUtils.isValidString rejects means no archive exists, so the
		// per-key data is used instead.
		if (CmUtils.isValidString(url) == false) {
			// fall back to the old key/value settings
			return _restoreClientSettingsFromServerOld();
		}
		
		return restoreSettings(url);
	}
	
	/**
	 * Treats the url as a local path to the downloaded zip. Entries with unknown names are
	 * skipped. The first exception is logged and stops the remaining entries. Even then the method
	 * returns a response with errorCode 0.
	 */
	private static CsResponseBaseAbstract restoreSettings(String url){
		File file = new File(url);
		try {
			ZipFile zipFile = null;
			try {
				zipFile = new ZipFile(file);
				Enumeration<? extends ZipEntry> entries = zipFile.entries();
				while (entries.hasMoreElements()) {
					ZipEntry entry = entries.nextElement();
					String name = entry.getName();
					// The entry order in the archive decides the order in which the groups are
					// applied.
					if (name.equals(_FILENAME_SYSTEM_SETTINGS)) {
						String str = readString(zipFile, entry);
						if (str != null && str.length() > 0) {
							NtSystemSettings.getInstance().restoreWithStateFileBase64EncodedString(str);
						}
					} else if (name.equals(_FILENAME_USER_DEFAULTS)) {
						// After user defaults change, the same caches are cleared and the list is
						// reloaded as in the older-format path.
						String str = readString(zipFile, entry);
						if (str != null && str.length() > 0) {
							NtUserDefaults.getInstance().RestoreFromJsonString(str);
							UnTextUnit.clearTextUnitSettingsCache();
							TextLineExtractorManager.clearTextLineExtractorSettingsCache();
							NtMRUDocList.getInstance().reload();
						}
					} else if (name.equals(_FILENAME_MAZEC_USER_DATA)) {
						// The mazec entry is copied to a temp file because restoreUserData takes a
						// File rather than a stream.
						File tempFile = File.createTempFile(_FILENAME_MAZEC_USER_DATA, _SETTINGS_FILE_EXT, SdUtils.getTempDir());
						FileOutputStream outputStream = new FileOutputStream(tempFile, false);
						CheckedInputStream fin = new CheckedInputStream(zipFile.getInputStream(entry), new CRC32());
						byte[] buffer = new byte[8192];
						int writeSize = 0;
						while ((writeSize = fin.read(buffer)) != -1) {
							outputStream.write(buffer, 0, writeSize);
						}
						fin.close();
						outputStream.flush();
						outputStream.close();
						NtMazecManager.getInstance().restoreUserData(tempFile);
					}
				}
			} catch (Exception e) {
				CmLog.error(e, "NtClientSettingsStore#restoreSettings");
			} finally {
				if (zipFile != null) {
					try {
						zipFile.close();
					} catch (IOException e) {}
				}
			}
		} finally {
			// Runs even when the zip cannot be opened, so the downloaded file does not stay
			// behind.
			file.delete();
		}
		// Built locally so callers get the same response shape as the older-format path.
		CsGetClientSettingsResponse response = new CsGetClientSettingsResponse();
		response.errorCode = 0;
		return response;
	}
	
	/**
	 * Reads the whole entry through a CRC32. It returns null when the entry records a CRC (getCrc
	 * is not -1) that differs from the computed one, or when reading throws. For example, a stored
	 * CRC of 5 against a computed CRC of 7 gives null, and the caller then skips that group.
	 */
	private static String readString(ZipFile zipFile, ZipEntry entry) {
		try {
			CheckedInputStream fin = new CheckedInputStream(zipFile.getInputStream(entry), new CRC32());
			String str = SdUtils.readStreamAsString(fin);
			fin.close();
			if (entry.getCrc() != -1 && entry.getCrc() != fin.getChecksum().getValue()) {
				return null;
			}
			return str;
		} catch (Exception e) {
			CmLog.error(e, "NtClientSettingsStore#readString");
		}
		return null;
	}
	
	/**
	 * If building the zip fails, nothing is uploaded and nothing is logged. The local file path is
	 * sent in the url field for the cloud call to upload.
	 */
	public static void storeClientSettingsToServer() {
		
		File file = getSettingsFile();
		if(file!=null){
			CsSetClientFileParam fileParams = new CsSetClientFileParam();
			fileParams.key = KEY_CLIENT_SETTINGS;
			String filePath = file.getAbsolutePath();
			fileParams.url = filePath;

			CsSetClientFileResponse response = (CsSetClientFileResponse)CsCloudService.executeWithAutoLoginFor(executeSetClientFileWithParams, fileParams);
			if(response == null || response.errorCode != 0){
				CmLog.error("NtClientSettingsStore#storeClientSettingsToServer failed.");
			}
		}
	}
	
	/**
	 * Returns the zip file, or null on any exception. Groups whose string is null or empty are
	 * left out of the archive, so a restore simply leaves those groups unchanged.
	 */
	private static File getSettingsFile(){
		
		File tempFile = null;
		ZipOutputStream fout = null;
		try {
			tempFile = File.createTempFile(_SETTINGS_FILE_PREFIX, _SETTINGS_FILE_EXT, SdUtils.getTempDir());
			fout = new ZipOutputStream(new BufferedOutputStream(new FileOutputStream(tempFile)));
			
			String userDefaultsStr = NtUserDefaults.getInstance().StoreToJsonString();
			if (userDefaultsStr != null && userDefaultsStr.length() > 0) {
				SdUtils.writeFileInZip(fout, _FILENAME_USER_DEFAULTS, userDefaultsStr.getBytes("UTF-8"), ZipOutputStream.STORED);
			}
			String systemStr = NtSystemSettings.getInstance().storeStateFileBase64EncodeString();
			if (systemStr != null && systemStr.length() > 0) {
				SdUtils.writeFileInZip(fout, _FILENAME_SYSTEM_SETTINGS, systemStr.getBytes("UTF-8"), ZipOutputStream.STORED);
			}
			File mazecFile = NtMazecManager.getInstance().backupUserData();
			if (mazecFile != null) {
				// The mazec data is added from its backup file, with method value 1 instead of
				// ZipOutputStream.STORED.
				SdUtils.writeFileInZip(fout, _FILENAME_MAZEC_USER_DATA, mazecFile, 1);
			}
			// a failed close also makes the file unusable
			fout.close();
			// Clearing the reference stops the finally block from closing the stream a second time
			// after it closed successfully.
			fout = null;
		} catch (Exception e){
			return null;
		} finally {
			if (fout != null) {
				try {
					fout.close();
				} catch (Exception e) {}
			}
		}
		return tempFile;
	}
	
	/**
	 * Asks for both groups in one call. A null response gives null. A non-zero errorCode returns
	 * the response unchanged without applying anything. A value is applied only if it is a
	 * non-empty String.
	 */
	public static CsResponseBaseAbstract _restoreClientSettingsFromServerOld(){
		
		CsGetClientSettingsParam sendParams = new CsGetClientSettingsParam();
		sendParams.key = new ArrayList<String>();
		sendParams.key.add(KEY_CLIENT_SETTINGS_USERDEFAULTS);
		sendParams.key.add(KEY_CLIENT_SETTINGS_SYSTEMSETTINGS);

		CsGetClientSettingsResponse response = (CsGetClientSettingsResponse)CsCloudService.executeWithAutoLoginFor(executeGetClientSettingsWithParams, sendParams);
    
		if(response == null){
			return null;
		}
		
		if (response.errorCode != 0) {
			return response;
		}
		
		if (response.keyValue != null) {
			if (response.keyValue.containsKey(KEY_CLIENT_SETTINGS_USERDEFAULTS)) {
				Object obj = response.keyValue.get(KEY_CLIENT_SETTINGS_USERDEFAULTS);
				if (obj != null && obj instanceof String) {
					String str = (String)obj;
					if (str.length() > 0) {
						NtUserDefaults.getInstance().RestoreFromJsonString(str);
						
						UnTextUnit.clearTextUnitSettingsCache();
						TextLineExtractorManager.clearTextLineExtractorSettingsCache();
						
						NtMRUDocList.getInstance().reload();
					}
				}
			}
			if (response.keyValue.containsKey(KEY_CLIENT_SETTINGS_SYSTEMSETTINGS)) {
				Object obj = response.keyValue.get(KEY_CLIENT_SETTINGS_SYSTEMSETTINGS);
				if (obj != null && obj instanceof String) {
					String str = (String)obj;
					if (str.length() > 0) {
						NtSystemSettings.getInstance().restoreWithStateFileBase64EncodedString(str);
						// The mazec settings are reloaded on the UI thread once the system
						// settings have been restored.
						CmTaskManager.getInstance().safeRunOnUIThread(new Runnable(){

							@Override
							public void run() {
								NtMazecManager.getInstance().reloadSettings();
								
							}});
					}
				}
			}
			// mlog
			{
				// This is fetched whenever keyValue is non-null, whether or not either group key
				// was present. The downloaded file is deleted after restoreUserData.
				CsGetClientFileParam fileParams = new CsGetClientFileParam();
				fileParams.key = KEY_CLIENT_SETTINGS_MAZEC;

				CsGetClientFileResponse fileResponse = (CsGetClientFileResponse)CsCloudService.executeWithAutoLoginFor(executeGetClientFileWithParams, fileParams);
				if (fileResponse != null && fileResponse.errorCode == 0 && fileResponse.url != null) {
					final String url = fileResponse.url;
					File file = new File(url);
					NtMazecManager.getInstance().restoreUserData(file);
					file.delete();
				}
			}
		}
		return response;
	}

	/**
	 * Leaves the current version unchanged when the request fails or the value is missing, empty
	 * or not a String.
	 */
	public static void restoreDocumentManagerVersionFromServer(){
		// look if document_manager_version already exists on server
		CsGetClientSettingsParam sendParams = new CsGetClientSettingsParam();
		sendParams.key = Arrays.asList(new String[]{KEY_DOCUMENT_MANAGER_VERSION});

		CsGetClientSettingsResponse response = (CsGetClientSettingsResponse)CsCloudService.executeWithAutoLoginFor(executeGetClientSettingsWithParams, sendParams);
    
		if (response != null && response.errorCode == 0) {
			if (response.keyValue != null) {
				if (response.keyValue.containsKey(KEY_DOCUMENT_MANAGER_VERSION)) {
					Object obj = response.keyValue.get(KEY_DOCUMENT_MANAGER_VERSION);
					if (obj != null && obj instanceof String) {
						String versionStr = (String)obj;
						if (versionStr.length() > 0) {
							// The string read from the server, such as "2", is converted with
							// CmUtils.toInt before it is set.
							DvmDocumentManagerInitializer.setDocumentManagerVersion(CmUtils.toInt(obj));
						}
					}
				}
			}
		}
	}
	
	/**
	 * Writes the version as a decimal string, for example 2 as "2", which matches what the restore
	 * expects. A failure is only logged.
	 */
	public static void storeDocumentManagerVersionToServer(int dmVer){
		HashMap<String, Object> keyValues = new HashMap<String, Object>();
		keyValues.put(KEY_DOCUMENT_MANAGER_VERSION, Integer.toString(dmVer));

		CsSetClientSettingsParam sendParams = new CsSetClientSettingsParam();
		sendParams.keyValue = keyValues;

		CsSetClientSettingsResponse response = (CsSetClientSettingsResponse)CsCloudService.executeWithAutoLoginFor(executeSetClientSettingsWithParams, sendParams);
    
		if(response == null || response.errorCode != 0){
			CmLog.error("Ignorable: storeDocumentManagerVersionToServer error");
		}
	}
}
