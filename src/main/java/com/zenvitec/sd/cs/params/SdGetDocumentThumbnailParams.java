/*
 * Holds the document id and revision for a get-document-thumbnail request, extending
 * SdRequestParams and its canceller.
 */
package com.zenvitec.sd.cs.params;

import java.util.HashMap;

public class SdGetDocumentThumbnailParams extends SdRequestParams {
	public String documentId;
	public String revision;

	@Override
	protected HashMap<String, Object> toMap() {
		HashMap<String, Object> map = new HashMap<String, Object>();
		// FIXME: 全パラメーター未実装
		return map;
	}
}
