/*
 * Provides a lazily created, process-wide manager for system metadata entities, built on the same
 * static singleton and SQL driver pattern, both guarded by _lockObject. Its one query,
 * hasDocumentInTrash, fills the driver's predicate with a trashed filter plus a raw subquery and
 * asks the shared DmCoreDataManager for at most one matching row.
 */
package com.zenvitec.dm.impl.metadata;

import com.j256.ormlite.stmt.Where;
import com.zenvitec.cm.CmLog;
import com.zenvitec.dm.fw.DmDatabaseHelperPool;
import com.zenvitec.dm.fw.metadata.DmCoreDataManager;
import com.zenvitec.dm.fw.metadata.DmManagedObjectBase;
import com.zenvitec.dm.fw.metadata.DmManagedObjectContext;
import com.zenvitec.dm.fw.metadata.DmManagedObjectRequest;
import com.zenvitec.dm.fw.metadata.DmMetaDataManagerBase;
import com.zenvitec.dm.fw.metadata.DmPredicate;
import com.zenvitec.dm.fw.metadata.DmSqlAccessManager;
import com.zenvitec.dm.fw.metadata.DmSqlDriver;
import com.zenvitec.dm.impl.metadata.entity.DmSystemMetaData;

import java.sql.SQLException;
import java.util.ArrayList;

public class DmSystemMetaDataManager extends DmMetaDataManagerBase {

	/** インスタンス */
	private static DmSystemMetaDataManager _instance;
	/** SQLアクセス用のドライバ */
	private static DmSqlDriver _sqlDriver;
	/** 排他ロックオブジェクト */
	private static final Object _lockObject = new Object();
	
	/**
	 * インスタンス取得
	 * @return DmSystemMetaDataManager
	 */
	public static DmSystemMetaDataManager getInstance() {
		synchronized (_lockObject) {
			if (_instance == null) {
				DmCoreDataManager coreDataManager = DmCoreDataManager.sharedManager();
				_instance = new DmSystemMetaDataManager(coreDataManager);
			}
		}
		return _instance;
	}
	
	/**
	 * コンストラクタ（private）
	 * @param coreDataManager DmCoreDataManager
	 */
	private DmSystemMetaDataManager(DmCoreDataManager coreDataManager) {
		m_coreDataManager = coreDataManager;
	}
	
	/**
	 * 新規メタデータオブジェクト生成
	 * @param objectContext DmManagedObjectContext
	 * @return DmManagedObjectBase
	 */
	@Override
	public DmManagedObjectBase newMetaDataInner(DmManagedObjectContext objectContext) {
		return new DmSystemMetaData();
	}
	
	/**
	 * 事前定義のPredicate
	 * @return DmPredicate
	 */
	@Override
	protected DmPredicate getPredicate() {
		return _sqlDriver.getPredicate();
	}
	
	/**
	 * SQLDriver取得（独自のEntityクラスを使う場合はオーバーライドして下さい）
	 * @return DmSqlDriver
	 */
	@Override
	public DmSqlDriver sqlAccessManager() {
		synchronized (_lockObject) {
			if (_sqlDriver == null) {
				m_databaseHelper = DmDatabaseHelperPool.getDatabaseHelper("metadata");
				_sqlDriver = new DmSqlAccessManager<DmSystemMetaData>(m_databaseHelper, new DmSystemMetaData[] {});
			}
		}
		return _sqlDriver;
	}
	
	/**
	 * ごみ箱にデータがあるか（対応するドキュメントメタデータが存在するもののみ）
	 * @return true:ある  false:ない
	 */
	public boolean hasDocumentInTrash() {
		// Holds the core data manager's lock across filling the predicate and fetching, so other
		// code locking the same manager cannot interleave.
		synchronized (m_coreDataManager) {
			DmManagedObjectRequest fetchRequest = this.createMyFetchRequest();
			DmPredicate dmPredicate = this.getPredicate();
			Where where = dmPredicate.getPredicate();
			where.clear();
			// The raw clause names the DmDocumentMetaData and DmSystemMetaData tables literally,
			// so renaming either breaks it. It keeps a trashed row only when exactly one document
			// row shares its entityId, so both zero and two matches exclude it.
			try {
				where.eq("trashed", true);
				where.and().raw("(select count(*) from DmDocumentMetaData a where a.entityId = DmSystemMetaData.entityId) = 1");
			} catch (SQLException e) {
				// A failure building the clause is reported as an empty trash rather than thrown.
				CmLog.error("Unable to set checking entityId to where-phrase");
				return false;
			}
			fetchRequest.setPredicate(dmPredicate);
			
			DmManagedObjectContext moContext = m_coreDataManager.managedObjectContext();
			// Offset 0 and limit 1: one row is enough to answer yes.
			ArrayList<DmManagedObjectBase> list = m_coreDataManager.executeFetchRequest(fetchRequest, moContext, dmPredicate, null, 0, 1);

			// A null result is treated like an empty one and gives false.
			if ((list != null) && (1 <= list.size())) {
				return true;
			}
			
			return false;
		}
	}
	
}
