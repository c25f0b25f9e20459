/*
 * ORMLite row that holds search data for one id: an Integer type, a last-update date, and the data
 * itself as one string column.
 */
package com.zenvitec.sd.entities;

import com.j256.ormlite.field.DataType;
import com.j256.ormlite.field.DatabaseField;
import com.j256.ormlite.table.DatabaseTable;

import java.util.Date;

@DatabaseTable(tableName = "SdMODocumentSearchData")
public class SdMODocumentSearchData extends SdManagedObject {
	/**
	 * ORMLite needs this no-argument constructor to build objects when it loads rows.
	 */
	public SdMODocumentSearchData() {
		super();
	}

	// id
	@DatabaseField(columnName = "f_id", index = true)
	private String m_id;

	// type
	@DatabaseField(columnName = "f_type")
	private Integer m_type;

	// lastUpdate
	@DatabaseField(columnName = "f_lastUpdate", dataType = DataType.DATE_LONG)
	private Date m_lastUpdate;

	// data
	@DatabaseField(columnName = "f_data")
	private String m_data;

	/**
	 * The data sits in a single unindexed string column and is read and written as a whole.
	 */
	public String getData() {
		return m_data;
	}

	public void setData(String value) {
		this.m_data = value;
	}

	public String getId() {
		return m_id;
	}

	public void setId(String value) {
		this.m_id = value;
	}

	/**
	 * Stored with DATE_LONG as milliseconds, with no index on the column.
	 */
	public Date getLastUpdate() {
		return m_lastUpdate;
	}

	public void setLastUpdate(Date value) {
		this.m_lastUpdate = value;
	}

	/**
	 * An Integer with no column default, so it can be null; check before unboxing.
	 */
	public Integer getType() {
		return m_type;
	}

	public void setType(Integer value) {
		this.m_type = value;
	}
}
