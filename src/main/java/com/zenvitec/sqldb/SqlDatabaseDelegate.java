/*
 * One-method callback that hands the changed database to whoever registered it.
 */
package com.zenvitec.sqldb;

/**
 * Told by the database after a commit that recorded an update.
 */
public interface SqlDatabaseDelegate {
	void	databaseDidChange(SqlDatabase database);
}
