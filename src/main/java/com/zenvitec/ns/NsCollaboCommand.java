/*
 * Static command handlers drive a note's collaborative sharing: creating a room from a plain note,
 * converting notes to and from the shared model, distributing the shared note, changing presenter,
 * clerk and room mode, and reconnecting when a shared note opens. Most entry points read the open
 * note through the NtEditorWindowController singleton and hand work to background task objects,
 * whose INsCollaboAction callbacks carry the flow on. Those callbacks often run after
 * execActionAterReceiveAllData has offered to fetch pending page updates. Conversions go through
 * scratch files in the temporary data directory: the note is exported, its root model is swapped
 * between "$freenote" and "$sharenote", and it is saved and imported as a new document that
 * genericEditDocument then opens. The static s_bgTaskForLogin holds the running login task;
 * changeCollaboMode sets it, that task's completion action clears it, and onCollaboDocumentOpened
 * polls it until it clears.
 */
package com.zenvitec.ns;

import android.Manifest;
import android.content.Context;
import android.content.DialogInterface;
import android.content.res.Resources;
import android.graphics.Bitmap;
import android.os.AsyncTask;

import androidx.appcompat.app.AlertDialog;
import androidx.fragment.app.FragmentActivity;

import com.zenvitec.cm.Blob;
import com.zenvitec.cm.CmException;
import com.zenvitec.cm.CmLog;
import com.zenvitec.cm.CmTaskManager;
import com.zenvitec.cm.CmUtils;
import com.zenvitec.cm.ImageUtils;
import com.zenvitec.cm.PBE;
import com.zenvitec.cm.mutable.Mutable;
import com.zenvitec.cs.dc.user.CsDCUserInfo;
import com.zenvitec.cs.dc.user.CsDCUserInfoSettings;
import com.zenvitec.cv.CvResult;
import com.zenvitec.cv.xml.CvZippedXMLConvertUtils;
import com.zenvitec.cv.xml.CvZippedXMLKind;
import com.zenvitec.cv.xml.ICvGetDecryptor;
import com.zenvitec.df.controller.SettingsFactory;
import com.zenvitec.df.controller.SettingsManager;
import com.zenvitec.df.model.IModel;
import com.zenvitec.df.model.IModelManager;
import com.zenvitec.df.model.ModelManagerFactory;
import com.zenvitec.df.model.ModelManagerSaveContext;
import com.zenvitec.dm.DmDocumentManagerCloseMode;
import com.zenvitec.dvm.DvmDriveManager;
import com.zenvitec.dvm.DvmUtil;
import com.zenvitec.dvm.fw.DvmDocumentManager;
import com.zenvitec.dvm.fw.IDvmDocumentEditor;
import com.zenvitec.dvm.fw.result.DvmDMResultWithDocId;
import com.zenvitec.dvm.fw.result.DvmDMResultWithEditor;
import com.zenvitec.forSchool.ScSchoolCommand;
import com.zenvitec.forSchool.ScSchoolManager;
import com.zenvitec.forSchool.ScSchoolUtils;
import com.zenvitec.forSchool.offlineEdit.ScOfflineEditManager;
import com.zenvitec.mazec.purchase.LbInAppPurchaseUtils;
import com.zenvitec.media.MediaUtil;
import com.zenvitec.media.voice.controller.VcRecordingsDef;
import com.zenvitec.noteanytime.EditorActivity;
import com.zenvitec.noteanytime.MainActivity;
import com.zenvitec.noteanytime.R;
import com.zenvitec.noteanytime.StartupActivity;
import com.zenvitec.ns.service.NsCollaboURLConnectionForCreateRoom;
import com.zenvitec.ns.service.NsCollaboURLConnectionForUpdateRoomMode;
import com.zenvitec.ns.task.INsCollaboBgTaskForPostGalleryCompleteAction;
import com.zenvitec.ns.task.INsGetNickNamesMapFromServerAfterAction;
import com.zenvitec.ns.task.NsCollaboBgTaskForCreateRoom;
import com.zenvitec.ns.task.NsCollaboBgTaskForCreateUniqueID;
import com.zenvitec.ns.task.NsCollaboBgTaskForDistributeClass;
import com.zenvitec.ns.task.NsCollaboBgTaskForGetMemberList;
import com.zenvitec.ns.task.NsCollaboBgTaskForGetRoomInfo;
import com.zenvitec.ns.task.NsCollaboBgTaskForGetRoomSetting;
import com.zenvitec.ns.task.NsCollaboBgTaskForLogin;
import com.zenvitec.ns.task.NsCollaboBgTaskForOwnerTool;
import com.zenvitec.ns.task.NsCollaboBgTaskForPostGallery;
import com.zenvitec.ns.task.NsCollaboBgTaskForPreCreateRoom;
import com.zenvitec.ns.task.NsCollaboBgTaskForReceiveAllData;
import com.zenvitec.ns.task.NsCollaboBgTaskForUpdateRoomMode;
import com.zenvitec.ns.ui.NsCollaboModeViewBase;
import com.zenvitec.ns.ui.NsCollaboServiceInfoDialog;
import com.zenvitec.ns.ui.NsCollaboSettingsDialog;
import com.zenvitec.ns.ui.NsCreateCollaboDocumentDialogEx;
import com.zenvitec.nt.INtEditor;
import com.zenvitec.nt.NtCommand;
import com.zenvitec.nt.NtCommandManager;
import com.zenvitec.nt.NtDocument;
import com.zenvitec.nt.NtDocumentSettings;
import com.zenvitec.nt.NtEditorWindowController;
import com.zenvitec.nt.NtFactoryMaps;
import com.zenvitec.nt.NtFeature;
import com.zenvitec.nt.NtFeatureManager;
import com.zenvitec.nt.NtMRUDocList;
import com.zenvitec.nt.NtNoteController;
import com.zenvitec.nt.NtPageController;
import com.zenvitec.nt.NtShare;
import com.zenvitec.nt.NtUserDefaults;
import com.zenvitec.nt.cabinet.sync.CabinetSyncOnIdle;
import com.zenvitec.nt.doceditor.NtDocumentEditor;
import com.zenvitec.sd.SdDriveUpdateChecker;
import com.zenvitec.ui.UiCurrentActivityManager;
import com.zenvitec.ui.cabinet.CabinetUtils;
import com.zenvitec.ui.dialog.UiAlertDialog;
import com.zenvitec.ui.dialog.UiFileSelectDialog;
import com.zenvitec.un.text.UnTextUnitStateManager;

import java.io.File;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.concurrent.Callable;
import java.util.concurrent.CountDownLatch;

/*
 * コマンドハンドラ
 */
public class NsCollaboCommand {

    /**
     * Name of the scratch file, under the temporary data directory, that collaborizeNote exports
     * the source note into, rewrites in place and imports back; it is deleted both before the
     * export and in a finally block once the import is done.
     */
    static final String COLLABO_TEMP_FILENAME = "collaborize.state"; //for collaborize

    /**
     * Scratch file name used the same way by uncollaborizeNote for the reverse conversion from a
     * shared note back to a plain one.
     */
    private static final String TEMP_UNCOLLABO_FILENAME = "uncollaborize.state";

    // ログインタスク
    static NsCollaboBgTaskForLogin s_bgTaskForLogin;

    /**
     * ログインのタスクを実行中か返します。
     * @paramパラメータなし。
     * @return 実行中の場合true
     */
    public static boolean processingBgTaskForLogin() {
        // The field is set when changeCollaboMode starts a login and is cleared only by that
        // login's completion action. It therefore also keeps a second login from starting and is
        // the flag that onCollaboDocumentOpened waits on.
        return s_bgTaskForLogin != null;
    }

    /**
     * コラボ用ノートを新規作成します。
     * @return なし。
     */
    public static void handleCollaboNewDocument(final boolean deleteCurrentDoc) {
        // Passes no share template, so the abort paths below leave the current note open instead
        // of discarding it.
        handleCollaboNewDocument(deleteCurrentDoc, null);
    }

    /**
     * Checks run in a fixed order: network, then share template validity, then device
     * registration, and only then createRoom. When a template dictionary is given, the note was
     * opened just for this share, so aborting at any of these steps closes and deletes it through
     * closeDocumentWithOriginalNoteDescard.
     */
    public static void handleCollaboNewDocument(final boolean deleteCurrentDoc, final Map<String, Object> shareTemplateDic) {


        // ネットワークに接続されているか
        if (LbInAppPurchaseUtils.isNetworkAvailable() == false) {
            String msg = CmUtils.loadString(R.string.AnytimeNotify_Dialog_Msg_Offline);
            String title = CmUtils.loadString(R.string.CreateShareNoteDlg_Title);
            NsCollaboUtils.showAlertMessage(msg, title, new INsCollaboAction() {
                @Override
                public void action(boolean cancel) {
                    // Without network nothing else is tried; closing the alert discards the
                    // template note, while a user's own note stays open.
                    if(shareTemplateDic != null) {
                        closeDocumentWithOriginalNoteDescard();
                    }
                }
            });
            return;
        }

        // validateShareTemplateDic returns 0 for an acceptable dictionary and otherwise a string
        // resource id, which is loaded directly as the alert text below.
        int res = NsCollaboUtils.validateShareTemplateDic(shareTemplateDic);
        if(res != 0) {
            // textIdがエラーの時だけ。
            String msg = CmUtils.loadString(res);
            String title = CmUtils.loadString(R.string.CreateShareNoteDlg_Title);
            NsCollaboUtils.showAlertMessage(msg, title, new INsCollaboAction() {
                @Override
                public void action(boolean cancel) {
                    closeDocumentWithOriginalNoteDescard();
                }
            });
            return;
        }

        // コラボ情報が設定されているかチェック
        checkCollaboInfoWithAfterAction(new INsCollaboAction() {
            // The callback runs at once when device info is already valid, or after a unique
            // device id has been created; cancel true means that setup did not finish, and then
            // only a template note is thrown away.
            @Override
            public void action(boolean cancel) {
                // キャンセルされてない
                if (cancel == false) {
                    // ルーム作成実行
                    createRoom(deleteCurrentDoc, shareTemplateDic);
                } else {
                    if(shareTemplateDic != null) {
                        closeDocumentWithOriginalNoteDescard();
                    }
                }
            }
        });
    }

    /**
     * Closes the editor without saving, deletes that document from its drive and then runs
     * CMD_CLOSE_DOCUMENT; nothing happens when no editor or no document is open.
     */
    public static void closeDocumentWithOriginalNoteDescard() {
        NtEditorWindowController editorViewController = NtEditorWindowController.getInstance();
        if (editorViewController == null || editorViewController.getDocument() == null) {
            return;
        }
        // Drive and document ids are read before closeDocument, because the delete that follows
        // the close still needs them.
        String driveId = editorViewController.getDriveID();
        String docId = editorViewController.getDocumentID();
        editorViewController.closeDocument(NtEditorWindowController.DiscardOption.Yes);
        DvmUtil.deleteDocument(driveId, docId);
        editorViewController.getCommandManager().execCommand(NtCommand.CMD_CLOSE_DOCUMENT, null);
    }

    /**
     * コラボ共有開始
     */
    static void createRoom(boolean deleteCurrentDoc, Map<String, Object> shareTemplateDic) {
        // Only a stored cabinet user whose userType equals 4 may create a room; a missing user or
        // any other type gets the registration message, and a template note is discarded.
        CsDCUserInfo userInfo = CsDCUserInfoSettings.getInstanceFromSystemSettings().getUserInfo();
        if(userInfo == null || userInfo.userType != 4) {
            NsCollaboUtils.showCabinetUserRegistrationMessage(R.string.MMJID_MSG_NOT_REGIST_CABINETUSER_FOR_CREATESHARENOTE);
            if(shareTemplateDic != null) {
                closeDocumentWithOriginalNoteDescard();
            }
            return;
        }
        // ルーム作成処理
        NsCollaboBgTaskForPreCreateRoom bgTask = new NsCollaboBgTaskForPreCreateRoom(null);
        bgTask.deleteCurrentDoc = deleteCurrentDoc;
        bgTask.shareTemplateDic = shareTemplateDic;
        bgTask.doInBackground();
    }

    /**
     * コラボ共有開始サブ
     */
    public static void createRoomSub(
            final String companyId,
            final String email,
            final String password,
            final String qwd,
            final String userId,
            final String nickName,
            final boolean deleteCurrentDoc,
            final Map<String, Object> shareTemplateDic,
            final Map<String, Object> initClassDic) {
        // Builds and shows the room creation dialog for the note that is currently being edited,
        // and returns without any effect when no activity is in front. The dialog is seeded with
        // the user's identity, the note title and up to two distribution drives, and its
        // onComplete callback later picks one of two creation routes by the number of drives
        // chosen.
        FragmentActivity activity = UiCurrentActivityManager.getInstance().getCurrentActivityOrNull();
        if(activity == null){
            return;
        }
        final NtEditorWindowController editorViewController = NtEditorWindowController.getInstance();
        // currentDocument is captured now and reused inside the completion callback, so the
        // callback acts on the note that was open when the dialog appeared even if the dialog
        // stays up for a while.
        final NtDocument currentDocument = editorViewController.getDocument();

        // ノート作成ダイアログ表示
        final NsCreateCollaboDocumentDialogEx dlg = new NsCreateCollaboDocumentDialogEx(initClassDic);
        dlg.m_email = email;
        dlg.m_userId = userId;
        dlg.m_nickName = nickName;
        dlg.m_title = currentDocument.getDocumentTitle();

        dlg.m_shareTemplateDic =shareTemplateDic;
        // With more than one distribution drive the current note is reopened and passed to the
        // class distribution task; with exactly one, a single room creation task receives every
        // dialog value; with an empty list nothing is done at all.
        dlg.m_action = new NsCreateCollaboDocumentDialogEx.IAction() {
            @Override
            public void onComplete(String room_type, // ルームタイプ
                                   final String title, // ルームタイトル
                                   Date limitDate,
                                   List<Map<String, Object>> formalPresenterArray,
                                   List<Map<String, Object>> formalSpeakerArray,
                                   List<Map<String, Object>> formalVisitorArray, // 聴講者
                                   NtCommand distributeCommand, // 共有ファイル配布
                                   List<Map<String, Object>> distributeSharedDrives, // 共有ドライブ
                                   List<Map<String, Object>> groupList,
                                   List<Object> roomSettingList,
                                   String distribute_package,         // 共有ファイル配布に連携するアプリパッケージ名
                                   String distribute_class,           // 共有ファイル配布に連携するアプリのクラス名
                                   String ownerId, //誰の講義か
                                   boolean scoreEnable, //成績をつけるか(forSchool)
                                   ScSchoolManager.DeadlineMode prevStartMode, //何分前に開始か
                                   ScSchoolManager.DeadlineMode endMode, //何分後に終了か
                                   Date startDate, //開始日付
                                   Date endDate //終了日付
                                   ) {
                // Multi-drive route: the note's ids and the editor controller are captured before
                // genericEditDocument replaces the editor, because the callbacks below still need
                // them afterwards.
                if (distributeSharedDrives.size() > 1) {
                    final String currentDriveId = currentDocument.getDriveID();
                    final String currentDocId = currentDocument.getDocumentID();
                    final NtEditorWindowController editorController = NtEditorWindowController.getInstance();
                    // A note that DvmUtil reports as newly opened is marked save-on-end before its
                    // editor is replaced by the reload below.
                    if(DvmUtil.isNewOpenDocument(currentDriveId, currentDocId)){
                        editorController.getDocument().setSaveOnEnd(true);
                    }
                    // The MinItem names the same drive and document as the open note, so
                    // genericEditDocument reopens this note rather than switching to another one.
                    final NtMRUDocList.MinItem docMinItem = new NtMRUDocList.MinItem(
                            currentDriveId,
                            currentDocId,
                            false
                    );

                    // createDocumentEditor simply opens the same document again; the distribution
                    // task is built only in the load-completed callback, once the reopened note is
                    // in place.
                    editorController.genericEditDocument(new NtEditorWindowController.IPrepareDocumentEditor() {
                        @Override
                        public NtDocumentEditor createDocumentEditor() {
                            return (NtDocumentEditor)DvmUtil.editDocument(currentDriveId, currentDocId, false);
                        }
                    }, NtEditorWindowController.DiscardOption.Auto, NtEditorWindowController.EditOperation.Edit, docMinItem, new NtEditorWindowController.ILoadCompleted() {
                        @Override
                        public void onDocumentCompleted(boolean bSuccess, Throwable throwable) {
                            // The distribution task's completion first clears the dialog's
                            // processing flag and dismisses it; the drive update check, closing
                            // the original note and optional deletion happen only when the task
                            // was not cancelled.
                            NsCollaboBgTaskForDistributeClass bgTask = new NsCollaboBgTaskForDistributeClass(new INsCollaboAction(){

                                @Override
                                public void action(boolean cancel) {
                                    dlg.m_isDoneProcessing = false;
                                    dlg.dismiss();

                                    if(!cancel) {
                                        CmTaskManager.getInstance().safeRunOnUIThread(new Runnable() {
                                            @Override
                                            public void run() {
                                                // 共有開始したノートが共有ドライブの場合はドキュメント更新チェックを実行する
                                                if (currentDriveId != null) {
                                                    // Every chosen drive entry whose "driveId" equals
                                                    // the note's own drive triggers a document update
                                                    // check for that drive; a note whose drive id is
                                                    // null skips the loop entirely.
                                                    for(int i = 0; i < distributeSharedDrives.size(); i++){
                                                        Map<String, Object> sharedDriveDic = distributeSharedDrives.get(i);
                                                        if (currentDriveId.equals(sharedDriveDic.get("driveId"))) {
                                                            // ドキュメント更新チェック
                                                            SdDriveUpdateChecker.getInstance().doCheck(currentDriveId);
                                                        }
                                                    }
                                                }
                                            }
                                        });

                                        //コラボ共有化開始完了
                                        editorViewController.closeDocument(NtEditorWindowController.DiscardOption.Auto);
                                        // The original is closed with automatic discard, deleted
                                        // when requested using the ids captured before the close,
                                        // and CMD_CLOSE_DOCUMENT then finishes the editor session.
                                        if(deleteCurrentDoc) {
                                            DvmUtil.deleteDocument(currentDriveId, currentDocId);
                                        }
                                        editorViewController.getCommandManager().execCommand(NtCommand.CMD_CLOSE_DOCUMENT, null);
                                    }
                                }
                            });
                            bgTask.title = title;
                            bgTask.currentDriveId = currentDriveId;
                            bgTask.currentDocId = currentDocId;
                            bgTask.roomSettingList = roomSettingList;
                            bgTask.distributeSharedDrives = distributeSharedDrives;
                            bgTask.secureRoomPassword = dlg.m_secureRoomPassword;
                            // Scoring and deadline settings are packed into one parameter
                            // dictionary for this task, while the single-drive route below sets
                            // them as separate task fields.
                            bgTask.paramDic = NsCollaboURLConnectionForCreateRoom.mode2ParamDicWithScoreEnable(scoreEnable, prevStartMode, endMode, startDate, endDate);
                            bgTask.doInBackground();
                        }
                    },true);
                } else if (distributeSharedDrives.size() == 1) {
                    // Single-drive route: the lone entry's "driveId" and "tagList" become the copy
                    // target of the room creation task; the tag list is null when the note had no
                    // tags.
                    Map<String, Object> sharedDriveDic = distributeSharedDrives.get(0);
                    String distributeSharedDriveId = (String) sharedDriveDic.get("driveId");
                    List<String> distributeSharedDriveTags = (List<String>)sharedDriveDic.get("tagList");
                    // 処理実行
                    NsCollaboBgTaskForCreateRoom bgTask = new NsCollaboBgTaskForCreateRoom(null);
                    bgTask.viewController = dlg;
                    bgTask.companyId = companyId;
                    bgTask.userId = userId;
                    bgTask.email = email;
                    bgTask.password = password;
                    bgTask.qwd = qwd;
                    bgTask.roomType = room_type;
                    bgTask.formalPresenterArray = formalPresenterArray;
                    bgTask.formalSpeakerArray = formalSpeakerArray;
                    bgTask.formalVisitorArray = formalVisitorArray;
                    bgTask.deleteCurrentDoc = deleteCurrentDoc;
                    bgTask.title = title;
                    bgTask.date = limitDate;
                    bgTask.distributeCommand = distributeCommand;
                    bgTask.distributeSharedDriveId = distributeSharedDriveId;
                    bgTask.distributeSharedDriveTags = distributeSharedDriveTags;
                    bgTask.distributePackage = distribute_package;
                    bgTask.distributeClass = distribute_class;
                    // When the room is being created from a share template, the current note is
                    // deleted even if the user cancels later on.
                    bgTask.deleteCurrentDocEvenIfCancel = (shareTemplateDic != null);
                    bgTask.roomSettingList = roomSettingList;

                    // srcInfoのdiscard指定がある場合の補正
                    NtNoteController noteController = editorViewController.getMainSheet();
                    // If the note's srcInfo asks for discard, the flag is switched off and written
                    // back through the editor activity, and deleteCurrentDoc on the task is forced
                    // to true instead. This happens only when both the document editor and the
                    // activity exist; otherwise srcInfo changes in memory only and the flag stays
                    // as passed.
                    if(noteController != null){
                        Map<String, Object> srcInfo = noteController.getEditValueAsDictionary("srcInfo");
                        if(srcInfo != null && CmUtils.toBool(srcInfo.get("discard"))){
                            srcInfo.put("discard", false);
                            NtDocumentEditor editor = currentDocument.getDocumentEditor();
                            EditorActivity editorActivity = (EditorActivity)editorViewController.getEditorPage();
                            if(editor != null && editorActivity != null) {
                                editorActivity.setSrcInfo(editor, srcInfo);
                                bgTask.deleteCurrentDoc = true;
                            }
                        }
                    }

                    // A password from the dialog is copied only when it is non-null, leaving the
                    // task's own default in place otherwise.
                    if(dlg != null && dlg.m_secureRoomPassword != null) {
                        bgTask.secureRoomPassword = dlg.m_secureRoomPassword;
                    }
                    bgTask.groupList = groupList;

                    bgTask.ownerId = ownerId;

                    bgTask.scoreEnable	= scoreEnable;
                    bgTask.prevStartMode = prevStartMode;
                    bgTask.endMode = endMode;
                    bgTask.startDate = startDate;
                    bgTask.endDate = endDate;

                    // The task is started only after every field is set, since it reads them when
                    // it runs.
                    bgTask.doInBackground();
                }
            }
        };

        // キャンセル処理
        dlg.m_cancelAction = new INsCollaboAction() {

            @Override
            public void action(boolean cancel) {
                // Cancelling the dialog discards only a note created from a template; a user's own
                // note stays open.
                if(shareTemplateDic != null) {
                    closeDocumentWithOriginalNoteDescard();
                }
            }
        };

        // ドライブID取得
        NtDocument currentNote = editorViewController.getDocument();
        // The distribution list starts with the note's own drive and tags: for example tags "a"
        // and "b" on drive d1 become {"driveId": d1, "tagList": [a, b]}. A null drive id adds no
        // entry, and a null tag list leaves out "tagList".
        String driveId = currentNote.getDocumentEditor().getDriveID();
        List<Object> tags = currentNote.getDocumentTags();
        List<String> in_tags = null;
        if(tags != null) {
            in_tags = new ArrayList<String>();
            for (Object t : tags) {
                in_tags.add((String) t);
            }
        }
        // 共有ドライブIDセット
        Map<String, Object> sharedDriveDic = new HashMap<String, Object>();
        if (driveId != null) {
            sharedDriveDic.put("driveId", driveId);
            if(in_tags != null) {
                sharedDriveDic.put("tagList",in_tags);
            }
            dlg.addDistributeSharedDriveData(sharedDriveDic);
        }

        // A pending delivery drive held by the school manager is added as a second entry and then
        // cleared, so it is offered to one dialog only.
        ScSchoolManager schoolManager = ScSchoolManager.sharedInstance();
        String deliverDriveId = schoolManager.deliverDriveId;
        List<String> deliverTags = schoolManager.deliverTags;
        if(deliverDriveId != null){
            Map<String, Object> sharedDriveDic2 = new HashMap<String, Object>();
            sharedDriveDic2.put("driveId", deliverDriveId);
            if(deliverTags != null) {
                sharedDriveDic2.put("tagList",deliverTags);
            }
            dlg.addDistributeSharedDriveData(sharedDriveDic2);
            schoolManager.deliverDriveId = null;
            schoolManager.deliverTags = null;
        }

        dlg.show(activity.getSupportFragmentManager(), "createRoomSub");

    }

    /**
     * @brief 任意のノートからコラボ化，編集開始を行う．
     * @param basicSettings 共有詳細設定
     * @param documentTitle 任意のドキュメントのタイトル
     * @param deleteCurrentDoc 削除するかのフラグ
     * @param distributeSharedDriveId コピー先ドライブID
     * @param distributeSharedDriveTags コピー先タグ
     * @return なし。
     */
    public static void createAndEditCollaboFileWithBasicSettings(final NsCollaboBasicSettings basicSettings, final String documentTitle, final boolean deleteCurrentDoc, final String distributeSharedDriveId, final List<String> distributeSharedDriveTags, final List<Map<String, Object>> groupList) {

        // 現在編集しているノートを取得
        final NtEditorWindowController editorViewController = NtEditorWindowController.getInstance();

        // ノートが編集されてないはずはないが
        if (editorViewController == null) {
            // Each failed precondition throws a CmException with its own code: no editor, note
            // already shared, editor page already closed, or no document id; nothing has been
            // changed when one of these is thrown.
            throw new CmException("AP0048", "editor not found.");
        }

        final NtDocument currentDocument = editorViewController.getDocument();

        if(currentDocument.isCollabo()){
            throw new CmException("AP0053", "editing document is already collabo file.");
        }

        INtEditor editorDelegate = editorViewController.getEditorDelegate();

        // エディタがnilのときはすでに閉じている
        if (null == editorDelegate) {
            throw new CmException("AP0054", "editor page is already closed.");
        }

        final String docID = editorViewController.getDocument().getDocumentID();

        if (null == docID) {
            throw new CmException("AP0055", "no document-id.");
        }



        final String driveID = editorViewController.getDocument().getDocumentEditor().getDriveID();

        // A note that DvmUtil reports as newly opened is marked save-on-end before
        // genericEditDocument replaces its editor.
        if(DvmUtil.isNewOpenDocument(driveID, docID)){
            editorViewController.getDocument().setSaveOnEnd(true);
        }

        // Both ids start null and are filled inside createDocumentEditor once the new document
        // exists: the new local id, or the shared drive and copied id when a copy was made.
        final NtMRUDocList.MinItem docMinItem = new NtMRUDocList.MinItem(
                null,
                null, //dummy
                false
        );

        // genericEditDocument calls createDocumentEditor to get the replacement editor; inside it
        // the shared copy is created, the MRU item fixed up, the source optionally deleted and the
        // pending distribution info reset before the new document is opened.
        editorViewController.genericEditDocument(new NtEditorWindowController.IPrepareDocumentEditor() {
                                                     @Override
                                                     public NtDocumentEditor createDocumentEditor() {
                                                         // The password argument is null, so collaborizeNote
                                                         // deletes any "password" property the note had.
                                                         Map<String, String> collaborizeNoteMap = collaborizeNote(docID, basicSettings, (String)null, documentTitle, driveID, distributeSharedDriveId, distributeSharedDriveTags, groupList);

                                                         String newDocId = collaborizeNoteMap.get("newDocID");
                                                         String copiedDocId = collaborizeNoteMap.get("copiedDocID");

                                                         NtMRUDocList mru = NtMRUDocList.getInstance();

                                                         if (copiedDocId == null) {
                                                             docMinItem.SetDocId(newDocId);
                                                         } else {
                                                             docMinItem.SetDriveId(distributeSharedDriveId);
                                                             docMinItem.SetDocId(copiedDocId);
                                                         }

                                                         // Deleting the source also removes it from the
                                                         // recently used list so that list never points at a
                                                         // deleted document.
                                                         if (deleteCurrentDoc) {
                                                             DvmUtil.deleteDocument(driveID, docID);
                                                             mru.removeUsedDoc(docID);
                                                         }

                                                         // 配布情報をクリア
                                                         NsCollaboManager.getInstance().setDistributeCommandInfo(NtCommand.CMD_COLLABO_DISTRIBUTE, null, null, null);

                                                         // Idle cabinet sync is stopped while the new note is
                                                         // built and opened; the load-completed callback
                                                         // restarts it whether loading succeeded or not.
                                                         CabinetSyncOnIdle.getInstance().stopSync(true);
                                                         // The local copy (null drive) is opened even when a
                                                         // shared-drive copy exists; only the MRU item points
                                                         // at the shared copy.
                                                         return (NtDocumentEditor)DvmUtil.editDocument(null, newDocId, false);
                                                     }
                                                 }, NtEditorWindowController.DiscardOption.Auto, NtEditorWindowController.EditOperation.Collaborize, docMinItem, new NtEditorWindowController.ILoadCompleted() {
                                                     @Override
                                                     public void onDocumentCompleted(boolean bSuccess, Throwable throwable) {
                                                         CabinetSyncOnIdle.getInstance().stopSync(false);
                                                     }
                                                 },
                true);
    }

    // コラボ用ファイルの作成
    static Map<String, String> collaborizeNote(String docID, NsCollaboBasicSettings basicSettings, String password, String title, String driveID, final String distributeSharedDriveId, List<String> distributeSharedDriveTags, List<Map<String, Object>> groupList) {
        // Turns a plain note into a shared one via the scratch file: export, restore the model,
        // swap the root type, adjust settings and layers, save, then import as a new document and
        // optionally copy it to a shared drive. The returned map holds "newDocID" and
        // "copiedDocID", the second null without a distribution drive or when the copy fails.
        // Errors surface as CmException, and the scratch file is removed in every case.
        Map<String, String> ret = new HashMap<String, String>();

        // 作業用ディレクトリ
        File tempDir = CmUtils.getTemporaryDataDirectory();
        File tempStateData = new File(tempDir, COLLABO_TEMP_FILENAME);
        // Deleting first keeps a file left over from an earlier run from being read as this
        // export.
        CmUtils.deleteDirOrFile(tempStateData);

        try {
            // ドキュメントの取り出し
            if(!DvmUtil.sdDocumentManager(driveID).exportDocumentBinaryFromStorage(docID, tempStateData.getAbsolutePath())) {
                throw new CmException("AP0080", "couldn't export document for collaborize.");
            }

            // モデルを読み込み
            IModelManager manager = ModelManagerFactory.restoreModelManager(tempStateData);
            if (null == manager) {
                throw new CmException("AP0050", "couldn't open document for collaborize.");
            }

            try {
                IModel root = manager.getRootModel();

                // Only a root of type "$freenote" is converted; any other document fails with
                // AP0051 before anything is saved.
                if (!"$freenote".equals(root.getModelType())) {
                    throw new CmException("AP0051", "document is not a note.");
                }

                // The new "$sharenote" root takes every property except "!type", so the old root's
                // type value is not written onto the new model.
                IModel shareNote = manager.newModel("$sharenote");

                // プロパティ移行
                Iterator<String> it = root.getAllPropertyNames().iterator();
                while (it.hasNext()) {
                    String propName = it.next();
                    if("!type".equals(propName)) {
                        continue;
                    }
                    shareNote.setPropertyWithObject(propName, root.getPropertyAsObject(propName));
                }

                // チャイルド移行
                IModel childNode = root.getFirstChild();
                while (null != childNode) {
                    // The next sibling is read before add moves the child under the new root, so
                    // the walk continues through the old root's list.
                    IModel nextNode = childNode.getNextSibling();
                    shareNote.add(childNode);
                    childNode = nextNode;
                }

                // モデル差し替え
                manager.replaceRootModel(shareNote);
                // The old root is destroyed only after it has been replaced and emptied of its
                // children, so the pages now under the new root survive.
                root.destroy();

                // A null password removes the property instead of leaving whatever password the
                // source note had.
                if (password != null) {
                    shareNote.setProperty("password", password);
                } else {
                    shareNote.deleteProperty("password");
                }

                // 設定データ読み込み＆初期化
                SettingsManager sm = new SettingsManager();
                // The settings manager is bound to the new root; the share settings receive the
                // basic settings and seed revision 1, and the manager is destroyed before the
                // model is saved.
                sm.init(shareNote, NtFactoryMaps.createDocumentSettingsFactory());
                // コラボ用初期化
                NsCollaboSettings shareSettings = (NsCollaboSettings) sm.getSettings("MMJNsShareSettings");
                // 基本設定データをオーバライト
                shareSettings.overwriteBasicSettingsFrom(basicSettings);
                shareSettings.setSeedRevision(1); //初着シード

                // write Title
                IModel docMetaData = shareNote.getPropertyAsModel("docMetaData");
                // When metadata exists, its title is replaced and a true "template" flag is
                // cleared, so the new note is not treated as a template.
                if (docMetaData != null) {
                    // remove template attribute
                    if (docMetaData.getPropertyAsBool("template", false)) {
                        docMetaData.setPropertyWithObject("template", false);
                    }

                    docMetaData.setProperty("title", title);
                }
                // Clearing the share template dictionary keeps the new shared note from carrying
                // the template settings of its source.
                NtDocumentSettings docSettings = (NtDocumentSettings) sm.getSettings("MMJNtDocumentSettings");
                // ShareNote Templatesの設定解除
                docSettings.setShareTemplateDic(null);

                // グループ番号をセット
                if(groupList != null) {
                    // Groups are stored nested: the root property "forSchoolGroupList" holds a map
                    // model whose own "forSchoolGroupList" property is the list, and the map is
                    // created when missing. A null groupList leaves existing group data as it was.
                    IModel groupListM = shareNote.getPropertyAsModel("forSchoolGroupList");
                    if(groupListM == null) {
                        groupListM = shareNote.getModelManager().newModel("map");
                        shareNote.setProperty("forSchoolGroupList", groupListM);
                    }
                    groupListM.setProperty("forSchoolGroupList", groupList);
                }

                // 個人用テンプレ(ns専用)レイヤーを削除
                removePersonalTemplateLayerIfNeed(shareNote);

                // 設定データ破棄
                sm.destroy();

                // 保存
                ModelManagerSaveContext context = new ModelManagerSaveContext();
                // The model is written back to the same scratch file it was restored from; that
                // file is what gets imported below.
                manager.ensureSavedToStateData(context);
            } finally {
                // モデル破棄
                manager.close();
            }

            // Trace of the flag: local note (driveID null) gives true; note on a drive with a
            // distribution drive gives true; note on a drive without one gives false.
            boolean importAsCollabo = true;
            if(driveID != null)
            {
                if(distributeSharedDriveId != null && driveID != null) {
                    importAsCollabo =  true;
                } else {
                    importAsCollabo =  false;
                }
            }

            // 新規ドキュメントとして登録
            String newDocID = DvmUtil.importDocumentBinaryToStorage(tempStateData, null, importAsCollabo);
            // The new document is imported with a null drive id, so it lands in the same storage
            // copyDocumentToSharedDrive copies from.
            ret.put("newDocID", newDocID);

            // クラス共有用ファイルのコピー
            if(distributeSharedDriveId != null)
            {
                // The copy id is null when copying fails; the failure is only logged, and the
                // local new document remains.
                String copiedDocUID = copyDocumentToSharedDrive(newDocID, distributeSharedDriveId, distributeSharedDriveTags);
                ret.put("copiedDocID", copiedDocUID);
            }
            else
            {
                ret.put("copiedDocID", null);
            }
        } finally {
            // The scratch file is removed even when an exception is on its way out.
            CmUtils.deleteDirOrFile(tempStateData);
        }

        return ret;
    }


    /**
     * 個人用テンプレ(ns専用)レイヤーを削除
     * ・ページ種別が0のページのみ対象
     */
    static void removePersonalTemplateLayerIfNeed(IModel root)
    {
        // Only pages whose "forSchoolPageType" is 0 are touched; a page without the property takes
        // the user default, which is 1 when that default is unset, so such pages keep their layers
        // unless the default is 0. On a matching page every "system:personal_template" layer is
        // detached and destroyed.
        IModel child = root.getFirstChild();
        int default_page_type = NtUserDefaults.getInstance().getIntValue("forSchoolDefaultSchoolPageType", 1);
        while(child != null)
        {
            IModel nextPage = child.getNextSibling();
            int pageType = child.getPropertyAsInt("forSchoolPageType", default_page_type);
            if(pageType == 0) {
                IModel nextLayer;
                IModel layer = child.getFirstChild();
                while(layer != null)
                {
                    // The next layer is read before remove and destroy, so the loop can continue
                    // past a deleted layer.
                    nextLayer = layer.getNextSibling();
                    String layer_type = layer.getPropertyAsString("layerType");
                    if(layer_type.equals("system:personal_template"))
                    {
                        child.remove(layer);
                        layer.destroy();
                    }
                    layer = nextLayer;
                }
            }
            child = nextPage;
        }
    }

    static void removeTeacherPersonalTemplateLayerIfNeed(IModel root)
    {
        // Same walk as above but over every page regardless of page type, detaching and destroying
        // each "system:teacher_personal" layer.
        IModel page = root.getFirstChild();

        while(page != null)
        {
            IModel layer = page.getFirstChild();
            while(layer != null)
            {
                // The next layer is taken before a possible remove so iteration survives the
                // deletion.
                IModel nextLayer = layer.getNextSibling();
                String layer_type = layer.getPropertyAsString("layerType");
                if(layer_type.equals("system:teacher_personal"))
                {
                    page.remove(layer);
                    layer.destroy();
                }
                layer = nextLayer;
            }
            page = page.getNextSibling();
        }
    }

    /**
     * Copies a document from the null-drive storage to the given shared drive with the given tags
     * and returns the new document id, or null after logging when the copy fails.
     */
    static String copyDocumentToSharedDrive(final String docId, final String distributeSharedDriveId, List<String> tags){

        final Mutable<String> docUId = new Mutable<String>(null);

        DvmDocumentManager src_dmanager = DvmDriveManager.getInstance().getDvmDocumentManager(null);
        DvmDocumentManager dst_dmanager= DvmDriveManager.getInstance().getDvmDocumentManager(distributeSharedDriveId);
        // A null tag list is replaced by an empty one so copyDocument always receives a list.
        if(tags == null) {
            tags = new ArrayList<String>();
        }
        DvmDMResultWithDocId ret = src_dmanager.copyDocument(docId, dst_dmanager, (List) tags, false);

        if (ret.succeeded()) {
            docUId.setValue(ret.getDocumentId());
        } else {
            CmLog.error("Failed to copyDocumentFromLocalDrive");
        }


        return docUId.getValue();
    }


    /**
     * コラボ共有配布。
     * @return なし。
     */
    @SuppressWarnings("unchecked")
    public static void handleCollaboDistribute(boolean isNewCreate, final FragmentActivity activity) {

        // 配布情報を取得
        if (isNewCreate) {
            // 配布情報があるかチェック
            NsCollaboManager collaboManager = NsCollaboManager.getInstance();
            // The pending distribution info saved at room creation is read and cleared at once, so
            // it is acted on at most once. When isNewCreate is false, or no info is pending,
            // control falls through to the chooser dialog at the end.
            Map<String, Object> retDic = collaboManager.getDistributeCommandInfo();
            collaboManager.clearDistributeCommandInfo();

            if (retDic != null) {
                // A null command ends here without showing the chooser.
                NtCommand command = (NtCommand)retDic.get("distributeCommand");
                // コマンドがヌルの場合は配布しない
                if (command == null) {
                    return;
                }
                final String[] addressArray = (String[])retDic.get("distributeAddressArray");

                // Each known command schedules its handler through ensureRunOnBackground and
                // returns; unknown commands return without any distribution.
                switch (command) {
                    case CMD_COLLABO_DISTRIBUTE_BY_SHAREDDRIVE:
                        CmTaskManager.getInstance().ensureRunOnBackground(new Runnable() {
                            @Override
                            public void run() {
                                NsCollaboUtils.showAlertMessage(R.string.CreateShareNoteDlg_Guidance_For_SharedDrive);
                            }
                        }, null, null);
                        return;

                    case CMD_COLLABO_DISTRIBUTE_BY_APPLICATION:
                        CmTaskManager.getInstance().ensureRunOnBackground(new Runnable() {
                            @Override
                            public void run() {
                                handleCollaboDistributeByApplication(addressArray, activity);
                            }
                        }, null, null);
                        return;

                    case CMD_COLLABO_DISTRIBUTE_URL_BY_APPLICATION:
                        CmTaskManager.getInstance().ensureRunOnBackground(new Runnable() {
                            @Override
                            public void run() {
                                handleCollaboDistributeUrlByApplication(true, addressArray, activity);
                            }
                        }, null, null);
                        return;

                    case CMD_COLLABO_DISTRIBUTE_BY_FILE: {
                        // パーミッション取得
                        if (CmUtils.hasPermission(activity, Manifest.permission.WRITE_EXTERNAL_STORAGE) == false) {
                            activity.requestPermissions(new String[] { Manifest.permission.WRITE_EXTERNAL_STORAGE }, 13);
                        }
                        if (CmUtils.hasPermission(activity, Manifest.permission.WRITE_EXTERNAL_STORAGE) == false) {
                            return;
                        }

                        CmTaskManager.getInstance().ensureRunOnBackground(new Runnable() {
                            @Override
                            public void run() {
                                handleCollaboDistributeByFile(activity);
                            }
                        }, null, null);
                        return;
                    }

                    case CMD_COLLABO_DISTRIBUTE_BY_CUSTOMAPP: {
                        String distributePackage = (String) retDic.get("distributePackage");
                        String distributeClass = (String) retDic.get("distributeClass");
                        // Both package and class names must be non-empty; otherwise distribution
                        // stops without a message.
                        if (distributePackage == null || distributePackage.length() <= 0
                                || distributeClass == null || distributeClass.length() <= 0) {
                            return;
                        }
                        CmTaskManager.getInstance().ensureRunOnBackground(new Runnable() {
                            @Override
                            public void run() {
                                handleCollaboDistributeByCustomApp(distributePackage, distributeClass);
                            }
                        }, null, null);
                    } // scope for variable
                    return;

                    default:
                        return;
                }
            }
        }

        // A three-entry chooser: position 0 sends the note through an application, position 1
        // sends its URL, and position 2 is a cancel entry whose label depends on isNewCreate. It
        // cannot be dismissed without choosing.
        AlertDialog.Builder builder = CmUtils.createAlertDialog(activity);
        builder.setTitle(R.string.Msg_Distribute_ShareNote);
        Context context = CmUtils.getApplicationContext();
        Resources res = context.getResources();
        CharSequence itemList[] = new CharSequence[] {
                res.getString(R.string.SendWindow_Application),
                res.getString(R.string.ShareMenu_Distribute_URL_By_Application),
                res.getString(isNewCreate ? R.string.ShareMenu_Distribute_Note_Cancel : R.string.Msg_CANCEL)
        };
        builder.setItems(itemList, new DialogInterface.OnClickListener() {

            @Override
            public void onClick(DialogInterface dialog, int which) {
                switch (which) {
                case 0:
                    handleCollaboDistributeByApplication(activity);
                    break;
                case 1:
                    handleCollaboDistributeUrlByApplication(activity);
                    break;
                default:
                    // キャンセル/閉じる
                    break;
                }
            }
        });
        builder.setCancelable(false); // 強制的に選択させる
        new UiAlertDialog(builder).show(activity.getSupportFragmentManager(), "handleCollaboDistribute");
    }

    /**
     * コラボ共有配布。(アプリべつの選択)
     * @return なし。
     */
    public static void handleCollaboDistributeByApplication(final FragmentActivity activity) {
        // No address list: the share sheet is opened without recipients.
        handleCollaboDistributeByApplication(null, activity);
    }

    /**
     * コラボ共有配布。(アプリべつの選択)
     * @return なし。
     */
    public static void handleCollaboDistributeByApplication(final String[] addressArray, final FragmentActivity activity) {
        // Returns quietly when there is no editor, no editor delegate or no document.
        final NtEditorWindowController editorViewController = NtEditorWindowController.getInstance();
        if (editorViewController == null) {
            return;
        }
        if (editorViewController.getEditorDelegate() == null) {
            return;
        }
        final NtDocument doc = editorViewController.getDocument();
        if (doc == null) {
            return;
        }

        // The note is shared only after pending page updates are dealt with; cancelling that step
        // shares nothing.
        execActionAterReceiveAllData(new INsCollaboAction() {

            @Override
            public void action(boolean cancel) {
                // キャンセル時は何もしない
                if(cancel)
                    return;

                NtShare.shareAsAtshare(doc, addressArray, null);
            }
        }, activity);
    }

    /**
     *  コラボ招待ファイルを作成。
     *  コンプリーションブロック付き。
     */
    static void createInvitationCollaboFileWithCompletionBlock(final INsCreateCollaboFileCompletionAction actionBlock) {
        // The file name is the title form for file names plus ".btshare" in the share temp folder,
        // so a title "Lecture" gives "Lecture.btshare". Without an editor or document the method
        // returns and never calls actionBlock.
        final NtEditorWindowController editorViewController = NtEditorWindowController.getInstance();
        if (editorViewController == null) {
            return;
        }
        final NtDocument doc = editorViewController.getDocument();
        if (doc == null) {
            return;
        }
        // 共有ファイルパス
        String shareFilePath = String.format("%s%s", doc.getDocumentTitleForFileName(), ".btshare");
        File shareFile = new File(NtShare.getTempFolder(), shareFilePath);

        // コラボ招待ファイル作成
        createInvitationCollaboFile(doc, shareFile, actionBlock);
    }

    /**
     *  コラボ招待ファイルをバックグラウンドで作成し、完了時にactionBlockを呼ぶ。
     */
    static void createInvitationCollaboFile(final NtDocument doc, final File file, final INsCreateCollaboFileCompletionAction actionBlock) {
        // Export runs on a background thread. The finally block calls actionBlock exactly once,
        // with success false and a null path after any error, including the early return after the
        // error dialog is posted.
        CmTaskManager.getInstance().runOnBackground(new Runnable() {
            @Override
            public void run() {
                boolean success = false;
                String filePath = null;
                try {
                    StringBuffer errorBuffer = new StringBuffer();
                    String errorMsg;
                    try {
                        // A failed export with empty errorBuffer falls back to the generic export
                        // error text; a thrown exception is logged and reported with that same
                        // text.
                        if (!doc.exportAsHayabusadoc(file, null, errorBuffer, null, true, false, VcRecordingsDef.VcConvOption.SHARED, null)) {
                            if (errorBuffer.length() > 0) {
                                errorMsg = errorBuffer.toString();
                            } else {
                                errorMsg = CmUtils.loadString(R.string.Msg_ExportError);
                            }
                        } else {
                            errorMsg = null;
                        }
                    } catch (Throwable th) {
                        CmLog.error(th, "NtShare#shareAsShare: caught an unexpected exception.");
                        errorMsg = CmUtils.loadString(R.string.Msg_ExportError);
                    }

                    if (errorMsg != null) {
                        final String msg = errorMsg;
                        // The error dialog is posted to the UI thread because this code runs in
                        // the background.
                        CmTaskManager.getInstance().safeRunOnUIThreadAsync(new Runnable() {
                            @Override
                            public void run() {
                                CmUtils.confirmDialog(doc.getEditorDelegate().getActivity(), msg, CmUtils.loadString(com.zenvitec.video.R.string.app_name), null);
                            }
                        });
                        return;
                    }

                    success = true;
                    filePath = file.getAbsolutePath();
                } finally {
                    actionBlock.onFileCompleted(success, filePath);
                }
            }
        });
    }

    /**
     * コラボ共有配布。(アプリ別)
     * @return なし。
     */
    public static void handleCollaboDistributeUrlByApplication(final FragmentActivity activity) {
        // Not a new note: the user is asked to confirm before the upload.
        handleCollaboDistributeUrlByApplication(false, null, activity);
    }

    /**
     * コラボ共有配布。(アプリ別)
     * @return なし。
     */
    public static void handleCollaboDistributeUrlByApplication(boolean isNewCreate, final String[] addressArray, final FragmentActivity activity) {
        // Offline: only a dialog is shown and no upload is attempted.
        if (LbInAppPurchaseUtils.isNetworkAvailable() == false) {
            CmUtils.confirmDialog(activity, R.string.AnytimeNotify_Dialog_Msg_Offline, R.string.ShareMenu_Distribute_URL_By_Application, null);
        } else {
            // For a newly created note the confirmation is skipped and the URL is sent at once.
            if (isNewCreate) {
                // 確認なしで実行
                handleCollaboDistributeUrlByApplicationDirect(addressArray, activity);
            } else {
                CmUtils.yesNoDialog(activity, R.string.Msg_Distribute_ShareNote_Url_To_Application, 0,
                        new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                handleCollaboDistributeUrlByApplicationDirect(addressArray, activity);
                            }
                        }, false);
            }
        }
    }

    /**
     * コラボ共有配布。(アプリ別)
     * @return なし。
     */
    public static void handleCollaboDistributeUrlByApplicationDirect(final String[] addressArray, final FragmentActivity activity) {
       // After pending data is handled, the note is uploaded and the returned URL is shared as
       // text to the given addresses. A null or empty URL, or an editor that has closed meanwhile,
       // ends the flow quietly.
       execActionAterReceiveAllData(new INsCollaboAction() {

            @Override
            public void action(boolean cancel) {
                // キャンセル時は何もしない
                if(cancel)
                    return;
                final INsCollaboBgTaskForPostGalleryCompleteAction actionBlock = new INsCollaboBgTaskForPostGalleryCompleteAction() {
                    @Override
                    public void action(String url) {
                        if (url == null || url.isEmpty()) {
                            return;
                        }

                        final NtEditorWindowController editorViewController = NtEditorWindowController.getInstance();
                        if (editorViewController == null) {
                            return;
                        }
                        if (editorViewController.getEditorDelegate() == null) {
                            return;
                        }

                        NtShare.shareAsText(url, addressArray);
                    }
                };
                uploadCollaboFileToGalleryWithCompletionBlock(actionBlock);
            }
        }, activity);
    }

    /**
     *  コラボファイルをギャラリーにアップロード
     *  コンプリーションブロック付き
     */
    static void uploadCollaboFileToGalleryWithCompletionBlock(final INsCollaboBgTaskForPostGalleryCompleteAction completionBlock) {
        // Chain: create the invitation file; on success resolve the room id, take a thumbnail and
        // post everything to the gallery task. Its cleanup action deletes the temporary file and
        // completionBlock receives the URL. With no editor, or if file creation fails,
        // completionBlock is never called.
        final NtEditorWindowController editorViewController = NtEditorWindowController.getInstance();
        if (editorViewController == null) {
            return;
        }

        // ギャラリーにPOST(後始末のブロック付き)
        INsCreateCollaboFileCompletionAction actionBlock = new INsCreateCollaboFileCompletionAction() {
            @Override
            public void onFileCompleted(boolean success, final String filePath) {
                if (success == false) {
                    return;
                }

                INsCollaboAction actionBlock = new INsCollaboAction() {
                    @Override
                    public void action(boolean cancel) {
                        // Deleting the temporary share file is wrapped so a failure here is only
                        // logged.
                        try {
                            CmUtils.deleteDirOrFile(new File(filePath));
                        } catch (Throwable ex) {
                            CmLog.error(ex, "uploadCollaboFileToGalleryWithCompletionBlock:afterAction");
                        }
                    }
                };

                NsCollaboManager collaboManager = NsCollaboManager.getInstance();
                String roomId = collaboManager.roomId();
                // The room id comes from the manager while connected; otherwise it is read from
                // the document's share settings, with the settings manager destroyed in finally.
                if (roomId == null) {
                    // ドキュメントの共有設定から取得
                    IModelManager _doc = editorViewController.getDocument().getDocumentEditor().getModelManager();
                    SettingsFactory settingsFactory = NtFactoryMaps.createDocumentSettingsFactory();
                    IModel _root = _doc.getRootModel();
                    SettingsManager settingsManager = new SettingsManager();


                    try {
                        settingsManager.init(_root, settingsFactory);
                        NsCollaboSettings shareSettings = (NsCollaboSettings) settingsManager.getSettings("MMJNsShareSettings");
                        roomId = shareSettings.getRoomId();
                    } finally {
                        settingsManager.destroy();
                    }
                }

                // スクリーンショットが取れない場合は、iconデータを使用する。
                byte[] snapShotData = null;
                try {
                    final NtEditorWindowController editorViewController2 = editorViewController;
                    // The snapshot is taken on the UI thread: page 0 at density 2.0, PNG-encoded,
                    // with the bitmap recycled after encoding. Any exception inside or around the
                    // call leaves snapShotData null.
                    snapShotData = CmTaskManager.getInstance().runOnUIThread(new Callable<byte[]>() {
                        @Override
                        public byte[] call() {
                            try {
                                NtNoteController mainSheet = editorViewController2.getMainSheet();
                                Bitmap bitmap = mainSheet.getPage(0).takeSnapshot(2.0f /* density */, false /* exceptThumbnailLayer */);
                                Blob blob = ImageUtils.createBlobFromBitmap(bitmap, Bitmap.CompressFormat.PNG);
                                bitmap.recycle();
                                return blob.getData();
                            } catch (Exception ex) {
                                return null;
                            }
                        }
                    });
                } catch (Exception ex) { //runOnUIThreadのエラーを吸収
                }

                // Fallback to the document's stored icon image on the null drive; when no icon
                // file exists either, the post goes ahead with null thumbnail data.
                if (snapShotData == null) {
                    //アイコンPng
                    String iconFilePath = DvmUtil.getDocumentIconImageFile(null, editorViewController.getDocument().getDocumentID());
                    if(iconFilePath != null) {
                        File iconFile = new File(iconFilePath);
                        snapShotData = new Blob(CmUtils.loadFileInBuffer(iconFile), CmUtils.getMimeType(iconFile)).getData();
                    }
                }

                NsCollaboBgTaskForPostGallery task = new NsCollaboBgTaskForPostGallery(actionBlock, completionBlock);
                task.roomId = roomId;
                task.shareFile = filePath;
                task.thumbnailData = snapShotData;
                task.title = editorViewController.getDocument().getDocumentTitle();
                task.doInBackground();
            }
        };

        // 招待ファイルを作成
        createInvitationCollaboFileWithCompletionBlock(actionBlock);
    }

    /**
     * コラボ共有配布。(ファイルべつの選択)
     *
     */
    public static void handleCollaboDistributeByFile(final FragmentActivity activity) {
        // After pending data is handled, a save dialog on the UI thread proposes
        // "<title>.btshare"; the chosen file is then written in the background and a success
        // message is shown.
        execActionAterReceiveAllData(new INsCollaboAction() {

            @Override
            public void action(boolean cancel) {
                // キャンセル時は何もしない
                if(cancel)
                    return;
                // 作成処理
                CmTaskManager.getInstance().safeRunOnUIThreadAsync(new Runnable() {
                    @Override
                    public void run() {
                        NtEditorWindowController editorViewController = NtEditorWindowController.getInstance();
                        if (editorViewController == null) {
                            return;
                        }
                        final NtDocument doc = editorViewController.getDocument();
                        if (doc == null) {
                            return;
                        }

                        try {
                            // 共有ファイルパス
                            final String filePath = String.format("%s%s", doc.getDocumentTitleForFileName(), ".btshare");

                            MainActivity.FileSelectionAssistant fsa = new MainActivity.FileSelectionAssistant(".btshare");
                            UiFileSelectDialog.selectFileForWrite(fsa.getInitialDir(), filePath, fsa.getExtensions(), ".btshare", 0 , activity.getSupportFragmentManager(), new UiFileSelectDialog.IFileSelectionResult() {
                                @Override
                                public void fileSelected(File outputFile, File selectedPath) {
                                    // The browsed folder is saved before the null check, so it is
                                    // kept even when no output file comes back.
                                    fsa.saveInitialDir(selectedPath);
                                    if (outputFile == null) {
                                        return;
                                    }

                                    // コラボ招待ファイル作成
                                    createInvitationCollaboFile(doc, outputFile, new INsCreateCollaboFileCompletionAction(){
                                        @Override
                                        public void onFileCompleted(boolean success, String filePath) {
                                            if (success) {
                                                NsCollaboUtils.showAlertMessage(R.string.Msg_FileSave_Succeeded);
                                            }
                                        }});
                                }
                            });
                        } catch (Exception ex) {
                            CmLog.error(ex);
                        }
                    }
                });
            }
        }, activity);
    }

    /**
     *  コラボ共有配布。(アプリ別)
     */
    static void handleCollaboDistributeByCustomApp(final String distributePackage, final String distributeClass) {
        // Requires an editor whose page is an EditorActivity and an open document; after pending
        // data is handled, the note is sent as "atdoc" to the given package and class.
        final NtEditorWindowController editorViewController = NtEditorWindowController.getInstance();
        if (editorViewController == null) return;
        final EditorActivity activeActivity = (EditorActivity)editorViewController.getEditorPage();
        if(activeActivity == null) return;
        final NtDocument doc = editorViewController.getDocument();

        if (doc == null) return;

       execActionAterReceiveAllData(new INsCollaboAction() {

            @Override
            public void action(boolean cancel) {
                // キャンセル時は何もしない
                if(cancel)
                    return;
                activeActivity.handleSendToSrcApp(doc, distributePackage, distributeClass, "atdoc");
            }
        }, activeActivity);
    }

    /**
     *  コラボ共有プレゼンを開始。
     */
    public static void handleCollaboBecomePresenter(){
        handleCollaboBecomePresenter(false);
    }

    /**
     *  コラボ共有プレゼンを開始。
     */
    public static void handleCollaboBecomePresenter(boolean closeWindow) {
        // The lock screen is released only when the window stays open; with closeWindow true the
        // presenter change happens without touching the lock.
        if (!closeWindow) {
            //ロックスクリーンを解除
            ScSchoolManager.sharedInstance().lockScreen(false);
        }

        // プレゼン開始
        NsCollaboManager.getInstance().changePresenter(true);
    }

    /**
     *  コラボ共有プレゼンを終了。
     */
    public static void handleCollaboResignPresenter() {
        // プレゼン終了
        NsCollaboManager.getInstance().changePresenter(false);
    }

    /**
     *  コラボ共有書記を開始。
     */
    public static void handleCollaboBecomeClerk() {
        // 書記開始
        NsCollaboManager.getInstance().changeClerk(true);
    }

    /**
     *  コラボ共有書記を終了。
     */
    public static void handleCollaboResignClerk() {
        // 書記終了
        NsCollaboManager.getInstance().changeClerk(false);
    }

    /**
     *  コラボ共有のルーム情報を取得。
     *  (メンバー管理もコレの実行を行う)
     */
    public static void handleCollaboManageMember() {

        // Asks for room info of the current room id; the same task serves member management.
        NsCollaboBgTaskForGetRoomInfo bgTask = new NsCollaboBgTaskForGetRoomInfo(null);
        bgTask.roomId = NsCollaboManager.getInstance().roomId();
        bgTask.doInBackground();
    }

    /**
     *  コラボ共有用ノート使用状況を取得
     */
    public static void handleCollaboCommandUseSetting() {
        // Same pattern as above with the room settings task and the current room id.
        NsCollaboBgTaskForGetRoomSetting bgTask = new NsCollaboBgTaskForGetRoomSetting(null);
        bgTask.roomId = NsCollaboManager.getInstance().roomId();
        bgTask.doInBackground();
    }

    /**
     *  コラボ共有設定。
     *  設定ダイアログを表示する
     */
    public static void handleCollaboSettings() {
        // Not a startup call, nickname input enabled, and no follow-up action.
        showCollaboSettings(false, true, null);
    }

    /**
     * コラボ設定ダイアログ表示
     * @param isStartup
     * @param inputNickName
     * @param action
     */
    static void showCollaboSettings(boolean isStartup, boolean inputNickName, final INsCollaboAction action) {
        // Returns when no current activity is available; the action is set only when non-null, so
        // the dialog keeps its own default otherwise.
        FragmentActivity activity = UiCurrentActivityManager.getInstance().getCurrentActivity();
        if(activity == null) {
            return;
        }
        NsCollaboSettingsDialog dlg = new NsCollaboSettingsDialog();
        dlg.m_isStartup = isStartup;
        dlg.m_inputNickName = inputNickName;

        if (action != null) {
            dlg.m_action = action;
        }
        dlg.show(activity.getSupportFragmentManager(), "CollaboSettings");
    }

    /**
     * Turns the open shared note into a plain note once pending data is handled. The conversion
     * runs via ensureRunOnBackground, and any Throwable is logged and shown as an alert instead of
     * being thrown further.
     */
    public static void handleCollaboNewNormalDocument(final boolean shareNote, final FragmentActivity activity) {
        // 全データ受信の確認を行い，OKの場合はその後に処理実行
       execActionAterReceiveAllData(new INsCollaboAction() {

            @Override
            public void action(boolean cancel) {
                // キャンセル時は何もしない
                if(cancel)
                    return;
               try {
                   CmTaskManager.getInstance().ensureRunOnBackground(new Runnable() {
                       @Override
                       public void run() {
                           try {
                               createAndEditNormalDocumentFromCollaboFile(shareNote);
                           } catch (Throwable th) {
                               CmLog.error(th, "createAndEditNormalDocumentFromCollaboFile");
                               NsCollaboUtils.showAlertMessage(th.getLocalizedMessage());
                           }
                       }
                   }, null, null);
               } catch (Throwable th) {
                   CmLog.error(th, "handleCollaboNewNormalDocument");
               }
           }
        }, activity);
    }

    // コラボファイルから通常ノートの作成処理
    static void createAndEditNormalDocumentFromCollaboFile(final boolean shareNote) {

        // 現在編集しているノートを取得
        final NtEditorWindowController editorViewController = NtEditorWindowController.getInstance();

        // ノートが編集されてないはずはないが
        if (editorViewController == null) {
            // Each failed precondition throws its own CmException code: no editor, note not
            // shared, or editor page closed.
            throw new CmException("AP0066", "editor not found.");
        }

        final NtDocument currentDocument = editorViewController.getDocument();

        if(currentDocument.isCollabo() == false){
            throw new CmException("AP0067", "editing document is not a collabo file.");
        }

        // 先生が所有しているレイヤー情報を取得する。
        Map<String, Object> teacherGroupAddressTagsDic = ScSchoolUtils.outputTargetSchoolLayerInfo();


        INtEditor editorDelegate = editorViewController.getEditorDelegate();

        // エディタがnilのときはすでに閉じている
        if (null == editorDelegate) {
            throw new CmException("AP0068", "editor page is already closed.");
        }

        // The document id and encryptor are taken before genericEditDocument replaces the editor;
        // the encryptor is applied to the new editor so an encrypted note can still be opened.
        final String docID = editorViewController.getDocumentID();

        final PBE encryptor = editorViewController.getDocument().getEncryptor();

        // A newly opened note is marked save-on-end before it is exported below.
        final boolean isNewOpenDocument = DvmUtil.isNewOpenDocument(null, docID);

        if(isNewOpenDocument){
            editorViewController.getDocument().setSaveOnEnd(true);
        }
        // beforeExportNote runs here and again after conversion inside createDocumentEditor.
        CabinetUtils.beforeExportNote();
        editorViewController.genericEditDocument(new NtEditorWindowController.IPrepareDocumentEditor() {
                                                     @Override
                                                     public NtDocumentEditor createDocumentEditor() {
                                                         String newDocId;
                                                         // shareNote false merges layers through an archive
                                                         // export and import; true converts the model in
                                                         // place and uses the UncollaborizeForCollaborize
                                                         // edit operation.
                                                         if(!shareNote) {
                                                             newDocId = uncollaborizeNoteMergingLayers(docID, teacherGroupAddressTagsDic, encryptor);
                                                         } else {
                                                             newDocId = uncollaborizeNote(docID);
                                                         }
                                                         CabinetUtils.beforeExportNote();

                                                         final NtDocumentEditor newDocEditor = (NtDocumentEditor) DvmUtil.editDocument(null, newDocId, false);
                                                         if(encryptor!=null){
                                                             newDocEditor.setEncryptor(encryptor);
                                                         }
                                                         return newDocEditor;
                                                     }
                                                 }, NtEditorWindowController.DiscardOption.Auto, shareNote?NtEditorWindowController.EditOperation.UncollaborizeForCollaborize:NtEditorWindowController.EditOperation.Edit, null, null,
                true);
    }

    /**
     * コラボファイルから通常ノートの作成処理
     *
     * @param docID コラボファイルのドキュメントID
     * @return 作成したドキュメントのID。失敗時はnull
     */
    static String uncollaborizeNote(String docID) {
        // 作業用ディレクトリ

        File tempDir = CmUtils.getTemporaryDataDirectory();
        // Reverse of collaborizeNote for the null drive: the root must be "$sharenote" and becomes
        // "$freenote", share-only data is removed, and the result is imported as a new document.
        // The return value is the new id, or null when the import fails; other errors throw
        // CmException and the scratch file is deleted either way.
        File tempStateData = new File(tempDir, TEMP_UNCOLLABO_FILENAME);

        try {
            // ドキュメントの取り出し
            final DvmDriveManager driveManager = DvmDriveManager.getInstance();
            final DvmDocumentManager dManager = driveManager.getDvmDocumentManager(null);
            if(!dManager.exportDocumentBinaryFromStorage(docID, tempStateData.getPath())) {
                throw new CmException("AP0068", "couldn't export document for uncollaborize.");
            }

            // モデルを読み込み
            IModelManager manager = ModelManagerFactory.restoreModelManager(tempStateData);
            if (null == manager) {
                throw new CmException("AP0069", "couldn't open document for uncollaborize.");
            }

            try {
                IModel root = manager.getRootModel();

                if (!"$sharenote".equals(root.getModelType())) {
                    throw new CmException("AP0070", "document is not a collabo note.");
                }

                // Properties except "!type" and all pages move to the new root exactly as in
                // collaborizeNote.
                IModel freeNote = manager.newModel("$freenote");

                // プロパティ移行
                Iterator<String> it = root.getAllPropertyNames().iterator();
                while (it.hasNext()) {
                    String propName = it.next();
                    if("!type".equals(propName)) {
                        continue;
                    }
                    freeNote.setPropertyWithObject(propName, root.getPropertyAsObject(propName));
                }

                // チャイルド移行
                IModel childNode = root.getFirstChild();
                while (null != childNode) {
                    IModel nextNode = childNode.getNextSibling();
                    freeNote.add(childNode);
                    childNode = nextNode;
                }

                // モデル差し替え
                manager.replaceRootModel(freeNote);

                root.destroy();

                // 設定データ読み込み＆初期化
                SettingsManager sm = new SettingsManager();
                // Resetting the share settings on the new root removes its link to the room.
                sm.init(freeNote, NtFactoryMaps.createDocumentSettingsFactory());
                // コラボ共有の解除
                sm.resetSettings("MMJNsShareSettings");
                // 設定データ破棄
                sm.destroy();

                // Removing "canonicalPageList" drops that stored page list from the plain note.
                freeNote.deleteProperty("canonicalPageList");

                // チャットデータはここで壊す
                IModel chatDataSetting = freeNote.getPropertyAsModel("chatdata");
                // The chat container is detached from the root first, then each IModel entry in
                // its list is destroyed, and finally the container itself.
                if (chatDataSetting != null){
                    freeNote.deleteProperty("chatdata");
                    List<Object> chatDataList =chatDataSetting.getPropertyAsList("chatdata");
                    if (chatDataList != null){
                        for(Iterator<Object> iterator = chatDataList.iterator(); iterator.hasNext();){
                            Object data = iterator.next();
                            if (data instanceof IModel) {
                                ((IModel) data).destroy();
                            }
                        }
                    }
                    chatDataSetting.destroy();

                }

                //メタ情報(グループ情報)破棄
                IModel groupList = freeNote.getPropertyAsModel("forSchoolGroupList");
                // The group list is detached and then destroyed.
                if(groupList != null){
                    freeNote.deleteProperty("forSchoolGroupList");
                    groupList.destroy();
                }

                // For each page, private, common, teacher-personal and personal layers are
                // removed, plus personal-template layers when the user is not a teacher.
                // "currentLayer" is then set to the edit layer's index among the layers that
                // remain.
                IModel childNote = freeNote.getFirstChild();
                while (null != childNote) {
                    int idx = 0;
                    int editIdx = -1;

                    // 保存されていた編集レイヤのインデックスは破棄する
                    int savedIdx = childNote.getPropertyAsInt("currentLayer", -1); //最上位

                    IModel nextLayer;
                    IModel childLayer = childNote.getFirstChild();
                    while(null != childLayer)
                    {
                        // The next layer is taken before a possible remove, so deletions do not
                        // break the walk.
                        nextLayer = childLayer.getNextSibling();

                        String layerType = childLayer.getPropertyAsString("layerType");
                        if ("system:private".equals(layerType))
                        {
                            childNote.remove(childLayer);
                            childLayer.destroy();
                            // Each removal offsets the increment below, so idx counts only
                            // surviving layers.
                            idx -= 1;
                        }
                        else
                        if ("system:edit".equals(layerType))
                        {
                            editIdx = idx;
                        }
                        else if ("system:common".equals(layerType)
                                || ("system:personal_template".equals(layerType) && !ScSchoolManager.sharedInstance().isTeacher())
                                || "system:teacher_personal".equals(layerType)
                                || "system:personal".equals(layerType))
                        {
                            childNote.remove(childLayer);
                            childLayer.destroy();
                            idx -= 1;
                        }

                        // Trace for layers [private, common, edit, other]: private gives idx -1
                        // then 0, common gives -1 then 0, edit records editIdx 0 then idx 1, other
                        // gives idx 2; currentLayer becomes 0.
                        idx += 1;
                        childLayer = nextLayer;
                    }

                    // With no edit layer, currentLayer is stored as -1.
                    childNote.setProperty("currentLayer", editIdx);

                    childNote = childNote.getNextSibling();
                }

                // 保存
                ModelManagerSaveContext context = new ModelManagerSaveContext();
                manager.ensureSavedToStateData(context);
            } finally {
                // モデル破棄
                manager.close();
            }

            // 新規ドキュメントとして登録
            final DvmDMResultWithDocId dmdResult = dManager.importDocumentBinaryToStorage(tempStateData.getPath(), null, new ArrayList<Object>(), false);
            String newNoteId = null;
            if(dmdResult.succeeded()){
                newNoteId = dmdResult.getDocumentId();
            }

            return newNoteId;
        } finally {
            CmUtils.deleteDirOrFile(tempStateData);
        }
    }

    /**
     * コラボファイルから通常ノートの作成処理(メディアもコピーする場合)
     *
     * @param docID
     *            現在開いているドキュメント。
     * @return アンコラボ化したものの docId。失敗時はnull
     *
     */
    static String uncollaborizeNoteMergingLayers(String docID, Map<String, Object> teacherLayers, final PBE encryptor) {
        // 作業用ディレクトリ
        File tempDir = CmUtils.getTemporaryDataDirectory();
        // Makes a plain note by exporting the shared note to a zipped XML archive that drops
        // private layers, then importing that archive as a new document. Encrypted notes stay
        // encrypted through the same encryptor, and media that need uploading are registered for
        // the new document. Returns the new id or null; both temporary files are cleared before
        // and after.
        File hayabusadocOut = new File(tempDir, "uncollabolize.atdoc");
        File hayabusadocIn = new File(tempDir, "uncollabolize.hybsinternal");

        CmUtils.deleteDirOrFile(hayabusadocOut);
        CmUtils.deleteDirOrFile(hayabusadocIn);

        try {
            // ドキュメントの取り出し
            final DvmDriveManager driveManager = DvmDriveManager.getInstance();
            final DvmDocumentManager dManager = driveManager.getDvmDocumentManager(null);



            // The note is opened as a quick-edit editor; a failure to open throws AP0112.
            final DvmDMResultWithEditor dResult = dManager.openEditorForQuickEdit(docID);

            if(!dResult.succeeded()){
                throw new CmException("AP0112", String.format("Failed to quick view document: %s", docID));
            }

            final IDvmDocumentEditor docEditor = dResult.getDocumentEditor();
            try {

                Map<String, Object> exportOptions = new HashMap<String, Object>();


                // アプリケーション情報を提供
                String appName = CmUtils.loadString(com.zenvitec.video.R.string.app_name);
                String appVersion = CmUtils.getProductVersion();
                // Dic
                Map<String, Object> generatorInfo = new HashMap<String, Object>();
                // Generator info names the app and version for the archive; the name is "<app
                // name> <version>".
                generatorInfo.put("name", appName + " " + appVersion);
                generatorInfo.put("product", "Android-Share-G-ClassRoom");
                generatorInfo.put("version", appVersion);
                exportOptions.put("generator", generatorInfo);

                //Dropパラメータ
                exportOptions.put("dropPrivateLayer", true);

                // Only shared recordings are included, and the teacher layer info decides which
                // class layers are exported and which attachment tickets are gathered.
                exportOptions.put("included-recordings", VcRecordingsDef.VcConvOption.SHARED);

                // 講義(クラス共有)レイヤの指定（教師のみ）
                exportOptions.put("schoolLayerInfo", teacherLayers);

                IModelManager modelManager = docEditor.getModelManager();
                exportOptions.put("attachmentTickets", NtDocument.attachmentTicketsForExportingAsHayabusadoc(modelManager.getRootModel(), true, null, true, teacherLayers));

                // Export uses the note's encryptor; any result other than Success throws AP00113.
                CvResult.Export res = CvZippedXMLConvertUtils.exportModelManager(modelManager, hayabusadocOut, CvZippedXMLKind.Hayabusadoc, exportOptions, encryptor, null);
                if(CvResult.Export.Success != res)
                    throw new CmException("AP00113","failed to export as atdoc");



            } finally {
                    // The quick-edit editor is closed with discard whether or not the export
                    // succeeded; only the archive file is used from here on.
                    dManager.closeDocument(docEditor, DmDocumentManagerCloseMode.Discard);
            }


            /* 続いて、一時atdocからのインポート処理 */
                Map<String, Object> importOptions = new HashMap<String, Object>();

                // The decrypter hands back the same encryptor whatever password bytes the importer
                // passes.
                importOptions.put("doc_decrypter", new ICvGetDecryptor() {
                    @Override
                    public PBE getDecryptor(byte[] encryptedPassword) {
                        return encryptor;
                    }
                });

                Map<Integer, Map<String, Object>> uploadRequiredMedias = new HashMap<Integer, Map<String, Object>>();
                importOptions.put("uploadRequiredMedias", uploadRequiredMedias);

                // The archive is unpacked into the internal file that is imported into storage
                // next; failure throws AP00114.
                CvResult.Import result = CvZippedXMLConvertUtils.importArchivedDoc(hayabusadocOut, hayabusadocIn, CvZippedXMLKind.Hayabusadoc, importOptions, null);
                if (CvResult.Import.Success != result) {
                    throw new CmException("AP00114","failed to import from atdoc");
                }

                // On success, upload-required media from the import options are registered under
                // the new document's id and title; on failure an error analysis dialog is posted
                // to the UI thread and null is returned.
                DvmDMResultWithDocId dmdResult = dManager.importDocumentBinaryToStorage(hayabusadocIn.getAbsolutePath(), null, null, false);
                String docId = null;
                if(dmdResult.succeeded()){
                    docId = dmdResult.getDocumentId();
                    if (importOptions.containsKey("uploadRequiredMedias")) {
                        @SuppressWarnings("unchecked")
                        Map<Integer, Map<String, Object>> tmp =(Map<Integer, Map<String, Object>>)importOptions.get("uploadRequiredMedias");
                        uploadRequiredMedias = tmp;
                    }
                    if (uploadRequiredMedias != null) {
                        MediaUtil.registUploadRequiredMedias((Map) uploadRequiredMedias, docId, dManager.getDocumentInfo(docId).getTitle());
                    }
                }else{
                    CmTaskManager.getInstance().safeRunOnUIThreadAsync(new Runnable() {
                                            @Override
                        public void run() {
                            FragmentActivity activity = UiCurrentActivityManager.getInstance().getCurrentActivity();
                            CabinetUtils.dvmErrorAnalize(activity, dmdResult);
                        }
                    });
                }



            return docId;
        } finally {
            // Both temporary files are removed on every exit path.
            CmUtils.deleteDirOrFile(hayabusadocOut);
            CmUtils.deleteDirOrFile(hayabusadocIn);
        }
    }

    /**
     * 受信待ち
     */
    private static class ReceiveAllDataFinished implements INsCollaboAction {

        /**
         * Completion action for the receive-all task; setBgTask must be called before the task
         * finishes, since action reads the task's result.
         */
        private NsCollaboBgTaskForReceiveAllData mBgTask = null;
        private INsCollaboAction mAfterAction = null;

        public ReceiveAllDataFinished() {
        }

        public void setBgTask(NsCollaboBgTaskForReceiveAllData mBgTask) {
            this.mBgTask = mBgTask;
        }

        public void setAfterAction(INsCollaboAction mAfterAction) {
            this.mAfterAction = mAfterAction;
        }

        @Override
        public void action(boolean cancel) {

            String msg = null;
            // Result 0 shows nothing, result 2 shows the disconnection message, and any other
            // result shows nothing.
            switch (mBgTask.getResult()) {
                case 0:
                    break;

                case 2:
                    msg = CmUtils.loadString(R.string.Msg_ShareRecvPageDataDisconnected);
                    break;
            }
            if(msg != null)
                NsCollaboUtils.showAlertMessage(msg);

            // The after action gets false only when not cancelled and the result is 0; every other
            // case passes true.
            if(mAfterAction != null){
                if(!cancel && mBgTask.getResult() == 0)
                    mAfterAction.action(false);
                else
                    mAfterAction.action(true); //cancel
            }
        }
    }

    /**
     *  コラボ共有全データ受信
     */
    public static void handleCollaboReceiveAllData() {
        // 現在のアクティビティを取得
        FragmentActivity activity = UiCurrentActivityManager.getInstance().getCurrentActivity();

        // Asks for confirmation and then receives all data with no follow-up action.
        CmUtils.yesNoDialog(activity, R.string.Msg_ShareAllPageDataConfirm, 0, new DialogInterface.OnClickListener() {

            @Override
            public void onClick(DialogInterface dialog, int which) {
                collaboReceiveAllDataExec(null);
            }
        }, false);
    }

    public static void collaboReceiveAllDataExec(INsCollaboAction afterAction) {
        // Collects every page except the current one whose id is an updated booth id and hands
        // them to the receive-all task. With no editor, note controller or document, the after
        // action is called with cancel true.
        final NtEditorWindowController editorViewController = NtEditorWindowController.getInstance();
        NtNoteController noteController = null;
        NtDocument document = null;
        if (editorViewController != null) {
            noteController = editorViewController.getMainSheet();
            document = editorViewController.getDocument();
        }

        if (noteController != null && document != null) {
            NsCollaboSettings settings = (NsCollaboSettings)document.getDocumentSettingsForType("MMJNsShareSettings");

            NtPageController currentPage = noteController.getCurrentPage();
            int pageCount = noteController.getNumberOfPages();

            // The target list is sized for all pages but the current one, and the id list for all
            // pages.
            List<NtPageController> targetPages = new ArrayList<NtPageController>(pageCount - 1);
            List<Object> allPageIds = new ArrayList<Object>(pageCount);

            NtPageController pageController;
            for (int i = 0; i < pageCount; i++) {
                pageController = noteController.getPage(i);
                // The current page is left out of the targets, but its id still goes into
                // allPageIds.
                if (pageController != currentPage) {
                    if (NsCollaboCommand.isUpdatedBoothId(pageController.getPageId(), settings)) {
                        targetPages.add(pageController);
                    }
                }
                allPageIds.add(pageController.getPageId());
            }

            // 配布ページ区別ICONの再描画
            if (settings != null && ScSchoolManager.sharedInstance().validateUpdatedBoothIdArray(allPageIds, settings)) {
                NsCollaboCommand.updatePageInfoIcon();
            }

            // The completion object exists before the task so the task can hold it, and it is
            // given the task before doInBackground starts.
            ReceiveAllDataFinished finished = new ReceiveAllDataFinished();
            NsCollaboBgTaskForReceiveAllData bgTask = new NsCollaboBgTaskForReceiveAllData(finished);
            finished.setBgTask(bgTask);
            finished.setAfterAction(afterAction);
            bgTask.setTargetPageControllers(targetPages);
            bgTask.doInBackground();
        } else {
            if (afterAction != null) {
               afterAction.action(true);
            }
        }
    }

    /**
     * @brief コラボ共有所有者のサイトを開く
     * @paramパラメータなし。
     * @return なし。
     */
    public static void handleCollaboBrowseOwnerSite(){
        // Offline shows a dialog; otherwise the owner tool task runs with no completion action.
        if (!LbInAppPurchaseUtils.isNetworkAvailable()) {
            CmUtils.confirmDialog(UiCurrentActivityManager.getInstance().getCurrentActivity(), R.string.AnytimeNotify_Dialog_Msg_Offline, R.string.ShareMenu_Browse_Owner_Site, null);
        } else {
            new NsCollaboBgTaskForOwnerTool(null).doInBackground();
        }
    }

    /**
     *  コラボ共有ルームの権限を参照モードに変更
     */
    public static void handleCollaboDisableWriteAccess() {
        changeRoomMode(true);
    }

    /**
     *  コラボ共有ルームの権限を変更
     */
    public static void handleCollaboEnableWriteAccess() {
        changeRoomMode(false);
    }

    /**
     *  コラボ共有ルーム権限変更
     */
    public static void changeRoomMode(final boolean isReadOnly) {
        // 現在のアクティビティを取得
        FragmentActivity activity = UiCurrentActivityManager.getInstance().getCurrentActivity();

        // After confirmation, text unit focus is released first, then the room mode request is
        // sent with READONLY or FREE for the current room.
        CmUtils.yesNoDialog(activity, (isReadOnly ? R.string.UpdateRoomMode_Msg_For_ReadOnly : R.string.UpdateRoomMode_Msg_For_Free), 0, new DialogInterface.OnClickListener() {

            @Override
            public void onClick(DialogInterface dialog, int which) {

                // テキストユニットのフォーカスを先に解除する
                UnTextUnitStateManager.sharedInstance().requestKillTextUnitFocus();

                // settings
                NsCollaboBgTaskForUpdateRoomMode bgTask = new NsCollaboBgTaskForUpdateRoomMode(null);
                bgTask.roomId = NsCollaboManager.getInstance().roomId();
                bgTask.roomMode = (isReadOnly ? NsCollaboURLConnectionForUpdateRoomMode.RoomMode.READONLY : NsCollaboURLConnectionForUpdateRoomMode.RoomMode.FREE);
                bgTask.doInBackground();
            }
        }, false);
    }

    /**
     *  (プレゼンモード時)ユーザリストからのプレゼン開始。
     */
    public static void handleCollaboUserListBecomePresenter() {
        // プレゼンユーザ情報を取得
        NtEditorWindowController editorViewController = NtEditorWindowController.getInstance();
        if (editorViewController == null) {
            return;
        }

        final NsCollaboModeViewBase collaboModeBar = editorViewController.getCollaboModeBar();
        if(collaboModeBar == null) {
            return;
        }

        final NsCollaboUserInfo userInfo = collaboModeBar.selectedUserInfo();
        if(userInfo == null) {
            return;
        }

        // 確認メッセージ
        String msg = String.format(CmUtils.loadString(R.string.Share_Msg_UserList_Become_Presenter).replace("%@", "%s"), userInfo.nickName);
        AlertDialog.Builder	builder	= CmUtils.createAlertDialog(NtEditorWindowController.getCurrentActivity());
        builder.setMessage(msg);
        builder.setPositiveButton(R.string.Msg_YES, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                // ロックスクリーンを解除
                ScSchoolManager.sharedInstance().lockScreen(false);

                // A teacher who picks themself starts the teacher presenter mode; any other pick
                // asks the manager to make the selected user presenter.
                if (ScSchoolManager.sharedInstance().isTeacher() && userInfo.isMyself) {
                    //先生がPresenterを行う
                    ScSchoolCommand.handleSchoolTeacherModePresenter();
                } else {
                    // プレゼン開始
                    NsCollaboManager.getInstance().changePresenter(true, userInfo.userId);
                }
            }
        });
        builder.setNegativeButton(R.string.Msg_CANCEL, null);
        builder.setCancelable(false); // 強制的に選択させる
        new UiAlertDialog(builder).show(UiCurrentActivityManager.getInstance().getCurrentActivity().getSupportFragmentManager(), "handleCollaboUserListBecomePresenter");

    }
    /**
     *  (プレゼンモード時)ユーザリストからのプレゼン終了。
     */
    public static void handleCollaboUserListResignPresenter() {
        // プレゼンユーザ情報を取得
        NtEditorWindowController editorViewController = NtEditorWindowController.getInstance();
        if (editorViewController == null) {
            return;
        }

        final NsCollaboModeViewBase collaboModeBar = editorViewController.getCollaboModeBar();
        if(collaboModeBar == null) {
            return;
        }
        // Returns quietly when no editor, mode bar or selected user exists; otherwise ends the
        // selected user's presenter role.
        final NsCollaboUserInfo userInfo = collaboModeBar.selectedUserInfo();
        if(userInfo == null) {
            return;
        }

        // プレゼン終了
        NsCollaboManager.getInstance().changePresenter(false, userInfo.userId);
    }


    public static void handleCollaboServiceInfo(){
        // ネットワークに接続されているか
        if (LbInAppPurchaseUtils.isNetworkAvailable() == false) {
            // Offline shows a dialog and stops; otherwise the service info dialog opens in dialog
            // mode.
            CmUtils.confirmDialog(UiCurrentActivityManager.getInstance().getCurrentActivity(), R.string.AnytimeNotify_Dialog_Msg_Offline, R.string.ShareServiceInfoDlg_Title, null);
            return;
        }

        NsCollaboServiceInfoDialog dlg = new NsCollaboServiceInfoDialog();
        dlg.m_isDialogMode = true;
        dlg.show(UiCurrentActivityManager.getInstance().getCurrentActivity().getSupportFragmentManager(), "NsCollaboServiceInfoDialog");

    }

    //checkCollaboInfoWithAfterAction(action, FragmentActivity)のwrapper。
    public static void checkCollaboInfoWithAfterAction(
            final INsCollaboAction afterAction){
        // No activity: device info is checked before afterAction runs.
        checkCollaboInfoWithAfterAction(afterAction, null);
    }


    /**
     * コラボルーム作成前にデバイス情報が設定されているかどうかをチェックする。
     * 未設定の場合はデバイスIDを作成した後に動作を実行する
     * @param afterAction 設定が完了した後の動作
     * @return なし
     */
    public static void checkCollaboInfoWithAfterAction(
            final INsCollaboAction afterAction,
            final FragmentActivity startupActivity) {

        // With an activity given, afterAction runs at once with false and no device check is made.
        if (startupActivity != null) {
            afterAction.action(false);
            return;
        }

        final NsCollaboDeviceInfo deviceInfo = NsCollaboDeviceInfo.getInstance();


        // Shows a first-time initialization label on a startup activity and prepares an action
        // that restores the previous label, then checks the device id.
        Runnable _action = new Runnable(){
            @Override
            public void run(){
                INsCollaboAction startupMsgRollbackAction = null;

                if(startupActivity != null && startupActivity instanceof StartupActivity){
                    final String prevMsg = ((StartupActivity)startupActivity).getInfoLabelText();
                    startupMsgRollbackAction = new INsCollaboAction(){

                        @Override
                        public void action(boolean cancel) {
                            ((StartupActivity)startupActivity).showInfoLabelTextOnMainThread(prevMsg != null ? prevMsg:"");
                        }};

                    ((StartupActivity)startupActivity).showInfoLabelTextOnMainThread(
                            startupActivity.getString(R.string.Share_App_First_Time_Initializing)
                    );
                }

                // deviceId
                checkUserInfoWithAfterAction(afterAction, deviceInfo, startupActivity, startupMsgRollbackAction);
            }
        };

        // Invalid device info runs the check on the UI thread; valid info calls afterAction at
        // once with false.
        if(!deviceInfo.valid()) {
            CmTaskManager.getInstance().safeRunOnUIThread(_action);
        } else {
            afterAction.action(false);
        }

    }

    //checkDeviceIdのwrapper。
    static void checkUserInfoWithAfterAction(
            final INsCollaboAction afterAction,
            final NsCollaboDeviceInfo deviceInfo,
            FragmentActivity startupActivity,
            INsCollaboAction startupMsgRollbackAction) {

        // deviceIdが設定されているか？
        checkDeviceId(deviceInfo, afterAction, startupMsgRollbackAction);

        return;
    }

    static void checkDeviceId(NsCollaboDeviceInfo deviceInfo, INsCollaboAction afterAction, INsCollaboAction startupMsgRollbackAction) {
        // The product of the two lengths is 0 when either string is empty; for example lengths 8
        // and 0 give 0, so a unique id is created before afterAction runs.
        if( deviceInfo.getDeviceId() == null || deviceInfo.getDeviceCode() == null
                || deviceInfo.getDeviceId().length() * deviceInfo.getDeviceCode().length() == 0 ) {

            // UniqueIDを作成してから続行する
            NsCollaboBgTaskForCreateUniqueID bgTask = new NsCollaboBgTaskForCreateUniqueID(afterAction);
            // On the startup path the task restores the label itself and shows no message.
            if(startupMsgRollbackAction != null) {
                //start-up処理から呼ばれた場合
                bgTask.startupMsgRollbackAction = startupMsgRollbackAction;
                bgTask.dispMessage = false;
            }
            bgTask.doInBackground();
        } else {
            // Already registered: the startup label is restored first, then afterAction runs with
            // false.
            if(startupMsgRollbackAction != null) {
                //start-up処理から呼ばれた場合
                startupMsgRollbackAction.action(false);
            }
            afterAction.action(false);
        }
    }


    // コラボモードの変更
    public static void handleCollaboModeChange(NsCollaboManager.CollaboMode collaboMode) {

        // Asking for the mode already in effect does nothing.
        if (NsCollaboManager.getInstance().collaboMode() == collaboMode) {
            return;
        }

        switch (collaboMode) {

        case COLLABO:
            changeCollaboMode();
            break;
        case PRIVATE:
            changePrivateMode();
            break;
        case OFFLINE_EDIT:
            changeOfflineEditMode();
            break;
        default:
            break;
        }
    }

    /**
     * コラボ共有ノートの
     * コラボモード「このノートで共有」に変更
     */
    public static void changeCollaboMode() {

        // OFFLINE means no room connection, so the note logs in again; ONLINE only switches the
        // mode. A login already running, a closed room or missing share settings stop the
        // reconnect early.
        final NsCollaboManager collaboManager = NsCollaboManager.getInstance();
        switch (collaboManager.connectStatus()) {

        case OFFLINE:
            if (s_bgTaskForLogin != null) {
                // 実行中の場合は何もしない
                return;
            }

            // ルーム接続されていない場合は再接続処理する
            // ルーム解放されていた場合
            if (collaboManager.isRoomClosed()) {
                // モード切り替え
                collaboManager.changeMode(NsCollaboManager.CollaboMode.COLLABO);
                // A released room needs no login; switching the mode is all that is done.
                return;
            }

            // ノートがない場合は処理しない
            final NtEditorWindowController editorViewController = NtEditorWindowController.getInstance();
            if (editorViewController == null) {
                return;
            }
            NtDocument document = editorViewController.getDocument();

            // 共有設定を取得
            final NsCollaboSettings collaboSettings = (NsCollaboSettings)document.getDocumentSettingsForType("MMJNsShareSettings");
            // Without share settings there is nothing to log in with, so the method returns.
            if (collaboSettings == null) {
                // おかしい
                return;
            }

            // コラボ設定を取り出す
            String	roomId	 = collaboSettings.getRoomId();
            String	passwd	 = collaboSettings.getRoomPassword();
            final String shareType = collaboSettings.getShareType();

            // A shared note is expected to carry a room id; a null one fails with AssertionError.
            if (roomId == null) {
                // 配布時に入力されているはず
                throw new AssertionError("RoomId is nil...");
            }

            // A share type other than "forSchool" or "forSchoolWithDeadline" gets an alert, and
            // the reconnect below still continues.
            if (shareType == null || ((!shareType.equals("forSchool")) && (!shareType.equals("forSchoolWithDeadline")))) {
                //エラーメッセージを出す
                NsCollaboUtils.showAlertMessage(R.string.School_Msg_UnKnown_ShareType);
            }

            // Posted to the UI thread: if the note is in offline edit mode, the mode becomes
            // OFFLINE_EDIT and the edit layer is editable only on pages that allow offline
            // editing; the offline edit info is updated either way.
            final Runnable offlineEditAction = new Runnable() {
                @Override
                public void run() {
                    CmTaskManager.getInstance().safeRunOnUIThreadAsync(new Runnable() {
                        @Override
                        public void run() {
                            ScOfflineEditManager osManager = ScOfflineEditManager.sharedInstance();
                            NtNoteController noteController = editorViewController.getMainSheet();
                            if (noteController != null && noteController.isOfflineEditMode()) {
                                //オフライン配信編集モードに変更
                                // モード切り替え
                                collaboManager.changeMode(NsCollaboManager.CollaboMode.OFFLINE_EDIT);
                                //オフライン配信編集モード構成可能ページにいた場合
                                if (osManager.isOfflineEditEnabledPage(noteController.getCurrentPage())) {
                                    // 編集レイヤを編集可能に設定
                                    noteController.setEditLayerEditable(true);
                                } else {
                                    noteController.setEditLayerEditable(false);
                                }
                            }
                            // オフライン編集モード情報の更新
                            osManager.updateOfflineEditModeInfo(true);
                        }
                    });
                }
            };

            // ルームに再接続
            checkCollaboInfoWithAfterAction(new INsCollaboAction() {
                @Override
                public void action(boolean cancel) {
                    // cancel true from the device check goes straight to offline editing.
                    if (cancel == false) {
                        // ログイン完了時。キャンセルされた場合はオフライン編集モードとする
                        INsCollaboAction changeCollaboModeProc = new INsCollaboAction() {
                            @Override
                            public void action(boolean cancel) {
                                // Clearing the field ends the running-login state that
                                // processingBgTaskForLogin and onCollaboDocumentOpened watch; a
                                // cancelled login falls back to offline editing.
                                s_bgTaskForLogin = null;
                                if (cancel) {
                                    offlineEditAction.run();
                                }
                            }
                        };


                        // ネットワーク未接続かつ先生でない場合
                        if (!LbInAppPurchaseUtils.isNetworkAvailable() && !ScSchoolManager.sharedInstance().isTeacher()) {

                            Resources	res	= CmUtils.getApplicationContext().getResources();

                            // A secure room allows no offline editing: after the alert the
                            // document is closed in the background and then reported as a load
                            // error 5 on the UI thread.
                            if (collaboSettings.getSecureRoom()==true) {
                                //パスワード付きコラボ共有の場合
                                //オフライン編集モードに遷移できない
                                NsCollaboUtils.showAlertMessage(res.getString(R.string.Cabinet_User_Msg_Network_Error));

                                final INtEditor editor = editorViewController.getEditorDelegate();
                                if (editor != null) {
                                    CmTaskManager.getInstance().ensureRunOnBackground(new Runnable() {
                                        @Override
                                        public void run() {
                                            editorViewController.closeDocument(NtEditorWindowController.DiscardOption.Auto);
                                            CmTaskManager.getInstance().safeRunOnUIThread(new Runnable() {
                                                @Override
                                                public void run() {
                                                    editor.errorInLoadingNote(null, 5);
                                                }
                                            });
                                        }
                                    }, null,new CmTaskManager.IOnCompleted(){
                                        @Override
                                        public void onCompleted(Throwable throwable) {

                                        }
                                    });
                                }
                                return;
                            } else {
                                // The deadline share type gets the network error text, other types
                                // the offline-edit text; both then switch to offline editing.
                                if (shareType != null && shareType.equals("forSchoolWithDeadline")) {
                                    NsCollaboUtils.showAlertMessage(res.getString(R.string.Cabinet_User_Msg_Network_Error));
                                } else {
                                    NsCollaboUtils.showAlertMessage(res.getString(R.string.MMJNT_LSTR_MSG_NETWORK_ERROR_AND_OFFLINE_EDIT));
                                }

                                // オフライン編集モードへの変更
                                offlineEditAction.run();
                                return;
                            }
                        }

                        // 実行
                        s_bgTaskForLogin = new NsCollaboBgTaskForLogin(changeCollaboModeProc);
                        s_bgTaskForLogin.roomId = roomId;
                        s_bgTaskForLogin.roomPassword = passwd;

                        // ログインメッセージ表示設定
                        s_bgTaskForLogin.dispMessage = NtUserDefaults.getInstance().getBoolValue("CollaboDispLoginMessage", true);


                        s_bgTaskForLogin.doInBackground();

                    } else {
                        offlineEditAction.run();
                    }
                }
            });
            break;

        // Already connected: only the mode changes.
        case ONLINE:
            // モード切り替え
            collaboManager.changeMode(NsCollaboManager.CollaboMode.COLLABO);
            break;

        default:
            break;
        }
    }

    // オフライン編集モードに変更
    static void changeOfflineEditMode() {

        final NsCollaboManager collaboManager = NsCollaboManager.getInstance();
        // モード切り替え
        collaboManager.changeMode(NsCollaboManager.CollaboMode.OFFLINE_EDIT);
    }

    // 個人用モードに変更
    static void changePrivateMode() {

        // A copied shared note gets a warning that private layers cannot be used, but the mode
        // still switches to PRIVATE.
        if(NtFeatureManager.getInstance().isAvailable(NtFeature.AppClearCopiedShareNote)){
            final NtEditorWindowController editorViewController = NtEditorWindowController.getInstance();
            if (editorViewController != null) {
                NtDocument document = editorViewController.getDocument();
                if (document != null) {
                    String docId = document.getDocumentID();

                    if(DvmUtil.isCopiedShare(document.getDriveID(), docId)) {
                        // 個人用レイヤ　使用不可
                        Context context = CmUtils.getApplicationContext();
                        Resources res= context.getResources();

                        String msg =	res.getString(R.string.Msg_Not_Use_PrivateLayer);
                        NsCollaboUtils.showAlertMessage(msg);
                    }
                }
            }
        }

        // モード切り替え
            NsCollaboManager.getInstance().changeMode(NsCollaboManager.CollaboMode.PRIVATE);
    }

    /**
     *  サーバにdictionaryからNickNames取得リクエスト & 取得処理 & afterAction実行
     */
    public static void getNickNamesMapFromServer(List<String> nickNamesMapKeyArray, INsGetNickNamesMapFromServerAfterAction getNickNamesMapFromServerAfterAction){
        // Each key must be exactly "<user>@<room>": "u1@r9" gives userID u1 and roomID r9, while
        // keys with no "@" or with two are skipped. A null key list sends a null argument to the
        // member list task.
        List<Map<String, Object>> nickNamesArgument = null;
        if (nickNamesMapKeyArray != null){
            nickNamesArgument = new ArrayList<Map<String, Object>>();
            for (String userInfo : nickNamesMapKeyArray){
                String[] userRoomInfo = userInfo.split("@");
                if (userRoomInfo.length == 2){
                    Map<String, Object> arg = new HashMap<String, Object>();
                    arg.put("userID", userRoomInfo[0]);
                    arg.put("roomID", userRoomInfo[1]);
                    nickNamesArgument.add(arg);
                }
            }
        }

        //serverからの取得
        NsCollaboBgTaskForGetMemberList bgTask = new NsCollaboBgTaskForGetMemberList(null, getNickNamesMapFromServerAfterAction);
        bgTask.memberDicArray = nickNamesArgument;
        bgTask.doInBackground();
    }

    // 編集ページ切り替え処理の前処理
    public static void onCollaboDocumentOpening(NtDocumentEditor documentEditor) {

        // コラボ管理初期化
        NsCollaboManager.getInstance().initializeOnOpeningCollaboDocument();
    }

    // 編集ページ切り替え処理の後処理(documentの編集が開始されたときの処理)
    public static void onCollaboDocumentOpened(NtDocumentEditor documentEditor) {

        // コラボ管理初期化
        NsCollaboManager.getInstance().initializeOnOpenedCollaboDocument();

        // ログイン処理中の場合はキャンセルして完了を待つ
        if (s_bgTaskForLogin != null) {
            // If a login is running, it is cancelled and this call blocks until the field is
            // cleared; the wait screen is suppressed during that time.
            CmTaskManager.getInstance().suppressWaitScreen(true);

            // バックグランド処理をキャンセルし、処理が完了するまで待機する.
            final CountDownLatch latch = new CountDownLatch(1);
            final List<Object> jobCompleted = new ArrayList<Object>();
            try {
                s_bgTaskForLogin.cancel();
                // The poller checks s_bgTaskForLogin every 100 ms and counts down the latch once
                // it is null, which happens when the login's completion action runs.
                new AsyncTask<Void, Void, Void>() {
                    protected Void doInBackground(Void... params) {
                        try {
                            while (true) {
                                if (s_bgTaskForLogin == null) {
                                    break;
                                }
                                try {
                                    Thread.sleep(100);
                                } catch (InterruptedException e) {
                                }
                            }
                        } finally {
                            jobCompleted.add(new Object());
                            latch.countDown();
                        }
                        return null;
                    }
                }.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
                // The latch is awaited only if the poller has not already finished.
                if (jobCompleted.size() == 0) {
                    latch.await();
                }

            }catch (Exception ex){
                CmLog.error(ex, "NsCollaboCommand.onCollaboDocumentOpened");
                // Any failure while waiting is logged and rethrown wrapped in CmException.
                throw new CmException("onCollaboDocumentOpened.", ex);
            }
            finally {
                CmTaskManager.getInstance().suppressWaitScreen(false);
            }
        }

        // コラボモードに変更(デフォルトはコラボ共有)
        CmTaskManager.getInstance().safeRunOnUIThreadAsync(new Runnable() {
            @Override
            public void run() {
              // A fresh login or mode change is posted once the previous login is gone.
              changeCollaboMode();
            }
        });
    }

    // 編集ページ切り替え処理の前処理(documentの編集を終端化したときの処理)
    public static void onCollaboDocumentClosed() {
        // The pending jump page id is cleared and a running login is cancelled before the manager
        // releases its state.
        NsCollaboManager.getInstance().setDelayJumpPageId(null);

        // ログイン処理中の場合はキャンセル
        NsCollaboBgTaskForLogin bgTask = s_bgTaskForLogin;
        // A local copy of the static field is used so it cannot turn null between the check and
        // cancel.
        if (bgTask != null) {
            bgTask.cancel();
        }

        // コラボ管理開放
        NsCollaboManager.getInstance().terminateOnCloseCollaboDocument();
    }

    // 編集ページ切り替え処理の前処理
    public static void onNormalDocumentOpening(NtDocumentEditor documentEditor) {

        // On the UI thread the mode bar is prepared for guidance mode, sized by the
        // "MMJCollaboGuidanceBarClose" default (false when unset), the mode is set non-shared and
        // the bar shown.
        final NtEditorWindowController editorViewController = NtEditorWindowController.getInstance();
        if (editorViewController != null) {
            CmTaskManager.getInstance().safeRunOnUIThread(new Runnable() {
                @Override
                public void run() {
                    editorViewController.getCollaboModeBar().initForGuidanceMode();

                    final NtUserDefaults userDefaults = NtUserDefaults.getInstance();
                    boolean hidden = userDefaults.getBoolValue("MMJCollaboGuidanceBarClose", false);

                    editorViewController.getCollaboModeBar().changeBarSize(hidden);

                    // モード変更
                    editorViewController.collaboModeChanged(false);

                    editorViewController.getCollaboModeBar().show();
                }
            });
        }
    }

    // 編集ページ切り替え処理の後処理
    public static void onNormalDocumentOpened(NtDocumentEditor documentEditor) {

        // モード切り替えガイダンスバー表示
        final NtEditorWindowController editorViewController = NtEditorWindowController.getInstance();
        // On the UI thread guidance commands are updated, the collaboration menu is enabled, and
        // the page button info icon is refreshed with argument 4.
        if (editorViewController != null) {
            CmTaskManager.getInstance().safeRunOnUIThread(new Runnable() {
                @Override
                public void run() {
                    NsCollaboModeViewBase collaboModeBar = editorViewController.getCollaboModeBar();
                    if ( collaboModeBar != null ) {
                        collaboModeBar.updateGuidanceCommandState();
                    }

                    editorViewController.getCommandManager().enableCommand(NtCommand.CMD_COLLABO_MENU, NtCommandManager.Grayout.AUTO);

                    // ノート共有ON状態ページの表示(初期化)
                    INtEditor editorDelegate = editorViewController.getEditorDelegate();
                    if (editorDelegate != null) {
                        editorDelegate.updatePageButtonInfoIcon(4);
                    }
                }
            });
        }
    }

    // 該当PageIDが配布対象ページであるかどうか取得
    public static boolean isUpdatedBoothId(final String pageID) {
        // False when no editor or document is open or the note is not shared; otherwise the check
        // uses the note's share settings.
        final NtEditorWindowController editorViewController = NtEditorWindowController.getInstance();
        if (editorViewController == null) {
            return false;
        }

        final NtDocument document = editorViewController.getDocument();
        if (document == null) {
            return false;
        }

        // コラボルーム以外のブースIDは配布対象外
        if (document.isCollabo() == false) {
            return false;
        }

        NsCollaboSettings collaboSettings = (NsCollaboSettings) document.getDocumentSettingsForType("MMJNsShareSettings");

        return isUpdatedBoothId(pageID, collaboSettings);
    }

    // 該当PageIDが配布対象ページであるかどうか取得
    static boolean isUpdatedBoothId(final String pageID, NsCollaboSettings collaboSettings) {

        // Without settings no page counts as a distribution target.
        if (collaboSettings == null) {
            return false;
        }

        return ScSchoolManager.sharedInstance().containsUpdatedBoothIdArrayFromPageId(pageID, collaboSettings);
    }

    // ページ情報表示ボタンの表示更新
    public static void updatePageInfoIcon() {
        // A null page id is passed through to the list icon update.
        updatePageInfoIcon(null);
    }

    // ページ情報表示ボタンの表示更新
    public static void updatePageInfoIcon(final String pageId) {
        // Both the page list icon and the page button icon are refreshed when an editor delegate
        // exists.
        final NtEditorWindowController editorViewController = NtEditorWindowController.getInstance();
        if (editorViewController != null) {
            final INtEditor editorDelegate = editorViewController.getEditorDelegate();
            if (editorDelegate != null) {
                editorDelegate.updatePageListInfoIcon(pageId);
                editorDelegate.updatePageButtonInfoIcon();
            }
        }
    }

    public static void updatePresenterViewingPageIcon() {
        // A null page id is passed through.
        updatePresenterViewingPageIcon(null);
    }

    public static void updatePresenterViewingPageIcon(String pageId) {
        final NtEditorWindowController editorViewController = NtEditorWindowController.getInstance();
        if (editorViewController != null) {
            final INtEditor editorDelegate = editorViewController.getEditorDelegate();
            if (editorDelegate != null) {
                editorDelegate.updatePresenterViewingPageIcon(pageId);
            }
        }
    }

    /**
     * @brief 全データ受信に関係する処理
     */
    public static void execActionAterReceiveAllData(final INsCollaboAction action, FragmentActivity activity) {
        // Runs action directly unless the receive-all command is enabled and the share settings
        // report updated booths. In that case a dialog offers Yes (receive first, then run
        // action), No (run action with false) or Cancel (run action with true).
        boolean isInvalidatedReceiveAll = false;
        {
            NsCollaboSettings collaboSettings = null;
            final NtEditorWindowController editorViewController = NtEditorWindowController.getInstance();
            if (editorViewController != null) {
                NtCommandManager	commandManager	= editorViewController.getCommandManager();
                // Updated booths are looked at only when the receive-all command is enabled.
                if (commandManager != null && commandManager.isCommandSurelyEnabled(NtCommand.CMD_COLLABO_RECEIVE_ALL_DATA)) {
                    NtDocument document = editorViewController.getDocument();
                    collaboSettings = (NsCollaboSettings)document.getDocumentSettingsForType("MMJNsShareSettings");

                    if( collaboSettings != null){
                        isInvalidatedReceiveAll = ScSchoolManager.sharedInstance().existUpdatedBooth(collaboSettings);
                    }
                }
            }
        }

        //未受信の改変済みページがある場合．
        if(isInvalidatedReceiveAll){
            //ボタンで閉じたか否か
            final List<Boolean> bCancel = new ArrayList<Boolean>();
            // 全データ受信を行うかのダイアログ表示
            AlertDialog.Builder	builder	= CmUtils.createAlertDialog(NtEditorWindowController.getCurrentActivity());
            builder.setMessage(R.string.Share_Check_Receive_All_Page_Data);
            builder.setPositiveButton(R.string.Msg_YES, new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialog, int which) {
                    // Yes and No add to the list so the dismiss listener knows a button already
                    // handled the choice.
                    bCancel.add(true);
                    collaboReceiveAllDataExec(action);
                }
            });
            builder.setNeutralButton(R.string.Msg_NO, new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialog, int which) {
                    bCancel.add(true);
                    action.action(false); //NO
                }
            });
            // Cancel has no listener; it only dismisses, which leaves the list empty.
            builder.setNegativeButton(R.string.Msg_CANCEL, null);
            builder.setCancelable(false); // 強制的に選択させる
            UiAlertDialog alertDialog = new UiAlertDialog(builder);
            // An empty list on dismiss means Cancel was pressed, so action runs with cancel true.
            alertDialog.setOnDismissListener(new DialogInterface.OnDismissListener() {
                @Override
                public void onDismiss(DialogInterface dialogInterface) {
                    //キャンセルで閉じたときだけ
                    if(bCancel.size() == 0){
                        action.action(true); //cancel
                    }
                }
            });
            alertDialog.show(activity.getSupportFragmentManager(), "handleCollaboNewNormalDocument");
        } else {
            //ただの共有の場合
            action.action(false);
        }
    }

    public static boolean isShareNoteOwner() {
        // True only when a signed-in cabinet user's id equals the owner id stored in the open
        // shared note's settings; any missing piece gives false.
        CsDCUserInfoSettings settings = CsDCUserInfoSettings.getInstanceFromSystemSettings();
        //まず自身がキャビネットにログイン済みか検査
        CsDCUserInfo uinfo = settings.getUserInfo();
        if(uinfo == null || uinfo.userId == null) {
            return false;
        }
        // コラボ共有ノートのオーナーか比較
        final NtEditorWindowController editorViewController = NtEditorWindowController.getInstance();
        if (editorViewController == null) {
            return false;
        }
        final NtDocument doc = editorViewController.getDocument();
        if (doc == null) {
            return false;
        }
        if(doc.isCollabo() == false){
            return false;
        }

        final NsCollaboSettings collaboSettings = (NsCollaboSettings)doc.getDocumentSettingsForType("MMJNsShareSettings");
        if(collaboSettings == null) {
            return false;
        }
        String ownerDcUserId = collaboSettings.getOwnerDcUserId();
        if(ownerDcUserId == null){
            return false;
        }
        return (uinfo.userId.equals(ownerDcUserId)) ? true : false;
    }

    /**
     * @brief ノートの再編集開始
     */
    public static void reopenCurrentNote() {

        // Reopens the same document, discarding the current editor state, and reapplies the
        // encryptor. A missing editor, editor page, document or document id throws CmException.
        final NtEditorWindowController editorViewController = NtEditorWindowController.getInstance();
        if (editorViewController == null) {
            throw new CmException("AP0060", "editor not found.");
        }

        final INtEditor editorDelegate = editorViewController.getEditorDelegate();
        if (editorDelegate == null) {
            throw new CmException("AP0061", "editor page is not opened.");
        }

        final NtDocument currentDocument = editorViewController.getDocument();
        if (currentDocument == null) {
            throw new CmException("AP0062","note is not opened.");
        }

        final String docID = currentDocument.getDocumentID();
        if (null == docID) {
            throw new CmException("AP0063","no document-id.");
        }

        final PBE encryptor = currentDocument.getEncryptor();

        editorViewController.genericEditDocument(new NtEditorWindowController.IPrepareDocumentEditor() {
                                                     @Override
                                                     public NtDocumentEditor createDocumentEditor() {
                                                         NtDocumentEditor editor = (NtDocumentEditor)DvmUtil.editDocument(null, docID, false);
                                                         if(encryptor!=null){
                                                             editor.setEncryptor(encryptor);
                                                         }
                                                         return editor;
                                                     }
                                                 }, NtEditorWindowController.DiscardOption.Yes, NtEditorWindowController.EditOperation.Edit, null, null,true);
    }


    public static void createRoomSubForSchool(
            final String companyId,
            final String email,
            final String password,
            final String qwd,
            final String userId,
            final String nickName,
            final boolean deleteCurrentDoc,
            final Map<String, Object> shareTemplateDic){
        // Builds the initial class dictionary and then shows the same room creation dialog as
        // createRoomSub.
        Map<String, Object> initClassDic = ScSchoolUtils.createInitClassDic();
        NsCollaboCommand.createRoomSub(companyId, email, password, qwd, userId, nickName, deleteCurrentDoc, shareTemplateDic, initClassDic);
    }

    public static void updateSchoolPageTypeIcon(String pageId){
        // Refreshes the school page type icon for that page id when an editor delegate exists.
        final NtEditorWindowController editorViewController = NtEditorWindowController.getInstance();
        if (editorViewController != null) {
            final INtEditor editorDelegate = editorViewController.getEditorDelegate();
            if (editorDelegate != null) {
                editorDelegate.updatePageListSchoolPageTypeIcon(pageId);
            }
        }
    }


}
