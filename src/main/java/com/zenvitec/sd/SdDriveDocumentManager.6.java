package com.zenvitec.sd;

import com.zenvitec.cm.CmLog;
import com.zenvitec.cm.CmMimeType;
import com.zenvitec.dm.DmDocumentManagerCloseMode;
import com.zenvitec.dm.fw.DmUtils;
import com.zenvitec.dvm.DvmErrCode;
import com.zenvitec.dvm.fw.IDvmDocumentEditor;
import com.zenvitec.nt.doceditor.NtDocumentEditorForQuickEdit;
import com.zenvitec.sd.entities.SdMODocument;
import com.zenvitec.sd.entities.SdMODocumentRoom;
import com.zenvitec.sd.entities.SdMODocumentSearchData;
import com.zenvitec.sd.entities.SdMODocumentTag;
import com.zenvitec.sd.entities.SdMOUtils;

import java.io.File;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.Callable;

/**
 * MojiDrive のドキュメント関連の操作を定義したフレームワーククラスです。
 */
public class SdDriveDocumentManager {
    
    //------------------------------------------------------------------------------
    // instance variables
    //------------------------------------------------------------------------------

    protected SdDriveContentsMOManager m_managedObjectManager;
    protected SdDriveContentsMOCManager m_managedObjectContextManager;
    protected boolean m_locked;

    //------------------------------------------------------------------------------
    // Documents
    //------------------------------------------------------------------------------

    /**
     * バイナリファイルをドキュメントとしてストレージにインポートします。
     *
     * @param importFilePath インポートするファイルのパス
     * @param title ドキュメントのタイトル。null の場合はファイル内のタイトルを使用します。
     * @param tags 登録するタグ名の配列。存在しないタグ名は無視されます。
     * @param copiedShareFlg true の場合はオプションのビット 4 を立てます。
     * @param opt オプション (entityId, documentId, orgDate, systemFile, create, update)
     * @param success インポートに成功した場合に実行されます。呼び出される際の param には documentId が入っています。
     * @param failure インポートに失敗した場合に実行されます。
     */
    public void importDocumentBinaryToStorageById(String importFilePath, final String title, final List<String> tags,
            final boolean copiedShareFlg, final Map<String, Object> opt, SdSuccessBlock success, SdFailureBlock failure) {
        // The need-sync flag is cleared before any argument check, so it is cleared even when the
        // call fails immediately.
        clearNeedSyncFlag();
        CmLog.debug("[SdDriveDocumentManager] :: START : Importing binary file as document. file path:%s", importFilePath);

        if (importFilePath == null) {
            callFailure(failure, new SdError(DvmErrCode.ArgumentIsNilError));
            return;
        }

        final File importFile = new File(importFilePath);
        // A path to a file that does not exist fails before any context is created.
        if (!importFile.exists()) {
            callFailure(failure, new SdError(DvmErrCode.DocumentNotFoundError));
            return;
        }

        final Date nowDate = new Date();
        final SdValue<SdError> err = new SdValue<SdError>();
        final SdValue<String> newDocId = new SdValue<String>();
        final SdDriveContentsMOManager moMgr = m_managedObjectManager;

        SdManagedObjectContext context = m_managedObjectContextManager.createChildContext();
        if (context == null) {
            callFailure(failure, new SdError(DvmErrCode.DriveIsDiscardError));
            return;
        }

        try {
            final SdManagedObjectContext childContext = context;
            // The block cannot assign this method's locals, so its results come back through the
            // err and newDocId holders. They are read only after performBlock returns.
            context.performBlock(new SdBlock<Void>() {
                @Override
                public Void call() throws Exception {
                    final SdValue<String> entityId = new SdValue<String>();
                    final SdValue<Boolean> isOrgDate = new SdValue<Boolean>(Boolean.FALSE);
                    final SdValue<Boolean> isSystem = new SdValue<Boolean>(Boolean.FALSE);

                    if (opt != null) {
                        entityId.setValue((String) opt.get("entityId"));
                        newDocId.setValue((String) opt.get("documentId"));
                        if (opt.containsKey("orgDate")) {
                            isOrgDate.setValue((Boolean) opt.get("orgDate"));
                        }
                        if (opt.containsKey("systemFile")) {
                            isSystem.setValue((Boolean) opt.get("systemFile"));
                        }
                    }

                    // An explicit documentId in opt takes priority. Otherwise the ID is derived
                    // from the entityId when given, or freshly generated when not.
                    if (newDocId.getValue() == null) {
                        // ドキュメントIDが指定されていない場合は生成する
                        if (entityId.getValue() != null) {
                            newDocId.setValue(m_managedObjectManager.generateDocumentIdFromLibraryId(entityId.getValue(), childContext));
                        } else {
                            newDocId.setValue(generateDocumentId(childContext));
                        }
                    }

                    // If no ID could be obtained, nothing is written, and the caller receives
                    // UnkownError.
                    if (newDocId.getValue() == null) {
                        err.setValue(new SdError(DvmErrCode.UnkownError));
                        return null;
                    }

                    CmLog.debug("Import as new note :%s", newDocId.getValue());
                    // The binary has to be in storage under the new ID before the editor opens it,
                    // because the editor reads the file at contentsPathWithDocId for that same ID.
                    saveDocumentBinaryFileToStorage(importFile, newDocId.getValue());

                    File file = new File(contentsPathWithDocId(newDocId.getValue()));
                    final IDvmDocumentEditor editor = new NtDocumentEditorForQuickEdit();
                    try {
                        editor.openStateFile(newDocId.getValue(), internalDriveId(), file, false);

                        try {
                            childContext.callInTransaction(new Callable<Void>() {
                                /**
                                 * すべてをこの中で実施。エラーが起きた場合は err に SdError を設定します。
                                 */
                                @Override
                                public Void call() throws Exception {
                                    HashMap<String, Object> tagCheckMap = new HashMap<String, Object>();

                                    // 存在するタグかチェックするのでタグ一覧取得
                                    for (String tagName : moMgr.getTagNameListWithoutDeleted(childContext)) {
                                        tagCheckMap.put(tagName, SdUtils.NULL_OBJECT);
                                    }

                                    Date createDate;
                                    Date updateDate;
                                    if (opt != null) {
                                        createDate = (Date) opt.get("create");
                                        updateDate = (Date) opt.get("update");
                                    } else {
                                        createDate = null;
                                        updateDate = null;
                                    }
                                    // When opt gives no create or update date, both fall back to
                                    // the single nowDate captured at the start, so they are
                                    // identical.
                                    if (createDate == null) {
                                        createDate = nowDate;
                                    }
                                    if (updateDate == null) {
                                        updateDate = nowDate;
                                    }

                                    editor.setMetaData("create", DmUtils.dateAsNumber(createDate));
                                    editor.setMetaData("update", DmUtils.dateAsNumber(updateDate));

                                    String mimeType = (String) editor.metaDataForKey("mimeType");
                                    // A system MIME type forces the system flag on, even if opt
                                    // said systemFile false.
                                    if (CmMimeType.isSystemFile(mimeType)) {
                                        isSystem.setValue(Boolean.TRUE);
                                    }

                                    // A null title keeps the title already in the file's metadata,
                                    // and the chosen title is written back to that metadata.
                                    String docTitle = title == null ? (String) editor.metaDataForKey("title") : title;
                                    editor.setMetaData("title", docTitle);

                                    SdMODocument document = new SdMODocument();
                                    Integer attribute = SdUtils.contentsAttributeFromEditor(editor, null);
                                    SdMOUtils.initializeMODocument(nowDate, document, newDocId.getValue(), docTitle, mimeType, attribute);
                                    document.setContentsCreate(createDate);
                                    document.setContentsUpdate(updateDate);

                                    // A copied share gets option bit 4 and skips the system bit.
                                    // Because of the else-if, a document that is both copied and a
                                    // system file gets only bit 4.
                                    if (copiedShareFlg) {
                                        int options = SdUtils.putOnBitFlag(document.getOptions(), 4);
                                        SdMOUtils.setOptions(nowDate, document, options);
                                        SdMOUtils.setOptionsRelatedInfo(document);
                                    } else if (isSystem.getValue()) {
                                        int options = SdUtils.putOnBitFlag(document.getOptions(), 8);
                                        SdMOUtils.setOptions(nowDate, document, options);
                                        SdMOUtils.setOptionsRelatedInfo(document);
                                    }

                                    if (entityId.getValue() != null) {
                                        // Local option bit 1 is set only when the caller supplied
                                        // an entityId, so it marks documents whose ID was derived
                                        // from a library ID.
                                        document.setLocalOptions(SdUtils.putOnBitFlag(document.getLocalOptions(), 1));
                                    }

                                    moMgr.createDocument(document, childContext);

                                    // tag update
                                    List<String> tagUpdateNameList = new ArrayList<String>();
                                    HashMap<String, Object> tagUniquenessCheckMap = new HashMap<String, Object>();
                                    if (tags != null) {
                                        for (String tagName : tags) {
                                            // Unknown tag names and repeats are skipped without an
                                            // error, unlike setTagToDocument. For example, with
                                            // only "a" existing, tags ["a", "a", "x"] creates one
                                            // tag, "a".
                                            if (!tagCheckMap.containsKey(tagName) || tagUniquenessCheckMap.containsKey(tagName)) {
                                                // 存在しないタグ名、または登録済みのタグ名は処理しない
                                                continue;
                                            }
                                            tagUniquenessCheckMap.put(tagName, SdUtils.NULL_OBJECT);
                                            moMgr.createDocumentTag(new SdMODocumentTag(document, tagName), childContext);
                                            tagUpdateNameList.add(tagName);
                                        }
                                    }
                                    // The tags metadata receives only the accepted names, so it
                                    // always matches the tag rows created above.
                                    editor.setMetaData("tags", tagUpdateNameList);

                                    SdMODocumentSearchData searchData = moMgr.getDocumentSearchDataById(newDocId.getValue(), childContext);
                                    if (searchData != null) {
                                        // The search data row for the new ID is updated only if
                                        // one already exists. No row is created here.
                                        SdMOUtils.setSearchData(nowDate, searchData, 1, null);
                                        moMgr.updateDocumentSearchData(searchData, childContext);
                                    }

                                    String roomId = (String) editor.metaDataForKey("collaboRoomId");
                                    if (roomId != null) {
                                        String companyId = (String) editor.metaDataForKey("collaboCompanyId");
                                        // collaboLastSequence is stored as a string converted from
                                        // the metadata number.
                                        String lastSequence = SdUtils.numToString((Number) editor.metaDataForKey("collaboLastSequence"));

                                        SdMODocumentRoom room = moMgr.getDocumentRoomById(newDocId.getValue(), childContext);
                                        if (room == null) {
                                            room = new SdMODocumentRoom();
                                            room.setId(newDocId.getValue());
                                            room.setRoomId(roomId);
                                            // A missing collaboCompanyId is stored as an empty
                                            // string rather than null.
                                            room.setCompanyId(companyId == null ? "" : companyId);
                                            moMgr.createDocumentRoom(room, childContext);
                                        }
                                        // The last sequence is written whether the room row was
                                        // just created or already existed.
                                        room.setLastSequence(lastSequence);
                                        moMgr.updateDocumentRoom(room, childContext);
                                    }
                                    return null;
                                }
                            });
                        } catch (SQLException e3) {
                            // A database failure inside the transaction is reported as
                            // DataSaveFailedError. Any other exception escapes to the outer catch
                            // and is reported as UnkownError.
                            CmLog.error("[SdDriveDocumentManager] :: ERROR importDocumentBinaryToStorage:%s", e3.getMessage());
                            err.setValue(new SdError(DvmErrCode.DataSaveFailedError));
                            return null;
                        }
                    } finally {
                        // The editor is closed in Save mode on every path, even when the
                        // transaction threw or set err. This writes back the create, update, title
                        // and tags metadata set inside the transaction.
                        editor.closeInMode(DmDocumentManagerCloseMode.Save);
                    }
                    return null;
                }
            });
        } catch (Exception e) {
            CmLog.error("[SdDriveDocumentManager] :: ERROR importDocumentBinaryToStorage: %s", e.getMessage());
            callFailure(failure, new SdError(DvmErrCode.UnkownError));
            return;

        } finally {
            // The child context is closed on every path after it was created, including early
            // returns.
            context.close();
            context = null;
        }

        // Success is reported only when no step set err. The result map's "documentId" holds the
        // ID actually used.
        if (err.getValue() == null) {
            HashMap<String, Object> result = new HashMap<String, Object>();
            result.put("documentId", newDocId.getValue());
            callSuccess(success, result);
        } else {
            callFailure(failure, err.getValue());
        }
    }

    /**
     * 指定した IDのドキュメントのドキュメントステータスフラグ "表示優先" をセットまたはリセットします。
     *
     * @param idList 対象ドキュメントのID
     * @param displayPriority 状態フラグ を true: セット / false: リセット / します。
     * @param success 設定に成功した場合は実行されます。呼び出される際の paramには {}が入っています。
     * @param failure 設定に失敗した場合は実行されます。
     */
    public void setDisplayPriorityToDocuments(final List<String> idList, final boolean displayPriority, SdSuccessBlock success, SdFailureBlock failure) {
        clearNeedSyncFlag();

        if (idList == null) {
            callFailure(failure, new SdError(DvmErrCode.ArgumentIsNilError));
            return;
        }

        // The lock is checked before a context is created, so a locked drive never opens one.
        if (m_locked) {
            callFailure(failure, new SdError(DvmErrCode.DriveIsLockedError));
            return;
        }

        SdManagedObjectContext context = m_managedObjectContextManager.createChildContext();
        if (context == null) {
            callFailure(failure, new SdError(DvmErrCode.DriveIsDiscardError));
            return;
        }

        try {
            final SdDriveContentsMOManager moMgr = m_managedObjectManager;
            final Date nowDate = new Date();
            final SdManagedObjectContext childContext = context;
            final SdValue<SdError> err = new SdValue<SdError>();
            context.performBlock(new SdBlock<Void>() {
                @Override
                public Void call() throws Exception {
                    try {
                        childContext.callInTransaction(new Callable<Void>() {
                            /**
                             * すべてをこの中で実施。エラーが起きた場合は err に SdError を設定します。
                             */
                            @Override
                            public Void call() throws Exception {
                                for (String id : idList) {
                                    SdMODocument document = moMgr.getDocumentById(id, childContext);
                                    // A null delete flag counts as not deleted. The first missing
                                    // or deleted ID stops the loop, so the IDs after it are not
                                    // processed.
                                    if (document == null || (document.getDeleteFlag() != null && document.getDeleteFlag())) {
                                        // 対象が存在しないか削除済みの場合はエラーを設定
                                        err.setValue(new SdError(DvmErrCode.DocumentNotFoundError));
                                        break;
                                    }
                                    int options = document.getOptions();

                                    if (displayPriority) {
                                        //優先表示します。
                                        if ((options & 2) == 0) {
                                            options += 2;
                                        }
                                    } else {
                                        //優先表示をリセットします。
                                        if ((options & 2) > 0) {
                                            options -= 2;
                                        }
                                    }

                                    // The options are stored together with the related info, and
                                    // the same nowDate is used for every document in the list.
                                    SdMOUtils.setOptions(nowDate, document, options);
                                    SdMOUtils.setOptionsRelatedInfo(document);

                                    moMgr.updateDocument(document, childContext);
                                }
                                return null;
                            }
                        });                    
                    } catch (SQLException e1) {
                        CmLog.error("[SdDriveDocumentManager] :: ERROR setDisplayPriorityToDocuments:%s", e1.getMessage());
                        err.setValue(new SdError(DvmErrCode.DataSaveFailedError));
                    }
                    return null;
                }
            });
            
            // Success carries an empty map. Any error set inside the block is forwarded to failure
            // instead.
            if (err.getValue() == null) {
                callSuccess(success, new HashMap<String, Object>());
            } else {
                callFailure(failure, err.getValue());
            }
        } catch (Exception e) {
            CmLog.error("[SdDriveDocumentManager] :: ERROR setDisplayPriorityToDocuments: %s", e.getMessage());
            callFailure(failure, new SdError(DvmErrCode.UnkownError));

        } finally {
            // The context here is never null at this point, but the guard keeps the close from
            // being repeated.
            if (context != null) {
                context.close();
                context = null;
            }
        }
    }

    /**
     * 指定したドキュメントの全文検索用データを取得します。
     *
     * @param docId ドキュメントのID
     * @return 全文検索用データの文字列を返します。取得できない場合は null を返します。
     */
    public String getDocumentSearchData(String docId) {
        // When no context can be created, null is returned, the same as for a document without
        // search data.
        SdManagedObjectContext context = m_managedObjectContextManager.createChildContext();
        if (context == null) {
            return null;
        }

        String data = null;

        try {
            SdMODocumentSearchData searchData = m_managedObjectManager.getDocumentSearchDataById(docId, context);

            if (searchData != null) {
                data = searchData.getData();
            }
        } catch (Exception e) {
            CmLog.error("[SdDriveDocumentManager] :: ERROR getDocumentSearchData: %s", e.getMessage());

        } finally {
            context.close();
            context = null;
        }

        return data;
    }

    /**
     * 指定したルームに属するドキュメントのIDを一覧で取得します。
     *
     * @param roomId ルームのID
     * @param companyId 会社のID
     * @return 列で返ります。ドキュメントがない場合は空の列を返します。
     */
    public List<String> getDocumentIDsFromRoom(String roomId, String companyId) {
        List<String> ret = new ArrayList<String>();

        // A null roomId returns an empty list without touching storage. A null companyId is passed
        // through unchanged.
        if (roomId == null) {
            // roomId が null の場合は空の列を返す
            return ret;
        }

        SdManagedObjectContext context = m_managedObjectContextManager.createChildContext();
        if (context == null) {
            return ret;
        }
        
        try {
            List<String> ids = m_managedObjectManager.getDocumentIdsFromRoom(roomId, companyId, context);
            // The IDs are copied into a fresh list, so on any failure the caller gets an empty or
            // partial list, never null.
            ret.addAll(ids);

        } catch (Exception e) {
            CmLog.error("[SdDriveDocumentManager] :: ERROR getDocumentIDsFromRoom: %s", e.getMessage());

        } finally {
            context.close();
            context = null;
        }

        return ret;
    }

    /**
     * 指定したドキュメントのコンテンツ更新フラグを取得します。取得できない場合は false を返します。
     */
    private boolean isUpdatedDocumentContents(String docId) {
        // Returns false when there is no context, no document, a deleted document, or an
        // exception.
        SdManagedObjectContext context = m_managedObjectContextManager.createChildContext();
        if (context == null) {
            return false;
        }

        try {
            SdMODocument document = m_managedObjectManager.getDocumentById(docId, context);

            if(document != null) {

                if (!document.getDeleteFlag() ) {
                    return document.getContentsUpdateFlag();
                }

            }
        } catch (Exception e) {
            CmLog.error("[SdDriveDocumentManager] :: ERROR isUpdatedDocumentContents: %s", e.getMessage());

        } finally {
            context.close();
            context = null;
        }

        return false;
    }

    //------------------------------------------------------------------------------
    // Tags
    //------------------------------------------------------------------------------

    /**
     * 指定したドキュメントに登録されているタグの配列を取得します。
     * 
     * @param docId ドキュメントのID
     * @return 指定したドキュメントに対するタグ配列（TagName たち）を取得します。まず削除フラグで指定したドキュメントの削除状態を確認し、削除済みであれば空の配列をかえします。
     *          それ以外は ドキュメントに登録されたタグの配列を取得しますが、もし見つからなければ空の配列を返します。（例外エラーで返るようなことはありません。 ただし何かおかしな状態の場合はエラーログが出るようにします)
     */
    public List<String> getTagNameListForDocument(String docId) {
        List<String> tagNames = new ArrayList<String>();
        SdManagedObjectContext context = m_managedObjectContextManager.createChildContext();
        if (context == null) {
            return tagNames;
        }

        try {
            SdMODocument document = m_managedObjectManager.getDocumentById(docId, context);
            // A null delete flag counts as not deleted. Deleted or absent documents yield an empty
            // list.
            if (document == null || (document.getDeleteFlag() != null && document.getDeleteFlag())) {
                // 対象が空or1件も無い場合は空の配列を返す
                return tagNames;
            }

            for (SdMODocumentTag tag : document.getTags()) {
                tagNames.add(tag.getName());
            }
            return tagNames;

        } catch (Exception e) {
            // On an exception, the names gathered before the failure are still returned.
            CmLog.error("[SdDriveDocumentManager] :: ERROR getTagNameListForDocument: %s", e.getMessage());

        } finally {
            context.close();
            context = null;
        }

        return tagNames;
    }

    /**
     * 指定したドキュメントにタグを登録します。
     * 
     * @param docId ドキュメントのID
     * @param tagNames 登録するタグ名の配列
     * @param success 登録に成功した場合に呼び出されるブロックです。
     * @param failure 登録に失敗した場合に呼び出されるブロックです。
     */
    public void setTagToDocument(final String docId, final List<String> tagNames, SdSuccessBlock success, SdFailureBlock failure) {
        clearNeedSyncFlag();

        if (tagNames == null) {
            callFailure(failure, new SdError(DvmErrCode.ArgumentIsNilError));
            return;
        }

        SdManagedObjectContext context = m_managedObjectContextManager.createChildContext();
        if (context == null) {
            callFailure(failure, new SdError(DvmErrCode.DriveIsDiscardError));
            return;
        }

        try {
            // Here the lock is checked after the context is created. The finally block closes that
            // context on this early return as well.
            if (m_locked) {
                callFailure(failure, new SdError(DvmErrCode.DriveIsLockedError));
                return;
            }

            final SdDriveContentsMOManager moMgr = m_managedObjectManager;
            final Date nowDate = new Date();
            final SdManagedObjectContext childContext = context;
            
            final SdValue<SdError> err = new SdValue<SdError>();

            context.performBlock(new SdBlock<Void>() {
                @Override
                public Void call() throws Exception {
                    final HashMap<String, Object> tagCheckMap = new HashMap<String, Object>();

                    // 存在するタグかチェックするのでタグ一覧取得
                    List<String> tagNameList = moMgr.getTagNameListWithoutDeleted(childContext);

                    for(String tagName : tagNameList) {
                        tagCheckMap.put(tagName, SdUtils.NULL_OBJECT);
                    }

                    try {
                        childContext.callInTransaction(new Callable<Void>() {
                            /**
                             * すべてをこの中で実施。エラーが起きた場合は err に SdError を設定します。
                             */
                            @Override
                            public Void call() throws Exception {
                                SdMODocument document = moMgr.getDocumentById(docId, childContext);
                                if (document == null || document.getDeleteFlag()) {
                                    // 対象が存在しないか削除済みの場合はエラーを設定
                                    err.setValue(new SdError(DvmErrCode.DocumentNotFoundError));
                                    return null;
                                }

                                // tag update
                                HashMap<String, Object> tagUniquenessCheckMap = new HashMap<String, Object>();
                                List<String> tagUpdateNameList = new ArrayList<String>();

                                for (String tagName : tagNames) {

                                    // Unlike the import, one unknown tag name fails the whole call
                                    // with TagNotFoundError before any tag is changed.
                                    if (!tagCheckMap.containsKey(tagName)) {
                                        // 存在しないタグ名の場合はエラー
                                        err.setValue(new SdError(DvmErrCode.TagNotFoundError));
                                        return null;
                                    }

                                    // Duplicate names in the input are collapsed, keeping
                                    // first-seen order: ["b", "a", "b"] is stored as ["b", "a"].
                                    if (tagUniquenessCheckMap.containsKey(tagName)) {
                                        // すでに登録済みの場合は処理しない
                                        continue;
                                    }
                                    tagUniquenessCheckMap.put(tagName, SdUtils.NULL_OBJECT);

                                    tagUpdateNameList.add(tagName);
                                }

                                // Tags are replaced, not merged. Every old tag is deleted first,
                                // so an empty tagNames list removes all of the document's tags.
                                for (SdMODocumentTag oldTag : document.getTags()) {
                                    // 一旦すべてのタグを削除する
                                    moMgr.deleteDocumentTag(oldTag, childContext);
                                }

                                for (String tagName : tagUpdateNameList) {
                                    // 改めて新しいタグ名一覧をもとにタグオブジェクトを生成します
                                    SdMODocumentTag tag = new SdMODocumentTag(document, tagName);

                                    moMgr.createDocumentTag(tag, childContext);
                                }

                                // The tag update time and flag are set on every successful call,
                                // even when the new set equals the old one.
                                document.setTagsUpdate(nowDate);
                                document.setTagsUpdateFlag(true);

                                moMgr.updateDocument(document, childContext);

                                return null;
                            }
                        });
                    } catch (SQLException e1) {
                        CmLog.error("[SdDriveDocumentManager] :: ERROR setTagToDocument:%s", e1.getMessage());
                        // A database failure inside the transaction is reported as
                        // DataSaveFailedError. Other exceptions reach the outer catch as
                        // UnkownError.
                        err.setValue(new SdError(DvmErrCode.DataSaveFailedError));

                    }
                    return null;
                }
            });

            if (err.getValue() == null) {
                callSuccess(success, new HashMap<String, Object>());
            } else {
                callFailure(failure, err.getValue());
            }

        } catch (Exception e) {
            CmLog.error("[SdDriveDocumentManager] :: ERROR setTagToDocument: %s", e.getMessage());
            callFailure(failure, new SdError(DvmErrCode.UnkownError));

        } finally {
            if (context != null) {
                context.close();
                context = null;
            }
        }
    }

}
