/*
 * Public two-argument callback that may throw SqlDatabaseException, taken by SqlModel converter
 * methods.
 */
package com.zenvitec.sqldb;

public interface SqlConsumer2<T1,T2> {
	void accept(T1 arg1,T2 arg2) throws SqlDatabaseException;
}
