/*
 * ORMLite row for one tag name on a document. Its foreign f_tags column ties it to SdMODocument,
 * whose lazy tag collection reads these rows back.
 */
package com.zenvitec.sd.entities;

import com.j256.ormlite.field.DatabaseField;
import com.j256.ormlite.table.DatabaseTable;

@DatabaseTable(tableName = "SdMODocumentTag")
public class SdMODocumentTag extends SdManagedObject {
	public SdMODocumentTag() {
		super();
	}

	/**
	 * Sets the document and name in memory only; nothing reaches the database until the object is
	 * saved.
	 */
	public SdMODocumentTag(SdMODocument document, String name) {
		super();
		m_document = document;
		m_name = name;
	}

	// document_id
	@DatabaseField(columnName = "f_tags", foreign = true, index = true)
	private SdMODocument m_document;

	// tag
	@DatabaseField(columnName = "f_name", index = false)
	private String m_name;

	/**
	 * This is a foreign field without auto-refresh, so a loaded tag's document holds only its key
	 * until refreshed, and its other getters may return null.
	 */
	public SdMODocument getDocument() {
		return m_document;
	}

	public void setDocument(SdMODocument value) {
		this.m_document = value;
	}

	public String getName() {
		return m_name;
	}

	public void setName(String value) {
		this.m_name = value;
	}
}
