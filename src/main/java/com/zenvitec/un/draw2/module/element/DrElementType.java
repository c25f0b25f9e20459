/*
 * Element kinds with codes -2 to 3, two below each ordinal: UNKNOWN is ordinal 0 with code -2, and
 * UNIT is ordinal 5 with code 3, so only real kinds use codes 0 and above.
 */
package com.zenvitec.un.draw2.module.element;

import com.zenvitec.un.draw2.library.utility.EnumUtil;

/**
 * Kind of a drawing element (model property "T").
 * Each constant carries an explicit int code, which is what models store.
 */
public enum DrElementType implements EnumUtil.UnordinalEnum {

	/** 未知の要素 */
	UNKNOWN(-2),

	/** 要素なし */
	NONE(-1),

	/** ストローク */
	STROKE(0),

	/** 図形 */
	SHAPE(1),

	/** 矢印 */
	ARROW(2),

	/** ユニット */
	UNIT(3);

	private final int _value;

	private DrElementType(int value) {
		_value = value;
	}

	@Override
	public int intValue() {
		return _value;
	}
}
