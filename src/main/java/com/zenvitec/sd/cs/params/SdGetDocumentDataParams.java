/*
 * Holds the document id and revision for a get-document-data request, on top of SdRequestParams.
 */
package com.zenvitec.sd.cs.params;

import java.util.HashMap;

public class SdGetDocumentDataParams extends SdRequestParams {
	public String documentId;
	public String revision;

	@Override
	protected HashMap<String, Object> toMap() {
		HashMap<String, Object> map = new HashMap<String, Object>();
		// FIXME: 全パラメーター未実装
		return map;
	}
}
