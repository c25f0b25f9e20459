/*
 * Stores a document's descriptive metadata, namely title, type, MIME type, three timestamps and
 * two flags, as a row of the DmDocumentMetaData table. dictionary() and setValues() convert it to
 * and from a string-keyed map built on top of the base class's map. The static sortKeyItem methods
 * supply column names that callers can order by. Map keys and column names match except for the
 * last-access value.
 */
package com.zenvitec.dm.impl.metadata.entity;

import com.j256.ormlite.field.DatabaseField;
import com.j256.ormlite.table.DatabaseTable;
import com.zenvitec.dm.fw.metadata.DmManagedObjectBase;

import java.util.Date;
import java.util.HashMap;

@DatabaseTable(tableName = "DmDocumentMetaData")
public class DmDocumentMetaData extends DmManagedObjectBase  {

	@DatabaseField(columnName = "create")
	private Date _create;

	@DatabaseField(columnName = "lastAccess")
	private Date _lastAccess;

	@DatabaseField(columnName = "templateFlg")
	private boolean _templateFlg;

	@DatabaseField(columnName = "title")
	private String _title;

	@DatabaseField(columnName = "type")
	private String _type;
	
	@DatabaseField(columnName = "update")
	private Date _update;

	@DatabaseField(columnName = "hasFrontCover")
	private boolean _hasFrontCover;

	@DatabaseField(columnName = "mimeType")
	private String _mimeType;
	
	/**
	 * Left empty because ORMLite only needs a no-argument constructor to build instances from
	 * rows.
	 */
	public DmDocumentMetaData() {

	}

	public Date getCreate() {
		return _create;
	}

	public void setCreate(Date create) {
		_create = create;
	}

	public Date getLastAccess() {
		return _lastAccess;
	}

	public void setLastAccess(Date lastAccess) {
		_lastAccess = lastAccess;
	}

	public boolean getTemplateFlg() {
		return _templateFlg;
	}

	public void setTemplateFlg(boolean templateFlg) {
		_templateFlg = templateFlg;
	}

	public String getTitle() {
		return _title;
	}

	public void setTitle(String title) {
		_title = title;
	}

	public String getType() {
		return _type;
	}

	public void setType(String type) {
		_type = type;
	}

	public Date getUpdate() {
		return _update;
	}

	public void setUpdate(Date update) {
		_update = update;
	}

	public boolean hasFrontCover() {
		return _hasFrontCover;
	}

	public void setHasFrontCover(boolean hasFrontCover) {
		_hasFrontCover = hasFrontCover;
	}

	public String getMimeType() {
		return _mimeType;
	}

    public void setMimeType(String mimeType) {
		_mimeType = mimeType;
	}

	public HashMap<String, Object> dictionary() {

		HashMap<String, Object> dic = super.dictionary();

		dic.put("create", _create);
		// The map key is "lastaccess" while the column is "lastAccess". setValues reads the
		// lower-case spelling, so a rename must change both places together.
		dic.put("lastaccess", _lastAccess);
		dic.put("templateFlg", _templateFlg);
		dic.put("title", _title);
		dic.put("type", _type);
		dic.put("update", _update);
		dic.put("hasFrontCover", _hasFrontCover);
		dic.put("mimeType", _mimeType);

		return dic;
	}

	public void setValues(HashMap<String, Object> dic) {

		super.setValues(dic);

		// The two flags are unboxed from Boolean, so the map must hold a Boolean under
		// "templateFlg" and "hasFrontCover"; a missing key throws NullPointerException. The string
		// and date entries may be null.
		_create = (Date) dic.get("create");
		_lastAccess = (Date) dic.get("lastaccess");
		_templateFlg = (Boolean) dic.get("templateFlg");
		_title = (String) dic.get("title");
		_type = (String) dic.get("type");
		_update = (Date) dic.get("update");
		_hasFrontCover = (Boolean) dic.get("hasFrontCover");
		_mimeType = (String) dic.get("mimeType");

	}
    public static String sortKeyItemOfDateTime1() {
        return "create";
    }
    
    public static String sortKeyItemOfDateTime2() {
        return "update";
    }
    
    public static String sortKeyItemOfString() {
        return "title";
    }

}
