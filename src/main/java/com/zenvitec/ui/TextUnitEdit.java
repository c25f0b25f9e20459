/*
 * Hosts an editable text unit inside an ordinary Android view. It lays out, paints, scrolls and
 * takes input for one TextModel, which a TextSprite draws; the model is created fresh or looked up
 * by a saved id in initTextModel, and that must run before any method that reads _textModel
 * without a null check. Hardware keys, IME calls through TUInputConnection and taps all change the
 * model's selection, then report it to the IME and the MazecAction through
 * notifySelectedRangeChanged. A long press opens a context menu of commands that canPerformCommand
 * allows. Two cursor controllers show draggable handles in popup windows; a shared pre-draw
 * subscription keeps them next to the caret, and drags are mapped back to text positions.
 */
package com.zenvitec.ui;

import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Matrix;
import android.graphics.Paint;
import android.graphics.PointF;
import android.graphics.Rect;
import android.graphics.RectF;
import android.graphics.drawable.Drawable;
import android.os.Parcel;
import android.os.Parcelable;
import android.text.Layout;
import android.text.StaticLayout;
import android.text.TextPaint;
import android.util.AttributeSet;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewParent;
import android.view.ViewTreeObserver;
import android.view.inputmethod.EditorInfo;
import android.view.inputmethod.InputConnection;
import android.view.inputmethod.InputMethodManager;
import android.widget.PopupWindow;

import com.zenvitec.cm.CharacterSet;
import com.zenvitec.cm.CmTaskManager;
import com.zenvitec.cm.CmUtils;
import com.zenvitec.cm.EdgeInsets;
import com.zenvitec.cm.IAction1;
import com.zenvitec.cm.SizeF;
import com.zenvitec.df.controller.GeometricProps;
import com.zenvitec.df.model.IModel;
import com.zenvitec.df.model.IModelManager;
import com.zenvitec.df.sprite.CanvasContext;
import com.zenvitec.mazecclient.stroke.IHandwriteStrokes;
import com.zenvitec.noteanytime.R;
import com.zenvitec.nt.NtEditorWindowController;
import com.zenvitec.nt.NtNoteController;
import com.zenvitec.nt.NtTrialManager;
import com.zenvitec.un.text.ClipboardUtils;
import com.zenvitec.un.text.ITUInputConnectionClient;
import com.zenvitec.un.text.IUnTextUnitDelegate;
import com.zenvitec.un.text.MazecAction;
import com.zenvitec.un.text.TUInputConnection;
import com.zenvitec.un.text.UnTextUnit;
import com.zenvitec.un.text.hotspot.HotSpotLocation;
import com.zenvitec.un.text.model.ColorComponent;
import com.zenvitec.un.text.model.MMJEdTrdParagraphMark;
import com.zenvitec.un.text.model.RuledLineStyle;
import com.zenvitec.un.text.model.TextLayoutDirection;
import com.zenvitec.un.text.model.TextModel;
import com.zenvitec.un.text.model.TextPosition;
import com.zenvitec.un.text.model.TextRange;
import com.zenvitec.un.text.model.UnitBorderStyle;
import com.zenvitec.un.text.model.UnitStyles;
import com.zenvitec.un.text.model.attr.Attributes;
import com.zenvitec.un.text.model.linetable.LineInfo;
import com.zenvitec.un.text.model.linetable.LineTable;
import com.zenvitec.un.text.model.paragtable.ParagraphInfo;
import com.zenvitec.un.text.model.undo.ITextUndoManager;
import com.zenvitec.un.text.sprite.TextSprite;
import com.zenvitec.un.text.util.CursorInfoUpdater;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

public class TextUnitEdit extends View
		implements ViewTreeObserver.OnPreDrawListener,
				   IUnTextUnitDelegate, ITUInputConnectionClient, ITextUndoManager {
	
	/**
	 * Holds the model id saved by onRestoreInstanceState until initTextModel uses it; -1 means
	 * there is no id, so initTextModel creates a new model.
	 */
	private int _restoreTextModelId = -1;

	private TextModel _textModel;
	private TextSprite _textSprite;
	private String _placeHolder;
	private StaticLayout _placeHolderLayout;
	private float _fontSize;
	/**
	 * Set when a long click is handled, so that onTouchEvent ignores the ACTION_UP that ends that
	 * press instead of moving the caret to it.
	 */
	private boolean _eatTouchRelease;
	/**
	 * The IME composing range. Non-null means a composition is in progress, and that blocks long
	 * clicks, paste, caret moves on tap and the handles.
	 */
	private TextRange _composingSpan;
	private MazecAction _mazecAction;
	
	private InsertionPointCursorController _insertionPointCursorController;
	private SelectionModifierCursorController _selectionModifierCursorController;

	/**
	 * Scratch rect shared by every HandleView.positionAtCursor call. It only holds data during one
	 * call, which is safe as long as all calls stay on the UI thread.
	 */
	private static Rect sCursorControllerTempRect = new Rect();

	/**
	 * Handle images, loaded lazily by HandleView.setOrientation and shared by all handles of this
	 * view.
	 */
	private Drawable _selectHandleLeft;
	private Drawable _selectHandleRight;
	private Drawable _selectHandleCenter;

	public TextUnitEdit(Context context) {
		super(context);
		init(context, null);
	}

	public TextUnitEdit(Context context, AttributeSet attrs) {
		super(context, attrs);
		init(context, attrs);
	}

	public TextUnitEdit(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
		init(context, attrs);
	}

	/**
	 * Without attrs, _fontSize stays 0 and there is no placeholder. The view stays unfocusable
	 * until initTextModel makes it focusable in touch mode. Both cursor controllers are registered
	 * for touch-mode changes, so they hide themselves when the device leaves touch mode.
	 */
	private void init(Context context, AttributeSet attrs) {
    	if (context != null && attrs != null) {
	    	TypedArray a = context.obtainStyledAttributes(attrs, R.styleable.TextUnitEdit);
			_fontSize = a.getDimensionPixelSize(R.styleable.TextUnitEdit_fontSize, 0);
    		_placeHolder = a.getString(R.styleable.TextUnitEdit_placeHolder);
    	}
    	setFocusable(false);
    	setClickable(true);
    	setLongClickable(true);
    	_insertionPointCursorController = new InsertionPointCursorController();
    	_selectionModifierCursorController = new SelectionModifierCursorController();
    	ViewTreeObserver observer = getViewTreeObserver();
    	if (observer != null) {
    		observer.addOnTouchModeChangeListener(_insertionPointCursorController);
    		observer.addOnTouchModeChangeListener(_selectionModifierCursorController);
    	}
    	
    	// long tap callback
    	setOnLongClickListener(new OnLongClickListener() {
			@Override
			public boolean onLongClick(View v) {
		    	// Returning false with no model reports the long press as unhandled, so
		    	// performLongClick does not set _eatTouchRelease.
		    	if (_textModel == null) {
		    		return false;
		    		}
		    	appearContextMenu();
		    	
		    	return true;
			}
    	});
    	
    	// Makes this view draw into a software layer, so the sprite and the placeholder are always
    	// painted on a software canvas.
    	setLayerType(View.LAYER_TYPE_SOFTWARE, null);
	}
	
	/**
	 * Only the model id is saved; the model itself is found again through the model manager in
	 * initTextModel.
	 */
	private static class SavedState extends BaseSavedState {
		public int textModelId;

        SavedState(Parcelable superState) {
            super(superState);
        }

        @Override
        public void writeToParcel(Parcel out, int flags) {
            super.writeToParcel(out, flags);
            out.writeInt(textModelId);
        }
        
        public static final Parcelable.Creator<SavedState> CREATOR = new Parcelable.Creator<SavedState>() {
            public SavedState createFromParcel(Parcel in) {
                return new SavedState(in);
            }

            public SavedState[] newArray(int size) {
                return new SavedState[size];
            }
        };
        
        /**
         * Reads must follow the order of writeToParcel: the superclass state first, then the id
         * int.
         */
        private SavedState(Parcel in) {
            super(in);
            textModelId = in.readInt();
        }
	}
	
	@Override
	protected Parcelable onSaveInstanceState() {
        // With no model attached, the plain super state is returned; onRestoreInstanceState then
        // takes the non-SavedState branch and _restoreTextModelId stays -1.
        Parcelable superState = super.onSaveInstanceState();

        if (_textModel != null) {
	        SavedState ss = new SavedState(superState);
	        ss.textModelId = _textModel.getModelID();
			return ss;
	    }
        
        return superState;
	}
	
	@Override
	protected void onRestoreInstanceState(Parcelable state) {
		if (!(state instanceof SavedState)) {
			super.onRestoreInstanceState(state);
			return;
		}
		SavedState ss = (SavedState)state;
		super.onRestoreInstanceState(ss.getSuperState());
		
		// Only the id is stored here; the model is reattached the next time initTextModel runs.
		_restoreTextModelId = ss.textModelId;		
	}	
    
	/**
	 * Returns without changing anything if there is no editor controller or main sheet. Without a
	 * restored id it creates a model with a fixed default style; with an id it fetches that model
	 * and clears the id, so the next call creates a new one. It then replaces the sprite,
	 * registers this view as the model's delegate and undo manager, and requests a layout so
	 * onMeasure sizes the new model.
	 */
	public void initTextModel() {
		NtEditorWindowController controller = NtEditorWindowController.getInstance();
		if (null == controller)
			return;
		NtNoteController sheetController = controller.getMainSheet();
		if (null == sheetController)
			return;
		IModelManager modelManager = sheetController.getModelManager();

		if (-1 == _restoreTextModelId) {
			_textModel = (TextModel) UnTextUnit.createNewTextModel(modelManager, sheetController.getTextUnitSettings());
			_textModel.setUnitStyles(new UnitStyles() {{
				fontFamilyName = "";	// 空文字を指定するとデフォルトフォント
				// A font size of 0, which is the result when attrs are missing or the attribute is
				// unset, falls back to 12; for example, _fontSize 0 gives a fontSize of 12.
				fontSize = (0f != _fontSize ? _fontSize: 12);
				charColor = Color.argb(0xFF, 0x00, 0x00, 0x00);	// Black
				bgColor = Color.argb(0xFF, 0xFF, 0xFF, 0xFF);	// White
				lineHeight = 1.2f;
				ruledLineStyle = RuledLineStyle.None;
				unitBorderStyle = UnitBorderStyle.None;
				paddingRect = new EdgeInsets(0.2f, 0.25f, 0.2f, 0.25f);
			}});
			
			// Turns off the model's own width adjustment; onMeasure sets the width from the layout
			// instead.
			_textModel.unitWidthSelfAdjustment = false;
			
		} else {
			_textModel = (TextModel) modelManager.getModelByID(_restoreTextModelId);
			_restoreTextModelId = -1;
			
			// Zeroing the stored width makes onMeasure's width comparison apply the measured width
			// again and rebuild the line table for the reattached model.
			_textModel.setProperty("width", 0);
		}
		
		TextSprite sprite = _textSprite;
		_textSprite = new TextSprite();
		_textSprite.setTextModel(_textModel);
		// Carries the old sprite's caret-rendering flag over, so the focus state survives the
		// model swap; it is false on the first call, when there is no old sprite.
		_textSprite.setRendererCursor((sprite != null) ? sprite.isRedererCursor(): false);
		
		// unit controller delegate
		_textModel.unitControllerDelegate = this;
		_textModel.setEditTextUndoManager(this);
		
		setFocusableInTouchMode(true);
		
		requestLayout();
	}
	
	/**
	 * Unhooks the current model from this view and puts a new one in its place, then drops any
	 * composing span that belonged to the old model. If initTextModel returns early, _textModel
	 * still refers to the model that is returned here.
	 */
	public TextModel detatchTextModel() {
		TextModel result = _textModel;
		result.unitControllerDelegate = null;
		initTextModel();
		if (isInComposition()) {
			setComposingSpan(null);
		}
		return result;
	}
	
	@Override
	protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
		int widthMode = MeasureSpec.getMode(widthMeasureSpec);
		// The custom sizing runs only for a model attached to a manager and an EXACTLY width;
		// every other case falls back to View's default measuring.
		if (null != _textModel && null != _textModel.getModelManager() && MeasureSpec.EXACTLY == widthMode) {
			int widthSize = MeasureSpec.getSize(widthMeasureSpec);
			// A change in width updates the model, forces a rebuild of the line table and
			// schedules a scroll that keeps the caret visible once that table is ready.
			if (0 != widthSize && _textModel.getUnitWidth() != widthSize) {
				_textModel.setProperty("width", widthSize);
				_textModel.needsRemakeLineTable(null, true);
                setNeedsCheckCaretHideOrNot(_textModel.getSelectedTextRange().getEnd());
				invalidate();
			}
			// The height is the model's unit height, truncated, but never less than the view's
			// minimum; for example, a unit height of 40.7 with a minimum of 48 gives 48.
			int height = Math.max((int)_textModel.getUnitHeight(), getSuggestedMinimumHeight());
			_textSprite.setWidth(widthSize);
			// A zero width also gives the sprite zero height, although the measured height stays
			// at the computed value.
			_textSprite.setHeight((0 != widthSize) ? height: 0);

			// The placeholder layout is rebuilt on every exact measure, so it always wraps at the
			// current width, in gray at _fontSize.
			if (null != _placeHolder) {
				TextPaint textPaint = new TextPaint(Paint.ANTI_ALIAS_FLAG);
				textPaint.setColor(Color.GRAY);
				textPaint.setTextSize(_fontSize);
				_placeHolderLayout = new StaticLayout(_placeHolder, textPaint, widthSize, Layout.Alignment.ALIGN_NORMAL, 1, 0, false);
			}

			setMeasuredDimension(widthSize, height);
		} else {
			super.onMeasure(widthMeasureSpec, heightMeasureSpec);
		}
	}

    @Override
	protected void onFocusChanged(boolean gainFocus, int direction, Rect previouslyFocusedRect) {
        super.onFocusChanged(gainFocus, direction, previouslyFocusedRect);

        // Turns caret drawing on or off to match focus, and redraws only when the flag actually
        // changes.
        if (_textSprite.isRedererCursor() != gainFocus) {
        	_textSprite.setRendererCursor(gainFocus);
        	setNeedsDisplay();
        }

        // Losing focus hides both handles. Gaining focus sends the caret position to the IME, but
        // only if the IME asked to monitor it.
        if (!gainFocus) {
        	hideControllers();
        } else {
	    	notifyImeCaretPos();
        }
    }
    
    @Override
    public void onWindowFocusChanged(boolean hasWindowFocus) {
        super.onWindowFocusChanged(hasWindowFocus);

        if (!hasWindowFocus) {
            hideControllers();
        }
    }

    @Override
    protected void onDetachedFromWindow() {
        super.onDetachedFromWindow();

        // Removes a pending scroll-to-caret pass, so it does not fire after detach;
        // hideControllers then queues the dismissal of any handle popups.
        getViewTreeObserver().removeOnPreDrawListener(this);
        hideControllers();
    }

	@Override
	public void changedUnitStyle(UnitStyles unitStyles) {}

	@Override
	public void changedTextModelModified(boolean dirty) {}

	@Override
	public void startEditTextTask(String taskName) {
	}

	@Override
	public void endEditTextTask() {
	}

	@Override
	public UnitBorderStyle transcribeUnitBorderStyle(UnitBorderStyle unitBorderStyle) {
		return unitBorderStyle;
	}

	@Override
	public float adjustWidthInsidePaper(float proposedWidth) {
		return 0;
	}

	/**
	 * The height is ceil(minSize.height), raised to the minimum height if needed; for example,
	 * 33.2 with a minimum of 0 gives 34. The model, the sprite and the layout are updated only
	 * when the model or the sprite disagrees with that value.
	 */
	@Override
	public void checkUnitMinSize(SizeF minSize) {
		int height = Math.max((int)Math.ceil(minSize.height), getSuggestedMinimumHeight());
		if (height != _textModel.getUnitHeight() || height != _textSprite.getHeight()) {
			_textModel.setProperty("height", height);
			_textSprite.setHeight(height);
			requestLayout();
		}
	}

	@Override
	public void checkUnitMinSizeOnInit(SizeF minSize) {
		// During initialisation only the model's height is stored; the sprite and the layout are
		// left untouched.
		int height = Math.max((int)Math.ceil(minSize.height), getSuggestedMinimumHeight());
		_textModel.setProperty("height", height);
	}

	/**
	 * A one-shot listener that setNeedsCheckCaretHideOrNot adds: it scrolls the caret at the
	 * selection end into view, then removes itself. Returning true lets the frame draw.
	 */
	@Override
	public boolean onPreDraw() {
		scrollRectToVisible(getTextModel().caretRectInWholeViewForPosition(getSelectedTextRange().getEnd()), false);
		getViewTreeObserver().removeOnPreDrawListener(this);
		return true;
	}

	@Override
	public boolean hasTag(MMJEdTrdParagraphMark paragMark, ParagraphInfo paragInfo) {
		return false;
	}

	@Override
	protected void onDraw(Canvas canvas) {
		// Without a model in a manager there is nothing to paint beyond View's default drawing.
		if (null == _textModel || null == _textModel.getModelManager()) {
			super.onDraw(canvas);
			return;
		}
		
		CanvasContext context = new CanvasContext();
		context.setCanvas(canvas);
		
		_textSprite.paint(context);
		
        // The placeholder is drawn only while the content is empty, with its top-left corner at
        // the caret rect, so it starts where typing would start.
        if (null != _placeHolderLayout && _textModel.isContentEmpty()) {
    		RectF r = _textModel.caretRectInWholeViewForPosition(_textModel.getSelectedTextRange().getEnd());
        	canvas.save();
        	canvas.translate(r.left, r.top);
        	_placeHolderLayout.draw(canvas);
        	canvas.restore();
        }
	}

	@Override
	public GeometricProps getGeometricUndoOrRedo(GeometricProps props) {
		return null;
	}

	@Override
	public void setGeometricUndoOrRedo(GeometricProps geometricProps, IModel oldUnitModel, boolean isUndo, boolean isLoaded) {
		;
	}

	@Override
	public boolean onCheckIsTextEditor() {
		return true;
	}

	@Override
    public InputConnection onCreateInputConnection(EditorInfo outAttrs) {
		// Asks for plain text input, no editor action and no fullscreen extract UI, and passes a
		// fixed string to the IME in privateImeOptions. This view serves as both the client and
		// the view of the new connection.
		outAttrs.inputType = EditorInfo.TYPE_CLASS_TEXT;

		/* Keep the IME from showing its extract UI.
		 */
		outAttrs.imeOptions = EditorInfo.IME_ACTION_NONE | EditorInfo.IME_FLAG_NO_EXTRACT_UI;
		outAttrs.privateImeOptions = "com.zenvitec.mazec-api?ver=2";
        return new TUInputConnection(this, this);
    }

	@Override
	public void insertStrokes(List<IHandwriteStrokes> list, String text) {
		// With null text only the strokes are inserted; otherwise the text is inserted with its
		// strokes attached. Either way the caret is kept visible afterwards.
		if (null == text) {
			getTextModel().insertStrokes(list);
		} else {
			getTextModel().insertText(text, list);
		}
		setNeedsCheckCaretHideOrNot(getSelectedTextRange().getEnd());
	}

	@Override
	public void skipStrokeReedit() {
		;
	}

	@Override
	public void setQueueing(boolean queueing) {

	}

	@Override
	public void selectRangeAfterSendStrokes(int length) {
	}

	@Override
	public void remakeLineTableBefore() {}

	@Override
	public void remakeLineTableAfter() {}

	@Override
	public void didEndMakingLineTable() {}

	@Override
	public void removeSpellErrorLocations(TextPosition position) {}

	@Override
	public void setNeedsDisplay() {
		invalidate();
	}

	@Override
	public void setNeedsDisplayFrom(TextPosition p) {
		invalidate();
	}

	/**
	 * Registers onPreDraw so the caret is scrolled into view before the next frame. The listener
	 * measures the caret from the line table, so when that table still has to be rebuilt, the
	 * registration is posted to a later pass of the message loop instead of being done now.
	 */
	@Override
	public void setNeedsCheckCaretHideOrNot(final TextPosition tp) {
		Runnable action = new Runnable() {
			@Override
			public void run() {
				getViewTreeObserver().addOnPreDrawListener(TextUnitEdit.this);
			}
		};
		
		// The pre draw listener needs the line table to be already made.
		LineTable lineTable = getTextModel().getLineTable();
		boolean lineTableNeedsMake = lineTable.needsReconstruct;
		if (lineTableNeedsMake) {
			post(action);
		} else {
			action.run();
		}
	}

	@Override
	public void addUndoData(Map<String, Object> propsUndoData) {

	}

	@Override
	public void delayShareSendTextUnitDataAfterUndoOrRedo(boolean removeObserver) {

	}

	@Override
	public void shareSendTextUnitData() {

	}

	@Override
	public List<Object> getUndoDatasForComposingText() {
		return null;
	}

	@Override
	public Attributes overrideAttributesByStyleBar(Attributes attrs) {
		return attrs;
	}

	@Override
	public ColorComponent getUnitFilterColor() {
		return null;
	}

	@Override
	public void applyBackgroundColorToMazec() {

	}

	@Override
	public void setSupportReedit(boolean isSupportReedit) {

	}

	@Override
	public void setHotSpotLocations(List<HotSpotLocation> hotSpotLocations) {

	}

	@Override
	public List<HotSpotLocation> getHotSpotLocations() {
		return null;
	}

	@Override
	public boolean isVisibleHotSpots() {
		return false;
	}

	@Override
	public void endReconvertTaskIfNeeded() {

	}

	@Override
	public void checkSpellingAt(TextPosition tp, IAction1<List<HotSpotLocation>> onCompleted) {

	}

	/**
	 * A fixed six-slot registry of handle controllers that must be moved every frame. The registry
	 * adds itself as a pre-draw listener when the first subscriber arrives and removes itself when
	 * the count drops back to zero; on each pre-draw it calls updatePosition on every filled slot.
	 * The two cursor controllers are the only subscribers shown.
	 */
	private class PositionListener implements ViewTreeObserver.OnPreDrawListener {
		private final int MAXIMUM_NUMBER_OF_LISTENERS = 6;
		private TextViewPositionListener[] mPositionListeners = new TextViewPositionListener[MAXIMUM_NUMBER_OF_LISTENERS];
		private int mNumberOfListeners;

		public void addSubscriber(TextViewPositionListener positionListener) {
			if (mNumberOfListeners == 0) {
				getViewTreeObserver().addOnPreDrawListener(this);
			}

			// The whole array is scanned before anything is inserted, so a subscriber that is
			// already present in any slot is found and the call changes nothing; the first empty
			// slot is remembered along the way.
			int emptySlotIndex = -1;
			for (int i = 0; i < MAXIMUM_NUMBER_OF_LISTENERS; i++) {
				TextViewPositionListener listener = mPositionListeners[i];
				if (listener == positionListener) {
					return;
				} else if (emptySlotIndex < 0 && listener == null) {
					emptySlotIndex = i;
				}
			}

			mPositionListeners[emptySlotIndex] = positionListener;
			mNumberOfListeners++;
		}

		/**
		 * Clears the first matching slot. A subscriber that is not present leaves the count
		 * unchanged, and the pre-draw removal below still runs if the count is zero.
		 */
		public void removeSubscriber(TextViewPositionListener positionListener) {
			for (int i = 0; i < MAXIMUM_NUMBER_OF_LISTENERS; i++) {
				if (mPositionListeners[i] == positionListener) {
					mPositionListeners[i] = null;
					mNumberOfListeners--;
					break;
				}
			}

			if (mNumberOfListeners == 0) {
				getViewTreeObserver().removeOnPreDrawListener(this);
			}
		}

		@Override
		public boolean onPreDraw() {
			for (int i = 0; i < MAXIMUM_NUMBER_OF_LISTENERS; i++) {
				TextViewPositionListener positionListener = mPositionListeners[i];
				if (positionListener != null) {
					positionListener.updatePosition();
				}
			}

			return true;
		}
	}

	private PositionListener mPositionListener;
	/**
	 * Created on first use, which is the first time a controller shows.
	 */
	private PositionListener getPositionListener() {
		if (mPositionListener == null) {
			mPositionListener = new PositionListener();
		}
		return mPositionListener;
	}

	/**
	 * Maps a MeasureSpec mode to the name of its constant, and returns UNKNOWN for any other
	 * value.
	 */
	private String toMeasureSpecModeString(int mode) {
		if (mode != MeasureSpec.AT_MOST) {
			if (mode != MeasureSpec.UNSPECIFIED) {
				if (mode != MeasureSpec.EXACTLY) {
					return "UNKNOWN";
				}
				return "EXACTLY";
			}
			return "UNSPECIFIED";
		}
		return "AT_MOST";
	}

	/**
	 * Interface definition for a callback to be invoked when a TextView position changed.
	 */
	private interface TextViewPositionListener {
		public void updatePosition();
	}

	@Override
	public TextRange getSelectedTextRange() {
		return _textModel.getSelectedTextRange();
	}

	/**
	 * Set from the IME's MONITOR flag in requestCursorUpdates; when it is true, notifyImeCaretPos
	 * pushes the caret position on focus gain and after composing inserts.
	 */
	private boolean _monitorCaretPos = false;

	@Override
	public boolean requestCursorUpdates(int cursorUpdateMode) {
		// IMMEDIATE sends the position once, now. The MONITOR bit turns later updates on or off,
		// so a request without that bit stops them. The method always reports success.
		if ((cursorUpdateMode & InputConnection.CURSOR_UPDATE_IMMEDIATE) != 0) {
			updateImeCaretPos();
		}
		_monitorCaretPos = (cursorUpdateMode & InputConnection.CURSOR_UPDATE_MONITOR) != 0;
		return true;
	}

	private void notifyImeCaretPos() {
		if (_monitorCaretPos) {
			updateImeCaretPos();
		}
	}

	private void updateImeCaretPos() {
		// The caret is anchored at the start of the composing text while there is one, and at the
		// selection start otherwise.
		TextPosition pos =
			(_composingSpan != null) ? _composingSpan.getStart():
    	    getSelectedTextRange().getStart();
        TextModel textModel = getTextModel();
    	LineTable lineTable = textModel.getLineTable();
        RectF rect = lineTable.getRectOfTextPosition(pos, textModel);
		LineInfo lineInfo = lineTable.getLineInfoAtPosition(pos);

		// x comes from the caret rect; top, baseline and height come from the whole line, so the
		// IME sees the full line box.
		float left = rect.left;
        float top = lineInfo.origin.y;
        float baseline = lineInfo.baseline;
        float height = lineInfo.size.height;

        // The sprite's global matrix, shifted by the view's screen origin, is handed over with the
        // text-space values so CursorInfoUpdater can map them to the screen.
        Matrix matrix = _textSprite.getGlobalMatrix();
        int[] location = new int[2];
        getLocationOnScreen(location);
        matrix.postTranslate(location[0], location[1]);

        CursorInfoUpdater.updateCursor(this, matrix, left, top, baseline, height, null);
	}

	public boolean isContentEmpty() {
		return getTextModel().isContentEmpty();
	}

	/**
	 * roundOut grows the float rect to whole pixels, so (1.2, 3.7, 5.1, 8.0) becomes (1, 3, 6, 8).
	 * requestRectangleOnScreen takes an immediate flag, which is why animated is negated.
	 */
	private void scrollRectToVisible(RectF rect, boolean animated) {
		Rect rc = new Rect();
		rect.roundOut(rc);
		requestRectangleOnScreen(rc, !animated);
	}

	/**
	 * Invalidates only the pixels the rect covers, rounded outward, rather than the whole view.
	 */
	private void setNeedsDisplay(RectF rect) {
		Rect rc = new Rect();
		rect.roundOut(rc);
		invalidate(rc);
	}

	@Override
	public void setComposingSpan(TextRange range) {
		// Redraws only on a real change: the identity check covers the case where both are null,
		// and equals catches a new but equal range.
		if (range != _composingSpan &&
			(range == null || !range.equals(_composingSpan))) {
			_composingSpan = range;
			setNeedsDisplay();
		}
	}

	@Override
	public void setDuringInsertComposingText(boolean duringInsert) {
		// The IME learns the caret position once a composing insert has finished, not while it is
		// in progress.
		if (!duringInsert) {
			notifyImeCaretPos();
		}
	}

	private boolean isInComposition() {
		return _composingSpan != null;
	}

	@Override
	public TextRange getComposingSpan() {
		return _composingSpan;
	}

	@Override
	public void updateCursorControlerPositions() {

	}

	@Override
	public MazecAction getMazecAction() {
		// Created lazily and bound to this view; after the first call the method never returns
		// null.
		if (null == _mazecAction) {
			_mazecAction = new MazecAction(this);
			
		}
		return _mazecAction;
	}

    @Override
    public TextModel getTextModel() {
		return _textModel;
	}	

	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
        // Handle input chars
        //
        // 文字入力の場合
        int unicodeChar = event.getUnicodeChar();
        // A nonzero unicode char is typed text. C0 controls (0x00–0x1F) and C1 controls
        // (0x80–0x9F) are filtered: members of the newline set become '\n', Tab is consumed
        // without inserting anything, and any other control is left to the framework by returning
        // false.
        if (0 != unicodeChar) {
        	// 出力不能な文字を対象にするが、改行は入れたい・・・
        	if (0 <= unicodeChar && unicodeChar <=0x1F || 0x80 <= unicodeChar && unicodeChar <= 0x9F) {
        		CharacterSet newlineCharacterSet = CharacterSet.newlineCharacterSet();
        		if (newlineCharacterSet.characterIsMember((char) unicodeChar)) {
        			unicodeChar = '\n';
        			
        		} else if (KeyEvent.KEYCODE_TAB == keyCode) {
        			return true;
        		} else {
	        		return false;
	        	}
        	}
        	// Inserts the single character, keeps the caret visible, then reports the new caret
        	// position to the IME and the MazecAction.
        	getTextModel().insertText(String.format("%c", unicodeChar));
        	setNeedsCheckCaretHideOrNot(getSelectedTextRange().getEnd());
			notifySelectedRangeChanged();	// カーソルの移動を通知
			return true;
        	
        // Delete key
        } else if (KeyEvent.KEYCODE_DEL == keyCode) {
			// Delete first ends any reconversion task, then deletes backward, keeps the caret in
			// view and reports the new position.
			this.endReconvertTaskIfNeeded();
			getTextModel().deleteBackward();
        	setNeedsCheckCaretHideOrNot(getSelectedTextRange().getEnd());
    		notifySelectedRangeChanged();
        	return true;
        
        } else {
	    	TextLayoutDirection direction = null;
	    	switch (keyCode) {
	    	case KeyEvent.KEYCODE_DPAD_LEFT:
	    		direction = TextLayoutDirection.Left;
	    		break;
	    	case KeyEvent.KEYCODE_DPAD_RIGHT:
	    		direction = TextLayoutDirection.Right;
	    		break;
	    	case KeyEvent.KEYCODE_DPAD_UP:
	    		direction = TextLayoutDirection.Up;
	    		break;
	    	case KeyEvent.KEYCODE_DPAD_DOWN:
	    		direction = TextLayoutDirection.Down;
	    		break;
	    	}
	    	if (null != direction) {
	    		// Each arrow key steps once from the selection end and collapses the selection
	    		// there, so a selection always becomes a caret.
	    		TextPosition pos = getTextModel().getSelectedTextRange().getEnd();
	    		pos = getTextModel().positionFromPosition(pos, direction, 1);
	    		setSelectedTextRange(new TextRange(pos));
	    		notifySelectedRangeChanged();
	    		return true;
	    	}
	    }
    	
	    return false;
	}
	    
		@Override
	public boolean onKeyUp(int keyCode, KeyEvent event) {
        // Center on the D-pad brings up the soft keyboard; the key counts as consumed even when no
        // input method manager is available.
        if (KeyEvent.KEYCODE_DPAD_CENTER == keyCode) {
            InputMethodManager imm = (InputMethodManager)getContext().getSystemService(Context.INPUT_METHOD_SERVICE);
            if (null != imm) {
                imm.showSoftInput(this, 0);
            }
			return true;
        }

        return false;
}

	/**
	 * Move the caret to the position closest to the specified point.
	 * @param point 
	 */
	public void moveCaretToPoint(PointF point) {
		// The point is in this view's coordinates, as onTouchEvent passes them; the selection
		// collapses to the nearest position.
		TextPosition pos = getTextModel().closestPositionToPoint(point);
		setSelectedTextRange(new TextRange(pos));
		notifySelectedRangeChanged();
	}
	
	private void setSelectedTextRange(TextRange range) {
		TextModel textModel = getTextModel();
		// The old range is captured before the model changes, because the scroll and redraw below
		// need both the old and the new range.
		TextRange curRange = textModel.getSelectedTextRange();
		textModel.setSelectedTextRange(range);
		
		// A non-empty range scrolls to whichever edge moved: the start if it moved, otherwise the
		// end if it moved, and no scroll if neither did. A caret always scrolls to itself.
		if (!range.isEmpty()) {
			if (!curRange.getStart().equals(range.getStart())) {
				scrollRectToVisible(textModel.caretRectInWholeViewForPosition(range.getStart()), false);
			} else if (!curRange.getEnd().equals(range.getEnd())) {
				scrollRectToVisible(textModel.caretRectInWholeViewForPosition(range.getEnd()), false);
			}
		} else {
			scrollRectToVisible(textModel.caretRectInWholeViewForPosition(range.getEnd()), false);
		}
		
		// Invalidates the old range and then the new one: the whole view when a range is
		// non-empty, or only its caret rect when the range is a caret.
		if (!curRange.isEmpty()) {
			setNeedsDisplay();
		} else {
			setNeedsDisplay(textModel.caretRectInWholeViewForPosition(curRange.getEnd()));
		}
		if (!range.isEmpty()) {
			setNeedsDisplay();
		} else {
			setNeedsDisplay(textModel.caretRectInWholeViewForPosition(range.getEnd()));
		}
	}

	public void notifySelectedRangeChanged() {
		MazecAction actions = getMazecAction();
		if (actions != null) {
    		// Gives the MazecAction the strokes before the caret, so its context follows the
    		// caret.
    		actions.notifyCursorChanged(_textModel.getStrokesBeforeCaret());
		}
		
		InputMethodManager imm = (InputMethodManager)getContext().getSystemService(Context.INPUT_METHOD_SERVICE);
		if (imm != null) {
			TextRange range = getSelectedTextRange();
    		// The selection is reported to the IME as a caret at the offset of the range end. The
    		// candidates are -1/-1 with no composition, or the composing start plus its length;
    		// for example, a span at offset 5 with 3 characters gives 5 and 8.
    		int selectionStart = _textModel.offsetFromPosition(
    			_textModel.beginningOfDocument(), range.getEnd());
    		int candidatesStart = -1, candidatesEnd = -1;
    		if (_composingSpan != null) {
    			candidatesStart = _textModel.offsetFromPosition(
    				_textModel.beginningOfDocument(), _composingSpan.getStart());
    			candidatesEnd = candidatesStart +
    				_textModel.offsetFromPosition(_composingSpan.getStart(), _composingSpan.getEnd());
    		}
			imm.updateSelection(this,
				selectionStart, selectionStart,
				candidatesStart, candidatesEnd);
		} 
	}

    /**
     * Refuses while there is no model or a composition is active. When the framework handles the
     * long click, the release that follows is marked to be eaten by onTouchEvent.
     */
    @Override
    public boolean performLongClick() {
    	if (_textModel == null) {
    		return false;
    	}
    	
    	if (isInComposition()) {
    		return false;
    	}
    	
    	if (super.performLongClick()) {
    		_eatTouchRelease = true;
    		return true;
    	}
    	
    	return false;
    }

	public void clearContextMenu() {

		NtEditorWindowController.cancelAllMenus();
	}
	
	/**
	 * Builds the menu in a fixed order, adding only the commands canPerformCommand allows now; the
	 * listener sends the chosen command to handleCommandMenu.
	 */
	public void appearContextMenu() {
		
		ArrayList<UiMenuItem> menuItems = new ArrayList<UiMenuItem>();
		
		if (canPerformCommand(CommandId.Select)) {
			menuItems.add(new UiMenuItem(CommandId.Select, null, R.string.ContextMenu_Select));
		}
		if (canPerformCommand(CommandId.SelectAll)) {
			menuItems.add(new UiMenuItem(CommandId.SelectAll, null, R.string.ContextMenu_SelectAll));
		}
		if (canPerformCommand(CommandId.Cut)) {
			menuItems.add(new UiMenuItem(CommandId.Cut, null, R.string.ContextMenu_Cut));
		}
        if (canPerformCommand(CommandId.Copy)) {
        	menuItems.add(new UiMenuItem(CommandId.Copy, null, R.string.ContextMenu_Copy));
        }
        if (canPerformCommand(CommandId.Paste)) {
        	menuItems.add(new UiMenuItem(CommandId.Paste, null, R.string.ContextMenu_Paste));
        }
		if (canPerformCommand(CommandId.Delete)) {
			menuItems.add(new UiMenuItem(CommandId.Delete, null, R.string.ContextMenu_Remove));
		}

		MenuEventListener listener = new MenuEventListener() {
            
            @Override
            public void onSelect(View view, Object command, Object paras) {
                handleCommandMenu((CommandId)command, paras);
            }
        };
        
		// メニュー表示
		appearContextMenuInPosition(menuItems, listener);
	}
	
	/**
	 * No menu is shown when no command is available. The anchor is the caret rect at the selection
	 * start. A selection that covers several lines widens it to a band the width of the view, from
	 * the start caret's top to the end caret's bottom; a selection on one line joins the two caret
	 * rects.
	 */
	private void appearContextMenuInPosition(ArrayList<UiMenuItem> menuItems, MenuEventListener listener) {
		
		// menu item is zero
		int count = menuItems.size();
		if (count <= 0) {
			return;
		}
		
		TextRange selectedTextRange = getTextModel().getSelectedTextRange();
		RectF rect = getTextModel().caretRectInWholeViewForPosition(selectedTextRange.getStart());
		if (!selectedTextRange.isEmpty()) {
			RectF rect2 = getTextModel().caretRectInWholeViewForPosition(selectedTextRange.getEnd());
			LineTable lineTable = getTextModel().getLineTable();
			int lineIndex1 = lineTable.getLineIndex(selectedTextRange.getStart());
			int lineIndex2 = lineTable.getLineIndex(selectedTextRange.getEnd());
			if (lineIndex1 != lineIndex2) {
				rect = new RectF(0, rect.top, getWidth(), rect2.bottom);
			} else {
				rect.union(rect2);
			}
		}
		
		// leave room below the text
		float baseMargin=35.0f;
		float density = CmUtils.getApplicationContext().getResources().getDisplayMetrics().density;
		rect.bottom += baseMargin * density;
		
		// The rect is rounded out, moved into window coordinates and cut down to this view's
		// globally visible rect before it is passed to the menu.
		Rect rc = new Rect();
		rect.roundOut(rc);
		int[] location = new int[2];
		getLocationInWindow(location);
		rc.offset(location[0], location[1]);
		
		// Clip to the visible region of the view.
		Rect mir = new Rect();
		getGlobalVisibleRect(mir);
		rc.intersect(mir);
		NtEditorWindowController.ShowContextMenu(menuItems, listener, rc);
	}

	private void handleCommandMenu(CommandId commandId, Object paras) {
		switch (commandId) {
			case Copy:
				commandCopy();
				break;
			case Cut:
				commandCut();
				break;
			case Delete:
				commandDelete();
				break;
			case Paste:
				commandPaste();
				break;
			case Select:
				commandSelect();
				break;
			case SelectAll:
				commandSelectAll();
				break;	
		}		
	}

    private enum CommandId {
        Copy,
        Cut,
        Paste,
        Delete,
        Select,
        SelectAll,
    };
    
	/**
	 * Copy and Cut are off in trial mode and otherwise need a non-empty selection; Delete needs a
	 * non-empty selection; Paste depends only on the clipboard; Select and Select All need content
	 * and a collapsed selection.
	 */
	private boolean canPerformCommand(CommandId commandId) {
		boolean result = false;
		switch (commandId) {
			case Copy:
				if (NtTrialManager.getInstance().isTrialMode()) {
					break;
				}
	            result = !getSelectedTextRange().isEmpty();
	            break;
			case Cut:
				if (NtTrialManager.getInstance().isTrialMode()) {
					break;
				}
	            result = !getSelectedTextRange().isEmpty();
				break;
			case Delete:
				result = !getSelectedTextRange().isEmpty();
				break;
            case Paste:
            	result = ClipboardUtils.canPaste();
            	break;
            case Select:
			case SelectAll:
				// Select and SelectAll fall through into default, which only breaks, so the result
				// is kept.
				result = !isContentEmpty() && getSelectedTextRange().isEmpty();
			default:
				break;
		}
		return result;
	}
	
	private void commandCopy()
	{
		// The check is repeated here, so a menu item chosen after the state changed does nothing.
		if (canPerformCommand(CommandId.Copy)) {
			TextModel textModel = getTextModel();
			ClipboardUtils.copy(textModel, textModel.getSelectedTextRange());
		}
	}
	
	private void commandCut()
	{
		if (canPerformCommand(CommandId.Cut)) {
			// The selection is copied before the model cuts it, so the clipboard holds the removed
			// text.
			commandCopy();
			getTextModel().cut();
			notifySelectedRangeChanged();
			clearContextMenu();
		}
	}
	
	private void commandPaste()
	{
		// Ignored during composition. Stroke data is preferred over plain text; when
		// getPasteContent fails, nothing changes and the menus stay open.
		if (isInComposition()) {
			return;
		}

		ClipboardUtils.PasteContent pc = new ClipboardUtils.PasteContent();
		if (ClipboardUtils.getPasteContent(pc)) {
			if (null != pc.swsArray) {
				getTextModel().paste(pc.swsArray);
			} else if (null != pc.plainText) {
				getTextModel().paste(pc.plainText);
			}
			
			setNeedsCheckCaretHideOrNot(getSelectedTextRange().getEnd());
			notifySelectedRangeChanged();
			clearContextMenu();
		}
	}
	
	private void commandDelete()
	{
		// Offered only with a non-empty selection, and uses the model's deleteBackward on it.
		if (canPerformCommand(CommandId.Delete)) {
			getTextModel().deleteBackward();
			notifySelectedRangeChanged();
		}
	}

	private void commandSelect()
	{
		TextModel textModel = getTextModel();
		// Selects the character range at the selection start when there is one; a null range
		// leaves the selection as it was.
		TextRange wordRange = textModel.characterRangeAtPosition(textModel.getSelectedTextRange().getStart());
		if (wordRange != null) {
			textModel.setSelectedTextRange(wordRange);
		}
		notifySelectedRangeChanged();
		setNeedsDisplay();

		// Shows the selection handles. The menu is reopened in a posted runnable, so it is built
		// after this menu callback returns and sees the new selection.
		_selectionModifierCursorController.show();
		post(new Runnable() {
			@Override
			public void run() {
				appearContextMenu();
			}
		});
	}

	private void commandSelectAll()
	{
		// Changes the model's own range object in place rather than going through
		// setSelectedTextRange, so nothing scrolls and the redraw is requested explicitly.
		TextRange textRange = getTextModel().getSelectedTextRange();
		textRange.setEmpty(false);
		textRange.setStart(getTextModel().beginningOfDocument());
		textRange.setEnd(getTextModel().endOfDocument());
		textRange.setSelectedAll(true);
		
		notifySelectedRangeChanged();
		setNeedsDisplay();

		_selectionModifierCursorController.show();
		post(new Runnable() {
			@Override
			public void run() {
				appearContextMenu();
			}
		});
	}

    @Override
    public boolean onTouchEvent(MotionEvent event) {
    	int actionMasked = event.getActionMasked();
    	// super.onTouchEvent runs first, so click and long-click detection still happen; a view
    	// that is focusable in touch mode can also take focus there on ACTION_UP, and the
    	// isFocused check below sees that.
    	boolean superResult = super.onTouchEvent(event);
    	
    	if (null == _textModel) {
    		return superResult;
    	}
    	
    	// The release that ends a handled long press is dropped, so the menu's selection is not
    	// replaced by a caret at the finger.
    	if (_eatTouchRelease && MotionEvent.ACTION_UP == actionMasked) {
    		_eatTouchRelease = false;
    		return superResult;
    	}
    	
    	boolean handled = false;

    	boolean isReleased = (MotionEvent.ACTION_UP == actionMasked && isFocused());

    	// Only a release on a focused view places the caret. During composition the release is
    	// consumed and the caret stays where it is.
    	if (isReleased) {
			if (isInComposition()) {
				return true;
			}
			PointF passBy = new PointF(event.getX(), event.getY());
			moveCaretToPoint(passBy);
			showSoftInput();

			onTapUpEvent();
    		handled = true;
		}
		
    	return  handled || superResult;
    }

    /**
     * Returns whether the IME accepted the request; it is false when no input method manager is
     * available.
     */
    public boolean showSoftInput() {
    	boolean result = false;
        InputMethodManager imm = (InputMethodManager)getContext().getSystemService(Context.INPUT_METHOD_SERVICE);
        if (null != imm) {
                result = imm.showSoftInput(this, 0);
        }
        return result;
    }    
    
    /**
     * Hides the keyboard through the window token; the result is false when no input method
     * manager is available.
     */
    public boolean hideSoftInput() {
    	boolean result = false;
    	InputMethodManager imm = (InputMethodManager)getContext().getSystemService(Context.INPUT_METHOD_SERVICE);
    	if (null != imm) {
    		result = imm.hideSoftInputFromWindow(getWindowToken(), 0);
    	}
    	return result;
    }
    
	private void onTapUpEvent() {
		// A tap that leaves a caret swaps the selection handles for the insertion handle; a
		// non-empty selection keeps the handles it has.
		if (getSelectedTextRange().isEmpty()) {
			hideSelectionModifierCursorController();
			_insertionPointCursorController.show();
		}
	}
    
	public void hideControllers() {
		hideInsertionPointCursorController();
		hideSelectionModifierCursorController();
	}

	/**
	 * The showing check happens now, but the hide is queued through CmTaskManager to run on the UI
	 * thread later.
	 */
	public void hideInsertionPointCursorController() {
		if (_insertionPointCursorController.isShowing()) {
			CmTaskManager.getInstance().runOnUIThreadAsync(new Runnable() {
				@Override
				public void run() {
					_insertionPointCursorController.hide();
				}
			});
		}
	}

	@Override
	public void hideSelectionModifierCursorController() {
		if (_selectionModifierCursorController.isShowing()) {
			CmTaskManager.getInstance().runOnUIThreadAsync(new Runnable() {
				@Override
				public void run() {
					_selectionModifierCursorController.hide();
				}
			});
		}
	}    
        
	/**
	 * The shared base of both controllers. getHysteresisPosition makes line changes sticky while a
	 * handle is dragged: moving down one line needs the point to pass the midpoint of that line,
	 * and moving up needs it above the top quarter of the current line, which selects the line
	 * just above. For example, with the current line at y 100 and height 40, y 105 selects the
	 * line above and y 115 stays. The position along the chosen line comes from x.
	 */
	private abstract class CursorController implements ViewTreeObserver.OnTouchModeChangeListener {
		abstract void show();
        abstract void hide();
        abstract boolean isShowing();
        abstract void updatePosition(HandleView handle, PointF pt);
        abstract void updatePosition();
        
        TextPosition getHysteresisPosition(PointF mrPt, TextPosition baseCompPos) {
			LineTable lineTable = getTextModel().getLineTable();
			int lineIndex = lineTable.getLineIndexForVertical(mrPt.y);
			int currentLineIndex = lineTable.getLineIndex(baseCompPos);
			if (lineIndex == (currentLineIndex + 1)) {
				LineInfo lineInfo = lineTable.getLineInfoAtIndex(lineIndex);
				if (mrPt.y < (lineInfo.origin.y + ((lineInfo.size.height) / 2.0f))) {
					lineIndex = currentLineIndex;
				}
			} else if (0 < currentLineIndex) {
				LineInfo lineInfo = lineTable.getLineInfoAtIndex(currentLineIndex);
				if (mrPt.y < (lineInfo.origin.y + (lineInfo.size.height / 4.0f))) {
					lineIndex = currentLineIndex - 1;
				}
			}
			return lineTable.getPositionForHorizontal(lineIndex, mrPt.x, getTextModel());
		}
	};
	
    private class InsertionPointCursorController extends CursorController implements TextViewPositionListener {
    	/**
    	 * A shown insertion handle fades out 3000 ms after it is shown or last dragged.
    	 */
    	private final static int DELAY_BEFORE_FADE_OUT = 3000;

        // The cursor controller images
        private final HandleView mHandle;
        private final Runnable mHider = new Runnable() {
			@Override
			public void run() {
				hide();
			}
        };

        InsertionPointCursorController() {
            mHandle = new HandleView(this, HandleView.CENTER);
        }

        @Override
        public void show() {
        	// No handle appears during composition; a second show while one is visible does not
        	// restart the fade timer.
        	if (isInComposition()) {
        		return;
        	}
        	if (isShowing()) {
        		return;
        	}
            getPositionListener().addSubscriber(this);
            updatePosition();
            mHandle.show();

            hideDelayed(DELAY_BEFORE_FADE_OUT);
        }

        @Override
        public void hide() {
            // Cancels the pending fade and stops the per-frame repositioning, so a hidden handle
            // costs nothing.
            mHandle.hide();

            removeCallbacks(mHider);

            getPositionListener().removeSubscriber(this);
        }


        private void hideDelayed(int msec) {
            removeCallbacks(mHider);
            postDelayed(mHider, msec);
        }

		@Override
        public boolean isShowing() {
            return mHandle.isShowing();
        }

        @Override
        public void updatePosition() {
            // The handle follows the selection end; for a caret the start and the end are the same
            // position.
            TextPosition se = getSelectedTextRange().getEnd();
            
            mHandle.positionAtCursor(se, true);
        }

        @Override
        public void updatePosition(HandleView handle, PointF pt) {
        	TextModel textModel = getTextModel();
            TextPosition se = textModel.getSelectedTextRange().getStart();
            TextPosition hystersisCoordinate = getHysteresisPosition(pt, se);
            if (hystersisCoordinate.compareTo(se) != 0) {
        		setSelectedTextRange(new TextRange(hystersisCoordinate));
        		notifySelectedRangeChanged();
        		updatePosition();
        	}
            hideDelayed(DELAY_BEFORE_FADE_OUT);
        }
        
        @Override
        public void onTouchModeChanged(boolean isInTouchMode) {
            if (!isInTouchMode) {
                hide();
            }
        }
    }

    /**
     * Controls two handles that bound the selection. The showing state is a flag of its own,
     * because a handle whose position falls outside the view stays dismissed while the controller
     * is still active.
     */
    private class SelectionModifierCursorController extends CursorController implements TextViewPositionListener {
        // The cursor controller images
        private HandleView mStartHandle;
        private HandleView mEndHandle;
		private boolean mIsShowing;

        SelectionModifierCursorController() {
            mStartHandle = new HandleView(this, HandleView.LEFT);
            mEndHandle = new HandleView(this, HandleView.RIGHT);
        }

        @Override
        public void show() {
        	if (isInComposition()) {
        		return;
        	}
        	if (isShowing()) {
        		return;
        	}
        	
            getPositionListener().addSubscriber(this);

            // Set before updatePosition, because that method returns early while the flag is
            // false.
            mIsShowing = true;
            
            updatePosition();
            
            mStartHandle.show();
            mEndHandle.show();
            
            //** Hide the IP controller.
            hideInsertionPointCursorController();
        }

        @Override
        public void hide() {
            mStartHandle.hide();
            mEndHandle.hide();
            
            mIsShowing = false;

            getPositionListener().removeSubscriber(this);
        }

        @Override
        public boolean isShowing() {
            return mIsShowing;
        }

        @Override
        public void updatePosition() {
            if (!isShowing()) {
                return;
            }

            TextPosition start = getSelectedTextRange().getStart();
            TextPosition end = getSelectedTextRange().getEnd();

           	mStartHandle.positionAtCursor(start, true);
           	mEndHandle.positionAtCursor(end, true);
        }

        @Override
        public void updatePosition(HandleView handle, PointF pt) {
        	TextRange textRange = getSelectedTextRange();
            TextPosition start = textRange.getStart();
            TextPosition end = textRange.getEnd();
            // The hysteresis is measured from the edge that belongs to the dragged handle.
            TextPosition pos = getHysteresisPosition(pt, (handle == mStartHandle) ? start: end);

            TextRange range = null;
            if (handle == mStartHandle) {
            	if (pos.compareTo(start) == 0) {
            		return;
            	}
            	// The start may not pass one position before the end. For example, with the end at
            	// offset 10, a start dragged to 12 is clamped to 9.
            	TextPosition lastStartAllowed = getTextModel().positionFromPosition(end, -1);
            	if (1 == pos.compareTo(lastStartAllowed)) {
            		pos = lastStartAllowed;
            	}
            	range = new TextRange(pos, end);
            	
            } else {
            	if (pos.compareTo(end) == 0) {
            		return;	
            	}
            	// The end may not come before one position after the start, so the selection never
            	// collapses or reverses while a handle is dragged.
            	TextPosition firstEndAllowed = getTextModel().positionFromPosition(start, 1);
            	if (-1 == pos.compareTo(firstEndAllowed)) {
            		pos = firstEndAllowed;
            	}
            	range = new TextRange(start, pos);
            }
    		setSelectedTextRange(range);
    		notifySelectedRangeChanged();
        }
        
        @Override
        public void onTouchModeChanged(boolean isInTouchMode) {
            if (!isInTouchMode) {
                hide();
            }
        }
    }
  
	/**
	 * A handle image shown in its own PopupWindow. mPositionX and mPositionY are the top-left of
	 * the handle in host-view coordinates, and the hotspot is the point in the image that lines up
	 * with the caret.
	 */
	private class HandleView extends View {
        /**
         * Handle for the insertion point.
         */
        public static final int CENTER = 1;
        /**
         * Handle for the start of the selected range.
         */
        public static final int LEFT = 0;
        /**
         * Handle for the end of the selected range.
         */
        public static final int RIGHT = 2;

        private Drawable mDrawable;
        private PopupWindow mContainer;
        private int mPositionX;
        private int mPositionY;
        private CursorController mController;
        private boolean mIsDragging;
        private float mTouchToWindowOffsetX;
        private float mTouchToWindowOffsetY;
        
        private float mHotspotX;
        private float mHotspotY;
        private float mTouchOffsetY;
        private int mLastParentX;
        private int mLastParentY;
        
		private int mHeight;
        
        Rect mTempRect;
        
        public HandleView(CursorController controller, int orientation) {
            super(TextUnitEdit.this.getContext());
            mController = controller;
            mContainer = new PopupWindow(getContext());
            mContainer.setAnimationStyle(R.style.TextHandleAnimation);
            mContainer.setBackgroundDrawable(null);
            mContainer.setClippingEnabled(false);
            setOrientation(orientation);
        }
        
        /**
         * Select the handle image and hotspot for the given orientation.
         * 
         * @param orientation LEFT, CENTER or RIGHT
         */
        public void setOrientation(int orientation) {
        	// Handles share one drawable per orientation. For a 56 px wide image the hotspot x is
        	// 48 for LEFT, 8 for RIGHT and 28 for CENTER. The touch offset is 30% of the image
        	// height upward, so the drag point lies above the handle's top edge, inside the text
        	// line.
        	Drawable picture = null;
            switch (orientation) {
            case LEFT: {
            		if (null == _selectHandleLeft) {
            			_selectHandleLeft = getContext().getResources().getDrawable(R.drawable.text_sel_cur_l);
            		}
            		picture = _selectHandleLeft;
            		mHotspotX = picture.getIntrinsicWidth() * 48 / 56.0f;
            		break;
            	}

            case RIGHT: {
	            	if (null == _selectHandleRight) {
	            		_selectHandleRight = getContext().getResources().getDrawable(R.drawable.text_sel_cur_r);
	            	}
	            	picture = _selectHandleRight;
	                mHotspotX = picture.getIntrinsicWidth() * 8 / 56.0f;
	            	break;
            	}
            	
            case CENTER:
            default: {
            		if (null == _selectHandleCenter) {
            			_selectHandleCenter = getContext().getResources().getDrawable(R.drawable.text_ins_cur);
            		}
            		picture = _selectHandleCenter;
	                mHotspotX = picture.getIntrinsicWidth() / 2.0f;
            		break;
            	}
            }
            mDrawable = picture;
            mHeight = mDrawable.getIntrinsicHeight();
            mTouchOffsetY = -mDrawable.getIntrinsicHeight() * 0.3f;
            mHotspotY = 0;
            invalidate();
        }

        @Override
        public void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
            // Sized to the drawable, so the popup is exactly as big as the image.
            setMeasuredDimension(mDrawable.getIntrinsicWidth(),
                                 mDrawable.getIntrinsicHeight());
        }

        public void show() {
        	// A handle whose hotspot is outside the visible part of the host is dismissed instead
        	// of shown.
        	if (!isPositionVisible()) {
        		hide();
        		return;
        	}
        	
            mContainer.setContentView(this);
            final int[] coords = mTempCoords;
            TextUnitEdit.this.getLocationInWindow(coords);
            final int x = coords[0] + mPositionX;
            final int y = coords[1] + mPositionY;
            // The popup is placed at the host's window origin plus the handle offset, with no
            // gravity.
            mContainer.showAtLocation(TextUnitEdit.this, 0, x, y);
        }
    
        public void hide() {
        	mIsDragging = false;
            mContainer.dismiss();
        }
        
        public boolean isShowing() {
            return mContainer.isShowing();
        }
    
        private boolean isPositionVisible() {
            // Always show a dragging handle.
            if (mIsDragging) {
                return true;
            }

            final TextUnitEdit hostView = TextUnitEdit.this;
            final int left = 0;
            final int right = hostView.getWidth();
            final int top = 0;
            final int bottom = hostView.getHeight();

            if (mTempRect == null) {
                mTempRect = new Rect();
            }
            final Rect clip = mTempRect;
            clip.left = left;
            clip.top = top;
            clip.right = right;
            clip.bottom = bottom;

            final ViewParent parent = hostView.getParent();
            // The host's visible rect comes from its parent chain; no parent, or a host with no
            // visible part, counts as not visible.
            if (parent == null || !parent.getChildVisibleRect(hostView, clip, null)) {
                return false;
            }

            final int[] coords = mTempCoords;
            hostView.getLocationInWindow(coords);
            final int posX = coords[0] + mPositionX + (int) mHotspotX;
            final int posY = coords[1] + mPositionY + (int) mHotspotY;

            return posX >= clip.left && posX <= clip.right &&
                    posY >= clip.top && posY <= clip.bottom;
        }
        
    	// Transient working buffer for window coordinates.
        final int[] mTempCoords = new int[2];
        
        /**
         * Moves an open popup or shows a closed one; a hidden position dismisses it. While
         * dragging, if the host has moved in the window since the last update, the touch offsets
         * shift by the same amount: a host that scrolls from window y 300 to 280 changes the y
         * offset by -20, so the handle stays under the finger.
         */
        private void moveTo(int x, int y) {
            mPositionX = x;
            mPositionY = y;
            if (isPositionVisible()) {
                int[] coords = null;
                if (mContainer.isShowing()) {
                	coords = mTempCoords;
                	TextUnitEdit.this.getLocationInWindow(coords);
                	final int left = coords[0] + x;
                	final int right = left + (getRight() - getLeft());
                	final int top = coords[1] + y;
                	final int bottom = top + (getBottom() - getTop());
                			mContainer.update(left, top, right - left, bottom - top);
                } else {
                	show();
                }
                if (mIsDragging) {
        			int[] coords2 = coords;
        			if (null == coords2) {
        				coords2 = mTempCoords;
        				TextUnitEdit.this.getLocationInWindow(coords2);
        			}
        			if (coords2[0] != mLastParentX || coords2[1] != mLastParentY) {
	        			mTouchToWindowOffsetX += coords2[0] - mLastParentX;
	        			mTouchToWindowOffsetY += coords2[1] - mLastParentY;
	        			mLastParentX = coords2[0];
	        			mLastParentY = coords2[1];
                    }
                }
        	} else {
        		hide();
        	}
        }

        @Override
        public void onDraw(Canvas c) {
            // The image is stretched to the view's bounds, which onMeasure set to its intrinsic
            // size.
            mDrawable.setBounds(0, 0, getRight() - getLeft(), getBottom() - getTop());
            mDrawable.draw(c);
        }
        
        @Override
        public boolean onTouchEvent(MotionEvent ev) {
            switch (ev.getAction() & MotionEvent.ACTION_MASK) {
            
            // Records the offset from the finger to the handle position in raw coordinates and the
            // host's window origin, which moveTo needs to correct for scrolling, then closes any
            // menu.
            case MotionEvent.ACTION_DOWN: {
                final float rawX = ev.getRawX();
                final float rawY = ev.getRawY();
                mTouchToWindowOffsetX = rawX - mPositionX;
                mTouchToWindowOffsetY = rawY - mPositionY;
                // Work out the current parent origin.
                final int[] coords = mTempCoords;
                TextUnitEdit.this.getLocationInWindow(coords);
                mLastParentX = coords[0];
                mLastParentY = coords[1];
                mIsDragging = true;
            	clearContextMenu();
            }
            break;

            case MotionEvent.ACTION_MOVE: {
            	if (!isInComposition()) {
	                final float rawX = ev.getRawX();
	                final float rawY = ev.getRawY();
	                // Turns the finger back into the hotspot point in host coordinates, lifted by
	                // the touch offset, and lets the controller change the selection from it.
	                // Moves are ignored during composition.
	                final float newPosX = rawX - mTouchToWindowOffsetX + mHotspotX;
	                final float newPosY = rawY - mTouchToWindowOffsetY + mHotspotY + mTouchOffsetY;
	                mController.updatePosition(this, new PointF(newPosX, newPosY));
            	}
            }
            break;

            case MotionEvent.ACTION_UP:
            case MotionEvent.ACTION_CANCEL: {
	           	// Releasing a selection handle reopens the context menu for the new range; the
	           	// event is always consumed.
	           	if (mController instanceof SelectionModifierCursorController) {
	           		appearContextMenu();
	        	}
	        	mIsDragging = false;
            }
            break;
            }
            return true;
        }

        public boolean isDragging() {
            return mIsDragging;
        }

        void positionAtCursor(final TextPosition position, boolean onBottomSide) {
            final int width = mDrawable.getIntrinsicWidth();
            final int height = mDrawable.getIntrinsicHeight();
            RectF caretRect = getTextModel().caretRectInWholeViewForPosition(position);
        	Rect temp = sCursorControllerTempRect;
            // The handle's hotspot x lines up with the caret's center, and its top edge sits on
            // the caret's bottom or a handle's height above the caret's top. For example, with a
            // caret center x of 100 and a hotspot of 48, the left edge is at 52.
            temp.left = (int)(caretRect.centerX() - mHotspotX);
            temp.top = (int)((onBottomSide) ? caretRect.bottom: caretRect.top - mHeight);
            temp.right = temp.left + width;
            temp.bottom = temp.top + height;
            moveTo(temp.left, temp.top);
        }
    }

}
