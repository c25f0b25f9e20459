/*
 * ORMLite row that links a company id, a document room id and a room id, plus the room's last
 * sequence stored as a string. All four are private columns behind plain getters and setters.
 */
package com.zenvitec.sd.entities;

import com.j256.ormlite.field.DatabaseField;
import com.j256.ormlite.table.DatabaseTable;

@DatabaseTable(tableName = "SdMODocumentRoom")
public class SdMODocumentRoom extends SdManagedObject {
	/**
	 * ORMLite needs this no-argument constructor to build objects when it loads rows.
	 */
	public SdMODocumentRoom() {
		super();
	}

	// companyId: /companys@id
	@DatabaseField(columnName = "f_companyId", index = true)
	private String m_companyId;

	// id: /documentRooms@id
	@DatabaseField(columnName = "f_id", index = true)
	private String m_id;

	// roomId: /documentRooms@roomId
	@DatabaseField(columnName = "f_roomId", index = true)
	private String m_roomId;

	// lastSequence: /documentRooms@lastSequence
	@DatabaseField(columnName = "f_lastSequence")
	private String m_lastSequence;

	/**
	 * The company id, id and room id each have their own index, so a row can be looked up by any
	 * of the three.
	 */
	public String getCompanyId() {
		return m_companyId;
	}

	public void setCompanyId(String value) {
		this.m_companyId = value;
	}

	public String getId() {
		return m_id;
	}

	public void setId(String value) {
		this.m_id = value;
	}

	public String getRoomId() {
		return m_roomId;
	}

	public void setRoomId(String value) {
		this.m_roomId = value;
	}

	/**
	 * The last sequence is unindexed text, so ordering on it in the database compares characters:
	 * "10" sorts before "9".
	 */
	public String getLastSequence() {
		return m_lastSequence;
	}

	public void setLastSequence(String value) {
		this.m_lastSequence = value;
	}
}
