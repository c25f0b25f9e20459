/*
 * Describes one library background image as a row of DmLibraryBgImageMetaData: naming, product and
 * creator details, usage dates, flags, and paper and print dimensions. Two map formats exist.
 * dictionary() and setValues() use plain keys on top of the base class's map. dictionaryForSync()
 * and setValuesForSync() use a separate "cd"-prefixed format in which dates travel as doubles and
 * flags as 1/0 integers. sortKeyItemOfObject translates the SORT_KEY constants into column names
 * for callers that order results. Each format is read by the method that mirrors its writer, so
 * keys must change in pairs.
 */
package com.zenvitec.dm.impl.metadata.entity;

import com.j256.ormlite.field.DatabaseField;
import com.j256.ormlite.table.DatabaseTable;
import com.zenvitec.dm.fw.metadata.DmManagedObjectBase;

import java.util.Date;
import java.util.HashMap;

@DatabaseTable(tableName = "DmLibraryBgImageMetaData")
public class DmLibraryBgImageMetaData extends DmManagedObjectBase  {
    
    /**
     * These are the sort-key codes 0 to 14 accepted by sortKeyItemOfObject. Only the fields up to
     * isTrial have a code, so index, isSheet, keyword, repeatType and the dimensions cannot be
     * chosen this way.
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

	@DatabaseField(columnName = "type")
	private String _type;

	@DatabaseField(columnName = "name")
	private String _name;

	@DatabaseField(columnName = "create")
	private Date _create;

	@DatabaseField(columnName = "update")
	private Date _update;

	@DatabaseField(columnName = "lastAccess")
	private Date _lastAccess;

	@DatabaseField(columnName = "useDate")
	private Date _useDate;

	@DatabaseField(columnName = "bookmarked")
	private boolean _bookmarked;

	@DatabaseField(columnName = "download")
	private Date _download;

	@DatabaseField(columnName = "productId")
	private String _productId;

	@DatabaseField(columnName = "productName")
	private String _productName;

	@DatabaseField(columnName = "creatorId")
	private String _creatorId;

	@DatabaseField(columnName = "creatorName")
	private String _creatorName;

	@DatabaseField(columnName = "isFree")
	private boolean _isFree;

	@DatabaseField(columnName = "isTrial")
	private boolean _isTrial;
	
	@DatabaseField(columnName = "index")
	private int _index;
	
	@DatabaseField(columnName = "isSheet")
	private boolean _isSheet;
	
	@DatabaseField(columnName = "keyword")
	private String _keyword;
	
	@DatabaseField(columnName = "repeatType")
	private String _repeatType;
	
	/**
	 * The four dimensions are boxed Double, so unlike the int and boolean fields they can be null.
	 * Both map formats copy them without unboxing.
	 */
	@DatabaseField(columnName = "paperWidth")
	private Double _paperWidth;
	
	@DatabaseField(columnName = "paperHeight")
	private Double _paperHeight;
	
	@DatabaseField(columnName = "printWidth")
	private Double _printWidth;
	
	@DatabaseField(columnName = "printHeight")
	private Double _printHeight;
	
	/**
	 * ORMLite creates instances through this no-argument constructor before it fills the fields
	 * from a row.
	 */
	public DmLibraryBgImageMetaData() {
		super();
	}
		
	public String getType() { return _type; }
	public void setType(String type) { _type = type; }
	
	public String getName() { return _name; }
	public void setName(String name) { _name = name; }

	public Date getCreate() { return _create; }
	public void setCreate(Date create) { _create = create; }

	public Date getUpdate() { return _update; }
	public void setUpdate(Date update) { _update = update; }

	public Date getLastAccess() { return _lastAccess; }
	public void setLastAccess(Date lastAccess) { _lastAccess = lastAccess; }

	public Date getUseDate() { return _useDate; }
	public void setUseDate(Date useDate) { _useDate = useDate; }

	public boolean isBookmarked() { return _bookmarked; }
	public void setBookmarked(boolean bookmarked) { _bookmarked = bookmarked; }

	public Date getDownload() { return _download; }
	public void setDownload(Date download) { _download = download; }

	public String getProductId() { return _productId; }
	public void setProductId(String productId) { _productId = productId; }

	public String getProductName() { return _productName; }
	public void setProductName(String productName) { _productName = productName; }

	public String getCreatorId() { return _creatorId; }
	public void setCreatorId(String creatorId) { _creatorId = creatorId; }
	
	public String getCreatorName() { return _creatorName; }
	public void setCreatorName(String creatorName) { _creatorName = creatorName; }
	
	public boolean isFree() { return _isFree; }
	public void setIsFree(boolean isFree) { _isFree = isFree; }
	
	public boolean isTrial() { return _isTrial; }
	public void setIsTrial(boolean isTrial) { _isTrial = isTrial; }
	
	public int index() { return _index; }
	public void setIndex(int index) { _index = index; }
	
	public boolean isSheet() { return _isSheet; }
	public void setIsSheet(boolean isSheet) { _isSheet = isSheet; }
	
	public String keyword() { return _keyword; }
	public void setKeyword(String keyword) { _keyword = keyword; }
	
	public String repeatType() { return _repeatType; }
	public void setRepeatType(String repeatType) { _repeatType = repeatType; }
	
	public Double paperWidth() { return _paperWidth; }
	public void setPaperWidth(Double paperWidth) { _paperWidth = paperWidth; }
	
	public Double paperHeight() { return _paperHeight; }
	public void setPaperHeight(Double paperHeight) { _paperHeight = paperHeight; }
	
	public Double printWidth() { return _printWidth; }
	public void setPrintWidth(Double printWidth) { _printWidth = printWidth; }
	
	public Double printHeight() { return _printHeight; }
	public void setPrintHeight(Double printHeight) { _printHeight = printHeight; }

	public HashMap<String, Object> dictionary() {
		HashMap<String, Object> dic = super.dictionary();
		
		dic.put("type", _type);
		dic.put("name", _name);
		dic.put("create", _create);
		dic.put("update", _update);
		// The map key is "lastaccess" while the column and sort key are "lastAccess". setValues
		// reads the same lower-case spelling.
		dic.put("lastaccess", _lastAccess);
		dic.put("useDate", _useDate);
		dic.put("bookmarked", _bookmarked);
		dic.put("download", _download);
		dic.put("productId", _productId);
		dic.put("productName", _productName);
		dic.put("creatorId", _creatorId);
		dic.put("creatorName", _creatorName);
		dic.put("isFree", _isFree);
		dic.put("isTrial", _isTrial);
		dic.put("index", _index);
		dic.put("isSheet", _isSheet);
		dic.put("keyword", _keyword);
		dic.put("repeatType", _repeatType);
		dic.put("paperWidth", _paperWidth);
		dic.put("paperHeight", _paperHeight);
		dic.put("printWidth", _printWidth);
		dic.put("printHeight", _printHeight);
		
		return dic;
	}
	
	/**
	 * The booleans and index are unboxed, so the map must hold Boolean values under "bookmarked",
	 * "isFree", "isTrial" and "isSheet", and an Integer under "index". A missing key throws
	 * NullPointerException. Strings, dates and the Double dimensions may be null.
	 */
	public void setValues(HashMap<String, Object> dic) {
		super.setValues(dic);
		
		_type = (String)dic.get("type");
		_name = (String)dic.get("name");
		_create = (Date)dic.get("create");
		_update = (Date)dic.get("update");
		_lastAccess = (Date)dic.get("lastaccess");
		_useDate = (Date)dic.get("useDate");
		_bookmarked = (Boolean)dic.get("bookmarked");
		_download = (Date)dic.get("download");
		_productId = (String)dic.get("productId");
		_productName = (String)dic.get("productName");
		_creatorId = (String)dic.get("creatorId");
		_creatorName = (String)dic.get("creatorName");
		_isFree = (Boolean)dic.get("isFree");
		_isTrial = (Boolean)dic.get("isTrial");
		_index = (Integer)dic.get("index");
		_isSheet = (Boolean)dic.get("isSheet");
		_keyword = (String)dic.get("keyword");
		_repeatType = (String)dic.get("repeatType");
		_paperWidth = (Double)dic.get("paperWidth");
		_paperHeight = (Double)dic.get("paperHeight");
		_printWidth = (Double)dic.get("printWidth");
		_printHeight = (Double)dic.get("printHeight");
	}
	
	/**
	 * Reads the sync-format map that dictionaryForSync writes. It does not call super.setValues,
	 * so the only base-class state it sets is the entity id, taken from "cdEntityId".
	 */
	public void setValuesForSync(HashMap<String, Object> dic) {
		setEntityId((String)dic.get("cdEntityId"));
		_type = (String)dic.get("cdType");
		_name = (String)dic.get("cdName");
		// Each date arrives as a number. It is read through getDoubleFromDictionary first and then
		// turned into a Date by getDateFromDoubleIfNullAsNull below.
		Double cdCreate = DmMetaDataEntityUtils.getDoubleFromDictionary(dic, "cdCreate");
		Double cdUpdate = DmMetaDataEntityUtils.getDoubleFromDictionary(dic, "cdUpdate");
		Double cdLastAccess = DmMetaDataEntityUtils.getDoubleFromDictionary(dic, "cdLastaccess");
		Double cdUseData = DmMetaDataEntityUtils.getDoubleFromDictionary(dic, "cdUseDate");
		Double cdDownload = DmMetaDataEntityUtils.getDoubleFromDictionary(dic, "cdDownload");
		_create = DmMetaDataEntityUtils.getDateFromDoubleIfNullAsNull(cdCreate);
		_update = DmMetaDataEntityUtils.getDateFromDoubleIfNullAsNull(cdUpdate);
		_lastAccess = DmMetaDataEntityUtils.getDateFromDoubleIfNullAsNull(cdLastAccess);
		_useDate = DmMetaDataEntityUtils.getDateFromDoubleIfNullAsNull(cdUseData);
		// Flags arrive as integers, and any non-zero value means true: cdBookmarked 1 gives true
		// and 0 gives false. The Integer is unboxed, so a missing key throws NullPointerException.
		// The same holds for cdIsFree, cdIsTrial and cdIndex.
		_bookmarked = ((Integer)dic.get("cdBookmarked")) != 0;
		_download = DmMetaDataEntityUtils.getDateFromDoubleIfNullAsNull(cdDownload);
		_productId = (String)dic.get("cdProductId");
		_productName = (String)dic.get("cdProductName");
		_creatorId = (String)dic.get("cdCreatorId");
		_creatorName = (String)dic.get("cdCreatorName");
		_isFree = ((Integer)dic.get("cdIsFree")) != 0;
		_isTrial = ((Integer)dic.get("cdIsTrial")) != 0;
		_index = (Integer)dic.get("cdIndex");
		// Unlike the other flags, cdIsSheet is checked for null first, so a map without it yields
		// false instead of throwing.
		Integer cdIsSheet = (Integer)dic.get("cdIsSheet");
		_isSheet = cdIsSheet != null && cdIsSheet != 0;
		_keyword = (String)dic.get("cdKeyword");
		_repeatType = (String)dic.get("cdRepeatType");
		// The dimensions are cast directly to Double, so the map must hold Double values here, not
		// Integer or Float, or else null.
		_paperWidth = (Double)dic.get("cdPaperWidth");
		_paperHeight = (Double)dic.get("cdPaperHeight");
		_printWidth = (Double)dic.get("cdPrintWidth");
		_printHeight = (Double)dic.get("cdPrintHeight");
	}
	
	/**
	 * Builds a fresh map rather than extending super.dictionary(), so the entity id is the only
	 * base-class value included. The keys match the ones setValuesForSync reads.
	 */
	public HashMap<String, Object> dictionaryForSync() {
	    HashMap<String, Object> dic = new HashMap<String, Object>();
	    
	    dic.put("cdEntityId", getEntityId());
	    dic.put("cdType", _type);
	    dic.put("cdName", _name);
	    // The second argument to getDoubleFromDate is false for create and update but true for
	    // lastaccess, useDate and download. The two groups therefore go through the helper with
	    // different settings; keep that split when adding dates.
	    dic.put("cdCreate", DmMetaDataEntityUtils.getDoubleFromDate(_create, false));
	    dic.put("cdUpdate", DmMetaDataEntityUtils.getDoubleFromDate(_update, false));
	    dic.put("cdLastaccess", DmMetaDataEntityUtils.getDoubleFromDate(_lastAccess, true));
	    dic.put("cdUseDate", DmMetaDataEntityUtils.getDoubleFromDate(_useDate, true));
	    // Booleans are written as 1 or 0 so that the non-zero test in setValuesForSync restores
	    // them: true becomes 1 and reads back as true.
	    dic.put("cdBookmarked", _bookmarked ? 1 : 0);
	    dic.put("cdDownload", DmMetaDataEntityUtils.getDoubleFromDate(_download, true));
	    dic.put("cdProductId", _productId);
	    dic.put("cdProductName", _productName);
	    dic.put("cdCreatorId", _creatorId);
	    dic.put("cdCreatorName", _creatorName);
	    dic.put("cdIsFree", _isFree ? 1 : 0);
	    dic.put("cdIsTrial", _isTrial ? 1 : 0);
	    dic.put("cdIndex", _index);
	    dic.put("cdIsSheet", _isSheet ? 1 : 0);
	    dic.put("cdKeyword", _keyword);
	    dic.put("cdRepeatType", _repeatType);
	    dic.put("cdPaperWidth", _paperWidth);
	    dic.put("cdPaperHeight", _paperHeight);
	    dic.put("cdPrintWidth", _printWidth);
	    dic.put("cdPrintHeight", _printHeight);
	    
	    return dic;
	}
	
	/**
	 * Maps a SORT_KEY code to its column name. For example, SORT_KEY_LASTACCESS (5) gives
	 * "lastAccess" and SORT_KEY_IS_TRIAL (14) gives "isTrial". A code outside 0 to 14 matches no
	 * case and returns null, so callers must handle a null result.
	 */
	public static String sortKeyItemOfObject(int sortKey) {
        String ret = null;
        switch (sortKey) {
        case SORT_KEY_ENTITY_ID:
            ret = "entityId";
            break;
        case SORT_KEY_TYPE:
            ret = "type";
            break;
        case SORT_KEY_NAME:
            ret = "name";
            break;
        case SORT_KEY_CREATE:
            ret = "create";
            break;
        case SORT_KEY_UPDATE:
            ret = "update";
            break;
        case SORT_KEY_LASTACCESS:
            // Returns the column spelling "lastAccess", not the "lastaccess" map key that
            // dictionary() uses.
            ret = "lastAccess";
            break;
        case SORT_KEY_USE_DATE:
            ret = "useDate";
            break;
        case SORT_KEY_BOOKMARKED:
            ret = "bookmarked";
            break;
        case SORT_KEY_DOWNLOAD:
            ret = "download";
            break;
        case SORT_KEY_PRODUCT_ID:
            ret = "productId";
            break;
        case SORT_KEY_PRODUCT_NAME:
            ret = "productName";
            break;
        case SORT_KEY_CREATOR_ID:
            ret = "creatorId";
            break;
        case SORT_KEY_CREATOR_NAME:
            ret = "creatorName";
            break;
        case SORT_KEY_IS_FREE:
            ret = "isFree";
            break;
        case SORT_KEY_IS_TRIAL:
            ret = "isTrial";
            break;
        }
        
        return ret;
	}
	
}
