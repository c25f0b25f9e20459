/*
 * Pen kinds with codes -1 to 3, each one below its ordinal; for example, FOUNTAIN has ordinal 3
 * but code 2, so ordinals and codes must not be mixed.
 */
package com.zenvitec.un.draw2.library.style.pen;

import com.zenvitec.un.draw2.library.utility.EnumUtil;

/**
 * Kind of a pen style (model property "P").
 * Each constant carries an explicit int code, which is what models store.
 */
public enum DrStPenType implements EnumUtil.UnordinalEnum {

	/** ペンなし */
	NONE(-1),

	/** シンプルペン */
	SIMPLE(0),

	/** カリグラフィペン */
	CALLIGRAPHIC(1),

	/** 万年筆 */
	FOUNTAIN(2),

	/** 矢印ペン */
	ARROW(3);

	private final int _value;

	private DrStPenType(int value) {
		_value = value;
	}

	@Override
	public int intValue() {
		return _value;
	}
}
