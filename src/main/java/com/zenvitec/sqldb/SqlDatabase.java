/*
 * Contract for one database file: open and close, explicit transactions, one-shot queries and
 * updates with positional or named parameters, prepared statements, VACUUM, the last inserted row
 * id and a table's columns. In SqlDatabaseImpl, beginImmediate() and lock() start a transaction
 * that only commit() or rollback() ends, and no other transaction can begin until then.
 */
package com.zenvitec.sqldb;

import java.util.List;
import java.util.Map;

public interface SqlDatabase {
	void  					setDelegate(SqlDatabaseDelegate delegate);
	void					open() throws SqlDatabaseException;
	void					close()  throws SqlDatabaseException;
	void					beginImmediate() throws SqlDatabaseException;
	void					lock() throws SqlDatabaseException;
	void					setAutoCommit(boolean autoCommit);
	void					commit() throws SqlDatabaseException;
	void					rollback() throws SqlDatabaseException;
	SqlPreparedStatement 	prepareStatement(String sql) throws SqlDatabaseException;
	SqlResultSet			executeQuery(String sql) throws SqlDatabaseException;
	SqlResultSet			executeQuery(String sql, Object... params) throws SqlDatabaseException;
	SqlResultSet 			executeQuery(String sql, Map<String,Object> hash) throws SqlDatabaseException;
	void					executeUpdate(String sql) throws SqlDatabaseException;
	void					executeUpdate(String sql, Object... params) throws SqlDatabaseException;
	void					vacuum() throws SqlDatabaseException;
	long 					getLastInsertRowId() throws SqlDatabaseException;
	List<SqlColumnInfo>		getColumnInfos(String tableName) throws SqlDatabaseException;
}
