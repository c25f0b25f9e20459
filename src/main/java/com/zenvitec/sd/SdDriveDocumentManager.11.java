package com.zenvitec.sd;
import com.zenvitec.cm.CmLog;
import com.zenvitec.dvm.DvmErrCode;
import com.zenvitec.sd.entities.SdMODocument;
import com.zenvitec.sd.entities.SdMODocumentTag;
import com.zenvitec.sd.entities.SdMOFolder;
import com.zenvitec.sd.entities.SdMOTag;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.Callable;

public class SdDriveDocumentManager {
    protected SdDriveContentsMOCManager m_managedObjectContextManager;
    protected SdDriveContentsMOManager m_managedObjectManager;

    protected boolean m_locked;

	/**
	 * Renames the folder at the path built from fromTags to the sibling name, moving its subtree
	 * and tagging its documents. The last element of fromTags is the folder being renamed, so
	 * fromTags must not be empty. The result is reported only through success or failure, never
	 * returned or thrown.
	 */
	public void renameFolder(final List<String> fromTags, final String name, SdSuccessBlock success, SdFailureBlock failure) {
        clearNeedSyncFlag();
        
        // The child context is closed in the finally block on every path, including the early
        // discard and lock returns.
        SdManagedObjectContext cxt = m_managedObjectContextManager.createChildContext();
        
        try {
            if (cxt == null) {
                callFailure(failure, new SdError(DvmErrCode.DriveIsDiscardError));
                return;
            }
            
            if (m_locked) {
                callFailure(failure, new SdError(DvmErrCode.DriveIsLockedError));
                return;
            }
            
            final SdDriveContentsMOManager moMgr = m_managedObjectManager;
            final Date nowDate = new Date();
            
            // The block runs inside performBlock and cannot return an error directly, so it
            // records the first error here and stops. Success is reported only if this is still
            // empty afterwards.
            final SdValue<SdError> errorHolder = new SdValue<SdError>();
            
            cxt.performBlock(new SdBlock<Void>() {
                public Void call() throws Exception {
                    // tagの配列からパス文字列を作成
                    String fromName = fromTags.get(fromTags.size() - 1);
                    String toName = name;
                    
                    // parentTags is fromTags without its last element, and toTags is the parent
                    // plus the new name. For example, with fromTags [a, b] and name c, the parent
                    // is [a] and toTags is [a, c].
                    List<String> parentTags = new ArrayList<String>(fromTags);
                    SdUtils.removeLast(parentTags);
                    List<String> toTags = new ArrayList<String>(parentTags);
                    toTags.add(toName);
                    
                    String fromPath = SdUtils.pathFromTags(fromTags);
                    String parentPath = SdUtils.pathFromTags(parentTags);
                    String toPath = SdUtils.pathFromTags(toTags);
                    
                    // フォルダリネーム元のフォルダを取得
                    final SdMOFolder moFromFolder = moMgr.getFolderById(fromPath, cxt);
                    if (moFromFolder == null || moFromFolder.getDeleteFlag()) {
                        errorHolder.setValue(new SdError(DvmErrCode.FolderNotExistsError));
                        return null;
                    }
                    
                    // リネーム元の親フォルダを取得
                    final SdMOFolder moParentFolder = moMgr.getFolder2ById(parentPath, cxt);
                    if (moParentFolder == null || moParentFolder.getDeleteFlag()) {
                        errorHolder.setValue(new SdError(DvmErrCode.FolderNotExistsError));
                        return null;
                    }
                    
                    // タグ名からタグを取得
                    SdMOTag moTag = moMgr.getTagByName(toName, cxt);
                    if (moTag == null || moTag.getDeleteFlag()) {
                        errorHolder.setValue(new SdError(DvmErrCode.TagNotFoundError));
                        return null;
                    }
                    
                    // 変更先が親フォルダの場合
                    if (parentTags.contains(toName)) {
                        errorHolder.setValue(new SdError(DvmErrCode.TagAlreadyExistInParentError));
                        return null;
                    }
                    
                    // リネーム元の配下に既に存在する場合
                    long sameFolderCount = moMgr.getFolderCountWithoutDeletedUnder(fromPath, new ArrayList<String>(Arrays.asList(toName)),cxt);
                    if (sameFolderCount > 0) {
                        errorHolder.setValue(new SdError(DvmErrCode.TagAlreadyExistInParentError));
                        return null;
                    }
                    
                    // リネーム先のフォルダを作成・更新
                    try {
                        cxt.callInTransaction(new Callable<Void>() {
                            public Void call() throws Exception {
                                SdMOFolder moToFolder = moMgr.getFolderById(toPath, cxt);
                                // A deleted destination record is revived instead of recreated, so
                                // it keeps its existing row. Only a live destination is a sibling
                                // conflict.
                                if (moToFolder == null || moToFolder.getDeleteFlag()) {
                                    if(moToFolder == null){
                                        moToFolder = new SdMOFolder();
                                        moToFolder.setAbsPath(toPath);
                                    }
                                    String tagName = toTags.get(toTags.size()-1);
                                    
                                    moToFolder.setDepth(toTags.size());
                                    // リネーム先のフォルダのchildrenOrderは リネーム元をコピー
                                    moToFolder.setChildrenOrder(moFromFolder.getChildrenOrder());
                                    moToFolder.setChildrenOrderUpdate(nowDate);
                                    moToFolder.setChildrenOrderUpdateFlag(true);
                                    moToFolder.setUpdate(nowDate);
                                    moToFolder.setUpdateFlag(true);
                                    moToFolder.setDeleteFlag(false);
                                    moToFolder.setName(tagName);
                                    moMgr.createOrUpdateFolder(moToFolder,cxt);
                                    
                                    // 親のフォルダのchildrenOrderのリネームの位置を変更 
                                    List<String> parentChildOrder = SdUtils.tagsFromPath(moParentFolder.getChildrenOrder());
                                    // The new name is inserted just before the old name, so the
                                    // renamed folder takes the old one's place once the old name
                                    // is removed. If the old name is missing, both names are
                                    // appended, keeping the new one ahead.
                                    int index = parentChildOrder.indexOf(fromName);
                                    if (index == -1) {
                                        parentChildOrder.add(toName);
                                        parentChildOrder.add(fromName);
                                    } else {
                                        parentChildOrder.add(index, toName);
                                    }
                                    List<String> parentSubFolderNames = moMgr.getSubFolderNamesWithoutDeletedOnFolder(parentTags,cxt);
                                    // The order is reconciled against the live subfolders of the
                                    // parent, which now include the new folder.
                                    parentChildOrder = SdUtils.matchOrderWithTagList(parentSubFolderNames, parentChildOrder);
                                    moParentFolder.setChildrenOrder(SdUtils.pathFromTags(parentChildOrder));
                                    moParentFolder.setChildrenOrderUpdate(nowDate);
                                    moParentFolder.setChildrenOrderUpdateFlag(true);
                                    moMgr.updateFolder(moParentFolder,cxt);
                                } else {
                                    // 削除されていないリネーム先のフォルダが既に存在する場合はエラー
                                    errorHolder.setValue(new SdError(DvmErrCode.TagAlreadyExistsInSiblingError));
                                    // Setting the error only returns from the transaction
                                    // callable. The check after the try is what stops the outer
                                    // block.
                                    return null;
                                }
                                return null;
                            }
                        });
                    } catch (SQLException e) {
                        CmLog.error("[SdDriveDocumentManager] :: ERROR renameFolder:%s", e.getMessage());
                        errorHolder.setValue(new SdError(DvmErrCode.DataSaveFailedError));
                        return null;
                    }
                    
                    // 配下のフォルダへの処理
                    if (errorHolder.getValue() != null) {
                        return null;
                    } else {
                        // This pass copies the source and everything under it, including itself,
                        // to the new path in pages of 1000. The offset advances because these rows
                        // stay live during the copy. A page shorter than 1000 is the last one.
                        long offset = 0;
                        while (true) {
                            // リネーム元のフォルダのパス以下のフォルダ（自分を含む)を取得
                            final List<SdMOFolder> moFolders = moMgr.getFoldersWithoutDeletedUnder(fromPath, true, offset, 1000, cxt);
                            if (moFolders.size() == 0) {
                                break;
                            }
                            
                            // 配下のフォルダをリネーム先のパスに作成・更新
                            try {
                                cxt.callInTransaction(new Callable<Void>() {
                                    public Void call() throws Exception {
                                        for (SdMOFolder moFolder : moFolders) {
                                            // リネーム先のパスとtagの配列
                                            String toPathUnderFolder = toPath + moFolder.getAbsPath().substring(fromPath.length());
                                            List<String> toTagsUnderFolder = SdUtils.tagsFromPath(toPathUnderFolder);
                                            
                                            SdMOFolder moToFolder = moMgr.getFolderById(toPathUnderFolder, cxt);
                                            if (moToFolder == null) {
                                                // フォルダがない場合は新規作成
                                                moToFolder = new SdMOFolder();
                                                moToFolder.setAbsPath(toPathUnderFolder);
                                            }
                                            
                                            moToFolder.setDepth(toTagsUnderFolder.size());
                                            // childrenOrderをコピー
                                            moToFolder.setChildrenOrder(moFolder.getChildrenOrder());
                                            // Copied descendants get an empty childrenOrderOrigin.
                                            // The top destination folder above leaves its origin
                                            // untouched.
                                            moToFolder.setChildrenOrderOrigin("");
                                            moToFolder.setChildrenOrderUpdate(nowDate);
                                            moToFolder.setChildrenOrderUpdateFlag(true);
                                            moToFolder.setName(toTagsUnderFolder.get(toTagsUnderFolder.size()-1));
                                            moToFolder.setUpdate(nowDate);
                                            moToFolder.setUpdateFlag(true);
                                            moToFolder.setDeleteFlag(false);
                                            moMgr.createOrUpdateFolder(moToFolder,cxt);
                                        }
                                        return null;
                                    }
                                });
                            } catch (SQLException e) {
                                CmLog.error("[SdDriveDocumentManager] :: ERROR renameFolder:%s", e.getMessage());
                                errorHolder.setValue(new SdError(DvmErrCode.DataSaveFailedError));
                                return null;
                            }
                            
                            if (moFolders.size() < 1000) {
                                break;
                            }
                            offset += 1000;
                        }
                    }
                    
                    // 配下のフォルダの削除
                    while (true) {
                        // This always reads from offset 0, because every processed row is either
                        // removed or flagged as deleted. It then drops out of the next "without
                        // deleted" query.
                        final List<SdMOFolder> moFolders = moMgr.getFoldersWithoutDeletedUnder(fromPath, false/* 自フォルダは含まない */, 0, 1000, cxt);
                        if (moFolders.size() == 0) {
                            break;
                        }
                        
                        try {
                            cxt.callInTransaction(new Callable<Void>() {
                                public Void call() throws Exception {
                                    for (SdMOFolder moFolder : moFolders) {
                                        // A folder with no revision is deleted outright. One with
                                        // a revision is only flagged as deleted and stamped, so
                                        // the deletion can be recorded as an update.
                                        if (moFolder.getRevision() == null) {
                                            moMgr.deleteFolder(moFolder, cxt);
                                        } else {
                                            moFolder.setUpdate(nowDate);
                                            moFolder.setUpdateFlag(true);
                                            moFolder.setDeleteFlag(true);
                                            moMgr.updateFolder(moFolder, cxt);
                                        }
                                    }
                                    return null;
                                }
                            });
                        } catch (SQLException e) {
                            CmLog.error("[SdDriveDocumentManager] :: ERROR renameFolder:%s", e.getMessage());
                            errorHolder.setValue(new SdError(DvmErrCode.DataSaveFailedError));
                            return null;
                        }
                        
                        if (moFolders.size() < 1000) {
                            break;
                        }
                    }
                    
                    // 自分自身の削除 と 親フォルダのchildrenOrderの更新
                    try {
                        cxt.callInTransaction(new Callable<Void>() {
                            public Void call() throws Exception {
                                // The source folder is removed last and separately, after its
                                // descendants, by the same rule as above. It is excluded from the
                                // loop above by passing false.
                                if (moFromFolder.getRevision() == null) {
                                    moMgr.deleteFolder(moFromFolder, cxt);
                                } else {
                                    moFromFolder.setUpdate(nowDate);
                                    moFromFolder.setUpdateFlag(true);
                                    moFromFolder.setDeleteFlag(true);
                                    moMgr.updateFolder(moFromFolder, cxt);
                                }
                                // The arguments here are the reverse of the earlier call. The live
                                // subfolder names, which no longer include the old name, are
                                // ordered by the stored childrenOrder.
                                List<String> parentChildOrder = moMgr.getSubFolderNamesWithoutDeletedOnFolder(parentTags,cxt);
                                parentChildOrder = SdUtils.matchOrderWithTagList(parentChildOrder, SdUtils.tagsFromPath(moParentFolder.getChildrenOrder()));
                                moParentFolder.setChildrenOrder(SdUtils.pathFromTags(parentChildOrder));
                                moParentFolder.setChildrenOrderUpdate(nowDate);
                                moParentFolder.setChildrenOrderUpdateFlag(true);
                                moMgr.updateFolder(moParentFolder, cxt);
                                
                                return null;
                            }
                        });
                    } catch (SQLException e) {
                        CmLog.error("[SdDriveDocumentManager] :: ERROR renameFolder:%s", e.getMessage());
                        errorHolder.setValue(new SdError(DvmErrCode.DataSaveFailedError));
                        return null;
                    }
                    
                    // 配下のドキュメントに対する処理
                    while (true) {
                        // フォルダ配下階層のドキュメントの取得
                        final List<SdMODocument> moDocuments = moMgr.getDocumentsWithoutDeletedUnder(fromTags,0,1000,cxt);
                        if (moDocuments.size() == 0) {
                            break;
                        }
                        
                        try {
                            cxt.callInTransaction(new Callable<Void>() {
                                public Void call() throws Exception {
                                    for (SdMODocument moDocument : moDocuments) {
                                        // The map serves only as a set of the document's current
                                        // tag names. Its values are a shared placeholder.
                                        Map<String, Object> toDocumentTagMap = new HashMap<String, Object>();
                                        for (SdMODocumentTag moDocumentTag : moDocument.getTags()) {
                                            toDocumentTagMap.put(moDocumentTag.getName(), SdUtils.NULL_OBJECT);
                                        }
                                        
                                        // ドキュメントにタグが付いているかの確認
                                        boolean updateFlag = false;
                                        if (!toDocumentTagMap.containsKey(toName)) {
                                            SdMODocumentTag toDocumentTag = new SdMODocumentTag(moDocument, toName);
                                            moMgr.createDocumentTag(toDocumentTag, cxt);
                                            updateFlag = true;
                                        }
                                        
                                        // The document is stamped and saved only when a tag was
                                        // actually added. Documents that already carry the new
                                        // name are left unchanged.
                                        if (updateFlag) {
                                            moDocument.setTagsUpdate(nowDate);
                                            moDocument.setTagsUpdateFlag(true);
                                            moMgr.updateDocument(moDocument,cxt);
                                        }
                                    }
                                    return null;
                                }
                            });
                        } catch (SQLException e) {
                            CmLog.error("[SdDriveDocumentManager] :: ERROR renameFolder:%s", e.getMessage());
                            errorHolder.setValue(new SdError(DvmErrCode.DataSaveFailedError));
                            return null;
                        }
                        if (moDocuments.size() < 1000) {
                            break;
                        }
                    }
                    return null;
                }
            });
            
            if (errorHolder.getValue() == null) {
                callSuccess(success, new HashMap<String, Object>());
            } else {
                callFailure(failure, errorHolder.getValue());
            }
        } catch (Exception e) {
            CmLog.error("[SdDriveDocumentManager] :: ERROR renameFolder: %s", e.getMessage());
            callFailure(failure, new SdError(DvmErrCode.UnkownError));
        } finally {
            if (cxt != null) {
                cxt.close();
            }
        }
    }
}
