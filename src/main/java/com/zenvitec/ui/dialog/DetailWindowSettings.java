/*
 * Builds the detail-window settings dialog and keeps the chosen values in fields that callers set
 * before showing it and read back afterwards. onCreateDialog pushes each field into its widget,
 * and listeners write user changes back into the same fields. The update helpers then refresh
 * labels, enabled state and visibility. Seekbar positions, radio ids and stepper steps each
 * convert to their float value through a pair of helpers, so a value can round-trip between field
 * and widget.
 */
package com.zenvitec.ui.dialog;

import android.app.Dialog;
import android.os.Bundle;
import android.view.View;
import android.widget.CompoundButton;
import android.widget.RadioGroup;
import android.widget.SeekBar;

import com.zenvitec.cm.CmUtils;
import com.zenvitec.noteanytime.R;
import com.zenvitec.ui.common.UiButton;
import com.zenvitec.ui.common.UiRadioGroup;
import com.zenvitec.ui.common.UiSwitch;
import com.zenvitec.ui.common.UiTextView;

public class DetailWindowSettings extends UiDialog implements View.OnClickListener {
	/**
	 * Auto scroll area widths offered by the radio group. On phones only SMALL and NORMAL can be
	 * stored, because the wide button maps back to NORMAL there.
	 */
	public static final float AUTOSCROLL_AREAWIDTH_SMALL = 88f;
	public static final float AUTOSCROLL_AREAWIDTH_NORMAL = 132.0f;	// default value
	public static final float AUTOSCROLL_AREAWIDTH_WIDE = 176f;

	// Hideable UI elements.
	private static final int[] AUTOSCROLL_OPTIONS =
		{ R.id.textview_dwindow_auto_scroll_interval,
			R.id.seekbar_dwindow_auto_scroll_interval,
			R.id.label_dwindow_auto_scroll_area_width,
			R.id.group_dwindow_auto_scroll_area_width,
			R.id.button_dwindow_auto_scroll_area_width_normal,
			R.id.button_dwindow_auto_scroll_area_width_small
		};

	/**
	 * Views shown only in the line-feed-width (slider) mode.
	 */
	private static final int[] LINEFEEDWIDTH_OPTIONS =
		{ R.id.seekbar_dwindow_line_feed_width,
			R.id.textview_dwindow_line_feed_width,
			R.id.textview_dwindow_line_feed_width_min,
			R.id.textview_dwindow_line_feed_width_max
		};

	/**
	 * Views shown only in the feed-step (stepper) mode.
	 */
	private static final int[] FEEDSTEPWIDTH_OPTIONS =
		{ R.id.textview_dwindow_feed_step_width,
			R.id.button_feedStepMinus,
			R.id.button_feedStepPlus
		};

	/**
	 * Stepper index range. -4..-1 mean 1/5..1/2, 0 means 1, and 1..4 mean 2..5.
	 */
	private static final int MIN_STEPPER_VALUE = -4;
	private static final int MAX_STEPPER_VALUE =  4;

	private UiTextView mTextViewAutoScrollInterval;
	private String mAutoScrollIntervalFormat;

	private UiTextView mTextLineFeedWidth;

	private UiTextView mTextFeedStepWidth;

	// Range of the auto scroll interval seekbar.
	private static final float MIN_AUTOSCROLL_INTERVAL = 0.0f;
	private static final float MAX_AUTOSCROLL_INTERVAL = 1.0f;

	// Range of the line feed width seekbar.
	private static final float MIN_LINEFEED_WIDTH = 0.1f;
	private static final float MAX_LINEFEED_WIDTH = 3.0f;

	// display format of the line feed width label
	private static final String LINEFEED_WIDTH_FORMAT = "%.1f";

	private boolean mMarginLineVisible = false;
	private boolean mAutoScroll = false;
	private float mAutoScrollInterval = 0.0f;
	private float mAutoScrollAreaWidth = AUTOSCROLL_AREAWIDTH_NORMAL;
	private float mLineFeedWidth = 1.0f;
	private float mFeedStepWidth = 1.0f;
	private boolean mForceWindowStep = false;
	private boolean mHasHLines = false;

	private int mStepperVal = 0;
	private UiButton mFeedButtonMinus;
	private UiButton mFeedButtonPlus;

	public DetailWindowSettings() {
	}

	public void setMarginLineVisible(boolean value) {
		mMarginLineVisible = value;
	}

	public boolean isMarginLineVisible() {
		return mMarginLineVisible;
	}

	public void setAutoScroll(boolean value) {
		mAutoScroll = value;
	}

	public boolean isAutoScroll() {
		return mAutoScroll;
	}

	public void setAutoScrollInterval(float value) {
		mAutoScrollInterval = value;
	}

	public float getAutoScrollInterval() {
		return mAutoScrollInterval;
	}

	/**
	 * Each seekbar step is 0.1. For example, progress 3 gives 0.3.
	 */
	private float autoScrollIntervalFromProgress(int progress) {
		return (float)progress * 0.1f + MIN_AUTOSCROLL_INTERVAL;
	}

	/**
	 * With the 0..1 range, the seekbar max becomes round(1.0*10/1) = 10 steps.
	 */
	private int progressFromAutoScrollInterval(float autoScrollInterval) {
		return Math.round( (autoScrollInterval - MIN_AUTOSCROLL_INTERVAL) * 10.0f / (MAX_AUTOSCROLL_INTERVAL - MIN_AUTOSCROLL_INTERVAL) );
	}

	public void setAutoScrollAreaWidth(float value) {
		mAutoScrollAreaWidth = value;
	}

	/**
	 * @return auto scroll area width
	 */
	public float getAutoScrollAreaWidth() {
		return mAutoScrollAreaWidth;
	}

	/**
	 * Picks the radio button closest to value. On a tablet the cut points are 154 and 110: 132
	 * gives normal, and 160 gives wide. On a phone, values above 110 select the wide button (the
	 * normal button is hidden), so the default 132 shows as wide.
	 */
	private int idFromAutoScrollAreaWidth(float value) {
		boolean isTabletSize = CmUtils.isTabletSize(getActivity());
		if(isTabletSize) {
			if(value > (AUTOSCROLL_AREAWIDTH_NORMAL + AUTOSCROLL_AREAWIDTH_WIDE) / 2.0f) {
				return R.id.button_dwindow_auto_scroll_area_width_wide;
			} else if(value > (AUTOSCROLL_AREAWIDTH_SMALL + AUTOSCROLL_AREAWIDTH_NORMAL) / 2.0f) {
				return R.id.button_dwindow_auto_scroll_area_width_normal;
			} else {
				return R.id.button_dwindow_auto_scroll_area_width_small;
			}
		} else {
			if(value > (AUTOSCROLL_AREAWIDTH_SMALL + AUTOSCROLL_AREAWIDTH_NORMAL) / 2.0f) {
				return R.id.button_dwindow_auto_scroll_area_width_wide;
			} else {
				return R.id.button_dwindow_auto_scroll_area_width_small;
			}
		}
	}

	/**
	 * Any id other than wide or small, including the normal button, yields NORMAL.
	 */
	private float autoScrollAreaWidthFromId(int id) {
		switch(id) {
		case R.id.button_dwindow_auto_scroll_area_width_wide:
			if (CmUtils.isTabletSize(getActivity())) {
				return AUTOSCROLL_AREAWIDTH_WIDE;
			} else {
				return AUTOSCROLL_AREAWIDTH_NORMAL;
			}
			
		case R.id.button_dwindow_auto_scroll_area_width_small:
			return AUTOSCROLL_AREAWIDTH_SMALL;
		}

		return AUTOSCROLL_AREAWIDTH_NORMAL;
	}

	/**
	 * Returns the stepper button only when value is true and mForceWindowStep is false; every
	 * other combination gives the slider button.
	 */
	private int idFromForceWindowStep(boolean value) {
		int id;
		if(value && !mForceWindowStep) {
			id = R.id.button_dwindow_feed_type_stepper;
		} else {
			id = R.id.button_dwindow_feed_type_slider;
		}

		return id;
	}

	/**
	 * Checking the slider button stores true; the stepper or any unknown id stores false.
	 */
	private static boolean forceWindowStepFromId(int id) {
		switch(id) {
		case R.id.button_dwindow_feed_type_slider:
			return true;
		case R.id.button_dwindow_feed_type_stepper:
			return false;
		}

		return false;
	}
	
	public void setLineFeedWidth(float value) {
		mLineFeedWidth = value;
	}

	public float getLineFeedWidth() {
		return mLineFeedWidth;
	}

	/**
	 * For example, 1.0 gives round(0.9*10) = 9, and the max 3.0 gives 29 steps.
	 */
	private int progressFromLineFeedWidth(float lineFeedWidth) {
		return Math.round( (lineFeedWidth - MIN_LINEFEED_WIDTH) * 10.0f );
	}

	private float lineFeedWidthFromProgress(int progress) {
		return (float)progress * 0.1f + MIN_LINEFEED_WIDTH;
	}


	public void setFeedStepWidth(float value) {
		mFeedStepWidth = value;
	}

	public float getFeedStepWidth() {
		return mFeedStepWidth;
	}

	public void setForceWindowStep(boolean value) {
		mForceWindowStep = value;
	}

	public boolean getForceWindowStep() {
		return mForceWindowStep;
	}

	public void setHasHLines(boolean value) {
		mHasHLines = value;
	}


	@Override
	public Dialog onCreateDialog(Bundle savedInstanceState) {
		// These inherited UiDialog fields are assigned before super.onCreateDialog runs.
		mViewId = R.layout.dialog_dwindow_settings;
		mTitleId = R.string.DetailWindow_Settings;

		final Dialog dlg = super.onCreateDialog(savedInstanceState);

		// Show margin?
		final UiSwitch switchMarginLine = (UiSwitch)dlg.findViewById(R.id.switch_dwindow_show_margin);
		switchMarginLine.setChecked(mMarginLineVisible);
		switchMarginLine.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
			@Override
			public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
				mMarginLineVisible = isChecked;
			}
		});


		// Auto scroll?
		final UiSwitch switchAutoScroll = (UiSwitch)dlg.findViewById(R.id.switch_dwindow_auto_scroll);
		switchAutoScroll.setChecked(mAutoScroll);
		switchAutoScroll.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
			@Override
			public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
				mAutoScroll = isChecked;
				// getDialog() is used here because the listener runs after creation; it re-enables
				// or disables the interval and area-width views.
				updateAutoScrollOptionsGrayOut(getDialog());
			}
		});

		SeekBar seekbar = null;

		// Auto scroll interval
		seekbar = (SeekBar)dlg.findViewById(R.id.seekbar_dwindow_auto_scroll_interval);
		seekbar.setMax( progressFromAutoScrollInterval(MAX_AUTOSCROLL_INTERVAL) );
		// The progress is set before the listener is attached, so no onProgressChanged fires
		// before mTextViewAutoScrollInterval and the format string are assigned below.
		seekbar.setProgress(progressFromAutoScrollInterval(mAutoScrollInterval));
		seekbar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
			@Override
			public void onStopTrackingTouch(SeekBar seekBar) {
			}

			@Override
			public void onStartTrackingTouch(SeekBar seekBar) {
			}

			@Override
			public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
				mAutoScrollInterval = autoScrollIntervalFromProgress(progress);
				updateAutoScrollIntervalLabel();
			}
		});
		mAutoScrollIntervalFormat = getResources().getString(R.string.SystemOption_AutoScrollTime);
		mTextViewAutoScrollInterval = (UiTextView)dlg.findViewById(R.id.textview_dwindow_auto_scroll_interval);

		// Auto scroll area width
		final UiRadioGroup radiogroupAutoScrollAreaWidth = (UiRadioGroup)dlg.findViewById(R.id.group_dwindow_auto_scroll_area_width);
		{
			int id = idFromAutoScrollAreaWidth(mAutoScrollAreaWidth);
			radiogroupAutoScrollAreaWidth.check(id);

			radiogroupAutoScrollAreaWidth.setOnCheckedChangeListener(new RadioGroup.OnCheckedChangeListener() {
				@Override
				public void onCheckedChanged(RadioGroup group, int checkedId) {
					mAutoScrollAreaWidth = autoScrollAreaWidthFromId(checkedId);
				}
			});
			
			boolean isTabletSize = CmUtils.isTabletSize(getActivity());
			// Phones offer only small and wide, matching the two-way mapping in
			// idFromAutoScrollAreaWidth.
			if(!isTabletSize) {
				dlg.findViewById(R.id.button_dwindow_auto_scroll_area_width_normal).setVisibility(View.GONE);
			}
		}

		// Line feed method
		boolean forceWindowStep;
		{
			// The local flag is false when forced stepping is stored, and otherwise true only when
			// horizontal lines exist. It decides the initial radio choice and which option set is
			// visible.
			if(mForceWindowStep) {
				forceWindowStep = false;
			} else {
				forceWindowStep = mHasHLines;
			}
			final UiRadioGroup radioFeedType = (UiRadioGroup)dlg.findViewById(R.id.group_dwindow_feed_type);
			// Without horizontal lines the feed type group is disabled, leaving the slider choice
			// fixed.
			radioFeedType.setEnabled(mHasHLines);
			int id = idFromForceWindowStep(forceWindowStep);
			radioFeedType.check(id);

			radioFeedType.setOnCheckedChangeListener(new RadioGroup.OnCheckedChangeListener() {
				@Override
				public void onCheckedChanged(RadioGroup group, int checkedId) {
					mForceWindowStep = forceWindowStepFromId(checkedId);
					// The two option sets are shown exclusively: slider checked shows the line
					// feed width seekbar and hides the stepper views.
					updateFeedStepWidthOptionsVisible(dlg, !mForceWindowStep);
					updateLineFeedWidthOptionsVisible(dlg, mForceWindowStep);
				}
			});
		}

		// Line feed step
		{
			seekbar = (SeekBar)dlg.findViewById(R.id.seekbar_dwindow_line_feed_width);
			seekbar.setMax( progressFromLineFeedWidth(MAX_LINEFEED_WIDTH) );
			// As with the interval seekbar, the listener is attached after setProgress so the
			// label update does not run before mTextLineFeedWidth is found.
			seekbar.setProgress( progressFromLineFeedWidth(mLineFeedWidth) );
			seekbar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
				@Override
				public void onStopTrackingTouch(SeekBar seekBar) {
				}

				@Override
				public void onStartTrackingTouch(SeekBar seekBar) {
				}

				@Override
				public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
					mLineFeedWidth = lineFeedWidthFromProgress(progress);
					updateLineFeedWidthLabel();
				}
			});
			updateLineFeedWidthOptionsVisible(dlg, !forceWindowStep);	// set visible/gone of the line feed options
			mTextLineFeedWidth = (UiTextView)dlg.findViewById(R.id.textview_dwindow_line_feed_width);
			UiTextView textView = (UiTextView)dlg.findViewById(R.id.textview_dwindow_line_feed_width_min);
			textView.setText( String.format(LINEFEED_WIDTH_FORMAT, MIN_LINEFEED_WIDTH) );	// text[min]
			textView = (UiTextView)dlg.findViewById(R.id.textview_dwindow_line_feed_width_max);
			textView.setText( String.format(LINEFEED_WIDTH_FORMAT, MAX_LINEFEED_WIDTH) );	// text[max]
		}

		updateFeedStepWidthOptionsVisible(dlg, forceWindowStep);	// set visible/gone of the feed step options

		{
			final int[] buttonIDs = {
					R.id.button_feedStepMinus,
					R.id.button_feedStepPlus};
			for( int id : buttonIDs ) {
				UiButton button = (UiButton)dlg.findViewById(id);
				button.setOnClickListener(this);
			}
			// Converts the stored float to a stepper index. For example, the default 1.0 gives 0
			// and 0.5 gives -1.
			mStepperVal = stepperValFromFeedStep(mFeedStepWidth);
			mTextFeedStepWidth = (UiTextView) dlg.findViewById(R.id.textview_dwindow_feed_step_width);
			mFeedButtonMinus = (UiButton)dlg.findViewById(R.id.button_feedStepMinus);
			mFeedButtonPlus = (UiButton)dlg.findViewById(R.id.button_feedStepPlus);
		}

		// Runs after all widgets and listeners exist. The label and enabled-state refreshes below
		// come last so they use the final field values and the text views found above.
		restoreInstanceStateIfAvailable(dlg);

		updateAutoScrollOptionsGrayOut(dlg);	// set enabled/disabled
		updateAutoScrollIntervalLabel();
		updateLineFeedWidthLabel();
		updateFeedStepWidthLabel();
		updateStepperEnabled();

		return dlg;
	}

	/**
	 * Only the enabled state changes; the views stay visible.
	 */
	private void updateAutoScrollOptionsGrayOut(Dialog dlg) {
		boolean enabled = mAutoScroll;

		for( int id : AUTOSCROLL_OPTIONS ) {
			dlg.findViewById(id).setEnabled(enabled);
		}
	}

	private void updateLineFeedWidthOptionsVisible(Dialog dlg, boolean value) {
		int visibility;
		if(value) {
			visibility = View.VISIBLE;
		} else {
			visibility = View.GONE;
		}

		for( int id : LINEFEEDWIDTH_OPTIONS ) {
			dlg.findViewById(id).setVisibility(visibility);
		}
	}

	private void updateFeedStepWidthOptionsVisible(Dialog dlg, boolean value) {
		int visibility;
		if(value) {
			visibility = View.VISIBLE;
		} else {
			visibility = View.GONE;
		}

		for( int id : FEEDSTEPWIDTH_OPTIONS ) {
			dlg.findViewById(id).setVisibility(visibility);
		}
	}

	/**
	 * The format resource receives the float interval, for example 0.3.
	 */
	private void updateAutoScrollIntervalLabel() {
		String text = String.format(mAutoScrollIntervalFormat, mAutoScrollInterval);
		mTextViewAutoScrollInterval.setText(text);
	}

	private void updateLineFeedWidthLabel() {
		String text = String.format(LINEFEED_WIDTH_FORMAT, mLineFeedWidth);
		mTextLineFeedWidth.setText(text);
	}

	private void updateFeedStepWidthLabel() {
		String text = feedStepStrByStepperValue(mStepperVal);

		mTextFeedStepWidth.setText(text);
	}

	/**
	 * Negative indexes become fractions: -1 gives "1/2" and -4 gives "1/5". Positive indexes show
	 * index+1, so 2 gives " 3 ".
	 */
	private String feedStepStrByStepperValue(int stepperVal) {
		String text;

		if(stepperVal == 0) { // : 1
			text = " 1 ";
		} else if(stepperVal < 0){ // 1/2 - 1/5
			text = "1/"+Math.abs(stepperVal-1);
		} else {
			text = " " + (stepperVal+1) + " ";
		}

		return text;
	}

	/**
	 * Same mapping as feedStepStrByStepperValue but numeric: -3 gives 1/4 = 0.25 and 3 gives 4.0.
	 */
	private float feedStepByStepperValue(int stepperVal) {
		float feedStep;

		if(stepperVal == 0) { // : 1
			feedStep = 1.0f;
		} else if(stepperVal < 0){ // 1/2 - 1/5
			double denominator = Math.abs(stepperVal-1);
			feedStep = (float)(1.0/denominator);
		} else {
			feedStep = (float) (stepperVal + 1);
		}

		return feedStep;
	}

	@Override
	public void onClick(View v) {
		// Presses at the range ends leave mStepperVal unchanged, but the refresh below still runs.
		switch(v.getId()) {
		case R.id.button_feedStepMinus:
			if(MIN_STEPPER_VALUE < mStepperVal) {
				mStepperVal -= 1;
			}
			break;
		case R.id.button_feedStepPlus:
			if(mStepperVal < MAX_STEPPER_VALUE) {
				mStepperVal += 1;
			}
			break;
		}

		updateFeedStepWidthLabel();
		// mFeedStepWidth is recomputed from the index on every click, so it always holds one of
		// the nine stepper values.
		mFeedStepWidth = feedStepByStepperValue(mStepperVal);
		updateStepperEnabled();
	}

	private void updateStepperEnabled(){
		// When there are no horizontal lines, the buttons keep whatever enabled state they had.
		if(mHasHLines) {
			mFeedButtonMinus.setEnabled(mStepperVal != MIN_STEPPER_VALUE);
			mFeedButtonPlus.setEnabled(mStepperVal != MAX_STEPPER_VALUE);
		}
	}

	/**
	 * Maps a float to the nearest stepper index using midpoints between neighbouring steps. For
	 * example, 0.25 gives -3, 2.0 gives 1, and anything 4.5 or above gives 4.
	 */
	private static int stepperValFromFeedStep(double f) {
		int stepperVal = 0;
		if(f < 0.225) {
			stepperVal = MIN_STEPPER_VALUE;  // 1/5
		} else if(0.225 <= f && f < 0.291) {
			stepperVal = -3;  // 1/4
		} else if(0.291 <= f && f < 0.416){
			stepperVal = -2;  // 1/3 
		} else if(0.416 <= f && f < 0.75) {
			stepperVal = -1;  // 1/2
		} else if(0.75 < f && f < 1.5){  // 1:(1)
			stepperVal = 0;
		} else if(1.5 <= f && f < 2.5){
			stepperVal = 1; // 2:(1+1)
		} else if(2.5 <= f && f < 3.5) {
			stepperVal = 2; // 3:(2+1)
		} else if(3.5 <= f && f < 4.5){
			stepperVal = 3; // 4:(3+1)
		} else {
			stepperVal = MAX_STEPPER_VALUE; // 5:(4+1)
		}

		return stepperVal;
	}

	@Override
	public void onSaveInstanceState(Bundle outState) {
		super.onSaveInstanceState(outState);
		
		// Marks the saved state so the dialog is rebuilt on restore.
		outState.putBoolean(Key_ReconstructDialogFlag, true);
	}
}
