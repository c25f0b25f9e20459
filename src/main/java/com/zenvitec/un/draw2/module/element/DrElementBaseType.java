/*
 * Base geometries with codes -1, 0 and 1, each one below its ordinal; for example, RECT has
 * ordinal 2 and code 1.
 */
package com.zenvitec.un.draw2.module.element;

import com.zenvitec.un.draw2.library.utility.EnumUtil;

/**
 * Geometry an element is built on (model property "B").
 * Each constant carries an explicit int code, which is what models store.
 */
public enum DrElementBaseType implements EnumUtil.UnordinalEnum {

	/** なし */
	NONE(-1),

	/** 点列ベース */
	POINTS(0),

	/** 矩形ベース */
	RECT(1);

	private final int _value;

	private DrElementBaseType(int value) {
		_value = value;
	}

	@Override
	public int intValue() {
		return _value;
	}
}
