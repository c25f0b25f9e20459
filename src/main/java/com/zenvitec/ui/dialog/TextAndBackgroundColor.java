/*
 * Runs a two-tab dialog that edits a text ink color and a background color with opacity, then
 * exposes the choices through getters once it closes. The one state shared by the dialog and its
 * two inner layouts is a Parcelable Params: the constructor fills it, each layout reads it to set
 * up its controls, and each layout writes every user change straight back into it. onCreateDialog
 * builds both layouts once, and the radio group swaps which one sits in the container. Params is
 * saved and restored when the dialog is recreated, and onDone stores color history for both tabs
 * before closing.
 */
package com.zenvitec.ui.dialog;

import android.app.Dialog;
import android.content.Context;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.drawable.ShapeDrawable;
import android.graphics.drawable.shapes.RoundRectShape;
import android.os.Bundle;
import android.os.Parcel;
import android.os.Parcelable;
import android.util.DisplayMetrics;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.LinearLayout;
import android.widget.RadioGroup;

import androidx.fragment.app.FragmentManager;

import com.zenvitec.cm.CmUtils;
import com.zenvitec.cm.ColorUtils;
import com.zenvitec.noteanytime.R;
import com.zenvitec.nt.NtInkManager;
import com.zenvitec.ui.common.UiButton;
import com.zenvitec.ui.common.UiColorSelectionView2;
import com.zenvitec.ui.common.UiPlainSlider;
import com.zenvitec.ui.common.UiRadioContoller;
import com.zenvitec.ui.common.UiRadioGroup;

import java.util.ArrayList;
import java.util.List;

public class TextAndBackgroundColor extends UiDialog implements RadioGroup.OnCheckedChangeListener
{
	// params
	private Params _params;

	// controls
	UiRadioContoller _textColorBottlesRadioGroup;
	UiRadioContoller _bgColorBottlesRadioGroup;
	UiColorSelectionView2 _textColorSelectionView;
	UiColorSelectionView2 _bgColorSelectionView;


    // result
	private String _textColorInkType;
    /**
     * Ink id and type of the text color, set by TextColorLayout.colorChanged from the palette's
     * selected group; that layout's constructor already runs it once, so both are filled as soon
     * as the layout exists.
     */
    private String _textColorInkId;
    
    //
    private int checkedId = R.id.button_textcolor;
    
    /**
     * Both tab layouts are inner classes that share _params; they are built once and kept while
     * hidden, so edits on one tab survive switching to the other.
     */
    private TextColorLayout contentColor;
    private BackgroundColorLayout contentBackgroundColor;


	// ------------------------------------------------------------
	// * constructor
	// ------------------------------------------------------------
	public TextAndBackgroundColor()
	{
		// Empty params; when the fragment is recreated, onCreateDialog replaces them with the
		// saved ones.
		_params = new Params();
	}
	
	/**
	 * Maps the caller's colors into Params: the text color plus default flag and default label
	 * color, then the background color split into an opaque RGB and a 0 to 100 opacity.
	 */
	public TextAndBackgroundColor( final Integer inkColor, boolean isDefault, int defColor, Integer bgColor, boolean useBgColor )
	{
		_params = new Params();
		_params._textColorToDefault = isDefault;
		if( inkColor != null ){
			// A single color is wrapped into a one-element list, the same shape used for gradation
			// picks; a null inkColor leaves the list null.
			_params._textInkColors = new ArrayList<Integer>() { { add(inkColor); } };
		}
		_params._textDefColor = defColor;
		
		if( bgColor != null ){
			if (!BackgroundColor.isColorNone(bgColor) && useBgColor) {
				_params._bgColorIsNoneChecked   = false;
				// RGB is stored fully opaque because opacity is kept as a separate field.
				_params._bgColorRGB             = ColorUtils.colorWithAlpha(bgColor, 255);
				// Alpha becomes a percent, e.g. alpha 128 gives round(128 / 255 * 100) = 50.
				_params._bgColorOpacity         = Math.round( ((float)Color.alpha(bgColor) / 255.0f) * 100.0f );
			}
			else {
				// 透明または背景色を使わない場合は白・不透明度100として「なし」を選択
				_params._bgColorIsNoneChecked   = true;
				// The white RGB and full opacity are only shown if the user later turns "none"
				// off; getBackgroundColor ignores them while "none" is checked.
				_params._bgColorRGB             = Color.argb(255, 255, 255, 255);
				_params._bgColorOpacity         = 100;
			}
		}
		else {
			// No background color given: "none" is off and RGB stays null, which
			// getBackgroundColor reports as null, meaning no change.
			_params._bgColorIsNoneChecked   = false;
			_params._bgColorRGB             = null;
			_params._bgColorOpacity         = 100;
		}
	}


	// ------------------------------------------------------------
	// * lifecycle
	// ------------------------------------------------------------
	@Override
	public Dialog onCreateDialog( Bundle savedInstanceState )
	{
		// ---------
		if( savedInstanceState != null )
		{
			// Restored params replace the constructor's; the key must match onSaveInstanceState.
			_params = (Params)savedInstanceState.getParcelable("TextAndBackgroundColorParams");
		}
		
		// ---------
		// show dialog
		mViewId  = R.layout.dialog_textandbackgroundcolor;
		mTitleId = R.string.CharDecoration_TextColor;
		Dialog dialog = super.onCreateDialog( savedInstanceState );
		
		UiRadioGroup rg = (UiRadioGroup) dialog.findViewById(R.id.radiogroup);
        rg.setOnCheckedChangeListener(this);

        // Both layout constructors read _params, so the restore above has to happen before they
        // are built here.
        contentColor = new TextColorLayout(getActivity(), getFragmentManager());
        contentBackgroundColor = new BackgroundColorLayout(getActivity(), getFragmentManager()); 

		return dialog;
	}
	
	@Override
	public void onSaveInstanceState( Bundle outState )
	{
		super.onSaveInstanceState( outState );
		if( outState != null )
		{
			outState.putParcelable( "TextAndBackgroundColorParams", _params );
		}
	}
	
	// ------------------------------------------------------------
	// * lifecycle
	// ------------------------------------------------------------
	@Override
	public void onStart()
	{
		UiRadioGroup rg = (UiRadioGroup)getDialog().findViewById(R.id.radiogroup);
		// Selects the stored tab (the text color tab at first, later the last one shown), which
		// lets onCheckedChanged put the matching layout into the container.
		rg.check(checkedId);
		
		super.onStart();
	}

	// ------------------------------------------------------------
	// * OnCheckedChangeListener
	// ------------------------------------------------------------
	@Override
	public void onCheckedChanged(RadioGroup group, int checkedId) {
		
		// Remembered so onStart can select the same tab again after the dialog restarts.
		this.checkedId = checkedId;
		
		LinearLayout l = null; 
		
		switch( checkedId )
		{
		case R.id.button_textcolor:

			l = contentColor;
			break;
		case R.id.button_backgroundcolor:

			l = contentBackgroundColor;
			break;
		}

		FrameLayout c = (FrameLayout)getDialog().findViewById(com.zenvitec.video.R.id.container);
		// Emptied first so only one tab shows; a view that still had a parent could not be added
		// again.
		c.removeAllViews();
		c.addView( l );
	
	}
	

		
	// ------------------------------------------------------------
	// * UiDialog
	// ------------------------------------------------------------
	@Override
	public void onDone( View view )
	{	
		// The layouts are null if onDone runs before onCreateDialog; each one decides for itself
		// whether history is worth saving.
		if( contentColor != null )
		{
			contentColor.saveColorHistory();
		}
		if( contentBackgroundColor != null )
		{
			contentBackgroundColor.saveColorHistory();
		}
		
		super.onDone( view );
	}
	
	public boolean isToDefault()
	{
		return _params._textColorToDefault;
	}

	public List<Integer> getInkColors()
	{
		// Null if no text color was given or the palette could not match it.
		return _params._textInkColors;	// list of gradation colors of ink
	}
	
	public String getInkType()
	{
		return _textColorInkType;	// choosed ink's type
	}
	
	public String getInkId()
	{
		return _textColorInkId;	// choosed ink's id
	}
	
	public boolean isUseBackgroundColor()
	{
		// True unless "none" is checked, including when no background color was given at all.
		return !(_params._bgColorIsNoneChecked);
	}
	
	/**
	 * Rebuilds the ARGB from RGB and opacity: opacity 50 gives alpha round(0.5 * 255) = 128;
	 * "none" yields fully transparent white and a null RGB yields null.
	 */
	public Integer getBackgroundColor()
	{
		if( _params._bgColorIsNoneChecked == true )						// A = 0の色を返す
		{
			return Color.argb(0, 255, 255, 255);
		}
		
		else
		if( _params._bgColorRGB != null )								// RGB + Opacityの色を返す
		{
			int alpha = Math.round( (_params._bgColorOpacity / 100.0f) * 255.0f );
			// Caps alpha at 255 in case the stored opacity is above 100.
			alpha = Math.min(alpha, 255);
			return ColorUtils.colorWithAlpha(_params._bgColorRGB, alpha);
		}
		
		else
		{
			return null;												// null is no color change
		}
	}

	/**
	 * ----------------------------------------------------------------------
	 * TextColorLayout
	 */
	public class TextColorLayout extends LinearLayout implements View.OnClickListener, UiColorSelectionView2.IColorSelectionChanged
	{
		UiColorSelectionView2 colorSelectionView;
		UiRadioContoller bottlesRadioGroup;
		 
		/**
		 * Inflates the text tab, paints the default-color label, wires the palette to its arrow
		 * buttons and two bottles, then runs initControl(false) to push _params into the palette.
		 */
		public TextColorLayout(Context context, FragmentManager fm) {
			super(context);

			setOrientation(LinearLayout.VERTICAL);
			
			inflate(context, R.layout.control_textandbackgroundcolor_color, this);
			
			// ---------
			// 既定に戻すボタン
			DisplayMetrics displayMetrics = CmUtils.getApplicationContext().getResources().getDisplayMetrics();
			UiButton toDefaultButton = (UiButton)findViewById(R.id.toDefault);
			toDefaultButton.setOnClickListener( this );
			
			// カラーラベルの色付け
			View labelColorView = (View)findViewById(R.id.label_color);
			
			// Corner radius of 2.5 dp in pixels, e.g. density 2.0 gives 5 px; all eight values are
			// the x/y radii of the four corners.
			float buttonRoundRadius = 2.5f * displayMetrics.density;
			ShapeDrawable shape = new ShapeDrawable(new RoundRectShape(new float[] {buttonRoundRadius, buttonRoundRadius, buttonRoundRadius, buttonRoundRadius, buttonRoundRadius, buttonRoundRadius, buttonRoundRadius, buttonRoundRadius},null,null));
			Paint paint = shape.getPaint();
			paint.setStyle(Paint.Style.FILL);
			paint.setColor(_params._textDefColor);
			labelColorView.setBackgroundDrawable(shape);
			
			// -
			if (colorSelectionView == null) {
				colorSelectionView = (UiColorSelectionView2)findViewById( R.id.colorPalette );
			}

			// The two bottles form a radio pair whose selection mirrors the palette's group.
			bottlesRadioGroup = new UiRadioContoller(this, new int[] { R.id.bottle0, R.id.bottle1 });

			colorSelectionView.setUIParts(
					(View) findViewById(R.id.paletteLeftButton),
					(View) findViewById(R.id.paletteRightButton),
					bottlesRadioGroup);
			colorSelectionView.setSelectionChangedListener(this);

			initControl(false);
		}
		
		// ------------------------------------------------------------
		// * IColorSelectionChanged
		// ------------------------------------------------------------
		@Override
		public void onColorSelected(String subPaletteKey, String colorKey, int index, final int color) 
		{
			// A pick is stored as a one-element list and always leaves default mode;
			// initControl(true) then refreshes only the default button and bottle, without
			// reselecting palette items.
			colorChanged( new ArrayList<Integer>() { {add(color); } } );
			_params._textColorToDefault = false;
			initControl(true);
		}
		@Override
		public void onGradationColorSelected(String subPaletteKey, String colorKey, int index, final int color1, final int color2) 
		{
			// Gradation picks keep both end colors in order.
			colorChanged( new ArrayList<Integer>() { {add(color1); add(color2); } } );
			_params._textColorToDefault = false;
			initControl(true);
		}
		

		// ------------------------------------------------------------
		// * initialize control
		// ------------------------------------------------------------
		private void initControl(boolean isColorOnly)
		{
			// 既定に戻すボタン
			UiButton toDefaultButton = (UiButton)findViewById( R.id.toDefault );
			// The button shows the flag before toDefaultChanged applies it.
			toDefaultButton.setSelected( _params._textColorToDefault );

			// 既定色の設定
			toDefaultChanged( _params._textColorToDefault, isColorOnly );

			// ---------
			// カラーパレットの色を選択状態にする
			if (colorSelectionView == null) {
				colorSelectionView = (UiColorSelectionView2)findViewById( R.id.colorPalette );
			}
			// Group number 1 selects bottle1; every other group selects bottle0.
			if( NtInkManager.getGroupNameNumber( colorSelectionView.getSelectedGroup()) != 1 ){
				bottlesRadioGroup.select( R.id.bottle0 );
			} else {
				bottlesRadioGroup.select( R.id.bottle1 );
			}

			if( !isColorOnly )
			{
				// A full init reapplies the stored colors, which also derives the ink id and type;
				// a color-only refresh skips it because the pick handler already called
				// colorChanged.
				colorChanged( _params._textInkColors );
			}
		}
		
		// ------------------------------------------------------------
		// * control notification - onClick
		// ------------------------------------------------------------
		@Override
		public void onClick( View v )
		{
			switch( v.getId() )
			{
			case R.id.toDefault:
				// The button's current selected state becomes the new default flag.
				toDefaultChanged( v.isSelected(), false);
				break;
			}
		}
		// ------------------------------------------------------------
		// * text-color
		// ------------------------------------------------------------
		public void setTextColor( int newColor ){
			
			// Selects a color on the palette and syncs the bottle; it does not change _params or
			// the ink id and type.
			UiColorSelectionView2 cView = (UiColorSelectionView2)findViewById( R.id.colorPalette );
			
			cView.selectItemByColor(newColor);
			
			if( NtInkManager.getGroupNameNumber( cView.getSelectedGroup()) != 1 ){
				bottlesRadioGroup.select( R.id.bottle0 );
			} else {
				bottlesRadioGroup.select( R.id.bottle1 );
			}
		}
		
		private void colorChanged( List<Integer> newColors )
		{
			// During a full init this receives the params' own list, which may be null; the ink id
			// depends only on the selected group, not on the colors.
			_params._textInkColors = newColors;
			if (colorSelectionView == null) {
				colorSelectionView = (UiColorSelectionView2)findViewById( R.id.colorPalette );
			}
			_textColorInkId = NtInkManager.getInkId(NtInkManager.getGroupNameNumber( colorSelectionView.getSelectedGroup()) );
			_textColorInkType = NtInkManager.getInkType( _textColorInkId );
		}


		/**
		 * In default mode the palette selection is cleared with an empty key and index -1;
		 * otherwise the stored colors are looked up, and if the palette cannot match them they
		 * become null, so getInkColors then returns null.
		 */
		private void toDefaultChanged( boolean isDefault, boolean isColorOnly )
		{
			_params._textColorToDefault = isDefault;

			if( !isColorOnly )
			{
				// ---------
				// ----- false to be custom and default
				if( colorSelectionView == null ){
					colorSelectionView = (UiColorSelectionView2)findViewById( R.id.colorPalette );
				}
				if( isDefault )
				{
					colorSelectionView.selectItem( colorSelectionView.getSelectedGroup(), "", -1 );
				}
				else
				{
					if( !colorSelectionView.selectItemByColor(_params._textInkColors, false) )
					{
						_params._textInkColors = null;
					}
				}
			}
		}
		
		public void saveColorHistory(){
			// History is saved only for a custom color and only once the palette view has been
			// found.
			if( !_params._textColorToDefault
					&& colorSelectionView != null ){
				NtInkManager.saveColorHistoryStandard(colorSelectionView);
			}
		}
	}

	
	/**
	 * ----------------------------------------------------------------------
	 * BackgroundColorLayout
	 */
	public class BackgroundColorLayout extends LinearLayout implements View.OnClickListener, UiColorSelectionView2.IColorSelectionChanged, UiPlainSlider.IOnValueChanged
	{
		UiRadioContoller bottlesRadioGroup;
		UiColorSelectionView2 mColorSelectionView;
		 
		/**
		 * Builds the background tab (transparent button, palette with arrows and bottles, opacity
		 * slider), registers the listeners, and only then pushes _params into the controls.
		 */
		public BackgroundColorLayout(Context context, FragmentManager fm) {
			super(context);

			setOrientation(LinearLayout.VERTICAL);
			
			inflate(context, R.layout.control_textandbackgroundcolor_backgroundcolor, this);
			
			// ---------
			// 透明ボタン
			UiButton transparentButton = (UiButton)findViewById(R.id.transparent);
			transparentButton.setOnClickListener( this );
			
			//
			// カラーパレット
			if (mColorSelectionView == null) {
				mColorSelectionView = (UiColorSelectionView2)findViewById( R.id.colorPalette );
			}
			bottlesRadioGroup = new UiRadioContoller(this, new int[] { R.id.bottle0, R.id.bottle1 });
			mColorSelectionView.setUIParts(
					(View) findViewById(R.id.paletteLeftButton),
					(View) findViewById(R.id.paletteRightButton),
					bottlesRadioGroup);
			mColorSelectionView.setSelectionChangedListener(this);


			// オパシティ
			UiPlainSlider opacitySlider = (UiPlainSlider)findViewById( R.id.opacity );
			
			UiPlainSlider.TickInfo[] tickList = new UiPlainSlider.TickInfo[] {
					new UiPlainSlider.TickInfo( 0, 10 ),
					new UiPlainSlider.TickInfo( 250, 25 ),
					new UiPlainSlider.TickInfo( 500, 50 ),
					new UiPlainSlider.TickInfo( 750, 75 ),
					new UiPlainSlider.TickInfo( 1000, 100 ) };
			opacitySlider.setTickList( tickList );
			opacitySlider.setValueChangedListener( this );

			//
			setNoneChecked(_params._bgColorIsNoneChecked);
			setColor(_params._bgColorRGB, _params._bgColorOpacity);
		}
		// ------------------------------------------------------------
		// * IColorSelectionChanged
		// ------------------------------------------------------------
		@Override
		public void onColorSelected(String subPaletteKey, String colorKey, int index, int color) 
		{
			// Picking any color turns "none" off in both the button and the params.
			colorChanged( color );
			setNoneChecked(false);
		}
		@Override
		public void onGradationColorSelected(String subPaletteKey, String colorKey, int index, int color1, int color2)
		{
			// Only the first color of a gradation is kept, since the background holds a single
			// RGB.
			colorChanged( color1 );
			setNoneChecked(false);
		}
		
		// ------------------------------------------------------------
		// * value changed
		// ------------------------------------------------------------
		@Override
		public void onValueChanged( int index, int value, boolean arg2 ) {
			// The slider value is stored unchanged as the opacity that getBackgroundColor divides
			// by 100.
			opacityChanged(value);
		}
		// ------------------------------------------------------------
		// * 透明クリック
		// ------------------------------------------------------------
		private void setNoneChecked( boolean checked ){
			((UiButton)findViewById( R.id.transparent )).setSelected( checked );
			// Used when the state comes from code; onClick instead reads the new state from the
			// button itself.
			isNoneCheckedChanged( checked );
		}
		// ------------------------------------------------------------
		// * control notification - onClick
		// ------------------------------------------------------------
		@Override
		public void onClick( View v )
		{
			switch( v.getId() )
			{
			case R.id.transparent:
				isNoneCheckedChanged( v.isSelected() );
				break;
			}
		}
		
		// ------------------------------------------------------------
		// * NoneChecked
		// ------------------------------------------------------------
		// カラーのNoneChecked
		private void isNoneCheckedChanged( boolean checked )
		{
			// This flag decides isUseBackgroundColor, the transparent result of
			// getBackgroundColor, and whether saveColorHistory stores anything.
			_params._bgColorIsNoneChecked = checked;

			// パレットの選択更新はビューが未取得の場合のみ行う
			if( mColorSelectionView == null ){
				mColorSelectionView = (UiColorSelectionView2)findViewById( R.id.colorPalette );
				if( checked )
				{
					mColorSelectionView.selectItem( mColorSelectionView.getSelectedGroup(), "", -1 );
				}
				else
				{
					mColorSelectionView.selectItemByColor( _params._bgColorRGB.intValue(), false);
				}
			}
		}

		// ------------------------------------------------------------
		// * colorSelectionView
		// ------------------------------------------------------------
		private void setColor( Integer newColor, int opacity )
		{

			if( mColorSelectionView == null )
			{
				mColorSelectionView = (UiColorSelectionView2)findViewById(R.id.colorPalette);
			}

			if( newColor != null )
			{
				// The color is selected even when "none" is checked so the group, and with it the
				// bottle, follows the color; the item is then deselected.
				mColorSelectionView.selectItemByColor(newColor);
				
				if( _params._bgColorIsNoneChecked )		// 透明のときはカラーを選択状態としない
				{
					mColorSelectionView.selectItem( mColorSelectionView.getSelectedGroup(), "", -1 );
				}
			}
			
			if ( NtInkManager.getGroupNameNumber( mColorSelectionView.getSelectedGroup()) != 1 ){
				bottlesRadioGroup.select( R.id.bottle0 );
			} else {
				bottlesRadioGroup.select( R.id.bottle1 );
			}
			
			if( newColor != null )
			{
				// Writes the color back into _params and tints the slider.
				colorChanged( newColor );
			}
			
			UiPlainSlider slider = (UiPlainSlider)findViewById( R.id.opacity );
			// Runs even when newColor is null, so the slider always shows the stored opacity.
			slider.setCurrentValue(opacity);

		}

		private void colorChanged( int newColor )
		{
			
			_params._bgColorRGB = newColor;
			
			UiPlainSlider opacitySlider = (UiPlainSlider)findViewById( R.id.opacity );
			// The slider is tinted from a faint copy of the color (alpha argument 25) to the full
			// color.
			opacitySlider.setSliderColor( ColorUtils.colorWithAlpha(newColor, 25), newColor);
			
		}
		
		private void opacityChanged( int value )
		{
			_params._bgColorOpacity = value;
			
		}

		public void saveColorHistory(){
			// Nothing is saved while "none" is checked.
			if( !_params._bgColorIsNoneChecked
					&& mColorSelectionView != null ){
				NtInkManager.saveColorHistoryBackground(mColorSelectionView);
			}
		}
	}
	
	
	// ------------------------------------------------------------
	// * Params
	// ------------------------------------------------------------
	public static class Params implements Parcelable {
		
		// text color
		public boolean	_textColorToDefault;
		/**
		 * Null means no text ink color is chosen.
		 */
		public List<Integer>				_textInkColors;		// list of gradation colors of ink
		public int							_textDefColor;
		
		// backgound color
		public boolean						_bgColorIsNoneChecked;
		/**
		 * Opaque RGB; null means the caller gave no background color.
		 */
		public Integer						_bgColorRGB;
		/**
		 * Percent scale where 100 is opaque, as derived in the constructor.
		 */
		public int							_bgColorOpacity;
		
		// constructor
		public Params(){
		}


		@Override
		public int describeContents() {
			return 0;
		}

		@Override
		public void writeToParcel(Parcel dest, int flags) {
			
			// text color
			dest.writeInt( _textColorToDefault ? 1 : 0 );			
			dest.writeInt( _textDefColor );
			// writeValue carries the nullable list and, below, the nullable Integer; the write
			// order must match the Parcel constructor, or every later field is read shifted.
			dest.writeValue( _textInkColors );				
			// background color
			dest.writeInt( _bgColorIsNoneChecked ? 1 : 0 );			
			dest.writeValue( _bgColorRGB );
			dest.writeInt( _bgColorOpacity );
			
		}
		
		@SuppressWarnings("unchecked")
		private Params( Parcel in ) {
			
			// Booleans travel as ints, with any nonzero value read as true.
			_textColorToDefault  = in.readInt() != 0;
			_textDefColor        = in.readInt();
			_textInkColors       = (List<Integer>) in.readValue( null );
			
			_bgColorIsNoneChecked	= in.readInt() != 0;
			_bgColorRGB				= (Integer) in.readValue( null );
			_bgColorOpacity			= in.readInt();

		}

		public static final Parcelable.Creator<Params> CREATOR = new Parcelable.Creator<Params>() {
			@Override
			public Params createFromParcel(Parcel in) {
				return new Params( in );
			}

			@Override
			public Params[] newArray(int size) {
				return new Params[size];
			}
		};
	}
	
}
