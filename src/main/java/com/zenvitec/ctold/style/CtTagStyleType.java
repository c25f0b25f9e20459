/*
 * Maps each style kind to the integer code stored in models, with a lookup from code back to
 * constant.
 */
package com.zenvitec.ctold.style;

import android.util.SparseArray;

import java.util.Locale;

/*------------------------------------------------------------------------------------------*/
/*		タグスタイルのタイプ
/*------------------------------------------------------------------------------------------*/
public enum CtTagStyleType {
	CT_STYLE_UNKNOWN(0),
	CT_STYLE_COLORINDEX(1),
	CT_STYLE_VOICE(4);

	CtTagStyleType(int intValue) {
		value = intValue;
	}

	public int getValue() {
		return value;
	}

	/**
	 * Looks the code up in TYPE_MAP. For example, enumOf(4) gives CT_STYLE_VOICE, while enumOf(2)
	 * finds nothing and throws.
	 */
	public static CtTagStyleType enumOf(int value) {
		CtTagStyleType type = TYPE_MAP.get(value);
		if (type == null) {
			throw new IllegalArgumentException(String.format(Locale.US, "invalid enum value: %d", value));
		}
		return type;
	}

	private int value;
	/**
	 * Filled once the constants exist. The codes are declared in ascending order, so each append
	 * adds at the end of the sparse array.
	 */
	private static final SparseArray<CtTagStyleType> TYPE_MAP = new SparseArray<CtTagStyleType>() {{
		for (CtTagStyleType typeVar: CtTagStyleType.values()) {
			append(typeVar.getValue(), typeVar);
		}
	}};
}
