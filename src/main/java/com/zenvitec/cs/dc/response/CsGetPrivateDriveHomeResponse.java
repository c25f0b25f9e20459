/*
 * Private drive home result with user ID, home directory, drive ID and maintenance text.
 */
package com.zenvitec.cs.dc.response;

public class CsGetPrivateDriveHomeResponse extends CsResponseBaseAbstract{
	public String userId;
	public String homeDir;
	public String driveId;
	public String maintenanceText;
}
