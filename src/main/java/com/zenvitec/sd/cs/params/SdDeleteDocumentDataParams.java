/*
 * Holds the document id, update date and check value for a delete-document-data request, on top of
 * SdRequestParams.
 */
package com.zenvitec.sd.cs.params;

import java.util.Date;
import java.util.HashMap;

public class SdDeleteDocumentDataParams extends SdRequestParams {
	public String documentId;
	public Date update;
	public String check;

	@Override
	protected HashMap<String, Object> toMap() {
		HashMap<String, Object> map = new HashMap<String, Object>();
		// FIXME: 全パラメーター未実装
		return map;
	}
}
