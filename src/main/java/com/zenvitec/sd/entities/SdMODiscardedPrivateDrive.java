/*
 * ORMLite row that records a discarded private drive by its string id, kept in the indexed f_id
 * column.
 */
package com.zenvitec.sd.entities;

import com.j256.ormlite.field.DatabaseField;
import com.j256.ormlite.table.DatabaseTable;

@DatabaseTable(tableName = "SdMODiscardedPrivateDrive")
public class SdMODiscardedPrivateDrive extends SdManagedObject {
	/**
	 * ORMLite creates objects through this no-argument constructor when reading rows, so it must
	 * remain.
	 */
	public SdMODiscardedPrivateDrive() {

	}

	// id: /drives@id
	@DatabaseField(columnName = "f_id", index = true)
	private String m_id;

	public String getId() {
		return m_id;
	}

	public void setId(String value) {
		this.m_id = value;
	}
}
