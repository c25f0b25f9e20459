/*
 * Singleton manager for the contents and meta sync rows of note-style (document template)
 * libraries. The instance is created lazily under _lockObject, and the SQL driver is built on the
 * first sqlAccessManager call over the metadata database helper. The entity factory and library
 * type fix what the shared base logic reads and writes.
 */
package com.zenvitec.dm.impl.metadata;

import com.zenvitec.dm.DmLibraryType;
import com.zenvitec.dm.fw.DmDatabaseHelperPool;
import com.zenvitec.dm.fw.metadata.DmCoreDataManager;
import com.zenvitec.dm.fw.metadata.DmManagedObjectBase;
import com.zenvitec.dm.fw.metadata.DmManagedObjectContext;
import com.zenvitec.dm.fw.metadata.DmPredicate;
import com.zenvitec.dm.fw.metadata.DmSqlAccessManager;
import com.zenvitec.dm.fw.metadata.DmSqlDriver;
import com.zenvitec.dm.impl.metadata.entity.DmLibraryDocumentTemplateSyncData;

/**
 * ノートスタイル(文書テンプレート)のコンテンツ・メタ同期データ管理. 行は DmLibraryDocumentTemplateSyncData テーブルに置く.
 */
public class DmLibraryDocumentTemplateSyncDataManager extends DmLibraryContentsSyncDataManagerAbstract {

	private static DmLibraryDocumentTemplateSyncDataManager _instance = null;

	/**
	 * シングルトンインスタンスを取得する
	 */
	public static DmLibraryDocumentTemplateSyncDataManager getInstance() {
		// The same _lockObject guards the driver creation, so concurrent first calls build one
		// instance.
		synchronized (_lockObject) {
			if (_instance == null) {
				_instance = new DmLibraryDocumentTemplateSyncDataManager(DmCoreDataManager.sharedManager());
			}
		}
		return _instance;
	}

	private DmLibraryDocumentTemplateSyncDataManager(DmCoreDataManager coreDataManager) {
		super(coreDataManager);
	}

	@Override
	public DmManagedObjectBase newMetaDataInner(DmManagedObjectContext moc) {
		// The context argument is unused; a fresh entity is returned each call.
		return new DmLibraryDocumentTemplateSyncData();
	}

	@Override
	protected DmPredicate getPredicate() {
		// Calls sqlAccessManager, so asking for the predicate also creates the driver on first
		// use.
		return sqlAccessManager().getPredicate();
	}

	@Override
	public DmSqlDriver sqlAccessManager() {
		synchronized (_lockObject) {
			if (_sqlDriver == null) {
				m_databaseHelper = DmDatabaseHelperPool.getDatabaseHelper(DmDatabaseHelperPool.DB_HELPER_FOR_METADATA);
				// The empty array carries no rows; only its element type reaches the driver.
				_sqlDriver = new DmSqlAccessManager<DmLibraryDocumentTemplateSyncData>(m_databaseHelper, new DmLibraryDocumentTemplateSyncData[0]);
			}
		}
		return _sqlDriver;
	}

	@Override
	protected DmLibraryType getType() {
		// Same type as DmLibraryDocumentTemplateSyncData.getLibraryType reports.
		return DmLibraryType.LibraryTypeNoteStyle;
	}
}
