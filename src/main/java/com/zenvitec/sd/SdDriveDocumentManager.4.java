package com.zenvitec.sd;
import com.zenvitec.cm.CmException;
import com.zenvitec.cm.CmLog;
import com.zenvitec.cm.TimeUtils;
import com.zenvitec.dm.fw.DmUtils;
import com.zenvitec.dm.impl.contents.DmLibraryDocumentTemplateContentsManager;
import com.zenvitec.dm.impl.contents.DmLibrarySheetTemplateContentsManager;
import com.zenvitec.dvm.DvmErrCode;
import com.zenvitec.dvm.fw.IDvmDocumentEditor;
import com.zenvitec.nt.NtDocument;
import com.zenvitec.nt.NtDocumentSettings;
import com.zenvitec.nt.doceditor.NtDocumentEditor;
import com.zenvitec.sd.entities.SdMODocument;
import com.zenvitec.sd.entities.SdMODocumentTag;
import com.zenvitec.sd.entities.SdMOUtils;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.Callable;

/**
 * Document operations on the drive: creating documents from templates, importing and exporting a
 * document's binary data, and copying or moving documents between folders by rewriting their tags.
 */
public class SdDriveDocumentManager
{
    protected SdDriveContentsMOCManager m_managedObjectContextManager;

    protected SdDriveContentsMOManager m_managedObjectManager;

    /**
     * テンプレートから文書コピー作成
     */
    public void copyDocumentFromTemplate (String docId, ArrayList<Object> tags, SdSuccessBlock success, SdFailureBlock failure)
    {
        // 引数チェック
        if (docId == null) {
            this.callFailure(failure, new SdError(DvmErrCode.ArgumentIsNilError));
            return;
        }

        SdManagedObjectContext mocIntern = m_managedObjectContextManager.createChildContext();
        String newDocId = null;
        try {
            newDocId = generateDocumentId(mocIntern);
            // The new id is locked before any template data is read, so another operation cannot
            // claim the same id while the document is being set up.
            boolean locked = lockDocument(newDocId);
            if (!locked) {
                this.callFailure(failure, new SdError(DvmErrCode.DocumentIsLockedError));
                return;
            }
            
            // テンプレートデータの取得
            DmLibraryDocumentTemplateContentsManager dcm = DmLibraryDocumentTemplateContentsManager.getInstance();
            if (!dcm.existsContentsData(docId, "documenttemplate")) {
                this.unlockDocument(newDocId);
                this.callFailure(failure, new SdError(DvmErrCode.DocumentNotFoundError));
                return;
            }
            
            String path = dcm.getContentsFilePath(docId, "documenttemplate");
            IDvmDocumentEditor editor = new NtDocumentEditor();
            editor.openStateFile(newDocId, this.internalDriveId(), new File(path), false);
            
            // The initialisation resets tags to an empty list. Caller-supplied tags are therefore
            // applied afterwards, so they are not overwritten.
            doInitMetaData(editor);
            if (tags != null) {
                editor.setMetaData("tags", tags);
            }

            Map<String, Object> args = new HashMap<String, Object>();
            args.put("editor", editor);
            // callSuccess runs inside the try block. An exception thrown by the success callback
            // unlocks the id and also triggers the failure callback.
            callSuccess(success, args);
        } catch (Exception e) {
            this.unlockDocument(newDocId);
            this.callFailure(failure, new SdError(DvmErrCode.DocumentNotOpenError));
            return;
        } finally {
            if (mocIntern != null) {
                mocIntern.close();
            }
        }
    }

    /**
     * Gives an opened editor new-document metadata: a title built from the current time, template
     * set to false, creation and update times equal, no tags, and an automatic thumbnail. Any
     * failure is logged and rethrown as CmException.
     */
    public static void doInitMetaData (IDvmDocumentEditor docEditor) throws CmException
    {
        try {
            // デフォルトの値で最初のタイトルが決まる。
            String title = NtDocument.getValidDocumentTitle(TimeUtils.getDateStringNowForTitle(), "-");
            double now = DmUtils.nowDateAsNumber();
            docEditor.setMetaData("title", title);
            docEditor.setMetaData("template", false);
            docEditor.setMetaData("create", now);
            docEditor.setMetaData("update", now);
            docEditor.setMetaData("tags", new ArrayList<Object>());
            
            NtDocumentSettings ds = docEditor.getDocumentSettings();
            ds.setThumbnailType(NtDocumentSettings.DocThumbnailType.Auto);
            // The thumbnail is cleared so that, with the Auto type, it is not carried over from
            // the template.
            ds.setThumbnail(null);
        } catch (Exception e) {
            CmLog.error("[SdDriveDocumentManager] :: ERROR doInitMetaData : %s", e.getMessage());
            throw new CmException("ERROR doInitMetaData", e);
        }
    }

    /**
     * テンプレートから文書コピー作成
     */
    public void copyDocumentFromSheetTemplate (String docId, ArrayList<Object> tags, SdSuccessBlock success, SdFailureBlock failure)
    {
        // 引数チェック
        if (docId == null) {
            this.callFailure(failure, new SdError(DvmErrCode.ArgumentIsNilError));
            return;
        }

        SdManagedObjectContext mocIntern = m_managedObjectContextManager.createChildContext();
        String newDocId = null;
        try {
            newDocId = generateDocumentId(mocIntern);
            boolean locked = lockDocument(newDocId);
            if (!locked) {
                this.callFailure(failure, new SdError(DvmErrCode.DocumentIsLockedError));
                return;
            }
            
            // テンプレートデータの取得
            DmLibrarySheetTemplateContentsManager dcm = DmLibrarySheetTemplateContentsManager.getInstance();
            if (!dcm.existsContentsData(docId, "sheettemplate")) {
                this.unlockDocument(newDocId);
                this.callFailure(failure, new SdError(DvmErrCode.DocumentNotFoundError));
                return;
            }
            
            String path = dcm.getContentsFilePath(docId, "sheettemplate");
            IDvmDocumentEditor editor = new NtDocumentEditor();
            editor.openStateFile(newDocId, this.internalDriveId(), new File(path), false);
            
            doInitMetaData(editor);
            if (tags != null) {
                editor.setMetaData("tags", tags);
            }

            Map<String, Object> args = new HashMap<String, Object>();
            args.put("editor", editor);
            callSuccess(success, args);
        } catch (Exception e) {
            this.unlockDocument(newDocId);
            this.callFailure(failure, new SdError(DvmErrCode.DocumentNotOpenError));
            return;
        } finally {
            if (mocIntern != null) {
                mocIntern.close();
            }
        }
    }

    /**
     * 外部のファイルを文書データとして取り込む
     * Load
     */
    public void saveDocumentBinaryFileToStorage (File binFile, String docId) throws IOException 
    {
        // A missing source file is silently ignored, and the stored data stays unchanged.
        if (!binFile.exists()) {
            return;
        }
        
        File docBinFile = new File(this.contentsPathWithDocId(docId));
        // もし文書データフォルダが無ければ作成
        if (!docBinFile.getParentFile().exists()) {
            // mkdir creates only the last directory, so the grandparent of the contents path must
            // already exist.
            docBinFile.getParentFile().mkdir();
        }

        // 一度tempフォルダにコピーしてからファイル名を変える。
        int len;
        // The data is copied into the temp directory first, so a failed or partial read never
        // touches the stored file. The stored file is replaced only by the rename at the end.
        File tmpFile = File.createTempFile("mmj.sd.savedoc.", ".tmp", SdUtils.getTempDir());
        FileInputStream fis = new FileInputStream(binFile);
        FileOutputStream os = new FileOutputStream(tmpFile);
        
        byte[] buf = new byte[8192];
        while (-1 != (len = fis.read(buf))) {
            os.write(buf, 0, len);
        }
        
        fis.close();
        os.close();
        
        // If the old data cannot be deleted, the method stops and the stored file keeps its
        // previous contents.
        if (docBinFile.exists() && !docBinFile.delete()) {
            // 元データ削除失敗
            CmLog.warn("failed remove org data from path=%s", docBinFile.getPath());
            return;
        }
        
        if (!tmpFile.renameTo(docBinFile)) {
            // 新データリネーム失敗
            CmLog.warn("failed rename new data from path=%s", tmpFile.getPath());
        }
    }

    /**
     * 文書データを指定パスへ出力する。
     */
    public boolean exportDocumentBinaryFromStorage (final String docId, final String exportFilePath)
    {
        String docContentsPath = contentsPathWithDocId(docId);
        File sour = new File(docContentsPath);
        
        if (!sour.exists()) {
            return false;
        }
        
        File dest = new File(exportFilePath);
        if (dest.exists()) {
            dest.delete();
        }
        
        if (!DmUtils.copyFile(sour, dest)) {
            CmLog.warn("exportDocumentBinaryFromStorage: copying %s to %s", sour.getAbsolutePath(), dest.getAbsolutePath());
            return false;
        }
        
        return true;
    }
    
    /**
     * 文書コピー
     */
    public void copyDocument (final List<String>docIds, final List<String>srcTags, final List<String>destTags, SdSuccessBlock success, SdFailureBlock failure) 
    {
        // 同期必要フラグクリア
        this.clearNeedSyncFlag();
        
        // 引数チェック
        if (docIds == null) {
            this.callFailure(failure, new SdError(DvmErrCode.ArgumentIsNilError));
            return;
        }
        
        SdManagedObjectContext childContext = m_managedObjectContextManager.createChildContext();
        try {
            if (childContext != null) {
                final SdDriveContentsMOManager moMgr = m_managedObjectManager;
                final Date nowDate = new Date();
                final SdValue err = new SdValue();
                childContext.performBlock(new SdBlock<Void>() {
                    @Override
                    public Void call () throws Exception
                    {
                        List<String> fromSubTags = moMgr.getSubFolderNamesWithoutDeletedOnFolder(srcTags, childContext);
                        List<String> toSubTags = moMgr.getSubFolderNamesWithoutDeletedOnFolder(destTags, childContext);
                        
                        // タグ取得用のチェックマップ作成
                        Map<String, Object> tagCheckMap = new HashMap<String, Object>();
                        for (String tag : moMgr.getTagNameListWithoutDeleted(childContext)) {
                            tagCheckMap.put(tag, SdUtils.NULL_OBJECT);
                        }
                        
                        // タグ指定でコピー可能かのチェック
                        for (String docId : docIds) {
                            // コピー対象となる文書の取得
                            SdMODocument moDoc = moMgr.getDocumentById(docId, childContext);
                            if (moDoc == null) {
                                // 文書が見つからない
                                err.setValue(new SdError(DvmErrCode.DocumentNotFoundError));
                                // Returning from the block after setting err skips the
                                // transaction. The caller then reports this error instead of
                                // success.
                                return null;
                            }

                            List<String> before = new ArrayList<String>();
                            for (SdMODocumentTag moDT : moDoc.getTags()) {
                                before.add(moDT.getName());
                            }
                            
                            List<String> after = new ArrayList<String>(before);
                            
                            Map<String, Object> befCheckMap = new HashMap<String, Object>();
                            for (String befTag : before) {
                                befCheckMap.put(befTag, SdUtils.NULL_OBJECT);
                            }
                            
                            for (String destTag : destTags) {
                                if (tagCheckMap.containsKey(destTag)) {
                                    if (!befCheckMap.containsKey(destTag)) {
                                        after.add(destTag);
                                    }
                                }
                            }
                            
                            // コピー先
                            if (!SdUtils.exsitsDocumentOnFolder(destTags, toSubTags, after)) {
                                err.setValue(new SdError(DvmErrCode.CopyDocumentToFolderError));
                                return null;
                            }
                            
                            // コピー元
                            if (!SdUtils.exsitsDocumentOnFolder(srcTags, fromSubTags, after)) {
                                err.setValue(new SdError(DvmErrCode.CopyDocumentToFolderError));
                                return null;
                            }
                        }
                        
                        // The second pass repeats the tag calculation from the first pass. The two
                        // must stay identical, or documents could be saved in a state the checks
                        // never approved.
                        try {
                            childContext.callInTransaction(new Callable<Void>() {
                                @Override
                                public Void call () throws Exception
                                {
                                    for (String docId : docIds) {
                                        // コピー対象となる文書の取得
                                        SdMODocument moDoc = moMgr.getDocumentById(docId, childContext);

                                        List<String> before = new ArrayList<String>();
                                        for (SdMODocumentTag moDT : moDoc.getTags()) {
                                            before.add(moDT.getName());
                                        }
                                        
                                        List<String> after = new ArrayList<String>(before);
                                        
                                        Map<String, Object> befCheckMap = new HashMap<String, Object>();
                                        for (String befTag : before) {
                                            befCheckMap.put(befTag, SdUtils.NULL_OBJECT);
                                        }
                                        
                                        for (String destTag : destTags) {
                                            if (tagCheckMap.containsKey(destTag)) {
                                                if (!befCheckMap.containsKey(destTag)) {
                                                    after.add(destTag);
                                                }
                                            }
                                        }
                                        
                                        // All existing tag rows are deleted and the full list is
                                        // recreated, so tag rows keep no identity across a copy or
                                        // move.
                                        for (SdMODocumentTag moDT : moDoc.getTags()) {
                                            moMgr.deleteDocumentTag(moDT, childContext);
                                        }
                                        for (String tag : after) {
                                            SdMODocumentTag moDT = new SdMODocumentTag(moDoc, tag);
                                            moMgr.createDocumentTag(moDT, childContext);
                                        }
                                        
                                        // The tags timestamp and update flag are set together, and
                                        // every document in one call gets the same nowDate.
                                        moDoc.setTagsUpdate(nowDate);
                                        moDoc.setTagsUpdateFlag(true);
                                        
                                        // 文書の更新
                                        moMgr.updateDocument(moDoc, childContext);
                                    }
                                        
                                    return null;
                                }
                            });
                        } catch (SQLException e) {
                            CmLog.error("[SdDriveDocumentManager] :: ERROR copyDocument:%s", e.getMessage());
                            err.setValue(new SdError(DvmErrCode.DataSaveFailedError));
                            return null;
                        }
                        
                        return null;
                    }
                });

                // err stays null only when the validation pass and the transaction both completed.
                // Either callback runs once, after the block returns.
                if (err.getValue() == null) {
                    this.callSuccess(success, new HashMap<String, Object>());
                } else {
                    this.callFailure(failure, (SdError)err.getValue());
                }
            } else {
                // A null child context is reported as a discarded drive, and no work is attempted.
                this.callFailure(failure, new SdError(DvmErrCode.DriveIsDiscardError));
            }
        } catch (Exception e) {
            CmLog.error("[SdDriveDocumentManager] :: ERROR copyDocument: %s", e.getMessage());
            this.callFailure(failure, new SdError(DvmErrCode.UnkownError));
        } finally {
            if(childContext != null) {
                childContext.close();
            }
        }
    }
    
    /**
     * 文書移動
     */
    public void moveDocument (final List<String>docIds, final List<String>srcTags, final List<String>destTags, SdSuccessBlock success, SdFailureBlock failure) 
    {
        // 同期必要フラグクリア
        this.clearNeedSyncFlag();
        
        // 引数チェック
        if (docIds == null) {
            this.callFailure(failure, new SdError(DvmErrCode.ArgumentIsNilError));
            return;
        }
        
        SdManagedObjectContext childContext = m_managedObjectContextManager.createChildContext();
        try {
            if (childContext != null) {
                final SdDriveContentsMOManager moMgr = m_managedObjectManager;
                final Date nowDate = new Date();
                final SdValue err = new SdValue();
                childContext.performBlock(new SdBlock<Void>() {
                    @Override
                    public Void call () throws Exception
                    {
                        List<String> fromSubTags = moMgr.getSubFolderNamesWithoutDeletedOnFolder(srcTags, childContext);
                        List<String> toSubTags = moMgr.getSubFolderNamesWithoutDeletedOnFolder(destTags, childContext);
                        
                        // タグ取得用のチェックマップ作成
                        Map<String, Object> tagCheckMap = new HashMap<String, Object>();
                        for (String tag : moMgr.getTagNameListWithoutDeleted(childContext)) {
                            tagCheckMap.put(tag, SdUtils.NULL_OBJECT);
                        }
                        
                        // タグ指定で移動可能かのチェック
                        for (String docId : docIds) {
                            // 移動対象となる文書の取得
                            SdMODocument moDoc = moMgr.getDocumentById(docId, childContext);
                            if (moDoc == null) {
                                // 文書が見つからない
                                err.setValue(new SdError(DvmErrCode.DocumentNotFoundError));
                                return null;
                            }

                            List<String> before = new ArrayList<String>();
                            for (SdMODocumentTag moDT : moDoc.getTags()) {
                                before.add(moDT.getName());
                            }
                            
                            List<String> after = new ArrayList<String>(destTags);
                            
                            Map<String, Object> befCheckMap = new HashMap<String, Object>();
                            for (String srcTag : srcTags) {
                                befCheckMap.put(srcTag, SdUtils.NULL_OBJECT);
                            }
                            
                            for (String fromSubTag : fromSubTags) {
                                befCheckMap.put(fromSubTag, SdUtils.NULL_OBJECT);
                            }
                            
                            for (String destTag : destTags) {
                                befCheckMap.put(destTag, SdUtils.NULL_OBJECT);
                            }
                            
                            for (String befTag : before) {
                                if (tagCheckMap.containsKey(befTag)) {
                                    if (!befCheckMap.containsKey(befTag)) {
                                        after.add(befTag);
                                    }
                                }
                            }
                            
                            // オプションのビット4が立っている場合はチェックをしない
                            if (!SdUtils.isOnBitFlag(moDoc.getOptions(), 4)) {
                                // 移動先
                                if (!SdUtils.exsitsDocumentOnFolder(destTags, toSubTags, after)) {
                                    err.setValue(new SdError(DvmErrCode.MoveDocumentToFolderError));
                                    return null;
                                }
                                // 移動元
                                if (SdUtils.exsitsDocumentOnFolder(srcTags, fromSubTags, after)) {
                                    err.setValue(new SdError(DvmErrCode.MoveDocumentToFolderError));
                                    return null;
                                }
                            }
                        }
                        
                        try {
                            childContext.callInTransaction(new Callable<Void>() {
                                @Override
                                public Void call () throws Exception
                                {
                                    for (String docId : docIds) {
                                        // 移動対象となる文書の取得
                                        SdMODocument moDoc = moMgr.getDocumentById(docId, childContext);

                                        List<String> before = new ArrayList<String>();
                                        for (SdMODocumentTag moDT : moDoc.getTags()) {
                                            before.add(moDT.getName());
                                        }
                                        
                                        List<String> after = new ArrayList<String>(destTags);
                                        
                                        Map<String, Object> befCheckMap = new HashMap<String, Object>();
                                        for (String srcTag : srcTags) {
                                            befCheckMap.put(srcTag, SdUtils.NULL_OBJECT);
                                        }
                                        
                                        for (String fromSubTag : fromSubTags) {
                                            befCheckMap.put(fromSubTag, SdUtils.NULL_OBJECT);
                                        }
                                        
                                        for (String destTag : destTags) {
                                            befCheckMap.put(destTag, SdUtils.NULL_OBJECT);
                                        }
                                        
                                        for (String befTag : before) {
                                            if (tagCheckMap.containsKey(befTag)) {
                                                if (!befCheckMap.containsKey(befTag)) {
                                                    after.add(befTag);
                                                }
                                            }
                                        }
                                        
                                        for (SdMODocumentTag moDT : moDoc.getTags()) {
                                            moMgr.deleteDocumentTag(moDT, childContext);
                                        }
                                        for (String tag : after) {
                                            SdMODocumentTag moDT = new SdMODocumentTag(moDoc, tag);
                                            moMgr.createDocumentTag(moDT, childContext);
                                        }
                                        
                                        moDoc.setTagsUpdate(nowDate);
                                        moDoc.setTagsUpdateFlag(true);
                                        
                                        // オプションのビット4を解除する
                                        if (SdUtils.isOnBitFlag(moDoc.getOptions(), 4)) {
                                            SdMOUtils.setOptions(nowDate, moDoc, SdUtils.putOffBitFlag(moDoc.getOptions(), 4));
                                            SdMOUtils.setOptionsRelatedInfo(moDoc);
                                        }
                                        
                                        // 文書の更新
                                        moMgr.updateDocument(moDoc, childContext);
                                    }
                                        
                                    return null;
                                }
                            });
                        } catch (SQLException e) {
                            CmLog.error("[SdDriveDocumentManager] :: ERROR moveDocument:%s", e.getMessage());
                            err.setValue(new SdError(DvmErrCode.DataSaveFailedError));
                            return null;
                        }
                        
                        return null;
                    }
                });

                if (err.getValue() == null) {
                    this.callSuccess(success, new HashMap<String, Object>());
                } else {
                    this.callFailure(failure, (SdError)err.getValue());
                }
            } else {
                this.callFailure(failure, new SdError(DvmErrCode.DriveIsDiscardError));
            }
        } catch (Exception e) {
            CmLog.error("[SdDriveDocumentManager] :: ERROR moveDocument: %s", e.getMessage());
            this.callFailure(failure, new SdError(DvmErrCode.UnkownError));
        } finally {
            if(childContext != null) {
                childContext.close();
            }
        }
    }

}
