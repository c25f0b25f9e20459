/*
 * Holds a document's metadata as a string-keyed map, together with its document and drive ids.
 */
package com.zenvitec.sd.cs.response;

import java.util.Map;

/**
 * Metadata of one document of a drive.
 */
public class SdGetDocumentMetaResult extends SdResponseResult {
	public String documentId;
	public String driveId;
	public Map<String, Object> meta;
}
