package com.zenvitec.sd;
import com.zenvitec.cm.CmLog;
import com.zenvitec.dvm.DvmErrCode;
import com.zenvitec.dvm.fw.bean.DvmFolderBean;
import com.zenvitec.sd.entities.SdMODocument;
import com.zenvitec.sd.entities.SdMODocumentTag;
import com.zenvitec.sd.entities.SdMOFolder;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.concurrent.Callable;

//============================================================================================
/// ドキュメント管理に関するAPIを提供するクラスです。
//--------------------------------------------------------------------------------------------
public class SdDriveDocumentManager
{
//############################################################################################
//
// フォルダのコピー
//
//############################################################################################
    public void copyFolderFrom(
        final List<String> fromTags,
        final List<String> toParentTags,
        final List<String> toParentChildrenOrder,
        final boolean withCopyDocuments,
        SdSuccessBlock success,
        SdFailureBlock failure)
    {
        // The sync-needed flag is cleared before anything else, so it is cleared even when the
        // copy later fails on a discarded context, a lock or a check.
        clearNeedSyncFlag();

        SdManagedObjectContext managedObjectContext = m_managedObjectContextManager.createChildContext();
        try {
            if (managedObjectContext == null) {
                callFailure(failure, new SdError(DvmErrCode.DriveIsDiscardError));
                return;
            }
            if (m_locked) {
                callFailure(failure, new SdError(DvmErrCode.DriveIsLockedError));
                return;
            }

            // The manager is held in a final local so the anonymous blocks below can use it.
            final SdDriveContentsMOManager moMgr = m_managedObjectManager;

            // One timestamp is shared by every folder and document written in this copy.
            final Date nowDate = new Date();

            final SdValue err = new SdValue();

            managedObjectContext.performBlock(new SdBlock<Void>() {
                @Override
                public Void call() throws Exception {

                    // 移動元情報
                    //  e.g. fromTags = A/B/C の場合
                    final String fromName = fromTags.get(fromTags.size()-1);  // 末尾のタグ("C")
                    ArrayList<String> fromParentTags = new ArrayList<String>(fromTags);
                    SdUtils.removeLast(fromParentTags);                       // 末尾のタグを除いた親タグホルダ(["A","B"])
                    String fromPath = SdUtils.pathFromTags(fromTags);         // 移動元base path ("//A/B/C/")
                    String fromParentPath = SdUtils.pathFromTags(fromParentTags); // 移動元親base path ("//A/B/")

                    // 移動先情報
                    //  e.g. toParentTags = X/Y の場合
                    List<String> toTags = new ArrayList<String>(toParentTags);
                    toTags.add(fromName);                                    // 移動先タグ("X/Y/C")
                    String toParentPath = SdUtils.pathFromTags(toParentTags);// 移動先親base path ("//X/Y/")
                    String toPath = SdUtils.pathFromTags(toTags);            // 移動先base path ("//X/Y/C/")

                    // 移動元のディレクトリ
                    final SdMOFolder moFromFolder;
                    // 移動先の親ディレクトリ
                    final SdMOFolder moToParentFolder;

                    // ＜事前チェック＞
                    if (!fromPath.equals(toParentPath))
                    {
                        // 移動元フォルダが存在するかチェック
                        moFromFolder = moMgr.getFolderById(fromPath, managedObjectContext);
                        if (moFromFolder == null || moFromFolder.getDeleteFlag()) {
                            err.setValue(new SdError(DvmErrCode.FolderNotExistsError)); //移動元フォルダが存在しない→エラー
                            return null;
                        }
                        // 移動元の親フォルダをチェック
                        SdMOFolder moFromParent = moMgr.getFolder2ById(fromParentPath, managedObjectContext);
                        if (moFromParent == null || moFromParent.getDeleteFlag()) {
                            err.setValue(new SdError(DvmErrCode.FolderNotExistsError)); //移動元の親フォルダが存在しない→エラー
                            return null;
                        }
                        // 移動先の親フォルダをチェック
                        moToParentFolder = moMgr.getFolder2ById(toParentPath, managedObjectContext);
                        if (moToParentFolder == null || moToParentFolder.getDeleteFlag()) {
                            err.setValue(new SdError(DvmErrCode.FolderNotExistsError)); //移動先の親フォルダが存在しない→エラー
                            return null;
                        }

                        // 移動先の親にすでに存在するタグ→エラー
                        if (toParentTags.contains(fromName)) {
                            err.setValue(new SdError(DvmErrCode.TagAlreadyExistInParentError));
                            return null;
                        }

                        /* 移動先
                           - 移動元フォルダからの階層の深さ(depth)を取得します。
                           - 移動先フォルダの階層の深さ(depth)と合わせて200を超えてはいけない。
                           - 移動先の親フォルダの直下のフォルダ数の制限に達していないかチェックします。
                        */
                        // ＜ディレクトリ構造のチェック＞
                        // 適用後の階層の深さが200以下であること
                        List<SdMOFolder> moDpfromList = moMgr.getFoldersWithoutDeletedUnder(fromPath, false, 0, 1, managedObjectContext);
                        // This is the number of levels below the copied folder, taken from the
                        // first folder the query returns. For example, if that folder sits at
                        // depth 5 under A/B/C (3 tags), the copied tree adds 2 levels, and a
                        // destination X/Y/C (3 tags) would reach 5.
                        int depthOfMovedDir = moDpfromList.size() > 0 ? (moDpfromList.get(0).getDepth() - fromTags.size()):0; // 移動するフォルダの階層の深さ
                        // The limit applies to the depth after the copy: the destination path
                        // including the copied folder's own tag, plus the levels beneath it. A
                        // result of exactly 200 is still allowed.
                        if ((toTags.size() + depthOfMovedDir) > 200) {
                            err.setValue(new SdError(DvmErrCode.FolderDepthLimitError)); // 移動先タグを含む階層の深さが200を超えるためコピーできない
                            return null;
                        }
                        // 移動先のタグと兄弟のタグの数が200以下であること
                        List<String> toSubFolderNameList = moMgr.getSubFolderNamesWithoutDeletedOnFolder(toParentTags, managedObjectContext);
                        // The +1 counts the folder being added, so a parent that already has 200
                        // live subfolders rejects the copy.
                        if (toSubFolderNameList.size() + 1 > 200) {
                            err.setValue(new SdError(DvmErrCode.FolderSiblingLimitError));
                            return null;
                        }

                        //### フォルダの個数の制限値のチェック ###
                        // 適用後の全体のディレクトリの数が1,000以下であること
                        long addedFolderCount = moMgr.getFolderCountWithoutDeletedUnder(fromPath, toParentTags, managedObjectContext);
                        // A non-zero count from this lookup is reported as a duplicate tag, not as
                        // a count-limit failure. It must run before the total-count check, which
                        // assumes nothing is being merged.
                        if (addedFolderCount > 0) { // コピー先直下にすでに同名のタグがある
                            err.setValue(new SdError(DvmErrCode.TagAlreadyExistInParentError));
                            return null;
                        }

                        long folderCount = moMgr.getFolderCountWithoutDeleted(managedObjectContext);// 現在のフォルダ総数
                        long movedFolderCount = moMgr.getFolderCountWithoutDeletedUnder(fromPath, managedObjectContext);// 移動するフォルダ数
                        // The copied root is counted once on top of the live folders below it. For
                        // example, 900 existing folders + 1 + 99 below = 1000 passes, and one more
                        // folder fails.
                        if (folderCount+1+movedFolderCount > 1000) { // 常に+1はコピー先のルートフォルダの分
                            err.setValue(new SdError(DvmErrCode.FolderCountLimitError));
                            return null;
                        }
                    }
                    else {
                        err.setValue(new SdError(DvmErrCode.CopyFolderAlreadyExistsError));
                        return null;
                    }

                    // ＜トランザクション内処理＞
                    // ディレクトリとドキュメント情報をコピー
                    try {
                        managedObjectContext.callInTransaction(new Callable<Void>() {
                            public Void call() throws Exception {

                                // フォルダの追加
                                List<String> newFolderTags;

                                // This runs again inside the transaction, because the destination
                                // may have appeared since the checks above ran. A live folder
                                // there is an error. A deleted row is reused and revived, not
                                // inserted again.
                                SdMOFolder moFromFolderDuplicate = moMgr.getFolderById(toPath, managedObjectContext);
                                if (moFromFolderDuplicate != null && !moFromFolderDuplicate.getDeleteFlag()) {// タグが重複
                                    err.setValue(new SdError(DvmErrCode.TagAlreadyExistsInSiblingError));
                                    return null;
                                }

                                SdMOFolder moToFolder = moFromFolderDuplicate;
                                if (moToFolder == null) {
                                    moToFolder = new SdMOFolder();
                                    moToFolder.setAbsPath(toPath);
                                }
                                // The new root keeps the source folder's children order as its
                                // own, so the copied subfolders appear in the same order as in the
                                // source.
                                newFolderTags = toTags;
                                String newCurrentName = newFolderTags.get(newFolderTags.size()-1);
                                moToFolder.setDepth(toTags.size());// depth
                                String children_order = moFromFolder.getChildrenOrder();
                                moToFolder.setChildrenOrder(children_order);
                                moToFolder.setChildrenOrderUpdate(nowDate);
                                moToFolder.setChildrenOrderUpdateFlag(true);
                                moToFolder.setUpdate(nowDate);
                                moToFolder.setUpdateFlag(true);
                                moToFolder.setDeleteFlag(false);
                                moToFolder.setName(newCurrentName);
                                moMgr.createOrUpdateFolder(moToFolder, managedObjectContext);

                                // コピー先親フォルダのchildren_orderを更新
                                List<String> toParentSubFolderNameList = moMgr.getSubFolderNamesWithoutDeletedOnFolder(toParentTags, managedObjectContext);
                                // The caller's order for the destination parent is filtered to
                                // names that exist as live subfolders. The parent query runs after
                                // the new folder is saved, so the new tag is included only if the
                                // caller's order lists it.
                                List<String> textTags = SdUtils.matchOrderWithTagList(toParentSubFolderNameList, toParentChildrenOrder);// listTagsに存在しないタグ名を除去したorder
                                moToParentFolder.setChildrenOrder(SdUtils.pathFromTags(textTags));
                                moToParentFolder.setChildrenOrderUpdate(nowDate);
                                moToParentFolder.setChildrenOrderUpdateFlag(true);
                                moMgr.updateFolder(moToParentFolder, managedObjectContext);

                                return null;
                            }
                        });
                    } catch (SQLException e) {
                        CmLog.error("[SdDriveDocumentManager] :: ERROR copyFolderFrom:%s", e.getMessage());
                        err.setValue(new SdError(DvmErrCode.DataSaveFailedError));
                        return null;
                    }

                    // The transaction body reports a duplicate through err rather than by
                    // throwing. This stops the method before any subfolders or documents are
                    // touched.
                    if (err.getValue() != null) {
                        return null;
                    }

                    // 配下のフォルダをコピー先に作成する

                    {
                        long offset = 0;
                        int limit = 1000;
                        while (true) {
                            // Subfolders are read in pages of 1000, each page written in its own
                            // transaction. A failed page leaves the earlier pages committed.
                            final List<SdMOFolder> moFolders = moMgr.getFoldersWithoutDeletedUnder(fromPath, true, offset, limit, managedObjectContext);
                            if (moFolders.size() == 0) {
                                break;// 全てのフォルダの編集完了
                            }
                            try {
                                managedObjectContext.callInTransaction(new Callable<Void>() {
                                    public Void call() throws Exception {
                                        for (SdMOFolder moFolderEntry : moFolders) {
                                            // Each subfolder is re-rooted by swapping the source
                                            // prefix for the destination path. For example, with
                                            // source //A/B/C/ and destination //X/Y/C/, the folder
                                            // //A/B/C/D/ becomes //X/Y/C/D/.
                                            String newPath = toPath + moFolderEntry.getAbsPath().substring(fromPath.length());
                                            List<String> newAbsTags = SdUtils.tagsFromPath(newPath);

                                            // A deleted row already at the new path is revived and
                                            // overwritten instead of being inserted twice.
                                            SdMOFolder moNewFolder = moMgr.getFolderById(newPath, managedObjectContext);
                                            if (moNewFolder == null) {
                                                moNewFolder = new SdMOFolder();
                                                moNewFolder.setAbsPath(newPath);
                                            }
                                            moNewFolder.setDepth(newAbsTags.size());
                                            moNewFolder.setChildrenOrder(moFolderEntry.getChildrenOrder());
                                            // The copied subfolders get an empty origin order,
                                            // while their current children order is taken from the
                                            // source folder.
                                            moNewFolder.setChildrenOrderOrigin("");
                                            moNewFolder.setChildrenOrderUpdate(nowDate);
                                            moNewFolder.setChildrenOrderUpdateFlag(true);
                                            moNewFolder.setName(newAbsTags.get(newAbsTags.size()-1));
                                            moNewFolder.setUpdate(nowDate);
                                            moNewFolder.setUpdateFlag(true);
                                            moNewFolder.setDeleteFlag(false);
                                            moMgr.createOrUpdateFolder(moNewFolder, managedObjectContext);
                                        }
                                        return null;
                                    }
                                });
                            } catch (SQLException e) {
                                CmLog.error("[SdDriveDocumentManager] :: ERROR copyFolderFrom:%s", e.getMessage());
                                err.setValue(new SdError(DvmErrCode.DataSaveFailedError));
                                return null;
                            }
                            // A short page means the last page was read, which saves one empty
                            // query.
                            if (moFolders.size() < limit) {
                                break;// 全てのフォルダの編集完了
                            }
                            offset += limit;
                        }
                    }

                    if (withCopyDocuments == false) {
                        return null;// ドキュメントのコピーをしない場合、終了処理に移行
                    }

                    // ドキュメントのコピー
                    int limit = 1000;
                    while (true) {
                        // Documents are always read from offset 0. Each pass repeats until a page
                        // is empty or shorter than the limit.
                        List<SdMODocument> moDocuments = moMgr.getDocumentsWithoutDeletedUnder(fromTags, 0, limit, managedObjectContext);
                        if (moDocuments.size() == 0) {
                            break;// 全てのドキュメントの編集完了
                        }

                        try {
                            managedObjectContext.callInTransaction(new Callable<Void>() {
                                public Void call() throws Exception {

                                    for (SdMODocument moDocument : moDocuments) {
                                        //Tag追加
                                        boolean tagUpdated = false;
                                        // Only the map's keys are used, as a set of the tag names
                                        // the document already carries. This stops the same tag
                                        // from being added twice.
                                        Map<String,Object> tagSet = new HashMap<String,Object>();
                                        for (SdMODocumentTag eachTag : moDocument.getTags()) {
                                            tagSet.put(eachTag.getName(), SdUtils.NULL_OBJECT);
                                        }
                                        // A document is "copied" by giving it the destination
                                        // parent's tags, so the same document also appears under
                                        // the destination tree. No new document row is created.
                                        for (String tagName : toParentTags) {
                                            if (!tagSet.containsKey(tagName)) {
                                                tagSet.put(tagName, SdUtils.NULL_OBJECT);

                                                SdMODocumentTag tag = new SdMODocumentTag(moDocument, tagName);
                                                moMgr.createDocumentTag(tag, managedObjectContext);
                                                tagUpdated = true;
                                            }
                                        }
                                        // The document row is updated only when at least one tag
                                        // was added, so documents that already carry every tag
                                        // keep their update time.
                                        if (tagUpdated) {
                                            moDocument.setTagsUpdate(nowDate);
                                            moDocument.setTagsUpdateFlag(true);
                                            moMgr.updateDocument(moDocument, managedObjectContext);
                                        }
                                    }
                                return null;
                                }
                            });
                        } catch (SQLException e) {
                            CmLog.error("[SdDriveDocumentManager] :: ERROR copyFolderFrom:%s", e.getMessage());
                            err.setValue(new SdError(DvmErrCode.DataSaveFailedError));
                            return null;
                        }

                        if (moDocuments.size() < limit) {
                            break;// 全てのドキュメントの編集完了
                        }
                    }

                    //終了処理
                    return null;
                }
            });
            // Every failure inside the block is passed back through err, and the callbacks are
            // called only here. A thrown exception instead ends with UnkownError.
            if (err.getValue() == null) {
                callSuccess(success, new HashMap<String, Object>());
            } else {
                callFailure(failure, (SdError)err.getValue());
            }
        } catch (Exception e) {
            CmLog.error("[SdDriveDocumentManager] :: ERROR copyFolderFrom: %s", e.getMessage());
            callFailure(failure, new SdError(DvmErrCode.UnkownError));
        } finally {
            // The child context is closed on every path, including the early returns for a locked
            // drive or failed checks.
            if (managedObjectContext != null) {
                managedObjectContext.close();
            }
        }
    }

    //============================================================================================
    /// 指定パス以下のフォルダ配列を取得
    /// @param parentPath 親フォルダ
    /// @return フォルダ情報リスト 指定パスの直下に存在するフォルダがリストに格納されて返ります。
    /// @params のDvmFolderBeanからタグ情報が取得できます。例えば"/A/B/C/"のパスは、タグ["A","B","C"]として取得できます。
    /// @params なお、指定したパスより深い階層は取得できません。
    //--------------------------------------------------------------------------------------------
    public List<DvmFolderBean> getSubFolderList(String parentPath)
    {
        List<DvmFolderBean> folders = new ArrayList<DvmFolderBean>();
        SdManagedObjectContext managedObjectContext = m_managedObjectContextManager.createChildContext();
        try {
            if (managedObjectContext == null) {
                return folders;
            }

            try {
                // A missing or deleted parent gives an empty list, not an error. Exceptions are
                // logged and give whatever list was built so far.
                SdMOFolder moParentFolder = m_managedObjectManager.getFolder2ById(parentPath, managedObjectContext);
                if (moParentFolder == null || moParentFolder.getDeleteFlag()) {
                    // パスが存在しない場合は、空リストを返却
                    return folders;
                }

                List<SdMOFolder> subFolders = m_managedObjectManager.getSubFoldersWithoutDeletedByParentPath(parentPath, managedObjectContext);

                // タグ名とMOFolderのMap作成
                Map<String,SdMOFolder> moFolderMap = new HashMap<String,SdMOFolder>();
                for (SdMOFolder folderEntry : subFolders) {
                    moFolderMap.put(folderEntry.getName(), folderEntry);
                }

                // タグの並びの文字列からOrderを取得
                List<String> tagNameOrder = SdUtils.tagsFromPath(moParentFolder.getChildrenOrder());

                // orderに並び替え
                for (String tagName : tagNameOrder) {
                    SdMOFolder moFolder = moFolderMap.get(tagName);
                    if (moFolder == null) {
                        // データベースに存在しないフォルダは取り扱わない
                        continue;
                    }
                    // A folder placed by the order is removed from the map, so only folders
                    // missing from the order remain for the loop below.
                    moFolderMap.remove(tagName);
                    folders.add(DvmFolderBean.beanWithAbsPath(moFolder.getAbsPath(),SdUtils.tagsFromPath(moFolder.getChildrenOrder())));
                }

                // orderに存在しないフォルダ
                for (SdMOFolder moFolder : moFolderMap.values()) {
                    //上に追加
                    folders.add(0, DvmFolderBean.beanWithAbsPath(moFolder .getAbsPath(),SdUtils.tagsFromPath(moFolder .getChildrenOrder())));
                }
            } catch (Exception e) {
                CmLog.error("[SdDriveDocumentManager] :: ERROR getSubFolderList: %s", e.getMessage());
            }
            return folders;
        } finally {
            if (managedObjectContext != null) {
                managedObjectContext.close();
            }
        }
    }

    //============================================================================================
    /// タグとフォルダ構成が一致するかどうかを調べ、一致するフォルダパスを取得する。完全に一致していなくても、階層の途中で一致不一致が分かれた際は、その手前まで一致しているとみなしてパスを返す
    /// @return フォルダ名
    //--------------------------------------------------------------------------------------------
    public List<String> getAbsPathMatchTags(List<String> tags)
    {
        List<String> absPath = new ArrayList<String>();
        SdManagedObjectContext managedObjectContext = m_managedObjectContextManager.createChildContext();
        try {
            if (managedObjectContext == null) {
                return absPath;
            }

            try {
                // Only the map's keys are used, as a set for membership tests. Duplicate tags
                // collapse.
                Map<String,Object> tagSet = new HashMap<String,Object>();
                for (String tag : tags) {
                    tagSet.put(tag, SdUtils.NULL_OBJECT);
                }

                // The walk starts from a null path. Each pass descends into the first child, in
                // the parent's children order, whose name is in the given tags.
                String currentPath = null;
                Boolean matched = false;
                while (true)
                {
                    SdMOFolder moParentFolder = m_managedObjectManager.getFolder2ById(currentPath, managedObjectContext);
                    if (moParentFolder == null || moParentFolder.getDeleteFlag()) { // パスが存在しない
                        break;
                    }

                    // 子フォルダリストを取得
                    List<SdMOFolder> subMODirs = m_managedObjectManager.getSubFoldersWithoutDeletedByParentPath(currentPath, managedObjectContext);

                    // タグ名とMOのMapを作成
                    Map<String,SdMOFolder> tagNameToMODir = new HashMap<String,SdMOFolder>();
                    for (SdMOFolder eachdir : subMODirs) {
                        tagNameToMODir.put(eachdir.getName(), eachdir);
                    }

                    // タグ名の並びを取得
                    List<String> childTagNameOrder = SdUtils.tagsFromPath(moParentFolder.getChildrenOrder());

                    // 並び順に一致するタグを探す
                    matched = false;
                    for (String eachTagID : childTagNameOrder) {
                        SdMOFolder eachMODir = tagNameToMODir.get(eachTagID);
                        if (eachMODir == null) { // データベースに存在しなかったタグは弾く
                            continue;
                        }
                        if (tagSet.containsKey(eachTagID)) {
                            absPath.add(eachMODir.getName());
                            matched = true;
                            currentPath = eachMODir.getAbsPath();
                            break;
                        }
                    }
                    // The walk stops at the first level with no matching child, and the path
                    // matched up to that level is returned. Because only the first match per level
                    // is followed, other branches are never tried.
                    if (!matched) {
                        break;
                    }
                }
            } catch (Exception e) {
                CmLog.error("[SdDriveDocumentManager] :: ERROR getAbsPathMatchTags: %s", e.getMessage());
            }
            // 終了処理
            return absPath;
        } finally {
            if (managedObjectContext != null) {
                managedObjectContext.close();
            }
        }
    }

    //============================================================================================
    /// ドキュメントが2カ所以上のフォルダに表示されているかどうかを返します。
    ///
    ///  表示されるとは以下の状態を表します
    ///
    ///  タグtag1,tag2が付与されたドキュメントDocAが存在し、
    ///  表示フォルダが
    ///  A &gt; tag1 &gt; tag2
    ///  A &gt; tag2 &gt; tag1
    ///  のような場合、フォルダ/A/tag1/、/A/tag2/の下にドキュメントDocAは表示される
    ///
    /// @return 2箇所以上のフォルダに表示される場合trueが返ります。
    //--------------------------------------------------------------------------------------------
    public boolean isDisplayedMultiFolders(String documentId)
    {
        if (documentId == null) {
            return false;
        }

        List<String> documentTagNameList = getTagNameListForDocument(documentId);

        // A document with fewer than two tags is treated as shown in at most one folder here.
        if (documentTagNameList.size() <2) {
            return false;
        }

        // The search starts at the root path "/" with a count of zero.
        int displayedFolderCount = isDisplayedMultiFoldersCore(documentId, documentTagNameList, "/", 0);

        return (displayedFolderCount>1) ? true:false;
    }

    private int isDisplayedMultiFoldersCore(final String documentId, List<String> documentTagNameList, final String folderId, int depthCount)
    {
        // With no tags left to follow, the count so far is returned unchanged.
        if (documentTagNameList == null || documentTagNameList.size() == 0) {
            return depthCount;
        }

        List<DvmFolderBean> folderList = getSubFolderList(folderId);
        Iterator<String> iter = documentTagNameList.iterator();
        while (iter.hasNext()) {
            DvmFolderBean bean = null;

            String documentTagName = iter.next();
            boolean found = false;
            for (int i=0; i<folderList.size(); i++) {
                bean = folderList.get(i);
                if (documentTagName.equals(bean.getFolderName())) {
                    found = true;
                    break;
                }
            }
            if (found) { // フォルダが存在した場合
                // 同じパスにそのドキュメントがあるかどうかチェック
                List<String> documentIds = getDocumentIds(SdUtils.tagsFromPath(bean.getAbsPath()), null, 0,0);
                // When the document is listed directly in this folder, it counts as one display
                // place and the search does not go deeper down this tag.
                if (documentIds.contains(documentId)) {
                    depthCount += 1;
                    continue;
                }

                List<String> documentTagNameList2 = new ArrayList<String>(documentTagNameList);
                // The tag just followed is removed for the deeper search, so no tag is used twice
                // on one path.
                documentTagNameList2.remove(documentTagName);
                depthCount = isDisplayedMultiFoldersCore(documentId, documentTagNameList2, bean.getAbsPath(),depthCount);
                // The search stops as soon as two places are found. The caller only needs to know
                // whether there are more than one.
                if (depthCount > 1) {
                    return depthCount;
                }
            }
        }
        return depthCount;
    }

    //--------------------------------------------------------------------------------------------
    /// 指定パスのフォルダが存在するかどうかを返す。
    ///
    //--------------------------------------------------------------------------------------------
    public boolean existsFolder(String absPath)
    {
        SdManagedObjectContext managedObjectContext = m_managedObjectContextManager.createChildContext();
        try {
            if (managedObjectContext == null) {
                return false;
            }

            SdMOFolder moFolder;
            try {
                // A folder that exists only as a deleted row counts as absent. Lookup errors are
                // logged and give false.
                moFolder = m_managedObjectManager.getFolder2ById(absPath, managedObjectContext);
                if (moFolder == null) {
                    return false;
                }
                if (moFolder.getDeleteFlag()) {
                    return false;
                }
                return true;
            } catch (Exception e) {
                CmLog.error("[SdDriveDocumentManager] :: ERROR existsFolder: %s", e.getMessage());
            }
            return false;
        } finally {
            if (managedObjectContext != null) {
                managedObjectContext.close();
            }
        }
    }

    ///============================================================================================

    protected boolean m_locked;
    protected SdDriveContentsMOCManager m_managedObjectContextManager;
    protected SdDriveContentsMOManager m_managedObjectManager;
}
