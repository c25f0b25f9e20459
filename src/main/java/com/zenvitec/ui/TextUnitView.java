/*
 * Renders a TextModel through a TextSprite and acts as the model's unitControllerDelegate.
 * setTextModel detaches any previous model, creates a sprite for the new one and requests layout.
 * onMeasure, when the width spec is EXACTLY, pushes that width into the model, rebuilds its line
 * table and sizes the sprite from the model's height, and onDraw paints the sprite. Of the
 * delegate callbacks, only the two minimum-size checks change state; the rest are empty or return
 * fixed values. A static factory builds chat-styled models, and a one-item context menu copies the
 * text.
 */
package com.zenvitec.ui;

import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Rect;
import android.util.AttributeSet;
import android.view.View;

import com.zenvitec.cm.EdgeInsets;
import com.zenvitec.cm.IAction1;
import com.zenvitec.cm.SizeF;
import com.zenvitec.df.controller.GeometricProps;
import com.zenvitec.df.model.IModel;
import com.zenvitec.df.sprite.CanvasContext;
import com.zenvitec.noteanytime.R;
import com.zenvitec.nt.NtEditorWindowController;
import com.zenvitec.nt.NtNoteController;
import com.zenvitec.un.text.ClipboardUtils;
import com.zenvitec.un.text.IUnTextUnitDelegate;
import com.zenvitec.un.text.UnTextUnit;
import com.zenvitec.un.text.hotspot.HotSpotLocation;
import com.zenvitec.un.text.model.ColorComponent;
import com.zenvitec.un.text.model.MMJEdTrdParagraphMark;
import com.zenvitec.un.text.model.RuledLineStyle;
import com.zenvitec.un.text.model.TextModel;
import com.zenvitec.un.text.model.TextPosition;
import com.zenvitec.un.text.model.UnitBorderStyle;
import com.zenvitec.un.text.model.UnitStyles;
import com.zenvitec.un.text.model.attr.Attributes;
import com.zenvitec.un.text.model.paragtable.ParagraphInfo;
import com.zenvitec.un.text.sprite.TextSprite;

import java.util.ArrayList;
import java.util.List;

/**
 * テキストモデルを TextSprite で描画する View。
 */
public class TextUnitView extends View implements IUnTextUnitDelegate  {

	/**
	 * Null until setTextModel runs; onMeasure and onDraw fall back to default View behaviour while
	 * it is null.
	 */
	private TextModel _textModel;
	private TextSprite _textSprite;
	/**
	 * Pixel size from the fontSize XML attribute; it stays 0 when the attribute is absent or the
	 * view is created from code, and 0 means no font override.
	 */
	private float _fontSize;

	/**
	 * @param context
	 * @param attrs
	 * @param defStyle
	 */
	public TextUnitView(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
		this.init(context, attrs);
	}

	/**
	 * @param context
	 * @param attrs
	 */
	public TextUnitView(Context context, AttributeSet attrs) {
		super(context, attrs);
		this.init(context, attrs);
	}

	/**
	 * @param context
	 */
	public TextUnitView(Context context) {
		super(context);
		this.init(context, null);		
	}
	private void init(Context context, AttributeSet attrs){
		if (context != null && attrs != null ) {
			// getDimensionPixelSize converts the attribute to whole pixels, with 0 as the default.
			TypedArray a = context.obtainStyledAttributes(attrs, R.styleable.TextUnitView);
			_fontSize = a.getDimensionPixelSize(R.styleable.TextUnitView_fontSize, 0);
		}
		// Forces software rendering for this view.
		this.setLayerType(View.LAYER_TYPE_SOFTWARE, null);
	}	
	/**
	 * 
	 * @param textModel
	 */
	public void setTextModel(TextModel textModel) {
		// The previous model's delegate is cleared, so it no longer calls back into this view
		// after being replaced.
		if (_textModel != null) _textModel.unitControllerDelegate = null;
		// Width is reset to 0 here; the real width is supplied by the measure pass requested
		// below.
		textModel.setProperty("width", 0);
		_textModel = textModel;
		// Self-adjusting width is turned off because this view's measured width drives the model's
		// width.
		_textModel.unitWidthSelfAdjustment = false;
		// The XML font size overrides the model's style only when it is positive.
		if (0 < _fontSize)  {
			_textModel.setUnitStyles(new UnitStyles(){{fontSize = _fontSize;}}, true);
		}
		// A new sprite is created for each model, so the sprite never keeps state from a previous
		// model.
		_textSprite = new TextSprite();
		_textSprite.setTextModel(_textModel);
		_textModel.unitControllerDelegate = this;	
		// Requesting layout triggers onMeasure, which applies the current width to the new model.
		this.requestLayout();
	}
	@Override
	protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {

        // The EXACTLY check is made on the width spec's mode.
        final int heightMode = MeasureSpec.getMode(widthMeasureSpec);

        if (_textModel != null && MeasureSpec.EXACTLY == heightMode) { // 親ViewあるときはTextViewの特性で幅が入ってくる。層Modeの時のみあとの処理をする
        	int width = MeasureSpec.getSize(widthMeasureSpec);
        	// A zero width is skipped, and the line table is rebuilt only when the width changes.
        	// For example, a spec of 600 with unit width 0 sets width to 600, remakes the lines
        	// and invalidates.
        	if ( 0 != width && _textModel.getUnitWidth() != width) {
        		_textModel.setProperty("width", width);
        		_textModel.needsRemakeLineTable( null, true );
        		this.invalidate();
        	}
        	// For example, a unit height of 120.7 truncates to 120; with a suggested minimum of 0
        	// the height is 120.
        	int height = Math.max((int)_textModel.getUnitHeight(), getSuggestedMinimumHeight()); //TODO model 変更があった場合は onMeasureを読んではいけない。
            _textSprite.setWidth(width);
            // A zero width also gives the sprite zero height, so nothing is drawn at that size.
            _textSprite.setHeight(0 != width ? height : 0 );
        	this.setMeasuredDimension(width , height);
        } else {
        	this.setMeasuredDimension(getDefaultSize(getSuggestedMinimumWidth(), widthMeasureSpec),
                    getDefaultSize(getSuggestedMinimumHeight(), heightMeasureSpec));        	
        }
    }
	@Override
	protected void onDraw(Canvas canvas) {
		if (_textModel == null) {
			super.onDraw(canvas); //TODO 背景色などをデザインで決めたい場合はここで描く
		} else {
			// A fresh CanvasContext wraps the platform canvas on each draw before the sprite
			// paints into it.
			CanvasContext c = new CanvasContext();
			c.setCanvas(canvas);
			_textSprite.paint(c);		
		}
	}
	/**
	 * コピーのコンテキストメニューを表示する。
	 */
	public void appearContextMenu() {
		ArrayList<UiMenuItem> menuItems = new ArrayList<UiMenuItem>();
		menuItems.add(new UiMenuItem(null, null, R.string.ContextMenu_Copy ));
		// The menu has only the Copy item, so any selection copies, whatever item object is
		// passed.
		MenuEventListener menuListener = new MenuEventListener() {
			@Override
			public void onSelect( View anchor, Object objectMenuItem, Object param ) {
				// objectMenuItem がnullでこなければEditBoxでは対応できない
				copy();
			}
		};
        // The view's on-screen visible rectangle is given as the anchor for the context menu.
        Rect activeRect = new Rect();
        this.getGlobalVisibleRect(activeRect);
		NtEditorWindowController.ShowContextMenu(menuItems, menuListener, activeRect);
	}

	private void copy() {
		// The whole current model is passed to the clipboard helper.
		ClipboardUtils.copy(_textModel, null);
	}
	
	/**
	 * チャット用テキストユニットを生成する。
	 * @param text 初期テキスト。改行を含むこともある。
	 * @return チャット用テキストモデル。
	 */
	public static TextModel createTextModelForChat( String text ) {

		// Returns null when no editor instance exists; otherwise the model is built with the main
		// sheet's model manager and text unit settings.
		NtEditorWindowController editor = NtEditorWindowController.getInstance();
		if ( editor == null )	return null;
        NtNoteController note = editor.getMainSheet();
        TextModel textModel = (TextModel)UnTextUnit.createNewTextModelFromPlainText(text, note.getModelManager(), note.getTextUnitSettings(), false); 

        // Fixed chat style: 12 font size, opaque black text on opaque white, line height 1.2, no
        // ruled lines or border, and fractional padding insets.
        textModel.setUnitStyles(new UnitStyles(){{
			fontFamilyName = "";
			fontSize = 12f;
			charColor = Color.argb(255, 0, 0, 0);
			bgColor = Color.argb(255, 255, 255, 255);
			lineHeight = 1.2f;
			ruledLineStyle = RuledLineStyle.None;
			unitBorderStyle = UnitBorderStyle.None;
			paddingRect = new EdgeInsets(0.2f, 0.25f, 0.2f, 0.25f);
		}});
        // Self-adjusting width is off, matching what setTextModel enforces.
        textModel.unitWidthSelfAdjustment = false;

        return textModel;
	}
	/** 
	 * @see com.zenvitec.un.text.IUnTextUnitDelegate#adjustWidthInsidePaper(float)
	 */
	@Override
	public float adjustWidthInsidePaper(float maxWidth) {
		// Always returns 0 whatever the maximum width.
		return 0;
	}

	/** 
	 * @see com.zenvitec.un.text.IUnTextUnitDelegate#setNeedsDisplay()
	 */
	@Override
	public void setNeedsDisplay() {
		//snip TextViewのonDrawは呼ぶ側が行う
	}
	
	/** 
	 * @see com.zenvitec.un.text.IUnTextUnitDelegate#setNeedsDisplayFrom(com.zenvitec.un.text.model.TextPosition)
	 */
	@Override
	public void setNeedsDisplayFrom(final TextPosition positionEdited) {
		
	}

	/** 
	 * @see com.zenvitec.un.text.IUnTextUnitDelegate#remakeLineTableBefore()
	 */
	@Override
	public void remakeLineTableBefore() {
		
	}

	/** 
	 * @see com.zenvitec.un.text.IUnTextUnitDelegate#remakeLineTableAfter()
	 */
	@Override
	public void remakeLineTableAfter() {
		
	}

	/** 
	 * @see com.zenvitec.un.text.IUnTextUnitDelegate#didEndMakingLineTable()
	 */
	@Override
	public void didEndMakingLineTable() {
		
	}

	/** 
	 * @see com.zenvitec.un.text.IUnTextUnitDelegate#shareSendTextUnitData()
	 */
	@Override
	public void shareSendTextUnitData() {
		
	}

	/** 
	 * @see com.zenvitec.un.text.IUnTextUnitDelegate#delayShareSendTextUnitDataAfterUndoOrRedo(boolean)
	 */
	@Override
	public void delayShareSendTextUnitDataAfterUndoOrRedo(boolean rebuildModel) {
		
	}

	/** 
	 * @see com.zenvitec.un.text.IUnTextUnitDelegate#changedUnitStyle(com.zenvitec.un.text.model.UnitStyles)
	 */
	@Override
	public void changedUnitStyle(final UnitStyles unitStyles) {
		
	}

	/** 
	 * @see com.zenvitec.un.text.IUnTextUnitDelegate#changedTextModelModified(boolean)
	 */
	@Override
	public void changedTextModelModified(boolean isTargetTextModel) {
		
	}

	/** 
	 * @see com.zenvitec.un.text.IUnTextUnitDelegate#checkUnitMinSize(com.zenvitec.cm.SizeF)
	 */
	@Override
	public void checkUnitMinSize(final SizeF unitMinSize) {
        // For example, a minimum height of 33.2 rounds up to 34; if the suggested minimum is 40
        // the height becomes 40. The model property and sprite height are both updated, and
        // requestLayout makes onMeasure pick up the new height.
        int height = Math.max((int) Math.ceil(unitMinSize.height), this.getSuggestedMinimumHeight());
        _textModel.setProperty("height", height);
        _textSprite.setHeight(height);
        this.requestLayout();
	}

	/** 
	 * @see com.zenvitec.un.text.IUnTextUnitDelegate#checkUnitMinSizeOnInit(com.zenvitec.cm.SizeF)
	 */
	@Override
	public void checkUnitMinSizeOnInit(final SizeF unitMinSize) {
        // Unlike checkUnitMinSize, only the model's height is set; the sprite height and layout
        // are left for the next onMeasure.
        int height = Math.max((int) Math.ceil(unitMinSize.height), this.getSuggestedMinimumHeight());
        _textModel.setProperty("height", height);
	}

	/** 
	 * @see com.zenvitec.un.text.IUnTextUnitDelegate#removeSpellErrorLocations(com.zenvitec.un.text.model.TextPosition)
	 */
	@Override
	public void removeSpellErrorLocations(TextPosition positionEdited) {
		
	}

	/** 
	 * @see com.zenvitec.un.text.IUnTextUnitDelegate#getHotSpotLocations()
	 */
	@Override
	public List<HotSpotLocation> getHotSpotLocations() {
		// No hot spots are provided, and isVisibleHotSpots below always reports false.
		return null;
	}

	/** 
	 * @see com.zenvitec.un.text.IUnTextUnitDelegate#setHotSpotLocations(java.util.List)
	 */
	@Override
	public void setHotSpotLocations(List<HotSpotLocation> value) {
		
	}

	/** 
	 * @see com.zenvitec.un.text.IUnTextUnitDelegate#isVisibleHotSpots()
	 */
	@Override
	public boolean isVisibleHotSpots() {
		return false;
	}

	/** 
	 * @see com.zenvitec.un.text.IUnTextUnitDelegate#checkSpellingAt(com.zenvitec.un.text.model.TextPosition, com.zenvitec.cm.IAction1)
	 */
	@Override
	public void checkSpellingAt(TextPosition positionEdited, IAction1<List<HotSpotLocation>> onCompletedAction) {
		
	}

	/** 
	 * @see com.zenvitec.un.text.IUnTextUnitDelegate#overrideAttributesByStyleBar(com.zenvitec.un.text.model.attr.Attributes)
	 */
	@Override
	public Attributes overrideAttributesByStyleBar(
			Attributes editingAttributes) {
		// The editing attributes are returned unchanged, with no style-bar overrides.
		return editingAttributes;
	}

	/** 
	 * @see com.zenvitec.un.text.IUnTextUnitDelegate#hasTag(MMJEdTrdParagraphMark, com.zenvitec.un.text.model.paragtable.ParagraphInfo)
	 */
	@Override
	public boolean hasTag(MMJEdTrdParagraphMark kind, ParagraphInfo paragInfo) {
		return false;
	}

	/** 
	 * @see com.zenvitec.un.text.IUnTextUnitDelegate#updateCursorControlerPositions()
	 */
	@Override
	public void updateCursorControlerPositions() {
		
	}

	/** 
	 * @see com.zenvitec.un.text.IUnTextUnitDelegate#hideSelectionModifierCursorController()
	 */
	@Override
	public void hideSelectionModifierCursorController() {
		
	}

	/** 
	 * @see com.zenvitec.un.text.IUnTextUnitDelegate#applyBackgroundColorToMazec()
	 */
	@Override
	public void applyBackgroundColorToMazec() {
		
	}

	/** 
	 * @see com.zenvitec.un.text.IUnTextUnitDelegate#transcribeUnitBorderStyle(com.zenvitec.un.text.model.UnitBorderStyle)
	 */
	@Override
	public UnitBorderStyle transcribeUnitBorderStyle(UnitBorderStyle style) {
		// The border style is returned as given, without transcription.
		return style;
	}

	/** 
	 * @see com.zenvitec.un.text.IUnTextUnitDelegate#getGeometricUndoOrRedo(com.zenvitec.df.controller.GeometricProps)
	 */
	@Override
	public GeometricProps getGeometricUndoOrRedo(GeometricProps oldProps) {
		// No geometric state is supplied for undo or redo.
		return null;
	}

	/** 
	 * @see com.zenvitec.un.text.IUnTextUnitDelegate#setGeometricUndoOrRedo(com.zenvitec.df.controller.GeometricProps, com.zenvitec.df.model.IModel, boolean, boolean)
	 */
	@Override
	public void setGeometricUndoOrRedo(GeometricProps geometric,
			IModel undoModel, boolean needsRemakeLineTable,
			boolean isNewFromUndo) {
		
	}

	/** 
	 * @see com.zenvitec.un.text.IUnTextUnitDelegate#getUnitFilterColor()
	 */
	@Override
	public ColorComponent getUnitFilterColor() {
		// No filter colour is supplied for this unit.
		return null;
	}
	
}
