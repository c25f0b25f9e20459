/*
 * Request parameters for reading a drive's last update revision, with no fields beyond the
 * inherited canceller.
 */
package com.zenvitec.sd.cs.params;

import java.util.HashMap;

public class SdGetDriveLastUpdateRevisionParams extends SdRequestParams {
	@Override
	protected HashMap<String, Object> toMap() {
		HashMap<String, Object> map = new HashMap<String, Object>();
		// FIXME: 全パラメーター未実装
		return map;
	}
}
