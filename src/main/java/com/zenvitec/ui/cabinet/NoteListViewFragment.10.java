package com.zenvitec.ui.cabinet;
import android.content.DialogInterface;
import android.content.Intent;
import android.view.View;
import android.widget.AdapterView;

import androidx.appcompat.app.AlertDialog;
import androidx.fragment.app.FragmentActivity;
import com.zenvitec.cm.CmLog;
import com.zenvitec.cm.CmTaskManager;
import com.zenvitec.cm.CmUtils;
import com.zenvitec.cs.dc.CsCloudServiceExecutorAsyncTaskLoader;
import com.zenvitec.cs.dc.ICsCloudServiceExecutorCallBack;
import com.zenvitec.cs.dc.response.CsResponseBaseAbstract;
import com.zenvitec.dvm.DvmDriveManager;
import com.zenvitec.dvm.DvmErrCode;
import com.zenvitec.dvm.DvmUtil;
import com.zenvitec.dvm.fw.DvmDocumentManager;
import com.zenvitec.dvm.fw.bean.DvmDocumentMetaDataBean;
import com.zenvitec.forSchool.offlineEdit.ScOfflineEditManager;
import com.zenvitec.noteanytime.EditorActivity;
import com.zenvitec.noteanytime.MainActivity;
import com.zenvitec.noteanytime.R;
import com.zenvitec.nt.ICommandProcessor;
import com.zenvitec.nt.NtDocument;
import com.zenvitec.nt.NtEditorWindowController;
import com.zenvitec.nt.cabinet.user.CabinetUserManager;
import com.zenvitec.nt.doceditor.NtDocumentEditorForQuickEdit;
import com.zenvitec.sd.SdDriveDocumentManager;
import com.zenvitec.sd.SdError;
import com.zenvitec.sd.SdFailureBlock;
import com.zenvitec.sd.SdSuccessBlock;
import com.zenvitec.sd.cs.SdRequestCanceller;
import com.zenvitec.ui.MenuEventListener;
import com.zenvitec.ui.UiCurrentActivityManager;
import com.zenvitec.ui.cabinet.user.CabinetUserUtils;
import com.zenvitec.ui.dialog.UiFileSelectDialog;
import com.zenvitec.ui.dialog.UiProgressRing;

import java.io.File;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.concurrent.Callable;

public class NoteListViewFragment extends CabinetNodeViewFragment implements AdapterView.OnItemClickListener, AdapterView.OnItemLongClickListener, View.OnTouchListener, MenuEventListener, ICommandProcessor {

    private  FragmentActivity   _activity;

    private boolean _isEditing = false;

    private CmTaskManager.IWaitingScreen _waitingScreen = new UiProgressRing.UiWaitingScreen();

    public static interface IDriveDocumentEditorOpener {

        void openDriveDocumentEditor(String copiedDocId, String docId, String driveId, boolean isReadOnly);
        void onCancel();
    }

    // ドライブ上のノートを編集する。
    public static void editNoteInDrive(final FragmentActivity activity, final String driveId, final String docId,
                                       final boolean isReadOnly, final IDriveDocumentEditorOpener opener, final boolean reacquisition) {

        // The wait screen is raised before the background work starts, so it is already visible
        // while the document contents are being fetched.
        CmTaskManager.getInstance().invokeWaitScreenNow();

        CmTaskManager.getInstance().ensureRunOnBackground(new Runnable() {

            @Override
            public void run() {

                // 持ってくる.
                SdDriveDocumentManager sdDocMan = DvmUtil.sdDocumentManager(driveId);
                // Every path ends with exactly one call to the opener, a dialog whose buttons call
                // the opener, or an error display. Only a RequestCancelError, and a login that
                // does not succeed, leave the opener with no call at all.
                sdDocMan.getDocumentContents(docId, new SdRequestCanceller(), new SdSuccessBlock() {

                    @Override
                    public Void call() throws Exception {

                        // Read-only opening skips the share-note check, the offline prompt and the
                        // edit lock, so no edit flag is written for viewers.
                        if( isReadOnly ) {

                            opener.openDriveDocumentEditor(null, docId, driveId, true);
                            return null;
                        }

                        DvmDocumentMetaDataBean documentInfo = sdDocMan.getDocumentInfo(docId);
                        String mimeType = documentInfo.getContentsMimeType();
                        // Share notes of this MIME type go through editShareNoteInDrive, with the
                        // same reacquisition flag, instead of the edit-lock logic below.
                        if ( "application/vnd.zenvitec.model.atshare".equals(mimeType) ) {

                            NoteListViewFragment.editShareNoteInDrive(activity,
                                    docId, driveId, opener, reacquisition);
                            return null;
                        } else {
                            // The success block's argument is read as a map. A missing "isOffline"
                            // entry counts as false, so only an explicit Boolean true makes this
                            // an offline edit.
                            Map<String, Object> argument = (Map<String, Object>) getArgument();
                            boolean isOffline = false;
                            if( argument.get("isOffline") != null ) {
                                isOffline = ((Boolean)argument.get("isOffline")).booleanValue();
                            }
                            // Offline editing asks the user first. The editor opens editable only
                            // from the positive button, and Cancel is passed to the opener.
                            if( isOffline ) {

                                AlertDialog.Builder alertDialogBuilder = CmUtils.createAlertDialog(activity);

                                //メッセージセット
                                alertDialogBuilder.setMessage(R.string.Cabinet_Msg_OfflineEditConfirm);
                                //編集ボタンセット
                                alertDialogBuilder.setPositiveButton(R.string.Cabinet_Msg_OfflineEdit, new DialogInterface.OnClickListener(){
                                    @Override
                                    public void onClick(DialogInterface dialog, int id) {
                                        opener.openDriveDocumentEditor(null, docId, driveId, false);
                                    }
                                });
                                //キャンセルボタンセット
                                alertDialogBuilder.setNegativeButton(R.string.Msg_CANCEL, new DialogInterface.OnClickListener(){
                                    @Override
                                    public void onClick(DialogInterface dialog, int id) {
                                        opener.onCancel();
                                    }
                                });

                                //編集レイヤーのプログレス表示を非表示に
                                CmTaskManager.getInstance().safeRunOnUIThread(new Callable<Void>() {

                                    @Override
                                    public Void call() throws Exception {
                                        NtEditorWindowController editorWindowController = NtEditorWindowController.getInstance();
                                        if (editorWindowController.getEditorDelegate() != null) {
                                            editorWindowController.getEditorDelegate().hideEditLayerInfo();
                                        }
                                        ScOfflineEditManager.sharedInstance().hideOfflineEditModeInfo();

                                        CabinetUtils.showCabinetAlertDialog(activity, alertDialogBuilder);
                                        return null;
                                    }
                                });
                                return null;

                            } else if(documentInfo.getContentsRevision() == null) {
                                // まだ未完成のドキュメント.
                                opener.openDriveDocumentEditor(null, docId, driveId, false);
                            } else if (documentInfo.getContentsUpdateFlag()) {
                                // コンテンツが更新されているかもしれない.
                                sdDocMan.turnOnEditFlag(docId, true);
                                opener.openDriveDocumentEditor(null, docId, driveId, false);
                            } else {
                                // 編集フラグ書き込み.
                                String userName;
                                // Writing the edit flag returns the ID of the user who holds the
                                // document. The value "-1" means the flag is ours, so editing is
                                // allowed. Any other value, including null, leads to the read-only
                                // prompt.
                                String userId = sdDocMan.turnOnEditFlag(docId, false);

                                // 編集フラグのみ書き込みを試みるも自分のIDが返ってきた場合、編集可能.
                                if (userId != null && userId.equals("-1")) {
                                    opener.openDriveDocumentEditor(null, docId, driveId, false);
                                    return null;
                                }  else {
                                    // ロックしている人がいるのでユーザー名を取得.
                                    Map memberInfo = null;
                                    // A name is looked up only when both driveId and the returned
                                    // userId are present. A missing member entry or a missing name
                                    // falls back to the message without a name.
                                    if( driveId != null && userId != null ) {
                                        memberInfo = (Map)sdDocMan.memberMap().get(userId);
                                        if (memberInfo != null) {
                                            userName = (String) memberInfo.get("name");
                                        } else {
                                            userName = null;
                                        }
                                    } else {
                                        userName = null;
                                    }
                                    // 編集可能かどうかたずねる.
                                    String message;
                                    // An empty name is treated the same as no name, so the message
                                    // never shows a blank where the name should go.
                                    if(userName != null && userName.length() > 0) {
                                        String format = activity.getResources().getString(R.string.MMJNT_LSTR_OPEN_AS_READONLY_MESSAGE_WITH_NAME);
                                        // Java版String.formatを利用.
                                        format = format.replace("%@", "%s");
                                        message = String.format(format, userName);
                                    } else {
                                        message = activity.getResources().getString(R.string.MMJNT_LSTR_OPEN_AS_READONLY_MESSAGE);
                                    }
                                    AlertDialog.Builder alertDialogBuilder = CmUtils.createAlertDialog(activity);
                                    alertDialogBuilder.setMessage(message);

                                    // 参照専用で開くボタンセット
                                    alertDialogBuilder.setPositiveButton(activity.getResources().getString(R.string.Msg_OK), new DialogInterface.OnClickListener(){
                                        @Override
                                        public void onClick(DialogInterface dialog, int id) {
                                            opener.openDriveDocumentEditor(null, docId, driveId, true);
                                        }
                                    });
                                    // キャンセルボタンセット
                                    alertDialogBuilder.setNegativeButton(R.string.Msg_CANCEL, new DialogInterface.OnClickListener(){
                                        @Override
                                        public void onClick(DialogInterface dialog, int id) {
                                            opener.onCancel();
                                        }
                                    });

                                    // Unlike the offline prompt, this dialog is posted
                                    // asynchronously and does not hide the edit-layer info first.
                                    CmTaskManager.getInstance().safeRunOnUIThreadAsync(new Runnable() {

                                        @Override
                                        public void run() {
                                            CabinetUtils.showCabinetAlertDialog(activity, alertDialogBuilder);
                                        }
                                    });

                                    return null;
                                }
                            }
                            return null;
                        }
                    }
                }, new SdFailureBlock() {

                    @Override
                    public Void call() throws Exception {

                        // The failure block's argument is the SdError that decides which branch
                        // runs below.
                        final SdError sdError = getArgument();
                        // When the drive is being discarded, the opener only gets onCancel, and no
                        // message is shown.
                        if (sdError.getErrCode() == DvmErrCode.DriveIsDiscardError) {
                            opener.onCancel();
                        }
                        else if (sdError.getErrCode() == DvmErrCode.NotLoginError) {
                            // When the user is not logged in, a login is attempted and the whole
                            // flow is run again with the same arguments. The retry happens only
                            // when the login succeeds; otherwise the opener is never called.
                            NoteListViewFragment.tryUserLogin(activity, new Runnable() {

                                @Override
                                public void run() {
                                    CmTaskManager.getInstance().safeRunOnUIThread(new Callable<Void>() {

                                        @Override
                                        public Void call() throws Exception {

                                            // The retry starts over from the top, raising the wait
                                            // screen again and refetching the contents.
                                            NoteListViewFragment.editNoteInDrive(activity, driveId, docId, isReadOnly, opener, reacquisition);
                                            return null;
                                        }
                                    });
                                }
                            });
                        }
                        else if (sdError.getErrCode() != DvmErrCode.RequestCancelError) {

                            CmTaskManager.getInstance().safeRunOnUIThread(new Callable<Void>() {

                                @Override
                                public Void call() throws Exception {

                                    //編集レイヤーのプログレス表示を非表示に
                                    NtEditorWindowController editorWindowController = NtEditorWindowController.getInstance();
                                    if (editorWindowController.getEditorDelegate() != null) {
                                        editorWindowController.getEditorDelegate().hideEditLayerInfo();
                                    }
                                    ScOfflineEditManager.sharedInstance().hideOfflineEditModeInfo();

                                    // 削除済みのドライブだった場合にはダイアログ可視
                                    if (sdError.getErrCode() == DvmErrCode.DriveAlreadyDeletedError) {
                                        // A deleted drive and an access-denied drive both show a
                                        // message and clear the drive, with different values
                                        // passed for the third argument. Any other error goes to
                                        // the generic analyzer.
                                        CabinetUtils.showMessageAndClearDrive(activity, driveId, 1);
                                    } else if (sdError.getErrCode() == DvmErrCode.DriveAccessDeniedError) {
                                        CabinetUtils.showMessageAndClearDrive(activity, driveId, 0);
                                    } else {
                                        CabinetUtils.sdErrorAnalize(activity, sdError);
                                    }
                                    return null;
                                }
                            });
                        }

                        return null;
                    }

                });

                // This runs on the background thread once getDocumentContents has been called. The
                // success and failure blocks may run later, so they must not rely on the wait
                // screen still being shown.
                CmTaskManager.getInstance().revokeWaitScreenNow();
            }

        }, null, null);
    }

    /**
     * Runs the cached user-info update, which may ask the user to log in. The callback runs only
     * when the response is non-null and its errorCode is 0.
     */
    protected static void tryUserLogin(final FragmentActivity activity, final Runnable callback) throws Exception {

        // The wait screen is dropped first so it does not cover any login interaction.
        CmTaskManager.getInstance().revokeWaitScreenNow();

        CabinetUserManager.getInstance().UpdateUserInfoCacheAsync(new ICsCloudServiceExecutorCallBack() {

            @Override
            public void callBack(CsResponseBaseAbstract responseBase) {

                if( responseBase != null && responseBase.errorCode == 0 ) {
                    callback.run();
                }
            }
        }, CsCloudServiceExecutorAsyncTaskLoader.AutoLoginBehavior.MODE_DO_USER_INTERACTION_IF_WARING_WHEN_REGISTERD ,activity);
    }

    /**
     * Records MainActivity's sync-start flag each time the editor is launched.
     */
    private static boolean static_startSyncFlg = false;
    // エディタを起動する.
    public void startEditorActivity(final String copiedDocId, final String docId, final String driveId, final String pageId, final boolean isReadOnly, final String command) {

        CmTaskManager.getInstance().safeRunOnUIThread(new Callable<Void>() {

            @Override
            public Void call() throws Exception {

                // The fragment's waiting screen is ended on the UI thread before the editor
                // activity starts.
                _waitingScreen.end();

                // Marks this fragment as having an editor open before the new activity is
                // launched.
                _isEditing = true;
                static_startSyncFlg = MainActivity.getStartSyncFlg();

                // Null values for copiedDocId, driveId, pageId or command are put into the intent
                // as they are.
                Intent intent = new Intent(_activity, EditorActivity.class);
                intent.putExtra("command", command);
                intent.putExtra("docid", docId);
                intent.putExtra("driveid", driveId);
                intent.putExtra("pageid", pageId);
                intent.putExtra("IsReadOnly", isReadOnly);
                intent.putExtra("copiedDocId", copiedDocId);
                _activity.startActivity(intent);
                _activity.overridePendingTransition(R.anim.slide_in_editor, R.anim.slide_out_notelist_from_left);
                return null;
            }
        });
    }

    // デバッグ用のノートデータファイル書き出し I/F こちらではノート本体の有無の確認のみ
    public void dumpNoteForDebug(final String driveId, final String docId, final String docTitle) {
        // A null or empty driveId means a local document, handled by the document manager for the
        // null drive. Otherwise the manager for the drive is used. The same split is used again
        // when exporting.
        if (driveId == null || driveId.isEmpty()) {
            // ドキュメント
            DvmDocumentManager dm = DvmDriveManager.getInstance().getDvmDocumentManager(null);
            File file = new File(dm.contentsPathWithDocId(docId));
            // The dump needs the note's contents file on the device, so a note whose body has not
            // been downloaded stops here with a message.
            if (!file.exists()) {
                CmUtils.confirmDialog(UiCurrentActivityManager.getInstance().getCurrentActivity(), "ノートのデバック書き出しに失敗しました。(ノートの本体がありません。本体のダウンロード後に再度実行してください)","ノートのデバック書き出し",null);
                return;
            }
        } else {
            // ドライブ
            SdDriveDocumentManager dm = DvmDriveManager.getInstance().getDocumentManagerByDriveId(driveId);
            File file = new File(dm.contentsPathWithDocId(docId));
            if (!file.exists()) {
                CmUtils.confirmDialog(UiCurrentActivityManager.getInstance().getCurrentActivity(), "ノートのデバック書き出しに失敗しました。(ノートの本体がありません。本体のダウンロード後に再度実行してください)","ノートのデバック書き出し",null);
                return;
            }
        }
        doDumpNoteForDebug(driveId, docId, docTitle);
    }

    private void doDumpNoteForDebug(final String driveId, final String docId, String docTitle){
        try {
            // ダイアログ表示.
            // ファイルの拡張子を filename に付けずにダイアログ表示
            docTitle = NtDocument.getDocumentTitleForFileName(docTitle);
            // The ".atdoc" assistant only remembers the last chosen folder. The dump itself is
            // written with the ".hybsinternal" extension.
            final MainActivity.FileSelectionAssistant fileSelectionAssistant = new MainActivity.FileSelectionAssistant(".atdoc");
            UiFileSelectDialog.selectFileForWrite(fileSelectionAssistant.getInitialDir(), docTitle,
                    new String[] { ".hybsinternal" }, ".hybsinternal",
                    0, getFragmentManager(),
                    new UiFileSelectDialog.IFileSelectionResult() {

                        @Override
                        public void fileSelected(File outFile, File selectedDir) {
                            // The chosen folder is saved before the export starts, so the next
                            // dialog opens there even if the export fails.
                            fileSelectionAssistant.saveInitialDir(selectedDir);

                            try {
                                CmTaskManager.getInstance().runOnBackground(new Runnable() {
                                    @Override
                                    public void run() {
                                        String errorMessage = "ノートのデバック書き出しに失敗しました。";
                                        try {
                                            // The message starts as the failure text and is
                                            // replaced only when the export returns true. A thrown
                                            // exception is logged and still reported as a failure.
                                            boolean res = false;
                                            if( driveId == null || driveId.isEmpty()){
                                                DvmDocumentManager  dm= DvmDriveManager.getInstance().getDvmDocumentManager(null);
                                                res = dm.exportDocumentBinaryFromStorage(docId, outFile.getPath());
                                            }
                                            else{
                                                SdDriveDocumentManager  dm= DvmDriveManager.getInstance().getDocumentManagerByDriveId(driveId);
                                                res = dm.exportDocumentBinaryFromStorage(docId, outFile.getPath());
                                            }
                                            if(res == true){
                                                errorMessage = "ノートのデバック書き出しに成功しました。";
                                            }
                                        }
                                        catch (Throwable e) {
                                            CmLog.error(e,"NoteListViewFragment#doDumpNoteForDebug: caught an unexpected exception.");
                                        }
                                        if (errorMessage == null)
                                            return;

                                        final String errorMsg = errorMessage;

                                        // The result dialog is posted to the UI thread because
                                        // this block runs on a background thread.
                                        CmTaskManager.getInstance().safeRunOnUIThreadAsync(new Runnable() {
                                            @Override
                                            public void run() {
                                                CmUtils.confirmDialog(UiCurrentActivityManager.getInstance().getCurrentActivity(), errorMsg,CmUtils.loadString(com.zenvitec.video.R.string.app_name),null);
                                            }
                                        });
                                    }
                                });
                            } catch (Throwable e) {
                                CmLog.error(e);
                            }
                        }
                    }
            );
        } catch (Exception e) {
            CmLog.error(e);
        }
    }




    public void exportNote(final String driveId, final String docId, final String docTitle) {
        final SdDriveDocumentManager sd = DvmUtil.sdDocumentManager(driveId);
        // Drives with no document manager are ignored without showing anything.
        if( sd == null ) {
            return;
        }

        CmTaskManager.getInstance().runOnBackground(new Runnable() {

            @Override
            public void run() {

                // The contents are fetched first so that the file at contentsPathWithDocId exists
                // before the quick-edit editor opens it.
                sd.getDocumentContents(
                        docId, new SdRequestCanceller(), new SdSuccessBlock() {

                            @Override
                            public Void call() throws Exception {


                                // Opening the document in the quick-edit editor needs the UI
                                // thread.
                                CmTaskManager.getInstance().safeRunOnUIThread( new Runnable() {

                                    @Override
                                    public void run() {
                                        try {

                                            // UIを用いなければ出来ない処理.
                                            File file = new File(sd.contentsPathWithDocId(docId));

                                            NtDocumentEditorForQuickEdit edt = new NtDocumentEditorForQuickEdit();
                                            // The state file is opened with the false flag before
                                            // the export reads from the editor.
                                            edt.openStateFile(docId, driveId, file, false);

                                            // The log entry uses the path built from the note's
                                            // tags, for example "[ drive ] : [ path ] : title".
                                            List<String> tagNameList = sd.getTagNameListForDocument(docId);
                                            String absPath = CabinetUtils.createAbsPath(new ArrayList<>(sd.getAbsPathMatchTags(tagNameList)));
                                            CabinetUserUtils.logOperation(407/*ノートエクスポート*/, String.format("[ %s ] : [ %s ] : %s", CabinetUtils.getDriveName(driveId), absPath, docTitle));

                                            exportNote(edt, docTitle);

                                        } catch (Exception e) {
                                        }
                                    }
                                });

                                return null;
                            }
                        }, new SdFailureBlock() {
                            @Override
                            public Void call() throws Exception {
                                // Fetch failures are reported through the shared error analyzer on
                                // this fragment's activity.
                                CabinetUtils.sdErrorAnalize(_activity, getArgument());
                                return null;
                            }
                        });
            }
        });
    }

}
