package com.zenvitec.nt;
import android.net.Uri;
import android.os.Bundle;
import androidx.fragment.app.FragmentManager;

import com.zenvitec.cm.CmContext;
import com.zenvitec.cm.CmException;
import com.zenvitec.cm.CmTaskManager;
import com.zenvitec.cm.CmUtils;
import com.zenvitec.cm.ImageUtils;
import com.zenvitec.cm.PBE;
import com.zenvitec.cm.mutable.Mutable;
import com.zenvitec.df.controller.ISettings;
import com.zenvitec.dvm.DvmUtil;
import com.zenvitec.lb.LbLibrarySheetTemplateManager;
import com.zenvitec.media.voice.controller.VcRecordingsManager;
import com.zenvitec.noteanytime.FrameLayoutDetectableSoftInput;
import com.zenvitec.noteanytime.ModelInfo;
import com.zenvitec.noteanytime.R;
import com.zenvitec.nt.doceditor.NtDocumentEditor;
import com.zenvitec.ui.cabinet.CabinetUtils;
import com.zenvitec.ui.cabinet.user.CabinetUserUtils;
import com.zenvitec.ui.dialog.DocumentSettings2;
import com.zenvitec.ui.dialog.LaserPointerStyle;
import com.zenvitec.ui.dialog.SystemOption;
import com.zenvitec.ui.dialog.UiDialog;
import com.zenvitec.ui.library.note.LibraryNoteViewDialog;
import com.zenvitec.un.text.DataUtil;
import com.zenvitec.un.text.model.UnitStyles;
import java.util.ArrayList;
import java.util.Map;

//==================================================================
/**
 * @class NtEditorWindowController.java
 * @brief 文書編集ウィンドウ制御クラス
 * 
 */
//==================================================================
public class NtEditorWindowController implements ICommandProcessor,
        FrameLayoutDetectableSoftInput.OnShowHideSoftInputListener {
    /**
     * 文書編集ページ IF.
     */
    private INtEditor _editorPage;
    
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
    
    //================================================================================
    /**
     * 操作種別列挙体
     * 
     */
    //================================================================================
    public enum EditOperation {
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
	}
    
    //================================================================================
    /**
     * 文書オープンの結果を返すためのコールバックインターフェース。
     * 
     */
    //================================================================================
    public static interface ILoadCompleted {
        public void onDocumentCompleted (boolean success, Throwable e);
    }
    
    public static interface IPrepareDocumentEditor {
        public NtDocumentEditor createDocumentEditor();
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
        // The dialog's print-cover option is the inverse of the stored "no front cover on
        // printing" flag.
        dlg.setPrintCover		(!dsBuffer.getNoFrontCoverOnPrinting());
        dlg.setUseNoteSettingsForText(!dsBuffer.getUseSystemTextSettings());

        dlg.show(this._editorPage.getActivity().getSupportFragmentManager(), "DocumentSettings2");
    }

    void documentSettings2Done (DocumentSettings2 dlg) {
        // ノートオブジェクトを取得
        NtDocument document = NtEditorWindowController.getInstance().getDocument();
        if(document == null)
            return;

        // メイン文書設定取得
        String sType = "MMJNtDocumentSettings";
        ISettings iSettings = document.getDocumentSettingsForType (sType);
        if (iSettings != null && iSettings instanceof NtDocumentSettings) {
            // メイン文書設定取得
            NtDocumentSettings settings = (NtDocumentSettings)iSettings;

            // The old title is captured before overwriting so the operation log records both the
            // before and after titles.
            String oldTitle = document.getDocumentTitle();
            document.setDocumentTitle (dlg.getTitle());
            //集計タグ
            String tags = CabinetUtils.createAbsPath(document.getDocumentTags());
            CabinetUserUtils.logOperation(415,
                    String.format("[ %s ] : [ %s ] : [ %s ] → [ %s ]", CabinetUtils.getDriveName(this.getDriveID()), tags, oldTitle, dlg.getTitle()));
            //パスワード設定
            String passwordHash = dlg.getPasswordHash();
            // A null or empty hash means the password was removed; a hash without a plain password
            // leaves the existing password untouched.
            if(passwordHash == null || passwordHash.length() <= 0){
            	document.clearPassword();
            }else{
            	String password = dlg.getPassword();
            	if(password != null){
            		document.setPassword (password, passwordHash);
            	}
            }
			//タグ設定
            ArrayList<String> tagArray = dlg.getTagIds();
            if(tagArray != null) {
				document.setDocumentTags(tagArray);
            }

            // ヘッダーフッターの設定
            settings.setHeader (dlg.getHeader());
            settings.setFooter (dlg.getFooter());
            //サムネイル設定
            settings.setThumbnailType(dlg.getThumbnailType());
            // A thumbnail that fails to load is ignored, leaving the previous thumbnail in place
            // instead of aborting the whole settings update.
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
            // The dialog speaks in terms of "use note settings" while the document stores "use
            // system settings", so the flag is inverted in both directions.
            settings.setUseSystemTextSettings(!dlg.getUseNoteSettingsForText());
            // テキストスタイル
            UnitStyles unitStyles = dlg.getUnitStyles();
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
	            if(unitStyles.bgColor != null) {
		            int bgColor = unitStyles.bgColor;
	            	// The stored alpha is a 0.0–1.0 fraction of the color's 0–255 alpha byte, e.g.
	            	// alpha 128 gives about 0.502; the color string below is rebuilt with alpha
	            	// forced to 255, so transparency lives only in this separate value.
	            	settings.setTextUnitBackgroundColorAlpha(android.graphics.Color.alpha(bgColor) / 255.0f);
	            	settings.setTextUnitBackgroundColor(DataUtil.createCSSColorStringFromUIColor(
	            			android.graphics.Color.argb(255, android.graphics.Color.red(bgColor), android.graphics.Color.green(bgColor), android.graphics.Color.blue(bgColor))));
	            }
	            if(unitStyles.unitBorderStyle != null)
	            	settings.setTextUnitBorderStyle(DataUtil.createTextUnitBorderStyleString(unitStyles.unitBorderStyle));
	            // Vertical writing is applied only when the model supports it, even if the dialog
	            // returned a value.
	            if(ModelInfo.isTextVerticalWritingEnabled && unitStyles.verticalWriting != null)
	            	settings.setTextUnitVerticalWriting(unitStyles.verticalWriting);
            }
            // テキストホバー処理
            if(ModelInfo.isTextVerticalWritingEnabled) {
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
    	NtEditorWindowController editorWindowController = NtEditorWindowController.getInstance();
    	// Nothing is shown when there is no controller instance or the template-settings command
    	// is not enabled.
    	if(editorWindowController == null
    			|| editorWindowController.getCommandManager().isCommandSurelyEnabled(NtCommand.CMD_NOTETEMPLATE_SETTING) == false)
    		return;
    	
        // 文書を取得
    	final NtDocument doc = editorWindowController.getDocument();
    	NtNoteTemplateSettings templateSettings = new NtNoteTemplateSettings();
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
					// The settings are applied in a later posted task rather than inside the close
					// callback itself.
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
				            // Marking the document to save on end makes sure the changed template
				            // settings are written out even if nothing else was edited.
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

    void handlePaste (CmContext options) {
        // ノートオブジェクトを取得
        NtDocument document = this.getDocument();
        if(document == null)
            return;
        
        // クリップボードにあるものを貼り付ける。
        if (this.getDocument().performCommand (NtCommand.CMD_PASTE, options) == false) {
            String str = CmUtils.getTextFromClipboard();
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
        // Returning early when a dialog with this tag exists prevents showing a duplicate dialog
        // on repeated taps.
        if(fm != null && fm.findFragmentByTag("SystemOption") != null)
            return;
    
        SystemOption dlg = new SystemOption();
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
        int color = userDefs.getIntValue("LaserPointerColor", NtUserDefaultsConstants.DefValues.LASERPOINTER_COLOR);
        // A line thickness of 10.0 is used when no thickness has been saved yet.
        float thickness = userDefs.getFloatValue("LaserPointerThickness", 10.0f);
        dlg.set_color(color);
        dlg.set_thickness(thickness);
        dlg.show(this._editorPage.getActivity().getSupportFragmentManager(), "LaserPointerStyle");
    }

    private void handleNewDocument(CmContext options) {
        NtUserDefaults userDefault = NtUserDefaults.getInstance();
        String sheetId = userDefault.getStringValue("MostRecentUsedSheetId");
        String noteTemplateId = userDefault.getStringValue("MostRecentUsedNoteTemplateId");

        // A template that has been trashed or deleted is discarded so that the fallback to the
        // sheet applies.
        if(noteTemplateId != null) {
            boolean inTrashOrDeleted = DvmUtil.isInTrashOrDeleted(null, noteTemplateId);
            if(inTrashOrDeleted) {
                noteTemplateId = null;
            }
        }
        if(sheetId != null) {
            boolean existsSheetTemplate = LbLibrarySheetTemplateManager.getInstance().existsSheetTemplate(sheetId);
            if(existsSheetTemplate == false) {
                sheetId = null;
            }
        }
        // When neither a recent template nor a recent sheet is still usable, the built-in blank
        // sheet is used, so at least one identifier is always set from here on.
        if(sheetId == null && noteTemplateId == null) {
            //どちらも取れなかった。
            //デフォルトの白紙を使う
            sheetId = "com.zenvitec.noteanytime.sheet.system001.001";
        }
        //ここに来ている時点では、どちらかは正しく値で取れて居るはず。
        LbLibrarySheetTemplateManager ltm = LbLibrarySheetTemplateManager.getInstance();
        // The sheet's use date is updated only when the sheet is actually the one used, not when a
        // note template takes precedence.
        if(noteTemplateId == null) {
            //ノートテンプレートが取れなくてシートにフォールバックされるときの情報
            ltm.updateSheetTemplateUseDate(sheetId);
        }
        CmContext cmContext = new CmContext();
        // A sheet is passed by entity id and storage file, and a note template by document id; the
        // handler picks the operation from which one is present.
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
        // This tag guards against opening a second selection dialog while one is already showing.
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
        if(options == null) {
            return;
        }
        this._editorPage.closeDetailWindow();

        final String noteTemplateDriveId = (String)options.getExtData("noteTemplateDriveId");
        final String noteTemplateDocId = (String)options.getExtData("noteTemplateDocId");
        final String entityId = (String)options.getExtData("entityId");
        //ノートテンプレートを追加するキャビネットを決める
        ArrayList<String> tags;
        // With no drive, the new note inherits the current note's tags; on a drive it starts with
        // no tags.
        if(this.getDriveID() == null) {
            tags = new ArrayList(this.getDocument().getDocumentTags());
        } else {
            tags = new ArrayList();
        }

        //エンクリプト
        final PBE encryptor = options.getExtData("encryptor", null);

        final ArrayList<String> tags2 = tags;
        CmTaskManager.getInstance().ensureRunOnBackground (new Runnable() {
            @Override
            public void run() {
                EditOperation ope;
                // No template document id means creation from a sheet (Template); otherwise the
                // template document is copied (Copy).
                if(noteTemplateDocId == null){
                    //新規
                    ope = EditOperation.Template;
                } else {
                    //コピー
                    ope = EditOperation.Copy;
                }
                final NtDocumentEditor docEditor = CabinetUtils.createDocument((String) null, tags2, noteTemplateDriveId, noteTemplateDocId, entityId);
                // If document creation returns null, nothing is opened and no error is shown.
                if(docEditor != null) {
                    genericEditDocument(new IPrepareDocumentEditor() {
                        @Override
                        public NtDocumentEditor createDocumentEditor() {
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
        EditOperation operation = (EditOperation)options.getExtData("editOperation", EditOperation.Edit);
        Map<String, String> srcInfo = (Map<String, String>)options.getExtData("srcInfo");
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
        // Copying is only done for notes that have no drive id.
        if (driveID != null) {
            //PROVIDERの時は出来ない
            return;
        }

        //エンクリプトを継承する
        PBE encryptor = document.getEncryptor();

        // A note that was newly opened must be saved before it can be copied, so saving on end is
        // forced here.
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

    private void handleNewDocTemplateFromCurrent (final CmContext options) {
        // ノートテンプレートdocの作成
        NtNoteTemplateSettings ntBuf = new NtNoteTemplateSettings();
        ntBuf.applyFromModelMgr(getDocument().getModelManager());

        // タイトルは元ノート名
        ntBuf.titleRule = getDocument().getDocumentTitle();

        //音声ファイルの有無
        boolean hasVoiceFile = VcRecordingsManager.hasRecordings(getDocument().getModelManager().getRootModel());

        // The encryptor starts as the current note's one and is replaced inside the dialog
        // callback, so it is wrapped to be writable from the anonymous class.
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
                    // A hash with no retrievable password keeps the inherited encryptor; a null
                    // hash drops encryption for the new template.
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
}
