/*
 * Stroke kinds with codes -1 to 3, one below each ordinal; for example, FOUNTAIN has ordinal 4 and
 * code 3, so code and ordinal must not be swapped when reading or writing.
 */
package com.zenvitec.un.draw2.module.element.stroke;

import com.zenvitec.un.draw2.library.utility.EnumUtil;

/**
 * Kind of a stroke element (model property "t").
 * Each constant carries an explicit int code, which is what models store.
 */
public enum DrStrokeType implements EnumUtil.UnordinalEnum {

	/** なし */
	NONE(-1),

	/** シンプルストローク */
	SIMPLE(0),

	/** 平滑化・点減らしされたストローク */
	REDUCED(1),

	/** カリグラフィストローク */
	CALLIGRAPHIC(2),

	/** 万年筆ストローク */
	FOUNTAIN(3);

	private final int _value;

	private DrStrokeType(int value) {
		_value = value;
	}

	@Override
	public int intValue() {
		return _value;
	}
}
