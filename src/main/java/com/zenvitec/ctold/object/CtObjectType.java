/*
 * Kinds of taggable objects, each with a fixed integer code. enumOf turns a stored code back into
 * a constant through a SparseArray filled once from values(), and falls back to
 * CT_OBJTYPE_UNKNOWN.
 */
package com.zenvitec.ctold.object;

import android.util.SparseArray;

/*------------------------------------------------------------------------------------------*/
/*		タグ付け対象オブジェクトの種類
/*		値はオブジェクトキーとデータベース (objects.object_type) に保存される.
/*------------------------------------------------------------------------------------------*/
public enum CtObjectType {
	CT_OBJTYPE_UNKNOWN(0),
	CT_OBJTYPE_ELEM(1),
	CT_OBJTYPE_GROUP(2),
	CT_OBJTYPE_UNIT(3),
	CT_OBJTYPE_PAGE(4),
	CT_OBJTYPE_VOICE(5);

	CtObjectType(int intValue) {
		value = intValue;
	}

	public int getValue() {
		return value;
	}

	/**
	 * A stored number with no constant maps to CT_OBJTYPE_UNKNOWN, so a key of an unknown kind
	 * resolves to no object.
	 */
	public static CtObjectType enumOf(int value) {
		// SparseArray.get returns null for a code with no entry, so for example enumOf(9) yields
		// CT_OBJTYPE_UNKNOWN.
		CtObjectType type = TYPE_MAP.get(value);
		return (type != null) ? type : CT_OBJTYPE_UNKNOWN;
	}

	private int value;
	/**
	 * The anonymous subclass's initializer fills the table from values() when the enum class
	 * initializes, after all constants exist.
	 */
	private static final SparseArray<CtObjectType> TYPE_MAP = new SparseArray<CtObjectType>() {{
		for (CtObjectType typeVar: CtObjectType.values()) {
			append(typeVar.getValue(), typeVar);
		}
	}};
}
