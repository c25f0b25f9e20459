/*
 * Adds the drive id and an entry type, which may be null.
 */
package com.zenvitec.sd.cs.response;

/**
 * Result of announcing a sync start to a drive.
 */
public class SdSyncStartResult extends SdResponseResult {
	public String driveId;
	public Integer entryType;
}
