/*
 * Decides which sheet-library items need downloading and queues one download service for each of
 * them. It reads the dead properties of every resource under the user's home on the server and
 * matches each to the client's mapping through its "serverId" property. An item is queued only
 * when the client has no entry for it, or when its lastSyncedRevision differs from the server's.
 * Resources with temporary IDs are never queued; they are either deleted on the server or skipped.
 * The single instance is created eagerly when the class loads.
 */
package com.zenvitec.dm.impl.sync.library.sheet.indexxml;

import com.zenvitec.cm.CmLog;
import com.zenvitec.dm.fw.sync.DmIntentServiceController;
import com.zenvitec.dm.fw.sync.DmSyncUserInfoBean;
import com.zenvitec.dm.impl.sync.common.DmDigitalCabinetAccessUtils;

import java.io.Serializable;
import java.util.HashMap;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;

/**
 * シートライブラリのレベル２のDead PropertyをダウンロードするIntentServiceの作成
 */
public class DmServerLibrarySheetIndexXMLDownloadIntentServiceController extends DmIntentServiceController {
	// インスタンス
	private static DmServerLibrarySheetIndexXMLDownloadIntentServiceController _instance = new DmServerLibrarySheetIndexXMLDownloadIntentServiceController();

	/**
	 * The constructor is private, so callers must use getInstance, which always returns the one
	 * eagerly built instance.
	 */
	private DmServerLibrarySheetIndexXMLDownloadIntentServiceController() {
	}

	 /**
     * インスタンスを取得する
     * @return
     */
	public static DmServerLibrarySheetIndexXMLDownloadIntentServiceController getInstance() {
		return _instance;
	}

    /**
     * シートライブラリにある同期対象ドキュメントの同期用IntentServiceを起動する。<br>
     * ユーザホーム直下のコンテナのDead Propertyのリストを取得し、そのリストの対象に対し同期用IntentServiceを起動します。<br>
     * サービスが起動されるデータは、LastSyncedRevisionでサーバとクライアント双方の状態をチェックし、ダウンロードの必要があるもののみです。
     * @param userInfo
     */
	@Override
	public void initIntentServices(DmSyncUserInfoBean userInfo) {

		DmDigitalCabinetAccessUtils sdkUtils = new DmDigitalCabinetAccessUtils();
		// The utility object is initialised with userInfo before it is used for any URL lookup,
		// property fetch or delete below.
		sdkUtils.init(userInfo);

		// デジタルキャビネットのユーザホームフォルダ直下にあるLevel-2 Containerを取得
		String serverUrl = sdkUtils.getUserHomeUrl();
		// The map is keyed by resource path, and each value maps property names to values. The
		// loop later reads "serverId" and "lastSyncedRevision" from these values.
		Map<String, Map<String, String>> serverResourceDeadProperties = sdkUtils.getServerResourceDeadProperties(serverUrl);

		// クライアント上のシートのマッピング情報取得
		DmSyncClientSheetIndexXMLProxy controller = new DmSyncClientSheetIndexXMLProxy();
		// The client map is keyed by server ID, so it is matched through the serverId property
		// rather than through the server path key.
		Map<String, Map<String, Object>> clientDeadPropertiesInfo = controller.getAllClientDeadPropertiesDictWityServerIdKey();

		Set<String> serverWorkFolderKeys = serverResourceDeadProperties.keySet();

		for(String serverWorkFolderKey : serverWorkFolderKeys) {
			if(serverWorkFolderKey.endsWith("/")) {
				// DOWNLOADのリストには (".../DigitalCabinet/<UserId>/__private/documentmanager/"　が存在するので
				// 格納対象外とする
				continue;
			}

			// 有効なサーバ上のIDかチェックする (仮ＩＤの場合は削除またはスキップする)
			if (sdkUtils.isTemporaryServerId(serverWorkFolderKey)) {
				// The two-argument check with true decides whether a temporary entry is deleted;
				// any other temporary entry is only logged.
				if(sdkUtils.isTemporaryServerId(serverWorkFolderKey, true)) {
					CmLog.warn("%s is temporary Id delete.", serverWorkFolderKey);
					// サーバID（タイムスタンプ）の部分のみを取り出す。
					int index = serverWorkFolderKey.lastIndexOf("/");
					if (0 <= index) {
						// Only the part after the last slash is kept. For example,
						// ".../home/12345" becomes "12345", which is then appended to the user
						// home URL for the delete. A key with no slash is used whole.
						serverWorkFolderKey = serverWorkFolderKey.substring(index+1);
					}
					sdkUtils.deleteFromServer(sdkUtils.getUserHomeUrl() + serverWorkFolderKey);
				} else {
					// スキップ処理とする。
					CmLog.warn("%s is temporary Id skipped.", serverWorkFolderKey);
				}
				// Both branches continue, so a temporary entry never reaches the revision check or
				// pushService.
				continue;
			}

			Map<String, String> serverDeadProperties = serverResourceDeadProperties.get(serverWorkFolderKey);
			// The job URL is built from getServerUrl plus the serverId property, not from the user
			// home URL or the path key.
			String serverId = serverDeadProperties.get("serverId");
			// フルパスとする
			String targetUrl = sdkUtils.getServerUrl() + serverId;

			// The entry stays null when the client has no mapping, and a null entry always leads
			// to a download.
			Map<String, Object> clientDeadPropertiesInfoElem = null;
			if(clientDeadPropertiesInfo.containsKey(serverId)) {
				clientDeadPropertiesInfoElem = clientDeadPropertiesInfo.get(serverId);
			}

			if(clientDeadPropertiesInfoElem != null) {
				String clientRev = (String)clientDeadPropertiesInfoElem.get("lastSyncedRevision");
				String serverRev = serverDeadProperties.get("lastSyncedRevision");
				// Client "5" and server "5" skips the item. Client "5" and server "6", or a null
				// client revision, queues a download.
				if((clientRev != null) && (clientRev.equals(serverRev))) {
					// リビジョンが同じ場合は更新対象外
					continue;
				}
			}

			// IntentServiceの起動
			ConcurrentHashMap<String, Serializable> extParams = new ConcurrentHashMap<String, Serializable>();
			// The properties are copied into a HashMap because extParams values must be
			// Serializable.
			extParams.put("mmjdm.sync.fw.extparam.key.deadProperties", new HashMap<String, String>(serverDeadProperties));
			extParams.put("mmjdm.sync.fw.extparam.key.userInfoBean", userInfo);
			pushService(targetUrl, DmServerLibrarySheetIndexXMLDownloadIntentService.class, extParams);
		}
	}

}
