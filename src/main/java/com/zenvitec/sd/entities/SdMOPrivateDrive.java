/*
 * Maps one row of the SdMOPrivateDrive table through ORMLite. It holds a user id, drive id, home
 * directory, status, merging and current flags, a last update revision and maintenance text, with
 * plain getters and setters over the annotated fields. SdMOUtils.initializeMOPrivateDrive fills in
 * the user id and sets status to 0 and merging to false on a new instance. The other fields stay
 * null until they are set.
 */
package com.zenvitec.sd.entities;

import com.j256.ormlite.field.DatabaseField;
import com.j256.ormlite.table.DatabaseTable;

@DatabaseTable(tableName = "SdMOPrivateDrive")
public class SdMOPrivateDrive extends SdManagedObject {

    public Boolean getCurrent() {
        return m_current;
    }

    public void setCurrent(Boolean current) {
        this.m_current = current;
    }

    public String getDriveId() {
        return m_driveId;
    }

    public void setDriveId(String driveId) {
        this.m_driveId = driveId;
    }

    public String getHomeDir() {
        return m_homeDir;
    }

    public void setHomeDir(String homeDir) {
        this.m_homeDir = homeDir;
    }

    public String getId() {
        return m_id;
    }

    public void setId(String id) {
        this.m_id = id;
    }

    public String getLastUpdateRevision() {
        return m_lastUpdateRevision;
    }

    public void setLastUpdateRevision(String lastUpdateRevision) {
        this.m_lastUpdateRevision = lastUpdateRevision;
    }

    public String getMaintenanceText() {
        return m_maintenanceText;
    }

    public void setMaintenanceText(String maintenanceText) {
        this.m_maintenanceText = maintenanceText;
    }

    public Boolean getMerging() {
        return m_merging;
    }

    public void setMerging(Boolean merging) {
        this.m_merging = merging;
    }

    public Integer getStatus() {
        return m_status;
    }

    public void setStatus(Integer status) {
        this.m_status = status;
    }

    public String getUserId() {
        return m_userId;
    }

    public void setUserId(String userId) {
        this.m_userId = userId;
    }

    /**
     * A boxed Boolean that initializeMOPrivateDrive leaves untouched, so it stays null until set,
     * and unboxing getCurrent() before then throws NullPointerException.
     */
    @DatabaseField(columnName = "f_current")
    private Boolean m_current;

    @DatabaseField(columnName = "f_driveId")
    private String m_driveId;

    @DatabaseField(columnName = "f_homeDir")
    private String m_homeDir;

    /**
     * f_id and f_userId are the only indexed columns here, so lookups by either avoid a full scan;
     * neither index is declared unique.
     */
    @DatabaseField(columnName = "f_id", index = true)
    private String m_id;

    @DatabaseField(columnName = "f_lastUpdateRevision")
    private String m_lastUpdateRevision;

    @DatabaseField(columnName = "f_maintenanceText")
    private String m_maintenanceText;

    @DatabaseField(columnName = "f_merging")
    private Boolean m_merging;

    /**
     * This column has no default, so a new instance holds 0 only after it passes through
     * SdMOUtils.initializeMOPrivateDrive.
     */
    @DatabaseField(columnName = "f_status")
    private Integer m_status;

    @DatabaseField(columnName = "f_userId", index = true)
    private String m_userId;
}
