/*
 * Lists the operations a sync run needs from one kind of syncable entity, with each entity
 * addressed by its clientId. These cover reading the pending new, update and delete lists, reading
 * and writing contents bytes in storage, and mapping between clientIds and server resource ids.
 * They also cover tracking sync status and tag info, and raising progress events. Subclasses
 * supply all behaviour; the class holds no state.
 */
package com.zenvitec.dm.fw.sync;

import java.util.ArrayList;
import java.util.HashMap;

/**
 * 同期対象 (文書・ライブラリ) ごとの同期情報の扱いを定める基底クラス.
 * 同期処理はこのクラスを通して、新規・更新・削除の対象と、その同期状態を読み書きする.
 */
public abstract class DmSyncInfo {

	public abstract void deleteContentsFromeStorage(String clientId);

	/**
	 * The three list getters pair with the put, remove, contains and setEndTo methods further
	 * down, one set each for new, update and delete.
	 */
	public abstract ArrayList<String> getNewSyncList();

	public abstract ArrayList<String> getUpdateSyncList();

	public abstract ArrayList<String> getDeleteSyncList();

	public abstract byte[] getContentsDateFormStrage(String clientId);

	public abstract void writeContentsDataToStrage(String clientId, byte[] contentsData);

	/**
	 * fireProcessStart takes the number of entries to sync, while the per-entity fire methods each
	 * take one clientId.
	 */
	public abstract void fireProcessStart(int countSyncList);

	public abstract boolean hasContentsData(String clientId);

	public abstract void removeClientResource(String clientId);

	public abstract String getServerResourceId(String clientId);

	public abstract double getDeletedTime(String clientId);

	public abstract void setEndToServerDownloadInfo(String clientId);

	public abstract void fireStartSyncEntity(String clientId);

	public abstract void fireEndSyncEntity(String clientId);

	public abstract void fireSkipSyncEntity(String clientId);

	public abstract String getEntitySyncStatus(String clientId);

	public abstract boolean initSyncStatus();

	public abstract double getLastUpdateTime(String clientId);

	/**
	 * Unlike most methods here, this takes a map of properties rather than a clientId.
	 */
	public abstract String getServerSyncedTime(HashMap<String, String> deadProp);

	public abstract ArrayList<String> getClientIdsFromMetaData(String tagKey, Object tagValue);

	public abstract void resetSyncStatus();

	public abstract String getClientIdFromServerResourceId(String name);

	public abstract String generateClientId();

	public abstract void setServerResourceId(String name, String clientId);

	public abstract boolean isDeleteSyncServerResourceId(String serverId);

	public abstract String getDeleteSyncClientIdFromServerId(String serverId);

	public abstract void removeTagKeysInEntities(String tagKey);

	public abstract String getClientTagInfo(String clientId);

	public abstract void putClientTagInfo(String clentId, String clientTagKey);

	public abstract boolean isUpdateClientTagInfo(String clientId);

	/**
	 * Sync metadata is read back as a map of Object values but written as a map of String values.
	 */
	public abstract HashMap<String, Object> getSyncInfoMetaData(String clientId);

	public abstract void putSyncInfoMetaData(String clientId, HashMap<String, String> syncinfoProperty);

	public abstract void setEndToNewSyncInfo(String clientId);

	public abstract void setEndToUpdateSyncInfo(String clientId);

	public abstract void setEndToDeleteSyncInfo(String clientId);

	public abstract String getDeleteSyncServerResourceId(String clientId);

	public abstract ArrayList<String> getAllClientSyncList();

	public abstract ArrayList<String> getNoEditList();

	public abstract void clearAllSyncInfo();

	public abstract void putNewSyncInfo(String clientId);

	public abstract void putUpdateSyncInfo(String clientId);

	public abstract void putDeleteSyncInfo(String clientId);

	public abstract void removeNewSyncInfo(String clientId);

	public abstract void removeUpdateSyncInfo(String clientId);

	public abstract void removedeleteSyncInfo(String clientId);

	public abstract boolean containsNewSyncInfo(String clientId);

	public abstract boolean containsUpdateSyncInfo(String clientId);

	public abstract boolean containsDeleteSyncInfo(String clientId);
}
