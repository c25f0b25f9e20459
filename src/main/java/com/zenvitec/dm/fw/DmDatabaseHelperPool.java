/*
 * Keeps one database helper per database kind in a static map, built on first request together
 * with its connection source and a read-write connection, which are pooled in two more maps keyed
 * by that helper. getDatabaseHelper and removeAndReleaseDatabaseHelper both lock on the kind map,
 * so building, pooling and removing a kind each happen as one step; the two connection getters
 * only look up their maps. After a kind is released, the next getDatabaseHelper for it builds a
 * fresh helper and connection.
 */
package com.zenvitec.dm.fw;

import com.j256.ormlite.support.ConnectionSource;
import com.j256.ormlite.support.DatabaseConnection;
import com.zenvitec.cm.CmLog;
import com.zenvitec.dm.fw.contents.DmCacheDatabaseHelper;
import com.zenvitec.dm.fw.contents.DmContentsDatabaseHelper;
import com.zenvitec.dm.fw.metadata.DmMetadataDatabaseHelper;

import java.sql.SQLException;
import java.util.HashMap;

/**
 * DatabaseHelperを一括管理するためのPool.
 * Androidは(DataModel FW 内部で)SQLiteDatabaseHelperをpoolして1プロセスでは1インスタンスしか有効時はってはいけないようなので.
 */
public class DmDatabaseHelperPool {
	
	/*******************************************************************
	 *  Constants
	 *******************************************************************/
	/** ログ用TAG. */
	private static final String TAG = DmDatabaseHelperPool.class.getSimpleName();

	/** DB種別：メタデータ管理用 */
	public static final String DB_HELPER_FOR_METADATA = "metadata";
	
	/** DB種別：コンテンツごとの属性管理用 */
	public static final String DB_HELPER_FOR_CONTENTS = "contents";
	
	/** DB種別：キャッシュ管理用 */
	public static final String DB_HELPER_FOR_CACHES = "caches";
	
	/*******************************************************************
	 * Static Fields
	 *******************************************************************/
	/** キーがDB種別（文字列）のPool. */
	private static final HashMap<String,DmDatabaseHelper> _pool = new HashMap<String,DmDatabaseHelper>();
	
	/** キーがDatabaseHelperのPool. */
	private static final HashMap<DmDatabaseHelper,DatabaseConnection> _conPool = new HashMap<DmDatabaseHelper,DatabaseConnection>();

	/** キーがDatabaseHelperのPool. */
	private static final HashMap<DmDatabaseHelper,ConnectionSource> _conSrcPool = new HashMap<DmDatabaseHelper,ConnectionSource>();

	/*******************************************************************
	 * Static Method
	 *******************************************************************/
	/**
	 * プール済みであるDatabaseHelper、または新規のDatabaseHelperを取得する.
	 * 
	 * @param dbKind DB種別
	 * @return DatabaseHelper。未知のDB種別または接続に失敗した場合はnull
	 */
	public static DmDatabaseHelper getDatabaseHelper(String dbKind) {
		// Locking on the kind map keeps two threads from building two helpers, and two
		// connections, for the same kind.
		synchronized (_pool) {
			
			DmDatabaseHelper helper = _pool.get(dbKind);
			if (helper == null) {
				// The kind is compared with equals, so dbKind must not be null; any string other
				// than the three constants is logged and gives null without touching the pool.
				if (dbKind.equals(DB_HELPER_FOR_METADATA)) {
					helper = new DmMetadataDatabaseHelper();
				}
				else if (dbKind.equals(DB_HELPER_FOR_CONTENTS)) {
					helper = new DmContentsDatabaseHelper();
				}
				else if(dbKind.equals(DB_HELPER_FOR_CACHES)) {
					helper = new DmCacheDatabaseHelper();
				}
				else {
					CmLog.error(TAG,"Unable to create database helper for %s", dbKind);
					return null;
				}
				// The helper is pooled before its connection is opened; it leaves the pool again
				// if that open fails.
				_pool.put(dbKind, helper);
				
				// ConnectionSourceのプーリング開始
				ConnectionSource conSrc = helper.getConnectionSource();
				_conSrcPool.put(helper, conSrc);
				
				// DatabaseConnectionのプーリング開始
				DatabaseConnection con = null;
				try {
					// On SQLException the helper is removed and closed, and null is returned.
					con = conSrc.getReadWriteConnection();
				} catch (SQLException e) {
					CmLog.error(TAG, "Unable to open database connection for %s: %s", dbKind, e.getMessage());
					_pool.remove(dbKind);
					_conSrcPool.remove(helper);
					helper.close();
					return null;
				}
				// The connection is pooled only after it opened, so a helper has a connection
				// entry only while it is in the kind map.
				_conPool.put(helper, con);
				
			}
			
			return helper;
		}
	}
	
	/**
	 * Plain map lookup without the lock; gives null for a helper that was never pooled or has been
	 * released.
	 */
	public static ConnectionSource getConnectionSource(DmDatabaseHelper dbHelper) {
		return _conSrcPool.get(dbHelper);
	}
	
	/**
	 * Plain map lookup without the lock; gives null for a helper that was never pooled, failed to
	 * connect, or has been released.
	 */
	public static DatabaseConnection getDatabaseConnection(DmDatabaseHelper dbHelper) {
		return _conPool.get(dbHelper);
	}

	/**
	 * Pool管理していきたいDBHelperが別に存在しており、それを破棄したい場合にPoolからも外し、closeする.
	 *
	 * @param dbKind DB種別
	 */
	public static void removeAndReleaseDatabaseHelper(String dbKind) {
		// An unknown kind does nothing; otherwise the helper is taken out of all three maps and
		// then closed.
		synchronized (_pool) {
			DmDatabaseHelper helper = _pool.get(dbKind);
			if (helper != null) {
				_pool.remove(dbKind);
				_conSrcPool.remove(helper);
				_conPool.remove(helper);
				helper.close();				
			}
		}
	}
	
}
