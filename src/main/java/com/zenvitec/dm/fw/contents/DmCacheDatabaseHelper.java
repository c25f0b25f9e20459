/*
 * Database helper for the cache bookkeeping database, whose file is
 * "com.zenvitec.dm.cache/MMJDmCacheManager.db" under the application cache directory.
 * DmDatabaseHelperPool builds it with new for the caches kind, while getSharedInstance keeps a
 * separate lazily built instance under its own lock. The creation and upgrade callbacks do
 * nothing.
 */
package com.zenvitec.dm.fw.contents;

import android.database.sqlite.SQLiteDatabase;

import com.j256.ormlite.support.ConnectionSource;
import com.zenvitec.cm.CmUtils;
import com.zenvitec.dm.fw.DmDatabaseHelper;

import java.io.File;

public class DmCacheDatabaseHelper extends DmDatabaseHelper {
  
	/**
	 * キャッシュ管理用DBファイルのバージョン.
	 */
	private static final int DATABASE_VERSION = 1;

	/**
	 * キャッシュ管理用DBファイルのパス.
	 */
	private static final String DATABASE_DIR = "com.zenvitec.dm.cache";
	
	/**
	 * キャッシュ管理用DBファイルのファイル名.
	 */
	private static final String DATABASE_NAME = "/MMJDmCacheManager.db";

	/*******************************************************************
	 * Static Fields
	 *******************************************************************/
	/** ロックオブジェクト. */
	private static final Object _lockObj = new Object();
	
	/** インスタンス. */
	private static DmCacheDatabaseHelper _sharedInstance = null;
	
	/**
	 * コンストラクタ.
	 */
	public DmCacheDatabaseHelper() {
		// The DB file path is the cache directory plus
		// "com.zenvitec.dm.cache/MMJDmCacheManager.db".
		super(
				CmUtils.getApplicationContext(),
				new File(CmUtils.getApplicationContext().getCacheDir(), DATABASE_DIR + DATABASE_NAME).getAbsolutePath(),
				DATABASE_VERSION
		);
	}
	
	/**
	 * 共通インスタンスの取得.
	 *
	 * @return インスタンス
	 */
	public static DmCacheDatabaseHelper getSharedInstance() {
		// The lock makes sure at most one shared instance is built even under concurrent first
		// calls.
		synchronized (_lockObj) {
			if (_sharedInstance == null) {
				_sharedInstance = new DmCacheDatabaseHelper();
			}
			return _sharedInstance;
		}
	}

	/**
	 * Nothing runs when the database file is first created, so this class defines no tables.
	 */
	@Override
	public void onCreate(SQLiteDatabase db, ConnectionSource connectionSource) {
		// DB生成時に実行されるメソッド
	}
	
	/**
	 * Nothing runs on upgrade; with the version fixed at 1 this callback is reached only after
	 * that constant changes.
	 */
	@Override
	public void onUpgrade(SQLiteDatabase db, ConnectionSource connectionSource, int oldVersion, int newVersion) {
		// DBアップグレード時に実行されるメソッド
	}
}
