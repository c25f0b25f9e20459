/*
 * Finds client sheets the user can no longer edit that are also missing from the server, and
 * queues a NotEdit service for each. It fetches the server dead properties under the user home URL
 * and takes the proxy's no-edit list. It then prunes from that list every client id mapped from a
 * server key. The pruning loop must finish before registration starts, so only ids absent from the
 * server are pushed.
 */
package com.zenvitec.dm.impl.sync.library.sheet.indexxml;

import com.zenvitec.dm.fw.sync.DmIntentServiceController;
import com.zenvitec.dm.fw.sync.DmSyncUserInfoBean;
import com.zenvitec.dm.impl.sync.common.DmDigitalCabinetAccessUtils;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

/**
 * 編集権がなくなったシートコンテンツ、index.xml を処理する
 * ( サーバ上の一覧を取得し、 CLIENT とマージして処理を実行)
 */
public class DmNotEditLibrarySheetIndexXMLDownloadIntentServiceController extends DmIntentServiceController {

	private static DmNotEditLibrarySheetIndexXMLDownloadIntentServiceController _instance = new DmNotEditLibrarySheetIndexXMLDownloadIntentServiceController ();
	private DmNotEditLibrarySheetIndexXMLDownloadIntentServiceController()
	{

	}

	public static DmNotEditLibrarySheetIndexXMLDownloadIntentServiceController getInstance() {
		return _instance;
	}

    @Override
    public void initIntentServices(DmSyncUserInfoBean userInfoBean) {

    	// Initializing the DcAccessUtils
    	// DcAccessUtilsを初期化する
        DmDigitalCabinetAccessUtils dcUtils = new DmDigitalCabinetAccessUtils();
        dcUtils.init( userInfoBean );

        // Keys are server resource ids. Keys ending in "/" are directories.
        Map<String, Map<String, String>> serverResourceMetaData =
        		dcUtils.getServerResourceDeadProperties(dcUtils.getUserHomeUrl());
        // The no-edit list is a working copy that the loop below shrinks.
        DmSyncClientSheetIndexXMLProxy proxy = new DmSyncClientSheetIndexXMLProxy();
        // get non edit entitys
        // クライアントが変更権を無くしているクライアントIDを取得
        ArrayList<String> nonEditEntitys = proxy.getNoEditList();

        // Exclude entries that still exist on the server
        // サーバ上に存在するものを除く
        for (String server_Id : serverResourceMetaData.keySet()) {

            //Skip if CLIENTDEAD is directory or temporary ID
            //CLIENTDEADがディレクトリや仮IDは飛ばす
            if(server_Id.endsWith("/") || dcUtils.isTemporaryServerId(server_Id))
                continue;

            // get client id
            // ClientIDを取得
            String client_id = proxy.getClientIdFromServerId( server_Id.substring(dcUtils.getServerUrl().length()) );
            // A server entry with no client counterpart has nothing to prune.
            if (client_id == null)
                continue;

            // ArrayList.remove(Object) drops only the first match, so an id listed twice survives
            // once.
            if(nonEditEntitys.contains(client_id))
                nonEditEntitys.remove(client_id);
        }

        // register
        // 登録
        for(String client_id : nonEditEntitys) {

            // Start value set up
            // Start値の設定
            ConcurrentHashMap<String,Serializable> startValues = new ConcurrentHashMap<String, Serializable>();
            // Each remaining id gets its own start map holding just the user info bean.
            startValues.put("mmjdm.sync.fw.extparam.key.userInfoBean", userInfoBean);
            // Sheets that are non-editable and no longer on the server are pushed under their
            // client id to DmNotEditLibrarySheetIndexXMLDownloadIntentService.
            pushService(client_id, DmNotEditLibrarySheetIndexXMLDownloadIntentService.class, startValues);
        }
    }
}
