/*
 * Keeps one sync record (DmDocumentSyncData) per entity in the "metadata" database and moves it
 * through its sync states: callers mark an entity as a New, Update or Delete target, query records
 * by sync type or server id, mark them finished, and reset them in bulk. The manager is a lazily
 * created singleton, and its SQL driver is a static created on the first sqlAccessManager call;
 * getPredicate reads that static, so sqlAccessManager must have run before any query builds a
 * predicate. Read queries lock the shared core data manager and use its read context. The setEnd*
 * and bulk methods open an update context and run their work through executeInTransaction, where a
 * thrown exception marks the failure. The put, revert and remove methods write through a context
 * the caller passes in and open no transaction of their own.
 */
package com.zenvitec.dm.impl.metadata;

import com.j256.ormlite.stmt.SelectArg;
import com.j256.ormlite.stmt.Where;
import com.zenvitec.cm.CmLog;
import com.zenvitec.dm.DmEntitySyncType;
import com.zenvitec.dm.fw.DmDatabaseHelperPool;
import com.zenvitec.dm.fw.DmUtils;
import com.zenvitec.dm.fw.metadata.DmCoreDataManager;
import com.zenvitec.dm.fw.metadata.DmManagedObjectBase;
import com.zenvitec.dm.fw.metadata.DmManagedObjectContext;
import com.zenvitec.dm.fw.metadata.DmManagedObjectRequest;
import com.zenvitec.dm.fw.metadata.DmMetaDataManagerBase;
import com.zenvitec.dm.fw.metadata.DmPredicate;
import com.zenvitec.dm.fw.metadata.DmSortDescriptor;
import com.zenvitec.dm.fw.metadata.DmSqlAccessManager;
import com.zenvitec.dm.fw.metadata.DmSqlDriver;
import com.zenvitec.dm.impl.metadata.entity.DmDocumentSyncData;
import com.zenvitec.dm.impl.metadata.entity.DmLibraryDocumentTemplateMetaData;
import com.zenvitec.dm.impl.metadata.entity.DmLibraryDocumentTemplateType;
import com.zenvitec.dm.impl.metadata.entity.DmSystemMetaData;

import java.sql.SQLException;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.concurrent.Callable;

public class DmDocumentSyncDataManager extends DmMetaDataManagerBase {

    /**
     * Guards the lazy creation of both the singleton and the shared SQL driver, so each is built
     * at most once even when threads race.
     */
    private static final Object _lockObject = new Object();
    private static DmDocumentSyncDataManager _instance;
    /**
     * Shared by all callers and null until sqlAccessManager first runs; getPredicate dereferences
     * it without a check.
     */
    private static DmSqlDriver _sqlDriver;

    /**
     * get DocumentSyncDataManager Instance
     * @return DocumentSyncDataManager
     */
    public static DmDocumentSyncDataManager getInstance() {
        synchronized (_lockObject) {
            if(_instance == null) {
                DmCoreDataManager coreDataManager = DmCoreDataManager.sharedManager();
                _instance = new DmDocumentSyncDataManager(coreDataManager);
            }
        }
        return _instance;
    }

    /**
     * Constructor
     * @param coreDataManager
     */
    private DmDocumentSyncDataManager(DmCoreDataManager coreDataManager) {
        m_coreDataManager = coreDataManager;
    }

    /**
     * new MetaDataMutableDataObject as MetaData
     */
    @Override
    public DmManagedObjectBase newMetaDataInner(DmManagedObjectContext moc) {
        return new DmDocumentSyncData();
    }

    /**
     * get entityIdList with same sync type
     * @param syncType
     * @return list of entity ids
     */
    public ArrayList<String> getEntityIdListWithSyncType(DmEntitySyncType syncType) {
        // Locks the shared core data manager rather than this object, so this query cannot
        // interleave with other code that locks the same shared instance.
        synchronized (m_coreDataManager) {
            DmManagedObjectRequest fetRequest = createMyFetchRequest();
            DmPredicate predicate = getPredicate();
            Where<DmManagedObjectBase, String> whereClause = predicate.getPredicate();

            try {
                // The enum value is placed straight into the clause, while the server id lookup
                // below binds its value through a SelectArg.
                whereClause.eq("syncType", syncType);
            } catch (SQLException e) {
                CmLog.error("Unable to create where Clause : syncType = %s", syncType.toString());
                // On a clause error the caller gets null, not an empty list, so callers have to
                // handle both results.
                return null;
            }

            // Results are ordered ascending by the key DmDocumentSyncData exposes for sorting, so
            // the id order is stable between calls.
            String sortKey = DmDocumentSyncData.sortKeyItemOfString();
            DmSortDescriptor sortDescriptor = new DmSortDescriptor(sortKey, true);
            ArrayList<DmSortDescriptor> sortDescirptors = new ArrayList<DmSortDescriptor>();
            sortDescirptors.add(sortDescriptor);

            DmManagedObjectContext moc = m_coreDataManager.managedObjectContext();
            // The final argument is the row limit, as the server id lookup shows by passing 1 and
            // reading element 0; this query passes 0 for it.
            ArrayList<DmManagedObjectBase> fetched = m_coreDataManager.executeFetchRequest(fetRequest, moc, predicate, sortDescirptors, 0, 0);
            ArrayList<String> entityIdList = new ArrayList<String>();

            for (DmManagedObjectBase obj : fetched)
                entityIdList.add(obj.getEntityId());

            return entityIdList;
        }
    }

    /**
     * get MetaData with the Key
     * @param serverId
     * @return DocumentSyncData
     */
    public DmDocumentSyncData getMetaDataWithServerResourceId(String serverId) {
        synchronized (m_coreDataManager) {
            DmManagedObjectRequest fetRequest = createMyFetchRequest();
            DmPredicate predicate = getPredicate();
            Where<DmManagedObjectBase, String> whereClause = predicate.getPredicate();
            // The server id is registered in the predicate's bindings under a fresh SelectArg, and
            // the clause refers to that argument, so the value is passed as a bound parameter.
            HashMap<SelectArg, String> bindings = predicate.getBindings();
            SelectArg serverIdKey = new SelectArg();
            bindings.put(serverIdKey, serverId.toString());
            try {
                whereClause.eq("serverId", serverIdKey);
            } catch (SQLException e) {
                CmLog.error("Unable to create where Clause : serverId = %s", serverId);
                return null;
            }

            String sortKey = DmDocumentSyncData.sortKeyItemOfString();
            DmSortDescriptor sortDescriptor = new DmSortDescriptor(sortKey, true);
            ArrayList<DmSortDescriptor> sortDescirptors = new ArrayList<DmSortDescriptor>();
            sortDescirptors.add(sortDescriptor);

            DmManagedObjectContext moc = m_coreDataManager.managedObjectContext();
            // Limited to one row; if several records share a server id, the first one in ascending
            // sort-key order is returned.
            ArrayList<DmManagedObjectBase> fetched = m_coreDataManager.executeFetchRequest(fetRequest, moc, predicate, sortDescirptors, 0, 1);
            // Returns null both when nothing matches and when the fetch yields null.
            if(fetched != null && fetched.size() > 0) {
                return (DmDocumentSyncData)fetched.get(0);
            } else {
                return null;
            }
        }
    }

    /**
     * Marks a finished sync for a newly created entity: the current type moves to syncTypePrev,
     * the type becomes Synced and the status "end". A missing record or a failed write throws
     * inside the callable so executeInTransaction sees the failure; the exception is then caught
     * and only logged, so the caller gets no signal of failure.
     */
    public void setEndnewSyncInfo(final String entityId) {
        DmManagedObjectContext moc = m_coreDataManager.managedObjectContextForUpdate();
        DmManagedObjectRequest fetchRequest = createMyFetchRequest();

        try {
            executeInTransaction(moc, fetchRequest, new Callable<Void>() {
                @Override
                public Void call() throws Exception {
                    DmDocumentSyncData obj = (DmDocumentSyncData)getMetaData(entityId, moc);
                    if (obj == null) {
                        // 該当する情報なし
                        CmLog.warn("DmDocumentSyncDataManager#setEndnewSyncInfo:entityId:%s is not defined. return nop...", entityId);
                        throw new Exception();
                    } else {
                        // Example: a record with type New becomes prev New, type Synced, status
                        // "end".
                        obj.setSyncTypePrev(obj.getSyncType());
                        obj.setSyncType(DmEntitySyncType.Synced);
                        obj.setSyncStatus("end");
                        if(!putMetaDataTrans(obj, moc)) {
                            throw new Exception();
                        }
                    }
                    return null;
                }
            });
        } catch(Exception e) {
            CmLog.error("Unable to set end new sync info");
        }
    }

    /**
     * Performs the same steps as setEndnewSyncInfo, for an entity whose update was synced;
     * failures are caught and logged the same way.
     */
    public void setEndToUpdateSyncInfo(final String entityId) {
        DmManagedObjectContext moc = m_coreDataManager.managedObjectContextForUpdate();
        DmManagedObjectRequest fetchRequest = createMyFetchRequest();

        try {
            executeInTransaction(moc, fetchRequest, new Callable<Void>() {
                @Override
                public Void call() throws Exception {
                    DmDocumentSyncData obj = (DmDocumentSyncData)getMetaData(entityId, moc);

                    if (obj == null) {
                        // 該当する情報なし
                        CmLog.warn("DmDocumentSyncDataManager#setEndToUpdateSyncInfo:entityId:%s is not defined. return nop...", entityId);
                        throw new Exception();
                    } else {
                        obj.setSyncTypePrev(obj.getSyncType());
                        obj.setSyncType(DmEntitySyncType.Synced);
                        obj.setSyncStatus("end");
                        if(!putMetaDataTrans(obj, moc)) {
                            throw new Exception();
                        }
                    }
                    return null;
                }
            });
        } catch(Exception e) {
            CmLog.error("Unable to set end to update sync info");
        }
    }

    /**
     * After a delete has been synced, the record is removed entirely rather than marked Synced, so
     * containsDeleteSyncInfo returns false afterwards.
     */
    public void setEndToDeleteSyncInfo(final String entityId) {
        DmManagedObjectContext moc = m_coreDataManager.managedObjectContextForUpdate();
        DmManagedObjectRequest fetchRequest = createMyFetchRequest();

        try {
            executeInTransaction(moc, fetchRequest, new Callable<Void>() {
                @Override
                public Void call() throws Exception {
                    DmDocumentSyncData obj = (DmDocumentSyncData)getMetaData(entityId, moc);

                    if (obj == null) {
                        // 該当する情報なし
                        CmLog.warn("DmDocumentSyncDataManager#setEndToDeleteSyncInfo:entityId:%s is not defined. return nop...", entityId);
                        throw new Exception();
                    } else {
                        // タイムスタンプは更新しない
                        if(!deleteMetaDataTrans(entityId, moc)) {
                            throw new Exception();
                        }
                    }
                    return null;
                }
            });
        } catch(Exception e) {
            CmLog.error("Unable to set end to delete sync info");
        }
    }

    /**
     * Performs the same steps as setEndnewSyncInfo, for an entity that has been downloaded from
     * the server.
     */
    public void setEndToServerDownloadSyncInfo(final String entityId) {
        DmManagedObjectContext moc = m_coreDataManager.managedObjectContextForUpdate();
        DmManagedObjectRequest fetchRequest = createMyFetchRequest();

        try {
            executeInTransaction(moc, fetchRequest, new Callable<Void>() {
                @Override
                public Void call() throws Exception {
                    DmDocumentSyncData obj = (DmDocumentSyncData)getMetaData(entityId, moc);

                    if (obj == null) {
                        // 該当する情報なし
                        CmLog.warn("DmDocumentSyncDataManager#setEndToServerDownloadSyncInfo:entityId:%s is not defined. return nop...", entityId);
                        throw new Exception();
                    } else {
                        obj.setSyncTypePrev(obj.getSyncType());
                        obj.setSyncType(DmEntitySyncType.Synced);
                        obj.setSyncStatus("end");
                        if(!putMetaDataTrans(obj, moc)) {
                            throw new Exception();
                        }
                    }
                    return null;
                }
            });
        } catch(Exception e) {
            CmLog.error("Unable to set end to download sync info");
        }
    }

    /**
     * 種別ごとのSync情報を登録する
     */
    private boolean putSyncInfo(String entityId, DmEntitySyncType syctype, DmManagedObjectContext moc) {
        // Looks the record up through the one-argument getMetaData, not through the supplied
        // context, then writes it through that context.
        DmDocumentSyncData data = (DmDocumentSyncData)getMetaData(entityId);
        if (data == null) {
            // 情報がないので新規に生成する
            data = (DmDocumentSyncData)newMutableDataObject();
            data.setSyncTypePrev(DmEntitySyncType.New);
        }

        data.setEntityId(entityId);
        // The sync update timestamp is refreshed on every put, whether the record is new or
        // existing.
        data.setSyncUpdate(new Date(System.currentTimeMillis()));

        // 同期対象としてマークする
        data.setSyncTypePrev(data.getSyncType());
        data.setSyncType(syctype);
        data.setSyncStatus("target");
        // Returns false when the write fails; the in-memory object has already been changed by
        // then.
        if(!putMetaDataTrans(data, moc)) {
            return false;
        }

        return true;
    }

    public boolean putNewSyncInfo(String entityId, DmManagedObjectContext moc) {
        return putSyncInfo(entityId, DmEntitySyncType.New, moc);
    }

    public boolean putUpdateSyncInfo(String entityId, DmManagedObjectContext moc) {
        return putSyncInfo(entityId, DmEntitySyncType.Update, moc);
    }

    public boolean putDeleteSyncInfo(String entityId, DmManagedObjectContext moc) {
        return putSyncInfo(entityId, DmEntitySyncType.Delete, moc);
    }

    /**
     * Undoes a delete mark by swapping the types back: continuing the example, type Delete with
     * prev Update becomes type Update with prev Delete. The status is left as it was and the
     * timestamp is refreshed.
     */
    public boolean revertFromDeleteSyncInfo(String entityId, DmManagedObjectContext moc) {
        DmDocumentSyncData data = (DmDocumentSyncData)getMetaData(entityId);
        // With no record there is nothing to restore, so the entity is registered as a New target
        // instead.
        if(data == null) {
            // no sync info yet: register it as new
            return putNewSyncInfo(entityId, moc);
        }

        data.setSyncType(data.getSyncTypePrev());
        data.setSyncTypePrev(DmEntitySyncType.Delete);
        data.setSyncUpdate(new Date(System.currentTimeMillis()));
        return putMetaDataTrans(data, moc);
    }

    /**
     * All three remove variants delete the whole record whatever its current sync type; the names
     * only say which mark the caller expects to clear.
     */
    public boolean removeNewSyncInfo(String entityId, DmManagedObjectContext moc) {
        return deleteMetaDataTrans(entityId, moc);
    }

    public boolean removeUpdateSyncInfo(String entityId, DmManagedObjectContext moc) {
        return deleteMetaDataTrans(entityId, moc);
    }

    public boolean removeDeleteSyncInfo(String entityId, DmManagedObjectContext moc) {
        return deleteMetaDataTrans(entityId, moc);
    }

    /**
     * チェック用
     */
    public boolean containsNewSyncInfo(String entityId) {
        // The contains checks return false when no record exists and compare only the current
        // type; the sync status plays no part.
        DmDocumentSyncData data = (DmDocumentSyncData)getMetaData(entityId);
        if(data == null) {
            return false;
        }

        return (data.getSyncType() == DmEntitySyncType.New);
    }

    public boolean containsUpdateSyncInfo(String entityId) {
        DmDocumentSyncData data = (DmDocumentSyncData)getMetaData(entityId);
        if(data == null) {
            return false;
        }

        return (data.getSyncType() == DmEntitySyncType.Update);
    }

    public boolean containsDeleteSyncInfo(String entityId) {
        DmDocumentSyncData data = (DmDocumentSyncData)getMetaData(entityId);
        if(data == null) {
            return false;
        }

        return (data.getSyncType() == DmEntitySyncType.Delete);
    }

    /**
     * Transaction内で未完了(New/Delete/Update)のSync情報を同期対象に戻す
     */
    public boolean initSyncStatus() {
        // Selects every record whose type is New, Delete or Update and sets its status back to
        // "target", so unfinished work is picked up by the next sync; Synced records are left
        // alone. Returns false only when the transaction reports an exception.
        DmManagedObjectContext moc = m_coreDataManager.managedObjectContextForUpdate();
        DmManagedObjectRequest fetchRequest = createMyFetchRequest();

        try {
            executeInTransaction(moc, fetchRequest, new Callable<Void>() {
                @Override
                public Void call() throws Exception {
                    // Builds on the predicate owned by the fetch request handed to
                    // executeInTransaction, not on a fresh one from getPredicate.
                    DmPredicate predicate = fetchRequest.predicate();
                    Where<DmManagedObjectBase, String> whereClause = predicate.getPredicate();
                    try {
                        // The three equalities are joined with or(), so a row matches if its type
                        // is any one of them.
                        whereClause.eq("syncType", DmEntitySyncType.New);
                        whereClause.or();
                        whereClause.eq("syncType", DmEntitySyncType.Delete);
                        whereClause.or();
                        whereClause.eq("syncType", DmEntitySyncType.Update);
                    } catch(SQLException e) {
                        CmLog.error("Unable to create where Clause : syncType = ...");
                        throw new Exception();
                    }

                    // No sort is given and the limit argument is 0, the same value the type query
                    // passes.
                    ArrayList<DmManagedObjectBase> fetched = m_coreDataManager.executeFetchRequest(fetchRequest, moc, predicate, null, 0, 0);
                    for (DmManagedObjectBase fetobject : fetched) {
                        DmDocumentSyncData obj = (DmDocumentSyncData)fetobject;
                        obj.setSyncStatus("target");

                        putMetaDataTrans(obj, moc);
                    }

                    moc.reset(fetchRequest);

                    return null;
                }
            });
        } catch(Exception e) {
            CmLog.error("Unable to init sync status");
            return false;
        }
        return true;
    }

    /**
     * Transaction内で全てのdocumentからsync関連情報をリセットする。新規のSyncTypeになるのでsync実行時に
     * サーバーに新規でアップロードされる。
     * 削除済のdocumentはSync情報ごと削除する。
     */
    public boolean disconnectAndResetAllSyncInfo() {
        // Visits every sync record with no filter. Records whose system metadata is trashed are
        // deleted; each other record has any linked document template detached, and then its sync
        // fields are reset so the entity is treated as a New item with no server identity.
        DmManagedObjectContext moc = m_coreDataManager.managedObjectContextForUpdate();
        DmManagedObjectRequest fetchRequest = createMyFetchRequest();

        try {
            executeInTransaction(moc, fetchRequest, new Callable<Void>() {
                @Override
                public Void call() throws Exception {
                    DmPredicate predicate = fetchRequest.predicate();

                    ArrayList<DmManagedObjectBase> fetched = m_coreDataManager.executeFetchRequest(fetchRequest, moc, predicate, null, 0, 0);
                    for (DmManagedObjectBase fetobject : fetched) {
                        //entityIdがなければcontinue にする。
                        if(fetobject.getEntityId() == null) {
                            continue;
                        }

                        String entityId = fetobject.getEntityId();
                        DmSystemMetaData systemMetaData = (DmSystemMetaData) DmSystemMetaDataManager.getInstance().getMetaData(entityId, moc);

                        //削除済のものはDocSyncTableからも削除する
                        if(systemMetaData != null && systemMetaData.isTrashed()) {
                            deleteMetaDataTrans(entityId, moc);
                            continue;
                        }

                        //通常のエントリ(＝非削除)のEntityはDocSyncから解離
                        DmLibraryDocumentTemplateMetaDataManager docTemplateManager = DmLibraryDocumentTemplateMetaDataManager.getInstance();
                        // A null template id means the document has no linked template, and only
                        // the sync fields are reset.
                        String templateEntityId = docTemplateManager.getTemplateEntityIdFromDocumentId(entityId, moc);

                        if(templateEntityId != null) {
                            //解離
                            DmLibraryDocumentTemplateMetaData docTemplate = (DmLibraryDocumentTemplateMetaData) docTemplateManager.getMetaData(templateEntityId, moc);
                            // The template is pointed at the local document id and given the
                            // UserNotDCSync type.
                            docTemplate.setResourceId(entityId);
                            docTemplate.setType(DmLibraryDocumentTemplateType.UserNotDCSync);
                            docTemplateManager.putMetaDataTrans(docTemplate, moc);
                        }

                        //Sync関連情報リセット
                        DmDocumentSyncData obj = (DmDocumentSyncData)fetobject;
                        // Resets the sync state: status "nop", type New, server id and last synced
                        // revision cleared, so the next sync treats the document as new.
                        obj.setSyncStatus("nop");
                        obj.setSyncType(DmEntitySyncType.New);
                        obj.setServerId(null);
                        obj.setLastSyncedRevision(null);
                        // Both timestamps come from the current time converted through the number
                        // form DmUtils uses.
                        obj.setServerUpdate(DmUtils.dateFromNumber(DmUtils.nowDateAsNumber()));
                        obj.setSyncUpdate(DmUtils.dateFromNumber(DmUtils.nowDateAsNumber()));

                        putMetaDataTrans(obj, moc);
                    }

                    moc.reset(fetchRequest);

                    return null;
                }
            });
        } catch(Exception e) {
            CmLog.error("Unable to disconnect and reset all sync info");
            return false;
        }
        return true;
    }

    /**
     * Predicate
     * @return DmPredicate
     */
    @Override
    protected DmPredicate getPredicate() {
        // Depends on _sqlDriver having been created by sqlAccessManager; before that this
        // dereferences null.
        return _sqlDriver.getPredicate();
    }

    /**
     * SqlAccessManager
     */
    @Override
    public DmSqlDriver sqlAccessManager() {
        // Creates the driver on the first call only; m_databaseHelper is assigned in that same
        // branch, so later calls return the existing static driver without touching the helper.
        synchronized (_lockObject) {
            if(_sqlDriver == null) {
                m_databaseHelper = DmDatabaseHelperPool.getDatabaseHelper("metadata");
                _sqlDriver = new DmSqlAccessManager<DmDocumentSyncData>(m_databaseHelper, new DmDocumentSyncData[0]);
            }
        }
        return _sqlDriver;
    }

    public ArrayList<String> getEntityIdListWithProperty(String property, Object value) {
        return null;
    }
}
