/*
 * Per-context wrapper that forwards every fetch, count, put, delete, save, reset and rollback to
 * the driver carried by the request, so one context can serve any driver. It also collects objects
 * changed inside a transaction in m_objects. commitAndRefreshAndReset walks that set after a save,
 * and rollbackAndReset clears it. The lock for that set is static, so commits and rollbacks in all
 * contexts are serialised against each other.
 */
package com.zenvitec.dm.fw.metadata;

import com.zenvitec.cm.CmLog;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.concurrent.Callable;

/**
 * DMCoreDataManagerから呼び出される．DmSqlDriverのラップクラス
 */
public class DmManagedObjectContext {
	/**
	 * Static, hence shared by every context instance, not just this one.
	 */
	private static final Object _lockObject = new Object();

	/**
	 * Objects staged by the transactional put and delete calls; null beans are never added.
	 */
	private HashSet<DmManagedObjectBase> m_objects = new HashSet<DmManagedObjectBase>();
	
	/**
	 * fetchリクエストを実行
	 * @param request リクエスト
	 */
	public ArrayList<DmManagedObjectBase> executeFetchRequest( DmManagedObjectRequest request ) {
	    return request.sqlDriver().executeFetchRequest(request);
	}
	
	public int countForFetchRequest(DmManagedObjectRequest request) {	
		return request.sqlDriver().countForFetchRequest( request );		
	}	
	
	public boolean deleteObject(DmManagedObjectRequest request, DmManagedObjectBase obj ) {
		return request.sqlDriver().deleteObject(obj);
	}	
	
	public boolean putObject( DmManagedObjectRequest request, DmManagedObjectBase obj ) {
		return request.sqlDriver().putObject(obj);
	}	
	
	public void reset(DmManagedObjectRequest request) {
		request.sqlDriver().reset();
	}
	
	public boolean save(DmManagedObjectRequest request) {
		return request.sqlDriver().save();
	}
	
	public void refreshObject(DmManagedObjectRequest request, DmManagedObjectBase obj, boolean mergeChanges) {
		// 処理なし
	}
	
	public DmManagedObjectBase objectWithID(DmManagedObjectRequest request, DmManagedObjectId objId) {
		return request.sqlDriver().objectWithId(request, objId);
	}
	
	/**
	 * コンテキストに更新オブジェクトを追加する。
	 * @param bean オブジェクト
	 */
	public void addTransactionObject(DmManagedObjectBase bean) {
		synchronized (_lockObject) {
			if(bean != null) {
				m_objects.add(bean);
			}
		}
	}

	/**
	 * コンテキストの更新オブジェクトをクリアする。
	 */
	public void clearObjects() {
		synchronized (_lockObject) {
			m_objects.clear();
		}
	}	
	
	public <T> T executeInTransaction(DmManagedObjectRequest request, Callable<T> callable) throws Exception {
		return request.sqlDriver().executeInTransaction(callable);
	}
	
	/**
	 * トランザクションの開始
	 */
	public void startTransaction(DmManagedObjectRequest request) {
		request.sqlDriver().beginTransaction();
	}
	
	/**
	 * トランザクションのコミット、リフレッシュ、リセットを行う。
	 * @return 成功時はtrue、そうでない場合はfalse
	 */
	 public boolean commitAndRefreshAndReset(DmManagedObjectRequest request) {
		synchronized (_lockObject) {
			try {
				// A failed save rolls back and returns false before any refresh or reset runs.
				if(!save(request)) {
					CmLog.warn("commit and refresh failed.");
					rollback(request);
					return false;
				}
				
				// Only beans whose owner is this exact context are refreshed; beans from other
				// contexts are skipped.
				for (DmManagedObjectBase bean : m_objects) {
					if (bean.managedObjectContext() != this) {
						continue;
					}
					refreshObject(request, bean, true);
				}
				reset(request);			
			} catch (Exception e) {
				CmLog.warn("commit and refresh and reset caught exception. %s", e.getMessage());
				e.printStackTrace();
				rollback(request);
				return false;
			}
			return true;
		}
	}
	
	/**
	 * ロールバックとがリセットを行う。
	 * また、オブジェクトをクリアする。
	 */
	public void rollbackAndReset(DmManagedObjectRequest request) {
		synchronized (_lockObject) {
			try {
				// Rollback errors are logged. Then, in every case, the set is cleared and the
				// driver reset, and errors from those two steps are discarded.
				rollback(request);
			} catch (Exception e) {
				CmLog.warn("rollback caught exception. %s", e.getMessage());
			} finally {
				try {
					clearObjects();
					reset(request);				
				} catch (Exception e) {
					// throw away exception
				}
			}
		}
	}
	
	/**
	 * ロールバック
	 */
	public void rollback(DmManagedObjectRequest request) {
		request.sqlDriver().rollback();
	}
}
