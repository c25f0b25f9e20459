package com.zenvitec.un.text;
import android.graphics.Paint;
import android.graphics.PointF;
import android.os.Handler;
import android.os.Looper;
import android.view.KeyEvent;
import android.view.View;
import android.view.textservice.SentenceSuggestionsInfo;
import android.view.textservice.SpellCheckerSession;
import android.view.textservice.SuggestionsInfo;

import com.zenvitec.cm.CharacterSet;
import com.zenvitec.cm.CmLocalIdManager;
import com.zenvitec.cm.ColorUtils;
import com.zenvitec.cm.ICmEventHandler;
import com.zenvitec.cm.RectEx;
import com.zenvitec.cm.SizeF;
import com.zenvitec.ctold.CtEventTagChanged;
import com.zenvitec.ctold.CtIdGenerator;
import com.zenvitec.df.controller.ControllerContext;
import com.zenvitec.df.controller.GeometricProps;
import com.zenvitec.df.model.IModel;
import com.zenvitec.df.model.IModelManager;
import com.zenvitec.df.sprite.LongPressListener;
import com.zenvitec.df.sprite.ViewportListener;
import com.zenvitec.noteanytime.ModelInfo;
import com.zenvitec.noteanytime.R;
import com.zenvitec.ns.NsCollaboUtils;
import com.zenvitec.ns.direction.INsDirectionHandler;
import com.zenvitec.nt.INtEditor;
import com.zenvitec.nt.IUndoOrRedoEventHandler;
import com.zenvitec.nt.NtDocument;
import com.zenvitec.nt.NtEditorWindowController;
import com.zenvitec.nt.NtFeature;
import com.zenvitec.nt.NtFeatureManager;
import com.zenvitec.nt.NtMazecImsManager;
import com.zenvitec.nt.NtNoteController;
import com.zenvitec.nt.NtPageController;
import com.zenvitec.nt.NtUnitController;
import com.zenvitec.nt.NtUserDefaults;
import com.zenvitec.rb.RbConstants;
import com.zenvitec.rb.RbRubberBandAction;
import com.zenvitec.ui.dialog.UiDialog;
import com.zenvitec.un.text.hotspot.HotSpotLocation;
import com.zenvitec.un.text.model.IStringWithStrokesArrayDelegate;
import com.zenvitec.un.text.model.TextLayoutDirection;
import com.zenvitec.un.text.model.TextModel;
import com.zenvitec.un.text.model.TextPosition;
import com.zenvitec.un.text.model.TextRange;
import com.zenvitec.un.text.model.UnitStyles;
import com.zenvitec.un.text.model.attr.Attributes;
import com.zenvitec.un.text.model.undo.ITextUndoManager;
import com.zenvitec.un.text.sprite.TextSprite;
import com.zenvitec.un.util.UnRubberBandSupport;
import java.util.ArrayList;
import java.util.EnumSet;
import java.util.List;
import java.util.Map;
import java.util.Timer;

public class UnTextUnit extends NtUnitController implements
		IUnTextUnitDelegate, ITUInputConnectionClient, ITextUndoManager,
		IUndoOrRedoEventHandler, LongPressListener, ViewportListener,
		UiDialog.OnGlobalShowDismissListener, NtMazecImsManager.ToggleListener,
		INsDirectionHandler, IStringWithStrokesArrayDelegate {

	enum CancelModeType {
		Menu, MenuAndStrokeReedit,
	}

	public static final String MODELTYPE = "$text";

	public static final String MMJMD_MODEL_PROPERTY_REGARD_DIRECTION = "textmode.direction.regard";

	private static final String TEXTUNIT_KEY_LOCATIONCHECK_INPAPER = "textmode.locationcheck.paper";
	private static final String TEXTUNIT_KEY_SIZECHECK_DOINIT = "textmode.sizecheck.doinit";

	private static final String MMJUN_PROP_UNDO_DATAS = "undoDatas";
	private static final String MMJUN_PROP_UNDO_SELECTED_TEXT_RANGE_BEFORE = "undoSelectedTextRangeBefore";
	private static final String MMJUN_PROP_UNDO_SELECTED_TEXT_RANGE_AFTER = "undoSelectedTextRangeAfter";
	private static final String MMJUN_PROP_UNOD_TASKNAME = "taskName";

	public static final float MMJUN_TEXT_FONTPOINT_MAX = 96;
	public static final float MMJUN_TEXT_FONTPOINT_MIN = 4;
	public static final String MMJUN_TEXTMODEL_PROPERTY_CTAG_PREFIX = "cTagIdGenerator";

	enum TextUnitSizeCheckDoInitType {
		TextUnitSizeCheckDoInitType_None(0), TextUnitSizeCheckDoInitType_PlainText(
				1), TextUnitSizeCheckDoInitType_StringWs(2), TextUnitSizeCheckDoInitType_7notes(
				3), TextUnitSizeCheckDoInitType_PlainTextPaste(4), ;
		private int _value;

		private TextUnitSizeCheckDoInitType(int value) {
			_value = value;
		}

		public int toIntValue() {
			return _value;
		}

		/**
		 * Returns null when no constant has the given value, so callers must check for null.
		 */
		public static TextUnitSizeCheckDoInitType fromIntValue(int value) {
			for (TextUnitSizeCheckDoInitType t : TextUnitSizeCheckDoInitType
					.values())
				if (t.toIntValue() == value)
					return t;
			return null;
		}
	}

	enum ReeditMode {
		/** 再編集ではない。 */
		ReNone(0),
		/** 再編集。 */
		Reedit(1),
		/** 再変換。 */
		Reconvert(2),
		/** 保留中の再編集。 */
		RePendingReedit(-1),
		/** 保留中の再変換。 */
		RePendingReconvert(-2), ;
		private int _value;

		private ReeditMode(int value) {
			_value = value;
		}

		public int toIntValue() {
			return _value;
		}

		/**
		 * Returns null for an unknown value. Negative values mark pending reedit or reconvert.
		 */
		public static ReeditMode fromIntValue(int value) {
			for (ReeditMode t : ReeditMode.values())
				if (t.toIntValue() == value)
					return t;
			return null;
		}
	}

	// 選択範囲をキーボードで後方へ広げている場合.
	private boolean _selectBack = false;
	static SpellCheckerSession _spellCheckerSession;
	private static boolean _checkSpelling;

	/**
	 * オプション設定をキャッシュしたもの(-1の時は未取得)
	 */
	private static int s_textUnitOption = -1;
	/** TextUnitが生存中か確認する */
	private boolean _alive = false;
	private Handler handler = new Handler(Looper.getMainLooper());
	private Timer _timerForSendToCollabo = null;
	private boolean _collaboModified = false;
	private boolean _registerCollabo = false;
	private boolean _collaboOtherEditting = false;
	private UnTextUnitTapObserver _tapObserver = null;

	private EnumSet<Attributes.PropertyFlag> _inputStyleBarUpdateAttrFlag;
	private boolean _visibleContextMenu = false;

	private Map<String, Object> preResizeUndoData = null;
	private boolean inhibitAddSelfResizeUndo = false;
	private boolean duringChangeFontSizeAttr = false;
	private static ThreadLocal<Boolean> duringChangeUnitSizeByRemakeLineTable;
	private boolean duringSetGeometricProps = false;
	private boolean callCheckMinSizeAtSetGeometricProps = false;
	private Map<String, RectEx> _taggedParagraphDic;

	@Override
	public List<HotSpotLocation> getHotSpotLocations() {
		return hotSpotLocations;
	}

	@Override
	public void setHotSpotLocations(List<HotSpotLocation> hotSpotLocations) {
		this.hotSpotLocations = hotSpotLocations;
	}

	private List<HotSpotLocation> hotSpotLocations;
	
	//アンドゥデータ格納配列
	private List<Object> undoDatas = null;

	//アンドゥ実行時のモデル
	private IModel undoModel = null;
	private List<Object> undoDatasForComposingText = new ArrayList<Object>();
	private List<IModel> temporaryStackedUndoDatas;
	private List<Object> undoDatasBindToDrawEditContext;
	private TextRange composingSpan;

	private boolean _duringInsertComposingText = false;
	private List<Object> _undoDatasForReconvert = null;
	private IModel _undoModelForReconvert = null;
	private List<Object> undoDatasForChangeUnitSizeByRemakeLineTable = new ArrayList<Object>();
	private boolean _duringCancelReconvertTask = false;
	private float maxMaxWidthHeight;
	private MazecAction mazecAction = null;
	private boolean isStrokeReditMode = false;

	private boolean _delayShareSendAfterUndoOrRedo = false;
	private boolean _monitorCaretPos = false;
	private Object _updateInputStyleBarLock = new Object();
	private Runnable _updateInputStyleBarRunnable;
	private ICmEventHandler<List<CtEventTagChanged>> _tagChangedEventHandler = new ICmEventHandler<List<CtEventTagChanged>>() {
		@Override
		public void invoke(List<CtEventTagChanged> tagChangedEvents) {
			UnTextUnit.this.onTagChangedEvent(tagChangedEvents);
		}
	};
	private boolean editing;
	private UnRubberBandSupport _rubberBand;
	private ViewForSoftInput _viewForSI;
	private InsertionPointCursorController insPtCurCtrl;
	private SelectionModifierCursorController selModCurCtrl;
	private TextSprite textSprite;
	private CtIdGenerator _tagIdGenerator;
	private ControllerContext.MediaType mediaType;
	private NtDocument.EditMode editMode;
	private NtDocument.ToolMode toolMode;
	/** 再変換・再編集の種別。未変換の状態では、ReeditMode.ReNone。 */
	ReeditMode _reeditMode;
	/** 再編集候補範囲を探索開始する位置。 */
	TextPosition _fromPosOnSearchNextReeditRange;
	/** 最終的に表示している変換候補の範囲。 */
	TextRange _lastCandidateRangeForConvert;
	private static final SpellCheckerSession.SpellCheckerSessionListener _scslForSpellCheckAvailable;

	static {
		if (NtFeatureManager.getInstance().isAvailable(NtFeature.TextSpellCheck)) {
			// android の機能で入力中に赤波線をつけるかどうかのオプション設定があるのでそれの準備をする.
			_checkSpelling = NtUserDefaults.getInstance().getBoolValue(
					"MMJTextUnitAutoSpellCheck", false);
		}
		else {
			_checkSpelling = false;
		}
		// Per-thread flag, false until set, so a size change on one thread does not affect another
		// thread.
		duringChangeUnitSizeByRemakeLineTable = new ThreadLocal<Boolean>() {
			@Override
			protected Boolean initialValue() {
				return false;
			}
		};
		// Both callbacks ignore their results.
		_scslForSpellCheckAvailable = new SpellCheckerSession.SpellCheckerSessionListener() {
			@Override
			public void onGetSentenceSuggestions(SentenceSuggestionsInfo[] results) {
			}

			@Override
			public void onGetSuggestions(SuggestionsInfo[] results) {
			}

		};
	}

	public UnTextUnit(final ControllerContext context, IModel model, String id) {
		super(context, model, id);
		// The undo self-buffer is turned on and the undo/redo listener is registered before the
		// model is attached and update() runs.
		undoSelfBufferOn();
		this.getAppFrame().addUndoOrRedoListener(this);
		editing = false;
		this.mediaType = context.mediaType;
		NtNoteController nc = this.getDocument().getMainSheet();
		this.editMode = nc.getEditMode();
		this.toolMode = nc.getToolMode();
		this._reeditMode = ReeditMode.ReNone;
		this._fromPosOnSearchNextReeditRange = null;
		this._lastCandidateRangeForConvert = null;
		TextModel tm = (TextModel) model;
		// textSprite is assigned nowhere in this file before this call. The model's delegates are
		// set to this unit before update(model).
		textSprite.setTextModel(tm);
		tm.unitControllerDelegate = this;
		tm.setEditTextUndoManager(this);
		tm.getStringWsArrayObject().swsArrayDelegate = this;
		this._alive = true;
		_timerForSendToCollabo = null;
		_collaboModified = false;
		_registerCollabo = false;
		update(model);

		_rubberBand = new UnRubberBandSupport(this,
				new UnRubberBandSupport.IRubberBandSupportCallback() {

					@Override
					public Boolean onRubberBandChanged(GeometricProps geometry) {
						return UnTextUnit.this.rubberBandChanged(geometry);
					}

					@Override
					public RbConstants.Activity hitTest(RbRubberBandAction action,
							PointF location) {
						RbConstants.Activity activity = action.activity();
						// テキストが選択されている場合は本体のドラッグを無効にする。
						if (RbConstants.Activity.BODY == activity) {
							if (UnTextUnit.this.getSelectedTextRange().isEmpty() == false) {
								activity = RbConstants.Activity.NONE;
							}
						}
						return activity;
					}

					@Override
					public boolean notifyOutOfBoundsTapped(PointF location,
							boolean multiSelect) {
						UnTextUnit.this.onTappedOutOfBounds(location,
								multiSelect);
						// Returns true, so an out-of-bounds tap is always reported as consumed.
						return true;
					}

					@Override
					public void notifyInBoundsTapped(PointF location,
							boolean multiSelect) {
						/*
						 * rubber band 内であれば通知があがるようにする
						 */
						UnTextUnit.this.onTappedInBounds(location, multiSelect);
					}
				});
		insPtCurCtrl = new InsertionPointCursorController();
		selModCurCtrl = new SelectionModifierCursorController();
		_tagIdGenerator = new CtIdGenerator(this.getModel(),
				MMJUN_TEXTMODEL_PROPERTY_CTAG_PREFIX);
		// The paragraph table is cleared, then a line-table rebuild is requested from the start
		// with the unit size adjusting itself.
		getTextModel().clearParagraphTable();
		tm.needsRemakeLineTableWithUnitSizeSelfAdjustmentFromPosition(null,
				true);
	}

	public View getViewForSoftInput() {
		return _viewForSI;
	}

	public CtIdGenerator getTagIdGenerator() {
		return _tagIdGenerator;
	}

	public INtEditor getEditorDelegate() {
		NtDocument doc = this.getDocument();
		return doc != null ? doc.getEditorDelegate() : null;
	}

	/**
	 * Reloads the spell-check option and resets the cached option to -1 (not fetched). Call this
	 * after the settings change, because the static fields are shared by all units.
	 */
	public static void clearTextUnitSettingsCache() {
		if (NtFeatureManager.getInstance().isAvailable(NtFeature.TextSpellCheck)) {
			// android の機能で入力中に赤波線をつけるかどうかのオプション設定があるのでそれの準備をする.
			_checkSpelling = NtUserDefaults.getInstance().getBoolValue(
					"MMJTextUnitAutoSpellCheck", false);
		}
		else {
			_checkSpelling = false;
		}
		UnTextUnit.s_textUnitOption = -1;
	}

	public static IModel createNewTextModel(IModelManager mm,
			IUnTextSettings settings) {
		TextModel model = (TextModel) mm.newModel(UnTextUnit.MODELTYPE);
		model.setVersion(3);
		String id = CmLocalIdManager.getInstance().generateSubIdWithType(
				"unit");
		model.setProperty("unitId", id);
		Paint widthPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
		widthPaint.setTextSize(settings.getTextUnitFontSize());
		SizeF resultSize = getMinSizeWithFont(widthPaint,
				settings.getTextUnitLineHeight());
		// In vertical writing the minimum size is stored with width and height swapped.
		if (settings.getTextUnitVerticalWriting()) {
			model.setProperty("width", resultSize.height);
			model.setProperty("height", resultSize.width);
		}
		else {
			model.setProperty("width", resultSize.width);
			model.setProperty("height", resultSize.height);
		}
		Integer intval = DataUtil
				.createUIColorWithCSSColorString(settings
						.getTextUnitBackgroundColor());
		int backgroundColor = intval != null ? intval.intValue() : 0;
		// Alpha is scaled from 0..1 to 0..255 and capped at 255. For example, 0.5 gives
		// round(127.5) = 128. An unparsable color string gives a base color of 0.
		backgroundColor = ColorUtils.colorWithAlpha(backgroundColor, Math.round(Math.min((settings
				.getTextUnitBackgroundColorAlpha() * 255.0f), 255.0f)));
		UnitStyles unitStyles = new UnitStyles();
		unitStyles.fontFamilyName = settings.getTextUnitFontFamily();
		unitStyles.fontSize = settings.getTextUnitFontSize();
		unitStyles.charColor = DataUtil
				.createUIColorWithCSSColorString(settings
						.getTextUnitFontColor());
		unitStyles.lineHeight = settings.getTextUnitLineHeight();
		unitStyles.ruledLineStyle = DataUtil
				.createRuledLineStyleFromString(settings
						.getTextUnitRuledLineStyle());
		unitStyles.bgColor = backgroundColor;
		unitStyles.unitBorderStyle = DataUtil
				.createBorderStyleFromString(settings
						.getTextUnitBorderStyle());
        // verticalWriting is copied from settings only when vertical writing is enabled. Otherwise
        // UnitStyles keeps its default.
        if (ModelInfo.isTextVerticalWritingEnabled) {
            unitStyles.verticalWriting = settings.getTextUnitVerticalWriting();
        }
		model.setUnitStyles(unitStyles);
		model.unitWidthSelfAdjustment = true;
		return model;

	}

	public static IModel createNewTextModelFromPlainText(String plainText,
			IModelManager mm, IUnTextSettings settings, boolean isPasteCommand) {
		TextModel tm = (TextModel) createNewTextModel(mm, settings);
		tm.setText(plainText);
		// 改行を反映した際の縦横幅をモデルのプロパティに設定。
		Paint unitSrcFontPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
		unitSrcFontPaint.setTextSize(settings.getTextUnitFontSize());
		SizeF minBoundsSize = getMinSizeWithFont(unitSrcFontPaint,
				settings.getTextUnitLineHeight());
		NtNoteController nc = NtEditorWindowController.getInstance()
				.getMainSheet();
		NtPageController pc = nc.getCurrentRootUnitController().getPageController();
		boolean vertical = tm.getVerticalWriting();
		float pasteMargin = 10.0f;
		// Width and height are swapped in this branch. The longest line sets the unit height,
		// capped at the paper height, and the minimum font size sets the width.
		if (vertical) {
			float longestLineWidth = tm.longestLineWidth();
			float paperHeight = pc.getPaperHeight();
			// When pasting, the cap is the smaller of the viewport and the paper, minus a 10-point
			// margin divided by the zoom. At zoom 2 the margin is 5. A zoom of 0 uses the margin
			// unchanged to avoid dividing by zero.
			if (isPasteCommand) {
				// pasteMargin / docRatioScaleで割る.
				float margin = 0.0f != nc.getZoom() ? pasteMargin / nc.getZoom()
						: pasteMargin;
				paperHeight = Math.min(pc.getViewportHeight(), paperHeight)
						- margin;
			}
			/**
			 * 縦書きの場合の縦の値を text 文字列から算出する (tm.longestLineWidth())
			 * ここでは縦横逆のコードとなっていることに注意.
			 */
			float newUnitHeight = longestLineWidth > paperHeight ? paperHeight
					: longestLineWidth;
			tm.setProperty("width", minBoundsSize.height);
			tm.setProperty("height", newUnitHeight);
		}
		else {
			double newUnitWidth = tm.longestLineWidth();
			double paperWidth = pc.getPaperWidth();
			if (isPasteCommand) {
				// pasteMargin / docRatioScaleで割る.
				float margin = 0.0f != nc.getZoom() ? pasteMargin / nc.getZoom()
						: pasteMargin;
				paperWidth = Math.min(pc.getViewportWidth(), paperWidth)
						- margin;
			}
			tm.setProperty("width", newUnitWidth > paperWidth ? paperWidth
					: newUnitWidth);
			// 横書きの場合の縦の値はフォントの最小サイズから決める
			tm.setProperty("height", minBoundsSize.height);
		}
		// Tags a pasted model so its size check runs later with the PlainTextPaste init type
		// (value 4).
		if (isPasteCommand) {
			tm.setProperty(TEXTUNIT_KEY_SIZECHECK_DOINIT,
					TextUnitSizeCheckDoInitType.TextUnitSizeCheckDoInitType_PlainTextPaste
							.toIntValue());
		}
		return tm;

	}

	private static SizeF getMinSizeWithFont(Paint paint, float lineHeightFactor) {
		// Minimum width is five widths of a full-width "Ｗ". Height is ascent plus descent, scaled
		// up by the line-height factor. A factor of 1.5 with a 20px character gives 30px. Factors
		// below 1 leave the height unscaled.
		float minWidth = paint.measureText("Ｗ") * 5;
		Paint.FontMetrics fm = paint.getFontMetrics();
		float charHeight = -fm.ascent + fm.descent;
		if (lineHeightFactor >= 1.0f) {
			float dist = lineHeightFactor - 1.0f;
			if (dist > 0) {
				charHeight += dist * charHeight;
			}
		}
		float minHeight = charHeight;
		return new SizeF(minWidth, minHeight);
	}

	/**
	 * Handles hardware keys: printable characters are inserted, DEL deletes or shortens the
	 * composing text, and arrows or Home/End move or extend the selection. Returns false when the
	 * key is left to other handlers.
	 */
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		int unicodeWithMeta = event.getUnicodeChar();
		boolean isCombining = (unicodeWithMeta & android.view.KeyCharacterMap.COMBINING_ACCENT) != 0;
		int unicode = unicodeWithMeta
				& android.view.KeyCharacterMap.COMBINING_ACCENT_MASK;

		// Insert UnicodeChar
		if (unicode != 0) {
			// C0 and C1 control codes are never inserted as they are. Newline-set members are
			// turned into LF (0x0a), tab (0x09) passes through, and any other control code returns
			// false.
			if (0 <= unicode && unicode <= 0x1f
					|| 128 <= unicode && unicode <= 159) {
				if (CharacterSet.newlineCharacterSet().characterIsMember(
						(char) unicode)) {
					unicode = 0x0a;
				}
				else if (unicode != 0x09) {
					return false;
				}
			}
			else if (NtMazecImsManager.isUseMazec()) {
				NsCollaboUtils.showAlertMessage(R.string.MMJNT_LSTR_HIDE_MAZEC_MESSAGE);
				NtMazecImsManager.toggleImeAndMazec();
				return true;
			}
			endReconvertTaskIfNeeded();
			// Queueing is on around the model edit and the caret check, so updates for them are
			// batched and it is turned off before listeners are notified.
			getStage().setQueueing(true);
			if (isCombining == false) {
				getTextModel().insertText(String.format("%c", unicode));
			}
			else {
				// A combining-accent key goes to insertCombiningAccent instead of insertText.
				getTextModel().insertCombiningAccent(unicode);
			}
			this.setNeedsCheckCaretHideOrNot(this.getSelectedTextRange()
					.getEnd());
			getStage().setQueueing(false);
			this.notifySelectedRangeChanged();
			this.cancelMode(CancelModeType.MenuAndStrokeReedit);
			return true;
		}

		if (KeyEvent.KEYCODE_DEL == keyCode) {
			// While a composing span exists, DEL takes the last character off the composing text
			// through the input connection, not off the model. For example, "abc" composing
			// becomes "ab". An empty span gives subSequence(0, -1), which throws.
			if (getComposingSpan() != null) {
				CharSequence cs = getTextModel()
						.getStringWsArrayObject().substringWithRange(
								getComposingSpan(), false);
				_viewForSI._ic.setComposingText(
						cs.subSequence(0, cs.length() - 1),
						1);
			}
			else {
				endReconvertTaskIfNeeded();
				getStage().setQueueing(true);
				getTextModel().deleteBackward();
				this.setNeedsCheckCaretHideOrNot(this.getSelectedTextRange()
						.getEnd());
				getStage().setQueueing(false);
				this.notifySelectedRangeChanged();
				this.cancelMode(CancelModeType.MenuAndStrokeReedit);
			}
			return true;
		}
		TextLayoutDirection selectionDirection = null;
		TextLayoutDirection moveDirection = null;
		switch (keyCode) {
		case KeyEvent.KEYCODE_DPAD_LEFT:
			selectionDirection = TextLayoutDirection.Left;
			break;
		case KeyEvent.KEYCODE_MOVE_HOME:
			moveDirection = event.isCtrlPressed() ? TextLayoutDirection.Up
					: TextLayoutDirection.Left;
			break;
		case KeyEvent.KEYCODE_DPAD_RIGHT:
			selectionDirection = TextLayoutDirection.Right;
			break;
		case KeyEvent.KEYCODE_MOVE_END:
			moveDirection = event.isCtrlPressed() ? TextLayoutDirection.Down
					: TextLayoutDirection.Right;
			break;
		case KeyEvent.KEYCODE_DPAD_UP:
			selectionDirection = TextLayoutDirection.Up;
			break;
		case KeyEvent.KEYCODE_DPAD_DOWN:
			selectionDirection = TextLayoutDirection.Down;
			break;
		}
		TextModel tm = getTextModel();
		if (selectionDirection != null) {
				// Shift extends the selection from its moving end. _selectBack says whether that
				// end is the start (true) or the end (false).
				if (event.isShiftPressed()) {
					TextPosition posStart = tm.getSelectedTextRange()
							.getStart();
					TextPosition posEnd = tm.getSelectedTextRange().getEnd();
					if (_selectBack) {
						posStart = tm.positionFromPosition(tm
								.getSelectedTextRange().getStart(),
								selectionDirection, 1);
					}
					else {
						posEnd = tm.positionFromPosition(tm
								.getSelectedTextRange().getEnd(),
								selectionDirection, 1);
					}
					// If the moving end crosses the fixed end, the range is stored with the ends
					// swapped and _selectBack flips, so the start is never after the end.
					if (posStart.compareTo(posEnd) <= 0) {
						setSelectedTextRange(new TextRange(posStart, posEnd));
					}
					else {
						_selectBack = !_selectBack;
						setSelectedTextRange(new TextRange(posEnd, posStart));
					}
					notifySelectedRangeChanged(true);
				}
				else {
					// Without Shift the caret collapses to one position, stepped one unit from the
					// selection's moving end.
					TextPosition fromPos = _selectBack ? tm
							.getSelectedTextRange().getStart() : tm
							.getSelectedTextRange().getEnd();
					TextPosition newPos = tm.positionFromPosition(fromPos,
							selectionDirection, 1);
					setSelectedTextRange(new TextRange(newPos));
					notifySelectedRangeChanged(true);
				}
			}
		else if (moveDirection != null) {
				// pos1 is the fixed anchor, the opposite end from the one _selectBack marks as
				// moving. Home/Up set _selectBack to true and End/Down leave it false, so the next
				// Shift move acts on the end just reached.
				TextPosition pos1 = _selectBack ? tm.getSelectedTextRange()
						.getEnd() : tm.getSelectedTextRange().getStart();
				TextPosition pos2 = null;
				_selectBack = false;
				switch (moveDirection) {
				case Up:
					_selectBack = true;
					pos2 = tm.beginningOfDocument();
					break;
				case Down:
					pos2 = tm.endOfDocument();
					break;
				case Left:
					_selectBack = true;
					// Home goes to the first position of the line that holds pos1.
					pos2 = tm.getLineTable().getLineInfoAtIndex(
							tm.getLineTable().getLineIndex(pos1)).position;
					break;
				case Right:
					// End goes to one step before the first position of the next line: Up in
					// vertical writing, Left in horizontal. On the last line it goes to the end of
					// the document.
					int idx = tm.getLineTable().getLineIndex(pos1) + 1;
					if (idx < tm.getLineTable().getLineCount()) {
						if (tm.getVerticalWriting()) {
							pos2 = tm.positionFromPosition(tm.getLineTable()
									.getLineInfoAtIndex(idx).position,
									TextLayoutDirection.Up, 1);
						}
						else {
							pos2 = tm.positionFromPosition(tm.getLineTable()
									.getLineInfoAtIndex(idx).position,
									TextLayoutDirection.Left, 1);
						}
					}
					else {
						pos2 = tm.endOfDocument();
					}
					break;
				default:
					break;
				}
				// Shift+Home/End selects between the anchor and the target in document order.
				// Otherwise the caret collapses to the target.
				if (event.isShiftPressed()) {
					if (pos1.compareTo(pos2) <= 0) {
						setSelectedTextRange(new TextRange(pos1, pos2));
					}
					else {
						setSelectedTextRange(new TextRange(pos2, pos1));
					}
					notifySelectedRangeChanged(true);
				}
				else {
					setSelectedTextRange(new TextRange(pos2));
					notifySelectedRangeChanged(true);
				}
			}
		else {
			return false;
		}
		return true;
	}

	public boolean onKeyUp(int keyCode, KeyEvent event) {
		switch (keyCode) {
		case KeyEvent.KEYCODE_SHIFT_LEFT:
		case KeyEvent.KEYCODE_SHIFT_RIGHT:
			break;
		// Center DPAD release shows the soft keyboard for this unit's input view. Other keys
		// return false.
		case KeyEvent.KEYCODE_DPAD_CENTER:
			// showIME
			NtEditorWindowController.getInstance().showSoftInput(
					_viewForSI);
			return true;
		case KeyEvent.KEYCODE_MOVE_HOME:
		case KeyEvent.KEYCODE_MOVE_END:
			break;
		}
		return false;
	}
}
