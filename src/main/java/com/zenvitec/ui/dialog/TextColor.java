/*
 * Shows a single-page text color picker: a toggle for the default color, a label painted in that
 * default color, and an ink palette with two bottles. Params holds the default flag, the chosen
 * colors and the default color; it is saved under a bundle key and restored in onCreateDialog.
 * onStart runs initControl(false), which pushes the params into the palette, while palette
 * callbacks store the pick and run initControl(true) to refresh only the toggle and bottle. Each
 * time the colors change, the ink id and type are derived from the palette's selected group, and
 * onDone saves palette history before the base class finishes.
 */
package com.zenvitec.ui.dialog;

import android.app.Dialog;
import android.graphics.Paint;
import android.graphics.drawable.ShapeDrawable;
import android.graphics.drawable.shapes.RoundRectShape;
import android.os.Bundle;
import android.os.Parcel;
import android.os.Parcelable;
import android.util.DisplayMetrics;
import android.view.View;

import com.zenvitec.cm.CmUtils;
import com.zenvitec.noteanytime.R;
import com.zenvitec.nt.NtInkManager;
import com.zenvitec.ui.common.UiButton;
import com.zenvitec.ui.common.UiColorSelectionView2;
import com.zenvitec.ui.common.UiRadioContoller;

import java.util.ArrayList;
import java.util.List;

public class TextColor extends UiDialog implements View.OnClickListener, UiColorSelectionView2.IColorSelectionChanged
{
	// params
	private Params _params;

	// controls
	UiColorSelectionView2 colorSelectionView;
	UiRadioContoller bottlesRadioGroup;
    

	// result
    private String inkType;
    private String inkId;
    

	// ------------------------------------------------------------
	// * constructor
	// ------------------------------------------------------------
	public TextColor(){
	}
	/**
	 * Wraps one color into a list, and a null inkColor leaves the list null; the no-arg
	 * constructor leaves _params null until onCreateDialog restores it.
	 */
	public TextColor( final Integer inkColor, boolean isDefault, int defColor ){
		_params = new Params();
		_params.toDefault = isDefault;
		if( inkColor != null ){
			_params.inkColors = new ArrayList<Integer>() { { add(inkColor); } };
		}
		_params.defColor = defColor;
	}

	// ------------------------------------------------------------
	// * lifecycle
	// ------------------------------------------------------------
	@Override
	public Dialog onCreateDialog( Bundle savedInstanceState ){
		
		if( savedInstanceState != null )
		{
			// Has to come before the label drawing below, which reads _params.defColor.
			restoreInstanceState( savedInstanceState );
		}

		// ---------
		// show dialog
		mViewId = R.layout.dialog_textcolor;
		mTitleId = R.string.CharDecoration_TextColor;
		DisplayMetrics displayMetrics = CmUtils.getApplicationContext().getResources().getDisplayMetrics();
		Dialog dialog = super.onCreateDialog(savedInstanceState);
		
		// 既定に戻すボタン
		UiButton toDefaultButton = (UiButton) dialog.findViewById(R.id.toDefault);
		toDefaultButton.setOnClickListener(this);
		
		// カラーラベルの色付け
		View labelColorView = (View) dialog.findViewById(R.id.label_color);
		// Corner radius of 2.5 dp in pixels, e.g. density 2.0 gives 5 px, used as the x/y pair for
		// all four corners.
		float buttonRoundRadius = 2.5f * displayMetrics.density;
		ShapeDrawable shape = new ShapeDrawable( new RoundRectShape(new float[] {
				buttonRoundRadius, buttonRoundRadius, buttonRoundRadius, buttonRoundRadius,
				buttonRoundRadius, buttonRoundRadius, buttonRoundRadius, buttonRoundRadius }, null, null ) );
		Paint paint = shape.getPaint();
		paint.setStyle(Paint.Style.FILL);
		paint.setColor(_params.defColor);
		labelColorView.setBackgroundDrawable(shape);
		
		// -
		colorSelectionView = (UiColorSelectionView2) dialog.findViewById(R.id.colorPalette);
		bottlesRadioGroup = new UiRadioContoller( dialog, new int[] { R.id.bottle0, R.id.bottle1 } );
		colorSelectionView.setUIParts(
				dialog.findViewById(R.id.paletteLeftButton),
				dialog.findViewById(R.id.paletteRightButton),
				bottlesRadioGroup );
		colorSelectionView.setSelectionChangedListener(this);
		
		return dialog;
	}
	
	@Override
	public void onSaveInstanceState( Bundle outState ){
		
		// 保存
		super.onSaveInstanceState( outState );
		// The key must match restoreInstanceState.
		outState.putParcelable( "TextColorDialogParams", _params );
		outState.putBoolean( Key_ReconstructDialogFlag, true );
		
	}
	private void restoreInstanceState( Bundle savedInstanceState ){
		_params = (Params) savedInstanceState.getParcelable( "TextColorDialogParams" );
	}

	/**
	 * Runs a full initControl on every start, so the palette selection is reapplied from params
	 * each time the dialog becomes visible.
	 */
	@Override
	public void onStart(){
		// ---------
		initControl(false);
		super.onStart();
	}
	
	// click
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
	
	// IColorSelectionChanged
	@Override
	public void onColorSelected(String subPaletteKey, String colorKey,int index, final int color) {

		// One picked color is stored as a one-element list; picking leaves default mode, and
		// initControl(true) refreshes only the toggle and bottle.
		colorChanged(new ArrayList<Integer>() {
			{
				add(color);
			}
		});
		_params.toDefault = false;
		initControl(true);
	}
	@Override
	public void onGradationColorSelected(String subPaletteKey,String colorKey, int index, final int color1,final int color2) {
		// Gradation picks keep both end colors in order.
		colorChanged(new ArrayList<Integer>() {
			{
				add(color1);
				add(color2);
			}
		});
		_params.toDefault = false;
		initControl(true);
	}


	@Override
	public void onDone( View view )
	{
		// Palette history is saved on every done, even in default mode.
		NtInkManager.saveColorHistoryStandard(colorSelectionView);
		super.onDone( view );
	}


	// ------------------------------------------------------------
	// * initialize control
	// ------------------------------------------------------------
	private void initControl(boolean isColorOnly){

		Dialog dialog = getDialogSafety();

		// 既定に戻すボタン
		UiButton toDefaultButton = (UiButton)dialog.findViewById( R.id.toDefault );
		toDefaultButton.setSelected( _params.toDefault );

		// 既定色の設定
		toDefaultChanged( _params.toDefault, isColorOnly );
		
		// ---------
		// カラーパレットの色を選択状態にする
		if (colorSelectionView == null) {
			colorSelectionView = (UiColorSelectionView2)dialog.findViewById( R.id.colorPalette );
		}
		// Group number 1 selects bottle1; every other group selects bottle0.
		if( NtInkManager.getGroupNameNumber( colorSelectionView.getSelectedGroup()) != 1 ){
			bottlesRadioGroup.select( R.id.bottle0 );
		} else {
			bottlesRadioGroup.select( R.id.bottle1 );
		}

		if( !isColorOnly )
		{
			// A full init reapplies the stored colors, which also refreshes the ink id and type.
			colorChanged( _params.inkColors );
		}
	}
	
	// ------------------------------------------------------------
	// * toDefaultChanged
	// ------------------------------------------------------------
	public boolean isToDefault(){
		return _params.toDefault;
	}
	/**
	 * Default mode clears the palette selection with an empty key and index -1; otherwise the
	 * stored colors are looked up and set to null if the palette cannot match them.
	 */
	private void toDefaultChanged( boolean isDefault, boolean isColorOnly ){
		_params.toDefault = isDefault;

		if( !isColorOnly )
		{
			// ---------
			// ----- false to be custom and default
			Dialog dialog = getDialogSafety();
			if( colorSelectionView == null ){
				colorSelectionView = (UiColorSelectionView2)dialog.findViewById( R.id.colorPalette );
			}
			if( isDefault )
			{
				colorSelectionView.selectItem( colorSelectionView.getSelectedGroup(), "", -1 );
			}
			else
			{
				if( !colorSelectionView.selectItemByColor(_params.inkColors, false) )
				{
					_params.inkColors = null;
				}
			}
		}
	}

	private void colorChanged(List<Integer> inkColors){
		
		_params.inkColors = inkColors;
		
		Dialog dialog = getDialogSafety();
		if( colorSelectionView == null ){
			colorSelectionView = (UiColorSelectionView2)dialog.findViewById( R.id.colorPalette );
		}
		// The ink id depends only on the selected group, and the type is derived from that id.
		inkId = NtInkManager.getInkId( NtInkManager.getGroupNameNumber( colorSelectionView.getSelectedGroup()) ); 
		inkType = NtInkManager.getInkType( inkId );

	}

	public String getInkType() {
		return inkType;
	}

	public String getInkId(){
		return inkId;
	}
	
	public List<Integer> getInkColors(){
		return _params.inkColors;	// list of gradation colors of ink
	}
	
	// ------------------------------------------------------------
	// * Params
	// ------------------------------------------------------------
	public static class Params implements Parcelable {

		//
		public boolean		 toDefault;
		public List<Integer> inkColors;		// list of gradation colors of ink
		public int			 defColor;
		
		// constructor
		public Params(){
		}

		@Override
		public int describeContents(){
			return 0;
		}

		@Override
		public void writeToParcel( Parcel dest, int flags )
		{
			// The field order must match the Parcel constructor; writeValue carries the nullable
			// list.
			dest.writeInt( toDefault ? 1 : 0 );			
			dest.writeInt( defColor );
			dest.writeValue( inkColors );
		}
		
		@SuppressWarnings("unchecked")
		private Params( Parcel in ) {
			toDefault = in.readInt() != 0;
			defColor  = in.readInt();
			inkColors = (List<Integer>) in.readValue( null );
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
