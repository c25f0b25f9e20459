package com.zenvitec.un.text;
import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.Intent;
import android.graphics.PointF;
import android.net.Uri;
import com.zenvitec.cm.CmLog;
import com.zenvitec.cm.CmTaskManager;
import com.zenvitec.cm.CmUtils;
import com.zenvitec.cm.IAction1;
import com.zenvitec.cm.ICmEventHandler;
import com.zenvitec.ctold.CtEventTagChanged;
import com.zenvitec.ctold.CtIdGenerator;
import com.zenvitec.ctold.CtTaggableObject;
import com.zenvitec.df.controller.BroadcastContext;
import com.zenvitec.df.controller.ControllerContext;
import com.zenvitec.df.controller.MediaChangedBroadcastContext;
import com.zenvitec.df.sprite.LongPressListener;
import com.zenvitec.df.sprite.Sprite;
import com.zenvitec.df.sprite.TouchEvent;
import com.zenvitec.df.sprite.ViewportListener;
import com.zenvitec.ns.NsRoomSettingChangedEventContext;
import com.zenvitec.ns.direction.INsDirectionHandler;
import com.zenvitec.nt.INtEditor;
import com.zenvitec.nt.IUndoOrRedoEventHandler;
import com.zenvitec.nt.NtDocument;
import com.zenvitec.nt.NtEditorWindowController;
import com.zenvitec.nt.NtFocusOption;
import com.zenvitec.nt.NtMazecImsManager;
import com.zenvitec.nt.NtNoteController;
import com.zenvitec.nt.NtPageController;
import com.zenvitec.nt.NtTextUnitDropShadowStateChangeEventContext;
import com.zenvitec.nt.NtToolModeChangedContext;
import com.zenvitec.nt.NtUnitController;
import com.zenvitec.ui.dialog.UiDialog;
import com.zenvitec.un.text.hotspot.HotSpotLocation;
import com.zenvitec.un.text.hotspot.HotSpotLocationForSpellCheck;
import com.zenvitec.un.text.hotspot.HotSpotUtil;
import com.zenvitec.un.text.model.IStringWithStrokesArrayDelegate;
import com.zenvitec.un.text.model.MMJEdTrdParagraphMark;
import com.zenvitec.un.text.model.StringWithStrokesArray;
import com.zenvitec.un.text.model.TextPosition;
import com.zenvitec.un.text.model.TextRange;
import com.zenvitec.un.text.model.attr.Attributes;
import com.zenvitec.un.text.model.attr.MutableStringAttributes;
import com.zenvitec.un.text.model.attr.StringAttributes;
import com.zenvitec.un.text.model.paragtable.ParagraphTable;
import com.zenvitec.un.text.model.paragtable.TaggedParagraphInfo;
import com.zenvitec.un.text.model.undo.ITextUndoManager;
import com.zenvitec.un.text.sprite.TextSprite;
import com.zenvitec.un.util.UnRubberBandSupport;
import java.util.ArrayList;
import java.util.EnumSet;
import java.util.List;

public class UnTextUnit extends NtUnitController implements IUnTextUnitDelegate,
		ITUInputConnectionClient, ITextUndoManager, IUndoOrRedoEventHandler,
		LongPressListener,
		ViewportListener, UiDialog.OnGlobalShowDismissListener, NtMazecImsManager.ToggleListener,
		INsDirectionHandler, IStringWithStrokesArrayDelegate {

	private boolean editing;

	private TextSprite textSprite;
	private boolean _alive = false;
	private ViewForSoftInput _viewForSI;
	private List<HotSpotLocation> hotSpotLocations;
	private UnTextUnitTapObserver _tapObserver = null;

	private ControllerContext.MediaType mediaType;

	private NtDocument.EditMode editMode;
	private NtDocument.ToolMode toolMode;

	private UnRubberBandSupport _rubberBand;
	private InsertionPointCursorController insPtCurCtrl;
	private SelectionModifierCursorController selModCurCtrl;
	private CtIdGenerator _tagIdGenerator;

	enum TextUnitSizeCheckDoInitType {
		TextUnitSizeCheckDoInitType_None(0),
		TextUnitSizeCheckDoInitType_PlainText(1),
		TextUnitSizeCheckDoInitType_StringWs(2),
		TextUnitSizeCheckDoInitType_7notes(3),
		TextUnitSizeCheckDoInitType_PlainTextPaste(4);

		private int _value;

		private TextUnitSizeCheckDoInitType(int value) { _value = value; }

		public int toIntValue() {
			return _value;
		}

		public static TextUnitSizeCheckDoInitType fromIntValue(int value) {
			for (TextUnitSizeCheckDoInitType t : values()) {
				if (t.toIntValue() == value) return t;
			}

			return null;
		}
	}

	/**
	 * Handles a tap. Outside the unit it clears the selection or releases focus. Inside, it places
	 * the caret, opens hotspot links, offers spelling suggestions, and turns a second tap on the
	 * same spot into a selection.
	 */
	private void onTapped(PointF pt, boolean outBounds, boolean isRightButton) {
		if (outBounds) {
			if (null != _tapObserver) {
				_tapObserver.clear();
				_tapObserver = null;
			}

			if (!getTextModel().getSelectedTextRange().isEmpty()) {
				leaveStrokeReeditModeLaterIfNeeded();
				commandClearSelect();
			}
			else {
				NtFocusOption option = new NtFocusOption();
				option.setTapPos(pt);

				NtNoteController noteController = getNoteController();
				try {
					// The flag is reset in finally so an exception from requestKillFocus cannot
					// leave text-unit selection delayed.
					noteController.setDelaySelectTextUnit(true);
					getAppFrame().requestKillFocus(option);
				} finally {
					noteController.setDelaySelectTextUnit(false);
				}
			}
		}
		else {
			if (null == _tapObserver) {
				_tapObserver = new UnTextUnitTapObserver();
			}

			_tapObserver.incrementTap();

			if (!getSelectedTextRange().isEmpty() && inSelectedTextRect(pt)) {
				// A tap inside an existing selection collapses it to a caret when in stroke
				// re-edit or reconvert mode, or when it repeats the last tap on the same range.
				// Otherwise it selects the tapped paragraph and returns early.
				if (isStrokeReditMode || isStrokeReconvertMode() ||
					(1 == _tapObserver.getContinuousTapCount() &&
					 _tapObserver.isEqualToSavePointRange(pt, getSelectedTextRange(), getTextModel()))) {

					cancelMode(CancelModeType.MenuAndStrokeReedit);

					TextPosition tp = getTextModel().closestPositionToPoint(pt);
					setSelectedTextRange(new TextRange(tp));
					notifySelectedRangeChanged(true);

					_tapObserver.clear();
					_tapObserver = null;
				}
				else {
					commandSelectParagraphWithTapPoint(pt);
					_tapObserver.setPointRange(pt, getSelectedTextRange());
					return;
				}
			}

			NtEditorWindowController.getInstance().showSoftInput(_viewForSI);

			String urlstr = hotspotURLStringFromPoint(pt);
			if (null != urlstr) {
				boolean opened = false;
				// An unresolved URI or a missing handler activity is only logged; the caret still
				// moves to the tapped point.
				Uri resolvedUri = Uri.parse(urlstr);

				if (null != resolvedUri) {
					Intent intent = new Intent(Intent.ACTION_VIEW, resolvedUri);

					try {
						Context activity = getEditorDelegate().getActivity();
						if (null != activity) {
							activity.startActivity(intent);
							opened = true;
						}

					} catch (ActivityNotFoundException e) {
						// ignore and go.
					}
				}

				if (!opened) {
					CmLog.info("open uri failed. %s", urlstr);
				}

				moveCaretToPoint(pt);
			}
			else {
				moveCaretToPoint(pt);

				// Offer spelling suggestions when the caret lands on a spell error mark.
				TextRange tr = getTextModel().getSelectedTextRange();
				StringWithStrokesArray stringWstrokes =	getTextModel().getStringWsArrayObject();
				// The attribute is read at the caret end. A result that is not StringAttributes
				// becomes null and shows no suggestions.
				StringAttributes attrs = CmUtils.as(stringWstrokes.attributesAt(tr.getEnd()), StringAttributes.class);
				if (null != attrs && attrs.isSpellErrorMark()) {
					HotSpotUtil.suggestions(stringWstrokes, stringWstrokes.rangeForSameAttributes(attrs, EnumSet.of(Attributes.PropertyFlag.SpellErrorMark), tr.getEnd()),
							new IAction1<HotSpotLocationForSpellCheck>() {
								@Override
								public void perform(HotSpotLocationForSpellCheck hotspotLoc) {
									appearContextMenuForSpellCheck(hotspotLoc);
								}
							});

				}
			}

			TextRange tr2 = getSelectedTextRange();
			// A repeated tap on the same caret position switches to selection.
			boolean selected = false;
			// Only a repeated tap that again lands on an empty caret at the saved spot selects.
			// The observer records this tap so the next one can be compared.
			if (1 == _tapObserver.getContinuousTapCount() && tr2.isEmpty() &&
					_tapObserver.isEqualToSavePointRange(pt, tr2, getTextModel())) {
				commandSelect();
				selected = true;
			}
			_tapObserver.setPointRange(pt, tr2);
			// The caret handle is hidden when a selection was just made.
			if (!selected) {
				insPtCurCtrl.show();
			}

			if (isRightButton && !isInComposition()) {
				appearContextMenu();
			}
		}
	}

	private void onTappedOutOfBounds(PointF pt, boolean isRightButton) {
		onTapped(pt, true, isRightButton);
	}

	private void onTappedInBounds(PointF pt, boolean isRightButton) {
		onTapped(pt, false, isRightButton);
	}

	@Override
    public void longPressStart(TouchEvent ev) {
		PointF pt = new PointF(ev.getX(), ev.getY());
		pt = viewportToTextSprite(pt);
		// Long press opens the menu only inside the unit's bounds, inclusive, and never during IME
		// composition.
		if (0 <= pt.x && pt.x <= getWidth() &&
				0 <= pt.y && pt.y <= getHeight()) {
			boolean isInComposition = isInComposition();
			if (!isInComposition) {
				appearContextMenu();
			}
		}
	}

	enum CancelModeType {
		Menu,
		MenuAndStrokeReedit
	}

	private boolean isStrokeReditMode = false;

	@Override
	public void scrollStart() {
		hideControllers();
	}

	private void scrollEnd() {
		if (!getSelectedTextRange().isEmpty() && !isInComposition()) {
			selModCurCtrl.show();
		}
		notifyImeCaretPos();
	}

	@Override
	public void scrollEnd(boolean decelerating) {
		// While deceleration or rebound is still running, restoring controllers waits for
		// scrollInertiaEnd or zoomReboundEnd.
		if (!decelerating) {
			scrollEnd();
		}
	}

	@Override
	public void scrollInertiaEnd(boolean complete) {
		scrollEnd();
	}

	@Override
	public void zoomStart() {
		hideControllers();
	}

	private void zoomEnd() {
		if (!getSelectedTextRange().isEmpty() && !isInComposition()) {
			selModCurCtrl.show();
		}
		notifyImeCaretPos();
	}

	@Override
	public void zoomEnd(boolean rebounding) {
		if (!rebounding) {
			zoomEnd();
		}
	}

	@Override
	public void zoomReboundEnd(boolean complete) {
		zoomEnd();
	}

	@Override
	public void scrollChanged() {
		notifyImeCaretPos();
	}

	@Override
	public void zoomChanged() {
		notifyImeCaretPos();
	}

	/**
	* for UiDialog.OnGlobalShowDismissListener
	*/
	@Override
	public void onGlobalDialogShow() {
		NtEditorWindowController.getInstance().hideSoftInput(_viewForSI);

		INtEditor editor = getEditorDelegate();
		if (null != editor && editor.isSoftInputVisible()) {
			_viewForSI.clearFocus();
		}

		leaveStrokeReeditMode();
	}

	@Override
	public String extractText() {
		// Builds an explicit whole-document range to format. If formatting returns null, the
		// model's plain text is used instead.
		TextRange tr = new TextRange();
		tr.setEmpty(false);
		tr.setStart(getTextModel().beginningOfDocument());
		tr.setEnd(getTextModel().endOfDocument());
		tr.setSelectedAll(true);

		CharSequence chars = getTextModel().formatSubstring(tr, false);
		if (null != chars) {
			String str = chars.toString();
			if (null != str) {
				return str;
			}
		}
		return getTextModel().getText().toString();
	}

	@Override
	protected Sprite createBaseSprite() {
		textSprite = new TextSprite();
		return textSprite;
	}

	private ICmEventHandler<List<CtEventTagChanged>> _tagChangedEventHandler = new ICmEventHandler<List<CtEventTagChanged>>() {
		@Override
		public void invoke(List<CtEventTagChanged> tagChangedEvents) {
			onTagChangedEvent(tagChangedEvents);
		}
	};

	@Override
	public boolean listenBroadcast(BroadcastContext eventContext) {
		if (super.listenBroadcast(eventContext)) {
			return true;
		}

		boolean visibleHotSpotsPre = isVisibleHotSpots();

		boolean needsNotifyChanged = false;
		boolean needsFocusReset = false;
		if (eventContext instanceof MediaChangedBroadcastContext) {
			MediaChangedBroadcastContext ctx = (MediaChangedBroadcastContext) eventContext;
			// Assigns the new media type and compares it with the old value in one expression; the
			// left operand is read before the assignment.
			if (mediaType != (mediaType = ctx.getMediaType())) {
				needsNotifyChanged = true;
			}
		}
		else if (eventContext instanceof NtToolModeChangedContext) {
			final NtToolModeChangedContext ctx = (NtToolModeChangedContext) eventContext;

			NtDocument.EditMode oldEditMode = editMode;
			NtDocument.ToolMode oldToolMode = toolMode;

			editMode = ctx.getEditMode();
			toolMode = ctx.getToolMode();

			if (oldEditMode != editMode || oldToolMode != toolMode) {
				needsNotifyChanged = true;
			}
		}
		else if (eventContext instanceof NtTextUnitDropShadowStateChangeEventContext){
			needsNotifyChanged = true;
		}
		else if (eventContext instanceof NsRoomSettingChangedEventContext) {
			// A unit being edited loses focus once a room setting change makes the user no longer
			// owner or able to edit it.
			if (editing && !isOwnerAndEditability()) {
				needsFocusReset = true;
			}
			needsNotifyChanged = true;
		}

		// Spell error marks are drawn only when the media type is NONE.
		boolean rendersSpellMark =
				mediaType == ControllerContext.MediaType.MEDIATYPE_NONE;
		if (textSprite.isRenderSpellErrorMark() != rendersSpellMark) {
			textSprite.setRenderSpellErrorMark(rendersSpellMark);
		}
		checkVisibleCursor();

		if (needsNotifyChanged) {
			setNeedsDisplay();
		}

		// The line table is rebuilt only when hotspot visibility flipped and hotspots exist,
		// because their marks change the layout.
		if (isVisibleHotSpots() != visibleHotSpotsPre) {
			if (null != hotSpotLocations && hotSpotLocations.size() > 0) {
				getTextModel().needsRemakeLineTable(null);
			}
			textSprite.setRendererMarkInViewMode(isVisibleHotSpots());
		}

		if (needsFocusReset) {
			// The kill-focus request is posted for later instead of run inside the broadcast, so
			// it happens after the current dispatch finishes.
			CmTaskManager.getInstance().getHandler().post(new Runnable() {
				@Override
				public void run() {
					CmTaskManager.getInstance().safeRunOnUIThread(new Runnable() {
						@Override
						public void run() {
							getAppFrame().requestKillFocus();
						}
					});
				}
			});
		}

		// Returns false even after handling an event, so the broadcast keeps reaching other
		// listeners.
		return false;
	}

	@Override
	public CtTaggableObject tagHitTest(PointF point) {
		if (isVisibleHotSpots()) {
			ParagraphTable paragraphTable = getTextModel().getParagraphTable();
			if (null != paragraphTable) {
				int count = paragraphTable.count();
				for (int i = 0; i < count; i++) {
					// Only paragraphs carrying a Voice tag are hit-tested; the first whose object
					// bounds contain the point is returned.
					TaggedParagraphInfo paragraphInfo = (TaggedParagraphInfo) paragraphTable.paragraphInfoAt(i);
					if (hasTag(MMJEdTrdParagraphMark.Voice, paragraphInfo)) {
						if (paragraphInfo.getObjectBounds().contains(point)) {
							return paragraphInfo;
						}
					}
				}
			}
		}
		return null;
	}

	public int updateSearchResult(String keyword, SearchWordUtil.CompareOptionType option) {
		ArrayList<TextRange> searchResults = new ArrayList<TextRange>();
		TextPosition savePosition = getTextModel().beginningOfDocument();
		// Collects all matches. Each search restarts at the previous match's end, so matches never
		// overlap. An empty list is stored as null.
		while (true) {
			//Search keyword in document
			TextRange searchRange = SearchWordUtil.searchForward(getTextModel().getStringWsArrayObject(), keyword, savePosition, option);
			//stop when no further match is found
			if (null == searchRange) {
				break;
			}
			//save search result
			searchResults.add(searchRange);
			//start new search from end of the last result
			savePosition = searchRange.getEnd();
		}
		if (searchResults.size() > 0) {
			getTextModel().setSearchResults(searchResults);
		} else {
			getTextModel().setSearchResults(null);
		}
		setNeedsDisplayFrom(null);
		return searchResults.size();
	}

	@Override
	protected void init(ControllerContext ctx) {
		super.init(ctx);
		// Balances the releaseRefernceCount in destroyController; the two must stay paired.
		getTextModel().retainRefernceCount();
		registerCollaboHandler();
		addTagEventHandler(_tagChangedEventHandler);
	}

	@Override
	protected void initAfter(ControllerContext ctx, int additionalInitFlags) {
		super.initAfter(ctx, additionalInitFlags);

		// -1 means the property is absent. It is deleted once read, so the paste-fit adjustment
		// runs only on the first initAfter after it is set.
		int saveInitDo = getModel().getPropertyAsInt("textmode.sizecheck.doinit", -1);
		if (-1 != saveInitDo) {
			// Reset import place since processed
			getModel().deleteProperty("textmode.sizecheck.doinit");
		}

		if (saveInitDo == TextUnitSizeCheckDoInitType.TextUnitSizeCheckDoInitType_PlainTextPaste.toIntValue()) {
			if (getTextModel().getVerticalWriting()) {
				double width_cm = getModel().getPropertyAsDouble("width", 0);
				NtPageController pageController = getPageController();
				double pageWidth = pageController.getPaperWidth();

				NtNoteController noteController = getNoteController();

				// The 10-unit margin is divided by the zoom so it stays constant on screen; at
				// zoom 0 the raw 10 is used to avoid dividing by zero.
				float margin = 0 != noteController.getZoom() ? 10 / noteController.getZoom() : 10;

				double viewWidth_cm = Math.min(pageController.getViewportWidth(), pageWidth) - margin;
				if (width_cm > viewWidth_cm) {
					double ffh = getTextModel().getDefaultFontHeight();
					double ffs = getTextModel().getLineSpacing() * ffh;
					double ffhs = ffh + ffs;

					// Shrinks the default font so the pasted text fits the visible width: p is how
					// many line pitches (font height plus line spacing) the current width holds, b
					// how many fit the view. Example: font height 1, spacing 0.5, width 10.5, view
					// 6 gives p = 10/1.5 ≈ 6.67 and b = 5.5/1.5 ≈ 3.67, so a 12pt font becomes
					// floor(12 × 3.67 / 6.67) = 6.
					double p = (width_cm - ffs) / ffhs;
					// Both counts are held at one or more, so a box narrower than one line never
					// inflates the ratio or divides by a value below one.
					if (p < 1)
						p = 1;

					double b = (viewWidth_cm - ffs) / ffhs;
					if (b < 1)
						b = 1;

					StringAttributes stringAttr = getTextModel().getDefaultStringAttributes();
					float fs = stringAttr.getFontSize();
					float newFontSize = (float) Math.floor(fs * b / p);
					// The computed size never drops below 4, however large the overflow.
					if (newFontSize < 4) {
						newFontSize = 4;
					}

					// The font is only ever made smaller here; if flooring does not go below the
					// current size, nothing is rewritten.
					if (newFontSize < fs) {
						String fontName = "";
						StringAttributes attr = getTextModel().getDefaultStringAttributes();
						if (attr instanceof MutableStringAttributes) {
							fontName = ((MutableStringAttributes) attr).getFontName();
						}
						getTextModel().makeFontSetting(fontName, newFontSize);

						// After the font changes, the stored width is set to one default line
						// height.
						getModel().setProperty("width", getTextModel().getDefaultFontHeight());
					}
				}
			}
			else {
				double height_cm = getModel().getPropertyAsDouble("height", 0);
				NtPageController pageController = getPageController();
				pageController.getPaperWidth();
				double pageHeight = pageController.getPaperHeight();
				NtNoteController noteController = getNoteController();

				float margin = 0 != noteController.getZoom() ? 10 / noteController.getZoom() : 10;

				double viewHeight_cm = Math.min(pageController.getViewportHeight(), pageHeight) - margin;
				if (height_cm > viewHeight_cm) {
					double ffh = getTextModel().getDefaultFontHeight();
					double ffs = getTextModel().getLineSpacing() * ffh;
					double ffhs = ffh + ffs;

					// Same fit as the vertical case, but measured along the height: p lines in the
					// unit's height against b lines that fit the visible height.
					double p = (height_cm - ffs) / ffhs;
					if (p < 1)
						p = 1;

					double b = (viewHeight_cm - ffs) / ffhs;
					if (b < 1)
						b = 1;

					StringAttributes stringAttr = getTextModel().getDefaultStringAttributes();
					float fs = stringAttr.getFontSize();
					float newFontSize = (float) Math.floor(fs * b / p);
					if (newFontSize < 4) {
						newFontSize = 4;
					}

					if (newFontSize < fs) {
						String fontName = "";
						StringAttributes attr = getTextModel().getDefaultStringAttributes();
						if (attr instanceof MutableStringAttributes) {
							fontName = ((MutableStringAttributes) attr).getFontName();
						}
						getTextModel().makeFontSetting(fontName, newFontSize);

						// After the font changes, the stored height is set to one default line
						// height.
						getModel().setProperty("height", getTextModel().getDefaultFontHeight());
					}
				}
			}

			getTextModel().needsRemakeLineTable(null, true);

			// The init type is handed on under a location-check key. The sprite and rubber band
			// stay hidden until that later step shows them.
			getModel().setProperty("textmode.locationcheck.paper", saveInitDo);
			getBaseSprite().setVisible(false);
			_rubberBand.setEnableVisible(false);
		}

		CmTaskManager.getInstance().safeRunOnUIThread(new Runnable() {
			@Override
			public void run() {
				UnTextUnitStateManager.sharedInstance().addTextUnitInPage(UnTextUnit.this, pageController());
			}
		});

		textSprite.setRendererMarkInViewMode(isVisibleHotSpots());
		textSprite.setVerticalWriting(getTextModel().getVerticalWriting());

	}

	@Override
	public void preDestroyController(ControllerContext ctx) {
		// When another user was editing this unit and it is destroyed by something other than
		// close, purge, restore or undo/redo, that user's edit record and the edit-state property
		// are cleared.
		if (!editing && UnTextUnitStateManager.sharedInstance().isEdittingByOtherUsers(getUnitId()) &&
				!ctx.isClosed() && !ctx.isPurged() && !ctx.isRestored()) {
			NtEditorWindowController editor = NtEditorWindowController.getInstance();
			NtNoteController mainSheet = editor != null ? editor.getMainSheet() : null;
			if (null != mainSheet && !mainSheet.isDoingUndoRedoCommand()) {
				String otherUserId = UnTextUnitStateManager.sharedInstance().getOtherEdittingUserIdWithUnitId(getUnitId());
				if (otherUserId != null) {
					UnTextUnitStateManager.sharedInstance().removeEditUserInfo(getUnitId(), otherUserId);
				}
				UnTextUnitStateManager.sharedInstance().changeEditStateProperty(this, false);
			}
		}

		unregisterCollaboHandler();

		if (null != getDocTagManager()) {
			removeTagEventHandler(_tagChangedEventHandler);
		}

		getAppFrame().removeUndoOrRedoListener(this);
		_alive = false;
		// The model delegate is cut before super runs, so later model callbacks do not reach this
		// dying controller.
		getTextModel().unitControllerDelegate = null;
		super.preDestroyController(ctx);
	}

	@Override
	public void destroyController(ControllerContext ctx) {
		_tagIdGenerator.close();
		_tagIdGenerator = null;

		UnTextUnitStateManager.sharedInstance().removeTextUnitInPage(this);

		getTextModel().releaseRefernceCount();
		textSprite = null;
		// Detaching the soft-input view runs later on the UI thread, after this method returns.
		CmTaskManager.getInstance().runOnUIThreadAsync(
			new Runnable() {
				@Override
				public void run() {
					INtEditor editor = getEditorDelegate();
					if (null != editor) {
						editor.detachViewForSoftInput(_viewForSI);
					}
				}
			}
		);

		super.destroyController(ctx);
	}

}
