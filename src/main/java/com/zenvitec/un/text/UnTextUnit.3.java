package com.zenvitec.un.text;
import android.content.Context;
import android.graphics.PointF;
import android.graphics.Rect;
import android.graphics.RectF;
import android.view.inputmethod.EditorInfo;
import android.view.inputmethod.InputMethodManager;
import com.zenvitec.cm.CmTaskManager;
import com.zenvitec.cm.RectUtils;
import com.zenvitec.cm.SizeF;
import com.zenvitec.df.controller.GeometricProps;
import com.zenvitec.df.model.IModel;
import com.zenvitec.df.sprite.LongPressListener;
import com.zenvitec.df.sprite.ViewportListener;
import com.zenvitec.ns.direction.INsDirectionHandler;
import com.zenvitec.nt.INtEditor;
import com.zenvitec.nt.IUndoOrRedoEventHandler;
import com.zenvitec.nt.NtEditorWindowController;
import com.zenvitec.nt.NtFocusOption;
import com.zenvitec.nt.NtMazecImsManager;
import com.zenvitec.nt.NtNoteController;
import com.zenvitec.nt.NtPageController;
import com.zenvitec.nt.NtUnitController;
import com.zenvitec.rb.RbConstants;
import com.zenvitec.ui.dialog.UiDialog;
import com.zenvitec.un.text.hotspot.HotSpotLocation;
import com.zenvitec.un.text.model.IStringWithStrokesArrayDelegate;
import com.zenvitec.un.text.model.TextModel;
import com.zenvitec.un.text.model.TextPosition;
import com.zenvitec.un.text.model.TextRange;
import com.zenvitec.un.text.model.linetable.LineInfo;
import com.zenvitec.un.text.model.linetable.LineTable;
import com.zenvitec.un.text.model.undo.ITextUndoManager;
import com.zenvitec.un.text.sprite.TextSprite;
import com.zenvitec.un.util.UnRubberBandSupport;
import java.util.List;
import java.util.Map;

/*
    Text unit controller: manages the text sprite, the text model, the rubber band and the cursor controllers.
 */
public class UnTextUnit extends NtUnitController
        implements IUnTextUnitDelegate, ITUInputConnectionClient,
        ITextUndoManager, IUndoOrRedoEventHandler, LongPressListener, ViewportListener,
        UiDialog.OnGlobalShowDismissListener, NtMazecImsManager.ToggleListener,
        INsDirectionHandler, IStringWithStrokesArrayDelegate {

    /*
     * inner class
     */
    enum CancelModeType {
        Menu,
        MenuAndStrokeReedit,
    }

    /*
     * private property
     */
    private ViewForSoftInput _viewForSI; // View used for IME input
    private List<HotSpotLocation> hotSpotLocations; // Holds the hot spot array
    private TextSprite textSprite;
    private Map<String, Object> preResizeUndoData = null; // Keep the pre-resize data for undo
    private boolean inhibitAddSelfResizeUndo = false; // Prohibition flag for TextUnit resize undo input (drag)
    private boolean editing;

    //  Rubber band
    private UnRubberBandSupport _rubberBand;

    //  Insertion Point, sellection modifier cursor
    private InsertionPointCursorController insPtCurCtrl;
    private SelectionModifierCursorController selModCurCtrl;

    /**
     * フォーカス処理.
     *
     */
    @Override
    public void setFocus(NtFocusOption options) {
        // With no editor, none of the focus setup below takes place.
        INtEditor editor = getEditorDelegate();
        if (null ==editor)
            return;

        //  フォーカス設定
        editor.getTextUnitInputStyleBar().setUnitController(this);

        //  IMEトグルリスナ設定
        NtMazecImsManager.setToggleListener(this);

        //  IME入力のためのViewをAndroidsystemに登録
        if (null == _viewForSI) {
            _viewForSI = new ViewForSoftInput(editor.getActivity());
        }

        // The input view is created once and reused across focus changes. It is attached on every
        // focus and detached asynchronously in killFocus.
        editor.attachViewForSoftInput(_viewForSI);

        if (NtMazecImsManager.isUseMazec()) {
            EditorInfo eInfo = new EditorInfo();
            eInfo.packageName = "";
            NtMazecImsManager.getInstance().startInput(_viewForSI.createInputConnection(eInfo), eInfo);
        }

        // The shared state manager is updated only when another unit, or none, holds the focus.
        if (UnTextUnitStateManager.sharedInstance().focusTextUnit() != this) {
            UnTextUnitStateManager.sharedInstance().setFocusTextUnit(this);
        }

        //  背景色の設定
        applyBackgroundColorToMazec();

        /*UiDialog.OnGlobalShowDismissListener*/
        UiDialog.addOnGlobalShowDismissListener(this);

        // Clear the undo stack if this unit is directable
        if (this.isDirectable()) NtEditorWindowController.getInstance().getDocument().clearUndo();

        /*LongPressListener*/
        getInteractiveEventManager().addLongPressListener(this);
        getInteractiveEventManager().addViewportListener(this);

        //  Insertion point setup
        insPtCurCtrl.setFocus();

        //  Selection modifier setup
        selModCurCtrl.setFocus();

        /* Change to editing mode*/
        editing = true;
        setNeedsDisplay();

        //  Adjust insertion point
        if ((null != options) && (options.isTapPosAvailable())) {
            moveCaretToPoint(options.getTapPos());
        } else {
            moveCaretToEnd();
        }
        checkVisibleCursor();

        /*  set mark display in view mode*/
        textSprite.setRendererMarkInViewMode(true);

        /*  rubber band*/
        final RbConstants.Activity activities = RbConstants.Activity.HANDLES_TO_RESIZE;
        // The rubber band is started only after the viewport has run its pending work, and then
        // after a further 50 ms on the UI thread, so the resize handles begin after this focus
        // pass has finished.
        getViewport().post(new Runnable() {
            @Override
            public void run() {
                CmTaskManager.getInstance().safeRunOnUIThreadAsync(new Runnable() {
                    @Override
                    public void run() {
                        _rubberBand.begin(activities);
                    }
                }, 50L);
            }
        });

        //  If there are hot spots, reflow & re draw
        if (null != hotSpotLocations && hotSpotLocations.size() > 0) {
            // Hot spots depend on edit mode, so the line table is rebuilt whenever the focus
            // changes.
            getTextModel().needsRemakeLineTable(null);
        }
        //  Notify the caret position to the IME
        notifyImeCaretPos();
    }

    /**
     * フォーカスが外れた後の処理.
     *
     * @param isFocusOutFromDescendents 子へのフォーカス
     */
    @Override
    public void killFocus(boolean isFocusOutFromDescendents) {
        //  フォーカス解除
        INtEditor editor = getEditorDelegate();
        // Focus teardown works even without an editor; only the style bar step is skipped.
        if (null !=editor) {
            editor.getTextUnitInputStyleBar().setUnitController(null);
        }

        //  Exit from menu mode and stroke re-edit mode
        cancelMode(CancelModeType.MenuAndStrokeReedit);

        //  clear text background color to mazec
        clearBackgroundColorToMazec();

        // The shared focus is cleared only if this unit still holds it, so a newer focus owner is
        // kept.
        if (this == UnTextUnitStateManager.sharedInstance().focusTextUnit()) {
            UnTextUnitStateManager.sharedInstance().setFocusTextUnit(null);
        }

        //  Rubber band
        CmTaskManager.getInstance().safeRunOnUIThread(new Runnable() {
            @Override
            public void run() {
                _rubberBand.end();
            }
        });

        //  Touch event listener
        getInteractiveEventManager().removeLongPressListener(this);
        getInteractiveEventManager().removeViewportListener(this);

        /* Remove edit mode */
        if (editing) {
            editing = false;
            setNeedsDisplay();
        }

        //  Insertion point hide
        insPtCurCtrl.killFocus();

        //  Selction modifer hide
        selModCurCtrl.killFocus();

        //  Finish mazec IMS.
        if (NtMazecImsManager.isUseMazec()) {
            NtMazecImsManager.getInstance().finishInput();
        }

        //  Remove _viewForSI from Android system
        CmTaskManager.getInstance().runOnUIThreadAsync(new Runnable() {
            @Override
            public void run() {
                INtEditor editor = getEditorDelegate();
                if (null != editor) {
                    editor.detachViewForSoftInput(_viewForSI);
                }
            }
        });

        //  Finish any pending composition
        if (getTextModel().unitControllerDelegate != null) {
            // Pending IME composition is committed before the text unit data is sent below.
            _viewForSI._ic.finishComposingText();
        }

        /* IMEトグルリスナ解除*/
        NtMazecImsManager.setToggleListener(null);

        /*UiDialog.OnGlobalShowDismissListener*/
        UiDialog.removeOnGlobalShowDismissListener(this);

        sendTextUnitData();

        checkVisibleCursor();

        /*  clear mark display in view mode*/
        textSprite.setRendererMarkInViewMode(false);

        //  If there are hot spots, reflow & re draw
        if (null != hotSpotLocations && hotSpotLocations.size() > 0) {
            getTextModel().needsRemakeLineTable(null);
        }

        // Clear the undo stack if this unit is directable
        if (this.isDirectable()) NtEditorWindowController.getInstance().getDocument().clearUndo();
    }

    /**
     * フォーカス不可か否かを返す.
     *
     * @return オーナーでないか、編集ロック中なら true
     */
    @Override
    public boolean noFocusing() {
        //  オーナーでない場合
        if (!isOwnerAndEditability()) return true;

        //  共有編集対象であり、編集ロック中か
        if (!isEnableLockShareEditing() || !isLockingShareEditing()) {
            return false;
        }

        return true;
    }

    /**
     * 編集可能確認.
     * return yes なら編集可能であり、no なら編集不可.
     *
     * @return 編集可能か否か
     */
    public boolean isEditableTextUnit() {

        // Editing is refused only when the caller is the owner with edit rights not met, or when
        // share-edit locking is on and the sheet is locked. Restoring or temporarily restored
        // pages, a missing page or main sheet, and an undo/redo in progress all count as editable.
        if (!isOwnerAndEditability()) return false;

        //  共有編集対象であり、編集ロック中か
        if (!isEnableLockShareEditing()) {
            return true;
        }

        //  適用先ページがPurging状態からの復元中か、一時的に復活しているか
        NtPageController page = this.getPageController();
        if (null == page) {
            return true;
        }
        if (page.isOnRestoringPurging()
                || page.isTemporaryRestored()) {
            return true;
        }

        //  アクティブシートの取得
        NtNoteController note = null;
        NtEditorWindowController ewc = NtEditorWindowController.getInstance();
        if (null != ewc) note = ewc.getMainSheet();
        if (null == note) return true;

        //  Undo/Redo中か
        if (note.isDoingUndoRedoCommand()) {
            return true;
        }

        //  シートの編集ロック中か
        if (!isLockingShareEditing()) {
            return true;
        }

        return false;
    }

    /**
     * 選択可能確認.
     * return yes なら選択可能であり、no なら選択不可.
     *
     * @return 選択可能か否か
     */
    public boolean isSelectableTextUnit() {
        // The same rules as isEditableTextUnit apply here.
        if (!isOwnerAndEditability()) return false;

        //  共有編集対象であり、編集ロック中か
        if (!isEnableLockShareEditing()) {
            return true;
        }

        //  適用先ページがPurging状態からの復元中か、一時的に復活しているか
        NtPageController page = this.getPageController();
        if (null == page) {
            return true;
        }
        if (page.isOnRestoringPurging()
                || page.isTemporaryRestored()) {
            return true;
        }

        //  アクティブシートの取得
        NtNoteController note = null;
        NtEditorWindowController ewc = NtEditorWindowController.getInstance();
        if (null != ewc) note = ewc.getMainSheet();
        if (null == note) return true;

        //  Undo/Redo中か
        if (note.isDoingUndoRedoCommand()) {
            return true;
        }

        //  シートの編集ロック中か
        if (!isLockingShareEditing()) {
            return true;
        }

        return false;
    }

    @Override
    public void onToggleImeAndMazecHideAfter() {
        if (NtMazecImsManager.isUseMazec()) {
            // After the toggle hides the IME, input is restarted with no view so the system IME
            // drops this connection.
            NtMazecImsManager.getInstance().finishInput();
        }

        InputMethodManager im = (InputMethodManager) _viewForSI.getContext().getSystemService(Context.INPUT_METHOD_SERVICE);
        if (null != im) {
            im.restartInput(null);
        }
    }

    @Override
    public void onToggleImeAndMazecShowBefore() {
        // Before the toggle shows the IME, input is restarted on this unit's view so the system
        // IME reconnects to it.
        InputMethodManager im = (InputMethodManager) _viewForSI.getContext().getSystemService(Context.INPUT_METHOD_SERVICE);
        if (null != im) {
            im.restartInput(_viewForSI);
        }

        if (NtMazecImsManager.isUseMazec()) {
            EditorInfo eInfo = new EditorInfo();
            eInfo.packageName = "";
            NtMazecImsManager.getInstance().startInput(_viewForSI.createInputConnection(eInfo), eInfo);
        }
    }

    /**
     * Updates the sprite size from the model.
     *
     * @param source is the data model.
     */
    private void update(IModel source) {
        // A missing width or height is read as 0.
        float width = (float) source.getPropertyAsDouble("width", 0.0);
        float height = (float) source.getPropertyAsDouble("height", 0.0);

        getBaseSprite().setWidth(width);
        getBaseSprite().setHeight(height);
        textSprite.invalidate();

        updateMaxMaxWidthHeight();
    }

    /**
     * 指定位置を含む行以降を再描画する.
     *
     * @param textPosition 再描画の開始位置(null なら全体)
     */
    @Override
    public void setNeedsDisplayFrom(TextPosition textPosition) {

        if (null == textPosition) {
            setNeedsDisplay();
        } else {
            TextModel textModel = getTextModel();
            LineTable lineTable = textModel.getLineTable();
            boolean isVertical = textModel.getVerticalWriting();

            RectF mavRect = new RectF();
            _sprite.buildBounds(mavRect);

            RectF startCaretRect = getTextModel().caretRectInWholeViewForPosition(textPosition);
            // A position at the very start of the text has no earlier line. The redraw then starts
            // at the right edge of the sprite for vertical writing, or at y = 0 for horizontal
            // writing.
            if (textPosition.swsaOffset == 0 && textPosition.textOffset == 0) {
                if (isVertical) {
                    startCaretRect.right = mavRect.right;
                } else {
                    startCaretRect.top = 0;
                }
            } else {
                // Stepping back one line makes the redraw start right after the previous line
                // ends. For example, a position on line 3 uses line 2's frame, so a horizontal
                // redraw starts at line 2's top plus its height.
                int lineIndex = lineTable.getLineIndex(textPosition);
                if (lineIndex >= 1) {
                    lineIndex--;
                }
                LineInfo lineInfo = (LineInfo) lineTable.getLineInfoAtIndex(lineIndex);

                RectF rect = new RectF();
                RectUtils.setOrigin(rect, lineInfo.origin);
                RectUtils.setSize(rect, lineInfo.size);

                // After the step back, index 0 means the position is on the first or second line.
                // The redraw then covers the whole text from the sprite's edge.
                boolean bFirstLine = (lineIndex >= 1) ? false : true;
                if (!bFirstLine) {
                    if (isVertical) {
                        startCaretRect.right = rect.left;
                    } else {
                        startCaretRect.top = rect.top + rect.height();
                    }
                } else {
                    if (isVertical) {
                        startCaretRect.right = mavRect.right;
                    } else {
                        startCaretRect.top = 0;
                    }
                }
            }

            // Vertical lines run from right to left, so the dirty area runs from the left edge to
            // startCaretRect.right. Horizontal lines run downward, so it runs from
            // startCaretRect.top to the bottom.
            if (isVertical) {
                mavRect.top = 0;
                mavRect.right = startCaretRect.right;
            } else {
                mavRect.left = 0;
                mavRect.top = startCaretRect.top;
            }
            setNeedsDisplay(mavRect);
        }
    }

    /**
     * テキストユニット全体の再描画をリクエストする. Requests a redraw of the text unit
     */
    @Override
    public void setNeedsDisplay() {
        RectF bounds = textSprite.getBounds();
        // The bounds are widened by 4 to the right and bottom so pixels drawn just past the sprite
        // edge are also invalidated. The invalidation runs later on the handler thread, and the
        // null check covers a sprite cleared before it runs.
        bounds.set(bounds.left, bounds.top, bounds.right + 4.0f, bounds.bottom + 4.0f);
        CmTaskManager.getInstance().getHandler().post(new Runnable() {
            @Override
            public void run() {
                if (null != textSprite) {
                    textSprite.invalidate(bounds);
                }
            }
        });
    }

    /**
     * 一部分の再描画. Requests a redraw of a portion of this sprite
     */
    public void setNeedsDisplay(RectF rect) {
        final Rect rect2 = new Rect();
        // roundOut rounds outward to whole pixels so partly covered pixels are redrawn. For
        // example, left 1.2 and right 3.7 become 1 and 4.
        rect.roundOut(rect2);
        CmTaskManager.getInstance().getHandler().post(new Runnable() {
            @Override
            public void run() {
                if (null != textSprite) {
                    textSprite.invalidate(new RectF(rect2));
                }
            }
        });
    }

    /**
     * Returns the rectangle to redraw for the given range.
     *
     * @param range range
     */
    private RectF getInvalidateRangeRect(TextRange range) {

        RectF invalidateRect = new RectF();

        // An empty selection only needs its caret rectangle redrawn.
        if (range.isEmpty()) {
            invalidateRect = getTextModel().caretRectInWholeViewForPosition(range.getEnd());
        } else {
            // Normalizing makes start come before end, so the start line and end line are not
            // swapped.
            TextRange tempRange = range.getNormalizedTextRange();
            TextPosition start = tempRange.getStart();
            TextPosition end = tempRange.getEnd();
            LineTable lineTable = getTextModel().getLineTable();

            int startIndex = lineTable.getLineIndex(start);
            int endIndex = lineTable.getLineIndex(end);

            LineInfo lineInfoA = lineTable.getLineInfoAtIndex(startIndex);
            LineInfo lineInfoB = lineInfoA;
            if (startIndex != endIndex)
                lineInfoB = lineTable.getLineInfoAtIndex(endIndex);

            RectF rectStart = lineTable.getRectOfTextPosition(start, getTextModel());

            // The start rectangle is stretched to the sprite's right edge, so the rest of the
            // first selected line is redrawn.
            if (rectStart.right < textSprite.getWidth()) {
                RectUtils.setWidth(rectStart, textSprite.getWidth() - rectStart.left);
            }

            RectF rect = RectUtils.RectBySize(
                    lineInfoA.origin.x,
                    lineInfoA.origin.y,
                    lineInfoA.size.width,
                    lineInfoA.size.height);

            // The start rectangle takes its top and height from its union with the start line's
            // frame, so it covers the full line height.
            rect = RectUtils.union(rectStart, rect);

            rectStart.top = rect.top;
            RectUtils.setHeight(rectStart, rect.height());

            RectF rectEnd = lineTable.getRectOfTextPosition(end, getTextModel());

            float widthTemp = rectEnd.right;

            // The end rectangle is stretched left to x = 0 (or kept if already negative), so the
            // end line is redrawn from its beginning to the end position.
            rectEnd.left = (float) Math.min(rectEnd.left, 0);
            RectUtils.setWidth(rectEnd, widthTemp - rectEnd.left);

            rect = RectUtils.RectBySize(
                    lineInfoB.origin.x,
                    lineInfoB.origin.y,
                    lineInfoB.size.width,
                    lineInfoB.size.height);

            rect = RectUtils.union(rectEnd, rect);

            rectEnd.top = rect.top;
            RectUtils.setHeight(rectEnd, rect.height());

            // The union of the start and end rectangles also covers every line between them.
            invalidateRect = RectUtils.union(rectStart, rectEnd);
        }
        return invalidateRect;
    }

    /**
     * Request a re-draw for a range of rectangular side.
     * Specify the text range of the target
     * If null is specified, the selected range of the text model is used
     *
     * @param range range(nullable)
     */
    public void invalidateRange(TextRange range) {

        TextModel model = getTextModel();
        TextRange tempRange = range;

        // A null range means the current selection is redrawn.
        if (null == range) {
            tempRange = model.getSelectedTextRange();
        }

        RectF invalidateRect = getInvalidateRangeRect(tempRange);

        setNeedsDisplay(invalidateRect);
    }

    @Override
    public TextModel getTextModel() {
        return (TextModel) getModel();
    }


    @Override
    public TextRange getSelectedTextRange() {
        return getTextModel().getSelectedTextRange();
    }

    public void setSelectedTextRange(TextRange newRange) {
        TextModel model = getTextModel();

        TextRange oldRange = model.getSelectedTextRange();
        model.setSelectedTextRange(newRange);

        // Scrolling follows the edge that moved. If the start changed, the start is shown;
        // otherwise, the end is shown. An empty selection always scrolls to its caret.
        if (!caretNotHide()) {
            if (!newRange.isEmpty()) {
                if (!oldRange.getStart().equals(newRange.getStart()))
                    scrollRectToVisible(model.caretRectInWholeViewForPosition(newRange.getStart()), false);
                else if (!oldRange.getEnd().equals(newRange.getEnd()))
                    scrollRectToVisible(model.caretRectInWholeViewForPosition(newRange.getEnd()), false);
            } else
                scrollRectToVisible(model.caretRectInWholeViewForPosition(newRange.getEnd()), false);
        }

        // Both the old and the new selection are redrawn, so the highlight or caret is erased at
        // the old place and drawn at the new one. A non-empty selection redraws the whole unit; an
        // empty one redraws only its caret rectangle.
        if (!oldRange.isEmpty()) {
            setNeedsDisplay();
        } else {
            setNeedsDisplay(model.caretRectInWholeViewForPosition(oldRange.getEnd()));
        }

        if (!newRange.isEmpty()) {
            setNeedsDisplay();
        } else {
            setNeedsDisplay(model.caretRectInWholeViewForPosition(newRange.getEnd()));
        }

        // Any change of selection leaves menu mode and stroke re-edit mode.
        cancelMode(CancelModeType.MenuAndStrokeReedit);
    }

    /**
     * 指定点に最も近い位置へキャレットを移動する. Moves the caret to the position closest to the point
     *
     * @param point point
     */
    public void moveCaretToPoint(PointF point) {
        final TextModel model = getTextModel();
        TextPosition textPosition = model.closestPositionToPoint(point);

        setSelectedTextRange(new TextRange(textPosition));

        notifySelectedRangeChanged(true);
    }

    /**
     * Move cursor to end of document.
     */
    private void moveCaretToEnd() {
        final TextModel model = getTextModel();
        TextPosition textPosition = model.endOfDocument();
        setSelectedTextRange(new TextRange(textPosition));

        notifySelectedRangeChanged(true);
    }

    /**
     * 矩形変更.
     * ラバーバンドによるリサイズ時に呼び出される.
     */
    public boolean rubberBandChanged(GeometricProps geometricPropsSelf) {

        //  リサイズ時にストローク再編集モードを終了する
        leaveStrokeReeditMode();

        //  Avoid zero width or height
        if (geometricPropsSelf.size != null) {
            SizeF todo = new SizeF(geometricPropsSelf.size);
            // A width or height of 0 is replaced by 0.5, so the unit never collapses to zero size.
            // The props are replaced only when a value changed.
            if (0 == todo.width) todo.width = 0.5f;
            if (0 == todo.height) todo.height = 0.5f;

            if (!geometricPropsSelf.size.equals(todo))
                geometricPropsSelf.size = todo;
        }
        // Queueing on the stage is on for the whole resize and turned off before returning. The
        // pending resize undo data and the drag-inhibit flag are reset first, so each rubber-band
        // change starts a fresh undo state inside its own edit task.
        getStage().setQueueing(true);
        this.preResizeUndoData = null;
        this.inhibitAddSelfResizeUndo = false;

        startEditTextTask("textUnitResize");

        boolean ret = setGeometricPropsSelf(geometricPropsSelf, this, false, false, false, null, false, null, false);

        endEditTextTask();

        getStage().setQueueing(false);
        return ret;
    }
}
