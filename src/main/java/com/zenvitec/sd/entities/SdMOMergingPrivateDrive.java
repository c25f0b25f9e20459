/*
 * Maps one row of the SdMOMergingPrivateDrive table through ORMLite, pairing an indexed f_id with
 * an f_destId string; each getter and setter reads or writes its field directly.
 */
package com.zenvitec.sd.entities;

import com.j256.ormlite.field.DatabaseField;
import com.j256.ormlite.table.DatabaseTable;

@DatabaseTable(tableName = "SdMOMergingPrivateDrive")
public class SdMOMergingPrivateDrive extends SdManagedObject {

    public String getId() {
        return m_id;
    }

    public void setId(String id) {
        m_id = id;
    }

    @DatabaseField(columnName = "f_id", index = true)
    private String m_id;

    public String getDestId() {
        return m_destId;
    }

    public void setDestId(String destId) {
        m_destId = destId;
    }

    @DatabaseField(columnName = "f_destId")
    private String m_destId;
}
