package com.zenvitec.nt;

import com.zenvitec.cm.CmContext;
import com.zenvitec.cm.CmEventListener;
import com.zenvitec.cm.CmException;
import com.zenvitec.cm.CmLog;
import com.zenvitec.cm.CmTaskManager;
import com.zenvitec.cm.CmUtils;
import com.zenvitec.cm.SizeF;
import com.zenvitec.cm.UiTimer;
import com.zenvitec.df.controller.ControllerContext;
import com.zenvitec.df.controller.IOwnerView;
import com.zenvitec.df.model.IModel;
import com.zenvitec.forSchool.ScSchoolManager;
import com.zenvitec.media.MediaUploadManager;
import com.zenvitec.media.MediaUploadManager2;
import com.zenvitec.media.voice.controller.VcRecordingsController;
import com.zenvitec.noteanytime.EditorActivity;
import com.zenvitec.noteanytime.FrameLayoutDetectableSoftInput;
import com.zenvitec.noteanytime.R;
import com.zenvitec.ns.NsCollaboManager;
import com.zenvitec.nt.doceditor.NtDocumentEditor;
import com.zenvitec.ui.flexible.FxManager;
import com.zenvitec.un.sound.UnSoundUnitRecorder;
import com.zenvitec.un.text.UnTextUnitStateManager;
import java.util.Map;

// Manages the editor window: creating and attaching it, opening and closing documents,
// and the user-drawing tracking.
public class NtEditorWindowController
        implements
        ICommandProcessor,
        FrameLayoutDetectableSoftInput.OnShowHideSoftInputListener
{
    public static enum DiscardOption
    {
        Auto,
        Yes,
        No,
    };
    public static enum EditOperation
    {
        New,				// 新規
        Copy,				// ファイル複製新規
        Template,			// テンプレート
        Edit,				// 編集
        Reload,
        Import,				// インポート
        PDF,				// PDF
        Restore,			// リストア(Restore)
        Welcome,			// Welcomeページ新規作成
        FirstNew,
        StartGuide,
        Collaborize,
        UncollaborizeForCollaborize,
        FromHistory,		// 履歴一覧からのオープン
        DeliverCollaborize,
        ImportAudioNew,		// 音声含む新規
        TemplateForBlankPaper,			// テンプレートから白紙新規
        CopyForBlankPaper,				// 既存Noteから白紙新規
    };
    public static interface ILoadCompleted
    {
        void onDocumentCompleted(boolean success, Throwable error);
    };
    public static interface IPrepareDocumentEditor
    {
        public NtDocumentEditor createDocumentEditor();
    }

    static private final String JPEG_EXT = ".JPG";

    private boolean _navibarClosedByProgram;
    static private NtEditorWindowController _windowController;
    private NtNoteController.NoteMode _prevNoteMode = NtNoteController.NoteMode.NONE;

    private NtRetainData _retainData = null;

    private INtEditor _editorPage;

    private UiTimer m_userDrawingFlagResetTimer = null;
    private int m_userDrawingCount = 0;
    private boolean m_userDrawingFlag = false;

    private final int MMJNT_USER_DRAWING_RESET_ELAPSE = 3000; // ユーザータイマーFireまでの時間3s

    public CmEventListener<Void> UserDrawingStartEvent = new CmEventListener<>();
    public CmEventListener<Void> UserDrawingEndEvent = new CmEventListener<>();
    UserDrawingResetTimerFired mUserDrawingResetTimerFired = null;
    class UserDrawingResetTimerFired implements Runnable
    {
		@Override
		public void run()
		{
            // The flag check makes the end event fire at most once per drawing session, however
            // many times the timer fires.
            if( m_userDrawingFlag )
            {
                m_userDrawingFlag = false;
                onUserDrawingEnd();     // Fire
                NtEditorWindowController.this.UserDrawingEndEvent.fire(null);
            }
        }
    }

    private NtDocument _document;

    private NtCommandManager _commandManager;

    private NtEditorWindowController(EditorActivity out)
    {
        this._document = null;

        _commandManager = new NtCommandManager(this);
        _editorPage = out;

        m_userDrawingFlagResetTimer = new UiTimer();
    }

    /**
     * There is one controller per process. A later activity only replaces the editor page and
     * clears the previous note mode, so the open document and command manager carry over.
     */
    public static NtEditorWindowController createInstance(EditorActivity out)
    {
        if (_windowController == null)
        {
            _windowController = new NtEditorWindowController(out);
        }
        else
        {
            _windowController._editorPage = out;
            _windowController._prevNoteMode = NtNoteController.NoteMode.NONE;
        }
        //ソフトキーボード関連のリスナーを指定
        _windowController._editorPage.setOnShowHideSoftInputListener(_windowController);

        return _windowController;
    }

    /**
     * View が Destroy した時、
     * _windowController から EditorActivity をデタッチする
     */
    public void detachView(EditorActivity out)
    {
        // Only the attached activity can detach itself, so a stale activity being destroyed does
        // not unhook a newer one.
        if (_editorPage ==out){
            _editorPage.setOnShowHideSoftInputListener(null);
            _editorPage = null;
        }
    }

    public static NtEditorWindowController getInstance()
    {
        return (_windowController);
    }

    /**
     * With bClear set, the stored mode is handed out once and then reset to NONE.
     */
    public NtNoteController.NoteMode getPrevNoteMode(boolean bClear) {
        NtNoteController.NoteMode noteMode = _prevNoteMode;
        if(bClear) {
            _prevNoteMode = NtNoteController.NoteMode.NONE;
        }
        return noteMode;
    }

    private void showLoadErrorMessage(final Throwable e, final String logText, final int errorMessageTitleID)
    {
        // A cancelled password prompt is not an error to the user, so it returns silently with no
        // log and no dialog; every other failure, including a null throwable, falls through to the
        // general error message.
        if( e != null && e instanceof CmException) {
            if (((CmException)e).getCode() == NtErrorCode.ERROR_CANCEL_PASSWORD_AUTHENTICATION.intValue()) {
                return;
            }
        }
        // UIスレッド上では表示せず、バックグラウンドから表示する
        CmTaskManager taskManager = CmTaskManager.getInstance();
        // Error reporting always happens off the UI thread: when called on the UI thread this
        // re-posts the same call to the background and returns, so the logging and modal dialog
        // below only ever run on a background thread.
        if (taskManager.isUIThread()) {
            taskManager.ensureRunOnBackground(new Runnable(){
                @Override
                public void run() {
                    NtEditorWindowController.this.showLoadErrorMessage(e, logText, errorMessageTitleID);
                }
            }, null, null);
            return;
        }
        if (null != logText) {
            if (e != null) {
                CmLog.error(e, logText);
            } else {
                CmLog.error(logText);
            }
        }
        // 一般エラーメッセージ
        String message = CmUtils.loadString(R.string.Cabinet_User_Msg_General_Error);
        // The dialog body is always the general error string; only the title varies by caller
        // through errorMessageTitleID.
        CmUtils.modalConfirmDialog(NtEditorWindowController.getCurrentActivity(), message, CmUtils.loadString(errorMessageTitleID));
    }

    public void editDocument(
        final IOwnerView ov, final NtDocumentEditor documentEditor,
        final SizeF displaySize, final EditOperation operation,
        final String currentPageID, final NtMRUDocList.ItemBase mruItem,
        final ILoadCompleted documentCompleted)
    {
        NsCollaboManager.getInstance().setDelayJumpPageId(null);
        int currentPage = -1;
        if (null != currentPageID) {
            IModel rootModel = documentEditor.getModelManager().getRootModel();
            // Only $freenote and $sharenote roots are searched for the page ID. For other roots,
            // or when no child matches, currentPage stays -1.
            String rootModelType = rootModel.getModelType();
            if ("$freenote".equals(rootModelType) || "$sharenote".equals(rootModelType)) {
                // pageIndex is the zero-based position among the root's children; for example, a
                // match on the third child gives currentPage 2.
                int pageIndex = 0;
                for(IModel node=rootModel.getFirstChild(); null != node; node = node.getNextSibling()) {
                    String childPageId = node.getPropertyAsString("pageId");
                    if(null != childPageId && currentPageID.equals(childPageId)) {
                        currentPage = pageIndex;
                        break;
                    }
                    pageIndex ++;
                }
                // Shared notes also store the page ID for a delayed jump, and it is cleared at the
                // start of every call so an earlier jump never carries over.
                if ("$sharenote".equals(rootModelType)) {
                    NsCollaboManager.getInstance().setDelayJumpPageId(currentPageID);
                }
            }
        }
        editDocument(ov, documentEditor, displaySize, operation, currentPage, mruItem, documentCompleted);
    }

    public void editDocument(
        final IOwnerView ov, final NtDocumentEditor documentEditor,
        final SizeF displaySize, final EditOperation operation, final int currentPage,
        final NtMRUDocList.ItemBase mruItem,
        final ILoadCompleted documentCompleted)
    {
        // Listeners from an earlier document are dropped before loading, so drawing events never
        // reach handlers of a closed note.
        UserDrawingStartEvent.removeAll();
        UserDrawingEndEvent.removeAll();

        final ControllerContext context = new ControllerContext();

        CmTaskManager.getInstance().ensureRunOnBackground(new Runnable() {
            @Override
            public void run() {

                // A document still open here means editDocument was called again without a close.
                // It is closed first so two documents never share _document, the command manager
                // or the drawing events.
                if (null != _document) {
                    if (null != _document.getDocumentID()) {
                        // 別のドキュメントを編集中の場合は先に閉じる
                        boolean leaveDocEditorOpened = (_document.getDocumentEditor() == documentEditor);
                        CmLog.error("NtEditorWindowController.editDocument(): called while editing other document (%s). is it Chromebook?",
                                _document.getDocumentID());
                        CmLog.debug("NtEditorWindowController.editDocument(): leaveDocEditorOpened=%s", leaveDocEditorOpened ? "true" : "false");
                        closeDocument(_document, DiscardOption.Auto, leaveDocEditorOpened);
                    }
                }
                // Reset even when no close ran, so a document with a null ID is simply dropped
                // rather than reused.
                _document = null;
                NtDocumentEditor.CLOSING = false;

                // 編集状態に変更
                documentEditor.setCurrentEditing(true);
                String srcDriveId = documentEditor.getDriveID();
                String exeDocId = documentEditor.getDocumentID();
                String slctDocId = exeDocId;
                NtMRUDocList.FeedFrom sdriveFeedFrom;
                if( null == srcDriveId )
                {
                    sdriveFeedFrom = NtMRUDocList.FeedFrom.LOCAL;
                }
                else
                {
                    sdriveFeedFrom = NtMRUDocList.FeedFrom.SDRIVE;
                }

                boolean isReadOnly = false;
                // The MRU entry decides which drive and document the history records. A MinItem
                // with a drive ID overrides the editor's drive, and switches to SDRIVE when its
                // doc ID differs from the executed one. An Item records its source doc ID and
                // keeps the current feed.
                if( null != mruItem )
                {
                    if( mruItem instanceof NtMRUDocList.MinItem )
                    {
                        if( null != mruItem.driveId() )
                        {
                            srcDriveId = mruItem.driveId();
                            slctDocId = mruItem.docId();
                            // slctDocId comes from the MRU item here; if docId() returned null
                            // this equals call would throw and fail the whole load.
                            if( !slctDocId.equals(exeDocId) )
                            {
                                sdriveFeedFrom = NtMRUDocList.FeedFrom.SDRIVE;
                            }
                        }
                        isReadOnly = mruItem.isReadOnly();
                    }
                    else if( mruItem instanceof NtMRUDocList.Item )
                    {
                        slctDocId = ((NtMRUDocList.Item)mruItem).srcDocId();
                        sdriveFeedFrom = NtMRUDocList.FeedFrom.KEEP_CURRENT;
                        isReadOnly = mruItem.isReadOnly();
                    }
                }
                else if(EditOperation.Restore == operation)
                {
                    sdriveFeedFrom = NtMRUDocList.FeedFrom.KEEP_CURRENT;
                }
                NtMRUDocList.getInstance().addUsedDoc(srcDriveId, exeDocId, slctDocId, isReadOnly, sdriveFeedFrom);
                _document = new NtDocument();

                // この間、自動保存を抑制します
                _document.suppressAutoSave();

                _commandManager.init();

                _document.init(documentEditor, ov, NtEditorWindowController.this, displaySize, operation, currentPage, context);

                // Cancellation is checked after init and again after restoring the current page,
                // the two long steps; returning early leaves the remaining setup to the completion
                // handler's cleanup.
                if (context.isCancelled()) {
                    return;
                }

                INtEditor editor = NtEditorWindowController.this.getEditorDelegate();
                if( null != editor )
                    editor.updateDocumentEditor(documentEditor);

                NtNoteController noteController = _document.getMainSheet();

                _document.updateControllerContext(context, noteController);

                NtPageController pageController = noteController.getCurrentPage();

                if (pageController != null)
                {
                    pageController.restoreChildren(context);
                    // 現在のページが有効になったことを通知する
                    pageController.notifyPageActivated();
                }

                if (context.isCancelled()) {
                    return;
                }

                noteController.currentPageRestored(NtEditorWindowController.getCurrentActivity());

                if (_document.isCollabo()) {
                    NsCollaboManager.getInstance().initializeOnLoadedCollaboDocument();
                }

                NtCommandManager cgr = _commandManager;

                cgr.enableCommand(NtCommand.CMD_PAGE_BACKW, NtCommandManager.Grayout.AUTO);
                cgr.enableCommand(NtCommand.CMD_PAGE_FORW, NtCommandManager.Grayout.AUTO);
                cgr.enableCommand(NtCommand.CMD_SET_NOTEMODE, NtCommandManager.Grayout.AUTO);
                cgr.enableCommand(NtCommand.CMD_CAN_NOTEMODE_VIEW, NtCommandManager.Grayout.AUTO);
                cgr.enableCommand(NtCommand.CMD_CAN_NOTEMODE_LASER, NtCommandManager.Grayout.AUTO);
                cgr.enableCommand(NtCommand.CMD_CAN_NOTEMODE_PEN, NtCommandManager.Grayout.AUTO);
                cgr.enableCommand(NtCommand.CMD_CAN_NOTEMODE_ERASER, NtCommandManager.Grayout.AUTO);
                cgr.enableCommand(NtCommand.CMD_CAN_NOTEMODE_SELECT, NtCommandManager.Grayout.AUTO);
                cgr.enableCommand(NtCommand.CMD_CAN_NOTEMODE_TEXT, NtCommandManager.Grayout.AUTO);
                cgr.enableCommand(NtCommand.CMD_DETAIL_WINDOW, NtCommandManager.Grayout.AUTO);
                cgr.enableCommand(NtCommand.CMD_SHOW_WRIST_GUARD, NtCommandManager.Grayout.AUTO);
                cgr.enableCommand(NtCommand.CMD_NEW_PAGE, NtCommandManager.Grayout.AUTO);
                cgr.enableCommand(NtCommand.CMD_MEMORY_LOCATION, NtCommandManager.Grayout.AUTO);


                cgr.enableCommand(NtCommand.CMD_VC_START_RECORDING, NtCommandManager.Grayout.AUTO);
                cgr.enableCommand(NtCommand.CMD_VC_ADD_INDEX, NtCommandManager.Grayout.AUTO);

                UnTextUnitStateManager.sharedInstance().onDocumentEditStart();
                NtUnitStateManager.sharedInstance().onDocumentEditStart();

                MediaUploadManager.SharedInstance().onDocumentEditStart();
                MediaUploadManager2.SharedInstance().onDocumentEditStart();
            }
        }, context, new CmTaskManager.IOnCompleted() {
            @Override
            public void onCompleted(Throwable error) {
                boolean success = true;

                // On failure or cancellation the document is torn down. A password cancel closes
                // it with Auto and keeps changes the user might want; any other error discards it
                // with Yes.
                if (null != error || context.isCancelled())
                {
                    // パスワード認証がキャンセルされた場合
                    if (null != error && error instanceof CmException
                            && ((CmException)error).getCode() == NtErrorCode.ERROR_CANCEL_PASSWORD_AUTHENTICATION.intValue()) {
                        // If _document was never created, the editor alone is closed or discarded
                        // through the static helpers.
                        if (_document != null) {
                            closeDocument(DiscardOption.Auto);
                        } else {
                            NtEditorWindowController.closeLastEditingDocument(documentEditor);
                        }
                    } else {
                        if (_document != null)
                        {
                            try {
                                closeDocument(DiscardOption.Yes);
                            } catch (Throwable th) {
                                CmLog.error(th, "NtEditorWindowController.editDocument(): closeDocument error.");
                                UserDrawingStartEvent.removeAll();
                                UserDrawingEndEvent.removeAll();
                                _document = null;
                            }
                        }
                        else
                        {
                            NtEditorWindowController.discardLastEditingDocument(documentEditor);
                        }
                    }

                    success = false;
                }

                if(documentCompleted != null)
                {
                    documentCompleted.onDocumentCompleted(success, error);
                }

                // この下で自動保存を再開しています。
                if (_document != null)
                {
                    // ドキュメント編集が完了し、一定時間空いてから自動保存を再開します
                    _document.permitAutoSave(2000);
                }

                // 音声付ノートの新規作成の場合，プレーヤーバーを表示する
                if(operation == EditOperation.ImportAudioNew)
                {
                    CmTaskManager.getInstance().safeRunOnUIThread(new Runnable() {
                        @Override
                        public void run() {
                            NtEditorWindowController windowController = NtEditorWindowController.this;
                            windowController.showPlayerBar(true);
                            windowController.getPlayerBar().didAddTicket();
                        }
                    });
                }
                // ヘルプダイアログ表示
                if (_document != null) {
                    INtEditor editor = NtEditorWindowController.this.getEditorDelegate();
                    if (null != editor) {
                        FxManager fxmanager = editor.getFxmanager();
                        if (null != fxmanager) {
                            if (_document.isCollabo()) {
                                fxmanager.launchHelp(FxManager.FxHelpId.MMJFX_HELP_GROUP_SHARE_NEW);
                            } else {
                                fxmanager.launchHelp(FxManager.FxHelpId.MMJFX_HELP_GROUP_SHARE);
                            }
                        }
                    }
                }
            }
        });
    }

    public void genericEditDocumentInDrive(
        final IPrepareDocumentEditor prepareEditor,
        final DiscardOption discardOption,
        final EditOperation editOption,
        final NtMRUDocList.ItemBase mruItem,
        final NtEditorWindowController.ILoadCompleted documentCompleted,
        boolean closeEditorOnError)
    {
        final GenericEditDocumentCompleted completedHandler = new GenericEditDocumentCompleted(documentCompleted, closeEditorOnError);

        // The catch handles failures when scheduling the task; errors inside the task go to
        // completedHandler.
        try
        {
            // Unlike genericEditDocument, this always runs in a new background task and opens
            // without a page ID. A null editor throws, and the exception reaches completedHandler
            // with the error.
            CmTaskManager.getInstance().runOnBackground(new Runnable() {
                @Override
                public void run() {
                    INtEditor out = NtEditorWindowController.this.getEditorDelegate();
                    out.closeDetailWindow();
                    closeDocument(discardOption);   // 現在編集しているNoteを閉じる

                    NtDocumentEditor docedit = prepareEditor.createDocumentEditor();

                    if (null == docedit)
                    {
                        throw new CmException("DocumentEditor creation error.");
                    }

                    // 表示
                    NtEditorWindowController.this.editDocument(
                        out.getOwnerView(),
                        docedit,
                        out.getDisplaySize(),
                        editOption,
                        null,
                        mruItem,
                        completedHandler);
                }
            }, completedHandler);
        }
        catch (Throwable e)
        {
            completedHandler.onCompleted(e);
        }
    }

    public void genericEditDocument(
        final IPrepareDocumentEditor prepareEditor,
        final DiscardOption discardOption,
        final EditOperation editOption,
        final NtMRUDocList.ItemBase mruItem,
        final NtEditorWindowController.ILoadCompleted documentCompleted,
        boolean closeEditorOnError)
    {
        genericEditDocument(prepareEditor, discardOption, editOption, mruItem, documentCompleted, closeEditorOnError, null);
    }
    public void genericEditDocument(
        final IPrepareDocumentEditor prepareEditor,
        final DiscardOption discardOption,
        final EditOperation editOption,
        final NtMRUDocList.ItemBase mruItem,
        final NtEditorWindowController.ILoadCompleted documentCompleted,
        boolean closeEditorOnError,
        CmContext options)
    {
        final GenericEditDocumentCompleted completedHandler = new GenericEditDocumentCompleted(documentCompleted, closeEditorOnError);

        try
        {
            CmTaskManager.getInstance().ensureRunOnBackground(new Runnable() {
                @Override
                public void run() {
                    INtEditor out = NtEditorWindowController.this.getEditorDelegate();
                    out.closeDetailWindow();
                    closeDocument(discardOption);   // 現在編集しているNoteを閉じる

                    NtDocumentEditor docedit = prepareEditor.createDocumentEditor();

                    // The loading-error flag is cleared only once an editor exists, so a failed
                    // creation keeps the previous error state.
                    if (null != docedit) {
                        // エラーフラグを初期化
                        out.resetNoteLoadingError();
                    }

                    if (null == docedit)
                    {
                        throw new CmException("DocumentEditor creation error.");
                    }

                    String pageId = null;
                    // options may be null; then pageId stays null and the document opens at its
                    // default page.
                    if (null != options) {
                        pageId = options.getExtData("pageId", null);
                    }

                    // 表示
                    NtEditorWindowController.this.editDocument(
                        out.getOwnerView(),
                        docedit,
                        out.getDisplaySize(),
                        editOption,
                        pageId,
                        mruItem,
                        completedHandler);
                }
            }, null, completedHandler);
        }
        catch (Throwable e)
        {
            completedHandler.onCompleted(e);
        }
    }

    /**
     * Returns the note mode the document had when closed, or NONE if there was no document or
     * sheet, so the caller can restore it later.
     */
    private static NtNoteController.NoteMode closeDocument(final NtDocument document, DiscardOption discardOption, boolean leaveDocEditorOpened) {
        NtNoteController.NoteMode noteMode = NtNoteController.NoteMode.NONE;
        if(document != null) {
            if (NtUserDefaults.getInstance().getBoolValue("forSchoolShapePenMode", false)) {
                CmTaskManager.getInstance().safeRunOnUIThread(new Runnable() {
                    @Override
                    public void run() {
                        document.getCommandManager().execCommand(NtCommand.CMD_SHAPE_PEN_MODECHANGE, null);
                    }
                });
            }

            NtNoteController noteController = document.getMainSheet();
            if(noteController != null) {
                Map<String, Object> srcInfo = noteController.getEditValueAsDictionary("srcInfo");
                // A note whose srcInfo marks it as discard when sending back to the source app is
                // always discarded, overriding the caller's option.
                if(isSendToSrcAppTarget(srcInfo) && CmUtils.toBool(srcInfo.get("discard"))) {
                    discardOption = DiscardOption.Yes;
                }
                VcRecordingsController recordingsController = noteController.getRecordingsController();
                if (recordingsController != null) {
                    recordingsController.handleCloseDocument();
                }
                UnSoundUnitRecorder.handleCloseDocument();

                noteMode = noteController.getNoteMode();
            }

            ScSchoolManager schoolManager = ScSchoolManager.sharedInstance();
            // Featured personal mode is ended before plain personal mode; it passes whether this
            // device presents.
            if (schoolManager.isFeaturedPersonalMode()) {
                boolean isPresenter = NsCollaboManager.getInstance().isPresenter();
                schoolManager.endFeaturedPersonalMode(isPresenter);
            } else if (schoolManager.isPersonalMode()) {
                schoolManager.endPersonalMode();
            }

            UnTextUnitStateManager.sharedInstance().onDocumentEditEnd();
            NtUnitStateManager.sharedInstance().onDocumentEditEnd();

            // 編集終了時にフォーカスを外す
            INtAppFrame frame = document.getAppFrame();

            if(frame != null) {
                frame.requestSetFocus(null);
            }

            // Destruction errors are only logged, so callers always go on to clear their
            // references.
            try {
                document.destroy(discardOption, leaveDocEditorOpened);
            } catch(Throwable e) {
                CmLog.error(e, "Document destruction error.");
            }
        }
        return noteMode;
    }

    public void closeDocument(DiscardOption discardOption) {
        if(_document != null) {
            // The closed note's mode is kept for getPrevNoteMode, and the listeners are cleared
            // before _document is reset.
            _prevNoteMode = closeDocument(_document, discardOption, false);

            NtEditorWindowController.this.UserDrawingStartEvent.removeAll();
            NtEditorWindowController.this.UserDrawingEndEvent.removeAll();

            _document = null;
        }
    }

}
