/*
 * Holds one drive's id, name, ownership, type, status, group and hidden flag, filled from an
 * SdMODrive entity, from a map, or through setters. The entity constructor fills every field,
 * while the map constructor reads only id, name and hidden. Static helpers read the same map keys
 * directly without building a bean.
 */
package com.zenvitec.dvm.fw.bean;

import com.zenvitec.sd.entities.SdMODrive;

import java.util.Map;

public class DvmDriveBean extends DvmBean
{
	/**
	 * Distinct single-bit values, so several can be combined in one status integer.
	 */
	public static int STATUS_ACCESS_DENIED = 0x01;
	public static int STATUS_OUT_OF_SPACE = 0x02;
	public static int STATUS_EXPIRED = 0x04;
	
	private String m_driveId;
	private String m_name;
	private Boolean m_owner;
	private Integer m_type;
	private Integer m_status;
	private String m_groupName;
	private String m_groupId;
	private Integer m_hidden;
	
	public DvmDriveBean(SdMODrive moDrive) {
		setDriveId(moDrive.getId());
		setName(moDrive.getName());
		setOwner(moDrive.getOwner());
		setType(moDrive.getType());
		setStatus(moDrive.getStatus());
		setGroupName(moDrive.getGroupName());
		setGroupId(moDrive.getGroupId());
		setHidden(moDrive.getHidden());
	}
	
	/**
	 * Reads only the keys "id", "name" and "hidden", so owner, type, status and group fields stay
	 * null; "hidden" must be an Integer or absent, otherwise the cast throws.
	 */
	public DvmDriveBean(final Map<String,Object> dic){
		setDriveId((String)dic.get("id"));
		setName((String)dic.get("name"));
		setHidden((Integer)dic.get("hidden"));
	}

	public DvmDriveBean() {
	}

	public String getDriveId() {
		return m_driveId;
	}

	public void setDriveId(String driveId) {
		this.m_driveId = driveId;
	}

	public String getName() {
		return m_name;
	}

	public void setName(String name) {
		this.m_name = name;
	}

	public Boolean getOwner() {
		return m_owner;
	}

	public void setOwner(Boolean owner) {
		this.m_owner = owner;
	}

	public Integer getType() {
		return m_type;
	}

	public void setType(Integer type) {
		this.m_type = type;
	}

	public Integer getStatus() {
		return m_status;
	}

	public void setStatus(Integer status) {
		this.m_status = status;
	}

	public String getGroupName() {
		return m_groupName;
	}

	public void setGroupName(String groupName) {
		this.m_groupName = groupName;
	}

	public String getGroupId() {
		return m_groupId;
	}

	public void setGroupId(String groupId) {
		this.m_groupId = groupId;
	}
	
	public Integer getHidden() {
		return m_hidden;
	}
	
	public void setHidden(Integer hidden){
		this.m_hidden = hidden;
	}
	
	/**
	 * An owner gives true at once; otherwise type 1 or 2 gives true and any other type gives
	 * false.
	 */
	public boolean isAdmin(){
		if (m_owner) {
			return true;
		}
		if (1 == m_type || 2 == m_type) {
			return true;
		}
		return false;
	}
	
	/**
	 * Only the exact value 1 counts; null, 0 or any other number gives false.
	 */
	public boolean isHidden(){
		return m_hidden!=null && m_hidden==1;
	}
	
	
	public static String getTeamId(final Map<String,Object> dic){
		return (String)dic.get("teamId");
	}

	public static String getGroupId(final Map<String,Object> dic){
		return (String)dic.get("groupId");
	}

	public static String getDriveId(final Map<String,Object> dic){
		return (String)dic.get("id");
	}
	public static String getDriveName(final Map<String,Object> dic){
		return (String)dic.get("name");
	}

	/**
	 * Same rule as isHidden, applied to a map entry; a non-Integer value throws
	 * ClassCastException.
	 */
	public static boolean isHidden(final Map<String,Object> dic){
		Integer integer = (Integer)dic.get("hidden");
		return integer!=null && integer.intValue()==1;
	}

}
