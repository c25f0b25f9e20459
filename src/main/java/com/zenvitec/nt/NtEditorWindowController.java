package com.zenvitec.nt;

import android.Manifest;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.graphics.Rect;
import android.net.Uri;
import android.os.Bundle;
import android.os.ResultReceiver;
import android.view.KeyEvent;
import android.view.View;
import android.view.inputmethod.EditorInfo;
import android.view.inputmethod.InputConnection;
import android.view.inputmethod.InputMethodManager;
import androidx.appcompat.app.AlertDialog;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentActivity;
import androidx.fragment.app.FragmentManager;
import com.zenvitec.cm.CmContext;
import com.zenvitec.cm.CmEventListener;
import com.zenvitec.cm.CmException;
import com.zenvitec.cm.CmLog;
import com.zenvitec.cm.CmTaskManager;
import com.zenvitec.cm.CmUtils;
import com.zenvitec.cm.ColorUtils;
import com.zenvitec.cm.ImageUtils;
import com.zenvitec.cm.PBE;
import com.zenvitec.cm.SizeF;
import com.zenvitec.cm.UiTimer;
import com.zenvitec.cm.mutable.Mutable;
import com.zenvitec.cs.dc.CsDigitalCabinetUserManager;
import com.zenvitec.cs.dc.user.CsDCUserInfo;
import com.zenvitec.cs.dc.user.CsDCUserInfoSettings;
import com.zenvitec.ctold.CtDocTagManager;
import com.zenvitec.ctold.CtFactory;
import com.zenvitec.df.controller.AttachmentsManager;
import com.zenvitec.df.controller.ControllerContext;
import com.zenvitec.df.controller.EditContext;
import com.zenvitec.df.controller.IOwnerView;
import com.zenvitec.df.controller.ISettings;
import com.zenvitec.df.model.IModel;
import com.zenvitec.df.model.IModelManager;
import com.zenvitec.df.model.ModelManagerFactory;
import com.zenvitec.dm.DmDocumentManagerCloseMode;
import com.zenvitec.dvm.DvmDriveManager;
import com.zenvitec.dvm.DvmUtil;
import com.zenvitec.forSchool.ScSchoolCommand;
import com.zenvitec.forSchool.ScSchoolManager;
import com.zenvitec.forSchool.ui.ScSelectNote;
import com.zenvitec.mazec.purchase.LbInAppPurchaseUtils;
import com.zenvitec.lb.LbLibrarySheetTemplateManager;
import com.zenvitec.mazecclient.stroke.IHandwriteStrokes;
import com.zenvitec.media.MediaUploadManager;
import com.zenvitec.media.MediaUploadManager2;
import com.zenvitec.media.video.VfEditionDef;
import com.zenvitec.media.video.dialog.MfFileListDialog;
import com.zenvitec.media.voice.audio.VcRecorder;
import com.zenvitec.media.voice.controller.VcRecordingsController;
import com.zenvitec.media.voice.controller.VcRecordingsDef;
import com.zenvitec.media.voice.controller.VcRecordingsManager;
import com.zenvitec.media.voice.ui.VcPlayerBar;
import com.zenvitec.media.voice.ui.VcPlaylist;
import com.zenvitec.noteanytime.EditorActivity;
import com.zenvitec.noteanytime.FrameLayoutDetectableSoftInput;
import com.zenvitec.noteanytime.MainActivity;
import com.zenvitec.noteanytime.ModelInfo;
import com.zenvitec.noteanytime.R;
import com.zenvitec.ns.NsCollaboCommand;
import com.zenvitec.ns.NsCollaboManager;
import com.zenvitec.ns.NsCollaboSettings;
import com.zenvitec.ns.NsShareViewCommand;
import com.zenvitec.ns.direction.NsDirectionManager;
import com.zenvitec.ns.ui.NsCollaboModeViewBase;
import com.zenvitec.nt.doceditor.NtDocumentEditor;
import com.zenvitec.nt.itemlist.NtJumpList;
import com.zenvitec.nt.notify.NtAnytimeNotifyButton;
import com.zenvitec.nt.pm.PmCentre;
import com.zenvitec.nt.pm.PmNoBrowsingMushroom;
import com.zenvitec.nt.share.NtPenStyle;
import com.zenvitec.sd.SdFailureBlock;
import com.zenvitec.sd.SdSuccessBlock;
import com.zenvitec.tle.TextLineExtractType;
import com.zenvitec.tle.TextLineExtractorManager;
import com.zenvitec.ui.CustomHoverSelectorView;
import com.zenvitec.ui.CustomMenuView;
import com.zenvitec.ui.DetailWindow;
import com.zenvitec.ui.ImportActivity;
import com.zenvitec.ui.MenuCloseEventListener;
import com.zenvitec.ui.MenuEventListener;
import com.zenvitec.ui.PopupCommand;
import com.zenvitec.ui.UiCurrentActivityManager;
import com.zenvitec.ui.UiMenuItem;
import com.zenvitec.ui.UiPaperSettingsParam;
import com.zenvitec.ui.cabinet.CabinetUtils;
import com.zenvitec.ui.cabinet.NoteListViewFragment;
import com.zenvitec.ui.cabinet.user.CabinetUserUtils;
import com.zenvitec.ui.dialog.DocumentSettings;
import com.zenvitec.ui.dialog.DocumentSettings2;
import com.zenvitec.ui.dialog.LaserPointerStyle;
import com.zenvitec.ui.dialog.PaperBackgroundPreset;
import com.zenvitec.ui.dialog.PaperSelect;
import com.zenvitec.ui.dialog.ShapeList;
import com.zenvitec.ui.dialog.ShareObjectInfoView;
import com.zenvitec.ui.dialog.SystemOption;
import com.zenvitec.ui.dialog.TextUnitAddForLabel;
import com.zenvitec.ui.dialog.UiAlertDialog;
import com.zenvitec.ui.dialog.UiDialog;
import com.zenvitec.ui.dialog.UiFileSelectDialog;
import com.zenvitec.ui.flexible.FxManager;
import com.zenvitec.ui.flexible.FxManagerDef;
import com.zenvitec.ui.library.bgimage.LibraryBgImageViewDialog;
import com.zenvitec.ui.library.note.LibraryNoteViewDialog;
import com.zenvitec.ui.library.sheet.LibrarySheetViewDialog;
import com.zenvitec.un.bgimage.UnBGImageUnit;
import com.zenvitec.un.flip.UnFlipUnitContainerExtender;
import com.zenvitec.un.sound.UnSoundUnitContainerExtender;
import com.zenvitec.un.sound.UnSoundUnitRecorder;
import com.zenvitec.un.text.DataUtil;
import com.zenvitec.un.text.ITUInputConnectionClient;
import com.zenvitec.un.text.MazecAction;
import com.zenvitec.un.text.TUInputConnection;
import com.zenvitec.un.text.UnTextUnit;
import com.zenvitec.un.text.UnTextUnitStateManager;
import com.zenvitec.un.text.model.TextModel;
import com.zenvitec.un.text.model.TextPosition;
import com.zenvitec.un.text.model.TextRange;
import com.zenvitec.un.text.model.UnitStyles;
import com.zenvitec.un.video.UnVideoUtils;
import java.io.File;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Timer;
import java.util.TimerTask;
import java.util.concurrent.Callable;

public class NtEditorWindowController
        implements
        ICommandProcessor,
        FrameLayoutDetectableSoftInput.OnShowHideSoftInputListener
{
    //================================================================================
    /**
     * 破棄ログ挙動指定列挙体
     * 
     * @par 【説明】
     *      - Auto               : 文書が未編集のときのみ破棄ログを出力しない。
     *      - Yes                : 強制的に破棄ログを出力する。
     *      - No                 : 強制的に破棄ログを出力しない。
     * 
     */
    //================================================================================
    public enum DiscardOption {
          Auto                  //!< 文書が未編集のときのみ破棄ログを出力しない。
         ,Yes                   //!< 強制的に破棄ログを出力する。
         ,No                    //!< 強制的に破棄ログを出力しない。
    }

	/**
	 * Closes the detail window on the attached editor page; does nothing once detachView has
	 * cleared the page.
	 */
	public void hideDetailWindow(boolean animated)
	{
		if(_editorPage != null) {
			_editorPage.closeDetailWindow();
		}
	}

	/**
	 * Asks the editor page to redraw the detail window's contents; without an attached page
	 * nothing happens.
	 */
	public void refreshDetailWindow()
	{
		if(_editorPage != null) {
			_editorPage.refreshDetailWindow();
		}
	}

	/**
	 * Re-evaluates the toolbar and hover button states through updateButtonStatus; settings
	 * dialogs and soft-input handlers call it so the hover matches the new state.
	 */
	public void hover_refresh()
	{
		if(_editorPage == null) {
			return;
		}

		_editorPage.updateButtonStatus();
	}

	/**
	 * The hover selector view is looked up in the activity layout on every call rather than
	 * cached, so it follows activity recreation; a layout without that view makes this a no-op. An
	 * editor page must be attached.
	 */
	public void hover_show()
	{
		CustomHoverSelectorView hoverView = (CustomHoverSelectorView)_editorPage.getActivity().findViewById(R.id.CustomHoverSelectorView);
		if (hoverView != null) {
			hoverView.show();
		}
	}

	public void hover_hide()
	{
		CustomHoverSelectorView hoverView = (CustomHoverSelectorView)_editorPage.getActivity().findViewById(R.id.CustomHoverSelectorView);
		if (hoverView != null) {
			hoverView.hide();
		}
	}

	/**
	 * A missing hover view counts as hidden, which lets onHideSoftInput try to show it and fail
	 * quietly.
	 */
	public boolean hover_isShow()
	{
		CustomHoverSelectorView hoverView = (CustomHoverSelectorView)_editorPage.getActivity().findViewById(R.id.CustomHoverSelectorView);
		if (hoverView == null) return false;
		return hoverView.isShow();
	}

	/**
	 * Reports whether the editor bars are open; onShowSoftInput uses this to remember whether it
	 * closed them itself.
	 */
	public boolean navibar_isOpen()
	{
		return _editorPage.isShowEditorBars();
	}

	/**
	 * Copies the hover's on-screen position into result and returns true; returns false and leaves
	 * result untouched when the layout has no hover view.
	 */
	public boolean getHoverPosition(Rect result)
	{
		CustomHoverSelectorView hoverView = (CustomHoverSelectorView)_editorPage.getActivity().findViewById(R.id.CustomHoverSelectorView);
		if (hoverView == null) {
			return false;
		}
		hoverView.getHoverPosition(result);
		return true;
	}

	/**
	 * Lets the user pick an .atdoc output file, writes the current document to it on a background
	 * task using the map from PmCentre, and reports the outcome in a dialog on the UI thread.
	 */
	public void handleExportPoisonousMushroom(CmContext ctx)
	{
		// The map is read once, before the file dialog opens, and is captured by both callbacks,
		// so the export uses the values present when the command ran.
		final HashMap<String,String> mushroomDic = PmCentre.getGenom(ctx);

		try {
			// Shared by the dialog callback and the background task; the exporter may append a
			// failure text here, which is then preferred over the generic error string.
			final StringBuffer error = new StringBuffer();
			final String title = _document.getDocumentTitle();
			
			// The assistant remembers the last folder used for .atdoc files; saveInitialDir
			// updates it once the user confirms a file.
			MainActivity.FileSelectionAssistant fsa = new MainActivity.FileSelectionAssistant(".atdoc");
			
			UiFileSelectDialog.selectFileForWrite(fsa.getInitialDir(), 
					title, fsa.getExtensions(), ".atdoc", 0, 
					_editorPage.getActivity().getSupportFragmentManager(), 
					new UiFileSelectDialog.IFileSelectionResult() {
						@Override
						public void fileSelected(final File outFile, File baseDir) { 
							// Stores the chosen folder before the export starts, so it is
							// remembered even when the export later fails.
							fsa.saveInitialDir(baseDir);

							// Only the export itself runs off the UI thread; the result dialog is
							// posted back through safeRunOnUIThreadAsync.
							CmTaskManager.getInstance().runOnBackground(new Runnable() {
								@Override
								public void run() {
									String errorMsg = null;
									
									try {
										// A true result means the file was written; a false result
										// may come with a message in error.
										boolean r = _document.exportAsHayabusadoc(
												outFile, mushroomDic, error, null,
												true,
												true,
												VcRecordingsDef.VcConvOption.SHARED, null);
			
										// Message choice: true gives the success text; false with
										// a non-empty error buffer gives that text; false with an
										// empty buffer gives the generic export error. For
										// example, a false result with "disk full" in error shows
										// "disk full".
										if (r) {
											errorMsg = CmUtils.loadString(R.string.Msg_ExportSuccess);
										}
										else if (error.length() > 0) {
											errorMsg = error.toString();
										}
										else {
											errorMsg = CmUtils.loadString(R.string.Msg_ExportError);
										}
										
										// UIスレッドで
										if (errorMsg == null) 
											return;
									}
									catch (Throwable e) {
										// Any Throwable, errors included, is logged and replaced
										// by the generic export error, so a crash inside the
										// exporter still ends with a message for the user.
										CmLog.error(e, "NtEditowWindowController#handleExportPoisonousMushroom: caught an unexpected exception.");
									
										errorMsg = CmUtils.loadString(R.string.Msg_ExportError);
									}
									finally {
										// Runs after both the normal and the exception path, so
										// the success or failure text is shown from one place; the
										// dialog title is the app_name string from the video
										// module's resources.
										if (errorMsg != null) {
											final String msg = errorMsg;
											
											CmTaskManager.getInstance().safeRunOnUIThreadAsync(new Runnable() {
												@Override
												public void run() {
													CmUtils.confirmDialog(getCurrentActivity(), 
															msg,
															CmUtils.loadString(com.zenvitec.video.R.string.app_name), 
															null);										}
											});
										}
									}
								}
							});
						}});

		}
		catch(Exception ex) {
			// Catches failures while setting up the dialog, such as reading the title; these are
			// only logged and no message reaches the user.
			CmLog.error(ex, "NtEditorWindowController.handleExportPoisonousMushroom");
		}
	}

	/**
	 * Creates the retain data on first call only; later calls return the same object until the
	 * controller itself is gone.
	 */
	public NtRetainData createRetainData()
	{
		if (_retainData == null)
			_retainData = new NtRetainData();

		return _retainData;
	}

	/**
	 * Returns null until createRetainData has run.
	 */
	public NtRetainData getRetainData()
	{
		return _retainData;
	}

	/**
	 * Static access for code without a controller reference; null when no controller exists or no
	 * retain data was created yet.
	 */
	public static NtRetainData retainData()
	{
		NtRetainData retainData = null;
		if (_windowController != null) {
			retainData = _windowController.getRetainData();
		}
			
		return retainData;
	}

	public void openCollaboModeBar()
	{
		if(_editorPage != null) {
			_editorPage.openCollaboModeBar();
		}
	}

	public void closeCollaboModeBar()
	{
		if(_editorPage != null) {
			_editorPage.closeCollaboModeBar();
		}
	}

	/**
	 * Returns null when no editor page is attached, so callers must handle a missing collaboration
	 * bar.
	 */
	public NsCollaboModeViewBase getCollaboModeBar()
	{
		if(_editorPage != null) {
			return _editorPage.getCollaboModeBar();
		}
		return null;
	}
    // メモのロード方法を定義
    public enum EditOperation
    {
          New                   //!< 新規作成
        , Copy                  //!< コピー作成
        , Template              //!< テンプレートから作成
        , Edit                  //!< 編集
        , Reload                //!< 再読み込み
        , Import                //!< インポート
        , PDF                   //!< PDFインポート
        , Restore               //!< 復元
        , Welcome               //!< はじめてのノートから作成
    	, FirstNew		  		//!< 後に空のノートを開く
		, StartGuide			//!< ガイドシート起動
		, Collaborize			//!< 共同化場合
		, UncollaborizeForCollaborize		//!< 共同化場合
		, FromHistory			//!< 履歴から作成
		, DeliverCollaborize    //!< 共同化場合です。最新のCMDIDを収集完了後に再度呼び出される場合
		, ImportAudioNew        //!< 音声シートを作成
		, TemplateForBlankPaper	//!< テンプレートから作成(白紙のメモを選択した場合)
         ,CopyForBlankPaper		//!< コピー作成(白紙のメモを選択した場合)
    };
    //================================================================================
    /**
     * 文書オープンの結果を返すためのコールバックインターフェース。
     * 
     */
    //================================================================================
    public static interface ILoadCompleted {
        /**
         * success is false when loading failed or was cancelled; error can be null on failure, as
         * when the load context was cancelled without an exception.
         */
        void onDocumentCompleted(boolean success, Throwable error);
    }
    // オープンするドキュメント編集用のNoteEditorを準備するインターフェース
    public static interface IPrepareDocumentEditor
	{
        /**
         * Runs on a background task inside genericEditDocument after the current note has been
         * closed; returning null makes the load fail with a CmException, and throwing a
         * CmException fails it the same way.
         */
        public NtDocumentEditor createDocumentEditor();
	}

    /**
     * Builds a note template from the current local note and opens it in place of the current
     * note; the encryptor, when given, is attached to the new editor and updateThumbnail is passed
     * on to the template builder.
     */
    private void newDocTemplateFromCurrent(final NtNoteTemplateSettings settings, final PBE encryptor,
                                            final boolean updateThumbnail)
    {
        final NtDocument document = getDocument();
        // Without an open document there is nothing to base a template on.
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

        // Notes stored on a drive are skipped; only local notes, whose drive id is null, go on.
        if (orgDriveId != null)
        {
            return;
        }

        // genericEditDocument closes the current note with DiscardOption.Auto before
        // newNoteTemplate reads it, so a freshly opened note is flagged to be saved first and its
        // content exists in storage when the template is built.
        if ( DvmUtil.isNewOpenDocument(orgDriveId, orgDocId) )
        {
            document.setSaveOnEnd(true);
        }

        genericEditDocument(new IPrepareDocumentEditor()
        {
            @Override
            public NtDocumentEditor createDocumentEditor()
            {
                // Runs after the current note has been closed; a null result becomes a
                // CmException, which the completion handler reports as a failed load.
                NtDocumentEditor newEditor = (NtDocumentEditor) DvmUtil.newNoteTemplate(orgDriveId, orgDocId, settings, updateThumbnail);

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
                    // Failures show the general error with the note-template title;
                    // showLoadErrorMessage stays silent when the failure was a cancelled password
                    // prompt.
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
        // Asks whether to open the history entry read-only. The negative button first clears the
        // entry's read-only flag; any button then opens the entry with checkRO false, so this
        // dialog is not shown a second time.
        CmUtils.selectDialog(
                NtEditorWindowController.getCurrentActivity(),
                R.string.Msg_HistoryTab_OpenNote_Description,
                R.string.Msg_HistoryTab_OpenNote_Title,
                R.string.Msg_HistoryTab_OpenNote_ReadOnly,
                R.string.Msg_HistoryTab_OpenNote_ReadWrite,
                new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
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

        // getInstance is used without a null check, so this may only run after createInstance.
        NtEditorWindowController editorWindow = NtEditorWindowController.getInstance();
        editorWindow.getEditorDelegate();
        String curDocId = null;
        String curDriveId = null;
        NtDocument document = editorWindow.getDocument();

        if ( document != null ) {
            curDocId = document.getDocumentID();
            curDriveId = document.getDriveID();
            // Only the document id is compared; without retry, choosing the note that is already
            // open does nothing, and with retry the same note is loaded again.
            if ((!retry) && item.docId().equals(curDocId))
            {
                return;
            }
        }

        // A read-only entry goes through the confirmation dialog first, which calls back into this
        // method with checkRO false.
        if (checkRO && item.isReadOnly()) {
            selectReadonlyAndOpenDocument(item, retry);
        } else {
            // A note that was only just opened is flagged to be saved when it closes, so it is not
            // dropped when the history entry replaces it.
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
        // Without a controller there is no editor to load into, so the request is ignored.
        final NtEditorWindowController editorWindow = NtEditorWindowController.getInstance();
        if(editorWindow == null)
        {
            return;
        }

        // The ids travel in a CmContext because genericEditDocument reads pageId from it and
        // passes it to editDocument to choose the starting page.
        CmContext options = new CmContext();
        options.setExtData("driveId", driveId);
        options.setExtData("docId", docId);
        options.setExtData("pageId", pageId);

        // If this exact note is already open, isEdittingDocument jumps to pageId when one is given
        // and no reload happens.
        if (editorWindow.isEdittingDocument(driveId, docId, pageId))
        {
            return;
        }
        else
        {
            NtDocument document = editorWindow.getDocument();
            // Same save-on-end flag as in openDocumentFromTab, set before genericEditDocument
            // closes the current note.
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
                // A null docId makes preparation fail, so the caller gets the failure callback
                // instead of an empty editor.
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
                // On failure the note is still recorded in the recent list with docId as both
                // executed and selected id, fed from LOCAL when driveId is null and from SDRIVE
                // otherwise.
                if(!isSucceeded || e != null)
                {
                    final NtMRUDocList.FeedFrom from = (driveId == null) ? NtMRUDocList.FeedFrom.LOCAL : NtMRUDocList.FeedFrom.SDRIVE;
                    NtMRUDocList.getInstance().addUsedDoc(driveId, docId, docId, isReadOnly, from);
                }

                // Clears the remembered note mode after every attempt, successful or not, so a
                // later getPrevNoteMode returns NONE.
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
        // Both the drive id and the document id must match the open note for it to count as
        // already being edited.
        NtDocument doc = getDocument();
        if(doc != null && CmUtils.equalsString(driveId, doc.getDriveID()) && CmUtils.equalsString(docId, doc.getDocumentID()))
        {
            // The jump runs only for a valid pageId and when CMD_PAGE_JUMP is not inhibited; the
            // method still returns true, since the note is already open either way.
            if (CmUtils.isValidString(pageId))
            {
                if ( !processInhibitCommand(NtCommand.CMD_PAGE_JUMP) )
                {
                    CmContext options = new CmContext();
                    // The page id is passed under the key pageIndex, which is the key the
                    // page-jump command reads.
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
        // Entries that have a local id are opened as local notes, with a null drive id, even when
        // the entry also records a drive.
        final String mruDocId = item.docId();
        final String mruDriveId = item.hasLocalId() ? null : item.driveId();

        // NoteListViewFragment.editNoteInDrive decides how the note is obtained and calls
        // openDriveDocumentEditor with the ids to load, or onCancel when the user backs out.
        NoteListViewFragment.editNoteInDrive(_editorPage.getActivity(), mruDriveId, mruDocId, item.isReadOnly(), new NoteListViewFragment.IDriveDocumentEditorOpener()
        {
            @Override
            public void openDriveDocumentEditor(final String copiedDocID, final String docID, final String driveID, final boolean isReadOnly)
            {
                // FromHistory together with the MRU item makes editDocument take its
                // NtMRUDocList.Item branch, which keeps the current feed source and uses the
                // item's source document id.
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
                        // On failure the recent list's selection is moved back to the entry the
                        // user chose.
                        if(!isSucceeded || e != null)
                        {
                            NtMRUDocList.getInstance().setCurentSelection(item);
                        }

                        editorWindow._prevNoteMode = NtNoteController.NoteMode.NONE;
                    }
                }, false);
            }

            @Override
            public void onCancel() {
                // Cancel reuses the open path with null ids: createDocumentEditor then returns
                // null, the load fails with a CmException, and the failure callback reselects the
                // entry.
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
        // Mutable lets the anonymous success block pass the editor back to this method.
        final Mutable<NtDocumentEditor> editor = new Mutable<NtDocumentEditor>(null);

        // The value is read right after editDocument returns, so the result is whatever the
        // success block stored by then; if the failure block ran instead, the result stays null.
        DvmUtil.sdDocumentManager(driveID).editDocument(docID, isReadOnly, new SdSuccessBlock()
        {
            @SuppressWarnings("unchecked")
            @Override
            public Void call() throws Exception
            {
                // The success argument is a map whose "editor" entry holds the opened editor.
                Map<String,Object> arg = (Map<String,Object>)getArgument();
                editor.setValue((NtDocumentEditor) arg.get("editor"));
                return null;
            }}, new SdFailureBlock()
            {
                public Void call() throws Exception
                {
                    // The error is analysed and shown on the UI thread, since this block may run
                    // on another thread.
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
        // Inserting parts from the library is delegated to the editor page; nothing happens when
        // no page is attached.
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
        // Photo capture is delegated to the editor page, which adds the resulting image as a unit.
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

    /**
     * Delegates to UnVideoUtils and passes this controller so the utility can reach the document
     * and the editor.
     */
    public void handleAddVideoUnit( final CmContext options )
    {
        UnVideoUtils.handleAddVideoUnit(options,this);
    }

    private void handleAddUnitFromServer( CmContext options )
    {
        // add file from Server.
        CsDCUserInfoSettings        cInfoSettings   =   CsDCUserInfoSettings.getInstanceFromSystemSettings();
        // The media server list needs a signed-in user; without stored user settings or user info
        // the command quietly does nothing.
        if ( cInfoSettings == null )    return;
        CsDCUserInfo                cInfo           =   cInfoSettings.getUserInfo();
        if ( cInfo == null ) return;

        // Closes the detail window and restores pen mode before the dialog takes over the screen.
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
     * Converts handwriting lines with TextLineExtractorManager. When mazec is the active input
     * method the extraction runs at once; otherwise a hidden input view is attached and the IME is
     * switched to mazec only for this operation.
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
            // The helper view gives the temporary IME a focusable target with its own input
            // connection, separate from any text unit.
            final ViewForSoftInput viewForSI = new ViewForSoftInput(editor.getActivity());
            editor.attachViewForSoftInput(viewForSI);
            // The first runnable performs the extraction; the second removes the helper view again
            // so it does not stay attached to the editor.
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
       // The tag is the class simple name plus "#handlePaperSelect", the same string as the
       // literal used by both show calls below, so an open sheet dialog or its notice blocks a
       // second one.
       FragmentManager fmanager = _editorPage.getActivity().getSupportFragmentManager();
       Fragment fragment = fmanager.findFragmentByTag(NtEditorWindowController.class.getSimpleName() + "#" + "handlePaperSelect");
       if(fragment != null)
       {
           return;
       }

       closeDetailWindowAndEnsurePenMode();

       // The library template version must be exactly 4; any other value, including the default -1
       // when nothing is stored, shows an initializing notice instead of the sheet list.
       int libSheetVer = NtUserDefaults.getInstance().getIntValue("LibraryTemplateVersion", -1);
       if(libSheetVer != 4)
       {
           Resources res = _editorPage.getActivity().getResources();
           AlertDialog.Builder alertBuilder = CmUtils.createAlertDialog(NtEditorWindowController.getCurrentActivity());
           alertBuilder.setTitle(res.getString(R.string.Library_Sheet_Title));
           alertBuilder.setMessage(res.getString(R.string.Library_Msg_Initializing));
           alertBuilder.setPositiveButton(res.getString(R.string.Msg_OK), null);

           // The notice uses the same tag as the sheet dialog, so repeated requests are ignored
           // while it is open.
           UiAlertDialog dialog = new UiAlertDialog(alertBuilder);
           dialog.show(fmanager, "NtEditorWindowController" + "#" + "handlePaperSelect");

           return;
       }

       // The dialog receives the command context unchanged, so keys set by the caller, such as
       // sheetChangeType for CMD_SELECTFORM_NEW_PAGE, reach the sheet selection.
       LibrarySheetViewDialog dialog = new LibrarySheetViewDialog();
       dialog.setTitleId(titleid);
       dialog.setCmContext(options);

       // The drive id comes from the last selected entry in the recent list; that entry is
       // expected to exist.
       String driveID = NtMRUDocList.getInstance().getLastSelectedItem().driveId();
       dialog.setDriveId(driveID);

       dialog.show(fmanager, "NtEditorWindowController" + "#" + "handlePaperSelect");
   }

    /**
     * Lets the user pick another note and appends its pages to the current note through the main
     * sheet.
     */
    private void handleSelectDocNewPage(CmContext options)
    {
        closeDetailWindowAndEnsurePenMode();

        // The current note is excluded from the picker so a note cannot be appended to itself.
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
                    // The page is added only when the dialog closed with OK and a main sheet still
                    // exists.
                    NtNoteController mainSheetController = getMainSheet();
                    if(mainSheetController != null)
                    {
                        mainSheetController.addPageWithDoc(dlg.DocumentID, dlg.DriveID);
                    }
                }
            }
        });

        // ダイアログ表示
        dlg.show(_editorPage.getActivity().getSupportFragmentManager(), "ScSelectNote");
    }

    /**
     * Picks a file with the app's note extension and hands it to ImportActivity through
     * doImportFile.
     */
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
                // The folder is saved even when no file came back; a null file imports nothing.
                if(file != null)
                {
                    doImportFile(activity, file);
                }
            }
        });
    }

    /**
     * PDF files take the same ImportActivity route as note files, selected by the .pdf extension.
     */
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

    /**
     * Audio files are not imported through ImportActivity; the chosen path is passed as
     * importFilePath to CMD_SOUND_UNIT_ADD_FROM_FILE, which performCommand sends to the sound unit
     * extender.
     */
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
                    CmContext options = new CmContext();
                    options.setExtData("importFilePath", file.getAbsolutePath());
                    getCommandManager().execCommand(NtCommand.CMD_SOUND_UNIT_ADD_FROM_FILE, options);
                }
            }
        });
    }

    /**
     * Starts ImportActivity with an ACTION_VIEW intent whose data is a URI for the file from
     * CmUtils and whose insertDocument extra is true.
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
     * Restores a page tree from the saved state file, builds a new page from the coverParam
     * parameters, places it in that tree and applies the result as a form template; nothing
     * happens when statePath is null.
     */
    private void addCover(final CmContext options, final LibrarySheetViewDialog.SheetChangeType changeType, final File statePath) {

        NtPageController.CreateModelParams createModelParams = (NtPageController.CreateModelParams) options.getExtData("coverParam");
        if (statePath != null) {
            IModelManager modelManager = ModelManagerFactory.restoreModelManager(statePath);
            IModel model = NtDocumentTemplate.newPage(modelManager, createModelParams);
            IModel rootModel = modelManager.getRootModel();
            IModel child = rootModel.getFirstChild();
            // The new page model is inserted using the root's first existing page as the
            // reference, before the template is applied.
            rootModel.insertBefore(child, model);
            applyFormTemplateFromModelManager(modelManager, changeType);
            modelManager.close();
        }
    }

    /**
     * Returns false when the state file cannot be restored; the model manager is closed in finally
     * even when applying the template throws.
     */
    private boolean applyFormTemplateFromStatefile(File statePath, LibrarySheetViewDialog.SheetChangeType changeType)
    {
        boolean isSuccess = false;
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

    /**
     * Applies the restored pages to the main sheet of the currently open document.
     */
    private boolean applyFormTemplateFromModelManager(IModelManager srcModelManager, LibrarySheetViewDialog.SheetChangeType changeType)
    {
        if(srcModelManager == null)
        {
            return false;
        }

        return _document.getMainSheet().applyFormTemplate(srcModelManager, changeType);
    }

    /**
     * Applies a library sheet template on a background task named RestoringPage, reading
     * storageFile and sheetChangeType from the options.
     */
    private void handleApplySheetTemplate(final CmContext options)
    {
        CmTaskManager.getInstance().cancelAndEnsureRunOnBackground("RestoringPage"
                ,new Runnable()
                {
                    @Override
                    public void run() {
                        File statePath = (File) options.getExtData("storageFile");
                        LibrarySheetViewDialog.SheetChangeType changeType = (LibrarySheetViewDialog.SheetChangeType) options.getExtData("sheetChangeType");
                        // When the note already has a front cover, an AddCover request is passed
                        // on as ChangeCover instead.
                        if (changeType == LibrarySheetViewDialog.SheetChangeType.AddCover) {
                            NtDocumentSettings settings = (NtDocumentSettings) getInstance().getDocument().getDocumentSettingsForType("MMJNtDocumentSettings");
                            if(settings != null && settings.hasFrontCover() ) {
                                addCover(options, LibrarySheetViewDialog.SheetChangeType.ChangeCover, statePath);
                            } else {
                                addCover(options, changeType, statePath);
                            }
                        } else {
                            // Every change type other than AddCover goes straight to applying the
                            // state file as a form template.
                            applyFormTemplateFromStatefile(statePath, changeType);
                        }
                    }
                }
                , null
                , null
        );
    }

    /**
     * Returns 0 when the state file cannot be restored or counting throws; the model manager is
     * closed in finally either way.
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
     * Counts the root model's direct children by walking siblings; a root with three page models
     * gives 3, an empty root gives 0.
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

    //================================================================================
    /**
     * 文書設定画面表示
     * 
     */
    //================================================================================
    void documentSettings2 () {
        // ノートオブジェクトを取得
        NtDocument document = NtEditorWindowController.getInstance().getDocument();
        
        // Fills DocumentSettings2 from the current title, password hash and document settings; the
        // choices are applied later by documentSettings2Done, reached through
        // CMD_DOCUMENT_SETTING2_DONE.
        DocumentSettings2 dlg = new DocumentSettings2();
        dlg.setTitle(document.getDocumentTitle());
        dlg.setPasswordHash(document.getPassword());
        
        NtDocumentSettings dsBuffer = document.getDocumentEditor().getDocumentSettings();
        // ヘッダーフッターの設定
        dlg.setHeader (dsBuffer.getHeader());
        dlg.setFooter (dsBuffer.getFooter());
        dlg.setThumbnailType	 	(dsBuffer.getThumbnailType());
        dlg.setThumbnail		(dsBuffer.getThumbnail());
        dlg.setFrontCover		(dsBuffer.hasFrontCover());
        // The dialog asks whether to print the cover, so the stored "no front cover on printing"
        // flag is inverted here and inverted back on save.
        dlg.setPrintCover		(!dsBuffer.getNoFrontCoverOnPrinting());
        // Likewise inverted: the dialog shows "use note settings", the settings store "use system
        // settings".
        dlg.setUseNoteSettingsForText(!dsBuffer.getUseSystemTextSettings());

        dlg.show(this._editorPage.getActivity().getSupportFragmentManager(), "DocumentSettings2");
    }

    void documentSettings2Done (DocumentSettings2 dlg) {
        // ノートオブジェクトを取得
        NtDocument document = NtEditorWindowController.getInstance().getDocument();
        // The dialog may outlive the note, so its result is dropped when no document is open.
        if(document == null)
            return;

        // メイン文書設定取得
        String sType = "MMJNtDocumentSettings";
        ISettings iSettings = document.getDocumentSettingsForType (sType);
        // Only NtDocumentSettings are handled; any other settings object leaves the document
        // unchanged.
        if (iSettings != null && iSettings instanceof NtDocumentSettings) {
            // メイン文書設定取得
            NtDocumentSettings settings = (NtDocumentSettings)iSettings;

            // The old title is kept for the operation log, which records the rename as old → new.
            String oldTitle = document.getDocumentTitle();
            document.setDocumentTitle (dlg.getTitle());
            //集計タグ
            String tags = CabinetUtils.createAbsPath(document.getDocumentTags());
            // Writes operation log entry 415 in the form "[ drive ] : [ tags ] : [ old title ] → [
            // new title ]", with the tag path built from the document tags.
            CabinetUserUtils.logOperation(415,
                    String.format("[ %s ] : [ %s ] : [ %s ] → [ %s ]", CabinetUtils.getDriveName(this.getDriveID()), tags, oldTitle, dlg.getTitle()));
            //パスワード設定
            String passwordHash = dlg.getPasswordHash();
            // A null or empty hash from the dialog removes the password; a non-empty hash sets it
            // only when the dialog also returns the plain password, otherwise the current password
            // stays.
            if(passwordHash == null || passwordHash.length() <= 0){
            	document.clearPassword();
            }else{
            	String password = dlg.getPassword();
            	if(password != null){
            		document.setPassword (password, passwordHash);
            	}
            }
			//タグ設定
            ArrayList<Object> tagArray = dlg.getTagIds();
            // Tags are replaced only when the dialog returns a list.
            if(tagArray != null) {
				document.setDocumentTags(tagArray);
            }

            // ヘッダーフッターの設定
            settings.setHeader (dlg.getHeader());
            settings.setFooter (dlg.getFooter());
            //サムネイル設定
            settings.setThumbnailType(dlg.getThumbnailType());
            // Image reading errors are swallowed, so a failed load keeps the previous thumbnail;
            // an unused thumbnail is cleared.
            if(dlg.getThumbnailUsed()) {
                try {
                    Uri imageUri = Uri.parse(dlg.getThumbnailUri());
                    settings.setThumbnail(ImageUtils.createImageBlobFromUri(_editorPage.getActivity(), imageUri, null));
                } catch(Exception e) {
                }
            }
            else {
                settings.setThumbnail(null);
            }
            //表紙
            settings.setFrontCover(dlg.getFrontCover());
            settings.setNoFrontCoverOnPrinting(dlg.getNoFrontCoverOnPrinting());
            settings.setUseSystemTextSettings(!dlg.getUseNoteSettingsForText());
            // テキストスタイル
            UnitStyles unitStyles = dlg.getUnitStyles();
            // Only fields the dialog filled in are written, so a null field keeps the stored
            // setting.
            if(unitStyles != null) {
	            if(unitStyles.fontFamilyName != null)
	            	settings.setTextUnitFontFamily(unitStyles.fontFamilyName);
	            if(unitStyles.fontSize != null)
	            	settings.setTextUnitFontSize(unitStyles.fontSize);
	            if(unitStyles.charColor != null)
	            	settings.setTextUnitFontColor(DataUtil.createCSSColorStringFromUIColor(unitStyles.charColor));
	            if(unitStyles.lineHeight != null)
	            	settings.setTextUnitLineHeight(unitStyles.lineHeight);
	            if(unitStyles.ruledLineStyle != null)
	            	settings.setTextUnitRuledLineStyle(DataUtil.createRuledLineStyleString(unitStyles.ruledLineStyle));
	            // The background color is stored in two parts: alpha as a 0..1 fraction and the
	            // color forced opaque. For 0x80FF0000 the alpha is 128/255 ≈ 0.502 and the color
	            // stored is argb(255, 255, 0, 0).
	            if(unitStyles.bgColor != null) {
		            int bgColor = unitStyles.bgColor;
	            	settings.setTextUnitBackgroundColorAlpha(android.graphics.Color.alpha(bgColor) / 255.0f);
	            	settings.setTextUnitBackgroundColor(DataUtil.createCSSColorStringFromUIColor(
	            			android.graphics.Color.argb(255, android.graphics.Color.red(bgColor), android.graphics.Color.green(bgColor), android.graphics.Color.blue(bgColor))));
	            }
	            if(unitStyles.unitBorderStyle != null)
	            	settings.setTextUnitBorderStyle(DataUtil.createTextUnitBorderStyleString(unitStyles.unitBorderStyle));
	            // Vertical writing is stored only when the feature is enabled for this model.
	            if(ModelInfo.isTextVerticalWritingEnabled && unitStyles.verticalWriting != null)
	            	settings.setTextUnitVerticalWriting(unitStyles.verticalWriting);
            }
            // テキストホバー処理
            if(ModelInfo.isTextVerticalWritingEnabled) {
	            // The hover shows text-direction state, so it is refreshed after the settings
	            // change.
	            this.hover_refresh();
            }
        }
    }

    //================================================================================
    /**
     * ノートテンプレートの設定を行う
     */
    //================================================================================
    private void noteTemplateSettings () {
    	// Stops unless a controller exists and the command manager reports
    	// CMD_NOTETEMPLATE_SETTING as surely enabled.
    	NtEditorWindowController editorWindowController = NtEditorWindowController.getInstance();
    	if(editorWindowController == null
    			|| editorWindowController.getCommandManager().isCommandSurelyEnabled(NtCommand.CMD_NOTETEMPLATE_SETTING) == false)
    		return;
    	
        // 文書を取得
    	final NtDocument doc = editorWindowController.getDocument();
    	NtNoteTemplateSettings templateSettings = new NtNoteTemplateSettings();
        // The current template settings are read from the document's model manager and used to
        // seed the dialog.
        templateSettings.applyFromModelMgr(doc.getDocumentEditor().getModelManager());
        
        // ドキュメント設定ダイアログを表示
        final DocumentSettings2 dlg = new DocumentSettings2(DocumentSettings2.DlgType.NoteTemplateSettings);
        dlg.setTitleRule(templateSettings.titleRule);
        dlg.setHeader(templateSettings.header);
        dlg.setFooter(templateSettings.footer);
        dlg.setFrontCover(templateSettings.hasFrontCover);
        dlg.setPrintCover(!templateSettings.noFrontCoverOnPrinting);
        dlg.setUseNoteSettingsForText(templateSettings.useNoteTextSettings);
        dlg.setUnitStyles(templateSettings.textUnitStyles);
        dlg.setShareTemplateDic(templateSettings.shareTemplateDic);
        dlg.setPasswordHash(templateSettings.passwordHash);
        dlg.setOnClosedListener(new UiDialog.OnClosedListener() {
			@Override
			public void onDialogClosed(String dialogTag, Bundle result, boolean isOK) {
				if(isOK) {
					// The new settings are applied in a runnable posted to the task manager's
					// handler, after the close callback has returned.
					CmTaskManager.getInstance().getHandler().post(new Runnable() {
						@Override
						public void run() {
							// ＯＫボタンが押されたら設定をコントロールに適用する
				            NtNoteTemplateSettings ntts = new NtNoteTemplateSettings();
				            ntts.titleRule					= dlg.getTitleRule();
				            ntts.header						= dlg.getHeader ();
				            ntts.footer						= dlg.getFooter ();
				            ntts.hasFrontCover				= dlg.getFrontCover ();
				            ntts.noFrontCoverOnPrinting		= dlg.getNoFrontCoverOnPrinting ();
				            ntts.useNoteTextSettings		= dlg.getUseNoteSettingsForText();
				            ntts.textUnitStyles				= dlg.getUnitStyles();
				            ntts.shareTemplateDic			= dlg.getShareTemplateDic();
				            ntts.passwordHash				= dlg.getPasswordHash();
				            // 設定を書き戻す
				            ntts.applyToModelMgr(doc.getDocumentEditor().getModelManager());
				            doc.setSaveOnEnd(true);
				            // メイン文書設定取得
				            String sType = "MMJNtDocumentSettings";
				            ISettings iSettings = doc.getDocumentSettingsForType (sType);
				            if (iSettings != null && iSettings instanceof NtDocumentSettings) {
				                // メイン文書設定取得
				                NtDocumentSettings settings = (NtDocumentSettings)iSettings;

				                // 表紙
				                settings.setFrontCover(dlg.getFrontCover());
				                // テキストホバー処理
				                if(ModelInfo.isTextVerticalWritingEnabled) {
					                hover_refresh();
				                }
				            }
						}
					});
				}
			}
        });
        dlg.show(this._editorPage.getActivity().getSupportFragmentManager(), "DocumentSettings2");
    }

    /**
     * Lets the document paste first; only when it reports the command unhandled does clipboard
     * text become a new text unit on the main sheet.
     */
    void handlePaste (CmContext options) {
        // ノートオブジェクトを取得
        NtDocument document = this.getDocument();
        if(document == null)
            return;
        
        // クリップボードにあるものを貼り付ける。
        if (this.getDocument().performCommand (NtCommand.CMD_PASTE, options) == false) {
            String str = CmUtils.getTextFromClipboard();
            // A clipboard without text leaves the note unchanged.
            if(str != null) {
				document.getMainSheet().createTextUnitFromPlainText(str, null);
			}
        }
    }

    //================================================================================
    /**
     * システムオプション設定画面表示
     *
     */
    //================================================================================
    void systemOption () {
        // 同一インスタンスが既に存在して場合は、インスタンスを生成しない。
        FragmentManager fm = this._editorPage.getActivity().getSupportFragmentManager();
        // The fragment tag prevents a second SystemOption dialog while one is shown.
        if(fm != null && fm.findFragmentByTag("SystemOption") != null)
            return;
    
        SystemOption dlg = new SystemOption();
        // The close listener is added only when vertical writing is enabled, since then the hover
        // reflects settings changed in this dialog.
        if(ModelInfo.isTextVerticalWritingEnabled) {
            dlg.setOnClosedListener(new UiDialog.OnClosedListener() {
                @Override
                public void onDialogClosed(String dialogTag, Bundle result, boolean isOK) {
                    if(isOK) {
                        // テキストホバー処理
                        hover_refresh();
                    }
                }
            });
        }
        dlg.show(this._editorPage.getActivity().getSupportFragmentManager(), "SystemOption");
    }

    //================================================================================
    /**
     * レーザーポインタスタイル設定画面表示
     *
     */
    //================================================================================
    void laserPointerStyle () {
        // 同一インスタンスが既に存在して場合は、インスタンスを生成しない。
        FragmentManager fm = this._editorPage.getActivity().getSupportFragmentManager();
        if(fm != null && fm.findFragmentByTag("LaserPointerStyle") != null)
            return;

        LaserPointerStyle dlg = new LaserPointerStyle();
        NtUserDefaults userDefs = NtUserDefaults.getInstance();
        // The dialog is seeded with the stored laser pointer color and thickness, the latter
        // defaulting to 10.0 when unset.
        int color = userDefs.getIntValue("LaserPointerColor", NtUserDefaultsConstants.DefValues.LASERPOINTER_COLOR);
        float thickness = userDefs.getFloatValue("LaserPointerThickness", 10.0f);
        dlg.set_color(color);
        dlg.set_thickness(thickness);
        dlg.show(this._editorPage.getActivity().getSupportFragmentManager(), "LaserPointerStyle");
    }

    /**
     * Creates a new note from the most recently used note template, or else from the most recently
     * used sheet, or else from the built-in blank sheet, by issuing
     * CMD_CREATE_DOCUMENT_FROM_DOCUMENTTEMPLATE.
     */
    private void handleNewDocument(CmContext options) {
        NtUserDefaults userDefault = NtUserDefaults.getInstance();
        String sheetId = userDefault.getStringValue("MostRecentUsedSheetId");
        String noteTemplateId = userDefault.getStringValue("MostRecentUsedNoteTemplateId");

        if(noteTemplateId != null) {
            // A template that is in the trash or deleted is treated as absent.
            boolean inTrashOrDeleted = DvmUtil.isInTrashOrDeleted(null, noteTemplateId);
            if(inTrashOrDeleted) {
                noteTemplateId = null;
            }
        }
        if(sheetId != null) {
            // A sheet id no longer known to the library manager is treated as absent.
            boolean existsSheetTemplate = LbLibrarySheetTemplateManager.getInstance().existsSheetTemplate(sheetId);
            if(existsSheetTemplate == false) {
                sheetId = null;
            }
        }
        // With neither usable, the built-in sheet id is used; for example, a template in the trash
        // plus no stored sheet ends here.
        if(sheetId == null && noteTemplateId == null) {
            //どちらも取れなかった。
            //デフォルトの白紙を使う
            sheetId = "com.zenvitec.noteanytime.sheet.system001.001";
        }
        //ここに来ている時点では、どちらかは正しく値で取れて居るはず。
        LbLibrarySheetTemplateManager ltm = LbLibrarySheetTemplateManager.getInstance();
        // The sheet's last-use date is updated only when the sheet is actually used, meaning no
        // template was found.
        if(noteTemplateId == null) {
            //ノートテンプレートが取れなくてシートにフォールバックされるときの情報
            ltm.updateSheetTemplateUseDate(sheetId);
        }
        CmContext cmContext = new CmContext();
        // Sheet path: entityId and the sheet's storage file are passed; template path: only
        // noteTemplateDocId. handleCreateDocumentFromDocumentTemplate reads these keys.
        if(noteTemplateId == null) {
            cmContext.setExtData("entityId", sheetId);
            cmContext.setExtData("storageFile", ltm.getLibrarySheetTemplateFile(sheetId));
        } else {
            cmContext.setExtData("noteTemplateDocId", noteTemplateId);
        }
        this.getCommandManager().execCommand(NtCommand.CMD_CREATE_DOCUMENT_FROM_DOCUMENTTEMPLATE, cmContext);
    }

    private void handleNewDocumentSelectDoc(CmContext options) {
        FragmentManager fm = this._editorPage.getActivity().getSupportFragmentManager();
        // Prevents a second note selection dialog while one is shown under this tag.
        if(fm.findFragmentByTag(NtEditorWindowController.class.getSimpleName() + "#" + "handleNewDocument") != null)
        {
            return;
        }
        LibraryNoteViewDialog view = new LibraryNoteViewDialog();
        view.setTitleId(R.string.PaperSelect_Title);
        view.setCmContext(options);
        view.show(fm, NtEditorWindowController.class.getSimpleName() + "#" + "handleNewDocument");
    }

    private void handleCreateDocumentFromDocumentTemplate(CmContext options) {
        // Without options there is nothing to create from.
        if(options == null) {
            return;
        }
        this._editorPage.closeDetailWindow();

        final String noteTemplateDriveId = (String)options.getExtData("noteTemplateDriveId");
        final String noteTemplateDocId = (String)options.getExtData("noteTemplateDocId");
        final String entityId = (String)options.getExtData("entityId");
        //ノートテンプレートを追加するキャビネットを決める
        ArrayList<Object> tags;
        // A new note created from a local note gets the current note's tags, so it lands in the
        // same cabinet; a note on a drive gives it no tags.
        if(this.getDriveID() == null) {
            tags = new ArrayList(this.getDocument().getDocumentTags());
        } else {
            tags = new ArrayList();
        }

        //エンクリプト
        final PBE encryptor = options.getExtData("encryptor", null);

        final ArrayList<Object> tags2 = tags;
        CmTaskManager.getInstance().ensureRunOnBackground (new Runnable() {
            @Override
            public void run() {
                EditOperation ope;
                // Without a template document the note is built from a sheet (Template); with one
                // it is a copy of that template (Copy).
                if(noteTemplateDocId == null){
                    //新規
                    ope = EditOperation.Template;
                } else {
                    //コピー
                    ope = EditOperation.Copy;
                }
                // The note is created before genericEditDocument starts, on this background task;
                // a null result means nothing is opened and no message is shown.
                final NtDocumentEditor docEditor = CabinetUtils.createDocument((String) null, tags2, noteTemplateDriveId, noteTemplateDocId, entityId);
                if(docEditor != null) {
                    genericEditDocument(new IPrepareDocumentEditor() {
                        @Override
                        public NtDocumentEditor createDocumentEditor() {
                            // The encryptor is attached inside the prepare step, which runs after
                            // the current note has been closed.
                            if (encryptor != null) {
                                docEditor.setEncryptor(encryptor);
                            }
                            return docEditor;
                        }
                    }, DiscardOption.Auto, ope, null, new ILoadCompleted() {
                        @Override
                        public void onDocumentCompleted(boolean success, Throwable cause) {
                            if (success == false) {
                                final String logText = "NtEditorWindowController.handleCreateDocumentFromDocumentTemplate error";
                                showLoadErrorMessage(cause, logText, R.string.Editor_CreateNote);
                            }
                        }
                    }, false);
                }
            }
        }, null, null);
    }

    private void handleOpenDocumentByID (CmContext options) {
        String documentID = (String)options.getExtData("entityId");
        String driveID = (String)options.getExtData("driveId");
        PBE encryptor = (PBE)options.getExtData("encryptor");
        // Missing editOperation defaults to Edit; the actual opening is done by the editor page.
        EditOperation operation = (EditOperation)options.getExtData("editOperation", EditOperation.Edit);
        Map<String, Object> srcInfo = (Map<String, Object>)options.getExtData("srcInfo");
        this._editorPage.editDocument (driveID, documentID, encryptor, operation, srcInfo);
    }

    private void handleCopyCurrentNote(CmContext options) {
        NtDocument document = getDocument();
        if(document == null) {
            return;
        }
        NtDocumentEditor docEdit = document.getDocumentEditor();
        if(docEdit == null) {
            return;
        }
        final String docID = docEdit.getDocumentID();
        final String driveID = docEdit.getDriveID();
        // Only local notes can be copied; a drive id ends the command silently.
        if (driveID != null) {
            //PROVIDERの時は出来ない
            return;
        }

        //エンクリプトを継承する
        PBE encryptor = document.getEncryptor();

        // The copy reads the stored note, so a freshly opened note is flagged to be saved when
        // genericEditDocument closes it.
        if(DvmUtil.isNewOpenDocument(driveID, docID)) {
            //強制的に保存しないとコピー出来ない
            document.setSaveOnEnd(true);
        }

        genericEditDocument(new IPrepareDocumentEditor() {
            @Override
            public NtDocumentEditor createDocumentEditor() {
                //同期的にコピーする
                NtDocumentEditor docEditor = (NtDocumentEditor) DvmUtil.editCopiedDocument(driveID, docID);
                if(docEditor == null) {
                    throw new CmException("handleCopyCurrentNote() : copy document error.");
                }
                // The copy inherits the original note's encryptor so it stays protected.
                if(encryptor != null) {
                    docEditor.setEncryptor(encryptor);
                }
                return docEditor;
            }
        }, DiscardOption.Auto, EditOperation.Copy, null, new ILoadCompleted() {
            @Override
            public void onDocumentCompleted(boolean success, Throwable cause) {
                if (success == false) {
                    final String logText = "NtEditorWindowController.handleCopyCurrentNote";
                    showLoadErrorMessage(cause, logText, R.string.NewDocument_CopyDoc);
                }
            }
        }, true);
    }

    /**
     * Seeds the template creation dialog with the current note's template settings and title, then
     * passes the user's choices to newDocTemplateFromCurrent.
     */
    private void handleNewDocTemplateFromCurrent (final CmContext options) {
        // ノートテンプレートdocの作成
        NtNoteTemplateSettings ntBuf = new NtNoteTemplateSettings();
        ntBuf.applyFromModelMgr(getDocument().getModelManager());

        // タイトルは元ノート名
        ntBuf.titleRule = getDocument().getDocumentTitle();

        //音声ファイルの有無
        boolean hasVoiceFile = VcRecordingsManager.hasRecordings(getDocument().getModelManager().getRootModel());

        final Mutable<PBE> encryptor = new Mutable<PBE>(getDocument().getEncryptor()); // null許可だが、クロージャからの書き換えを行うためMutableでラップする

        // ノートテンプレートの作成（設定ダイアログdocumentSettings2から）
        final DocumentSettings2 dlg = new DocumentSettings2(DocumentSettings2.DlgType.NoteTemplateCreate);
        dlg.setTitleRule(ntBuf.titleRule);
        dlg.setHeader(ntBuf.header);
        dlg.setFooter(ntBuf.footer);
        dlg.setFrontCover(ntBuf.hasFrontCover);
        dlg.setPrintCover(!ntBuf.noFrontCoverOnPrinting);
        dlg.setUseNoteSettingsForText(ntBuf.useNoteTextSettings);
        dlg.setUnitStyles(ntBuf.textUnitStyles);
        dlg.setPasswordHash(ntBuf.passwordHash);
        // The voice-file option is offered only when the note actually has recordings.
        dlg.setIsVoiceGroupVisible(hasVoiceFile);
        dlg.setOnClosedListener(new UiDialog.OnClosedListener() {
            @Override
            public void onDialogClosed(String dialogTag, Bundle result, boolean isOK) {
                if(isOK) {
                    // ＯＫなら現在の編集ノートを読み取って、新しいノートテンプレートを作成
                    NtNoteTemplateSettings ntts = new NtNoteTemplateSettings();
                    ntts.titleRule = dlg.getTitleRule();
                    ntts.header = dlg.getHeader();
                    ntts.footer = dlg.getFooter();
                    ntts.hasFrontCover = dlg.getFrontCover();
                    ntts.noFrontCoverOnPrinting = dlg.getNoFrontCoverOnPrinting();
                    ntts.useNoteTextSettings = dlg.getUseNoteSettingsForText();
                    ntts.textUnitStyles = dlg.getUnitStyles();
                    ntts.passwordHash = dlg.getPasswordHash();
                    ntts.hasRecordings = dlg.isIncludeVoiceFile();
                    ntts.shareTemplateDic = dlg.getShareTemplateDic();
                    // A hash with a newly entered password produces a new PBE; a hash without a
                    // password keeps the note's current encryptor; no hash means the template is
                    // not encrypted.
                    if (ntts.passwordHash != null) {
                        String password = dlg.getPassword();
                        if (password != null) {
                            encryptor.setValue(new PBE(password));
                        }
                    } else {
                        encryptor.setValue(null);
                    }
                    // 新しいノートテンプレートを作成（操作として）する
                    newDocTemplateFromCurrent(ntts, encryptor.getValue(), (ntBuf.passwordHash != null) != (ntts.passwordHash != null));
                }
            }
        });
        dlg.show(_editorPage.getActivity().getSupportFragmentManager(), "DocumentSettings2");
    }

    static private final String JPEG_EXT = ".JPG";

    /**
     * Set by onShowSoftInput only when it hid the editor bars itself, so onHideSoftInput reopens
     * only bars it closed.
     */
    private boolean _navibarClosedByProgram;
    /**
     * Single shared instance, created by createInstance and kept when the activity is recreated;
     * only the editor page is swapped.
     */
    static private NtEditorWindowController _windowController;
    /**
     * Note mode recorded when a note closes; getPrevNoteMode reads it, and createInstance and the
     * open callbacks reset it to NONE.
     */
    private NtNoteController.NoteMode _prevNoteMode = NtNoteController.NoteMode.NONE;

    /**
     * Created lazily by createRetainData and reached statically through retainData.
     */
    private NtRetainData _retainData = null;
    /**
     * 文書編集ページ IF.
     */
    private INtEditor _editorPage;

	/**
	 * All covers every page, Current only the current page, After the current page through the
	 * last; setPageStyle and setPaperSize turn these into index ranges.
	 */
	public enum PageStyleTarget {
		All,
		Current,
		After
	}

	/**
	 * The static bar helpers do nothing when no controller or no editor page exists.
	 */
	public static void hideEditorBars() {
		NtEditorWindowController controller = NtEditorWindowController.getInstance();
		INtEditor editorPage = controller != null ? controller._editorPage : null;
		if (editorPage != null) {
			editorPage.hideEditorBars();
		}
	}

	public static void showEditorBars() {
		NtEditorWindowController controller = NtEditorWindowController.getInstance();
		INtEditor editorPage = controller != null ? controller._editorPage : null;
		if (editorPage != null) {
			editorPage.showEditorBars();
		}
	}

	public static void hideBottomBars() {
		NtEditorWindowController controller = NtEditorWindowController.getInstance();
		INtEditor editorPage = controller != null ? controller._editorPage : null;
		if (editorPage != null) {
			editorPage.hideBottomBar();
		}
	}

	public static void showBottomBars() {
		NtEditorWindowController controller = NtEditorWindowController.getInstance();
		INtEditor editorPage = controller != null ? controller._editorPage : null;
		if (editorPage != null) {
			editorPage.showBottomBar();
		}
	}

	/**
	 * Returns null when no editor page is attached.
	 */
	public CustomMenuView getMenu() {
		return (_editorPage == null) ? null : _editorPage.getMenu();
	}

	public static void ShowContextMenu(ArrayList<UiMenuItem> menuItems,
			MenuEventListener listener, Rect selectRect) {
		ShowContextMenu(menuItems, listener, null, selectRect);
	}

	public static void ShowContextMenu(ArrayList<UiMenuItem> menuItems,
			MenuEventListener listener, MenuCloseEventListener closeListen,
			Rect selectRect) {
		// A null item list is ignored; without an attached page or menu view the menu is not shown
		// either.
		if (menuItems == null) {
			return;
		}
		final NtEditorWindowController inst = getInstance();
		final INtEditor page = (inst != null) ? inst._editorPage : null;
		final CustomMenuView popup = (page != null) ? page.getMenu() : null;
		if (popup != null) {
			popup.ShowContextMenu(menuItems, listener, closeListen, selectRect);
		}
	}

	public static void ShowContextMenu(FxManagerDef.FxId fxid, ArrayList<UiMenuItem> menuItems,
			MenuEventListener listener, Rect selectRect) {
		ShowContextMenu(fxid, menuItems, listener, null, selectRect);
	}

	/**
	 * Same as the overload without fxid, but passes the flexible UI id through to the menu view.
	 */
	public static void ShowContextMenu(FxManagerDef.FxId fxid, ArrayList<UiMenuItem> menuItems, 
			MenuEventListener listener, MenuCloseEventListener closeListen,
			Rect selectRect) {
		if (menuItems == null) {
			return;
		}
		final NtEditorWindowController inst = getInstance();
		final INtEditor page = (inst != null) ? inst._editorPage : null;
		final CustomMenuView popup = (page != null) ? page.getMenu() : null;
		if (popup != null) {
			popup.ShowContextMenu(fxid, menuItems, listener, closeListen, selectRect);
		}
	}

	public static boolean isCurrentPopupVisible() {
		final NtEditorWindowController inst = getInstance();
		final INtEditor page = (inst != null) ? inst._editorPage : null;
		final CustomMenuView popup = (page != null) ? page.getMenu() : null;
		// False when no menu view exists, so callers treat a missing menu as closed.
		return (popup != null && popup.isCurrentPopupVisible());
	}

	public static void popupVisibleChanged() {
		final NtEditorWindowController inst = getInstance();
		final INtEditor page = (inst != null) ? inst._editorPage : null;
		if (page != null) {
			// Button states depend on popup visibility, so they are recomputed when a popup opens
			// or closes.
			page.updateButtonStatus();
		}
	}

	public static void cancelAllMenus() {
		final NtEditorWindowController inst = getInstance();
		final INtEditor page = (inst != null) ? inst._editorPage : null;
		final CustomMenuView popup = (page != null) ? page.getMenu() : null;
		if (popup != null) {
			popup.cancelAllMenus();
		}
	}

	public static boolean closeMenu() {
		final NtEditorWindowController inst = getInstance();
		final INtEditor page = (inst != null) ? inst._editorPage : null;
		final CustomMenuView popup = (page != null) ? page.getMenu() : null;
		// Returns true only when a menu view exists and its CloseMenu reports that a menu was
		// closed.
		return (popup != null && popup.CloseMenu());
	}

	/**
	 * This is the editor page's activity, not whatever activity is in front; null when no page is
	 * attached.
	 */
	public static FragmentActivity getCurrentActivity() {
		final INtEditor editorDlgt = NtEditorWindowController.editorDelegate();
		return (editorDlgt != null) ? editorDlgt.getActivity() : null;
	}

	@Deprecated
	public FragmentActivity getEditorPage() {
		// No null check: callers must ensure an editor page is attached.
		return _editorPage.getActivity();
	}

	public INtEditor getEditorDelegate() {
		return _editorPage;
	}

	public static INtEditor editorDelegate() {
		// Static access to the current editor page; null when no controller exists.
		final NtEditorWindowController editorWindowController = _windowController;
		return (editorWindowController != null) ? editorWindowController.getEditorDelegate() : null;
	}

	/**
	 * 「情報を共有」処理
	 */
	// 「情報を共有」ダイアログの表示 
	void handleShareObjectInfoView() {
		// Needs a main sheet and a current page; the info view is shown for the current page's
		// root unit controller.
		NtNoteController sheet = getMainSheet();
		if (sheet == null) { return; }
		NtPageController page = sheet.getCurrentPage();
		if (page == null) { return; }
		
		ShareObjectInfoView.showSelectObjectInfo(_editorPage.getActivity(), page.getCurrentRootUnitController(), _document);
	}

	// ユーザー指定による用紙サイズ選択設定ダイアログオープン
	void paperSizeSettings() {
		// The detail window is closed first so the paper dialog does not sit over it.
		this.closeDetailWindowAndEnsurePenMode();
		
		PaperSelect paperSelectDlg = new PaperSelect();

		// Assumes an open document with a main sheet and current page.
		NtNoteController mainSheet = NtEditorWindowController.getInstance().
				getDocument().getMainSheet();
		NtPageController page = mainSheet.getCurrentPage();
		// The dialog starts from the current page's paper and print sizes; paperSizeSettingsDone
		// handles the result through CMD_PAPER_SIZE_SETTING_DONE.
		paperSelectDlg.set_paperSize(page.getPaperWidth(), page.getPaperHeight());
		paperSelectDlg.set_printSize(page.getPrintWidth(), page.getPrintHeight());

		// 処理完了まで待ってないけど。。。
		paperSelectDlg.show(_editorPage.getActivity().getSupportFragmentManager(), "PaperSelect");
	}

	// ユーザー指定による用紙背景画像選択設定ダイアログオープン
	void paperBackSettings() {
		closeDetailWindowAndEnsurePenMode();
		
		NtNoteController mainSheet = NtEditorWindowController.getInstance().
				getDocument().getMainSheet();
		NtPageController page = mainSheet.getCurrentPage();
		// The dialog is seeded with the current page's background parameters; the result is
		// handled by paperBackSettingsDone through CMD_PAPER_BACK_SETTING_DONE.
		NtPageController.BGImageParams bgI = page.getBackgroundImageParams();
		
		CmContext cxt = new CmContext();

		LibraryBgImageViewDialog dlg = new LibraryBgImageViewDialog();
		dlg.setCmContext(cxt);
		dlg.setIsSheet(true);	// 「シート背景画像」
		
		dlg.setBgImageParams(bgI);

		dlg.configurePage();

		// 処理完了まで待ってないけど。。。
		dlg.show(_editorPage.getActivity().getSupportFragmentManager(), "LibraryBgImageViewDialog");
	}

	// 詳細設定ウィンドウと色・太さウィンドウを閉じてドローモードの適正化
	public void closeDetailWindowAndEnsurePenMode() {
		if (_editorPage != null) {
			_editorPage.closeDetailWindowAndEnsurePenMode();
		}
	}

	// ユーザー指定によるカバーページへの挿入ダイアログオープン
	void coverSelectAndInsert() {
		closeDetailWindowAndEnsurePenMode();
		
		NtNoteController mainSheet = NtEditorWindowController.getInstance().
				getDocument().getMainSheet();
		NtPageController page = mainSheet.getCurrentPage();
		NtPageController.BGImageParams bgI = page.getBackgroundImageParams();
		
		CmContext cxt = new CmContext();

		// Same dialog as paperBackSettings, switched to cover insertion; coverSelectAndInsertDone
		// handles CMD_COVER_SELECT_AND_INSERT_DONE.
		LibraryBgImageViewDialog dlg = new LibraryBgImageViewDialog();
		dlg.setCmContext(cxt);
		dlg.setIsSheet(false);	// 「カバーに挿入する」
		
		dlg.setBgImageParams(bgI);

		dlg.configurePage();

		// 処理完了まで待ってないけど。。。
		dlg.show(_editorPage.getActivity().getSupportFragmentManager(), "LibraryBgImageViewDialog");
	}

	// 用紙背景画像選択完了
	void paperBackSettingsDone(final UiPaperSettingsParam usParam) {
		// イベント重複発生対策
		if (_editorPage.getActivity().getSupportFragmentManager().findFragmentByTag("PaperBackSettings_Confirm") != null) {
			// The confirmation is tagged PaperBackSettings_Confirm, so a repeated done event while
			// it is open is ignored.
			return;
		}

		// 現在のページを保持
		final NtPageController cpage = NtEditorWindowController.getInstance().
				getDocument().getMainSheet().getCurrentPage();
		// 設定ダイアログを出す = その時点のカレントページ（シートの見開き右側をタップしたときのページ）.
		// 既になんらかの操作でカレントページが移動していたとしても、元のこのページを基準とする

		AlertDialog.Builder builder = CmUtils.createAlertDialog(NtEditorWindowController.getCurrentActivity());

		// Asks which pages the new background applies to; the fourth item is cancel.
		Resources res = _editorPage.getActivity().getResources();
		builder.setTitle(res.getString(R.string.SheetSettings_Msg_Message));	// "設定適用ページ"
		final CharSequence[] items = {	res.getString(R.string.SheetSettings_Msg_AllPage),	// "すべてページ"
										res.getString(R.string.SheetSettings_Msg_CurrentPage),	// "現在ページ"
										res.getString(R.string.SheetSettings_Msg_CurrentAndAfterPage),	// "現在以降ページ"
										res.getString(R.string.Msg_CANCEL)	// "キャンセル"
		};

		// "設定適用ページ" ダイアログ 
		builder.setItems(items, new DialogInterface.OnClickListener() {
			public void onClick(DialogInterface dialog, int item) {
				PageStyleTarget target = PageStyleTarget.All;
				// Items 0, 1 and 2 map to All, Current and After; item 3, cancel, falls outside
				// and does nothing.
				if (item < 3) {
					switch (item) {
					case 0:	// 全ページ
						target = PageStyleTarget.All;
						break;

					case 1:	// 現在ページ
						target = PageStyleTarget.Current;
						break;

					case 2:	// 現在以降ページ
						target = PageStyleTarget.After;
						break;
					}

					// Parameters are read from the page captured when the dialog opened and then
					// modified in place before being applied.
					NtPageController.BGImageParams bgI = cpage.getBackgroundImageParams();
					if (bgI == null) {
						// 念のため
						bgI = new NtPageController.BGImageParams() {
							{
							ImageBlob = null;
							Style_2 = UnBGImageUnit.Style.TILED;
							Color = null;
							Opacity = 1.0f;
							ColorOpacity = 1.0f;
							}
						};
					}

					// With an image selected there are three sources, checked in order: a preset,
					// a URI, and a bitmap passed directly. If none is set, the page's existing
					// image is kept while layout and opacity change.
					if (usParam.bgImageUsed) {
						bgI.Style_2 = usParam.bgImageLayout;

						Bitmap.CompressFormat format;
						int quality;

						// Decode bounds come from the resolution flag; the short side is used as
						// width and the long side as height.
						int bgWidth = AttachmentsManager.getBitmapShortSideSize(usParam.bgImageResHigh);
						int bgHeight = AttachmentsManager.getBitmapLongSideSize(usParam.bgImageResHigh);

						// Presets always use full opacity; the URI and bitmap sources use the
						// opacity chosen in the dialog.
						float opacity = 1.0f;

						// Preset numbers are 1-based: number 1 reads
						// PaperBackgroundPreset.imgid[0], and 0 means no preset.
						if (usParam.bgImagePresetNo > 0) {
							// プリセット背景画像
							Bitmap bmp = BitmapFactory.decodeResource(_editorPage.getActivity().getResources(), PaperBackgroundPreset.imgid[usParam.bgImagePresetNo - 1]);

							// JPEG quality is 50 at normal resolution and 80 at high; PNG uses
							// 100. For example, JPEG with high resolution off gives 50.
							quality = (usParam.bgImageJpeg) ?
									((!usParam.bgImageResHigh) ?
											50	: 80	) :
									100;	// PNG圧縮は非可逆圧縮ではないので、100としておく
							format = (usParam.bgImageJpeg) ? Bitmap.CompressFormat.JPEG : Bitmap.CompressFormat.PNG;

							bgI.ImageBlob = ImageUtils.createBlobFromBitmap(bmp, format, quality);
						} else if (usParam.bgImageUri != null) {
							Uri uriObj = Uri.parse(usParam.bgImageUri);
					        // Uri(テンポラリ or Gallery)からbitmap生成
							Bitmap bmp = ImageUtils.createBitmapFromBlob(
									ImageUtils.createImageBlobFromUri(_editorPage.getActivity(), uriObj, null),
									bgWidth, bgHeight, null);

							quality = (usParam.bgImageJpeg) ?
									((!usParam.bgImageResHigh) ?
											50	: 80	) :
									100;
							format = (usParam.bgImageJpeg) ? Bitmap.CompressFormat.JPEG : Bitmap.CompressFormat.PNG;

							bgI.ImageBlob = ImageUtils.createBlobFromBitmap(bmp, format, quality);

							opacity = usParam.bgImageOpacity;
						} else if (usParam.bgImage != null) {
							// 直接指定された場合
							quality = (usParam.bgImageJpeg) ?
									((!usParam.bgImageResHigh) ?
											50	: 80	) :
									100;
							format = (usParam.bgImageJpeg) ? Bitmap.CompressFormat.JPEG : Bitmap.CompressFormat.PNG;

							bgI.ImageBlob = ImageUtils.createBlobFromBitmap(usParam.bgImage, format, quality);

							opacity = usParam.bgImageOpacity;
						}

						// Choosing an image clears any background color and its opacity.
						bgI.Color = null;
						bgI.ColorOpacity = 1.0f;

						bgI.Opacity = opacity;
					} else {
						// Without an image the page background is reset to no image, no color and
						// full opacity.
						bgI.ImageBlob = null;
						bgI.Color = null;
						bgI.ColorOpacity = 1.0f;

						bgI.Opacity = 1.0f;
					}

					// The parameters go to the pages chosen in the dialog as one undo step.
					NtEditorWindowController.this.setPageStyle(target, bgI);
				}
			}
		});
		// The dialog is not cancelable by back or outside taps; the list's cancel item is the way
		// out.
		builder.setCancelable(false);
		UiAlertDialog confirm = new UiAlertDialog(builder);
		confirm.show(_editorPage.getActivity().getSupportFragmentManager(), "PaperBackSettings_Confirm");
	}

	// カバーページへの背景画像挿入完了
	void coverSelectAndInsertDone(final UiPaperSettingsParam usParam, CmContext cxt) {
		// Delegates to handleApplySheetTemplate with the command context, which must carry
		// storageFile and sheetChangeType, plus coverParam for covers.
		handleApplySheetTemplate(cxt);
	}

	// 用紙サイズ選択設定完了
	void paperSizeSettingsDone(final PaperSelect _paperSelectDlg) {
		// イベント重複発生対策
		if (_editorPage.getActivity().getSupportFragmentManager().findFragmentByTag("PaperSelect_Confirm") != null) {
			// Guards against a second confirmation while PaperSelect_Confirm is open.
			return;
		}

		AlertDialog.Builder builder = CmUtils.createAlertDialog(getCurrentActivity());

		Resources res = _editorPage.getActivity().getResources();
		builder.setTitle(res.getString(R.string.SheetSettings_Msg_Message));	// "設定適用ページ"
		final CharSequence[] items = {	res.getString(R.string.SheetSettings_Msg_AllPage),	// "すべてページ"
										res.getString(R.string.SheetSettings_Msg_CurrentPage),	// "現在ページ"
										res.getString(R.string.SheetSettings_Msg_CurrentAndAfterPage),	// "現在以降ページ"
										res.getString(R.string.Msg_CANCEL)	// "キャンセル"
		};

		// "設定適用ページ" ダイアログ 
		builder.setItems(items, new DialogInterface.OnClickListener() {
			public void onClick(DialogInterface dialog, int item) {
				// Sizes are read from the dialog when an item is tapped, not when the confirmation
				// opens.
				SizeF paperSize = _paperSelectDlg.get_paperSize();
				SizeF printSize = _paperSelectDlg.get_printSize();

				PageStyleTarget target = PageStyleTarget.All;
				// Same index mapping as the background confirmation: 0, 1 and 2 choose All,
				// Current and After, while 3 cancels.
				if (item < 3) {
					switch (item) {
					case 0:	// 全ページ
						target = PageStyleTarget.All;
						break;

					case 1:	// 現在ページ
						target = PageStyleTarget.Current;
						break;

					case 2:	// 現在以降ページ
						target = PageStyleTarget.After;
						break;
					}

					NtEditorWindowController.this.setPaperSize(target, paperSize, printSize);
				}
			}
		});
		builder.setCancelable(false);
		UiAlertDialog confirm = new UiAlertDialog(builder);
		confirm.show(_editorPage.getActivity().getSupportFragmentManager(), "PaperSelect_Confirm");
	}

	// ページスタイル設定
	// targetの指すpage範囲に背景画像のスタイルを設定する.
	public void setPageStyle(PageStyleTarget target, NtPageController.BGImageParams bgI) {

		// Works on the shared controller's document rather than this instance's fields.
		NtEditorWindowController controller = NtEditorWindowController.getInstance();

		if (controller == null || controller.getDocument() == null) {
			return;
		}

		NtNoteController sheet = controller.getDocument().getMainSheet();
		if (sheet == null) {
			return;
		}
		
		// Index ranges for five pages with current index 2: All gives 0 to 4, Current gives 2 to
		// 2, After gives 2 to 4. With zero pages All gives 0 to -1, so the loop does not run.
		int pageNo = 0;
		int pageNoEnd = sheet.getNumberOfPages()-1;

		switch (target) {
		case All:
			pageNo = 0;
			pageNoEnd = sheet.getNumberOfPages()-1;
			break;

		case Current:
			pageNo = sheet.getCurrentPageIndex();
			pageNoEnd = pageNo;
			break;

		case After:
			pageNo = sheet.getCurrentPageIndex();
			pageNoEnd = sheet.getNumberOfPages()-1;
			break;

		default:
			return;
		}

		// beginEdit and endEdit must be paired around the loop; all page changes in between share
		// the one edit context.
		EditContext _context = sheet.beginEdit(null);	// CmContextは指定しない

		// 設定対象ページを独自undo一括化して背景等を適用
		for (int i=pageNo; i<=pageNoEnd; i++) {
			NtPageController page = sheet.getPage(i);
			// Pages the sheet cannot return are skipped rather than ending the loop.
			if (page == null) {
				continue;
			}

			// Only the background parameters are passed; the paper size arguments are null.
			page.setPageStyleSpecialWithSizeChanging(false, null, null, bgI, _context);
		}

		// 独自undo一括化終了
		sheet.endEdit(_context);
	}

	// ページ用紙サイズ設定
	// targetの指すpage範囲に用紙サイズを設定する
	public void setPaperSize(PageStyleTarget target, SizeF paperSize, SizeF printSize)
	{
		// Same range logic and edit grouping as setPageStyle, but only paper and print sizes
		// change.
		NtEditorWindowController controller = NtEditorWindowController.getInstance();

		if (controller == null || controller.getDocument() == null) {
			return;
		}

		NtNoteController sheet = controller.getDocument().getMainSheet();
		if (sheet == null) {
			return;
		}

		int pageNo = 0;
		int pageNoEnd = sheet.getNumberOfPages()-1;

		switch (target) {
		case All:
			pageNo = 0;
			pageNoEnd = sheet.getNumberOfPages()-1;
			break;

		case Current:
			pageNo = sheet.getCurrentPageIndex();
			pageNoEnd = pageNo;
			break;

		case After:
			pageNo = sheet.getCurrentPageIndex();
			pageNoEnd = sheet.getNumberOfPages()-1;
			break;

		default:
			return;
		}

		EditContext _context = sheet.beginEdit(null);

		// 設定対象ページを独自undo一括化して用紙サイズを適用
		for (int i=pageNo; i<=pageNoEnd; i++) {
			NtPageController page = sheet.getPage(i);
			if (page == null) {
				continue;
			}

			// Each page in the range receives the same paper and print size within the shared edit
			// context.
			page.setPageStyleSizeChanging(paperSize, printSize, _context);
		}

		// 独自undo一括化終了
		sheet.endEdit(_context);
	}

	// ユーザー指定による文書設定ダイアログオープン
	void documentSettings() {
		// Seeds the older DocumentSettings dialog from the document's settings, converting stored
		// strings into colors and styles.
		DocumentSettings documentSettingsDlg = new DocumentSettings();

		NtDocumentSettings dsettings = NtEditorWindowController.getInstance().getDocument().getDocumentEditor().getDocumentSettings();

		documentSettingsDlg.set_HasFrontCover(dsettings.hasFrontCover());
		documentSettingsDlg.set_PrintCover(!dsettings.getNoFrontCoverOnPrinting());
		documentSettingsDlg.set_ThumbnailType(dsettings.getThumbnailType());

		documentSettingsDlg.set_Thumbnail(dsettings.getThumbnail());
		documentSettingsDlg.set_Header(dsettings.getHeader());
		documentSettingsDlg.set_Footer(dsettings.getFooter());

		// An unparsable color string falls back to white; the stored 0..1 alpha becomes 0..255, so
		// 0.5 gives round(127.5) = 128 and values above 1 are capped at 255.
		Integer color = DataUtil.createUIColorWithCSSColorString(dsettings.getTextUnitBackgroundColor());
		Integer uiColor = (color != null) ? color : Color.WHITE;
		int alpha = Math.round(Math.min(dsettings.getTextUnitBackgroundColorAlpha() * 255, 255));
		int bgColor = ColorUtils.colorWithAlpha(uiColor, alpha);
		
		// 文字列のUnitStylesを色などのオブジェクトに変換するためのインスタンス
		UnitStyles unitStyles = new UnitStyles();
		unitStyles.fontFamilyName = dsettings.getTextUnitFontFamily();
		unitStyles.fontSize = dsettings.getTextUnitFontSize();
		
		// char_color は(装飾定義値では、charColor)UIColor型の数値になる.
		Integer t_textNodeColor = DataUtil.createUIColorWithCSSColorString(dsettings.getTextUnitFontColor());
		// A missing or unparsable text color falls back to black.
		unitStyles.charColor = t_textNodeColor != null ? t_textNodeColor : Color.BLACK;
		
		// 行間は (装飾定義値では、float型)が格納される.
		unitStyles.lineHeight = dsettings.getTextUnitLineHeight();

		// 罫線の種類設定は,(装飾定義値では、TextUnit.RuledLineStyle型)になる
		unitStyles.ruledLineStyle = DataUtil.createRuledLineStyleFromString(dsettings.getTextUnitRuledLineStyle());

		// background-color型はインスタンスで格納される.
		unitStyles.bgColor = bgColor;
		
		// 罫線
		unitStyles.unitBorderStyle = DataUtil.createBorderStyleFromString(dsettings.getTextUnitBorderStyle());

		documentSettingsDlg.set_unitStyles(unitStyles);
		
		// 処理完了まで待ってないけど。。。
		documentSettingsDlg.show(_editorPage.getActivity().getSupportFragmentManager(), "DocumentSettings");
	}

	// 文書設定完了
	void documentSettingsDone(DocumentSettings dlg) {
		// The dialog may outlive the note, so its result is dropped without an open document.
		NtDocument document = NtEditorWindowController.getInstance().getDocument();
		if (document == null) {
			return;
		}

		ISettings settings = document.getDocumentSettingsForType("MMJNtDocumentSettings");
		// Only NtDocumentSettings are updated.
		if (settings == null || (!(settings instanceof NtDocumentSettings))) {
			return;
		}

		NtDocumentSettings dsettings = (NtDocumentSettings)settings;
		
		dsettings.setFrontCover(dlg.get_FrontCover());
		dsettings.setNoFrontCoverOnPrinting(dlg.get_NoFrontCoverOnPrinting());
		dsettings.setThumbnailType(dlg.get_ThumbnailType());

		// サムネイル画像はURIから生成してセットする
		if (dlg.get_ThumbnailUsed()){
			try {
				Uri uriObj = Uri.parse(dlg.get_ThumbnailUri());
				// Uri(テンポラリ or Gallery)から画像データ生成
				dsettings.setThumbnail(ImageUtils.createImageBlobFromUri(_editorPage.getActivity(), uriObj, null));
			} catch (Exception ex) {
			}
		} else {
			dsettings.setThumbnail(null);
		}
		dsettings.setHeader(dlg.get_Header());
		dsettings.setFooter(dlg.get_Footer());

		UnitStyles unitStyles = dlg.get_unitStyles();
		// Only style fields the dialog filled in are written; null fields keep the stored values.
		if (unitStyles != null) {
			if (unitStyles.fontSize != null) {
				dsettings.setTextUnitFontSize(unitStyles.fontSize);
			}

			if (unitStyles.charColor != null) {
				dsettings.setTextUnitFontColor(DataUtil.createCSSColorStringFromUIColor(unitStyles.charColor));
			}

			if (unitStyles.lineHeight != null) {
				dsettings.setTextUnitLineHeight(unitStyles.lineHeight);
			}

			if (unitStyles.ruledLineStyle != null) {
				dsettings.setTextUnitRuledLineStyle(DataUtil.createRuledLineStyleString(unitStyles.ruledLineStyle));
			}

			// The whole color, alpha included, is converted to the CSS string, and its alpha is
			// also stored as a 0..1 fraction.
			if (unitStyles.bgColor != null) {
				int bgColor = (int)unitStyles.bgColor;

				dsettings.setTextUnitBackgroundColor(DataUtil.createCSSColorStringFromUIColor(bgColor));
				dsettings.setTextUnitBackgroundColorAlpha(Color.alpha(bgColor) / 255.f);
			}

			if (unitStyles.unitBorderStyle != null) {
				dsettings.setTextUnitBorderStyle(DataUtil.createTextUnitBorderStyleString(unitStyles.unitBorderStyle));
			}
		}
	}

	/**
	 * Switches the note to pen mode through CMD_SET_NOTEMODE, then on the UI thread shows a color
	 * picker and adds a label text unit with the chosen color when it closes positively.
	 */
	private void handleAddTextUnitForLabel(final CmContext context) {
		NtCommandManager commandManager = getCommandManager();
		CmContext tempContext = new CmContext();
		tempContext.setExtData("index", NtNoteController.NoteMode.PEN);
		commandManager.execCommand(NtCommand.CMD_SET_NOTEMODE, tempContext);
		CmTaskManager.getInstance().safeRunOnUIThread(new Runnable() {
			@Override
			public void run() {
				INtEditor editorDelegate = getEditorDelegate();
				if (editorDelegate != null) {
					editorDelegate.closeDetailWindow();
				}
				final FragmentActivity activity = NtEditorWindowController.getCurrentActivity();
				final TextUnitAddForLabel dlg = new TextUnitAddForLabel(activity);
				dlg.setOnClosedListener(new UiDialog.OnClosedListener() {
					@Override
					public void onDialogClosed(String funcName, Bundle params, boolean isPositive) {
						if (isPositive) {
							int resultColor = dlg.getResultColor();
							UnTextUnit.addTextUnitForLabel(context, resultColor);
						}
					}
				});

				dlg.show(activity.getSupportFragmentManager(), "TextUnitAddForLabel");
			}
		});
	}

	/**
	 * Writes the current selection or page as a JPEG to a unique file in the pictures folder named
	 * after the note, then registers it with the gallery. Scale is 2 when GenerateHDImage is set
	 * or unset and 1 only when it is false.
	 */
	private boolean saveAsImage(boolean selection) {
		NtDocument doc = getDocument();
		if (doc == null) {
			return false;
		}
		File file = CmUtils.getUniqueFilename(CmUtils.getPictureDir(), doc.getDocumentTitleForFileName(), ".JPG");
		// No free file name means no export and a false result.
		if (file == null) {
			return false;
		}

		float scale = 1;
		NtUserDefaults ud = NtUserDefaults.getInstance();
		if (ud.getBoolValue("GenerateHDImage", true)) {
			scale = 2;
		}
		boolean success;
		if (selection) {
			success = doc.exportCurrentSelectionAsImage(file, scale);
		}
		else {
			success = doc.exportCurrentPageAsImage(file, scale);
		}
		if (success) {
			CmUtils.registerImageToGallery(null, file, null);
		}
		return success;
	}

	/**
	 * The wait screen goes up before the task is scheduled; showSaveImageMessage takes it down on
	 * the UI thread after the save.
	 */
	private void handleSaveAlbumSelection(CmContext context) {

		CmTaskManager taskManager = CmTaskManager.getInstance();
		taskManager.invokeWaitScreenNow();
		if (!taskManager.safeRunOnBackground(new Runnable() {
			@Override
			public void run() {
				boolean success = saveAsImage(true);
				showSaveImageMessage(success);
			}
		})) {
			// タスクを実行できなかった
			taskManager.revokeWaitScreenNow();
			showSaveImageMessage(false);
		}

	}

	private void handleSaveAlbumThisPage(CmContext context) {
		CmTaskManager taskManager = CmTaskManager.getInstance();
		taskManager.invokeWaitScreenNow();
		if (!taskManager.safeRunOnBackground(new Runnable() {
			@Override
			public void run() {
				boolean success = saveAsImage(false);
				showSaveImageMessage(success);
			}
		})) {
			// タスクを実行できなかった
			taskManager.revokeWaitScreenNow();
			showSaveImageMessage(false);
		}
	}

	/**
	 * Saves every page as its own JPEG named title plus "." plus page index; for a three-page note
	 * titled "Memo" the bases are "Memo.0", "Memo.1" and "Memo.2". The first failure stops the
	 * loop and returns false, and pages already saved stay in the gallery.
	 */
	private boolean saveAllPagesAsImage() {
		NtDocument doc = getDocument();
		if (doc == null) {
			return false;
		}
		NtNoteController mainSheet = doc.getMainSheet();
		if (mainSheet == null) {
			return false;
		}
		float scale = 1;
		NtUserDefaults ud = NtUserDefaults.getInstance();
		if (ud.getBoolValue("GenerateHDImage", true)) {
			scale = 2;
		}
		int count = mainSheet.getNumberOfPages();
		for (int i = 0; i < count; i++) {
			final File file = CmUtils.getUniqueFilename(CmUtils.getPictureDir(), doc.getDocumentTitleForFileName() + "." + Integer.toString(i), ".JPG");
			if (file == null) {
				return false;
			}
			if (!doc.exportPageAsImage(mainSheet.getPage(i), file, scale)) {
				return false;
			}
			CmUtils.registerImageToGallery(null, file, null);
		}
		return true;
	}

	/**
	 * Runs on the UI thread because it removes the wait screen and shows the result dialog.
	 */
	private void showSaveImageMessage(final boolean success) {
		CmTaskManager.getInstance().safeRunOnUIThread(new Runnable() {
			@Override
			public void run() {
				CmTaskManager.getInstance().revokeWaitScreenNow();
				int message = success ? R.string.Save_Album_Success: R.string.Save_Album_Error;
				CmUtils.confirmDialog(NtEditorWindowController.getCurrentActivity(), message, R.string.Save_Album_Title, null);
			}
		});
	}

	private void handleSaveAlbumAll(CmContext context) {

		CmTaskManager taskManager = CmTaskManager.getInstance();
		taskManager.invokeWaitScreenNow();
		if (!taskManager.safeRunOnBackground(new Runnable() {
			@Override
			public void run() {
				boolean success = saveAllPagesAsImage();
				showSaveImageMessage(success);
			}
		})) {
			// タスクを実行できなかった
			taskManager.revokeWaitScreenNow();
			showSaveImageMessage(false);
		}
	}

	/**
	 * Forwards the enable state to the editor page, its detail window and the search bar; the
	 * return value comes only from the document.
	 */
	@Override
	public boolean processEnableCommand(NtCommand command, boolean enabled) {

		INtEditor editorDelegate = _editorPage;
		if (editorDelegate != null) {
			editorDelegate.notifyEnableCommand(command, enabled);

			DetailWindow detailWindow = editorDelegate.getDetailWindow();
			if (detailWindow != null) {
				detailWindow.notifyEnableCommand(command, enabled);
			}

			NtSearchTextBar searchTextBar = editorDelegate.getSearchTextBar();
			if (searchTextBar != null) {
				searchTextBar.processEnableCommand(command, enabled);
			}
		}

		return
			(getDocument() != null && getDocument().processEnableCommand(command, enabled))
			;
	}

	@Override
	public boolean processSelectCommand(NtCommand command, int selected) {
		// Returns true when either the editor page or the document handled the selection; without
		// an attached page it returns false without asking the document.
		boolean handled = false;

		INtEditor editorDelegate = _editorPage;
		if (editorDelegate == null)
			return false;

		handled = editorDelegate.notifySelectCommand(command, selected);

		if (getDocument() != null &&
			getDocument().processSelectCommand(command, selected)) {
			handled = true;
		}
		return handled;
	}

	/**
	 * Returns true when the command must be unavailable. The checks run in stages: simple-UI and
	 * jump-list rules, ordinal checks that set result, restrictions for non-teachers, ordinal
	 * availability checks that return early, and finally the document, asked only when nothing
	 * earlier inhibited the command.
	 */
	@Override
	public boolean processInhibitCommand(NtCommand command) {
		boolean result = false;

		switch (command) {
			// シンプルモードで不要なコマンドを抑制する
			case CMD_ADD_TEXT_UNIT:				// 文字入力
			case CMD_ADD_TEXTUNIT_FOR_LABEL:	// ラベル用文字入力
			case CMD_PUTIN_SHAPE:               // 図形挿入
			case CMD_PUTIN_PARTS:               // パーツ挿入
			case CMD_DOCUMENT_SETTING2:	        // メモの設定
				// In simple UI mode these commands are blocked without consulting anything else.
				if (FxManager.isSimpleUiMode()) {
					return true;
				}
				break;
			case CMD_PAGE_LIST_MODE_PAGE:		// ページ一覧
			case CMD_PAGE_LIST_MODE_JUMP:		// ジャンプ一覧
				// The page and jump list modes stay hidden unless MMJJumpEnabled is set; it
				// defaults to false.
				if (!NtUserDefaults.getInstance().getBoolValue("MMJJumpEnabled", false)) {
					return true;
				}
				break;
			default:
				break;
		}

		// The following checks match commands by their ordinal in NtCommand
		switch (command.ordinal()) {
			case 26:
			case 31:
			case 36:
				// These cases reach the main sheet and current page without null checks, so they
				// expect an open document.
				result = !getMainSheet().getCurrentPage().canSetBackgroundImage();
				break;

			case 32:
				result = !NtFeatureManager.getInstance().isAvailable(NtFeature.SelectCoverInsertFront);
				break;

			case 182:
				result = !_document.getMainSheet().getCurrentPage().isBackgroundPDF();
				break;

			case 8:
				result = !NtFeatureManager.getInstance().isAvailable(NtFeature.Shape);
				break;

			case 15:
				// Inhibited for notes on a drive.
				if (getDocument().getDriveID() != null) {
					result = true;
				}
				break;

			case 14:
				// Inhibited for template documents and for notes on a drive.
				if (getDocument().getDocumentTemplate() || getDocument().getDriveID() != null) {
					result = true;
				}
				break;

			case 309:
				// Inhibited when the document cannot produce a PDF or printing is not possible.
				if (!_document.canCreatePdf() ||
					!NtPrintPDF.canPrint()) {
					result = true;
				}
				break;

			case 185:
				if (PmNoBrowsingMushroom.isMushroomEnabled() ||
					NtFeatureManager.getInstance().isAvailable(NtFeature.AppUnavailableWebUnit)) {
					result = true;
				}
				break;

			case 221:
				// Inhibited when there is no recording ticket and the recorder is stopped.
				if (!_document.getRecordingsManager().hasTicket() &&
					VcRecorder.getSharedInstance().getRecordingStatus() == VcRecorder.VC_RECORDING_STATUS.STOPPED) {
					result = true;
				}
				break;

			case 198:
				if (!TextLineExtractorManager.isEnableCommand(TextLineExtractType.ToFont)) {
					result = true;
				}
				else {
					// isSupported can return null when unknown; only an explicit false inhibits,
					// so null and true leave the command enabled.
					Boolean supported = NtMazecImsManager.getInstance().isSupported("support_reedit");
					result = supported != null && !supported;
				}
				break;

			case 199:
				if (!TextLineExtractorManager.isEnableCommand(TextLineExtractType.ToStroke)) {
					result = true;
				}
				else {
					Boolean supported = NtMazecImsManager.getInstance().isSupported("support_reedit");
					result = supported != null && !supported;
				}
				break;

			case 200:
				result = !UnTextUnit.canPerformTextUnitCombine();
				break;

			case 298:
				result = !NtAnytimeNotifyButton.menuEnabled("notify");
				break;

			case 299:
				result = !NtAnytimeNotifyButton.menuEnabled("manual");
				// Even when the notify menu allows it, users who are not teachers lose this
				// command.
				if (!ScSchoolManager.sharedInstance().isTeacher()) {
					result = true;
				}
				break;

			case 300:
			case 301:
				result = !NtAnytimeNotifyButton.menuEnabled("support");
				break;

			case 292:
				// Inhibited while the note is in jump-setting mode.
				if (_document.getMainSheet().getNoteMode() == NtNoteController.NoteMode.JUMP_SETTING) {
					result = true;
				}
				break;

			default:
				break;
		}

        // Extra restrictions apply only to users who are not teachers and only when nothing above
        // has inhibited the command.
        if (!result && !ScSchoolManager.sharedInstance().isTeacher()) {
            switch (command) {
                case CMD_DOCUMENT_SETTING2:
                    String docDriveId = getDocument().getDocumentEditor().getDriveID();
                    // Document settings are blocked for notes on a drive that belongs to a group.
                    if (docDriveId != null && DvmDriveManager.getInstance().getGroupIdFromDriveId(docDriveId) != null) {
                        result = true;
                    }
                    break;

                case CMD_HELP_MODE:
                case CMD_LOOK_MANUAL:
                case CMD_OPEN_SHARE_CORDINATOR:
                case CMD_COLLABO_DISTRIBUTE_BY_FILE:
                case CMD_COLLABO_DISTRIBUTE_BY_APPLICATION:
                case CMD_OPEN_FORBIZ_MANAGEMENT_TOOL:
                case CMD_SEND_TARGET_SERVICE_ITUNES:
                    result = true;
                    break;

                default:
                    break;
            }
        }

        // Feature-availability checks that return true directly.
        if (!result) {
            switch (command.ordinal()) {
                case 309:
                    if (NtFeatureManager.getInstance().isAvailable(NtFeature.AppUnavailableSendByPrinter)) {
                        return true;
                    }
                    break;

                case 185:
                    if (NtFeatureManager.getInstance().isAvailable(NtFeature.AppUnavailableWebUnit)) {
                        return true;
                    }
                    break;

                case 338:
                    if (NtFeatureManager.getInstance().isAvailable(NtFeature.AppUnavailableWebDAV)) {
                        return true;
                    }
                    if (!VfEditionDef.isMovieFeatureAvailable()) {
                        return true;
                    }
                    break;

                case 395:
                case 396:
                    if (!VfEditionDef.isMovieFeatureAvailable()) {
                        return true;
                    }
                    break;

                case 397:
                    if (!VfEditionDef.isMovieFeatureAvailable() || !VfEditionDef.isCloudAvailable()) {
                        return true;
                    }
                    break;

                case 229:
                case 306:
                case 307:
                case 385:
                    if (NtFeatureManager.getInstance().isAvailable(NtFeature.AppUnavailableSendByFile)) {
                        return true;
                    }
                    break;

                case 228:
                case 251:
                case 305:
                case 384:
                    if (NtFeatureManager.getInstance().isAvailable(NtFeature.AppUnavailableSendByApp)) {
                        return true;
                    }
                    break;

                case 212:
                case 214:
                    if (NtFeatureManager.getInstance().isAvailable(NtFeature.AppUnavailableVoice)) {
                        return true;
                    }

                    // Also blocked while a recording is in progress.
                    if (VcRecorder.getSharedInstance().getRecordingStatus() == VcRecorder.VC_RECORDING_STATUS.RECORDING) {
                        return true;
                    }
                    break;

                case 233:
                    if (NtFeatureManager.getInstance().isAvailable(NtFeature.AppUnavailableVoice)) {
                        return true;
                    }
                    break;

                case 94:
                {
                    // Needs exactly one selected text unit that allows styling.
                    UnTextUnit textUnit = UnTextUnit.getSingleSelectionTextUnit();
                    if (textUnit == null || !textUnit.canPerformTextUnitStyle()) {
                        return true;
                    }
                    break;
                }

                default:
                    break;
            }
        }

		// The document decides last, and only when the controller found no reason to inhibit.
		if (!result && getDocument() != null) {
			result = getDocument().processInhibitCommand(command);
		}

		return result;
	}

	private void handleLogout() {
		// Logging out needs the network; without it a message is shown and nothing else happens.
		if (!LbInAppPurchaseUtils.isNetworkAvailable()) {
			CmUtils.confirmDialog(getCurrentActivity(), R.string.Cabinet_User_Msg_Network_Error, 0, null);
			return;
		}
		final EditorActivity activity = (EditorActivity) getCurrentActivity();
		// Any click passed to the yes listener logs the activity out.
		CmUtils.yesNoDialog(activity, R.string.ForBiz_Msg_Logout, 0, new DialogInterface.OnClickListener() {
			@Override
			public void onClick(DialogInterface dialog, int which) {
				activity.Logout();
			}
		}, false);
	}

	private void handleCloseDocument() {
		INtEditor editorDelegate = _editorPage;
		if (editorDelegate != null) {
			editorDelegate.closeDocument();
		}
	}

	public NtUnitController findUnitById(String unitId) {
		// Returns null when no note is open.
		NtNoteController mainSheet = getMainSheet();

		if (mainSheet == null) {
			return null;
		}
		return mainSheet.findUnitById(unitId);
	}

	public boolean showSoftInput(View view) {
		return showSoftInput(view, null);
	}

	public boolean showSoftInput(View view, ResultReceiver resultReceiver) {
		boolean bResult = false;
		// Without an editor page no input method is shown.
		if (_editorPage == null) {
			return false;
		}

		if (_editorPage != null) {
			NtSearchTextBar searchTextBar = _editorPage.getSearchTextBar();
			if (searchTextBar != null) {
				// A visible search bar gives up its input focus first so the keyboard serves the
				// requested view.
				if (searchTextBar.getVisibility() == View.VISIBLE) {
					searchTextBar.killFocusInput();
				}
			}
		}

		// Page navigation buttons are updated for a hidden keyboard now and for a shown keyboard
		// in a posted runnable, after the show request has been made.
		_editorPage.updatePageNavigationButtonsByShowSoftInput(false);

		// With mazec the request always counts as successful; with the system input method the
		// result is what InputMethodManager returns.
		if (NtMazecImsManager.isUseMazec()) {
			NtMazecImsManager mazecIms = NtMazecImsManager.getInstance();
			mazecIms.showSoftInput(0, resultReceiver);
			bResult = true;
		}
		else {
			Context context = CmUtils.getApplicationContext();
			if (context != null) {
				InputMethodManager imm = (InputMethodManager) context.getSystemService(Context.INPUT_METHOD_SERVICE);
				if (imm != null) {
					bResult = imm.showSoftInput(view, 0, resultReceiver);
				}
			}
		}

		CmTaskManager.getInstance().getHandler().post(new Runnable() {
			@Override
			public void run() {
				if (_editorPage != null) {
					_editorPage.updatePageNavigationButtonsByShowSoftInput(true);
				}
			}
		});
		return bResult;
	}

	public boolean hideSoftInput(View view) {
		return hideSoftInput(view, null);
	}

	public boolean hideSoftInput(View view, ResultReceiver resultReceiver) {
		boolean bResult = false;

		// With mazec the hide always reports true; with the system input method a null view means
		// nothing is hidden and false is returned.
		if (NtMazecImsManager.isUseMazec()) {
			NtMazecImsManager mazecIms = NtMazecImsManager.getInstance();
			mazecIms.hideSoftInput(0, resultReceiver);
			bResult = true;
		}
		else {
			Context context = CmUtils.getApplicationContext();
			if (context != null) {
				InputMethodManager imm = (InputMethodManager) context.getSystemService(Context.INPUT_METHOD_SERVICE);
				if (imm != null) {
					if (view != null) {
						// 引数のViewに対してクローズを試みる
						bResult = imm.hideSoftInputFromWindow(view.getWindowToken(), 0, resultReceiver);
					}
				}
			}
		}
		return bResult;
	}

	public boolean toggleSoftInput(View view) {
		// The system path reads the view's window token, so a view is required there; the mazec
		// path ignores the view.
		if (NtMazecImsManager.isUseMazec()) {
			NtMazecImsManager mazecIms = NtMazecImsManager.getInstance();
			mazecIms.toggleSoftInput(0, 0);
		}
		else {
			Context context = CmUtils.getApplicationContext();
			if (context == null) {
				return false;
			}
			InputMethodManager imm = (InputMethodManager) context.getSystemService(Context.INPUT_METHOD_SERVICE);
			if (imm == null) {
				return false;
			}
			imm.toggleSoftInputFromWindow(view.getWindowToken(), 0, 0);
		}
		return true;
	}

	@Override
	public void onShowSoftInput() {
		// While handwriting recognition inside text is running, the layout is left as it is.
		if (TextLineExtractorManager.isRecognitionInText()) {
			return;
		}

		// On phone-sized screens with no dialog, the hover is hidden and open editor bars are
		// closed, and the flag records that this code closed them.
		if (!UiDialog.Exists() && !CmUtils.isTabletSize(getCurrentActivity())) {

			if (hover_isShow()) {
				hover_hide();
			}

			_navibarClosedByProgram = false;
			if (navibar_isOpen()) {
				_navibarClosedByProgram = true;
				hideEditorBars();
			}
		}

		// The bottom bar is hidden on tablets in every case and on phones only when no dialog is
		// open.
		if (CmUtils.isTabletSize(getCurrentActivity()) || UiDialog.Exists() == false) {
			_editorPage.hideBottomBar();
		}

		// The page list and jump list are hidden so they do not sit over the keyboard.
		if (_editorPage.getPageListViewStatus() == View.VISIBLE) {
			_editorPage.setPageListViewStatus(View.INVISIBLE);
		}
		if (_editorPage.getJumpListViewStatus() == View.VISIBLE) {
			_editorPage.setJumpListViewStatus(View.INVISIBLE);
		}

		hover_refresh();

	}

	@Override
	public void onHideSoftInput() {
		
		// Layout restoration needs an open document.
		if (_document != null) {
			NtNoteController mainSheet = _document.getMainSheet();
			if (mainSheet != null) {
				boolean detailWindowMode = mainSheet.isDetailWindowMode();
				// On phone-sized screens outside detail window mode, the hover comes back, and the
				// editor bars come back only if onShowSoftInput closed them.
				if (detailWindowMode == false && !CmUtils.isTabletSize(getCurrentActivity())) {
					if (hover_isShow() == false) {
						hover_show();
					}
					if (_navibarClosedByProgram == true) {
						if (navibar_isOpen() == false) {
							showEditorBars();
						}
					}
				}
			}
			// The bottom bar is shown only when the text input style bar is not taking its place.
			if (_editorPage.getTextUnitInputStyleBarVisible() == false) {
				_editorPage.showBottomBar();
			}
		}

		hover_refresh();
	}

	public void onTextUnitInputStyleBarVisibilityChanged(boolean visibility) {
		if (_editorPage != null) {
			// While the keyboard is up the bottom bar is managed by the soft-input handlers, so
			// this only acts when it is hidden.
			if (!_editorPage.isSoftInputVisible()) {
				if (visibility) {
					_editorPage.hideBottomBar();
				}
				else {
					_editorPage.showBottomBar();
				}
			}
		}
		hover_refresh();
	}

	/**
	 * Handles window-level commands and returns true for them; cases that set processed to false,
	 * and every unknown command, are passed to the document as well. The result is true when
	 * either side handled the command.
	 */
	@Override
	public boolean performCommand(NtCommand command, CmContext options)
	{
		CmLog.info("MMJNtEditorWindowController : " + command);

		boolean processed = true;

		switch (command) {
			// Counts as handled here, so the document never receives it.
			case CMD_TOOLS:
			{
				break;
			}

			case CMD_SET_NOTEMODE:
			{
				// The help for the chosen mode is launched here, and processed is cleared so the
				// document still applies the mode itself.
				final NtNoteController.NoteMode mode = (NtNoteController.NoteMode)options.getExtData("index");
				final INtEditor editor = getEditorDelegate();
				if (editor != null) {
					final FxManager fxmanager = ((EditorActivity)editor.getActivity()).getFxmanager();
					if (mode == NtNoteController.NoteMode.VIEW) {
						fxmanager.launchHelp(FxManager.FxHelpId.MMJFX_HELP_GROUP_VIEW);
					} else if (mode == NtNoteController.NoteMode.PEN) {
						fxmanager.launchHelp(FxManager.FxHelpId.MMJFX_HELP_GROUP_PEN);
					}
				}
				// ドキュメント側にも処理させる
				processed = false;
				break;
			}

			case CMD_PAPER_SETTING:
			{
				paperSettings();
				break;
			}

			case CMD_PAPER_SIZE_SETTING:
			{
				paperSizeSettings();
				break;
			}

			case CMD_PAPER_BACK_SETTING:
			{
				paperBackSettings();
				break;
			}

			case CMD_COVER_SELECT_AND_INSERT:
			{
				coverSelectAndInsert();
				break;
			}

			case CMD_PAPER_SIZE_SETTING_DONE:
			{
				paperSizeSettingsDone((PaperSelect)options.getExtData("PaperSizeSettings"));
				break;
			}

			case CMD_PAPER_BACK_SETTING_DONE:
			{
				paperBackSettingsDone((UiPaperSettingsParam)options.getExtData("UiPaperSettingsParam"));
				break;
			}

			case CMD_COVER_SELECT_AND_INSERT_DONE:
			{
				coverSelectAndInsertDone((UiPaperSettingsParam)options.getExtData("UiPaperSettingsParam"), options);
				break;
			}

			case CMD_DOCUMENT_SETTING:
			{
				documentSettings();
				break;
			}

			case CMD_DOCUMENT_SETTING_DONE:
			{
				documentSettingsDone((DocumentSettings)options.getExtData(DocumentSettings.TAG));
				break;
			}

			case CMD_DOCUMENT_SETTING2:
			{
				documentSettings2();
				break;
			}

			case CMD_DOCUMENT_SETTING2_DONE:
			{
				documentSettings2Done((DocumentSettings2)options.getExtData(DocumentSettings2.TAG));
				break;
			}

			case CMD_NOTETEMPLATE_SETTING:
			{
				noteTemplateSettings();
				break;
			}

			case CMD_SYSTEM_OPTION:
			{
				systemOption();
				break;
			}

			case CMD_LASERPOINTER_STYLE:
			{
				laserPointerStyle();
				break;
			}

			case CMD_CLOSE_DOCUMENT:
			{
				handleCloseDocument();
				break;
			}

			case CMD_NEW_DOCUMENT:
			{
				handleNewDocument(options);
				break;
			}

			case CMD_NEW_DOCUMENT_SELECT_PAPER:
			{
				handleNewDocumentSelectDoc(options);
				break;
			}

			case CMD_CREATE_DOCUMENT_FROM_DOCUMENTTEMPLATE:
			{
				handleCreateDocumentFromDocumentTemplate(options);
				break;
			}

			case CMD_OPEN_DOCID:
			{
				handleOpenDocumentByID(options);
				break;
			}

			case CMD_COPY_CURRENT_DOC:
			{
				handleCopyCurrentNote(options);
				break;
			}

			case CMD_NEW_DOCTEMPLATE_FROM_CURRENT:
			{
				handleNewDocTemplateFromCurrent(options);
				break;
			}

			case CMD_PUTIN_PARTS:
			{
				handlePutInParts(options);
				break;
			}

			case CMD_PUTIN_SHAPE:
			{
				handlePutInShape(options);
				break;
			}

			case CMD_SELECT_PHOTOLIBRARY:
			{
				handleSelectPhotoLibrary(options);
				break;
			}

			// Counts as handled here, so the document never receives it.
			case CMD_SELECT_IMAGE_PAPERBACKGROUND:
			{
				break;
			}

			case CMD_TAKE_A_PICTURE:
			{
				handleTakeAPicture(options);
				break;
			}

			case CMD_QR_CODE_READER:
			{
				final INtEditor editor = _editorPage;
				if (editor != null) editor.qrCodeReader(true);
				break;
			}

			case CMD_READ_WEBPAGE:
			{
				handleReadWebPage(options);
				break;
			}

			case CMD_PAPER_SELECT:
			{
				handlePaperSelect(options, R.string.Menu_Paper_Prop);
				break;
			}

			case CMD_APPLY_SHEETTEMPLATE:
			{
				handleApplySheetTemplate(options);
				break;
			}

			case CMD_SELECTFORM_NEW_PAGE:
			{
				// Options may be null here; a fresh context carries sheetChangeType AddPage to the
				// sheet dialog.
				if (options == null) {
					options = new CmContext();
				}
				options.setExtData("sheetChangeType", LibrarySheetViewDialog.SheetChangeType.AddPage);
				handlePaperSelect(options, R.string.PaperSelect_Title);
				processed |= true;
				break;
			}

			case CMD_SELECTDOC_NEW_PAGE:
			{
				handleSelectDocNewPage(options);
				break;
			}

			case CMD_IMPORT_DOCUMENT:
			{
				final EditorActivity activity = (EditorActivity)getCurrentActivity();
				// requestPermissions only starts the system prompt, so the second check passes
				// only when the permission was already held; request code 6 identifies this
				// request in the activity's result callback. The same pattern with other codes
				// follows below.
				if (CmUtils.hasPermission(activity, Manifest.permission.READ_EXTERNAL_STORAGE) == false) {
					activity.requestPermissions(new String[] { Manifest.permission.READ_EXTERNAL_STORAGE }, 6);
				}
				if (CmUtils.hasPermission(activity, Manifest.permission.READ_EXTERNAL_STORAGE)) {
					handleInsertDocument(options);
				}
				break;
			}

			case CMD_IMPORT_PDF:
			{
				final EditorActivity activity = (EditorActivity)getCurrentActivity();
				if (CmUtils.hasPermission(activity, Manifest.permission.READ_EXTERNAL_STORAGE) == false) {
					activity.requestPermissions(new String[] { Manifest.permission.READ_EXTERNAL_STORAGE }, 7);
				}
				if (CmUtils.hasPermission(activity, Manifest.permission.READ_EXTERNAL_STORAGE)) {
					handleInsertPdf(options);
				}
				break;
			}

			case CMD_IMPORT_AUDIO:
			{
				final EditorActivity activity = (EditorActivity)getCurrentActivity();
				if (CmUtils.hasPermission(activity, Manifest.permission.READ_EXTERNAL_STORAGE) == false) {
					activity.requestPermissions(new String[] { Manifest.permission.READ_EXTERNAL_STORAGE }, 27);
				}
				if (CmUtils.hasPermission(activity, Manifest.permission.READ_EXTERNAL_STORAGE)) {
					handleInsertAudio(options);
				}
				break;
			}

			case CMD_EXPORT_POISONOUS_MUSHROOM_EXEC:
			{
				handleExportPoisonousMushroom(options);
				break;
			}

			case CMD_SAVE_ALBUM_SELECTION:
			{
				final EditorActivity activity = (EditorActivity)getCurrentActivity();
				// Saving to the album needs write permission; codes 15, 16 and 17 tell the three
				// save commands apart in the permission result.
				if (CmUtils.hasPermission(activity, Manifest.permission.WRITE_EXTERNAL_STORAGE) == false) {
					activity.requestPermissions(new String[] { Manifest.permission.WRITE_EXTERNAL_STORAGE }, 15);
				}
				if (CmUtils.hasPermission(activity, Manifest.permission.WRITE_EXTERNAL_STORAGE)) {
					handleSaveAlbumSelection(options);
				}
				break;
			}

			case CMD_SAVE_ALBUM_THISPAGE:
			{
				final EditorActivity activity = (EditorActivity)getCurrentActivity();
				if (CmUtils.hasPermission(activity, Manifest.permission.WRITE_EXTERNAL_STORAGE) == false) {
					activity.requestPermissions(new String[] { Manifest.permission.WRITE_EXTERNAL_STORAGE }, 16);
				}
				if (CmUtils.hasPermission(activity, Manifest.permission.WRITE_EXTERNAL_STORAGE)) {
					handleSaveAlbumThisPage(options);
				}
				break;
			}

			case CMD_SAVE_ALBUM_ALLPAGE:
			{
				final EditorActivity activity = (EditorActivity)getCurrentActivity();
				if (CmUtils.hasPermission(activity, Manifest.permission.WRITE_EXTERNAL_STORAGE) == false) {
					activity.requestPermissions(new String[] { Manifest.permission.WRITE_EXTERNAL_STORAGE }, 17);
				}
				if (CmUtils.hasPermission(activity, Manifest.permission.WRITE_EXTERNAL_STORAGE)) {
					handleSaveAlbumAll(options);
				}
				break;
			}

			case CMD_TOGGLE_IME_AND_MAZEC:
			{
				NtMazecImsManager.toggleImeAndMazec();
				break;
			}

			case CMD_EDIT_CONVERTTEXT_TOFONT:
			{
				// The extraction setting chooses between converting the selection and converting
				// everything.
				if (TextLineExtractorManager.isUseTextLineExtractSetting()) {
					handleConvertText(TextLineExtractType.ToFont);
				} else {
					handleConvertText(TextLineExtractType.ToFontAll);
				}
				break;
			}

			case CMD_EDIT_CONVERTTEXT_TOSTROKE:
			{
				if (TextLineExtractorManager.isUseTextLineExtractSetting()) {
					handleConvertText(TextLineExtractType.ToStroke);
				} else {
					handleConvertText(TextLineExtractType.ToStrokeAll);
				}
				break;
			}

			case CMD_TEXTUNIT_COMBINE:
			{
				UnTextUnit.commandTextUnitCombine();
				break;
			}

			case CMD_COLLABO_NEW_DOCUMENT:
			{
				NsCollaboCommand.handleCollaboNewDocument(false);
				break;
			}

			case CMD_COLLABO_NEW_DOCUMENT_FOR_STUDENT:
			{
				NsCollaboCommand.handleCollaboNewDocument(false);
				break;
			}

			case CMD_COLLABO_DISTRIBUTE:
			{
				NsCollaboCommand.handleCollaboDistribute(false, getCurrentActivity());
				break;
			}

			case CMD_COLLABO_DISTRIBUTE_BY_APPLICATION:
			{
				NsCollaboCommand.handleCollaboDistributeByApplication(getCurrentActivity());
				break;
			}

			case CMD_COLLABO_DISTRIBUTE_URL_BY_APPLICATION:
			{
				NsCollaboCommand.handleCollaboDistributeUrlByApplication(getCurrentActivity());
				break;
			}

			case CMD_COLLABO_DISTRIBUTE_BY_FILE:
			{
				NsCollaboCommand.handleCollaboDistributeByFile(getCurrentActivity());
				break;
			}

			case CMD_COLLABO_BECOME_PRESENTER:
			{
				NsCollaboCommand.handleCollaboBecomePresenter();
				break;
			}

			case CMD_COLLABO_RESIGN_PRESENTER:
			{
				NsCollaboCommand.handleCollaboResignPresenter();
				break;
			}

			case CMD_COLLABO_BECOME_CLERK:
			{
				NsCollaboCommand.handleCollaboBecomeClerk();
				break;
			}

			case CMD_COLLABO_RESIGN_CLERK:
			{
				NsCollaboCommand.handleCollaboResignClerk();
				break;
			}

			case CMD_COLLABO_MANAGE_MEMBER:
			{
				NsCollaboCommand.handleCollaboManageMember();
				break;
			}

			case CMD_COLLABO_ROOM_EDIT:
			{
				NsShareViewCommand.handleCollaboRoomEdit();
				break;
			}

			case CMD_COLLABO_SETTINGS:
			{
				NsCollaboCommand.handleCollaboSettings();
				break;
			}

			case CMD_COLLABO_NEW_NORMAL_DOCUMENT:
			{
				NsCollaboCommand.handleCollaboNewNormalDocument(false,getCurrentActivity());
				break;
			}

			case CMD_COLLABO_NEW_COLLABO_DOCUMENT:
			{
				NsCollaboCommand.handleCollaboNewNormalDocument(true,getCurrentActivity());
				break;
			}

			case CMD_COLLABO_RECEIVE_ALL_DATA:
			{
				NsCollaboCommand.handleCollaboReceiveAllData();
				break;
			}

			case CMD_COLLABO_DISABLE_WRITE_ACCESS:
			{
				NsCollaboCommand.handleCollaboDisableWriteAccess();
				break;
			}

			case CMD_COLLABO_ENABLE_WRITE_ACCESS:
			{
				NsCollaboCommand.handleCollaboEnableWriteAccess();
				break;
			}

			case CMD_COLLABO_SERVICEINFO:
			{
				NsCollaboCommand.handleCollaboServiceInfo();
				break;
			}

			case CMD_COLLABO_CONTEXTMENU_USERLIST_BECOME_PRESENTER:
			{
				NsCollaboCommand.handleCollaboUserListBecomePresenter();
				break;
			}

			case CMD_COLLABO_CONTEXTMENU_USERLIST_RESIGN_PRESENTER:
			{
				NsCollaboCommand.handleCollaboUserListResignPresenter();
				break;
			}

			case CMD_COLLABO_COMMAND_USE_SETTING:
			{
				NsCollaboCommand.handleCollaboCommandUseSetting();
				break;
			}

			case CMD_SCHOOL_DEADLINEMENU_START:
			{
				ScSchoolCommand.handleStart();
				break;
			}

			case CMD_SCHOOL_DEADLINEMENU_END:
			{
				ScSchoolCommand.handleEnd();
				break;
			}

			case CMD_SCHOOL_DEADLINEMENU_RESTART:
			{
				ScSchoolCommand.handleReStart();
				break;
			}

			case CMD_SCHOOL_DEADLINEMENU_PREVSTART:
			{
				ScSchoolCommand.handlePrevStart();
				break;
			}

			case CMD_SCHOOL_DEADLINEMENU_SETTING:
			{
				ScSchoolCommand.handleDeadlineSetting();
				break;
			}

			case CMD_SCHOOL_DEADLINEMENU_LOGLIST:
			{
				ScSchoolCommand.handleDeadlineLogList();
				break;
			}

			case CMD_SCHOOL_SCOREMENU_REPORT_BY_STUDENT:
			{
				ScSchoolCommand.handleReportByStudent();
				break;
			}

			case CMD_SCHOOL_SCOREMENU_UNREPORT_BY_STUDENT:
			{
				ScSchoolCommand.handleUnReportByStudent();
				break;
			}

			case CMD_SCHOOL_SCOREMENU_REPORT:
			{
				ScSchoolCommand.handleReport();
				break;
			}

			case CMD_SCHOOL_SCOREMENU_UNREPORT:
			{
				ScSchoolCommand.handleUnReport();
				break;
			}

			case CMD_SCHOOL_SCOREMENU_SCORE:
			{
				ScSchoolCommand.handleScore();
				break;
			}

			case CMD_SCHOOL_SCOREMENU_SCORELIST:
			{
				ScSchoolCommand.handleScoreList();
				break;
			}

			case CMD_SOUND_UNIT_ADD:
			{
				changeToSelectModeIfNoteSelectMode();
				UnSoundUnitContainerExtender.handleAddSoundUnit(options);
				break;
			}

			case CMD_SOUND_UNIT_ADD_FROM_FILE:
			{
				changeToSelectModeIfNoteSelectMode();
				UnSoundUnitContainerExtender.handleAddSoundUnitFromFile(options);
				break;
			}

			case CMD_FLIP_UNIT_ADD:
			{
				changeToSelectModeIfNoteSelectMode();
				UnFlipUnitContainerExtender.handleAddFlipUnit(options);
				break;
			}

			case CMD_SCHOOL_PAGETYPE_NORMAL:
			{
				ScSchoolCommand.handleSchoolPageTypeNormal();
				break;
			}

			case CMD_SCHOOL_PAGETYPE_PERSONAL_USER:
			{
				ScSchoolCommand.handleSchoolPageTypePersonalUser();
				break;
			}

			case CMD_SCHOOL_PAGETYPE_PERSONAL_GROUP:
			{
				ScSchoolCommand.handleSchoolPageTypePersonalGroup();
				break;
			}

			case CMD_SCHOOL_PAGETYPE_PERSONAL_CLASS:
			{
				ScSchoolCommand.handleSchoolPageTypePersonalClass();
				break;
			}

			case CMD_SCHOOL_EDITLAYER_COMMON:
			{
				ScSchoolCommand.handleSchoolEditLayerCommon();
				break;
			}

			case CMD_SCHOOL_EDITLAYER_EDIT:
			{
				ScSchoolCommand.handleSchoolEditLayerEdit();
				break;
			}

			case CMD_SCHOOL_EDITLAYER_PERSONAL:
			{
				ScSchoolCommand.handleSchoolEditLayerPersonal();
				break;
			}

			case CMD_SCHOOL_EDITLAYER_PERSONAL_TEMPLATE:
			{
				ScSchoolCommand.handleSchoolEditLayerPersonalTemplate();
				break;
			}

			case CMD_SCHOOL_EDITLAYER_TEACHER_PERSONAL:
			{
				ScSchoolCommand.handleSchoolEditLayerTeacherPersonal();
				break;
			}

			case CMD_SCHOOL_PERSONAL_MODE_TEACHER_ONLY:
			{
				// The personal-mode commands pass 0, 1 and 2 to the same school handler.
				ScSchoolCommand.handleSchoolPersonalMode(0);
				break;
			}

			case CMD_SCHOOL_PERSONAL_MODE_TEACHER_AND_STUDENT:
			{
				ScSchoolCommand.handleSchoolPersonalMode(1);
				break;
			}

			case CMD_SCHOOL_PERSONAL_MODE_TEACHER_AND_READ_ONLY_STUDENT:
			{
				ScSchoolCommand.handleSchoolPersonalMode(2);
				break;
			}

			case CMD_SCHOOL_TEACHERMODE_FREE:
			{
				ScSchoolCommand.handleSchoolTeacherModeFree();
				break;
			}

			case CMD_SCHOOL_TEACHERMODE_PRESENTER:
			{
				ScSchoolCommand.handleSchoolTeacherModePresenter();
				break;
			}

			case CMD_SCHOOL_TEACHERMODE_LOCK:
			{
				ScSchoolCommand.handleSchoolTeacherModeLock();
				break;
			}

			case CMD_SCHOOL_TEACHERMODE_MONITORING:
			{
				ScSchoolCommand.handleSchoolTeacherModeMonitoring();
				break;
			}

			case CMD_SCHOOL_NEW_PAGE_FROM_PERSONAL_LAYER:
			{
				ScSchoolCommand.handleSchoolNewPageFromPersonalLayer();
				break;
			}

			case CMD_SCHOOL_MANAGE_CLASS_LIST:
			{
				ScSchoolCommand.handleSchoolManageClassList();
				break;
			}

			case CMD_SCHOOL_CONTEXTMENU_USERLIST_START_PERSONAL_MODE_BY_USER:
			{
				ScSchoolCommand.handleSchoolUserListStartPersonalModeByUser();
				break;
			}

			case CMD_SCHOOL_CONTEXTMENU_USERLIST_START_PERSONAL_MODE_BY_GROUP:
			{
				ScSchoolCommand.handleSchoolUserListStartPersonalModeByGroup();
				break;
			}

			case CMD_SCHOOL_CONTEXTMENU_USERLIST_START_FEATURED_PERSONAL_MODE_BY_USER:
			{
				ScSchoolCommand.handleSchoolUserListStartFeaturedPersonalModeByUser();
				break;
			}

			case CMD_SCHOOL_CONTEXTMENU_USERLIST_START_FEATURED_PERSONAL_MODE_BY_USER_INNR:
			{
				ScSchoolCommand.handleSchoolUserListStartFeaturedPersonalModeByUserWithContext(options);
				break;
			}

			case CMD_SCHOOL_CONTEXTMENU_USERLIST_START_FEATURED_PERSONAL_MODE_BY_GROUP:
			{
				ScSchoolCommand.handleSchoolUserListStartFeaturedPersonalModeByGroup();
				break;
			}

			case CMD_SCHOOL_RESET_PERSONAL_STATUS:
			{
				ScSchoolCommand.handleSchoolResetPersonalStatus();
				break;
			}

			case CMD_SCHOOL_HIDE_STUDENT_NAME:
			{
				ScSchoolCommand.handleHideStudentName();
				break;
			}

			case CMD_SCHOOL_SHOW_STUDENT_NAME:
			{
				ScSchoolCommand.handleShowStudentName();
				break;
			}

			case CMD_SCHOOL_GROUPING_STUDENT:
			{
				ScSchoolCommand.handleGroupingStudentGroupMenuTapped(options);
				break;
			}

			case CMD_ADD_TEXTUNIT_FOR_LABEL:
			{
				// Options may be null; a fresh context is passed so the label text unit has a
				// context to use.
				if (options == null) {
					options = new CmContext();
				}
				handleAddTextUnitForLabel(options);
				processed |= true;
				break;
			}

			case CMD_OPEN_FORBIZ_MANAGEMENT_TOOL:
			{
				NtAnytimeNotifyButton.openAdminWeb();
				break;
			}

			case CMD_OPEN_SHARE_CORDINATOR:
			{
				NtAnytimeNotifyButton.openShareCordinator();
				break;
			}

			case CMD_SHOW_OBJECT_INFO_VIEW:
			{
				handleShareObjectInfoView();
				break;
			}

			case CMD_LOOK_NOTIFY:
			case CMD_LOOK_MANUAL:
			case CMD_LOOK_SUPPORT:
			case CMD_LOOK_STORE:
			case CMD_LOOK_LEGAL_NOTICES:
			{
				NtAnytimeNotifyButton.handleCommandExec((EditorActivity)getCurrentActivity(), command);
				break;
			}

			case CMD_EXIT_FULLSCREEN:
			{
				showEditorBars();
				break;
			}

			case CMD_ENTER_FULLSCREEN:
			case CMD_HIDE_BAR:
			{
				// Full screen closes menus, page and jump lists, the detail window, the player bar
				// and the editor bars, switches to laser mode and then zooms to the whole paper.
				cancelAllMenus();

				final EditorActivity activity = (EditorActivity)getCurrentActivity();
				final NtEditorWindowController win = getInstance();
				// Read before the lists are hidden, because the zoom decision below depends on
				// whether the jump list was active.
				final boolean jumpListActive = activity.isJumpListActive();
				if(activity.getPageListViewStatus() == View.VISIBLE) {//PageListが開いていたらHideにする
					activity.setPageListViewStatus(View.INVISIBLE);
				}
				if(activity.getJumpListViewStatus() == View.VISIBLE){//JumpListが開いていたらHideにする。
					activity.setJumpListViewStatus(View.INVISIBLE);
				}
				activity.closeDetailWindow();//DetailWindowを閉じる
				activity.hidePlayerBar();
				activity.hideEditorBars();

				//校務支援のテキストモードなら一度ビューモードにしてからレーザーモードにする
				if(win.getMainSheet().getNoteModeForSchool() == NtNoteController.NoteMode.TEXT){

					CmContext context = new CmContext();
					context.setExtData("index", NtNoteController.NoteMode.VIEW);
					win.getCommandManager().execCommand(NtCommand.CMD_SET_NOTEMODE, context);

					//0.5秒後にレーザーモードへ切り替える
					Timer timer = new Timer();
					TimerTask task = new TimerTask() {
						@Override
						public void run() {
							CmTaskManager.getInstance().safeRunOnUIThread(new Runnable() {
								public void run() {
									CmContext context = new CmContext();
									context.setExtData("index", NtNoteController.NoteMode.LASER);
									win.getCommandManager().execCommand(NtCommand.CMD_SET_NOTEMODE, context);
								}
							});

						}
					};
					timer.schedule(task, 500 );
				}
				else {

					CmContext context = new CmContext();
					context.setExtData("index", NtNoteController.NoteMode.LASER);
					win.getCommandManager().execCommand(NtCommand.CMD_SET_NOTEMODE, context);
				}

				//発表者がいる場合とジャンプリストを表示している場合はズームしない
				if( !NsCollaboManager.getInstance().existPresenter() && !jumpListActive){

					Timer timer = new Timer();
					TimerTask task = new TimerTask() {
						@Override
						public void run() {
							CmTaskManager.getInstance().safeRunOnUIThread(new Runnable() {
								public void run() {
									CmContext context = new CmContext();
									win.getCommandManager().execCommand(NtCommand.CMD_ZOOM_ENTIRE_PAPER, context);
								}
							});

						}
					};
					timer.schedule(task, 500 );
				}
				break;
			}

			case CMD_HELP_MODE:
			{
				final EditorActivity activity = (EditorActivity)getCurrentActivity();
				activity.getFxmanager().launchHelp(FxManager.FxHelpId.MMJFX_HELP_GROUP_ALL);
				break;
			}

			case CMD_SEND_TARGET_SERVICE_PRINTER: {

				// Each send target writes an operation log entry in the form "[ drive ] : [ tag
				// path ] : title" before opening the send UI; printing logs 406, application 405,
				// and WebDAV, file and album 407.
				final String relPath = CabinetUtils.createAbsPath(getDocument().getDocumentTags());
				//操作ログを出力
				final String driveName = CabinetUtils.getDriveName(getDocument().getDriveID());
				final String docTitle = getDocument().getDocumentTitle();
				String infoStr = String.format("[ %s ] : [ %s ] : %s", driveName, relPath, docTitle);
				CabinetUserUtils.logOperation(406, infoStr);
				((EditorActivity) getCurrentActivity()).doCommand(PopupCommand.SENDWINDOW_PRINT);
				break;
				}

			case CMD_SEND_TARGET_SERVICE_WEBDAV:
				{

					final String relPath = CabinetUtils.createAbsPath(getDocument().getDocumentTags());
					//操作ログを出力
					final String driveName = CabinetUtils.getDriveName(getDocument().getDriveID());
					final String docTitle = getDocument().getDocumentTitle();
					String infoStr = String.format("[ %s ] : [ %s ] : %s", driveName, relPath, docTitle);
					CabinetUserUtils.logOperation(407, infoStr);
					((EditorActivity) getCurrentActivity()).showSendDialog(PopupCommand.SEND_TARGET_SERVICE_WEBDAV, true);
					break;
				}
			case CMD_SEND_TARGET_SERVICE_APPLICATION: {

				final String relPath = CabinetUtils.createAbsPath(getDocument().getDocumentTags());
				//操作ログを出力
				final String driveName = CabinetUtils.getDriveName(getDocument().getDriveID());
				final String docTitle = getDocument().getDocumentTitle();
				String infoStr = String.format("[ %s ] : [ %s ] : %s", driveName, relPath, docTitle);
				CabinetUserUtils.logOperation(405, infoStr);
				((EditorActivity) getCurrentActivity()).showSendDialog(PopupCommand.SEND_TARGET_SERVICE_APPLICATION, true);

				break;
			}
			case CMD_SEND_TARGET_SERVICE_FILE: {

				final String relPath = CabinetUtils.createAbsPath(getDocument().getDocumentTags());
				//操作ログを出力
				final String driveName = CabinetUtils.getDriveName(getDocument().getDriveID());
				final String docTitle = getDocument().getDocumentTitle();
				String infoStr = String.format("[ %s ] : [ %s ] : %s", driveName, relPath, docTitle);
				CabinetUserUtils.logOperation(407, infoStr);
				((EditorActivity) getCurrentActivity()).showSendDialog(PopupCommand.SEND_TARGET_SERVICE_FILE, true);
				break;
			}
			case CMD_SEND_TARGET_SERVICE_ALBUM: {

				final String relPath = CabinetUtils.createAbsPath(getDocument().getDocumentTags());
				//操作ログを出力
				final String driveName = CabinetUtils.getDriveName(getDocument().getDriveID());
				final String docTitle = getDocument().getDocumentTitle();
				String infoStr = String.format("[ %s ] : [ %s ] : %s", driveName, relPath, docTitle);
				CabinetUserUtils.logOperation(407, infoStr);
				((EditorActivity) getCurrentActivity()).showSendDialog(PopupCommand.SEND_TARGET_SERVICE_ALBUM, true);
				break;
			}

			case CMD_VC_NAVIGATION:
			{
				// The anchor view for the voice palette is read from AnchorView in the options.
				handleVoiceNavigation(options);
				break;
			}

			case CMD_VC_PLAY_AND_SHOW_PLAYER_BAR:
			{
				handlePlayAndShowPlayerBar();
				break;
			}

			case CMD_VC_SHOW_PLAYLIST:
			{
				getPlayerBar().handleTrackButtonTouchUp();
				break;
			}

			case CMD_VC_SHOW_WAVE_VIEW:
			{
				getPlayerBar().handleResizeButtonTouchUp();
				break;
			}

			case CMD_FORBIZ_LOGOUT:
			{
				handleLogout();
				break;
			}
			case CMD_FORBIZ_ACCOUNT:
			{
				CsDigitalCabinetUserManager.showUserAccountBiz(_editorPage.getActivity());
				break;
			}
			case CMD_MMJID_ACCOUNT:
			{
				CsDigitalCabinetUserManager.showUserAccount(_editorPage.getActivity());
				break;
			}

			case CMD_PAGE_LIST_MODE_PAGE:
			{
				final INtEditor editor = getEditorDelegate();
				if (editor != null) {
					//ページリストに切り替える
					if (editor.isPageMode() == false) {
						editor.changeToPageList();
					}
				}
				break;
			}

			case CMD_PAGE_LIST_MODE_JUMP:
			{
				final INtEditor editor = getEditorDelegate();
				if (editor != null) {
					//ジャンプリストに切り替える
					if (editor.isPageMode() == true) {
						editor.changeToJumpList();
					}
				}
				break;
			}

			case CMD_SHAPE_PEN_MODECHANGE:
			{
				//図形ペンモードを切り替えてUserDefaultsに保存する
				final NtUserDefaults defaults = NtUserDefaults.getInstance();
				// Flips the stored shape-pen flag; the pen set is then overwritten with the shape
				// pens or with the master pens.
				final boolean newmode = !defaults.getBoolValue("forSchoolShapePenMode", false);
				defaults.setValue("forSchoolShapePenMode", newmode);

				final NtCommandManager manager = getCommandManager();
				manager.selectCommand(NtCommand.CMD_SHAPE_PEN_MODECHANGE, 0);

				//登録されているペン設定を上書きコピーする
				final NtPenSettings settingItem = (NtPenSettings)NtSystemSettings.getInstance().getSettings("MMJNtPenSettings");
				if(newmode){
					//図形ペン設定で上書きする
					final NtPenSettings shapePenSetting = NtShapePenSettings.getShapePenSettings();
					final int count = settingItem.getCount();
					// Pens are copied index by index for as many pens as the current settings
					// hold, so the source set must have at least that many.
					for(int i =0 ; i < count ; i++){
						settingItem.updatePen(shapePenSetting.getPenAt(i), i);
					}
				}
				//マスターのペン設定で上書きする
				else{
					final NtPenSettings masterSetting = NtShapePenSettings.getMasterPenSettings();
					final int count = settingItem.getCount();
					for(int i =0 ; i < count ; i++){
						settingItem.updatePen(masterSetting.getPenAt(i), i);
					}
				}

				//現在のインデックスでペン設定の変更を伝播させる
				final int index = settingItem.getCurrentIndex();

				// The change is broadcast to the current page's units with the current pen index,
				// and CMD_PEN_SETTINGS_CHANGED is selected so the UI updates.
				getMainSheet().getCurrentPage().broadcastEventToDescendent(new NtToolChangedContext(NtToolChangedContext.Kind.PenSettings, index),true);

				manager.selectCommand(NtCommand.CMD_PEN_SETTINGS_CHANGED, index);

				break;
			}

			case CMD_MIRRORED_SCREEN_OFF:
			{
				final INtEditor editor = getEditorDelegate();
				if (editor != null) {
					final FxManager fxmanager =editor.getFxmanager();
					fxmanager.handleMirroredScreenOff();
				}
				break;
			}

			case CMD_MIRRORED_SCREEN_ON:
			{
				final INtEditor editor = getEditorDelegate();
				if (editor != null) {
					final FxManager fxmanager =editor.getFxmanager();
					fxmanager.handleMirroredScreenOn();
				}
				break;
			}

			//================================================================================
			//ビデオキャプチャ
			//================================================================================
			
			case CMD_VIDEO_SELECT_PHOTOLIBRARY:
			{
				handleSelectVideo(options);
				break;
			}
			
			case CMD_VIDEO_TAKE_A_VIDEO:
			{
				handleTakeAVideo(options);
				break;
			}
			
			case CMD_VIDEO_ADD_FROM_MEDIASERVER:
			{
				handleAddUnitFromServer(options);
				break;
			}
			
			case CMD_ADD_VIDEO_UNIT:
			{
				handleAddVideoUnit(options);
				break;
			}

			case CMD_DEBUG_MENU: {
				getEditorDelegate().showDebugMenu();
				break;
			}
			case CMD_DEBUG_DIALOG_TEST: {
				FragmentManager fragmentManager = UiCurrentActivityManager.getInstance().getCurrentActivity().getSupportFragmentManager();

				// An already open ShapeList dialog stops a second one.
				if (fragmentManager != null && null != fragmentManager.findFragmentByTag("ShapeList")) break;

				NtUserDefaults defaults = NtUserDefaults.getInstance();

				// Stored numbers come back from JSON as Integer or Double; the pen style keeps floats.
				List<?> lineDashValues = defaults.getListValue("ShapeLineDash");
				List<Float> lineDash = null;
				if (lineDashValues != null) {
					lineDash = new ArrayList<Float>(lineDashValues.size());
					for (Object v : lineDashValues) {
						lineDash.add(CmUtils.toFloat(v));
					}
				}
				List<Integer> lineColors = defaults.getListValue("ShapeLineColors");
				float lineAlpha = defaults.getFloatValue("ShapeLineAlpha", 1);
				float lineWidth = defaults.getFloatValue("ShapeLineWidth", 1);

				String fillType = defaults.getStringValue("ShapeFillType");
				List<Integer> fillColors = defaults.getListValue("ShapeFillColors");
				float fillAlpha = defaults.getFloatValue("ShapeFillAlpha", 1);

				String arrowType = defaults.getStringValue("ShapeArrowType");
				String arrowKind = defaults.getStringValue("ShapeArrowKinds");

				String templateId = "com.zenvitec.pen.builtin.standard1";
				// A stored dash pattern selects the second built-in template, otherwise the first
				// is used.
				if(lineDash != null) templateId = "com.zenvitec.pen.builtin.standard2";

				NtSystemPenSettings systemPenSettings = (NtSystemPenSettings) NtSystemSettings.getInstance().getSettings("MMJNtSystemPenSettings");
				NtPenStyle penStyle = systemPenSettings.getPenTemplateById(templateId).getDefaultStyle();
				// Without stored line colors a single fixed opaque color is used and line alpha
				// and width are reset to 1.
				if(lineColors == null) {
					lineAlpha = 1;
					lineWidth = 1;
					lineColors = new ArrayList<Integer>() {
						{
							add(Color.argb(255, 202, 56, 56));
						}
					};
				}
				if(lineColors != null){
					penStyle.setInkColors(lineColors);
					penStyle.setLineColor((Integer) penStyle.getInkColors().get(0));
					penStyle.inkType = "standard";
					penStyle.lineAlpha = lineAlpha;
					penStyle.lineWidth = lineWidth;
					penStyle.lineDash = lineDash;
				}

				// Without stored fill colors a single fixed opaque color is used and fill alpha is
				// reset to 1.
				if(fillColors == null) {
					fillAlpha = 1;
					fillColors = new ArrayList<Integer>(){
						{
							add(Color.argb(255, 255, 212, 212));
						}
					};
				}
				if(fillColors != null) {

					// An unset fill type is inferred: more than one color gives gradation and one
					// color gives standard.
					if(fillType == null) {
						if (fillColors.size() > 1) fillType = "gradation";
						else fillType = "standard";
					}

					penStyle.fillType = fillType;
					penStyle.setFillColors(fillColors);
					penStyle.fillAlpha = fillAlpha;
				}
				penStyle.hasArrow = true;

				// An unset arrow type becomes none with default kinds, replacing any stored kinds.
				if(arrowType == null){
					arrowType = "none";
					arrowKind = "default";
				}
				if(arrowType != null){
					penStyle.arrowType = arrowType;
					penStyle.arrowKinds = arrowKind;
				}


				Bundle bundle = new Bundle();
				ShapeList shapeList = new ShapeList(penStyle);
				shapeList.setCmContext(null);
				shapeList.setArguments(bundle);
				shapeList.setOnClosedListener(new UiDialog.OnClosedListener() {
					@Override
					public void onDialogClosed(String fragmentTag, Bundle parameters, boolean canceled) {

					}
				});
				shapeList.show(fragmentManager, "ShapeList");

				break;
			}

			default:
				processed = false;
				break;
		}

		// The document is asked only when the controller did not handle the command itself.
		if (processed || (getDocument() != null && getDocument().performCommand(command, options))) {
			return true;
		}

		return false;
	}

	/**
	 * Closes a restored editor that no window is showing: its document tag manager is closed, and
	 * the note is saved when it has undoable changes or is flagged save-on-end, otherwise
	 * discarded.
	 */
	public static void closeLastEditingDocument(final NtDocumentEditor documentEditor) {
		IModelManager modelManager = documentEditor.getModelManager();
		
		IModel rootModel = modelManager.getRootModel();
		String documentID = documentEditor.getDocumentID();
		
		if(rootModel != null && documentID != null) {
			CtFactory.instance().createDocTagManager(rootModel, documentID).close();
		}
    	
    	/**
    	 * 最後に編集したドキュメントは、Undoできるか、終了時に保存する場合は保存。それ以外は破棄する。
    	 */
    	boolean isSave = (modelManager.canUndo() || (NtDocument.isSaveOnEnd(modelManager)));

    	documentEditor.getDriveID();
    	_dmCloseDocument(documentEditor, (isSave) ? DmDocumentManagerCloseMode.Save : DmDocumentManagerCloseMode.Discard);
	}

    /**
     * All close paths here go through DvmUtil.closeDocument with the chosen mode.
     */
    private static void _dmCloseDocument(NtDocumentEditor documentEditor, DmDocumentManagerCloseMode mode) {
    	DvmUtil.closeDocument(documentEditor, mode);
	}

	/**
	 * With no restore data the callback runs at once on the calling thread. Otherwise the last
	 * edited note is restored and closed on a background task, and the callback is posted to the
	 * UI thread once the task ends, whether or not it failed.
	 */
	public static void closeLastEditingDocument(final Runnable onCompleted) {
		if (!NtDocumentEditor.isExistRestoreData()) {
			if (onCompleted != null) {
				onCompleted.run();
			}
			return;
		}
		
		CmTaskManager.getInstance().ensureRunOnBackground(new Runnable() {
			
			@Override
			public void run() {
				NtDocumentEditor ntDocumentEditor = NtDocumentEditor.restoreCurrentEditing(getCurrentActivity());
				
				// 復元できなかった場合はnullが返るので、復元できた場合のみ閉じる
				if (ntDocumentEditor != null) {
					NtEditorWindowController.closeLastEditingDocument(ntDocumentEditor);						
				}
			}
		}, null, new CmTaskManager.IOnCompleted() {
			
			@Override
			public void onCompleted(Throwable cause) {
				if (onCompleted != null) {
					CmTaskManager.getInstance().safeRunOnUIThread(new Runnable() {
						
						@Override
						public void run() {
							onCompleted.run();
						}
					});
				}
			}
		});
	
	}

	/**
	 * Used when loading fails and no document was created: the editor is closed without saving.
	 */
	private static void discardLastEditingDocument(NtDocumentEditor documentEditor) {
    	/**
    	 * 最後に編集したドキュメントは保存せずに閉じる。
    	 */
    	_dmCloseDocument(documentEditor, DmDocumentManagerCloseMode.Discard);
	}

    public void notifyEditModeChanged(NtDocument.EditMode newEditMode) {
    	INtEditor ntEditor = _editorPage;
    	if (ntEditor != null) {
    		ntEditor.notifyEditModeChanged(newEditMode);
    	}
    }

	public void notifyTitleUpdated(String title) {
		INtEditor ntEditor = _editorPage;
		if (ntEditor != null) {
			ntEditor.notifyTitleUpdated(title);
		}
	}

	/**
	 * Forwards the collaboration state to the editor page; if the search bar is visible, the
	 * search word event is re-broadcast so highlights follow the new mode.
	 */
	public void collaboModeChanged(boolean isCollaboMode) {
		INtEditor ntEditor = _editorPage;
		if (ntEditor != null) {
			ntEditor.collaboModeChanged(isCollaboMode);

			NtSearchTextBar searchBar = _editorPage.getSearchTextBar();
			if (searchBar != null && searchBar.getVisibility() == View.VISIBLE) {
				NtNoteController noteController = getMainSheet();
				if (noteController != null) {
					noteController.getCurrentPage()
							.broadcastEventToDescendent(new NtSearchTextWordChangeEventContext(), false);
				}
			}
		}
	}

	public NtCommandManager getCommandManager() {
		return _commandManager;
	}

	public NtDocument getDocument() {
		return _document;
	}

	/**
	 * Returns null when no note is open.
	 */
	public NtDocumentEditor getDocumentEditor() {
		NtDocument ntDocument = _document;
		if (ntDocument != null) {
			return ntDocument.getDocumentEditor();
		}
		return null;
	}

	public NtNoteController getMainSheet() {
		NtDocument doc = _document;
		return (doc != null) ? doc.getMainSheet() : null;
	}

	public String getDocumentID() {
		NtDocument doc = _document;
		return (doc != null) ? doc.getDocumentID() : null;
	}

	public String getDriveID() {
		NtDocument doc = _document;
		return (doc != null) ? doc.getDriveID() : null;
	}

	/**
	 * タスク実行中でなく、メインシートの準備ができていれば true を返します。
	 */
	public boolean isNotePrepared() {
		// A busy task manager means loading or saving may still be in progress, so the note does
		// not count as prepared.
		if (CmTaskManager.getInstance().isBusy()) {
			return false;
		}
		NtNoteController noteController = getMainSheet();
		if (noteController == null) {
			return false;
		}
		return noteController.isReady();
	}

	/**
	 * 渡されたフィールド情報で、自分に紐づいているドキュメントかどうかを返します。
	 */
	boolean isMyselfDocument(String driveId, String documentId, String roomId, String companyId) {
		// Without an open document nothing can match.
		NtDocument document = this.getDocument();
		if (document != null) {
			// 自分(ドキュメント)のフィールド情報
			String drvId = document.getDriveID();
			String docId = document.getDocumentID();
			// ドライブIDとドキュメントIDが等しければ true
			if (CmUtils.equalsString(driveId, drvId) && CmUtils.equalsString(documentId, docId)) {
				return true;
			}
			// 共有ドキュメントの場合は共有設定のIDで比較する
			if (document.isCollabo()) {
				// ルームID、企業IDがnullの場合、共有情報から取得する
				if (roomId == null && companyId == null) {
					// ドライブID、ドキュメントIDから共有情報を取得
					Map<String, Object> shareDocInfo = DvmUtil.getShareDocInfo(driveId, documentId);
					// Room and company ids are looked up from the share info only when both were
					// passed as null.
					if (shareDocInfo != null) {
						companyId = (String)shareDocInfo.get("companyId");
						roomId = (String)shareDocInfo.get("roomId");
					}
				}
				// A collaboration note also matches when its share settings carry the same company
				// and room ids.
				if (companyId != null && roomId != null) {
					// 共有設定の企業ID、ルームIDと比較
					NsCollaboSettings shareSettings = (NsCollaboSettings)document.getDocumentSettingsForType("MMJNsShareSettings");
					if (shareSettings != null && companyId.equals(shareSettings.getCompanyId()) && roomId.equals(shareSettings.getRoomId())) {
						return true;
					}
				}
			}
		}
		return false;
	}

    /**
     * Created in the constructor; the drawing methods do nothing while it is null.
     */
    private UiTimer m_userDrawingFlagResetTimer = null;
    /**
     * Number of drawing strokes in progress; incremented by userDrawingStart, decremented by
     * userDrawingEnd and never below 0.
     */
    private int m_userDrawingCount = 0;
    /**
     * True from the first stroke of a session until the reset timer fires or resetUserDrawing
     * runs.
     */
    private boolean m_userDrawingFlag = false;

    private final int MMJNT_USER_DRAWING_RESET_ELAPSE = 3000; // ユーザータイマーFireまでの時間3s

    /**
     * Listeners for the start and end of a drawing session; editDocument and closeDocument remove
     * all of them.
     */
    public CmEventListener<Void> UserDrawingStartEvent = new CmEventListener<>();
    public CmEventListener<Void> UserDrawingEndEvent = new CmEventListener<>();
    UserDrawingResetTimerFired mUserDrawingResetTimerFired = null;

	/**
	 * Runs on the UI thread, re-posting itself when called from another thread. A pending end
	 * timer is cancelled, and the start hooks fire only when the flag goes from false to true, so
	 * a second stroke within the same session only raises the count.
	 */
	public void userDrawingStart()
	{
		if(m_userDrawingFlagResetTimer != null) {
			CmTaskManager taskManager = CmTaskManager.getInstance();
			if (!taskManager.isUIThread()) {
				taskManager.safeRunOnUIThread(new Runnable() {
					@Override
					public void run() {
						userDrawingStart();
					}});
				return;
			}
			
			if(m_userDrawingFlagResetTimer.isEnabled() == true) {
				m_userDrawingFlagResetTimer.cancel();
			}
			m_userDrawingCount++;
			if(m_userDrawingFlag == false) {
				m_userDrawingFlag = true;
				onUserDrawingStart();
				if(UserDrawingStartEvent != null) {
					UserDrawingStartEvent.fire(null);
				}
			}
		}
	}

	/**
	 * Runs on the UI thread. When the count reaches 0 the session does not end at once: the timer
	 * ends it 3 s later unless another stroke starts first. For example, start, end, then start
	 * again after 1 s keeps a single session.
	 */
	public void userDrawingEnd()
	{
		if(m_userDrawingFlagResetTimer != null) {
			CmTaskManager taskManager = CmTaskManager.getInstance();
			if (!taskManager.isUIThread()) {
				taskManager.safeRunOnUIThread(new Runnable() {
					@Override
					public void run() {
						userDrawingEnd();
					}});
				return;
			}
					
			m_userDrawingCount--;
			if(m_userDrawingCount < 0) {
				m_userDrawingCount = 0;
			}
			if(m_userDrawingCount == 0) {
				if(m_userDrawingFlagResetTimer.isEnabled() == false) {
					if(mUserDrawingResetTimerFired == null) {
						mUserDrawingResetTimerFired = new UserDrawingResetTimerFired();
					}
					m_userDrawingFlagResetTimer.schedule(mUserDrawingResetTimerFired, 3000L);
				}
			}
			
			NtNoteController ctrlr = getMainSheet();
			if (ctrlr != null) {
				// The flip unit selection is rechecked after every stroke end, even while the
				// session continues.
				ctrlr.getFlipUnitManager().checkSelection();
			}
		}
	}

	/**
	 * Ends a session immediately: cancels the timer, zeroes the count and fires the end hooks if a
	 * session was active.
	 */
	public void resetUserDrawing()
	{
		if(m_userDrawingFlagResetTimer != null) {
			CmTaskManager taskManager = CmTaskManager.getInstance();
			if (!taskManager.isUIThread()) {
				taskManager.safeRunOnUIThread(new Runnable() {
					@Override
					public void run() {
						resetUserDrawing();
					}});
				return;
			}
			
			if(m_userDrawingFlagResetTimer.isEnabled() == true) {
				m_userDrawingFlagResetTimer.cancel();
			}
			m_userDrawingCount = 0;
			if(m_userDrawingFlag == true) {
				m_userDrawingFlag = false;
				onUserDrawingEnd();
				UserDrawingEndEvent.fire(null);
			}
		}
	}

	/**
	 * When called from another thread, the flag is read through a Callable on the UI thread, which
	 * is where it is written.
	 */
	public boolean isUserDrawing()
	{
		CmTaskManager taskManager = CmTaskManager.getInstance();
		if (!taskManager.isUIThread()) {
			return taskManager.safeRunOnUIThread(new Callable<Boolean>() {
				@Override
				public Boolean call() throws Exception {
					return m_userDrawingFlag;
				}
				}).booleanValue();
		}
		
		return m_userDrawingFlag;
	}

	/**
	 * Pauses direction dispatching while the user draws; needs an open document.
	 */
	void onUserDrawingStart()
	{
		CmLog.debug("onUserDrawingStart");
		NsDirectionManager directionManager = _document.getDirectionManager();
		if (directionManager != null) {
			directionManager.pauseDispatching();
		}
	}

	/**
	 * Resumes direction dispatching when a session ends; unlike the start hook it checks for a
	 * document first.
	 */
	void onUserDrawingEnd()
	{
		CmLog.debug("onUserDrawingEnd");
		if (_document != null) {
			NsDirectionManager directionManager = _document.getDirectionManager();
			if (directionManager != null) {
				directionManager.resumeDispatching();
			}
		}
	}

	public CtDocTagManager getDocTagManager() {
		return getDocument().getDocTagManager();
	}

	public boolean isShowPlayerBar() {
		if (_editorPage == null) {
			return false;
		}
		return _editorPage.isShowPlayerBar();
	}

	public boolean isShowPlaylist() {
		if (_editorPage == null) {
			return false;
		}
		return _editorPage.isShowPlaylist();
	}

	public VcPlayerBar getPlayerBar() {
		if (_editorPage == null) {
			return null;
		}
		return _editorPage.getPlayerBar();
	}

	public VcPlaylist getPlaylist() {
		if (_editorPage == null) {
			return null;
		}
		return _editorPage.getPlaylist();
	}

	public void showPlayerBar(boolean showPlayerBar) {
		if (_editorPage == null) {
			return;
		}
		_editorPage.showPlayerBar(showPlayerBar);
	}

	public void showPlaylist() {
		if (_editorPage == null) {
			return;
		}
		_editorPage.showPlaylist();
	}

	public void hidePlayerBar() {
		if (_editorPage == null) {
			return;
		}
		_editorPage.hidePlayerBar();
	}

	public void hidePlaylist() {
		if (_editorPage == null) {
			return;
		}
		_editorPage.hidePlaylist();
	}

	public void handleVoiceNavigation(CmContext context) {
		((EditorActivity)getCurrentActivity()).getHover().getTinyPallet()
				.voicePalletShow((View)context.getExtData("AnchorView"));
	}

	public void handlePlayAndShowPlayerBar() {
		// While recording, the button adds an index; otherwise it first opens the player bar and,
		// once the bar is open, toggles play and pause.
		if (VcRecorder.VC_RECORDING_STATUS.RECORDING == VcRecorder.getSharedInstance().getRecordingStatus()) {
			//インデックスを追加
			getCommandManager().execCommand(NtCommand.CMD_VC_ADD_INDEX, null);
		} else if (!isShowPlayerBar()) {
			//録音中以外は、プレイヤーバーを閉じている場合は開く
			showPlayerBar(true);
		} else {
			//録音中以外は、プレイヤーバーを開いている場合は、再生・一時停止を実行する
			getPlayerBar().handlePlayButtonTouchUp();
		}
	}

	public NtJumpList<?> getJumpList() {
		return _editorPage.getJumpList();
	}

	/**
	 * srcInfo の "package","class","sendbackformat" がいずれも空文字列でないかチェック
	 * 
	 * @param srcInfo
	 * @return true: 空文字列なし, false: srcInfo が null または空文字列あり
	 */
	public static boolean isSendToSrcAppTarget(Map<String, Object> srcInfo) {
		// Missing keys give null, which is not equal to "", so a map without any of the three keys
		// returns true; only an explicit empty string gives false. For example {} returns true and
		// {"package": ""} returns false.
		if (srcInfo != null) {
			String srcPackage = (String) srcInfo.get("package");
			String srcClass = (String) srcInfo.get("class");
			String sendbackformat = (String) srcInfo.get("sendbackformat");
			if ((!"".equals(srcPackage)) && (!"".equals(srcClass))
					&& (!"".equals(sendbackformat))) {
				return true;
			}
		}
		return false;
	}

    public void changeToSelectModeIfNoteSelectMode() {
    	// Requests edit mode first, then switches to select mode through CMD_SET_NOTEMODE unless
    	// the note is already in it; needs an open note.
    	NtNoteController noteCtrl = getMainSheet();
		noteCtrl.requestForEditMode();
      	if (noteCtrl.getNoteMode() != NtNoteController.NoteMode.SELECT) {
      		CmContext bag = new CmContext();
    		bag.setExtData("index", NtNoteController.NoteMode.SELECT);		
    		getCommandManager().execCommand(NtCommand.CMD_SET_NOTEMODE, bag);
      	}
	}

    public boolean allowToEditOthersWritings() {
    	return NsCollaboManager.getInstance().allowToEditOthersWritings();
    }

    public boolean isVisibleSearchTextBar() {
    	// The local holder lets the UI-thread runnable write a result the caller reads after
    	// safeRunOnUIThread returns.
    	final class TextBarVisible{
    		public boolean visible = false;
    		public TextBarVisible(boolean visible) {
    			this.visible = visible;
    		}
    	}
    	final TextBarVisible visible = new TextBarVisible(false);
    	CmTaskManager.getInstance().safeRunOnUIThread(new Runnable() {
			@Override
			public void run() {
		    	NtSearchTextBar searchTextBar = _editorPage.getSearchTextBar();
		    	if(searchTextBar!=null && searchTextBar.getVisibility() == View.VISIBLE) {
		    		visible.visible = true;
		    	}//end if
			}});
    	return visible.visible;
    }

    void paperSettings() {}

    /**
     * Focusable placeholder view that handleConvertText attaches so a temporarily switched IME has
     * a target; with the system IME it supplies a TUInputConnection whose client returns no text
     * model.
     */
    public class ViewForSoftInput extends View
	{
	    public TUInputConnection _ic;

	    public ViewForSoftInput(Context context) {
			super(context);
			setFocusable(true);
			setFocusableInTouchMode(true);
	    }

	    @Override
	    public InputConnection onCreateInputConnection (EditorInfo outAttrs) {
	        // With mazec no input connection is offered, as mazec handles input itself.
	        if (NtMazecImsManager.isUseMazec()) {
	            // mazec2: Mazecにお任せ
	            return null;
	        } else {
	            // mazec2: TUInputConnectionを使う
	            return createInputConnection(outAttrs);
	        }
	    }

	    public InputConnection createInputConnection (EditorInfo outAttrs) {
	    	// disables full screen mode
	    	outAttrs.inputType = EditorInfo.TYPE_CLASS_TEXT;
			outAttrs.imeOptions = EditorInfo.IME_ACTION_NONE | EditorInfo.IME_FLAG_NO_EXTRACT_UI;

	    	outAttrs.privateImeOptions = "com.zenvitec.mazec-api?ver=2";

			// The client is a stub: queries return null or false and updates are ignored, because
			// this view has no text of its own.
			_ic = new TUInputConnection(this, new ITUInputConnectionClient() {
				@Override
				public void setDuringInsertComposingText(
						boolean isDuringInsertComposingText) {
				}

				@Override
				public TextModel getTextModel() {
					return null;
				}

				@Override
				public TextRange getSelectedTextRange() {
					return null;
				}

				@Override
				public void insertStrokes(List<IHandwriteStrokes> handwriteStrokesList, String charIdStr) {

				}

				@Override
				public void selectRangeAfterSendStrokes(int cnt) {
				}

				@Override
				public void setNeedsCheckCaretHideOrNot(TextPosition pos) {
				}

				@Override
				public void setQueueing(boolean queueing) {
				}

				@Override
				public boolean requestCursorUpdates(int cursorUpdates) {
					return false;
				}

				@Override
				public void setSupportReedit(boolean isSupport) {
				}

				@Override
				public void skipStrokeReedit() {
				}

				@Override
				public void endReconvertTaskIfNeeded() {
				}

				@Override
				public TextRange getComposingSpan() {
					return null;
				}

				@Override
				public void setComposingSpan(TextRange span) {
				}

				@Override
				public MazecAction getMazecAction() {
					return null;
				}

				@Override
				public void applyBackgroundColorToMazec() {
				}

				@Override
				public List<Object> getUndoDatasForComposingText() {
					return null;
				}
			});

			return _ic;
	    }

	    /* (非 Javadoc)
	     * @see android.view.View#onCheckIsTextEditor()
	     */
	    @Override
	    public boolean onCheckIsTextEditor() {
	        // Reports itself as a text editor only for the system IME, matching
	        // onCreateInputConnection.
	        if (NtMazecImsManager.isUseMazec()) {
	            // disable
	            return false;
	        } else {
	            return true;
	        }
	    }

	    @Override
	    public boolean onKeyDown(int keyCode, KeyEvent event) {
	        // Key events are not consumed, so they pass on to other handlers.
	        return false;
	    }

		/* (非 Javadoc)
		 * @see android.view.View#onKeyUp(int, android.view.KeyEvent)
		 */
		@Override
		public boolean onKeyUp(int keyCode, KeyEvent event) {
			return false;
		}
	}
    /**
     * Scheduled by userDrawingEnd; if the session is still active when it fires, it ends the
     * session and notifies listeners.
     */
    class UserDrawingResetTimerFired implements Runnable
    {
		@Override
		public void run()
		{
            if( m_userDrawingFlag )
            {
                m_userDrawingFlag = false;
                onUserDrawingEnd();     // Fire
                NtEditorWindowController.this.UserDrawingEndEvent.fire(null);
            }
        }
    }

    /**
     * The open note, or null between notes; replaced by editDocument and cleared by closeDocument.
     */
    private NtDocument _document;

	/**
	 * Serves as both the ILoadCompleted given to editDocument and the IOnCompleted of the
	 * preparing task. Whichever notification arrives first decides the reported result, and later
	 * ones are ignored.
	 */
	private static class GenericEditDocumentCompleted implements
			ILoadCompleted, CmTaskManager.IOnCompleted {
		boolean mOnce;
		ILoadCompleted mOnLoadCompleted;
		boolean mCloseEditorOnError;

		public GenericEditDocumentCompleted(ILoadCompleted onLoadCompleted, boolean closeEditorOnError) {
			mOnLoadCompleted = onLoadCompleted;
			mOnce = false;
			mCloseEditorOnError = closeEditorOnError;
		}

		@Override
		public void onCompleted(Throwable e) {
			// A task that ended without an exception counts as success.
			onDocumentCompleted(e == null, e);
		}

		@Override
		public void onDocumentCompleted(boolean success, Throwable error) {
			if (mOnce) {
				return;
			}
			mOnce = true;

			if (mOnLoadCompleted != null) {
				mOnLoadCompleted.onDocumentCompleted(success, error);
			}
			// On failure the editor page either closes the document or shows its loading-error
			// state, depending on closeEditorOnError.
			if (!success) {
				INtEditor editor = editorDelegate();
				if (mCloseEditorOnError) {
					editor.closeDocument();
				} else {
					editor.errorInLoadingNote(error);
				}
			}
		}
	}

    private NtCommandManager _commandManager;

    /**
     * Private; instances come only from createInstance. The reset timer is created here, which
     * makes the drawing session methods active.
     */
    private NtEditorWindowController(EditorActivity out)
    {
        this._document = null;

        _commandManager = new NtCommandManager(this);
        _editorPage = out;

        m_userDrawingFlagResetTimer = new UiTimer();
    }

    public static NtEditorWindowController createInstance(EditorActivity out)
    {
        // The first call creates the controller; later calls keep it and only rebind the editor
        // page and clear the remembered note mode.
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
        // Only the activity that is currently bound can detach itself, so a late destroy of an old
        // activity does not unbind the new one.
        if (_editorPage ==out){
            _editorPage.setOnShowHideSoftInputListener(null);
            _editorPage = null;
        }
    }

    public static NtEditorWindowController getInstance()
    {
        return (_windowController);
    }

    public NtNoteController.NoteMode getPrevNoteMode(boolean bClear) {
        // With bClear the stored mode is consumed: the next call returns NONE.
        NtNoteController.NoteMode noteMode = _prevNoteMode;
        if(bClear) {
            _prevNoteMode = NtNoteController.NoteMode.NONE;
        }
        return noteMode;
    }

    private void showLoadErrorMessage(final Throwable e, final String logText, final int errorMessageTitleID)
    {
        // A cancelled password prompt ends the load without any message.
        if( e != null && e instanceof CmException) {
            if (((CmException)e).getCode() == NtErrorCode.ERROR_CANCEL_PASSWORD_AUTHENTICATION.intValue()) {
                return;
            }
        }
        // UIスレッド上では表示せず、バックグラウンドから表示する
        CmTaskManager taskManager = CmTaskManager.getInstance();
        // Called on the UI thread, it re-runs itself on a background task before logging and
        // showing the dialog.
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
        CmUtils.modalConfirmDialog(NtEditorWindowController.getCurrentActivity(), message, CmUtils.loadString(errorMessageTitleID));
    }

    /**
     * Turns a page id into a page index and then loads the note. Only roots of type $freenote or
     * $sharenote are searched; a missing id or no match gives -1. For pages with ids A, B and C
     * and currentPageID B the index is 1.
     */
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
            String rootModelType = rootModel.getModelType();
            if ("$freenote".equals(rootModelType) || "$sharenote".equals(rootModelType)) {
                int pageIndex = 0;
                for(IModel node=rootModel.getFirstChild(); null != node; node = node.getNextSibling()) {
                    String childPageId = node.getPropertyAsString("pageId");
                    if(null != childPageId && currentPageID.equals(childPageId)) {
                        currentPage = pageIndex;
                        break;
                    }
                    pageIndex ++;
                }
                if ("$sharenote".equals(rootModelType)) {
                    // For shared notes the page id is also stored as a delayed jump in the
                    // collaboration manager.
                    NsCollaboManager.getInstance().setDelayJumpPageId(currentPageID);
                }
            }
        }
        editDocument(ov, documentEditor, displaySize, operation, currentPage, mruItem, documentCompleted);
    }

    /**
     * Loads the note on a background task: closes any note still open, records the note in the
     * recent list, creates and initialises a new NtDocument with autosave suppressed, restores the
     * current page and enables the core commands. Results are handled in the completion callback.
     */
    public void editDocument(
        final IOwnerView ov, final NtDocumentEditor documentEditor,
        final SizeF displaySize, final EditOperation operation, final int currentPage,
        final NtMRUDocList.ItemBase mruItem,
        final ILoadCompleted documentCompleted)
    {
        // Drawing listeners belong to the previous note and are removed before loading.
        UserDrawingStartEvent.removeAll();
        UserDrawingEndEvent.removeAll();

        final ControllerContext context = new ControllerContext();

        CmTaskManager.getInstance().ensureRunOnBackground(new Runnable() {
            @Override
            public void run() {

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
                _document = null;
                // Clears the closing flag so the new editor is not treated as shutting down.
                NtDocumentEditor.CLOSING = false;

                // 編集状態に変更
                documentEditor.setCurrentEditing(true);
                String srcDriveId = documentEditor.getDriveID();
                String exeDocId = documentEditor.getDocumentID();
                String slctDocId = exeDocId;
                NtMRUDocList.FeedFrom sdriveFeedFrom;
                // Feed source defaults to LOCAL for local notes and SDRIVE for drive notes.
                if( null == srcDriveId )
                {
                    sdriveFeedFrom = NtMRUDocList.FeedFrom.LOCAL;
                }
                else
                {
                    sdriveFeedFrom = NtMRUDocList.FeedFrom.SDRIVE;
                }

                boolean isReadOnly = false;
                if( null != mruItem )
                {
                    // A MinItem with a drive id overrides the drive and selection ids; if its
                    // selected id differs from the executed id, the feed is SDRIVE.
                    if( mruItem instanceof NtMRUDocList.MinItem )
                    {
                        if( null != mruItem.driveId() )
                        {
                            srcDriveId = mruItem.driveId();
                            slctDocId = mruItem.docId();
                            if( !slctDocId.equals(exeDocId) )
                            {
                                sdriveFeedFrom = NtMRUDocList.FeedFrom.SDRIVE;
                            }
                        }
                        isReadOnly = mruItem.isReadOnly();
                    }
                    else if( mruItem instanceof NtMRUDocList.Item )
                    {
                        // A full Item selects by its source document id and keeps the recent
                        // list's current feed.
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

                // The command manager is reset before the new document registers with it in init.
                _commandManager.init();

                _document.init(documentEditor, ov, NtEditorWindowController.this, displaySize, operation, currentPage, context);

                // Cancellation is checked after init and again after page restoration; the
                // completion callback then treats the load as failed.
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

                // Core navigation, mode and recording commands are enabled in AUTO grayout mode
                // for the new note.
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

                // The unit state and media upload managers are told that editing started;
                // closeDocument tells them it ended.
                UnTextUnitStateManager.sharedInstance().onDocumentEditStart();
                NtUnitStateManager.sharedInstance().onDocumentEditStart();

                MediaUploadManager.SharedInstance().onDocumentEditStart();
                MediaUploadManager2.SharedInstance().onDocumentEditStart();
            }
        }, context, new CmTaskManager.IOnCompleted() {
            @Override
            public void onCompleted(Throwable error) {
                boolean success = true;

                // Any error or cancellation marks the load as failed and closes whatever was
                // opened.
                if (null != error || context.isCancelled())
                {
                    // パスワード認証がキャンセルされた場合
                    if (null != error && error instanceof CmException
                            && ((CmException)error).getCode() == NtErrorCode.ERROR_CANCEL_PASSWORD_AUTHENTICATION.intValue()) {
                        // For a cancelled password prompt, an existing document is closed with
                        // Auto; if none was created, the editor is closed by
                        // closeLastEditingDocument, which saves only undoable or save-on-end
                        // changes.
                        if (_document != null) {
                            closeDocument(DiscardOption.Auto);
                        } else {
                            NtEditorWindowController.closeLastEditingDocument(documentEditor);
                        }
                    } else {
                        if (_document != null)
                        {
                            try {
                                // Other failures close the document with DiscardOption.Yes; if
                                // closing throws, the listeners are cleared and the document is
                                // dropped anyway.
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
                            // With no document created, the editor is closed without saving.
                            NtEditorWindowController.discardLastEditingDocument(documentEditor);
                        }
                    }

                    success = false;
                }

                if(documentCompleted != null)
                {
                    // The caller is informed before autosave resumes and before the player bar and
                    // help are shown.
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
                    // For ImportAudioNew the player bar is shown and told about the new ticket,
                    // whatever the load result.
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

    /**
     * Same sequence as genericEditDocument, but started with runOnBackground, with no page id, and
     * without resetting the editor's loading-error flag.
     */
    public void genericEditDocumentInDrive(
        final IPrepareDocumentEditor prepareEditor,
        final DiscardOption discardOption,
        final EditOperation editOption,
        final NtMRUDocList.ItemBase mruItem,
        final NtEditorWindowController.ILoadCompleted documentCompleted,
        boolean closeEditorOnError)
    {
        final GenericEditDocumentCompleted completedHandler = new GenericEditDocumentCompleted(documentCompleted, closeEditorOnError);

        try
        {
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
            // If the task cannot even be started, the handler reports the exception as a failed
            // load.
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
    /**
     * Closes the current note with discardOption, prepares the new editor and passes it to
     * editDocument, all on one background task; the handler delivers the result once.
     */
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
                    // The current note is closed before preparation because copies and templates
                    // read the stored note.
                    closeDocument(discardOption);   // 現在編集しているNoteを閉じる

                    NtDocumentEditor docedit = prepareEditor.createDocumentEditor();

                    // The editor's loading-error state is cleared only when a new editor exists.
                    if (null != docedit) {
                        // エラーフラグを初期化
                        out.resetNoteLoadingError();
                    }

                    if (null == docedit)
                    {
                        throw new CmException("DocumentEditor creation error.");
                    }

                    String pageId = null;
                    if (null != options) {
                        // The optional pageId from options chooses the starting page; without it
                        // the page-id overload gets null and the index stays -1.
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
     * Shuts down one document and returns its note mode at close. Shape pen mode is switched off,
     * recordings and school personal modes are ended, focus is cleared and the document is
     * destroyed; destruction errors are only logged.
     */
    private static NtNoteController.NoteMode closeDocument(final NtDocument document, DiscardOption discardOption, boolean leaveDocEditorOpened) {
        NtNoteController.NoteMode noteMode = NtNoteController.NoteMode.NONE;
        if(document != null) {
            // CMD_SHAPE_PEN_MODECHANGE flips the stored flag, so posting it while the flag is true
            // turns shape pen mode off; it runs later on the UI thread.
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
                // A note opened for another app whose srcInfo asks for discard is always thrown
                // away, whatever option the caller passed.
                if(isSendToSrcAppTarget(srcInfo) && CmUtils.toBool(srcInfo.get("discard"))) {
                    discardOption = DiscardOption.Yes;
                }
                VcRecordingsController recordingsController = noteController.getRecordingsController();
                if (recordingsController != null) {
                    recordingsController.handleCloseDocument();
                }
                UnSoundUnitRecorder.handleCloseDocument();

                // The mode is captured before destruction so closeDocument can store it in
                // _prevNoteMode.
                noteMode = noteController.getNoteMode();
            }

            ScSchoolManager schoolManager = ScSchoolManager.sharedInstance();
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

            try {
                document.destroy(discardOption, leaveDocEditorOpened);
            } catch(Throwable e) {
                CmLog.error(e, "Document destruction error.");
            }
        }
        return noteMode;
    }

    /**
     * Closes the current note, remembers its note mode, removes drawing listeners and clears
     * _document; does nothing when no note is open.
     */
    public void closeDocument(DiscardOption discardOption) {
        if(_document != null) {
            _prevNoteMode = closeDocument(_document, discardOption, false);

            NtEditorWindowController.this.UserDrawingStartEvent.removeAll();
            NtEditorWindowController.this.UserDrawingEndEvent.removeAll();

            _document = null;
        }
    }
}
