/*
 * Property types with the fixed codes stored for each property. enumOf maps a code back through a
 * SparseArray filled once from values(). Unlike CtObjectType, it has no fallback constant and
 * throws on an unknown code.
 */
package com.zenvitec.ctold.property;

import android.util.SparseArray;

import java.util.Locale;

/*------------------------------------------------------------------------------------------*/
/*		タグプロパティの型
/*		値は tag_properties.prop_type に保存される.
/*------------------------------------------------------------------------------------------*/
public enum CtPropertyType {
	CT_PROPTYPE_STRING(1),
	CT_PROPTYPE_INTEGER(2),
	CT_PROPTYPE_NUMBER(3),
	CT_PROPTYPE_BOOL(4),
	CT_PROPTYPE_DATE(5),
	CT_PROPTYPE_DATETIME(6);

	CtPropertyType(int intValue) {
		value = intValue;
	}

	public int getValue() {
		return value;
	}

	/**
	 * A stored number with no constant throws instead of guessing a type.
	 */
	public static CtPropertyType enumOf(int value) {
		// SparseArray.get returns null for an absent code such as 0, which is rejected just below.
		CtPropertyType type = TYPE_MAP.get(value);
		if (type == null) {
			// Locale.US keeps the digits of the message in ASCII whatever the device locale is.
			throw new IllegalArgumentException(String.format(Locale.US, "invalid enum value: %d", value));
		}
		return type;
	}

	private int value;
	/**
	 * Filled in the anonymous subclass's initializer when the enum class initializes, after every
	 * constant exists.
	 */
	private static final SparseArray<CtPropertyType> TYPE_MAP = new SparseArray<CtPropertyType>() {{
		for (CtPropertyType typeVar: CtPropertyType.values()) {
			append(typeVar.getValue(), typeVar);
		}
	}};
}
