/*
 * Singleton manager for the index XML sync rows of note-style (document template) libraries.
 * getInstance creates it lazily under _lockObject, and its SQL driver is also made lazily, on the
 * first sqlAccessManager call, over the metadata database helper. newMetaDataInner and getType fix
 * the entity class and library type that the base logic works with.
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
import com.zenvitec.dm.impl.metadata.entity.DmLibraryDocumentTemplateIndexXMLSyncData;

/**
 * ノートスタイル(文書テンプレート)のインデックスXML同期データ管理. 行は DmLibraryDocumentTemplateIndexXMLSyncData テーブルに置く.
 */
public class DmLibraryDocumentTemplateIndexXMLSyncDataManager extends DmLibraryIndexXMLSyncDataManagerAbstract {

	private static DmLibraryDocumentTemplateIndexXMLSyncDataManager _instance = null;

	/**
	 * シングルトンインスタンスを取得する
	 */
	public static DmLibraryDocumentTemplateIndexXMLSyncDataManager getInstance() {
		// Both the instance check and the driver check lock _lockObject, so concurrent first calls
		// create only one of each.
		synchronized (_lockObject) {
			if (_instance == null) {
				_instance = new DmLibraryDocumentTemplateIndexXMLSyncDataManager(DmCoreDataManager.sharedManager());
			}
		}
		return _instance;
	}

	private DmLibraryDocumentTemplateIndexXMLSyncDataManager(DmCoreDataManager coreDataManager) {
		super(coreDataManager);
	}

	@Override
	public DmManagedObjectBase newMetaDataInner(DmManagedObjectContext moc) {
		// The context argument is not used; each call returns a fresh entity object.
		return new DmLibraryDocumentTemplateIndexXMLSyncData();
	}

	@Override
	protected DmPredicate getPredicate() {
		// Going through sqlAccessManager creates the driver here if it does not exist yet.
		return sqlAccessManager().getPredicate();
	}

	@Override
	public DmSqlDriver sqlAccessManager() {
		synchronized (_lockObject) {
			if (_sqlDriver == null) {
				m_databaseHelper = DmDatabaseHelperPool.getDatabaseHelper(DmDatabaseHelperPool.DB_HELPER_FOR_METADATA);
				// The zero-length array holds no rows; only its element type reaches the driver.
				_sqlDriver = new DmSqlAccessManager<DmLibraryDocumentTemplateIndexXMLSyncData>(m_databaseHelper, new DmLibraryDocumentTemplateIndexXMLSyncData[0]);
			}
		}
		return _sqlDriver;
	}

	@Override
	protected DmLibraryType getType() {
		// Matches the library type that the entity class reports.
		return DmLibraryType.LibraryTypeNoteStyle;
	}
}
