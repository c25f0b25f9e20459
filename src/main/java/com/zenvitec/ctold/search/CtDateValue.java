/*
 * Search value for date properties, either a fixed Date or a count of days, weeks, months or
 * years. resolve turns a relative value into a Date by first truncating the evaluation time to
 * midnight. It then moves to the start of the week, month or year and adds the count. It uses the
 * default Calendar, so time zone and first day of week follow the device settings.
 */
package com.zenvitec.ctold.search;

import java.util.Calendar;
import java.util.Date;

/**
 * 日付の検索値. 絶対値 (Date) か、実行日から数えた日・週・月・年の数 (Number) を持つ.
 * 相対値は resolve で実行時点の日時に直す: 例えば RELATIVE_DAY の 2 は「実行日の2日後の0時0分」.
 */
public class CtDateValue {

	/**
	 * The Date is stored as given, not copied, and resolve returns that same object.
	 */
	public CtDateValue(Date date) {
		this(CtDateValueType.CT_VALUE_TYPE_ABSOLUTE, date);
	}

	public CtDateValue(CtDateValueType type, int amount) {
		// The cast to Object makes the call go to the private constructor with the count boxed as
		// an Integer.
		this(type, (Object) Integer.valueOf(amount));
	}

	private CtDateValue(CtDateValueType type, Object value) {
		this.type = type;
		this.value = value;
	}

	public CtDateValueType getType() {
		return type;
	}

	/**
	 * A Date for CT_VALUE_TYPE_ABSOLUTE, otherwise the relative count as a Number.
	 */
	public Object getValue() {
		return value;
	}

	/**
	 * The date this value stands for when evaluated now.
	 */
	public Date resolve() {
		return resolve(new Date());
	}

	/**
	 * The date this value stands for when evaluated at the given time: relative values count
	 * from the start of that day, week (the locale's first day), month or year.
	 */
	public Date resolve(Date now) {
		if (type == CtDateValueType.CT_VALUE_TYPE_ABSOLUTE) {
			// An absolute value ignores now entirely.
			return (Date) value;
		}
		// A negative count moves back in time, for example -1 with RELATIVE_MONTH gives the first
		// of the previous month.
		int amount = ((Number) value).intValue();
		// Calendar.getInstance uses the default time zone and locale, which decide where midnight
		// and the first day of the week fall.
		Calendar calendar = Calendar.getInstance();
		calendar.setTime(now);
		// Clearing the time fields sets the base to 00:00:00.000 of the current day.
		calendar.set(Calendar.HOUR_OF_DAY, 0);
		calendar.set(Calendar.MINUTE, 0);
		calendar.set(Calendar.SECOND, 0);
		calendar.set(Calendar.MILLISECOND, 0);
		switch (type) {
		case CT_VALUE_TYPE_RELATIVE_DAY:
			// From a Wednesday at 15:00, a count of 2 gives Friday at 00:00.
			calendar.add(Calendar.DAY_OF_MONTH, amount);
			break;
		case CT_VALUE_TYPE_RELATIVE_WEEK:
			// Moves to the locale's first day of the current week. If that lands after now, the
			// next lines step back a week, so the base is always at or before now.
			calendar.set(Calendar.DAY_OF_WEEK, calendar.getFirstDayOfWeek());
			if (calendar.getTime().after(now)) {
				calendar.add(Calendar.WEEK_OF_YEAR, -1);
			}
			// With Sunday as the first day, a Wednesday and a count of 1 give the following Sunday
			// at 00:00.
			calendar.add(Calendar.WEEK_OF_YEAR, amount);
			break;
		case CT_VALUE_TYPE_RELATIVE_MONTH:
			// From any day of the month, a count of 1 gives the 1st of next month at 00:00.
			calendar.set(Calendar.DAY_OF_MONTH, 1);
			calendar.add(Calendar.MONTH, amount);
			break;
		case CT_VALUE_TYPE_RELATIVE_YEAR:
			// A count of 0 gives the first day of the current year at 00:00.
			calendar.set(Calendar.DAY_OF_YEAR, 1);
			calendar.add(Calendar.YEAR, amount);
			break;
		default:
			break;
		}
		return calendar.getTime();
	}

	@Override
	public boolean equals(Object that) {
		if (!(that instanceof CtDateValue)) {
			return false;
		}
		CtDateValue other = (CtDateValue) that;
		// Type and value both have to match, so 2 as RELATIVE_DAY differs from 2 as RELATIVE_WEEK.
		return type == other.type && (value == null ? other.value == null : value.equals(other.value));
	}

	@Override
	public int hashCode() {
		// Combines the same two fields that equals compares.
		return type.hashCode() * 31 + (value != null ? value.hashCode() : 0);
	}

	private final CtDateValueType type;
	private final Object value;
}
