/*
 * Per-entity manager that subclasses bind to a table by supplying a driver and a reusable where
 * clause. Plain operations such as getMetaData, putMetaData and deleteMetaData run under the core
 * manager's monitor and look records up by entityId. They copy properties through dictionary and
 * setValues and reset and refresh after each write. The Trans variants instead stage puts and
 * deletes in a caller's context and record them with addTransactionObject, leaving commit or
 * rollback to endTransaction after startTransaction. Bulk reads take a context and return either
 * raw results or detached copies.
 */
package com.zenvitec.dm.fw.metadata;

import com.j256.ormlite.stmt.SelectArg;
import com.j256.ormlite.stmt.Where;
import com.zenvitec.cm.CmLog;
import com.zenvitec.dm.fw.DmDatabaseHelper;

import java.sql.SQLException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.UUID;
import java.util.concurrent.Callable;

abstract public class DmMetaDataManagerBase {
	/**
	 * Assigned outside this class; its instance monitor, not its static lock, guards most methods
	 * here, and Java monitors are reentrant, so nested calls do not block.
	 */
	protected DmCoreDataManager m_coreDataManager;
	protected DmDatabaseHelper m_databaseHelper;
	
	//	/// thread safe
	public DmManagedObjectContext managedObjectContextForUpdate() {
		return m_coreDataManager.managedObjectContextForUpdate();
	}
	
	/**
	 * newMetaDataInner returns null in this class, so creation depends on a subclass override.
	 */
	public DmManagedObjectBase newManagedMetaData(DmManagedObjectContext managedObjectContext) {
		synchronized( m_coreDataManager ) {
			return newMetaData(true, managedObjectContext);
		}
	}

	
	/**
	 * managedFlg only decides whether newMetaDataInner receives the given context or null.
	 */
	private DmManagedObjectBase newMetaData(boolean managedFlg, DmManagedObjectContext managedObjectContext) {

		if(managedFlg) {
			return newMetaDataInner(managedObjectContext);
		}else {
			return newMetaDataInner(null);
		}
	}
	
	public DmManagedObjectBase newMetaDataInner(DmManagedObjectContext managecObjectContext) {
		return null;
	}
	
	//	/// thread safe
	public DmManagedObjectBase getMetaData(String entityId) {

		// Reads through the shared context.
		return getMetaData( entityId, m_coreDataManager.managedObjectContext() );
	}
	
	//	/// thread safe
	public DmManagedObjectBase getMetaData(String entityId, DmManagedObjectContext managedObjectContext) {
		DmManagedObjectBase ret = null;
		
		synchronized (m_coreDataManager) {
			if( entityId == null ) {
				ret = null;
				return ret;
			}
		
			DmManagedObjectRequest request = createMyFetchRequest();
			DmPredicate predicate = getPredicate();
			Where entityIdWhere = predicate.getPredicate();
			HashMap<SelectArg, String> bindings = predicate.getBindings();

			// The where clause is emptied before the entityId test is added, so earlier conditions
			// on it do not combine with this one.
			entityIdWhere.clear();
			// The id goes in through a SelectArg placeholder, and the bindings map pairs that
			// placeholder with the value for the driver to apply.
			SelectArg arg = new SelectArg();
			try {
				entityIdWhere.eq("entityId", arg);
			} catch (SQLException e) {
				CmLog.error("Unable to set checking entityId to where-phrase");
				return ret;
			}
			bindings.put(arg, entityId);
			request.setPredicate(predicate);
	
			// Offset 0 and limit 1 return at most one row; an empty or null result leaves ret as
			// null.
			ArrayList<DmManagedObjectBase> retList = m_coreDataManager.executeFetchRequest(request, managedObjectContext, predicate, null, 0, 1);
	
			if(retList != null && 1 <= retList.size()) {
				ret = retList.get(0);
			}
		}
		
		return ret;
	}
	
	
	
	public boolean putMetaData(DmManagedObjectBase metaData) {
		boolean ret;		

		synchronized( m_coreDataManager ) {
			DmManagedObjectRequest request = null;
			DmManagedObjectContext ctx = null;
			DmManagedObjectId objectID = null;
			HashMap<String, Object> dic = null;
			DmManagedObjectBase destObj = null;
	
			// The do-while(false) works as a block that each failed check leaves with break.
			do {
				if(metaData == null) {
					CmLog.debug( "error putMetadata is null.");
					ret = false;
					break;
				}
				if( metaData.getEntityId() == null ) {
					CmLog.debug( "error putMetadata entityId is null.");
					ret = false;
					break;
				}

				request = createMyFetchRequest();		
				// A fresh context for each put, so the lookup and the write do not go through the
				// shared one.
				ctx = m_coreDataManager.newManagedObjectContext();
				objectID = metaData.objectID();
	
				dic = metaData.dictionary();
		
				destObj = getMetaData( metaData.getEntityId(), ctx );
	
				// With no stored row, an object without a context gets a new managed target, and
				// one with a context is looked up by id in the new context.
				if( destObj == null ) {
					if( metaData.managedObjectContext() == null ) {
						// ストア所属でないデータの挿入となる場合は、挿入先を作成する。
						destObj = newManagedMetaData(ctx);
					}else {
						destObj = ctx.objectWithID(request, objectID);
					}
				}
	
				// destObj can still be null here if objectWithID finds nothing, and then the put
				// fails.
				if( destObj == null ) {
					ret = false;
					break;
				}
				// Copies the incoming values onto the target, so a detached object with entityId
				// "b" overwrites the stored row "b".
				destObj.setValues(dic);
	
				if( !m_coreDataManager.putManagedObject(request, destObj, ctx) ) {
					ret = false;
					break;
				}
	
				// After the put, the new context is reset and the shared context's copy is
				// refreshed with merging.
				ctx.reset(request);
	
				m_coreDataManager.refreshManagedObject(request, destObj.objectID());				
				
				ret = true;			
			}while(false);
		}		
		return ret;
	}
	
	//	/// thread safe
	public boolean deleteMetaData(String entityId) {
		boolean ret;
		
		synchronized (m_coreDataManager) {
			DmManagedObjectRequest request = createMyFetchRequest();
			DmManagedObjectContext ctx = m_coreDataManager.newManagedObjectContext();
			
			// A missing record gives null, which deleteManagedObjectAndCommit turns into false.
			DmManagedObjectBase destObj = getMetaData( entityId, ctx );

			ret = m_coreDataManager.deleteManagedObjectAndCommit(request, destObj, ctx);				
		}
				
		return ret;		
	}
	
	//	/// thread safe
	public boolean containsMetaData (String entityId) {
		return getMetaData( entityId ) != null;
	}
	
	/**
	 * A missing source ends the copy with no result. Otherwise the properties go into a detached
	 * object, which gets copyEntityId and is stored by putMetaData; an existing record with that
	 * id is updated.
	 */
	public void copyMetaData(String srcEntityId, String copyEntityId) {
		do {
			DmManagedObjectBase src = getMetaData( srcEntityId );
			if( src == null ) break;
			
			HashMap<String, Object> dic = src.dictionary();
			
			DmManagedObjectBase dest = newMutableDataObject();
			dest.setValues(dic);
			
			dest.setEntityId(copyEntityId);
			
			putMetaData(dest);
		}while(false);
	}

	/**
	 * Resets through a new request, so the reset reaches this subclass's driver.
	 */
	public void reset() {
		DmManagedObjectRequest request = createMyFetchRequest();
		m_coreDataManager.reset(request);
	}
	
	public DmManagedObjectBase newMutableDataObject() {
		return newMetaData(false, m_coreDataManager.managedObjectContext());
	}

	/**
	 * Each call makes a new request bound to the subclass's driver, so predicate, sort and limits
	 * are never carried over from one call to the next.
	 */
	public DmManagedObjectRequest createMyFetchRequest() {
		DmSqlDriver driver = sqlAccessManager();
		
		DmManagedObjectRequest ret = new DmManagedObjectRequest();
		ret.setSqlDriver( driver );
				
		return ret;
	}

	abstract protected DmPredicate getPredicate();
	
	abstract public DmSqlDriver sqlAccessManager();
	
	/**
	 * The core monitor stays held for the whole callable, so the other synchronized operations
	 * here wait until it returns.
	 */
	public <T> T executeInTransaction(DmManagedObjectContext ctx, DmManagedObjectRequest request, Callable<T> callable) throws Exception {
		synchronized(m_coreDataManager) {
			return m_coreDataManager.executeInTransaction(ctx, request, callable);			
		}
	}
	
	/**
	 * Returns null if a transaction is already open anywhere in the process.
	 */
	public UUID startTransaction(DmManagedObjectContext ctx, DmManagedObjectRequest request) {
		return m_coreDataManager.startTransaction(ctx, request);
	}
	
	public boolean endTransaction(DmManagedObjectContext ctx, DmManagedObjectRequest request, UUID transactionId, boolean isSuccess) {
		return m_coreDataManager.endTransaction(ctx, request, transactionId, isSuccess);
	}
	

	/**
	 * トランザクション用メタデータ挿入
	 * 注：包含する呼び出しにおいてsynchronizedとする
	 */
	public boolean putMetaDataTrans(DmManagedObjectBase metaData, DmManagedObjectContext ctx) {
		
		try {
			DmManagedObjectBase destObj = null;
			
			if(metaData == null) {
				CmLog.debug( "error putMetaData is null.");
				return false;
			}
			if( metaData.getEntityId() == null ) {
				CmLog.debug( "error putMetaData entityId is null.");
				return false;
			}
	  
			HashMap<String, Object> dic = metaData.dictionary();
			
			DmManagedObjectRequest request = createMyFetchRequest();
			// Looks up in the caller's context and uses the same creation fallback as putMetaData.
			destObj = getMetaData( metaData.getEntityId(), ctx );
			if(destObj == null) {
				if( metaData.managedObjectContext() == null ) {
					// ストア所属でないデータの挿入となる場合は、挿入先を作成する。
					destObj = newManagedMetaData(ctx);
				}else {
					destObj = ctx.objectWithID( request, metaData.objectID() );
				}
			}
	
			if( destObj == null ) {	
				return false;
			}
			destObj.setValues(dic);
	
			if( !m_coreDataManager.putManagedObject(request, destObj, ctx) ) {
				return false;
			}

			// Unlike putMetaData there is no reset or refresh here; the object is only recorded in
			// the context for the later commit.
			ctx.addTransactionObject(destObj);
	
			return true;
		} catch (Exception e) {
			CmLog.warn("put meta data transaciton occurs error:%s", e.getMessage());
			return false;
		}
	}

	/**
	 * トランザクション用メタデータコピー
	 * 注：包含する呼び出しにおいてsynchronizedとする
	 */
	public boolean copyMetaDataTrans(String srcEntityId, String copyEntityId, DmManagedObjectContext ctx) {
		try {
			// The source is read through the shared context, not ctx, and a missing source counts
			// as success with nothing copied.
			DmManagedObjectBase src = getMetaData(srcEntityId);
			if( src == null ) {
				return true;
			}

			HashMap<String, Object> dic = src.dictionary();
	  
			DmManagedObjectBase dest = newMutableDataObject();
			dest.setValues(dic);
			
			dest.setEntityId(copyEntityId);
	  
			return putMetaDataTrans(dest, ctx);
		} catch (Exception e) {
			CmLog.warn("copy meta data transaciton occurs error:%s", e.getMessage());
			return false;
		}
	}

	/**
	 * トランザクション用メタデータ削除
	 * 注：包含する呼び出しにおいてsynchronizedとする
	 * @param entityId 対象となるエンティティId
	 */
	public boolean deleteMetaDataTrans(String entityId, DmManagedObjectContext ctx) {
		// The lookup runs outside the try, so its exceptions reach the caller; a null result is
		// still passed on, and addTransactionObject ignores null.
		DmManagedObjectBase obj = getMetaData( entityId, ctx );
		try {
			DmManagedObjectRequest request = createMyFetchRequest();
			m_coreDataManager.deleteManagedObject(request, obj, ctx);
		} catch (Exception e) {
			CmLog.warn("delete meta data transaciton occurs error:%s", e.getMessage());
			return false;
		}
		
		ctx.addTransactionObject(obj);

		return true;
	}

	
	public ArrayList<String> getEntityIdAllForContext(DmManagedObjectContext ctx) {
		DmManagedObjectRequest request = createMyFetchRequest();
		// No predicate, no sort, offset 0 and limit 0; a null fetch result returns null rather
		// than an empty list.
		ArrayList<DmManagedObjectBase> objects = m_coreDataManager.executeFetchRequest(request, ctx, null, null, 0, 0 );
		if(objects == null) {
			return null;
		}
		ArrayList<String> entities = new ArrayList<String>();
		for(DmManagedObjectBase object : objects) {
			entities.add(object.getEntityId());
		}
		return entities;
	}

	public ArrayList<DmManagedObjectBase> getMetaDataAllForContext(DmManagedObjectContext ctx) {
		return getMetaDataAll(0, 0, ctx);
	}

	public ArrayList<DmManagedObjectBase> getMetaDataAll(int start, int length, DmManagedObjectContext ctx) {
		DmManagedObjectRequest request = createMyFetchRequest();
		
		// Sorted on entityId so start and length page through a steady order. Each result is
		// copied into a detached object from newMutableDataObject, so callers do not hold the
		// fetched instances.
		DmSortDescriptor desc = new DmSortDescriptor("entityId", true);
		ArrayList<DmSortDescriptor> sortDesc = new ArrayList<DmSortDescriptor>();
		sortDesc.add(desc);
		ArrayList<DmManagedObjectBase> objects = m_coreDataManager.executeFetchRequest(request, ctx, null, sortDesc, start, length);
		
		ArrayList<DmManagedObjectBase> arrayObjects = new ArrayList<DmManagedObjectBase>(objects.size());
		for(DmManagedObjectBase obj : objects) {
			DmManagedObjectBase data = newMutableDataObject();
			data.setValues(obj.dictionary());
			arrayObjects.add(data);
		}
		
		return arrayObjects;
	}
	
	public int metaDataCountForContext(DmManagedObjectContext ctx) {
		// Counts with a fresh request that carries no predicate.
		return ctx.countForFetchRequest(createMyFetchRequest());
	}

	public boolean containsMetaData(String entityId, DmManagedObjectContext ctx) {
		return getMetaData(entityId, ctx) != null;
	}
	
	public void resetForContext(DmManagedObjectContext ctx) {
		ctx.reset(createMyFetchRequest());		
	}
	
	public ArrayList<DmManagedObjectBase> getMetaDataByIds(ArrayList<String> entityIds) {
		return getMetaDataByIds( entityIds, m_coreDataManager.managedObjectContext() );
	}

	public ArrayList<DmManagedObjectBase> getMetaDataByIds(ArrayList<String> entityIds, DmManagedObjectContext managedObjectContext) {
		synchronized (m_coreDataManager) {
			ArrayList<DmManagedObjectBase> ret = null;
			
			// A null list returns null, and so does an SQLException while building the clause.
			if( entityIds == null ) {
				ret = null;
				return ret;
			}
		
			DmManagedObjectRequest request = createMyFetchRequest();
			
			DmPredicate predicate = getPredicate();
			Where entityIdWhere = predicate.getPredicate();

			// The ids go straight into an IN test, so the bindings map is left untouched.
			entityIdWhere.clear();
			
			try {
				entityIdWhere.in("entityId", entityIds);
			} catch (SQLException e) {
				CmLog.error("Unable to set checking entityId to where-phrase");
				return ret;
			}
			request.setPredicate(predicate);
			
			ret = m_coreDataManager.executeFetchRequest(request, managedObjectContext, predicate, null, 0, 0);
			
			return ret;
		}
	}
}
