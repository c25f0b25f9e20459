/*
 * SQLite helper for the metadata store, kept as one shared instance, which opens the file at
 * /.metadata/MMJDmStorageManager.db with schema version 2. Table creation is left empty here.
 * onUpgrade replays each version step from oldVersion+1 up to newVersion through upgrade; going
 * from 1 to 2, for example, runs only the step that adds the mimeType column to
 * DmDocumentMetaData.
 */
package com.zenvitec.dm.fw.metadata;

import android.database.sqlite.SQLiteDatabase;

import com.j256.ormlite.dao.Dao;
import com.j256.ormlite.support.ConnectionSource;
import com.zenvitec.cm.CmLog;
import com.zenvitec.dm.fw.DmDatabaseHelper;
import com.zenvitec.dm.impl.metadata.entity.DmDocumentMetaData;

import java.sql.SQLException;

/**
 * メタデータDB用のDatabaseHelper
 *
 */
public class DmMetadataDatabaseHelper extends DmDatabaseHelper {

	private static final String DATABASE_NAME = "/MMJDmStorageManager.db";
	/**
	 * A version with no matching case in upgrade passes through the switch with no schema change.
	 */
	private static final int DATABASE_VERSION = 2;
	
	/**
	 * シングルトンとするためのインスタンス変数
	 */
	private static DmMetadataDatabaseHelper _sharedInstance;
	
	private static final Object _lockObj = new Object();
	 
	/**
	 * コンストラクタ
	 * インスタンスの取得にはgetSharedInstanceメソッドを使うこと。
	 */
	public DmMetadataDatabaseHelper() {
		// DB保存先のディレクトリ
		super(METADATA_DIR + DATABASE_NAME, DATABASE_VERSION);
	}
	
	@Override
	public void onCreate(SQLiteDatabase database, ConnectionSource connectionSource) {
	}


	@Override
	public void onUpgrade(SQLiteDatabase database, ConnectionSource connectionSource, int oldVersion, int newVersion) {
		try {
			for (int v = oldVersion + 1; v <= newVersion; v++) {
				upgrade(database, connectionSource, v);
			}
		} catch (SQLException e) {
			// A failure is logged and rethrown, so the version is not marked as upgraded.
			CmLog.error(e, "Failed to upgrade");
			throw new RuntimeException(e);
		}
	}

	private void upgrade(SQLiteDatabase database, ConnectionSource connectionSource, int versionTo) throws SQLException {
		switch (versionTo) {
			case 2:
				Dao<DmDocumentMetaData, ?> docDao = getDao(DmDocumentMetaData.class);			
				docDao.executeRaw("ALTER TABLE `DmDocumentMetaData` ADD `mimeType` VARCHAR;");
				break;
		}
	}


	/**
	 * インスタンスを取得するメソッド
	 * @return DatabaseHelper
	 */
	public static DmMetadataDatabaseHelper getSharedInstance() {
		// Lazily created under _lockObj; the constructor is public, so other instances can still
		// be made directly.
		synchronized(_lockObj) {
			if (_sharedInstance == null) {
				_sharedInstance = new DmMetadataDatabaseHelper();
			}
		}
		return _sharedInstance;
	}
	
	private static final String METADATA_DIR = "/.metadata";

}
