/*
 * Column type codes with fixed integer values; getValue() and enumOf() convert each way through a
 * SparseArray lookup map.
 */
package com.zenvitec.sqldb;

import android.util.SparseArray;

import java.util.Locale;

public enum SqlColumnType {
	SQL_COLUMN_TYPE_NULL		(0),
	SQL_COLUMN_TYPE_INTEGER		(1),
	SQL_COLUMN_TYPE_REAL		(2),
	SQL_COLUMN_TYPE_TEXT		(3),
	SQL_COLUMN_TYPE_BLOB		(4),
	SQL_COLUMN_TYPE_ANY			(5);
	
	//==== define map ====
	private final static SparseArray<SqlColumnType> TYPE_MAP = new SparseArray<SqlColumnType>() {{
		// This runs after every constant exists, because enum constants initialize before other
		// static fields.
		for (SqlColumnType v : SqlColumnType.values()) append(v.value,v);
	}};

	//==== for each enums ====
	private final int value;
	private SqlColumnType(int value) {
		this.value = value;
	}
	public int getValue()	{return this.value;}
	
	//==== enum of converter ====
	public static SqlColumnType enumOf(int value) {
		SqlColumnType obj = TYPE_MAP.get(value);
		// For example, enumOf(6) throws "invalid enum value: 6".
		if (obj == null) throw new IllegalArgumentException(String.format(Locale.US,"invalid enum value: %d",value));
		return obj;
	}
}
