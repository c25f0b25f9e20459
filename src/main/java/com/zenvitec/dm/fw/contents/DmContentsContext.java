/*
 * Holds the contents-management data for one contents type. It reads and writes that data through
 * a key-value driver over the contents database, which the superclass reaches through getDriver.
 */
package com.zenvitec.dm.fw.contents;

import com.zenvitec.dm.fw.DmDatabaseHelperPool;
import com.zenvitec.dm.fw.metadata.DmSqlAccessManager;
import com.zenvitec.dm.fw.metadata.DmSqlDriver;

/**
 * コンテンツ (ライブラリ・文書の実体ファイル) の管理データを扱うためのクラス.
 * 管理データはコンテンツ用DBのキー・値テーブルに置く.
 */
public class DmContentsContext extends DmContentsContextAbstract {

	/** driver */
	private final DmSqlDriver m_driver = new DmSqlAccessManager<DmContentsKeyValueEntity>(DmDatabaseHelperPool.getDatabaseHelper(DmDatabaseHelperPool.DB_HELPER_FOR_CONTENTS));

	/**
	 * コンストラクタ.
	 * @param contentsType コンテンツ識別名
	 */
	public DmContentsContext(String contentsType) {
		// m_driver is set only after this call returns, so getDriver yields null while the
		// superclass constructor runs.
		super(contentsType);
	}

	@Override
	protected DmSqlDriver getDriver() {
		return m_driver;
	}
}
