/*
 * Result of a put-document-data call, adding a document id, drive id, revision and
 * registeredFromV2 switch to the common fields.
 */
package com.zenvitec.sd.cs.response;

public class SdPutDocumentDataResult extends SdResponseResult {
	public String documentId;
	public String driveId;
	public String revision;
	public boolean registeredFromV2;
}
