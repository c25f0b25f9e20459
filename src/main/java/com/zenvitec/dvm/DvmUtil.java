/*
 * Static helpers that take a drive id, look up that drive's document manager through
 * DvmDriveManager, and forward the call, returning null, false or nothing when the id or the
 * manager is missing. On top of this they resolve user keys to nicknames, find the live document
 * for a share room, append to and upload an operation log, and pack a document into a zip archive.
 * The log helpers share two semaphores and two file names in the current private drive's log
 * directory. Helpers that fetch document contents first work only off the UI thread, and editors
 * they open are meant to go back through closeDocument.
 */
package com.zenvitec.dvm;

import com.zenvitec.cm.Blob;
import com.zenvitec.cm.CmJson;
import com.zenvitec.cm.CmLog;
import com.zenvitec.cm.CmTaskManager;
import com.zenvitec.cm.CmUtils;
import com.zenvitec.cs.dc.CsCloudService;
import com.zenvitec.cs.dc.params.CsAddApiLogParam;
import com.zenvitec.cs.dc.response.CsAddApiLogResponse;
import com.zenvitec.cs.dc.user.CsDCUserInfo;
import com.zenvitec.cs.dc.user.CsDCUserInfoSettings;
import com.zenvitec.df.model.ModelManagerDataCompactor;
import com.zenvitec.dm.DmDocumentManagerCloseMode;
import com.zenvitec.dm.fw.DmUtils;
import com.zenvitec.dvm.fw.DvmDocumentManager;
import com.zenvitec.dvm.fw.DvmDocumentManagerResult;
import com.zenvitec.dvm.fw.IDvmDocumentEditor;
import com.zenvitec.dvm.fw.bean.DvmDocumentMetaDataBean;
import com.zenvitec.dvm.fw.bean.DvmDriveBean;
import com.zenvitec.dvm.fw.result.DvmDMResultWithArchiveFile;
import com.zenvitec.dvm.fw.result.DvmDMResultWithDocId;
import com.zenvitec.dvm.fw.result.DvmDMResultWithEditor;
import com.zenvitec.dvm.fw.result.DvmDMResultWithOfflineFlag;
import com.zenvitec.dvm.impl.DvmZenvitecCloudDocumentManager;
import com.zenvitec.nt.NtNoteTemplateSettings;
import com.zenvitec.nt.doceditor.NtDocumentEditorForQuickEdit;
import com.zenvitec.sd.SdDriveDocumentManager;
import com.zenvitec.sd.SdError;
import com.zenvitec.sd.SdPrivateDriveManager;
import com.zenvitec.sd.SdUtils;
import com.zenvitec.sd.cs.SdRequestCanceller;
import com.zenvitec.ui.cabinet.CabinetUtils;

import java.io.BufferedOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.Semaphore;
import java.util.zip.ZipOutputStream;

import org.json.JSONArray;
import org.json.JSONObject;

@SuppressWarnings("UnusedDeclaration")
public class DvmUtil {

    /**
     * Name of the pending operation log, which logOperation appends to and sendOperationLog
     * renames once it starts a batch.
     */
    private static final String OPERATION_LOGFILE = "op.log";
    /**
     * Name of the batch being uploaded; if an upload fails it stays on disk and is sent first on
     * the next sendOperationLog call.
     */
    private static final String SEND_OPERATION_LOGFILE = "send_op.log";
    /**
     * Guards op.log so an append and the rename to send_op.log never overlap; one permit makes it
     * a mutex.
     */
    private static Semaphore lockForLogOperation = new Semaphore(1);
    /**
     * Lets only one sendOperationLog run at a time, so two senders never upload or delete the same
     * send_op.log.
     */
    private static Semaphore lockForSendLogOperation = new Semaphore(1);

    private DvmUtil() {
    }

    /**
     * Returns the storage-level manager only when the drive is backed by
     * DvmZenvitecCloudDocumentManager; other managers give null, and hasCache, existsFolder,
     * getShareDocInfo and makeDocumentArchiveFile treat that null as "not available".
     */
    public static SdDriveDocumentManager sdDocumentManager(
        final String driveId) {

        DvmDocumentManager dm =
            DvmDriveManager.getInstance().getDvmDocumentManager(driveId);
        if (dm instanceof DvmZenvitecCloudDocumentManager) {
            return ((DvmZenvitecCloudDocumentManager)dm).sdDocumentManager();
        }
        else {
            return null;
        }
    }

    /**
     * Opens the document through its drive's manager and returns the editor, or null when the id
     * is null, the drive has no manager or the manager reports failure.
     */
    public static IDvmDocumentEditor editDocument(final String driveId, final String docId, final boolean isReadOnly) {
        if (docId == null) {
            return null;
        }

        DvmDocumentManager dvmDocumentManager =
                DvmDriveManager.getInstance().getDvmDocumentManager(driveId);
        if(dvmDocumentManager != null){
            DvmDMResultWithEditor result = dvmDocumentManager.editDocument(docId, isReadOnly);
            if(result.succeeded()){
                return result.getDocumentEditor();
            }
        }
        return null;
    }

    /**
     * Closes an editor through the manager of the drive the editor reports. When that drive has no
     * manager it still returns true; any throwable is logged and turned into false.
     */
    public static boolean closeDocument(final IDvmDocumentEditor editor,
                                        final DmDocumentManagerCloseMode mode) {
        if (null == editor) {
            return false;
        }
        try {
            final String driveId = editor.getDriveID();
            DvmDocumentManager dm = DvmDriveManager.getInstance().
                getDvmDocumentManager(driveId);
            if (null != dm) {
                return dm.closeDocument(editor, mode).succeeded();
            }
            return true;
        } catch (Throwable tr) {
        	CmLog.error(tr, "DvmUtil.closeDocument");
        }
        return false;
    }

    /**
     * Asks the drive's manager whether the document counts as newly opened; a null id or a missing
     * manager gives false.
     */
    public static boolean isNewOpenDocument(final String driveId,
                                            final String docId) {

        if (docId == null) {
            return false;
        }

        DvmDocumentManager dm =
            DvmDriveManager.getInstance().getDvmDocumentManager(driveId);

        if (dm == null) {
            return false;
        }

        return dm.isNewOpenDocument(docId);
    }

    /**
     * Creates a template from the note and then opens the new template for writing. If creation
     * succeeds but opening fails, null comes back while the new template stays in the drive.
     */
    public static IDvmDocumentEditor newNoteTemplate(final String driveId,
                                                     final String docId,
                                                     NtNoteTemplateSettings settings,
                                                     boolean updateThumbnail) {
        if (docId == null) {
            return null;
        }

        DvmDocumentManager dm =
            DvmDriveManager.getInstance().getDvmDocumentManager(driveId);

        if(dm == null){
            return null;
        }

        DvmDMResultWithDocId result =
            dm.newNoteTemplateBasedOnNoteWithDocId(docId, settings);
        if(result.succeeded()){
            DvmDMResultWithEditor result2 =
                dm.editDocument(result.getDocumentId(), false);
            if(result2.succeeded()){
                return result2.getDocumentEditor();
            }
        }
        return null;
    }

    /**
     * Deletes through the drive's manager; a null id or a missing manager makes this a no-op.
     */
    public static void deleteDocument(final String driveId,
                                      final String docId) {

        if (docId == null) {
            return;
        }
        DvmDocumentManager dm =
            DvmDriveManager.getInstance().getDvmDocumentManager(driveId);
        if(dm != null){
            dm.deleteDocument(docId);
        }
    }


    /**
     * Moves the documents to trash and then clears each one's tags by setting an empty list. A
     * null docIdList is not guarded here.
     */
    public static void moveDocumentsToTrash(final String driveId,
                                            final List<String> docIdList) {

        DvmDocumentManager dm =
            DvmDriveManager.getInstance().getDvmDocumentManager(driveId);
        if (dm!=null) {
            dm.moveDocumentsToTrash(docIdList);

            // trashed documents lose all their tags
            for(String docId:docIdList){
        		CmLog.debug("beforeTags = %s", dm.getTagNameListForDocument(docId));
                // The first document whose tags cannot be cleared stops the loop, so documents
                // after it in the list keep their tags.
                if(!dm.setTagToDocument(docId, new ArrayList<>()).succeeded()){
                	return;
                }
        		CmLog.debug("afterTags = %s", dm.getTagNameListForDocument(docId));
            }
        }
    }
    /**
     * Returns the manager's result for the folder, or null when the drive has no manager, so
     * callers must check for null before calling succeeded().
     */
    public static DvmDocumentManagerResult deleteFolder(
        final String driveId,
        final String AbsPath) {
        DvmDocumentManagerResult result;
        DvmDocumentManager dm =
            DvmDriveManager.getInstance().getDvmDocumentManager(driveId);
        if (dm != null) {
            result = dm.deleteFolder(AbsPath);
        }else{
            result = null;
        }
        return result;
    }


    /**
     * Fetches the contents first and only then asks for an editor on a copy; because
     * getDocumentContents refuses on the UI thread, this returns null there.
     */
    public static IDvmDocumentEditor editCopiedDocument(final String driveId, final String docId) {
        if (docId == null) {
            return null;
        }

        DvmDocumentManager dvmDocumentManager =
                DvmDriveManager.getInstance().getDvmDocumentManager(driveId);
        if(dvmDocumentManager == null){
            return null;
        }

        if(getDocumentContents(driveId, docId)){
            DvmDMResultWithEditor result = dvmDocumentManager.editCopiedDocument(docId);
            if(result.succeeded()){
                return result.getDocumentEditor();
            }
        }
        return null;
    }

    /**
     * Same sequence as editCopiedDocument but opens the document itself for writing through
     * editDocument; null on the UI thread, on fetch failure or when the manager fails.
     */
    public static IDvmDocumentEditor openEditorForQuickEdit(final String driveId, final String docId) {
        if (docId == null) {
            return null;
        }

        if(getDocumentContents(driveId, docId)){
            DvmDocumentManager dvmDocumentManager =
                    DvmDriveManager.getInstance().getDvmDocumentManager(driveId);
            if(dvmDocumentManager != null){
                DvmDMResultWithEditor result = dvmDocumentManager.editDocument(docId, false);
                if(result.succeeded()){
                    return result.getDocumentEditor();
                }
            }
        }else{
            return null;
        }

        return null;
    }

    /**
     * Fetches contents and then calls the manager's openEditorForQuickEdit, unlike
     * DvmUtil.openEditorForQuickEdit, which calls editDocument; null on any failure.
     */
    public static IDvmDocumentEditor quickViewDocument(final String driveId, final String docId) {
        if (docId == null) {
            return null;
        }

        if(getDocumentContents(driveId, docId)){
            DvmDocumentManager dvmDocumentManager =
                    DvmDriveManager.getInstance().getDvmDocumentManager(driveId);
            if(dvmDocumentManager != null){
                DvmDMResultWithEditor result = dvmDocumentManager.openEditorForQuickEdit(docId);
                if(result.succeeded()){
                    return result.getDocumentEditor();
                }
            }
        }else{
            return null;
        }

        return null;
    }

    /**
     * Downloads or checks the document contents through the drive's manager, returning true only
     * on success. It shows the manager's error to the user on failure, and a fresh canceller is
     * passed for each call, so callers here have no handle to cancel it.
     */
    public static boolean getDocumentContents(final String driveId, final String docId) {

        if (docId == null) {
            return false;
        }

        // contents are only fetched off the UI thread
        if(!isBackgroundThread()){
            return false;
        }

        DvmDocumentManager dvmDocumentManager =
                DvmDriveManager.getInstance().getDvmDocumentManager(driveId);
        if(dvmDocumentManager != null){
            DvmDMResultWithOfflineFlag result =
                    dvmDocumentManager.getDocumentContents(docId, new SdRequestCanceller());
            if (!result.succeeded()) {
                CabinetUtils.showDvmError(result);
                return false;
            }
        }else{
            return false;
        }

        return true;
    }

    /**
     * Writes the document's binary to the given file through the drive's manager; a null id or
     * missing manager does nothing and reports nothing.
     */
    public static void saveDocumentBinaryFileToStorage(File toFile, String driveId, String docId) {
        if (docId == null) {
            return;
        }

        DvmDocumentManager dm =
            DvmDriveManager.getInstance().getDvmDocumentManager(driveId);
        if (dm!=null) {
            dm.saveDocumentBinaryFileToStorage(toFile, docId);
        }
    }

    /**
     * Imports into the manager returned for a null drive id and returns the new document id, or
     * null on failure. fromFile must not be null because its absolute path is read before the
     * call.
     */
    public static String importDocumentBinaryToStorage(File fromFile, List<Object> tags, boolean copiedShareFlg) {
        String result = null;
        DvmDocumentManager dm =
            DvmDriveManager.getInstance().getDvmDocumentManager(null);
        if (null != dm) {
            DvmDMResultWithDocId resultWithDocId =
                dm.importDocumentBinaryToStorage(fromFile.getAbsolutePath(), null, tags, copiedShareFlg);
            if(resultWithDocId.succeeded()){
                result = resultWithDocId.getDocumentId();
            }
        }
        return result;
    }

    /**
     * Initialises editor metadata through the storage layer; any exception is logged and
     * swallowed, so callers cannot tell whether it worked.
     */
    public static void doInitMetaData(final IDvmDocumentEditor dvmDocEditor) {
        try {
            SdDriveDocumentManager.doInitMetaData(dvmDocEditor);
        }catch(Exception e){
            CmLog.error(e);
        }
    }
    
    /**
     * A document with no metadata bean counts as deleted, and a trashed one as in trash. A null id
     * or a drive without a manager gives false, not true.
     */
    public static boolean isInTrashOrDeleted(final String driveId, final String docId) {
        if (null == docId) {
            return false;
        }

        DvmDocumentManager dm =
            DvmDriveManager.getInstance().getDvmDocumentManager(driveId);
        if (dm!=null) {
            DvmDocumentMetaDataBean bean = dm.getDocumentInfo(docId);
            if((null == bean) || bean.isTrashed()) return true;
        }
		return false;
    }

    /**
     * Only a null drive id is looked up; for any other drive id the result is false without
     * consulting a manager.
     */
    public static boolean isCopiedShare(final String driveId, final String docId) {
        if (docId == null) {
            return false;
        }

        if(driveId == null){
            DvmDocumentManager dm =
                    DvmDriveManager.getInstance().getDvmDocumentManager(driveId);
            if (dm!=null) {
                DvmDocumentMetaDataBean bean = dm.getDocumentInfo(docId);
                if(bean != null){
                    return bean.isCopiedShare();
                }
            }
        }
        return false;
    }

    /**
     * A document is a share when its contents MIME type equals the share model type exactly;
     * missing metadata gives false.
     */
    public static boolean isShare(final String driveId, final String docId) {
        if (docId == null) {
            return false;
        }

        DvmDocumentManager dm =
                DvmDriveManager.getInstance().getDvmDocumentManager(driveId);
        if (dm!=null) {
            DvmDocumentMetaDataBean bean = dm.getDocumentInfo(docId);
            return (bean != null) && bean.getContentsMimeType().equals("application/vnd.zenvitec.model.atshare");
        }

        return false;
    }

    /**
     * Reads the template flag from the document's metadata; false when id, manager or metadata is
     * missing.
     */
    public static boolean isTemplate(final String driveId, final String docId) {
        if (docId == null) {
            return false;
        }

        DvmDocumentManager dm =
                DvmDriveManager.getInstance().getDvmDocumentManager(driveId);
        if (dm!=null) {
            DvmDocumentMetaDataBean bean = dm.getDocumentInfo(docId);
            if(bean != null){
                return bean.isTemplate();
            }
        }
        return false;
    }

    // user keys have the form userId + "\u00a5\u00a5" + companyId
    public static String makeUserKeyString(String userId, String companyId){

        if( (userId == null) || userId.length() == 0){
            return null;
        }else if( (companyId == null) || (companyId.length() == 0) ){
            return userId;
        }else{
            return  userId + "\u00a5\u00a5" + companyId;
        }
    }

    /**
     * Maps each resolvable user key to a nickname. Drive member caches are searched first, drive
     * by drive, and keys not found there are resolved in one batch through the non-member cache of
     * the null-drive manager. Keys that resolve nowhere are absent from the result, and an empty
     * or null list gives an empty map.
     */
    public static Map<String,String> resolveUserName(List<String> rqUserKey){

        Map<String,String> rsDictionary = new HashMap<>();

        if( (rqUserKey == null) || rqUserKey.isEmpty()){
            return rsDictionary;
        }

        DvmDriveManager dvmDriveManager = DvmDriveManager.getInstance();
        List<DvmDriveBean> dvmDriveBeans = dvmDriveManager.getDriveAll();

        CsDCUserInfo myself = CsDCUserInfoSettings.getInstanceFromSystemSettings().getUserInfo();

        List<Map<String,String>> unknownKeys = new ArrayList<Map<String,String>>();

        for(String userKey: rqUserKey){
            String[] ary = userKey.split("\u00a5\u00a5");
            if( (ary == null) || ( ary.length != 2 ) ){
                continue;
            }

            boolean done = false;

            String userId = ary[0];
            String companyId = ary[1];

            // Keys from a company other than the signed-in user's are skipped entirely, so they
            // are never queried as non-members either.
            if(!myself.companyId.equals(companyId)){
                continue;
            }

            for (DvmDriveBean dvmDriveBean : dvmDriveBeans) {
                DvmDocumentManager dvmDocumentManager = dvmDriveManager.getDvmDocumentManager(dvmDriveBean.getDriveId());
                Map<String, Object> userNameMap = dvmDocumentManager.normalizedMemberNameMapCache();
                // The first drive whose member map can resolve the id wins; later drives are not
                // checked for that key.
                if(CabinetUtils.canResolveNickNameFrom(userNameMap, userId)){
                    rsDictionary.put(userKey, CabinetUtils.nickNameFrom(userNameMap, userId));
                    done = true;
                    break;
                }
            }
            if(!done){
                // Unresolved keys keep both id and full key, so the batch lookup below can query
                // by id and still store the result under the original key.
                Map<String,String> unknown = new HashMap<String,String>();
                unknown.put("userId",userId);
                unknown.put("userKey",userKey);
                unknownKeys.add(unknown);
            }
        }

        // users not found among drive members are looked up as non-members
        if (!unknownKeys.isEmpty()){

            List<String> unknownUserIds = new ArrayList<String>();
            for(Map<String, String> unknown: unknownKeys){
                String userId = unknown.get("userId");
                if(userId != null){
                    unknownUserIds.add(userId);
                }
            }

            DvmDocumentManager dvmDocumentManager = dvmDriveManager.getDvmDocumentManager(null);
            // One call fetches names for all unresolved ids at once, and its returned map is then
            // consulted per key.
            Map<String, Object> nonMemberDic = dvmDocumentManager.updateNonMemberNameMapCache(unknownUserIds);
            for(Map<String, String> unknown: unknownKeys){
                String userId = unknown.get("userId");
                String userKey = unknown.get("userKey");
                if( (userId != null) && (userKey != null) ){
                    if(CabinetUtils.canResolveNickNameFrom(nonMemberDic, userId)){
                        rsDictionary.put(userKey, CabinetUtils.nickNameFrom(nonMemberDic, userId));
                    }
                }
            }
        }
        return rsDictionary;
    }

    /**
     * Reads the voice flag from document metadata; unlike most helpers here, a null docId is
     * passed on to the manager.
     */
    public static boolean hasVoice(String driveId, String docId){
        DvmDocumentManager dm =  DvmDriveManager.getInstance().getDvmDocumentManager(driveId);
        if (null != dm) {
            DvmDocumentMetaDataBean bean = dm.getDocumentInfo(docId);
            if(bean!=null){
                return bean.hasVoice();
            }
        }
        return false;
    }
    /**
     * Reads the offline-layer flag from metadata; as with hasVoice, docId is not checked for null
     * here.
     */
    public static boolean hasOfflineLayer(String driveId, String docId){
        DvmDocumentManager dm =  DvmDriveManager.getInstance().getDvmDocumentManager(driveId);
        if (null != dm) {
            DvmDocumentMetaDataBean bean = dm.getDocumentInfo(docId);
            if(bean != null){
                return bean.hasOfflineLayer();
            }
        }
        return false;
    }
    /**
     * Returns the title from metadata, or null when id, manager or metadata is missing, so null
     * does not by itself mean an untitled document.
     */
    public static String getDocTitle(final String driveId, final String docId){
        if (docId == null) {
            return null;
        }
        DvmDocumentManager dvmDocumentManager =
                DvmDriveManager.getInstance().getDvmDocumentManager(driveId);
        if(dvmDocumentManager != null){
            DvmDocumentMetaDataBean bean = dvmDocumentManager.getDocumentInfo(docId);
            if(bean != null){
                return bean.getTitle();
            }
        }
        return null;
    }
    /**
     * Returns the contents update date from metadata, or null when id, manager or metadata is
     * missing.
     */
    public static Date getContentsUpdate(final String driveId, final String docId){
        if (docId == null) {
            return null;
        }
        DvmDocumentManager dvmDocumentManager =
                DvmDriveManager.getInstance().getDvmDocumentManager(driveId);
        if(dvmDocumentManager != null){
            DvmDocumentMetaDataBean bean = dvmDocumentManager.getDocumentInfo(docId);
            if(bean != null){
                return bean.getContentsUpdate();
            }
        }
        return null;
    }
    /**
     * Returns the manager's tag names for the document, or null when the id or manager is missing.
     */
    public static List<Object> getTagList(final String driveId, final String docId){
        if (docId == null) {
            return null;
        }
        DvmDocumentManager dvmDocumentManager =
                DvmDriveManager.getInstance().getDvmDocumentManager(driveId);
        if(dvmDocumentManager != null){
            return dvmDocumentManager.getTagNameListForDocument(docId);
        }
        return null;
    }
    /**
     * Returns the manager's icon image file path for the document, or null when the id or manager
     * is missing.
     */
    public static String getDocumentIconImageFile(final String driveId, final String docId){
        if (docId == null) {
            return null;
        }
        DvmDocumentManager dvmDocumentManager =
                DvmDriveManager.getInstance().getDvmDocumentManager(driveId);
        if(dvmDocumentManager != null){
            return dvmDocumentManager.getDocumentIconImageFile(docId);
        }
        return null;
    }
    /**
     * A drive id not known to DvmDriveManager is treated as hidden; only a null id is reported as
     * not hidden.
     */
    public static boolean isHiddenDrive(final String driveId){
        if(driveId == null){
            return false;
        }
        DvmDriveBean dvmDriveBean = DvmDriveManager.getInstance().getDriveById(driveId);
        return dvmDriveBean == null || dvmDriveBean.isHidden();
    }

    /**
     * Delegates to the task manager; getDocumentContents uses this to refuse work on the UI
     * thread.
     */
    public static boolean isBackgroundThread(){
        return CmTaskManager.getInstance().isBackgroundThread();
    }

    /**
     * Finds the live document for the share room that a copied share note came from. It opens the
     * note, reads its collaboration ids and discards the editor before searching, so the note is
     * never saved here. Null room id gives null; with a null drive id the note's own id is
     * returned.
     */
    public static String searchCopiedShareNote(final String driveId, final String docId){

        // This open fetches contents first, so the whole lookup returns null when called on the UI
        // thread.
        IDvmDocumentEditor dvmDocumentEditor = openEditorForQuickEdit(driveId, docId);
        if( dvmDocumentEditor == null ){
            return null;
        }

        String companyId = null;
        Object objCompanyId = dvmDocumentEditor.metaDataForKey("collaboCompanyId");
        if( objCompanyId != null ){
            companyId = (String)objCompanyId;
        }

        String roomId = null;
        Object objRoomId = dvmDocumentEditor.metaDataForKey("collaboRoomId");
        if( objRoomId != null ){
            roomId = (String)objRoomId;
        }

        // The editor is closed in Discard mode before any return below, so no path leaves it open.
        closeDocument(dvmDocumentEditor, DmDocumentManagerCloseMode.Discard);

        if ( (roomId == null) ){
            return null;
        }

        if(driveId == null){
            return docId;
        }

        return searchShareNote(companyId,roomId);
    }

    /**
     * Returns the first document of the room, in the order the null-drive manager lists them, that
     * still has metadata and is not trashed; null when none qualifies.
     */
    public static String searchShareNote(final String companyId, final String roomId){


        DvmDocumentManager dvmDocumentManager = DvmDriveManager.getInstance().getDvmDocumentManager(null);
        List<String> lstDocId = dvmDocumentManager.getDocumentIDsFromRoom(roomId, companyId);
        if( (lstDocId != null) && !lstDocId.isEmpty() ){
            for(String sDocId: lstDocId){
                DvmDocumentMetaDataBean dvmDocumentMetaDataBean = dvmDocumentManager.getDocumentInfo(sDocId);
                if((dvmDocumentMetaDataBean != null) && (!dvmDocumentMetaDataBean.isTrashed())){
                    return sDocId;
                }
            }
        }
        return null;
    }

    /**
     * Returns the storage layer's room information for the document, or null when the drive is not
     * a cloud-backed one.
     */
    public static Map<String, Object> getShareDocInfo(String driveId, String docId){
    	
        SdDriveDocumentManager sdDocumentManager = DvmUtil.sdDocumentManager(driveId);
        if(sdDocumentManager == null){
        	return null;
        }
        return sdDocumentManager.getRoomInfo(docId);
    }

    /**
     * Searches for the room's live document, starting with the drive id of a freshly constructed
     * DvmDriveBean and then, when allDrive is set, every known drive. The first hit returns a map
     * with "docId", plus "driveId" only when that id is non-null; no hit gives null.
     */
    public static Map<String, Object> getShareDoc(String roomId, String companyId, boolean allDrive){

        DvmDriveManager dvmDriveManager = DvmDriveManager.getInstance();
        List<DvmDriveBean> driveList = new ArrayList<>();
        driveList.add(new DvmDriveBean());

        if(allDrive){
            driveList.addAll(dvmDriveManager.getDriveAll());
        }

        Map<String,Object> rsDictionary = new HashMap<>();
        for(DvmDriveBean driveBean:driveList){
            String driveId = driveBean.getDriveId();
            String docId = getShareDocFromDrive(roomId,companyId,driveId);
            if(docId != null){
                rsDictionary.put("docId", docId);
                if(driveId != null){
                    rsDictionary.put("driveId", driveId);
                }
                return rsDictionary;
            }
        }
        return null;
    }

    /**
     * Same search as searchShareNote but in the given drive's manager; the manager is used without
     * a null check.
     */
    public static String getShareDocFromDrive(String roomId, String companyId, String driveId){

        DvmDocumentManager dvmDocumentManager = DvmDriveManager.getInstance().getDvmDocumentManager(driveId);
        List<String> lstDocId = dvmDocumentManager.getDocumentIDsFromRoom(roomId, companyId);
        if( lstDocId != null){
            for(String sDocId: lstDocId){
                DvmDocumentMetaDataBean dvmDocumentMetaDataBean = dvmDocumentManager.getDocumentInfo(sDocId);
                if( (dvmDocumentMetaDataBean != null) && (!dvmDocumentMetaDataBean.isTrashed()) ){
                    return sDocId;
                }
            }
        }

        return null;
    }

    /**
     * True when the local contents file for the document exists; the contents are not opened or
     * validated.
     */
    public static boolean hasCache(String driveId, String docId){
        SdDriveDocumentManager sdDocumentManager = DvmUtil.sdDocumentManager(driveId);
        if(sdDocumentManager == null){
            return false;
        }
        String statePath = sdDocumentManager.contentsPathWithDocId(docId);
        File stateFile = new File(statePath);
        return stateFile.exists();
    }

    /**
     * Asks the storage layer whether the folder path exists; false when the drive is not a
     * cloud-backed one.
     */
    public static boolean existsFolder(String driveId, String path) {
        SdDriveDocumentManager sdDocumentManager = DvmUtil.sdDocumentManager(driveId);
        boolean result = false;
        if(sdDocumentManager != null){
            result = sdDocumentManager.existsFolder(path);
        }
        return result;
    }

    /**
     * Appends one JSON record with the API number, detail text and current time to op.log in the
     * current private drive's log directory. Any failure, including an interrupted wait for the
     * lock, is logged and dropped, so logging never throws to callers.
     */
    public static void logOperation(int apiNo, String detail){
        try {
            SdPrivateDriveManager sdPrivateDriveManager = SdPrivateDriveManager.getInstance();
            SdDriveDocumentManager sdDocumentManager = sdPrivateDriveManager.getDocumentManagerByPrivateId(sdPrivateDriveManager.getCurrentPrivateId());
            String logDir = sdDocumentManager.logDirForOperation();
            Map<String,Object> opLog = new HashMap<>();
            opLog.put("apiNo", apiNo);
            opLog.put("detail", detail);
            opLog.put("date", SdUtils.dateToTime(new Date()));
            String log = CmJson.createJsonFromMap(opLog).toString();
            File file = new File(logDir, OPERATION_LOGFILE);
            lockForLogOperation.acquire();
            try {
                // the log file holds a JSON array that is closed only when it is sent
                if (!file.exists()) {
                    FileOutputStream externalOutputStream = new FileOutputStream(file);
                    externalOutputStream.write(("[" + log).getBytes(StandardCharsets.UTF_8));
                    externalOutputStream.flush();
                    externalOutputStream.close();
                } else {
                    FileOutputStream externalOutputStream = new FileOutputStream(file, true);
                    externalOutputStream.write((",\n" + log).getBytes(StandardCharsets.UTF_8));
                    externalOutputStream.flush();
                    externalOutputStream.close();
                }
            }finally{
                lockForLogOperation.release();
            }
        }catch(Exception e){
            CmLog.error(e);
        }
    }


    /**
     * Uploads logged operations, looping until nothing is left or a step fails. Each round takes
     * op.log under the log lock, renames it to send_op.log and closes the array, then releases the
     * lock before the upload so logOperation can start a fresh op.log meanwhile. A failed upload
     * leaves send_op.log for the next call.
     */
    public static void sendOperationLog(){

        try {
        	lockForSendLogOperation.acquire();
            try {
                SdPrivateDriveManager sdPrivateDriveManager = SdPrivateDriveManager.getInstance();
                SdDriveDocumentManager sdDocumentManager = sdPrivateDriveManager.getDocumentManagerByPrivateId(sdPrivateDriveManager.getCurrentPrivateId());
                String logDir = sdDocumentManager.logDirForOperation();
                // send the pending log until nothing is left or sending fails
                while(true) {
                    lockForLogOperation.acquire();
                    File file = new File(logDir, OPERATION_LOGFILE);
                    File fileForSend = new File(logDir, SEND_OPERATION_LOGFILE);
                    try{
                        // Nothing pending in either file ends the loop normally.
                        if(!file.exists() && !fileForSend.exists()){
                            break;
                        }
                        // An existing send_op.log from a failed earlier upload is sent as is
                        // without renaming, so op.log is picked up only in the next round.
                        if(!fileForSend.exists()){
                            // If the rename fails, the loop stops and op.log keeps accumulating
                            // records for a later attempt.
                            if(!file.renameTo(fileForSend)){
                                break;
                            }
                            FileOutputStream externalOutputStream = new FileOutputStream(fileForSend, true);
                            externalOutputStream.write("]".getBytes(StandardCharsets.UTF_8));
                            externalOutputStream.flush();
                            externalOutputStream.close();
                        }
                    }finally{
                        lockForLogOperation.release();
                    }
                    String json = SdUtils.readFileAsString(fileForSend);
                    List<Object> sendList = (List<Object>) CmJson.jsonValueToObject(new JSONArray(json));
                    CsAddApiLogParam logParam = new CsAddApiLogParam();
                    logParam.logList = sendList;
                    CsAddApiLogResponse addApiResponse = (CsAddApiLogResponse) CsCloudService.executeWithAutoLoginFor("executeAddApiLogWithParam", logParam);
                    // Both a missing response and a non-zero error code stop the loop with
                    // send_op.log kept, so the same batch is retried later.
                    if((addApiResponse == null) || (addApiResponse.errorCode != 0)){
                        break;
                    }
                    // The batch file is removed only after a successful upload; the next round
                    // then looks at op.log again.
                    fileForSend.delete();
                }
            }finally{
                lockForSendLogOperation.release();
            }
        }catch(Exception e){
            CmLog.error(e);
        }
    }

    /**
     * True when either the pending or the in-flight log file exists, meaning sendOperationLog
     * still has something to upload.
     */
    public static boolean existsOperationLog(){
        SdPrivateDriveManager sdPrivateDriveManager = SdPrivateDriveManager.getInstance();
        SdDriveDocumentManager sdDocumentManager = sdPrivateDriveManager.getDocumentManagerByPrivateId(sdPrivateDriveManager.getCurrentPrivateId());
        String logDir = sdDocumentManager.logDirForOperation();
        File file = new File(logDir, OPERATION_LOGFILE);
        File fileForSend = new File(logDir, SEND_OPERATION_LOGFILE);
        return (file.exists() || fileForSend.exists());
    }

    /**
     * Builds a zip archive of one document. It exports the binary to a temp state file, resets its
     * title, tags and dates through a quick-edit editor, and compacts it. The zip holds meta.json,
     * the compacted contents and, for unprotected documents, the thumbnail. On success the archive
     * file is handed to the caller in the result; every other temp file is deleted on all paths,
     * and any failure yields an UnkownError result.
     */
    public static DvmDMResultWithArchiveFile makeDocumentArchiveFile(String driveId, String docId) {
        File tempDir = SdUtils.getTempDir();
        File stateFile = null;
        File compactFile = null;
        File archiveTempFile = null;
        try {
            stateFile = File.createTempFile("mmj.dvm.state.", ".tmp", tempDir);
            archiveTempFile = File.createTempFile("mmj.dvm.archive.", ".tmp", tempDir);

            boolean result = false;
            SdDriveDocumentManager sdDocumentManager = DvmUtil.sdDocumentManager(driveId);
            if(sdDocumentManager == null){
                // Returning from inside the try still runs the finally block, so the temp files
                // created above are removed on these early failures.
                return (DvmDMResultWithArchiveFile)new DvmDMResultWithArchiveFile().initWithErrorInfo(new SdError(DvmErrCode.UnkownError));
            }
            DvmDocumentMetaDataBean documentMetaDataBean = sdDocumentManager.getDocumentInfo(docId);
            if(documentMetaDataBean == null){
                return (DvmDMResultWithArchiveFile)new DvmDMResultWithArchiveFile().initWithErrorInfo(new SdError(DvmErrCode.DocumentNotFoundError));
            }

            result = sdDocumentManager.exportDocumentBinaryFromStorage(docId, stateFile.getAbsolutePath());
            if(!result){
                return (DvmDMResultWithArchiveFile)new DvmDMResultWithArchiveFile().initWithErrorInfo(new SdError(DvmErrCode.UnkownError));
            }

            Date now = new Date();
            double nowValue = DmUtils.dateAsNumber(now);
            IDvmDocumentEditor editor = null;
            byte[] thumbnailData = null;
            String roomId = null;
            String companyId = null;
            String lastSequence = null;

            // reset the exported copy's metadata; the editor is saved and closed on every path
            try {
                editor = new NtDocumentEditorForQuickEdit();
                editor.openStateFile(docId, driveId, stateFile, false);
                String title = documentMetaDataBean.getTitle() != null ? documentMetaDataBean.getTitle() : "";
                editor.setMetaData("title", title);
                editor.setMetaData("tags", new ArrayList<Object>());
                editor.setMetaData("create", nowValue);
                editor.setMetaData("update", nowValue);
                // The protected flag defaults to false when absent; for a protected document the
                // thumbnail is left out of the archive.
                boolean isProtected = CmUtils.toBool(editor.metaDataForKey("protected"),false);
                thumbnailData = null;
                if(!isProtected) {
                    Blob thumbnail = (Blob) editor.metaDataForKey("thumbnail");
                    if (thumbnail != null) {
                        thumbnailData = thumbnail.getData();
                    }
                }
                roomId = (String)editor.metaDataForKey("collaboRoomId");
                companyId = (String)editor.metaDataForKey("collaboCompanyId");
                // The collaboration ids and last sequence are read now because the editor is
                // closed before meta.json is written.
                lastSequence = SdUtils.numToString((Number)editor.metaDataForKey("collaboLastSequence"));
            } finally {
                if (editor != null) {
                    // The editor is closed in Save mode before the state file is compacted, also
                    // when a metadata step above throws.
                    editor.closeInMode(DmDocumentManagerCloseMode.Save);
                    editor = null;
                }
            }
            compactFile = File.createTempFile("mmj.dvm.compact.", ".tmp", tempDir);
            ModelManagerDataCompactor compactor = new ModelManagerDataCompactor();
            boolean compresult = compactor.compactDataFile(stateFile, compactFile);
            if(!compresult){
                return (DvmDMResultWithArchiveFile)new DvmDMResultWithArchiveFile().initWithErrorInfo(new SdError(DvmErrCode.UnkownError));
            }
            // meta.json uses the export time for both dates, the signed-in user as creator and the
            // size of the compacted file; absent collaboration values are written as "".
            JSONObject metaInfo = new JSONObject();
            String titleInUTF8 = documentMetaDataBean.getTitle() != null ? documentMetaDataBean.getTitle() : "";
            metaInfo.put("title", titleInUTF8);
            metaInfo.put("tags", "");
            metaInfo.put("contentsMimeType", documentMetaDataBean.getContentsMimeType());
            metaInfo.put("contentsCreate", SdUtils.dateToTime(now));
            metaInfo.put("contentsUpdate", SdUtils.dateToTime(now));
            metaInfo.put("contentsAttribute", documentMetaDataBean.getContentsAttribute());
            CsDCUserInfoSettings userInfoSettings = CsDCUserInfoSettings.getInstanceFromSystemSettings();
            CsDCUserInfo userInfo = userInfoSettings.getUserInfo();
            metaInfo.put("contentsCreateUserId", userInfo.userId);
            metaInfo.put("contentsFileSize", compactFile.length());
            metaInfo.put("roomId", roomId != null ? roomId : "");
            metaInfo.put("companyId", companyId != null ? companyId : "");
            metaInfo.put("lastSequence", lastSequence != null ? lastSequence : "");

            ZipOutputStream out = new ZipOutputStream(new BufferedOutputStream(new FileOutputStream(archiveTempFile)));
            try {
                // Entries are written in this order: meta.json, then contents from the compacted
                // file, then the optional thumbnail.
                SdUtils.writeFileInZip(out, "meta.json", metaInfo.toString().getBytes("UTF-8"), 0);
                SdUtils.writeFileInZip(out, "contents", compactFile, 1);
                if (thumbnailData != null) {
                    SdUtils.writeFileInZip(out, "thumbnail", thumbnailData, 0);
                }
            } finally {
                // Closing the zip stream finishes the archive before it is handed out, and also
                // when writing an entry throws.
                out.close();
            }
            final File archiveFile = archiveTempFile;
            // the archive belongs to the caller from here on and is not deleted below
            archiveTempFile = null;
            DvmDMResultWithArchiveFile archiveResult = (DvmDMResultWithArchiveFile)new DvmDMResultWithArchiveFile().initWithDictionary(new HashMap<String, Object>() {{
                put("archiveFile", archiveFile);
            }});
            if (archiveResult != null) {
                return archiveResult;
            }
        } catch (Exception e) {
            // Exceptions are logged and fall through to the generic UnkownError result after the
            // temp files are cleaned up.
            CmLog.error(e);
        } finally {
            if (compactFile != null) {
                compactFile.delete();
            }
            if (archiveTempFile != null) {
                archiveTempFile.delete();
            }
            if (stateFile != null) {
                stateFile.delete();
            }
        }
        return (DvmDMResultWithArchiveFile)new DvmDMResultWithArchiveFile().initWithErrorInfo(new SdError(DvmErrCode.UnkownError));
    }
}
