/*
 * Reports whether the invited party already belonged to the drive.
 */
package com.zenvitec.cs.dc.response;

/**
 * 共有ドライブへの招待の結果
 */
public class CsInviteToDriveResponse extends CsResponseBaseAbstract{
	public boolean isAlreadyMember;
}
