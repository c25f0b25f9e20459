/*
 * Package-private one-argument function that may throw SqlDatabaseException.
 */
package com.zenvitec.sqldb;

interface SqlFunction<T,R> {
	R apply(T arg) throws SqlDatabaseException;
}
