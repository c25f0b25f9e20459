/*
 * Package-private one-argument callback that may throw SqlDatabaseException.
 */
package com.zenvitec.sqldb;

interface SqlConsumer<T> {
	void accept(T arg) throws SqlDatabaseException;
}
