/*
 * Keeps sync bookkeeping and file packaging for one library type's items, for a sync client. Each
 * item's sync record holds its sync type, status, server id, last synced revision and sync update
 * time. Records live in the singleton DmLibraryContentsSyncDataManager and every lookup is scoped
 * by libraryType. Upload copies the contents file and a JSON dump of the metadata into
 * temp/<clientId>, then zips that folder into export/<clientId>. Download unzips into
 * temp/<clientId> through writeContentsFilePathToTemporary, and then saveTemporaryToStorage stores
 * the metadata before the contents. Subclasses supply the metadata JSON mapping and object
 * creation, and they may override the upload and download hooks, which all return true by default.
 */
package com.zenvitec.dm.impl.sync.library.common.contentsandmeta;

import com.zenvitec.cm.CmJson;
import com.zenvitec.cm.CmLocalIdManager;
import com.zenvitec.cm.CmLog;
import com.zenvitec.cm.CmUtils;
import com.zenvitec.cv.CvResult;
import com.zenvitec.cv.xml.CvZippedXMLConvertUtils;
import com.zenvitec.dm.DmDocumentManager;
import com.zenvitec.dm.DmEntitySyncType;
import com.zenvitec.dm.DmLibraryType;
import com.zenvitec.dm.fw.DmUtils;
import com.zenvitec.dm.fw.contents.DmContentsContext;
import com.zenvitec.dm.fw.contents.DmContentsManagerBaseAbstract;
import com.zenvitec.dm.fw.metadata.DmManagedObjectBase;
import com.zenvitec.dm.fw.metadata.DmMetaDataManagerBase;
import com.zenvitec.dm.impl.metadata.DmLibraryContentsSyncDataManager;
import com.zenvitec.dm.impl.metadata.entity.DmLibraryContentsSyncData;
import com.zenvitec.dm.impl.sync.common.IDmSyncClientContentsCproxy;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileReader;
import java.io.FileWriter;
import java.text.DecimalFormat;
import java.text.ParseException;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.Map;
import java.util.concurrent.Callable;

import org.json.JSONObject;

public abstract class DmSyncClientLibraryContentsAndMetaProxy implements
        IDmSyncClientContentsCproxy {

    /**
     * Root of the sync work area: its "temp" and "export" subfolders get one folder per clientId.
     * The path depends only on the cache dir and the clientId, so any instance maps the same
     * clientId to the same folders.
     */
    private File syncWorkDir = new File(DmUtils.getDmCacheDir(), "sync.library");
    /**
     * Name of the metadata JSON entry. It is written into the temp folder on upload, so it ends up
     * inside the zip, and it is looked up in the unzipped temp folder on download.
     */
    private final static String CONTENTSMETA_FILE = "data.json";

    /**
     * Scopes every sync-record lookup, creation, deletion and transaction in this class.
     */
    protected DmLibraryType libraryType;
    protected DmMetaDataManagerBase metaDataManager;
    protected DmContentsManagerBaseAbstract contentsManager;
    /**
     * Used both as the type key passed to contentsManager and as the file name of the contents
     * file inside the temp folder and the export folder.
     */
    protected String contentsFileType;

    public DmSyncClientLibraryContentsAndMetaProxy(DmLibraryType libraryType,
            DmMetaDataManagerBase metaDataManager,
            String contentsFlileType, DmContentsManagerBaseAbstract contentsManager) {
        this.libraryType = libraryType;
        this.contentsManager = contentsManager;
        this.contentsFileType = contentsFlileType;
        this.metaDataManager = metaDataManager;
    }

    /**
     * ライブラリタイプタイプ(サブタイプは省略)で同期対象データのclientId一覧を取得する<br/>
     */
    private ArrayList<String> getSyncListWithType(DmEntitySyncType syncType) {
        // Collects the entity ids whose stored sync type equals syncType within this library type;
        // the four public list getters below differ only in the type they pass.
        DmLibraryContentsSyncDataManager dataManager = DmLibraryContentsSyncDataManager.getInstance();
        return dataManager.getEntityIdListWithSyncType(syncType,libraryType);
    }

    /* *** NewSyncList *** */
    public ArrayList<String> getNewSyncList() {
        return getSyncListWithType(DmEntitySyncType.New);
    }

    /* *** UpdateSyncList *** */
    public ArrayList<String> getUpdateSyncList() {
        return getSyncListWithType(DmEntitySyncType.Update);
    }

    /* *** DeleteSyncList *** */
    public ArrayList<String> getDeleteSyncList() {
        return getSyncListWithType(DmEntitySyncType.Delete);
    }

    /* *** NoEditList *** */
    public ArrayList<String> getNoEditList() {
        // Records already marked Synced are reported as the items with no local edits.
        return getSyncListWithType(DmEntitySyncType.Synced);
    }

    /**
     * clientIDから同期データを取得する
     */
    protected DmLibraryContentsSyncData getSyncDataWtihClientId(String clientId) {
        // A null clientId yields null; this is the only path by which this method itself returns
        // null.
        if (clientId == null) {
            return null;
        }
        DmLibraryContentsSyncDataManager libraryDataManager = DmLibraryContentsSyncDataManager
                .getInstance();
        DmLibraryContentsSyncData libraryData = libraryDataManager.getMetaDataWithClientId(clientId,
                this.libraryType);
        // A missing record is created in the update context with only its entityId set. This
        // method never calls putMetaData; callers such as setServerId and setLastSyncedRevision
        // persist it, while read-only callers do not.
        if (libraryData == null) {
            libraryData = (DmLibraryContentsSyncData) libraryDataManager
                    .newManagedMetaData(libraryDataManager.managedObjectContextForUpdate(),
                            this.libraryType);
            // 新規作成した場合はentityIDを設定する
            libraryData.setEntityId(clientId);
        }
        return libraryData;
    }

    public ArrayList<String> getAllClientSyncList() {
        DmLibraryContentsSyncDataManager dataManager = DmLibraryContentsSyncDataManager.getInstance();
        return dataManager.getAllSyncTypeEntityIdListWithLibraryType(this.libraryType);
    }

    public String getServerId(String clientId) {
        // For an unknown clientId the value is read from a freshly created record, on which no
        // server id has been set here.
        DmLibraryContentsSyncData libraryData = getSyncDataWtihClientId(clientId);
        if (libraryData != null) {
            return libraryData.getServerId();
        }
        return null;
    }

    /**
     * serverIDをもとにしてclientIdを取得する(削除同期データが見つかった場合はnullを返す)<br/>
     * 
     * @param serverId サーバリソースのID
     * @return clientId クライアントID 見つからない場合はnullを返す
     */
    public String getClientIdFromServerId(String serverId) {
        // Defaults to hiding items marked for deletion, so a delete-pending item looks absent to
        // callers.
        return this.getClientIdFromServerId(serverId, false);
    }

    /**
     * serverIDをもとにしてclientIdを取得する<br/>
     * 
     * @param serverId サーバリソースのID
     * @param withDeleteSync 削除同期データを返すかどうか
     * @return clientId クライアントID 見つからない場合はnullを返す
     */
    public String getClientIdFromServerId(String serverId, boolean withDeleteSync) {
        DmLibraryContentsSyncDataManager dataManager = DmLibraryContentsSyncDataManager
                .getInstance();
        DmLibraryContentsSyncData libraryData = dataManager.getMetaDataWithServerResourceId(serverId,
                this.libraryType);
        if (libraryData == null) {
            // An unknown server id is logged as a warning. A Delete record is filtered out only
            // when withDeleteSync is false.
            CmLog.warn("serverId:%s is not exists in this client. return null...", serverId);
            return null;
        } else {
            if ((false == withDeleteSync)
                    && libraryData.getSyncType() == DmEntitySyncType.Delete) {
                return null;
            }
        }
        return libraryData.getEntityId();
    }

    public String generateClientId() {
        DmContentsContext conctext = contentsManager.getConctext();
        // The id is a root id from the shared local id manager, keyed by the contents type of the
        // contents manager's context.
        return CmLocalIdManager.getInstance().generateRootId(conctext.getContentsType());
    }

    public boolean setServerId(String serverId, String toClientId) {
        DmLibraryContentsSyncDataManager dataManager = DmLibraryContentsSyncDataManager.getInstance();
        // Creates the record if missing, so a server id can be attached even before any sync type
        // has been put; putMetaData then persists it.
        DmLibraryContentsSyncData libraryData = getSyncDataWtihClientId(toClientId);
        if (libraryData == null) {
            return false;
        } else {
            libraryData.setServerId(serverId);
            return dataManager.putMetaData(libraryData);
        }
    }

    /**
     * serverIdに対応する同期データが削除同期データかどうかを返す<br/>
     * 
     * @param serverId serverResourceId
     * @return true は削除データ　false は削除データではない
     */
    public boolean isDeleteSyncServerId(String serverId) {
        DmLibraryContentsSyncDataManager dataManager = DmLibraryContentsSyncDataManager.getInstance();
        DmLibraryContentsSyncData libraryData = dataManager.getMetaDataWithServerResourceId(serverId,
                this.libraryType);
        if (libraryData == null) {
            return false;
        }
        // A missing record counts as not deleted.
        return (libraryData.getSyncType() == DmEntitySyncType.Delete);
    }

    /**
     * serverIdに対応する同期データのclientIdを返す<br/>
     * 
     * @param serverId serverResourceId
     */
    public String getDeleteSyncClientIdFromServerId(String serverId) {
        DmLibraryContentsSyncDataManager dataManager = DmLibraryContentsSyncDataManager.getInstance();
        DmLibraryContentsSyncData libraryData = dataManager.getMetaDataWithServerResourceId(serverId,
                this.libraryType);
        // Returns the client id only for a record marked Delete; any other sync type gives null,
        // just like a missing record.
        if (libraryData == null || libraryData.getSyncType() != DmEntitySyncType.Delete) {
            return null;
        }
        return libraryData.getEntityId();
    }

    /**
     * clientIdに対応する同期データのserverIdを返す<br/>
     * 
     * @param clientId 対象のClientId
     */
    public String getDeleteSyncServerId(String clientId) {
        String serverId = null;
        // Unlike getServerId, this reads without creating a record, and it returns the server id
        // whatever the record's sync type is.
        DmLibraryContentsSyncDataManager dataManager = DmLibraryContentsSyncDataManager.getInstance();
        DmLibraryContentsSyncData libraryData = dataManager.getMetaDataWithClientId(clientId,
                this.libraryType);
        if (libraryData == null) {
            return null;
        }
        serverId = libraryData.getServerId();
        return serverId;
    }

    public String getEntitySyncStatus(String clientId) {
        // Returns the status string: "nop" after putSyncInfo, and "end" after the setEnd methods
        // that keep the record.
        String status = null;
        DmLibraryContentsSyncDataManager dataManager = DmLibraryContentsSyncDataManager.getInstance();
        DmLibraryContentsSyncData libraryData = dataManager.getMetaDataWithClientId(clientId,
                this.libraryType);
        if (libraryData == null) {
            return null;
        }
        status = libraryData.getSyncStatus();
        return status;
    }

    /* *** setEndSyncStatus *** */
    public void setEndToNewSyncStatus(String clientId) {
        // Only an existing record is updated; an unknown clientId is a silent no-op.
        DmLibraryContentsSyncDataManager dataManager = DmLibraryContentsSyncDataManager.getInstance();
        DmLibraryContentsSyncData libraryData = dataManager.getMetaDataWithClientId(clientId,
                this.libraryType);
        if (libraryData == null) {
            return;
        }
        // SyncTypePrev keeps the type the item had before this sync finished, for example New,
        // before the record is marked Synced with status "end".
        libraryData.setSyncTypePrev(libraryData.getSyncType()); /* *** SyncTypePrev *** */
        libraryData.setSyncType(DmEntitySyncType.Synced);
        libraryData.setSyncStatus("end");
        dataManager.putMetaData(libraryData);
    }

    public void setEndToUpdateSyncStatus(String clientId) {
        // Same transition as setEndToNewSyncStatus: the previous type is saved and the record
        // becomes Synced with status "end".
        DmLibraryContentsSyncDataManager dataManager = DmLibraryContentsSyncDataManager.getInstance();
        DmLibraryContentsSyncData libraryData = dataManager.getMetaDataWithClientId(clientId,
                this.libraryType);
        if (libraryData == null) {
            return;
        }
        libraryData.setSyncTypePrev(libraryData.getSyncType()); /* *** SyncTypePrev *** */
        libraryData.setSyncType(DmEntitySyncType.Synced);
        libraryData.setSyncStatus("end");
        dataManager.putMetaData(libraryData);
    }

    public void setEndToDeleteSyncStatus(String clientId) {
        DmLibraryContentsSyncDataManager dataManager = DmLibraryContentsSyncDataManager.getInstance();
        DmLibraryContentsSyncData libraryData = dataManager.getMetaDataWithClientId(clientId,
                this.libraryType);
        if (libraryData == null) {
            return;
        }
        // A finished upload delete removes the whole record instead of marking it Synced, so later
        // lookups by this clientId or its server id find nothing.
        dataManager.deleteMetaData(clientId, this.libraryType);
    }

    public void setEndToDownloadDeleteSyncStatus(String clientId) throws Exception {
        DmLibraryContentsSyncDataManager dataManager = DmLibraryContentsSyncDataManager.getInstance();
        DmLibraryContentsSyncData libraryData = dataManager.getMetaDataWithClientId(clientId,
                this.libraryType);
        if (libraryData == null) {
            return;
        }
        // Unlike setEndToDeleteSyncStatus, a finished download delete keeps the record and marks
        // it Synced.
        libraryData.setSyncTypePrev(libraryData.getSyncType()); /* *** SyncTypePrev *** */
        libraryData.setSyncType(DmEntitySyncType.Synced);
        libraryData.setSyncStatus("end");
        dataManager.putMetaData(libraryData);
    }

    public void setEndToServerDownloadStatus(String clientId) throws Exception {
        DmLibraryContentsSyncDataManager dataManager = DmLibraryContentsSyncDataManager.getInstance();
        DmLibraryContentsSyncData libraryData = dataManager.getMetaDataWithClientId(clientId,
                this.libraryType);
        if (libraryData == null) {
            return;
        }
        // A finished server download also keeps the record, saving the previous type and marking
        // it Synced with status "end".
        libraryData.setSyncTypePrev(libraryData.getSyncType()); /* *** SyncTypePrev *** */
        libraryData.setSyncType(DmEntitySyncType.Synced);
        libraryData.setSyncStatus("end");
        dataManager.putMetaData(libraryData);
    }

    public void setEndToNotModifiedStatus(String clientId) {
        DmLibraryContentsSyncDataManager dataManager = DmLibraryContentsSyncDataManager.getInstance();
        DmLibraryContentsSyncData libraryData = dataManager.getMetaDataWithClientId(clientId,
                this.libraryType);
        if (libraryData == null) {
            return;
        }
        // A not-modified item has its sync record removed, as in setEndToDeleteSyncStatus.
        dataManager.deleteMetaData(clientId, this.libraryType);
    }

    /**
     * Marks an item with syncType and resets its status to "nop", creating the record on first
     * use.
     */
    private boolean putSyncInfo(String clientId, DmEntitySyncType syncType) {
        DmLibraryContentsSyncDataManager libraryDataManager = DmLibraryContentsSyncDataManager
                .getInstance();
        DmLibraryContentsSyncData libraryData = libraryDataManager.getMetaDataWithClientId(clientId,
                this.libraryType);
        if (libraryData == null) {
            libraryData = (DmLibraryContentsSyncData) libraryDataManager
                    .newManagedMetaData(libraryDataManager.managedObjectContextForUpdate(),
                            this.libraryType);
            libraryData.setEntityId(clientId);
            libraryData.setSyncType(syncType);
            // syncUpdate is stamped only when the record is created, in seconds as a double; for
            // example 1500 ms gives 1.5. Existing records keep their earlier stamp.
            libraryData.setSyncUpdate(DmUtils.dateFromNumber(System.currentTimeMillis() / 1000.0));
        }
        // For a record just created, prev equals the new type, because syncType was set above. For
        // example, putNewSyncInfo on a fresh id leaves prev New and type New.
        libraryData.setSyncTypePrev(libraryData.getSyncType()); /* *** SyncTypePrev *** */
        libraryData.setSyncType(syncType);
        libraryData.setSyncStatus("nop");
        return libraryDataManager.putMetaData(libraryData);
    }

    /**
     * syncType is not checked: whatever type the record holds, it is deleted. removeNewSyncInfo on
     * a record marked Update therefore deletes that record too.
     */
    private boolean removeSyncInfo(String clientId, DmEntitySyncType syncType) {
        DmLibraryContentsSyncDataManager libraryDataManager = DmLibraryContentsSyncDataManager
                .getInstance();
        DmLibraryContentsSyncData libraryData = libraryDataManager.getMetaDataWithClientId(clientId,
                this.libraryType);
        if (libraryData == null) {
            // A missing record counts as success, so repeated removals return true.
            return true; // クライアントにデータが存在していないことは正しい保持状態
        }
        return libraryDataManager.deleteMetaDataTrans(clientId, this.libraryType,
                libraryDataManager.managedObjectContextForUpdate());
    }

    private boolean containsSyncInfo(String clientId, DmEntitySyncType syncType) {
        DmLibraryContentsSyncDataManager dataManager = DmLibraryContentsSyncDataManager.getInstance();
        DmLibraryContentsSyncData libraryData = dataManager.getMetaDataWithClientId(clientId,
                this.libraryType);
        if (libraryData == null) {
            return false;
        }
        // A record holds a single sync type, so at most one of the contains methods is true for a
        // clientId at a time.
        return (libraryData.getSyncType() == syncType);
    }

    public boolean putNewSyncInfo(String clientId) {
        return putSyncInfo(clientId, DmEntitySyncType.New);
    }

    public boolean removeNewSyncInfo(String clientId) {
        return removeSyncInfo(clientId, DmEntitySyncType.New);
    }

    public boolean containsNewSyncInfo(String clientId) {
        return containsSyncInfo(clientId, DmEntitySyncType.New);
    }

    /**
     * deadProps is not used; only the sync type changes.
     */
    public boolean putUpdateSyncInfo(String clientId, HashMap<String, String> deadProps) {
        return putSyncInfo(clientId, DmEntitySyncType.Update);
    }

    public boolean removeUpdateSyncInfo(String clientId) {
        return removeSyncInfo(clientId, DmEntitySyncType.Update);
    }

    public boolean containsUpdateSyncInfo(String clientId) {
        return containsSyncInfo(clientId, DmEntitySyncType.Update);
    }

    /**
     * deadProps is ignored here as well; the item is only marked Delete.
     */
    public boolean putDeleteSyncInfo(String clientId, HashMap<String, String> deadProps) {
        return putSyncInfo(clientId, DmEntitySyncType.Delete);
    }

    public boolean removeDeleteSyncInfo(String clientId) {
        return removeSyncInfo(clientId, DmEntitySyncType.Delete);
    }

    public boolean containsDeleteSyncInfo(String clientId) {
        return containsSyncInfo(clientId, DmEntitySyncType.Delete);
    }

    public boolean deleteDuplicatedDocument(String clientId) {
        return false;
    }

    public boolean disconnectAndResetAllSyncInfo() {
        return false;
    }

    public void deleteSyncStatus(String entityId) {
        // ライブラリでは何もしない
    }

    public boolean disconnectFromServer(String clientId) {
        // Because any remove call deletes the record whatever its type, the first removal in each
        // branch drops the record, and the following removals find nothing and return true. A
        // delete-pending item just loses its record. Any other item is recreated as New with a
        // fresh syncUpdate and no server id set here. For example, an Update record with server id
        // "S" becomes a New record with status "nop".
        if (this.containsDeleteSyncInfo(clientId)) { 
            if (!this.removeDeleteSyncInfo(clientId)) {
                return false;
            }
            this.removeNewSyncInfo(clientId);
            this.removeUpdateSyncInfo(clientId);
        } else if (this.containsUpdateSyncInfo(clientId)) { 
            this.removeDeleteSyncInfo(clientId);
            this.removeNewSyncInfo(clientId);
            this.removeUpdateSyncInfo(clientId);
            if (!this.putNewSyncInfo(clientId)) {
                return false;
            }
        } else { 
            this.removeDeleteSyncInfo(clientId);
            this.removeNewSyncInfo(clientId);
            this.removeUpdateSyncInfo(clientId);
            if (!this.putNewSyncInfo(clientId)) {
                return false;
            }
        }
        return true;
    }

    // ConflictDocumentは実装しない
    public String duplicateConflictedDocument(String fromClientId) throws Exception {
        return null;
    }

    public HashMap<String, String> getSyncInfoMetaData(String clientId) {
        // A non-null clientId always gets a record, newly created if missing, so the map is
        // filled; a null clientId gives an empty map.
        DmLibraryContentsSyncData libraryData = getSyncDataWtihClientId(clientId);
        HashMap<String, String> result = new HashMap<String, String>();
        if (libraryData != null) {
            // The pattern allows at most three fraction digits for syncUpdate, which is expressed
            // in seconds.
            DecimalFormat df = DmUtils.getDecimalFormatForSync("#.###");
            result.put("lastSyncedRevision", libraryData.getLastSyncedRevision());
            result.put("serverId", libraryData.getServerId());
            result.put("syncUpdate", df.format(DmUtils.dateAsNumber(libraryData.getSyncUpdate())));
            // create属性はnullをセットする
            result.put("create", null);
        }
        return result;
    }

    public HashMap<String, String> getSyncInfoMetaData(String clientId,
            boolean creatEntitySyncDataWhenDoesntExist) {
        // The creation flag is ignored, because the one-argument form already creates missing
        // records.
        return getSyncInfoMetaData(clientId);
    }

    public boolean putSyncInfoMetaData(String clientId, Map<String, String> deadProperties)
            throws ParseException {
        // Without a property map nothing is written and false is returned.
        if (deadProperties == null) {
            return false;
        }
        DmLibraryContentsSyncDataManager dataManager = DmLibraryContentsSyncDataManager.getInstance();
        DmLibraryContentsSyncData libraryData = getSyncDataWtihClientId(clientId);
        // getSyncDataWtihClientId itself returns null only for a null clientId, so this branch
        // creates the record in that case.
        if (libraryData == null) {
            libraryData = (DmLibraryContentsSyncData) dataManager
                    .newManagedMetaData(dataManager.managedObjectContextForUpdate(), this.libraryType);
            libraryData.setEntityId(clientId);
            libraryData.setSyncStatus("nop");
        }
        // Only keys present in the map are applied; absent keys leave the record's current values
        // as they are.
        if (deadProperties.containsKey("lastSyncedRevision")) {
            libraryData.setLastSyncedRevision(deadProperties.get("lastSyncedRevision"));
        }
        if (deadProperties.containsKey("syncUpdate")) {
            // syncUpdate is expected as a decimal number of seconds; a non-numeric or null value
            // throws from parseDouble instead of returning false.
            libraryData.setSyncUpdate(
                    DmUtils.dateFromNumber(Double.parseDouble(deadProperties.get("syncUpdate"))));
        }
        if (deadProperties.containsKey("serverId")) {
            libraryData.setServerId(deadProperties.get("serverId"));
        }
        return dataManager.putMetaData(libraryData);
    }

    public double getDeletedTime(String clientId) {
        DmLibraryContentsSyncData libraryData = getSyncDataWtihClientId(clientId);
        if (libraryData == null) {
            return 0.0;
        }
        // Only a record marked Delete reports a time. For other items, and for a null clientId,
        // the result is 0.0.
        if (libraryData.getSyncType() != DmEntitySyncType.Delete)
            return 0.0;
        return DmUtils.dateAsNumber(libraryData.getSyncUpdate());
    }

    public String getLastSyncedRevisionFromClient(String clientId) {
        DmLibraryContentsSyncData libraryData = getSyncDataWtihClientId(clientId);
        if (libraryData == null) {
            return null;
        }
        return libraryData.getLastSyncedRevision();
    }

    public String getLastSyncedRevisionFromServerDeadProperties(Map<String, String> deadProps) {
        if (deadProps == null)
            return null;
        // Reads the revision straight from the server-side property map; null props give null.
        return deadProps.get("lastSyncedRevision");
    }

    public boolean setLastSyncedRevision(String clientId, String revision) {
        DmLibraryContentsSyncDataManager dataManager = DmLibraryContentsSyncDataManager.getInstance();
        // Creates the record if missing, sets the revision and persists it; false comes only from
        // a null clientId or from a failed save.
        DmLibraryContentsSyncData libraryData = getSyncDataWtihClientId(clientId);
        if (libraryData == null) {
            return false;
        }
        libraryData.setLastSyncedRevision(revision);
        return dataManager.putMetaData(libraryData);
    }

    public double getLastupdateTime(String clientId) {
        DmLibraryContentsSyncData libraryData = getSyncDataWtihClientId(clientId);
        if (libraryData == null) {
            return 0.0;
        }
        Date update = libraryData.getSyncUpdate();
        // A record without a sync time reports 0.0 rather than being converted.
        if(update==null)
        {
            return 0.0;
        }

        return DmUtils.dateAsNumber(update);
    }

    public boolean hasContentsData(String clientId) {
        return contentsManager.existsContentsData(clientId, this.contentsFileType);
    }

    /**
     * 削除処理<br/>
     * 
     * <pre>
     * 同期データ、メタデータ、コンテンツの順に削除する
     * </pre>
     */
    public boolean removeClientResource(String clientId) throws Exception {
        // The steps run in order: sync record, then metadata, then contents. Only the result of
        // the contents deletion is returned; the outcomes of the first two deletions are not
        // checked.
        DmLibraryContentsSyncDataManager libraryDataManager = DmLibraryContentsSyncDataManager
                .getInstance();
        libraryDataManager.deleteMetaDataTrans(clientId, this.libraryType,
                libraryDataManager.managedObjectContextForUpdate());

        metaDataManager.deleteMetaData(clientId);
        return contentsManager.deleteContentsData(clientId, this.contentsFileType);
    }

    public File getContentsFilePathFromStorage(String clientId) {
        // The item must have a local contents path before anything is packaged.
        if (contentsManager.getContentsFilePath(clientId, contentsFileType) == null) {
            return null;
        }
        // 必要なもの
        // 〇対象のコンテンツファイル(uploadが必要なもの)
        // 〇コンテンツのメタデータファイル一式

        File exportRootFolder = getExportFolderPath(clientId);
        // getExportFolderPath creates the folder, so this check fails only when creating it did
        // not succeed.
        if (exportRootFolder == null || exportRootFolder.exists() == false) {
            return null;
        }
        // The zip is written to export/<clientId>/<contentsFileType> and is left there for the
        // caller after the temp folder is removed.
        File contentsDistinationFile = new File(exportRootFolder, this.contentsFileType);

        // ------------------------------------------------------------
        // クライアントデータをテンポラリフォルダにコピー
        // ------------------------------------------------------------
        File tempFolderPath = getTemporaryFolderPath(clientId);

        // Each of the two upload hooks decides separately whether its part goes into the temp
        // folder and therefore into the zip.
        if (isUploadContents(clientId) == true) {
            // コンテンツファイルをコピーする
            String contentsFilePath = contentsManager.getContentsFilePath(clientId,
                    this.contentsFileType);
            File source = new File(contentsFilePath);
            File distination = new File(tempFolderPath, this.contentsFileType);
            // Any copy left from an earlier run is removed before copying.
            if (distination.exists()) {
                distination.delete();
            }
            boolean isSuccess = CmUtils.copyFile(source, distination);
            if (isSuccess == false) {
                return null;
            }
        }

        if (isUploadMetaContents(clientId) == true) {
            // メタデータをJsonにしてテンポラリフォルダに書き出す
            HashMap<String, Object> metaDict = getClientMetaDictionaryForJson(clientId);
            JSONObject json;
            try {
                json = CmJson.createJsonFromMap(metaDict);
            } catch (Exception e) {
                return null;
            }
            String jsonString = json.toString();
            File metaPathFile = new File(tempFolderPath, CONTENTSMETA_FILE);
            try {
                // FileWriter writes with the platform default charset, and
                // getTemporaryMetaDataHashMap reads it back through FileReader in the same
                // charset.
                FileWriter fw = new FileWriter(metaPathFile);
                fw.write(jsonString);
                fw.flush();
                fw.close();
            } catch (Exception e) {
                return null;
            }
        }

        // zipファイルを作成
        try {
            // Everything in temp/<clientId> is compressed into the export file. The finally
            // deletes the temp folder whether or not zipping succeeds.
            CvResult.Export zipResult = CvZippedXMLConvertUtils.compressDocumentInDirectory(tempFolderPath,
                    contentsDistinationFile, null);
            if (zipResult == CvResult.Export.Success) {
                return contentsDistinationFile;
            } else {
                return null;
            }
        } finally {
            // テンポラリファイルを削除する
            CmUtils.deleteDirOrFile(tempFolderPath);
        }
    }

    public File writeContentsFilePathToTemporary(String clientId, File cf) {
        // A null or missing downloaded file gives null before any folder is touched.
        if (cf == null || cf.exists() == false) {
            return null;
        }

        File root = getTemporaryFolderPath(clientId);

        // The zip is unpacked into temp/<clientId>, the folder that saveTemporaryToStorage and
        // getTemporaryMetaDataHashMap read later.
        CvResult.Import importResult = CvZippedXMLConvertUtils.uncompressDocument(cf, root, null, true);

        // If unpacking fails, the partly filled temp folder is removed before returning null.
        if (CvResult.Import.Success != importResult) {
            CmUtils.deleteDirOrFile(root);
            return null;
        }
        File contentsFile = null;
        // The contents file is returned when contents are downloaded; otherwise the metadata JSON
        // is returned. On success the temp folder is kept for saveTemporaryToStorage.
        if (isDownloadContents(clientId)) {
            contentsFile = new File(root, this.contentsFileType);
            if (contentsFile.exists() == false) {
                // zip内にコンテンツが格納されていない
                CmUtils.deleteDirOrFile(root);
                return null;
            }
            return contentsFile;
        } else if (isDownloadMetaContents(clientId)) {
            File metaPathFile = new File(root, CONTENTSMETA_FILE);
            if (metaPathFile.exists() == false) {
                // zip内にメタがない
                CmUtils.deleteDirOrFile(root);
                return null;
            }
            return metaPathFile;
        } else {
            return null;
        }
    }

    /**
     * clientIdをもとにしてコンテンツとメタデータをテンポラリディレクトリから保存操作を行う。 保存対象はmetadata,contentsの順である。
     * 
     * @param clientId 対象clientId
     * @return 結果
     */
    public boolean saveTemporaryToStorage(String clientId) throws Exception {

        // Expects writeContentsFilePathToTemporary to have filled this folder; if it did not, the
        // folder is created empty and the missing files make this return false.
        File root = getTemporaryFolderPath(clientId);
        try {
            // -----------------------------------------
            // メタファイルを取り出して保存(コンテンツは後)
            // -----------------------------------------
            if (isDownloadMetaContents(clientId)) {
                File metaPathFile = new File(root, CONTENTSMETA_FILE);
                if (metaPathFile.exists() == false) {
                    return false;
                }
                String jsonString = CmUtils.readStringFromFile(metaPathFile);
                // Parsing errors propagate out of this method, but the finally still removes the
                // temp folder.
                JSONObject json = new JSONObject(jsonString);
                HashMap<String, Object> metaDict = new HashMap<String, Object>(CmJson.createMapFromJson(json));
                DmManagedObjectBase metaData = this.metaDataManager.getMetaData(clientId);
                if (metaData == null) {
                    // With no existing metadata, the subclass creates a new object for this
                    // clientId, and the JSON values are merged into it.
                    metaData = newMutableObject(clientId);
                }
                DmManagedObjectBase mutableEntity = putJsonDictionaryForMetaData(metaDict, metaData);
                // A failed metadata save stops the method before the contents are touched.
                if (this.metaDataManager.putMetaData(mutableEntity) == false) {
                    return false;
                }
            }

            // -----------------------------------------
            // コンテンツを保存
            // -----------------------------------------
            if (isDownloadContents(clientId) == false) {
                // 同期対象としていない
                return true;
            }
            File contentsFile = new File(root, this.contentsFileType);
            if (contentsFile.exists() == false) {
                return false;
            }

            // The contents file is moved, not copied, into the contents manager's storage. The
            // finally then deletes the rest of the temp folder, so this can run only once per
            // download.
            boolean result = contentsManager.moveContentsDataFromFile(contentsFile, clientId,
                    contentsFileType);
            return result;
        } finally {
            // テンポラリフォルダを削除する
            CmUtils.deleteDirOrFile(root);
        }
    }

    /**
     * clientIdをもとにして同期作業フォルダの下にあるテンポラリフォルダを返す。
     * フォルダが存在しない場合は作成する。
     * 
     * @param clientId クライアントID
     * @return 対象フォルダ
     */
    public File getTemporaryFolderPath(String clientId) {
        // The clientId is used directly as a folder name. The results of mkdirs and mkdir are not
        // checked, so the returned folder may not exist.
        File root = this.syncWorkDir;

        // テンポラリフォルダがなかったら作成
        File tempRoot = new File(root, "temp");
        if (tempRoot.exists() == false) {
            tempRoot.mkdirs();
        }
        // idのフォルダがなかったら作成
        File targetTempFolder = new File(tempRoot, clientId);
        if (targetTempFolder.exists() == false) {
            targetTempFolder.mkdir();
        }
        return targetTempFolder;
    }

    /**
     * clientIdをもとにして同期作業フォルダの下にあるエクスポートフォルダを返す。
     * フォルダが存在しない場合は作成する。
     * 
     * @param clientId クライアントID
     * @return 対象フォルダ
     */
    public File getExportFolderPath(String clientId) {
        // Same layout as getTemporaryFolderPath but under "export"; upload places its zip here.
        File root = this.syncWorkDir;

        // エクスポートフォルダがなかったら作成
        File tempRoot = new File(root, "export");
        if (tempRoot.exists() == false) {
            tempRoot.mkdirs();
        }
        // idのフォルダがなかったら作成
        File targetTempFolder = new File(tempRoot, clientId);
        if (targetTempFolder.exists() == false) {
            targetTempFolder.mkdir();
        }
        return targetTempFolder;
    }

    // =====================================
    // 同期系の初期化
    // =====================================
    public boolean initSyncStatus() {
        // Delegates directly to the sync data manager's own initSyncStatus.
        return DmLibraryContentsSyncDataManager.getInstance().initSyncStatus();
    }

    /*
     * 全てのクライアントデータのdeadPropertiesのHashMapをserverIdをキーとしてマッピングした辞書
     */
    public Map<String, Map<String, Object>> getAllClientDeadPropertiesDictWityServerIdKey() {
        // Lists every sync record of this library type through the update context, then keys the
        // Synced ones by server id.
        DmLibraryContentsSyncDataManager dataManager = DmLibraryContentsSyncDataManager.getInstance();
        HashMap<String, Map<String, Object>> result = new HashMap<String, Map<String, Object>>();
        ArrayList<DmManagedObjectBase> list = dataManager.getMetaDataAllForContext(dataManager
                .managedObjectContextForUpdate(), this.libraryType);
        if (list == null) {
            return result;
        }
        for (DmManagedObjectBase o : list) {
            DmLibraryContentsSyncData libraryData = (DmLibraryContentsSyncData) o;
            // 同期済み以外のものは除く
            if (libraryData.getSyncType() != DmEntitySyncType.Synced
                    || libraryData.getLibraryType() != this.libraryType) {
                continue;
            }
            HashMap<String, Object> deadProperties = new HashMap<String, Object>();
            String serverId = libraryData.getServerId();
            // Records without a server id cannot be keyed and are skipped.
            if (serverId == null) {
                // serverIdが割り当てられていないデータは除く
                continue;
            }
            String lastSyncedRevisionFromClient = libraryData.getLastSyncedRevision();
            // Unlike getSyncInfoMetaData, syncUpdate is stored here as a double, not as a
            // formatted string.
            double lastUpdatedFromClient = DmUtils.dateAsNumber(libraryData.getSyncUpdate());
            deadProperties.put("serverId", serverId);
            deadProperties.put("lastSyncedRevision", lastSyncedRevisionFromClient);
            deadProperties.put("entityId", libraryData.getEntityId());
            deadProperties.put("syncUpdate", lastUpdatedFromClient);

            // If two records share a server id, the one iterated last overwrites the earlier
            // entry.
            result.put(serverId, deadProperties);
        }
        return result;
    }

    /**
     * クライアントの同期基準となるMetaDataの構造を出力する。 Jsonに変換可能な構造を返す。
     * 
     * @param clientId 対象
     * @return json可能な構造
     */
    abstract public HashMap<String, Object> getClientMetaDictionaryForJson(String clientId);

    /**
     * クライアントデータからJsonDicにてMetaDataを作成する
     * 
     * @param metaDataDict jsonからベースのHashMap
     * @param obj 新規作成のために使用。すでにデータが存在する場合は存在する場合はそれを使う
     * @return 対象Mutableオブジェクト
     */
    abstract public DmManagedObjectBase putJsonDictionaryForMetaData(
            HashMap<String, Object> metaDataDict, DmManagedObjectBase obj);

    /**
     * 指定したclientIdのコンテンツがトライアルのものかどうかを判定する。
     * 
     * @param clientId 対象のclientId
     */
    abstract public boolean isTrialClientContents(String clientId);

    /**
     * clientIdから新しいメタデータオブジェクトを新規に生成する
     * 
     * @param clientId クライアントID
     * @return 新しく生成されたMutableタイプのマネージドオブジェクト
     */
    abstract public DmManagedObjectBase newMutableObject(String clientId);

    /**
     * コンテンツファイルをアップロード対象とするかどうか。 falseを返した場合はコンテンツのアップロードは行わない。
     */
    public boolean isUploadContents(String clientId) {
        // By default the contents file is packaged; a subclass returning false sends metadata
        // only.
        return true;
    }

    /**
     * メタデータファイルをアップロード対象とするかどうか。 falseを返した場合はふぁいるのアップロードは行わない。
     */
    public boolean isUploadMetaContents(String clientId) {
        // By default the metadata JSON is packaged alongside the contents.
        return true;
    }

    /**
     * クライアントIDをもとにしてコンテンツをダウンロードするかどうかを返すフック
     * trueの場合はTemporaryからの書き込みを行う。
     * 
     * @param clientId 対象のクライアントID
     * @return trueはダウンロード可能
     */
    public boolean isDownloadContents(String clientId) {
        // 　基本的に何も処理しない
        return true;
    }

    /**
     * クライアントのメタデータをダウンロードするかどうかを返すフック
     * 
     * @param clientId 対象のクライアントID
     * @return trueはダウンロード可能
     */
    public boolean isDownloadMetaContents(String clientId) {
        // 　基本的に何も処理しない
        return true;
    }

    /**
     * MetaJsonをTemporaryから参照してHashMapにして返す。
     * 
     * @param clientId 対象のクライアントID
     * @return 読み込んだHashMap 失敗した場合はnull
     */
    public HashMap<String, Object> getTemporaryMetaDataHashMap(String clientId) {
        // Reads the metadata JSON left in temp/<clientId> by writeContentsFilePathToTemporary, so
        // call it before saveTemporaryToStorage, which deletes that folder.
        File root = getTemporaryFolderPath(clientId);
        if (root == null || root.exists() == false) {
            return null;
        }
        File metaPathFile = new File(root, CONTENTSMETA_FILE);
        // A missing JSON file makes this delete the whole temp folder, contents file included, so
        // a later saveTemporaryToStorage finds nothing.
        if (metaPathFile.exists() == false) {
            // zip内にメタがない
            CmUtils.deleteDirOrFile(root);
            return null;
        }

        FileReader fr = null;
        BufferedReader br = null;
        try {
            // Jsonファイルがあるので読み込みする。
            fr = new FileReader(metaPathFile);
            br = new BufferedReader(fr);
            StringBuilder sb = new StringBuilder();
            String line = null;
            // Lines are joined without separators; in valid JSON a raw line break can only be
            // whitespace between tokens, so parsing is unaffected.
            while ((line = br.readLine()) != null) {
                sb.append(line);
            }
            // Jsonからマップ化する
            JSONObject json = new JSONObject(sb.toString());
            return new HashMap<String, Object>(CmJson.createMapFromJson(json));
        } catch (Exception e) {
            // Read and parse errors are logged and turn into a null result; the temp folder is
            // left in place.
            CmLog.error(e);
        } finally {
            try {
                if (br != null) {
                    br.close();
                }
                if (fr != null) {
                    fr.close();
                }
            } catch (Exception e) {
            }
        }
        return null;
    }

    /**
     * 一括同期化のためのインターフェース<br/>
     * 
     * @param callable 処理
     * @return 任意の結果
     * @throws Exception 処理中の例外
     */
    public <T> T executeTrans(Callable<T> callable) throws Exception {
        // The callable runs under the shared static DmDocumentManager._lockObject and inside the
        // sync data manager's transaction for this library type's fetch request. Java monitors are
        // reentrant, so a nested executeTrans on the same thread does not block itself.
        synchronized (DmDocumentManager._lockObject) {
            DmLibraryContentsSyncDataManager dataManager = DmLibraryContentsSyncDataManager.getInstance();
            return dataManager.executeInTransaction(
                    dataManager.managedObjectContextForUpdate(),
                    dataManager.createMyFetchRequest(this.libraryType),
                    this.libraryType, callable);
        }
    }

}
