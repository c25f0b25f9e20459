/*
 * Implements a text style toolbar for the text unit editor, covering font name, size steps and
 * size picker, text and background color, bold, italic, underline, strikethrough, paragraph
 * alignment, list commands and line separator insertion. The setters are called from outside to
 * mirror the current selection in the fields and buttons. A tap changes a field, records that
 * property in _modifiedFlag and, when text is selected, pushes the change straight to the attached
 * UnTextUnit. overrideAttributes later copies only the recorded properties onto an attribute set,
 * and clearModifiedFlag resets that record. Dialogs and popup menus report back through closed
 * listeners and onSelect, and SavedState carries the style state across view recreation.
 */
package com.zenvitec.nt;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Bitmap.Config;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.ColorFilter;
import android.graphics.Paint;
import android.graphics.Paint.Style;
import android.graphics.PorterDuff;
import android.graphics.PorterDuffXfermode;
import android.graphics.Rect;
import android.graphics.RectF;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.graphics.drawable.StateListDrawable;
import android.os.Bundle;
import android.os.Parcel;
import android.os.Parcelable;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CompoundButton;
import android.widget.ImageButton;
import android.widget.LinearLayout;
import android.widget.ToggleButton;

import androidx.fragment.app.FragmentActivity;

import com.zenvitec.cm.CmTaskManager;
import com.zenvitec.cm.CmUtils;
import com.zenvitec.noteanytime.R;
import com.zenvitec.ui.CustomMenuView;
import com.zenvitec.ui.ImageButtonWithText;
import com.zenvitec.ui.MenuEventListener;
import com.zenvitec.ui.UiMenuItem;
import com.zenvitec.ui.dialog.BackgroundColor;
import com.zenvitec.ui.dialog.FontList;
import com.zenvitec.ui.dialog.TextAndBackgroundColor;
import com.zenvitec.ui.dialog.TextSize;
import com.zenvitec.ui.dialog.UiDialog;
import com.zenvitec.un.text.FontInfo;
import com.zenvitec.un.text.FontUtils;
import com.zenvitec.un.text.UnTextUnit;
import com.zenvitec.un.text.UnTextUnit.CommandId;
import com.zenvitec.un.text.UnTextUnitStateManager;
import com.zenvitec.un.text.model.ColorComponent;
import com.zenvitec.un.text.model.ITextInput;
import com.zenvitec.un.text.model.TextKind;
import com.zenvitec.un.text.model.TextModel;
import com.zenvitec.un.text.model.TextPosition;
import com.zenvitec.un.text.model.TextRange;
import com.zenvitec.un.text.model.UnitStyles;
import com.zenvitec.un.text.model.attr.Attributes;
import com.zenvitec.un.text.model.attr.Attributes.PropertyFlag;
import com.zenvitec.un.text.model.attr.IAttributesAccess;
import com.zenvitec.un.text.model.attr.MutableStringAttributes;
import com.zenvitec.un.text.model.attr.MutableStrokeAttributes;
import com.zenvitec.un.text.model.attr.StringAttributes;
import com.zenvitec.un.text.model.paragstyle.ParagraphStyle;

import java.util.ArrayList;
import java.util.EnumSet;
import java.util.List;

/**
 * Acts as its own listener for plain buttons, toggle buttons and popup menus, so all user input
 * funnels through onClick, onCheckedChanged and onSelect.
 */
public class NtTextUnitInputStyleBar extends LinearLayout implements View.OnClickListener, CompoundButton.OnCheckedChangeListener, MenuEventListener
{
	/**
	 * Font name shown on the font button; when _isFontNameDefault is true it follows the unit's
	 * default font rather than an explicit choice.
	 */
	private String _fontName;
	private boolean _isFontNameDefault;
	/**
	 * Size in points; setFontSize stores 0 for any non-positive value, which blanks the size label
	 * and makes sizeChangeBaseSize read the size from the text instead.
	 */
	private float _fontSize;
	private boolean _isFontSizeDefault;
	private boolean _fontBold;
	private boolean _fontItalic;
	private boolean _fontUnderline;
	private boolean _fontStrikeThrough;
	/**
	 * Null when no color is set or when the color given to setTextColor had alpha 0.
	 */
	private Integer _textColor;
	private boolean _isTextColorDefault;
	private Integer _textBackgroundColor;
	private boolean _useTextBackgroundColor;
	/**
	 * Kinds of content in the current selection; a stroke-only selection disables bold and italic,
	 * and any stroke content blanks the font name label.
	 */
	private EnumSet<TextKind> _selectedStateTextKind;
	/**
	 * Properties the user changed through this bar since the last clearModifiedFlag;
	 * overrideAttributes copies only these, and SavedState packs them into one int.
	 */
	private EnumSet<PropertyFlag> _modifiedFlag;
	private TextColorButtonImage _textColorButtonImage;
	/**
	 * Text unit that taps are applied to; set by setUnitController or taken from the focused unit
	 * in onAttachedToWindow.
	 */
	private UnTextUnit _unitController;
	
	private ImageButtonWithText	_fontNameBtn;
    private ImageButton			_fontSizeMinusBtn;
    private ImageButtonWithText	_fontSizeBtn;
    private ImageButton			_fontSizePlusBtn;
    private ImageButton			_textColorBtn;
	private ToggleButton		_boldBtn;
	private ToggleButton		_italicBtn;
    private ToggleButton		_underlineBtn;
    private ToggleButton		_strikeoutBtn;
    private ImageButton			_textAlignBtn;
    private ImageButton			_listBtn;
    private ImageButton			_insertLineSeparatorBtn;
	
	/**
	 * Whether the user wants the bar shown, read once when the class loads with true as fallback
	 * and written back by toggleShowSetting under the same key.
	 */
	private static boolean _showSetting = NtUserDefaults.getInstance().getBoolValue("MMJTextUnitShowSytleBar", true);
	
    /**
     * Every constructor runs init after the superclass constructor, so the child buttons exist
     * before any setter is used.
     */
    public NtTextUnitInputStyleBar( Context context, AttributeSet attrs, int defStyle )
    {
        super( context, attrs, defStyle );
        
        init( context );
    }
    public NtTextUnitInputStyleBar( Context context, AttributeSet attrs )
    {
        super( context, attrs );
        
        init( context );
    }
    public NtTextUnitInputStyleBar( Context context )
    {
        super( context );
        
        init( context );
    }
    
    private void init( Context context )
    {
        // Inflates the layout with this view as parent, so the findViewById lookups below resolve
        // against the inflated children.
        LayoutInflater inflater = LayoutInflater.from( context );
        inflater.inflate( R.layout.textunit_input_style_bar, this );
        
        // Starting with empty sets lets the contains checks work before any selection state or
        // saved state arrives.
        _selectedStateTextKind = EnumSet.noneOf(TextKind.class);
        _modifiedFlag = EnumSet.noneOf(PropertyFlag.class);
        _textColor = null;
        
		_fontNameBtn		= (ImageButtonWithText)findViewById( R.id.fontnameBtn);		
        _fontSizeMinusBtn	= (ImageButton)findViewById( R.id.fontsizeMinusBtn );
        _fontSizeBtn		= (ImageButtonWithText)findViewById( R.id.fontsizeBtn );
        _fontSizePlusBtn	= (ImageButton)findViewById( R.id.fontsizePlusBtn );
        _textColorBtn		= (ImageButton)findViewById( R.id.textColorBtn );
		_boldBtn			= (ToggleButton)findViewById( R.id.boldBtn );
		_italicBtn			= (ToggleButton)findViewById( R.id.italicBtn );
        _underlineBtn		= (ToggleButton)findViewById( R.id.underlineBtn );
        _strikeoutBtn		= (ToggleButton)findViewById( R.id.strikeoutBtn );
        _textAlignBtn		= (ImageButton)findViewById( R.id.textAlignBtn );
        _listBtn			= (ImageButton)findViewById( R.id.listBtn );
        _insertLineSeparatorBtn = (ImageButton)findViewById( R.id.insertLineSeparatorBtn );

		// Plain buttons report through onClick and the four toggles through onCheckedChanged; both
		// dispatch on the view id.
		_fontNameBtn.setOnClickListener( this );
        _fontSizeMinusBtn.setOnClickListener( this );
        _fontSizeBtn.setOnClickListener( this );
        _fontSizePlusBtn.setOnClickListener( this );
        _textColorBtn.setOnClickListener( this );
		_boldBtn.setOnCheckedChangeListener( this );
		_italicBtn.setOnCheckedChangeListener( this );
        _underlineBtn.setOnCheckedChangeListener( this );
        _strikeoutBtn.setOnCheckedChangeListener( this );
        _textAlignBtn.setOnClickListener( this );
        _listBtn.setOnClickListener( this );
        _insertLineSeparatorBtn.setOnClickListener( this );
		
        // Uses _textAlignBtn and _listBtn, so it has to run after the lookups above.
        resetButtonStyle();

		// setTextColorButtonColor uses this object, so the color setters can only run once this
		// line has executed.
		_textColorButtonImage = new TextColorButtonImage();
    }

    /**
     * Picks the align button image and shows or hides the list button by whether the paragraph
     * list feature is available; INVISIBLE keeps the list button's space in the layout.
     */
    public void resetButtonStyle() {
        if (NtFeatureManager.getInstance().isAvailable(NtFeature.TextParagraphList)) {
            _textAlignBtn.setBackgroundResource(R.drawable.tuisb_textalign);
            _listBtn.setEnabled(true);
            _listBtn.setVisibility(View.VISIBLE);
        } else {
            _textAlignBtn.setBackgroundResource(R.drawable.tuisb_textalign_single);
            _listBtn.setEnabled(false);
            _listBtn.setVisibility(View.INVISIBLE);
        }
    }
	
	@Override
	protected Parcelable onSaveInstanceState()
	{
		// The superclass state is wrapped so the standard view state is kept next to the bar's own
		// fields.
		Parcelable superState = super.onSaveInstanceState();
		return new  SavedState(superState, this);
	}
	
	@Override
	protected void onRestoreInstanceState(Parcelable state)
	{
		// A state not produced by onSaveInstanceState is ignored entirely, including its
		// superclass part.
		if (state instanceof SavedState == false) {
			return;
		}
		SavedState savedState = (SavedState)state;
		super.onRestoreInstanceState(savedState.getSuperState());
		
		// Restored through the public setters rather than plain assignment, so labels, toggles and
		// the color button image are refreshed too; the toggle setters detach their listener, so
		// restoring adds no modified flags and leaves the selected text alone.
		_modifiedFlag = savedState.modifiedFlag;
		this.setFontName(savedState.fontName,savedState.isFontNameDefault);
		this.setFontSize(savedState.fontSize,savedState.isFontSizeDefault);
		this.setTextColor(savedState.textColor,savedState.isTextColorDefault);
		this.setFontBold(savedState.fontBold);
		this.setFontItalic(savedState.fontItalic);
		this.setFontUnderline(savedState.fontUnderline);
		this.setFontStrikeThrough(savedState.fontStrikeThrough);
		this.setTextBackgroundColor(savedState.textBackgroundColor,savedState.useTextBackgroundColor);
		this.setSelectedStateTextKindValue(savedState.selectedStateTextKind);
	}

	/**
	 * Parcelable snapshot of the bar's style fields. The Parcel constructor reads values in
	 * exactly the order writeToParcel writes them, so a new field must go at the same position in
	 * both.
	 */
	public static class SavedState extends BaseSavedState
	{
		public SavedState(Parcel source)
		{
			super(source);
			
			// The modified flags travel as one int built by PropertyFlag.enumSetToInt.
			modifiedFlag = PropertyFlag.enumSetFromInt(source.readInt());
			
			fontSize = source.readFloat();
			// Booleans and colors are written with writeValue and come back as boxed objects,
			// which lets the two color fields be null.
			isFontSizeDefault = (Boolean)source.readValue(null);
			textColor = (Integer)source.readValue(null);
			isTextColorDefault = (Boolean)source.readValue(null);
			
			fontBold			= (Boolean)source.readValue(null);
			fontItalic			= (Boolean)source.readValue(null);
		    fontUnderline		= (Boolean)source.readValue(null);
		    fontStrikeThrough	= (Boolean)source.readValue(null);
			
		    textBackgroundColor = (Integer)source.readValue(null);
			useTextBackgroundColor = (Boolean)source.readValue(null);
			// Bitmask from getSelectedStateTextKindValue: 1 for String, 2 for Stroke.
			selectedStateTextKind = source.readInt();
			
			fontName = source.readString();
			isFontNameDefault = (Boolean)source.readValue(null);
		}
		
		public SavedState(Parcelable superState, NtTextUnitInputStyleBar view)
		{
			super(superState);
			
			// Holds the same EnumSet instance as the bar; it becomes an int only in writeToParcel.
			modifiedFlag = view._modifiedFlag;

			fontSize = view._fontSize;
			isFontSizeDefault = view._isFontSizeDefault;
			textColor = view._textColor;
			isTextColorDefault = view._isTextColorDefault;
			
			fontBold			= view._fontBold;
			fontItalic			= view._fontItalic;
		    fontUnderline		= view._fontUnderline;
		    fontStrikeThrough	= view._fontStrikeThrough;
			
		    textBackgroundColor = view._textBackgroundColor;
			useTextBackgroundColor = view._useTextBackgroundColor;
			selectedStateTextKind = view.getSelectedStateTextKindValue();
			
			fontName = view._fontName;
			isFontNameDefault = view._isFontNameDefault;
		}
		
		@Override
		public void writeToParcel(Parcel dest, int flags)
		{
			super.writeToParcel(dest,flags);
			
			dest.writeInt(PropertyFlag.enumSetToInt(modifiedFlag));

			dest.writeFloat(fontSize);
			dest.writeValue(isFontSizeDefault);

			dest.writeValue(textColor);
			dest.writeValue(isTextColorDefault);
			
			dest.writeValue(fontBold);
			dest.writeValue(fontItalic);
			dest.writeValue(fontUnderline);
			dest.writeValue(fontStrikeThrough);
			
			dest.writeValue(textBackgroundColor);
			dest.writeValue(useTextBackgroundColor);
			dest.writeInt(selectedStateTextKind);
			
			dest.writeString(fontName);
			dest.writeValue(isFontNameDefault);
		}
		
		/**
		 * Used by the framework to rebuild a SavedState from a parcel.
		 */
		public static final Parcelable.Creator<SavedState> CREATOR = new Parcelable.Creator<SavedState>(){

			@Override
			public SavedState createFromParcel(Parcel source)
			{
				return new SavedState(source);
			}

			@Override
			public SavedState[] newArray(int size)
			{
				return new SavedState[size];
			}
		};

		/**
		 * Same meaning as the bar's fields; selectedStateTextKind is kept in its bitmask form.
		 */
		public EnumSet<PropertyFlag> modifiedFlag;

		public float fontSize;
		public boolean isFontSizeDefault;
		public Integer textColor;
		public boolean isTextColorDefault;
		

		public boolean fontBold;
		public boolean fontItalic;
	    public boolean fontUnderline;
	    public boolean fontStrikeThrough;
		
	    public Integer textBackgroundColor;
		public boolean useTextBackgroundColor;
		public int selectedStateTextKind;
		
		public String fontName;
		public boolean isFontNameDefault;
	}
	
	@Override
	protected void onAttachedToWindow()
	{
        // 所有FrameのフォーカスUnitがテキストユニットなら保持する
		{
	        // Reached through the editor's document and app frame; a null along the way, or a
	        // focus unit that is not a text unit, leaves _unitController as it was.
	        NtDocument document = NtEditorWindowController.getInstance().getDocument();
	        if (document != null) {
	            INtAppFrame appFrame = document.getAppFrame();
	            if (appFrame != null) {
	                NtUnitController unit_controller = appFrame.getFocusUnit();
	                if (unit_controller instanceof UnTextUnit) {
	                	_unitController = (UnTextUnit)unit_controller;
	                }
	            }
	        }
		}
		super.onAttachedToWindow();
	}
	
	@Override
	public void setVisibility(int visibility)
	{
		super.setVisibility(visibility);
		
        // Only VISIBLE is reported as shown; INVISIBLE and GONE both report false.
        NtEditorWindowController.getInstance().onTextUnitInputStyleBarVisibilityChanged( visibility == View.VISIBLE ? true : false );
	}

	// modifiedFlagの立っているスタイルアトリビュートのデータだけ、attrのオーバーライドする。
	// attrからの差分を、modifiedattrに持たせる感じ
	// attrがnilの場合は、新しく作成したアトリビュートに差分のみを持たせて返す
	public Attributes overrideAttributes(Attributes attr)
	{
		// access takes the properties both attribute kinds share; string_access is the same object
		// typed for string-only properties and stays null for stroke attributes, so the font name
		// and italic blocks are skipped for strokes.
		IAttributesAccess access = null;
		MutableStringAttributes string_access = null;	// 文字アトリビュート以外の時はnull
		
		// A null attr yields new attributes holding only the overridden values; otherwise a
		// mutable attribute object is constructed from attr and the overrides are written into it.
		if (attr == null) {
			access = string_access = new MutableStringAttributes();
		} else if (attr instanceof StringAttributes) {
			access = string_access = new MutableStringAttributes((StringAttributes)attr);
		} else {
			// 文字アトリビュート部分は使わない。
			access = new MutableStrokeAttributes(attr);
		}
		
		// A null or empty font name writes nothing even when flagged; a default name is written as
		// null rather than as the default font's name.
		if(_modifiedFlag.contains(PropertyFlag.FontName) && string_access!=null )
		{
			if(_fontName!= null && _fontName.length()>0)
			{
				if(_isFontNameDefault)
				{
					string_access.setFontName(null);
				}
				else
				{
					string_access.setFontName(_fontName);
				}
			}
		}
		
		// Size 0 means no single size is known, so nothing is written; a default size turns the
		// size setting off instead of storing the number.
		if(_modifiedFlag.contains(PropertyFlag.FontSize))
		{
			if(_fontSize>0)
			{
				if(_isFontSizeDefault)
				{
					access.setUseFontSize(false);
				}
				else
				{
					access.setFontSize(_fontSize);
				}
			}
		}
		
		// A null color writes nothing even when flagged; a default color turns the color setting
		// off.
		if(_modifiedFlag.contains(PropertyFlag.Color))
		{
			if(_textColor!= null)
			{
				if(_isTextColorDefault)
				{
					access.setUseColor(false);
				}
				else
				{
					access.setColor(new ColorComponent(_textColor));
				}
			}
		}
		
		// Bold is written as weight 700; not bold turns the weight setting off rather than writing
		// a weight.
		if(_modifiedFlag.contains(PropertyFlag.FontWeight))
		{
			if(_fontBold)
			{
				access.setFontWeight(700);
			}
			else
			{
				access.setUseFontWeight(false);
			}
		}
		
		// Italic applies only to string attributes; underline and strikeout below apply to both
		// kinds.
		if(_modifiedFlag.contains(PropertyFlag.Italic) && string_access!=null )
		{
			string_access.setItalic(_fontItalic);
		}
		
		if(_modifiedFlag.contains(PropertyFlag.Underline))
		{
			access.setUnderline(_fontUnderline);
		}
			
		if(_modifiedFlag.contains(PropertyFlag.Strikeout))
		{
			access.setStrikeout(_fontStrikeThrough);
		}
		
		// Three outcomes: background off with no real color clears it; background on with a real
		// color sets it; any other mix, such as on with a null or none color, leaves the
		// background as it came in. Example: use false and color null takes the first branch.
		if(_modifiedFlag.contains(PropertyFlag.BackgroundColor))
		{
			if(!_useTextBackgroundColor && (_textBackgroundColor== null|| BackgroundColor.isColorNone(_textBackgroundColor)))
			{
				access.setBackgroundColor(new ColorComponent(0.0f, 1.0f, 1.0f, 1.0f));
				access.setUseBackgroundColor(false);
				// Returning here gives the same result as falling through, as this is the last
				// block.
				return (Attributes) access;
			}
			if(_useTextBackgroundColor&& _textBackgroundColor!= null&& BackgroundColor.isColorNone(_textBackgroundColor) == false)
			{
				access.setBackgroundColor(new ColorComponent(_textBackgroundColor));
				access.setUseBackgroundColor(_useTextBackgroundColor);		
			}
			
		}
		
		return (Attributes) access;
	}
	
	/**
	 * Refreshes only values that currently follow the unit's defaults and keeps them marked
	 * default; explicit user choices and null style entries are left alone, and no modified flag
	 * is set.
	 */
	public void updateDefaultValue(UnitStyles unitStyles)
	{
		if(unitStyles.fontFamilyName!= null && _isFontNameDefault)
		{
			setFontName(unitStyles.fontFamilyName, true);
		}
		
		if(unitStyles.fontSize!= null && _isFontSizeDefault)
		{
			setFontSize(unitStyles.fontSize, true);
		}
		
		if(unitStyles.charColor!= null && _isTextColorDefault)
		{
			setTextColor(unitStyles.charColor, true);
		}
		
	}
	
	public void setUnitController( UnTextUnit unitController )
	{
		this._unitController = unitController;
	}
	
	/**
	 * Installs a new empty set, so overrideAttributes applies nothing until the user changes a
	 * property again; a SavedState built earlier still holds the old set.
	 */
	public void clearModifiedFlag()
	{
		_modifiedFlag = EnumSet.noneOf(PropertyFlag.class);
	}

    /**
     * Seeds the font list dialog with the rendering family of the current name and of the model's
     * default string font, reading the model through _unitController, so a unit must be attached
     * before this button is used.
     */
    private void btnFontName_Tapped() {
        FontInfo defaultFontInfo = FontUtils.getRenderingFontInfo( ((TextModel)_unitController.getModel()).getDefaultStringAttributes().getFontName() );
        FontInfo currentFontInfo = FontUtils.getRenderingFontInfo( _fontName );
        
        FontList dlg = new FontList(currentFontInfo.familyName, defaultFontInfo.familyName);
		dlg.setOnClosedListener( new UiDialog.OnClosedListener() {				
			@Override
			public void onDialogClosed(String dialogId,Bundle param, boolean isOkButton) {
				String selectedFont = dlg.getSelectedFontName();
		        // Cancelling, no selection in the list, or picking the font already shown changes
		        // nothing.
		        if (isOkButton && (selectedFont != null) && !_fontName.equals(selectedFont)) {

		        	_modifiedFlag.add( PropertyFlag.FontName );

		        	// Picking the default family marks the name as default, which
		        	// overrideAttributes later writes as a null font name.
		        	boolean isDefault = defaultFontInfo.familyName.equals(selectedFont);
		            NtTextUnitInputStyleBar.this.setFontName( selectedFont, isDefault );

		            // 選択中の文字列があるなら、それに適用
		    		if( !_unitController.getSelectedTextRange().isEmpty() ) {
		            	 // Applied to selected text at once; with an empty selection the choice
		            	 // waits in the fields and flags for overrideAttributes.
		            	 _unitController.changeAttrFontName(_fontName, _isFontNameDefault);
		    		}					
				}
				
			}
		});
		
		// The dialog opens only when an editor delegate exists; otherwise the tap has no effect.
		INtEditor proc = NtEditorWindowController.editorDelegate();
		if( proc != null )
		{
			dlg.show( proc.getActivity().getSupportFragmentManager(), "FontList" );
		}
    }


	/**
	 * Returns the size a step starts from. When _fontSize is 0 it reads the attributes of the one
	 * character at the selection start and falls back to the unit's default size when that
	 * character sets no size; with no unit or text input it returns 0. Example: _fontSize 0, first
	 * character at 14, gives 14.
	 */
	private float sizeChangeBaseSize()
	{
		float fontSize = _fontSize;
		if(_fontSize<=0)
		{
			if(_unitController == null)	return fontSize;
			
			// 選択中の文字列からフォントのサイズを取得
			ITextInput input = _unitController.getTextInput();
			if(input == null)	return fontSize;

	        TextPosition s = input.getSelectedTextRange().getStart();
			TextRange range = input.textRangeFromPosition(s, input.positionFromPosition(s, 1));
			Attributes attributes = _unitController.GetAttributesInRange(range);
			fontSize = attributes.getFontSize();
			if(!attributes.isUseFontSize())
			{
				fontSize = _unitController.GetDefaultFontSize();
			}
		}
		return fontSize;

	}

	private void btnFontSizeAmount_Tapped(float adjust)
	{
		// Example: base 12 and adjust +1 gives 13 before UnTextUnit.adjustFontSize; an adjusted
		// result equal to the current size changes nothing and sets no flag.
		float selectedSize = sizeChangeBaseSize() + adjust;
		float fontSize = UnTextUnit.adjustFontSize(selectedSize);
		if (fontSize == _fontSize) {
			return;
		}

		_modifiedFlag.add(PropertyFlag.FontSize);
		// Stored as an explicit size, never as default, and clamped by setFontSize.
		setFontSize(fontSize, false);

		// Like the toggles, this applies to the selection only when _unitController is set.
		if( _unitController!=null && !_unitController.getSelectedTextRange().isEmpty() )
		{
		    _unitController.changeAttrFontSize(fontSize, false);
		}
	}

	/**
	 * フォントサイズを１段階小さくする
	 */
	private void btnFontSizeMinus_Click() {
		btnFontSizeAmount_Tapped(-1);
	}
	
	/**
	 * フォントサイズを１段階大きくする
	 */
	private void btnFontSizePlus_Click() {
		btnFontSizeAmount_Tapped(1);
	}

    /**
     * Seeds the size dialog with the step base size, the current default flag and the model's
     * default size read through _unitController.
     */
    private void btnFontSize_Tapped() {
        float defaultSize = ((TextModel)_unitController.getModel()).getDefaultStringAttributes().getFontSize();

        TextSize dlg = new TextSize(sizeChangeBaseSize(), _isFontSizeDefault, defaultSize);
		dlg.setOnClosedListener( new UiDialog.OnClosedListener() {				
			@Override
			public void onDialogClosed(String dialogId,Bundle param, boolean isOkButton) {
				// Acts only on OK together with either a default request or a numeric size.
				if (isOkButton && (dlg.isToDefault() || !Float.isNaN(dlg.getTextSize()))) {
			        // Takes the entered size unless the user asks for default while the size is
			        // not default yet; a default request when already default also lands here and
			        // uses the entered size.
			        if (!dlg.isToDefault() || dlg.isToDefault() == _isFontSizeDefault) {
			        	float fontSize = UnTextUnit.adjustFontSize(dlg.getTextSize());
			            if (_fontSize != fontSize) {
			                setFontSize(fontSize, false);
			                _modifiedFlag.add(PropertyFlag.FontSize);
			            }
			        } else {
			            // Switching to default stores the model's default size marked default, so
			            // overrideAttributes turns the size setting off.
			            setFontSize(defaultSize, true);
			            _modifiedFlag.add(PropertyFlag.FontSize);
			        }

					// The flag can also come from an earlier step tap, so an OK that changed
					// nothing may still reapply the current size to the selection.
					if( !_unitController.getSelectedTextRange().isEmpty() && _modifiedFlag.contains(PropertyFlag.FontSize))
					{
					    _unitController.changeAttrFontSize(_fontSize, _isFontSizeDefault);
					}
				}
				
			}
		});
		
		INtEditor proc = NtEditorWindowController.editorDelegate();
		if( proc != null )
		{
			dlg.show( proc.getActivity().getSupportFragmentManager(), "TextSize" );
		}
    }
    
    /**
     * Each toggle handler records its flag and field first, then applies to selected text; with no
     * unit or an empty selection the change stays pending for overrideAttributes.
     */
    private void btnFontBold_Click(boolean checked) {
        _modifiedFlag.add(PropertyFlag.FontWeight);
        _fontBold = checked;
        
		if(_unitController!=null && !_unitController.getSelectedTextRange().isEmpty() )
		{
	        // Bold maps to weight 700 and regular to 400.
	        _unitController.changeAttrFontWeight(_fontBold? 700: 400);
		}
    }
    
    private void btnFontItalic_Click(boolean checked) {
        _modifiedFlag.add(PropertyFlag.Italic);
        _fontItalic = checked;
        
		if(_unitController!=null && !_unitController.getSelectedTextRange().isEmpty() )
		{
	        _unitController.changeAttrFontItalic(_fontItalic);
		}
    }
    
    private void btnFontUnderline_Click(boolean checked) {
        _modifiedFlag.add(PropertyFlag.Underline);
        _fontUnderline = checked;
        
		if(_unitController!=null && !_unitController.getSelectedTextRange().isEmpty() )
		{
	        _unitController.changeAttrFontUnderline(_fontUnderline);
		}
    }
    
    private void btnFontStrikeThrough_Click(boolean checked) {
        _modifiedFlag.add(PropertyFlag.Strikeout);
        _fontStrikeThrough = checked;
        
		if(_unitController!=null && !_unitController.getSelectedTextRange().isEmpty() )
		{
	        _unitController.changeAttrFontStrikeThrough(_fontStrikeThrough);
		}
    }
    
    /**
     * Seeds the combined text and background color dialog with the current colors, their flags and
     * the model's default text color.
     */
    private void btnFontColor_Tapped() {
        int defaultColor = ((TextModel)_unitController.getModel()).getDefaultStringAttributes().getColor().getUIColor();

        TextAndBackgroundColor dlg = new TextAndBackgroundColor(_textColor, _isTextColorDefault, defaultColor, _textBackgroundColor, _useTextBackgroundColor);
		dlg.setOnClosedListener( new UiDialog.OnClosedListener() {				
			@Override
			public void onDialogClosed(String dialogId,Bundle param, boolean isOkButton) {
				// Proceeds on OK when the dialog returned anything usable: a default request, ink
				// colors, background enabled, or a background color.
				if (isOkButton && (dlg.isToDefault() || dlg.getInkColors() != null || dlg.isUseBackgroundColor() || dlg.getBackgroundColor() != null)) {
					// Locals start from the current state and go to the unit in one call, so a
					// side the user left alone is sent with its existing value.
					Integer fontColor = _textColor;
					boolean fontColorDefault = _isTextColorDefault;
					Integer bgcolor = _textBackgroundColor;
					boolean useBgColor = _useTextBackgroundColor;

					// 文字色の決定
			        if (dlg.isToDefault() && dlg.isToDefault() != _isTextColorDefault) {
			            // Default is applied only when the text color is not default yet;
			            // otherwise the first ink color is taken, and only if it differs from the
			            // current color.
			            fontColor = defaultColor;
			            fontColorDefault = true;
			            _modifiedFlag.add(PropertyFlag.Color);

			            setTextColor(defaultColor, true);
			        } else {
			        	Integer inkColor = null;
			        	if (dlg.getInkColors() != null && dlg.getInkColors().size() > 0) {
			        		 // Only the first entry of the ink color list becomes the text color.
			        		 inkColor = (Integer) dlg.getInkColors().get(0);
			        	}
			       		if (inkColor != null && !inkColor.equals(_textColor)) {
			       			_modifiedFlag.add(PropertyFlag.Color);
			       			setTextColor(inkColor, false);
			       			fontColor = inkColor;
			       			fontColorDefault = false;
			       		}
			        }
			        
			        // 文字色のインク設定
			        String inkTypeString = null;
			        // Ink type, id and colors are passed only when the text color is flagged as
			        // modified; otherwise they stay null.
			        String inkIdString = null;
			        List<Integer> inkColorsList = null;
			        if (_modifiedFlag.contains(PropertyFlag.Color)) {
			        	inkTypeString = dlg.getInkType();
			        	inkIdString = dlg.getInkId();
			        	inkColorsList = dlg.getInkColors();

			        }
			        
			        // 背景色の決定
			    	if(!dlg.isUseBackgroundColor() && dlg.isUseBackgroundColor() != _useTextBackgroundColor) {
			    		// Turning the background off stores a fully transparent color, which
			    		// setTextBackgroundColor turns into null because its alpha is 0.
			    		bgcolor = Color.argb(0, 255, 255, 255);
			    		useBgColor = false;
			    		_modifiedFlag.add(PropertyFlag.BackgroundColor);
			    		
			    		setTextBackgroundColor(bgcolor, false);
			    	}
			        else if(dlg.isUseBackgroundColor()) {
				        // A chosen background counts only when it differs from the current one or
				        // none is set yet.
				        Integer selectedBgColor = dlg.getBackgroundColor();
				        if (selectedBgColor != null && (_textBackgroundColor == null || !selectedBgColor.equals(_textBackgroundColor))) {
				        	_modifiedFlag.add(PropertyFlag.BackgroundColor);
				        	setTextBackgroundColor(selectedBgColor, true);
				        	bgcolor = selectedBgColor;
				        	useBgColor = true;
				        }
			        }

					// One call applies both colors to selected text when either flag is set; flags
					// left from earlier edits count as well.
					if( !_unitController.getSelectedTextRange().isEmpty() && (_modifiedFlag.contains(PropertyFlag.Color) || _modifiedFlag.contains(PropertyFlag.BackgroundColor)))
					{
					    _unitController.changeAttrTextAndBackgroundColor(fontColor, fontColorDefault, inkTypeString, inkColorsList, inkIdString, bgcolor, useBgColor);
					}
				}
				
			}
		});
		
		INtEditor proc = NtEditorWindowController.editorDelegate();
		if( proc != null )
		{
			dlg.show( proc.getActivity().getSupportFragmentManager(), "TextAndBackgroundColor" );
		}
    }
    
    /**
     * Command values carried by the alignment menu items and handed back through onSelect.
     */
    private enum TextAlignCommand {
    	Left,
    	Center,
    	Right,
    }
    /**
     * Builds the three alignment items and opens them as a popup above the align button; the
     * choice returns through onSelect.
     */
    private void btnTextAlign_Click() {
    	ArrayList<UiMenuItem> s = new ArrayList<UiMenuItem>();

        // 左寄せ
		UiMenuItem axi_left = new UiMenuItem(TextAlignCommand.Left, null, R.string.ContextMenu_TextAlign_Left);
		axi_left.set_NormalIcon_resid(R.drawable.tuisb_ta_left);
		axi_left.set_PushIcon_resid(R.drawable.tuisb_ta_left);
		s.add(axi_left);
		
        // 中央揃え
		UiMenuItem axi_center = new UiMenuItem(TextAlignCommand.Center, null, R.string.ContextMenu_TextAlign_Center);
		axi_center.set_NormalIcon_resid(R.drawable.tuisb_ta_center);
		axi_center.set_PushIcon_resid(R.drawable.tuisb_ta_center);
		s.add(axi_center);

        // 右寄せ
		UiMenuItem axi_right = new UiMenuItem(TextAlignCommand.Right, null, R.string.ContextMenu_TextAlign_Right);
		axi_right.set_NormalIcon_resid(R.drawable.tuisb_ta_right);
		axi_right.set_PushIcon_resid(R.drawable.tuisb_ta_right);
		s.add(axi_right);
		
		NtEditorWindowController.editorDelegate().getMenu().ShowActionMenu(s, this, getAnchorRect(_textAlignBtn), CustomMenuView.MenuDirection.MENU_UP);
		
		return;
    }
    private void btnTextAlign_Tapped(TextAlignCommand command) {
		// Without an attached unit the menu choice is ignored.
		if(_unitController!=null ) {
			switch (command) {
			case Left:
        		_unitController.changeTextAlign(ParagraphStyle.Align.Left);
				break;
			case Center:
        		_unitController.changeTextAlign(ParagraphStyle.Align.Centering);
				break;
			case Right:
        		_unitController.changeTextAlign(ParagraphStyle.Align.Right);
				break;
			}
		}
    }

    /**
     * Command values carried by the list menu items and handed back through onSelect.
     */
    private enum ListCommand {
    	BulletedList,
    	BulletedListNumberd,
    	BulletedListLevelDemote,
    	BulletedListLevelPromote,
    	BulletedListRemove,
    }
    /**
     * Both list styles are always offered; demote, promote and remove are added only when the
     * focused unit reports it can perform them. That unit comes from UnTextUnitStateManager, while
     * the chosen command goes to _unitController.
     */
    private void btnBulletedList_Click() {
    	ArrayList<UiMenuItem> s = new ArrayList<UiMenuItem>();
    	
        //「・」
        UiMenuItem bulletedListItem = new UiMenuItem(ListCommand.BulletedList, null, R.string.CONTEXTMENU_TEXT_BULLETEDLIST);
        bulletedListItem.set_NormalIcon_resid(R.drawable.tuisb_list_mark);
        bulletedListItem.set_PushIcon_resid(R.drawable.tuisb_list_mark);
        s.add(bulletedListItem);
    	
        //「1」
        UiMenuItem bulletedListNumberedItem = new UiMenuItem(ListCommand.BulletedListNumberd, null, R.string.CONTEXTMENU_TEXT_NUMBEREDLIST);
        bulletedListNumberedItem.set_NormalIcon_resid(R.drawable.tuisb_list_number);
        bulletedListNumberedItem.set_PushIcon_resid(R.drawable.tuisb_list_number);
        s.add(bulletedListNumberedItem);
        
        UnTextUnit unit = UnTextUnitStateManager.sharedInstance().focusTextUnit();
        if (unit != null) {
            // 「リストレベルを下げる」
            if (unit.canPerformCommand(CommandId.BulletedListLevelDemote)) {
                UiMenuItem bulletedListLevelDemote = new UiMenuItem(ListCommand.BulletedListLevelDemote, null, R.string.CONTEXTMENU_TEXT_DEMOTE_LISTLEVEL);
                bulletedListLevelDemote.set_NormalIcon_resid(R.drawable.tuisb_list_indent_right);
                bulletedListLevelDemote.set_PushIcon_resid(R.drawable.tuisb_list_indent_right);
                s.add(bulletedListLevelDemote);
            }
            
            // 「リストレベルを上げる」
            if (unit.canPerformCommand(CommandId.BulletedListLevelPromote)) {
                UiMenuItem bulletedListLevelPromote = new UiMenuItem(ListCommand.BulletedListLevelPromote, null, R.string.CONTEXTMENU_TEXT_PROMOTE_LISTLEVEL);
                bulletedListLevelPromote.set_NormalIcon_resid(R.drawable.tuisb_list_indent_left);
                bulletedListLevelPromote.set_PushIcon_resid(R.drawable.tuisb_list_indent_left);
                s.add(bulletedListLevelPromote);
            }
            
            // 「リスト解除」
            if (unit.canPerformCommand(CommandId.BulletedListRemove)) {
                UiMenuItem bulletedListRemove = new UiMenuItem(ListCommand.BulletedListRemove, null, R.string.CONTEXTMENU_TEXT_REMOVE_LISTFORMAT);
                bulletedListRemove.set_NormalIcon_resid(R.drawable.tuisb_list_cancel);
                bulletedListRemove.set_PushIcon_resid(R.drawable.tuisb_list_cancel);
                s.add(bulletedListRemove);
            }
        }
        
        if (s.size() <= 0)
        {
        	return;
        }
        
		NtEditorWindowController.editorDelegate().getMenu().ShowActionMenu(s, this, getAnchorRect(_listBtn), CustomMenuView.MenuDirection.MENU_UP);
    }
    private void btnBulletedList_Tapped(ListCommand commandId) {
		if(_unitController!=null ) {
			switch (commandId) {
			case BulletedList:
        		_unitController.commandInsertBulletedList();
				break;
			case BulletedListNumberd:
        		_unitController.commandInsertBulletedListNumbered();
				break;
			case BulletedListLevelDemote:
        		_unitController.commandBulletedListLevelDemote();
				break;
			case BulletedListLevelPromote:
        		_unitController.commandBulletedListLevelPromote();
				break;
			case BulletedListRemove:
        		_unitController.commandBulletedListRemove();
				break;
			}
		}
    }
    
    /**
     * Runs only when a unit is attached and reports the command as possible.
     */
    private void btnInsertLineSeparator_Click() {
        if (_unitController != null && _unitController.canPerformCommand(CommandId.InsertLineSeparator)) {
        	_unitController.commandInsertLineSeparator();
        }
    }
    
    /**
     * Maps the anchor's own bounds through CmUtils.transformRect and widens the result by its top
     * and bottom margins; the anchor's layout params must be MarginLayoutParams. Example: a 40 px
     * tall button with 4 px margins gives a 48 px tall rectangle.
     */
    private Rect getAnchorRect(View anchor)
    {
    	Rect r = CmUtils.transformRect(new Rect(0, 0, anchor.getWidth(), anchor.getHeight()), anchor, null);
    	ViewGroup.MarginLayoutParams margin = (ViewGroup.MarginLayoutParams)anchor.getLayoutParams();
    	r.top -= margin.topMargin;
    	r.bottom += margin.bottomMargin;
    	return r;
    }
    
	/**
	 * Reached only for user changes, because the toggle setters detach this listener during
	 * programmatic updates.
	 */
	@Override
	public void onCheckedChanged(CompoundButton button, boolean checked)
	{
		switch (button.getId())
		{
		case R.id.boldBtn:
			this.btnFontBold_Click(checked);
			break;
		case R.id.italicBtn:
			this.btnFontItalic_Click(checked);
			break;
		case R.id.underlineBtn:
			this.btnFontUnderline_Click(checked);
			break;
		case R.id.strikeoutBtn:
			this.btnFontStrikeThrough_Click(checked);
			break;
		}
	}

	@Override
	public void onClick(View v)
	{
		switch (v.getId())
		{
		case R.id.fontnameBtn:
			this.btnFontName_Tapped();
			break;
		case R.id.fontsizeMinusBtn:
			this.btnFontSizeMinus_Click();
			break;
		case R.id.fontsizeBtn:
			this.btnFontSize_Tapped();
			break;
		case R.id.fontsizePlusBtn:
			this.btnFontSizePlus_Click();
			break;
		case R.id.textColorBtn:
			this.btnFontColor_Tapped();
			break;
		case R.id.textAlignBtn:
			this.btnTextAlign_Click();
			break;
		case R.id.listBtn:
			this.btnBulletedList_Click();
			break;
		case R.id.insertLineSeparatorBtn:
			this.btnInsertLineSeparator_Click();
			break;
		}
	}

	/**
	 * Popup menu callback; the enum type of the command tells which menu it came from.
	 */
	@Override
	public void onSelect(View anchor, Object command, Object param)
	{
		if (command instanceof TextAlignCommand) {
			this.btnTextAlign_Tapped((TextAlignCommand)command);
		} else if (command instanceof ListCommand) {
			this.btnBulletedList_Tapped((ListCommand)command);
		}
	}
	
	/**
	 * True only on tablet-sized screens while the user setting is on.
	 */
	public static boolean beTextUnitInputStyleBarShown(FragmentActivity activity) {
		return CmUtils.isTabletSize( activity ) && _showSetting;
	}
	
	/**
	 * On phones the setting is neither flipped nor saved. Otherwise it flips and is persisted, the
	 * unit refreshes the bar's contents before showing, and the bar becomes VISIBLE or GONE, which
	 * also notifies the editor through setVisibility.
	 */
	public static void toggleShowSetting(FragmentActivity activity) {
		if (!CmUtils.isTabletSize( activity )) {
			return;
		}
		_showSetting = !_showSetting;
		NtUserDefaults.getInstance().setValue("MMJTextUnitShowSytleBar", _showSetting);
		boolean beShow = beTextUnitInputStyleBarShown(activity);
		NtTextUnitInputStyleBar bar = NtEditorWindowController.editorDelegate().getTextUnitInputStyleBar();
		if (beShow && (bar._unitController != null)) {
			bar._unitController.updateInputStyleBar();
		}
		bar.setVisibility(beShow ? View.VISIBLE : View.GONE);
	}

	/**
	 * The label shows the font's display name in its own typeface; a null or empty name, or a
	 * selection containing strokes, blanks it. Name and default flag are stored in every case.
	 */
	public void setFontName(String fontName, boolean isDefault)
	{
		_fontName = fontName;
		if(fontName != null && fontName.length() > 0 && !_selectedStateTextKind.contains(TextKind.Stroke)) {
			FontInfo fontInfo = FontUtils.getRenderingFontInfo(fontName);
			String text = fontInfo.dispName;
			
			_fontNameBtn.setTypeface(FontUtils.createTypeface(fontInfo, 0));
			_fontNameBtn.setText(text);
		} else {
			_fontNameBtn.setText("");
		}
		
		_isFontNameDefault = isDefault;
	}
	
	/**
	 * Non-positive sizes become 0, meaning no size and a blank label; others are clamped to 4..96.
	 * Examples: 2 becomes 4, 120 becomes 96, 10.5 stays.
	 */
	public void setFontSize(float fontSize, boolean isDefault)
	{
		if(fontSize <= 0) {
			_fontSize = 0;
		} else {
			_fontSize = fontSize;
			if (fontSize < 4.0f) {
				_fontSize = 4.0f;
			} else if (fontSize > 96.0f) {
				_fontSize = 96.0f;
			}
		}
		_isFontSizeDefault = isDefault;
		
		if (_fontSize > 0) {
			// Whole sizes drop the trailing .0: 12.0 shows as 12, while 10.5 shows as 10.5.
			String strFontSize = String.valueOf(_fontSize);
			if (strFontSize.endsWith(".0")) {
				strFontSize = String.valueOf((int)_fontSize);
			}
			_fontSizeBtn.setText(strFontSize);
		} else {
			_fontSizeBtn.setText("");
		}
	}
	
	/**
	 * The listener is detached around setChecked so reflecting outside state does not run
	 * btnFontBold_Click, which would set a modified flag and restyle the selected text; the other
	 * three toggle setters follow the same pattern.
	 */
	public void setFontBold(boolean value)
	{
        _fontBold = value;
    	_boldBtn.setOnCheckedChangeListener(null);
        _boldBtn.setChecked(_fontBold);
    	_boldBtn.setOnCheckedChangeListener(this);
	}
	public void setFontItalic(boolean value)
	{
		_fontItalic = value;
    	_italicBtn.setOnCheckedChangeListener(null);
    	_italicBtn.setChecked(_fontItalic);
    	_italicBtn.setOnCheckedChangeListener(this);
	}
	public void setFontUnderline(boolean value)
	{
		_fontUnderline = value;
    	_underlineBtn.setOnCheckedChangeListener(null);
    	_underlineBtn.setChecked(_fontUnderline);
    	_underlineBtn.setOnCheckedChangeListener(this);
	}
	public void setFontStrikeThrough(boolean value)
	{
		_fontStrikeThrough = value;
    	_strikeoutBtn.setOnCheckedChangeListener(null);
    	_strikeoutBtn.setChecked(_fontStrikeThrough);
    	_strikeoutBtn.setOnCheckedChangeListener(this);
	}
	
	/**
	 * A fully transparent color is stored as null, so 0x00FF0000 becomes null; the color button
	 * image is rebuilt afterwards.
	 */
	public void setTextColor(Integer textColor, boolean isDefault)
	{
		_textColor = textColor;
		if (_textColor != null) {
			int alpha = Color.alpha(_textColor);
			if (alpha == 0) {
				_textColor = null;
			}
		}
		_isTextColorDefault = isDefault;
		
		setTextColorButtonColor();
	}
	
	/**
	 * Same alpha rule as setTextColor; the use flag is kept as given even when the color becomes
	 * null.
	 */
	public void setTextBackgroundColor(Integer textBackgroundColor, boolean useTextBackgroundColor)
	{
		_textBackgroundColor = textBackgroundColor;
		if (_textBackgroundColor != null) {
			int alpha = Color.alpha(_textBackgroundColor);
			if (alpha == 0) {
				_textBackgroundColor = null;
			}
		}
		_useTextBackgroundColor = useTextBackgroundColor;
		
		setTextColorButtonColor();
	}
	
	/**
	 * createNewBitmap returns null when neither color changed since its last build, so the button
	 * keeps its drawable. With new bitmaps, pressed and focused show the darkened image and
	 * enabled the normal one; a StateListDrawable uses the first matching entry, so addState order
	 * matters.
	 */
	private void setTextColorButtonColor()
	{
        ArrayList<Bitmap> aryBmp = _textColorButtonImage.createNewBitmap(_textColor, _textBackgroundColor);
        if (aryBmp != null && 2 == aryBmp.size()) {
            Drawable normalDrawable = new BitmapDrawable(CmUtils.getApplicationContext().getResources(),aryBmp.get(0));
            Drawable disabledDrawable = new BitmapDrawable(CmUtils.getApplicationContext().getResources(),aryBmp.get(1));
            
            StateListDrawable stateListDrawable = new StateListDrawable();
            stateListDrawable.addState(new int[]{android.R.attr.state_pressed}, disabledDrawable);
            stateListDrawable.addState(new int[]{android.R.attr.state_focused}, disabledDrawable);
            stateListDrawable.addState(new int[]{android.R.attr.state_enabled}, normalDrawable);
            
    		_textColorBtn.setBackgroundDrawable(stateListDrawable);
        }
	}
	
	/**
	 * Stores the selection's content kinds and recomputes which buttons are enabled.
	 */
	public void setSelectedStateTextKind(EnumSet<TextKind> selectedStateTextKind)
	{
	    _selectedStateTextKind = selectedStateTextKind;
	    checkControlEnable();
	}
	
    public void checkControlEnable()
    {
        // With no focused unit all three conditions stay false, so every button is enabled except
        // line separator insertion.
        UnTextUnit focusedUnit = UnTextUnitStateManager.sharedInstance().focusTextUnit();
        boolean isInComposition = false;
        boolean isStrokeReeditMode = false;
        boolean canInsertLineSeparator = false;
        if (focusedUnit != null) {
            isInComposition = focusedUnit.isInComposition();
            isStrokeReeditMode = focusedUnit.isStrokeReeditMode();
            canInsertLineSeparator =focusedUnit.canPerformCommand(CommandId.InsertLineSeparator);
        }
        
        // The states are computed on the calling thread and captured in final locals for the
        // Runnable.
        final boolean enabled = !(isInComposition || isStrokeReeditMode);
        // Stroke-only means strokes without any string; a mixed selection keeps bold and italic
        // enabled.
        final boolean isStrokeOnly = _selectedStateTextKind.contains(TextKind.Stroke) && !_selectedStateTextKind.contains(TextKind.String);
        final boolean enabledLineSeparatorCommand = canInsertLineSeparator;
        
        // UI操作なのでUIスレッドで動くように
        CmTaskManager.getInstance().safeRunOnUIThread(new Runnable() {
			
			@Override
			public void run() {
				_fontNameBtn.setEnabled(enabled);
				_fontSizeMinusBtn.setEnabled(enabled);
				_fontSizeBtn.setEnabled(enabled);
				_fontSizePlusBtn.setEnabled(enabled);
				_textColorBtn.setEnabled(enabled);
				_boldBtn.setEnabled(enabled && !isStrokeOnly);
				_italicBtn.setEnabled(enabled && !isStrokeOnly);
		        _underlineBtn.setEnabled(enabled);
		        _strikeoutBtn.setEnabled(enabled);
		        _textAlignBtn.setEnabled(enabled);
		        _listBtn.setEnabled(enabled);
		        _insertLineSeparatorBtn.setEnabled(enabled && enabledLineSeparatorCommand);
			}
		});
    }
    
	/**
	 * Encodes the kind set as a bitmask for SavedState: String is 1, Stroke is 2, both give 3,
	 * neither gives 0.
	 */
	int getSelectedStateTextKindValue()
	{
		int result = 0;
		if (_selectedStateTextKind.contains(TextKind.String)) {
			result |= 1;// 2^0
		}
		if (_selectedStateTextKind.contains(TextKind.Stroke)) {
			result |= 2;// 2^1
		}
		return result;
	}
	
	/**
	 * Inverse of getSelectedStateTextKindValue, ignoring other bits; unlike
	 * setSelectedStateTextKind it does not recompute enabled buttons. Example: 2 yields Stroke
	 * only.
	 */
	void setSelectedStateTextKindValue(int selectedStateTextKind)
	{
		_selectedStateTextKind = EnumSet.noneOf(TextKind.class);
		if (1 == (selectedStateTextKind & 1)) {
			_selectedStateTextKind.add(TextKind.String);
		}
		if (2 == (selectedStateTextKind & 2)) {
			_selectedStateTextKind.add(TextKind.Stroke);
		}
	}

	/**
	 * Paints the font status image stretched over the size of the given button, decoding the
	 * resource on each draw; alpha and color filter calls are ignored.
	 */
	public class TextColorButtonDrawable extends Drawable
	{
        private ImageButton _baseBtn = null;
        
        public TextColorButtonDrawable(ImageButton baseBtn) {
            _baseBtn = baseBtn;
        }

        @Override
        public void draw(Canvas canvas) {
            
            Bitmap bmp = BitmapFactory.decodeResource(CmUtils.getApplicationContext().getResources(), R.drawable.tuisb_font_status);
            
            int cw = canvas.getWidth();
            int ch = canvas.getHeight();
            int vw = _baseBtn.getWidth();
            int vh = _baseBtn.getHeight();
            
            Rect rectSrc = new Rect(0, 0, bmp.getWidth(), bmp.getHeight());
            Rect rectDst = new Rect(0, 0, vw, vh);
            
            Paint paint = new Paint();
            canvas.drawBitmap(bmp, rectSrc, rectDst, paint);
        }

        @Override
        public void setAlpha(int alpha) {
        }

        @Override
        public void setColorFilter(ColorFilter cf) {
        }

        @Override
        public int getOpacity() {
            // 0 is PixelFormat.UNKNOWN.
            return 0;
        }
	}
	
    /**
     * Builds the color button's two bitmaps from the font status image and remembers the colors of
     * the last build, so a repeat call with the same colors returns null.
     */
    public class TextColorButtonImage
    {
        private Integer _createTextColor;
        private Integer _createBackgroundColor;

        public TextColorButtonImage() {
        }

        public ArrayList<Bitmap> createNewBitmap(Integer textColor, Integer backgroundColor) {
       
        	Integer selectedTextColor = null;
        	// A null text color is drawn opaque black and a missing or none background opaque
        	// white; the cache comparison uses these substituted values.
        	if (textColor == null) {
	            selectedTextColor = Color.argb(255, 0, 0, 0);
        	} else {
        		selectedTextColor = textColor;
        	}
        	
        	Integer selectedBackgroundColor = null;
        	if (backgroundColor == null || BackgroundColor.isColorNone(backgroundColor)) {
        		selectedBackgroundColor = Color.argb(255, 255, 255, 255);
        	} else {
        		selectedBackgroundColor = backgroundColor;
        	}
       
            ArrayList<Bitmap> aryBitmap = null;
            
            // Both cached colors are null until the first successful build, so the first call
            // always draws.
            if (_createTextColor != null&& _createBackgroundColor != null&& 
                    selectedTextColor.equals(_createTextColor) && selectedBackgroundColor.equals(_createBackgroundColor)) {
                // 色の変更が無い時は、なにもしない
            }
            else {
                Bitmap baseBitmap = BitmapFactory.decodeResource(CmUtils.getApplicationContext().getResources(), R.drawable.tuisb_font_status);
                // If the base image cannot be decoded, null is returned and the cache stays as it
                // was, so the next call tries again.
                if(baseBitmap!=null) {
                
                    int colorButtonWidth = baseBitmap.getWidth(); 
                    int colorButtonHeight = baseBitmap.getHeight();
                    
                    Rect baseRect = new Rect(0, 0, colorButtonWidth, colorButtonHeight);
                    
                    // 文字色
                    Bitmap textColorBitmap = Bitmap.createBitmap(colorButtonWidth, colorButtonHeight, Config.ARGB_8888);
                    Canvas text = new Canvas(textColorBitmap);
                    Paint paint = new Paint();
                    text.drawBitmap(baseBitmap, baseRect, baseRect, paint);
                    // SRC_IN keeps only pixels already drawn from the base image and fills them
                    // with the text color, tinting the glyph shape while keeping its alpha.
                    paint.setXfermode(new PorterDuffXfermode(PorterDuff.Mode.SRC_IN));
                    paint.setColor(selectedTextColor);
                    paint.setStyle(Style.FILL);
                    text.drawRect(baseRect, paint);
                    paint.setXfermode(null);
                    
                    // 背景色
                    Bitmap backgroundColorBitmap = Bitmap.createBitmap(colorButtonWidth, colorButtonHeight, Config.ARGB_8888);
                    Canvas Background = new Canvas(backgroundColorBitmap);
                    Paint backPaint = new Paint();

                    // 最初に枠線の画像を描く
                    Bitmap imageBorderColor = BitmapFactory.decodeResource(CmUtils.getApplicationContext().getResources(), R.drawable.tuisb_textcolor_n);
                    if(imageBorderColor!= null) {
                    	// The border image is stretched to the base image size.
                    	Background.drawBitmap(imageBorderColor, new Rect(0, 0, imageBorderColor.getWidth(), imageBorderColor.getHeight()), baseRect, backPaint);
                    }
                    
                    backPaint.setColor(selectedBackgroundColor);
                    backPaint.setStyle(Style.FILL);
                    // The background fill is inset by one pixel so the border stays visible at the
                    // edges.
                    Background.drawRoundRect(new RectF(1, 1, baseRect.width()-1, baseRect.height()-1), 2, 2, backPaint);
                    
                    // 最終的にできる画像
                    Bitmap normalBitmap = Bitmap.createBitmap(colorButtonWidth, colorButtonHeight, Config.ARGB_8888);
                    Canvas normalC = new Canvas(normalBitmap);
                    Paint normalP = new Paint();
                    normalP.setColor(Color.argb(255, 255, 255, 255));
                    // An opaque white rounded base goes under the background layer, and the tinted
                    // text layer is drawn on top.
                    normalC.drawRoundRect(new RectF(1, 1, baseRect.width()-1 , baseRect.height()-1), 1, 1, normalP);
                    normalC.drawBitmap(backgroundColorBitmap, baseRect, baseRect, normalP);
                    normalC.drawBitmap(textColorBitmap, baseRect, baseRect, normalP);
                    
                    // 押下時
                    Bitmap disableBitmap = Bitmap.createBitmap(colorButtonWidth, colorButtonHeight, Bitmap.Config.ARGB_8888);
                    Canvas canvas = new Canvas(disableBitmap);
                    Paint paint2 = new Paint();
                    canvas.drawBitmap(normalBitmap, baseRect, baseRect, paint2);
                    // Black overlay at 15 percent: 255 * 0.15 = 38.25, cast to alpha 38.
                    paint2.setARGB((int) (255 * 0.15), 0, 0, 0);
                    canvas.drawRoundRect(new RectF(1, 1, baseRect.width()-1, baseRect.height()-1), 1, 1, paint2);
                    
                    // The cache is updated only after both bitmaps are drawn.
                    _createTextColor = selectedTextColor;
                    _createBackgroundColor = selectedBackgroundColor;
                    
                    // Index 0 is the normal image and index 1 the pressed one;
                    // setTextColorButtonColor expects exactly these two entries.
                    aryBitmap = new ArrayList<Bitmap>();
                    aryBitmap.add(normalBitmap);
                    aryBitmap.add(disableBitmap);
                }
            }
            
            return aryBitmap;
        }
    }
}
