/*
 * Builds an alert dialog whose content is a scrollable vertical stack: a date picker above a time
 * picker, both set from one Calendar. The constructor moves the start value into the year range,
 * limits the date picker to that same range, and makes this dialog the click handler for both OK
 * and Cancel. onClick reads both pickers and reports to the listener only on OK; Cancel just
 * closes the dialog. The getters let callers adjust the pickers before the dialog is shown.
 */
package com.zenvitec.ui;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.view.ViewGroup;
import android.widget.DatePicker;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.TimePicker;

import com.zenvitec.noteanytime.R;

import java.util.Calendar;
import java.util.Date;

/**
 * 日付と時刻をひとつのダイアログで選ぶ。OK で OnDateTimeSetListener に通知する。
 */
public class DateTimePickerDialog extends AlertDialog implements DialogInterface.OnClickListener {

	/**
	 * 選ばれた日時を受け取る。month は Calendar と同じく 0 始まり。
	 */
	public interface OnDateTimeSetListener {
		public void onDateTimeSet(DatePicker dateView, TimePicker timeView,
				int year, int month, int dayOfMonth, int hourOfDay, int minute);
	}

	private final OnDateTimeSetListener mListener;
	private final DatePicker mDatePicker;
	private final TimePicker mTimePicker;

	/**
	 * @param context コンテキスト
	 * @param listener 決定時の通知先 (null 可)
	 * @param minYear 選べる最初の年 (1月1日から)
	 * @param maxYear 選べる最後の年 (12月31日まで)
	 * @param date 初期値 (null なら現在時刻)
	 * @param is24HourView 24時間表示
	 */
	public DateTimePickerDialog(Context context, OnDateTimeSetListener listener,
			int minYear, int maxYear, Date date, boolean is24HourView) {
		super(context);
		mListener = listener;

		Calendar cal = Calendar.getInstance();
		if (date != null) {
			cal.setTime(date);
		}
		// 範囲外の初期値は範囲の端に寄せる
		if (cal.get(Calendar.YEAR) < minYear) {
			// Only year, month and day are replaced; the hour and minute of the original time are
			// kept.
			cal.set(minYear, Calendar.JANUARY, 1);
		} else if (cal.get(Calendar.YEAR) > maxYear) {
			// For example, 2030-05-10 14:20 with maxYear 2025 becomes 2025-12-31 14:20, which both
			// pickers then show.
			cal.set(maxYear, Calendar.DECEMBER, 31);
		}

		mDatePicker = new DatePicker(context);
		mDatePicker.setCalendarViewShown(false);
		Calendar min = Calendar.getInstance();
		// clear() zeroes the time fields, so the minimum is exactly midnight on January 1.
		min.clear();
		min.set(minYear, Calendar.JANUARY, 1);
		Calendar max = Calendar.getInstance();
		max.clear();
		// Using the last second of December 31 keeps that whole last day selectable.
		max.set(maxYear, Calendar.DECEMBER, 31, 23, 59, 59);
		mDatePicker.setMinDate(min.getTimeInMillis());
		mDatePicker.setMaxDate(max.getTimeInMillis());
		// No change listener is set, because the values are read only when OK is pressed.
		mDatePicker.init(cal.get(Calendar.YEAR), cal.get(Calendar.MONTH), cal.get(Calendar.DAY_OF_MONTH), null);

		mTimePicker = new TimePicker(context);
		mTimePicker.setIs24HourView(is24HourView);
		mTimePicker.setHour(cal.get(Calendar.HOUR_OF_DAY));
		mTimePicker.setMinute(cal.get(Calendar.MINUTE));

		LinearLayout layout = new LinearLayout(context);
		layout.setOrientation(LinearLayout.VERTICAL);
		layout.addView(mDatePicker, new LinearLayout.LayoutParams(
				ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT));
		layout.addView(mTimePicker, new LinearLayout.LayoutParams(
				ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT));
		ScrollView scroll = new ScrollView(context);
		scroll.addView(layout);
		setView(scroll);

		setButton(BUTTON_POSITIVE, context.getString(R.string.dialog_button_ok), this);
		setButton(BUTTON_NEGATIVE, context.getString(R.string.dialog_button_cancel), this);
	}

	public DatePicker getDatePicker() {
		return mDatePicker;
	}

	public TimePicker getTimePicker() {
		return mTimePicker;
	}

	@Override
	public void onClick(DialogInterface dialog, int which) {
		if (which == BUTTON_POSITIVE && mListener != null) {
			// Clearing focus commits any value still being typed into a picker field before the
			// getters read it.
			mDatePicker.clearFocus();
			mTimePicker.clearFocus();
			mListener.onDateTimeSet(mDatePicker, mTimePicker,
					mDatePicker.getYear(), mDatePicker.getMonth(), mDatePicker.getDayOfMonth(),
					mTimePicker.getHour(), mTimePicker.getMinute());
		}
	}
}
