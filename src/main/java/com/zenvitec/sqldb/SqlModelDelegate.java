/*
 * Listener with one callback, given the database, before it closes, and one after.
 */
package com.zenvitec.sqldb;

public interface SqlModelDelegate {
	void	databaseWillClose(SqlDatabase database);
	void	databaseDidClose();
}
