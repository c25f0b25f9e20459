/*
 * Keeps the metadata of one private item as a row of the DmPrivateItemMetaData table through
 * ORMLite annotations: an item type, a title and four dates. dictionary and setValues copy these
 * six fields to and from a map layered on the base class's entries. The getters and setters read
 * and write the fields directly. The class has no sync form and no sort keys.
 */
package com.zenvitec.dm.impl.metadata.entity;

import com.j256.ormlite.field.DatabaseField;
import com.j256.ormlite.table.DatabaseTable;
import com.zenvitec.dm.fw.metadata.DmManagedObjectBase;

import java.util.Date;
import java.util.HashMap;

@DatabaseTable(tableName = "DmPrivateItemMetaData")
public class DmPrivateItemMetaData extends DmManagedObjectBase {
	
  //=============================================================
  //  Properties
  //=============================================================
  
  /** アイテムタイプ */
  @DatabaseField(columnName = "itemType")
  private String _itemType;
  
  /** アイテムのタイトル */
  @DatabaseField(columnName = "title")
  private String _title;
  
  /** 作成日 */
  @DatabaseField(columnName = "create")
  private Date _create;
  
  /** 更新日 */
  @DatabaseField(columnName = "update")
  private Date _update;
  
  /** アクセス日 */
  @DatabaseField(columnName = "lastAccess")
  private Date _lastAccess;
  
  /** 最終使用日 */
  @DatabaseField(columnName = "useDate")
  private Date _useDate;
  
  //=============================================================
  //  Getters / Setters
  //=============================================================
  public String getItemType() {
    return _itemType; 
  }
  
  public void setItemType(final String itemType) {
    _itemType = itemType;
  }

  public String getTite() {
    return _title;
  }

  public void setTitle(final String title) {
    _title = title;
  }
  
  public Date getCreate() {
    return _create;
  }

  public void setCreate(final Date create) {
    _create = create;
  }

  public Date getUpdate() {
    return _update;
  }

  public void setUpdate(final Date update) {
    _update = update;
  }

  public Date getLastAccess() {
    return _lastAccess;
  }

  public void setLastAccess(final Date lastAccess) {
    _lastAccess = lastAccess;
  }
  
  public Date getUseDate() {
    return _useDate;
  }

  public void setUseDate(final Date useDate) {
    _useDate = useDate;
  }
  
  //=============================================================
  //  Public Methods  
  //=============================================================
  @Override
  public HashMap<String, Object> dictionary() {
    // Builds on the base map, so the parent's keys are kept and these six are added, overwriting
    // any key of the same name.
    HashMap<String, Object> dic = super.dictionary();
    dic.put("itemType", _itemType);
    dic.put("title", _title);
    dic.put("create", _create);
    dic.put("update", _update);
    // Lowercase "lastaccess" is the key setValues reads back, while the column is "lastAccess";
    // both methods must stay spelled alike.
    dic.put("lastaccess", _lastAccess);
    dic.put("useDate", _useDate);
    return dic;
  }

  @Override
  public void setValues(HashMap<String, Object> dic) {
    // The parent state is restored first. A key missing from the map leaves its field null, and a
    // value of another type throws ClassCastException.
    super.setValues(dic);
    this._itemType = (String) dic.get("itemType");
    this._title = (String) dic.get("title");
    this._create = (Date) dic.get("create");
    this._update = (Date) dic.get("update");
    this._lastAccess = (Date) dic.get("lastaccess");
    this._useDate = (Date) dic.get("useDate");
  }
  
}
