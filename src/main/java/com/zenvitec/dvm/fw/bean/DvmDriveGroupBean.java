/*
 * Holds a drive group's id and name, read from a map's "f_groupId" and "f_groupName" entries or
 * set later through setters; absent entries leave the fields null.
 */
package com.zenvitec.dvm.fw.bean;

import java.util.Map;

public class DvmDriveGroupBean extends DvmBean
{
	private String m_groupId;
	private String m_name;
	
	public DvmDriveGroupBean(Map<String,Object> group) {
		setGroupId((String)group.get("f_groupId"));
		setName((String)group.get("f_groupName"));
	}
	
	public DvmDriveGroupBean() {
	}
	
	public String getGroupId() {
		return m_groupId;
	}
	
	public void setGroupId(String groupId) {
		this.m_groupId = groupId;
	}
	
	public String getName() {
		return m_name;
	}
	
	public void setName(String name) {
		this.m_name = name;
	}
}
