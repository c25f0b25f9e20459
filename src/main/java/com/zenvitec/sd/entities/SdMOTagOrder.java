/*
 * Keeps a drive's tag display order in one ORMLite row, with the names in the same slash form as a
 * folder path: "/a/b/" puts a before b. The drive sync uploads the order while updateFlag is set
 * and ignores the server's order until the flag is cleared. The update date is stored as long
 * milliseconds, and the flag column has no index.
 */
package com.zenvitec.sd.entities;

import com.j256.ormlite.field.DataType;
import com.j256.ormlite.field.DatabaseField;
import com.j256.ormlite.table.DatabaseTable;

import java.util.Date;

/**
 * The display order of a drive's tags, one row with the id "/".
 */
@DatabaseTable(tableName = "SdMOTagOrder")
public class SdMOTagOrder extends SdManagedObject {
	public SdMOTagOrder() {
		super();
	}

	// id: "/"
	@DatabaseField(columnName = "f_id", index = true)
	private String m_id;

	// tagOrder: tag names as a path, "/a/b/"
	@DatabaseField(columnName = "f_tagOrder")
	private String m_tagOrder;

	// update
	@DatabaseField(columnName = "f_update", dataType = DataType.DATE_LONG)
	private Date m_update;

	// updateFlag: changed locally and not yet sent
	@DatabaseField(columnName = "f_updateFlag", defaultValue = "0")
	private Boolean m_updateFlag;

	public String getId() {
		return m_id;
	}

	public void setId(String value) {
		this.m_id = value;
	}

	public String getTagOrder() {
		return m_tagOrder;
	}

	public void setTagOrder(String value) {
		this.m_tagOrder = value;
	}

	public Date getUpdate() {
		return m_update;
	}

	public void setUpdate(Date value) {
		this.m_update = value;
	}

	public Boolean getUpdateFlag() {
		return m_updateFlag;
	}

	public void setUpdateFlag(Boolean value) {
		this.m_updateFlag = value;
	}
}
