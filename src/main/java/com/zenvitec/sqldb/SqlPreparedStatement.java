/*
 * Statement contract: run queries or updates with positional or named arguments, reset, and close.
 * The consumer overloads let SqlDatabaseImpl pass a callback that closes a one-off statement
 * instead of closing it itself.
 */
package com.zenvitec.sqldb;

import java.util.Map;

public interface SqlPreparedStatement {
	void	close() throws SqlDatabaseException;
	SqlResultSet	executeQuery(Object... args) throws SqlDatabaseException;
	int		executeUpdate(Object... args) throws SqlDatabaseException;	
	void 	reset()  throws SqlDatabaseException;

	int executeUpdateForTransaction() throws SqlDatabaseException;
	int executeUpdate(boolean requireDidChangeNotification,Object... args) throws SqlDatabaseException;
	SqlResultSet executeQuery(SqlConsumer<SqlPreparedStatement> consumer,Object... params) throws SqlDatabaseException;
	SqlResultSet executeQuery(SqlConsumer<SqlPreparedStatement> consumer,Map<String, Object> hash) throws SqlDatabaseException;


}
