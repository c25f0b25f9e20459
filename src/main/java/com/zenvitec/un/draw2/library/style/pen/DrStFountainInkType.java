/*
 * Fountain-pen inks mirroring the calligraphic set with the same codes 0 to 2, so a code alone
 * does not tell which pen's ink it is.
 */
package com.zenvitec.un.draw2.library.style.pen;

import com.zenvitec.un.draw2.library.utility.EnumUtil;

/**
 * Ink of the fountain pen.
 * Each constant carries an explicit int code, which is what models store.
 */
public enum DrStFountainInkType implements EnumUtil.UnordinalEnum {

	/** 標準 */
	STANDARD(0),

	/** グラデーション */
	GRADATION(1),

	/** ２色 */
	TWO_COLORS(2);

	private final int _value;

	private DrStFountainInkType(int value) {
		_value = value;
	}

	@Override
	public int intValue() {
		return _value;
	}
}
