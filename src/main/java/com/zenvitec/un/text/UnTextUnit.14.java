package com.zenvitec.un.text;
import android.graphics.Matrix;
import android.graphics.PointF;
import android.graphics.RectF;
import android.os.Handler;
import android.os.Looper;
import android.view.View;
import android.view.inputmethod.EditorInfo;
import com.zenvitec.cm.CmLog;
import com.zenvitec.cm.CmTaskManager;
import com.zenvitec.df.controller.ControllerContext;
import com.zenvitec.df.controller.EditContext;
import com.zenvitec.df.model.IModel;
import com.zenvitec.df.sprite.LongPressListener;
import com.zenvitec.df.sprite.Viewport;
import com.zenvitec.df.sprite.ViewportListener;
import com.zenvitec.ns.direction.INsDirectionHandler;
import com.zenvitec.nt.INtEditor;
import com.zenvitec.nt.IUndoOrRedoEventHandler;
import com.zenvitec.nt.NtCommand;
import com.zenvitec.nt.NtCommandManager;
import com.zenvitec.nt.NtControllerUndoPerformer;
import com.zenvitec.nt.NtDocument;
import com.zenvitec.nt.NtEditorWindowController;
import com.zenvitec.nt.NtMazecImsManager;
import com.zenvitec.nt.NtNoteController;
import com.zenvitec.nt.NtTextUnitInputStyleBar;
import com.zenvitec.nt.NtUnitController;
import com.zenvitec.ui.dialog.UiDialog;
import com.zenvitec.un.text.hotspot.HotSpotLocation;
import com.zenvitec.un.text.hotspot.HotSpotUtil;
import com.zenvitec.un.text.model.IStringWithStrokesArrayDelegate;
import com.zenvitec.un.text.model.TextModel;
import com.zenvitec.un.text.model.TextPosition;
import com.zenvitec.un.text.model.TextRange;
import com.zenvitec.un.text.model.attr.Attributes;
import com.zenvitec.un.text.model.linetable.LineInfo;
import com.zenvitec.un.text.model.linetable.LineTable;
import com.zenvitec.un.text.model.undo.ITextUndoManager;
import com.zenvitec.un.text.util.CursorInfoUpdater;
import java.util.ArrayList;
import java.util.EnumSet;
import java.util.List;
import java.util.Map;

public class UnTextUnit extends NtUnitController implements IUnTextUnitDelegate, ITUInputConnectionClient, ITextUndoManager, IUndoOrRedoEventHandler, LongPressListener, ViewportListener, UiDialog.OnGlobalShowDismissListener, NtMazecImsManager.ToggleListener, INsDirectionHandler, IStringWithStrokesArrayDelegate {

	private static class UndoPerformer extends NtControllerUndoPerformer {
        @Override
        public boolean checkUndoModelVersion(IModel model) {
        	String modelType = model.getModelType();
        	int modelVersion = model.getVersion();

            // Only "textUnitUndo" at version 2 is accepted. Any other version is refused quietly,
            // and an unknown type is logged and refused.
            if(modelType.equals("textUnitUndo")) {
                if(2 != modelVersion) {
		            return false;
	            }
            } else {
	            CmLog.info("unknown undo model type ({0})", modelType);
	            return false;
            }
            return true;
        }
    }

	private EnumSet<Attributes.PropertyFlag> _inputStyleBarUpdateAttrFlag;
	private Runnable _updateInputStyleBarRunnable;
	private ViewForSoftInput _viewForSI;

	private Handler handler = new Handler(Looper.getMainLooper());

	private List<HotSpotLocation> hotSpotLocations;

	private List<Object> undoDatasForChangeUnitSizeByRemakeLineTable = new ArrayList<>();

    private List<IModel> temporaryStackedUndoDatas;

    private ControllerContext.MediaType mediaType;
    private NtDocument.EditMode editMode;

    private TextRange composingSpan;
    private boolean _delayShareSendAfterUndoOrRedo = false;
	private boolean _monitorCaretPos = false;
	private Object _updateInputStyleBarLock = new Object();

	/**
	 * Passing null clears the search highlight. Either way the whole unit is redrawn.
	 */
	public void setSearchResultTextRange(final TextRange foundTextRange) {
		if(foundTextRange == null) {
			getTextModel().setSearchResults(null);
		} else {
			List<TextRange> trs = new ArrayList<TextRange>();
			trs.add(foundTextRange);
			getTextModel().setSearchResults(trs);
		}
		setNeedsDisplayFrom(null);
	}

	/**
	 * Returns the last search result. It returns null when there are no results or the list is
	 * empty.
	 */
	public TextRange lastSearchResultTextRange() {
		if(getTextModel().getSearchResults() == null) {
			return null;
		} else {
			int c = getTextModel().getSearchResults().size();
			if(c <= 0) {
				return null;
			} else {
				return getTextModel().getSearchResults().get(c-1);
			}
		}
	}

	/**
	 * True only if the whole mapped rect lies inside the viewport, whose origin is at 0,0. A rect
	 * that only partly overlaps counts as not visible.
	 */
	private boolean inVisibleViewRect(RectF rect) {
		Viewport vp = getViewport();
		RectF vrect = new RectF(0, 0, vp.getWidth(), vp.getHeight());
		return vrect.contains(spriteToViewPort(rect));
	}

	/**
	 * All four corners are mapped because the transform may rotate or skew. The result is their
	 * axis-aligned bounding box. For corners mapped to x = 5, 20, 0, 15 the box spans left 0 to
	 * right 20.
	 */
	private RectF spriteToViewPort(RectF rect) {
		PointF pt1 = textSpriteToViewport(new PointF(rect.left, rect.top));
		PointF pt2 = textSpriteToViewport(new PointF(rect.right, rect.top));
		PointF pt3 = textSpriteToViewport(new PointF(rect.left, rect.bottom));
		PointF pt4 = textSpriteToViewport(new PointF(rect.right, rect.bottom));

		RectF r = new RectF();
		r.left = Math.min(Math.min(Math.min(pt1.x, pt2.x), pt3.x), pt4.x);
		r.top = Math.min(Math.min(Math.min(pt1.y, pt2.y), pt3.y), pt4.y);
		r.right = Math.max(Math.max(Math.max(pt1.x, pt2.x), pt3.x), pt4.x);
		r.bottom = Math.max(Math.max(Math.max(pt1.y, pt2.y), pt3.y), pt4.y);

		return r;
	}

	private PointF spriteToPaperSprite(PointF ppt) {
		return getPageController().getPaperSprite().globalToLocal(_sprite.localToGlobal(ppt));
	}

	/**
	 * This is the same bounding-box mapping, into paper sprite coordinates through global space.
	 */
	private RectF spriteToPaperSprite(RectF rect) {
		PointF pt1 = spriteToPaperSprite(new PointF(rect.left, rect.top));
		PointF pt2 = spriteToPaperSprite(new PointF(rect.right, rect.top));
		PointF pt3 = spriteToPaperSprite(new PointF(rect.left, rect.bottom));
		PointF pt4 = spriteToPaperSprite(new PointF(rect.right, rect.bottom));

		RectF r = new RectF();
		r.left = Math.min(Math.min(Math.min(pt1.x, pt2.x), pt3.x), pt4.x);
		r.top = Math.min(Math.min(Math.min(pt1.y, pt2.y), pt3.y), pt4.y);
		r.right = Math.max(Math.max(Math.max(pt1.x, pt2.x), pt3.x), pt4.x);
		r.bottom = Math.max(Math.max(Math.max(pt1.y, pt2.y), pt3.y), pt4.y);

		return r;
	}

	private PointF paperSpriteToTextSprite(PointF ppt) {
		return _sprite.globalToLocal(getPageController().getPaperSprite().localToGlobal(ppt));
	}

	/**
	 * The page scrolls in paper sprite coordinates, so the rect is converted before the call.
	 */
	private void scrollRectToVisible(RectF rect, boolean isAnimation) {
		RectF r = spriteToPaperSprite(rect);
		getPageController().scrollRectToVisible(r, isAnimation);
	}

	/**
	 * The buffer is created only when absent, so turning it on again keeps anything already
	 * buffered.
	 */
	private void undoSelfBufferOn() {
		if(temporaryStackedUndoDatas == null) {
			temporaryStackedUndoDatas = new ArrayList<IModel>();
		}
	}

	private void undoSelfBufferOff() {
		temporaryStackedUndoDatas = null;
	}

	/**
	 * The buffer must be on here, otherwise temporaryStackedUndoDatas is null.
	 */
	private void addUndoDataToSelfBuffer(IModel undoData) {
		temporaryStackedUndoDatas.add(undoData);
	}

	private void cleanupUndoDataSelfBuffer() {
		temporaryStackedUndoDatas.clear();
	}

	private boolean existUndoDataInSelfBuffer() {
		return temporaryStackedUndoDatas != null && temporaryStackedUndoDatas.size() > 0;
	}

	/**
	 * Merges every buffered undo model into one model of type "textUnitUndo", version 2. Undo data
	 * lists are concatenated in buffer order. The "before" selection comes from the first model
	 * that has one, and the "after" selection from the last one. The task name is the first
	 * non-null one. Both buffers end up empty, so a second call returns null until more data
	 * arrives.
	 */
	private IModel joinUndoModels() {
		List<Object> undoDatas = new ArrayList<Object>();
		Map undoSelectedTextRangeBefore = null;
		Map undoSelectedTextRangeAfter = null;
		String taskName = null;

		if(temporaryStackedUndoDatas != null) {
			for(IModel undoModel : temporaryStackedUndoDatas) {
				undoDatas.addAll(undoModel.getPropertyAsList("undoDatas"));
				if(undoSelectedTextRangeBefore == null) {
					Map storedBefore = undoModel.getPropertyAsDictionary("undoSelectedTextRangeBefore");
					if(storedBefore != null) undoSelectedTextRangeBefore = storedBefore;
				}
				Map storedAfter = undoModel.getPropertyAsDictionary("undoSelectedTextRangeAfter");
				if(storedAfter != null) undoSelectedTextRangeAfter = storedAfter;

				if(taskName == null) {
					String storedTaskName = undoModel.getPropertyAsString("taskName");
					if(storedTaskName != null) {
						taskName = storedTaskName;
					}
				}
			}
			temporaryStackedUndoDatas.clear();
		}

		// Undo data from resizing the unit after a line table rebuild goes last, so it joins the
		// same undo step as the text edits that caused it.
		undoDatas.addAll(undoDatasForChangeUnitSizeByRemakeLineTable);
		undoDatasForChangeUnitSizeByRemakeLineTable.clear();

		IModel editUndoModel = null;

		// With nothing collected, no model is built and null is returned. Callers must check for
		// null.
		if(undoDatas.size() > 0) {
			// The type and version written here must match what
			// UndoPerformer.checkUndoModelVersion accepts, or the step is rejected on undo.
			editUndoModel = UndoPerformer.makeNewUndoModelForController(this, "textUnitUndo", 2);
			editUndoModel.setProperty("undoDatas", undoDatas);
			editUndoModel.setProperty("undoSelectedTextRangeBefore", undoSelectedTextRangeBefore);
			editUndoModel.setProperty("undoSelectedTextRangeAfter", undoSelectedTextRangeAfter);
			editUndoModel.setProperty("taskName", taskName);
		}

		return editUndoModel;
	}

	private void addUndoDataInSelfBufferToAppUndo() {
		IModel undoModel = joinUndoModels();
		if(undoModel != null) {
			EditContext ec = beginEdit(null);
			ec.addUndo(undoModel, true);
			endEdit(ec);
		}
	}

	@Override
	public void didEndMakingLineTable() {
		// While IME composition is in progress the buffered edits are held back, so one
		// composition becomes a single undo step once it is committed.
		if(!isInComposition()) {
			addUndoDataInSelfBufferToAppUndo();
		}
		if(enableSendTextUnitEdittingData()) {
			sendTextUnitEdittingData();
		}
	}

	@Override
	public void willUndoOrRedo(boolean isUndo) {
		// Edits that are still buffered have not yet reached the app undo stack. Applying them
		// here first keeps them from being lost or reordered by the undo or redo that follows.
		if(existUndoDataInSelfBuffer()) {
			// apply the still-buffered edits as one undo step before the app undo/redo runs
			IModel undoModel = joinUndoModels();
			performTextEditUndoOrRedo(true, undoModel);
			cleanupUndoDataSelfBuffer();
		}
	}

	@Override
	public void didUndoOrRedo(boolean isUndo) {
		// The share send is posted to run asynchronously on the UI thread, after the undo or redo
		// has finished.
		if(_delayShareSendAfterUndoOrRedo) {
			_delayShareSendAfterUndoOrRedo = false;
			CmTaskManager.getInstance().safeRunOnUIThreadAsync(new Runnable() {
				@Override
				public void run() {
					shareSendTextUnitData();
				}
			});
		}
	}

	@Override
	public boolean isVisibleHotSpots() {
		// Hotspots are visible while the unit has focus, or in view mode with media type
		// MEDIATYPE_NONE.
		return (hasFocus() || ((NtDocument.EditMode.VIEWMODE) == editMode && (ControllerContext.MediaType.MEDIATYPE_NONE) == mediaType));
	}

	private String hotspotURLStringFromPoint(PointF p) {
		if(hotSpotLocations == null || hotSpotLocations.size() <= 0) {
			return null;
		}

		String hitURLString = null;
		for(HotSpotLocation hotSpotLocation : hotSpotLocations) {
			if(hotSpotLocation.rectsContainsPoint(p)) {
				String str = getTextModel().getStringWsArrayObject().substringWithRange(HotSpotUtil.rangeForSubString(hotSpotLocation.range), false).toString();
				if(-1 == str.indexOf(":")) {
					hitURLString = String.format("mailto:%s", str);
				} else {
					hitURLString = str;
				}
				break;
			}
		}
		return hitURLString;
	}

	@Override
	public String linkHitTest(PointF point) {
		String hitString = null;
		if(isVisibleHotSpots()) {
			hitString = hotspotURLStringFromPoint(point);
		}
		return hitString;
	}

	public boolean isInComposition() {
		return (composingSpan != null);
	}

	@Override
	public TextRange getComposingSpan() {
		return composingSpan;
	}

	@Override
	public void setComposingSpan(TextRange tr) {
		// Both identity and equals are checked, so setting the same span again (including null to
		// null) causes no redraw and no command update.
		if(tr == composingSpan || (tr != null && tr.equals(composingSpan))) {
			return;
		}

		composingSpan = tr;

		setNeedsDisplay();

		NtCommandManager cmdMgr = NtEditorWindowController.getInstance().getCommandManager();
		// While composing, undo, redo, font size and search commands are forced off, because they
		// would act on text the IME has not committed. Clearing the span hands their state back to
		// AUTO.
		if(composingSpan != null) {
			cmdMgr.enableCommand(NtCommand.CMD_UNDO, NtCommandManager.Grayout.DISABLE);
			cmdMgr.enableCommand(NtCommand.CMD_REDO, NtCommandManager.Grayout.DISABLE);
			cmdMgr.enableCommand(NtCommand.CMD_FONTSIZE_BIGGER, NtCommandManager.Grayout.DISABLE);
			cmdMgr.enableCommand(NtCommand.CMD_FONTSIZE_SMALLER, NtCommandManager.Grayout.DISABLE);
			cmdMgr.enableCommand(NtCommand.CMD_SEARCH_TEXT_NEXT, NtCommandManager.Grayout.DISABLE);
			cmdMgr.enableCommand(NtCommand.CMD_SEARCH_TEXT_PREV, NtCommandManager.Grayout.DISABLE);
		} else {
			cmdMgr.enableCommand(NtCommand.CMD_UNDO, NtCommandManager.Grayout.AUTO);
			cmdMgr.enableCommand(NtCommand.CMD_REDO, NtCommandManager.Grayout.AUTO);
			cmdMgr.enableCommand(NtCommand.CMD_FONTSIZE_BIGGER, NtCommandManager.Grayout.AUTO);
			cmdMgr.enableCommand(NtCommand.CMD_FONTSIZE_SMALLER, NtCommandManager.Grayout.AUTO);
			cmdMgr.enableCommand(NtCommand.CMD_SEARCH_TEXT_NEXT, NtCommandManager.Grayout.AUTO);
			cmdMgr.enableCommand(NtCommand.CMD_SEARCH_TEXT_PREV, NtCommandManager.Grayout.AUTO);
		}

		INtEditor editor = getEditorDelegate();
		NtTextUnitInputStyleBar styleBar = (editor != null ? editor.getTextUnitInputStyleBar() : null);
		if(styleBar != null) {
	        styleBar.checkControlEnable();
		}
	}

	@Override
	public void setQueueing(boolean queueing) {
		getStage().setQueueing(queueing);
	}

	@Override
	public boolean requestCursorUpdates(int cursorUpdateMode) {
		// 1: report the caret position now
		if((cursorUpdateMode & 1) != 0) {
			updateImeCaretPos();
		}

		// 2: keep reporting the caret position on later changes
		_monitorCaretPos = ((cursorUpdateMode & 2) != 0);

		return true;
	}

	/**
	 * The caret is reported only while monitoring was switched on by requestCursorUpdates.
	 */
	private void notifyImeCaretPos() {
		if(_monitorCaretPos) {
			updateImeCaretPos();
		}
	}

	/**
	 * The IME is given the start of the composing span when one exists, otherwise the start of the
	 * selection.
	 */
	private void updateImeCaretPos() {
		TextPosition pos;
		if(composingSpan != null) {
			pos = composingSpan.getStart();
		} else {
			pos = getSelectedTextRange().getStart();
		}

		TextModel textModel = getTextModel();
		LineTable lineTable = textModel.getLineTable();

		RectF caretRect  = lineTable.getRectOfTextPosition(pos, textModel);
		LineInfo li = lineTable.getLineInfoAtPosition(pos);

		float x, y, w, h;
		// In vertical writing the caret box sits 10 units past the line's far edge and is square,
		// sized by the caret height. In horizontal writing it spans the full line height starting
		// at the line top.
		if(textModel.getVerticalWriting()) {
			y = caretRect.top;
			x = li.origin.x + li.size.width + 10;
			w = caretRect.height();
			h = caretRect.height();
		} else {
			x = caretRect.left;
			y = li.origin.y;
			w = li.size.height * 0.88f;
			h = li.size.height;
		}

		// The order is sprite, then stage, then viewport, then screen offset, which yields screen
		// coordinates for the IME.
		Matrix matrix = _sprite.getGlobalMatrix();
		matrix.postConcat(getStage().getStageMatrix());
		matrix.postConcat(getViewport().getViewportMatrix());

		int[] location = new int[2];
		getViewport().getLocationOnScreen(location);
		matrix.postTranslate(location[0], location[1]);

		CursorInfoUpdater.updateCursor(_viewForSI, matrix, x, y, w, h, null);
	}

	/**
	 * Returns null if any link in the chain is missing or the focused unit is not a text unit.
	 */
	public static UnTextUnit getFocusedTextUnit() {
		NtEditorWindowController ewc = NtEditorWindowController.getInstance();
		NtDocument doc = ewc != null ? ewc.getDocument() : null;
		NtNoteController noteCtrl = doc != null ? doc.getMainSheet() : null;
		NtUnitController unitCtrl = noteCtrl != null ? noteCtrl.getFocusUnit() : null;
		return (unitCtrl instanceof UnTextUnit) ? (UnTextUnit)unitCtrl : null;
	}

	public void focusToViewForSoftInputAndShowSoftInput() {
		focusToViewForSoftInputAndShowSoftInput(false);
	}

	/**
	 * When retainIfAlreadyFocused is true and the view already has focus, nothing happens,
	 * including no new input start and no soft input request.
	 */
	public void focusToViewForSoftInputAndShowSoftInput(boolean retainIfAlreadyFocused) {
		View viewForSoftInput = getViewForSoftInput();

		if(retainIfAlreadyFocused && viewForSoftInput.isFocused()) {
			return;
		}

		viewForSoftInput.requestFocus();

		final View viewForSoftInputF = viewForSoftInput;

		if(NtMazecImsManager.isUseMazec()) {
			EditorInfo ei = new EditorInfo();

			// give the input connection a non-null package name
			ei.packageName = "";

			ViewForSoftInput v = (ViewForSoftInput) viewForSoftInputF;

			NtMazecImsManager.getInstance().startInput(v.createInputConnection(ei), ei);
		}

		// Showing the soft input is posted so that it runs after the focus change has been
		// processed. The view is fetched again at that point because it may be gone by then.
		Runnable r = new Runnable() {
			@Override
			public void run() {
				View viewForSoftInput = getViewForSoftInput();
				if(viewForSoftInput != null) {
					NtEditorWindowController.getInstance().showSoftInput(viewForSoftInput);
				}
			}
		};

		CmTaskManager.getInstance().getHandler().post(r);
	}

	/**
	 * ソフトキーボードを閉じます。
	 */
	public void callHideSoftInput() {
		// The hide request is sent only when mazec is in use and a soft input view exists.
		if(NtMazecImsManager.isUseMazec() && _viewForSI != null) {
			NtEditorWindowController ewc = NtEditorWindowController.getInstance();
			ewc.hideSoftInput(_viewForSI);
		}
	}

	// ----- input style bar

	public void updateInputStyleBar() {
		updateInputStyleBar(EnumSet.allOf(Attributes.PropertyFlag.class), true);
	}

	private void updateInputStyleBar(EnumSet<Attributes.PropertyFlag> attrFlag) {
		updateInputStyleBar(attrFlag, false);
	}

	/**
	 * Requests are coalesced. A pending runnable is cancelled and its flags are merged into the
	 * new request, so no flag is dropped when calls come in quick succession. The shared state is
	 * guarded by _updateInputStyleBarLock.
	 */
	private void updateInputStyleBar(EnumSet<Attributes.PropertyFlag> attrFlag, boolean updateImmediately) {

		synchronized (_updateInputStyleBarLock) {

			EnumSet<Attributes.PropertyFlag> existUpdateAttrFlag = EnumSet.noneOf(Attributes.PropertyFlag.class);

			if (_updateInputStyleBarRunnable != null) {
				existUpdateAttrFlag = _inputStyleBarUpdateAttrFlag;
				handler.removeCallbacks(_updateInputStyleBarRunnable);
				_updateInputStyleBarRunnable = null;
			}

			_inputStyleBarUpdateAttrFlag = null;

			// When the style bar is not shown, any pending update is dropped along with its flags
			// rather than kept for later.
			if (!NtTextUnitInputStyleBar.beTextUnitInputStyleBarShown(getEditorDelegate().getActivity())) return;

			_updateInputStyleBarRunnable = new Runnable() {
				@Override
				public void run() {
					timerUpdateInputStyleBar();
				}
			};
			_inputStyleBarUpdateAttrFlag = attrFlag;

			_inputStyleBarUpdateAttrFlag.addAll(existUpdateAttrFlag);

			// Deferred updates run 10 ms later on the main looper. An immediate update runs on the
			// calling thread while the lock is held.
			if (!updateImmediately) {
				handler.postDelayed(_updateInputStyleBarRunnable, 10);
			} else {
				timerUpdateInputStyleBar();
			}
		}
	}
}
