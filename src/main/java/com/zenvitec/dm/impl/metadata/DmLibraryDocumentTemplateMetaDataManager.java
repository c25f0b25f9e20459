/*
 * Manages metadata records for library document templates: it turns a search condition into a
 * predicate and sort descriptors, runs fetches through the core data manager, and maps template
 * entityIds to document entityIds and back. getInstance hands out one lazily created instance. The
 * static SQL driver is built lazily by sqlAccessManager, and getPredicate reads it, so the driver
 * must exist before any search. Each search locks the core data manager, then builds the request,
 * the predicate and the sort, then fetches. The mapping uses the template type and the resource
 * id, and goes through document sync data when the template is synced.
 */
package com.zenvitec.dm.impl.metadata;

import com.j256.ormlite.stmt.SelectArg;
import com.j256.ormlite.stmt.Where;
import com.zenvitec.cm.CmLog;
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
import com.zenvitec.dm.impl.metadata.entity.DmDocumentSyncData;
import com.zenvitec.dm.impl.metadata.entity.DmLibraryDocumentTemplateMetaData;
import com.zenvitec.dm.impl.metadata.entity.DmLibraryDocumentTemplateType;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.concurrent.Callable;

/** LibraryDocumentTemplateのMetaDataを管理する。<br>
 *
 */
public class DmLibraryDocumentTemplateMetaDataManager extends DmMetaDataManagerBase {

	// シングルトン インスタンス
	private static DmLibraryDocumentTemplateMetaDataManager _instance;
	// プライベート フィールド
	private static DmSqlDriver _sqlDriver;

	/**
	 * Guards both lazy singletons, the manager instance and the static SQL driver, so that
	 * concurrent first calls create each of them once.
	 */
	private static final Object _lockObject = new Object();

	/**
	 * コンストラクタ
	 * @param coreDataManager
	 */
	private DmLibraryDocumentTemplateMetaDataManager(DmCoreDataManager coreDataManager){
		// The core data manager runs every fetch and is also the monitor that the search methods
		// synchronize on.
		m_coreDataManager = coreDataManager;
	}

	/**
	 * インスタンスを取得する。
	 * @return インスタンスを返す。
	 */
	public static DmLibraryDocumentTemplateMetaDataManager getInstance()
	{
		// The instance is only created under the lock, and it is returned after the lock is
		// released; once set it is never replaced.
		synchronized (_lockObject) {
			if (_instance == null){
				DmCoreDataManager coreDataManager = DmCoreDataManager.sharedManager();
				_instance = new DmLibraryDocumentTemplateMetaDataManager(coreDataManager);
			}
		}
		return _instance;
	}

	// ---------------------------------------------------------------------------------
	//  以下オーバーライド
	// ---------------------------------------------------------------------------------
	@Override
	public DmManagedObjectBase newMetaDataInner(DmManagedObjectContext managedObjectContext) {
		return new DmLibraryDocumentTemplateMetaData();
	}

	/**
	 * 検索条件を生成する。
	 * @param searchCondition 検索条件
	 * @param entityIdList 検索対象のentityIdのリスト。nullの場合は設定しない。
	 * @return 生成された{@link DmPredicate}
	 */
	public DmPredicate createSearchPredicate(DmLibraryDocumentTemplateSearchCondition searchCondition, ArrayList<String> entityIdList) {

		// Takes a fresh predicate from the shared driver, so sqlAccessManager must already have
		// created the driver.
		DmPredicate predicate = getPredicate();

		Where<DmManagedObjectBase, Integer> where = predicate.getPredicate();
		HashMap<SelectArg, String> bindings = predicate.getBindings();

		// The search condition writes its clauses into the Where and records its bound argument
		// values in the bindings map, so the returned predicate carries both.
		searchCondition.createCondition(entityIdList, where, bindings);

		return predicate;
	}


	/**
	 * 検索ソート順を生成する。
	 * @return 生成された{@link DmSortDescriptor}
	 */
	public ArrayList<DmSortDescriptor> createSearchSortCondition(DmLibraryDocumentTemplateSearchCondition searchCondition) {

		// Stays null when the condition has no sort entries, which the fetch receives as "no sort"
		// rather than as an empty list.
		ArrayList<DmSortDescriptor> ret = null;

		if (searchCondition.getSort() != null && searchCondition.getSort().size() > 0) {
			ret = new ArrayList<DmSortDescriptor>();

			for (DmSortCondition sort:searchCondition.getSort()) {

				String sortKey = null;

				// Each known key name maps to a fixed index of the template's sort key items; for
				// example, "name" with ascending true gives a descriptor for item 2, ascending.
				if (sort.getSortKey().equals("entityId")) {
					sortKey = DmLibraryDocumentTemplateMetaData.sortKeyItemOfObject(0);
				} else if (sort.getSortKey().equals("type")) {
					sortKey = DmLibraryDocumentTemplateMetaData.sortKeyItemOfObject(1);
				} else if (sort.getSortKey().equals("name")) {
					sortKey = DmLibraryDocumentTemplateMetaData.sortKeyItemOfObject(2);
				} else if (sort.getSortKey().equals("create")) {
					sortKey = DmLibraryDocumentTemplateMetaData.sortKeyItemOfObject(3);
				} else if (sort.getSortKey().equals("update")) {
					sortKey = DmLibraryDocumentTemplateMetaData.sortKeyItemOfObject(4);
				} else if (sort.getSortKey().equals("lastaccess")) {
					sortKey = DmLibraryDocumentTemplateMetaData.sortKeyItemOfObject(5);
				} else if (sort.getSortKey().equals("useDate")) {
					sortKey = DmLibraryDocumentTemplateMetaData.sortKeyItemOfObject(6);
				} else if (sort.getSortKey().equals("bookmarked")) {
					sortKey = DmLibraryDocumentTemplateMetaData.sortKeyItemOfObject(7);
				} else if (sort.getSortKey().equals("download")) {
					sortKey = DmLibraryDocumentTemplateMetaData.sortKeyItemOfObject(8);
				} else if (sort.getSortKey().equals("productId")) {
					sortKey = DmLibraryDocumentTemplateMetaData.sortKeyItemOfObject(9);
				} else if (sort.getSortKey().equals("productName")) {
					sortKey = DmLibraryDocumentTemplateMetaData.sortKeyItemOfObject(10);
				} else if (sort.getSortKey().equals("creatorId")) {
					sortKey = DmLibraryDocumentTemplateMetaData.sortKeyItemOfObject(11);
				} else if (sort.getSortKey().equals("creatorName")) {
					sortKey = DmLibraryDocumentTemplateMetaData.sortKeyItemOfObject(12);
				} else if (sort.getSortKey().equals("isFree")) {
					sortKey = DmLibraryDocumentTemplateMetaData.sortKeyItemOfObject(13);
				} else if (sort.getSortKey().equals("isTrial")) {
					sortKey = DmLibraryDocumentTemplateMetaData.sortKeyItemOfObject(14);
				}

				// Unrecognised key names leave sortKey null and are dropped without error, so a
				// sort list made only of unknown keys yields an empty, non-null list.
				if (sortKey != null) {
					ret.add(new DmSortDescriptor(sortKey, sort.isAscending()));
				}
			}
		}

		return ret;
	}

	/**
	 * 引数で指定された検索条件に一致する文書テンプレートデータを検索する。
	 * @param searchCondition 検索条件
	 * @return 該当するDmLibraryDocumentTemplateMetaDataのリスト
	 */
	public ArrayList<DmManagedObjectBase> searchLibraryDocumentTemplate(DmLibraryDocumentTemplateSearchCondition searchCondition) {
		// Uses a limit of 0, leaves the entityId list unset and starts at offset 0.
		return searchLibraryDocumentTemplate(searchCondition, 0, null);
	}

	/**
	 * 引数で指定された検索条件に一致する文書テンプレートデータを検索する。
	 * @param searchCondition 検索条件
	 * @param limit 取得件数
	 * @param entityIdList 検索対象のentityIdのリスト。nullの場合は設定しない。
	 * @return 該当するDmLibraryDocumentTemplateMetaDataのリスト
	 */
	public ArrayList<DmManagedObjectBase> searchLibraryDocumentTemplate(DmLibraryDocumentTemplateSearchCondition searchCondition, int limit, ArrayList<String> entityIdList) {

		// Locking the core data manager keeps the predicate build and the fetch on the shared
		// context from interleaving with other searches that lock the same object.
		synchronized (m_coreDataManager) {

			DmManagedObjectRequest request = createMyFetchRequest();

			DmPredicate predicate = createSearchPredicate(searchCondition, entityIdList);

			ArrayList<DmSortDescriptor> sort = createSearchSortCondition(searchCondition);

			// 共有Contextで検索
			DmManagedObjectContext ctx = m_coreDataManager.managedObjectContext();
			// The offset is always 0, so a limit can only cap the result from the first matching
			// row.
			return m_coreDataManager.executeFetchRequest(request, ctx, predicate, sort, 0, limit);
		}
	}

	/**
	 * 引数で指定された検索条件に一致する文書テンプレートデータのentityId文字列リストを検索する。
	 * @param searchCondition 検索条件
	 * @return 該当するDmLibraryDocumentTemplateMetaDataのentityId文字列リスト
	 */
	public ArrayList<String> searchLibraryDocumentTemplateId(DmLibraryDocumentTemplateSearchCondition searchCondition) {
		return searchLibraryDocumentTemplateId(searchCondition, 0);
	}

	/**
	 * 引数で指定された検索条件に一致する文書テンプレートデータのentityId文字列リストを検索する。
	 * @param searchCondition 検索条件
	 * @param limit 取得件数
	 * @return 該当するDmLibraryDocumentTemplateMetaDataのentityId文字列リスト
	 */
	public ArrayList<String> searchLibraryDocumentTemplateId(DmLibraryDocumentTemplateSearchCondition searchCondition, int limit) {
		return searchLibraryDocumentTemplateId(searchCondition, limit, null);
	}

	/**
	 * 引数で指定された検索条件に一致する文書テンプレートデータのentityId文字列リストを検索する。
	 * @param searchCondition 検索条件
	 * @param limit 取得件数
	 * @param entityIdList 検索対象のentityIdのリスト。nullの場合は設定しない。
	 * @return 該当するDmLibraryDocumentTemplateMetaDataのentityId文字列リスト
	 */
	public ArrayList<String> searchLibraryDocumentTemplateId(DmLibraryDocumentTemplateSearchCondition searchCondition, int limit, ArrayList<String> entityIdList) {

		synchronized (m_coreDataManager) {

			DmManagedObjectRequest request = createMyFetchRequest();

			DmPredicate predicate = createSearchPredicate(searchCondition, entityIdList);

			ArrayList<DmSortDescriptor> sort = createSearchSortCondition(searchCondition);

			DmManagedObjectContext ctx = m_coreDataManager.managedObjectContext();
			// Fetches full records on the shared context and keeps only their entityIds, in the
			// fetch's sort order.
			ArrayList<DmManagedObjectBase> metaDataList = m_coreDataManager.executeFetchRequest(request, ctx, predicate, sort, 0, limit);

			ArrayList<String> entityIdArray = new ArrayList<String>();
			for(DmManagedObjectBase metaData : metaDataList) {
				entityIdArray.add(metaData.getEntityId());
			}

			return entityIdArray;
		}
	}

	/**
	 * 引数で指定された検索条件に一致する文書テンプレートデータのentityId文字列リストを検索する。
	 * @param searchCondition 検索条件
	 * @param limit 取得件数
	 * @param entityIdList 検索対象のentityIdのリスト。nullの場合は設定しない。
	 * @param ctx {@link DmManagedObjectContext}
	 * @return 該当するDmLibraryDocumentTemplateMetaDataのentityId文字列リスト
	 */
	public ArrayList<String> searchLibraryDocumentTemplateId(DmLibraryDocumentTemplateSearchCondition searchCondition, int limit, ArrayList<String> entityIdList, DmManagedObjectContext ctx) {

		synchronized (m_coreDataManager) {

			DmManagedObjectRequest request = createMyFetchRequest();

			DmPredicate predicate = createSearchPredicate(searchCondition, entityIdList);

			ArrayList<DmSortDescriptor> sort = createSearchSortCondition(searchCondition);

			// Same as the overload above, but it fetches on the caller's context instead of the
			// shared one, and it still locks the core data manager.
			ArrayList<DmManagedObjectBase> metaDataList = m_coreDataManager.executeFetchRequest(request, ctx, predicate, sort, 0, limit);

			ArrayList<String> entityIdArray = new ArrayList<String>();
			for(DmManagedObjectBase metaData : metaDataList) {
				entityIdArray.add(metaData.getEntityId());
			}

			return entityIdArray;
		}
	}
	/**
	 * LibraryMetaDataの resourceIdでリソースサーバーのIdを設定する。
	 * {@link DmLibraryDocumentTemplateType}は {@link DmLibraryDocumentTemplateType#UserDCSynced}に設定される。
	 * @param serverId DC ServerにおけるDocumentのId
	 * @param entityId {@link DmLibraryDocumentTemplateMetaData} のentityId
	 */
	public void setDCServerId(String serverId, String entityId) {
		// Reads the record through the manager's default lookup, changes it, and writes it back
		// with putMetaData; a missing entityId only logs a warning.
		DmLibraryDocumentTemplateMetaData metaData = (DmLibraryDocumentTemplateMetaData) this.getMetaData(entityId);

		if(metaData != null) {
			metaData.setResourceId(serverId);
			// Marking the template as synced is what makes getDocumentIdFromUserTemplateEntityId
			// later treat the resource id as a server id.
			metaData.setType(DmLibraryDocumentTemplateType.UserDCSynced);
			this.putMetaData(metaData);

		} else {
			CmLog.warn("entityId:%s is not exists data. skipped....", entityId);
		}
	}

	/**
	 * 文書テンプレートentityIdから文書entityIdを取得する
	 * @param entityId 文書テンプレートentityId
	 * @return 文書entityId
	 */
	public String getDocumentIdFromUserTemplateEntityId(final String entityId) {

		// Uses the update context, not the shared read context, and the same context object is
		// passed into the transaction and to the lookup inside it.
		final DmManagedObjectContext ctx = m_coreDataManager.managedObjectContextForUpdate();

		DmManagedObjectRequest request = createMyFetchRequest();

		// The anonymous Callable can't assign a local variable, so the result is appended to this
		// buffer; when it stays empty, the method returns null.
		final StringBuffer docId = new StringBuffer();

		try {
			executeInTransaction(ctx, request, new Callable<Void>() {
				@Override
				public Void call() throws Exception {

					// Delegates to the context overload, which does the type-dependent lookup
					// inside the transaction.
					String documentId = getDocumentIdFromUserTemplateEntityId(entityId, ctx);

					if (documentId == null){
						return null;
					} else {
						docId.append(documentId);
					}

					return null;
				}
			});

		} catch (Exception e) {
			// Any exception from the transaction is logged and turned into null, the same result
			// the caller gets when nothing is found.
			CmLog.error("Unable to get document id from user template entity id");
			return null;
		}

		return docId.length() > 0 ? docId.toString() : null;
	}

	/**
	 * 文書テンプレートentityIdから文書entityIdを取得する
	 * @param entityId 文書テンプレートentityId
	 * @param ctx {@link DmManagedObjectContext}
	 * @return 文書entityId
	 */
	public String getDocumentIdFromUserTemplateEntityId(String entityId, DmManagedObjectContext ctx) {

		String documentId = null;

		DmLibraryDocumentTemplateMetaData metaData = (DmLibraryDocumentTemplateMetaData) getMetaData(entityId, ctx);
		if (metaData == null){
			CmLog.warn("template entityId:%s is not contains metadata. return null.",entityId);
			return null;
		}

		// Downloaded and system templates have no user document behind them, so they give null.
		if (metaData.getType() == DmLibraryDocumentTemplateType.Downloaded ||metaData.getType() == DmLibraryDocumentTemplateType.System) {
			CmLog.warn("template entityId:%s is not user note-style return null." ,entityId);
			return null;

		} else if(metaData.getType() == DmLibraryDocumentTemplateType.UserNotDCSync) {

			// For a template that was never synced, the resource id is the document's own
			// entityId, so it is returned as is.
			documentId = metaData.getResourceId();

		} else if(metaData.getType() == DmLibraryDocumentTemplateType.UserDCSynced) {

			// For a synced template, the resource id holds the server id, so the document entityId
			// is found through the sync data keyed by that server id. A missing sync record gives
			// null.
			DmDocumentSyncDataManager dmSyncManager = DmDocumentSyncDataManager.getInstance();
			DmManagedObjectBase documentSyncData  = dmSyncManager.getMetaDataWithServerResourceId(metaData.getResourceId());
			if (documentSyncData == null) {
				CmLog.warn("template entityId:%s has no sync data. return null." ,entityId);
				return null;
			}
			documentId = documentSyncData.getEntityId();

		} else {
			// Any other type value is logged with the entityId and the type, and gives null.
			CmLog.warn("template entityId:%s is invalid type:%s. return null." ,entityId, metaData.getType());
			return null;
		}

		return documentId;
	}

	/**
	 * 文書entityIdから文書テンプレートentityIdを取得する
	 * @param entityId 文書entityId
	 * @return 文書テンプレートentityId
	 */
	public String getTemplateEntityIdFromDocumentId(String entityId) {

		DmDocumentSyncDataManager docManager = DmDocumentSyncDataManager.getInstance();

		// Looks up the document's sync data by the document entityId; when there is none, serverId
		// stays null.
		DmDocumentSyncData syncData = (DmDocumentSyncData) docManager.getMetaData(entityId);

		String serverId = (syncData != null ? syncData.getServerId() : null);

		// 条件を作成
		DmLibraryDocumentTemplateSearchCondition condition = new DmLibraryDocumentTemplateSearchCondition();
		// A server id means the document was synced, so the template is searched by synced type
		// with the server id as resource id; otherwise it is searched by unsynced type with the
		// document entityId as resource id.
		if(serverId != null) {
			condition.setType(DmLibraryDocumentTemplateType.UserDCSynced);
			condition.setResourceId(serverId);
		} else {
			condition.setType(DmLibraryDocumentTemplateType.UserNotDCSync);
			condition.setResourceId(entityId);
		}

		// Runs on the shared context, with no limit set, through the full-record search.
		ArrayList<DmManagedObjectBase> list = searchLibraryDocumentTemplate(condition);
		// Exactly one match is required; zero matches and several matches both log a warning and
		// give null.
		if(list.size() == 1) {
			return ((DmLibraryDocumentTemplateMetaData) list.get(0)).getEntityId();
		} else {
			CmLog.warn("docId:%s is not contains metadata. return null." ,entityId);
		}

		return null;
	}

	/**
	 * 文書entityIdから文書テンプレートentityIdを取得する
	 * @param entityId 文書entityId
	 * @param ctx {@link DmManagedObjectContext}
	 * @return 文書テンプレートentityId
	 */
	public String getTemplateEntityIdFromDocumentId(String entityId, DmManagedObjectContext ctx) {

		DmDocumentSyncDataManager docManager = DmDocumentSyncDataManager.getInstance();

		DmDocumentSyncData syncData = (DmDocumentSyncData) docManager.getMetaData(entityId, ctx);

		// When no sync data or server id exists, the document is treated as never synced, and its
		// own entityId is used as the template's resource id. The search runs on the given
		// context.
		String serverId = (syncData != null ? syncData.getServerId() : null);

		// 条件を作成
		DmLibraryDocumentTemplateSearchCondition condition = new DmLibraryDocumentTemplateSearchCondition();
		if(serverId != null) {
			condition.setType(DmLibraryDocumentTemplateType.UserDCSynced);
			condition.setResourceId(serverId);
		} else {
			condition.setType(DmLibraryDocumentTemplateType.UserNotDCSync);
			condition.setResourceId(entityId);
		}

		// Returns only entityIds, and it searches the caller's context with a limit of 0 and no
		// entityId filter.
		ArrayList<String> list = searchLibraryDocumentTemplateId(condition, 0, null, ctx);
		// As in the other overload, a result counts only when it is unique.
		if(list.size() == 1) {
			return list.get(0);
		} else {
			CmLog.warn("docId:%s is not contains metadata. return null." ,entityId);
		}

		return null;
	}

	@Override
	protected DmPredicate getPredicate() {
		// Dereferences the static driver directly and does not create it.
		return _sqlDriver.getPredicate();
	}

	@Override
	public DmSqlDriver sqlAccessManager() {
		synchronized (_lockObject) {
			// The driver is created once, on the "metadata" database helper, and it is shared by
			// all callers because the field is static.
			if (_sqlDriver == null) {
				// m_databaseHelper is assigned only on this first creation, inside the lock.
				m_databaseHelper = DmDatabaseHelperPool.getDatabaseHelper("metadata");
				// The driver is typed to the template metadata entity, and it receives an empty
				// array of that entity type.
				_sqlDriver = new DmSqlAccessManager<DmLibraryDocumentTemplateMetaData>(m_databaseHelper, new DmLibraryDocumentTemplateMetaData[0]);
			}
		}
		return _sqlDriver;
	}

}
