/*
 * Keeps string values by string key in a table of DmContentsKeyValueEntity rows, reached through
 * the SQL driver that each subclass supplies from getDriver. updateValue, containsKey,
 * getValueAsString and deleteKey all go through getEntity, which filters on the key column and
 * uses the first fetched record. executeInTransaction hands a Callable to that driver so a caller
 * can group these steps; the contents manager wraps each key update or delete in it.
 */
package com.zenvitec.dm.fw.contents;

import com.j256.ormlite.stmt.SelectArg;
import com.j256.ormlite.stmt.Where;
import com.zenvitec.cm.CmLog;
import com.zenvitec.dm.fw.metadata.DmCoreDataManager;
import com.zenvitec.dm.fw.metadata.DmManagedObjectBase;
import com.zenvitec.dm.fw.metadata.DmManagedObjectRequest;
import com.zenvitec.dm.fw.metadata.DmPredicate;
import com.zenvitec.dm.fw.metadata.DmSqlDriver;
import com.zenvitec.dm.fw.storage.DmInternalStorageManager;
import com.zenvitec.dm.fw.storage.IDmStorageManager;

import java.sql.SQLException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.concurrent.Callable;

/**
 * コンテンツのコンテキスト基底クラス.<br>
 * コンテンツの値データを保持するRDBタイプのデータストア
 *
 */
abstract public class DmContentsContextAbstract {
	/**
	 * Set true only by a successful begin and false by commit or a failed begin; rollback leaves
	 * it unchanged. Volatile so isInTransaction sees the latest write without taking the lock.
	 */
	private volatile boolean m_istrans = false;
	private String			 m_type    = null;
	
	public DmContentsContextAbstract(String type){
		m_type  = type;
	}
	/**
	 * get contents-type namme
	 * @return
	 */
	public String getContentsType() {
		return m_type;
	}
	/**
	 * get storage manager
	 * @return
	 */
	public IDmStorageManager getStorageManager() {
		return DmInternalStorageManager.getInstance();
	}

	/**
	 * Every database method of this class calls this for its driver, so a null driver makes them
	 * throw NullPointerException.
	 */
	abstract protected DmSqlDriver getDriver();
	
	/**
	 * トランザクション内で処理を実行する. <br>
	 * doInTransaction throw Exception の場合、Callable#call()は Exception を投げる。
	 * @param doInTransaction
	 * @return [trans] doInTransaction内で返される結果
	 */
	public <T> T executeInTransaction(Callable<T> doInTransaction) throws Exception{
		T result      = null;
		DmSqlDriver  driver  = getDriver();		
		result = driver.executeInTransaction(doInTransaction);

		return result;
	}

	/**
	 * 同期セッション内で トランザクションを開始する. <br>
	 * @return
	 */
	final private synchronized boolean begin() {
		DmSqlDriver driver  = getDriver();
		try{
			driver.beginTransaction();
			m_istrans = true;
			return true;
		}catch(Exception e){
			// A failed begin is rolled back and the driver reset, leaving m_istrans false; the
			// method still returns true in that case.
			try{driver.rollback();}catch(Exception ee){
			}finally{
				driver.reset();
			}
			m_istrans = false;
			return true;
		}
	}
	/**
	 * トランザクションに入っているかを返す
	 * @return[bool] yesならtrue、それ以外はfalse
	 */
	public boolean isInTransaction() {
		return m_istrans;
	}

	/**
	 * 同期セッション 内で トランザクション完了を通知する. <br>
	 * @return
	 */
	final private synchronized boolean commit() {
		DmSqlDriver drv = getDriver();
		try{
			boolean committed = drv.commit();
			m_istrans = false;
			return committed;
		}catch(Exception e){
			// On a failed commit the driver is rolled back and reset and false is returned; errors
			// from the rollback itself are swallowed.
			try{drv.rollback();}catch(Exception ee){
			}finally{
				drv.reset();
			}
			m_istrans = false;
			return false;
		}
	}
	
	/**
	 * トランザクション内で 発生したにエラーに対して 初期状態に戻す. <br>
	 * @return
	 */
	final private synchronized boolean rollback() {
		DmSqlDriver driver  = getDriver();
		try{
			driver.rollback();
		}catch(Exception e){
		}finally{
			driver.reset();
		}
		return false;
	}


	/**
	 * キーを作成する。既に存在していたら値を更新する。
	 * 
	 * @param key
	 * @param value
	 * @return
	 */
	final public synchronized boolean updateValue(String key, String value) {
		// A null key returns false before any lookup.
		if(key == null){return false;}
		DmSqlDriver driver  = getDriver();
		DmContentsKeyValueEntity entity = getEntity(key);
		if(entity == null){
			entity = new DmContentsKeyValueEntity();
			entity.setKey(key);
			// A new row also uses the key as its entity id, so each key maps to one entity.
			entity.setEntityId(key);	// entity is unique by key
		}

		// A null value, or one equal to the stored value, writes nothing and returns true; e.g.
		// stored "a" and value "a" gives true with no putObject call, so a value cannot be set
		// back to null here.
		String beforeValue = entity.getValue();
		if(value != null && (value == null || value.equals(beforeValue) == false) ){
			entity.setValue(value);
			return driver.putObject(entity);
		}else{
			return true;
		}
	}
	
	public String getValueAsString(String key) {
		DmContentsKeyValueEntity entity = getEntity(key);
		if(entity != null){
			return entity.getValue();
		}
		else{return null;}
	}
	/**
	 * 指定keyのエンティティをインスタンス化して返す。
	 * 
	 * @param key
	 * @return 指定keyが存在しない場合はnullを返す。
	 */
	private synchronized DmContentsKeyValueEntity getEntity(String key)
	{
		if(key == null){return null;}		
		DmSqlDriver              driver  = getDriver();
		DmPredicate              predicate= driver.getPredicate();
		// The Where and its binding map come from the driver's predicate; clear drops earlier
		// conditions before the key filter is added, and the key is bound through a SelectArg
		// rather than placed in the SQL text.
		Where<Object,Object>     where   = predicate.getPredicate();
		HashMap<SelectArg,String>values  = predicate.getBindings();
		
		// filter
		where.clear();
		SelectArg arg = new SelectArg();
		try {
			where.eq("key", arg);
		} catch (SQLException e) {
			CmLog.error("Unable to set checking entityId to where-phrase");
			return null;
		}
		values.put(arg, key);
		
		// fetch
		DmManagedObjectRequest request = new DmManagedObjectRequest();
		DmCoreDataManager manager = DmCoreDataManager.sharedManager();
		request.setSqlDriver(driver);
		request.setPredicate(predicate);
		ArrayList<DmManagedObjectBase> records = null;
		// Only records.get(0) is used; the key column is unique, so at most one row can match.
		records = manager.executeFetchRequest(request, manager.managedObjectContext(), predicate, null, 0, 1);
		/*
		 * 対象データが見つからなかった場合は null を返す
		 */
		if(records == null || 1 > records.size()) { return(null); }
		
		/*
		 *対象データを返す 
		 */
		DmContentsKeyValueEntity entity = (DmContentsKeyValueEntity)records.get(0);

		return(entity);
	}
	
	
	/**
	 * keyが存在するかどうか
	 * 
	 * @param key
	 * @return	true：key存在
	 */
	public boolean containsKey(String key)
	{
		DmContentsKeyValueEntity entity = getEntity(key);
		return (entity != null);
	}
	

	/**
	 * キーを削除する
	 * 
	 * @param key
	 * @return
	 */
	public boolean deleteKey(String key)
	{
		if(key == null){return false;}
		DmContentsKeyValueEntity entity = getEntity(key);
		// A key that is already absent counts as a successful delete.
		if(entity == null){
			// 該当データがない場合は正常系
			return true;
		}
		
		DmSqlDriver driver = getDriver();
		return driver.deleteObject(entity);
	}
	
}
