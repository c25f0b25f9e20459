/*
 * Holds the document id, data file, check value and fromV2 switch for a put-document-data request,
 * on top of SdRequestParams.
 */
package com.zenvitec.sd.cs.params;

import java.io.File;
import java.util.HashMap;

public class SdPutDocumentDataParams extends SdRequestParams {
	public String documentId;
	public File dataFile;
	public String check;
	public boolean fromV2;

	@Override
	protected HashMap<String, Object> toMap() {
		HashMap<String, Object> map = new HashMap<String, Object>();
		// FIXME: 全パラメーター未実装
		return map;
	}
}
