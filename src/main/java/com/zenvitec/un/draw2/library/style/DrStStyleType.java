/*
 * Style kinds keyed by fixed int codes, so intValue stays stable if constants are reordered; NONE
 * at -1 lies below every real style code.
 */
package com.zenvitec.un.draw2.library.style;

import com.zenvitec.un.draw2.library.utility.EnumUtil;

/**
 * Kind of a style (model property "T").
 * Each constant carries an explicit int code, which is what models store.
 */
public enum DrStStyleType implements EnumUtil.UnordinalEnum {

	/** スタイルなし */
	NONE(-1),

	/** ペン */
	PEN(0);

	private final int _value;

	private DrStStyleType(int value) {
		_value = value;
	}

	@Override
	public int intValue() {
		return _value;
	}
}
