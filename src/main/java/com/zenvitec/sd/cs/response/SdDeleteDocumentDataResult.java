/*
 * Besides the common fields, carries the ids of the removed document and of its drive.
 */
package com.zenvitec.sd.cs.response;

/**
 * Result of deleting a document from a drive.
 */
public class SdDeleteDocumentDataResult extends SdResponseResult {
	public String documentId;
	public String driveId;
}
