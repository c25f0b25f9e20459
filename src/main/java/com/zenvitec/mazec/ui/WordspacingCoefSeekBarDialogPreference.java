/*
 * Lets the user pick a word-spacing coefficient on a seek bar inside a preference dialog and saves
 * it as this preference's persisted float. When the dialog is bound, onBindDialogView turns the
 * stored value into integer progress and shows its label. onProgressChanged keeps mCurVal and that
 * label in step with the user's drags. onDialogClosed turns mCurVal back into a coefficient and
 * persists it only when the dialog is confirmed.
 */
package com.zenvitec.mazec.ui;

import android.content.Context;
import android.preference.DialogPreference;
import android.util.AttributeSet;
import android.view.View;
import android.widget.SeekBar;
import android.widget.TextView;

import com.zenvitec.mazec.MazecPreferences;
import com.zenvitec.mazec.RHelper;

public class WordspacingCoefSeekBarDialogPreference extends DialogPreference implements SeekBar.OnSeekBarChangeListener
{
	private SeekBar mSeekBar;
	private int mCurVal;
	private TextView mCurValText;
	/**
	 * Upper bound of the seek bar. Progress 0..90 maps through (progress+10)/100 to coefficients
	 * 0.1..1.0.
	 */
	private final int mMax = 90;

	public WordspacingCoefSeekBarDialogPreference(Context context, AttributeSet attrs ){
		super(context, attrs);
		mCurVal = 10;
		setDialogLayoutResource( RHelper.getResource("layout.wordspacing_coef_seekbar_pref_dialog") );
		initDialog(context, attrs);
	}

	public WordspacingCoefSeekBarDialogPreference(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
		mCurVal = 10;
		setDialogLayoutResource( RHelper.getResource("layout.wordspacing_coef_seekbar_pref_dialog") );
		initDialog(context, attrs);
	}

	@Override
	protected void onBindDialogView(View v) {
		MazecPreferences pref = new MazecPreferences();
		// seek bar progress is the coefficient in hundredths, offset by 10
		mCurVal = (int)(getPersistedFloat(pref.getWordSpacingCoefficient())*100);
		mCurVal -= 10;

		mCurValText = (TextView)v.findViewById(RHelper.getResource("id.tv_curval"));
		// Shows the coefficient rounded to tenths. For example, a stored 0.5 gives mCurVal 40, and
		// round(50/10)/10 gives "0.5".
		mCurValText.setText( String.format("%.1f",(Math.round((float)(mCurVal+10)/10.0f)/10.0f)) );
		mSeekBar = (SeekBar)v.findViewById(RHelper.getResource("id.seekbar"));
		mSeekBar.setOnSeekBarChangeListener(this);
		mSeekBar.setMax(mMax);
		mSeekBar.setProgress(mCurVal);
	}
	
	@Override
	public void onStartTrackingTouch(SeekBar seekBar) {
	}
	@Override
	public void onStopTrackingTouch(SeekBar seekBar) {
	}

	@Override
	protected void onDialogClosed(boolean posistiveResult) {
		if( posistiveResult ){
			// Same rounding as the label, so the saved value matches what was shown. For example,
			// progress 44 gives round(5.4)=5, which is saved as 0.5, not 0.54.
			float	prefValue = Math.round((float)(mCurVal+10)/10.0f)/10.0f;
			persistFloat( prefValue );
		}
		super.onDialogClosed(posistiveResult);
	}

	@Override
	public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
		// setProgress in onBindDialogView also fires this callback with fromUser false. mCurVal is
		// already set at that point, so only the user's drags update it.
		if( fromUser ){
			mCurVal = progress;
			String valueTxt = String.format("%.1f",(Math.round((float)(mCurVal+10)/10.0f)/10.0f));
			mCurValText.setText( valueTxt );
		}
	}
	
	private void initDialog(Context context, AttributeSet attrs )
	{
	}

}
