/*
 * Holds the ORMLite-generated integer key; there is a getter but no setter, so the key is only
 * assigned through the database.
 */
package com.zenvitec.sd.entities;

import com.j256.ormlite.field.DatabaseField;

/**
 * Base of every drive entity: the generated row id that DAOs and foreign fields use.
 */
public abstract class SdManagedObject {
	public SdManagedObject() {
	}

	// row id
	@DatabaseField(columnName = "f_pkey", generatedId = true)
	private Integer m_pkey;

	public Integer getPkey() {
		return m_pkey;
	}
}
