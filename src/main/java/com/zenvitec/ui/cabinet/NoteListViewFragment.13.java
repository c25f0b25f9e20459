package com.zenvitec.ui.cabinet;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.res.Resources;
import android.os.Bundle;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;
import androidx.fragment.app.FragmentActivity;

import com.zenvitec.cm.CmContext;
import com.zenvitec.cm.CmException;
import com.zenvitec.cm.CmLog;
import com.zenvitec.cm.CmTaskManager;
import com.zenvitec.cm.CmUtils;
import com.zenvitec.cm.PBE;
import com.zenvitec.dm.DmDocumentManagerCloseMode;
import com.zenvitec.dvm.DvmDriveManager;
import com.zenvitec.dvm.DvmUtil;
import com.zenvitec.dvm.fw.DvmDocumentManager;
import com.zenvitec.dvm.fw.DvmDocumentManagerResult;
import com.zenvitec.dvm.fw.IDvmDocumentEditor;
import com.zenvitec.dvm.fw.bean.DvmDocumentMetaDataBean;
import com.zenvitec.dvm.fw.result.DvmDMResultWithDocId;
import com.zenvitec.forSchool.ScSchoolManager;
import com.zenvitec.media.voice.controller.VcRecordingsManager;
import com.zenvitec.noteanytime.EditorActivity;
import com.zenvitec.noteanytime.MainActivity;
import com.zenvitec.noteanytime.R;
import com.zenvitec.nt.ICommandProcessor;
import com.zenvitec.nt.NtCommand;
import com.zenvitec.nt.NtCommandManager;
import com.zenvitec.nt.NtNoteTemplateSettings;
import com.zenvitec.nt.cabinet.NtCabinetClipboard;
import com.zenvitec.sd.SdDriveDocumentManager;
import com.zenvitec.sd.SdError;
import com.zenvitec.sd.SdFailureBlock;
import com.zenvitec.sd.SdSuccessBlock;
import com.zenvitec.sd.cs.SdRequestCanceller;
import com.zenvitec.ui.MenuEventListener;
import com.zenvitec.ui.cabinet.user.CabinetUserUtils;
import com.zenvitec.ui.dialog.DocumentSettings2;
import com.zenvitec.ui.dialog.SelectTagList;
import com.zenvitec.ui.dialog.TitleEdit;
import com.zenvitec.ui.dialog.UiAlertDialog;
import com.zenvitec.ui.dialog.UiDialog;
import com.zenvitec.ui.dialog.UiPasswordDialog;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;
import java.util.concurrent.Callable;

/**
 * ノート(パーティション)一覧画面
 *
 */
public class NoteListViewFragment extends CabinetNodeViewFragment implements AdapterView.OnItemClickListener, AdapterView.OnItemLongClickListener, View.OnTouchListener, MenuEventListener, ICommandProcessor {

    /** 親Activity */
    private FragmentActivity _activity;
    private Resources _res;
    /** 表示中のフォルダ情報 */
    private CabinetTreeItem _currentDisplayedFolder;

    /**
     * When true, the list shows trash, which turns delete into a permanent delete.
     */
    private boolean _isTrash = false;

    /** 表示モード */
    enum NoteListModeType{
        NoteListModeType_Normal,
        NoteListModeType_Detail,
        NoteListModeType_Simple
    };
    private NoteListModeType _NoteListMode;
    /** NoteList 通常モードView */
    private NoteListGridView _normalView;
    /** NoteList シンプルモードView */
    private SimpleGridView _simpleView;

    /** 更新後に選択されるべきアイテムのdocId */
    private String  _selectedDocId = null;
    private NtCommandManager  _commandManager;
    private FolderTreeChangeEventListener _folderChangeEventListener;

    /**
     * Holds the items selected in multi-select mode. Dereferenced directly, so it must be non-null
     * before the star or selection helpers run.
     */
    private  ArrayList<Item> _multiSelectItems;


    @Override
    public boolean performCommand(NtCommand command, CmContext context)  {
        boolean result = true;
        // Returns true for the commands handled here, including CMD_NEW_DOCUMENT, which is
        // accepted but does nothing. Returns false so other processors can handle the rest.
        switch (command){
            case CMD_CABINET_TAG_EDIT:
                // The hosting activity is cast to FolderTreeChangeEventListener, so it must
                // implement that interface.
                MainActivity.showTagListDialog(getFragmentManager(), _activity, (FolderTreeChangeEventListener) _activity);
                break;
            case CMD_NEW_DOCUMENT:
                break;
            case CMD_CREATE_DOCUMENT_FROM_DOCUMENTTEMPLATE:
                createDocumentFromDocumentTemplate(context);
                break;
            default:
                result =  false;
                break;
        }
        return result;
    }

    @Override
    public NtCommandManager getCommandManager() {
        return _commandManager;
    }

    public interface IDriveDocumentEditorOpener {
        public void openDriveDocumentEditor(String copiedDocId, String docId, String driveId, boolean readOnly);
        public void onCancel();
    }

    /**
     * This is static, so the captured sync flag is shared by every instance of this fragment.
     */
    private static boolean static_startSyncFlg;

    // ノートを元にノートテンプレートを作成
    private void newNoteTemplateBasedOnNote(final Item item) {
        // The document is opened, read and closed on a background thread. The settings dialog must
        // be shown on the UI thread, so the result is handed back through the task manager's
        // handler.
        CmTaskManager.getInstance().runOnBackground(new Runnable() {
            @Override
            public void run() {
                final String driveId = item.getDriveId();
                final String docId = item.getDocId();


                IDvmDocumentEditor editor = DvmUtil.quickViewDocument(driveId, docId);
                if ( editor == null ) {
                    return;
                }
                NtNoteTemplateSettings  orgSettings = new NtNoteTemplateSettings();
                orgSettings.applyFromModelMgr(editor.getModelManager());
                orgSettings.titleRule = DvmUtil.getDocTitle(driveId, docId);
                // 文書の中に音声が入っているかどうかだけ
                orgSettings.hasRecordings = VcRecordingsManager.hasRecordings(editor.getModelManager().getRootModel());

                // The editor is only used to read settings, so it is closed with Discard once
                // everything needed has been copied into orgSettings. Nothing read from the model
                // after this point may come from the editor.
                editor.closeInMode(DmDocumentManagerCloseMode.Discard);

                // A protected note only continues when the password check returns a PBE. A null
                // result or an exception ends the flow without showing the dialog.
                if (orgSettings.passwordHash != null) {
                    PBE currentPbe = null;
                    try {
                        currentPbe = UiPasswordDialog.checkPassword(orgSettings.passwordHash);
                    } catch (Exception e) {
                        CmLog.error(e);
                        return;
                    }
                    if (currentPbe == null) {
                        return;
                    }
                }

                CmTaskManager.getInstance().getHandler().post(new Runnable() {
                    @Override
                    public void run() {
                        newNoteTemplateBasedOnNote2(driveId, docId, orgSettings);
                    }
                });
            }
        });
    }

    final private void newNoteTemplateBasedOnNote2(final String driveId, final String docId, final NtNoteTemplateSettings orgSettings) {
        DocumentSettings2 dlg = new DocumentSettings2(DocumentSettings2.DlgType.NoteTemplateCreate);

        dlg.setTitleRule(orgSettings.titleRule);
        dlg.setHeader(orgSettings.header);
        dlg.setFooter(orgSettings.footer);
        dlg.setFrontCover(orgSettings.hasFrontCover);
        dlg.setPrintCover(!orgSettings.noFrontCoverOnPrinting);
        dlg.setUseNoteSettingsForText(orgSettings.useNoteTextSettings);
        dlg.setUnitStyles(orgSettings.textUnitStyles);
        dlg.setPasswordHash(orgSettings.passwordHash);
        dlg.setIsVoiceGroupVisible(orgSettings.hasRecordings);

        dlg.setOnClosedListener(new UiDialog.OnClosedListener(){
            @Override
            public void onDialogClosed(String tag, Bundle params, boolean positive) {
                if (positive) {
                    NtNoteTemplateSettings  settings = new NtNoteTemplateSettings();
                    settings.titleRule = dlg.getTitleRule();
                    settings.header = dlg.getHeader();
                    settings.footer = dlg.getFooter();
                    settings.hasFrontCover = dlg.getFrontCover();
                    settings.noFrontCoverOnPrinting = dlg.getNoFrontCoverOnPrinting();

                    settings.useNoteTextSettings = dlg.getUseNoteSettingsForText();
                    settings.textUnitStyles = dlg.getUnitStyles();
                    settings.passwordHash = dlg.getPasswordHash();

                    settings.hasRecordings = dlg.isIncludeVoiceFile();

                    settings.shareTemplateDic = dlg.getShareTemplateDic();
                    // パスワードの有無が変わる場合はサムネイルも変える
                    newNoteTemplateBasedOnNote(driveId, docId, settings, (orgSettings.passwordHash != null ?  true : false)  != (settings.passwordHash != null ?  true : false));
                }
            }
        });
        dlg.show(getFragmentManager(), "DocumentSettings2");
    }

    private void newNoteTemplateBasedOnNote(String driveId, String noteDocId, NtNoteTemplateSettings settings, boolean updateThumbnail) {
        // Template creation is skipped entirely, with no message, while the task manager reports
        // it is busy.
        if (CmTaskManager.getInstance().isBusy()) {
            return;
        }

        // ノートを元にテンプレートを作成
        DvmDocumentManager dvmDocmgr = DvmDriveManager.getInstance().getDvmDocumentManager(driveId);
        DvmDMResultWithDocId result = dvmDocmgr.newNoteTemplateBasedOnNoteWithDocId(noteDocId, settings);
        if (result.succeeded()) {
            // Setting _selectedDocId before update() lets the refreshed list select the newly
            // created template.
            _selectedDocId = result.getDocumentId();
            update(_currentDisplayedFolder, true);
        }
        else {
            CabinetUtils.dvmErrorAnalize(_activity, result);
        }

    }

    private void deleteNote(final Object eventContext) {
        if (!(eventContext instanceof Item)) {
            return;
        }

        final Item item = (Item)eventContext;
        if (1 != item._type) {
            // Only items whose _type is 1 are handled; any other item type makes this a silent
            // no-op. The same guard recurs in restoreNote, copyAndEditNote, editNoteTitle and
            // editNoteTag.
            return;
        }

        final String driveId = item.getDriveId();
        final String docId = item.getDocId();

        AlertDialog.Builder alertDialogBuilder = CmUtils.createAlertDialog(_activity);
        alertDialogBuilder.setTitle(_res.getString(R.string.Cabinet_Msg_Note_Delete_Title));
        // In the trash the document is deleted for good. Elsewhere it is moved to the trash, so
        // the two confirmation paths differ in both message and action.
        if (_isTrash) {
            alertDialogBuilder.setMessage(_res.getString(R.string.Cabinet_Msg_Delete_Permanent));
            alertDialogBuilder.setPositiveButton(_res.getString(R.string.Msg_YES), new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialog, int which) {
                    DvmDocumentManagerResult result = DvmDriveManager.getInstance().getDvmDocumentManager(driveId).deleteDocument(docId);
                    if (result.succeeded()) {
                        update(_currentDisplayedFolder, true);
                        // onFolderChanged is called before onFolderOpened, with the current
                        // folder, so folder counts refresh before the folder is shown again.
                        _folderChangeEventListener.onFolderChanged();
                        _folderChangeEventListener.onFolderOpened(_currentDisplayedFolder);
                    }
                    else {

                        CabinetUtils.dvmErrorAnalize(_activity, result);
                    }
                }
            });
        }
        else {
            alertDialogBuilder.setMessage(CabinetUtils.prepareDeleteNoteMessage(false, driveId, null, item.getDocId()));
            alertDialogBuilder.setPositiveButton(_res.getString(R.string.Msg_YES), new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialog, int which) {

                    DvmDocumentManager docMgr = DvmDriveManager.getInstance().getDvmDocumentManager(driveId);
                    DvmDocumentManagerResult result = docMgr.moveDocumentToTrash(docId);
                    if (result.succeeded()) {

                        // ドキュメントタグを外す
                        DvmDocumentManagerResult setTagToDocumentResult = docMgr.setTagToDocument(docId, new ArrayList<>());
                        if (setTagToDocumentResult.succeeded()) {
                            List<Object> afterTags = docMgr.getTagNameListForDocument(docId);
                            CmLog.debug("afterTags = %s", afterTags);
                        } else {
                            CabinetUtils.dvmErrorAnalize(_activity, setTagToDocumentResult);
                        }
                        DvmDocumentMetaDataBean meta = docMgr.getDocumentInfo(docId);
                        // The operation log entry (code 413) is written only when metadata can
                        // still be read. A null meta skips logging without stopping the refresh.
                        if (meta != null) {
                            // ユーザ操作ログ
                            String fromPath = _currentDisplayedFolder.getAbsPath();
                            String title = meta.getTitle();
                            CabinetUserUtils.logOperation(413, String.format("[ %s ] : [ %s ] : %s", CabinetUtils.getDriveName(driveId), fromPath, title));
                        }

                        update(_currentDisplayedFolder, true);
                        _folderChangeEventListener.onFolderChanged();
                        _folderChangeEventListener.onFolderOpened(_currentDisplayedFolder);
                    } else {
                        CabinetUtils.dvmErrorAnalize(_activity, result);
                    }
                }
            });
        }

        alertDialogBuilder.setNegativeButton(_res.getString(R.string.Msg_NO), null);
        // setCancelable(false) forces an explicit Yes or No, so the dialog cannot be dismissed by
        // tapping outside it or pressing back.
        alertDialogBuilder.setCancelable(false);
        UiAlertDialog dlg = new UiAlertDialog(alertDialogBuilder);
        dlg.show(getFragmentManager(), "NoteList_deleteNote");

    }

    private void restoreNote(final Object eventContext) {
        if (!(eventContext instanceof Item)) {
            return;
        }

        Item item = (Item)eventContext;
        if (1 != item._type) {
            return;
        }

        String driveId = item.getDriveId();
        String docId = item.getDocId();
        final DvmDocumentManager dvmDocMgr = DvmDriveManager.getInstance().getDvmDocumentManager(driveId);

        DvmDocumentManagerResult result = dvmDocMgr.restoreDocumentFromTrash(docId);
        if (result.succeeded()) {
            List<Object>  beforeTags = dvmDocMgr.getTagNameListForDocument(docId);
            CmLog.debug("beforeTags = %s", beforeTags);
            // Tags are cleared again on restore, but only when the restored note still has some.
            if ( beforeTags.size() > 0 ) {
                if ( dvmDocMgr.setTagToDocument(docId, new ArrayList<>()).succeeded() ) {
                    List<Object>  afterTags = dvmDocMgr.getTagNameListForDocument(docId);
                    CmLog.debug("afterTags = %s", afterTags);
                }
            }
            // getDocumentInfo is dereferenced here without a null check, unlike deleteNote. Log
            // code 414 records the restore with the drive name and title.
            String title = dvmDocMgr.getDocumentInfo(docId).getTitle();
            CabinetUserUtils.logOperation(414, String.format("[ %s ] : %s", CabinetUtils.getDriveName(driveId), title));
            update(_currentDisplayedFolder, true);
        }
        else {
            CabinetUtils.dvmErrorAnalize(_activity, result);
        }
    }

    private void copyAndEditNote(Object eventContext) {
        if (CmTaskManager.getInstance().isBusy()) {
            return;
        }
        if (!(eventContext instanceof Item)) {
            return;
        }

        final Item item = (Item)eventContext;
        if (1 != item._type) {
            return;
        }

        final String driveId = item.getDriveId();
        final String docId = item.getDocId();
        final SdDriveDocumentManager ddmgr = DvmUtil.sdDocumentManager(driveId);
        final CmTaskManager tm = CmTaskManager.getInstance();


        // The wait screen is shown synchronously before the background work starts. It is revoked
        // at the end of the background runnable, right after getDocumentContents returns.
        tm.invokeWaitScreenNow();
        CmTaskManager.getInstance().runOnBackground(new Runnable() {
            @Override
            public void run() {
                ddmgr.getDocumentContents(docId, new SdRequestCanceller(), new SdSuccessBlock(){
                    public Void call() throws Exception {
                            tm.safeRunOnUIThread(new Callable<Void>(){
                                    public java.lang.Void call() throws Exception {
                                    // The sync flag is captured just before the editor opens, in
                                    // the static field static_startSyncFlg, which is shared by all
                                    // instances of this class.
                                    static_startSyncFlg = MainActivity.getStartSyncFlg();

                                    Intent intent = new Intent(_activity, EditorActivity.class);
                                    // EditorActivity receives command "copyNote" with the source
                                    // docid and driveid. Success and failure callbacks both move
                                    // back to the UI thread through safeRunOnUIThread.
                                    intent.putExtra("command", "copyNote");
                                    intent.putExtra("docid", docId);
                                    intent.putExtra("driveid", driveId);
                                    _activity.startActivity(intent);
                                    _activity.overridePendingTransition(R.anim.slide_in_editor, R.anim.slide_out_notelist_from_left);
                                    return null;
                                }
                            });
                        return null;
                    }
                }, new SdFailureBlock(){
                    public Void call() throws Exception {
                        final SdError error = (SdError)getArgument();
                        tm.safeRunOnUIThread(new Callable<Void>(){
                                public java.lang.Void call() throws Exception {
                                    CabinetUtils.sdErrorAnalize(_activity, error);
                                    return null;
                                }
                        });
                        return null;
                    }
                });
                tm.revokeWaitScreenNow();
            }
        });
    }

    private void editNoteTitle(Object eventContext) {
        if (!(eventContext instanceof Item)) {
            return;
        }

        final Item item = (Item)eventContext;
        if (1 != item._type) {
            return;
        }

        TitleEdit dlg = new TitleEdit(item.getDocId(), item.getDriveId());
        dlg.setOnClosedListener(new UiDialog.OnClosedListener(){
            @Override
            public void onDialogClosed(String tag, Bundle params, boolean positive) {
                if (positive) {
                    // The renamed note is re-selected after refresh by recording its docId before
                    // update().
                    _selectedDocId = item.getDocId();
                    update(_currentDisplayedFolder, true);
                }
            }
        });
        dlg.show(getFragmentManager(), "TitleEdit");
    }

    private void editNoteTag(Object eventContext) {
        if (!(eventContext instanceof Item)) {
            return;
        }

        final Item item = (Item)eventContext;
        if (1 != item._type) {
            return;
        }

        SelectTagList dlg = new SelectTagList(item.getDocId(), item.getDriveId());
        dlg.setOnClosedListener(new UiDialog.OnClosedListener(){
            @Override
            public void onDialogClosed(String tag, Bundle params, boolean positive) {
                if (positive) {
                    update(_currentDisplayedFolder, true);
                }
            }
        });
        dlg.show(getFragmentManager(), "SelectTagList");
    }

    /* 指定されたnoteのお気に入り管理情報を変更します。
     *
     */
    private void handleStarInfoSettingForCurrentItem(Item item, boolean isOn) {
        DvmDocumentManager docMgr = DvmDriveManager.getInstance().getDvmDocumentManager(item.getDriveId());
        try{
            ArrayList<String> docIds = new ArrayList<String>();
            docIds.add(item.getDocId());
                // The display priority (star) is written first. The document info is then fetched
                // again, so the row is redrawn from what was actually stored.
                docMgr.setDisplayPriorityToDocuments(docIds, isOn);
            // ドキュメントの属性をとってくる
            Object newMeta = docMgr.getDocumentInfo(item.getDocId());
                changeStarInfoSetting(item, newMeta, isOn);

            String oldDriveId = null;
            if (_currentDisplayedFolder != null) {
                oldDriveId = _currentDisplayedFolder.getDriveId();
            }
            // The current folder's drive id may be null here when no folder is displayed; the null
            // is passed on to checkCurrentDriveUpdate.
            MainActivity.checkCurrentDriveUpdate(oldDriveId);
        }catch(CmException e){
                    CmLog.error(e, "[NoteListViewFragment] :: ERROR handleStarInfoSettingForCurrentItem:");
        }
    }

    /* 複数選択されたnoteのお気に入り管理情報を変更します。
     *
     */
    private void handleStarInfoSettingForMultiSelectItem(boolean isOn) {
        try{
            ArrayList<String> selectedIds = getSelectDocIds();
            if(selectedIds != null  && selectedIds.size() > 0 ){
                String docDriveId = null;
                if (_currentDisplayedFolder != null) {
                    docDriveId = _currentDisplayedFolder.getDriveId();
                }
                // For multi-select, the document manager comes from the displayed folder's drive,
                // so all selected items are assumed to share that drive.
                DvmDocumentManager docMgr = DvmDriveManager.getInstance().getDvmDocumentManager(docDriveId);
                    docMgr.setDisplayPriorityToDocuments(selectedIds, isOn);
                // Null entries in _multiSelectItems are skipped. Non-null items update only rows
                // that are currently found in the view.
                for (Iterator<Item> selectedItemIt = _multiSelectItems.iterator(); selectedItemIt.hasNext();) {
                    Item item = selectedItemIt.next();
                    if (item == null) {
                        continue;
                    }
                    Object newMeta = docMgr.getDocumentInfo(item.getDocId());
                        changeStarInfoSetting(item, newMeta, isOn);
                    }
            }
        }catch(CmException e){
                    CmLog.error(e, "[NoteListViewFragment] :: ERROR handleStarInfoSettingForMultiSelectItem:");
        }
    }

    private void changeStarInfoSetting(Item item, Object newMeta, boolean isOn) {
        int index = getItemIndexForItem(item);
        // A negative index means the item is not in the current list, so no view is touched.
        if (index < 0) {
            return;
        }
        // Only Normal and Simple modes update a row in place. Detail mode changes nothing here.
        if (_NoteListMode == NoteListModeType.NoteListModeType_Normal ) {
            View view = (View) _normalView.getItemView(index);
            if (view == null) {
                return;
            }
            Object tag = view.getTag();
            if (tag == null) {
                return;
            }

            // getType() returning 1 marks a document row holder; any other holder type is left
            // alone.
            if (1 != ((NormalViewHolder) tag).getType()) {
                return;
            }
            NormalViewHolder holder = (NormalViewHolder) ((NormalDocumentViewHolder) tag);

            // 星アイコン表示/非表示
            item.SetMetaData(newMeta);
            updateIconVisibilityForNormal(((NormalDocumentViewHolder) holder), item, this.getActivity());

            // After a star change the item is marked as waiting for sync, and the sync-wait icon
            // is redrawn from that flag.
            item._isWaitingSync = true;
            // 同期待ち アイコン表示/非表示
            setSyncWaitVisibility(((NormalDocumentViewHolder) holder)._cabinetSyncWait, item);
        }
        else if (_NoteListMode == NoteListModeType.NoteListModeType_Simple) {
            View view = (View) _simpleView.getItemView(index);

            if (view == null) {
                return;
            }
            Object tag = view.getTag();
            if (tag == null) {
                return;
            }

            if( 1 != ((SimpleViewHolder)tag).getType() ){
                return;
            }
            SimpleViewHolder holder = (SimpleViewHolder)((SimpleViewHolder)tag);

            // 星アイコン表示/非表示
            item.SetMetaData(newMeta);
            updateIconVisibilityForSimple( ((SimpleDocumentViewHolder)holder), item);

            item._isWaitingSync = true;
            // 同期待ち アイコン表示/非表示
            setSyncWaitVisibility(((SimpleDocumentViewHolder)holder)._cabinetSyncWait, item);
        }
    }
    /**
     * Matching is by docId rather than object identity, so a fresh Item for the same document
     * counts as selected.
     */
    private boolean isMultiSelectItem (Item item) {
        int size = _multiSelectItems.size();
        for (int i=0; i<size; i++) {
            if (_multiSelectItems.get(i).getDocId().equals(item.getDocId())) {
                return true;
            }
        }
        return false;
    }

    public static void deliverNoteForContextmenu(FragmentActivity activity, final NoteListViewFragment noteListViewFragment, String fromDriveId, String docId, String toDriveId, List<String> toTags)
    {
        ScSchoolManager scMgr = ScSchoolManager.sharedInstance();
        // The delivery target drive and tags are stored on the shared ScSchoolManager before the
        // editor opens, where the later delivery step can read them.
        scMgr.deliverDriveId = toDriveId;
        scMgr.deliverTags = toTags;

        editNoteInDrive(activity, fromDriveId, docId,    // 配信元の情報は固定
                false,                                      // readOnly
                new IDriveDocumentEditorOpener() {
                    @Override
                    public void openDriveDocumentEditor(String copiedDocID, String docID, String driveID, boolean readOnly) {
                        // The copied document is opened with command "deliverCollaborize".
                        // Cancelling does nothing.
                        noteListViewFragment.startEditorActivity(copiedDocID, docID, driveID, null, readOnly, "deliverCollaborize");
                    }

                    @Override
                    public void onCancel() {
                    }},
                false                                       // reacquisition
        );
    }

    public static void copyNoteForContextmenu(String docId, String absPath, String driveId)
    {
        // These clipboard helpers pass 2 as the first argument. The second argument is 1 for copy
        // and 2 for move, as the method names pair them.
        NtCabinetClipboard.setData(2, 1, docId, absPath, driveId);
    }

    public static void copyNoteForContextmenu(List<String> docIds, String absPath, String driveId)
    {
        NtCabinetClipboard.setData(2, 1, docIds, absPath, driveId);
    }

    public static void moveNoteForContextmenu(String docId, String absPath, String driveId)
    {
        NtCabinetClipboard.setData(2, 2, docId, absPath, driveId);
    }

    public static void moveNoteForContextmenu(List<String> docIds, String absPath, String driveId)
    {
        NtCabinetClipboard.setData(2, 2, docIds, absPath, driveId);
    }

    /**
     * Normal-mode holders share the thumbnail and main text views. Subclasses report their row
     * type through getType().
     */
    abstract static class NormalViewHolder extends ViewHolder
    {
        public ImageView _thumbnail;
        public TextView _mainText;
    }

    private static class NormalDocumentViewHolder extends NormalViewHolder
    {
        public TextView _subText;
        public ImageView _cabinetSyncWait;
        public ImageView _cabinetSync_Waiting;
        public ImageView _cabinetSync_Syncing;
        public ImageView _shareIcon;
        public ImageView _starIcon;
        public ImageView _templateIcon;
        public ImageView _localCache;
        public ImageView _multiselectCheck;
        public ImageView _tagOverflow;
        public ImageView[] _tagViews;
        public TextView _userText;

        /**
         * A value of 1 from getType() matches the _type 1 that the note actions require on an
         * Item.
         */
        public int getType(){ return 1; }
    }

    /**
     * _position holds the row position for Simple-mode holders.
     */
    abstract static class SimpleViewHolder extends ViewHolder
    {
        int _position;
    }

    private static class SimpleDocumentViewHolder extends SimpleViewHolder
    {
        public ImageView _thumbnail;
        public TextView _title;

        public ImageView _noteIcon;
        public TextView _createDate;
        public TextView _updateDate;
        public TextView _userText;

        public ImageView _templateIcon;

        public ImageView _cabinetSyncWait;
        public ImageView _cabinetSync_Waiting;
        public ImageView _cabinetSync_Syncing;
        public ImageView _shareIcon;
        public ImageView _starIcon;
        public ImageView _tempShareIcon;
        public ImageView _localCache;

        public ImageView _multiselectCheck;

        /**
         * Simple document rows report type 1 as well, so changeStarInfoSetting treats both modes
         * the same way.
         */
        public int getType(){ return 1; }
    }

}
