/*
 * Builds the request map from contentsRevision, locationId and the boxed isAll; documentId is not
 * part of the map.
 */
package com.zenvitec.sd.cs.params;

import java.util.HashMap;

/**
 * Parameters for releasing edit flags; isAll releases every flag this location holds.
 */
public class SdTurnOffEditFlagParams extends SdRequestParams {
	public String documentId;
	public String contentsRevision;
	public String locationId;
	public boolean isAll;

	@Override
	protected HashMap<String, Object> toMap() {
		HashMap<String, Object> map = new HashMap<String, Object>();
		map.put("contentsRevision", contentsRevision);
		map.put("locationId", locationId);
		map.put("isAll", isAll);
		return map;
	}
}
