/*
 * Holds the last sync revision string for a get-drive-data request, extending SdRequestParams.
 */
package com.zenvitec.sd.cs.params;

import java.util.HashMap;

public class SdGetDriveDataParams extends SdRequestParams {
	public String lastSyncRevision;

	@Override
	protected HashMap<String, Object> toMap() {
		HashMap<String, Object> map = new HashMap<String, Object>();
		// FIXME: 全パラメーター未実装
		return map;
	}
}
