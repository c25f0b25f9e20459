/*
 * Fixed identifiers for the built-in tag kinds, each with the integer code saved in tag models,
 * plus a lookup from code back to constant.
 */
package com.zenvitec.ctold.tag;

import android.util.SparseArray;

import java.util.Locale;

public enum CtSystemTagId {
	CT_TAGID_UNKNOWN(0),
	CT_TAGID_VOICE(1),
	CT_TAGID_EVENT(2),
	CT_TAGID_VIDEO(3),
	CT_TAGID_REL_EVENT(4),
	CT_TAGID_REL_DATE(5);

	CtSystemTagId(int intValue) {
		value = intValue;
	}

	public int getValue() {
		return value;
	}

	/**
	 * Code 0 maps to CT_TAGID_UNKNOWN. Any code outside 0 to 5 throws IllegalArgumentException.
	 */
	public static CtSystemTagId enumOf(int value) {
		CtSystemTagId type = TYPE_MAP.get(value);
		if (type == null) {
			throw new IllegalArgumentException(String.format(Locale.US, "invalid enum value: %d", value));
		}
		return type;
	}

	private int value;
	private static final SparseArray<CtSystemTagId> TYPE_MAP = new SparseArray<CtSystemTagId>() {{
		for (CtSystemTagId typeVar: CtSystemTagId.values()) {
			append(typeVar.getValue(), typeVar);
		}
	}};
}
