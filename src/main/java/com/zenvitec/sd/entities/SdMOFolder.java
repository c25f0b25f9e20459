/*
 * Maps one folder row through ORMLite, with absPath, name and depth indexed for lookups. Each
 * locally changeable part has its own flag: updateFlag for the folder and childrenOrderUpdateFlag
 * for its subfolder order, both defaulting to 0 in the database. childrenOrderOrigin holds the
 * order last agreed with the server. The drive sync uploads flagged rows, then clears the flags
 * and copies childrenOrder into childrenOrderOrigin. While either flag is set, it leaves the row
 * out of a download merge. Dates are stored as long milliseconds.
 */
package com.zenvitec.sd.entities;

import com.j256.ormlite.field.DataType;
import com.j256.ormlite.field.DatabaseField;
import com.j256.ormlite.table.DatabaseTable;

import java.util.Date;

/**
 * A folder of a drive. Its absPath ("/a/b/") is the path of tag names, and childrenOrder keeps
 * the order of its subfolder names in the same form.
 */
@DatabaseTable(tableName = "SdMOFolder")
public class SdMOFolder extends SdManagedObject {
	/**
	 * ORMLite builds rows it reads through this no-argument constructor.
	 */
	public SdMOFolder() {
		super();
	}

	// absPath: /folders@absPath
	@DatabaseField(columnName = "f_absPath", index = true)
	private String m_absPath;

	// name: last tag name of absPath
	@DatabaseField(columnName = "f_name", index = true)
	private String m_name;

	// depth: number of tags in absPath, 0 for the root
	@DatabaseField(columnName = "f_depth", index = true)
	private Integer m_depth;

	// childrenOrder: /folders@childrenOrder
	@DatabaseField(columnName = "f_childrenOrder")
	private String m_childrenOrder;

	// childrenOrderOrigin: childrenOrder as last received from the server
	@DatabaseField(columnName = "f_childrenOrderOrigin")
	private String m_childrenOrderOrigin;

	// childrenOrderUpdate
	@DatabaseField(columnName = "f_childrenOrderUpdate", dataType = DataType.DATE_LONG)
	private Date m_childrenOrderUpdate;

	// childrenOrderUpdateFlag: childrenOrder changed locally and not yet sent
	@DatabaseField(columnName = "f_childrenOrderUpdateFlag", defaultValue = "0", index = true)
	private Boolean m_childrenOrderUpdateFlag;

	// revision: /folders@revision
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

	public String getAbsPath() {
		return m_absPath;
	}

	/**
	 * Nothing here derives name or depth from the path; the caller sets all three together, as the
	 * drive sync's folder merge does.
	 */
	public void setAbsPath(String value) {
		this.m_absPath = value;
	}

	public String getName() {
		return m_name;
	}

	public void setName(String value) {
		this.m_name = value;
	}

	public Integer getDepth() {
		return m_depth;
	}

	public void setDepth(Integer value) {
		this.m_depth = value;
	}

	public String getChildrenOrder() {
		return m_childrenOrder;
	}

	/**
	 * Only stores the string; the caller marks it for upload by setting childrenOrderUpdateFlag.
	 */
	public void setChildrenOrder(String value) {
		this.m_childrenOrder = value;
	}

	public String getChildrenOrderOrigin() {
		return m_childrenOrderOrigin;
	}

	public void setChildrenOrderOrigin(String value) {
		this.m_childrenOrderOrigin = value;
	}

	public Date getChildrenOrderUpdate() {
		return m_childrenOrderUpdate;
	}

	public void setChildrenOrderUpdate(Date value) {
		this.m_childrenOrderUpdate = value;
	}

	public Boolean getChildrenOrderUpdateFlag() {
		return m_childrenOrderUpdateFlag;
	}

	public void setChildrenOrderUpdateFlag(Boolean value) {
		this.m_childrenOrderUpdateFlag = value;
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
