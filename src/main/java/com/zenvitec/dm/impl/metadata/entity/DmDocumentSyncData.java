/*
 * Tracks a document's synchronisation state with a server as a row of DmDocumentSyncData: the
 * current and previous sync type, status text, local and server update times, the server id and
 * the last synced revision. dictionary() and setValues() move these fields through a string-keyed
 * map built on top of the base class's map. The revision string is the only value with a rule.
 * Reading it turns a comma decimal separator into a period, and dictionary() goes through that
 * getter, so exported maps carry the normalised form.
 */
package com.zenvitec.dm.impl.metadata.entity;

import com.j256.ormlite.field.DatabaseField;
import com.j256.ormlite.table.DatabaseTable;
import com.zenvitec.dm.DmEntitySyncType;
import com.zenvitec.dm.fw.metadata.DmManagedObjectBase;

import java.util.Date;
import java.util.HashMap;

@DatabaseTable(tableName = "DmDocumentSyncData")
public class DmDocumentSyncData extends DmManagedObjectBase {
    
    /**
     * Used only by getLastSyncedRevision to swap a comma separator for a period.
     */
    private static final char DECIMAL_POINT_COMMA = ',';
    private static final char DECIMAL_POINT_PERIOD = '.';
	
	@DatabaseField(columnName = "syncType")
	private DmEntitySyncType _syncType;
	
	@DatabaseField(columnName = "syncTypePrev")
    private DmEntitySyncType _syncTypePrev;
	
	@DatabaseField(columnName = "syncStatus")
	private String _syncStatus;
	
	@DatabaseField(columnName = "syncUpdate")
	private Date _syncUpdate;
	
	@DatabaseField(columnName = "serverUpdate")
	private Date _serverUpdate;
	
	@DatabaseField(columnName = "serverId")
	private String _serverId;
	
	@DatabaseField(columnName = "lastSyncedRevision")
	private String _lastSyncedRevision;
	
	public DmDocumentSyncData() {
		super();
	}
	
	public DmEntitySyncType getSyncType() { return _syncType; }
	public void setSyncType(DmEntitySyncType syncType) { _syncType = syncType; }
	
	public DmEntitySyncType getSyncTypePrev() { return _syncTypePrev; }
	public void setSyncTypePrev(DmEntitySyncType syncTypePrev) { _syncTypePrev = syncTypePrev; }
	
	public String getSyncStatus() { return _syncStatus; }
	public void setSyncStatus(String syncStatus) { _syncStatus = syncStatus; }
	
	public Date getSyncUpdate() { return _syncUpdate; }
	public void setSyncUpdate(Date syncUpdate) { _syncUpdate = syncUpdate; }
	
	public Date getServerUpdate() { return _serverUpdate; }
	public void setServerUpdate(Date serverUpdate) { _serverUpdate = serverUpdate; }
	
	public String getServerId() { return _serverId; }
	public void setServerId(String serverId) { _serverId = serverId; }
	
	public String getLastSyncedRevision() {
        // A locale may write the decimal point as ','; normalize the stored value to '.'
        if ((null != _lastSyncedRevision)
                && (0 <= _lastSyncedRevision.indexOf(DECIMAL_POINT_COMMA))) {
            // This rewrites the field itself, so the normalisation persists after the first read.
            // For example "3,14" becomes "3.14". Every comma is replaced, so "1,2,3" becomes
            // "1.2.3". Null or comma-free values come back unchanged.
            _lastSyncedRevision = _lastSyncedRevision.replace(
                    DECIMAL_POINT_COMMA, DECIMAL_POINT_PERIOD);
        }
        return _lastSyncedRevision;
    }
	
	public void setLastSyncedRevision(String revision) { _lastSyncedRevision = revision; }
	
	public HashMap<String, Object> dictionary() {
		HashMap<String, Object> dic = super.dictionary();
		
		dic.put("syncType", _syncType);
		dic.put("syncTypePrev", _syncTypePrev);
		dic.put("syncStatus", _syncStatus);
		dic.put("syncUpdate", _syncUpdate);
		dic.put("serverUpdate", _serverUpdate);
		dic.put("serverId", _serverId);
		// Uses the getter rather than the field so the exported revision is already normalised.
		dic.put("lastSyncedRevision", getLastSyncedRevision());
		
		return dic;
	}
	
	public void setValues(HashMap<String, Object> dic) {
		super.setValues(dic);
		
		_syncType = (DmEntitySyncType)dic.get("syncType");
        _syncTypePrev = (DmEntitySyncType)dic.get("syncTypePrev");
		_syncStatus = (String)dic.get("syncStatus");
		_syncUpdate = (Date)dic.get("syncUpdate");
		_serverUpdate = (Date)dic.get("serverUpdate");
		_serverId = (String)dic.get("serverId");
		// Stores the raw value; any comma is normalised only on the next getLastSyncedRevision
		// call.
		_lastSyncedRevision = (String)dic.get("lastSyncedRevision");
	}
	
	public static String sortKeyItemOfString() {
        return "entityId";
    }

}
