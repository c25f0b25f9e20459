/*
 * Package-private holder, built by getColumnInfos and SqlFactory, for a column name and type that
 * are set once in the constructor.
 */
package com.zenvitec.sqldb;

class SqlColumnInfoImpl implements SqlColumnInfo {
	private String name;
	private SqlColumnType columnType;
	
	SqlColumnInfoImpl(String name,SqlColumnType ct) {
		this.name = name;
		this.columnType = ct;
	}

	public String name() {
		return this.name;
	}

	public SqlColumnType type() {
		return this.columnType;
	}
	
}
