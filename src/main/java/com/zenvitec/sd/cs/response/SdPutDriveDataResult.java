/*
 * Adds the drive id and the revision the server gave to the uploaded data.
 */
package com.zenvitec.sd.cs.response;

/**
 * Result of uploading a drive's data (folders, tags and document metadata).
 */
public class SdPutDriveDataResult extends SdResponseResult {
	public String driveId;
	public String revision;
}
