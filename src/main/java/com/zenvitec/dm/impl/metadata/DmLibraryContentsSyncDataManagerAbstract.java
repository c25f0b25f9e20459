/*
 * Keeps one sync record per library entity id, holding a sync type (New, Update, Delete or
 * Synced), the previous type, a status string ("nop", "target" or "end"), an update date and
 * server-side ids. Local edits move a record to New, Update or Delete with status nop,
 * initSyncStatus marks every pending record target, and the setEnd methods finish one by marking
 * it Synced or removing it. Methods without a context open an update context and run inside
 * executeInTransaction, where throwing signals failure. Overloads taking a context expect the
 * caller's transaction. Queries lock on m_coreDataManager, filter with a Where from getPredicate
 * and read rows through executeFetchRequest.
 */
package com.zenvitec.dm.impl.metadata;

import com.j256.ormlite.stmt.SelectArg;
import com.j256.ormlite.stmt.Where;
import com.zenvitec.cm.CmLog;
import com.zenvitec.dm.DmEntitySyncType;
import com.zenvitec.dm.DmLibraryType;
import com.zenvitec.dm.fw.DmUtils;
import com.zenvitec.dm.fw.metadata.DmCoreDataManager;
import com.zenvitec.dm.fw.metadata.DmManagedObjectBase;
import com.zenvitec.dm.fw.metadata.DmManagedObjectContext;
import com.zenvitec.dm.fw.metadata.DmManagedObjectRequest;
import com.zenvitec.dm.fw.metadata.DmMetaDataManagerBase;
import com.zenvitec.dm.fw.metadata.DmPredicate;
import com.zenvitec.dm.fw.metadata.DmSortDescriptor;
import com.zenvitec.dm.fw.metadata.DmSqlDriver;
import com.zenvitec.dm.impl.metadata.entity.DmLibraryContentsSyncData;

import java.sql.SQLException;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.concurrent.Callable;

public abstract class DmLibraryContentsSyncDataManagerAbstract extends DmMetaDataManagerBase
{
  /**
   * Entity ids starting with this prefix are the only ones getEntityIdListOfUnsyncedUserItems
   * returns.
   */
  private static final String USER_ITEM_ID_PREFIX = "__localId_[library_item]_";
  
  protected static final Object _lockObject = new Object();
  protected DmSqlDriver _sqlDriver = null;
  
  protected DmLibraryContentsSyncDataManagerAbstract(DmCoreDataManager coreDataManager)
  {
    // Every query and transaction below goes through this inherited manager and synchronizes on
    // it, so it must be set before any other method runs.
    m_coreDataManager = coreDataManager;
  }
  
	/**
	 * Yields null here; its only use in this class is the warning text in
	 * putContentsSyncDataForDelete. Being protected, a subclass can supply its own value.
	 */
	protected DmLibraryType getType()
	{
		return null;
	}
	
	/**
	 * Matches on the serverId column rather than entityId, and returns the first matching row in
	 * ascending sort-key order, or null when there is none.
	 */
	public DmLibraryContentsSyncData getMetaDataWithServerResourceId(String serverResourceId)
	{
		synchronized (m_coreDataManager) {
			
			DmManagedObjectRequest request = createMyFetchRequest();
			
			DmPredicate predicate = getPredicate();
			
			Where where = predicate.getPredicate();
			HashMap<SelectArg, String> values = predicate.getBindings();
			
			// The id goes in as a bound SelectArg, with its value kept in the predicate's bindings
			// map, rather than being written into the SQL text.
			SelectArg selectArg = new SelectArg();
			values.put(selectArg, serverResourceId);
			
			try {
				where.eq("serverId", selectArg);
			} catch (SQLException e) {
				// A clause-building failure returns null, which the caller cannot tell apart from
				// "not found".
				CmLog.error("Unable to create where Clause");
				return null;
			}
			
			String sortKey = DmLibraryContentsSyncData.sortKeyItemOfString();
			DmSortDescriptor sortDescriptor = new DmSortDescriptor(sortKey, true);
			
			ArrayList<DmSortDescriptor> sortDescriptors = new ArrayList<DmSortDescriptor>();
			sortDescriptors.add(sortDescriptor);
			
			ArrayList<DmManagedObjectBase> objects = m_coreDataManager.executeFetchRequest(request, m_coreDataManager.managedObjectContext(), predicate, sortDescriptors, 0, 1);
			
			if (objects == null || objects.size() <= 0) {
				return null;
			} else {
				return (DmLibraryContentsSyncData) objects.get(0);				
			}
		}
	}
	
	/**
	 * Marks an existing record as finished: the current type moves into the previous type, the
	 * type becomes Synced and the status becomes "end". For example, Update/nop becomes Synced/end
	 * with previous type Update.
	 */
	public void setEndnewSyncInfo(final String entityId)
	{
		final DmManagedObjectContext ctx = m_coreDataManager
				.managedObjectContextForUpdate();
		DmManagedObjectRequest request = createMyFetchRequest();
		try {
			executeInTransaction(ctx, request, new Callable<Void>() {
				@Override
				public Void call() throws Exception
				{
					DmLibraryContentsSyncData metaData = getMetaData(entityId,
							ctx);
					if (metaData == null) {
						CmLog.warn(
								"DmLibraryContentsSyncDataManager#setEndnewSyncInfo:entityId:%s is not defined. return nop...",
								entityId);
						// Throwing is the only way to signal failure out of the callable; the
						// exception is caught below and logged, and the caller gets no result
						// either way.
						throw new Exception();
					}
					metaData.setSyncTypePrev(metaData.getSyncType());
					metaData.setSyncType(DmEntitySyncType.Synced);
					metaData.setSyncStatus("end");
					boolean res = putMetaDataTrans(metaData, ctx);
					if (res == false) {
						throw new Exception();
					}
					return null;
				}
			});
		} catch (Exception e) {
			CmLog.error("Unable to set end to new sync info");
		}
	}
	
	/**
	 * Applies the same Synced/"end" transition as setEndnewSyncInfo, keeping the old type as the
	 * previous type.
	 */
	public void setEndToUpdateSyncInfo(final String entityId)
	{
		final DmManagedObjectContext ctx = m_coreDataManager
				.managedObjectContextForUpdate();
		DmManagedObjectRequest request = createMyFetchRequest();
		try {
			executeInTransaction(ctx, request, new Callable<Void>() {
				@Override
				public Void call() throws Exception
				{
					DmLibraryContentsSyncData metaData = getMetaData(entityId,
							ctx);
					if (metaData == null) {
						CmLog.warn(
								"DmLibraryContentsSyncDataManager#setEndToUpdateSyncInfo:entityId:%s is not defined. return nop...",
								entityId);
						throw new Exception();
					}
					metaData.setSyncTypePrev(metaData.getSyncType());
					metaData.setSyncType(DmEntitySyncType.Synced);
					metaData.setSyncStatus("end");
					boolean res = putMetaDataTrans(metaData, ctx);
					if (res == false) {
						throw new Exception();
					}
					return null;
				}
			});
		} catch (Exception e) {
			CmLog.error("Unable to set end to update sync info");
		}
	}
	
	/**
	 * Finishes a delete by physically removing the record through deleteMetaDataTrans rather than
	 * marking it Synced.
	 */
	public void setEndToDeleteSyncInfo(final String entityId)
	{
		final DmManagedObjectContext ctx = m_coreDataManager
				.managedObjectContextForUpdate();
		DmManagedObjectRequest request = createMyFetchRequest();
		try {
			executeInTransaction(ctx, request, new Callable<Void>() {
				@Override
				public Void call() throws Exception
				{
					DmLibraryContentsSyncData metaData = getMetaData(entityId,
							ctx);
					if (metaData == null) {
						CmLog.warn(
								"DmLibraryContentsSyncDataManager#setEndToDeleteSyncInfo:entityId:%s is not defined. return nop...",
								entityId);
						throw new Exception();
					}
					boolean res = deleteMetaDataTrans(entityId, ctx);
					if (res == false) {
						throw new Exception();
					}
					return null;
				}
			});
		} catch (Exception e) {
			CmLog.error("Unable to set end to delete sync info");
		}
	}
	
	/**
	 * Upserts a record in the caller's transaction. A missing record is created first. The type
	 * then becomes syctype, the former type moves into the previous type, the status resets to
	 * "nop" and the update date is set to now. For example, Synced plus Update gives type Update
	 * with previous type Synced.
	 */
	public boolean putSyncInfo(String entityId, DmEntitySyncType syctype, DmManagedObjectContext ctx)
	{
		DmLibraryContentsSyncData metaData = getMetaData(entityId, ctx);
		
		if (metaData == null) {
			metaData = (DmLibraryContentsSyncData) newMutableDataObject();
			metaData.setSyncTypePrev(DmEntitySyncType.New);
		}
		
		metaData.setEntityId(entityId);
		metaData.setSyncUpdate(new Date(System.currentTimeMillis()));
		metaData.setSyncTypePrev(metaData.getSyncType());
		metaData.setSyncType(syctype);
		metaData.setSyncStatus("nop");
		
		return putMetaDataTrans(metaData, ctx);
	}

	public boolean putNewSyncInfo(String entityId, DmManagedObjectContext ctx)
	{
		return putSyncInfo(entityId, DmEntitySyncType.New, ctx);
	}

	public boolean putUpdateSyncInfo(String entityId, DmManagedObjectContext ctx)
	{
		return putSyncInfo(entityId, DmEntitySyncType.Update, ctx);		
	}

	public boolean putDeleteSyncInfo(String entityId, DmManagedObjectContext ctx)
	{
		return putSyncInfo(entityId, DmEntitySyncType.Delete, ctx);
	}

	/**
	 * Undoes a delete mark by restoring the saved previous type. For example, Synced, then
	 * putDeleteSyncInfo gives Delete with previous type Synced, and reverting gives Synced with
	 * previous type Delete. When no record exists, a New record is written instead.
	 */
	public boolean revertFromDeleteSyncInfo(String entityId, DmManagedObjectContext ctx)
	{
		DmLibraryContentsSyncData metaData = getMetaData(entityId, ctx);

		if (metaData == null) {
			
			return putNewSyncInfo(entityId, ctx);

		} else {

			metaData.setSyncType(metaData.getSyncTypePrev());
			metaData.setSyncTypePrev(DmEntitySyncType.Delete);
			metaData.setSyncUpdate(new Date(System.currentTimeMillis()));

			return putMetaDataTrans(metaData, ctx);
		}
	}
	
	/**
	 * Deletes the record through the core manager and then registers it with the context as a
	 * transaction object. Any exception from the delete is logged and reported as false.
	 */
	public boolean deleteMetaDataTransForLibrary(String entityId, DmManagedObjectContext ctx)
	{
		DmLibraryContentsSyncData metaData = getMetaData(entityId, ctx);
		
		try {
			DmManagedObjectRequest request = createMyFetchRequest();
			m_coreDataManager.deleteManagedObject(request, metaData, ctx);
		}
		catch (Exception e) {
			CmLog.warn("delete meta data transaciton occurs error:%s", e.getMessage());
			return false;
		}
		
		ctx.addTransactionObject(metaData);
		
		return true;
	}
	
	/**
	 * Looks the record up through the single-argument getMetaData, and returns false both when
	 * there is no record and when its type differs.
	 */
	public boolean containsNewSyncInfo(String entityId)
	{
		DmLibraryContentsSyncData data = (DmLibraryContentsSyncData) getMetaData(entityId);
		if (data == null)
			return false;
		
		return (data.getSyncType() == DmEntitySyncType.New ? true : false);
	}
	
	public boolean containsUpdateSyncInfo(String entityId)
	{
		DmLibraryContentsSyncData data = (DmLibraryContentsSyncData) getMetaData(entityId);
		if (data == null)
			return false;
		
		return (data.getSyncType() == DmEntitySyncType.Update ? true : false);
	}
	
	public boolean containsDeleteSyncInfo(String entityId)
	{
		DmLibraryContentsSyncData data = (DmLibraryContentsSyncData) getMetaData(entityId);
		if (data == null)
			return false;
		
		return (data.getSyncType() == DmEntitySyncType.Delete ? true : false);
	}

	/**
	 * Collects the entity ids of every record whose syncType equals the argument, in ascending
	 * sort-key order. Returns null if the Where clause cannot be built.
	 */
	public ArrayList<String> getEntityIdListWithSyncType(DmEntitySyncType syncType)
	{
		synchronized (m_coreDataManager) {
			
			DmManagedObjectRequest request = createMyFetchRequest();
			
			DmPredicate predicate = getPredicate();
			
			Where where = predicate.getPredicate();
			
			try {
				where.eq("syncType", syncType);
			} catch (SQLException e) {
				CmLog.error("Unable to create where Clause");
				return null;
			}
						
			String sortKey = DmLibraryContentsSyncData.sortKeyItemOfString();
			DmSortDescriptor sortDescriptor = new DmSortDescriptor(sortKey, true);
			
			ArrayList<DmSortDescriptor> sortDescriptors = new ArrayList<DmSortDescriptor>();
			sortDescriptors.add(sortDescriptor);
			
			DmManagedObjectContext ctx = m_coreDataManager.managedObjectContext();
			
			ArrayList<DmManagedObjectBase> objects = m_coreDataManager.executeFetchRequest(request, ctx, predicate, sortDescriptors, 0, 0);

			ArrayList<String> array = new ArrayList<String>();
			for (DmManagedObjectBase obj : objects) {
				array.add(obj.getEntityId());
			}
			
			return array;
		}
	}

	/**
	 * Selects records whose syncType is anything but Synced, then keeps only ids carrying
	 * USER_ITEM_ID_PREFIX.
	 */
	public List<String> getEntityIdListOfUnsyncedUserItems()
	{
		synchronized (m_coreDataManager) {
			
			DmManagedObjectRequest request = createMyFetchRequest();
			
			DmPredicate predicate = getPredicate();
			
			Where where = predicate.getPredicate();
			
			try {
				where.ne("syncType", DmEntitySyncType.Synced);
			} catch (SQLException e) {
				CmLog.error("Unable to create where Clause");
				return null;
			}
						
			String sortKey = DmLibraryContentsSyncData.sortKeyItemOfString();
			DmSortDescriptor sortDescriptor = new DmSortDescriptor(sortKey, true);
			
			ArrayList<DmSortDescriptor> sortDescriptors = new ArrayList<DmSortDescriptor>();
			sortDescriptors.add(sortDescriptor);
			
			DmManagedObjectContext ctx = m_coreDataManager.managedObjectContext();
			
			ArrayList<DmManagedObjectBase> objects = m_coreDataManager.executeFetchRequest(request, ctx, predicate, sortDescriptors, 0, 0);

			ArrayList<String> array = new ArrayList<String>();
			for (DmManagedObjectBase obj : objects) {
				// Records with a null entity id are skipped before the prefix test.
				if ( (obj.getEntityId() != null) && (obj.getEntityId().startsWith(USER_ITEM_ID_PREFIX)) ) {
					array.add(obj.getEntityId());
				}
			}
			
			return array;
		}
	}

	///
	/// client id のデータを持ってくる
	///
	public DmLibraryContentsSyncData getMetaDataWithClientId(String clientId)
	{
		// Matches on the entityId column, like getMetaData, but sorts by the sort key and always
		// reads through the default managedObjectContext.
		synchronized (m_coreDataManager) {
			
			DmManagedObjectRequest request = createMyFetchRequest();
			
			DmPredicate predicate = getPredicate();
			
			Where where = predicate.getPredicate();
			HashMap<SelectArg, String> values = predicate.getBindings();
			
			SelectArg selectArg = new SelectArg();
			values.put(selectArg, clientId);
			
			try {
				where.eq("entityId", selectArg);
			} catch (SQLException e) {
				CmLog.error("Unable to create where Clause");
				return null;
			}
			
			String sortKey = DmLibraryContentsSyncData.sortKeyItemOfString();
			DmSortDescriptor sortDescriptor = new DmSortDescriptor(sortKey, true);
			
			ArrayList<DmSortDescriptor> sortDescriptors = new ArrayList<DmSortDescriptor>();
			sortDescriptors.add(sortDescriptor);
			
			ArrayList<DmManagedObjectBase> objects = m_coreDataManager.executeFetchRequest(request, m_coreDataManager.managedObjectContext(), predicate, sortDescriptors, 0, 1);
			
			if (objects == null || objects.size() <= 0) {
				return null;
			} else {
				return (DmLibraryContentsSyncData) objects.get(0);				
			}
		}
	}

	///
	/// client id のデータを持ってくる
	///
	public DmLibraryContentsSyncData getMetaDataWithClientId(String clientId, DmManagedObjectContext ctx)
	{
		// Same lookup as the overload above, but it fetches through the caller's context, so rows
		// pending in that transaction are seen.
		synchronized (m_coreDataManager) {
			
			DmManagedObjectRequest request = createMyFetchRequest();
			
			DmPredicate predicate = getPredicate();
			
			Where where = predicate.getPredicate();
			HashMap<SelectArg, String> values = predicate.getBindings();
			
			SelectArg selectArg = new SelectArg();
			values.put(selectArg, clientId);
			
			try {
				where.eq("entityId", selectArg);
			} catch (SQLException e) {
				CmLog.error("Unable to create where Clause");
				return null;
			}
			
			String sortKey = DmLibraryContentsSyncData.sortKeyItemOfString();
			DmSortDescriptor sortDescriptor = new DmSortDescriptor(sortKey, true);
			
			ArrayList<DmSortDescriptor> sortDescriptors = new ArrayList<DmSortDescriptor>();
			sortDescriptors.add(sortDescriptor);
			
			ArrayList<DmManagedObjectBase> objects = m_coreDataManager.executeFetchRequest(request, ctx, predicate, sortDescriptors, 0, 1);
			
			if (objects == null || objects.size() <= 0) {
				return null;
			} else {
				return (DmLibraryContentsSyncData) objects.get(0);				
			}
		}
	}

	/// 
	/// 全ての同期タイプのデータを取得する
	///
	public ArrayList<String> getAllSyncTypeEntityIdListWithLibraryType()
	{
		// No condition is added to the predicate, so the result covers whatever getPredicate
		// selects. Every entity id is returned, including null ones, in ascending sort-key order.
		synchronized (m_coreDataManager) {

			DmManagedObjectRequest request = createMyFetchRequest();

			DmPredicate predicate = getPredicate();

			// get all library data without conditions.

			String sortKey = DmLibraryContentsSyncData.sortKeyItemOfString();
			DmSortDescriptor sortDescriptor = new DmSortDescriptor(sortKey, true);

			ArrayList<DmSortDescriptor> sortDescriptors = new ArrayList<DmSortDescriptor>();
			sortDescriptors.add(sortDescriptor);

			DmManagedObjectContext ctx = m_coreDataManager.managedObjectContext();

			ArrayList<DmManagedObjectBase> objects = m_coreDataManager
					.executeFetchRequest(request, ctx, predicate,
							sortDescriptors, 0, 0);

			ArrayList<String> array = new ArrayList<String>();
			for (DmManagedObjectBase obj : objects) {
				array.add(obj.getEntityId());
			}

			return array;
		}
	}

	/**
	 * Wraps the context overload in its own update transaction. A false result is turned into an
	 * exception so that the catch below returns false.
	 */
	public boolean putContentsSyncDataForUpdate(final String entityId)
	{
		final DmManagedObjectContext ctx = m_coreDataManager.managedObjectContextForUpdate();
		DmManagedObjectRequest request = createMyFetchRequest();
		try {
			executeInTransaction(ctx, request, new Callable<Void>() {
				@Override
				public Void call() throws Exception {
					boolean res = putContentsSyncDataForUpdate(entityId, ctx);
					if (res == false) {
						throw new Exception();
					}
					return null;
				}
			});
		} catch (Exception e) {
			CmLog.error("Unable to set end to delete sync info");
			return false;
		}

		return true;
	}


	/**
	 * Moves a record toward Update. A missing record is created as New. Synced or Delete becomes
	 * Update, with the old type kept as the previous type. New and Update keep their type. For
	 * example, an entity created and then edited before any sync stays New.
	 */
	public boolean putContentsSyncDataForUpdate(String entityId, DmManagedObjectContext ctx)
	{
		DmLibraryContentsSyncData metaData = getMetaData(entityId, ctx);

		if (metaData == null) {
			// create new meta data
			metaData = (DmLibraryContentsSyncData) newMutableDataObject();
			metaData.setEntityId(entityId);
			metaData.setSyncType(DmEntitySyncType.New);
		}
		
		// 同期済みの場合は、SyncType を Update に変更
		if (metaData.getSyncType() == DmEntitySyncType.Synced) {
			metaData.setSyncTypePrev(DmEntitySyncType.Synced);
			metaData.setSyncType(DmEntitySyncType.Update);
		}
		// 削除から更新の場合は、Update に変更
		else if (metaData.getSyncType() == DmEntitySyncType.Delete) {
			metaData.setSyncTypePrev(DmEntitySyncType.Delete);
			metaData.setSyncType(DmEntitySyncType.Update);
		}

		// 更新日を設定
		metaData.setSyncUpdate(new Date(System.currentTimeMillis()));
		// Every path ends with status "nop" and a fresh update date, which clears any "target" or
		// "end" left from an earlier sync pass.
		metaData.setSyncStatus("nop");

		// モデル更新
		return putMetaDataTrans(metaData, ctx);
	}
	
	/**
	 * contents の削除時は、sync ID 情報のみを更新し、削除したことをマークをするだけ。
	 * @return 更新結果
	 */
	public boolean putContentsSyncDataForDelete(final String entityId)
	{
		// Runs the context overload inside its own update transaction and reports any failure as
		// false.
		final DmManagedObjectContext ctx = m_coreDataManager.managedObjectContextForUpdate();
		DmManagedObjectRequest request = createMyFetchRequest();
		try {
			executeInTransaction(ctx, request, new Callable<Void>() {
				@Override
				public Void call() throws Exception {
					boolean res = putContentsSyncDataForDelete(entityId, ctx);
					if (res == false) {
						throw new Exception();
					}
					return null;
				}
			});
		} catch (Exception e) {
			CmLog.error("Unable to put contents sync data for delete");
			return false;
		}
		return true;
	}
	
	/**
	 * Returns false with a warning when there is no record. A record still New is deleted
	 * outright. Any other type becomes Delete, with the old type kept as the previous type.
	 */
	public boolean putContentsSyncDataForDelete(String entityId, DmManagedObjectContext ctx)
	{
		DmLibraryContentsSyncData metaData = getMetaData(entityId, ctx);
		
		if (metaData == null) {
			CmLog.warn(
					"library contents sync metadata id:%s, type:%s is not exists. delete skipped...",
					entityId, getType());
			return false;
		}
		
		// sync type が new の場合は物理削除。
		if (metaData.getSyncType() == DmEntitySyncType.New)
			return deleteMetaDataTrans(entityId, ctx);
		
		// sync type を Delete に変更
		metaData.setSyncTypePrev(metaData.getSyncType());
		metaData.setSyncType(DmEntitySyncType.Delete);
		
		// 更新日を設定
		metaData.setSyncUpdate(new Date(System.currentTimeMillis()));
		metaData.setSyncStatus("nop");

		// モデル更新
		return putMetaDataTrans(metaData, ctx);
	}

	/**
	 * 同期ステータスを初期化する
	 */
	public boolean initSyncStatus()
	{
		// Inside one update transaction, sets status "target" on every record whose type is New,
		// Update or Delete.
		final DmManagedObjectContext ctx = m_coreDataManager
				.managedObjectContextForUpdate();

		final DmManagedObjectRequest request = createMyFetchRequest();

		try {
			executeInTransaction(ctx, request, new Callable<Void>() {
				@Override
				public Void call() throws Exception
				{
					DmPredicate predicate = getPredicate();
					Where where = predicate.getPredicate();

					// new - update - delete, of target
					try {
						where.eq("syncType",
								DmEntitySyncType.New);
						where.or();
						where.eq("syncType",
								DmEntitySyncType.Update);
						where.or();
						where.eq("syncType",
								DmEntitySyncType.Delete);
					} catch (SQLException e) {
						CmLog.error("Unable to create where Clause");
						throw new Exception();
					}

					// A null sort list means rows come back in no particular order, which is
					// enough here because each row is updated independently.
					ArrayList<DmManagedObjectBase> objects = m_coreDataManager
							.executeFetchRequest(request, ctx, predicate, null,
									0, 0);

					// sync status
					for (DmManagedObjectBase object : objects) {
						DmLibraryContentsSyncData data = (DmLibraryContentsSyncData) object;
						data.setSyncStatus("target");
						// The result of each save is ignored, so one failed row neither stops the
						// loop nor makes the method return false.
						putMetaDataTrans(data, ctx);
					}

					return null;
				}
			});
		} catch (Exception e) {
			CmLog.error("Unable to init sync status");
			return false;
		}

		return true;
	}
	
	/**
	 * A null id returns null at once without running a query. Otherwise the first row whose
	 * entityId matches is returned, read through the given context and with no sort applied.
	 */
	@Override
	public DmLibraryContentsSyncData getMetaData(String entityId, DmManagedObjectContext ctx)
	{
		synchronized (m_coreDataManager) {
			
			if (entityId == null)
				return null;
			
			DmManagedObjectRequest request = createMyFetchRequest();
			
			DmPredicate predicate = getPredicate();
			
			Where where = predicate.getPredicate();
			HashMap<SelectArg, String> values = predicate.getBindings();
			
			SelectArg selectArg = new SelectArg();
			values.put(selectArg, entityId);
			
			try {
				where.eq("entityId", selectArg);
			} catch (SQLException e) {
				CmLog.error("Unable to create where Clause");
				return null;
			}
			
			ArrayList<DmManagedObjectBase> objects = m_coreDataManager.executeFetchRequest(request, ctx, predicate, null, 0, 1);
			
			if (objects == null || 1 > objects.size())
				return null;
			else
				return (DmLibraryContentsSyncData) objects.get(0);				
		}
	}
	
	/**
	 * 同期情報をリセットして接続を解除
	 * 
	 * @return 処理結果
	 */
	public boolean disconnectAndResetAllSyncInfo()
	{
		// Inside one update transaction, detaches every record from the server side.
		final DmManagedObjectContext ctx = m_coreDataManager.managedObjectContextForUpdate();
		
		final DmManagedObjectRequest request = createMyFetchRequest();
		
		try {
			executeInTransaction(ctx, request, new Callable<Void>() {
				
				@Override
				public Void call() throws Exception
				{
					// Uses the request's own predicate, not getPredicate, so no Where condition is
					// added before fetching.
					DmPredicate predicate = request.predicate();
					ArrayList<DmManagedObjectBase> objects = m_coreDataManager.executeFetchRequest(
							request, ctx, predicate, null, 0, 0);
					
					for (DmManagedObjectBase object : objects) {
						// Rows without an entity id are left untouched, because the delete below
						// needs an id.
						if (object.getEntityId() == null) {
							continue;
						}

						DmLibraryContentsSyncData data = (DmLibraryContentsSyncData) object;
						
						// delete 削除操作対象のは、物理削除して同期、削除対象を無くす
						// new, update 削除操作対象から外すため、SyncType を new にし同期対象から外す。
						if (data.getSyncType() == DmEntitySyncType.Delete) {
							// Records marked Delete are removed outright, since their deletion no
							// longer has a server copy to apply to.
							deleteMetaDataTrans(data.getEntityId(), ctx);
							continue;
						}
						
						// Every other record becomes New with status "nop", loses its server id
						// and last synced revision, and gets both dates set to now. Any later sync
						// therefore treats it as new.
						data.setSyncStatus("nop");
						data.setSyncType(DmEntitySyncType.New);
						data.setServerId(null);
						data.setLastSyncedRevision(null);
						data.setServerUpdate(DmUtils.dateFromNumber(DmUtils
								.nowDateAsNumber()));
						data.setSyncUpdate(DmUtils.dateFromNumber(DmUtils
								.nowDateAsNumber()));
						
						putMetaDataTrans(data, ctx);
					}
					
					// The context is reset only after all rows are written. A row that fails to
					// save does not stop the loop, because the save results are ignored.
					ctx.reset(request);
					return null;
				}
			});
		} catch (Exception e) {
			CmLog.error("Unable to disconnect and reset all sync info");
			return false;
		}
		
		return true;
	}

}
