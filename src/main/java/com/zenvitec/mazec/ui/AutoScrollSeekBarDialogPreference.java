/*
 * Edits a delay from 0 to 1000 with a seek bar whose progress equals the value, and saves it
 * rounded to a multiple of 100. onBindDialogView loads the value, the change listener tracks user
 * moves and updates the label, and onDialogClosed saves only on a positive result.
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

public class AutoScrollSeekBarDialogPreference extends DialogPreference
	implements SeekBar.OnSeekBarChangeListener {
	private SeekBar mSeekBar;
	private TextView mCurValText;
	private final int mMax = 1000;
	private int mCurVal = 600;
	
	public AutoScrollSeekBarDialogPreference(Context context,
			AttributeSet attrs) {
		super(context, attrs);
		setDialogLayoutResource(RHelper.getResource("layout.auto_scroll_seekbar_pref_dialog"));
		initDialog(context, attrs);
	}

	public AutoScrollSeekBarDialogPreference(Context context,
			AttributeSet attrs, int defaultStyle) {
		super(context, attrs, defaultStyle);
		setDialogLayoutResource(RHelper.getResource("layout.auto_scroll_seekbar_pref_dialog"));
		initDialog(context, attrs);
	}

	private void initDialog(Context context, AttributeSet attrs) {
	}
	
	@Override
	protected void onBindDialogView(View view) {
		super.onBindDialogView(view);
		
		final MazecPreferences mazecPreferences = new MazecPreferences();
		int crtval = mazecPreferences.getAutoScrollDelay();
		mCurVal = crtval;
		// A persisted value overrides the MazecPreferences value, which serves only as the
		// default.
		mCurVal = getPersistedInt(mCurVal);
		mCurValText = (TextView)view.findViewById(RHelper.getResource("id.tv_curval"));
		// The label shows the value divided by 1000 to one decimal, e.g. 600 becomes "0.6".
		float sec = (Math.round((float)(mCurVal) / 100f))/10f;
		String text = String.format("%.1f", sec);
		mCurValText.setText(text);
	
		mSeekBar = (SeekBar)view.findViewById(RHelper.getResource("id.seekbar"));
		// The setProgress call below also reaches the listener, but with fromUser false, so
		// mCurVal and the label keep the loaded value.
		mSeekBar.setOnSeekBarChangeListener(this);
		mSeekBar.setMax(mMax);
		mSeekBar.setProgress(mCurVal);
	}
	
	@Override
	protected void onDialogClosed(boolean positiveResult) {
		if(positiveResult) {
		      // Rounds to the nearest 100, e.g. progress 649 gives 6.49, which rounds to 6 and
		      // saves 600, while 650 rounds up and saves 700.
		      int sec = Math.round((float)(mCurVal) / 100f) * 100;
		      persistInt(sec);
		}
		super.onDialogClosed(positiveResult);
	}

	@Override
	public void onProgressChanged(SeekBar seekBar, int progress,
			boolean fromUser) {
		if(fromUser) {
			mCurVal = progress;
		      float sec = (Math.round((float)(progress) / 100f))/10f;
			String text = String.format("%.1f", sec);
			mCurValText.setText(text);
		}
	}

	@Override
	public void onStartTrackingTouch(SeekBar seekBar) {
	}

	@Override
	public void onStopTrackingTouch(SeekBar seekBar) {		
	}
}
