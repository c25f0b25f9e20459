/*
 * Edits a delay with a seek bar and saves it as an int rounded to a multiple of 100. The bar's
 * progress is the value minus 200, so its range of 0 to 1800 covers 200 to 2000. onBindDialogView
 * loads the value, the change listener tracks user moves and updates the label, and onDialogClosed
 * saves only on a positive result.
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

public class AutoCommitStrokeSeekBarDialogPreference extends DialogPreference
	implements SeekBar.OnSeekBarChangeListener {
	private SeekBar mSeekBar;
	private TextView mCurValText;
	private final int mMax = 1800;
	private int mCurVal = 800;
	
	public AutoCommitStrokeSeekBarDialogPreference(Context context,
			AttributeSet attrs) {
		super(context, attrs);
		setDialogLayoutResource(RHelper.getResource("layout.auto_commit_stroke_seekbar_pref_dialog"));
		initDialog(context, attrs);
	}

	public AutoCommitStrokeSeekBarDialogPreference(Context context,
			AttributeSet attrs, int defaultStyle) {
		super(context, attrs, defaultStyle);
		setDialogLayoutResource(RHelper.getResource("layout.auto_commit_stroke_seekbar_pref_dialog"));
		initDialog(context, attrs);
	}

	private void initDialog(Context context, AttributeSet attrs) {
	}
	
	@Override
	protected void onBindDialogView(View view) {
		super.onBindDialogView(view);
		
		final MazecPreferences mazecPreferences = new MazecPreferences();
		int crtval = mazecPreferences.getAutoCommitDelay();
		mCurVal = crtval;
		// A persisted value overrides the MazecPreferences value, which serves only as the
		// default.
		mCurVal = getPersistedInt(mCurVal);
		mCurVal -= 200;
		mCurValText = (TextView)view.findViewById(RHelper.getResource("id.tv_curval"));
		// The label shows the value divided by 1000 to one decimal, e.g. stored 800 gives progress
		// 600 and the text "0.8".
		float sec = (Math.round((float)(mCurVal + 200) / 100f))/10f;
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
		      // Adds back the 200 offset and rounds to the nearest 100, e.g. progress 1234 gives
		      // 1434, which is saved as 1400.
		      int sec = Math.round((float)(mCurVal + 200) / 100f) * 100;
		      persistInt(sec);
		}
		super.onDialogClosed(positiveResult);
	}

	@Override
	public void onProgressChanged(SeekBar seekBar, int progress,
			boolean fromUser) {
		if(fromUser) {
			mCurVal = progress;
		      float sec = (Math.round((float)(progress + 200) / 100f))/10f;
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
