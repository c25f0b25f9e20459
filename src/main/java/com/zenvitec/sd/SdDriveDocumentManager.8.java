package com.zenvitec.sd;

import com.zenvitec.cm.CmLog;
import com.zenvitec.dvm.DvmErrCode;
import com.zenvitec.dvm.fw.bean.DvmTagBean;
import com.zenvitec.sd.entities.SdMODocument;
import com.zenvitec.sd.entities.SdMODocumentTag;
import com.zenvitec.sd.entities.SdMOFolder;
import com.zenvitec.sd.entities.SdMOTag;
import com.zenvitec.sd.entities.SdMOTagOrder;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.Callable;

public class SdDriveDocumentManager {

    /**
     * コンテンツマネージドオブジェクトマネージャ
     */
    protected SdDriveContentsMOManager m_managedObjectManager;

    /**
     * マネージドオブジェクトコンテキストマネージャ
     */
    protected SdDriveContentsMOCManager m_managedObjectContextManager;

    /**
     * ドライブロック
     */
    protected boolean m_locked;

    //タグをリネーム
    public void reNameTag(final String beforeName, final String afterName, final Integer color, SdSuccessBlock success, SdFailureBlock failure) {
        // The sync flag is cleared before the arguments are checked, so it is cleared even when
        // the call fails.
        clearNeedSyncFlag();

        if (beforeName == null || afterName == null) {
            callFailure(failure, new SdError(DvmErrCode.ArgumentIsNilError));
            return;
        }

        // A null child context means the drive has been discarded. The finally block closes the
        // context on every path once it has been created.
        SdManagedObjectContext childMObjectContext = m_managedObjectContextManager.createChildContext();
        try {
            if (childMObjectContext == null) {
                callFailure(failure, new SdError(DvmErrCode.DriveIsDiscardError));
                return;
            }
            // A locked drive is rejected before any work is queued.
            if (m_locked) {
                callFailure(failure, new SdError(DvmErrCode.DriveIsLockedError));
                return;
            }
            final SdDriveContentsMOManager moMgr = m_managedObjectManager;
            final Date nowDate = new Date();

            // The callables report errors through this holder, and the callback is chosen from it
            // after performBlock returns.
            final SdValue err = new SdValue();
            childMObjectContext.performBlock(new SdBlock<Void>() {
                @Override
                public Void call() throws Exception {
                    if (!SdUtils.isAvailableTagName(afterName)) {
                        err.setValue(new SdError(DvmErrCode.InvalidTagNameError));//無効なタグ名
                        return null;
                    }
                    //タグ取得
                    SdMOTag tagBefore = moMgr.getTagByName(beforeName, childMObjectContext);

                    if (tagBefore == null || tagBefore.getDeleteFlag()) {
                        err.setValue(new SdError(DvmErrCode.TagNotFoundError));//タグが存在しない
                        return null;
                    }

                    //DB更新1
                    try {
                        childMObjectContext.callInTransaction(new Callable<Void>() {
                            @Override
                            public Void call() throws Exception {
                                //afterタグを取得
                                SdMOTag tagAfter = moMgr.getTagByName(afterName, childMObjectContext);

                                // A tag that exists but is delete-flagged is not a conflict. It is
                                // reused and revived below instead of a new row being created.
                                // Only a live tag with afterName is rejected.
                                if (tagAfter == null || tagAfter.getDeleteFlag()) {
                                } else {
                                    err.setValue(new SdError(DvmErrCode.TagAlreadyExistsError));//タグが既に存在する
                                    return null;
                                }

                                if (tagAfter == null) {
                                    tagAfter = new SdMOTag();
                                }
                                //プロパティを更新
                                tagAfter.setName(afterName);
                                tagAfter.setColor(color);
                                tagAfter.setUpdate(nowDate);
                                tagAfter.setUpdateFlag(Boolean.TRUE);
                                tagAfter.setDeleteFlag(Boolean.FALSE);

                                m_managedObjectManager.createOrUpdateTag(tagAfter, childMObjectContext);
                                //タグオーダーをDBから取得
                                SdMOTagOrder moTagOrder = m_managedObjectManager.getTagOrderByDefaultId(childMObjectContext);

                                //指定番目のタグ順を新しいタグの順へ変更
                                List<String> order = SdUtils.tagsFromPath(moTagOrder.getTagOrder());
                                // afterName goes in at beforeName's position, and beforeName stays
                                // in the list for now. For example, [a, b, c] with b renamed to x
                                // becomes [a, x, b, c]. If beforeName is not in the stored order,
                                // afterName goes to the front.
                                int beforeIndex = order.indexOf(beforeName);
                                if (beforeIndex == -1) {
                                    order.add(0, afterName);
                                } else {
                                    order.add(beforeIndex, afterName);
                                }
                                // The order is reconciled with the tag names that are not deleted.
                                // beforeName is still live at this point, so the stored order can
                                // still hold it until the tag is deleted in the last step.
                                moTagOrder.setTagOrder(SdUtils.pathFromTags(SdUtils.matchOrderWithTagList(m_managedObjectManager.getTagNameListWithoutDeleted(childMObjectContext), order)));
                                moTagOrder.setUpdate(nowDate);
                                moTagOrder.setUpdateFlag(Boolean.TRUE);

                                m_managedObjectManager.updateTagOrder(moTagOrder, childMObjectContext);

                                return null;
                            }
                        });
                    } catch (SQLException e) {
                        CmLog.error("[SdDriveDocumentManager] :: ERROR reNameTag: %s", e.getMessage());
                        err.setValue(new SdError(DvmErrCode.DataSaveFailedError));//DB保存失敗
                        return null;
                    }
                    // An error set inside the transaction callable returns normally instead of
                    // throwing. It has to be checked here so the folder and document steps do not
                    // run after the tag was not created.
                    if (err.getValue() != null) {
                        return null;
                    }

                    //対象タグを含む削除されていないフォルダを取得
                    SdMOFolder moFolder = moMgr.getFolderWithoutDeletedByName(beforeName, childMObjectContext);

                    // The folder query is repeated for each pass. The loop ends only because each
                    // matched folder is removed or delete-flagged at the end of the pass, so the
                    // next query no longer returns it. If that final step is skipped, the loop
                    // never ends.
                    for (; moFolder != null; moFolder = moMgr.getFolderWithoutDeletedByName(beforeName, childMObjectContext)) {

                        final SdMOFolder moFolder1 = moFolder;

                        try {
                            childMObjectContext.callInTransaction(new Callable<Void>() {
                                @Override
                                public Void call() throws Exception {
                                    //afterフォルダ名の絶対パスを生成
                                    List<String> absPath = SdUtils.tagsFromPath(moFolder1.getAbsPath());
                                    // Every occurrence of beforeName in the path is replaced, not
                                    // only the last segment. The result may name a folder that
                                    // already exists, and that folder is then overwritten.
                                    absPath = SdUtils.replaceTagFromTags(absPath, beforeName, afterName);
                                    String afterPath = SdUtils.pathFromTags(absPath);

                                    // An existing folder at the new path is reused, including one
                                    // that was deleted. Its delete flag is cleared below.
                                    SdMOFolder moFolderAfter = moMgr.getFolderById(afterPath, childMObjectContext);
                                    if (moFolderAfter == null) {
                                        moFolderAfter = new SdMOFolder();
                                    }

                                    moFolderAfter.setAbsPath(afterPath);
                                    moFolderAfter.setChildrenOrder(moFolder1.getChildrenOrder());
                                    // The last path element becomes the folder name and the
                                    // element count becomes the depth. For example, [x, y] gives
                                    // the name y and depth 2. The path is expected to be
                                    // non-empty.
                                    moFolderAfter.setName(absPath.get(absPath.size() - 1));//フォルダ名
                                    moFolderAfter.setDepth(absPath.size());//階層の深さ
                                    // The children order origin is cleared and the order is marked
                                    // updated, so the copied order is treated as a fresh local
                                    // change.
                                    moFolderAfter.setChildrenOrderOrigin("");
                                    moFolderAfter.setChildrenOrderUpdate(nowDate);
                                    moFolderAfter.setChildrenOrderUpdateFlag(true);
                                    moFolderAfter.setUpdate(nowDate);
                                    moFolderAfter.setUpdateFlag(true);
                                    moFolderAfter.setDeleteFlag(false);

                                    moMgr.createOrUpdateFolder(moFolderAfter, childMObjectContext);

                                    List<String> parentAbsPath = SdUtils.tagsFromPath(moFolder1.getAbsPath());

                                    // Dropping the last element gives the parent path. For
                                    // example, [a, b] becomes [a].
                                    SdUtils.removeLast(parentAbsPath);

                                    SdMOFolder moFolderParent = moMgr.getFolder2ById(SdUtils.pathFromTags(parentAbsPath), childMObjectContext);

                                    // A parent that is missing or deleted is left as it is. Only a
                                    // live parent has its children order fixed.
                                    if (moFolderParent == null || moFolderParent.getDeleteFlag()) {
                                    } else {
                                        //親フォルダの子の順更新
                                        List<String> subFolderNames = moMgr.getSubFolderNamesWithoutDeletedOnFolder(parentAbsPath, childMObjectContext);
                                        List<String> order = SdUtils.tagsFromPath(moFolderParent.getChildrenOrder());
                                        // The new name takes the old name's place in the parent's
                                        // order. If the old name is absent, the new name goes to
                                        // the front.
                                        int index = order.indexOf(moFolder1.getName());
                                        if (index == -1) {
                                            order.add(0, moFolderAfter.getName());
                                        } else {
                                            order.add(index, moFolderAfter.getName());
                                        }
                                        //chilrenOrder
                                        moFolderParent.setChildrenOrder(SdUtils.pathFromTags(SdUtils.matchOrderWithTagList(subFolderNames, order)));
                                        moFolderParent.setChildrenOrderUpdate(nowDate);
                                        moFolderParent.setChildrenOrderUpdateFlag(true);

                                        //folderDB更新
                                        moMgr.updateFolder(moFolderParent, childMObjectContext);
                                    }

                                    return null;
                                }
                            });
                        } catch (SQLException e) {
                            CmLog.error("[SdDriveDocumentManager] :: ERROR reNameTag:%s", e.getMessage());
                            err.setValue(new SdError(DvmErrCode.DataSaveFailedError));//DB保存失敗
                            return null;
                        }

                        //フォルダ作成
                        long offset = 0L;
                        for (;;) {
                            // Unlike the delete loop below, this query leaves the rows it returns
                            // in place. The offset therefore has to move forward by the batch
                            // size. For example, 2500 subfolders are read as 0–999, 1000–1999 and
                            // 2000–2499.
                            final List<SdMOFolder> moFolders = moMgr.getFoldersWithoutDeletedUnder(moFolder.getAbsPath(), true, offset, 1000L, childMObjectContext);
                            if (moFolders.size() == 0) {
                                break;
                            }

                            //DB更新2
                            try {
                                childMObjectContext.callInTransaction(new Callable<Void>() {
                                    @Override
                                    public Void call() throws Exception {
                                        // Each descendant is copied to its renamed path here. The
                                        // originals are removed in the next loop.
                                        for (SdMOFolder moFolder : moFolders) {
                                            //対象フォルダの絶対パスを生成
                                            List<String> absPath = SdUtils.tagsFromPath(moFolder.getAbsPath());
                                            absPath = SdUtils.replaceTagFromTags(absPath, beforeName, afterName);
                                            String name = SdUtils.pathFromTags(absPath);

                                            SdMOFolder moRetFolder = moMgr.getFolderById(name, childMObjectContext);
                                            if (moRetFolder == null) {
                                                moRetFolder = new SdMOFolder();
                                            }

                                            //プロパティを更新
                                            moRetFolder.setAbsPath(name);//絶対パス
                                            moRetFolder.setChildrenOrder(moFolder.getChildrenOrder());
                                            moRetFolder.setName(absPath.get(absPath.size() - 1));//フォルダ名
                                            moRetFolder.setDepth(absPath.size());//階層の深さ
                                            moRetFolder.setChildrenOrderOrigin("");
                                            moRetFolder.setChildrenOrderUpdate(nowDate);
                                            moRetFolder.setChildrenOrderUpdateFlag(true);
                                            moRetFolder.setUpdate(nowDate);
                                            moRetFolder.setUpdateFlag(true);
                                            moRetFolder.setDeleteFlag(false);

                                            moMgr.createOrUpdateFolder(moRetFolder, childMObjectContext);
                                        }

                                        return null;
                                    }
                                });
                            } catch (SQLException e) {
                                CmLog.error("[SdDriveDocumentManager] :: ERROR reNameTag:%s", e.getMessage());
                                err.setValue(new SdError(DvmErrCode.DataSaveFailedError));//DB保存失敗
                                return null;
                            }
                            // A batch shorter than 1000 is the last one, so this saves one empty
                            // query.
                            if (moFolders.size() < 1000) {
                                break;
                            }
                            offset += 1000L;
                        }

                        //フォルダ削除
                        for (; ; ) {
                            //対象タグを含む削除されていないフォルダを取得
                            final List<SdMOFolder> moFolders2 = moMgr.getFoldersWithoutDeletedUnder(moFolder.getAbsPath(), false, 0, 1000, childMObjectContext);
                            if (moFolders2.size() == 0) {
                                break;
                            }

                            //folderDB更新
                            try {
                                childMObjectContext.callInTransaction(new Callable<Void>() {
                                    @Override
                                    public Void call() throws Exception {
                                        for (SdMOFolder moFolder : moFolders2) {
                                            // Folders with no revision are removed outright.
                                            // Folders with a revision are flagged as deleted and
                                            // updated, so the deletion is kept for sync.
                                            if (moFolder.getRevision() == null) {
                                                //revisionがnullはそのまま削除
                                                moMgr.deleteFolder(moFolder, childMObjectContext);
                                            } else {
                                                //revisionがあるフォルダ
                                                moFolder.setUpdate(nowDate);
                                                moFolder.setUpdateFlag(true);
                                                moFolder.setDeleteFlag(true);
                                                moMgr.updateFolder(moFolder, childMObjectContext);
                                            }
                                        }

                                        return null;
                                    }
                                });
                            } catch (SQLException e) {
                                CmLog.error("[SdDriveDocumentManager] :: ERROR reNameTag:%s", e.getMessage());
                                err.setValue(new SdError(DvmErrCode.DataSaveFailedError));//DB保存失敗
                                return null;
                            }

                            if (moFolders2.size() < 1000) {
                                break;
                            }
                        }

                        //データベース更新2.
                        try {
                            // The folder that matched the query is deleted last, after its
                            // descendants have been copied and removed. This also lets the outer
                            // loop move on to the next match.
                            final SdMOFolder moFolder2 = moFolder;
                            childMObjectContext.callInTransaction(new Callable<Void>() {
                                @Override
                                public Void call() throws Exception {
                                    //親フォルダ取得
                                    List<String> paentPath = SdUtils.tagsFromPath(moFolder2.getAbsPath());
                                    SdUtils.removeLast(paentPath);

                                    //対象フォルダを削除
                                    //revisionがnullはそのまま削除
                                    if (moFolder2.getRevision() == null) {
                                        moMgr.deleteFolder(moFolder2, childMObjectContext);
                                    } else {
                                        //revisionがあるフォルダ
                                        moFolder2.setUpdate(nowDate);
                                        moFolder2.setUpdateFlag(true);
                                        moFolder2.setDeleteFlag(true);
                                        moMgr.updateFolder(moFolder2, childMObjectContext);
                                    }

                                    //親のChildrenOrder修正
                                    SdMOFolder parentFolder = moMgr.getFolder2ById(SdUtils.pathFromTags(paentPath), childMObjectContext);
                                    if (parentFolder == null || parentFolder.getDeleteFlag()) {
                                    } else {
                                        List<String> subFolderNames = moMgr.getSubFolderNamesWithoutDeletedOnFolder(paentPath, childMObjectContext);
                                        List<String> currentFolderNames = SdUtils.tagsFromPath(parentFolder.getChildrenOrder());
                                        // This drops the deleted folder's name from the parent's
                                        // order and keeps the remaining live subfolders.
                                        List<String> childrenOrder = SdUtils.matchOrderWithTagList(subFolderNames, currentFolderNames);
                                        parentFolder.setChildrenOrder(SdUtils.pathFromTags(childrenOrder));
                                        parentFolder.setChildrenOrderUpdate(nowDate);
                                        parentFolder.setChildrenOrderUpdateFlag(true);

                                        moMgr.updateFolder(parentFolder, childMObjectContext);
                                    }
                                    return null;
                                }
                            });
                        } catch (SQLException e) {
                            CmLog.error("[SdDriveDocumentManager] :: ERROR reNameTag:%s", e.getMessage());
                            err.setValue(new SdError(DvmErrCode.DataSaveFailedError));//DB保存失敗
                            return null;
                        }
                    }
                    //フォルダ作成終了

                    //ドキュメント更新
                    for (; ; ) {
                        // The offset stays at 0 here as well. Each processed document loses its
                        // beforeName tag, either by rename or by deletion, so the next query
                        // returns only documents not yet handled.
                        final List<SdMODocument> moDocuments = moMgr.getDocumentsWithoutDeletedByTagName(beforeName, 0L, 1000L, childMObjectContext);
                        if (moDocuments.size() == 0) {
                            break;
                        }

                        //データベース更新3.
                        try {
                            childMObjectContext.callInTransaction(new Callable<Void>() {
                                @Override
                                public Void call() throws Exception {
                                    for (SdMODocument moDocument : moDocuments) {
                                        // Document tags are keyed by name. If two tags share a
                                        // name, the later one wins.
                                        Map<String, SdMODocumentTag> tags = new HashMap<String, SdMODocumentTag>();
                                        for (SdMODocumentTag moTag : moDocument.getTags()) {
                                            tags.put(moTag.getName(), moTag);
                                        }

                                        SdMODocumentTag mo = tags.get(beforeName);
                                        if (mo == null) {
                                        } else {
                                            //もし以前が存在したら
                                            if (tags.containsKey(afterName)) {
                                                //以前も以降も存在すれば
                                                //以前は削除
                                                moMgr.deleteDocumentTag(mo, childMObjectContext);
                                            } else {
                                                //名前を変更
                                                mo.setName(afterName);
                                                moMgr.updateDocumentTag(mo, childMObjectContext);
                                            }
                                        }
                                        // Tags are marked updated on every returned document, even
                                        // one where beforeName was not found in its tag map.
                                        moDocument.setTagsUpdate(nowDate);
                                        moDocument.setTagsUpdateFlag(true);
                                        moMgr.updateDocument(moDocument, childMObjectContext);
                                    }
                                    return null;
                                }
                            });
                        } catch (SQLException e) {
                            CmLog.error("[SdDriveDocumentManager] :: ERROR reNameTag:%s", e.getMessage());
                            err.setValue(new SdError(DvmErrCode.DataSaveFailedError));//DB保存失敗
                            return null;
                        }

                        if (moDocuments.size() < 1000) {
                            break;
                        }
                    }

                    //タグ削除
                    //データベース更新4.
                    try {
                        childMObjectContext.callInTransaction(new Callable<Void>() {
                            @Override
                            public Void call() throws Exception {
                                //タグ削除
                                //revisionがnullはそのまま削除
                                if (tagBefore.getRevision() == null) {
                                    moMgr.deleteTag(tagBefore, childMObjectContext);
                                } else {
                                    // A tag that has a revision is only flagged, not removed, so
                                    // the deletion can be carried by sync. A tag with no revision
                                    // is removed outright.
                                    tagBefore.setUpdateFlag(Boolean.TRUE);
                                    tagBefore.setDeleteFlag(Boolean.TRUE);
                                    moMgr.updateTag(tagBefore, childMObjectContext);
                                }
                                //タグオーダーをDBから取得
                                SdMOTagOrder moTagOrder = moMgr.getTagOrderByDefaultId(childMObjectContext);

                                //削除されていないタグに合わせてタグ順を更新
                                List<String> order = moMgr.getTagNameListWithoutDeleted(childMObjectContext);
                                List<String> currentorder = SdUtils.tagsFromPath(moTagOrder.getTagOrder());
                                moTagOrder.setTagOrder(SdUtils.pathFromTags(SdUtils.matchOrderWithTagList(order, currentorder)));
                                moTagOrder.setUpdate(nowDate);
                                moTagOrder.setUpdateFlag(Boolean.TRUE);

                                moMgr.updateTagOrder(moTagOrder, childMObjectContext);

                                return null;
                            }
                        });
                    } catch (SQLException e) {
                        CmLog.error("[SdDriveDocumentManager] :: ERROR reNameTag:%s", e.getMessage());
                        err.setValue(new SdError(DvmErrCode.DataSaveFailedError));//DB保存失敗
                        return null;
                    }

                    return null;
                }
            });

            //コールバック呼び出し
            if (err.getValue() == null) {
                callSuccess(success, new HashMap<String, Object>());
            } else {
                callFailure(failure, (SdError) err.getValue());
            }

        } catch (Exception e) {
            CmLog.error("[SdDriveDocumentManager] :: ERROR reNameTag: %s", e.getMessage());
            callFailure(failure, new SdError(DvmErrCode.UnkownError));
        } finally {
            if (childMObjectContext != null) {
                childMObjectContext.close();
            }
        }
    }

    //タグ順を更新
    public void reOrderTag(final List<String> tagNames, SdSuccessBlock success, SdFailureBlock failure) {
        clearNeedSyncFlag();

        if (tagNames == null) {
            callFailure(failure, new SdError(DvmErrCode.ArgumentIsNilError));
            return;
        }

        SdManagedObjectContext childMObjectContext = m_managedObjectContextManager.createChildContext();
        try {
            if (childMObjectContext == null) {
                callFailure(failure, new SdError(DvmErrCode.DriveIsDiscardError));
                return;
            }

            if (m_locked) {
                callFailure(failure, new SdError(DvmErrCode.DriveIsLockedError));
                return;
            }
            final SdDriveContentsMOManager moMgr = m_managedObjectManager;
            final Date nowDate = new Date();

            final SdValue err = new SdValue();
            childMObjectContext.performBlock(new SdBlock<Void>() {
                @Override
                public Void call() throws Exception {
                    try {
                        childMObjectContext.callInTransaction(new Callable<Void>() {
                            @Override
                            public Void call() throws Exception {
                                //タグオーダーをDBから取得
                                SdMOTagOrder moTagOrder = moMgr.getTagOrderByDefaultId(childMObjectContext);

                                List<String> order = moMgr.getTagNameListWithoutDeleted(childMObjectContext);

                                // The requested names are matched against the live tag names, so
                                // the caller's list decides the order while the stored set of tags
                                // comes from the database.
                                moTagOrder.setTagOrder(SdUtils.pathFromTags(SdUtils.matchOrderWithTagList(order, tagNames)));
                                moTagOrder.setUpdate(nowDate);
                                moTagOrder.setUpdateFlag(Boolean.TRUE);

                                moMgr.updateTagOrder(moTagOrder, childMObjectContext);

                                return null;
                            }
                        });
                    } catch (SQLException e) {
                        CmLog.error("[SdDriveDocumentManager] :: ERROR reOrderTag:%s", e.getMessage());
                        err.setValue(new SdError(DvmErrCode.DataSaveFailedError));//DB保存失敗
                        return null;
                    }

                    return null;
                }
            });

            //コールバック呼び出し
            if (err.getValue() == null) {

                callSuccess(success, new HashMap<String, Object>());
            } else {
                callFailure(failure, (SdError) err.getValue());
            }

        } catch (Exception e) {
            CmLog.error("[SdDriveDocumentManager] :: ERROR reOrderTag: %s", e.getMessage());
            callFailure(failure, new SdError(DvmErrCode.UnkownError));
        } finally {
            if (childMObjectContext != null) {
                childMObjectContext.close();
            }
        }
    }

    //文字列からタグbean
    public DvmTagBean getTag(String tagName) {
        // This returns null when the tag is missing or deleted, when the drive is discarded, or
        // when an error occurs.
        DvmTagBean retTag = null;

        SdManagedObjectContext context = m_managedObjectContextManager.createChildContext();
        try {
            if (context == null) {
                return null;
            }

            final SdMOTag moRetTag = m_managedObjectManager.getTagWithoutDeletedByName(tagName, context);
            if (moRetTag != null) {
                retTag = DvmTagBean.beanWithTagName(moRetTag.getName(), moRetTag.getColor());
            }

        } catch (Exception e) {
            CmLog.error("[SdDriveDocumentManager] :: ERROR getTag: %s", e.getMessage());
        } finally {
            if (context != null) {
                context.close();
            }
        }

        return retTag;
    }

    //削除済みのタグは含まれない
    public List<DvmTagBean> getTags(List<String> tagNames) {
        // On a discarded drive or an error, the list holds whatever was collected so far, possibly
        // nothing. It is never null.
        List<DvmTagBean> beans = new ArrayList<DvmTagBean>();

        SdManagedObjectContext context = m_managedObjectContextManager.createChildContext();
        try {
            if (context == null) {
                return beans;
            }

            List<SdMOTag> tags = m_managedObjectManager.getTagsByIds(tagNames, context);
            for (SdMOTag tag : tags) {
                // A null delete flag counts as not deleted.
                if (tag.getDeleteFlag() == null || !tag.getDeleteFlag()) {
                    beans.add(DvmTagBean.beanWithTagName(tag.getName(), tag.getColor()));
                }
            }
        } catch (Exception e) {
            CmLog.error("[SdDriveDocumentManager] :: ERROR getTags: %s", e.getMessage());
        } finally {
            if (context != null) {
                context.close();
            }
        }

        return beans;
    }
}
