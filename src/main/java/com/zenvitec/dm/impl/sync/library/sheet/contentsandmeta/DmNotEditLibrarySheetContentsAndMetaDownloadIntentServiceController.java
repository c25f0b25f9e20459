/*
 * Finds client sheet entries that no longer have a matching server resource and queues one service
 * for each. It takes the client's no-edit list from the sheet proxy and walks the server dead
 * properties under the user's home URL. It removes from the list every client id that maps to a
 * server resource, ignoring directory names and temporary server ids. Each id left in the list is
 * pushed to DmNotEditLibrarySheetContentsAndMetaDownloadIntentService with the user info.
 */
package com.zenvitec.dm.impl.sync.library.sheet.contentsandmeta;

import com.zenvitec.dm.fw.sync.DmIntentServiceController;
import com.zenvitec.dm.fw.sync.DmSyncUserInfoBean;
import com.zenvitec.dm.impl.sync.common.DmDigitalCabinetAccessUtils;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

/**
 * したサーバーライブラリにないが、クライアント側にあるデータのコンテンツとメタを扱うためのコントローラ <BR>
 * 
 */
public class DmNotEditLibrarySheetContentsAndMetaDownloadIntentServiceController extends
		DmIntentServiceController {

	private static DmNotEditLibrarySheetContentsAndMetaDownloadIntentServiceController _instance;

	private DmNotEditLibrarySheetContentsAndMetaDownloadIntentServiceController() {
		super();
	}

	public static DmNotEditLibrarySheetContentsAndMetaDownloadIntentServiceController getInstance() {
		// Created lazily on the first call, with no locking.
		if (_instance == null)
			_instance = new DmNotEditLibrarySheetContentsAndMetaDownloadIntentServiceController();
		return _instance;
	}
	
	/*
	 * 
	 * init Intent Services
	 */
	@Override
	public void initIntentServices(DmSyncUserInfoBean userInfoBean) {
	    
		DmDigitalCabinetAccessUtils utils = new DmDigitalCabinetAccessUtils();
		utils.init(userInfoBean);
		String userDirUrl = utils.getUserHomeUrl();

		/*
		 * Get Server info
		 */
		Map<String, Map<String, String>> mapServerDeadProps = utils
				.getServerResourceDeadProperties(userDirUrl);
		DmSyncClientSheetContentsAndMetaProxy proxy = new DmSyncClientSheetContentsAndMetaProxy();

		// This list is edited in place below, and the ids still in it after the server pass are
		// the ones queued.
		ArrayList<String> list = proxy.getNoEditList();
		
		// Directories and temporary ids never remove anything, so a client entry matched only by
		// them stays queued.
		for (String serverResourceName : mapServerDeadProps.keySet()) {
			if (serverResourceName.endsWith("/")) {
				continue;
			}

			if (utils.isTemporaryServerId(serverResourceName)) {
				continue;
			}

			// サーバのリソース名から、リソースURLをのぞいたリソース名にする。
			String serverId = serverResourceName
					.substring(utils.getServerUrl().length());

			// The server id is the resource name minus the leading server URL, so URL "base/" and
			// name "base/abc" give "abc". A null client id removes nothing.
			String clientId = proxy.getClientIdFromServerId(serverId);
			// Because the argument is a String, remove deletes by value, not by index.
			if (clientId != null && list.contains(clientId)) {
				list.remove(clientId);
			}
		}

		// Each id matched by no server resource is queued under its own id.
		for (String clientId : list) {
			ConcurrentHashMap<String,Serializable> map = new ConcurrentHashMap<String,Serializable>();
            map.put("mmjdm.sync.fw.extparam.key.userInfoBean", userInfoBean);
			pushService(clientId, DmNotEditLibrarySheetContentsAndMetaDownloadIntentService.class, map);
		}
	}
}
