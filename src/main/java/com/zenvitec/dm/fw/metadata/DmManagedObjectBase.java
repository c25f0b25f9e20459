/*
 * Root of every stored entity: holds the entityId primary key column and the context the object
 * belongs to. dictionary and setValues carry properties as a map keyed by field name. The managers
 * use that map to copy values from one object to another, and toString and printManagedObjectData
 * format the same map.
 */
package com.zenvitec.dm.fw.metadata;

import com.j256.ormlite.field.DatabaseField;
import com.zenvitec.cm.CmLog;

import java.util.HashMap;
import java.util.Iterator;
import java.util.Set;

abstract public class DmManagedObjectBase {

	/**
	 * Entity ID
	 */
	@DatabaseField(id=true, columnName="entityId", unique = true)	
	private String m_entityId;

	/**
	 * Owning context; null marks an object not tied to a store, and putMetaData uses this to
	 * decide whether to create a new target object.
	 */
	private DmManagedObjectContext	m_managedObjectContext;
	
	/**
	 * Entity IDのgetter
	 * @return Entity IDを返す
	 */
	public String getEntityId() {
		return m_entityId;
	}

	/**
	 * Entity IDのsetter
	 */
	public void setEntityId(String value) {
		m_entityId = value;
	}

	public void setManagedObjectContext(DmManagedObjectContext value){
		m_managedObjectContext = value;
	}

	/**
	 * ManagedObjectContext
	 * @return ManagedObjectContext を返す
	 */
	public DmManagedObjectContext managedObjectContext(){
		return m_managedObjectContext;
	}
	
	/**
	 * Entity ID(DmManagedObjectId型)を取得する．
	 * @return Entity ID(DmManagedObjectId型)を返す
	 */
	public DmManagedObjectId objectID(){
		// Builds a new id object on each call from the current entityId, which may be null.
		return new DmManagedObjectId(m_entityId);
	}

	@Override
	public String toString() {
		return className() + " {" + dictionary() + "}";
	}
	
	/**
	 * @return クラス名を返す
	 */
	protected String className(){
		return this.getClass().getName();
	}

	/**
	 * @return プロパティが含まれているHashMap
	 */
	public HashMap<String, Object> dictionary(){
		HashMap<String, Object> dic = new HashMap<String, Object>();
		dic.put("entityId", m_entityId);
		return dic;
	}

	public void setValues(HashMap<String, Object> dic){
		// Reads only entityId. A missing key sets it to null, and a non-String value fails the
		// cast with ClassCastException.
		m_entityId = (String)dic.get("entityId");		
		
	}

	/**
	 * debug用にログを吐くだけ
	 */
	public void printManagedObjectData() {
		CmLog.debug("=============== ManagedObject:%s", className());

		HashMap<String, Object> map = this.dictionary();
		Set<String> keys = map.keySet();
		Iterator<String> iter = keys.iterator();
		while(iter.hasNext()) {
			String key = iter.next();
			CmLog.debug("key:%s value:%s", key, map.get(key));
		}	
	}

	/*
	 * 検索に使用されるサブクラスで関数をオーバーライドする
	 */
	public String searchKeyOfString() {
		// Returns null here, so a string key exists only in subclasses that override this.
		return null;
	}
}
