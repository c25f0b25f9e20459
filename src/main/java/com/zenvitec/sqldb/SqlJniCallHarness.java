/*
 * Loads a native library once per process, guarded by a static flag that is read and written only
 * under the class lock.
 */
package com.zenvitec.sqldb;

/**
 * Loads the native "sqldb" library. The classes with native methods construct one in their static
 * initialisers, so the library is loaded before any of their native methods can be called.
 */
final class SqlJniCallHarness {
	//====== constructor ==================================//
	SqlJniCallHarness() {
		loadLibrary();
	}

	//====== private method ===============================//
	/**
	 * Loads at most once per class loader; if loading fails, the flag stays false and the next
	 * construction tries again.
	 */
	private static synchronized void loadLibrary() {
		if (loaded) return;
		// The check and the load run under the same lock, so two threads constructing a harness at
		// the same time load the library only once.
		System.loadLibrary("sqldb");
		loaded = true;
	}

	//====== attributes ===================================//
	private static boolean loaded = false;
}
