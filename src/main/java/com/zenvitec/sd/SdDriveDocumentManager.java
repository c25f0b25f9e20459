package com.zenvitec.sd;
import com.zenvitec.cm.Blob;
import com.zenvitec.cm.CmException;
import com.zenvitec.cm.CmJson;
import com.zenvitec.cm.CmLog;
import com.zenvitec.cm.CmMimeType;
import com.zenvitec.cm.CmTaskManager;
import com.zenvitec.cm.CmUtils;
import com.zenvitec.cm.TimeUtils;
import com.zenvitec.cs.dc.CsCloudService;
import com.zenvitec.cs.dc.params.CsGetDriveMemberListParam;
import com.zenvitec.cs.dc.params.CsGetUserNamesParam;
import com.zenvitec.cs.dc.response.CsGetDriveMemberListResponse;
import com.zenvitec.cs.dc.response.CsGetUserNamesResponse;
import com.zenvitec.cs.dc.user.CsDCUserInfo;
import com.zenvitec.cs.dc.user.CsDCUserInfoSettings;
import com.zenvitec.dm.DmDocumentManagerCloseMode;
import com.zenvitec.dm.fw.DmUtils;
import com.zenvitec.dm.impl.contents.DmDocumentContentsManager;
import com.zenvitec.dm.impl.contents.DmLibraryDocumentTemplateContentsManager;
import com.zenvitec.dm.impl.contents.DmLibrarySheetTemplateContentsManager;
import com.zenvitec.dvm.DvmDocumentSearchConditions;
import com.zenvitec.dvm.DvmDriveManager;
import com.zenvitec.dvm.DvmErrCode;
import com.zenvitec.dvm.fw.IDvmDocumentEditor;
import com.zenvitec.dvm.fw.bean.DvmDocumentMetaDataBean;
import com.zenvitec.dvm.fw.bean.DvmFolderBean;
import com.zenvitec.dvm.fw.bean.DvmTagBean;
import com.zenvitec.media.voice.controller.VcRecordingsManager;
import com.zenvitec.noteanytime.R;
import com.zenvitec.nt.NtDocument;
import com.zenvitec.nt.NtDocumentSettings;
import com.zenvitec.nt.NtNoteTemplateSettings;
import com.zenvitec.nt.doceditor.NtDocumentEditor;
import com.zenvitec.nt.doceditor.NtDocumentEditorForQuickEdit;
import com.zenvitec.nt.doceditor.editorengine.NtDocumentEditorForReadonlyQuickEdit;
import com.zenvitec.sd.cs.SdCloudService;
import com.zenvitec.sd.cs.SdCloudServiceContext;
import com.zenvitec.sd.cs.SdRequestCanceller;
import com.zenvitec.sd.cs.params.SdGetDocumentDataParams;
import com.zenvitec.sd.cs.params.SdGetDocumentMetaParams;
import com.zenvitec.sd.cs.params.SdGetDriveLastUpdateRevisionParams;
import com.zenvitec.sd.cs.params.SdGetMaintenanceInfoParams;
import com.zenvitec.sd.cs.params.SdTurnOffEditFlagParams;
import com.zenvitec.sd.cs.params.SdTurnOnEditFlagParams;
import com.zenvitec.sd.cs.response.SdFileResult;
import com.zenvitec.sd.cs.response.SdGetDocumentMetaResult;
import com.zenvitec.sd.cs.response.SdGetDriveLastUpdateRevisionResult;
import com.zenvitec.sd.cs.response.SdGetMaintenanceInfoResult;
import com.zenvitec.sd.cs.response.SdTurnOnEditFlagResult;
import com.zenvitec.sd.entities.SdMODocument;
import com.zenvitec.sd.entities.SdMODocumentRoom;
import com.zenvitec.sd.entities.SdMODocumentSearchData;
import com.zenvitec.sd.entities.SdMODocumentTag;
import com.zenvitec.sd.entities.SdMOFolder;
import com.zenvitec.sd.entities.SdMOPoolDocument;
import com.zenvitec.sd.entities.SdMOTag;
import com.zenvitec.sd.entities.SdMOTagOrder;
import com.zenvitec.sd.entities.SdMOThumbnailCache;
import com.zenvitec.sd.entities.SdMOUtils;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Arrays;
import java.util.Date;
import java.util.Enumeration;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.concurrent.Callable;
import java.util.regex.Matcher;
import java.util.regex.Pattern;
import java.util.zip.CRC32;
import java.util.zip.CheckedInputStream;
import java.util.zip.ZipEntry;
import java.util.zip.ZipFile;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Document operations on the drive: creating documents from templates, importing and exporting a
 * document's binary data, and copying or moving documents between folders by rewriting their tags.
 */
@SuppressWarnings("unchecked")
public class SdDriveDocumentManager
{
    private static final int NUMBER_OF_MANAGEDOBJECT_PROCESSED_AT_SAVE = 1000;
    private static final String SHAREVIEW_PRIVATE_DRIVE_ID = "0";
    private static final String SHAREVIEW_DEFAULT_LAST_SEQUENCE = "-1";
    private static final String CONTENTS_DIR    = "/.sdcontents";
    private static final String THUMBNAIL_DIR   = "/.sdthumbnails";
	/**
	 * A single monitor shared by every manager instance. editCopiedDocument and
	 * duplicateDocumentTitle serialize on it, but copyDocument does not take it.
	 */
	final public static Object m_lockObject = new Object();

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
                Collection<SdMODocumentTag> tagsMo = docMo.getTags();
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
                Collection<SdMODocumentTag> tagsMo = docMo.getTags();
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

    /**
     * ドライブロック
     */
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

	/**
	 * ドキュメントをコピーして編集モードで開く
	 */
	public void editCopiedDocument(String docId, SdSuccessBlock successBlock, SdFailureBlock failureBlock) {
		
		this.clearNeedSyncFlag();
		
		final String methodName = "editCopiedDocument";
		boolean documentLocked = false;
		final SdDriveDocumentManager self = this;
		final SdManagedObjectContext fromChildContext;
		
		// The whole copy-and-open runs under the class-wide lock, which duplicateDocumentTitle
		// takes again. Java monitors are reentrant, so the nested synchronized block does not
		// deadlock.
		synchronized(m_lockObject) {
			
			// With a null docId only the failure callback runs. Nothing else in the method
			// executes.
			if (docId == null) {
				callFailure(failureBlock, new SdError(DvmErrCode.ArgumentIsNilError));
			}
			else {
				fromChildContext = m_managedObjectContextManager.createChildContext();
				if(fromChildContext == null) {
				    callFailure(failureBlock, new SdError(DvmErrCode.DriveIsDiscardError));
					return;
				}
				try {
					String sourceStatePath = this.contentsPathWithDocId(docId);
					File sourceFile = new File(sourceStatePath);
					if(!sourceFile.exists()) {
						callFailure(failureBlock, new SdError(DvmErrCode.DocumentNotFoundError));
						return;
					}
					// The source is locked for the duration of the copy and always unlocked in the
					// inner finally block, including on the early returns after this point.
					documentLocked = this.lockDocument(docId);
					if(documentLocked == false) {
						callFailure(failureBlock, new SdError(DvmErrCode.DocumentIsLockedError));
						return;
					}
					try {
						// copied document
						final String newDocIdFinal = generateDocumentId(fromChildContext);
						final SdMODocument moFromDocument = m_managedObjectManager.getDocumentById(docId, fromChildContext);
						if(moFromDocument == null) {
							callFailure(failureBlock, new SdError(DvmErrCode.LocalDocumentMetaNotFoundError));
							return;
						}
						SdMODocumentSearchData moFromSearchData = m_managedObjectManager.getDocumentSearchDataById(docId, fromChildContext);
						
						final String newTitleFinal;
						String sourceTitle = moFromDocument.getTitle();
						if(sourceTitle != null) {
							newTitleFinal = duplicateDocumentTitle(sourceTitle);
						}
						else {
							newTitleFinal = sourceTitle;
						}

						// The new document ID is locked before its binary is written, so no other
						// operation can open it while it is half-built. If this lock fails, the
						// early return skips the unlock of docId in the finally block only after
						// that block has run.
						boolean documentLocked2 = this.lockDocument(newDocIdFinal);
						if(documentLocked2 == false) {
	                        callFailure(failureBlock, new SdError(DvmErrCode.DocumentIsLockedError));
							return;
						}
						SdValue err = new SdValue();
						// The binary is copied before the metadata transaction. If the transaction
						// fails, the copied file stays on storage.
						this.saveDocumentBinaryFileToStorage(sourceFile, newDocIdFinal);
						final Date nowDate = new Date();
						try {
							// ドキュメント登録
							final SdMODocumentSearchData moFromSearchDataFinal = moFromSearchData;
							// The block reports a SQLException only through err and then returns
							// normally. Any other exception from the transaction propagates out of
							// performBlock.
							final SdBlock<Void> block = new SdBlock<Void>() {
								@Override
								public Void call() throws Exception {
									try {
										fromChildContext.callInTransaction(new Callable<Void> () {
											@Override
											public Void call() throws Exception {
												SdMODocument toDoc = new SdMODocument();
												SdMOUtils.initializeMODocument(nowDate, toDoc, newDocIdFinal, newTitleFinal, moFromDocument.getContentsMimeType(), moFromDocument.getContentsAttribute());
												self.m_managedObjectManager.createDocument(toDoc, fromChildContext);
												
												//tag
												List<String> originalTagNames = new ArrayList<String>();
												for (SdMODocumentTag documentTag : moFromDocument.getTags()) {
													self.m_managedObjectManager.createDocumentTag(new SdMODocumentTag(toDoc, documentTag.getName()), fromChildContext);
													originalTagNames.add(documentTag.getName());
												}
												
												// searchdata
												SdMODocumentSearchData searchData = self.m_managedObjectManager.getDocumentSearchDataById(newDocIdFinal, fromChildContext);	// コピーでの新規作成では無いが
												if(searchData == null) {
													if(moFromSearchDataFinal != null) {
														SdMODocumentSearchData toSearchData = new SdMODocumentSearchData();
														toSearchData.setId(newDocIdFinal);
														SdMOUtils.setSearchData(nowDate, toSearchData, 1, moFromSearchDataFinal.getData());
														self.m_managedObjectManager.createDocumentSearchData(toSearchData, fromChildContext);
													}
												}
												else {
													// When the source has no search data, an existing
													// row for the new ID is overwritten with null data,
													// not left as it is.
													SdMOUtils.setSearchData(nowDate, searchData, 1, moFromSearchDataFinal != null ? moFromSearchDataFinal.getData() : null);
													self.m_managedObjectManager.updateDocumentSearchData(searchData, fromChildContext);
												}
												
												// DocumentEditor同期
												String dstStatePath = self.contentsPathWithDocId(newDocIdFinal);
												IDvmDocumentEditor metaEditor = new NtDocumentEditorForQuickEdit();
												try {
													// The copied state file is opened with the
													// quick-edit editor only to rewrite title, dates and
													// tags. Closing in Save mode in the finally block
													// writes these back even if a setMetaData call
													// throws.
													metaEditor.openStateFile(newDocIdFinal, self.internalDriveId(), new File(dstStatePath), false);
													double nowNumberDate = DmUtils.dateAsNumber(nowDate);
													metaEditor.setMetaData("title", newTitleFinal);
													metaEditor.setMetaData("create", nowNumberDate);
													metaEditor.setMetaData("update", nowNumberDate);
													metaEditor.setMetaData("tags", originalTagNames);
												}
												finally {
													metaEditor.closeInMode(DmDocumentManagerCloseMode.Save);
												}
												return null;
											}
										});
									}
									catch(SQLException ex) {
										CmLog.error("[SdDriveDocumentManager] :: ERROR " + methodName + ":%s", ex.getMessage());
										err.setValue(new SdError(DvmErrCode.DataSaveFailedError));
									}
									return null;
								}
							};
							fromChildContext.performBlock(block);
							
							// The new document's lock is released here only when the transaction
							// failed. On success it stays locked while the editor is opened below,
							// and this method never releases it.
							if(err.getValue() != null) {
								this.unlockDocument(newDocIdFinal);
							}
						}
						catch (Throwable ex) {
							if(err.getValue() != null) {
								this.unlockDocument(newDocIdFinal);
							}
							throw ex;
						}

						// 開く
						String dstStatePath = this.contentsPathWithDocId(newDocIdFinal);
						IDvmDocumentEditor dstEditor = new NtDocumentEditor();
						dstEditor.openStateFile(newDocIdFinal, this.internalDriveId(), new File(dstStatePath), false);
						dstEditor.setMetaData("lastaccess", DmUtils.nowDateAsNumber());
						Map<String, Object> result = new HashMap<String, Object>();
						result.put("editor", dstEditor);
						// On success the result holds the opened full editor under the key
						// "editor". The caller takes over that open editor.
						callSuccess(successBlock, result);
					}
					finally {
						this.unlockDocument(docId);
					}
				}
				catch (Exception ex) {
					CmLog.error("[SdDriveDocumentManager] :: ERROR editCopiedDocument: %s", ex.getMessage());
					callFailure(failureBlock, new SdError(DvmErrCode.UnkownError));
				}
				finally {
					if(fromChildContext != null) {
						fromChildContext.close();
					}
				}
			}
		}
	}

	private String duplicateDocumentTitle(String title) {
		synchronized(m_lockObject) {
			String newTitle;
			String suffixWord = CmUtils.getApplicationContext().getResources().getString(R.string.Cabinet_DocInfo_Copied_Title);

			// The suffix word is put into the regex unquoted, so any regex metacharacters in the
			// localized string change the match. The trailing number allows 1 to 10 digits, which
			// parseInt can overflow past 2147483647 and throw NumberFormatException.
			String pattern = "^(.*)" + suffixWord + "([0-9]{1,10})$";
			Pattern p = Pattern.compile(pattern);
			Matcher m = p.matcher(title);
			boolean find = m.find();
			String suffix;
			if (!find) {
				// サフィックスが付与されていない場合の処理
				newTitle = title;
				suffix = suffixWord + "1";
			}
			else {
				// 同じサフィックスが存在した場合の処理
				newTitle = m.group(1);					// 接頭辞を取得する
				// If the title already ends with the suffix word plus a number, the number is
				// raised by one. For example, a title ending in the suffix word followed by 3
				// becomes the same prefix with the suffix word followed by 4. A title with no
				// match gets the suffix word followed by 1.
				int num = Integer.parseInt(m.group(2));	// 番号を取得する
				num++;									// 1カウントアップする
				suffix = suffixWord + num; 				// 新しいサフィックスを組み立てる
			}

			// 長すぎたらトリムする
			if (newTitle.length() + suffix.length() > 64) {
				// Caps the copied title at 64 characters by cutting the prefix, never the suffix.
				// For example, a 70-character title plus a 3-character suffix keeps the first 61
				// characters of the title, then adds the suffix. A suffix longer than 64 would
				// make the substring end negative and throw.
				int len = 64;
				newTitle = newTitle.substring(0, len - suffix.length());
			}

			// サフィックスを付加する
			newTitle += suffix;

			return newTitle;
		}
	}

	/**
	 * ドキュメントをコピーする。
	 * <pre>
	 * コピー元のドキュメントがロックされている場合
	 * 及びドライブがロックされている場合はエラーになります。
	 * </pre>
	 * @param docId				コピー元のドキュメントID
	 * @param otherDrive		コピー先のドライブ
	 * @param tags              コピー先のドキュメントタグ(コピー先に存在するタグのみ付与)
	 * @param successBlock		成功時のコールバック
	 * @param failureBlock		失敗時のコールバック
	 */
	public void copyDocument(final String docId, final SdDriveDocumentManager otherDrive, final List<String> tags, 
			SdSuccessBlock successBlock, SdFailureBlock failureBlock) {
		this.copyDocument(docId, otherDrive, tags, false, false, successBlock, failureBlock);
	}

	public void copyDocument(final String docId, final SdDriveDocumentManager otherDrive, final List<String> tags,
			final boolean copiedShareFlg, boolean force, SdSuccessBlock successBlock, SdFailureBlock failureBlock) {
		this.clearNeedSyncFlag();
		
		final String methodName = "copyDocument";
		boolean documentLocked = false;
		boolean copyPerformed = false;
		final File sourceFile;
		final SdValue newDocId = new SdValue();
		final SdValue err = new SdValue();
		final Date nowDate = new Date();
		final SdManagedObjectContext fromChildContext;
		final SdManagedObjectContext toChildContext;

		{
			if (docId == null) {
				callFailure(failureBlock, new SdError(DvmErrCode.ArgumentIsNilError));
			}
			else if (otherDrive == null) {
				callFailure(failureBlock, new SdError(DvmErrCode.ArgumentIsNilError));
			}
			else {
				otherDrive.clearNeedSyncFlag();
				// force指定時はドライブのロック状態を無視する
				if (this.m_locked && !force) {
					callFailure(failureBlock, new SdError(DvmErrCode.DriveIsLockedError));
				}
				else {
					fromChildContext = m_managedObjectContextManager.createChildContext();
					try {
    					if(fromChildContext == null) {
    				        callFailure(failureBlock, new SdError(DvmErrCode.DriveIsDiscardError));
    					} else {
    					    toChildContext = otherDrive.getManagedObjectContextManager().createChildContext();
    						try {
        						if(toChildContext == null) {
        					        callFailure(failureBlock, new SdError(DvmErrCode.DriveIsDiscardError));
        						} else {
        							String sourceStatePath = this.contentsPathWithDocId(docId);
        							sourceFile = new File(sourceStatePath);
        							if(!sourceFile.exists()) {
        								callFailure(failureBlock, new SdError(DvmErrCode.DocumentNotFoundError));
        							} 
        							else {
        								documentLocked = this.lockDocument(docId);
        								if(documentLocked == false) {
        									callFailure(failureBlock, new SdError(DvmErrCode.LocalDocumentIsLockedError));
        								} 
        								else {
        									try {
        										// まずはドキュメントのメタデータを取得します
        										final SdMODocument fromDocument = this.m_managedObjectManager.getDocumentById(docId, fromChildContext);
        										if (fromDocument == null) {
        											callFailure(failureBlock, new SdError(DvmErrCode.LocalDocumentMetaNotFoundError));
        										} 
        										else {
        											{
        												final SdDriveContentsMOManager moMgr = new SdDriveContentsMOManager(otherDrive.getManagedObjectContextManager());
        												final SdBlock<Void> block = new SdBlock<Void>() {
        													@Override
        													public Void call() throws Exception {
        														try {
        															toChildContext.callInTransaction(new Callable<Void> () {
        																public Void call() throws Exception {
        																	// コピー先に存在するタグ名の一覧
        																	HashMap<String, Object> tagHash = new HashMap<String, Object>();
        																	// Tags are copied only if they already exist,
        																	// undeleted, in the target drive. tagDubCheck drops
        																	// repeated names in the tags list, so each tag is
        																	// created once.
        																	List<String> tagNames = moMgr.getTagNameListWithoutDeleted(toChildContext);
        																	for(String tagName : tagNames) {
        																		tagHash.put(tagName, SdUtils.NULL_OBJECT);
        																	}
        																	// The ID comes from the target drive, and the binary
        																	// is stored under it before the document row is
        																	// created. A null ID skips the copy and is reported
        																	// as DataSaveFailedError.
        																	newDocId.setValue(otherDrive.generateDocumentId(toChildContext));
        																	String newId = (String)newDocId.getValue();
        																	if(newId == null) {
        																		err.setValue(new SdError(DvmErrCode.DataSaveFailedError));
        																	} 
        																	else {
        																		otherDrive.saveDocumentBinaryFileToStorage(sourceFile, newId);
        																		// ドキュメント登録
        																		SdMODocument toDocument = new SdMODocument();
        																		SdMOUtils.initializeMODocument(nowDate, toDocument, newId, fromDocument.getTitle(), fromDocument.getContentsMimeType(), fromDocument.getContentsAttribute());
        																		
        																		// 共有あり設定
        																		if(copiedShareFlg) {
        																			// For a shared-copy request, bit flag 4 is set in
        																			// the new document's options before the row is
        																			// created.
        																			int options = SdUtils.putOnBitFlag(toDocument.getOptions(), 4);
        																			SdMOUtils.setOptions(nowDate, toDocument, options);
        																			SdMOUtils.setOptionsRelatedInfo(toDocument);
        																		}
        																		
        																		moMgr.createDocument(toDocument, toChildContext);

        																		// tag
        																		List<String> targetTagNames = new ArrayList<String>();
        																		HashMap<String, Object> tagDubCheck = new HashMap<String, Object>();
        																		if(tags != null) {
        																			for(String tagName : tags) {
        																				if (tagHash.containsKey(tagName) && tagDubCheck.containsKey(tagName) == false) {
        																					tagDubCheck.put(tagName, SdUtils.NULL_OBJECT);
        																					moMgr.createDocumentTag(new SdMODocumentTag(toDocument, tagName), toChildContext);
        																					targetTagNames.add(tagName);
        																				}
        																			}
        																		}
        																		
        																		// コピー先のstateのメタデータを更新
        																		File newSourceFile = new File(otherDrive.contentsPathWithDocId(newId));
        																		IDvmDocumentEditor toEditor = null;
        																		String roomId = null;
        																		String companyId = null;
        																		String lastSequence = null;
        																		try {
        																			toEditor = new NtDocumentEditorForQuickEdit();
        																			toEditor.openStateFile(newId, SdDriveDocumentManager.this.internalDriveId(), newSourceFile, false);
        																			double nowNumberDate = DmUtils.dateAsNumber(nowDate);
				                                                                    toEditor.setMetaData("create", nowNumberDate);
				                                                                    toEditor.setMetaData("update", nowNumberDate);

				                                                                    // コピーしたstateからcollaboRoomId, collaboCompanyId, collaboLastSequenceを控えておき、後で処理する
				                                                                    roomId = (String)toEditor.metaDataForKey("collaboRoomId");
				                                                                    companyId = (String)toEditor.metaDataForKey("collaboCompanyId");
				                                                                    lastSequence = SdUtils.numToString((Number)toEditor.metaDataForKey("collaboLastSequence"));

				                                                                    // タグを設定する
                                                                                    toEditor.setMetaData("tags", targetTagNames);
        																		} finally {
        																			// editor 情報を保存して Editorを閉じる
        																			if (toEditor != null) {
        																				toEditor.closeInMode(DmDocumentManagerCloseMode.Save);
        																			}
        																		}
        																		
        																		// searchdata
        																		SdMODocumentSearchData searchData = moMgr.getDocumentSearchDataById(newId, toChildContext);	// コピーでの新規作成では無いが
        																		if(searchData != null) {
        																			SdMOUtils.setSearchData(nowDate, searchData, 1, null);
        																			moMgr.updateDocumentSearchData(searchData, toChildContext);
        																		}

        																		// 元文書が共有対象である時に限り、ルーム情報を登録する
        																		if (roomId != null) {
        																			SdMODocumentRoom documentRoom = moMgr.getDocumentRoomById(newId, toChildContext);
        																			if (documentRoom == null) {
        																				documentRoom = new SdMODocumentRoom();
        																				documentRoom.setId(newId);
        																				documentRoom.setRoomId(roomId);
        																				// companyIdがnullなら空文字列
        																				if (companyId == null) {
        																					// The room row stores an empty company ID instead of
        																					// null.
        																					companyId = "";
        																				}
        																		        documentRoom.setCompanyId(companyId);
        																		        moMgr.createDocumentRoom(documentRoom, toChildContext);
        																		   }
        																		   // lastSequenceが設定されている場合のみ更新
        																		   if (lastSequence != null && lastSequence.length() > 0) {
        																			   documentRoom.setLastSequence(lastSequence);
        																			   moMgr.updateDocumentRoom(documentRoom, toChildContext);
        																		   }
        																		}
        																	}
        																	return null;
        																}
        															});
        														} 
        														catch (SQLException ex) {
        															CmLog.error("[SdDriveDocumentManager] :: ERROR " + methodName + ":%s", ex.getMessage());
        															err.setValue(new SdError(DvmErrCode.DataSaveFailedError));
        														}
        														return null;
        													}
        												};
        												toChildContext.performBlock(block);
        												// This is set only after performBlock returns
        												// without throwing. A SQLException inside still
        												// counts as performed, so the failure goes through
        												// err below.
        												copyPerformed = true;
        											}
        										}
        									} 
        									finally {
        										this.unlockDocument(docId);
        									}
        								}
        							}
        						}
    						} catch (Exception ex) {
    							// Exceptions from either context reset copyPerformed. The failure
    							// callback then fires here, and the notification below is skipped,
    							// so it is not called twice.
    							copyPerformed = false;
    							CmLog.error("[SdDriveDocumentManager] :: ERROR " + methodName + ": %s", ex.getMessage());
    							callFailure(failureBlock, new SdError(DvmErrCode.UnkownError));
    						} finally {
    						    if(toChildContext != null) {
    						        toChildContext.close();
    						    }
    						}
    					}
					} catch (Exception ex) {
						copyPerformed = false;
						CmLog.error("[SdDriveDocumentManager] :: ERROR " + methodName + ": %s", ex.getMessage());
						callFailure(failureBlock, new SdError(DvmErrCode.UnkownError));
					} finally {
					    if(fromChildContext != null) {
					        fromChildContext.close();
					    }
					}
					
					// コピー処理を実行できた場合のみ結果を通知する
					if (copyPerformed) {
						if (err.getValue() == null) {
							Map<String, Object> result = new HashMap<String, Object>();
							// The result carries the new document's ID in the target drive under
							// the key "documentId".
							result.put("documentId", newDocId.getValue());
							callSuccess(successBlock, result);
						} else {
							callFailure(failureBlock, (SdError)err.getValue());
						}
					}
				}
			}
		}
	}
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

	//======== member data ================================================================

	/** Managers for managing the various drives */
	protected SdDriveContentsMOCManager	m_managedObjectContextManager;

	public ArrayList<DvmTagBean> getTagList(){
		final ArrayList<DvmTagBean> tagBeanList = new ArrayList<DvmTagBean>();
		
		SdManagedObjectContext childContext = m_managedObjectContextManager.createChildContext();
		if(childContext == null){
			// This inner check is always false here, so the close never runs.
			if(childContext != null){
				childContext.close();
			}
			return tagBeanList;
		}
		try {
			List<SdMOTag> tagList = m_managedObjectManager.getTagListWithoutDeleted(childContext);
			if(tagList != null){
				Map<String,SdMOTag> tagDic = new HashMap<String, SdMOTag>();
				for(SdMOTag tag : tagList){
					// Duplicate names keep the last tag seen.
					tagDic.put(tag.getName(), tag);
				}
				SdMOTagOrder tagOrder = m_managedObjectManager.getTagOrderByDefaultId(childContext);
				// The tag order row is dereferenced without a null check. If it is missing, the
				// exception is caught below and the list built so far, possibly empty, is
				// returned.
				List<String> orderList = SdUtils.tagsFromPath(tagOrder.getTagOrder());
				for(String name : orderList){
					SdMOTag tag = tagDic.get(name);
					if(tag != null){
						tagDic.remove(name);
						tagBeanList.add(DvmTagBean.beanWithTagName(tag.getName(), tag.getColor()));
					}
				}
				for(SdMOTag tag:tagDic.values()){
					// Tags missing from the saved order are inserted at index 0, so they come
					// before the ordered tags. Their relative order follows HashMap iteration and
					// is not stable.
					tagBeanList.add(0, DvmTagBean.beanWithTagName(tag.getName(), tag.getColor()));
				}
			}
		} catch (Exception e) {
			CmLog.error("[SdDriveDocumentManager] :: ERROR getTagList: %s",e.getMessage());
		} finally {
			if(childContext != null){
				childContext.close();
			}
		}
		return tagBeanList;
	}

	public List<DvmTagBean> getTagsForRenameAtFolder(String absPath){
		final List<DvmTagBean> tagBeanList = new ArrayList<DvmTagBean>();
		
		SdManagedObjectContext childContext = m_managedObjectContextManager.createChildContext();
		if(childContext == null){
			if(childContext != null){
				childContext.close();
			}
			return tagBeanList;
		}
		try {
			List<SdMOTag> tagList = m_managedObjectManager.getTagListWithoutDeleted(childContext);
			if(tagList != null){
				Map<String,SdMOTag> tagDic = new HashMap<String, SdMOTag>();
				for(SdMOTag tag : tagList){
					tagDic.put(tag.getName(), tag);
				}
				List<String> tagsFromPath = SdUtils.tagsFromPath(absPath);
				List<String> pathTags = new ArrayList<String>(tagsFromPath);
				// pathTags becomes the parent of absPath, so the siblings of the folder being
				// renamed are excluded. Its own name is also removed through tagsFromPath, which
				// keeps it out of the choices.
				SdUtils.removeLast(pathTags);
				for(String tag:tagsFromPath){
					tagDic.remove(tag);
				}
				
				List<String> folderNames = m_managedObjectManager.getSubFolderNamesWithoutDeletedOnFolder(pathTags, childContext);
                
				for(String name:folderNames){
					tagDic.remove(name);
				}
				// Every live folder name anywhere below absPath is excluded too. A tag used by a
				// descendant would otherwise collide with that descendant's path after the rename.
				List<SdMOFolder> folders = m_managedObjectManager.getFoldersWithoutDeletedUnder(absPath,true,0L,0L,childContext);
				for(SdMOFolder folder:folders){
					tagDic.remove(folder.getName());
				}
				SdMOTagOrder tagOrder = m_managedObjectManager.getTagOrderByDefaultId(childContext);
				List<String> orderList = SdUtils.tagsFromPath(tagOrder.getTagOrder());
				
				for(String name:orderList){
					SdMOTag tag = tagDic.get(name);
					if(tag != null){
						tagDic.remove(name);
						tagBeanList.add(DvmTagBean.beanWithTagName(tag.getName(), tag.getColor()));
					}
				}
				for(SdMOTag tag:tagDic.values()){
					tagBeanList.add(0, DvmTagBean.beanWithTagName(tag.getName(), tag.getColor()));
				}
			}
		} catch (Exception e) {
			CmLog.error("[SdDriveDocumentManager] :: ERROR getTagsForRenameInFolder: %s",e.getMessage());
		} finally {
			if(childContext != null){
				childContext.close();
			}
		}
		return tagBeanList;
	}

	public List<DvmTagBean> getTagsInFolder(String absPath){
		final List<DvmTagBean> tagBeanList = new ArrayList<DvmTagBean>();
		
		SdManagedObjectContext childContext = m_managedObjectContextManager.createChildContext();
		if(childContext == null){
			if(childContext != null){
				childContext.close();
			}
			return tagBeanList;
		}
		try {
			List<SdMOTag> tagList = m_managedObjectManager.getTagListWithoutDeleted(childContext);
			if(tagList != null){
				Map<String,SdMOTag> tagDic = new HashMap<String, SdMOTag>();
				for(SdMOTag tag : tagList){
					tagDic.put(tag.getName(), tag);
				}
				List<String> pathTags = SdUtils.tagsFromPath(absPath);
				for(String tag:pathTags){
					tagDic.remove(tag);
				}
				// Here pathTags is the folder itself, so its direct children's names are excluded
				// as well as every tag already on the path.
				List<String> folderNames = m_managedObjectManager.getSubFolderNamesWithoutDeletedOnFolder(pathTags, childContext);
                
				for(String tag:folderNames){
					tagDic.remove(tag);
				}
				
				SdMOTagOrder tagOrder = m_managedObjectManager.getTagOrderByDefaultId(childContext);
				List<String> orderList = SdUtils.tagsFromPath(tagOrder.getTagOrder());
				for(String name:orderList){
					SdMOTag tag = tagDic.get(name);
					if(tag != null){
						tagDic.remove(name);
						tagBeanList.add(DvmTagBean.beanWithTagName(tag.getName(), tag.getColor()));
					}
				}
				for(SdMOTag tag : tagDic.values()){
					tagBeanList.add(0, DvmTagBean.beanWithTagName(tag.getName(), tag.getColor()));
				}
			}
		} catch (Exception e) {
			CmLog.error("[SdDriveDocumentManager] :: ERROR getTagsInFolder: %s", e.getMessage());
		} finally {
			if(childContext != null){
				childContext.close();
			}
		}
		return tagBeanList;
	}

	public void createFolder(final DvmFolderBean bean, SdSuccessBlock success, SdFailureBlock failure){
		clearNeedSyncFlag();
		if(bean == null || bean.getAbsPath() == null){
			callFailure(failure,new SdError(DvmErrCode.ArgumentIsNilError));
			return ;
		}
		
		SdManagedObjectContext childContext = m_managedObjectContextManager.createChildContext();
		try {
			if(childContext == null){
				callFailure(failure,new SdError(DvmErrCode.DriveIsDiscardError));				
				return ;
			}
			if(m_locked){
				callFailure(failure,new SdError(DvmErrCode.DriveIsLockedError));
				return ;
			}
			
			final SdDriveContentsMOManager moMgr = m_managedObjectManager;
			final Date nowDate = new Date();
			final SdValue err = new SdValue();
			
			childContext.performBlock(new SdBlock<Void>() {
				@Override
				public Void call() throws Exception {
					try {
						childContext.callInTransaction(new Callable<Void>() {
							@Override
							public Void call() throws Exception {
								List<String> pathTags = SdUtils.tagsFromPath(bean.getAbsPath());
								String normalizedPath = SdUtils.pathFromTags(pathTags);
								String tagName = pathTags.get(pathTags.size()-1);
								List<String> parentTags = new ArrayList<String>(pathTags);
								SdUtils.removeLast(parentTags);
								
								long folderCount = moMgr.getFolderCountWithoutDeleted(childContext);
								
								//タグの名前が正しくない場合
								if(!SdUtils.isAvailableTagName(tagName)){
									err.setValue(new SdError(DvmErrCode.InvalidTagNameError));
									return null;
								}
								//親フォルダ以降に既に指定したタグ名が存在する場合
								if(parentTags.contains(tagName)){
									err.setValue(new SdError(DvmErrCode.TagAlreadyExistInParentError));
									return null;
								}
								SdMOFolder folder2 = moMgr.getFolder2ById(SdUtils.pathFromTags(parentTags),childContext);
								
								//親フォルダが存在しない場合
								if(folder2 == null || folder2.getDeleteFlag()){
									err.setValue(new SdError(DvmErrCode.ParentFolderNotExistsError));
									return null;
								}
								SdMOFolder folder = moMgr.getFolderById(normalizedPath, childContext);
								//同名のフォルダが存在する場合
								if(folder != null && ! folder.getDeleteFlag() ){
									err.setValue(new SdError(DvmErrCode.TagAlreadyExistsInSiblingError));
									return null;
								}
								
								//フォルダ数の上限に達している場合
								if(folderCount+1 > 1000L){
									err.setValue(new SdError(DvmErrCode.FolderCountLimitError));
									return null;
								}
								
								//フォルダ階層数上限に達している場合
								if(pathTags.size() > 200){
									err.setValue(new SdError(DvmErrCode.FolderDepthLimitError));
									return null;
								}
								
								//兄弟フォルダ数上限に達している場合
								List<String> siblings = moMgr.getSubFolderNamesWithoutDeletedOnFolder(parentTags, childContext);
								// The sibling count is read before the new name is added, so a
								// parent with 201 live children refuses another, while one with
								// exactly 200 still accepts it.
								if(siblings.size() > 200){
									err.setValue(new SdError(DvmErrCode.FolderSiblingLimitError));
									return null;
								}
								
								// A deleted row at the same path is reused and revived through the
								// deleteFlag reset, so its revision is kept.
								if(folder == null){
									folder = new SdMOFolder();
									folder.setAbsPath(normalizedPath);
								}
								folder.setDepth(pathTags.size());
								folder.setChildrenOrder(SdUtils.pathFromTags(bean.getChildrenOrder()));
								folder.setChildrenOrderOrigin("");
								folder.setChildrenOrderUpdate(nowDate);
								folder.setChildrenOrderUpdateFlag(false);
								folder.setUpdate(nowDate);
								folder.setUpdateFlag(true);
								folder.setDeleteFlag(false);
								folder.setName(tagName);
								moMgr.createOrUpdateFolder(folder, childContext);
								
								List<String> folder2Order = SdUtils.tagsFromPath(folder2.getChildrenOrder());
								// The new name goes first in the parent's order.
								// matchOrderWithTagList then reconciles the order with the actual
								// live siblings.
								folder2Order.add(0, tagName);
								siblings.add(tagName);
								siblings = SdUtils.matchOrderWithTagList(siblings, folder2Order);
								
								folder2.setChildrenOrder(SdUtils.pathFromTags(siblings));
								folder2.setChildrenOrderUpdate(nowDate);
								folder2.setChildrenOrderUpdateFlag(true);
								moMgr.updateFolder(folder2, childContext);
								return null;
							}
						});
					} catch (SQLException e) {
						CmLog.error("[SdDriveDocumentManager] :: ERROR createFolder:%s",e.getMessage());
						err.setValue(new SdError(DvmErrCode.DataSaveFailedError));
					}
					// err is the only channel out of the block. A null value means success in the
					// caller.
					return null;
				}
			});
			// This assumes performBlock has finished running the block before it returns.
			// Otherwise err would still be null and success would be reported early.
			if(err.getValue() == null){
				callSuccess(success,new HashMap<String, Object>());
			} else {
				callFailure(failure,(SdError)err.getValue());
			}
		} catch (Exception e) {
			CmLog.error("[SdDriveDocumentManager] :: ERROR createFolder: %s",e.getMessage());
			callFailure(failure,new SdError(DvmErrCode.UnkownError));
		} finally {
			if(childContext != null){
				childContext.close();
			}
		}
	}

	public void deleteFolder(final String absPath, SdSuccessBlock success, SdFailureBlock failure){
		clearNeedSyncFlag();
		if(absPath == null){
			callFailure(failure,new SdError(DvmErrCode.ArgumentIsNilError));
			return ;
		}
		
		SdManagedObjectContext childContext = m_managedObjectContextManager.createChildContext();
		try {
			if(childContext == null){
				callFailure(failure,new SdError(DvmErrCode.DriveIsDiscardError));
				return ;
			}
			if(m_locked){
				callFailure(failure,new SdError(DvmErrCode.DriveIsLockedError));
				return ;
			}
			final SdDriveContentsMOManager moMgr = m_managedObjectManager;
			final Date nowDate = new Date();
			final SdValue err = new SdValue();

			
			childContext.performBlock(new SdBlock<Void>() {
				@Override
				public Void call() throws Exception {
					List<String> pathTags = SdUtils.tagsFromPath(absPath);
					String normalizedPath = SdUtils.pathFromTags(pathTags);
					
					// ルートフォルダは削除不可
					if(pathTags.size() == 0){
						err.setValue(new SdError(DvmErrCode.FolderDeleteError));
						return null;
					}
					SdMOFolder folder = moMgr.getFolderById(normalizedPath, childContext);
					
					
					//フォルダが存在しない場合
					if(folder == null || folder.getDeleteFlag()){
						err.setValue(new SdError(DvmErrCode.FolderNotExistsError));
						return null;
					}
					List<SdMOFolder> folders = null;
					
					// Subfolders are removed in batches of up to 1000, then the folder itself
					while(true){
					    folders = moMgr.getFoldersWithoutDeletedUnder(folder.getAbsPath(), false, 0L, 1000L ,childContext);
						if(folders.size() != 0 ){
							try {
								List<SdMOFolder> moFolders = folders;
                                childContext.callInTransaction(new Callable<Void>() {
									@Override
									public Void call() throws Exception {
										for(SdMOFolder child : moFolders){
											// A null revision is read as never synced, so the row
											// is removed outright. A folder that has a revision is
											// kept as a tombstone with the update flag set.
											if(child.getRevision() == null){
												moMgr.deleteFolder(child, childContext);
											} else {
												child.setUpdate(nowDate);
												child.setUpdateFlag(true);
												child.setDeleteFlag(true);
												moMgr.updateFolder(child, childContext);
											}
										}
										return null;
									}
								});
							} catch (SQLException e) {
								CmLog.error("[SdDriveDocumentManager] :: ERROR deleteFolder:%s",e.getMessage());
								err.setValue(new SdError(DvmErrCode.DataSaveFailedError));
								return null;
							}
							// Exactly 1000 children costs one extra query, which returns empty and
							// then falls through. Each batch has its own transaction, so a failure
							// mid-way leaves earlier batches committed.
							if(folders.size() >= 1000){
								continue;
							}
						}
						final SdMOFolder moFolder = folder;
						try {
							childContext.callInTransaction(new Callable<Void>() {
								@Override
								public Void call() throws Exception {
									List<String> parentTags = SdUtils.tagsFromPath(moFolder.getAbsPath());
									SdUtils.removeLast(parentTags);
									if(moFolder.getRevision() == null){
										moMgr.deleteFolder(moFolder, childContext);
									} else {
										moFolder.setUpdate(nowDate);
										moFolder.setUpdateFlag(true);
										moFolder.setDeleteFlag(true);
										moMgr.updateFolder(moFolder, childContext);
									}
									// After deletion, the parent's childrenOrder is rebuilt from
									// the remaining live siblings and marked for sync. This is
									// skipped if the parent is missing or deleted.
									SdMOFolder folder2 = moMgr.getFolder2ById(SdUtils.pathFromTags(parentTags),childContext);
									if(folder2 != null && ! folder2.getDeleteFlag()){
										List<String> siblings = moMgr.getSubFolderNamesWithoutDeletedOnFolder(parentTags, childContext);
										List<String> nowOrder = SdUtils.tagsFromPath(folder2.getChildrenOrder());
										folder2.setChildrenOrder(SdUtils.pathFromTags(SdUtils.matchOrderWithTagList(siblings, nowOrder)));
										folder2.setChildrenOrderUpdate(nowDate);
										folder2.setChildrenOrderUpdateFlag(true);
										moMgr.updateFolder(folder2, childContext);
									}
									return null;
								}
							});
						} catch (SQLException e) {
							CmLog.error("[SdDriveDocumentManager] :: ERROR deleteFolder:%s",e.getMessage());
							err.setValue(new SdError(DvmErrCode.DataSaveFailedError));
						}
	                    return null;
					}
				}
			});
			
			if(err.getValue() == null){
				callSuccess(success,new HashMap<String, Object>());
			} else {
				callFailure(failure,(SdError)err.getValue());
			}
		} catch (Exception e) {
			CmLog.error("[SdDriveDocumentManager] :: ERROR deleteFolder: %s",e.getMessage());
			callFailure(failure,new SdError(DvmErrCode.UnkownError));
		} finally {
			if(childContext != null){
				childContext.close();
			}
		}
	}

	/**
	 * childrenOrder is filtered against the parent's actual live subfolders, so names that are not
	 * children cannot enter the stored order. parentTags is not null-checked. If it is null, any
	 * exception is reported as UnkownError.
	 */
	public void reOrderFolderIn(final List<String> parentTags, final List<String> childrenOrder, SdSuccessBlock success, SdFailureBlock failure){
		clearNeedSyncFlag();
		SdManagedObjectContext childContext = m_managedObjectContextManager.createChildContext();
		try {
			if(childContext == null){
				callFailure(failure,new SdError(DvmErrCode.DriveIsDiscardError));
				return ;
			}
			if(m_locked){
				callFailure(failure,new SdError(DvmErrCode.DriveIsLockedError));
				return ;
			}
			final SdDriveContentsMOManager moMgr = m_managedObjectManager;
			final Date nowDate = new Date();
			final SdValue err = new SdValue();
			
			childContext.performBlock(new SdBlock<Void>() {
				@Override
				public Void call() throws Exception {
					try {
						childContext.callInTransaction(new Callable<Void>() {
							@Override
							public Void call() throws Exception {
								SdMOFolder folder2 = moMgr.getFolder2ById(SdUtils.pathFromTags(parentTags),childContext);
								if(folder2 != null && ! folder2.getDeleteFlag()){
									List<String> siblings = moMgr.getSubFolderNamesWithoutDeletedOnFolder(parentTags, childContext);
									List<String> orderMatch = SdUtils.matchOrderWithTagList(siblings, childrenOrder);

									folder2.setChildrenOrder(SdUtils.pathFromTags(orderMatch));
									folder2.setChildrenOrderUpdate(nowDate);
									folder2.setChildrenOrderUpdateFlag(true);
									moMgr.updateFolder(folder2, childContext);
								} else {
									err.setValue(new SdError(DvmErrCode.ParentFolderNotExistsError));
									return null;
								}
								return null;
							}
						});
					} catch (SQLException e) {
						CmLog.error("[SdDriveDocumentManager] :: ERROR reOrderTag:%s",e.getMessage());
						err.setValue(new SdError(DvmErrCode.DataSaveFailedError));
					}
					return null;
				}
			});
			if(err.getValue() == null){
				callSuccess(success,new HashMap<String, Object>());
			} else {
				callFailure(failure,(SdError)err.getValue());
			}
		} catch (Exception e) {
			CmLog.error("[SdDriveDocumentManager] :: ERROR reOrderFolderIn: %s",e.getMessage());
			callFailure(failure,new SdError(DvmErrCode.UnkownError));
		} finally {
			if(childContext != null){
				childContext.close();
			}
		}
	}
	// 管理対象のManagedObjectManager
	protected SdDriveContentsMOManager m_managedObjectManager;

	//======== copy and so on =============================================================
	//======== internal-methods ===========================================

	protected void internalCopyDocument(
			final String                   documentId,
			final SdDriveDocumentManager   dstDriveMgr,
			final boolean                  isCopyTag,
			final List<String>             dstTags,
			final NtNoteTemplateSettings   templateSettings,
			SdSuccessBlock                 successBlock,
			SdFailureBlock                 failureBlock
	) {

		// This runs before the argument check, so the destination flag is cleared even when the
		// copy fails at once.
		dstDriveMgr.clearNeedSyncFlag();

		if( documentId == null ) {
			callFailure(failureBlock, new SdError(DvmErrCode.ArgumentIsNilError));
			return;
		}

		final Date now = new Date();
		final SdValue<SdError> err = new SdValue<SdError>();
		final SdValue<String> newDocId = new SdValue<String>();
		SdDriveContentsMOManager moMgr = new SdDriveContentsMOManager(dstDriveMgr.getManagedObjectContextManager());

		// Failures before the copy starts are reported through the failure block and return early;
		// only exceptions thrown later land in the outer catch as UnkownError.
		SdManagedObjectContext srcCtx = m_managedObjectContextManager.createChildContext();
		try {
			if( srcCtx == null ) {
				this.callFailure(failureBlock, new SdError(DvmErrCode.DriveIsDiscardError));
				return;
			}


			final SdManagedObjectContext dstCtx = dstDriveMgr.getManagedObjectContextManager().createChildContext();
			try {

				if(dstCtx == null) {
					this.callFailure(failureBlock, new SdError(DvmErrCode.DriveIsDiscardError));
					return;
				}

				// Get the document file
				String contentsPath = contentsPathWithDocId(documentId);
				File metaFile = new File(contentsPath);
				if( ! metaFile.exists() ) {
					this.callFailure(failureBlock, new SdError(DvmErrCode.DocumentNotFoundError));
					return;
				}

				// The source document stays locked while it is read and copied, and is unlocked in
				// the finally below on every exit, including the early returns.
				if( ! this.lockDocument(documentId) ) {
					this.callFailure(failureBlock, new SdError(DvmErrCode.LocalDocumentIsLockedError));
					return;
				}
				try {
					// Get the metadata of the document
					final SdMODocument moDocument = m_managedObjectManager.getDocumentById(documentId, srcCtx);
					if(moDocument == null) {
						this.callFailure(failureBlock, new SdError(DvmErrCode.LocalDocumentMetaNotFoundError));
						return;
					}
					// The tags are copied into a plain list here, inside the lock and with the
					// source context still open, so the destination block works from this list
					// rather than from the source document.
					final List<SdMODocumentTag> tags = new ArrayList<SdMODocumentTag>();
					for(SdMODocumentTag t : moDocument.getTags()) {
						tags.add(t);
					}
					final SdMODocumentSearchData moDocumentSearchData = m_managedObjectManager.getDocumentSearchDataById(documentId, srcCtx);

					// Everything inside this block writes to the destination drive: it allocates
					// the new id, copies the file, opens it and records it in the DB. Failures are
					// stored in err instead of being reported, so exactly one of success or
					// failure is called after the contexts are closed.
					dstCtx.performBlock(new SdBlock<Void>() {
						@Override
						public Void call() throws Exception {
							newDocId.setValue(dstDriveMgr.generateDocumentId(dstCtx));
							if(newDocId.getValue() == null) {
								err.setValue(new SdError(DvmErrCode.DataSaveFailedError));
								return null;
							}

							dstDriveMgr.saveDocumentBinaryFileToStorage(metaFile, newDocId.getValue());
							final File copyMetaFile = new File(dstDriveMgr.contentsPathWithDocId(newDocId.getValue()));

							final IDvmDocumentEditor editor = new NtDocumentEditorForQuickEdit();

							try {
								editor.openStateFile(newDocId.getValue(), dstDriveMgr.internalDriveId(), copyMetaFile, false);

								try {

									// Save information of the copied document in the DB
									dstCtx.callInTransaction(new Callable<Void>() {
										@Override
										public Void call() throws Exception {
											/*
											 * Get existing tags
											 */
											Map<String, Object> validTags = new HashMap<String, Object>();
											for(String name : moMgr.getTagNameListWithoutDeleted(dstCtx)) {
												validTags.put(name, SdUtils.NULL_OBJECT);
											}

											// Creation and update time are both set to the same
											// instant, so the copy starts out never updated.
											double create = DmUtils.dateAsNumber(now);

											String title;
											String titleTemplate = null;
											boolean isTemplate = CmUtils.toBool(editor.metaDataForKey("template"));
											if( isTemplate ) {
												titleTemplate = NtNoteTemplateSettings.formatTitle(editor.getModelManager(), now);
											}
											// A document whose file metadata marks it as a
											// template gets a title formatted from the template
											// and the current time; any other document keeps the
											// source title.
											title = (titleTemplate != null)? titleTemplate: moDocument.getTitle();
											editor.setMetaData("title", title);
											editor.setMetaData("create", create);
											editor.setMetaData("update", create);
											// The copy is flagged as a template only when
											// templateSettings is given, whatever the source was.
											// Without templateSettings.hasRecordings, the copy's
											// recordings are deleted.
											if ( templateSettings == null ) {
												editor.setMetaData("template", false );
											} else {
												editor.setMetaData("template", true );
												templateSettings.applyToModelMgr( editor.getModelManager() );

												if ( ! templateSettings.hasRecordings ) {
													VcRecordingsManager.deleteRecordingsForDocumentEditor( editor, true );
												}
											}

											// Copy the metadata from the copied file
											SdMODocument copyMODocument = new SdMODocument();
											String contentsMimeType = moDocument.getContentsMimeType();
											Integer contentsAttribute = SdUtils.contentsAttributeFromEditor(editor, moDocument.getContentsAttribute());

											SdMOUtils.initializeMODocument(
													now,
													copyMODocument,
													newDocId.getValue(),
													title,
													contentsMimeType,
													contentsAttribute);
											moMgr.createDocument(copyMODocument, dstCtx);

											// Give tags
											List<String> copyTags = new ArrayList<String>();
											Map<String, Object> tagMap = new HashMap<String, Object>();
											if(isCopyTag) {
												if(dstTags != null) {
													for(String t : dstTags) {
														// A tag is added only if it exists and is not
														// deleted in the destination drive, and only once,
														// so names repeated in dstTags give a single tag
														// row.
														if( ! validTags.containsKey(t) || tagMap.containsKey(t) ) {
															continue;
														}
														// Remember the tag so that duplicates are skipped
														tagMap.put(t, SdUtils.NULL_OBJECT);
														moMgr.createDocumentTag(new SdMODocumentTag(copyMODocument, t), dstCtx);
														copyTags.add(t);
													}
												}
											} else {
												// Replicate original tags
												for(SdMODocumentTag t : tags) {
													String name = t.getName();
													// Original tags are filtered the same way: names
													// that don't exist in the destination drive, or that
													// repeat, are dropped.
													if( ! validTags.containsKey(name) || tagMap.containsKey(name) ) {
														continue;
													}
													// Remember the tag so that duplicates are skipped
													tagMap.put(name, SdUtils.NULL_OBJECT);
													moMgr.createDocumentTag(new SdMODocumentTag(copyMODocument, name), dstCtx);
													copyTags.add(name);
												}
											}
											// The file's tag list is kept equal to the tag rows
											// just created in the DB.
											editor.setMetaData("tags", copyTags);

											// Create the search data of the copied document
											SdMODocumentSearchData copyMODocumentSearchData = moMgr.getDocumentSearchDataById(newDocId.getValue(), dstCtx);
											// A search data row is created only when the source
											// has search data; an existing row is always
											// overwritten, with null when the source has none.
											if(copyMODocumentSearchData == null) {
												if(moDocumentSearchData != null && moDocumentSearchData.getData()  != null) {
													copyMODocumentSearchData = new SdMODocumentSearchData();
													copyMODocumentSearchData.setId(newDocId.getValue());
													SdMOUtils.setSearchData(
															now,
															copyMODocumentSearchData,
															1,
															moDocumentSearchData.getData());

													moMgr.createDocumentSearchData(copyMODocumentSearchData, dstCtx);
												}
											} else {
												SdMOUtils.setSearchData(
														now,
														copyMODocumentSearchData,
														1,
														(moDocumentSearchData != null)? moDocumentSearchData.getData(): null);
												moMgr.updateDocumentSearchData(copyMODocumentSearchData, dstCtx);
											}

											String roomId = (String)editor.metaDataForKey("collaboRoomId");
											// Room data is written only when the copied file
											// carries a room id. A missing company id is stored as
											// an empty string, and the last sequence is refreshed
											// even when the room row already exists.
											if( roomId != null ) {
												String companyId = (String)editor.metaDataForKey( "collaboCompanyId" );
												String lastSequence = SdUtils.numToString((Number)(editor.metaDataForKey( "collaboLastSequence" )));

												SdMODocumentRoom moDocumentRoom = moMgr.getDocumentRoomById(newDocId.getValue(), dstCtx);
												if( moDocumentRoom == null ) {
													moDocumentRoom = new SdMODocumentRoom();
													moDocumentRoom.setId(newDocId.getValue());
													moDocumentRoom.setRoomId(roomId);
													moDocumentRoom.setCompanyId(companyId == null? "": companyId);
													moMgr.createDocumentRoom(moDocumentRoom, dstCtx);
												}
												moDocumentRoom.setLastSequence(lastSequence);
												moMgr.updateDocumentRoom(moDocumentRoom, dstCtx);
											}
											return null;  //  it is Callable
										}
									});

								} catch (SQLException e) {
									CmLog.error("[SdDriveDocumentManager] :: ERROR internalCopyDocument:%s", e.getMessage() );
									err.setValue(new SdError(DvmErrCode.DataSaveFailedError));
									return null;
								}
							}finally {
								// The editor is always closed in Save mode, even after a failed
								// transaction, so metadata set on it before the failure is still
								// written to the copied file.
								editor.closeInMode(DmDocumentManagerCloseMode.Save);
							}

							return null;
						}
					});
				}finally {
					this.unlockDocument(documentId);
				}

			}finally{
				if(dstCtx != null) {
					dstCtx.close();
				}
			}

		} catch (Exception e) {
			CmLog.error("[SdDriveDocumentManager] :: ERROR internalCopyDocument: %s", e.getMessage());
			this.callFailure(failureBlock, new SdError(DvmErrCode.UnkownError));
			return;
		}finally{
			if(srcCtx != null) {
				srcCtx.close();
			}
		}

		// err is set only by the destination block, and newDocId is read only when err is empty.
		if(err.getValue() == null) {
			Map<String, Object> argument = new HashMap<String, Object>();
			argument.put("documentId", newDocId.getValue());
			callSuccess(successBlock, argument);
		} else {
			callFailure(failureBlock, err.getValue());
		}
		return;
	}

	/**
	 * Returns the thumbnail directory of this drive, creating it if it is missing. Only the last
	 * directory level is created, so the parent must already exist.
	 */
	protected String cacheDirPath() {

		String dirPath = SdDriveDocumentManager.documentThumbnailDirPathWithName(
				SdDriveDocumentManager.dirNameForDrive(
						this.internalDriveId(),
						m_managedObjectContextManager.getLocalCacheId()));

		File dir = new File(dirPath);
		if( ! dir.exists() ) {
			dir.mkdir();
		}

		return dirPath;
	}

	/**
	 * Returns the folder for this drive's operation logs (under its cache folder), creating it if
	 * it is missing.
	 */
	public String logDirForOperation() {
		File dir = new File(this.cacheDirPath(), "oplog");
		if( ! dir.exists() ) {
			dir.mkdir();
		}
		return dir.getPath();
	}

	/**
	 * Throws t unchanged, checked or not, from a method that declares no checked exception.
	 */
	@SuppressWarnings("unchecked")
	private static <T extends Throwable> RuntimeException rethrow$(Throwable t) throws T {
		throw (T) t;
	}

	/**
	 * Call the success block.
	 * @param successBlock Success block
	 * @param document Returned document
	 */
	private void callSuccess(SdSuccessBlock successBlock, Map<String, Object> document) {
		// A null block means the caller wants no notice. An exception thrown by the block is
		// logged and swallowed, so it never reaches the copy logic.
		if(successBlock == null) {
			return;
		}
		successBlock.setArgument(document);
		try {
			successBlock.call();
		} catch (Exception e) {
			CmLog.error("[SdDriveDocumentManager] :: ERROR callSuccess: %s",e.getMessage());
		}
	}

	/**
	 * Call the failure block.
	 * @param failureBlock Failure block
	 * @param err Error
	 */
	private void callFailure(SdFailureBlock failureBlock, SdError err) {
		// Same rule as callSuccess: a null block is skipped, and errors thrown by the block are
		// only logged.
		if(failureBlock == null) {
			return;
		}
		failureBlock.setArgument(err);
		try {
			failureBlock.call();
		} catch (Exception e) {
			CmLog.error("[SdDriveDocumentManager] :: ERROR failureCall: %s",e.getMessage());
		}
	}

	public void moveFolderFrom(
			final List<String> fromTags,
			final List<String> toParentTags,
			final List<String> toParentChildrenOrder,
			final boolean withMoveDocuments,
			SdSuccessBlock success, SdFailureBlock failure) {
		// This runs before the context and lock checks, so it happens even when the move is
		// rejected.
		clearNeedSyncFlag();

		SdManagedObjectContext managedObjectContext = m_managedObjectContextManager.createChildContext();
		try {
			// A null child context is reported as a discarded drive. The finally block closes the
			// context only when one exists.
			if (managedObjectContext == null) {
				callFailure(failure, new SdError(DvmErrCode.DriveIsDiscardError));
				return;
			}
			if (m_locked) {
				callFailure(failure, new SdError(DvmErrCode.DriveIsLockedError));
				return;
			}

			final SdDriveContentsMOManager moMgr = m_managedObjectManager;

			final Date nowDate = new Date();
			
			// This carries the first failure out of the block and its nested transactions. Success
			// is reported only when it stays empty.
			final SdValue<SdError> err = new SdValue<SdError>();
			managedObjectContext.performBlock(new SdBlock<Void>() {
				@Override
				public Void call() throws Exception {
					// The moved folder's name is the last source tag, so fromTags must be
					// non-empty. The destination path is the destination parent tags plus that
					// name.
					String name = fromTags.get(fromTags.size()-1);
					List<String> fromParentTags = new ArrayList<String>(fromTags);
					SdUtils.removeLast(fromParentTags);
					List<String> toTags = new ArrayList<String>(toParentTags);
					toTags.add(name);
					String fromPath = SdUtils.pathFromTags(fromTags);
					String fromParentPath = SdUtils.pathFromTags(fromParentTags);
					String toParentPath = SdUtils.pathFromTags(toParentTags);
					String toPath = SdUtils.pathFromTags(toTags);
					// Moving a folder into itself is rejected.
					if (fromPath.equals(toParentPath)) {
						// 移動先の親が移動元自身の場合はエラー
						err.setValue(new SdError(DvmErrCode.CopyFolderAlreadyExistsError));
						return null;
					}
					SdMOFolder moFromFolder = moMgr.getFolderById(fromPath, managedObjectContext);
					if (moFromFolder == null || moFromFolder.getDeleteFlag()) {
						err.setValue(new SdError(DvmErrCode.FolderNotExistsError));
						return null;
					}
					// The parent lookups use getFolder2ById, unlike the source lookup. Both
					// parents must exist and must not be flagged deleted.
					SdMOFolder moFromParentFolder = moMgr.getFolder2ById(fromParentPath, managedObjectContext);
					if (moFromParentFolder == null || moFromParentFolder.getDeleteFlag()) {
						err.setValue(new SdError(DvmErrCode.FolderNotExistsError));
						return null;
					}
					SdMOFolder moToParentFolder = moMgr.getFolder2ById(toParentPath, managedObjectContext);
					if (moToParentFolder == null || moToParentFolder.getDeleteFlag()) {
						err.setValue(new SdError(DvmErrCode.FolderNotExistsError));
						return null;
					}
					// 移動先の親パスに自身と同じ名前のタグが含まれる場合
					if (toParentTags.contains(name)) {
						err.setValue(new SdError(DvmErrCode.TagAlreadyExistInParentError));
						return null;
					}
					List<SdMOFolder> subDir = moMgr.getFoldersWithoutDeletedUnder(fromPath, false, 0L, 1L, managedObjectContext);
					// Only the deepest live descendant is fetched (offset 0, limit 1), so its
					// depth minus the source depth gives how far the subtree reaches below the
					// moved folder. Depth 5 under a source of 3 tags gives 2, and 2 is added to
					// the destination depth.
					int deltaDepth = subDir.size() > 0 ? subDir.get(0).getDepth().intValue() - fromTags.size() : 0;
					// The moved folder plus its deepest descendant must stay within 200 levels.
					if (toTags.size() + deltaDepth > 200) {
						err.setValue(new SdError(DvmErrCode.FolderDepthLimitError));
						return null;
					}
					List<String> toSiblingNames = moMgr.getSubFolderNamesWithoutDeletedOnFolder(toParentTags, managedObjectContext);
					// The moved folder adds one more child to the destination parent, which may
					// hold at most 200.
					if (toSiblingNames.size() + 1 > 200) {
						err.setValue(new SdError(DvmErrCode.FolderSiblingLimitError));
						return null;
					}
					// 移動元配下に移動先と同じパスのフォルダが存在した場合
					if (moMgr.getFolderCountWithoutDeletedUnder(fromPath, toParentTags, managedObjectContext) > 0L) {
						err.setValue(new SdError(DvmErrCode.TagAlreadyExistInParentError));
						return null;
					}
					try {
						final SdMOFolder moFromFolder1 = moFromFolder;
						managedObjectContext.callInTransaction(new Callable<Void>() {
							@Override
							public Void call() throws Exception {
								// A live folder already at the destination path aborts the move. A
								// deleted record at that path is revived and overwritten instead
								// of a second row being created.
								SdMOFolder moToFolder3 = moMgr.getFolderById(toPath, managedObjectContext);
								if (moToFolder3 != null && !moToFolder3.getDeleteFlag()) {
									err.setValue(new SdError(DvmErrCode.TagAlreadyExistsInSiblingError));
									return null;
								} else if (moToFolder3 == null) {
									moToFolder3 = new SdMOFolder();
									moToFolder3.setAbsPath(toPath);
								}
								String toName = toTags.get(toTags.size()-1);
								
								moToFolder3.setDepth(toTags.size());
								moToFolder3.setChildrenOrder(moFromFolder1.getChildrenOrder());
								moToFolder3.setChildrenOrderUpdate(nowDate);
								moToFolder3.setChildrenOrderUpdateFlag(true);
								moToFolder3.setUpdate(nowDate);
								moToFolder3.setUpdateFlag(true);
								moToFolder3.setDeleteFlag(false);
								moToFolder3.setName(toName);
								moMgr.createOrUpdateFolder(moToFolder3, managedObjectContext);

								List<String> moNames = moMgr.getSubFolderNamesWithoutDeletedOnFolder(toParentTags, managedObjectContext);
								// The caller's order is matched against the names now actually
								// present under the destination parent, so the new folder is
								// included.
								List<String> newOrdering = SdUtils.matchOrderWithTagList(moNames, toParentChildrenOrder);

								moToParentFolder.setChildrenOrder(SdUtils.pathFromTags(newOrdering));
								moToParentFolder.setChildrenOrderUpdate(nowDate);
								moToParentFolder.setChildrenOrderUpdateFlag(true);
								moMgr.updateFolder(moToParentFolder, managedObjectContext);

								return null;
							}
						});
					} catch (SQLException e) {
						CmLog.error("[SdDriveDocumentManager] :: ERROR moveFolderFrom:%s", e.getMessage());
						err.setValue(new SdError(DvmErrCode.DataSaveFailedError));
						return null;
					}

					// The transaction above reports a sibling conflict through err rather than by
					// throwing, so it must be checked here before any descendants are copied.
					if (err.getValue() != null) {
						return null;
					}						

					// The copy pass must advance the offset because copying does not change the
					// source rows. Pages are 1000 folders each: offsets 0, 1000, 2000 and so on,
					// until a short or empty page.
					long offst = 0;
					while (true) {
						final List<SdMOFolder> moFolders = moMgr.getFoldersWithoutDeletedUnder(fromPath, true, offst, 1000L, managedObjectContext);
						if (moFolders.size() == 0) {
							break;
						}

						try {
							final String fromPath1 = fromPath;
							managedObjectContext.callInTransaction(new Callable<Void>() {
								@Override
								public Void call() throws Exception {

									for (SdMOFolder moFolder : moFolders) {
										// The source prefix is swapped for the destination path.
										// For a source "a/b" moved to "c/b", a descendant "a/b/x"
										// becomes "c/b/x".
										String newAbsPath = toPath + moFolder.getAbsPath().substring(fromPath1.length());
										List<String> newTags = SdUtils.tagsFromPath(newAbsPath);
										SdMOFolder moToFolder2 = moMgr.getFolderById(newAbsPath, managedObjectContext);
										if (moToFolder2 == null) {
											moToFolder2 = new SdMOFolder();
											moToFolder2.setAbsPath(newAbsPath);
										}
										moToFolder2.setDepth(newTags.size());
										moToFolder2.setChildrenOrder(moFolder.getChildrenOrder());
										// Copied descendants have their order origin cleared; the
										// top moved folder does not.
										moToFolder2.setChildrenOrderOrigin("");
										moToFolder2.setChildrenOrderUpdate(nowDate);
										moToFolder2.setChildrenOrderUpdateFlag(true);
										moToFolder2.setName(newTags.get(newTags.size()-1));
										moToFolder2.setUpdate(nowDate);
										moToFolder2.setUpdateFlag(true);
										moToFolder2.setDeleteFlag(false);
										moMgr.createOrUpdateFolder(moToFolder2, managedObjectContext);
									}

									return null;
								}
							});
						} catch (SQLException e) {
							CmLog.error("[SdDriveDocumentManager] :: ERROR moveFolderFrom:%s", e.getMessage());
							err.setValue(new SdError(DvmErrCode.DataSaveFailedError));
							return null;
						}

						if (moFolders.size() < 1000) {
							break;
						}
						offst += 1000L;
					};

					// Each pass re-reads from offset 0 rather than advancing, because the previous
					// pass marked or removed those rows and they drop out of the "without deleted"
					// query. The loop ends on an empty page or a page shorter than 1000.
					while (true) {
						final List<SdMOFolder> subDir1 = moMgr.getFoldersWithoutDeletedUnder(fromPath, false, 0L, 1000L, managedObjectContext);
						if (subDir1.size() == 0) {
							break;
						}
						
						try {
							managedObjectContext.callInTransaction(new Callable<Void>() {
								@Override
								public Void call() throws Exception {

									for (SdMOFolder subfolder : subDir1) {
										// Folders with no revision are removed outright. Folders
										// with a revision are only flagged deleted and kept, with
										// an update mark set.
										if (subfolder.getRevision() == null) {
											moMgr.deleteFolder(subfolder, managedObjectContext);
										} else {
											subfolder.setUpdate(nowDate);
											subfolder.setUpdateFlag(true);
											subfolder.setDeleteFlag(true);
											moMgr.updateFolder(subfolder, managedObjectContext);
										}
									}
									return null;
								}
							});
						} catch (SQLException e) {
							CmLog.error("[SdDriveDocumentManager] :: ERROR moveFolderFrom:%s", e.getMessage());
							err.setValue(new SdError(DvmErrCode.DataSaveFailedError));
							return null;
						}
						if (subDir1.size() < 1000) {
							break;
						}
					}; /* subDir1 */

					try {
						managedObjectContext.callInTransaction(new Callable<Void>() {
							@Override
							public Void call() throws Exception {

								// The source folder is retired only after all its descendants,
								// following the same revision rule as they do.
								if (moFromFolder.getRevision() == null) {
									moMgr.deleteFolder(moFromFolder, managedObjectContext);
								} else {
									moFromFolder.setUpdate(nowDate);
									moFromFolder.setUpdateFlag(true);
									moFromFolder.setDeleteFlag(true);
									moMgr.updateFolder(moFromFolder, managedObjectContext);
								}

								// The old parent's order is reconciled against its remaining live
								// children, which drops the moved folder's name.
								List<String> moNames1 = moMgr.getSubFolderNamesWithoutDeletedOnFolder(fromParentTags, managedObjectContext);
								List<String> childrenOrder1 = SdUtils.tagsFromPath(moFromParentFolder.getChildrenOrder());
								moFromParentFolder.setChildrenOrder(SdUtils.pathFromTags(SdUtils.matchOrderWithTagList(moNames1, childrenOrder1)));
								moFromParentFolder.setChildrenOrderUpdate(nowDate);
								moFromParentFolder.setChildrenOrderUpdateFlag(true);
								moMgr.updateFolder(moFromParentFolder, managedObjectContext);

								return null;
							}
						});
					} catch (SQLException e) {
						CmLog.error("[SdDriveDocumentManager] :: ERROR moveFolderFrom:%s", e.getMessage());
						err.setValue(new SdError(DvmErrCode.DataSaveFailedError));
						return null;
					}

					// Documents are not re-pathed. They keep their tags and gain any destination
					// parent tags they lack, so they also appear under the new location.
					if (withMoveDocuments) {
						while (true) {
							// Offset 0 is always used here, although adding tags may not remove a
							// document from this query. Each pass relies on the query to stop
							// returning documents it has already handled.
							final List<SdMODocument> moDocuments = moMgr.getDocumentsWithoutDeletedUnder(fromTags, 0L, 1000L, managedObjectContext);
							if (moDocuments.size() == 0) {
								break;
							}
							try {
								managedObjectContext.callInTransaction(new Callable<Void>() {
									@Override
									public Void call() throws Exception {

										for (SdMODocument moDocument : moDocuments) {
											Map<String, Object> tagMap = new HashMap<String, Object>();
											for (SdMODocumentTag moDocumentTag : moDocument.getTags()) {
												tagMap.put(moDocumentTag.getName(), SdUtils.NULL_OBJECT);
											}

											boolean needUpdateDocument = false;
											for (String toParentTag : toParentTags) {
												if (!tagMap.containsKey(toParentTag)) {
													tagMap.put(toParentTag, SdUtils.NULL_OBJECT);
													SdMODocumentTag moDocumentTag = new SdMODocumentTag(moDocument, toParentTag);
													moMgr.createDocumentTag(moDocumentTag, managedObjectContext);
													needUpdateDocument = true;
												}
											}
											if (needUpdateDocument) {
												moDocument.setTagsUpdate(nowDate);
												moDocument.setTagsUpdateFlag(true);
												moMgr.updateDocument(moDocument, managedObjectContext);
											}
										}
										return null;
									}
								});
							} catch (SQLException e) {
								CmLog.error("[SdDriveDocumentManager] :: ERROR moveFolderFrom:%s", e.getMessage());
								err.setValue(new SdError(DvmErrCode.DataSaveFailedError));
								return null;
							}
							if (moDocuments.size() < 1000) {
								break;
							}
						}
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
			CmLog.error("[SdDriveDocumentManager] :: ERROR moveFolderFrom: %s", e.getMessage());
			callFailure(failure, new SdError(DvmErrCode.UnkownError));
			return;
		} finally {
			if (managedObjectContext != null) {
				managedObjectContext.close();
			}
		}
	}

	// タグを新規に作成する
	//
	public void createTag(final DvmTagBean tag, SdSuccessBlock success, SdFailureBlock failure)
	{
		// Errors set inside the block are collected here; performBlock is expected to have
		// finished before value is read below, and a null value means success.
		final SdValue<SdError> value = new SdValue<SdError>();
		
		// The sync flag is cleared before the argument and lock checks, so it is reset even when
		// the call fails at once.
		clearNeedSyncFlag();
		
		if (tag != null && tag.getName() != null) {
			final SdManagedObjectContext childContext = m_managedObjectContextManager.createChildContext();
			
			try {
				if (childContext == null) {
					callFailure(failure, new SdError(DvmErrCode.DriveIsDiscardError));
					return;
				}
				// The lock is checked after the child context is created; the finally block still
				// closes that context on this early return.
				if (m_locked == true) {
					callFailure(failure, new SdError(DvmErrCode.DriveIsLockedError));
					return;
				}
				
				childContext.performBlock(new SdBlock<Void>() {
					
					@Override
					public Void call() throws Exception
					{
						try {
							childContext.callInTransaction(new Callable<Void>() {

								@Override
								public Void call() throws Exception
								{
									Date now;
									
									now = new Date();
									
									// タグ数を取得してタグ数制限チェック
									long tagCount = m_managedObjectManager.getTagCountWithoutDeleted(childContext);
									if (SdUtils.isAvailableTagName(tag.getName()) == false) {
										value.setValue(new SdError(DvmErrCode.InvalidTagNameError));
										return null;
									}
									SdMOTag moTag = m_managedObjectManager.getTagByName(tag.getName(), childContext);
									// A soft-deleted tag with the same name is revived and reused
									// rather than creating a duplicate; only a live tag of that
									// name is an error.
									if (moTag == null || moTag.getDeleteFlag() == true) {
										// The limit counts undeleted tags only, so with 10000 live
										// tags one more is refused, and reviving a deleted tag
										// counts as adding one.
										if (tagCount + 1 > 10000L) {
											value.setValue(new SdError(DvmErrCode.TagCountLimitError));
											return null;
										}
									} else {
										value.setValue(new SdError(DvmErrCode.TagAlreadyExistsError));
										return null;
									}
									
									// タグを作成・更新する
									if (moTag == null) {
										moTag = new SdMOTag();
									}
									moTag.setName(tag.getName());
									moTag.setColor(tag.getColor());
									moTag.setUpdate(now);
									moTag.setUpdateFlag(true);
									moTag.setDeleteFlag(false);
									m_managedObjectManager.createOrUpdateTag(moTag, childContext);
									
									// タグオーダーを作成・更新する
									SdMOTagOrder moTagOrder = m_managedObjectManager.getTagOrderByDefaultId(childContext);
									List<String> orderedTags = SdUtils.tagsFromPath(moTagOrder.getTagOrder());
									List<String> currentTags = m_managedObjectManager.getTagNameListWithoutDeleted(childContext);
									// The new tag goes in front of the stored order; matching with
									// the current undeleted names then drops stale entries and
									// fixes the order to what exists.
									orderedTags.add(0, tag.getName());
									orderedTags = SdUtils.matchOrderWithTagList(currentTags, orderedTags);
									moTagOrder.setTagOrder(SdUtils.pathFromTags(orderedTags));
									moTagOrder.setUpdate(now);
									moTagOrder.setUpdateFlag(true);
									m_managedObjectManager.updateTagOrder(moTagOrder, childContext);
									
									return null;
								}
							});
						}catch (SQLException e) {
							CmLog.error("[SdDriveDocumentManager] :: ERROR createTag:%s", e.getMessage());
							value.setValue(new SdError(DvmErrCode.DataSaveFailedError));
						}
						return null;
					}
				});
				
				// 処理結果に応じてコールバックを呼ぶ
				if (value.getValue() == null) {
					callSuccess(success, new HashMap<String, Object>());
				} else {
					callFailure(failure, value.getValue());
				}
				
			} catch (Exception e) {
				CmLog.error("[SdDriveDocumentManager] :: ERROR createTag: %s", e.getMessage());
				callFailure(failure, new SdError(DvmErrCode.UnkownError));
			} finally {
				if (childContext != null) {
					childContext.close();
				}
			}
			return;
		}
		callFailure(failure, new SdError(DvmErrCode.ArgumentIsNilError));
	}

	// タグを更新する
	//
	public void updateTag(final DvmTagBean tag, SdSuccessBlock success, SdFailureBlock failure)
	{
		final SdValue<SdError> value = new SdValue<SdError>();
		
		clearNeedSyncFlag();
		
		if (tag != null && tag.getName() != null) {
			final SdManagedObjectContext childContext = m_managedObjectContextManager.createChildContext();
			
			try {
				if (childContext == null) {
					callFailure(failure, new SdError(DvmErrCode.DriveIsDiscardError));
					return;
				}
				if (m_locked == true) {
					callFailure(failure, new SdError(DvmErrCode.DriveIsLockedError));
					return;
				}
				
				childContext.performBlock(new SdBlock<Void>() {
					
					@Override
					public Void call() throws Exception
					{
						try {
							childContext.callInTransaction(new Callable<Void>() {

								@Override
								public Void call() throws Exception
								{
									Date now;
									
									now = new Date();
									
									if (SdUtils.isAvailableTagName(tag.getName()) == false) {
										value.setValue(new SdError(DvmErrCode.InvalidTagNameError));
										return null;
									}
									SdMOTag moTag = m_managedObjectManager.getTagByName(tag.getName(), childContext);
									// Only a live tag can be updated; a missing or soft-deleted
									// one reports TagNotFoundError rather than being revived as
									// createTag does.
									if (moTag != null && moTag.getDeleteFlag() == false) {
									} else {
										value.setValue(new SdError(DvmErrCode.TagNotFoundError));
										return null;
									}
									
									// タグを更新する
									moTag.setName(tag.getName());
									moTag.setColor(tag.getColor());
									moTag.setUpdate(now);
									moTag.setUpdateFlag(true);
									// The name is the lookup key and stays the same; in effect
									// only the color, update time and sync flag change.
									moTag.setDeleteFlag(false);
									m_managedObjectManager.updateTag(moTag, childContext);
									return null;
								}
							});
						}catch (SQLException e) {
							CmLog.error("[SdDriveDocumentManager] :: ERROR updateTag:%s", e.getMessage());
							value.setValue(new SdError(DvmErrCode.DataSaveFailedError));
						}
						return null;
					}
				});
				
				// 処理結果に応じてコールバックを呼ぶ
				if (value.getValue() == null) {
					callSuccess(success, new HashMap<String, Object>());
				} else {
					callFailure(failure, value.getValue());
				}
				
			} catch (Exception e) {
				CmLog.error("[SdDriveDocumentManager] :: ERROR updateTag: %s", e.getMessage());
				callFailure(failure, new SdError(DvmErrCode.UnkownError));
			} finally {
				if (childContext != null) {
					childContext.close();
				}
			}
			return;
		}
		callFailure(failure, new SdError(DvmErrCode.ArgumentIsNilError));
	}

	// タグを削除する
	//
	public void deleteTags(final List<String> tagNames, SdSuccessBlock success, SdFailureBlock failure)
	{
		final SdValue<SdError> value = new SdValue<SdError>();
		
		clearNeedSyncFlag();
		
		// An empty list is allowed and succeeds without changing anything.
		if (tagNames == null) {
			callFailure(failure, new SdError(DvmErrCode.ArgumentIsNilError));
			return;
		}
		final SdManagedObjectContext childContext = m_managedObjectContextManager.createChildContext();
		
		try {
			if (childContext == null) {
				callFailure(failure, new SdError(DvmErrCode.DriveIsDiscardError));
				return;
			}
			if (m_locked == true) {
				callFailure(failure, new SdError(DvmErrCode.DriveIsLockedError));
				return;
			}
			
			final SdDriveContentsMOManager moMgr = m_managedObjectManager;
			
			childContext.performBlock(new SdBlock<Void>() {
				
				@Override
				public Void call() throws Exception
				{
					// Page size for folder and document batches; each batch is written in its own
					// transaction.
					int limit = 1000;
					
					Date now = new Date();
					
					for(String tagName : tagNames) {
						SdMOFolder moFolder;
						
						// 指定されたタグの付いたフォルダを削除する
						while((moFolder = moMgr.getFolderWithoutDeletedByName(tagName, childContext)) != null) {
							
							// 配下に存在するフォルダを削除する
							while(true) {
								// Descendants are fetched in pages of at most 1000 and removed
								// before their parent folder, so the parent is never gone while
								// children still point under its path.
								final List<SdMOFolder> moFolders = moMgr.getFoldersWithoutDeletedUnder(moFolder.getAbsPath(), false, 0, limit, childContext);
								
								if (moFolders.size() == 0) {
									break;
								}
								try {
									childContext.callInTransaction(new Callable<Void>() {

										@Override
										public Void call() throws Exception
										{
											for(SdMOFolder f : moFolders) {
												// A folder with a revision is already known to the
												// server, so it is only flagged deleted and updated
												// for the next sync; one without a revision is
												// removed outright.
												if (f.getRevision() != null) {
													// レコードが既にサーバに同期されている場合は論理削除する
													f.setUpdate(now);
													f.setUpdateFlag(true);
													f.setDeleteFlag(true);
													moMgr.updateFolder(f, childContext);
												} else {
													// レコードがサーバに同期されていない場合はそのまま削除する
													moMgr.deleteFolder(f, childContext);
												}
											}
											return null;
										}
									});
								}catch (SQLException e) {
									CmLog.error("[SdDriveDocumentManager] :: ERROR deleteTags:%s", e.getMessage());
									value.setValue(new SdError(DvmErrCode.DataSaveFailedError));
									// A failed batch stops all remaining tag names; batches
									// already committed are not rolled back.
									return null;
								}
								// A full page of exactly 1000 rows means more rows may remain, so
								// the query runs again from offset 0; rows already deleted or
								// soft-deleted no longer match, so each pass sees the next batch.
								if (moFolders.size() < limit) {
									break;
								}
							}
							
							// フォルダを削除する
							try {
								final SdMOFolder mof = moFolder;
								childContext.callInTransaction(new Callable<Void>() {

									@Override
									public Void call() throws Exception
									{
										List<String> orderedTags;
										
										// Dropping the last path element gives the parent folder's
										// path, used below to repair that parent's children order.
										orderedTags = SdUtils.tagsFromPath(mof.getAbsPath());
										SdUtils.removeLast(orderedTags);
										if (mof.getRevision() != null) {
											// レコードが既にサーバに同期されている場合は論理削除する
											mof.setUpdate(now);
											mof.setUpdateFlag(true);
											mof.setDeleteFlag(true);
											moMgr.updateFolder(mof, childContext);
										} else {
											// レコードがサーバに同期されていない場合はそのまま削除する
											moMgr.deleteFolder(mof, childContext);
										}
										// 親フォルダの子フォルダ順序情報を更新する
										SdMOFolder folder = moMgr.getFolder2ById(SdUtils.pathFromTags(orderedTags), childContext);
										// The parent's children order is rebuilt from the
										// subfolders that still exist, so the removed folder's
										// name drops out while the remaining order is kept.
										if (folder != null && folder.getDeleteFlag() == false) {
											List<String> children = moMgr.getSubFolderNamesWithoutDeletedOnFolder(orderedTags, childContext);
											orderedTags = SdUtils.tagsFromPath(folder.getChildrenOrder());
											orderedTags = SdUtils.matchOrderWithTagList(children, orderedTags);
											folder.setChildrenOrder(SdUtils.pathFromTags(orderedTags));
											folder.setChildrenOrderUpdate(now);
											folder.setChildrenOrderUpdateFlag(true);
											moMgr.updateFolder(folder, childContext);
										}
										return null;
									}
								});
							}catch (SQLException e) {
								CmLog.error("[SdDriveDocumentManager] :: ERROR deleteTags:%s", e.getMessage());
								value.setValue(new SdError(DvmErrCode.DataSaveFailedError));
								return null;
							}
						}
						
						// 指定されたタグの付いたドキュメントを更新する
						while(true) {
							final List<SdMODocument> moDocuments = moMgr.getDocumentsWithoutDeletedByTagName(tagName, 0, limit, childContext);
							
							if (moDocuments.size() == 0) {
								break;
							}
							try {
								childContext.callInTransaction(new Callable<Void>() {

									@Override
									public Void call() throws Exception
									{
										for(SdMODocument d : moDocuments) {
											for(SdMODocumentTag documentTag : d.getTags()) {
												// Only the first tag entry with this name is deleted
												// per document; the document is then marked as
												// having changed tags for sync.
												if (tagName.equals(documentTag.getName()) == true) {
													moMgr.deleteDocumentTag(documentTag, childContext);
													break;
												}
											}
											// ドキュメントのタグが更新されたことをマークする
											d.setTagsUpdate(now);
											d.setTagsUpdateFlag(true);
										}
										return null;
									}
								});
							}catch (SQLException e) {
								CmLog.error("[SdDriveDocumentManager] :: ERROR deleteTags:%s", e.getMessage());
								value.setValue(new SdError(DvmErrCode.DataSaveFailedError));
								return null;
							}
							// A short page means every document with this tag has been handled; a
							// full page loops back to offset 0, since documents just processed no
							// longer carry the tag.
							if (moDocuments.size() < limit) {
								break;
							}
						}
						
						// This check comes after folders and documents are already changed, so a
						// missing tag returns TagNotFoundError while those earlier committed
						// transactions stay in place.
						final SdMOTag moTag = moMgr.getTagByName(tagName, childContext);
						if (moTag != null && moTag.getDeleteFlag() == false) {
						} else {
							value.setValue(new SdError(DvmErrCode.TagNotFoundError));
							return null;
						}
						try {
							childContext.callInTransaction(new Callable<Void>() {

								@Override
								public Void call() throws Exception
								{
									List<String> orderedTags;
									
									// タグを削除する
									if (moTag.getRevision() != null) {
										// レコードが既にサーバに同期されている場合は論理削除する
										moTag.setUpdateFlag(true);
										moTag.setDeleteFlag(true);
										moMgr.updateTag(moTag, childContext);
									} else {
										// レコードがサーバに同期されていない場合はそのまま削除する
										moMgr.deleteTag(moTag, childContext);
									}
									
									// タグオーダーを更新する
									SdMOTagOrder moTagOrder = moMgr.getTagOrderByDefaultId(childContext);
									
									// The tag order is matched against the undeleted tag names
									// read after the delete, so the removed tag drops out of the
									// stored order.
									List<String> currentTags = moMgr.getTagNameListWithoutDeleted(childContext);
									orderedTags = SdUtils.tagsFromPath(moTagOrder.getTagOrder());
									orderedTags = SdUtils.matchOrderWithTagList(currentTags, orderedTags);
									moTagOrder.setTagOrder(SdUtils.pathFromTags(orderedTags));
									moTagOrder.setUpdate(now);
									moTagOrder.setUpdateFlag(true);
									moMgr.updateTagOrder(moTagOrder, childContext);
									return null;
								}
							});
						}catch (SQLException e) {
							CmLog.error("[SdDriveDocumentManager] :: ERROR deleteTags:%s", e.getMessage());
							value.setValue(new SdError(DvmErrCode.DataSaveFailedError));
							return null;
						}
					}
					return null;
				}
			});
			
			// 処理結果に応じてコールバックを呼ぶ
			if (value.getValue() == null) {
				callSuccess(success, new HashMap<String, Object>());
			} else {
				callFailure(failure, value.getValue());
			}
			
		} catch (Exception e) {
			CmLog.error("[SdDriveDocumentManager] :: ERROR deleteTags: %s", e.getMessage());
			callFailure(failure, new SdError(DvmErrCode.UnkownError));
		} finally {
			if (childContext != null) {
				childContext.close();
			}
		}
	}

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
    protected SdCloudService                    m_cloudService;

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

	public String getDocumentIconImagePath(String docId) {
		try {
			SdManagedObjectContext moc = this.m_managedObjectContextManager.createChildContext();
			if (moc != null) {
				try {
					SdMODocument doc = this.m_managedObjectManager.getDocumentById(docId, moc);
					if (doc != null && !doc.getDeleteFlag()) {
						// bit 1 of the contents attribute marks a protected document
						if (doc.getContentsAttribute() != null && (doc.getContentsAttribute().intValue() & 1) > 0) {
							return null;
						}
						String rev = doc.getContentsRevision();
						Date update = null;
						// The update date becomes part of the thumbnail path only when the
						// contents update flag is set. Otherwise the path depends on the revision
						// alone.
						if (doc.getContentsUpdateFlag()) {
							update = doc.getContentsUpdate();
						}
						String thumbnailPath = thumbnailPathWithDocId(docId, rev, update);
						if (new File(thumbnailPath).exists()) {
							return thumbnailPath;
						}
						
						File f = new File(contentsPathWithDocId(docId));
						if (f.exists()) {
							byte thumbnail[] = null;
							IDvmDocumentEditor de = null;
							try {
								de = new NtDocumentEditorForQuickEdit();
								// The state file is opened read-only and always closed in Discard
								// mode in the finally block, so reading metadata never saves
								// changes to the document.
								de.openStateFile(docId, this.internalDriveId(), f, false);
								// The stored metadata is checked for protection as well as the
								// attribute bit, because either one marks the document as
								// protected. No thumbnail is produced in that case.
								if (CmUtils.toBool(de.metaDataForKey("protected"), false)) {
									return null;
								}
								Blob b;
								b = (Blob) de.metaDataForKey("thumbnail");
								if (b != null) {
									thumbnail = b.getData();
								}
							} finally {
								if (de != null) {
									de.closeInMode(DmDocumentManagerCloseMode.Discard);
								}
							}
							// A document without a thumbnail blob still saves a cache entry with
							// the nothing flag. In that case a path is returned even though no
							// file was written.
							if (saveDocumentThumbnailWithData(thumbnail, docId, rev, update)) {
								return thumbnailPath;
							}
						}
					} else {
						return null;
					}
				} catch (Exception e) {
					CmLog.error("[SdDriveDocumentManager] :: ERROR getDocumentIconImagePath: %s", e.getMessage());
					return null;
				} finally {
					moc.close();
				}
			}
			return null;
		}catch (Throwable th) {
			throw rethrow$(th);
		}
	}

	/**
	 * Returns the thumbnail path of the document, creating the thumbnail cache if needed.
	 */
	public String getDocumentIconImagePath(DvmDocumentMetaDataBean docMeta) {
		if (docMeta == null) {
			return null;
		}
		try {
			// get document meta information
			String docId = docMeta.getDocId();
			
			// return null if the document is protected
			if ((docMeta.getContentsAttribute() & 1) > 0) {
				return null;
			}
			
			
			String rev = docMeta.getContentsRevision();
			Date update = null;
			if (docMeta.getContentsUpdateFlag()) {
				update = docMeta.getContentsUpdate();
			}
			String thumbnailPath = thumbnailPathWithDocId(docId, rev, update);
			if (new File(thumbnailPath).exists()) {
				return thumbnailPath;
			}
			File f = new File(contentsPathWithDocId(docId));
			
			if (f.exists()) {
				byte thumbnail[] = null;
				IDvmDocumentEditor de = null;
				try {
					de = new NtDocumentEditorForQuickEdit();
					de.openStateFile(docId, this.internalDriveId(), f, false);
					// return null if the document is protected
					if (CmUtils.toBool(de.metaDataForKey("protected"), false) ){
						return null;
					}
					Blob b;
					b = (Blob) de.metaDataForKey("thumbnail");
					if (b != null) {
						thumbnail = b.getData();
					}
				} finally {
					if (de != null) {
						de.closeInMode(DmDocumentManagerCloseMode.Discard);
					}
					
				}
				if (saveDocumentThumbnailWithData(thumbnail, docId, rev, update)) {
					return thumbnailPath;
				}
			}
			return null;
		} catch (Exception e) {
			CmLog.error("[SdDriveDocumentManager] :: ERROR getDocumentIconImagePath: %s", e.getMessage());
			return null;
		}
	}

	/**
	 * Records a thumbnail cache entry for the document and writes the image file inside one
	 * transaction. A null data array stores only a "nothing" flag and writes no file. Returns true
	 * once the block completes, and false if no child context could be created or the block threw.
	 */
	public boolean saveDocumentThumbnailWithData(final byte[] data, final String docId, final String contentsRevision, final Date contentsUpdate) {
		
		File dir = new File(internalThumbnailDir());
		if(!dir.exists()) {
			dir.mkdir();
		}
		
		SdManagedObjectContext childContext = this.m_managedObjectContextManager.createChildContext();
		if (childContext != null) {
			try {
				childContext.performBlock(new SdBlock<Void>() {
					public Void call() throws Exception {
						childContext.callInTransaction(new Callable<Void>() {
							public Void call() throws Exception {
								SdMOThumbnailCache cache;
								File oldThumbnail = null;
								cache = m_managedObjectManager.getThumbnailCacheById(docId, childContext);
								if (cache == null) {
									cache = new SdMOThumbnailCache();
									cache.setDocumentId(docId);
								} else {
									oldThumbnail = new File(thumbnailPathWithDocId(docId, cache.getContentsRevision(), cache.getContentsUpdate()));
								}
								
								File file = new File(thumbnailPathWithDocId(docId, contentsRevision, contentsUpdate));
								
								cache.setContentsRevision(contentsRevision);
								cache.setContentsUpdate(contentsUpdate);
								cache.setNothingFlag(data == null ? Boolean.TRUE : Boolean.FALSE);
								
								// remove previous thumbnail
								if (oldThumbnail != null && oldThumbnail.exists()) {
									oldThumbnail.delete();
								}
								if (data != null) {
									SdUtils.writeBytesAsFile(data, file);
								}
								m_managedObjectManager.createOrUpdateThumbnailCache(cache, childContext);
								return null;
							}
						});
						return null;
					}
					
				});
				return true;
			} catch (Exception e) {
				CmLog.error("[SdDriveDocumentManager] :: ERROR saveDocumentThumbnailWithData: %s", e.getMessage());
				return false;
			} finally {
				if (childContext != null) {
					childContext.close();
				}
			}
			
		}
		return false;
	}

	/**
	 * Returns the cached thumbnail path only if the file recorded for the stored revision and
	 * update date still exists on disk.
	 */
	public String getDocumentThumbnailCachePathWithDocId(String docId) {
		SdManagedObjectContext moc = this.m_managedObjectContextManager.createChildContext();
		if (moc != null) {
			try {
				SdMOThumbnailCache cache = this.m_managedObjectManager.getThumbnailCacheById(docId, moc);
				if (cache != null) {
					String path = thumbnailPathWithDocId(docId, cache.getContentsRevision(), cache.getContentsUpdate());
					if (new File(path).exists()) {
						return path;
					}
				}
			} catch (Exception e) {
				CmLog.error("[SdDriveDocumentManager] :: ERROR getDocumentThumbnailCachePathWithDocId: %s", e.getMessage());
			} finally {
				moc.close();
			}
		}
		return null;
	}

	/**
	 * Returns true only when a cache entry exists with the nothing flag set and the same contents
	 * revision. An entry for another revision, or for a null revision, counts as unknown.
	 */
	public boolean isNothingThumbnailDocument(String docId, String contentsRevision) {
		SdManagedObjectContext moc = this.m_managedObjectContextManager.createChildContext();
		if (moc != null) {
			try {
				SdMOThumbnailCache cache = this.m_managedObjectManager.getThumbnailCacheById(docId, moc);
				if (cache == null || !cache.getNothingFlag() 
						|| (cache.getContentsRevision() == null || !cache.getContentsRevision().equals(contentsRevision))) {
					return false;
				}
				return true;
			} catch (Exception e) {
				CmLog.error("[SdDriveDocumentManager] :: ERROR isNothingThumbnailDocument: %s", e.getMessage());	
			} finally {
				moc.close();
			}
		}
		return false;
	}

	/**
	 * Returns the cached id-to-nickname map only while it is younger than one day. 24 * 60 * 60 *
	 * 1000 = 86,400,000 ms, which fits in an int. With no update time recorded, the stored map is
	 * returned as is, and that map may be null.
	 */
	public Map<String, Object> normalizedMemberNameMapCache() {
		boolean ret = true;
		Date updateDate = m_normalizedMembers.updated;
		if (updateDate != null) {
			long diffDate = System.currentTimeMillis() - updateDate.getTime();
			if (diffDate >= (24 * 60 * 60 * 1000)) ret = false;
		}
		if (ret == false) {
			return null;
		} else {
			return m_normalizedMembers.memberMap;
		}
	}

	/**
	 * Builds the id-to-nickname map from the server member list and persists it to nicknames.json.
	 * If the request fails or returns no list, it falls back to the last persisted file. When
	 * neither source yields a map, the in-memory cache is cleared so the expiry check treats it as
	 * empty.
	 */
	public Map<String, Object> updateNormalizedMemberNameMapCache() {
		try {
			CsGetDriveMemberListParam param = new CsGetDriveMemberListParam();
			param.driveId = this.internalDriveId();
			CsGetDriveMemberListResponse response = (CsGetDriveMemberListResponse)CsCloudService.executeWithAutoLoginFor("executeGetDriveMemberListWithParam", param);
			
			String filePath = this.cacheDirPath() + "/nicknames.json";  
	        File f = new File(filePath);
			
			List<Map<String, Object>> list = null;
			Map<String, Object> nicknames = null;
			
			if (response != null && response.errorCode == 0) {
				list = response.list;
			}
			
			if (list != null) {
				// list to nickname map
			 	nicknames = new HashMap<String, Object>();
				for (Map<String, Object> user : list) {
					Integer status = CmUtils.toInt(user.get("status"));
					// only members with status 1
					if (status != null && status == 1) {
						nicknames.put((String)user.get("id"), user.get("name"));
					}
				}
				
				// Only the freshly fetched map is written back. The fallback path never rewrites
				// the file.
				String chacheStr = CmJson.createJsonFromMap(nicknames).toString();
				if (chacheStr != null) {
			        SdUtils.writeStringAsFile(chacheStr, f);
				}
			} else {
		        if (f.exists()) {
		        	String chacheStr = SdUtils.readFileAsString(f);
		        	if (chacheStr != null) {
		        		nicknames = CmJson.createMapFromJson(new JSONObject(chacheStr));
		        	}
		        }
			}
			
			if (nicknames != null) {
				// for user type 4, map the current user's id and "-1" to the own nickname
				CsDCUserInfo userInfo = CsDCUserInfoSettings.getInstanceFromSystemSettings().getUserInfo();
				if ( userInfo != null ) {
					if ( userInfo.userType == 4 ) {
						if ( userInfo.userId != null ) {
							// The "-1" key lets entries that refer to the current user as "-1"
							// resolve to the same nickname as the user's real id.
							nicknames.put(userInfo.userId, userInfo.nickname);
							nicknames.put("-1", userInfo.nickname);
						}
					}
				}
				m_normalizedMembers.updated = new Date();
				m_normalizedMembers.memberMap = nicknames;
			} else {
				m_normalizedMembers.updated = null;
				m_normalizedMembers.memberMap = null;		
			}
			return nicknames;
		} catch (Exception e) {
			CmLog.error("[SdDriveDocumentManager] :: ERROR updateNormalizedMemberNameMapCache: %s", e.getMessage());	
			return null;
		}
		
	}

	/**
	 * The database context is closed before copying starts, so each copy runs outside it.
	 * Documents marked deleted are excluded. Changed documents are copied into the current private
	 * drive.
	 */
	public void copyChangedDocumentsToLocal() {
		List<String> docIds = null;
		SdManagedObjectContext moc = this.m_managedObjectContextManager.createChildContext();
		if (moc != null) {
			try {
				docIds = this.m_managedObjectManager.getChangedDocumentIdsWithoutDeleted(moc);
			} catch (Exception e) {
				CmLog.error("[SdDriveDocumentManager] :: ERROR copyChangedDocumentsToLocal: %s", e.getMessage());		
			} finally {
				moc.close();
			}
		}
		
		if (docIds == null) {
			return;
		}
		SdPrivateDriveManager driveDocumentManager = SdPrivateDriveManager.getInstance();
		SdPrivateDriveDocumentManager droppingManager = driveDocumentManager.getDocumentManagerByPrivateId(driveDocumentManager.getCurrentPrivateId());
		
		for (String docId : docIds) {
			copyDocument(docId, droppingManager, new ArrayList<String>(), false, true, null, null);
		}
	}

	/**
	 * Reports an update when no last revision is stored locally or the server revision differs. A
	 * discarded context, a failed request or a non-zero error code all report no update.
	 */
	public boolean checkUpdate() {
		if(this.m_managedObjectContextManager.isDiscarded()) {
			return false;
		}
		SdGetDriveLastUpdateRevisionParams param = new SdGetDriveLastUpdateRevisionParams();
		
		SdGetDriveLastUpdateRevisionResult response = null;
		response = (SdGetDriveLastUpdateRevisionResult)this.m_cloudService.executeWithAutoLoginFor("executeGetDriveLastUpdateRevisionWithParams", param);
		if (response != null && response.errorCode == 0) {
			String lastRev = this.internalDriveLastUpdateRevision();
			if (lastRev == null || lastRev.equals(response.lastUpdateRevision) == false) {
				return true;
			}
		}
		return false;
	}

	public boolean hasFromV2Documents() {
		boolean result = false;
		SdManagedObjectContext moc = this.m_managedObjectContextManager.createChildContext();
		if (moc != null) {
			try {
				result = this.m_managedObjectManager.hasFromV2Documents(moc);
			} catch (Exception e) {
				CmLog.error("[SdDriveDocumentManager] :: ERROR hasFromV2Documents: %s", e.getMessage());		
			} finally {
				moc.close();
			}
		}

		return result;
	}

	/**
	 * Same one-day expiry rule as normalizedMemberNameMapCache, applied to the non-member cache.
	 */
	public Map<String, Object> nonMemberNameMapCache() {
		boolean ret = true;
		Date updateDate = m_nonMembers.updated;
		if (updateDate != null) {
			long diffDate = System.currentTimeMillis() - updateDate.getTime();
			if (diffDate >= (24 * 60 * 60 * 1000)) ret = false;
		}
		if (ret == false) {
			return null;
		} else {
			return m_nonMembers.memberMap;
		}
	}

	/**
	 * Merges the ids passed in with those already in nonmember_nicknames.json, then re-queries
	 * names for every known id, not just the new ones. New ids are seeded with an empty name so
	 * they are included in the request. An empty nonMemberIds list still refreshes the stored ids.
	 */
	public Map<String, Object> updateNonMemberNameMapCache(List<String> nonMemberIds) {
		try {
			String filePath = this.cacheDirPath() + "/nonmember_nicknames.json";  
			File f = new File(filePath);
			Map<String, Object> nicknames = null;
	        if (f.exists()) {
	        	String chacheStr = SdUtils.readFileAsString(f);
	        	if (chacheStr != null) {
	        		nicknames = CmJson.createMapFromJson(new JSONObject(chacheStr));
	        	}
	        }
	        
	        if (nicknames == null) {
	        	nicknames = new HashMap<String, Object>();
	        }
	        
	        if (nonMemberIds != null) {
		        for (String nonMemberId : nonMemberIds) {
		        	if (nicknames.containsKey(nonMemberId) == false) {
		        		nicknames.put(nonMemberId, "");
		        	}
		        }
	        }
	        
	        ArrayList<String> ids = new ArrayList<String>(nicknames.keySet());
	        
	        if (ids.size() > 0) {
		        CsGetUserNamesParam param = new CsGetUserNamesParam();
		        param.userIds = ids;
		        CsGetUserNamesResponse response = (CsGetUserNamesResponse)CsCloudService.executeWithAutoLoginFor("executeGetUserNamesWithParams", param);
				
		        ArrayList<Map<String, Object>> users = null;
				if (response != null && response.errorCode == 0) {
					users = response.users;
				}
				
				if (users != null) {
					for (Map<String, Object> user : users) {
						String id = (String) user.get("id");
						String name = (String)user.get("name");
						// A null name keeps the previous value, so an id the server cannot resolve
						// keeps its last known name or the empty placeholder.
						if (name != null) {
							nicknames.put(id, name);
						}
					}
				}
	        }
			
	        String chacheStr = CmJson.createJsonFromMap(nicknames).toString();
			if (chacheStr != null) {
		        SdUtils.writeStringAsFile(chacheStr, f);
			}
			
			// Unlike the member cache, this is stamped even when the name request failed, because
			// the map still holds the file and seed values.
			m_nonMembers.updated = new Date();
			m_nonMembers.memberMap = nicknames;	
			return nicknames;
		} catch (Exception e) {
			CmLog.error("[SdDriveDocumentManager] :: ERROR updateNonMemberNameMapCache: %s", e.getMessage());	
			return null;
		}
	}

	private boolean clearV2EnvironmentForMigration() {
		DmDocumentContentsManager cm = DmDocumentContentsManager.getInstance();
		// Succeeds only if the old contents root directory was empty and could be removed.
		if (cm.deleteContentsRootDirIfEmpty() == false) {
			CmLog.error("[SdDriveDocumentManager] :: ERROR clearV2EnvironmentForMigration: failed to delete root folder");
			return false;
		}
		return true;
	}

	public String generateDocumentId() throws SQLException {
		SdManagedObjectContext moc = this.m_managedObjectContextManager.createChildContext();

		return this.m_managedObjectManager.generateDocumentId(moc);
	}
	private String generateDocumentId(SdManagedObjectContext moc) throws SQLException {
		return this.m_managedObjectManager.generateDocumentId(moc);
	}

	public String getDocumentIdFromEntityId(String libraId) {
		SdManagedObjectContext moc = this.m_managedObjectContextManager.createChildContext();
		return this.m_managedObjectManager.getDocumentIdFromLibraryId(libraId, moc);
	}

	/**
	 * Fetches the drive member list on a background task and waits for it synchronously. It skips
	 * the fetch only when the stored update time lies in the future (negative elapsed time). A
	 * failed request resets updated, memberMap and memberList to null together.
	 */
	private void updateMembers() {
		boolean ret = true;
		Date updateDate = m_members.updated;
		if (updateDate != null) {
			long diffDate = System.currentTimeMillis() - updateDate.getTime();
			if (diffDate < 0) ret = false;
		}
		if (ret == false) {
			return;
		}
		m_updateMemberWaiting = true;
		CmTaskManager.getInstance().runOnBackground(new Runnable() {
			public void run() {
				CsGetDriveMemberListParam param = new CsGetDriveMemberListParam();
				param.driveId = internalDriveId();
				CsGetDriveMemberListResponse response = (CsGetDriveMemberListResponse)CsCloudService.executeWithAutoLoginFor("executeGetDriveMemberListWithParam", param);
				if (response != null && response.errorCode == 0) {
					Map<String, Object> memberMap = new HashMap<String, Object>();
					
					// The response list is copied, so memberList and memberMap refer to the same
					// user maps but not the response's list object.
					List<Map<String, Object>> memberList = new ArrayList<Map<String, Object>>(response.list);
			 		for (Map<String, Object> user : memberList) {
			 			memberMap.put((String)user.get("id"), user);
					}
					
					
					
					// The three fields are replaced together under the m_members lock so a reader
					// holding that lock never sees a mixed old and new state.
					synchronized (m_members) {
						m_members.updated = new Date();
						m_members.memberMap = memberMap;
						m_members.memberList = memberList; 
						
					}
				} else {
					synchronized (m_members) {
						m_members.updated = null;
						m_members.memberMap = null;
						m_members.memberList = null;
					}
				}
				m_updateMemberWaiting = false;
			}
		});
		
		// Blocks the caller until the background task clears the flag. Both the success and
		// failure branches clear it, so the loop ends once the request returns. Interrupts are
		// swallowed and polling continues every 100 ms.
		while(m_updateMemberWaiting) {
			try {
				Thread.sleep(100);
			} catch (InterruptedException e) {
			}
		}
	}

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
