package com.zenvitec.un.text;

import android.os.Bundle;
import android.text.Spannable;
import android.text.style.BackgroundColorSpan;
import android.text.style.CharacterStyle;
import android.text.style.ForegroundColorSpan;
import android.text.style.UnderlineSpan;
import android.view.KeyEvent;
import android.view.View;
import android.view.inputmethod.BaseInputConnection;
import android.view.inputmethod.CompletionInfo;
import android.view.inputmethod.CorrectionInfo;
import android.view.inputmethod.ExtractedText;
import android.view.inputmethod.ExtractedTextRequest;

import com.zenvitec.cm.CmContext;
import com.zenvitec.cm.CmLog;
import com.zenvitec.cm.CmUtils;
import com.zenvitec.mazecapi.StrokesAndStyles;
import com.zenvitec.mazecclient.stroke.IHandwriteStrokes;
import com.zenvitec.mazecclient.stroke.StrokeUtil;
import com.zenvitec.nt.NtCommand;
import com.zenvitec.nt.NtEditorWindowController;
import com.zenvitec.nt.NtUserDefaults;
import com.zenvitec.un.text.model.TextModel;
import com.zenvitec.un.text.model.TextPosition;
import com.zenvitec.un.text.model.TextRange;
import com.zenvitec.un.text.model.attr.Attributes;
import com.zenvitec.un.text.model.attr.MutableStringAttributes;
import com.zenvitec.un.text.model.attr.StringAttributes;
import com.zenvitec.un.text.model.undo.TextUndoDataCreator;

import java.util.ArrayList;
import java.util.EnumSet;
import java.util.List;

/**
 * InputConnectionのメインスレッド担当クラス
 *
 */
public class TUInputConnection extends BaseInputConnection {
    private boolean DEBUG = true;
    private ITUInputConnectionClient _client;

	public TUInputConnection(View targetView, ITUInputConnectionClient client) {
		super(targetView, true);

        _client = client;
	}

	/**
	 * Called to inform the editor that a batch of edit operations is starting. We ignore it.
	 */
	 public boolean beginBatchEdit() {
	    if (DEBUG) {
	        CmLog.info("beginBatchEdit");
	    }

	    return false;
	}

	/**
	 * Called to clear the given meta key states. We ignore it.
	 */
	 public boolean clearMetaKeyStates(int states) {
	     if (DEBUG) {
             CmLog.info("clearMetaKeyStates: states=%d", states);
         }

         return false;
	}

	/**
	 * Called by the input method to tell the editor that it has completed an auto-completed word.
	 */
	 public boolean commitCompletion(CompletionInfo text) {
	     if (DEBUG) {
             CmLog.info("commitCompletion: text=%s", text.toString());
         }

	     return false;
	}

	/**
	 * Called by the input method to commit a correction for the current word.
	 */
	public boolean commitCorrection(CorrectionInfo correctionInfo) {
	     if (DEBUG) {
             CmLog.info("commitCorrection: correctionInfo=%s", correctionInfo.toString());
         }

         return false;
	}

	 /**
	   * Delete countBefore characters before the current cursor position, and delete countAfter
	   * characters after the current cursor position. Before and after refer to the order of the
	   * characters in the string, not to their visual representation: this means you do not
	   * need to figure out the direction of the text in order to call this method.
	   */
	 public boolean deleteSurroundingText(int beforeLength, int afterLength) {
     if (DEBUG) {
         CmLog.info("deleteSurroundingText: beforeLength=%d, afterLength=%d", beforeLength, afterLength);
     }

         TextModel textModel = _client.getTextModel();

         if (textModel == null) {
             return false;
         }

         // Deleting around the caret is refused while text is being composed and when a range is
         // selected; only a collapsed caret is edited.
         if (_client.getComposingSpan() != null) {
             // composition中はDeleteは（現時点では）不可とする
             return false;
         }

         TextRange textRange = textModel.getSelectedTextRange();

         if (!textRange.isEmpty()) {
             // 範囲Deleteは不可とする
             return false;
         }

         textModel.deleteSurroundingText(beforeLength, afterLength);

	     return true;
	}

	/**
	 * Called to inform the editor that a batch of edit operations has finished. We ignore it.
	 */
	public boolean endBatchEdit() {
	     if (DEBUG) {
             CmLog.info("endBatchEdit");
         }

         return false;
	}

	/**
	 * Retrieve the current capitalization mode in effect at the cursor position in the text.
	 *
	 * reqModes : The desired modes to retrieve, as defined by TextUtils.CAP_MODE_CHARACTERS,
	 * TextUtils.CAP_MODE_WORDS, and TextUtils.CAP_MODE_SENTENCES.
	 *
	 * Always returns 0.
	 */
	public int getCursorCapsMode(int reqModes) {

	     if (DEBUG) {
             CmLog.info("getCursorCapsMode: reqModes=%d", reqModes);
         }

	     return 0;
	}

	 /**
	  * Request to get the entire text contents of an editor. Not supported; returns null.
	  */
	 public ExtractedText getExtractedText(ExtractedTextRequest request, int flags) {
	     if (DEBUG) {
	         CmLog.info("getExtractedText: request=%s, flags=%d", request.toString(), flags);
	     }

         return null;
	}

	 /**
	  * Return the text that is currently selected. Always returns an empty string.
	  *  @param flags Supplies additional options controlling how the text is returned. May be either 0 or GET_TEXT_WITH_STYLES.
	  */
	 public CharSequence getSelectedText(int flags) {
	     if (DEBUG) {
	         CmLog.info("getSelectedText: flags=%d", flags);
	     }

         return "";
	}

	/**
	 * Return text before current text insertion position.
	 * @param n The expected length of the text.
	 * @param flags Supplies additional options controlling how the text is returned. May be either 0 or GET_TEXT_WITH_STYLES.
	 *
	 * Return the text before the cursor position; the length of the returned text might be less than requested.
	 */
	public CharSequence getTextBeforeCursor(int n, int flags) {
	    if (DEBUG) {
            CmLog.info("getTextBeforeCursor: n=%d, flags=%d", n, flags);
        }

	    TextModel textModel = _client.getTextModel();

	    if (textModel == null) {
	        return "";
	    }

	    CharSequence result = "";

	    TextRange range = textModel.getSelectedTextRange().getNormalizedTextRange();

	    // Steps n characters back from the start of the normalized selection; the model may return
	    // fewer characters near the document start.
	    TextPosition newStartPos = textModel.positionFromPosition(range.getStart(), -n, false);
	    TextRange beforeCursorRange = new TextRange(newStartPos, range.getStart());
	    CharSequence tmp = textModel.textInRange(beforeCursorRange, true);

	    if (tmp != null) {
	        result = tmp;
	    }

	    return result;
	}

	 /**
	 * Return text after current text insertion position.
	 * @param n The expected length of the text.
	 * @param flags Supplies additional options controlling how the text is returned. May be either 0 or GET_TEXT_WITH_STYLES.
	 *
	 * Return the text after the cursor position; the length of the returned text might be less than requested.
	 */
	public CharSequence getTextAfterCursor(int n, int flags) {
	     if (DEBUG) {
             CmLog.info("getTextAfterCursor: n=%d, flags=%d", n, flags);
         }

	     TextModel textModel = _client.getTextModel();

	     if (textModel == null) {
	         return "";
	     }

	     CharSequence result = "";

	     TextRange range = textModel.getSelectedTextRange().getNormalizedTextRange();

         // Steps n characters forward from the end of the normalized selection, so selected text
         // is never included.
         TextPosition newEndPos = textModel.positionFromPosition(range.getEnd(), n, false);
         TextRange afterCursorRange = new TextRange(range.getEnd(), newEndPos);
         CharSequence tmp = textModel.textInRange(afterCursorRange, true);

         if (tmp != null) {
             result = tmp;
         }

	        return result;
	}

	/**
	 * Perform a context menu action on the field. Not supported.
	 *
	 * Parameters
	 * id : ID of a menu item
	 * Always returns false.
	 */
	public boolean performContextMenuAction(int id) {
	    if (DEBUG) {
            CmLog.info("performContextMenuAction: id=%d", id);
        }

	    return false;
	}

	 /**
	 * Default implementation performs the chosen action for this editor, for the following
	 * action types: EditorInfo.IME_ACTION_GO, IME_ACTION_NEXT, IME_ACTION_SEARCH,
	 * IME_ACTION_SEND, and IME_ACTION_DONE.
	 *
	 * If the EditorInfo does not specify an action, take no action. Likewise, if the action
	 * is specified to be NONE or UNSPECIFIED, no action is taken.
	 *
	 * Otherwise, the specified action is passed to the associated View via View.onEditorAction(int).
	 */
	public boolean performEditorAction(int actionCode) {
	    if (DEBUG) {
            CmLog.info("performEditorAction: editorAction=%d", actionCode);
        }

	    return super.performEditorAction(actionCode);
	}

	/**
	 * API to send private commands from an input method to its connected editor.
	 * Handles the commands sent by mazec.
	 *
	 * @param action Name of the command to be performed.
	 *
	 * @param data Any data to include with the command.
	 */
	public boolean performPrivateCommand(String action, Bundle data) {
	    if (DEBUG) {
            CmLog.info("performPrivateCommand: action=%s, data=%s", action, (data == null) ? "null" : data.toString());
        }

	    if (_client.getTextModel() != null) {
	        if ("com.zenvitec.mazecapi.client_notify.input_start".equals(action)) {
	            _client.setSupportReedit(data.getBoolean("support_reedit", false));

	            _client.getMazecAction().sendPenInfo();

	            _client.applyBackgroundColorToMazec();
	        }
	        else if ("com.zenvitec.mazecapi.client_action.commit".equals(action)) {
	            // 値確定
	            data.setClassLoader(getClass().getClassLoader()); // required
	            String text = data.getString("text", null);

	            StrokesAndStyles strokesAndStyles = (StrokesAndStyles)data.getParcelable("stroke_data");

	            List<IHandwriteStrokes> strokesList = strokesAndStyles != null ? StrokeUtil.convertStrokesListFromNA(strokesAndStyles.getStrokesList()) : null;

	            _client.insertStrokes(strokesList, text);
	        }
	        else if ("com.zenvitec.mazecapi.action_reply.set_strokes".equals(action)) {
	            int count = data.getInt("count");

	            _client.selectRangeAfterSendStrokes(count);
	        }
	        else if ("com.zenvitec.mazecapi.client_action.skip_reedit".equals(action)) {
	            _client.skipStrokeReedit();
	        }
	        else if ("com.zenvitec.mazecapi.client_notify.properties_changed".equals(action)) {
	            // Only a properties change that carries a pen index updates the stored tab.
	            if (data.containsKey("cur_pen_index")) {
	                int tabIndex = data.getInt("cur_pen_index");

	                curPenIndexChanged(tabIndex);
	            }
	        }
	        else if ("com.zenvitec.mazecapi.client_action.edit_pen_style".equals(action)) {
                int tabIndex = data.getInt("cur_pen_index");

                showPenSettings(tabIndex);
            }
		}

	    // The superclass is always called, whether or not a command was handled here.
	    return super.performPrivateCommand(action, data);
	}

	/**
	 * mazecダイアログで表示されたペン種のタブのindexが変更された。
	 * @param tabIndex
	 */
	private void curPenIndexChanged(int tabIndex) {
	    NtUserDefaults.getInstance().setValue("MazecPenPaletteCurrentTab", tabIndex);
	}

	/**
	 * Mazecのペン種の詳細設定を表示する。
	 * @param tabIndex ペン種のタブindex
	 */
	private void showPenSettings(int tabIndex) {
        NtEditorWindowController editorWindowController = NtEditorWindowController.getInstance();
        CmContext context = new CmContext();
        context.setExtData("index", tabIndex);
        context.setExtData("fromMazec", true);
        editorWindowController.getCommandManager().execCommand(NtCommand.CMD_SHOW_PEN_ATTR, context);
	}

	/**
	 * API to report to the input method that fullscreen mode has been entered or exited.
	 */
	public boolean reportFullscreenMode(boolean enabled) {
	    if (DEBUG) {
            CmLog.info("reportFullscreenMode: enabled=%b", enabled);
        }

	    return false;
	}

	 /**
	 * Send a key event to the process that is currently attached through this input connection.
	 */
	public boolean sendKeyEvent(KeyEvent event) {
	    if (DEBUG) {
            CmLog.info("sendKeyEvent: event=%s", event.toString());
        }

	    return super.sendKeyEvent(event);
	}

	 /**
	  * Finish the current composing text by committing it, keeping the current cursor position.
	  */
	 public boolean finishComposingText() {
	     if (DEBUG) {
	         CmLog.info("finishComposingText");
	     }

         TextModel textModel = _client.getTextModel();

         if (textModel == null) {
             return false;
         }

         if (_client.getComposingSpan() != null) {
             // The caret is saved as a character offset from the document start, not as a
             // TextPosition, because commitText below deletes and reinserts the composing text;
             // the offset is turned back into a position afterwards so the caret lands at the same
             // character count.
             int selectedOffset = textModel.offsetFromPosition(textModel.beginningOfDocument(), textModel.getSelectedTextRange().getEnd());

             // The composing text is read back out of the model and recommitted, so commitText
             // sees a composing span and replaces the span with the same characters but without
             // composing attributes.
             commitText(textModel.getStringWsArrayObject().substringWithRange(_client.getComposingSpan(), false), 1);

             TextPosition newSelectedPos = textModel.positionFromPosition(textModel.beginningOfDocument(), selectedOffset);
             textModel.setSelectedTextRange(new TextRange(newSelectedPos));
         }

         return true;
	}

	  /**
	   * Commit text to the text model, replacing any composing text.
	   *
	   * text : The commit text.
	   * newCursorPosition : The requested cursor position (not used).
	   */
	public boolean commitText(CharSequence text, int newCursorPosition) {
        if (DEBUG) {
            CmLog.info("commitText: text=%s, newCursorPosition=%d", text.toString(), newCursorPosition);
        }

        TextModel textModel = _client.getTextModel();

        if (textModel == null) {
            return false;
        }

        // Queueing is switched on for the whole locked edit and switched off in the finally block,
        // so a failing insert never leaves the client queueing or the model locked.
        _client.setQueueing(true);

        textModel.getModelManager().lock();
        try {
            // When composition undo data exists, replaying it removes the composing text;
            // otherwise the composing span is deleted directly. Either way the composing text is
            // gone before the committed text is inserted.
            if (_client.getUndoDatasForComposingText() != null) {
                // composition中のUndoデータが存在する
                textModel.processUndoTask(_client.getUndoDatasForComposingText(), true);
                // The list is cleared after replay so the same entries are not applied again on
                // the next commit.
                _client.getUndoDatasForComposingText().clear();
            }
            else if (_client.getComposingSpan() != null) {
                // commit textする前にcompositionを削除しておく。
                 textModel.setSelectedTextRange(_client.getComposingSpan());
                 textModel.deleteBackward();
            }

            // Committing an empty string with no selection inserts nothing, but the line table is
            // still rebuilt because the composing text was just removed.
            if (text.length() == 0 && textModel.getSelectedTextRange().isEmpty()) {
                 // 空文字かつ選択範囲が空の場合は行テーブルの再作成のみ行う
                 textModel.needsRemakeLineTableWithUnitSizeSelfAdjustmentFromPosition(textModel.getSelectedTextRange().getEnd());
            }
            else {
                textModel.insertText(text.toString());
            }

        }
        finally {
            textModel.getModelManager().unlock();

            _client.setQueueing(false);
        }

        _client.setNeedsCheckCaretHideOrNot(_client.getSelectedTextRange().getEnd());
        // The composing span is cleared only after the model is unlocked; from here on the editor
        // is not composing.
        _client.setComposingSpan(null);

        return true;
	}

	/**
	 * Replace the currently composing text with the given text, and set the new cursor position.
	 * Any composing text set previously will be removed automatically.
	 * @param text The composing text with styles.
	 * @param newCursorPosition The requested cursor position (not used).
	 */
    public boolean setComposingText(CharSequence text, int newCursorPosition) {
        if (DEBUG) {
            CmLog.info("setComposingText: text=%s, newCursorPosition=%d", text.toString(), newCursorPosition);
        }

        TextModel textModel = _client.getTextModel();
        if (textModel == null) {
            return false;
        }

        boolean isComposing = (_client.getUndoDatasForComposingText() != null);

        // A zero-length update during composition ends it: with a span it commits an empty string,
        // which removes the composing text; without one nothing is in the model to remove.
        if (isComposing && text.length() == 0) {
            // 長さ０の場合はcompositionを確定して終了する
            if (_client.getComposingSpan() == null) {
                _client.setComposingSpan(null);
            }
            else {
                commitText("", 1);
            }

            return true;
        }

        List<StringAttributes> strAttrsTemp = null;
        Attributes attrForInsert = textModel.getAttributeForInsertTextOrStroke();

        if (text instanceof Spannable) {
            // compositionをどのように強調するかによって属性を生成する
            Spannable spannable = (Spannable)text;

            strAttrsTemp = createStrAttrsListFromSpannable(spannable, attrForInsert);
        }
        else {
            //  装飾なし。下線のみ引く。

            MutableStringAttributes strAttrs;

            if (attrForInsert != null) {
                if (attrForInsert instanceof StringAttributes) {
                    strAttrs = new MutableStringAttributes((StringAttributes)attrForInsert);
                } else {
                    strAttrs = new MutableStringAttributes(attrForInsert);
                }
            }
            else {
                strAttrs = new MutableStringAttributes();
            }
            strAttrs.setComposingUnderline(true);

            strAttrsTemp = new ArrayList<StringAttributes>(text.length());

            for (int i = 0; i < text.length(); i++) {
                strAttrsTemp.add(strAttrs);
            }
        }

        // compositionが再変換の作業中の可能性があるならば、作業を終了する
        _client.endReconvertTaskIfNeeded();

        _client.setDuringInsertComposingText(true);
        try {
            if (isComposing) {
                // composition中は取消データを保持する。
                _client.getUndoDatasForComposingText().add(TextUndoDataCreator.createSetSelectedTextRange(textModel.getSelectedTextRange()));
            }
            // The new composing text replaces the previous one by selecting the old span first, so
            // the insert below overwrites it.
            if (_client.getComposingSpan() != null) {
                textModel.setSelectedTextRange(_client.getComposingSpan());
            }

            //現在のカーソル位置を保持
            TextRange currentSelected = textModel.getSelectedTextRange();
            // The start of the range that will be replaced is kept as an offset so the composing
            // span can be rebuilt from the document start after the insert changes positions.
            int selectedOffset = textModel.offsetFromPosition(textModel.beginningOfDocument(), currentSelected.getStart());

            // compositionを適用する
            _client.setQueueing(true);

            textModel.getModelManager().lock();
            try {
                //挿入後の位置を取得
                TextPosition pos = textModel.insertTextInternalCore(text, strAttrsTemp);

                //カーソル位置設定
                if (pos != null) {
                    textModel.validatePosition(pos);
                    TextRange cursor = textModel.textRangeFromPosition(pos, pos);
                    textModel.setSelectedTextRange(cursor);
                }

                //composition位置設定
                TextPosition newSelectedPos = textModel.positionFromPosition(textModel.beginningOfDocument(), selectedOffset);
                // An empty text leaves no composing span, so the next call treats the editor as
                // not composing. For example, with selectedOffset 10 and a three-character text,
                // the span covers offsets 10 to 13.
                TextRange composingTextRange = ((text.length() > 0) ? new TextRange(newSelectedPos, pos) : null);
                _client.setComposingSpan(composingTextRange);

                // カーソルを行末側として扱う
                TextRange selectedTextRange = textModel.getSelectedTextRange();
                // Marks the caret as sitting at the end of a line rather than the start of the
                // next, so a caret right after wrapped composing text stays on the line it
                // follows.
                selectedTextRange.getEnd().lineEndPosition = true;
                textModel.needsRemakeLineTableWithUnitSizeSelfAdjustmentFromPosition(textModel.getSelectedTextRange().getEnd());
            }
            finally {
                textModel.getModelManager().unlock();

                _client.setQueueing(false);
            }

            _client.setNeedsCheckCaretHideOrNot(_client.getSelectedTextRange().getEnd());
        }
        finally {
            _client.setDuringInsertComposingText(false);
        }

        return true;
    }

	/**
	 * Sets the composing region to the given range of the text.
	 */
	public boolean setComposingRegion(int start, int end) {
	    if (DEBUG) {
            CmLog.info("setComposingRegion: start=%d, end=%d", start, end);
        }

	    TextModel textModel = _client.getTextModel();

	    if (textModel == null) {
	        return false;
	    }

	    boolean isComposing = (_client.getUndoDatasForComposingText() != null);

        // An empty region with no current composition is refused; an empty region while composing
        // still finishes the current composition below.
        if (start >= end && _client.getComposingSpan() == null) {    // compositionの長さが０ならば何もしない
            return false;
        }

        // composition中ならば一端現在のものを確定する（位置が異なる可能性）
        if (_client.getComposingSpan() != null) {
            // The current composition is committed first because the new region may lie at a
            // different place than the old span.
            finishComposingText();
        }

        if (start >= end) {
            return true;
        }

        //composition開始位置設定
        TextPosition startOffset = textModel.positionFromPosition(textModel.beginningOfDocument(), start);
        // The end is found by stepping end minus start from the start position, so for start 4 and
        // end 9 the region covers five characters.
        TextPosition endOffset = textModel.positionFromPosition(startOffset, end - start);
        TextRange composingTextRange = new TextRange(startOffset, endOffset);
        _client.setComposingSpan(composingTextRange);

        _client.setDuringInsertComposingText(true);
        try {
            if (isComposing) {
                // composition中は取消データを保持する。
                _client.getUndoDatasForComposingText().add(TextUndoDataCreator.createSetSelectedTextRange(composingTextRange));
            }

            //下線のみ引く
            MutableStringAttributes strAttrs = new MutableStringAttributes();
            strAttrs.setComposingUnderline(true);

            // Only the composing underline flag is applied, so the existing text in the region
            // keeps its other attributes.
            textModel.putStringAttributes(strAttrs, composingTextRange, EnumSet.of(Attributes.PropertyFlag.ComposingUnderline));
        }
        finally {
            _client.setDuringInsertComposingText(false);
        }

	    return true;
	}

	public boolean setSelection(int start, int end) {
	    if (DEBUG) {
            CmLog.info("setSelection: start=%d, end=%d", start, end);
        }

	    return false;
	}

    private List<StringAttributes> createStrAttrsListFromSpannable(Spannable sp, Attributes attrForInsert) {

        List<StringAttributes> strAttrsTemp = new ArrayList<StringAttributes>(sp.length());

        for (int i = 0; i < sp.length(); i++) {
            MutableStringAttributes strAttrs;

            if (attrForInsert != null) {
                if (attrForInsert instanceof StringAttributes) {
                    strAttrs = new MutableStringAttributes((StringAttributes)attrForInsert);
                    // Composing color, background and underline from the insert attributes are
                    // reset so that only the spans of this text decide how the composition is
                    // highlighted.
                    strAttrs.resetComposingColor();
                    strAttrs.resetComposingBgColor();
                    strAttrs.setComposingUnderline(false);
                } else {
                    strAttrs = new MutableStringAttributes(attrForInsert);
                }
            }
            else {
                strAttrs = new MutableStringAttributes();
            }
            strAttrsTemp.add(strAttrs);
        }

        // All CharacterStyle spans are taken rather than only the color spans; span types without
        // a matching branch below pass null flags to overwriteOtherAttributes.
        Object[] spans = sp.getSpans(0, sp.length(), CharacterStyle.class);      // ForegroundColorSpanとBackgroundColorSpanに絞らず、CharacterStyleを抽出
        for (Object span : spans) {
            this.setSpanToStrAttrsList(span, sp.getSpanStart(span), sp.getSpanEnd(span), strAttrsTemp);
        }

        return strAttrsTemp;
    }

    private void setSpanToStrAttrsList(Object span, int start, int end, List<StringAttributes> attrArray) {

        MutableStringAttributes attrs = new MutableStringAttributes();
        EnumSet<Attributes.PropertyFlag> flags = null;

        if (span instanceof ForegroundColorSpan) {
            attrs.setComposingColor(((ForegroundColorSpan)span).getForegroundColor());
            flags = EnumSet.of(Attributes.PropertyFlag.ComposingColor);
        }
        // This is a separate if rather than an else-if, so a span that is both a foreground and
        // background color span ends with only the background flag set.
        if (span instanceof BackgroundColorSpan) {
            attrs.setComposingBgColor(((BackgroundColorSpan)span).getBackgroundColor());
            flags = EnumSet.of(Attributes.PropertyFlag.ComposingBgColor);
        }
        else if (span instanceof UnderlineSpan) {
            // 入力中（＝未確定）の文字として下線
            attrs.setComposingUnderline(true);
            flags = EnumSet.of(Attributes.PropertyFlag.ComposingUnderline);
        }

        // Span start and end index the per-character list built from the same Spannable, so each
        // index is within the list.
        for (int i = start; i < end; i++) {
            MutableStringAttributes array = (MutableStringAttributes)attrArray.get(i);

            array.overwriteOtherAttributes(attrs, flags);
        }
    }

    @Override
    /**
     * API 21以降で使用される。入力途中のカーソル位置を通知してもらう
     */
    public boolean requestCursorUpdates(int cursorUpdateMode) {
        // Cursor updates are only forwarded on OS version 21 or later; older versions always get
        // false.
        if (!CmUtils.checkOsVersion(21)) {
            return false;
        }

        return _client.requestCursorUpdates(cursorUpdateMode);
    }

}
