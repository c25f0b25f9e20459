/*
 * Comparison operators for property conditions, each with a fixed integer code returned by
 * getValue. Equality and ordering come first with codes 0 to 5, then the starts, ends and contains
 * forms with codes 6 to 9.
 */
package com.zenvitec.ctold.search;

/*------------------------------------------------------------------------------------------*/
/*		プロパティ検索条件の演算子
/*------------------------------------------------------------------------------------------*/
public enum CtOperator {
	CT_OPERATOR_EQ(0),
	CT_OPERATOR_NOT_EQ(1),
	CT_OPERATOR_GT(2),
	CT_OPERATOR_GTE(3),
	CT_OPERATOR_LT(4),
	CT_OPERATOR_LTE(5),
	CT_OPERATOR_STARTS_WITH(6),
	CT_OPERATOR_ENDS_WITH(7),
	CT_OPERATOR_CONTAINS(8),
	CT_OPERATOR_NOT_CONTAINS(9);

	CtOperator(int intValue) {
		value = intValue;
	}

	public int getValue() {
		return value;
	}

	private int value;
}
