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
import com.zenvitec.dm.impl.metadata.entity.DmLibraryIndexXMLSyncData;

import java.sql.SQLException;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.concurrent.Callable;

/**
 * Abstract manager for the rows that track index-XML sync state per entityId: syncType (New,
 * Update, Delete, Synced), syncTypePrev, syncStatus and timestamps. Read paths lock on
 * m_coreDataManager; write paths run inside executeInTransaction on the update context.
 */
public abstract class DmLibraryIndexXMLSyncDataManagerAbstract extends DmMetaDataManagerBase {
	//-----------------------------------------------------
	// defines 
	//-----------------------------------------------------
	protected static final Object	_lockObject							= new Object();
	protected DmSqlDriver			_sqlDriver							= null;				// sqlDriver
	
	//-----------------------------------------------------
	// @name constructor
	//-----------------------------------------------------
	/** constructor */
	protected DmLibraryIndexXMLSyncDataManagerAbstract(DmCoreDataManager coreDataManager) {
		m_coreDataManager	= coreDataManager;
	}
		
	//-----------------------------------------------------
	// @name ResourceId
	//-----------------------------------------------------
	/**
	 * get meta data for specified ServerResourceId
	 *     if data does not exist, then return null
	 * @param serverResourceId				Target serverResourceId
	 * @return													data for serverResourceId key
	 */
	public DmLibraryIndexXMLSyncData getMetaDataWithServerResourceId(String serverResourceId) {
		// Locks the shared core data manager so that building the predicate and running the fetch
		// are not interleaved with other threads using the same manager.
		synchronized (m_coreDataManager) {
			DmManagedObjectRequest request = createMyFetchRequest();

			DmPredicate predicate = getPredicate();
			Where where = predicate.getPredicate();
			HashMap<SelectArg, String> bindings = predicate.getBindings();
			// The value is bound through a SelectArg placed in the predicate bindings, not inlined
			// into the where clause, so the server id reaches the query only as a bound parameter.
			SelectArg arg = new SelectArg();
			bindings.put(arg, serverResourceId);
			try {
				where.eq("serverId", arg);
			} catch (SQLException e) {
				CmLog.error("Unable to create where Clause");
				return null;
			}

			String key = DmLibraryIndexXMLSyncData.sortKeyItemOfString();
			DmSortDescriptor s = new DmSortDescriptor(key, true);
			ArrayList<DmSortDescriptor> sortDescriptors = new ArrayList<DmSortDescriptor>();
			sortDescriptors.add(s);

			// Offset 0 with limit 1 fetches at most one row. If several rows share a serverId, the
			// one that sorts first on the sort key is returned.
			ArrayList<DmManagedObjectBase> resultList = m_coreDataManager.executeFetchRequest(request,m_coreDataManager.managedObjectContext(), predicate, sortDescriptors, 0, 1);

			// A null list and an empty list both give null, so callers see "not found" and a fetch
			// failure the same way.
			if (resultList != null && resultList.size() > 0) {
				return (DmLibraryIndexXMLSyncData) resultList.get(0);
			}

			return null;
		}
	}
	
	/**
	 * set sync end for  New sync. 
	 * Marks the entity as Synced and its sync status as "end".
	 * @param entityId					target entity id
	 */
	public void setEndNewSyncInfo(final String entityId) {
		// The update context is captured as final so the Callable can use it. Every read and write
		// inside the transaction must use this ctx rather than the read context.
		final DmManagedObjectContext ctx = m_coreDataManager.managedObjectContextForUpdate();
		DmManagedObjectRequest request = createMyFetchRequest();

		try {
			executeInTransaction(ctx, request, 
			new Callable<Void>() {	
				@Override
				public Void call() throws Exception {
					DmLibraryIndexXMLSyncData metaData = getMetaData(entityId, ctx);
					if(metaData == null) {
						CmLog.warn("DmLibraryIndexXMLSyncDataManager#setEndnewSyncInfo:entityId:%s is not defined. return nop...", entityId);
						// Throwing inside the Callable aborts the transaction. The outer catch
						// only logs, so a missing entity leaves the store unchanged and the caller
						// is not told.
						throw new Exception();
					}
					// The current type is saved into syncTypePrev before it is overwritten, so the
					// step before Synced can still be read.
					metaData.setSyncTypePrev(metaData.getSyncType());
					metaData.setSyncType(DmEntitySyncType.Synced);
					metaData.setSyncStatus("end");

					if(!putMetaDataTrans(metaData, ctx)) {
						throw new Exception();
					}

					return null;
				}
			});

		} catch(Exception e) {
			CmLog.error("Unable to set end to new sync info");
		}
	}
	
	/**
	 * set sync end for  update post. 
	 * @param entityId					target entity id
	 */
	public void setEndToUpdateSyncInfo(final String entityId) {
		// Does the same steps as setEndNewSyncInfo. The two are kept apart only by their log
		// messages.
		final DmManagedObjectContext ctx = m_coreDataManager.managedObjectContextForUpdate();
		DmManagedObjectRequest request = createMyFetchRequest();

		try {
			executeInTransaction(ctx, request, 
			new Callable<Void>() {
				@Override
				public Void call() throws Exception {
					DmLibraryIndexXMLSyncData metaData = getMetaData(entityId, ctx);
					if(metaData == null) {
						CmLog.warn("DmLibraryIndexXMLSyncDataManager#setEndToUpdateSyncInfo:entityId:%s is not defined. return nop...", entityId);
						throw new Exception();
					}
					metaData.setSyncTypePrev(metaData.getSyncType());
					metaData.setSyncType(DmEntitySyncType.Synced);
					metaData.setSyncStatus("end");

					if(!putMetaDataTrans(metaData, ctx)) {
						throw new Exception();
					}

					return null;
				}
			});

		} catch(Exception e) {
			CmLog.error("Unable to set end to update sync info");
		}
	}
	
	/**
	 * set sync end for  delete post. 
	 * @param entityId					target entity id
	 */
	public void setEndToDeleteSyncInfo(final String entityId) {
		final DmManagedObjectContext ctx = m_coreDataManager.managedObjectContextForUpdate();
		DmManagedObjectRequest request = createMyFetchRequest();

		try {
			executeInTransaction(ctx, request, 
			new Callable<Void>() {
				@Override
				public Void call() throws Exception {
					// The lookup is there only to fail the transaction when no row exists.
					// deleteMetaDataTrans would otherwise still go ahead with a null object.
					DmLibraryIndexXMLSyncData metaData = getMetaData(entityId, ctx);
					if(metaData == null) {
						CmLog.warn("DmLibraryIndexXMLSyncDataManager#setEndToDeleteSyncInfo:entityId:%s is not defined. return nop...", entityId);
						throw new Exception();
					}

					if(!deleteMetaDataTrans(entityId, ctx)) {
						throw new Exception();
					}

					return null;
				}
			});

		} catch(Exception e) {
			CmLog.error("Unable to set end to delete sync info");
		}
	}
	
	//-----------------------------------------------------
	// @name new
	//-----------------------------------------------------	
	/**
	 * insert for syncData.
	 * @param entityId								target entityId
	 * @param syncType							target DmEntitySyncType
	 * @param ctx [trans]						the DmManagedObjectContext to perform put() to
	 * @return														true:success false:error
	 */
	boolean putSyncInfo(String entityId, DmEntitySyncType syncType,DmManagedObjectContext ctx) {
		// Upserts a row: the existing row is reused if there is one, otherwise a new mutable
		// object is created. It runs in the caller's transaction context and does not lock or open
		// a transaction itself.
		DmLibraryIndexXMLSyncData metaData = getMetaData(entityId, ctx);
		if(metaData == null) {
			metaData = (DmLibraryIndexXMLSyncData) newMutableDataObject();
			// This value is replaced at once by the copy of getSyncType() a few lines below, so it
			// does not last for new rows.
			metaData.setSyncTypePrev(DmEntitySyncType.New);
		}

		metaData.setEntityId(entityId);
		metaData.setSyncUpdate(new Date(System.currentTimeMillis()));
		// For a new row this copies whatever sync type newMutableDataObject() started with.
		metaData.setSyncTypePrev(metaData.getSyncType());
		metaData.setSyncType(syncType);
		// "nop" marks the row as waiting and not yet picked up. initSyncStatus later moves pending
		// rows to "target".
		metaData.setSyncStatus("nop");

		return putMetaDataTrans(metaData, ctx);
	}
	/**
	 * registers new Contents Sync Data
	 * @param entityId								target entityId
	 * @param ctx [trans]						the DmManagedObjectContext to perform put() to
	 * @return														true:success false:error
	 */
	public boolean putNewSyncInfo(String entityId, DmManagedObjectContext ctx) {
		return putSyncInfo(entityId, DmEntitySyncType.New, ctx);
	}
	
	/**
	 * reverts DeleteSync Info
	 * @param entityId								target entityId
	 * @param ctx [trans]						the DmManagedObjectContext to perform put() to
	 * @return														true:success false:error
	 */
	public boolean revertFromDeleteSyncInfo(String entityId, DmManagedObjectContext ctx) {
		// With no row to revert, a fresh New entry is registered instead.
		DmLibraryIndexXMLSyncData metaData = getMetaData(entityId, ctx);
		if(metaData == null) {
			return putNewSyncInfo(entityId, ctx);
		}

		// Restores the type saved when the delete was recorded. syncTypePrev is then set to Delete
		// so the undone delete stays visible. For example, Update -> Delete -> revert gives
		// syncType Update and syncTypePrev Delete.
		metaData.setSyncType(metaData.getSyncTypePrev());
		metaData.setSyncTypePrev(DmEntitySyncType.Delete);
		// syncStatus is left as it is here, unlike the put paths, which reset it to "nop".
		metaData.setSyncUpdate(new Date(System.currentTimeMillis()));
		return putMetaDataTrans(metaData, ctx);
	}
	
	/**
	 * remove DeleteSyncInfo
	 * @param entityId								target entityId
	 * @param ctx [trans]						the DmManagedObjectContext to perform put() to
	 * @return														true:success false:error
	 */
	public boolean removeDeleteSyncInfo(String entityId, DmManagedObjectContext ctx) {
		return deleteMetaDataTrans(entityId, ctx);
	}
	
	/**
	 * check target entityId has New syncInfo
	 * @param entityId								target entityId
	 * @return														true:sync target false:don`t need sync
	 */
	public boolean containsNewSyncInfo(String entityId) {
		// Uses the single-argument getMetaData overload, so this reads outside any update
		// transaction.
		DmLibraryIndexXMLSyncData metaData = (DmLibraryIndexXMLSyncData) getMetaData(entityId);
		if(metaData == null) {
			return false;
		}
		return (metaData.getSyncType() == DmEntitySyncType.New ? true : false);
	}
	
	/**
	 * check target entityId has Update syncInfo
	 * @param entityId								target entityId
	 * @return														true:sync target false:don`t need sync
	 */
	public boolean containsUpdateSyncInfo(String entityId) {
		DmLibraryIndexXMLSyncData metaData = (DmLibraryIndexXMLSyncData) getMetaData(entityId);
		if(metaData == null) {
			return false;
		}
		return (metaData.getSyncType() == DmEntitySyncType.Update ? true : false);
	}
	
	/**
	 * check target entityId has Delete syncInfo
	 * @param entityId								target entityId
	 * @return														true:sync target false:don`t need sync
	 */
	public boolean containsDeleteSyncInfo(String entityId) {
		DmLibraryIndexXMLSyncData metaData = (DmLibraryIndexXMLSyncData) getMetaData(entityId);
		if(metaData == null) {
			return false;
		}
		return (metaData.getSyncType() == DmEntitySyncType.Delete ? true : false);
	}
	//-----------------------------------------------------
	// @name put
	//-----------------------------------------------------	
	
	/**
	 * get sync target entityId List
	 * @param syncType						sync type to search for
	 * @return																	entityId List
	 */
	public ArrayList<String> getEntityIdListWithSyncType(DmEntitySyncType syncType) {
		synchronized (m_coreDataManager) {
			DmManagedObjectRequest request = createMyFetchRequest();

			// predicate...
			DmPredicate predicate = getPredicate();
			Where where = predicate.getPredicate();

			try {
				where.eq("syncType", syncType);
			} catch (SQLException e) {
				CmLog.error("Unable to create where Clause");
				return null;
			}

			// sorting...
			String key = DmLibraryIndexXMLSyncData.sortKeyItemOfString();
			DmSortDescriptor s1 = new DmSortDescriptor(key, true);
			ArrayList<DmSortDescriptor> sortDescriptors = new ArrayList<DmSortDescriptor>();
			sortDescriptors.add(s1);

			DmManagedObjectContext ctx = m_coreDataManager.managedObjectContext();
			// Limit 0 fetches every matching row. This method does not null-check resultList
			// before iterating over it.
			ArrayList<DmManagedObjectBase> resultList = m_coreDataManager.executeFetchRequest(request, ctx, predicate, sortDescriptors, 0, 0);

			// return result entityId list...
			ArrayList<String> result = new ArrayList<String>();
			for(DmManagedObjectBase object : resultList) {
				result.add(object.getEntityId());
			}
			return result;
		}
	}
	
	/**
	 * get meta data for specified clientId
	 *     if data does not exist, then return null
	 * @param clientId			Target clientId
	 * @return										data for clientId key
	 */
	public DmLibraryIndexXMLSyncData getMetaDataWithClientId(String clientId) {
		synchronized (m_coreDataManager) {
			DmManagedObjectRequest request = createMyFetchRequest();

			DmPredicate predicate = getPredicate();
			Where where = predicate.getPredicate();
			HashMap<SelectArg, String> bindings = predicate.getBindings();
			SelectArg arg = new SelectArg();
			bindings.put(arg, clientId);
			try {
				where.eq("entityId", arg);
			} catch (SQLException e) {
				CmLog.error("Unable to create where Clause");
				return null;
			}

			String key = DmLibraryIndexXMLSyncData.sortKeyItemOfString();
			DmSortDescriptor s = new DmSortDescriptor(key, true);
			ArrayList<DmSortDescriptor> sortDescriptors = new ArrayList<DmSortDescriptor>();
			sortDescriptors.add(s);

			ArrayList<DmManagedObjectBase> resultList = m_coreDataManager.executeFetchRequest(request,m_coreDataManager.managedObjectContext(), predicate, sortDescriptors, 0, 1);

			if (resultList != null && resultList.size() > 0) {
				return (DmLibraryIndexXMLSyncData) resultList.get(0);
			}

			return null;
		}
	}
	
	/**
	 * get meta data for specified clientId. for transaction.
	 * @param clientId													Target clientId
	 * @param ctx [trans]  												the DmManagedObjectContext to perform kvsRequest() to
	 * @return												  data for clientId key
	 */
	public DmLibraryIndexXMLSyncData getMetaDataWithClientId(String clientId, DmManagedObjectContext ctx) {
		// Same as the one-argument overload, except that the fetch runs in the given ctx, so rows
		// written earlier in the same transaction can be seen.
		synchronized (m_coreDataManager) {
			// create request...
			DmManagedObjectRequest request = createMyFetchRequest();

			// predicate...
			DmPredicate predicate = getPredicate();
			Where where = predicate.getPredicate();
			HashMap<SelectArg, String> bindings = predicate.getBindings();
			SelectArg arg = new SelectArg();
			bindings.put(arg, clientId);
			try {
				where.eq("entityId", arg);
			} catch (SQLException e) {
				CmLog.error("Unable to create where Clause");
				return null;
			}

			// sorting...
			String key = DmLibraryIndexXMLSyncData.sortKeyItemOfString();
			DmSortDescriptor s = new DmSortDescriptor(key, true);
			ArrayList<DmSortDescriptor> sortDescriptors = new ArrayList<DmSortDescriptor>();
			sortDescriptors.add(s);

			ArrayList<DmManagedObjectBase> resultList = m_coreDataManager.executeFetchRequest(request, ctx, predicate, sortDescriptors, 0, 1);

			if (resultList != null && resultList.size() > 0) {
				return (DmLibraryIndexXMLSyncData) resultList.get(0);
			}

			return null;
		}
	}
	
	/**
	 * get entityId List of all sync data, of any sync type
	 * @return	entityId List
	 * 
	 */
	public ArrayList<String> getAllSyncTypeEntityIdListWithLibraryType() {
		synchronized (m_coreDataManager) {
			DmManagedObjectRequest request = createMyFetchRequest();

			// The predicate has no conditions added, so every row this manager's request covers is
			// returned, whatever its syncType.
			DmPredicate predicate = getPredicate();

			// sorting...
			String key = DmLibraryIndexXMLSyncData.sortKeyItemOfString();
			DmSortDescriptor s1 = new DmSortDescriptor(key, true);
			ArrayList<DmSortDescriptor> sortDescriptors = new ArrayList<DmSortDescriptor>();
			sortDescriptors.add(s1);

			DmManagedObjectContext ctx = m_coreDataManager.managedObjectContext();
			ArrayList<DmManagedObjectBase> resultList = m_coreDataManager.executeFetchRequest(request, ctx, predicate, sortDescriptors, 0, 0);

			// return result entityId list...
			ArrayList<String> resultEntityIds = new ArrayList<String>();
			for(DmManagedObjectBase object : resultList) {
				resultEntityIds.add(object.getEntityId());
			}
			return resultEntityIds;
		}
	}
	
	/**
	 *  update indexXML sync metadata ( for refresh entity...)
	 * @param entityId							target entityId
	 * @return														true or false
	 */
	public boolean putIndexXMLSyncDataForUpdate(final String entityId) {
		final DmManagedObjectContext ctx = m_coreDataManager.managedObjectContextForUpdate();
		DmManagedObjectRequest request = createMyFetchRequest();

		// transaction 実行...
		try {
			executeInTransaction(ctx, request, 
			new Callable<Void>() {
				@Override
				public Void call() throws Exception {
					// Any false result is turned into an exception so the transaction is dropped
					// and this method returns false.
					if(!putContentsSyncDataForUpdate(entityId, ctx)) {
						throw new Exception();
					}

					return null;
				}
			});

		} catch(Exception e) {
			CmLog.error("Unable to put index XML sync data for update");
			return false;
		}

		return true;
	}
	//-----------------------------------------------------
	// @name get
	//-----------------------------------------------------	
	/**
	 * get meta data for a specified entityId
	 *     if data does not exist, then return null
	 * @param ctx [trans]													  the DmManagedObjectContext to perform kvs() to
	 * @param entityId													Target entityId
	 * @return																	data for entityId
	 */
	@Override
	public DmLibraryIndexXMLSyncData getMetaData(String entityId, DmManagedObjectContext ctx) {
		synchronized (m_coreDataManager) {
			// A null id returns null before any query is built, so lookups by a null entityId
			// never reach the database.
			if(entityId == null) {
				return null;
			}

			DmManagedObjectRequest request = createMyFetchRequest();

			DmPredicate predicate = getPredicate();
			Where where = predicate.getPredicate();
			HashMap<SelectArg, String> bindings = predicate.getBindings();
			SelectArg arg = new SelectArg();
			bindings.put(arg, entityId);
			try {
				where.eq("entityId", arg);
			} catch (SQLException e) {
				CmLog.error("Unable to create where Clause");
				return null;
			}

			// No sort descriptors are passed, so if there are duplicate entityIds, which row comes
			// back depends on the database.
			ArrayList<DmManagedObjectBase> resultList = m_coreDataManager.executeFetchRequest(request, ctx, predicate, null, 0, 1);
			if(resultList != null && 1 <= resultList.size()) {
				return (DmLibraryIndexXMLSyncData) resultList.get(0);
			}

			return null;
		}
	}
	
	//-----------------------------------------------------
	// @name update methods
	//-----------------------------------------------------		
	/**
	 * put contents sync data.
	 *   ( for refresh target id )
	 * @param entityId													target entityId
	 * @param ctx										  				the DmManagedObjectContext to perform kvsRequest() to
	 * @return 																true or false
	 */
	public boolean putContentsSyncDataForUpdate(String entityId, DmManagedObjectContext ctx) {
		DmLibraryIndexXMLSyncData metaData = getMetaData(entityId, ctx);
		if (metaData == null) {
			metaData = (DmLibraryIndexXMLSyncData) newMutableDataObject();
			metaData.setEntityId(entityId);
			// A new row starts as New, so the Synced to Update step below does not apply to it and
			// it stays New.
			metaData.setSyncType(DmEntitySyncType.New);
		}

		// Only a Synced row moves to Update. New, Update and Delete keep their type, so a row not
		// yet sent as New is still sent as New rather than as an update.
		if (metaData.getSyncType() == DmEntitySyncType.Synced) {
			metaData.setSyncTypePrev(DmEntitySyncType.Synced);
			metaData.setSyncType(DmEntitySyncType.Update);
		}

		metaData.setSyncUpdate(new Date(System.currentTimeMillis()));
		metaData.setSyncStatus("nop");

		return putMetaDataTrans(metaData, ctx);
	}
	
	/**
	 * update contents sync data (for delete).
	 *     ( for delete target id )
	 * @param entityId									target entityId
	 * @return 													true / false
	 */
	public boolean putContentsSyncDataForDelete(final String entityId) {
		final DmManagedObjectContext ctx = m_coreDataManager.managedObjectContextForUpdate();
		DmManagedObjectRequest request = createMyFetchRequest();

		// transaction 実行...
		try {
			executeInTransaction(ctx, request, 
			new Callable<Void>() {
				@Override
				public Void call() throws Exception {
					// Calls the two-argument overload on the same transaction context, not itself,
					// because the argument types differ.
					if(!putContentsSyncDataForDelete(entityId, ctx)) {
						throw new Exception();
					}

					return null;
				}
			});

		} catch(Exception e) {
			CmLog.error("Unable to put contents sync data for delete");
			return false;
		}

		return true;
	}
	
	/**
	 * update contents sync data (for delete).
	 *     ( for delete target id )
	 * @param entityId								target entityId
	 * @param ctx [trans]							the DmManagedObjectContext to perform kvsRequest() to
	 * @return												true:success false:error
	 */
	public boolean putContentsSyncDataForDelete(String entityId, DmManagedObjectContext ctx) {
		DmLibraryIndexXMLSyncData metaData = getMetaData(entityId, ctx);
		if(metaData != null) {
			// A row that was never sent to the server (New) is removed outright, since there is
			// nothing to delete remotely. Any other row is marked Delete so the deletion can be
			// synced.
			if(metaData.getSyncType() == DmEntitySyncType.New) {
				return deleteMetaDataTrans(entityId, ctx);
			} else {
				// Keeps the previous type so revertFromDeleteSyncInfo can restore it.
				metaData.setSyncTypePrev(metaData.getSyncType());
				metaData.setSyncType(DmEntitySyncType.Delete);
				metaData.setSyncUpdate(new Date(System.currentTimeMillis()));
				return putMetaDataTrans(metaData, ctx);
			}
		} else {
			CmLog.warn("library contents sync metadata id:%s, type:%s is not exists. delete skipped...", entityId, getType());
		}

		// Also returned when the row is missing. Inside a transaction wrapper that rolls
		// everything back.
		return false;
	}
	
	/**
	 * init sync status for not complete sync types. 
	 * @return true:success false:error
	 */
	public boolean initSyncStatus() {
		final DmManagedObjectContext ctx = m_coreDataManager.managedObjectContextForUpdate();
		DmManagedObjectRequest request = createMyFetchRequest();

		try {
			executeInTransaction(ctx, request, 
			new Callable<Void>() {
				@Override
				public Void call() throws Exception {
					DmPredicate predicate = getPredicate();
					Where where = predicate.getPredicate();
					// The calls build syncType IN (New, Update, Delete). The or() calls join the
					// three eq terms, so Synced rows are left out.
					try {
						where.eq("syncType", DmEntitySyncType.New);
						where.or();
						where.eq("syncType", DmEntitySyncType.Update);
						where.or();
						where.eq("syncType", DmEntitySyncType.Delete);
					} catch (SQLException e) {
						CmLog.error("Unable to create where Clause");
						throw new Exception();
					}

					ArrayList<DmManagedObjectBase> targetList = m_coreDataManager.executeFetchRequest(request, ctx, predicate, null, 0, 0);

					for(DmManagedObjectBase resultData : targetList) {
						DmLibraryIndexXMLSyncData metaData = (DmLibraryIndexXMLSyncData) resultData;
						// Every pending row is marked "target", whatever status it had before, so
						// a sync interrupted midway is picked up again.
						metaData.setSyncStatus("target");
						if(!putMetaDataTrans(metaData, ctx)) {
							throw new Exception();
						}
					}

					return null;
				}
			});

		} catch(Exception e) {
			CmLog.error("Unable to init sync status");
			return false;
		}

		return true;
	}
	//-----------------------------------------------------
	// @name delete
	//-----------------------------------------------------		
	/**
	 * delete meta data for a specified entityId
	 * @param entityId	target entityId
	 * @param ctx [trans]	the DmManagedObjectContext to perform kvs() to
	 * @return	true:success false:error
	 */
	@Override
	public boolean deleteMetaDataTrans(String entityId, DmManagedObjectContext ctx) {
		// The row is looked up in ctx so the object deleted is the same one the transaction
		// tracks. A missing row passes null to deleteManagedObject.
		DmLibraryIndexXMLSyncData metaData = getMetaData(entityId, ctx);

		try {
			DmManagedObjectRequest request = createMyFetchRequest();
			m_coreDataManager.deleteManagedObject(request, metaData, ctx);
		} catch (Exception e) {
			CmLog.warn("delete meta data transaciton occurs error:%s", e.getMessage());
			return false;
		}

		// Registering the object with the transaction is done only after a successful delete.
		ctx.addTransactionObject(metaData);

		return true;
	}
	
	/**
	 * reset all sync data to New and disconnect it from the server
	 *     data of sync type Delete is deleted
	 * @return true:success false:error
	 */
	public boolean disconnectAndResetAllSyncInfo() {
		final DmManagedObjectContext ctx = m_coreDataManager.managedObjectContextForUpdate();
		final DmManagedObjectRequest request = createMyFetchRequest();

		// トランザクション実行...
		try {
			executeInTransaction(ctx, request, 
			new Callable<Void>() {
				@Override
				public Void call() throws Exception {
					// Request のフィルタクエリは無いので get request できる.
					DmPredicate predicate = request.predicate();
					// The request's own predicate has no filter, so this fetches every row.
					ArrayList<DmManagedObjectBase> forDeleteList = m_coreDataManager.executeFetchRequest(request, ctx, predicate, null, 0, 0);

					for(DmManagedObjectBase resultData : forDeleteList) {
						// Rows without an entityId are skipped, since nothing can be deleted or
						// reset by id for them.
						if (resultData.getEntityId() == null) {
							continue;
						}
						DmLibraryIndexXMLSyncData metaData = (DmLibraryIndexXMLSyncData) resultData;
						if(metaData.getSyncType() == DmEntitySyncType.Delete) {
							// After the delete the loop moves on to the next row. The result of
							// deleteMetaDataTrans and putMetaDataTrans is
							// not checked, so a failed row does not abort the transaction.
							deleteMetaDataTrans(metaData.getEntityId(), ctx);
							continue;
						}
						// disconnect target data
						metaData.setSyncStatus("nop");
						metaData.setSyncType(DmEntitySyncType.New);
						// Clearing serverId and lastSyncedRevision cuts the link to the server
						// copy. With syncType New the next sync uploads the row as new.
						metaData.setServerId(null);
						metaData.setLastSyncedRevision(null);
						// Both timestamps are set to the current time passed through DmUtils'
						// number form, so they match the format used elsewhere.
						metaData.setServerUpdate(DmUtils.dateFromNumber(DmUtils.nowDateAsNumber()));
						metaData.setSyncUpdate(DmUtils.dateFromNumber(DmUtils.nowDateAsNumber()));
						putMetaDataTrans(metaData, ctx);
					}

					// reset()は必ず呼ぶこと
					ctx.reset(request);

					return null;
				}
			});

		} catch(Exception e) {
			CmLog.error("Unable to disconnect and reset all sync info");
			return false;
		}

		return true;
	}
	
	/**
	 * get DmLibraryType
	 * @return type of DmLibraryType
	 */
	protected DmLibraryType getType() {
		return null;
	}
}
