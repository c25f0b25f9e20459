package com.zenvitec.dm.impl.sync;

import com.zenvitec.cm.CmLocalIdManager;
import com.zenvitec.cm.CmLog;
import com.zenvitec.dm.DmEntitySyncType;
import com.zenvitec.dm.fw.metadata.DmManagedObjectContext;
import com.zenvitec.dm.fw.sync.DmSyncInfo;
import com.zenvitec.dm.impl.contents.DmDocumentContentsManager;
import com.zenvitec.dm.impl.metadata.DmDocumentMetaDataManager;
import com.zenvitec.dm.impl.metadata.DmDocumentSyncDataManager;
import com.zenvitec.dm.impl.metadata.entity.DmDocumentMetaData;
import com.zenvitec.dm.impl.metadata.entity.DmDocumentSyncData;

import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;

/**
 * ドキュメント用同期情報管理
 *
 */
public class DmDocumentSyncInfo extends DmSyncInfo {

	/**
	 * This name is not referenced anywhere in this class.
	 */
	public static final String CONTENTS_EXPORTDOC_EXT	= "export.anydoc";

	/**
	 * 同期情報管理を取得する
	 */
	public DmDocumentSyncDataManager mySyncDataManager(){
		return DmDocumentSyncDataManager.getInstance();
	}

	/**
	 * ドキュメント管理を取得する
	 */
	public DmDocumentMetaDataManager myMetaDataManager(){
		return DmDocumentMetaDataManager.getInstance();
	}

	/**
	 * コンテンツ管理を取得する
	 */
	public DmDocumentContentsManager myContentsManager(){
		return DmDocumentContentsManager.getInstance();
	}

	/**
	 * 同期用ストレージからデータを削除する。
	 * @param clientId		削除するIDを指定
	 * @desc 本クラスでは何もしない。
	 */
	@Override
	public void deleteContentsFromeStorage(String clientId) {
	}

	/**
	 * 新規コンテンツ情報のClientIdを取得する.
	 * @return clientId のリスト.
	 * @desc 同期種別が新規の clientId リストを取得する.
	 */
	@Override
	public ArrayList<String> getNewSyncList() {
		// リソースが新規のクライアントIDリストを取得する.
		return mySyncDataManager().getEntityIdListWithSyncType(DmEntitySyncType.New);
	}

	@Override
	public ArrayList<String> getUpdateSyncList() {
		// リソースが更新のクライアントIDリストを取得する.
		return mySyncDataManager().getEntityIdListWithSyncType(DmEntitySyncType.Update);
	}

	@Override
	public ArrayList<String> getDeleteSyncList() {
		// リソースが削除のクライアントIDリストを取得する.
		return mySyncDataManager().getEntityIdListWithSyncType(DmEntitySyncType.Delete);
	}

	/**
	 * ストレージからコンテンツ情報を取得する。
	 * @param clientId		取得するIDを指定
	 * @return  本クラスでは常にnullを返す
	 */
	@Override
	public byte[] getContentsDateFormStrage(String clientId) {
		return null;
	}

	/**
	 * 同期用ストレージにデータを書き込む。
	 * @param clientId			登録するID
	 * @param contentsData		登録するコンテンツデータ
	 * @desc 本クラスでは何もしない。
	 */
	@Override
	public void writeContentsDataToStrage(String clientId, byte[] contentsData) {
	}


	/**
	 * 同期ファイルの追加シーケンスを開始する。
	 * @param countSyncList		カウントリスト
	 * @desc 本クラスでは何もしない。
	 */
	@Override
	public void fireProcessStart(int countSyncList) { }

	/**
	 * コンテンツ情報を持っているかチェックする。
	 * @return  コンテンツ情報を持っている場合はtrue
	 * @desc clientId のコンテンツデータ(contents.bin)の有無を判定する.
	 */
	@Override
	public boolean hasContentsData(String clientId) {
		// Only the file "contents.bin" is checked. Other files for the same id do not count.
		return myContentsManager().existsContentsData(clientId, "contents.bin");
	}

	/**
	 * ストレージからソースを削除.
	 * @param clientId		削除するクライアントのIDを指定
	 * @desc 本クラスでは何もしない。
	 */
	@Override
	public void removeClientResource(String clientId) {
	}

	/**
	 * サーバからのresourceId を取得する.
	 * @param clientId	取得するクライアントID
	 * @return			本クラスでは常にnullを返す
	 */
	@Override
	public String getServerResourceId(String clientId) {
		return null;
	}

	/**
	 * リソースの削除時間を取得する.<br>
	 * 本クラスでは常に-1.0を返す。<br>
	 * @param clientId		削除された時間を取得するクライアントのIDを指定
	 * @retrun				削除時間を返す
	 */
	@Override
	public double getDeletedTime(String clientId) {
		// The float literal -1.0f widens exactly to -1.0 as a double, so callers can compare
		// against -1.0.
		return -1.0f;
	}

	/**
	 * サーバからの還元データを更新するメタデータを設定する。
	 * @param clientId		書き込むクライアントのIDを指定
	 * @desc 本クラスでは何もしない。
	 */
	@Override
	public void setEndToServerDownloadInfo(String clientId) {
	}

	/**
	 * 同期開始時の処理
	 * @param clientId		データを取得するクライアントのIDを指定
	 * @desc 同期ステータスを "start" に変更する。
	 */
	@Override
	public void fireStartSyncEntity(String clientId) {
		//同期時状態を追加
		DmDocumentSyncData syncData = (DmDocumentSyncData) mySyncDataManager().getMetaData(clientId);
		// The record is assumed to exist. A clientId with no sync data would throw here, because
		// there is no null check, unlike getEntitySyncStatus.
		syncData.setSyncStatus("start");
		mySyncDataManager().putMetaData(syncData);
	}

	/**
	 * 同期終了時の処理.<br>
	 *
	 * @param clientId 元に戻すクライアントIDを指定
	 * @desc 	本クラスでは何もしない。<br>
	 */
	@Override
	public void fireEndSyncEntity(String clientId) {
	}

	/**
	 * スキップ中のアイコンを同期対象にアイコンへ戻す
	 * @param clientId		スキップを設定するクライアントのIDを指定
	 * @desc 同期ステータスを "target" に戻す。
	 */
	@Override
	public void fireSkipSyncEntity(String clientId) {
		//同期時状態を追加
		DmDocumentSyncData syncData = (DmDocumentSyncData) mySyncDataManager().getMetaData(clientId);
		// Skipping sets the status back to "target", so the entity stays queued for the next run.
		// As in fireStartSyncEntity, the record must already exist.
		syncData.setSyncStatus("target");
		mySyncDataManager().putMetaData(syncData);
	}

	/**
	 * 同期ステータスの取得.
	 * @param clientId		取得するクライアントのIDを指定
	 * @return  同期ステータス [start, target, nop]
	 * @desc clientId で指定したコンテンツの同期ステータスを取得する.<br>
	 * 同期ステータス情報自体が無い場合は "nop" を返す.
	 */
	@Override
	public String getEntitySyncStatus(String clientId)
	{
		DmDocumentSyncData syncData = (DmDocumentSyncData) mySyncDataManager().getMetaData(clientId);
		// A missing record and a record with no status are both reported as "nop", so callers
		// never receive null.
		if(syncData == null || syncData.getSyncStatus() == null ) {
			return "nop";
		}
		return syncData.getSyncStatus();
	}

	/**
	 * 同期被対象のステータス値を初期化する.
	 * @return
	 * 				TRUE  : 正常終了.
	 * 				FALSE : 初期化失敗.
	 * @desc
	 *  同期用ステータス情報を格納するデータの初期化を実施する。
	 */
	@Override
	public boolean initSyncStatus() {
		boolean result = mySyncDataManager().initSyncStatus();
		CmLog.debug("init :%s", result);
		return result;
	}

	/**
	 * 更新時間を取得する
	 * @param clientId		指定クライアントの更新時間を取得する
	 * @return				取得した更新時間(秒)を返す
	 * @desc 該当するコンテンツの同期更新時間を取得する。<br>
	 * 同期データが無い場合は、新規に生成したデータオブジェクトの更新時間を返す。
	 */
	@Override
	public double getLastUpdateTime(String clientId) {

		DmDocumentSyncData syncData = (DmDocumentSyncData) mySyncDataManager().getMetaData(clientId);
		if (syncData == null) {
			// With no sync record, the timestamp comes from a fresh data object that is not
			// stored. The result depends on the default syncUpdate of that object.
			syncData = (DmDocumentSyncData) mySyncDataManager().newMutableDataObject();
		}
		// Date.getTime() is in milliseconds and callers expect seconds. Example: 1500 ms gives
		// 1.5. The division is done in double so the fraction is kept.
		return ((double)syncData.getSyncUpdate().getTime()) / 1000;
	}

	/**
	 * サーバの同期時間を取得する.
	 * @param deadProp		プロパティ
	 * @return				"syncUpdate" の値。無い場合はnull
	 */
	@Override
	public String getServerSyncedTime(HashMap<String, String> deadProp) {
		String syncedTime = deadProp.get("syncUpdate");
		if (syncedTime != null) {
			return syncedTime;
		}
		return null;
	}

	/**
	 * 指定されたメタデータを持つエンティティーのリストを取得する。
	 * @param tagKey		メタデータのキーを指定
	 * @param tagValue		メタデータの値を指定
	 * @return				該当するエンティティーIDのリストを返す
	 * @desc 同期データに登録されているエンティティーのみを対象とする。
	 */
	@Override
	public ArrayList<String> getClientIdsFromMetaData(String tagKey, Object tagValue) {
		return DmDocumentSyncDataManager.getInstance().getEntityIdListWithProperty(tagKey, tagValue);
	}


	/**
	 * 同期ステータスをリセットする.
	 * @desc 本クラスでは何もしない。
	 */
	@Override
	public void resetSyncStatus() {
	}

	/**
	 * サーバから還元されたService IDよりClient IDを取得する.
	 * @param name			サーバから還元された識別子
	 * @return 				本クラスでは常にnullを返す
	 */
	@Override
	public String getClientIdFromServerResourceId(String name) {
		return null;
	}

	/**
	 * 新しいクライアントIDを生成する.
	 * @return 					既存のエンティティーIDと重複しないクライアントID
	 */
	@Override
	public String generateClientId() {
		DmManagedObjectContext context = new DmManagedObjectContext();
		// The list of existing ids is read once, before the loop. An id created elsewhere while
		// this runs is not seen.
		ArrayList<String> clientIdList = myMetaDataManager().getEntityIdAllForContext(context);
		CmLocalIdManager idManager = CmLocalIdManager.getInstance();
		String newClientId = idManager.generateRootId("DOCUMENT");
		// 既存IDと重複しなくなるまで生成し直す
		while(clientIdList.contains(newClientId)) {
			newClientId = idManager.generateRootId("DOCUMENT");
		}
		return newClientId;
	}

	/**
	 * サーバから還元されたService IDを設定する.
	 * @param name			サーバから還元された識別子
	 * @param clientId		コンテンツのIDを指定
	 * @desc サーバから還元された識別子(サーバから設定されたID)を設定し、登録する。<br>
	 * 同期データが無い場合は新規に作成する。
	 */
	@Override
	public void setServerResourceId(String name, String clientId) {
		// The record is created if it is missing, so a server id can be stored before any New or
		// Update mark exists. The type and status of such a record are left at their defaults.
		DmDocumentSyncData syncData = (DmDocumentSyncData) mySyncDataManager().getMetaData(clientId);
		if(syncData == null) {
			syncData = (DmDocumentSyncData) mySyncDataManager().newMutableDataObject();
			syncData.setEntityId(clientId);
		}
		syncData.setServerId(name);
		mySyncDataManager().putMetaData(syncData);
	}

	/**
	 * サーバIDが削除同期対象かどうかを判定する.
	 * @param serverId		判定するサーバID
	 * @return				削除同期対象の場合はtrue
	 */
	@Override
	public boolean isDeleteSyncServerResourceId(String serverId) {
		// getDeleteSyncClientIdFromServerId always returns null in this class, so this always
		// returns false.
		return getDeleteSyncClientIdFromServerId(serverId) != null;
	}

	/**
	 * サーバIDから削除同期対象のクライアントIDを取得する.
	 * @param serverId		サーバID
	 * @return				本クラスでは常にnullを返す
	 */
	@Override
	public String getDeleteSyncClientIdFromServerId(String serverId) {
		return null;
	}

	/**
	 * キーに対するメタデータを削除する.
	 * @param tagKey		削除するタグキー
	 * @desc 本クラスでは何もしない。
	 */
	@Override
	public void removeTagKeysInEntities(String tagKey) {
	}

	/**
	 * clientIdに該当するタグ情報を取得する.
	 * @param clientId		取得するクライアントのIDを指定
	 * @return				本クラスでは常にnullを返す
	 */
	@Override
	public String getClientTagInfo(String clientId) {
		return null;
	}

	/**
	 * タグ情報を新規追加or更新.
	 * @param clentId		タグ情報を追加するクライアントIDを指定
	 * @param clientTagKey	クライアントキーを設定
	 * @desc 本クラスでは何もしない。
	 */
	@Override
	public void putClientTagInfo(String clentId, String clientTagKey) {
	}

	/**
	 * タグ情報が更新されたかどうかを判定.
	 * @param clientId		判定するクライアントのID指定
	 * @return				本クラスでは常にfalseを返す
	 */
	@Override
	public boolean isUpdateClientTagInfo(String clientId) {
		return false;
	}

	/**
	 * 同期情報クラス(メタデータ)を取得.
	 * @param clientId		データを取得するクライアントを指定
	 * @return  本クラスでは常にnullを返す
	 */
	@Override
	public HashMap<String, Object> getSyncInfoMetaData(String clientId) {
		return null;
	}

	/**
	 * 同期クライアントのメタデータを登録する。
	 * @param clientId		データを登録するクライアントを指定
	 * @desc 本クラスでは何もしない。
	 */
	@Override
	public void putSyncInfoMetaData(String clientId, HashMap<String, String> syncinfoProperty) {
	}

	/**
	 * 同期ステータスに新規登録シーケンスを終了することをマーク。
	 * @param clientId		取得するクライアントを指定
	 * @desc 本クラスでは何もしない。
	 */
	@Override
	public void setEndToNewSyncInfo(String clientId) {
	}

	/**
	 * 同期ステータスに更新登録シーケンスを終了することをマーク。
	 * @param clientId		取得するクライアントを指定
	 * @desc 本クラスでは何もしない。
	 */
	@Override
	public void setEndToUpdateSyncInfo(String clientId) {
	}

	/**
	 * 同期ステータスに削除登録シーケンスを終了することをマーク。
	 * @param clientId		取得するクライアントを指定
	 * @desc 本クラスでは何もしない。
	 */
	@Override
	public void setEndToDeleteSyncInfo(String clientId) {
	}

	/**
	 * 削除同期対象のサーバIDを取得。
	 * @param clientId		データを取得するクライアントを指定
	 * @return				削除同期対象の場合はサーバID、それ以外はnull
	 */
	@Override
	public String getDeleteSyncServerResourceId(String clientId) {
		DmDocumentSyncData syncData = (DmDocumentSyncData) mySyncDataManager().getMetaData(clientId);
		if (syncData == null) {
			return null;
		}
		// A server id is returned only for entities marked Delete. All other types, and missing
		// records, give null.
		if(syncData.getSyncType() == DmEntitySyncType.Delete) {
			return syncData.getServerId();
		}
		return null;
	}

	/**
	 * コンテンツ全てを取得.
	 * @return 本クラスでは常にnullを返す
	 */
	@Override
	public ArrayList<String> getAllClientSyncList() {
		return null;
	}


	/**
	 * 何も編集していないデータを取得する。
	 * @return 		同期種別が同期済みのデータのリスト
	 */
	@Override
	public ArrayList<String> getNoEditList() {
		// Entities whose sync type is Synced count as unedited.
		return mySyncDataManager().getEntityIdListWithSyncType(DmEntitySyncType.Synced);
	}

	/**
	 * 内部の同期用のメタデータをすべて削除する。<br>
	 * @desc
	 * 　同期データをすべて削除した後、すべてのエンティティーを同期新規として登録する。
	 */
	@Override
	public void clearAllSyncInfo() {
		// すべての同期情報を削除
		DmManagedObjectContext context = new DmManagedObjectContext();
		// All sync records are deleted first, and then a New record is built for every entity
		// known to the metadata manager. Records whose entity has gone are dropped, not recreated.
		// The same context is reused for both queries.
		ArrayList<String> entityIds = mySyncDataManager().getEntityIdAllForContext(context);
		for(String entityId : entityIds) {
			mySyncDataManager().deleteMetaData(entityId);
		}
		// すべてのエンティティーを新規登録
		entityIds = myMetaDataManager().getEntityIdAllForContext(context);
		for(String entityId : entityIds) {
			putNewSyncInfo(entityId);
		}
	}

	/**
	 * 同期新規として登録する。
	 * @param clientId		登録するクライアントを指定
	 * @desc 既に同期データがある場合も、同期種別を新規、同期ステータスを "target" に上書きする.
	 */
	@Override
	public void putNewSyncInfo(String clientId) {
		// metaData is read but never used below. The call still runs, so it costs a lookup for
		// each id in clearAllSyncInfo.
		DmDocumentMetaData metaData = (DmDocumentMetaData) myMetaDataManager().getMetaData(clientId);
		DmDocumentSyncData syncData = (DmDocumentSyncData) mySyncDataManager().getMetaData(clientId);
		if (syncData == null) {
			syncData = (DmDocumentSyncData) mySyncDataManager().newMutableDataObject();
		}
		// The entity id is set even when a record already exists, so a new record is always keyed
		// by clientId. Any earlier type and status are overwritten with New and "target". The
		// previous type is not touched.
		syncData.setEntityId(clientId);
		syncData.setSyncUpdate(new Date(System.currentTimeMillis()));
		syncData.setSyncType(DmEntitySyncType.New);// 同期ステータス：新規
		syncData.setSyncStatus("target");
		mySyncDataManager().putMetaData(syncData);
	}

	/**
	 * 同期処理状態を更新時に変更。
	 * @param clientId		取得するクライアントを指定
	 * @desc
	 * 直前の同期種別を保持し、対象のエンティティーを同期更新の状態にする。
	 */
	@Override
	public void putUpdateSyncInfo(String clientId) {
		DmDocumentSyncData syncData = (DmDocumentSyncData) mySyncDataManager().getMetaData(clientId);
		if (syncData == null) {
			syncData = (DmDocumentSyncData) mySyncDataManager().newMutableDataObject();
			syncData.setEntityId(clientId);
			syncData.setSyncStatus("target");
			// With no sync record, the previous type is taken as New. A revert then queues the
			// entity for upload as new instead of leaving it unsynced.
			syncData.setSyncTypePrev(DmEntitySyncType.New);
		} else {
			// The previous type has to be saved before setSyncType below replaces it. Otherwise
			// revertFromDeleteSyncInfo has nothing to go back to.
			syncData.setSyncTypePrev(syncData.getSyncType());
		}
		syncData.setSyncUpdate(new Date(System.currentTimeMillis()));
		syncData.setSyncType(DmEntitySyncType.Update);
		syncData.setSyncStatus("target");
		mySyncDataManager().putMetaData(syncData);
	}

	/**
	 * 同期対象に削除登録シーケンスをマーキングする。
	 * @param clientId		取得するクライアントを指定
	 * @desc 直前の同期種別を保持し、対象のエンティティーを同期削除の状態にする。
	 */
	@Override
	public void putDeleteSyncInfo(String clientId) {
		DmDocumentSyncData syncData = (DmDocumentSyncData) mySyncDataManager().getMetaData(clientId);
		if (syncData == null) {
			syncData = (DmDocumentSyncData) mySyncDataManager().newMutableDataObject();
			syncData.setEntityId(clientId);
			// This "nop" is always overwritten with "target" further down. Only the previous type
			// New set here has an effect, and a later revert would turn the entity into a New
			// upload.
			syncData.setSyncStatus("nop");
			syncData.setSyncTypePrev(DmEntitySyncType.New);
		} else {
			// The type is saved before being set to Delete so that revertFromDeleteSyncInfo can
			// restore it. Marking Delete twice in a row stores Delete as the previous type, and a
			// revert then leaves the entity in Delete.
			syncData.setSyncTypePrev(syncData.getSyncType());
		}
		syncData.setSyncUpdate(new Date(System.currentTimeMillis()));
		syncData.setSyncType(DmEntitySyncType.Delete);
		syncData.setSyncStatus("target");
		mySyncDataManager().putMetaData(syncData);
	}

	/**
	 * 削除登録されたエンティティーを削除登録前の同期種別に戻す。
	 * @param clientId		取得するクライアントを指定
	 * @desc 同期処理に対して削除登録していたのを取り消す。
	 * <p>
	 * 同期データが無い場合は同期新規として登録する。削除登録されていない場合は何もしない.
	 */
	public void revertFromDeleteSyncInfo(String clientId) {
		DmDocumentSyncData syncData = (DmDocumentSyncData) mySyncDataManager().getMetaData(clientId);
		if (syncData == null) {
			putNewSyncInfo(clientId); // 新規追加
			return;
		}
		CmLog.debug("syncType:::%s", syncData.getSyncType());
		CmLog.debug("syncTypePrev:::%s", syncData.getSyncTypePrev());
		if (syncData.getSyncType() != DmEntitySyncType.Delete) {
			return;
		}
		// Undo of a delete mark: the type held before the delete becomes current again, and Delete
		// moves into the previous slot. For example, Update then Delete then revert gives type
		// Update and previous Delete. A second revert returns early, because the type is no longer
		// Delete.
		syncData.setSyncType(syncData.getSyncTypePrev());
		syncData.setSyncTypePrev(DmEntitySyncType.Delete);
		syncData.setSyncUpdate(new Date(System.currentTimeMillis()));
		// An entity that was Synced before the delete has nothing left to send, so it goes back to
		// "nop". New or Update entries stay queued as "target".
		if (syncData.getSyncType() == DmEntitySyncType.Synced) {
			syncData.setSyncStatus("nop");
		} else {
			syncData.setSyncStatus("target");
		}
		mySyncDataManager().putMetaData(syncData);
	}

	/**
	 * 同期IDリストから 指定IDを取り除く。
	 * @param clientId		取得するクライアントを指定
	 * @desc 指定IDの同期データを削除する。
	 */
	@Override
	public void removeNewSyncInfo(String clientId) {
		// The whole sync record is deleted whatever its type, not only an entry of the named kind.
		// The same holds for the two methods below.
		mySyncDataManager().deleteMetaData(clientId);
	}

	/**
	 * 同期IDリストから 指定IDを取り除く。
	 * @param clientId		取得するクライアントを指定
	 * @desc 指定IDの同期データを削除する。
	 */
	@Override
	public void removeUpdateSyncInfo(String clientId) {
		mySyncDataManager().deleteMetaData(clientId);
	}

	/**
	 * 同期IDリストから 指定IDを取り除く。
	 * @param clientId		取得するクライアントを指定
	 * @desc 指定IDの同期データを削除する。
	 */
	public void removeDeleteSyncInfo(String clientId) {
		mySyncDataManager().deleteMetaData(clientId);
	}

	/**
	 * 削除同期情報を取り除く。
	 * @param clientId		取得するクライアントを指定
	 * @desc 本クラスでは何もしない。
	 */
	@Override
	public void removedeleteSyncInfo(String clientId) {
	}

	/**
	 * リソースの同期新規追加シーケンス登録の有無を判定。
	 * @param clientId		判定するクライアントを指定
	 * @returns 			同期種別が新規である場合はtrue
	 */
	@Override
	public boolean containsNewSyncInfo(String clientId) {
		DmDocumentSyncData syncData = (DmDocumentSyncData) mySyncDataManager().getMetaData(clientId);
		if(syncData == null) {
			return false;
		}else if(syncData.getSyncType() == DmEntitySyncType.New){
			return true;
		}
		return false;
	}

	/**
	 * リソースの同期編集追加シーケンス登録の有無を判定。
	 * @param clientId		判定するクライアントを指定
	 * @returns 			同期種別が更新である場合はtrue
	 */
	@Override
	public boolean containsUpdateSyncInfo(String clientId) {
		DmDocumentSyncData syncData = (DmDocumentSyncData) mySyncDataManager().getMetaData(clientId);
		if(syncData == null) {
			return false;
		}else if(syncData.getSyncType() == DmEntitySyncType.Update){
			return true;
		}
		return false;
	}

	/**
	 * リソースの同期削除追加シーケンス登録の有無を判定。
	 * @param clientId		判定するクライアントを指定
	 * @returns 			同期種別が削除である場合はtrue
	 */
	@Override
	public boolean containsDeleteSyncInfo(String clientId) {
		DmDocumentSyncData syncData = (DmDocumentSyncData) mySyncDataManager().getMetaData(clientId);
		if(syncData == null) {
			 return false;
		}else if(syncData.getSyncType() == DmEntitySyncType.Delete){
			return true;
		}
		return false;
	}

}
