/*
 * Singleton manager for the index XML sync rows of sheet templates. getInstance creates it lazily
 * under _lockObject, and the SQL driver is built on the first sqlAccessManager call over the
 * metadata database helper. newMetaDataInner and getType tie the shared base logic to the sheet
 * template table and library type.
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
import com.zenvitec.dm.impl.metadata.entity.DmLibrarySheetTemplateIndexXMLSyncData;

/**
 * 用紙テンプレートのインデックスXML同期データ管理. 行は DmLibrarySheetTemplateIndexXMLSyncData テーブルに置く.
 */
public class DmLibrarySheetTemplateIndexXMLSyncDataManager extends DmLibraryIndexXMLSyncDataManagerAbstract {

	private static DmLibrarySheetTemplateIndexXMLSyncDataManager _instance = null;

	/**
	 * シングルトンインスタンスを取得する
	 */
	public static DmLibrarySheetTemplateIndexXMLSyncDataManager getInstance() {
		// _lockObject also guards driver creation, so concurrent first calls yield only one
		// instance and one driver.
		synchronized (_lockObject) {
			if (_instance == null) {
				_instance = new DmLibrarySheetTemplateIndexXMLSyncDataManager(DmCoreDataManager.sharedManager());
			}
		}
		return _instance;
	}

	private DmLibrarySheetTemplateIndexXMLSyncDataManager(DmCoreDataManager coreDataManager) {
		super(coreDataManager);
	}

	@Override
	public DmManagedObjectBase newMetaDataInner(DmManagedObjectContext moc) {
		// The context argument is unused; each call returns a fresh entity.
		return new DmLibrarySheetTemplateIndexXMLSyncData();
	}

	@Override
	protected DmPredicate getPredicate() {
		// Going through sqlAccessManager creates the driver here on first use.
		return sqlAccessManager().getPredicate();
	}

	@Override
	public DmSqlDriver sqlAccessManager() {
		synchronized (_lockObject) {
			if (_sqlDriver == null) {
				m_databaseHelper = DmDatabaseHelperPool.getDatabaseHelper(DmDatabaseHelperPool.DB_HELPER_FOR_METADATA);
				// The zero-length array holds no rows; only its element type reaches the driver.
				_sqlDriver = new DmSqlAccessManager<DmLibrarySheetTemplateIndexXMLSyncData>(m_databaseHelper, new DmLibrarySheetTemplateIndexXMLSyncData[0]);
			}
		}
		return _sqlDriver;
	}

	@Override
	protected DmLibraryType getType() {
		// Matches the type DmLibrarySheetTemplateIndexXMLSyncData reports.
		return DmLibraryType.LibraryTypeSheetTemplate;
	}
}
