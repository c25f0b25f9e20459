/*
 * Adds the drive's home directory and a maintenance text to the base response.
 */
package com.zenvitec.cs.dc.response;

/**
 * 共有ドライブのホームディレクトリ
 */
public class CsGetDriveHomeResponse extends CsResponseBaseAbstract{
	public String homeDir;
	public String maintenanceText;
}
