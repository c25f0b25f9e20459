package com.zenvitec.un.text;
import android.graphics.PointF;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import com.zenvitec.cm.CmContext;
import com.zenvitec.ctold.CtTaggableObject;
import com.zenvitec.df.sprite.LongPressListener;
import com.zenvitec.df.sprite.ViewportListener;
import com.zenvitec.mazecclient.stroke.IStrokeInk;
import com.zenvitec.mazecclient.stroke.IStrokePenInfo;
import com.zenvitec.mazecclient.stroke.IStrokeStyle;
import com.zenvitec.mazecclient.stroke.StrokeInk;
import com.zenvitec.mazecclient.stroke.StrokePenInfo;
import com.zenvitec.mazecclient.stroke.StrokeStyle;
import com.zenvitec.mazecclient.stroke.StrokeStyleOverwriteFlag;
import com.zenvitec.ns.direction.INsDirectionHandler;
import com.zenvitec.nt.IUndoOrRedoEventHandler;
import com.zenvitec.nt.NtCommand;
import com.zenvitec.nt.NtEditorWindowController;
import com.zenvitec.nt.NtFeature;
import com.zenvitec.nt.NtFeatureManager;
import com.zenvitec.nt.NtMazecImsManager;
import com.zenvitec.nt.NtTrialManager;
import com.zenvitec.nt.NtUnitController;
import com.zenvitec.nt.share.NtPenStyle;
import com.zenvitec.ui.dialog.FontList;
import com.zenvitec.ui.dialog.TextColor;
import com.zenvitec.ui.dialog.TextSize;
import com.zenvitec.ui.dialog.UiDialog;
import com.zenvitec.un.text.model.ColorComponent;
import com.zenvitec.un.text.model.IStringWithStrokesArrayDelegate;
import com.zenvitec.un.text.model.TextModel;
import com.zenvitec.un.text.model.TextPosition;
import com.zenvitec.un.text.model.TextRange;
import com.zenvitec.un.text.model.attr.Attributes;
import com.zenvitec.un.text.model.attr.MutableStringAttributes;
import com.zenvitec.un.text.model.linetable.LineInfo;
import com.zenvitec.un.text.model.linetable.LineTable;
import com.zenvitec.un.text.model.paragstyle.ParagraphStyle;
import com.zenvitec.un.text.model.paragtable.TaggedParagraphInfo;
import com.zenvitec.un.text.model.undo.ITextUndoManager;
import java.util.EnumSet;
import java.util.List;
import java.util.Map;

/**
 * UnTextUnitコントローラ
 */
public class UnTextUnit extends NtUnitController
                        implements IUnTextUnitDelegate, ITUInputConnectionClient, ITextUndoManager,
                                   IUndoOrRedoEventHandler, LongPressListener, ViewportListener,
                                   UiDialog.OnGlobalShowDismissListener,NtMazecImsManager.ToggleListener,
                                   INsDirectionHandler,
                                   IStringWithStrokesArrayDelegate {

	// プライベートデータメンバ
	private Handler		handler = new Handler(Looper.getMainLooper());
	
    private SelectionModifierCursorController selModCurCtrl;
    private boolean editing;
    private ViewForSoftInput _viewForSI;

    // 属性変更時のセルフリサイズUndo制御
    private Map<String, Object> preResizeUndoData = null;
    private boolean inhibitAddSelfResizeUndo = false;
    private boolean duringChangeFontSizeAttr = false;

    /**
     * モード解除の種類
     */
    enum CancelModeType {
        Menu,
        MenuAndStrokeReedit
    }
    
    // コマンドメニュー
    public static enum CommandId {
        Copy,
        Cut,
        Paste,
        Delete,
        Select,
        SelectAll,
        Reedit,
        Reconvert,
        
        CharDeco,
        AlignLeft,
        AlignCenter,
        AlignRight,
        StrokePen,
        Font,
        TextSize,
        TextColor,
        TextParticalBackgroundColor,
        TextBold,
        TextUnderLine,
        TextStrikeTrough,
        TextItalic,
        InsertDateTime,
        InsertLineSeparator,
        TextUnitStyle,
        SeparateUnit,
        BulletedList,
        BulletedListNumberd,
        BulletedListLevelDemote,
        BulletedListLevelPromote,
        BulletedListRemove,
        TextUnitStyleToSystem,
        
        ViewAuthorInfo,
        VoicePlayFromAuthorInfo,
        VoicePlayFromVoiceTag,
        VoiceDetachVoiceTag,
        DisplayQRCode,
        None,

    };
    
    /**
     * Reedit/Reconvertモード
     */
    enum ReeditMode {
        ReNone(       0),
        Reedit(       1),
        Reconvert(    2),
        RePendingReedit(      -1),
        RePendingReconvert(   -2),
        ;
        private int _value;
        ReeditMode(int value) {
            _value = value;
        }
        public int toIntValue() {
            return(_value);
        }
        /**
         * Returns null for a value matching no mode, so callers must handle null; pending modes
         * use negative values.
         */
        public static ReeditMode fromIntValue(int value) {
            ReeditMode reeditMode = null;
            for (ReeditMode tmpReeditMode: ReeditMode.values()) {
                if (tmpReeditMode.toIntValue() == value) {
                    reeditMode = tmpReeditMode;
                    break;
                }
            }
            return(reeditMode);
        }
    };
    

    public boolean canPerformCommand(CommandId commandId) {
        boolean result = false;
        
        switch (commandId) {
        case Select:
        case SelectAll:
            // * 空ユニットでない
            // * テキストが選択されていない
            if ((isContentEmpty() == false) &&
                (getSelectedTextRange().isEmpty() == true)) {
                result = true;
            }
            break;
        case Copy:
            // * テキストが選択されている
            // * トライアル版ではなく製品版
            if ((NtTrialManager.getInstance().isTrialMode() == false) && 
                (getSelectedTextRange().isEmpty() == false)) {
                result = true;
            }
            break;
        case Cut:
            // * テキストが選択されている
            // * トライアル版ではなく製品版
            if ((NtTrialManager.getInstance().isTrialMode() == false) && 
                (getSelectedTextRange().isEmpty() == false)) {
                result = true;
            }
            break;
        case Paste:
            // * クリップボードにデータがある
            if (ClipboardUtils.canPaste()) {
                result = true;
            }
            break;
        case Delete:
            // * テキストが選択されている
            if ((getSelectedTextRange().isEmpty() == false)) {
                result = true;
            }
            break;
        case Reedit:
            // * 再編集をサポートしている
            // * 空ユニットでない
            if ((NtFeatureManager.getInstance().isAvailable(NtFeature.TextReedit) == true) && 
                (isSupportReedit() == true) &&
                (isContentEmpty() == false)) {
                result = true;
            }
            break;
        case Reconvert:
            // * 再編集をサポートしている
            // * 空ユニットでない
            if ((NtFeatureManager.getInstance().isAvailable(NtFeature.TextReconvert) == true) && 
                (isSupportReedit() == true) &&
                (isContentEmpty() == false)) {
                result = true;
            }
            break;
        
        case CharDeco:
        case StrokePen:
        case Font:  
        case TextSize:
        case TextColor:
        case TextBold:
        case TextItalic:
        case TextUnderLine:
        case TextStrikeTrough:
            // * テキストが選択されている
            // * 選択範囲にテキストが存在する
            if ((getSelectedTextRange().isEmpty() == false) &&
                (getTextModel().textKindInRange(null).isEmpty() == false)) {
                result = true;
            }
            break;
        
        case TextParticalBackgroundColor:
            // * テキストが選択されている
            // * 選択範囲にテキストが存在する
            if ((getSelectedTextRange().isEmpty() == false) &&
                (getTextModel().textKindInRange(null).isEmpty() == false)) {
                result = true;
            }
            break;
       
        case AlignCenter:
        case AlignLeft:
        case AlignRight:
        case TextUnitStyleToSystem:
            result = true;
            break;
            
        case InsertDateTime:    // 日時
            result = canPerformInsertCurrentDateString();
            break;
        case InsertLineSeparator:    // 境界線
            result = editing;
            break;
        case TextUnitStyle:     // システム標準スタイル
            result = isEditableTextUnit();
            break;
        case SeparateUnit:      // テキストを分離
            result = canPerformSeparateUnit();
            break;
        case BulletedList:
        case BulletedListNumberd:
            result = NtFeatureManager.getInstance().isAvailable(NtFeature.TextParagraphList);
            break;
        case BulletedListLevelDemote:
        case BulletedListLevelPromote:
        case BulletedListRemove:
            // Without the paragraph-list feature the result stays false.
            if (NtFeatureManager.getInstance().isAvailable(NtFeature.TextParagraphList) == false) {
                break;
            }
            result = true;
            // All selected paragraphs must be list paragraphs; one paragraph without a style or
            // with NoList disables the command, and an empty set allows it.
            for (CtTaggableObject taggable : getTextModel().selectedParagraphInfos(null)) {
                TaggedParagraphInfo paragraphInfo = null;
                if (taggable instanceof TaggedParagraphInfo) {
                    paragraphInfo = (TaggedParagraphInfo)taggable;
                }
                if (paragraphInfo != null) {
                    // 箇条書きでない段落が含まれていれば不可
                    if (paragraphInfo.getParagraphStyle() == null || ParagraphStyle.ListKind.NoList == paragraphInfo.getParagraphStyle().getListKind()) {
                        result = false;
                        break;
                    }
                }
            }
            break;
        case DisplayQRCode:
            if (NtFeatureManager.getInstance().isAvailable(NtFeature.AppUseQRCodeReader) == true) {
                result = false;
                if (getSelectedTextRange().isEmpty() == false) {
                    result = true;
                }
                if (result == true) {
                    CharSequence selText = getTextModel().getStringWsArrayObject().substringWithRange(getTextModel().getSelectedTextRange(), false);
                    // 文字数が1文字以上あれば選択されているものとして扱う
                    if (selText == null || selText.toString().trim().length() < 1) {
                        result = false;
                    }
                }
            }
            break;
        case None:
        default:
            break;
        }
        
        return result;
    }
    
    // コマンド処理
    private void handleCommandMenu(CommandId commandId, Object obj) {
        switch(commandId) {
        case Select:
            commandSelect();
            break;
        case SelectAll:
            commandSelectAll();
            break;
        case Cut:
            commandCut();
            break;
        case Copy:
            commandCopy();
            break;
        case Paste:
            commandPaste();
            break;
        case Delete:
            commandDelete();
            break;
        
        case Reedit:
        case Reconvert:
            commandReedit(commandId);
            break;
        
        case StrokePen:
            commandStrokePenStyle();
            break;
        
        case Font:
        {
            // Font expects an Object array whose first element is the font name; TextSize,
            // TextColor and background color expect a value followed by a Boolean default flag.
            Object[] objs = (Object[])obj;
            handleCharDecoFontTap((String)(objs[0]));
        }
        break;
    
        case TextSize:
        {
            Object[] objs = (Object[])obj;
            handleCharDecoTextSizeTap((Float)(objs[0]), (Boolean)(objs[1]));
        }
        break;
    
        case TextColor:
        {
            Object[] objs = (Object[])obj;
            handleCharDecoTextColorTap((Integer)(objs[0]), (Boolean)(objs[1]));
        }
        break;
    
        case TextBold:
            handleCharDecoTextBoldTap((Integer)obj);
            break;
    
        case TextItalic:
            handleCharDecoTextItalicTap((Boolean)obj);
            break;
    
        case TextUnderLine:
            handleCharDecoTextUnderLineTap((Boolean)obj);
            break;
        
        case TextStrikeTrough:
            handleCharDecoTextStrikeThroughTap((Boolean)obj);
            break;
    
        case TextParticalBackgroundColor:
        {
            Object[] objs = (Object[])obj;
            handleCharDecoTextParticalBackgroundColorTap((Integer)(objs[0]), (Boolean)(objs[1]));
        }
        break;
    
        case AlignLeft:
            commandTextAlign(ParagraphStyle.Align.Left);
            break;
    
        case AlignCenter:
            commandTextAlign(ParagraphStyle.Align.Centering);
            break;
    
        case AlignRight:
            commandTextAlign(ParagraphStyle.Align.Right);
            break;
        
        case InsertDateTime:    // 日時
            commandInsertCurrentDateString();
            break;
        case InsertLineSeparator:    // 境界線
            commandInsertLineSeparator();
            break;
        case TextUnitStyle:     // システム標準スタイル
            commandTextUnitStyle();
            break;
        case TextUnitStyleToSystem:     // システムスタイルに
            commandTextUnitStyleToSystem();
            break;
        case SeparateUnit:      // テキストを分離
            commandSeparateUnit();
            break;
        case BulletedList:      // 箇条書き記号付加
            commandInsertBulletedList();
            break;
        case BulletedListNumberd:   // 番号付き箇条書き
            commandInsertBulletedListNumbered();
            break;
        case BulletedListLevelDemote:   // ネスト解除
            commandBulletedListLevelDemote();
            break;
        case BulletedListLevelPromote:  // ネスト追加
            commandBulletedListLevelPromote();
            break;
        case BulletedListRemove:    // 箇条書き解除
            commandBulletedListRemove();
            break;
        case DisplayQRCode:
        	commandDisplayQRCode();
        	break;
        case VoicePlayFromAuthorInfo:
        	{
        		CmContext ctx = new CmContext();
        		ctx.setExtData("authorInfos", obj);
        		getCommandManager().execCommand(NtCommand.CMD_VC_PLAY_FROM_AUTHOR_INFO, ctx);
        	}
        	break;
        case VoicePlayFromVoiceTag:
        	{
        		getCommandManager().execCommand(NtCommand.CMD_VC_PLAY_FROM_VOICE_TAG, null);
        	}
        	break;
        case VoiceDetachVoiceTag:
        	{
        		getCommandManager().execCommand(NtCommand.CMD_VC_DETACH_VOICE_TAG_SELECTED_OBJECTS, null);
        	}
        	break;
        case None:
        default:
            break;
        }
    }

    private void commandCopy() {
        if (canPerformCommand(CommandId.Copy)) {
            // 選択範囲をクリップボードへ複写
            TextModel textModel = getTextModel();
            ClipboardUtils.copy(textModel, textModel.getSelectedTextRange());
        }
    }

    private void commandCut() {
        if (canPerformCommand(CommandId.Cut)) {
            // The copy runs before the cut so the clipboard holds the text before it is removed;
            // the copy checks the same conditions again.
            commandCopy();
            endReconvertTaskIfNeeded(); // 再変換中なら終了する
            // Queueing stays on for the whole model change, so the cut is handled as one batch
            // before the selection change is announced.
            UnTextUnit.this.getStage().setQueueing(true);
            getTextModel().cut();
            UnTextUnit.this.getStage().setQueueing(false);
            notifySelectedRangeChanged();

            // メニューを閉じる
            this.cancelMode(CancelModeType.MenuAndStrokeReedit);
        }
    }

    private void commandPaste() {
        // 変換入力が有効な場合は、何もしない
        if (isInComposition()) {
            return;
        }

        ClipboardUtils.PasteContent pasteContent = new ClipboardUtils.PasteContent(); 
        if (ClipboardUtils.getPasteContent(pasteContent)) {
            endReconvertTaskIfNeeded(); // 再変換中なら終了する
            UnTextUnit.this.getStage().setQueueing(true);
            // Text with strokes takes priority over plain text when the clipboard offers both.
            if (pasteContent.swsArray != null) {
                getTextModel().paste(pasteContent.swsArray);
            } else if (pasteContent.plainText != null) {
                getTextModel().paste(pasteContent.plainText);
            }
            // The caret check uses the selection end after pasting, which is where the inserted
            // content ends.
            setNeedsCheckCaretHideOrNot(this.getSelectedTextRange().getEnd());
            UnTextUnit.this.getStage().setQueueing(false);
            notifySelectedRangeChanged();

            // メニューを閉じる
            this.cancelMode(CancelModeType.MenuAndStrokeReedit);
        }
    }

    private void commandDelete() {
        if (canPerformCommand(CommandId.Delete)) {
            // Delete works on the selection through deleteBackward, which the check above makes
            // sure is not empty.
            UnTextUnit.this.getStage().setQueueing(true);
        	getTextModel().deleteBackward();
            UnTextUnit.this.getStage().setQueueing(false);
            notifySelectedRangeChanged();
        }
    }

    private void commandSelect() {
        TextModel textModel = getTextModel();
        // カーソル位置の文字範囲を選択範囲にする
        TextRange selTextRange = textModel.characterRangeAtPosition(textModel.getSelectedTextRange().getStart());
        if (selTextRange != null) {
            textModel.setSelectedTextRange(selTextRange);
        }
        
        notifySelectedRangeChanged(true);
        setNeedsDisplay();
        selModCurCtrl.show();
        
        // Softキーボード仕舞う
        NtEditorWindowController.getInstance().hideSoftInput(_viewForSI);
        
        // コンテキストメニューは次のサイクルで表示する
        handler.post(new Runnable() {
			
			@Override
			public void run() {
			    appearContextMenu();
			}
		});
    }

    private void commandSelectAll() {
        TextModel textModel = getTextModel();
        TextRange selectedTextRange = textModel.getSelectedTextRange();
        // The range object held by the model is changed in place, not replaced, so every holder of
        // this instance sees the new range.
        selectedTextRange.setEmpty(false);
        selectedTextRange.setStart(textModel.beginningOfDocument());
        selectedTextRange.setEnd(textModel.endOfDocument());
        selectedTextRange.setSelectedAll(true);

        notifySelectedRangeChanged();
        setNeedsDisplay();
        selModCurCtrl.show();
        
        // Softキーボード仕舞う
        NtEditorWindowController.getInstance().hideSoftInput(_viewForSI);
        
        // コンテキストメニューは次のサイクルで表示する
        handler.post(new Runnable() {
			
			@Override
			public void run() {
				appearContextMenu();
			}
		});
	}

    /**
     * 単語選択を解除する（選択範囲を挿入点状態にする）
     */
    public void commandClearSelect() {
        // Collapsing to the end puts the caret after the former selection; an empty selection is
        // left as it is.
        if (!this.getTextModel().getSelectedTextRange().isEmpty()) {
            TextPosition pos = this.getTextModel().getSelectedTextRange().getEnd();
            this.setSelectedTextRange(new TextRange(pos));
        }
    }

    private void commandSelectParagraphWithTapPoint(final PointF tapPoint) {
        // タップ位置にあるパラグラフ範囲を決定

        LineTable lineTable = this.getTextModel().getLineTable();
        if (lineTable == null) { return; }

        int lineCount = lineTable.getLineCount();

        // タップ位置の行から遡ってパラグラフ先頭の行を探す
        LineInfo paragraphTop = null;
        // The line index comes from the text position closest to the tap point, so a tap outside
        // the text still resolves to a line.
        int topIdx = lineTable.getLineIndex(this.getTextModel().closestPositionToPoint(tapPoint));
        // The search walks back from the tapped line to the line flagged as the paragraph top; if
        // none is found, nothing is selected.
        for (int i = topIdx; i >= 0; i--) {
            LineInfo line = lineTable.getLineInfoAtIndex(i);
            if (line.paragraphTop == true) {
                paragraphTop = line;
                break;
            }
        }
        if (paragraphTop == null) { return; }

        // btmIdx starts at lineCount so that, when no end-of-paragraph line is found, the
        // selection runs to the end of the document.
        int btmIdx = lineCount;
        for (int i = topIdx; i < lineCount; i++) {
            LineInfo line = lineTable.getLineInfoAtIndex(i);
            if (line.endOfParagraph == true) {
                btmIdx = i;
                break;
            }
        }

        TextPosition start = paragraphTop.position;
        TextPosition end;
        LineInfo paragraphBottom;
        // The end is one position before the start of the line after the paragraph's last line.
        // For example, with 5 lines and the paragraph ending at index 2, line 3 starts at position
        // 40 and the end becomes 39.
        if (btmIdx + 1 < lineCount) {
            paragraphBottom = lineTable.getLineInfoAtIndex(btmIdx + 1);
            TextPosition pos = paragraphBottom.position;
            end = this.getTextModel().positionFromPosition(pos, -1);
        } else {
            end = null;
        }

        // This covers both the last paragraph and a null result from positionFromPosition.
        if (end == null) {
            end = this.getTextModel().endOfDocument();
        }
        TextRange textRange = new TextRange(start, end);

        this.getTextModel().setSelectedTextRange(textRange);

        notifySelectedRangeChanged(true);
        setNeedsDisplay();
        selModCurCtrl.show();
        
        // Softキーボード仕舞う
        NtEditorWindowController.getInstance().hideSoftInput(_viewForSI);
        
        // コンテキストメニューは次のサイクルで表示する
        handler.post(new Runnable() {
			
			@Override
			public void run() {
		        appearContextMenu();
			}
		});
	}

    private void commandReedit(final CommandId commandId) {
        // リエディット処理は次のサイクルで行う
        handler.post(new Runnable() {
			
			@Override
			public void run() {
				// Commands other than Reedit and Reconvert are ignored here.
				if (isSupportReedit() == true) {
	                switch(commandId) {
	                case Reedit:
	                	enterStrokeReeditMode(ReeditMode.Reedit);
	                	break;
	                case Reconvert:
	                    enterStrokeReeditMode(ReeditMode.Reconvert);
	                    break;
	                default:
	                	break;
	                }
	            }
			}
		});
    }

    /**
     * 選択テキストに対するフォント変更指示<br>
     *
     * @param selValue フォントの指定値
     */
    private void handleCharDecoFontTap(final String selValue) {

        // 既定のフォント情報を取得
        final FontInfo fontInfo = FontUtils.getRenderingFontInfo(getTextModel().getDefaultStringAttributes().getFontName());

        // ダイアログ表示＆状態管理オブジェクトの生成
        final FontList dlg = new FontList(selValue,fontInfo.familyName);
        dlg.setOnClosedListener(new UiDialog.OnClosedListener() {
            @Override
            public void onDialogClosed(String tag, Bundle context, boolean option) {
                String fontName = dlg.getSelectedFontName();
                if ((option == true) && (fontName != null)) {
                    // 既定フォントと同じ場合は既定扱い
                    boolean isDefault = (fontName.equals(fontInfo.familyName));
                    // 選択フォント名の導入
                    changeAttrFontName(fontName, isDefault);

                    // 入力スタイルバー上の情報更新
                    updateInputStyleBar();

                    // 編集データの送信
                    if (enableSendTextUnitEdittingData()) { sendTextUnitEdittingData(); }
                }
                // The context menu is shown again whether the dialog was confirmed or cancelled.
                appearContextMenu();
            }
        });

        // ダイアログ表示
        dlg.show(getEditorDelegate().getActivity().getSupportFragmentManager(),"FontList");
    }
    /**
     * テキストの文字種にフォント属性を適用する<br>
     *
     * @param fontName フォント名
     * @param isDefault true=既定のフォントに戻す
     */
    public void changeAttrFontName(final String fontName, boolean isDefault) {
        // Both self-resize undo fields are reset before each attribute change, so undo data left
        // by an earlier change is never merged into this one.
        preResizeUndoData = null;
        inhibitAddSelfResizeUndo = false;
        try {
            // The flag is cleared in finally, so an exception from putStringAttributes cannot
            // leave it set for later edits.
            duringChangeFontSizeAttr = true;

            // 属性マスクを組み立てる
            EnumSet<Attributes.PropertyFlag> attrPropMask = EnumSet.of(Attributes.PropertyFlag.FontName);

            // 属性値を組み立てる
            MutableStringAttributes strAttr = new MutableStringAttributes();
            // A null font name means the default font, so text set to the default family follows
            // later changes to the default instead of pinning the family name.
            strAttr.setFontName(isDefault ? null : fontName);

            // 属性適用
            getTextModel().putStringAttributes(strAttr, null, attrPropMask);
        } finally {
            duringChangeFontSizeAttr = false;
        }
    }


    /**
     * 選択テキストに対するサイズ変更指示<br>
     *
     * @param selValue サイズの指定値
     */
    private void handleCharDecoTextSizeTap(Float selValue, boolean isSelDefault) {
        // 既定の文字サイズを取得
        float baseFontSize = getTextModel().getDefaultStringAttributes().getFontSize();

        // ダイアログ表示＆状態管理オブジェクトの生成
        
        final TextSize dlg = new TextSize(selValue, isSelDefault, baseFontSize);
        dlg.setOnClosedListener(new UiDialog.OnClosedListener() {
            @Override
            public void onDialogClosed(String tag, Bundle context, boolean option) {
                // option == true の場合はダイアログでの操作内容の受領
                if (option == true) {
                    // A NaN size from the dialog means nothing was chosen; it is applied only when
                    // the dialog also asks for the default, in which case the size value is
                    // ignored.
                    if (dlg.isToDefault() == true || !Float.isNaN(dlg.getTextSize()) ) {
                        changeAttrFontSize(adjustFontSize(dlg.getTextSize()), dlg.isToDefault());

                        // 入力スタイルバー上の情報更新
                        updateInputStyleBar();

                        // 編集データの送信
                        if (enableSendTextUnitEdittingData()) { sendTextUnitEdittingData(); }
                    }
                }

                appearContextMenu();
            }
        });

        // ダイアログ表示
        dlg.show(getEditorDelegate().getActivity().getSupportFragmentManager(),"TextSize");
    }

    /**
     * テキストの文字種にサイズ属性を適用する<br>
     *
     * @param newFontSize 文字サイズ
     * @param isSizeToDefault true=既定のサイズに戻す
     */
    public void changeAttrFontSize(float newFontSize, boolean isSizeToDefault) {
        // As with the font name, each size change starts with no pending self-resize undo data.
        preResizeUndoData = null;
        inhibitAddSelfResizeUndo = false;
        try {
            duringChangeFontSizeAttr = true;

            // 属性マスクを組み立てる
            EnumSet<Attributes.PropertyFlag> attrPropMask = EnumSet.of(Attributes.PropertyFlag.FontSize);

            // 属性値を組み立てる
            MutableStringAttributes strAttr = new MutableStringAttributes();
            if (isSizeToDefault) {
                // A default reset turns off the per-character size instead of writing the base
                // size, so the text follows the default size afterwards.
                strAttr.setUseFontSize(false);
            } else {
                strAttr.setFontSize(newFontSize);
            }

            // 属性適用
            getTextModel().putStringAttributes(strAttr, null, attrPropMask);
        } finally {
            duringChangeFontSizeAttr = false;
        }
    }

    /**
     * 選択テキストに対するカラー変更指示<br>
     *
     * @param selValue カラーの指定値
     */
    private void handleCharDecoTextColorTap(Integer selValue, boolean isSelDefault) {
        // 既定のカラー値を取得
        int baseColor = getTextModel().getDefaultStringAttributes().getColor().getUIColor();

        // ダイアログ表示＆状態管理オブジェクトの生成
        final TextColor dlg = new TextColor(selValue, isSelDefault, baseColor);
        dlg.setOnClosedListener(new UiDialog.OnClosedListener() {
            @Override
            public void onDialogClosed(String tag, Bundle context, boolean option) {
                // option == true の場合はダイアログでの操作内容の受領

                if (option == true) {
                	
                    if (dlg.isToDefault() == true || dlg.getInkColors() != null) {
                        // テキストカラー変更の指示
                        int textColor = (Integer) dlg.getInkColors().get(0);
                        changeAttrTextColor(textColor, dlg.isToDefault(), dlg.getInkType(), dlg.getInkColors(), dlg.getInkId());

                        // 入力スタイルバー上の情報更新
                        updateInputStyleBar();

                        // 編集データの送信
                        if (enableSendTextUnitEdittingData()) { sendTextUnitEdittingData(); }

                    }
                }

                // ポップアップメニュー表示
                appearContextMenu();
            }
        });

        // ダイアログ表示
        dlg.show(getEditorDelegate().getActivity().getSupportFragmentManager(),"TextColor");
    }

    /**
     * テキストの文字種に色属性を適用する<br>
     *
     * @param textColor 適用先カラー値
     */
    public void changeAttrTextColor(int textColor, boolean isColorToDefault, String inkType, List<Integer> inkColors, String inkId) {

        // 適用テキスト属性種の指定
        EnumSet<Attributes.PropertyFlag> propertyFlags = EnumSet.of(Attributes.PropertyFlag.Color);

        // 属性セットの生成
        MutableStringAttributes stringAttributes = new MutableStringAttributes();
        // Resetting to default only clears the color flag; ink, pen info and stroke style are left
        // untouched on the selected text.
        if(isColorToDefault) {
            stringAttributes.setUseColor(false);
            getTextModel().putStringAttributes(stringAttributes,null,propertyFlags);
        }
        else {
            EnumSet<StrokeStyleOverwriteFlag> overwriteFlags = EnumSet.of(StrokeStyleOverwriteFlag.LINE_COLOR_RGB,
                    StrokeStyleOverwriteFlag.LINE_COLOR_A);
            IStrokeInk ink = null;
            if (inkType != null) {
            	if ("gradation".equals(inkType)) {
            		if (inkColors == null || inkColors.size() < 2) {
            			ink = null;
            		} else {
            			ink = StrokeInk.strokeInkGradation(inkColors.get(0), inkColors.get(1));
            		}
            	} else if ("2colors".equals(inkType)) {
            		// Unlike the gradation branch, inkColors is not null-checked here, so a
            		// "2colors" ink type must always come with a color list.
            		if (inkColors.size() >= 2) {
                        ink = StrokeInk.strokeInkCubic2Surface(inkColors.get(0), inkColors.get(1));
            		}
            	}
            	// The INK flag is added whenever an ink type is given, even when ink stays null
            	// for too few colors, so the ink on the selection is then overwritten with null.
            	overwriteFlags.add(StrokeStyleOverwriteFlag.INK);
        	}

            IStrokePenInfo strokePenInfo = null;
            if (inkId != null) {
            	NtPenStyle penStyle = new NtPenStyle();
            	penStyle.penId = null;
            	penStyle.inkId = inkId;
            	strokePenInfo = StrokePenInfo.strokePenInfoFromPenStyle(penStyle);
            }
        	
            // The stroke style always carries the first color as its line color with a fixed width
            // of 10; LINE_COLOR_RGB and LINE_COLOR_A in the overwrite flags make that color
            // replace the one already on the strokes.
            IStrokeStyle strokeStyle = StrokeStyle.standartStyle(textColor, 10.0f, ink);
            stringAttributes.setColor(new ColorComponent(textColor));
            getTextModel().putTextAttributes(stringAttributes,
                                             propertyFlags,
                                             strokeStyle,
                                             strokePenInfo,
                                             overwriteFlags,
                                             null);
			
        }

    }

}
