/*
 * Carries a drive id with the revision string of its newest server change.
 */
package com.zenvitec.sd.cs.response;

/**
 * The newest revision of a drive on the server.
 */
public class SdGetDriveLastUpdateRevisionResult extends SdResponseResult {
	public String driveId;
	public String lastUpdateRevision;
}
