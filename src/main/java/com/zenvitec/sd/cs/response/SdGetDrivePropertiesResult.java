/*
 * Carries a drive id and its used amount, which is kept as a string.
 */
package com.zenvitec.sd.cs.response;

/**
 * Properties of a drive.
 */
public class SdGetDrivePropertiesResult extends SdResponseResult {
	public String driveId;
	public String amountUsed;
}
