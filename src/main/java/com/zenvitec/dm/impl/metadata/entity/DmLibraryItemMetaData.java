/*
 * Holds the metadata of one library item as a row of the DmLibraryItemMetaData table, with each
 * field mapped to a column by ORMLite annotations. The class moves the same fields between three
 * shapes. dictionary and setValues exchange them through a map keyed by plain names, added on top
 * of what the base class stores. dictionaryForSync and setValuesForSync use cd-prefixed keys,
 * numbers for dates and 1/0 for flags. The SORT_KEY constants and sortKeyItemOfObject turn an
 * integer sort selector into a property name. The getters and setters read and write the fields
 * directly, with no checks.
 */
package com.zenvitec.dm.impl.metadata.entity;

import com.j256.ormlite.field.DatabaseField;
import com.j256.ormlite.table.DatabaseTable;
import com.zenvitec.cm.CmUtils;
import com.zenvitec.dm.fw.metadata.DmManagedObjectBase;

import java.util.Date;
import java.util.HashMap;

@DatabaseTable(tableName = "DmLibraryItemMetaData")
public class DmLibraryItemMetaData extends DmManagedObjectBase {
	
  //=============================================================
  //  Properties
  //=============================================================

  /** アイテムタイプ */
  @DatabaseField(columnName = "type")
  private String _type;
  
  /** アイテムの名前 */
  @DatabaseField(columnName = "name")
  private String _name;
  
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
  
  /** ブックマークが有効かどうか */
  @DatabaseField(columnName = "bookmarked")
  private boolean _bookmarked;

  /** ダウンロード日 */
  @DatabaseField(columnName = "download")
  private Date _download;

  /** 製品ID */
  @DatabaseField(columnName = "productId")
  private String _productId;
  
  /** 製品名 */
  @DatabaseField(columnName = "productName")
  private String _productName;

  /** Creator ID */
  @DatabaseField(columnName = "creatorId")
  private String _creatorId;
  
  /** Creator 名 */
  @DatabaseField(columnName = "creatorName")
  private String _creatorName;
  
  /** 製品が無料かどうか */
  @DatabaseField(columnName = "isFree")
  private boolean _isFree;

  /** 製品が Trial 製品かどうか */
  @DatabaseField(columnName = "isTrial")
  private boolean _isTrial;
  
  //=============================================================
  //  Getters / Setters
  //=============================================================
  public String getType() {
    return _type; 
  }
  
  public void setType(final String type) {
    _type = type;
  }

  public String getName() {
    return _name;
  }

  public void setName(final String name) {
    _name = name;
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
  
  public boolean isBookmarked() {
    return _bookmarked;
  }

  public void setBookmarked(final boolean bookmarked) {
    _bookmarked = bookmarked;
  }

  public Date getDownload() {
    return _download;
  }

  public void setDownload(final Date download) {
    _download = download;
  }

  public String getProductId() {
    return _productId;
  }

  public void setProductId(final String productId) {
    _productId = productId;
  }
  
  public String getProductName() {
    return _productName;
  }

  public void setProductName(final String productName) {
    _productName = productName;
  }

  public String getCreatorId() {
    return _creatorId;
  }
  
  public void setCreatorId(final String creatorId) {
    _creatorId = creatorId;
  }
  
  public String getCreatorName() {
    return _creatorName;
  }

  public void setCreatorName(final String creatorName) {
    _creatorName = creatorName;
  }
  
  public boolean isFree() {
    return _isFree;
  }

  public void setIsFree(final boolean isFree) {
    _isFree = isFree;
  }
  
  public boolean isTrial() {
    return _isTrial;
  }

  public void setIsTrial(final boolean isTrial) {
    _isTrial = isTrial;
  }
  
  //=============================================================
  //  Public Methods  
  //=============================================================
  @Override
  public HashMap<String, Object> dictionary() {
    // Starting from the base map keeps the parent's keys, and the puts below are added to it; a
    // key of the same name would be overwritten.
    HashMap<String, Object> dic = super.dictionary();
    dic.put("type", _type);
    dic.put("name", _name);
    dic.put("create", _create);
    dic.put("update", _update);
    // The key is the lowercase "lastaccess", while the column is "lastAccess". setValues reads the
    // same lowercase spelling, so the two methods must change together.
    dic.put("lastaccess", _lastAccess);
    dic.put("useDate", _useDate);
    // The primitive flags are boxed to Boolean here, which is the type setValues casts them back
    // to.
    dic.put("bookmarked", _bookmarked);
    dic.put("download", _download);
    dic.put("productId", _productId);
    dic.put("productName", _productName);
    dic.put("creatorId", _creatorId);
    dic.put("creatorName", _creatorName);
    dic.put("isFree", _isFree);
    dic.put("isTrial", _isTrial);
    return dic;
  }

  @Override
  public void setValues(HashMap<String, Object> dic) {
    // Restores the base-class state first, from the same map that dictionary filled.
    super.setValues(dic);
    // An absent object key only leaves its field null. Each present value must already have the
    // field's type, or the cast throws ClassCastException.
    this._type = (String) dic.get("type");
    this._name = (String) dic.get("name");
    this._create = (Date) dic.get("create");
    this._update = (Date) dic.get("update");
    this._lastAccess = (Date) dic.get("lastaccess");
    this._useDate = (Date) dic.get("useDate");
    // Unboxing the cast requires a non-null Boolean under "bookmarked", "isFree" and "isTrial". An
    // absent key throws NullPointerException.
    this._bookmarked = (Boolean)dic.get("bookmarked");
    this._download = (Date) dic.get("download"); 
    this._productId = (String) dic.get("productId");
    this._productName = (String) dic.get("productName");
    this._creatorId = (String) dic.get("creatorId");
    this._creatorName = (String) dic.get("creatorName");
    this._isFree = (Boolean)dic.get("isFree");
    this._isTrial = (Boolean)dic.get("isTrial");
  }

  public void setValuesForSync(HashMap<String, Object> dic)
  {
    // Unlike setValues, this method does not pass the map to the base class. Only the entity id is
    // set, from "cdEntityId".
    this.setEntityId((String)dic.get("cdEntityId"));
    this._type = (String)dic.get("cdType");
    this._name = (String)dic.get("cdName");
    
    Double dval;
    
    // Each date arrives as a number. An absent or non-numeric value becomes null, and any other
    // value goes through DmUtils.dateFromNumber, so a date that dictionaryForSync sent as null
    // comes back as a null field.
    dval = DmMetaDataEntityUtils.getDoubleFromDictionary(dic, "cdCreate");
    Date create = DmMetaDataEntityUtils.getDateFromDoubleIfNullAsNull(dval);
    dval = DmMetaDataEntityUtils.getDoubleFromDictionary(dic, "cdUpdate");
    Date update = DmMetaDataEntityUtils.getDateFromDoubleIfNullAsNull(dval);
    dval = DmMetaDataEntityUtils.getDoubleFromDictionary(dic, "cdLastaccess");
    Date lastAccess = DmMetaDataEntityUtils.getDateFromDoubleIfNullAsNull(dval);
    dval = DmMetaDataEntityUtils.getDoubleFromDictionary(dic, "cdUseDate");
    Date useDate = DmMetaDataEntityUtils.getDateFromDoubleIfNullAsNull(dval);
    dval = DmMetaDataEntityUtils.getDoubleFromDictionary(dic, "cdDownload");
    Date download = DmMetaDataEntityUtils.getDateFromDoubleIfNullAsNull(dval);
    
    this._create = create;
    this._update = update;
    this._lastAccess = lastAccess;
    this._useDate = useDate;
    // The flags are passed to CmUtils.toBool as raw objects rather than cast, so the Integer type
    // that dictionaryForSync writes is not required here.
    this._bookmarked = CmUtils.toBool((Object)dic.get("cdBookmarked"));
    this._download = download;

    this._productId = (String) dic.get("cdProductId");
    this._productName = (String) dic.get("cdProductName");
    this._creatorId = (String) dic.get("cdCreatorId");
    this._creatorName = (String) dic.get("cdCreatorName");
    this._isFree = CmUtils.toBool((Object)dic.get("cdIsFree"));
    this._isTrial = CmUtils.toBool((Object)dic.get("cdIsTrial"));
    
    return;
  }
  
  public HashMap<String, Object> dictionaryForSync()
  {
    // Builds a fresh map rather than starting from super.dictionary(), so only the cd-prefixed
    // keys below are sent.
    HashMap<String, Object> dic = new HashMap<String, Object>();
    dic.put("cdEntityId", this.getEntityId());  // FIXME: entityId の フォーマットに問題なければ
    dic.put("cdType", _type);
    dic.put("cdName", _name);
    // Create and update pass false, so they are always converted through DmUtils.dateAsNumber and
    // never turned into null by the epoch check.
    dic.put("cdCreate", DmMetaDataEntityUtils.getDoubleFromDate(_create, false));
    dic.put("cdUpdate", DmMetaDataEntityUtils.getDoubleFromDate(_update, false));
    // These three dates pass true. A null date, or one not after DmUtils.UNIX_EPOCH, is sent as
    // null. For example, a lastAccess equal to the epoch leaves as null, and setValuesForSync then
    // restores it as a null field, not as the epoch.
    dic.put("cdLastaccess", DmMetaDataEntityUtils.getDoubleFromDate(_lastAccess, true));
    dic.put("cdUseDate", DmMetaDataEntityUtils.getDoubleFromDate(_useDate, true));
    // Flags go out as Integer 1 or 0, so a true _bookmarked becomes 1.
    dic.put("cdBookmarked", (_bookmarked) ? 1 : 0);
    dic.put("cdDownload", DmMetaDataEntityUtils.getDoubleFromDate(_download, true));
    dic.put("cdProductId", _productId);
    dic.put("cdProductName", _productName);
    dic.put("cdCreatorId", _creatorId);
    dic.put("cdCreatorName", _creatorName);
    dic.put("cdIsFree", (_isFree) ? 1 : 0);
    dic.put("cdIsTrial", (_isTrial) ? 1 : 0);
    
    return dic;
  }
  
  //=============================================================
  //  SORT_KEY_XXXs
  //=============================================================
  /**
   * 個々のプロパティに対する識別子
   */
  public static final int SORT_KEY_ENTITY_ID = 0;
  public static final int SORT_KEY_TYPE = 1;
  public static final int SORT_KEY_NAME = 2;
  public static final int SORT_KEY_CREATE = 3;
  public static final int SORT_KEY_UPDATE = 4;
  public static final int SORT_KEY_LASTACCESS = 5;
  public static final int SORT_KEY_USE_DATE = 6;
  public static final int SORT_KEY_BOOKMARKED = 7;
  public static final int SORT_KEY_DOWNLOAD = 8;
  public static final int SORT_KEY_PRODUCT_ID = 9;
  public static final int SORT_KEY_PRODUCT_NAME = 10;
  public static final int SORT_KEY_CREATOR_ID = 11;
  public static final int SORT_KEY_CREATOR_NAME = 12;
  public static final int SORT_KEY_IS_FREE = 13;
  public static final int SORT_KEY_IS_TRIAL = 14;

  /**
   * Maps a SORT_KEY value from 0 to 14 to the property name it stands for. Any other number
   * reaches default and returns null, so callers must handle null. The names follow the column
   * names: SORT_KEY_LASTACCESS (5) gives "lastAccess", and SORT_KEY_ENTITY_ID (0) gives
   * "entityId".
   */
  public static String sortKeyItemOfObject(final int sortKey)
  {
    String name = null;
    
    // Each case assigns a name and then breaks; without the break, execution would fall through
    // and a later case would replace the name.
    switch(sortKey) {
      case SORT_KEY_ENTITY_ID:
        name = "entityId";
        break;
      case SORT_KEY_TYPE:
        name = "type";
        break;
      case SORT_KEY_NAME:
        name = "name";
        break;
      case SORT_KEY_CREATE:
        name = "create";
        break;
      case SORT_KEY_UPDATE:
        name = "update";
        break;
      case SORT_KEY_LASTACCESS:
        name = "lastAccess";
        break;
      case SORT_KEY_USE_DATE:
        name = "useDate";
        break;
      case SORT_KEY_BOOKMARKED:
        name = "bookmarked";
        break;
      case SORT_KEY_DOWNLOAD:
        name = "download";
        break;
      case SORT_KEY_PRODUCT_ID:
        name = "productId";
        break;
      case SORT_KEY_PRODUCT_NAME:
        name = "productName";
        break;
      case SORT_KEY_CREATOR_ID:
        name = "creatorId";
        break;
      case SORT_KEY_CREATOR_NAME:
        name = "creatorName";
        break;
      case SORT_KEY_IS_FREE:
        name = "isFree";
        break;
      case SORT_KEY_IS_TRIAL:
        name = "isTrial";
        break;
      default:
        break;
    }
    
    return name;
  }
  
}
