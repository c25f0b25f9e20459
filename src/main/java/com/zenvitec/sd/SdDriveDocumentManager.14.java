package com.zenvitec.sd;

import com.zenvitec.cm.CmLog;
import com.zenvitec.dvm.DvmDriveManager;
import com.zenvitec.dvm.fw.bean.DvmDocumentMetaDataBean;
import com.zenvitec.sd.cs.SdCloudService;
import com.zenvitec.sd.cs.SdRequestCanceller;
import com.zenvitec.sd.cs.params.SdGetDocumentMetaParams;
import com.zenvitec.sd.cs.response.SdGetDocumentMetaResult;
import com.zenvitec.sd.entities.SdMODocument;
import com.zenvitec.sd.entities.SdMODocumentRoom;
import com.zenvitec.sd.entities.SdMODocumentSearchData;
import com.zenvitec.sd.entities.SdMOPoolDocument;
import com.zenvitec.sd.entities.SdMOUtils;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.Date;
import java.util.Enumeration;
import java.util.concurrent.Callable;
import java.util.zip.CRC32;
import java.util.zip.CheckedInputStream;
import java.util.zip.ZipEntry;
import java.util.zip.ZipFile;
import org.json.JSONObject;

public class SdDriveDocumentManager {

    protected SdDriveContentsMOCManager m_managedObjectContextManager;
    protected SdDriveContentsMOManager m_managedObjectManager;
    protected SdCloudService m_cloudService;

    protected String internalDriveId() {
        return m_managedObjectContextManager.getDriveId();
    }
    protected String internalThumbnailDir() {
        // The thumbnail directory is derived from both the drive ID and the local cache ID.
        return SdDriveDocumentManager.documentThumbnailDirPathWithName(SdDriveDocumentManager.dirNameForDrive(this.internalDriveId(), m_managedObjectContextManager.getLocalCacheId()));
    }
    protected String internalLocationId() {
        return DvmDriveManager.getInstance().getLocationId();
    }
    protected String internalDriveLastUpdateRevision() {
        return DvmDriveManager.getInstance().getLastUpdateRevisionByDriveId(this.internalDriveId());
    }

    public String getDriveId() {
        return this.internalDriveId();
    }




    /**
     * 最新リビジョンのドキュメントが自身のストレージに存在しているかチェックする
     * @param docId	ドキュメントID
     * @param requestCanceller	リクエストキャンセルオブジェクト
     * @return	DvmDocumentManagerにドキュメントが登録されていない場合 null<br>
     * 			それ以外の場合、最新リビジョンのドキュメントがローカルに存在している場合 YES<br>
     * 			ローカルに存在していない場合 NO
     */
    public Boolean isLatestRevision(String docId, SdRequestCanceller requestCanceller) {
        DvmDocumentMetaDataBean ddmdBean = this.getDocumentInfo(docId);

        if (ddmdBean==null) {
            return null;
        }

        // A document with no contents revision is treated as current, and no server request is
        // made.
        if (ddmdBean.getContentsRevision()==null) {
            return Boolean.TRUE;
        }

        // リビジョン情報取得
        SdGetDocumentMetaParams getDocumentMetaParams = new SdGetDocumentMetaParams();
        getDocumentMetaParams.documentId = docId;
        getDocumentMetaParams.setRequestCanceller(requestCanceller);
        getDocumentMetaParams.contentsRevisionOnly = true;
        // Only the contents revision is requested, which keeps the reply small.
        SdGetDocumentMetaResult getDocumentMetaResult = (SdGetDocumentMetaResult)m_cloudService.executeWithAutoLoginFor("executeGetDocumentMetaWithParams", getDocumentMetaParams);
        if (getDocumentMetaResult==null) {
            return null;
        }
        // meta is used only when the reply has no error and echoes the requested document ID.
        Object meta = (getDocumentMetaResult.errorCode==0 && docId.equals(getDocumentMetaResult.documentId) ? getDocumentMetaResult.meta : null);
        if (meta==null) {
            return null;
        }
        String contentsRevision =(String)getDocumentMetaResult.meta.get("contentsRevision");
        // Any mismatch, including a reply with no contentsRevision, counts as not latest.
        if (ddmdBean.getContentsRevision().equals(contentsRevision)) {
            return Boolean.TRUE; // 最新
        } else {
            return Boolean.FALSE; // 最新ではない
        }
    }

    /** 指定パス内のアーカイブファイルを走査し、最新の状態に更新する
     * @param src アーカイブファイル
     */
    private boolean saveDocumentInArchive(File src, final String docId) {
        // The document lock is held for the whole method, and the outer finally always releases
        // it. When the lock cannot be taken, the method returns false without touching the
        // archive.
        if (this.lockDocument(docId) == false) {
            return false;
        }

        boolean bRet = false;
        ZipFile srcZip = null;
        JSONObject metaInfo = null;
        File contentsTmpFile = null;
        String xmlSearchData = null;
        try {
            srcZip = new ZipFile(src);

            Enumeration<? extends ZipEntry> zipEntries = srcZip.entries();

            while (zipEntries.hasMoreElements()) {
                ZipEntry entry = zipEntries.nextElement();
                String entryName = entry.getName();

                if (entryName.equals("meta.json")) {
                    CheckedInputStream in = new CheckedInputStream(srcZip.getInputStream(entry), new CRC32());
                    String json = SdUtils.readStreamAsString(in);
                    in.close();
                    // A stored CRC of -1 means the entry carries no checksum, so the check is
                    // skipped. The stream is closed before getChecksum is read, but the value
                    // still covers every byte read.
                    if (entry.getCrc() != -1 && entry.getCrc() != in.getChecksum().getValue()) {
                        CmLog.error("CRC Error %s", entryName);
                        return false;
                    }

                    // The log is cut to 254 characters when the JSON is longer than 255.
                    CmLog.debug("archive data:%s %s", entryName, json.length() > 255 ? json.substring(0, 254) : json);
                    metaInfo = new JSONObject(json);
                } else if (entryName.equals("contents")) {
                    // Only the first "contents" entry is extracted. Any later entry with the same
                    // name is ignored.
                    if (contentsTmpFile == null) {
                        contentsTmpFile = File.createTempFile("mmj.sd.drivedocumentmanager.contents.", ".tmp", SdUtils.getTempDir());

                        FileOutputStream out = new FileOutputStream(contentsTmpFile, false);
                        CheckedInputStream in = new CheckedInputStream(srcZip.getInputStream(entry), new CRC32());
                        byte[] data = new byte[8192];
                        for (int c = in.read(data);c != -1; c = in.read(data)) {
                            out.write(data, 0, c);
                        }
                        in.close();
                        out.flush();
                        out.close();

                        // On a CRC mismatch the method returns false, and the finally block
                        // deletes the partly trusted temp file.
                        if (entry.getCrc() != -1 && entry.getCrc() != in.getChecksum().getValue()) {
                            CmLog.error("CRC Error %s", entryName);
                            return false;
                        }
                    }
                } else if (entryName.equals("search.xml")) {
                    CheckedInputStream in = new CheckedInputStream(srcZip.getInputStream(entry), new CRC32());
                    xmlSearchData = SdUtils.readStreamAsString(in);
                    in.close();
                    if (entry.getCrc() != -1 && entry.getCrc() != in.getChecksum().getValue()) {
                        CmLog.error("CRC Error %s", entryName);
                        return false;
                    }

                    CmLog.debug("archive data:%s %s", entryName, xmlSearchData);

                }
            }

            // Both meta.json and contents are required, and search.xml is optional. If either
            // required entry is missing, the method falls through and returns false.
            if (metaInfo != null && contentsTmpFile != null) {
                final File contentsFile = new File(this.contentsPathWithDocId(docId));

                final SdManagedObjectContext childContext = m_managedObjectContextManager.createChildContext();
                if (childContext == null) {
                    return false;
                }
                try {
                    // These holders carry values into, and the error flag out of, the block run on
                    // the child context.
                    final SdValue<Boolean> errorOcuuared = new SdValue<Boolean>(Boolean.FALSE);
                    final SdValue<JSONObject> metaInfoValue = new SdValue<JSONObject>(metaInfo);
                    final SdValue<String> xmlSeachDataValue = new SdValue<String>(xmlSearchData);
                    childContext.performBlock(new SdBlock<Void>() {

                        @Override
                        public Void call() throws Exception {
                            childContext.callInTransaction(new Callable<Void>() {
                                @Override
                                public Void call() throws Exception {
                                    SdMODocument doc = m_managedObjectManager.getDocumentById(docId, childContext);
                                    JSONObject metaInfo = metaInfoValue.getValue();
                                    if (doc == null) {
                                        doc = new SdMODocument();

                                        doc.setId(docId);
                                        doc.setTitle(metaInfo.getString("title"));
                                        doc.setTitleUpdate(SdUtils.timeToDate(metaInfo.getLong("titleUpdate")));
                                        doc.setTitleRevision(metaInfo.getString("titleRevision"));
                                        doc.setTitleUpdateFlag(false);
                                        doc.setTagsUpdate(new Date());
                                        doc.setTagsOrigin("");
                                        doc.setTagsUpdateFlag(false);
                                        doc.setContentsMimeType(metaInfo.getString("contentsMimeType"));
                                        doc.setContentsCreate(SdUtils.timeToDate(metaInfo.getLong("contentsCreate")));
                                        doc.setContentsUpdate(SdUtils.timeToDate(metaInfo.getLong("contentsUpdate")));
                                        doc.setContentsRevision(metaInfo.getString("contentsRevision"));
                                        // A missing or JSON-null contentsAttribute is stored as 0.
                                        if (metaInfo.isNull("contentsAttribute")) {
                                            doc.setContentsAttribute(0);
                                        } else {
                                            doc.setContentsAttribute(metaInfo.getInt("contentsAttribute"));
                                        }
                                        doc.setContentsCreateUserId(metaInfo.optString("contentsCreateUserId", null));
                                        doc.setContentsUpdateUserId(metaInfo.optString("contentsUpdateUserId", null));
                                        doc.setContentsUpdateFlag(false);
                                        doc.setDeleteFlag(false);
                                        // options
                                        doc.setOptions(metaInfo.optInt("options", 0));
                                        doc.setOptionsOrigin(metaInfo.optInt("options", 0));
                                        // A missing optionsUpdate falls back to the current time.
                                        if(metaInfo.isNull("optionsUpdate")) {
                                            doc.setOptionsUpdate(new Date());
                                        } else {
                                            doc.setOptionsUpdate(SdUtils.timeToDate(metaInfo.getLong("optionsUpdate")));
                                        }
                                        doc.setOptionsRevision(metaInfo.optString("optionsRevision", null));
                                        doc.setOptionsUpdateFlag(false);
                                        doc.setLocalOptions(0);
                                        SdMOUtils.setOptionsRelatedInfo(doc);
                                    } else {
                                        // Pending local content edits or a pending delete win over
                                        // the archive. The flag stops the whole save, and the
                                        // contents file is left untouched.
                                        if (doc.getContentsUpdateFlag() || doc.getDeleteFlag()) {
                                            // ローカル側で編集されている。
                                            errorOcuuared.setValue(Boolean.TRUE);
                                            return null;
                                        }

                                        // ローカル側で編集もされてないためタイトルのみ変更された可能性あり
                                        if (doc.getTitleUpdateFlag() == false) {
                                            doc.setTitle(metaInfo.getString("title"));
                                            doc.setTitleUpdate(SdUtils.timeToDate(metaInfo.getLong("titleUpdate")));
                                            doc.setTitleRevision(metaInfo.getString("titleRevision"));
                                        }
                                        doc.setContentsMimeType(metaInfo.getString("contentsMimeType"));
                                        doc.setContentsCreate(SdUtils.timeToDate(metaInfo.getLong("contentsCreate")));
                                        doc.setContentsUpdate(SdUtils.timeToDate(metaInfo.getLong("contentsUpdate")));
                                        doc.setContentsRevision(metaInfo.getString("contentsRevision"));
                                        if (metaInfo.isNull("contentsAttribute")) {
                                            doc.setContentsAttribute(0);
                                        } else {
                                            doc.setContentsAttribute(metaInfo.getInt("contentsAttribute"));
                                        }
                                        doc.setContentsCreateUserId(metaInfo.optString("contentsCreateUserId", null));
                                        doc.setContentsUpdateUserId(metaInfo.optString("contentsUpdateUserId", null));
                                    }

                                    // 検索用XMLの保存
                                    SdMODocumentSearchData documentSearchData = m_managedObjectManager.getDocumentSearchDataById(docId, childContext);
                                    // New search data is created only when search.xml was present.
                                    // Existing search data is always overwritten, even with a null
                                    // value when the archive had no search.xml.
                                    if (documentSearchData == null) {
                                        if (xmlSeachDataValue.getValue() != null) {
                                            documentSearchData = new SdMODocumentSearchData();
                                            documentSearchData.setId(docId);
                                            SdMOUtils.setSearchData(new Date(), documentSearchData, 2, xmlSeachDataValue.getValue());

                                            m_managedObjectManager.createDocumentSearchData(documentSearchData, childContext);
                                        }
                                    } else {
                                        SdMOUtils.setSearchData(new Date(), documentSearchData, 2, xmlSeachDataValue.getValue());
                                        m_managedObjectManager.updateDocumentSearchData(documentSearchData, childContext);
                                    }

                                    // getString throws when roomId, companyId or lastSequence is
                                    // absent, which aborts the transaction. So these keys must be
                                    // present in meta.json even when their values are empty.
                                    String roomId = metaInfo.getString("roomId");
                                    String companyId = metaInfo.getString("companyId");
                                    String lastSequence = metaInfo.getString("lastSequence");
                                    if (roomId != null && roomId.length() > 0) {
                                        SdMODocumentRoom documentRoom = m_managedObjectManager.getDocumentRoomById(docId, childContext);
                                        if (documentRoom == null) {
                                            documentRoom = new SdMODocumentRoom();
                                            documentRoom.setId(docId);
                                            documentRoom.setRoomId(roomId);
                                            documentRoom.setCompanyId(companyId == null ? "" : companyId);
                                            // 保存しておく
                                            m_managedObjectManager.createDocumentRoom(documentRoom, childContext);
                                        }
                                        // ルーム情報を更新
                                        if (lastSequence != null && lastSequence.length() > 0) {
                                            documentRoom.setLastSequence(lastSequence);

                                            m_managedObjectManager.updateDocumentRoom(documentRoom, childContext);
                                        }
                                    }

                                    // すでにデータがあったら削除する
                                    if (contentsFile.exists()) {
                                        contentsFile.delete();
                                    }

                                    m_managedObjectManager.createOrUpdateDocument(doc, childContext);

                                    // Also delete any pools.
                                    SdMOPoolDocument poolDocument = m_managedObjectManager.getPoolDocumentById(docId, childContext);
                                    if (poolDocument != null) {
                                        m_managedObjectManager.deletePoolDocument(poolDocument, childContext);
                                    }

                                    return null;
                                }
                            });
                            return null;
                        }
                    });

                    if (errorOcuuared.getValue()) {
                        return false;
                    }

                    // Only the immediate parent directory is created, so the directory above it
                    // must already exist.
                    if (contentsFile.getParentFile().exists() == false) {
                        contentsFile.getParentFile().mkdir();
                    }

                    // The temp file is moved into place only after the transaction has committed
                    // and no local edit was found, so the stored revision and the file on disk
                    // change together. A failed rename returns false, and the finally block then
                    // deletes the temp file.
                    bRet = contentsTmpFile.renameTo(contentsFile);
                    if (bRet == false) {
                        return false;
                    }
                } finally {
                    if (childContext != null) {
                        childContext.close();
                    }
                }

                return true;
            }

            bRet = false;
        } catch (Exception e) {
            // Any exception, including JSON key errors from meta.json, is logged and turns into
            // false. The temp file and the zip are still cleaned up.
            CmLog.error("[SdDriveDocumentManager] :: ERROR saveDocumentInArchive: %s", e.getMessage());
            bRet = false;
        } finally {
            try { if (srcZip != null) srcZip.close(); } catch (IOException e) {}
            if (contentsTmpFile != null) {
                contentsTmpFile.delete();
            }
            this.unlockDocument(docId);
        }

        return bRet;
    }


};
