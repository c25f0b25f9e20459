/*
 * Kinds of date search values. ABSOLUTE holds a Date, and the relative kinds hold a count that
 * CtDateValue.resolve adds in days, weeks, months or years from the start of the current period.
 */
package com.zenvitec.ctold.search;

/*------------------------------------------------------------------------------------------*/
/*		日付検索値の種類: 絶対日時か、実行日からの相対 (日, 週, 月, 年)
/*------------------------------------------------------------------------------------------*/
public enum CtDateValueType {
	CT_VALUE_TYPE_ABSOLUTE(0),
	CT_VALUE_TYPE_RELATIVE_DAY(1),
	CT_VALUE_TYPE_RELATIVE_WEEK(2),
	CT_VALUE_TYPE_RELATIVE_MONTH(3),
	CT_VALUE_TYPE_RELATIVE_YEAR(4);

	CtDateValueType(int intValue) {
		value = intValue;
	}

	public int getValue() {
		return value;
	}

	private int value;
}
