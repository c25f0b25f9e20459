/*
 * Holds the document id and a contents-revision-only switch, false by default, for a
 * get-document-meta request.
 */
package com.zenvitec.sd.cs.params;

import java.util.HashMap;

public class SdGetDocumentMetaParams extends SdRequestParams {
	public String documentId;
	public boolean contentsRevisionOnly;

	@Override
	protected HashMap<String, Object> toMap() {
		HashMap<String, Object> map = new HashMap<String, Object>();
		// FIXME: 全パラメーター未実装
		return map;
	}
}
