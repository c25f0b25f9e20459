package com.zenvitec.sd;

import com.zenvitec.cm.CmJson;
import com.zenvitec.cm.CmLog;
import com.zenvitec.dm.fw.DmUtils;
import com.zenvitec.dvm.DvmDocumentSearchConditions;
import com.zenvitec.dvm.DvmErrCode;
import com.zenvitec.dvm.fw.IDvmDocumentEditor;
import com.zenvitec.dvm.fw.bean.DvmDocumentMetaDataBean;
import com.zenvitec.nt.doceditor.NtDocumentEditor;
import com.zenvitec.nt.doceditor.NtDocumentEditorForQuickEdit;
import com.zenvitec.nt.doceditor.editorengine.NtDocumentEditorForReadonlyQuickEdit;
import com.zenvitec.sd.cs.SdCloudService;
import com.zenvitec.sd.cs.SdRequestCanceller;
import com.zenvitec.sd.cs.params.SdGetDocumentDataParams;
import com.zenvitec.sd.cs.params.SdGetDocumentMetaParams;
import com.zenvitec.sd.cs.params.SdGetMaintenanceInfoParams;
import com.zenvitec.sd.cs.response.SdFileResult;
import com.zenvitec.sd.cs.response.SdGetDocumentMetaResult;
import com.zenvitec.sd.cs.response.SdGetMaintenanceInfoResult;
import com.zenvitec.sd.entities.SdMODocument;
import com.zenvitec.sd.entities.SdMODocumentRoom;
import com.zenvitec.sd.entities.SdMODocumentTag;

import java.io.File;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONException;

public class SdDriveDocumentManager {

    protected SdDriveContentsMOCManager m_managedObjectContextManager; // 内部で利用するコンテキスト
    protected SdDriveContentsMOManager m_managedObjectManager; // MangedObjectの管理クラス

    // ロック用のオブジェクト
    public static final Object m_lockObject = new Object();

    /**
     * ドキュメントのコンテンツを取得する
     *
     * メモ:<br>
     * サーバーにアクセスできなくても、ローカルにキャッシュがあれば成功を返す<br>
     * (その場合、結果に isOffline をセットする)<br>
     *<br>
     * @param docId (in) ドキュメントID
     * @param requestCanceller (in) サーバーに対するアクセスをキャンセルするためのキャンセラ
     * @param cloudService (in) リクエストを行うCloudService
     * @param success (in) 成功時のブロック
     * @param failure (in) 失敗時のブロック
     */
    public void getDocumentContents(final String docId, final SdRequestCanceller requestCanceller, final SdCloudService cloudService,
                           SdSuccessBlock success,
                           SdFailureBlock failure){

        //引数確認
        if(docId == null){
            callFailure(failure, new SdError(DvmErrCode.ArgumentIsNilError));
            return;
        }

        // SdSuccessBlockなどに渡すmapオブジェクトに値をセットするため
        HashMap<String, Object> returnValues = new HashMap<String, Object>();

        // Each public lookup uses its own child context and closes it before returning.
        SdManagedObjectContext context = m_managedObjectContextManager.createChildContext();

        try{
            // A null child context is treated as the drive having been discarded.
            if(context == null){
                callFailure(failure, new SdError(DvmErrCode.DriveIsDiscardError));
                return;
            }

            // DBから対象のデータを取得
            SdMODocument docMo = m_managedObjectManager.getDocumentById(docId, context);

            // docMoがnullの場合でも処理は続ける

            // ドキュメントが削除されていたら、ドキュメントが存在しないことにする
            if (docMo != null && docMo.getDeleteFlag()) {
                failure.setArgument(new SdError(DvmErrCode.DocumentNotFoundError));
                failure.call();
                return;
            }

            // DBのcontentsUpdateFlagを取得 (docMoがnullの場合はfalse)
            boolean contentsUpdateFlag = false;

            if (docMo != null) {
                contentsUpdateFlag = docMo.getContentsUpdateFlag();
            }

            File documentsDir = new File(contentsPathWithDocId(docId));
            boolean canOpenDocument = documentsDir.exists();

            // ドキュメントがLocal に存在していて、contentsUpdateFlagがtrueの時は、サーバーへアクセスせずにそのまま開く
            // それ以外の場合には、サーバーへアクセスしにいく
            if (canOpenDocument && contentsUpdateFlag != false) {
                callSuccess(success, returnValues);
                return;
            }

            // メンテナンス問い合わせ

            SdError error = null;

            Boolean isUnderMaintenance = false;

            SdGetMaintenanceInfoParams maintenanceParams = new SdGetMaintenanceInfoParams();
            maintenanceParams.setRequestCanceller(requestCanceller); // 通信のキャンセル機能用
            SdGetMaintenanceInfoResult getMaintenanceInfoResult = cloudService.executeGetMaintenanceInfoWithParams(maintenanceParams);

            if (requestCanceller != null && requestCanceller.isCancel()) {
                callFailure(failure, new SdError(DvmErrCode.RequestCancelError));
                return;
            }

            if (getMaintenanceInfoResult != null)
            {
                isUnderMaintenance  = getMaintenanceInfoResult.isUnderMaintenance;
            }

            // メンテナンス情報が取得できなかった時は、そのまま成功を返す
            if (getMaintenanceInfoResult != null && isUnderMaintenance == false)
            {
                if(canOpenDocument) {
                    // ローカルにドキュメントが存在する時は、Revisionの比較を行う

                    // ダウンロードが必要な場合に true
                    boolean mustUpdate = true;

                    // contentsRevisionが一致した場合に true (比較できなかった場合は null)
                    Boolean isSameRevision = null;

                    SdGetDocumentMetaParams metaParams = new SdGetDocumentMetaParams();
                    metaParams.documentId = docId;
                    metaParams.setRequestCanceller(requestCanceller); // 通信のキャンセル機能用
                    metaParams.contentsRevisionOnly = true; // コンテントリビジョンのみ取得でOK

                    // Only reached when a local copy exists; the server's contentsRevision is
                    // compared with the stored one to decide whether to download again.
                    SdGetDocumentMetaResult metaResult = (SdGetDocumentMetaResult)cloudService.executeWithAutoLoginFor("executeGetDocumentMetaWithParams", metaParams);

                    if (metaResult != null) {
                        switch (metaResult.errorCode) {
                        case 0:
                            if (docId.equals(metaResult.documentId) && metaResult.meta != null) {

                                String contentsRevision = (String)metaResult.meta.get("contentsRevision");

                                //リビジョンが同じ場合は更新しない
                                isSameRevision = docMo.getContentsRevision() != null &&
                                        docMo.getContentsRevision().equals(contentsRevision);
                            }
                    	    break;

                        // Login, access and deleted-drive codes end the call here even though a
                        // cached copy exists; other codes fall through to the offline path.
                        case 11001:
                    	    callFailure(failure, new SdError(DvmErrCode.NotLoginError));
                    	    return;

                        case 11007:
                    	    callFailure(failure, new SdError(DvmErrCode.DriveAccessDeniedError));
                    	    return;

                        case 11011:
                            callFailure(failure, new SdError(DvmErrCode.DriveAlreadyDeletedError));
                            return;

                        default:
                    	    break;
                        }
                    }

                    // Cancellation is checked after each server call, so a cancelled request
                    // reports RequestCancelError even if that call itself succeeded.
                    if (requestCanceller != null && requestCanceller.isCancel()) {
                        callFailure(failure, new SdError(DvmErrCode.RequestCancelError));
                        return;
                    }

                    // A null isSameRevision means the revision could not be compared: the meta
                    // call returned null, a non-zero code other than those that return early, a
                    // different documentId, or no meta. In that case the cached copy is served and
                    // flagged isOffline.
                    if (isSameRevision != null) {
                        mustUpdate = !isSameRevision;
                    } else {
                        // 比較できなかった時はキャッシュを開く
                        returnValues.put("isOffline", true); // オフラインフラグ
                        mustUpdate = false;
                    }

                    if (mustUpdate == false) {
                        callSuccess(success, returnValues);
                        return;
                    }
                }


                // ドキュメント取得処理
                SdGetDocumentDataParams docParams = new SdGetDocumentDataParams();
                docParams.documentId = docId;
                // Reached when there is no local copy, or the revisions differ; a successful
                // download with a failed archive save still removes the downloaded file and
                // reports DocumentNotRetrievedError.
                SdFileResult fileResult = (SdFileResult) cloudService.executeWithAutoLoginFor("executeGetDocumentDataWithParams", docParams);

                if (fileResult != null) {
                    switch(fileResult.errorCode)
                    {
                    case 0:
                        // ダウンロード成功
                        if (fileResult.file != null) {

                            if (saveDocumentInArchive(fileResult.file, docId) == false) {
                                error = new SdError(DvmErrCode.DocumentNotRetrievedError);
                            }

                            // The downloaded file is deleted whether or not saving into the
                            // archive succeeded.
                            fileResult.file.delete();
                        } else {
                            error = new SdError(DvmErrCode.ServerError);
                        }
                        break;

                    // A result code of -100 is reported as a network error; every unlisted code
                    // and a null result become ServerError.
                    case -100:
                        error = new SdError(DvmErrCode.NetworkError);
                		break;

                	case 11001: // ログインしていない
                	    error = new SdError(DvmErrCode.NotLoginError);
                		break;

                	case 11004: // 指定したドキュメントは存在しない
                	    error = new SdError(DvmErrCode.DocumentNotFoundError);
                		break;

                	case 11007: // アクセス権がない
                		error = new SdError(DvmErrCode.DriveAccessDeniedError);
                		break;

                	case 11008: // 操作が拒否された
                		error = new SdError(DvmErrCode.OperationDeniedError);
                		break;

                	case 11010: // ライセンス有効期限切れ
                		error = new SdError(DvmErrCode.LicenseExpiryDateError);
                		break;

                	case 11011: // ドライブが削除済み
                		error = new SdError(DvmErrCode.DriveAlreadyDeletedError);
                		break;

                	default:
                	    error = new SdError(DvmErrCode.ServerError);
                		break;
                	}
                } else {
                    error = new SdError(DvmErrCode.ServerError);
                }

                // This check runs after the download result is mapped, so cancellation takes
                // priority over any error set above.
                if (requestCanceller != null && requestCanceller.isCancel()) {
                    callFailure(failure, new SdError(DvmErrCode.RequestCancelError));
                    return;
                }
            }else if (getMaintenanceInfoResult != null) {
                // メンテナンス中のとき

                if ( canOpenDocument == false ) {
                    Map<String, Object> userInfo = new HashMap<String, Object>();
                    userInfo.put("maintMessage", getMaintenanceInfoResult.maintMessage);
                    error = new SdError(DvmErrCode.ServerMaintenanceError, userInfo);
                } else {
                    // メンテナンスかつ、キャッシュある
                    returnValues.put("isOffline", true); // オフラインフラグ
                }
            }

            if (error == null) {
                callSuccess(success, returnValues);
            } else {
                callFailure(failure, error);
            }
        }catch(Exception e){
            CmLog.error("[SdDriveDocumentManager] :: ERROR getDocumentContents: %s", e.getMessage());
            callFailure(failure, new SdError(DvmErrCode.UnkownError));
        }finally{
            // The child context is closed on every path, including the early returns inside the
            // try.
            if(context != null){
                context.close();
            }
        }
    }

    /**
     * ドキュメント情報一覧を取得する
     * @param documentIds (in) ドキュメントIDの一覧
     * @return ドキュメント情報一覧
     */
    public List<DvmDocumentMetaDataBean> getDocumentsInfo(List<String> documentIds){
        // Returns an empty list rather than null when the context cannot be created or the lookup
        // throws; deleted and null entries are dropped, so the result may be shorter than
        // documentIds.
        List<DvmDocumentMetaDataBean> dataBeans = new ArrayList<DvmDocumentMetaDataBean>();
        SdManagedObjectContext context = m_managedObjectContextManager.createChildContext();
        try{
            if(context == null){
                return dataBeans;
            }
            List<SdMODocument> docList = m_managedObjectManager.getDocumentsByIds(documentIds, context);
            for (SdMODocument doc : docList) {
                // ドキュメントが削除されていたら、ドキュメントが存在しないことにする
                if (doc == null || doc.getDeleteFlag()) {
                    continue;
                }
                DvmDocumentMetaDataBean metaData = new DvmDocumentMetaDataBean(doc);
                dataBeans.add(metaData);
            }
        }catch(Exception e){
            CmLog.error("[SdDriveDocumentManager] :: ERROR getDocumentsInfo: %s", e.getMessage());
        }finally{
            if(context != null){
                context.close();
            }
        }
        return dataBeans;
    }

    /**
     * ドキュメント情報を取得する
     * @param docId (in) ドキュメントID
     * @return ドキュメント情報
     */
    public DvmDocumentMetaDataBean getDocumentInfo(String docId){
        // Returns null for an unknown or deleted document as well as on any error.
        DvmDocumentMetaDataBean dataBean = null;
        SdManagedObjectContext context = m_managedObjectContextManager.createChildContext();
        try{
            if(context == null){
                return null;
            }
            SdMODocument doc = m_managedObjectManager.getDocumentById(docId, context);
            // ドキュメントが削除されていたら、ドキュメントが存在しないことにする
            if (doc != null && ! doc.getDeleteFlag()) {
                dataBean = new DvmDocumentMetaDataBean(doc);
            }
        }catch(Exception e){
            CmLog.error("[SdDriveDocumentManager] :: ERROR getDocumentInfo: %s", e.getMessage());
        }finally{
            if(context != null){
                context.close();
            }
        }
        return dataBean;
    }

    /**
     * ドキュメントIDの一覧を取得する
     * @param tags (in) 検索するタグの配列
     * @param conditions (in) 検索条件
     * @return ドキュメントIDの一覧
     */
    public List<String> getDocumentIds(final List<String> tags, final DvmDocumentSearchConditions conditions,
            final long offset, final long maxResults){
        // Returns an empty list on failure; any exception is logged and swallowed.
        List<String> documentIds = new ArrayList<String>();
        SdManagedObjectContext context = m_managedObjectContextManager.createChildContext();
        try{
            if(context == null){
                return documentIds;
            }
            documentIds = m_managedObjectManager.getDocumentIdsWithoutDeletedOnFolder(tags, conditions, offset, maxResults, context);
        }catch(Exception e){
            CmLog.error("[SdDriveDocumentManager] :: ERROR getDocumentIds: %s", e.getMessage());
        }finally{
            if(context != null){
                context.close();
            }
        }
        return documentIds;
    }

    /**
     * ドキュメントのルームIDを取得する
     * @param docId ドキュメントID
     * @return ルームID
     */
    public String getRoomId(String docId) {
        // The context created here is not closed in this method.
        SdManagedObjectContext context = m_managedObjectContextManager.createChildContext();

        if (context == null) {
            return null;
        }

        SdMODocumentRoom docRoomMo = null;
        try {
            docRoomMo = m_managedObjectManager.getDocumentRoomById(docId, context);
        } catch (SQLException e) {
            e.printStackTrace();
            return null;
        }
        if (docRoomMo == null) {
            // ドキュメントルームがなければnull
            return null;
        }
        return docRoomMo.getRoomId();
    }

    /**
     * ドキュメントのルームIDと会社IDを取得する
     * @param docId ドキュメントID
     * @return ルームIDと会社IDがセットされたMap
     */
    public Map<String, Object> getRoomInfo(String docId) {
        SdManagedObjectContext context = m_managedObjectContextManager.createChildContext();

        if (context == null) {
            return null;
        }

        SdMODocumentRoom docMo = null;
        try {
            docMo = m_managedObjectManager.getDocumentRoomById(docId, context);
        } catch (SQLException e) {
            e.printStackTrace();
            return null;
        }
        if (docMo == null) {
            // ドキュメントルームがなければnull
            return null;
        }
        String roomId = docMo.getRoomId();
        String companyId = docMo.getCompanyId();
        Map<String, Object> dic = null;
        // The map is returned only when both ids are present; otherwise the caller gets null.
        if (roomId != null && companyId != null) {
            dic = new HashMap<String, Object>();
            dic.put("companyId", companyId);
            dic.put("roomId", roomId);
        }
        return dic;
    }

    /**
     * 変更された共有ノートのリストを取得する
     * @return 以下のキーを持つMapのList (ルームがないドキュメントは含まない)
     *         driveId, documentId, roomId, lastSequence, contentsAttribute
     */
    private List<Map<String, Object>> getChangedShareNoteInfoList(){

        List<Map<String, Object>> returnList = new ArrayList<Map<String,Object>>();
        SdManagedObjectContext context = m_managedObjectContextManager.createChildContext();
        if (context == null) {
            return returnList;
        }

        List<String> docIds = null;
        try {
            docIds = m_managedObjectManager.getChangedShareDocumentIds(context);
        } catch (SQLException e) {
            e.printStackTrace();
            return returnList;
        }

        if(docIds == null){
            return returnList;
        }

        // ドライブIDがなければ0
        String driveId = (internalDriveId() != null) ? internalDriveId() : "0";

        for(String docId : docIds){
            Map<String, Object> docInfo = new HashMap<String, Object>();
            docInfo.put("driveId", driveId);
            docInfo.put("documentId", docId);

            SdMODocumentRoom docMo = null;
            try {
                docMo = m_managedObjectManager.getDocumentRoomById(docId, context);
            } catch (SQLException e) {
                e.printStackTrace();
                continue;
            }

            if (docMo == null) {
                continue;
            }

            String roomId = docMo.getRoomId();

            if (roomId == null) {
                continue;
            }

            docInfo.put("roomId", roomId);

            // A missing lastSequence is sent as "-1"; a missing metadata record gives
            // contentsAttribute 0.
            String lastSequence = (docMo.getLastSequence() != null) ? docMo.getLastSequence() : "-1";
            docInfo.put("lastSequence", lastSequence);
            // getDocumentInfo opens and closes its own child context for each document.
            DvmDocumentMetaDataBean dataBean = getDocumentInfo(docId);
            int attribute = 0;
            if (dataBean != null) {
                attribute = dataBean.getContentsAttribute();
            }
            docInfo.put("contentsAttribute", attribute);

            returnList.add(docInfo);

        }

        return returnList;
    }

    /**
     * 変更された共有ノートのリストを取得する(JSON形式)
     * @return JSON Array形式の文字列
     */
    public String getChangedShareNoteInfoListInJsonString() {

        List<Map<String, Object>> returnList = getChangedShareNoteInfoList();

        JSONArray jsonNotes = null;

        try {
            // Returns null if the list cannot be converted to JSON; an empty list yields an empty
            // array string.
            jsonNotes = (JSONArray)CmJson.createJsonValue(returnList);
        } catch (JSONException e) {
            e.printStackTrace();
            return null;
        }

        if (jsonNotes == null) {
            return null;
        }

        return jsonNotes.toString();

    }

    /**
     * フォルダに含まれるドキュメントIDの一覧を取得する
     * @param tags (in) フォルダのタグの配列
     * @return ドキュメントIDの一覧
     */
    public List<String> getDocumentIdsInFolder(final List<String> tags){
        // A null type matches documents of any type in the folder, as far as the manager's filter
        // allows.
        return getDocumentIdsInFolder(tags, null);
    }

    /**
     * フォルダに含まれるドキュメントIDの一覧を取得する
     * @param tags (in) フォルダのタグの配列
     * @param uti (in) 対象となるドキュメントのMIMEタイプ
     * @return ドキュメントIDの一覧
     */
    public List<String> getDocumentIdsInFolder(final List<String> tags, final String uti){
        List<String> documentIds = new ArrayList<String>();
        SdManagedObjectContext context = m_managedObjectContextManager.createChildContext();
        try{
            if(context == null){
                return documentIds;
            }
            documentIds = m_managedObjectManager.getDocumentIdsWithoutDeletedInFolder(tags, uti, context);
        }catch(Exception e){
            CmLog.error("[SdDriveDocumentManager] :: ERROR getDocumentIdsInFolder: %s", e.getMessage());
        }finally{
            if(context != null){
                context.close();
            }
        }
        return documentIds;
    }

    /**
     * フォルダに含まれるドキュメントの数を取得する
     * @param tags (in) フォルダのタグの配列
     * @param utis (in) 対象となるドキュメントのMIMEタイプの配列
     * @return ドキュメントの数
     */
    public long getDocumentCountInFolder(final List<String> tags, final List<String> utis){
        // Returns 0 both for an empty folder and on failure, so the two cannot be told apart.
        long result = 0;
        SdManagedObjectContext context = m_managedObjectContextManager.createChildContext();
        try{
            if(context == null){
                return 0;
            }
            result = m_managedObjectManager.getDocumentCountWithoutDeletedInFolder(tags, utis, context);
        }catch(Exception e){
            CmLog.error("[SdDriveDocumentManager] :: ERROR getDocumentCountInFolder: %s", e.getMessage());
        }finally{
            if(context != null){
                context.close();
            }
        }
        return result;
    }

    /**
     * ドキュメントを編集する
     * @param docId (in) 編集するドキュメントID
     * @param readonly (in) ドキュメントを読み取り専用で開くかどうかのフラグ
     * @param success (in) 成功時のブロック
     * @param failure (in) 失敗時のブロック
     */
    public void editDocument(String docId, boolean readonly,
                             SdSuccessBlock success, SdFailureBlock failure) {
        // 引数チェック
        if (docId == null) {
            callFailure(failure, new SdError(DvmErrCode.ArgumentIsNilError));
            return;
        }

        // ロック
        if (lockDocument(docId) == false) {
            // ドキュメントがすでにロック済みの場合
            callFailure(failure, new SdError(DvmErrCode.DocumentIsLockedError));
            return;
        }
        // odiaファイルを開き、Editor作成
        SdManagedObjectContext context = null;
        try {
            String fullPath = contentsPathWithDocId(docId);

            // The early returns below leave the document locked.
            if (fullPath == null) {
                callFailure(failure, new SdError(DvmErrCode.DocumentNotFoundError));
                return;
            }

            File file = new File(fullPath);
            if (file.exists() == false) {
                callFailure(failure, new SdError(DvmErrCode.DocumentNotFoundError));
                return;
            }

            // エディタを立ち上げる
            IDvmDocumentEditor editor = new NtDocumentEditor();
            editor.openStateFile(docId, internalDriveId(), file, readonly);
            // The last access time is recorded in the editor's metadata on every open, including
            // read-only ones.
            editor.setMetaData("lastaccess", DmUtils.nowDateAsNumber());

            // タイトルとタグをセットして読み込む
            context = m_managedObjectContextManager.createChildContext();

            if (context == null) {
                callFailure(failure, new SdError(DvmErrCode.DriveIsDiscardError));
                return;
            }

            SdMODocument docMo = m_managedObjectManager.getDocumentById(docId, context);

            // Title and tags are set only when the database record exists; otherwise the editor
            // keeps what the state file holds.
            if (docMo != null) {
                List<SdMODocumentTag> tagsMo = docMo.getTags();
                List<String> tags = new ArrayList<String>();

                for (SdMODocumentTag tagMo : tagsMo) {
                    tags.add(tagMo.getName());
                }

                editor.setMetaData("title", docMo.getTitle());
                editor.setMetaData("tags", tags);
            }

            //successコールバックを呼ぶ
            Map<String, Object> result = new HashMap<String, Object>();
            result.put("editor", editor);
            callSuccess(success, result);

        } catch (Exception e) {
            // Only failures reaching this catch release the lock taken above.
            unlockDocument(docId);
            callFailure(failure, new SdError(DvmErrCode.DocumentNotOpenError));
        } finally {
            if (context != null) {
                context.close();
            }
        }
    }

    /**
     * QuickEdit用にエディタを開く (ドキュメントのロックはしない)
     * @param docId
     * @param success
     * @param failure
     */
    public void openEditorForQuickEdit(String docId, SdSuccessBlock success, SdFailureBlock failure) {
        // 引数チェック
        if (docId == null) {
            callFailure(failure, new SdError(DvmErrCode.ArgumentIsNilError));
            return;
        }

        // Quick edit takes no document lock, so it can run while another editor holds the lock.
        SdManagedObjectContext context = m_managedObjectContextManager.createChildContext();
        try {
            if (context == null) {
                callFailure(failure, new SdError(DvmErrCode.DriveIsDiscardError));
                return;
            }

            String fullPath = contentsPathWithDocId(docId);

            if (fullPath == null) {
                callFailure(failure, new SdError(DvmErrCode.DocumentNotFoundError));
                return;
            }

            File file = new File(fullPath);
            if (file.exists() == false) {
                callFailure(failure, new SdError(DvmErrCode.DocumentNotFoundError));
                return;
            }

            // エディタを立ち上げる
            IDvmDocumentEditor editor = new NtDocumentEditorForQuickEdit();
            // Opened writable, unlike quickViewDocument which uses the read-only editor class.
            editor.openStateFile(docId, internalDriveId(), file, false);

            // タイトルとタグをセットして読み込む
            SdMODocument docMo = m_managedObjectManager.getDocumentById(docId, context);

            if (docMo != null) {
                List<SdMODocumentTag> tagsMo = docMo.getTags();
                List<String> tags = new ArrayList<String>();

                for (SdMODocumentTag tagMo : tagsMo) {
                    tags.add(tagMo.getName());
                }

                editor.setMetaData("title", docMo.getTitle());
                editor.setMetaData("tags", tags);
            }

            //successコールバックを呼ぶ
            Map<String, Object> result = new HashMap<String, Object>();
            result.put("editor", editor);
            callSuccess(success, result);

        } catch (Exception e) {
            callFailure(failure, new SdError(DvmErrCode.DocumentNotOpenError));
        } finally {
            if (context != null) {
                context.close();
            }
        }
    }

    /**
     * 読み取り専用のQuickEdit用エディタでドキュメントを開き、successに渡す。
     * @param docId
     * @param success
     * @param failure
     */
    public void quickViewDocument(final String docId,
            SdSuccessBlock success, SdFailureBlock failure){

        // 引数チェック
        if(docId == null){
            SdError error = new SdError(DvmErrCode.ArgumentIsNilError);
            callFailure(failure, error);
            return;
        }

        // ロック
        if(this.lockDocument(docId) == false){
            // ドキュメントがすでにロック済みの場合
            callFailure(failure, new SdError(DvmErrCode.DocumentIsLockedError));
            return;
        }

        // odiaファイルを開き、Editor作成
        try{
            String fullPath = contentsPathWithDocId(docId);

            if (fullPath == null) {
                callFailure(failure, new SdError(DvmErrCode.DocumentNotFoundError));
                return;
            }

            File file = new File(fullPath);
            if (file.exists() == false) {
                callFailure(failure, new SdError(DvmErrCode.DocumentNotFoundError));
                return;
            }

            // エディタを立ち上げる
            IDvmDocumentEditor editor = openReadOnlyQuickEditor(docId,file);
            // Title and tags are not set for quick view; only the last access time is.
            editor.setMetaData("lastaccess", DmUtils.nowDateAsNumber());

            //successコールバックを呼ぶ
            Map<String, Object> result = new HashMap<String, Object>();
            result.put("editor", editor);
            this.callSuccess(success, result);

        }catch(Exception e){
            this.callFailure(failure, new SdError(DvmErrCode.DocumentNotOpenError));
        }
        finally{
            // ロックはすぐに解除する
            this.unlockDocument(docId);
        }
    }

    /**
     * 読み取り専用のQuickEdit用エディタを開いて返す。
     * @param docId
     * @param file
     */
    private IDvmDocumentEditor openReadOnlyQuickEditor(String docId, File file){

        // 同時アクセスを防ぐ
        synchronized (m_lockObject) {
            IDvmDocumentEditor editor = new NtDocumentEditorForReadonlyQuickEdit();
            editor.openStateFile(docId, internalDriveId(), file, false);
            return editor;
        }
    }

}
