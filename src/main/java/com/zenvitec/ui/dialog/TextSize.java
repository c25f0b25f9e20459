/*
 * Lets the user pick a text size with a slider, five preset buttons and a "to default" toggle. The
 * current choice lives in a Params object that is parcelled in onSaveInstanceState and read back
 * before the dialog is rebuilt. Because onStart pushes those params into the views, the setters
 * must run only after the dialog exists. Slider changes keep the toggle in step, and callers read
 * the result through isToDefault and getTextSize.
 */
package com.zenvitec.ui.dialog;

import android.app.Dialog;
import android.content.res.Resources;
import android.os.Bundle;
import android.os.Parcel;
import android.os.Parcelable;
import android.view.View;

import com.zenvitec.noteanytime.R;
import com.zenvitec.ui.common.UiButton;
import com.zenvitec.ui.common.UiPlainSlider;

public class TextSize	extends		UiDialog
					implements	UiPlainSlider.IOnValueChanged,
								View.OnClickListener
{
	/**
	 * Null after the no-argument constructor until restoreInstanceState fills it from the saved
	 * bundle.
	 */
	private Params		_params;	// transient params
	
	public TextSize()
	{
		super();
	}

	public TextSize( Float f, boolean isDefault, float defFontsize )
	{
		super();
		
		_params = new Params();
		// A null size is stored as NaN, which setTextSize shows as an empty slider.
		_params.textSize	= ( f == null ) ? Float.NaN : f;
		_params.toDefault	= isDefault;
		_params.defFontSize	= defFontsize;
	}

	@Override public Dialog onCreateDialog( Bundle savedInstanceState )
	{
		if( savedInstanceState != null )
		{
			// Restored before the views are built so that onStart finds _params already set.
			restoreInstanceState( savedInstanceState );
		}
		
		mViewId = R.layout.dialog_textsize;
		mTitleId = R.string.CharDecoration_TextSize;
		
		Resources res = getResources();
		
		Dialog ret = super.onCreateDialog( savedInstanceState );
		
		// 
		// To Default
		// 
		UiButton uiBt = (UiButton)ret.findViewById(R.id.toDefault);
		// The caption appends the default size with no decimals, for example a default of 12.0
		// gives "(12P)" after the label text.
		uiBt.setMainTitle( String.format( "%s(%.0fP)",
										  res.getString(R.string.CharDecoration_ToDefault), _params.defFontSize ) );
		uiBt.setOnClickListener( this );
		
		// 
		// Text Size
		// 
		UiPlainSlider uiSl = (UiPlainSlider)ret.findViewById(R.id.textSize);
		
	    // Five ticks pair slider positions 0..1000 with sizes 4..96, for example position 500 with
	    // size 24.
	    UiPlainSlider.TickInfo[]	tis = new UiPlainSlider.TickInfo[5];
	    tis[0] = new UiPlainSlider.TickInfo(    0,  4 );
	    tis[1] = new UiPlainSlider.TickInfo(  250,  8 );
	    tis[2] = new UiPlainSlider.TickInfo(  500, 24 );
	    tis[3] = new UiPlainSlider.TickInfo(  750, 48 );
	    tis[4] = new UiPlainSlider.TickInfo( 1000, 96 );
	    uiSl.setTickList( tis );
	    
	    // The slider takes integer values, so the default size is rounded.
	    uiSl.setDefaultValue( Math.round( _params.defFontSize ) );
	    uiSl.setValueChangedListener( this );
	    
	    // 
	    // Preset Size Buttons
	    // 
	    for( int id : new int[]{ R.id.preSize1, R.id.preSize2, R.id.preSize3, R.id.preSize4, R.id.preSize5, } )
		{
	    	UiButton uiPresetSize = (UiButton)ret.findViewById(id);
	    	uiPresetSize.setOnClickListener( this );
		}
	    return ret;
	}

	@Override public void onSaveInstanceState( Bundle outState )
	{
	    super.onSaveInstanceState( outState );

	    // Stored under the same key that restoreInstanceState reads.
	    outState.putParcelable( "TextSizeDialogParams", _params );
		outState.putBoolean(Key_ReconstructDialogFlag, true);
	}

	private void restoreInstanceState( Bundle inState )
	{
		_params = inState.getParcelable( "TextSizeDialogParams" );
	}

	@Override public void onStart()
	{
		// set initial
		setToDefault( _params.toDefault );
		// When the toggle is on, the slider shows the default size rather than the stored size.
		setTextSize( _params.toDefault ? _params.defFontSize : _params.textSize );
		
		super.onStart();
	}
	
	// IOnValueChanged
	public void onValueChanged( int handleIdx, int value, boolean isInAdjustment )
	{
		// Every slider move updates the stored size and re-checks whether it equals the default.
		textSizeChanged( (float)value );
	}
	
	// OnClickListener
	public void onClick( View v )
	{
		int id = v.getId();
		
		switch( id )
		{
			case R.id.toDefault:
				// Passes the button's current selected state as the new toggle value.
				toDefaultChanged( v.isSelected() );
				break;
				
			case R.id.preSize1: presetSizeClicked( 12 ); break;
			case R.id.preSize2: presetSizeClicked( 16 ); break;
			case R.id.preSize3: presetSizeClicked( 24 ); break;
			case R.id.preSize4: presetSizeClicked( 32 ); break;
			case R.id.preSize5: presetSizeClicked( 56 ); break;
		}
	}
	
	// To Default
	public boolean isToDefault()
	{
		return _params.toDefault;
	}
	
	private void setToDefault( boolean value )
	{
		UiButton uiBt = (UiButton)getDialog().findViewById( R.id.toDefault );
		// Both callers set _params.toDefault to value first, so the selection matches the new
		// state.
		uiBt.setSelected( _params.toDefault );

		toDefaultChanged( value );
	}
	
	private void toDefaultChanged( boolean value )
	{
		_params.toDefault = value;
		
		if( value )
		{
			// Turning the toggle on moves the slider to the default size; turning it off leaves
			// the slider where it is.
			setTextSize( _params.defFontSize );
		}
	}
	
	// Text Size
	public float getTextSize()
	{
		return _params.textSize;
	}

	private void setTextSize( float value )
	{
		UiPlainSlider uiSl = (UiPlainSlider)getDialog().findViewById(R.id.textSize);
		// NaN means no size, so the slider is moved to position 0 and cleared.
		if( Float.isNaN( value ) )
		{
			uiSl.setCurrentPos( 0 );
			uiSl.setNoValue();
		}
		else
		{
			uiSl.setCurrentValue( Math.round(value) );		
		}
	}

	private void textSizeChanged( float value )
	{
		_params.textSize = value;
		
		// Exact float comparison: with a default of 12 and a slider value of 12, the toggle turns
		// on. A fractional default such as 10.5 can never match an integer slider value.
		boolean isDefault = (value == _params.defFontSize);
		if( isDefault != _params.toDefault )
		{
			_params.toDefault = isDefault;
			setToDefault(isDefault);
		}
	}
	
	private void presetSizeClicked( int value )
	{
		setTextSize( value );
	}
	
	//
	// Dialog Parameter
	//
	public static class Params implements Parcelable
	{
		/**
		 * Parcelled field by field; writeToParcel and the Parcel constructor must use the same
		 * order.
		 */
		public boolean	toDefault;
		public float	textSize;
		public float	defFontSize;
		
		@Override public int describeContents()
		{
	        return 0;
		}

	    @Override public void writeToParcel( Parcel out, int flags )
	    {
	        // The boolean is written as an int, 1 or 0, and read back as nonzero.
	        out.writeInt( toDefault ? 1 : 0 );
	        out.writeFloat( textSize );
	        out.writeFloat( defFontSize );
	    }

	    public static final Parcelable.Creator<Params> CREATOR = new Parcelable.Creator<Params>()
	    {
	        @Override public Params createFromParcel( Parcel in )
	        {
	            return new Params( in );
	        }

			@Override public Params[] newArray( int size )
			{
				return new Params[size];
			}
	    };
	    
	    private Params( Parcel in )
	    {
	    	toDefault	= ( in.readInt() != 0 );
	    	textSize	= in.readFloat();
	    	defFontSize	= in.readFloat();
	    }
	    
	    public Params()
	    {
	    	
	    }
	}
}
