/*
 * Key-value store for cache bookkeeping, bound to the caches kind of DmDatabaseHelperPool. Every
 * getDriver call first checks that the cache database file exists and, when it is gone, releases
 * the pooled cache helper, gets a new one from the pool and wraps it in a new driver, so later
 * access goes to a recreated database.
 */
package com.zenvitec.dm.fw.contents;

import com.zenvitec.dm.fw.DmDatabaseHelper;
import com.zenvitec.dm.fw.DmDatabaseHelperPool;
import com.zenvitec.dm.fw.metadata.DmSqlAccessManager;
import com.zenvitec.dm.fw.metadata.DmSqlDriver;

import java.io.File;

/**
 * キャッシュに放り込まれた各種管理データの情報を扱うためのクラス.
 *(すなわちDMLでいうData Accessor的なオブジェクト）
 */
public class DmCacheContext extends DmContentsContextAbstract {
	
	/**
	 * 内部driver.
	 * Cacheの場合のみ、特別にDbFile削除後に新規作成しなおすハンドリングをする必要があるので個別実装を持たす.
	 */
	@Override
	protected DmSqlDriver getDriver() {
		// Running the check on every call lets a deleted cache database file be noticed by the
		// next access through the driver.
		initDriver(m_driver);
		return m_driver;
	}
	
	/*******************************************************************
	 * Private Fields
	 *******************************************************************/
	
	/** helper. */
	private DmDatabaseHelper m_helper = DmDatabaseHelperPool.getDatabaseHelper(DmDatabaseHelperPool.DB_HELPER_FOR_CACHES);

	/** driver */
	private DmSqlDriver m_driver = new DmSqlAccessManager<DmContentsKeyValueEntity>(DmDatabaseHelperPool.getDatabaseHelper(DmDatabaseHelperPool.DB_HELPER_FOR_CACHES));

	/*******************************************************************
	 * Methods
	 *******************************************************************/
	/**
	 * コンストラクタ.
	 * @param contentsType コンテンツ識別名
	 */
	public DmCacheContext(String contentsType) {
		super(contentsType);
	}

	/*******************************************************************
	 * Private Methods
	 *******************************************************************/
	/** 対象のdbファイルが無ければ、helperを解放してhelperとdriverを作り直す. */
	private synchronized void initDriver(DmSqlDriver driver) {
		
		// The helper's database name is used as a file path; DmCacheDatabaseHelper passes an
		// absolute path as that name.
		String filePath = m_helper.getDatabaseName();
		File file = new File(filePath);
		if(!file.exists()) {
			// 現在のhelperを解放し、改めて作成する
			DmDatabaseHelperPool.removeAndReleaseDatabaseHelper(DmDatabaseHelperPool.DB_HELPER_FOR_CACHES);
			m_helper = DmDatabaseHelperPool.getDatabaseHelper(DmDatabaseHelperPool.DB_HELPER_FOR_CACHES);
			m_driver = new DmSqlAccessManager<DmContentsKeyValueEntity>(m_helper);
		}
	}

}
