package com.zenvitec.nt;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.res.Resources;
import android.os.Bundle;

import androidx.appcompat.app.AlertDialog;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentActivity;
import androidx.fragment.app.FragmentManager;

import com.zenvitec.cm.CmContext;
import com.zenvitec.cm.CmException;
import com.zenvitec.cm.CmLog;
import com.zenvitec.cm.CmTaskManager;
import com.zenvitec.cm.CmUtils;
import com.zenvitec.cm.PBE;
import com.zenvitec.cm.mutable.Mutable;
import com.zenvitec.cs.dc.user.CsDCUserInfo;
import com.zenvitec.cs.dc.user.CsDCUserInfoSettings;
import com.zenvitec.df.model.IModel;
import com.zenvitec.df.model.IModelManager;
import com.zenvitec.df.model.ModelManagerFactory;
import com.zenvitec.dvm.DvmUtil;
import com.zenvitec.forSchool.ui.ScSelectNote;
import com.zenvitec.media.video.dialog.MfFileListDialog;
import com.zenvitec.noteanytime.FrameLayoutDetectableSoftInput;
import com.zenvitec.noteanytime.MainActivity;
import com.zenvitec.noteanytime.R;
import com.zenvitec.nt.doceditor.NtDocumentEditor;
import com.zenvitec.sd.SdFailureBlock;
import com.zenvitec.sd.SdSuccessBlock;
import com.zenvitec.tle.TextLineExtractType;
import com.zenvitec.tle.TextLineExtractorManager;
import com.zenvitec.ui.ImportActivity;
import com.zenvitec.ui.cabinet.CabinetUtils;
import com.zenvitec.ui.cabinet.NoteListViewFragment;
import com.zenvitec.ui.dialog.UiAlertDialog;
import com.zenvitec.ui.dialog.UiDialog;
import com.zenvitec.ui.dialog.UiFileSelectDialog;
import com.zenvitec.ui.library.sheet.LibrarySheetViewDialog;
import com.zenvitec.un.video.UnVideoUtils;

import java.io.File;
import java.util.ArrayList;
import java.util.Map;

/**
 * Controller for the document open in the editor. It routes editor commands to the current editor
 * page and switches documents through genericEditDocument. It also listens for the soft keyboard
 * being shown or hidden.
 */
public class NtEditorWindowController implements ICommandProcessor, FrameLayoutDetectableSoftInput.OnShowHideSoftInputListener
{
    private NtDocument _document = null;

    private INtEditor _editorPage = null;

    private NtNoteController.NoteMode _prevNoteMode = NtNoteController.NoteMode.NONE;


    // メモのロード方法を定義
    public enum EditOperation
    {
        New,            // 白紙
        Copy,           // コピーして新規作成
        Template,       // テンプレートに切出
        Edit,           // 編集
        Reload,         // リロード
        Import,         // インポートから作成
        PDF,            // PDFから作成
        Restore,        // リストア
        Welcome,        // ウェルカムノート
        FirstNew,       // 新規メモ
        StartGuide,     // スタートガイド
        Collaborize,    // コラボライズ実施後、コラボライズメモを開く
        UncollaborizeForCollaborize,
        FromHistory,    // 履歴からのオープン
        DeliverCollaborize,     // 再度コラボライズ
        ImportAudioNew,         // 音声ファイルからの新規作成
        TemplateForBlankPaper,  // 白紙メモへ切出
        CopyForBlankPaper, //白紙メモへコピー
    };

    // Current document Discard option
    public enum DiscardOption
    {
        Auto, //利用回数を参考に判断、
        Yes,
        No,
    };

    // メモ作成後のコールバック
    public interface ILoadCompleted
    {
        public void onDocumentCompleted(boolean isSucceeded, Throwable e);
    }

    // オープンするドキュメント編集用のNoteEditorを準備するインターフェース
    public static interface IPrepareDocumentEditor
	{
		public NtDocumentEditor createDocumentEditor();
	}

    /**
     * Creates a new note from the current local document by way of DvmUtil.newNoteTemplate, then
     * opens it in place of the current one. Nothing happens when there is no document, no document
     * ID, or the document lives on a drive.
     */
    private void newDocTemplateFromCurrent(final NtNoteTemplateSettings settings, final PBE encryptor,
                                            final boolean updateThumbnail)
    {
        final NtDocument document = getDocument();
        if(document == null)
        {
            return;
        }

        final String orgDocId = document.getDocumentID();
        final String orgDriveId = document.getDriveID();
        if (orgDocId == null)
        {
            return;
        }

        // Only local documents go on from here. A non-null drive ID ends the call, so orgDriveId
        // is always null from this point on.
        if (orgDriveId != null)
        {
            return;
        }

        // The current document is flagged to save when it is closed, so that a newly opened note
        // is kept when it is replaced by the template.
        if ( DvmUtil.isNewOpenDocument(orgDriveId, orgDocId) )
        {
            document.setSaveOnEnd(true);
        }

        genericEditDocument(new IPrepareDocumentEditor()
        {
            @Override
            public NtDocumentEditor createDocumentEditor()
            {
                NtDocumentEditor newEditor = (NtDocumentEditor) DvmUtil.newNoteTemplate(orgDriveId, orgDocId, settings, updateThumbnail);

                // A null editor is turned into an exception so that the load ends through the
                // failure path, and the error message below is shown.
                if(newEditor == null)
                {
                    throw new CmException("cannot create document editor from template.");
                }

                if (encryptor != null)
                {
                    newEditor.setEncryptor(encryptor);
                }

                return newEditor;

            }
        }, NtEditorWindowController.DiscardOption.Auto, NtEditorWindowController.EditOperation.Edit, null,
        new ILoadCompleted()
        {
            public void onDocumentCompleted(boolean isSucceeded, Throwable e)
            {
                if (!isSucceeded) {
                    showLoadErrorMessage(e, "NtEditorWindowController.newDocTemplateFromCurrent", R.string.Editor_NoteTemplate_Create);
                }
            }
        }
        , true);
    }

    /**
     * 履歴タブの選択において、参照モードなら確認ダイアログを表示
     * @param item Mruのエントリ
     */
    private static void selectReadonlyAndOpenDocument(final NtMRUDocList.Item item, final boolean retry) {
        // The negative button opens the note for writing by clearing its read-only flag first.
        // Either button then opens the note with checkRO false, so this dialog is not shown again
        // for the same pick.
        CmUtils.selectDialog(
                NtEditorWindowController.getCurrentActivity(),
                R.string.Msg_HistoryTab_OpenNote_Description,
                R.string.Msg_HistoryTab_OpenNote_Title,
                R.string.Msg_HistoryTab_OpenNote_ReadOnly,
                R.string.Msg_HistoryTab_OpenNote_ReadWrite,
                new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        // Only the negative (read/write) choice changes the history entry; any
                        // other button keeps read-only mode.
                        if (DialogInterface.BUTTON_NEGATIVE == which) {
                                NtMRUDocList.getInstance().setReadOnly(item, false); // 参照モード解除
                        }
                        openDocumentFromTab(item, retry, false);
                }
            }, false);
    }

    /**
     * 履歴タブ から ドキュメントを開く
     * @param item Mruのエントリ
     * @param retry 表示中のドキュメントを開くかどうか
     * @param checkRO 参照モードをチェックするか
     */
    public static void openDocumentFromTab(final NtMRUDocList.Item item, boolean retry, boolean checkRO) {

        // 選択アイテムがない場合は何もしない
        if (item == null) {
            return;
        }

        NtEditorWindowController editorWindow = NtEditorWindowController.getInstance();
        editorWindow.getEditorDelegate();
        String curDocId = null;
        String curDriveId = null;
        NtDocument document = editorWindow.getDocument();

        if ( document != null ) {
            curDocId = document.getDocumentID();
            curDriveId = document.getDriveID();
            // With retry true, the document already shown is reloaded instead of being skipped.
            if ((!retry) && item.docId().equals(curDocId))
            {
                return;
            }
        }

        if (checkRO && item.isReadOnly()) {
            selectReadonlyAndOpenDocument(item, retry);
        } else {
            // The outgoing document is flagged to save on close before it is replaced by the
            // history entry.
            if (document != null && DvmUtil.isNewOpenDocument(curDriveId, curDocId)) {
                document.setSaveOnEnd(true);
            }
            editorWindow.editNoteInDriveFromHistory(editorWindow, item, NtEditorWindowController.getCurrentActivity());
        }
    }

    /**
     * @brief ドキュメントをオープンする
     * @param driveId ドライブID
     * @param docId ドキュメントID
     * @param pageId ページID
     * @param isReadOnly 読込専用で開くかどうか
     * @param operation 要求動作
     */
    public static void openDocument(final String driveId, final String docId, final String pageId, final boolean isReadOnly, final EditOperation operation)
    {
        final NtEditorWindowController editorWindow = NtEditorWindowController.getInstance();
        if(editorWindow == null)
        {
            return;
        }

        // The IDs travel with the load as extra data in the options passed to genericEditDocument.
        CmContext options = new CmContext();
        options.setExtData("driveId", driveId);
        options.setExtData("docId", docId);
        options.setExtData("pageId", pageId);

        // If the same document is already open, this call may jump to the page and then returns,
        // with no reload.
        if (editorWindow.isEdittingDocument(driveId, docId, pageId))
        {
            return;
        }
        else
        {
            NtDocument document = editorWindow.getDocument();
            if(document != null && DvmUtil.isNewOpenDocument(document.getDriveID(), document.getDocumentID()))
            {
                document.setSaveOnEnd(true);
            }
        }

        editorWindow.genericEditDocument(new IPrepareDocumentEditor()
        {
            @Override
            public NtDocumentEditor createDocumentEditor()
            {
                // A null docId makes the prepare step give no editor, so the load ends without
                // opening anything.
                if(docId == null)
                {
                    return null;
                }

                return editorWindow.getDriveDocumentEditor(docId, driveId, isReadOnly);
            }
        }, DiscardOption.Auto, operation, null, new ILoadCompleted()
        {
            @Override
            public void onDocumentCompleted(boolean isSucceeded, Throwable e)
            {
                if(!isSucceeded || e != null)
                {
                    // The history source follows driveId: null means LOCAL, and anything else
                    // means SDRIVE.
                    final NtMRUDocList.FeedFrom from = (driveId == null) ? NtMRUDocList.FeedFrom.LOCAL : NtMRUDocList.FeedFrom.SDRIVE;
                    NtMRUDocList.getInstance().addUsedDoc(driveId, docId, docId, isReadOnly, from);
                }

                // The remembered note mode is reset after every load, whether it succeeded or
                // failed.
                editorWindow._prevNoteMode = NtNoteController.NoteMode.NONE;
            }
        }, false, options);
    }



    /**
     * オープンするドキュメントが開いているかを検索する
     * 開いているドキュメントはページにジャンプ処理も行う
     * @param driveId
     * @param docId
     * @param pageId
     * @return 開いているかどうか
     */
    public boolean isEdittingDocument(String driveId, String docId, String pageId)
    {
        NtDocument doc = getDocument();
        if(doc != null && CmUtils.equalsString(driveId, doc.getDriveID()) && CmUtils.equalsString(docId, doc.getDocumentID()))
        {
            if (CmUtils.isValidString(pageId))
            {
                if ( !processInhibitCommand(NtCommand.CMD_PAGE_JUMP) )
                {
                    CmContext options = new CmContext();
                    options.setExtData("pageIndex", pageId);

                    performCommand(NtCommand.CMD_PAGE_JUMP, options);
                }
            }
            return true;
        }

        return false;
    }

    /**
     * 履歴タブからSDrive上のノートを編集する
     * @param editorWindow
     * @param item Mruのアイテム
     * @param syncActivity
     */
    public void editNoteInDriveFromHistory(final NtEditorWindowController editorWindow,
                                           final NtMRUDocList.Item item, FragmentActivity syncActivity)
    {
        final String mruDocId = item.docId();
        // An entry that has a local ID is opened as a local document, so its drive ID is ignored.
        final String mruDriveId = item.hasLocalId() ? null : item.driveId();

        NoteListViewFragment.editNoteInDrive(_editorPage.getActivity(), mruDriveId, mruDocId, item.isReadOnly(), new NoteListViewFragment.IDriveDocumentEditorOpener()
        {
            @Override
            public void openDriveDocumentEditor(final String copiedDocID, final String docID, final String driveID, final boolean isReadOnly)
            {
                editorWindow.genericEditDocument(new IPrepareDocumentEditor()
                {
                    @Override
                    public NtDocumentEditor createDocumentEditor()
                    {
                        if(docID == null) return null;

                        return editorWindow.getDriveDocumentEditor(docID, driveID, isReadOnly);
                    }
                }, DiscardOption.Auto
                , EditOperation.FromHistory, item, new ILoadCompleted()
                {
                    @Override
                    public void onDocumentCompleted(boolean isSucceeded, Throwable e)
                    {
                        if(!isSucceeded || e != null)
                        {
                            // On failure the history selection goes back to this entry.
                            NtMRUDocList.getInstance().setCurentSelection(item);
                        }

                        editorWindow._prevNoteMode = NtNoteController.NoteMode.NONE;
                    }
                }, false);
            }

            @Override
            public void onCancel() {
                // Cancel goes through the same path with a null docID. The prepare callback then
                // yields a null editor, and the completion callback still resets the note mode.
                openDriveDocumentEditor(null, null, null, false);
            }
        }, false);
    }

    /**
     * SDrive上のドキュメントを取得する
     * @param docID
     * @param driveID
     * @param isReadOnly
     * @return ドキュメントエディタ
     */
    NtDocumentEditor getDriveDocumentEditor(String docID, String driveID, boolean isReadOnly)
    {
        final Mutable<NtDocumentEditor> editor = new Mutable<NtDocumentEditor>(null);

        DvmUtil.sdDocumentManager(driveID).editDocument(docID, isReadOnly, new SdSuccessBlock()
        {
            @SuppressWarnings("unchecked")
            @Override
            public Void call() throws Exception
            {
                Map<String,Object> arg = (Map<String,Object>)getArgument();
                editor.setValue((NtDocumentEditor) arg.get("editor"));
                return null;
            }}, new SdFailureBlock()
            {
                public Void call() throws Exception
                {
                    // The error is shown on the UI thread, because the failure block may run on
                    // another thread.
                    CmTaskManager.getInstance().runOnUIThread(new Runnable()
                    {

                        @Override
                        public void run()
                        {
                            CabinetUtils.sdErrorAnalize(_editorPage.getActivity(), getArgument());
                        }
                    });
                    return null;
                }
            });
        return editor.getValue();
    }

    private void handlePutInParts(CmContext options)
    {
        if ( null != _editorPage )
        {
            _editorPage.addPartsFromLibrary(options);
        }
    }

    private void handlePutInShape(CmContext options)
    {
        if ( null != _editorPage )
        {
            _editorPage.addShape(options);
        }
    }

    private void handleSelectPhotoLibrary(CmContext options)
    {
        if ( null != _editorPage )
            _editorPage.selectImageAndAddUnit();
    }

    private void handleTakeAPicture(CmContext options)
    {
        if ( null != _editorPage )
            _editorPage.captureImageAndAddUnit(true);
    }

    private void handleSelectVideo(CmContext options)
    {
        if ( null != _editorPage )
            _editorPage.selectVideoAndAddUnit(true);
    }

    private void handleTakeAVideo(CmContext options)
    {
        if ( null != _editorPage )
            _editorPage.captureVideoAndAddUnit( true, true );
    }

    public void handleAddVideoUnit( final CmContext options )
    {
        UnVideoUtils.handleAddVideoUnit(options,this);
    }

    private void handleAddUnitFromServer( CmContext options )
    {
        // add file from Server.
        CsDCUserInfoSettings        cInfoSettings   =   CsDCUserInfoSettings.getInstanceFromSystemSettings();
        if ( cInfoSettings == null )    return;
        CsDCUserInfo                cInfo           =   cInfoSettings.getUserInfo();
        if ( cInfo == null ) return;

        getEditorDelegate().closeDetailWindowAndEnsurePenMode();

        MfFileListDialog        df  =   MfFileListDialog.newInstance( false,cInfo.userId,false );
        df.safeShow( MfFileListDialog.class.getSimpleName() );
    }

    private void handleReadWebPage(CmContext options)
    {
        if ( null != _editorPage )
        {
            _editorPage.addWebPage();
        }
    }

    /**
     * Text extraction needs the mazec input method. If mazec is not the active one, a temporary
     * view is attached and the input method is switched to mazec only for the duration of the
     * extraction. The second Runnable then detaches the view again.
     */
    private void handleConvertText(final TextLineExtractType type)
    {
        if (NtMazecImsManager.isUseMazec())
        {
            TextLineExtractorManager.textLineExtract(type);
        }
        else
        {
            final INtEditor editor = getEditorDelegate();
            final ViewForSoftInput viewForSI = new ViewForSoftInput(editor.getActivity());
            editor.attachViewForSoftInput(viewForSI);
            NtMazecImsManager.getInstance().temporarilyChangeImeToMazec(viewForSI, new Runnable() {
                @Override
                public void run() {
                    TextLineExtractorManager.textLineExtract(type);
                }
            }, new Runnable() {
                @Override
                public void run() {
                    editor.detachViewForSoftInput(viewForSI);
                }
            });
        }
    }

    /**
     * 白紙メモ用紙追加
     */
   private void  handlePaperSelect(CmContext options,Integer titleid)
   {
       FragmentManager fmanager = _editorPage.getActivity().getSupportFragmentManager();
       // The same tag is used for both the initializing alert and the sheet dialog. While either
       // one is showing, a second request does nothing.
       Fragment fragment = fmanager.findFragmentByTag(NtEditorWindowController.class.getSimpleName() + "#" + "handlePaperSelect");
       if(fragment != null)
       {
           return;
       }

       closeDetailWindowAndEnsurePenMode();

       int libSheetVer = NtUserDefaults.getInstance().getIntValue("LibraryTemplateVersion", -1);
       // The sheet library is only offered at template version 4. With any other value, including
       // -1 when nothing is stored, an "initializing" notice is shown instead.
       if(libSheetVer != 4)
       {
           Resources res = _editorPage.getActivity().getResources();
           AlertDialog.Builder alertBuilder = CmUtils.createAlertDialog(NtEditorWindowController.getCurrentActivity());
           alertBuilder.setTitle(res.getString(R.string.Library_Sheet_Title));
           alertBuilder.setMessage(res.getString(R.string.Library_Msg_Initializing));
           alertBuilder.setPositiveButton(res.getString(R.string.Msg_OK), null);

           UiAlertDialog dialog = new UiAlertDialog(alertBuilder);
           dialog.show(fmanager, "NtEditorWindowController" + "#" + "handlePaperSelect");

           return;
       }

       LibrarySheetViewDialog dialog = new LibrarySheetViewDialog();
       dialog.setTitleId(titleid);
       dialog.setCmContext(options);

       // The sheet dialog is given the drive of the last selected history item.
       String driveID = NtMRUDocList.getInstance().getLastSelectedItem().driveId();
       dialog.setDriveId(driveID);

       dialog.show(fmanager, "NtEditorWindowController" + "#" + "handlePaperSelect");
   }



    private void handleSelectDocNewPage(CmContext options)
    {
        closeDetailWindowAndEnsurePenMode();

        // The current document is excluded so that it cannot be picked as the source of its own
        // new page.
        ArrayList<String> exclude = new ArrayList<String>();
        exclude.add(_document.getDocumentID());
        final ScSelectNote dlg = new ScSelectNote(R.string.Title_SelectNote, exclude);
        dlg.setEdittingDocId(_document.getDocumentID());
        dlg.setOnClosedListener(new UiDialog.OnClosedListener()
        {
            @Override
            public void onDialogClosed(String tag, Bundle params, boolean doneAction)
            {
                // [OK]ボタンで閉じられた
                if (doneAction)
                {
                    NtNoteController mainSheetController = getMainSheet();
                    if(mainSheetController != null)
                    {
                        // Runs only when the dialog was closed with OK and a main sheet exists.
                        mainSheetController.addPageWithDoc(dlg.DocumentID, dlg.DriveID);
                    }
                }
            }
        });

        // ダイアログ表示
        dlg.show(_editorPage.getActivity().getSupportFragmentManager(), "ScSelectNote");
    }


    private void handleInsertDocument(CmContext options)
    {
        closeDetailWindowAndEnsurePenMode();

        final FragmentActivity activity = _editorPage.getActivity();

        final MainActivity.FileSelectionAssistant fsa = new MainActivity.FileSelectionAssistant(MainActivity.getHayabusaDocExt());
        UiFileSelectDialog.selectFile(fsa.getInitialDir(), fsa.getExtensions(), true, 0, activity.getSupportFragmentManager(), new UiFileSelectDialog.IFileSelectionResult()
        {
            @Override
            public void fileSelected(File file, File initialDir)
            {
                fsa.saveInitialDir(initialDir);
                if(file != null)
                {
                    doImportFile(activity, file);
                }
            }
        });
    }

    private void handleInsertPdf(CmContext options)
    {
        closeDetailWindowAndEnsurePenMode();

        final FragmentActivity activity = _editorPage.getActivity();
        final MainActivity.FileSelectionAssistant fsa = new MainActivity.FileSelectionAssistant(".pdf");
        UiFileSelectDialog.selectFile(fsa.getInitialDir(), fsa.getExtensions(), true, 0, activity.getSupportFragmentManager(), new UiFileSelectDialog.IFileSelectionResult()
        {
            @Override
            public void fileSelected(File file, File initialDir)
            {
                fsa.saveInitialDir(initialDir);
                if(file != null)
                {
                    doImportFile(activity, file);
                }
            }
        });
    }

    private void handleInsertAudio(CmContext options)
    {
        closeDetailWindowAndEnsurePenMode();

        final FragmentActivity activity = _editorPage.getActivity();
        final MainActivity.FileSelectionAssistant fsa = new MainActivity.FileSelectionAssistant(".m4a");
        UiFileSelectDialog.selectFile(fsa.getInitialDir(), fsa.getExtensions(), true, 0, activity.getSupportFragmentManager(), new UiFileSelectDialog.IFileSelectionResult()
        {
            @Override
            public void fileSelected(File file, File initialDir)
            {
                fsa.saveInitialDir(initialDir);
                if(file != null)
                {
                    // A new options object carries only the chosen file path to the sound-unit
                    // command. The options passed into the handler are not forwarded.
                    CmContext options = new CmContext();
                    options.setExtData("importFilePath", file.getAbsolutePath());
                    getCommandManager().execCommand(NtCommand.CMD_SOUND_UNIT_ADD_FROM_FILE, options);
                }
            }
        });
    }

    /**
     * Imports the file through ImportActivity. The insertDocument extra marks the import as an
     * insert into the open document rather than the creation of a new note.
     */
    public static void doImportFile(FragmentActivity activity, File file)
    {
        Intent intent = new Intent(activity, ImportActivity.class);
        intent.setAction(Intent.ACTION_VIEW);
        intent.setData(CmUtils.getUriFromFileForImport(file, activity));
        intent.putExtra("insertDocument", true);
        activity.startActivity(intent);
    }

    /**
     * Builds a page from coverParam and puts it in front of the first page of the restored model,
     * so that it becomes the front cover. It then applies the model with changeType. A null
     * statePath does nothing.
     */
    private void addCover(final CmContext options, final LibrarySheetViewDialog.SheetChangeType changeType, final File statePath) {

        NtPageController.CreateModelParams createModelParams = (NtPageController.CreateModelParams) options.getExtData("coverParam");
        if (statePath != null) {
            IModelManager modelManager = ModelManagerFactory.restoreModelManager(statePath);
            IModel model = NtDocumentTemplate.newPage(modelManager, createModelParams);
            IModel rootModel = modelManager.getRootModel();
            IModel child = rootModel.getFirstChild();
            // When the root has no children, child is null here, and the new page is inserted
            // before nothing.
            rootModel.insertBefore(child, model);
            applyFormTemplateFromModelManager(modelManager, changeType);
            modelManager.close();
        }
    }

    private boolean applyFormTemplateFromStatefile(File statePath, LibrarySheetViewDialog.SheetChangeType changeType)
    {
        boolean isSuccess = false;
        // The restored manager is always closed, even when applying the template throws. A manager
        // that cannot be restored counts as failure.
        IModelManager modelManager = ModelManagerFactory.restoreModelManager(statePath);
        if (modelManager != null) {

            try
            {
                isSuccess = applyFormTemplateFromModelManager(modelManager, changeType);
            }
            finally
            {
                modelManager.close();
            }
        }

        return isSuccess;
    }

    private boolean applyFormTemplateFromModelManager(IModelManager srcModelManager, LibrarySheetViewDialog.SheetChangeType changeType)
    {
        if(srcModelManager == null)
        {
            return false;
        }

        return _document.getMainSheet().applyFormTemplate(srcModelManager, changeType);
    }

    private void handleApplySheetTemplate(final CmContext options)
    {
        // Runs on a background task under the key "RestoringPage". Any earlier run with that key
        // is cancelled first, so only the latest sheet choice is applied.
        CmTaskManager.getInstance().cancelAndEnsureRunOnBackground("RestoringPage"
                ,new Runnable()
                {
                    @Override
                    public void run() {
                        File statePath = (File) options.getExtData("storageFile");
                        LibrarySheetViewDialog.SheetChangeType changeType = (LibrarySheetViewDialog.SheetChangeType) options.getExtData("sheetChangeType");
                        if (changeType == LibrarySheetViewDialog.SheetChangeType.AddCover) {
                            NtDocumentSettings settings = (NtDocumentSettings) getInstance().getDocument().getDocumentSettingsForType("MMJNtDocumentSettings");
                            // If the document already has a front cover, the request is handled as
                            // ChangeCover, so the existing cover is replaced rather than a second
                            // one being added.
                            if(settings != null && settings.hasFrontCover() ) {
                                addCover(options, LibrarySheetViewDialog.SheetChangeType.ChangeCover, statePath);
                            } else {
                                addCover(options, changeType, statePath);
                            }
                        } else {
                            applyFormTemplateFromStatefile(statePath, changeType);
                        }
                    }
                }
                , null
                , null
        );
    }

    /**
     * Counts the pages stored in a state file. Any error while counting gives 0, a file that
     * cannot be restored also gives 0, and the manager is closed in every case.
     */
    public int pageCountFromStatefile(File fileStorage)
    {
        int pageCount = 0;

        IModelManager mm = ModelManagerFactory.restoreModelManager(fileStorage);
        if (mm != null) {
            try {
                pageCount = pageCountFromModelManager(mm);
            } catch (Exception e)
            {
                CmLog.error(e, "pageCountFromStateFile ERROR!");
                pageCount = 0;
            } finally {
                mm.close();
            }
        }
        return pageCount;
    }

    /**
     * Pages are the direct children of the root model. For example, a root with three children
     * counts 3, and a root with no children counts 0.
     */
    private int pageCountFromModelManager(IModelManager srcModelManager)
    {
        IModel rootModel = srcModelManager.getRootModel();

        IModel child = rootModel.getFirstChild();
        int pageCount = 0;
        while (child != null)
        {
            pageCount++;
            child = child.getNextSibling();
        }

        return pageCount;
    }

}
