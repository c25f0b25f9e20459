/*
 * Arrow kinds with codes -2, -1 and 0; LINE is the only real arrow, at ordinal 2 and code 0, and
 * UNKNOWN is what DrUnknownArrowElement reports.
 */
package com.zenvitec.un.draw2.module.element.arrow;

import com.zenvitec.un.draw2.library.utility.EnumUtil;

/**
 * Kind of an arrow element; codes above LINE come from newer versions.
 * Each constant carries an explicit int code, which is what models store.
 */
public enum DrArrowType implements EnumUtil.UnordinalEnum {

	/** 未知の矢印 */
	UNKNOWN(-2),

	/** 矢印なし */
	NONE(-1),

	/** 矢線 */
	LINE(0);

	private final int _value;

	private DrArrowType(int value) {
		_value = value;
	}

	@Override
	public int intValue() {
		return _value;
	}
}
