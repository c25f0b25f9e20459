/*
 * Stores a category and a trashed flag for one row of the DmSystemMetaData table, mapped by
 * ORMLite annotations. It copies both fields to and from a map layered on the base class's
 * dictionary.
 */
package com.zenvitec.dm.impl.metadata.entity;

import com.j256.ormlite.field.DatabaseField;
import com.j256.ormlite.table.DatabaseTable;
import com.zenvitec.dm.fw.metadata.DmManagedObjectBase;

import java.util.HashMap;

@DatabaseTable(tableName = "DmSystemMetaData")
public class DmSystemMetaData extends DmManagedObjectBase {

  //=============================================================
  //  Properties
  //=============================================================
  
  /** カテゴリ */
  @DatabaseField(columnName = "category")
  private String _category;
  
  /** 破棄フラグ */
  @DatabaseField(columnName = "trashed")
  private boolean _trashed;

  //=============================================================
  //  Getters / Setters
  //=============================================================
  public String getCategory() {
    return _category; 
  }
  
  public void setCategory(final String category) {
    _category = category;
  }

  public boolean isTrashed() {
    return _trashed; 
  }
  
  public void setTrashed(final boolean trashed) {
    _trashed = trashed;
  }

  //=============================================================
  //  Public Methods  
  //=============================================================
  @Override
  public HashMap<String, Object> dictionary() {
    // The base map is taken first so the parent's keys are kept, and the trashed flag is boxed to
    // a Boolean.
    HashMap<String, Object> dic = super.dictionary();
    dic.put("category", _category);
    dic.put("trashed", _trashed);
    return dic;
  }

  @Override
  public void setValues(HashMap<String, Object> dic) {
    super.setValues(dic);
    this._category = (String) dic.get("category");
    // Unboxing requires a non-null Boolean under "trashed", so an absent key throws
    // NullPointerException, while an absent category only leaves that field null.
    this._trashed = (Boolean) dic.get("trashed");
  }
}
