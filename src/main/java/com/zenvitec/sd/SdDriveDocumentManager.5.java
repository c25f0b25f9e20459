package com.zenvitec.sd;
import com.zenvitec.cm.CmLog;
import com.zenvitec.cm.CmTaskManager;
import com.zenvitec.cm.CmUtils;
import com.zenvitec.dm.DmDocumentManagerCloseMode;
import com.zenvitec.dm.fw.DmUtils;
import com.zenvitec.dvm.DvmErrCode;
import com.zenvitec.dvm.fw.IDvmDocumentEditor;
import com.zenvitec.media.voice.controller.VcRecordingsManager;
import com.zenvitec.sd.entities.SdMODocument;
import com.zenvitec.sd.entities.SdMODocumentRoom;
import com.zenvitec.sd.entities.SdMODocumentSearchData;
import com.zenvitec.sd.entities.SdMODocumentTag;
import com.zenvitec.sd.entities.SdMOTag;
import com.zenvitec.sd.entities.SdMOThumbnailCache;
import com.zenvitec.sd.entities.SdMOUtils;

import java.io.File;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.concurrent.Callable;

public class SdDriveDocumentManager {
    protected SdDriveContentsMOCManager m_managedObjectContextManager;
    protected SdDriveContentsMOManager m_managedObjectManager;
    protected boolean m_locked;


    @SuppressWarnings("unchecked")
    public void deleteDocument(final String docId, SdSuccessBlock successBlock, SdFailureBlock failureBlock) {
        this.clearNeedSyncFlag();

        if(docId == null) {
            callFailure(failureBlock, new SdError(DvmErrCode.ArgumentIsNilError));
            return;
        }

        final SdManagedObjectContext moc = m_managedObjectContextManager.createChildContext();

        try {
            if(moc == null) {
                callFailure(failureBlock, new SdError(DvmErrCode.DriveIsDiscardError));
                return;
            }

           if(m_locked) {
               callFailure(failureBlock, new SdError(DvmErrCode.DriveIsLockedError));
               return;
           }

           final SdDriveContentsMOManager moMgr = m_managedObjectManager;
           final Date nowDate = new Date();
           final SdValue<SdError> err = new SdValue<SdError>();

           // If lockDocument returns false the document is not touched and DocumentIsLockedError
           // is reported.
           if(this.lockDocument(docId)) {
               try {
                   moc.performBlock(new SdBlock<Void>() {
                       @Override
                       public Void call() throws Exception {
                           try{
                               moc.callInTransaction(new Callable<Void>() {
                                   @Override
                                   public Void call() throws Exception {
                                       // find document by id
                                       SdMODocument document = moMgr.getDocumentById(docId, moc);

                                       if(document == null) {
                                           err.setValue(new SdError(DvmErrCode.DocumentNotFoundError));
                                           return null;
                                       }

                                       // An empty revision is treated like a null one: the
                                       // document is removed at once together with its tags,
                                       // search data, room, recordings, contents file and
                                       // thumbnail.
                                       if(document.getContentsRevision() ==  null || document.getContentsRevision().length() == 0) {    // not synchronizable, thus, delete it right away
                                           for(SdMODocumentTag documentTag : document.getTags()) {
                                               moMgr.deleteDocumentTag(documentTag, moc);
                                           }

                                           SdMODocumentSearchData documentSearchData = moMgr.getDocumentSearchDataById(docId, moc);
                                           if(documentSearchData != null) {
                                               moMgr.deleteDocumentSearchData(documentSearchData, moc);
                                           }

                                           SdMODocumentRoom documentRoom = moMgr.getDocumentRoomById(docId, moc);
                                           if(documentRoom != null) {
                                               moMgr.deleteDocumentRoom(documentRoom, moc);
                                           }

                                           // delete recordings;
                                           VcRecordingsManager.deleteRecordingsForDocumentId(internalDriveId(), docId, false);

                                           moMgr.deleteDocument(document, moc);

                                           // delete binary file
                                           File contentsFile = new File(contentsPathWithDocId(docId));
                                           if(contentsFile.exists()) {
                                               contentsFile.delete();
                                           }

                                           SdMOThumbnailCache thumbnailCache = moMgr.getThumbnailCacheById(docId, moc);
                                           if(thumbnailCache != null) {
                                               // The thumbnail path needs the revision and update
                                               // time stored in the cache row, so the file is
                                               // deleted before that row is removed.
                                               File thumbnailFile = new File(thumbnailPathWithDocId(docId, thumbnailCache.getContentsRevision(), thumbnailCache.getContentsUpdate()));
                                               if(thumbnailFile.exists()) {
                                                   thumbnailFile.delete();
                                               }

                                               moMgr.deleteThumbnailCache(thumbnailCache, moc);
                                           }
                                       }
                                       else {          // synchronizable, thus, mark as deleted
                                           document.setContentsUpdate(nowDate);
                                           document.setContentsUpdateFlag(true);
                                           document.setDeleteFlag(true);
                                           moMgr.updateDocument(document, moc);

                                           SdMODocumentSearchData documentSearchData = moMgr.getDocumentSearchDataById(docId, moc);
                                           if(documentSearchData != null) {
                                               moMgr.deleteDocumentSearchData(documentSearchData, moc);
                                           }
                                       }

                                       return null;
                                   }
                               });
                           }
                           catch(SQLException e) {
                               CmLog.error("[SdDriveDocumentManager] :: ERROR deleteDocument:%s", e.getMessage());
                               err.setValue(new SdError(DvmErrCode.DataSaveFailedError));
                           }
                           return null;
                       }
                   });
               }
               finally {
                   // The lock is released before any callback runs, so a callback may lock the
                   // same document again.
                   this.unlockDocument(docId);
               }

               // err stays null when the transaction succeeded; a missing document also reports
               // through err.
               if(err.getValue() == null) {
                   // success callback
                   callSuccess(successBlock, new HashMap<String, Object>());
               }
               else {
                   // failure callback
                   callFailure(failureBlock, err.getValue());
               }
           }
           else {
               callFailure(failureBlock, new SdError(DvmErrCode.DocumentIsLockedError));
           }
        }
        catch(Exception e) {
            CmLog.error("[SdDriveDocumentManager] :: ERROR deleteDocument: %s", e.getMessage());
            callFailure(failureBlock, new SdError(DvmErrCode.UnkownError));
        }
        finally {
            // The child context is closed on every path, including the early returns inside the
            // try.
            if(moc != null) {
                moc.close();
            }
        }
    }

    @SuppressWarnings("unchecked")
    public void closeDocument(final IDvmDocumentEditor documentEditor, final DmDocumentManagerCloseMode mode, final SdSuccessBlock successBlock, final SdFailureBlock failureBlock) {
        this.clearNeedSyncFlag();

        if(documentEditor == null) {
            callFailure(failureBlock, new SdError(DvmErrCode.ArgumentIsNilError));
            return;
        }

        final String docId = documentEditor.getDocumentID();
        if(docId == null) {
            CmLog.warn("[SdDriveDocumentManager] :: WARN closeDocument \"Save document id is nil!!! close editor wit Discard...\"");
            // A null id cannot be looked up or saved, so the editor is discarded instead; no
            // success or failure callback is made on this path.
            documentEditor.closeInMode(DmDocumentManagerCloseMode.Discard);
            return;
        }

        final SdManagedObjectContext moc = m_managedObjectContextManager.createChildContext();

        try {
            if(moc == null) {
                callFailure(failureBlock, new SdError(DvmErrCode.DriveIsDiscardError));
                return;
            }

            final SdValue<SdError> err = new SdValue<SdError>();
            // The same number is written to the editor metadata and turned into nowDate, so the
            // editor and the store record the same time.
            final double nowDateAsNumber = DmUtils.nowDateAsNumber();
            final Date nowDate = DmUtils.dateFromNumber(nowDateAsNumber);

            try {
                moc.performBlock(new SdBlock<Void>() {
                    @Override
                    public Void call() throws Exception {
                        try {
                            moc.callInTransaction(new Callable<Void>() {
                                @Override
                                public Void call() throws Exception {
                                    SdMODocument document = SdDriveDocumentManager.this.m_managedObjectManager.getDocumentById(docId, moc);

                                    if(DmDocumentManagerCloseMode.Save == mode) {
                                        boolean createDocument = false;
                                        // When Save is used for an id that is not yet stored, a
                                        // new record is created instead of being updated.
                                        if(document == null) {
                                            document = new SdMODocument();
                                            SdMOUtils.initializeMODocument(nowDate, document, docId, null, null, 0);
                                            createDocument = true;
                                        }

                                        // contents mime type
                                        Object contentsMimeType = documentEditor.metaDataForKey("mimeType");
                                        if(contentsMimeType != null && contentsMimeType instanceof String) {
                                            document.setContentsMimeType((String)contentsMimeType);
                                        }

                                        // title
                                        Object titleObj = documentEditor.metaDataForKey("title");
                                        if(titleObj != null && titleObj instanceof String) {
                                            document.setTitle((String)titleObj);
                                            document.setTitleUpdate(nowDate);
                                            document.setTitleUpdateFlag(true);
                                        }
                                        else {
                                            CmLog.error("closeDocument - title is null. documentId=%s", docId);
                                        }

                                        // tags
                                        boolean isUpdatedTags = false;
                                        ArrayList<String> validTags = new ArrayList<String>();
                                        Object tagsObj = documentEditor.metaDataForKey("tags");
                                        // The tags list is filtered: names with no tag, or with a
                                        // tag flagged as deleted, are dropped. An empty list still
                                        // clears all existing associations.
                                        if(tagsObj != null && tagsObj instanceof ArrayList) {
                                            for(String tagName : (ArrayList<String>)tagsObj) {
                                                SdMOTag tag = SdDriveDocumentManager.this.m_managedObjectManager.getTagByName(tagName, moc);

                                                if(tag != null && !tag.getDeleteFlag()) {
                                                    validTags.add(tagName);
                                                }
                                            }

                                            document.setTagsUpdate(nowDate);
                                            document.setTagsUpdateFlag(true);
                                            isUpdatedTags = true;
                                        }
                                        else {
                                            CmLog.error("closeDocument - tags is null. documentId=%s", docId);
                                        }

                                        // create date
                                        Date create = DmUtils.dateFromNumber(CmUtils.toDouble(documentEditor.metaDataForKey("create"), 0d));
                                        if(create == null) {
                                            documentEditor.setMetaData("create", nowDateAsNumber);
                                            document.setContentsCreate(nowDate);
                                        }
                                        else {
                                            document.setContentsCreate(create);
                                        }
                                        // lastupdate
                                        documentEditor.setMetaData("update", nowDateAsNumber);
                                        document.setContentsUpdate(nowDate);
                                        document.setContentsUpdateFlag(true);
                                        // contentsAttribute
                                        document.setContentsAttribute(SdUtils.contentsAttributeFromEditor(documentEditor, document.getContentsAttribute()));
                                        // lastAccess
                                        Date lastAccessDate = DmUtils.dateFromNumber(CmUtils.toDouble(documentEditor.metaDataForKey("lastaccess"), 0d));
                                        if(lastAccessDate != null) {
                                            document.setLastAccess(lastAccessDate);
                                        }
                                        // lastaccess is cleared on save. The non-save path below
                                        // reads it but does not clear it.
                                        documentEditor.setMetaData("lastaccess", null);
                                        // delete flag
                                        document.setDeleteFlag(false);

                                        if(createDocument) {
                                            SdDriveDocumentManager.this.m_managedObjectManager.createDocument(document, moc);
                                        }
                                        else {
                                            // Old tag associations are removed only when new tags
                                            // were read; without a tags list the existing ones are
                                            // kept.
                                            if(isUpdatedTags) {
                                                // remove tags association
                                                for(SdMODocumentTag documentTag : document.getTags()) {
                                                    SdDriveDocumentManager.this.m_managedObjectManager.deleteDocumentTag(documentTag, moc);
                                                }
                                            }

                                            SdDriveDocumentManager.this.m_managedObjectManager.updateDocument(document, moc);
                                        }

                                        // create document tags
                                        if(isUpdatedTags) {
                                            for(String tagName : validTags) {
                                                SdDriveDocumentManager.this.m_managedObjectManager.createDocumentTag(new SdMODocumentTag(document, tagName), moc);
                                            }
                                        }

                                        // update search data
                                        SdMODocumentSearchData documentSearchData = SdDriveDocumentManager.this.m_managedObjectManager.getDocumentSearchDataById(docId, moc);
                                        // Search data is only refreshed when a row already exists;
                                        // none is created here.
                                        if(documentSearchData != null) {
                                            // update type: 1 for a new document, 2 for an existing one
                                            SdMOUtils.setSearchData(nowDate, documentSearchData, createDocument ? 1 : 2, null);
                                            SdDriveDocumentManager.this.m_managedObjectManager.createOrUpdateDocumentSearchData(documentSearchData, moc);
                                        }

                                        // document room
                                        String groups = (String)documentEditor.metaDataForKey("collaboRoomId");
                                        if(groups != null) {
                                            String groupsCompnyId = (String)documentEditor.metaDataForKey("collaboCompanyId");
                                            String lastSequence = SdUtils.numToString((Number)documentEditor.metaDataForKey("collaboLastSequence"));

                                            SdMODocumentRoom documentRoom = SdDriveDocumentManager.this.m_managedObjectManager.getDocumentRoomById(docId, moc);
                                            if(documentRoom == null) {
                                                documentRoom = new SdMODocumentRoom();
                                                documentRoom.setId(docId);
                                                documentRoom.setRoomId(groups);
                                                // A missing company id is stored as an empty string.
                                                // Room and company ids are set only when the room is
                                                // created, and later saves only update the last
                                                // sequence.
                                                documentRoom.setCompanyId(groupsCompnyId == null ? "" : groupsCompnyId);
                                                SdDriveDocumentManager.this.m_managedObjectManager.createDocumentRoom(documentRoom, moc);
                                            }

                                            documentRoom.setLastSequence(lastSequence);
                                            SdDriveDocumentManager.this.m_managedObjectManager.updateDocumentRoom(documentRoom, moc);
                                        }
                                    }
                                    else {
                                        // For a non-save close, the last access is set on the
                                        // object but no update call follows in this block.
                                        if(document == null) {
                                            // no document, nothing to update
                                            return null;
                                        }

                                        Date lastAccessDate = DmUtils.dateFromNumber(CmUtils.toDouble(documentEditor.metaDataForKey("lastaccess"), 0d));
                                        if(lastAccessDate != null) {
                                            document.setLastAccess(lastAccessDate);
                                        }
                                    }

                                    return null;
                                }
                            });
                        }
                        catch(SQLException e) {
                            CmLog.error("[SdDriveDocumentManager] :: ERROR closeDocument:%s", e.getMessage());
                            err.setValue(new SdError(DvmErrCode.DataSaveFailedError));
                        }

                        return null;
                    }
                });
                // The editor is closed in the requested mode even when the transaction failed; the
                // error is reported only after this and after the unlock.
                documentEditor.closeInMode(mode);

                // After a non-save close of a writable document whose contents were not updated,
                // the edit flag is cleared on a background task so the caller is not held up.
                if(DmDocumentManagerCloseMode.Save != mode && !documentEditor.isReadOnly() && !SdDriveDocumentManager.this.isUpdatedDocumentContents(docId)) {
                    CmTaskManager.getInstance().ensureRunOnBackground(new Runnable() {
                        @Override
                        public void run() {
                            SdDriveDocumentManager.this.turnOffEditFlag(docId);
                        }
                    }, null, null);
                }
            }
            finally {
                // This unlock runs even when performBlock throws. No lockDocument call precedes it
                // in this method, so the document is expected to be locked already when
                // closeDocument is called.
                unlockDocument(docId);
            }

            if(err.getValue() != null) {
                // failure callback
                SdDriveDocumentManager.this.callFailure(failureBlock, err.getValue());
            }
            else {
                // success callback
                SdDriveDocumentManager.this.callSuccess(successBlock, new HashMap<String, Object>());
            }
        }
        catch(Exception e) {
            CmLog.error("[SdDriveDocumentManager] :: ERROR closeDocument: %s", e.getMessage());
            callFailure(failureBlock, new SdError(DvmErrCode.UnkownError));
        }
        finally {
            if(moc != null) {
                moc.close();
            }
        }
    }

    /**
     * Returns true only when the context opens and no stored document has this id. Errors and a
     * discarded drive both return false.
     */
    public boolean isNewOpenDocument(String documentId) {
        final SdManagedObjectContext moc = m_managedObjectContextManager.createChildContext();

        try {
            if(moc == null) {
                return false;
            }

            SdMODocument document = m_managedObjectManager.getDocumentById(documentId, moc);
            if(document == null) {
                return true;
            }
            else {
                return false;
            }
        }
        catch(Exception e) {
            CmLog.error("[SdDriveDocumentManager] :: ERROR isNewOpenDocument: %s", e.getMessage());
        }
        finally {
            if(moc != null) {
                moc.close();
            }
        }

        return false;
    }

    public void importDocumentBinaryToStorage(String importFilePath, final String title, final List<String> tags, final boolean copiedShareFlg, SdSuccessBlock successBlock, SdFailureBlock failureBlock) {
        // A null id is passed on to importDocumentBinaryToStorageById.
        this.importDocumentBinaryToStorageById(importFilePath, title, tags, copiedShareFlg, null, successBlock, failureBlock);
    }
}
