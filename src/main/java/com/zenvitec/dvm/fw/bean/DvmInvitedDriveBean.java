/*
 * A drive bean that also carries an owner name, which is set only through its setter.
 */
package com.zenvitec.dvm.fw.bean;

public class DvmInvitedDriveBean extends DvmDriveBean
{
	private String m_ownerName;
	
	public DvmInvitedDriveBean() {
	}
	
	public String getOwnerName(){
		return m_ownerName;
	}
	public void setOwnerName(String ownerName) {
		this.m_ownerName = ownerName;
	}
}
