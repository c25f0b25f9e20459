package com.zenvitec.dm.impl.sync.library.sheet.indexxml;

import com.zenvitec.dm.impl.sync.common.IDmSyncClientContentsCproxy;
import com.zenvitec.dm.impl.sync.library.common.indexxml.DmNotEditLibraryIndexXMLUploadIntentService;

import java.io.Serializable;
import java.util.HashMap;

/**
 * サーバ上から消されたシートコンテンツと index.xml     をクライアント上から削除する
 * サーバ上のシートコンテンツ一覧を取得し、CLIENTとマージする必要あり
 */
public class DmNotEditLibrarySheetIndexXMLDownloadIntentService extends DmNotEditLibraryIndexXMLUploadIntentService {

	/**
	 * Proxy for index.xml sync used when handling entities that lost edit rights.
	 */
	DmSyncClientSheetIndexXMLProxy _proxy = new DmSyncClientSheetIndexXMLProxy();

	@Override
    protected IDmSyncClientContentsCproxy getContentsProxy() {
    	return _proxy;
    }

	//Notifying log


    @Override
    protected void sendNotEditContentUploadStartMessage(String client_id){

        //Notify that the deletion from CLIENT has started.
        //CLIENTからの削除が開始されたことの通知
        HashMap<String,Serializable> userData = new HashMap<String,Serializable>();
        userData.put("entityId", client_id);
        userData.put("action", "delete");
        // Delete-phase messages carry "delete"; the upload-phase messages below carry "upload"
        // under the same notification names.
        sendBroadcast("ProcessOne", "onelibrarySheetSyncStart", null, userData);
    }

    @Override
    protected void sendNotEditContentUploadSkippedMessage(String client_id){

    	//Notify that skipping occurred from deletion.
        //削除からのskipが発生したことの通知
        HashMap<String,Serializable> userData = new HashMap<String,Serializable>();
        userData.put("entityId", client_id);
        userData.put("action", "delete");
        sendBroadcast("ProcessOne", "onelibrarySheetSyncSkipped", null, userData);
    }

    @Override
    protected void sendNotEditContentUploadEndMessage(String client_id ) {

        //Deleting from CLIENT is success and it notifies that it has been completed.
        //CLIENTからの削除が成功して完了したことの通知
        HashMap<String,Serializable> userData = new HashMap<String,Serializable>();
        userData.put("entityId", client_id);
        userData.put("action", "delete");
        sendBroadcast("ProcessOne", "onelibrarySheetSyncEnd", null, userData);
    }
    /**
     * Sends the same "onelibrarySheetSyncEnd" with "delete" as the end message, so listeners
     * cannot tell a removal from a normal delete end.
     */
    @Override
    protected void sendNotEditContentUploadRemovedMessage(String client_id ) {

        //Deleting from CLIENT is success and it notifies that it has been completed.
        //CLIENTからの削除が成功して完了したことの通知
        HashMap<String,Serializable> userData = new HashMap<String,Serializable>();
        userData.put("entityId", client_id);
        userData.put("action", "delete");
        sendBroadcast("ProcessOne", "onelibrarySheetSyncEnd", null, userData);
    }
    /**
     * This service can also upload, so it overrides the upload notifications as well.
     */
    @Override
    protected void sendOneContentUploadStartMessage( String oneEntityId ) {

        // Notify that sending from the transmission-source ServerId= has started.
        HashMap<String,Serializable> userData = new HashMap<String,Serializable>();
        userData.put("entityId", oneEntityId);
        userData.put("action", "upload");
        sendBroadcast("ProcessOne", "onelibrarySheetSyncStart", null, userData);
    }

    @Override
    protected void sendOneContentUploadSkippedMessage( String oneEntityId ) {

        // Notification of Skip at the transmission-source ServerId=
        //送信元ServerId=についてskipとなったことを通知
        HashMap<String,Serializable> userData = new HashMap<String,Serializable>();
        userData.put("entityId", oneEntityId);
        userData.put("action", "upload");
        sendBroadcast("ProcessOne", "onelibrarySheetSyncSkipped", null, userData);
    }

    @Override
    protected void sendOneContentUploadEndMessage( String oneEntityId ) {

        // Notify that sending from the transmission-source ServerId= has been successful and completed.
    	// 送信元ServerId= についての送信が成功して完了したことを通知
        HashMap<String,Serializable> userData = new HashMap<String,Serializable>();
        userData.put("entityId", oneEntityId);
        userData.put("action", "upload");
        sendBroadcast("ProcessOne", "onelibrarySheetSyncEnd", null, userData);
    }
}
