/*
 * ORMLite row for one drive as a user sees it: its id, name, type, home directory, owner flag,
 * status and maintenance text. It also holds the user's group and order for the drive, a hidden
 * switch, a local cache id and the last update revision. All values are private columns behind
 * plain getters and setters with no logic between them. The id, group id, group order and order
 * columns are indexed.
 */
package com.zenvitec.sd.entities;

import com.j256.ormlite.field.DatabaseField;
import com.j256.ormlite.table.DatabaseTable;

/**
 * The annotation only silences a spelling inspection on this class; it has no effect at runtime or
 * on the table.
 */
@SuppressWarnings("SpellCheckingInspection")
@DatabaseTable(tableName = "SdMODrive")
public class SdMODrive extends SdManagedObject {
	/**
	 * ORMLite builds objects through this no-argument constructor when loading rows, so it must
	 * remain.
	 */
	public SdMODrive() {
		super();
	}

	// groupId: /user/{userId}/drives@group
	@DatabaseField(columnName = "f_groupId", index = true)
	private String m_groupId;

	// groupName: /user/{userId}/drives@group
	@DatabaseField(columnName = "f_groupName")
	private String m_groupName;

	// groupOrder: /user/{userId}/drives@group
	@DatabaseField(columnName = "f_groupOrder", index = true)
	private String m_groupOrder;

	// order: /user/{userId}/drives@order
	@DatabaseField(columnName = "f_order", index = true)
	private String m_order;

	// hidden: /user/{userId}/drives@hidden / default is 0(as NO)
	@DatabaseField(columnName = "f_hidden", defaultValue = "0")
	private Integer m_hidden;

	// homeDir: /user/{userId}/drives@homeDir
	@DatabaseField(columnName = "f_homeDir")
	private String m_homeDir;

	// id: /drives@id
	@DatabaseField(columnName = "f_id", index = true)
	private String m_id;

	// lastUpdateRevision: /drive/{driveId}/status@lastUpdateRevision
	@DatabaseField(columnName = "f_lastUpdateRevision")
	private String m_lastUpdateRevision;

	// localCacheId
	@DatabaseField(columnName = "f_localCacheId")
	private String m_localCacheId;

	// type: /user/{userId}/drives@type
	@DatabaseField(columnName = "f_type")
	private Integer m_type;

	// name: /drives@name
	@DatabaseField(columnName = "f_name")
	private String m_name;

	// owner: /drive/{driveId}/status@owner
	@DatabaseField(columnName = "f_owner")
	private Boolean m_owner;

	// maintenanceText: /drive/{driveId}/status@maintenanceText
	@DatabaseField(columnName = "f_maintenanceText")
	private String m_maintenanceText;

	// status: /drive/{driveId}/status@status
	@DatabaseField(columnName = "f_status")
	private Integer m_status;

	/**
	 * A home directory string with no index or default; it is null until set or loaded.
	 */
	public String getHomeDir() {
		return m_homeDir;
	}

	public void setHomeDir(String value) {
		this.m_homeDir = value;
	}

	/**
	 * The drive id, kept in an indexed f_id column with the same column name the discarded private
	 * drive table uses.
	 */
	public String getId() {
		return m_id;
	}

	public void setId(String value) {
		this.m_id = value;
	}

	/**
	 * The revision is kept as a plain string, and this class neither compares nor advances it.
	 */
	public String getLastUpdateRevision() {
		return m_lastUpdateRevision;
	}

	public void setLastUpdateRevision(String value) {
		this.m_lastUpdateRevision = value;
	}

	public String getLocalCacheId() {
		return m_localCacheId;
	}

	public void setLocalCacheId(String value) {
		this.m_localCacheId = value;
	}

	public String getMaintenanceText() {
		return m_maintenanceText;
	}

	public void setMaintenanceText(String value) {
		this.m_maintenanceText = value;
	}

	public String getName() {
		return m_name;
	}

	public void setName(String value) {
		this.m_name = value;
	}

	/**
	 * A Boolean with no column default, so it may read back as null; test against Boolean.TRUE
	 * rather than unboxing.
	 */
	public Boolean getOwner() {
		return m_owner;
	}

	public void setOwner(Boolean value) {
		this.m_owner = value;
	}

	/**
	 * Status and type are Integers with no default and may be null, so unboxing either without a
	 * check throws NullPointerException.
	 */
	public Integer getStatus() {
		return m_status;
	}

	public void setStatus(Integer value) {
		this.m_status = value;
	}

	public Integer getType() {
		return m_type;
	}

	public void setType(Integer value) {
		this.m_type = value;
	}
	
	/**
	 * Group id, name and order cite one source path in their comments but are three separate
	 * columns, set one at a time.
	 */
	public String getGroupId() {
		return m_groupId;
	}

	public void setGroupId(String value) {
		this.m_groupId = value;
	}
	

	public String getGroupName() {
		return m_groupName;
	}

	public void setGroupName(String value) {
		this.m_groupName = value;
	}
	

	/**
	 * Group order values are strings, so database ordering on this indexed column compares text:
	 * "10" sorts before "9".
	 */
	public String getGroupOrder() {
		return m_groupOrder;
	}

	public void setGroupOrder(String value) {
		this.m_groupOrder = value;
	}

	/**
	 * The same text ordering applies here: when the database orders by this column, "2" sorts
	 * after "10".
	 */
	public String getOrder() {
		return m_order;
	}

	public void setOrder(String value) {
		this.m_order = value;
	}

	/**
	 * The column default of 0 applies to rows inserted without a value, while the Java field stays
	 * null on a new object until set.
	 */
	public Integer getHidden() {
		return m_hidden;
	}

	public void setHidden(Integer value) {
		this.m_hidden = value;
	}
}
