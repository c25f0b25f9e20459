/*
 * ORMLite entity for one key-value row of the contents store, with a unique key column and a value
 * column. dictionary and setValues add these two fields to the map conversion that
 * DmManagedObjectBase already does.
 */
package com.zenvitec.dm.fw.contents;

import com.j256.ormlite.field.DatabaseField;
import com.j256.ormlite.table.DatabaseTable;
import com.zenvitec.dm.fw.metadata.DmManagedObjectBase;

import java.util.HashMap;

/**
 * キーと値のエンティティ
 *
 */
@DatabaseTable(tableName = "DmContentsKeyValueEntity")
public class DmContentsKeyValueEntity extends DmManagedObjectBase {
	@DatabaseField(columnName = "key", unique = true)
	private String m_key;
	@DatabaseField(columnName = "value")
	private String m_value;

	/**
	 * エントリ値を取得する
	 */
	public HashMap<String,Object> dictionary()
	{
		HashMap<String, Object> dic = super.dictionary();
		dic.put("key", m_key);
		dic.put("value", m_value);
		return dic;
	}
	
	/**
	 * 	エントリ値をセットする
	 * @param dic
	 */
	public void setValues(HashMap<String,Object> dic)
	{
		super.setValues(dic);
		// Both entries are cast to String, so a non-String value under "key" or "value" throws
		// ClassCastException; a missing entry sets the field to null.
		m_key = (String)dic.get("key");
		m_value = (String)dic.get("value");
	}
	//---------- Property ----------
	public void setKey(String key) {m_key = key;}
	public String getKey() {return m_key;}
	public void setValue(String value) {m_value = value;}
	public String getValue() {return m_value;}
}
