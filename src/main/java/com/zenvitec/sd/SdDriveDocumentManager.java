package com.zenvitec.sd;
import com.zenvitec.cm.CmLog;
import com.zenvitec.cm.CmUtils;
import com.zenvitec.dvm.DvmErrCode;
import com.zenvitec.dvm.fw.bean.DvmDocumentMetaDataBean;
import com.zenvitec.nt.NtNoteTemplateSettings;
import com.zenvitec.sd.cs.SdCloudService;
import com.zenvitec.sd.cs.SdCloudServiceContext;
import com.zenvitec.sd.cs.SdRequestCanceller;
import com.zenvitec.sd.cs.params.SdGetMaintenanceInfoParams;
import com.zenvitec.sd.cs.params.SdTurnOffEditFlagParams;
import com.zenvitec.sd.cs.params.SdTurnOnEditFlagParams;
import com.zenvitec.sd.cs.response.SdGetMaintenanceInfoResult;
import com.zenvitec.sd.cs.response.SdTurnOnEditFlagResult;
import com.zenvitec.sd.entities.SdMODocument;
import com.zenvitec.sd.entities.SdMOUtils;

import java.io.File;
import java.sql.SQLException;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.Callable;

public class SdDriveDocumentManager
{
    private static final int NUMBER_OF_MANAGEDOBJECT_PROCESSED_AT_SAVE = 1000;
    private static final String SHAREVIEW_PRIVATE_DRIVE_ID = "0";
    private static final String SHAREVIEW_DEFAULT_LAST_SEQUENCE = "-1";
    private static final String CONTENTS_DIR    = "/.sdcontents";
    private static final String THUMBNAIL_DIR   = "/.sdthumbnails";

    public static final Object m_lockObject = new Object();
    protected boolean m_locked = false;
    protected HashMap<String, Object> m_lockedIds = new HashMap<String, Object>();  // ids of documents currently locked
    protected Boolean m_needSyncFlag;
    
    public static String documentContensRootDir() {
        return (CmUtils.getPrivateDataDirectory() + CONTENTS_DIR);
    }

    public static String documentThumbnailRootDir() {
        return (CmUtils.getTemporaryDataDirectory() + THUMBNAIL_DIR);
    }

    /**
     * Creates only the root folder, and only one level deep (mkdir, not mkdirs); the folder for
     * dirName itself is not created here.
     */
    public static String documentContentsDirPathWithName(String dirName) {
        String rootDir = documentContensRootDir();
        File file = new File(rootDir);
        if(!file.exists()) {
            file.mkdir();
        }
        return (rootDir + "/" + dirName);
    }

    public static String documentThumbnailDirPathWithName(String dirName) {
        String rootDir = documentThumbnailRootDir();
        File file = new File(rootDir);
        if(!file.exists()) {
            file.mkdir();
        }
        return (rootDir + "/" + dirName);
    }

    /**
     * Example: drive "5" with cache "x" gives "5_x".
     */
    public static String dirNameForDrive(String driveId, String localCacheId) {
        return String.format("%s_%s", driveId, localCacheId);
    }

    /**
     * Multiplying by 0 makes this span 0 ms, so the number cache is never reused.
     */
    private static final int MMJSD_NUMBER_CASHE_SPAN = (30*1000)*0;                       // 0 sec.
    /**
     * 60*60*24*1000 = 86,400,000 ms.
     */
    private static final int MMJSD_NOMALIZED_NUMBER_CACHE_SPAN = (60*60*24*1000);   // 24 hour.
    private static final int MMJSD_NON_NUMBER_CACHE_SPAN    = (60*60*24*1000);      // 24 hour.

    protected SdDriveMembers              m_members = new SdDriveMembers();
    protected SdDriveMembers              m_normalizedMembers = new SdDriveMembers();
    protected SdDriveMembers              m_nonMembers = new SdDriveMembers();

    protected Object                      m_mergingLockObject = new Object();

    private boolean                       m_updateMemberWaiting = false;
    protected SdDriveContentsMOCManager         m_managedObjectContextManager;
    protected SdDriveContentsMOManager          m_managedObjectManager;
    protected SdCloudService                    m_cloudService;

    public SdDriveDocumentManager(SdDriveContentsMOCManager moCtx, SdCloudServiceContext context)
    {
        super();
        m_managedObjectContextManager = moCtx;
        m_managedObjectManager = new SdDriveContentsMOManager(moCtx);
        m_cloudService = new SdCloudService(context);
    }

    public SdDriveContentsMOCManager getManagedObjectContextManager()
    {
        return m_managedObjectContextManager;
    }
    
    public boolean getLocked() {
        return m_locked;
    }
    public void setLocked(boolean flag) {
        m_locked = flag;
    }

    public SdCloudService getCloudService() { return m_cloudService; }

    public Object getMergingLockObject()
    {
        return m_mergingLockObject;
    }

    /**
     * Returns true at the first kind of change found. Tags, tag order, folders and child orders
     * are checked before documents, and any exception is logged and reported as no change.
     */
    public boolean hasChangedContents(boolean withoutSending)
    {
        SdManagedObjectContext childContext = m_managedObjectContextManager.createChildContext();
        if(childContext == null) {
            if(childContext != null) {
                childContext.close();
            }
            return false;
        }

        try{
            // tag changed
            if(m_managedObjectManager.hasChangedTags(childContext) == true) {
                return true;
            }

            // tag order changed
            if(m_managedObjectManager.isChangedTagOrderByDefaultId(childContext) == true) {
                return true;
            }

            // folder changed
            if(m_managedObjectManager.hasChangedFolders(childContext) == true) {
                return true;
            }

            // order changed
            if(m_managedObjectManager.hasChangedChildrenOrders(childContext) == true) {
                return true;
            }

            // In this mode, documents held by lockDocument are skipped, so only unlocked documents
            // with unsent changes count.
            if(withoutSending == true){
                List<String> documentIds = m_managedObjectManager.getChangedDocumentIdsWithoutSendingData(childContext);
                if(documentIds != null && documentIds.size() > 0){
                    for(String documentId : documentIds){
                        if(m_lockedIds.containsKey(documentId) == true){ // locked documents do not make the drive need sync
                            continue;
                        }
                        return true;
                    }
                }
            }else{
                // document changed
                if(m_managedObjectManager.hasChangedDocuments(childContext) == true) {
                    return true;
                }
            }

            // title or tag or options changed
            if(m_managedObjectManager.hasChangedTitleOrTagOrOptionDocumentsWithoutDeleted(childContext) == true){
                return true;
            }
        }catch(Exception ex) {
            CmLog.error("[SdDriveDocumentManager] :: ERROR hasChangedContents: %s", ex.getMessage());
        }
        finally {
            if(childContext != null) {
                childContext.close();
            }
        }
        return false;
    }

    /**
     * With withoutSending the check always runs again and is never cached; otherwise the first
     * result is kept in m_needSyncFlag until clearNeedSyncFlag sets it back to null.
     */
    public boolean needSyncFlag(boolean withoutSending)
    {
        if(withoutSending == true){
            return hasChangedContents(withoutSending);
        }
        
        if(m_needSyncFlag == null){
            m_needSyncFlag = hasChangedContents(withoutSending);
        }
        return m_needSyncFlag.booleanValue();
    }
    public void clearNeedSyncFlag(){
        m_needSyncFlag = null;
    }
    /**
     * Setting all three fields to null makes the next memberList or memberMap call reload them
     * through updateMembers.
     */
    public void clearMembers()
    {
        synchronized (m_members) {
            m_members.updated = null;
            m_members.memberMap = null;
            m_members.memberList = null;
        }
    }

    /**
     * Returns the shared list itself, not a copy, and it may be null if the update did not fill
     * it.
     */
    public List<Map<String, Object>> memberList()
    {
        this.updateMembers();

        synchronized (m_members) {
            return m_members.memberList;
        }
    }

    public Map<String, Object> memberMap()
    {
        this.updateMembers();

        synchronized (m_members) {
            return m_members.memberMap;
        }
    }

    public String contentsPathWithDocId(String documentId)
    {
        // Contents live under a folder named driveId_localCacheId, so each drive and cache has its
        // own tree.
        String dirPath = documentContentsDirPathWithName(dirNameForDrive(internalDriveId(), m_managedObjectContextManager.getLocalCacheId()));
        return (dirPath+"/"+documentId);
    }

    /**
     * The file name holds revision and update time, so a new revision or time gives a new
     * thumbnail path. Example: id "a", revision "3", no date gives "a_3_-1".
     */
    public String thumbnailPathWithDocId(String documentId, String contentsRevision,Date contentsUpdate)
    {
        String name = (String.format("%s_%s_%d", documentId, contentsRevision, (contentsUpdate == null ? -1 : contentsUpdate.getTime())));
        String dirPath = documentThumbnailDirPathWithName(dirNameForDrive(internalDriveId(), m_managedObjectContextManager.getLocalCacheId()));
        return (dirPath+"/"+name);
    }

    /**
     * Any failure to get a result (a null response) is treated as "under maintenance", so callers
     * stop talking to the service when its state can't be confirmed.
     */
    public boolean isCloudServiceUnderMaintenance()
    {
        SdGetMaintenanceInfoParams params = new SdGetMaintenanceInfoParams();
        SdGetMaintenanceInfoResult result = m_cloudService.executeGetMaintenanceInfoWithParams(params);
        
        return (result != null ? result.isUnderMaintenance : true);
    }

    /*
     locked document ids are kept in memory, not in the db, for quick access by 'hasChangedContents'
     */

    public synchronized boolean lockDocument(String documentId)
    {
        if(documentId == null) {
            return false;
        }

        if(m_lockedIds.get(documentId) == null) {
            m_lockedIds.put(documentId, SdUtils.NULL_OBJECT);
            return true;
        }
        else {
            return false;
        }
    }

    /**
     * Removing an id that is not locked has no effect.
     */
    public synchronized void unlockDocument(String documentId)
    {
        if(documentId == null) {
            return;
        }
        m_lockedIds.remove(documentId);
    }

    public String turnOnEditFlag(String documentId, boolean force)
    {
        String locationId = internalLocationId();

        DvmDocumentMetaDataBean dvmDocumentMetaDataInfoData = this.getDocumentInfo(documentId);
        SdTurnOnEditFlagParams params = new SdTurnOnEditFlagParams();

        params.documentId = documentId;
        // If the document is unknown locally the contents revision is sent as null rather than
        // aborting the request.
        params.contentsRevision = ((dvmDocumentMetaDataInfoData != null) ? dvmDocumentMetaDataInfoData.getContentsRevision() : null);
        params.force = force;
        params.locationId = locationId;
        SdTurnOnEditFlagResult result = (SdTurnOnEditFlagResult) m_cloudService.executeWithAutoLoginFor("executeTurnOnEditFlagWithParams", params);
        if(result == null) {
            return null;
        }

        // Returns the user id from the result when hasEditFlag is false, "-1" when it is true, and
        // null when the request failed, so callers must tell apart these three outcomes.
        if(result.hasEditFlag == false) {
            return result.userId;
        }
        else {
            return "-1";
        }
    }

    public void turnOffEditFlag(String documentId)
    {
        String locationId = internalLocationId();
        DvmDocumentMetaDataBean dvmDocumentMetaDataInfoData = this.getDocumentInfo(documentId);
        SdTurnOffEditFlagParams params = new SdTurnOffEditFlagParams();

        params.documentId = documentId;
        params.contentsRevision = ((dvmDocumentMetaDataInfoData != null) ? dvmDocumentMetaDataInfoData.getContentsRevision() : null);
        params.locationId = locationId;

        m_cloudService.executeWithAutoLoginFor("executeTurnOffEditFlagWithParams", params);
    }

    /**
     * isAll with no document id asks the service to clear every edit flag for this location.
     */
    public void turnOffAllEditFlag()
    {
        String locationId = internalLocationId();
        SdTurnOffEditFlagParams params = new SdTurnOffEditFlagParams();

        params.locationId = locationId;
        params.isAll = true;

        m_cloudService.executeWithAutoLoginFor("executeTurnOffEditFlagWithParams", params);
    }

    /**
     * A missing or deleted document, or any error, counts as not in the trash.
     */
    public boolean isInTrash(String documentId)
    {
        SdManagedObjectContext childContext = m_managedObjectContextManager.createChildContext();
        if(childContext == null) {
            if(childContext != null) {
                childContext.close();
            }
            return false;
        }

        try{
            SdMODocument document = m_managedObjectManager.getDocumentById(documentId, childContext);
            if(document == null || document.getDeleteFlag() == true) {
                return false;
            }

            // bit 1 of the options marks a document in the trash
            return ((document.getOptions() & 1) == 1);
        }catch(Exception ex) {
            CmLog.error("[SdDriveDocumentManager] :: ERROR isInTrash: %s", ex.getMessage());
        }
        finally {
            if(childContext != null) {
                childContext.close();
            }
        }
        return false;
    }

    /**
     * Sets a new title, its update time and the title update flag on one document. The failure
     * block gets ArgumentIsNil, DriveIsLocked, DocumentNotFound, DataSaveFailed, DriveIsDiscard or
     * Unkown errors.
     */
    public void updateDocumentTitle(final String documentId, final String title, final SdSuccessBlock successBlock, final SdFailureBlock failureBlock)
    {
        this.clearNeedSyncFlag();

        if(documentId == null || title == null) {
            this.callFailure(failureBlock, new SdError(DvmErrCode.ArgumentIsNilError));
            return;
        }

        final SdManagedObjectContext childContext = m_managedObjectContextManager.createChildContext();
        try{
            if(childContext != null) {
                // The drive lock is checked only after the child context exists; the early return
                // still closes it in finally.
                if(m_locked == true) {
                    this.callFailure(failureBlock, new SdError(DvmErrCode.DriveIsLockedError));
                    return;
                }

                final SdDriveContentsMOManager moMgr = m_managedObjectManager;
                final Date nowDate = new Date();
                final SdValue err = new SdValue();
                // The work runs inside performBlock, and err is read right after, so the result
                // depends on performBlock finishing before it returns.
                childContext.performBlock(new SdBlock<Void>() {
                    @Override
                    public Void call() throws Exception
                    {
                        try {
                            childContext.callInTransaction(new Callable<Void>() {
                                @Override
                                public Void call() throws Exception
                                {
                                    SdMODocument document = moMgr.getDocumentById(documentId, childContext);
                                    if(document == null || document.getDeleteFlag()) {
                                        err.setValue(new SdError(DvmErrCode.DocumentNotFoundError));
                                    }
                                    else {
                                        document.setTitle(title);
                                        document.setTitleUpdate(nowDate);
                                        document.setTitleUpdateFlag(true);
                                        moMgr.updateDocument(document, childContext);
                                    }
                                    return null;
                                }
                            });
                        }
                        catch(SQLException ex){
                            CmLog.error("[SdDriveDocumentManager] :: ERROR updateDocumentTitle:%s", ex.getMessage());
                            err.setValue(new SdError(DvmErrCode.DataSaveFailedError));
                        }
                        return null;
                    }
                });

                // On success the block gets an empty map.
                if(err.getValue() == null) {
                    HashMap<String, Object> result = new HashMap<String, Object>();
                    this.callSuccess(successBlock, result);
                }
                else {
                    this.callFailure(failureBlock, (SdError)err.getValue());
                }
            }
            else {
                this.callFailure(failureBlock, new SdError(DvmErrCode.DriveIsDiscardError));
            }
        }catch(Exception ex) {
            CmLog.error("[SdDriveDocumentManager] :: ERROR updateDocumentTitle: %s", ex.getMessage());
            this.callFailure(failureBlock, new SdError(DvmErrCode.UnkownError));
        }
        finally {
            if(childContext != null) {
                childContext.close();
            }
        }
    }

    /**
     * Moves the listed documents into or out of the trash in one transaction; an empty list still
     * reports success.
     */
    public void updateDocumentsTrashed(final List<String>documentIds, final boolean isTrashed, final SdSuccessBlock successBlock, final SdFailureBlock failureBlock)
    {
        // Cleared first so the next needSyncFlag call checks the database again, even when this
        // call fails early.
        this.clearNeedSyncFlag();
        if(documentIds == null) {
            this.callFailure(failureBlock, new SdError(DvmErrCode.ArgumentIsNilError));
            return;
        }

        // The drive lock is checked before a child context is created, so a locked drive never
        // opens one.
        if(m_locked == true) {
            this.callFailure(failureBlock, new SdError(DvmErrCode.DriveIsLockedError));
            return;
        }
        final SdManagedObjectContext childContext = m_managedObjectContextManager.createChildContext();
        try{
            if(childContext != null) {
                final SdDriveContentsMOManager moMgr = m_managedObjectManager;
                final Date nowDate = new Date();
                final SdValue err = new SdValue();
                childContext.performBlock(new SdBlock<Void>() {
                    @Override
                    public Void call() throws Exception
                    {
                        try {
                            childContext.callInTransaction(new Callable<Void>() {
                                @Override
                                public Void call() throws Exception
                                {
                                    for(String documentId : documentIds) {
                                        SdMODocument document = moMgr.getDocumentById(documentId, childContext);
                                        // A null delete flag counts as not deleted here; a missing
                                        // or deleted document stops the loop, and later ids in the
                                        // list are not touched.
                                        if(document == null || (document.getDeleteFlag() != null && document.getDeleteFlag())) {
                                            err.setValue(new SdError(DvmErrCode.DocumentNotFoundError));
                                            break;
                                        }
                                        else {
                                            // Bit 1 of the options is the trash mark; adding or
                                            // subtracting 1 only happens when that bit needs to
                                            // flip, so other bits are kept. Example: options 6
                                            // trashed becomes 7, and 7 restored becomes 6; 7
                                            // trashed stays 7.
                                            int option = document.getOptions();
                                            if(isTrashed) {
                                                if((option & 1) == 0) {
                                                    option++;
                                                }
                                            }
                                            else {
                                                if((option & 1) > 0) {
                                                    option--;
                                                }
                                            }
                                            // The options and their related fields are set before
                                            // updateDocument so they are all stored in the same
                                            // transaction.
                                            SdMOUtils.setOptions(nowDate, document, option);
                                            SdMOUtils.setOptionsRelatedInfo(document);

                                            moMgr.updateDocument(document, childContext);
                                        }
                                    }
                                    return null;
                                }
                            });
                        }
                        catch(SQLException ex){
                            CmLog.error("[SdDriveDocumentManager] :: ERROR updateDocumentsTrashed:%s", ex.getMessage());
                            err.setValue(new SdError(DvmErrCode.DataSaveFailedError));
                        }
                        return null;
                    }
                });

                if(err.getValue() == null) {
                    HashMap<String, Object> result = new HashMap<String, Object>();
                    this.callSuccess(successBlock, result);
                }
                else {
                    this.callFailure(failureBlock, (SdError)err.getValue());
                }
            }
            else {
                this.callFailure(failureBlock, new SdError(DvmErrCode.DriveIsDiscardError));
            }
        }catch(Exception ex) {
            CmLog.error("[SdDriveDocumentManager] :: ERROR updateDocumentsTrashed: %s", ex.getMessage());
            this.callFailure(failureBlock, new SdError(DvmErrCode.UnkownError));
        }
        finally {
            if(childContext != null) {
                childContext.close();
            }
        }
    }

    /**
     * No tags are passed and history is kept; the template settings go with the copy.
     */
    public void newNoteTemplateBasedOnNoteWithDocId(String documentId, NtNoteTemplateSettings template, SdSuccessBlock successBlock, SdFailureBlock failureBlock)
    {
        internalCopyDocument(documentId, this, false, null, template, successBlock, failureBlock);
    }

    /**
     * After the copy, the new document id from the success argument is opened with editDocument
     * before the caller's successBlock runs.
     */
    public void copyDocumentAsNew(String documentId, List<String> tags, final SdSuccessBlock successBlock, final SdFailureBlock failureBlock)
    {
        internalCopyDocument(documentId, this, true, tags, null, new SdSuccessBlock() {
            @Override
            public Void call() throws Exception
            {
                String documentId = (String) getArgument().get("documentId");
                editDocument(documentId, false, successBlock, failureBlock);
                return null;
            }
        }, failureBlock);
    }

    /**
     * When withHistory is true the copy keeps its history, because the flag passed on is its
     * inverse.
     */
    public void copyDocumentAsNew(String documentId, boolean withHistory, final SdSuccessBlock successBlock, final SdFailureBlock failureBlock)
    {
        internalCopyDocument(documentId, this, !withHistory, null, null, new SdSuccessBlock() {
            @Override
            public Void call() throws Exception
            {
                String documentId = (String) getArgument().get("documentId");
                editDocument(documentId, false, successBlock, failureBlock);
                return null;
            }
        }, failureBlock);
    }

    /**
     * The copy goes to toDrive, and the new document is opened on that drive, not on this one.
     */
    public void copyDocumentAsNew(String documentId, List<String> tags, final SdDriveDocumentManager toDrive, final SdSuccessBlock successBlock, final SdFailureBlock failureBlock)
    {
        internalCopyDocument(documentId, toDrive, true, tags, null, new SdSuccessBlock() {
            @Override
            public Void call() throws Exception
            {
                String documentId = (String) getArgument().get("documentId");
                toDrive.editDocument(documentId, false, successBlock, failureBlock);
                return null;
            }
        }, failureBlock);
    }

    public void getDocumentContents(String documentId, SdRequestCanceller canceller, SdSuccessBlock successBlock, SdFailureBlock failureBlock)
    {
        getDocumentContents(documentId, canceller, m_cloudService, successBlock, failureBlock);
    }

}
