/*
 * Maps one row of the SdMODocument table through ORMLite. It keeps a document's id, title, last
 * access, contents metadata, options, copy source and local flags as private columns behind plain
 * getters and setters. Titles, tags, contents and options each have an update flag, an update date
 * and a revision, all stored as separate columns. Tag names live in the SdMODocumentTag table and
 * reach this object through a lazily loaded foreign collection. Dates are stored as long numbers,
 * and several Integer and Boolean columns carry a column default of 0.
 */
package com.zenvitec.sd.entities;

import com.j256.ormlite.dao.ForeignCollection;
import com.j256.ormlite.field.DataType;
import com.j256.ormlite.field.DatabaseField;
import com.j256.ormlite.field.ForeignCollectionField;
import com.j256.ormlite.table.DatabaseTable;

import java.util.Date;

/**
 * The table name is given explicitly, so renaming the class does not rename the stored table.
 */
@DatabaseTable(tableName = "SdMODocument")
public class SdMODocument extends SdManagedObject {
	/**
	 * ORMLite builds objects through this no-argument constructor when loading rows, so it must
	 * remain.
	 */
	public SdMODocument() {
		super();
	}

	// id: /documents/documents@id
	@DatabaseField(columnName = "f_id", index = true)
	private String m_id;

	// lastAccess: /documents/documents@lastAccess
	@DatabaseField(columnName = "f_lastAccess", dataType = DataType.DATE_LONG, index = true)
	private Date m_lastAccess;

	// title: /documents/documents@title
	@DatabaseField(columnName = "f_title", index = true)
	private String m_title;

	// tags/staging: /documents/documents@tags/staging
	@ForeignCollectionField(eager = false)
	private ForeignCollection<SdMODocumentTag> m_tags;

	// tags/origin: /documents/documents@tags/origin
	@DatabaseField(columnName = "f_tagsOrigin")
	private String m_tagsOrigin;

	// tags/updateFlag: /documents/documents@tags/updateFlag
	@DatabaseField(columnName = "f_tagsUpdateFlag", index = true)
	private Boolean m_tagsUpdateFlag;

	// tags/update: /documents/documents@tags/update
	@DatabaseField(columnName = "f_tagsUpdate", dataType = DataType.DATE_LONG)
	private Date m_tagsUpdate;

	// tags/revision: /documents/documents@tags/revision
	@DatabaseField(columnName = "f_tagsRevision")
	private String m_tagsRevision;

	// title/updateFlag: /documents/documents@title/updateFlag
	@DatabaseField(columnName = "f_titleUpdateFlag", index = true)
	private Boolean m_titleUpdateFlag;

	// title/update: /documents/documents@title/update
	@DatabaseField(columnName = "f_titleUpdate", dataType = DataType.DATE_LONG)
	private Date m_titleUpdate;

	// title/revision: /documents/documents@title/revision
	@DatabaseField(columnName = "f_titleRevision")
	private String m_titleRevision;

	// contentsCreate: /documents/documents@contentsCreate
	@DatabaseField(columnName = "f_contentsCreate", dataType = DataType.DATE_LONG, index = true)
	private Date m_contentsCreate;

	// contentsCreateUserId: /documents/documents@contentsCreateUserId
	@DatabaseField(columnName = "f_contentsCreateUserId")
	private String m_contentsCreateUserId;

	// contentsUpdate: /documents/documents@contentsUpdate
	@DatabaseField(columnName = "f_contentsUpdate", dataType = DataType.DATE_LONG, index = true)
	private Date m_contentsUpdate;

	// contentsUpdateUserId: /documents/documents@contentsUpdateUserId
	@DatabaseField(columnName = "f_contentsUpdateUserId")
	private String m_contentsUpdateUserId;

	// contentsUpdateFlag: /documents/documents@contentsUpdateFlag
	@DatabaseField(columnName = "f_contentsUpdateFlag", index = true)
	private Boolean m_contentsUpdateFlag;

	// contentsRevision: /documents/documents@contentsRevision
	@DatabaseField(columnName = "f_contentsRevision")
	private String m_contentsRevision;

	// contentsAttribute: /documents/documents@contentsAttribute
	@DatabaseField(columnName = "f_contentsAttribute", defaultValue = "0")
	private Integer m_contentsAttribute;

	// contentsMimeType: /documents/documents@contentsMimeType
	@DatabaseField(columnName = "f_contentsMimeType")
	private String m_contentsMimeType;

	// options: /documents/documents@options
	@DatabaseField(columnName = "f_options", defaultValue = "0")
	private Integer m_options;

	// optionsOrigin
	@DatabaseField(columnName = "f_optionsOrigin", defaultValue = "0")
	private Integer m_optionsOrigin;

	// optionsUpdateFlag: /documents/documents@optionsUpdateFlag
	@DatabaseField(columnName = "f_optionsUpdateFlag", defaultValue = "0", index = true)
	private Boolean m_optionsUpdateFlag;

	// optionsUpdate: /documents/documents@optionsUpdate
	@DatabaseField(columnName = "f_optionsUpdate", dataType = DataType.DATE_LONG, defaultValue = "1388534400")
	private Date m_optionsUpdate;

	// optionsRevision: /documents/documents@optionsRevision
	@DatabaseField(columnName = "f_optionsRevision")
	private String m_optionsRevision;

	// priority: /user/{userId}/common/metadata@priority
	@DatabaseField(columnName = "f_priority", defaultValue = "0", index = true)
	private Boolean m_priority;

	// localOptions
	@DatabaseField(columnName = "f_localOptions", defaultValue = "0")
	private Integer m_localOptions;

	// copyFrom: /document/{documentId}/status@copyFrom
	@DatabaseField(columnName = "f_copyFrom")
	private String m_copyFrom;

	// copyRevision: /document/{documentId}/status@copyRevision
	@DatabaseField(columnName = "f_copyRevision")
	private String m_copyRevision;

	// deleteFlag
	@DatabaseField(columnName = "f_deleteFlag", index = true)
	private Boolean m_deleteFlag;

	// trashed: デフォルト値は NO
	@DatabaseField(columnName = "f_trashed", defaultValue = "0", index = true)
	private Boolean m_trashed;

	// isCopiedShareNote: デフォルト値は NO
	@DatabaseField(columnName = "f_isCopiedShareNote", defaultValue = "0", index = true)
	private Boolean m_isCopiedShareNote;

	/**
	 * Returns null until the value is set or loaded, so unboxing to int without a check throws
	 * NullPointerException. The column default of 0 applies inside the database, not to a new Java
	 * object.
	 */
	public Integer getContentsAttribute() {
		return m_contentsAttribute;
	}

	public void setContentsAttribute(Integer value) {
		this.m_contentsAttribute = value;
	}

	/**
	 * Stored with DATE_LONG as a millisecond count in an indexed column, so the database can sort
	 * documents by creation time.
	 */
	public Date getContentsCreate() {
		return m_contentsCreate;
	}

	public void setContentsCreate(Date value) {
		this.m_contentsCreate = value;
	}

	public String getContentsMimeType() {
		return m_contentsMimeType;
	}

	public void setContentsMimeType(String value) {
		this.m_contentsMimeType = value;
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

	/**
	 * This column has no default, so a row stored without the flag reads back as null, not false.
	 * Compare with Boolean.TRUE rather than unboxing.
	 */
	public Boolean getContentsUpdateFlag() {
		return m_contentsUpdateFlag;
	}

	public void setContentsUpdateFlag(Boolean value) {
		this.m_contentsUpdateFlag = value;
	}

	/**
	 * The copy source and copy revision are two independent columns, and nothing in this class
	 * requires both to be set together.
	 */
	public String getCopyFrom() {
		return m_copyFrom;
	}

	public void setCopyFrom(String value) {
		this.m_copyFrom = value;
	}

	public String getCopyRevision() {
		return m_copyRevision;
	}

	public void setCopyRevision(String value) {
		this.m_copyRevision = value;
	}

	/**
	 * This flag is separate from trashed. That column defaults to 0 but this one has no default,
	 * so this getter can return null. Setting one flag leaves the other as it was.
	 */
	public Boolean getDeleteFlag() {
		return m_deleteFlag;
	}

	public void setDeleteFlag(Boolean value) {
		this.m_deleteFlag = value;
	}

	public String getId() {
		return m_id;
	}

	public void setId(String value) {
		this.m_id = value;
	}

	/**
	 * Stored as milliseconds in an indexed column, like the contents dates, so queries can order
	 * documents by last access.
	 */
	public Date getLastAccess() {
		return m_lastAccess;
	}

	public void setLastAccess(Date value) {
		this.m_lastAccess = value;
	}

	/**
	 * Stored apart from the tag collection, and updating one does not change the other, so any
	 * syncing between them happens outside this class.
	 */
	public String getTagsOrigin() {
		return m_tagsOrigin;
	}

	public void setTagsOrigin(String value) {
		this.m_tagsOrigin = value;
	}

	public String getTagsRevision() {
		return m_tagsRevision;
	}

	public void setTagsRevision(String value) {
		this.m_tagsRevision = value;
	}

	public Date getTagsUpdate() {
		return m_tagsUpdate;
	}

	public void setTagsUpdate(Date value) {
		this.m_tagsUpdate = value;
	}

	/**
	 * Like the title and contents flags, this Boolean has no column default and may come back as
	 * null.
	 */
	public Boolean getTagsUpdateFlag() {
		return m_tagsUpdateFlag;
	}

	public void setTagsUpdateFlag(Boolean value) {
		this.m_tagsUpdateFlag = value;
	}

	/**
	 * The title, titleUpdateFlag, titleUpdate and titleRevision are four independent columns.
	 * Setting the title alone leaves the other three as they were.
	 */
	public String getTitle() {
		return m_title;
	}

	public void setTitle(String value) {
		this.m_title = value;
	}

	public String getTitleRevision() {
		return m_titleRevision;
	}

	public void setTitleRevision(String value) {
		this.m_titleRevision = value;
	}

	public Date getTitleUpdate() {
		return m_titleUpdate;
	}

	public void setTitleUpdate(Date value) {
		this.m_titleUpdate = value;
	}

	public Boolean getTitleUpdateFlag() {
		return m_titleUpdateFlag;
	}

	public void setTitleUpdateFlag(Boolean value) {
		this.m_titleUpdateFlag = value;
	}

	public String getContentsCreateUserId() {
		return m_contentsCreateUserId;
	}

	public void setContentsCreateUserId(String value) {
		this.m_contentsCreateUserId = value;
	}

	public String getContentsUpdateUserId() {
		return m_contentsUpdateUserId;
	}

	public void setContentsUpdateUserId(String value) {
		this.m_contentsUpdateUserId = value;
	}

	/**
	 * Unlike options, local options have no origin, flag, date or revision column, so the value
	 * lives only in this row.
	 */
	public Integer getLocalOptions() {
		return m_localOptions;
	}

	public void setLocalOptions(Integer value) {
		this.m_localOptions = value;
	}

	/**
	 * Options and optionsOrigin are separate Integer columns, each with a 0 default, and this
	 * class never compares or copies between them.
	 */
	public Integer getOptions() {
		return m_options;
	}

	public void setOptions(Integer value) {
		this.m_options = value;
	}

	public Integer getOptionsOrigin() {
		return m_optionsOrigin;
	}

	public void setOptionsOrigin(Integer value) {
		this.m_optionsOrigin = value;
	}

	public String getOptionsRevision() {
		return m_optionsRevision;
	}

	public void setOptionsRevision(String value) {
		this.m_optionsRevision = value;
	}

	/**
	 * This is the only date column in the class with a column default. A row inserted without it
	 * reads back as that stored number converted to a Date, instead of null.
	 */
	public Date getOptionsUpdate() {
		return m_optionsUpdate;
	}

	public void setOptionsUpdate(Date value) {
		this.m_optionsUpdate = value;
	}

	public Boolean getOptionsUpdateFlag() {
		return m_optionsUpdateFlag;
	}

	public void setOptionsUpdateFlag(Boolean value) {
		this.m_optionsUpdateFlag = value;
	}

	/**
	 * Indexed with a column default of 0, yet the field is still null on a new object until it is
	 * set or loaded.
	 */
	public Boolean getPriority() {
		return m_priority;
	}

	public void setPriority(Boolean value) {
		this.m_priority = value;
	}

	/**
	 * Indexed with a 0 default, so rows inserted without the flag count as not trashed in database
	 * queries.
	 */
	public Boolean getTrashed() {
		return m_trashed;
	}

	public void setTrashed(Boolean value) {
		this.m_trashed = value;
	}

	/**
	 * Same pattern as trashed: an indexed Boolean column that defaults to 0 in the database but is
	 * null on a fresh object.
	 */
	public Boolean getIsCopiedShareNote() {
		return m_isCopiedShareNote;
	}

	public void setIsCopiedShareNote(Boolean value) {
		this.m_isCopiedShareNote = value;
	}

	/**
	 * A lazy foreign collection (eager = false). ORMLite assigns it when a document is loaded
	 * through a DAO, and each iteration queries the SdMODocumentTag rows whose f_tags column
	 * refers to this document. A document built with new has null here until it is set.
	 */
	public ForeignCollection<SdMODocumentTag> getTags() {
		return m_tags;
	}

	/**
	 * Assigning a collection here writes no tag rows; tags are stored through their own table.
	 */
	public void setTags(ForeignCollection<SdMODocumentTag> value) {
		this.m_tags = value;
	}
}
