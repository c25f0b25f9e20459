/*
 * Holds the data file for a put-drive-data request, extending SdRequestParams and its optional
 * canceller.
 */
package com.zenvitec.sd.cs.params;

import java.io.File;
import java.util.HashMap;

public class SdPutDriveDataParams extends SdRequestParams {
	public File dataFile;

	@Override
	protected HashMap<String, Object> toMap() {
		HashMap<String, Object> map = new HashMap<String, Object>();
		// FIXME: 全パラメーター未実装
		return map;
	}
}
