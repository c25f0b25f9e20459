/*
 * Maps one tag row through ORMLite; the indexed name column is used for lookups, color is an
 * Integer, and the update date is stored as long milliseconds. updateFlag and deleteFlag both
 * default to 0. The drive sync uploads flagged tags and drops the row once a deleted tag is sent.
 * While a local change waits to be sent, it leaves the tag untouched when merging the server's
 * version.
 */
package com.zenvitec.sd.entities;

import com.j256.ormlite.field.DataType;
import com.j256.ormlite.field.DatabaseField;
import com.j256.ormlite.table.DatabaseTable;

import java.util.Date;

/**
 * A tag of a drive with its display color.
 */
@DatabaseTable(tableName = "SdMOTag")
public class SdMOTag extends SdManagedObject {
	/**
	 * ORMLite creates tag rows it reads through this no-argument constructor.
	 */
	public SdMOTag() {
		super();
	}

	// name: /tags@name
	@DatabaseField(columnName = "f_name", index = true)
	private String m_name;

	// color: /tags@color
	@DatabaseField(columnName = "f_color")
	private Integer m_color;

	// revision: /tags@revision
	@DatabaseField(columnName = "f_revision")
	private String m_revision;

	// update
	@DatabaseField(columnName = "f_update", dataType = DataType.DATE_LONG)
	private Date m_update;

	// updateFlag: changed locally and not yet sent
	@DatabaseField(columnName = "f_updateFlag", defaultValue = "0", index = true)
	private Boolean m_updateFlag;

	// deleteFlag
	@DatabaseField(columnName = "f_deleteFlag", defaultValue = "0", index = true)
	private Boolean m_deleteFlag;

	public String getName() {
		return m_name;
	}

	public void setName(String value) {
		this.m_name = value;
	}

	public Integer getColor() {
		return m_color;
	}

	public void setColor(Integer value) {
		this.m_color = value;
	}

	public String getRevision() {
		return m_revision;
	}

	public void setRevision(String value) {
		this.m_revision = value;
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

	public Boolean getDeleteFlag() {
		return m_deleteFlag;
	}

	public void setDeleteFlag(Boolean value) {
		this.m_deleteFlag = value;
	}
}
