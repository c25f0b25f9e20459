/*
 * Maps one row of the SdMODiscardedDrive table through ORMLite. The indexed f_id column holds the
 * drive's id, and f_localCacheId names its local cache folder. The class has plain getters and
 * setters, and inherits its row key from SdManagedObject.
 */
package com.zenvitec.sd.entities;

import com.j256.ormlite.field.DatabaseField;
import com.j256.ormlite.table.DatabaseTable;

/**
 * Stored record of a discarded shared drive, kept until its local cache is removed.
 */
@DatabaseTable(tableName = "SdMODiscardedDrive")
public class SdMODiscardedDrive extends SdManagedObject {
	public SdMODiscardedDrive() {
		super();
	}

	// id: /drives@id
	@DatabaseField(columnName = "f_id", index = true)
	private String m_id;

	// localCacheId: folder of the drive's local cache
	@DatabaseField(columnName = "f_localCacheId")
	private String m_localCacheId;

	public String getId() {
		return m_id;
	}

	public void setId(String value) {
		this.m_id = value;
	}

	public String getLocalCacheId() {
		return m_localCacheId;
	}

	public void setLocalCacheId(String value) {
		this.m_localCacheId = value;
	}
}
