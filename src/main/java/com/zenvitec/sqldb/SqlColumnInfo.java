/*
 * Read-only view of one table column: its name and mapped SqlColumnType.
 */
package com.zenvitec.sqldb;

public interface SqlColumnInfo {
	String		name();
	SqlColumnType	type();
}
