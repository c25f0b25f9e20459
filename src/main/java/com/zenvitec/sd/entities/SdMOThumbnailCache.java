/*
 * Records, per document id, which contents revision and update time a locally cached thumbnail
 * belongs to, in an ORMLite row with an indexed documentId column. When nothingFlag is set, the
 * row records that the server had no thumbnail for that revision. The row can therefore stand for
 * a known absence as well as a cached image. The flag defaults to 0 in the database, and the
 * update time is stored as long milliseconds.
 */
package com.zenvitec.sd.entities;

import com.j256.ormlite.field.DataType;
import com.j256.ormlite.field.DatabaseField;
import com.j256.ormlite.table.DatabaseTable;

import java.util.Date;

/**
 * Which thumbnail revision of a document is cached locally.
 */
@DatabaseTable(tableName = "SdMOThumbnailCache")
public class SdMOThumbnailCache extends SdManagedObject {
	public SdMOThumbnailCache() {
		super();
	}

	// documentId
	@DatabaseField(columnName = "f_documentId", index = true)
	private String m_documentId;

	// contentsRevision of the cached thumbnail
	@DatabaseField(columnName = "f_contentsRevision")
	private String m_contentsRevision;

	// contentsUpdate of the cached thumbnail
	@DatabaseField(columnName = "f_contentsUpdate", dataType = DataType.DATE_LONG)
	private Date m_contentsUpdate;

	// nothingFlag: the server has no thumbnail for this revision
	@DatabaseField(columnName = "f_nothingFlag", defaultValue = "0")
	private Boolean m_nothingFlag;

	public String getDocumentId() {
		return m_documentId;
	}

	public void setDocumentId(String value) {
		this.m_documentId = value;
	}

	public String getContentsRevision() {
		return m_contentsRevision;
	}

	public void setContentsRevision(String value) {
		this.m_contentsRevision = value;
	}

	public Date getContentsUpdate() {
		return m_contentsUpdate;
	}

	public void setContentsUpdate(Date value) {
		this.m_contentsUpdate = value;
	}

	public Boolean getNothingFlag() {
		return m_nothingFlag;
	}

	public void setNothingFlag(Boolean value) {
		this.m_nothingFlag = value;
	}
}
