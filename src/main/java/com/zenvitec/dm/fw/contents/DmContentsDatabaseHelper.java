/*
 * Singleton SQLite helper for the contents key-value store: it passes the path
 * "/.contents/MMJDmContentsManager.db" and schema version 1 to DmDatabaseHelper. onCreate and
 * onUpgrade are empty, so no table is created or migrated here.
 */
package com.zenvitec.dm.fw.contents;

import android.database.sqlite.SQLiteDatabase;

import com.j256.ormlite.support.ConnectionSource;
import com.zenvitec.dm.fw.DmDatabaseHelper;

/**
 * sqliteの管理クラス.<br>
 *
 */
public class DmContentsDatabaseHelper extends DmDatabaseHelper {
	// databaseファイル名の定義.
	private static final String DATABASE_DIR = "/.contents";
	private static final String DATABASE_NAME = "/MMJDmContentsManager.db";
	// databaseのバージョン.(for migration)
	private static final int DATABASE_VERSION = 1;
	private	static DmContentsDatabaseHelper		_sharedInstance = null;
	private	static final Object		_lockObj = new Object();
	

	public DmContentsDatabaseHelper() {
		super(DATABASE_DIR + DATABASE_NAME, DATABASE_VERSION);
	}
	
	
	/**
	 * 共有インスタンスの取得.<br>
	 * @return	DmContentsDatabaseHelperのシングルトンインスタンスを返す。
	 */
	public static DmContentsDatabaseHelper getSharedInstance()
	{
		// Holding the lock makes the null check and the creation one step, so concurrent callers
		// get the same instance.
		synchronized (_lockObj) {
			if (_sharedInstance == null) {
				_sharedInstance = new DmContentsDatabaseHelper();
			}
			return _sharedInstance;
		}
	}
	

	/**
	 * sqliteの初期化. <br>
	 * 何もしない。
	 */
	@Override
	public void onCreate(SQLiteDatabase database,
			ConnectionSource connectionSoucre) {
	}

	/**
	 * sqliteのアップグレード. <br>
	 * 何もしない。
	 */
	@Override
	public void onUpgrade(SQLiteDatabase database,
			ConnectionSource connectionSource, int oldVersion, int newVersion) {
	}
}
