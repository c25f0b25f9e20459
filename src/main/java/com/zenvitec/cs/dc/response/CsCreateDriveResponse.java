/*
 * Adds a public driveId field to the common response state.
 */
package com.zenvitec.cs.dc.response;

/**
 * 共有ドライブ作成の結果
 */
public class CsCreateDriveResponse extends CsResponseBaseAbstract{
	public String driveId;
}
