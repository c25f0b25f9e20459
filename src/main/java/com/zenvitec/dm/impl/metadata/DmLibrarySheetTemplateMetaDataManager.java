/*
 * Provides a lazily created, process-wide manager for library sheet template metadata that turns a
 * DmLibrarySheetTemplateSearchCondition into a query and runs it. A search builds a fetch request
 * and lets the condition write its WHERE clause and bound arguments into the driver's predicate.
 * It then maps the condition's sort list to entity sort keys and hands all of it to the shared
 * DmCoreDataManager. The singleton and its SQL driver are static and both are created under
 * _lockObject. getPredicate reads _sqlDriver, which only sqlAccessManager assigns.
 */
package com.zenvitec.dm.impl.metadata;

import com.zenvitec.dm.fw.DmDatabaseHelperPool;
import com.zenvitec.dm.fw.metadata.DmCoreDataManager;
import com.zenvitec.dm.fw.metadata.DmManagedObjectBase;
import com.zenvitec.dm.fw.metadata.DmManagedObjectContext;
import com.zenvitec.dm.fw.metadata.DmManagedObjectRequest;
import com.zenvitec.dm.fw.metadata.DmMetaDataManagerBase;
import com.zenvitec.dm.fw.metadata.DmPredicate;
import com.zenvitec.dm.fw.metadata.DmSortCondition;
import com.zenvitec.dm.fw.metadata.DmSortDescriptor;
import com.zenvitec.dm.fw.metadata.DmSqlAccessManager;
import com.zenvitec.dm.fw.metadata.DmSqlDriver;
import com.zenvitec.dm.impl.metadata.entity.DmLibrarySheetTemplateMetaData;

import java.util.ArrayList;

public class DmLibrarySheetTemplateMetaDataManager extends DmMetaDataManagerBase {

	// インスタンス
	private static DmLibrarySheetTemplateMetaDataManager _instance;
	// SQLアクセス用のドライバ
	private static DmSqlDriver _sqlDriver;
	
	// 排他ロックオブジェクト
	private static final Object _lockObject = new Object();

	/**
	 * コンストラクタ（private）
	 * @param coreDataManager DmCoreDataManager
	 */
	private DmLibrarySheetTemplateMetaDataManager(DmCoreDataManager coreDataManager) {
		// Stores the core data manager in the inherited field that the search methods use both as
		// their lock and to run fetches.
		m_coreDataManager = coreDataManager;
	}
	
	/**
	 * インスタンス取得
	 * @return DmLibrarySheetTemplateMetaDataManager
	 */
	public static DmLibrarySheetTemplateMetaDataManager getInstance() {
		// The instance is checked and created under the same static lock that guards driver
		// creation, so concurrent first calls yield one instance.
		synchronized (_lockObject) {
			if (_instance == null) {
				DmCoreDataManager coreDataManager = DmCoreDataManager.sharedManager();
				_instance = new DmLibrarySheetTemplateMetaDataManager(coreDataManager);
			}
		}
		return _instance;
	}
	
	/**
	 * 新規メタデータオブジェクト生成
	 * @param objectContext DmManagedObjectContext
	 * @return DmManagedObjectBase
	 */
	@Override
	public DmManagedObjectBase newMetaDataInner(DmManagedObjectContext objectContext) {
		// The object context argument is not used; each call returns a new entity object.
		return new DmLibrarySheetTemplateMetaData();
	}

	/**
	 * 検索条件からPredicate生成
	 * @param condition DmLibrarySheetTemplateSearchCondition
	 * @param docIdList ArrayList<String>
	 * @return DmPredicate
	 */
	public DmPredicate createSearchPredicate(DmLibrarySheetTemplateSearchCondition condition, ArrayList<String> docIdList)
	{
		// The predicate is filled in place. createCondition clears its WHERE first, and on a build
		// error it leaves both the WHERE and the bindings empty.
		DmPredicate dmPredicate = getPredicate();
		condition.createCondition(docIdList, dmPredicate.getPredicate(), dmPredicate.getBindings());
		return dmPredicate;
	}

	/**
	 * 検索条件からソート条件生成
	 * @param condition DmLibrarySheetTemplateSearchCondition
	 * @return ArrayList<DmSortDescriptor>
	 */
	public ArrayList<DmSortDescriptor> createSearchSortCondition(DmLibrarySheetTemplateSearchCondition condition)
	{
		// Stays null when the condition has no sort list or an empty one; a list holding only
		// unrecognised keys instead yields an empty, non-null list.
		ArrayList<DmSortDescriptor> sorts = null;
		if ((condition.getSort() != null) && (condition.getSort().size() > 0)) {
			sorts = new ArrayList<DmSortDescriptor>();
			for (DmSortCondition sort : condition.getSort()) {
				String sortKeyStr = null;
				// Keys are matched case-sensitively against fifteen names mapped to sort-key
				// indexes 0 to 14; for example a DmSortCondition with key "name" and ascending
				// true becomes an ascending descriptor for sortKeyItemOfObject(2).
				if (sort.getSortKey().equals("entityId")) {
					sortKeyStr = DmLibrarySheetTemplateMetaData.sortKeyItemOfObject(0);
				}
				else if (sort.getSortKey().equals("type")) {
					sortKeyStr = DmLibrarySheetTemplateMetaData.sortKeyItemOfObject(1);
				}
				else if (sort.getSortKey().equals("name")) {
					sortKeyStr = DmLibrarySheetTemplateMetaData.sortKeyItemOfObject(2);
				}
				else if (sort.getSortKey().equals("create")) {
					sortKeyStr = DmLibrarySheetTemplateMetaData.sortKeyItemOfObject(3);
				}
				else if (sort.getSortKey().equals("update")) {
					sortKeyStr = DmLibrarySheetTemplateMetaData.sortKeyItemOfObject(4);
				}
				else if (sort.getSortKey().equals("lastaccess")) {
					sortKeyStr = DmLibrarySheetTemplateMetaData.sortKeyItemOfObject(5);
				}
				else if (sort.getSortKey().equals("useDate")) {
					sortKeyStr = DmLibrarySheetTemplateMetaData.sortKeyItemOfObject(6);
				}
				else if (sort.getSortKey().equals("bookmarked")) {
					sortKeyStr = DmLibrarySheetTemplateMetaData.sortKeyItemOfObject(7);
				}
				else if (sort.getSortKey().equals("download")) {
					sortKeyStr = DmLibrarySheetTemplateMetaData.sortKeyItemOfObject(8);
				}
				else if (sort.getSortKey().equals("productId")) {
					sortKeyStr = DmLibrarySheetTemplateMetaData.sortKeyItemOfObject(9);
				}
				else if (sort.getSortKey().equals("productName")) {
					sortKeyStr = DmLibrarySheetTemplateMetaData.sortKeyItemOfObject(10);
				}
				else if (sort.getSortKey().equals("creatorId")) {
					sortKeyStr = DmLibrarySheetTemplateMetaData.sortKeyItemOfObject(11);
				}
				else if (sort.getSortKey().equals("creatorName")) {
					sortKeyStr = DmLibrarySheetTemplateMetaData.sortKeyItemOfObject(12);
				}
				else if (sort.getSortKey().equals("isFree")) {
					sortKeyStr = DmLibrarySheetTemplateMetaData.sortKeyItemOfObject(13);
				}
				else if (sort.getSortKey().equals("isTrial")) {
					sortKeyStr = DmLibrarySheetTemplateMetaData.sortKeyItemOfObject(14);
				}
				// Unknown keys are dropped silently rather than failing, and the descriptors keep
				// the order of the condition's list.
				if (sortKeyStr != null) {
					DmSortDescriptor sortDescriptor = new DmSortDescriptor(sortKeyStr, sort.isAscending());
					sorts.add(sortDescriptor);
				}
			}
		}
		return sorts;
	}

	/**
	 * 検索
	 * @param condition DmLibrarySheetTemplateSearchCondition
	 */
	public ArrayList<DmManagedObjectBase> searchLibrarySheetTemplate(DmLibrarySheetTemplateSearchCondition condition) {
		// Passes limit 0 and a null ID list, so createCondition adds no entityId filter.
		return searchLibrarySheetTemplate(condition, 0, null);
	}

	/**
	 * 検索
	 * @param condition DmLibrarySheetTemplateSearchCondition
	 * @param limit     int
	 * @param docIdList ArrayList<String>
	 */
	public ArrayList<DmManagedObjectBase> searchLibrarySheetTemplate(DmLibrarySheetTemplateSearchCondition condition, int limit, ArrayList<String> docIdList) {
		// Locking the core data manager keeps predicate building and the fetch in one critical
		// section, so other code that locks the same manager cannot run between building the
		// predicate and the fetch that uses it.
		synchronized (m_coreDataManager) {
			DmManagedObjectRequest fetchRequest = this.createMyFetchRequest();
			DmPredicate dmPredicate = this.createSearchPredicate(condition, docIdList);
			ArrayList<DmSortDescriptor> sortDescriptors = this.createSearchSortCondition(condition);
			DmManagedObjectContext moContext = m_coreDataManager.managedObjectContext();
			// Offset is fixed at 0; the limit and the ID filter come from the caller.
			return m_coreDataManager.executeFetchRequest(fetchRequest, moContext, dmPredicate, sortDescriptors, 0, limit);
		}
	}
	
	/**
	 * 検索
	 * @param condition DmLibrarySheetTemplateSearchCondition
	 */
	public ArrayList<String> searchLibrarySheetTemplateId(DmLibrarySheetTemplateSearchCondition condition) {
		// Uses limit 0 and no ID filter, the same defaults as the object search.
		return searchLibrarySheetTemplateId(condition, 0);
	}

	/**
	 * 検索
	 * @param condition DmLibrarySheetTemplateSearchCondition
	 * @param limit     int
	 */
	public ArrayList<String> searchLibrarySheetTemplateId(DmLibrarySheetTemplateSearchCondition condition, int limit) {
		return searchLibrarySheetTemplateId(condition, limit, null);
	}

	/**
	 * 検索
	 * @param condition DmLibrarySheetTemplateSearchCondition
	 * @param limit     int
	 * @param docIdList ArrayList<String>
	 */
	public ArrayList<String> searchLibrarySheetTemplateId(DmLibrarySheetTemplateSearchCondition condition, int limit, ArrayList<String> docIdList) {
		// Runs the same query as searchLibrarySheetTemplate under the same lock, then keeps only
		// each result's entityId, in fetch order.
		synchronized (m_coreDataManager) {
			DmManagedObjectRequest fetchRequest = this.createMyFetchRequest();
			DmPredicate dmPredicate = this.createSearchPredicate(condition, docIdList);
			ArrayList<DmSortDescriptor> sortDescriptors = this.createSearchSortCondition(condition);
			DmManagedObjectContext moContext = m_coreDataManager.managedObjectContext();
			ArrayList<DmManagedObjectBase> list = m_coreDataManager.executeFetchRequest(fetchRequest, moContext, dmPredicate, sortDescriptors, 0, limit);
			ArrayList<String> docIds = new ArrayList<String>();
			for (DmManagedObjectBase obj : list) {
				docIds.add(obj.getEntityId());
			}
			return docIds;
		}
	}
	
	/**
	 * 事前定義のPredicate
	 * @return DmPredicate
	 */
	@Override
	protected DmPredicate getPredicate() {
		// Depends on sqlAccessManager having already set the static _sqlDriver; nothing here
		// creates it.
		return _sqlDriver.getPredicate();
	}
	
	/**
	 * SQLDriver取得（独自のEntityクラスを使う場合はオーバーライドして下さい）
	 * @return DmSqlDriver
	 */
	@Override
	public DmSqlDriver sqlAccessManager() {
		// Only the first caller creates the driver, and only that call assigns m_databaseHelper
		// from the "metadata" pool entry; later calls return the stored driver.
		synchronized (_lockObject) {
			if (_sqlDriver == null) {
				m_databaseHelper = DmDatabaseHelperPool.getDatabaseHelper("metadata");
				_sqlDriver = new DmSqlAccessManager(m_databaseHelper, new DmLibrarySheetTemplateMetaData[] {});
			}
		}
		return _sqlDriver;
	}
}
