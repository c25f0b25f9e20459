/*
 * Process-wide entry point for fetching, storing, deleting and refreshing managed objects, plus a
 * guard that allows one open transaction at a time. sharedManager lazily builds one instance, and
 * its constructor creates the shared context that refreshManagedObject, recordCount and reset
 * always use. Writers instead get fresh contexts from newManagedObjectContext. Every data call is
 * forwarded to a context, which hands it to the driver carried by the request. The static
 * m_lockObject guards instance creation, delete-and-refresh and the transaction id, so
 * startTransaction must be paired with endTransaction, passing the returned id, before another
 * transaction can start.
 */
package com.zenvitec.dm.fw.metadata;

import com.zenvitec.cm.CmLog;

import java.util.ArrayList;
import java.util.UUID;
import java.util.concurrent.Callable;

public class DmCoreDataManager {
	/**
	 * Static monitor shared by every caller; it serialises singleton creation, delete-and-refresh,
	 * refresh and the transaction id checks.
	 */
	private static final Object m_lockObject = new Object();

	/**
	 * Id of the one open transaction, static so at most one is open across the process; null means
	 * none is open.
	 */
	private static UUID _transactionId;
	
	/**
	 * Set on every request by executeFetchRequest, replacing any batch size the caller gave.
	 */
	private final int DEFAULT_FETCH_BATCH_SIZE = 20;
	
	/**
	 * Shared context created by the constructor; refresh, count and reset act on this one, not on
	 * a context the caller passes.
	 */
	private DmManagedObjectContext m_managedObjectContext = null;
	
	private static DmCoreDataManager m_manager = null;
	
	/**
	 * The lock only covers creation; every later call returns the same instance.
	 */
	public static DmCoreDataManager sharedManager() {
		synchronized (m_lockObject) {
			if(m_manager == null) {
				m_manager = new DmCoreDataManager();
			}
		}
		
		return m_manager;		
	}
	
	private DmCoreDataManager() {
		// ManagedObjectContext を生成
		managedObjectContext();
	}
	
	/**
	 * 新しいManagedObjectContext生成
	 */
	public DmManagedObjectContext newManagedObjectContext() {
		return new DmManagedObjectContext();
	}
	
	/**
	 * Gives update callers a new context rather than the shared one.
	 */
	public DmManagedObjectContext managedObjectContextForUpdate() {
		return newManagedObjectContext();
	}
	
	/**
	 * 共有のctxを返す。未作成の場合は作成する
	 */
	public DmManagedObjectContext managedObjectContext() {
		if(m_managedObjectContext != null) {
			return m_managedObjectContext;
		}
		
		m_managedObjectContext = newManagedObjectContext();
		return m_managedObjectContext;
	}
	
	public ArrayList<DmManagedObjectBase> executeFetchRequest( 
			DmManagedObjectRequest request,	
			DmManagedObjectContext managedObjectContext,
			DmPredicate predicate,
			ArrayList<DmSortDescriptor> sortDesc,
			int offset,
			int fetchLimit ) {
		// A null predicate or sort leaves whatever the request already holds, while offset and
		// limit are always overwritten; getMetaData, for example, passes 0 and 1 to take only the
		// first match.
		if(predicate != null) {
			request.setPredicate(predicate);
		}
		if(sortDesc != null) {
			request.setSortDescriptors(sortDesc);
		}
		request.setFetchBatchSize(DEFAULT_FETCH_BATCH_SIZE);
		request.setFetchOffset(offset);
		request.setFetchLimit(fetchLimit);
		
		ArrayList<DmManagedObjectBase> retList = managedObjectContext.executeFetchRequest(request);
		if( retList == null ) {
			CmLog.debug("executeFetchRequest : Unresolved error");
			retList = null;
		}

		return retList;	
	}
	
	public boolean putManagedObject( DmManagedObjectRequest request, DmManagedObjectBase managedObject, DmManagedObjectContext ctx ) {
		return ctx.putObject(request, managedObject);	
	}
	
	/**
	 * A null object returns false without taking the lock. The id is read before the delete so the
	 * shared context can still be refreshed for it afterwards; then the passed context is reset
	 * and the shared copy is refreshed without merging.
	 */
	public boolean deleteManagedObjectAndCommit(DmManagedObjectRequest request, DmManagedObjectBase obj, DmManagedObjectContext ctx ) {
		if(obj == null) {
			return false;
		}else {
			synchronized (m_lockObject) {
				DmManagedObjectId objId = obj.objectID();

				if( !deleteManagedObject(request, obj, ctx) ) {
					return false;
				}

				ctx.reset(request);				

				refreshManagedObject(request, objId, false);
			}
		}
		return true;		
	}

	public boolean deleteManagedObject(DmManagedObjectRequest request, DmManagedObjectBase obj, DmManagedObjectContext ctx ) {
		return ctx.deleteObject(request, obj);
	}
	
	/**
	 * Static, so it needs no manager instance; it returns false for a null context or a failed
	 * save and logs which one happened.
	 */
	public static boolean commit(DmManagedObjectRequest request, DmManagedObjectContext ctx) {
		if(ctx == null) {
			CmLog.debug("error context is nil.");
			return false;
		}
		
		if( !ctx.save(request) ) {
			CmLog.debug( "Unresolved error in saving");
			return false;
		}
		
		return true;
	}
	
	public void refreshManagedObject(DmManagedObjectRequest request, DmManagedObjectId objId) {
		this.refreshManagedObject(request, objId, true);
	}

	/**
	 * Looks the id up in the shared context, not the caller's, and refreshes only when an object
	 * is found; a null id returns at once.
	 */
	public void refreshManagedObject(DmManagedObjectRequest request, DmManagedObjectId objId, boolean mergeChanges) {
		if(objId == null) {
			return;
		}

		synchronized (m_lockObject) {
			DmManagedObjectBase beanForRefresh = m_managedObjectContext.objectWithID(request, objId);
			if(beanForRefresh != null) {
				m_managedObjectContext.refreshObject(request, beanForRefresh, mergeChanges);
			}
		}
	}
	
	/**
	 * request に入っているpredicate条件で検索不要
	 */
	public int recordCount(DmManagedObjectRequest request) {
		// Turns off subentities on the caller's request object before counting, so the request's
		// own predicate alone decides which rows count.
		request.setIncludesSubentities(false);
		
		return m_managedObjectContext.countForFetchRequest(request);
	}

	/**
	 * contextリセットするのみ
	 */
	public void reset(DmManagedObjectRequest request) {
		m_managedObjectContext.reset(request);
	}

	/**
	 * 
	 * @param callable 操作
	 * @throws Exception callableがExceptionを吐いた場合コピペ
	 */
	public <T> T executeInTransaction(DmManagedObjectContext managedObjectContext, DmManagedObjectRequest request, Callable<T> callable) throws Exception {
		T ret = managedObjectContext.executeInTransaction(request, callable);
		
		return ret;
	}
	
	/**
	 * トランザクションの開始
	 * @return トランザクションID
	 */
	public UUID startTransaction(DmManagedObjectContext managedObjectContext, DmManagedObjectRequest request) {
		// Returns null and starts nothing when another transaction is already open; the caller
		// must keep the returned id for endTransaction.
		UUID ret = null;
		
		synchronized(m_lockObject) {
			if(_transactionId != null) {
				return ret;
			}
			
			_transactionId = UUID.randomUUID();
			ret = _transactionId;
			
			managedObjectContext.startTransaction(request);
		}
		
		return ret;
	}
	
	/**
	 * トランザクションの終了
	 * @return 実際にUTへのアクセスがあった場合はtrue、それ以外はfalse
	 */
	public boolean endTransaction(DmManagedObjectContext managedObjectContext, DmManagedObjectRequest request, UUID transactionId, boolean isSuccess) {
		boolean ret = false;
		// With no open transaction this returns false. A mismatched id returns false and leaves the
		// transaction open.
		synchronized(m_lockObject) {
			if(_transactionId == null || !_transactionId.equals(transactionId)) {
				return ret;
			}
			
			// The id is cleared inside the lock but the commit or rollback runs outside it, so a
			// new transaction may start meanwhile.
			_transactionId = null;
		}
		
		// On success it commits, and if that fails it rolls back and returns false. On failure it
		// rolls back and returns true, because the rollback path reports no result of its own.
		if(isSuccess) {
			ret = managedObjectContext.commitAndRefreshAndReset(request);
			if(ret == false) {
				managedObjectContext.rollbackAndReset(request);
			}
		}else {
			managedObjectContext.rollbackAndReset(request);
			ret = true;
		}
		
		return ret;
	}
}
