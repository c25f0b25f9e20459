/*
 * Static helpers for the note-list screens and their dialogs. Note counts and ID lists are built
 * by combining a tree item's type and tags with MainActivity's sort and search state into
 * DvmDocumentSearchConditions, which are then passed to that drive's DvmDocumentManager. Error
 * results (SdError, DvmDocumentManagerResult) become localized messages in non-cancelable
 * UiAlertDialogs. Before a note or drive is opened, isAvailableDocument classifies it and
 * prepareAccessDocument either calls back at once, syncs first, or asks to unhide the drive. The
 * s_onExport flag couples beforeExportNote, afterExportNote and clearCopiedShareNote, so
 * copied-share notes are not discarded while an export is running.
 */
package com.zenvitec.ui.cabinet;

import android.content.DialogInterface;
import android.content.res.Resources;

import androidx.appcompat.app.AlertDialog;
import androidx.fragment.app.FragmentActivity;

import com.zenvitec.cm.CmException;
import com.zenvitec.cm.CmLog;
import com.zenvitec.cm.CmTaskManager;
import com.zenvitec.cm.CmUtils;
import com.zenvitec.cm.TimeUtils;
import com.zenvitec.cs.dc.CsCloudService;
import com.zenvitec.cs.dc.params.CsGetDriveEntryParam;
import com.zenvitec.cs.dc.params.CsUpdateEntryHiddenParam;
import com.zenvitec.cs.dc.response.CsGetDriveEntryResponse;
import com.zenvitec.cs.dc.response.CsUpdateEntryHiddenResponse;
import com.zenvitec.cs.dc.user.CsDCUserInfo;
import com.zenvitec.cs.dc.user.CsDCUserInfoSettings;
import com.zenvitec.dm.DmDocumentManagerCloseMode;
import com.zenvitec.dm.impl.sync.DmDCSyncManager;
import com.zenvitec.dvm.DvmDocumentSearchConditions;
import com.zenvitec.dvm.DvmDriveManager;
import com.zenvitec.dvm.DvmUtil;
import com.zenvitec.dvm.fw.DvmDocumentManager;
import com.zenvitec.dvm.fw.DvmDocumentManagerResult;
import com.zenvitec.dvm.fw.IDvmDocumentEditor;
import com.zenvitec.dvm.fw.bean.DvmDocumentMetaDataBean;
import com.zenvitec.dvm.fw.bean.DvmDriveBean;
import com.zenvitec.dvm.fw.bean.DvmFolderBean;
import com.zenvitec.dvm.fw.result.DvmDMResultWithEditor;
import com.zenvitec.dvm.fw.result.DvmDMResultWithOfflineFlag;
import com.zenvitec.dvm.impl.DvmZenvitecCloudDocumentManager;
import com.zenvitec.mazec.purchase.LbInAppPurchaseUtils;
import com.zenvitec.noteanytime.EditorActivity;
import com.zenvitec.noteanytime.MainActivity;
import com.zenvitec.noteanytime.R;
import com.zenvitec.nt.NtDocument;
import com.zenvitec.nt.NtEditorWindowController;
import com.zenvitec.nt.NtFeature;
import com.zenvitec.nt.NtFeatureManager;
import com.zenvitec.nt.doceditor.NtDocumentEditor;
import com.zenvitec.sd.SdDriveDocumentManager;
import com.zenvitec.sd.SdError;
import com.zenvitec.sd.SdFailureBlock;
import com.zenvitec.sd.SdSortCondition;
import com.zenvitec.sd.SdSuccessBlock;
import com.zenvitec.sd.cs.params.SdGetDocumentMetaParams;
import com.zenvitec.sd.cs.response.SdGetDocumentMetaResult;
import com.zenvitec.ui.UiCurrentActivityManager;
import com.zenvitec.ui.dialog.UiAlertDialog;
import com.zenvitec.un.text.SearchWordUtil;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * Final with a private constructor, so it is never instantiated and every member is reached
 * statically.
 */
public final class CabinetUtils{
	private CabinetUtils(){}

    /**
     * アラートダイアログが表示するか否かを返す.
     *
     * @return アラートダイアログを表示する場合は、trueを、表示しない場合はfalseを返す
     */
    public static boolean isShowCabinetAlertDialog(){
        // Returns false only when the foreground activity is an EditorActivity; a null activity or
        // any other activity gives true.
        FragmentActivity activity = UiCurrentActivityManager.getInstance().getCurrentActivity();
        if (activity instanceof EditorActivity){
            return false;
        }

        return true;
    }

    /**
     * Hands the text to showMsgDialog, which posts the dialog to the UI thread, so this overload
     * can be called from any thread; the return value is true in every case.
     */
    public static boolean showCabinetAlertDialog(final FragmentActivity activity, final String msg){
        showMsgDialog(activity, msg);
        return true;
    }

    /**
     * Unlike the message overload, this shows the caller's builder directly on the calling thread
     * rather than posting it to the UI thread.
     */
    public static boolean showCabinetAlertDialog(final FragmentActivity activity, AlertDialog.Builder alertDialogBuilder){
        UiAlertDialog dialog = new UiAlertDialog(alertDialogBuilder);
        // Non-cancelable, so back presses and outside taps cannot dismiss it; the builder's own
        // buttons are the only way to close it.
        dialog.setCancelable(false);
        dialog.show(activity.getSupportFragmentManager(), "CabinetUtils_showMsgDialog" );

        return true;
    }

    /**
     * フォルダ下の文書数を取得
     */
    public static long getDocumentCountInFolder(CabinetTreeItem treeItem, String squeezeMimetype) throws CmException{
        // Stays null when no mime filter is given, and null is what the manager receives in that
        // case; otherwise the single type is wrapped in a one-element fixed-size list.
        List<String> mimeTypeList = null;
        if ( null != squeezeMimetype ){
            mimeTypeList = Arrays.asList(squeezeMimetype);
        }
        return DvmDriveManager.getInstance().getDvmDocumentManager(treeItem.getDriveId()).getDocumentCountInFolder(treeItem.getTagsObject(), mimeTypeList);
    }

    /**
     * Only the listed tree types are counted, through getDvmDocumentCount; any other type returns
     * 0 without touching a document manager.
     */
    public static long getDocumentCount(CabinetTreeItem treeItem, String squeezeMimetype) throws CmException{
        CabinetTreeItem.Type type = treeItem.getType();
        switch( type ){
        case LOCAL_ROOT:
        case LOCAL_FOLDER:
        case SHARED_DRIVE:
        case SHARED_DRIVE_OWN:
        case SHARED_DRIVE_FOLDER:
        case CRBOX_CLASS:
        case RECYCLE_BIN:
        case ALL_NOTE:
        case TEMPLATE:
        case COPIED_SHARE:
            return getDvmDocumentCount(treeItem, squeezeMimetype);
        default:
            return 0L;
        }
    }

    public static long getDvmDocumentCount(CabinetTreeItem treeItem, String squeezeMimetype) throws CmException{
        DvmDocumentSearchConditions conditions = CabinetUtils.getSearchConditions(treeItem, squeezeMimetype);

        DvmDocumentManager manager = DvmDriveManager.getInstance().getDvmDocumentManager(treeItem.getDriveId());
        // Forced on after getSearchConditions, whatever the search state, so counts never include
        // notes outside the item's folder tag; getDvmDocumentIDs relaxes this for the recycle bin
        // and for tag searches.
        conditions.setOnlyFolderTag(true);
        return manager.getDocumentCount(treeItem.getTagsObject(), conditions);
    }

    /**
     * Accepts the same set of types as getDocumentCount, but any other type returns null rather
     * than an empty list.
     */
    public static List<String> getDocumentIDs(CabinetTreeItem treeItem, String squeezeMimetype) throws CmException{
        CabinetTreeItem.Type type = treeItem.getType();
        switch( type ){
        case LOCAL_ROOT:
        case LOCAL_FOLDER:
        case SHARED_DRIVE:
        case SHARED_DRIVE_OWN:
        case SHARED_DRIVE_FOLDER:
        case CRBOX_CLASS:
        case RECYCLE_BIN:
        case ALL_NOTE:
        case TEMPLATE:
        case COPIED_SHARE:
            return getDvmDocumentIDs(treeItem, squeezeMimetype);
        default:
            return  null;
        }
    }

    public static List<String> getDvmDocumentIDs(CabinetTreeItem treeItem, String squeezeMimetype) throws CmException{
        DvmDocumentSearchConditions conditions = getSearchConditions(treeItem, squeezeMimetype);

        DvmDocumentManager manager = DvmDriveManager.getInstance().getDvmDocumentManager(treeItem.getDriveId());
        // The recycle bin lists trashed notes from every folder, and a tag search looks for notes
        // that carry more than the folder's tags, so neither is limited to the item's own folder tag.
        if ( treeItem.getType().equals(CabinetTreeItem.Type.RECYCLE_BIN) == false && MainActivity.getSearchTags() == null )
        	conditions.setOnlyFolderTag(true);
        return manager.getDocumentIDs(treeItem.getTagsObject(), conditions, 0L, 1000L);
    }

    /**
     * Sort order is built as: priority descending first, then the user's note-list key and
     * direction from MainActivity, plus update-time descending as a tie-breaker when that key is
     * "title". For example, key "title" ascending gives [priority desc, title asc, update desc];
     * key "update" descending gives [priority desc, update desc].
     */
    public static DvmDocumentSearchConditions getSearchConditions(CabinetTreeItem treeItem, String squeezeMimetype) throws CmException{
        DvmDocumentSearchConditions conditions = new DvmDocumentSearchConditions();

        ArrayList<SdSortCondition> conditionList = new ArrayList<SdSortCondition>();
        conditionList.add(new SdSortCondition(SdSortCondition.DOCUMENT_SEARCH_SORT_PRIORITY, false));
        conditionList.add(new SdSortCondition(MainActivity.getNoteListSortKey(), MainActivity.getNoteListAscending()));
        if (CmUtils.equalsString(MainActivity.getNoteListSortKey(), "title")) {
            conditionList.add(new SdSortCondition("update",false));
        }

        conditions.setSort(conditionList);

        // The mime filter is set only when one is given; with null, conditions carry no mime
        // restriction from here.
        if (squeezeMimetype != null ){
            List<String> list = Arrays.asList(squeezeMimetype);
            conditions.setMimeType(list);
        }

        // Picks the search domain from the tree type; every type not listed here, such as local
        // and shared-drive folders, searches Folders.
        switch( treeItem.getType() ){
        case COPIED_SHARE:
            conditions.setSearchDomainMask(DvmDocumentSearchConditions.SearchDomainMask.CopiedShareNote);
            break;
        case TEMPLATE:
            conditions.setSearchDomainMask(DvmDocumentSearchConditions.SearchDomainMask.Templates);
            break;
        case RECYCLE_BIN:
            conditions.setSearchDomainMask(DvmDocumentSearchConditions.SearchDomainMask.Trash);
            break;
        case ALL_NOTE:
            conditions.setSearchDomainMask(DvmDocumentSearchConditions.SearchDomainMask.All);
            break;
        default:
            conditions.setSearchDomainMask(DvmDocumentSearchConditions.SearchDomainMask.Folders);
            break;
        }

        // Search state is checked in a fixed order. Search tags win over a title or text search,
        // which wins over the no-search state. Only the no-search branch limits results to the
        // item's own tags. If none of the three holds, no tags or title are set here.
        List<String> tags = treeItem.getTags();
        ArrayList<Object> searchTags = MainActivity.getSearchTags();
        if (searchTags != null) {
            ArrayList<String> dstSearchTags = new ArrayList<String>();
            // Each search tag is cast to String, so the search-tag list must hold only Strings;
            // any other element throws ClassCastException.
            for (Object object2 : searchTags) {
                dstSearchTags.add((String)object2);
            }
            conditions.setTags(dstSearchTags);

        } else if ((MainActivity.getSearchTitleString() != null) || (MainActivity.getSearchTextString() != null)) {
            // The title condition is filled from the title string only, even when the branch was
            // entered because the text string alone was set.
            conditions.setTitle(SearchWordUtil.trimmingPatternText(MainActivity.getSearchTitleString()));
        } else if (MainActivity.getSearchNothings()) {
            conditions.setOnlyFolderTag(true);
            conditions.setTags(tags);
        }

        return conditions;
    }

    /**
     * 文書名として正しいかを判定する。
     */
    public static String getValidDocumentTitleError( String title){
        // Same check as getValidTitleError, but with the cabinet wording instead of the room
        // wording.
        return getValidTitleError( title, false );
    }

    /**
     * Returns an empty string when the title is valid, otherwise one localized message. The title
     * must be non-null. Length is checked first, counting UTF-16 chars, and a title over 64
     * returns only the length message, without checking characters. For example, a 65-char title
     * containing "/" still gets only the max-count message.
     */
    public static String getValidTitleError( String title, boolean bWithRoomMessage){
        String errMsg = "";
        String invalidChars = "";

        if( title.length() > 64){
            Resources res = CmUtils.getApplicationContext().getResources();
            // bWithRoomMessage only chooses between the Room_ and Cabinet_ variants of the same
            // message.
            errMsg = res.getString(( bWithRoomMessage ) ? R.string.Room_Msg_Title_Error_MaxCount : R.string.Cabinet_Msg_Title_Error_MaxCount);
            return errMsg;
        }

        // 文書名として使用できない文字（「¥」「/」）をチェックする。
        if(title.contains("¥")){
            invalidChars += "「¥」";
        }
        if(title.contains("/")){
            if( invalidChars.isEmpty() == false ){
                invalidChars += "「/」";
            }else{
                invalidChars += "「/」";
            }
        }

        // Any invalid character appends a blank line and the list of offenders to the resource
        // message. The "¥" entry always comes before "/", whatever their order in the title. For
        // example, "a/b¥c" yields the message, "\n\n", then "「¥」「/」".
        if( invalidChars.isEmpty() == false ){
            Resources res = CmUtils.getApplicationContext().getResources();

            errMsg = res.getString(( bWithRoomMessage ) ? R.string.Room_Msg_Title_InvalidCahr : R.string.Cabinet_Msg_Title_InvalidCahr );
            errMsg += "\n\n" + invalidChars;
        }

        return errMsg;
    }

    /**
     * Posts to the UI thread through CmTaskManager, so callers on background threads can use it.
     * The captured activity is used when the runnable runs, not when it is queued.
     */
    public static void showMsgDialog(final FragmentActivity activity, final String msg){
        CmTaskManager.getInstance().safeRunOnUIThread(new Runnable() {
            public void run() {
                Resources res = activity.getResources();
                AlertDialog.Builder builder = CmUtils.createAlertDialog(activity);
                builder.setMessage(msg);
                // A null listener means OK only dismisses; together with setCancelable(false), OK
                // is the only way out.
                builder.setPositiveButton(res.getString(R.string.Msg_OK), null);
                builder.setCancelable(false);
                UiAlertDialog dialog = new UiAlertDialog(builder);
                dialog.show(activity.getSupportFragmentManager(), "CabinetUtils_showMsgDialog");
            }
        });
    }
    /**
     * Converts the error with sdGetErrorMessage and shows it through the message overload, so the
     * dialog is posted to the UI thread.
     */
    public static void sdErrorAnalize(final FragmentActivity activity, SdError sderror){
        CabinetUtils.showCabinetAlertDialog(activity, sdGetErrorMessage(sderror));
    }

    /**
     * Uses whichever activity is in front when called, not one supplied by the caller.
     */
    public static void showDvmError(DvmDocumentManagerResult result) {
    	dvmErrorAnalize(UiCurrentActivityManager.getInstance().getCurrentActivity(), result);
    }

    public static void dvmErrorAnalize( final FragmentActivity activity, DvmDocumentManagerResult result){
        sdErrorAnalize(activity, result.GetErrorInfo());
    }

    /**
     * Both the separator and the root are "/"; createAbsPath and getTagNameList rely on these two
     * values to convert between tag lists and paths.
     */
    final static String TD_PATH_SEPARATOR = "/";
    final static String TD_FOLDER_ROOT = "/";
    /**
     * Tagリストから「/abc/def/」のようなパスを生成する。
     */
    public static String createAbsPath(List<Object> srcList){

        // A null or empty list gives just the root "/", without building anything.
        String absPath = TD_FOLDER_ROOT;

        if( srcList == null ){
            return absPath;
        }
        if( srcList.size() == 0 ){
            return absPath;
        }
        // Each element goes through StringBuilder.append(Object) and is followed by the separator.
        // For example, ["abc", "def"] becomes "/abc/def/", always with a trailing slash; a null
        // element would appear as "null".
        StringBuilder path = new StringBuilder();

        path.append(TD_FOLDER_ROOT);
        for(Object obj : srcList){
            path.append(obj);
            path.append(TD_PATH_SEPARATOR);
        }

        absPath = path.toString();
        return absPath;
    }
    /**
     * Inverse of createAbsPath; null input returns null. String.split takes "/" as a regex
     * matching a literal slash. Empty segments from leading, doubled or trailing slashes are
     * dropped, so "/abc//def/" gives [abc, def] and "/" gives an empty list.
     */
    public static ArrayList<Object> getTagNameList( String absTagName ){

        if( absTagName == null ){
            return null;
        }

        String[] array = absTagName.split(TD_PATH_SEPARATOR );
        int length = array.length;
        ArrayList<Object> oldTagList = new ArrayList<Object>( length );

        for( int idx = 0; idx < length; idx++ ){
            String tag = array[idx];
            if( tag != null && tag.length() > 0){
                oldTagList.add(tag);
            }
        }
        return oldTagList;
    }

    /**
     * Maps the error code to a localized message. Several codes share one message, and any code
     * not listed falls through to the generic default resource.
     */
    public static String sdGetErrorMessage(SdError sderror){
        String errorMessage = "";
        Resources res = CmUtils.getApplicationContext().getResources();

        switch( sderror.getErrCode() ){
        case TagNotFoundError:                      //フォルダが見つからなかった
            errorMessage = res.getString(R.string.Cabinet_Msg_Error_Tag_Not_Found);
            break;
        case DocumentNotFoundError:                 //ノートが見つからない
            errorMessage = res.getString(R.string.Cabinet_Msg_Error_Document_Not_Found);
            break;
        case ServerError:
            errorMessage = res.getString(R.string.Cabinet_User_Msg_General_Error);
            break;
        case NetworkError:
            errorMessage = res.getString(R.string.Cabinet_User_Msg_Network_Error);
            break;
        case ServerMaintenanceError:                //サーバメンテナンス中
            // Maintenance is the one case that does not use a resource: the text comes from the
            // error's "maintMessage" user-info entry, so the result is null when that entry is
            // absent.
            Map<String, Object> userInfo = sderror.getUserInfo();
            Object obj = userInfo.get("maintMessage");
            errorMessage = (String)obj;
            break;
        case TagCountLimitError:
            errorMessage = res.getString(R.string.Cabinet_Msg_Error_Tag_Restriction);
            break;
        case InvalidTagNameError:                   //フォルダ名が不正
            errorMessage = res.getString(R.string.Cabinet_Msg_Error_Input_Tag_Name_Invalid);
            break;
        case TagAlreadyExistsError:                 //フォルダ名が既に存在している
            errorMessage = res.getString(R.string.Cabinet_Msg_Error_Input_Tag_Name_Already);
            break;
        case FolderDepthLimitError:                 //フォルダ階層制限
        case FolderSiblingLimitError:               //フォルダ数制限
        case FolderCountLimitError:                 //フォルダ数制限
            errorMessage = res.getString(R.string.Cabinet_Msg_Error_Folder_Restriction);
            break;
        case TagAlreadyExistInParentError:
        case TagAlreadyExistsInSiblingError:        //上位階層に同じ名前があるため追加できない
            errorMessage = res.getString(R.string.Cabinet_CreateFolder_Alert_Error2);
            break;
        case FolderNotExistsError:                  //現在いるフォルダが存在しない
        case ParentFolderNotExistsError:            //親フォルダが存在しない
            errorMessage = res.getString(R.string.Cabinet_Msg_Error_Folder_Not_Found);
            break;
        case MoveDocumentToFolderError:
            errorMessage = res.getString(R.string.Cabinet_Not_Move_Folder);
            break;
        case CopyDocumentToFolderError:
            errorMessage = res.getString(R.string.Cabinet_Could_Not_Add_Tag);
            break;
        // Local creation failures and the three lock codes all show the same sync-stopped message.
        case LocalDocumentCreationError:
        case DriveIsLockedError:
        case DocumentIsLockedError:
        case LocalDocumentIsLockedError:
            errorMessage = res.getString(R.string.Cabinet_Msg_Error_Sync_Stop);
            break;
        case TrafficQuotaExceedError:
            errorMessage = res.getString(R.string.Cabinet_Error_Message_TrafficQuotaExceed_Text);
            break;
        case OperationDeniedError:
            errorMessage = res.getString(R.string.Cabinet_Error_Message_DocDownloadOperation_Text);
            break;
        case CopyDocumentToLocalError:
            errorMessage = res.getString(R.string.Cabinet_Error_Message_CopyDocToLocalFailed_Text);
            break;
        case LicenseExpiryDateError:
            errorMessage = res.getString(R.string.Cabinet_Error_Message_LicenseExpiryDate_Text);
            break;
        case DriveAlreadyDeletedError:
            errorMessage = res.getString(R.string.Cabinet_Error_Message_DriveAlreadyDeleted_Text);
            break;
        case DocumentNotRetrievedError:
            errorMessage = res.getString(R.string.Cabinet_Error_Message_DocumentNotRetrieved_Text);
            break;
        case DriveAccessDeniedError:
            errorMessage = res.getString(R.string.Cabinet_SdMsgDriveAccessDenied);
            break;
        default:
            errorMessage = res.getString(R.string.Cabinet_Msg_Error_Default2);
            break;
        }
        return errorMessage;
    }

    /**
     * Any exception from the lookup is logged and reported as not empty. This includes tree types
     * for which getDocumentIDs returns null, because calling isEmpty on that null throws inside
     * the try.
     */
    public static boolean isFolderEmpty( CabinetTreeItem item ){
    	try {
	        List<String> list = getDocumentIDs(item, null);
	        return list.isEmpty();
		} catch (Exception e) {
			CmLog.error(e, "isFolderEmpty");
			return false;
		}
    }

    /**
     * Reason codes for showMessageAndClearDrive. Only ClearDriveReasonForDelete selects the
     * drive-deleted text; every other value, not just ClearDriveReasonForLeaveGroup, selects the
     * access-denied text.
     */
    public static final int ClearDriveReasonForLeaveGroup = 0;
    public static final int ClearDriveReasonForDelete = 1;
    /**
     * Shows the reason and clears the drive only after the user taps OK. The dialog is
     * non-cancelable, so OK is the only exit. On success the given activity's views are reloaded
     * through reloadAllView; the failure block does nothing.
     */
    public static void showMessageAndClearDrive(final FragmentActivity activity, final String driveId, int reason){
    	Resources res = activity.getResources();
    	String messageString;
    	if( reason == ClearDriveReasonForDelete ){
    		messageString = res.getString(R.string.Cabinet_Error_Message_DriveAlreadyDeleted_Text);
    	}else{
    		messageString = res.getString(R.string.Cabinet_SdMsgDriveAccessDenied);
    	}
    	AlertDialog.Builder builder = CmUtils.createAlertDialog(activity);
        builder.setMessage(messageString);
        builder.setPositiveButton( res.getString(R.string.Msg_OK), new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int which) {
            	DvmDriveManager.getInstance().clearDrive(driveId, false, new SdSuccessBlock(){
            		@Override
                    public Void call() throws Exception{
            			CabinetUtils.reloadAllView(activity);
						return null;
	            	}}
            		, new SdFailureBlock(){
	            		@Override
	                    public Void call() throws Exception{
							return null;
		            	}});
            }
        });
        builder.setCancelable(false);
        CabinetUtils.showCabinetAlertDialog(activity, builder);

    }


    /**
     * Casts each element to String, so the list must be non-null and hold only Strings (or nulls);
     * anything else throws.
     */
    public static List<String> ObjectListToStringList(List<Object> objectList){
        List<String> retList = new ArrayList<String>();

        for (Object object : objectList) {
            retList.add( (String) object);
        }
        return retList;
    }

    /**
     * Reports true as soon as DmDCSyncManager reports pending work; only when it reports none are
     * the drives checked one by one.
     */
    public static boolean toDoSync ( boolean withoutSending ){
    	if(DmDCSyncManager.getInstance().toDoSync(withoutSending)){
    		return true;
    	}
    	return toDoSyncDrive(withoutSending);
    }

    public static boolean toDoSyncDrive ( boolean withoutSending ){
        boolean result = false;
        DvmDriveManager driveManager = DvmDriveManager.getInstance();

        // Hidden drives are skipped, and the loop stops at the first visible drive whose manager
        // reports needSyncFlag, so later drives are not queried.
        for (DvmDriveBean driveBean : driveManager.getDriveAll()) {
        	if (driveBean.isHidden())
        		continue;
			DvmDocumentManager manager = driveManager.getDvmDocumentManager(driveBean.getDriveId());
        	if ( manager.needSyncFlag(withoutSending) ){
        		result = true;
        		break;
        	}
		}

        return result;
    }
    /**
     * This setter and the three getters below pass straight through to DvmDriveManager, which
     * holds the current drive and folder state.
     */
    public static void setCurrentDrive(final String driveId){
        DvmDriveManager.getInstance().setCurrentDrive(driveId);
    }
    public static String getCurrentDrive(){
        return DvmDriveManager.getInstance().getCurrentDrive();
    }
    public static void setCurrentFolder(final List<String> currentFolderTags){
        DvmDriveManager.getInstance().setCurrentFolder(currentFolderTags);
    }
    public static List<String> getCurrentFolder(){
        return DvmDriveManager.getInstance().getCurrentFolder();
    }

    /**
     * A null drive id returns null without asking the drive manager; null is also the id
     * getDriveName titles with localDriveTitle.
     */
    public static String getDriveGroupId(final String driveId){
        if ( driveId == null )
            return null;
        return DvmDriveManager.getInstance().getGroupIdFromDriveId(driveId);
    }

	/**
	 * Returns null when the stored settings or user info are missing. Only a user whose userType
	 * is 4 yields the stored currentGroupId; any other type gives null.
	 */
	public static String getActiveGroupId() {
		CsDCUserInfoSettings settings = CsDCUserInfoSettings.getInstanceFromSystemSettings();
		if ( settings == null )
			return null;

		CsDCUserInfo userInfo = settings.getUserInfo();
		if ( userInfo == null )
			return null;

		if ( userInfo.userType != 4 )
			return null;

		return userInfo.currentGroupId;
	}

    /**
     * A null or empty id gives an empty string. An id missing from the map, or mapped to an empty
     * or null name, falls back to the unknown-nickname resource. The map must be non-null.
     */
    public static String userNameForDisplay(final String userId, final Map<String, Object> memberNameMap){
    	if( userId == null || userId.length() == 0  ){
            return "";
        }

    	String name = null;
    	if( memberNameMap.containsKey(userId) ){
	        name = CmUtils.toString( memberNameMap.get( userId ) );
    	}

        if( name == null || name.length() == 0 ){
            name = CmUtils.getApplicationContext().getResources().getString(R.string.Cabinet_Sync_Unknown_Nickname);
        }
        return name;
    }

    /**
     * A null map can resolve nothing. An empty or null id counts as resolvable because
     * nickNameFrom answers "" for it without a lookup. A key present with a null value also counts
     * as resolvable.
     */
    public static boolean canResolveNickNameFrom(final Map<String, Object> memberNameMap, final String userId) {
    	if ( memberNameMap == null )
    		return false;
    	if ( userId == null || userId.length() == 0 )
    		return true;
    	return memberNameMap.containsKey(userId);
    }

    /**
     * Unlike userNameForDisplay, a missing or null name gives "" instead of the unknown-nickname
     * text. The map must be non-null unless the id is empty.
     */
    public static String nickNameFrom(final Map<String, Object> memberNameMap, final String userId) {
    	if ( userId == null || userId.length() == 0 )
    		return "";

    	String name = CmUtils.toString( memberNameMap.get( userId ) );

    	return ( name == null ) ? "" : name;
    }

    /**
     * Asks the drive's manager for sub-folders with a null argument, and is true only for a
     * non-null, non-empty list.
     */
    public static boolean hasFolder(final String driveId){
    	List<DvmFolderBean> folderList = DvmDriveManager.getInstance().getDvmDocumentManager(driveId).getSubFolderList(null);
		return (folderList != null && folderList.size() != 0);
    }

    /**
     * Drives with no SdDriveDocumentManager from DvmUtil answer false instead of failing.
     */
    public static boolean isDisplayedMultiFolders( final String driveID, final String docID ){
        SdDriveDocumentManager manager = DvmUtil.sdDocumentManager(driveID);
        if(manager!=null){
            return manager.isDisplayedMultiFolders(docID);
        }
        return false;
    }

    /**
     * In multi-select mode only driveID and docIDs are used; otherwise only driveID and docID.
     */
    public static String prepareDeleteNoteMessage( final boolean isMultiSelectMode, final String driveID, final List<String> docIDs, final String docID){

        return( isMultiSelectMode ? prepareDeleteMultiNoteMessage(driveID, docIDs) : prepareDeleteSingleNoteMessage(driveID, docID)  );

    }
    /**
     * The text only changes when the note is displayed in several folders.
     */
    private static String prepareDeleteSingleNoteMessage( String driveID, String docID){
        Resources res = CmUtils.getApplicationContext().getResources();
        return( isDisplayedMultiFolders(driveID, docID) ? res.getString(R.string.Cabinet_Msg_Delete_Note_Multi_Folders) : res.getString(R.string.Cabinet_Msg_Note_Delete_Message) );
    }


    /**
     * Builds a delete prompt listing note titles, one per line. If any note is shown in several
     * folders, a warning header is followed by those titles marked "* ", then the rest unmarked;
     * otherwise a plain header lists all titles in the given order. Duplicate ids appear once. For
     * example, [A(multi), B, A] gives header, "* titleA", "titleB".
     */
    private static String prepareDeleteMultiNoteMessage( String driveID, List<String> docIDs){

        Resources res = CmUtils.getApplicationContext().getResources();
        StringBuilder res_sb = new StringBuilder ();
        List<String> docIDs_multifolders = new ArrayList<String>();
        List<String> docIDs_not_multifolders = new ArrayList<String>();
        List<String> docIDs_uniq = new ArrayList<String>();

        // An exception while classifying or fetching titles stops the build; whatever text was
        // appended before it is returned.
        try{
            for( String docID : docIDs ){
                if ( isDisplayedMultiFolders(driveID, docID) ){
                    docIDs_multifolders.add(docID);
                }else{
                    docIDs_not_multifolders.add(docID);
                }
            }

            if ( docIDs_multifolders.size() > 0 ){
                res_sb.append(res.getString(R.string.Cabinet_Msg_Delete_Note_Multi_Folders_2));
                for( String docId : docIDs_multifolders ){
                    if ( docIDs_uniq.contains(docId) == false ){
                        docIDs_uniq.add(docId);
                        res_sb.append("* ");
                        res_sb.append(DvmUtil.getDocTitle(driveID, docId));
                        res_sb.append("\n");
                    }
                }
                for( String docId : docIDs_not_multifolders ){
                    if ( docIDs_uniq.contains(docId) == false ){
                        docIDs_uniq.add(docId);
                        res_sb.append(DvmUtil.getDocTitle(driveID, docId));
                        res_sb.append("\n");
                    }
                }
            }else{
                res_sb.append(res.getString(R.string.Cabinet_Msg_Delete_Note_Multi_Select));

                for( String docId : docIDs ){
                    if ( docIDs_uniq.contains(docId) == false ){
                        docIDs_uniq.add(docId);
                        res_sb.append(DvmUtil.getDocTitle(driveID, docId));
                        res_sb.append("\n");
                    }
                }
            }
        }catch (Exception e){
        }
        return res_sb.toString();
    }

    /**
     * For each drive, changed documents are optionally copied to local storage before that drive
     * is cleared. Clearing runs with null callbacks, so nothing is notified per drive. The
     * invited-drive list is cleared after all drives.
     */
    public static void clearAllDrive(final boolean copyChangedDocumentsToLocal ){
        DvmDriveManager driveManager = DvmDriveManager.getInstance();
        List<DvmDriveBean> driveList = driveManager.getDriveAll();

        for (DvmDriveBean driveBean : driveList) {
            SdDriveDocumentManager manager = null;

            if ( copyChangedDocumentsToLocal ){
                manager = driveManager.getDocumentManagerByDriveId(driveBean.getDriveId());
                manager.copyChangedDocumentsToLocal();
            }

            driveManager.clearDrive( driveBean.getDriveId(),false, null, null );
        }

        driveManager.clearInviedDriveList();
    }

    /**
     * A copied-share note is closed by clearCopiedShareNote with Discard even when bSave is true,
     * and the method reports true; otherwise bSave picks Save or Discard for
     * DvmUtil.closeDocument.
     */
    static public boolean closeDocument( NtDocumentEditor editor, boolean bSave ){
        // 複製ノートは閉じときにローカルのノートを削除する
        if( clearCopiedShareNote(editor)){
            return true;
        }

        return DvmUtil.closeDocument(editor, bSave ? DmDocumentManagerCloseMode.Save : DmDocumentManagerCloseMode.Discard );
    }

    /**
     * True between beforeExportNote and afterExportNote. While set, clearCopiedShareNote returns
     * false, so closing an editor during export goes through the normal close. afterExportNote
     * resets it, then runs the bulk cleanup if the feature is available.
     */
    static boolean s_onExport = false;
    static public void beforeExportNote(){
        s_onExport = true;
    }
    static public void afterExportNote(){
        if(s_onExport){
            s_onExport = false;
            if ( NtFeatureManager.getInstance().isAvailable(NtFeature.AppClearCopiedShareNote) ) {
                clearAllCopiedShareNote();
            }
        }
    }

    /**
     * Acts only when the clear-copied-share feature is on, no export is running, and the editor's
     * drive id is null. The note's local metadata must then mark it as copied-share. In that case
     * the editor is closed with Discard and every copied-share note is deleted, not just this one.
     */
    static public boolean clearCopiedShareNote(IDvmDocumentEditor editor) {
        if(s_onExport){
            return false;
        }

        String driveID = editor.getDriveID();
        String docID = editor.getDocumentID();

        if ( NtFeatureManager.getInstance().isAvailable(NtFeature.AppClearCopiedShareNote) && driveID == null ) {
            DvmDocumentManager manager = DvmDriveManager.getInstance().getDvmDocumentManager(driveID);
            DvmDocumentMetaDataBean documentInfo = manager.getDocumentInfo(docID);

            // 複製ノートは閉じときにローカルのノートを削除する
            if ( documentInfo != null && documentInfo.isCopiedShare() ) {
                manager.closeDocument(editor, DmDocumentManagerCloseMode.Discard);
                clearAllCopiedShareNote();
                return true;
            }
        }
        return false;
    }

    /**
     * Uses the null-drive manager and searches only the CopiedShareNote domain, with no tags, then
     * deletes each id found. Exceptions are logged and swallowed, so deletion may stop partway.
     */
    static public void clearAllCopiedShareNote(){
        DvmDocumentManager manager = DvmDriveManager.getInstance().getDvmDocumentManager(null);
        try {
            DvmDocumentSearchConditions conditions = new DvmDocumentSearchConditions();
            conditions.setSearchDomainMask(DvmDocumentSearchConditions.SearchDomainMask.CopiedShareNote);
            List<String> docIds = manager.getDocumentIDs(null, conditions);

            if (docIds.size() == 0) {
                return;
            }
            for (String id: docIds) {
                manager.deleteDocument(id);
            }
        } catch (Exception e) {
            CmLog.error(e, "clearAllCopiedShareNote");
        }
    }

    /**
     * Returns the new editor, or null after reporting the problem. With a note template, creation
     * is refused with a message while that template is open in the editor. Otherwise the
     * template's contents are fetched first; a failure there stops before copying. The template is
     * then copied into the target drive's manager under tagList. Without a note template, the note
     * is copied from the sheet template named by entityId.
     */
    public static NtDocumentEditor createDocument(String driveId, ArrayList<Object> tagList, String driveIdTemplate, String docIdTemplate, String entityId) {
        NtDocumentEditor newEditor = null;

        if( docIdTemplate != null ){ // ノートテンプレートから作成

            // ノートテンプレート編集中チェック
            if( isEdittingDocument( driveIdTemplate, docIdTemplate ) ){
                FragmentActivity activity = UiCurrentActivityManager.getInstance().getCurrentActivity();
                showMsgDialog( activity, CmUtils.getApplicationContext().getResources().getString(R.string.MMJNT_LSTR_NOTETEMPLATE_EDITTING) ) ;
            } else {
                DvmDriveManager dvmDriveManager = DvmDriveManager.getInstance();
                DvmDocumentManager dvmTemplateDocumentManager = dvmDriveManager.getDvmDocumentManager(driveIdTemplate);

                DvmDMResultWithOfflineFlag result = dvmTemplateDocumentManager.getDocumentContents(docIdTemplate, null);
                if ( result == null || result.succeeded() == false ){
                    showDvmError(result);
                } else {
                    // ノートテンプレートからのコピー
                    DvmDMResultWithEditor result2 = dvmTemplateDocumentManager.copyDocumentAsNew(docIdTemplate, tagList, dvmDriveManager.getDvmDocumentManager(driveId));
                    if ( result2 == null || result2.succeeded() == false ){
                        showDvmError(result2);
                    } else {
                        newEditor = (NtDocumentEditor)result2.getDocumentEditor();
                    }
                }
            }
        }else{ // シートテンプレート or 空白から作成
            DvmDMResultWithEditor result = DvmDriveManager.getInstance().getDvmDocumentManager(driveId).copyDocumentFromSheetTemplate(entityId, tagList);
            if (  result == null || result.succeeded() == false ){
                //シートテンプレートからのコピー失敗
                showDvmError(result);
            }else{
                newEditor = (NtDocumentEditor)result.getDocumentEditor();
            }
        }
        return newEditor;
    }

    /**
     * キャビネット画面を再描画
     */
    public static void reloadAllView(final FragmentActivity activity){
    	// Does nothing unless the activity implements CabinetActivityInterface; the instanceof
    	// test already rejects null.
    	if (activity != null && activity instanceof CabinetActivityInterface) {
			((CabinetActivityInterface) activity).reloadAllView();
		}
    }

    public static String localDriveTitle(){
    	return CmUtils.getApplicationContext().getResources().getString(R.string.UI_Cabinet_PrivateBox);
    }

    /**
     * A null id gives the local drive title; otherwise the name comes from the drive bean that
     * DvmDriveManager holds for that id.
     */
    public static String getDriveName(final String driveId){
    	String driveName;
    	if ( driveId == null ){
    		driveName = localDriveTitle();
    	}else{
    		DvmDriveBean drive = DvmDriveManager.getInstance().getDriveById(driveId);
    		driveName = drive.getName();
    	}
    	return driveName;
    }

    /**
     * Builds "drive/folder/.../title". For example, drive "Team", folders [Work, Plans] and title
     * "Memo" give "Team/Work/Plans/Memo". Only the cloud manager class checked below is handled;
     * any other manager, or any exception, yields null.
     */
    public static String getNotePath( final String driveId,final String docId ){
    	try{
	        Resources res = CmUtils.getApplicationContext().getResources();
	        DvmDocumentManager docManager = DvmDriveManager.getInstance().getDvmDocumentManager(driveId);
	        if (docManager == null || !(docManager instanceof DvmZenvitecCloudDocumentManager) ){
	        	return null;
	        }

	        StringBuilder resultPath = new StringBuilder();
	        resultPath.append(getDriveName( driveId ) + TD_PATH_SEPARATOR);

            // ドキュメント情報の取得
            DvmDocumentMetaDataBean documentInfo = null;
            boolean result = false;
            List<Object> tagNameList = null;
            String title = "";

            documentInfo = docManager.getDocumentInfo(docId);

            // Without local metadata, the note's metadata is fetched from the server. It is used
            // only if it answers for this same docId. Folder tags stay null on this path, so the
            // result is just drive plus title.
            if(documentInfo == null)
            {
                SdGetDocumentMetaParams params = new SdGetDocumentMetaParams();
                params.documentId = docId;
                DvmZenvitecCloudDocumentManager metaManager = ( DvmZenvitecCloudDocumentManager )docManager;
                SdGetDocumentMetaResult metaResult = ( SdGetDocumentMetaResult )metaManager.cloudService().executeWithAutoLoginFor("executeGetDocumentMetaWithParams",params);
                if (metaResult == null || metaResult.meta == null || !docId.equals(metaResult.documentId))
                {
                    return null;
                }
                // Error 0 takes the copied flag and title from the server metadata. The three
                // listed codes return null. Any other code keeps the path but uses the
                // unknown-title resource.
                switch(metaResult.errorCode)
                {
                    case 0:
                        result = DvmDocumentMetaDataBean.isCopiedShare(metaResult.meta);
                        title = ( String )metaResult.meta.get("title");
                        break;
                    case 11001:
                    case 11007:
                    case 11011:
                        return null;
                    default:
                        title = res.getString(R.string.DocInfo_Title_Unkown);
                        break;

                }
            }
            else
            {
                result = documentInfo.isCopiedShare();
                // With local metadata, folder names come from the note's tag names matched to
                // absolute folder paths, and are appended in list order.
                tagNameList = docManager.getAbsPathMatchTags(docManager.getTagNameListForDocument(docId));
                title = documentInfo.getTitle();
            }

            // Copied-share notes give null when the clear-copied-share feature is on. Otherwise
            // the copied-share label takes the place of the folder names.
            if ( result ) {
                if ( NtFeatureManager.getInstance().isAvailable(NtFeature.AppClearCopiedShareNote) ) {
                    return null;
                } else
                {
                    resultPath.append(res.getString(R.string.Cabinet_CopiedShare) + TD_PATH_SEPARATOR);
                }
            }else{

                if( tagNameList != null )
                {
                    for (Object o : tagNameList){
                        resultPath.append(o.toString() + TD_PATH_SEPARATOR );
                    }
                }
            }

            if(title != null)
            {
                resultPath.append(title);
            }

	        return resultPath.toString();
    	}catch (Exception e){
    		CmLog.error(e, "getNotePath");
    		return null;
    	}
    }


    /**
     * done receives whether navigation started an open or a drive switch; false means nothing was
     * opened.
     */
    static public interface INavigateCallBackBlock {
        public void done(boolean opend);
    }
    // パスから遷移処理
    public static void navigateToDrive(final String driveId, final String docId, final String pageId, boolean isReadOnly, final NtEditorWindowController.EditOperation operation, final INavigateCallBackBlock callBack){
        prepareAccessDocument(driveId, docId, new MainActivity.IAutoSyncCallBackBlock() {
            @Override
            public boolean syncEnd(boolean bSuccess) {
                boolean bOpened = false;
                try{
                    FragmentActivity activity = UiCurrentActivityManager.getInstance().getCurrentActivity();
                    if( bSuccess == false ){
                        CabinetUtils.showCabinetAlertDialog( activity, CmUtils.loadString(R.string.CABINET_MSG_NOT_ACCESS_TO_NOTE) );
                        return true;
                    }

                    if(docId!=null){
                        // Status is checked again after any sync, because the sync may have
                        // changed it; only Available lets the note open.
                        DocumentStatusResult result = (DocumentStatusResult) CabinetUtils.isAvailableDocument(driveId, docId).get(DOCSTATUS_KEY_STATUS);
                        boolean call;
                        if (DocumentStatusResult.Available == result ){
                            call = true;
                        }else{
                            call = false;
                        }
                        if ( !bSuccess || !call ){
                            CabinetUtils.showCabinetAlertDialog( activity, CmUtils.loadString(R.string.CABINET_MSG_NOT_ACCESS_TO_NOTE) );
                        }else if (activity instanceof EditorActivity){
                            // bOpened is set before the already-editing check, so a note already
                            // open at that page still reports opened without reopening.
                            bOpened = true;
                            if(NtEditorWindowController.getInstance() != null && NtEditorWindowController.getInstance().isEdittingDocument(driveId, docId, pageId) ){
                                return true;
                            }
                            NtEditorWindowController.openDocument(driveId, docId, pageId, isReadOnly, operation);
                        }else if (activity instanceof MainActivity){
                            bOpened = true;
                            // From the note list, opening goes through NoteListViewFragment, and
                            // the pageId from this call is handed on to startEditorActivity.
                            // Cancel does nothing, so bOpened stays true.
                            NoteListViewFragment.editNoteInDrive( activity, driveId, docId, isReadOnly, new NoteListViewFragment.IDriveDocumentEditorOpener() {
                                @Override
                                public void openDriveDocumentEditor(final String copiedDocID, final String docID, final String driveID, final boolean isReadOnly) {
                                    NoteListViewFragment fragment = MainActivity.getNoteListViewFragment(activity);
                                    if ( fragment == null )
                                        return;
                                    fragment.startEditorActivity(copiedDocID, docID, driveID, pageId, isReadOnly, "editNote");
                                }
                                @Override
                                public void onCancel()
                                {
                                }
                            }, true);

                        }
                    }else{
                        if( bSuccess == false ){
                            CabinetUtils.showCabinetAlertDialog( activity, CmUtils.loadString(R.string.CABINET_MSG_NOT_ACCESS_TO_DRIVE) );
                        }else if ( activity instanceof MainActivity ) {
                            bOpened = true;
                            // With no docId, only MainActivity switches the current drive; other
                            // activities leave bOpened false.
                            MainActivity.changeCurrentDrive(activity, driveId);
                        }
                    }
                }finally{
                    if ( callBack != null )
                        callBack.done(bOpened);
                }
                return true;
            }
        });
    }

    /**
     * Dispatches on isAvailableDocument's status. Available calls syncEnd(true) at once on the
     * caller's thread. NeedSyncDrive syncs that drive, and AdditionalDrive syncs added drives,
     * before calling block. HiddenDrive asks first. Unavailable calls syncEnd(false).
     */
    static public void prepareAccessDocument(final String driveId, final String docId, final MainActivity.IAutoSyncCallBackBlock block){
        Map<String, Object> resultMap = isAvailableDocument(driveId, docId);
        final DocumentStatusResult result = (DocumentStatusResult) resultMap.get(DOCSTATUS_KEY_STATUS);
        switch(result){
            case Available:
                block.syncEnd(true);
                break;
            case NeedSyncDrive:
                MainActivity.autoSyncWithDriveId(driveId, block);
                break;
            case AdditionalDrive:
                MainActivity.autoSyncAdditionalDrive(block);
                break;
            case HiddenDrive:
                Object nonDisplayedID  = resultMap.get(DOCSTATUS_KEY_NAME) ;
                // The stored drive name fills the prompt's placeholder, after the %@ marker is
                // turned into Java's %s.
                final String message = String.format("ドライブ「%@」は非表示です。\n表示する設定に変更しますか？".replace("%@", "%s"), nonDisplayedID);
                CmUtils.yesNoDialog(
                        UiCurrentActivityManager.getInstance().getCurrentActivity(),
                        message,
                        "",
                        new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int whichButton) {
                                switch (whichButton) {
                                    case DialogInterface.BUTTON_POSITIVE: { // はい
                                        // setDriveHidden only queues the server update on a
                                        // background task, so autoSyncAdditionalDrive starts
                                        // without waiting for it.
                                        CabinetUtils.setDriveHidden(driveId, false);
                                        MainActivity.autoSyncAdditionalDrive(block);
                                        break;
                                    }
                                    default: { // いいえ
                                        block.syncEnd(false);
                                        break;
                                    }
                                }
                            }
                        },
                        true);
                break;
            case Unavailable:
                block.syncEnd(false);
                break;
        }
    }

    /**
     * Keys of the map returned by isAvailableDocument; the name key is set only with the
     * HiddenDrive status.
     */
    public static final String DOCSTATUS_KEY_STATUS = "status";
    public static final String DOCSTATUS_KEY_NAME = "driveName";

    /**
     * Outcomes of isAvailableDocument that prepareAccessDocument acts on: open now, refuse, sync
     * this drive, ask to unhide, or sync added drives.
     */
    public enum DocumentStatusResult {
        Unavailable,
        Available,
        NeedSyncDrive,
        HiddenDrive,
        AdditionalDrive
    }
    /**
     * The status starts as Available and is overwritten as checks run. On an exception the status
     * reached so far is returned after logging.
     */
    static Map<String, Object> isAvailableDocument( String driveId, String docId ){
        Map<String, Object>retMap = new HashMap<String, Object>();
        retMap.put(DOCSTATUS_KEY_STATUS, DocumentStatusResult.Available);
        try {
            DvmDriveManager dvmDriveManager = DvmDriveManager.getInstance();
            if( driveId != null ){
                DvmDriveBean drive = dvmDriveManager.getDriveById(driveId);
                // A known drive marked hidden short-circuits everything else and carries its name
                // for the prompt.
                if(drive != null && drive.isHidden()){
                    retMap.put(DOCSTATUS_KEY_STATUS, DocumentStatusResult.HiddenDrive);
                    retMap.put(DOCSTATUS_KEY_NAME, drive.getName());
                    return retMap;
                }
            }

            DvmDocumentManager docManager = dvmDriveManager.getDvmDocumentManager(driveId);
            if ( docManager != null ){
                // A drive with a manager and no docId is simply available.
                if ( docId == null ){
                    retMap.put(DOCSTATUS_KEY_STATUS, DocumentStatusResult.Available);
                    return retMap;
                }
                DvmDocumentMetaDataBean documentInfo = docManager.getDocumentInfo(docId);
                if ( documentInfo != null ){
                    // ゴミ箱にあるか否か？
                    if ( documentInfo.isTrashed() ){
                        retMap.put(DOCSTATUS_KEY_STATUS, DocumentStatusResult.Unavailable);
                    } else {
                        retMap.put(DOCSTATUS_KEY_STATUS, DocumentStatusResult.Available);
                    }
                    return retMap;
                }

                // オンライン時
                if( LbInAppPurchaseUtils.isNetworkAvailable() == false ){
                    // Offline with no local metadata, the default Available is returned unchanged.
                    return retMap;
                }
                if ( existDocument(driveId, docId) ){
                    retMap.put(DOCSTATUS_KEY_STATUS, DocumentStatusResult.NeedSyncDrive);
                } else {
                    retMap.put(DOCSTATUS_KEY_STATUS, DocumentStatusResult.NeedSyncDrive);
                }
                return retMap;
            }

            // With no manager for the drive, the default Available is kept when offline; otherwise
            // the server's drive entry list is consulted.
            if( LbInAppPurchaseUtils.isNetworkAvailable() == false ){
                return retMap;
            }

            //ドライブ情報の取得
            //「所属している」or「招待されている」ドライブすべてが対象
            CsDCUserInfoSettings user = CsDCUserInfoSettings.getInstanceFromSystemSettings();
            CsDCUserInfo userInfo = user.getUserInfo();
            CsGetDriveEntryParam param = new CsGetDriveEntryParam();
            CsGetDriveEntryResponse response = (CsGetDriveEntryResponse)CsCloudService.executeWithAutoLoginFor(
                    "executeGetDriveEntryWithParam", param);

            //ドライブ情報リストを保持
            if(response == null || response.list == null || response.uid==null ){
                return retMap;
            }
            if(userInfo == null){
                return retMap;
            }
            // The entry list is used only if it belongs to the signed-in user; otherwise Available
            // is returned unchanged.
            if(!response.uid.equals(userInfo.userId)){
                return retMap;
            }
            //ドライブ情報リストを取得
            for(  Map<String, Object> hash : response.list){
                //DriveIDの取得
                String hashDriveId = DvmDriveBean.getDriveId(hash);
                if( hashDriveId != null && hashDriveId.equals(driveId) ){
                    if ( DvmDriveBean.isHidden(hash) ){
                        retMap.put(DOCSTATUS_KEY_STATUS, DocumentStatusResult.HiddenDrive);
                        retMap.put(DOCSTATUS_KEY_NAME, DvmDriveBean.getDriveName(hash));
                    }else{
                        retMap.put(DOCSTATUS_KEY_STATUS, DocumentStatusResult.AdditionalDrive);
                    }
                }
            }
        } catch (Exception e) {
            CmLog.error(e, "CabinetUtils:isAvailableDocument");
        }
        return retMap;
    }
    /**
     * True only when the drive has an SdDriveDocumentManager, the server's metadata answers for
     * this docId with error 0, and the note is not trashed. Every other outcome, including
     * exceptions, gives false.
     */
    public static boolean existDocument ( String driveId, String docId){
        try {
            SdDriveDocumentManager manager = DvmUtil.sdDocumentManager(driveId);
            if (manager == null )
                return  false;

            SdGetDocumentMetaParams params = new SdGetDocumentMetaParams();
            params.documentId = docId;
            SdGetDocumentMetaResult metaResult = (SdGetDocumentMetaResult)manager.getCloudService().executeWithAutoLoginFor("executeGetDocumentMetaWithParams",params);

            if (metaResult == null
                    || metaResult.meta == null
                    || !docId.equals(metaResult.documentId))
                return false;

            switch(metaResult.errorCode){
                case 0:
                    return !DvmDocumentMetaDataBean.isTrashed(metaResult.meta);
                default:
                    return false;
            }
		} catch (Exception e) {
			CmLog.error(e, "CabinetUtils:existDocument");
			return false;
		}
    }

    /**
     * Fetches the user's drive entries and keeps only those in groupId; a null groupId keeps
     * entries with no group. A failed request returns an empty list. A response for a different
     * user yields an empty result after the sort.
     */
    public static List<DvmDriveBean> getDriveList(final String groupId){
    	CsGetDriveEntryParam param = new CsGetDriveEntryParam();
    	CsDCUserInfoSettings user = CsDCUserInfoSettings.getInstanceFromSystemSettings();
    	CsDCUserInfo userInfo = user.getUserInfo();

    	List<Map<String, Object>> listUnsorted = new ArrayList<Map<String, Object>>();
		CsGetDriveEntryResponse response = (CsGetDriveEntryResponse)CsCloudService.executeWithAutoLoginFor(
                "executeGetDriveEntryWithParam", param);
		if(response == null || response.errorCode != 0){
			return new ArrayList<DvmDriveBean>();
    	}
		if(response.uid!=null && response.list!=null && userInfo!=null && response.uid.equals(userInfo.userId)){
			for(  Map<String, Object> hash : response.list){
				String hash_groupId = DvmDriveBean.getGroupId(hash);
				if (( groupId == null && hash_groupId == null )||( groupId != null && groupId.equals(hash_groupId) ))
					listUnsorted.add(hash);
			}
		}
		// Two entries that both have "order" are compared numerically. Otherwise names are
		// compared, with null treated as "". For example, orders 2 and 1 put the second first; if
		// either entry lacks "order", the names decide.
		Collections.sort(listUnsorted, new Comparator<Object>(){
			@Override
			public int compare(Object object1, Object object2) {
				Map<String, Object> map1 = (Map<String, Object>)object1;
				Map<String, Object> map2 = (Map<String, Object>)object2;
				if (map1.containsKey("order") && map2.containsKey("order")) {
					Long order1 = CmUtils.toLong(map1.get("order"));
					Long order2 = CmUtils.toLong(map2.get("order"));
					return order1.compareTo(order2);
				}
				String name1 = DvmDriveBean.getDriveName(map1);
				String name2 = DvmDriveBean.getDriveName(map2);
				if ( name1 == null )
					name1 = "";
				if ( name2 == null )
					name2 = "";
			    return   name1.compareTo(name2);
			}
		});

		List<DvmDriveBean> retList = new ArrayList<DvmDriveBean>();
		for (Map<String, Object> hash : listUnsorted) {
			DvmDriveBean drive = new DvmDriveBean(hash);
	    	retList.add(drive);
		}
    	return retList;
    }
    /**
     * Returns before the request is sent. The single entry carries the drive id and hidden as 1 or
     * 0, and no result or error reaches the caller.
     */
    public static void setDriveHidden(final String driveId, final boolean bHidden) {
        CmTaskManager.getInstance().runOnBackground( new Runnable(){
            public void run(){
        		CsUpdateEntryHiddenParam param = new CsUpdateEntryHiddenParam();
        		ArrayList<HashMap<String, Object>> list = new ArrayList<HashMap<String, Object>>();
        		HashMap<String, Object> entryMap = new HashMap<String, Object>();
                entryMap.put( "id", driveId );
        		entryMap.put("hidden", bHidden ? 1 : 0);
        		list.add(entryMap);
        		param.entryList = list;
        		CsUpdateEntryHiddenResponse response = (CsUpdateEntryHiddenResponse)CsCloudService.executeWithAutoLoginFor(
    	                "executeUpdateEntryHiddenWithParams", param);
            }
        } );
    }

    /**
     * Builds the default title from the current date string, passing it through
     * NtDocument.getValidDocumentTitle with "-" as the second argument.
     */
    public static String getDefaultDocumentTitle() {
    	String dateNow = TimeUtils.getDateStringNowForTitle();
    	return NtDocument.getValidDocumentTitle(dateNow, "-");
    }
    public static boolean isNoteTemplate( String driveId, String docId ){

        // Only local metadata is checked, so a note without it counts as not a template.
        DvmDocumentManager docManager = DvmDriveManager.getInstance().getDvmDocumentManager(driveId);
        DvmDocumentMetaDataBean dc = docManager.getDocumentInfo(docId);
        return (dc != null && dc.isTemplate());
    }

    /**
     * 編集中の文書か否か
     */
    public static boolean isEdittingDocument( String driveId, String docId ){
        // With no editor controller nothing is being edited; otherwise both ids must match the
        // controller's open document, compared with CmUtils.equalsString.
        NtEditorWindowController controller = NtEditorWindowController.getInstance();
        if ( controller != null ) {
            String editingDriveId = controller.getDriveID();
            String editingDocId = controller.getDocumentID();
            if ( CmUtils.equalsString( driveId, editingDriveId ) && CmUtils.equalsString( docId, editingDocId ) ){
                return true;
            }
        }
       return false;
    }
    /**
     * Maps tag colour index 0 to 9 to the small tag drawable. Any other value returns 0, which is
     * no resource. The four lookups below use the same index order: pink, fuchsia, purple, blue,
     * sky, emerald, green, brown, grey, bluegrey.
     */
    public static int getSmallTagImageID(int color) {
        int ret = 0;
        switch (color) {
        case 0:
            ret = R.drawable.cabinet_tag_small_pink;
            break;
        case 1:
            ret = R.drawable.cabinet_tag_small_fuchsia;
            break;
        case 2:
            ret = R.drawable.cabinet_tag_small_purple;
            break;
        case 3:
            ret = R.drawable.cabinet_tag_small_blue;
            break;
        case 4:
            ret = R.drawable.cabinet_tag_small_sky;
            break;
        case 5:
            ret = R.drawable.cabinet_tag_small_emerald;
            break;
        case 6:
            ret = R.drawable.cabinet_tag_small_green;
            break;
        case 7:
            ret = R.drawable.cabinet_tag_small_brown;
            break;
        case 8:
            ret = R.drawable.cabinet_tag_small_grey;
            break;
        case 9:
            ret = R.drawable.cabinet_tag_small_bluegrey;
            break;
        default:
            break;
        }

        return ret;
    }

    /**
     * Same index order as getSmallTagImageID, returning the "_bottom" tag variants; out-of-range
     * values give 0.
     */
    public static int getTagButtonImageID(int color) {
        int ret = 0;
        switch (color) {
        case 0:
            ret = R.drawable.cabinet_tag_pink_bottom;
            break;
        case 1:
            ret = R.drawable.cabinet_tag_fuchsia_bottom;
            break;
        case 2:
            ret = R.drawable.cabinet_tag_purple_bottom;
            break;
        case 3:
            ret = R.drawable.cabinet_tag_blue_bottom;
            break;
        case 4:
            ret = R.drawable.cabinet_tag_sky_bottom;
            break;
        case 5:
            ret = R.drawable.cabinet_tag_emerald_bottom;
            break;
        case 6:
            ret = R.drawable.cabinet_tag_green_bottom;
            break;
        case 7:
            ret = R.drawable.cabinet_tag_brown_bottom;
            break;
        case 8:
            ret = R.drawable.cabinet_tag_grey_bottom;
            break;
        case 9:
            ret = R.drawable.cabinet_tag_bluegrey_bottom;
            break;
        default:
            break;
        }

        return ret;
    }

    /**
     * Same index order, returning the full tag drawables; out-of-range values give 0.
     */
    public static int getTagImageID(int color) {
        int ret = 0;
        switch (color) {
        case 0:
            ret = R.drawable.cabinet_tag_pink;
            break;
        case 1:
            ret = R.drawable.cabinet_tag_fuchsia;
            break;
        case 2:
            ret = R.drawable.cabinet_tag_purple;
            break;
        case 3:
            ret = R.drawable.cabinet_tag_blue;
            break;
        case 4:
            ret = R.drawable.cabinet_tag_sky;
            break;
        case 5:
            ret = R.drawable.cabinet_tag_emerald;
            break;
        case 6:
            ret = R.drawable.cabinet_tag_green;
            break;
        case 7:
            ret = R.drawable.cabinet_tag_brown;
            break;
        case 8:
            ret = R.drawable.cabinet_tag_grey;
            break;
        case 9:
            ret = R.drawable.cabinet_tag_bluegrey;
            break;
        default:
            break;
        }

        return ret;
    }

    /**
     * Same index order, returning the "_top" tag variants; out-of-range values give 0.
     */
    public static int getTagTopImageID(int color) {
        int ret = 0;
        switch (color) {
        case 0:
            ret = R.drawable.cabinet_tag_pink_top;
            break;
        case 1:
            ret = R.drawable.cabinet_tag_fuchsia_top;
            break;
        case 2:
            ret = R.drawable.cabinet_tag_purple_top;
            break;
        case 3:
            ret = R.drawable.cabinet_tag_blue_top;
            break;
        case 4:
            ret = R.drawable.cabinet_tag_sky_top;
            break;
        case 5:
            ret = R.drawable.cabinet_tag_emerald_top;
            break;
        case 6:
            ret = R.drawable.cabinet_tag_green_top;
            break;
        case 7:
            ret = R.drawable.cabinet_tag_brown_top;
            break;
        case 8:
            ret = R.drawable.cabinet_tag_grey_top;
            break;
        case 9:
            ret = R.drawable.cabinet_tag_bluegrey_top;
            break;
        default:
            break;
        }

        return ret;
    }

}
