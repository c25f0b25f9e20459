/*
 * Copies contentsRevision, locationId and force into a fresh map on each toMap call; null strings
 * stay null values, and force goes in boxed.
 */
package com.zenvitec.sd.cs.params;

import java.util.HashMap;

/**
 * Parameters for taking a document's edit flag; documentId goes into the URL.
 */
public class SdTurnOnEditFlagParams extends SdRequestParams {
	public String documentId;
	public String contentsRevision;
	public String locationId;
	public boolean force;

	@Override
	protected HashMap<String, Object> toMap() {
		HashMap<String, Object> map = new HashMap<String, Object>();
		map.put("contentsRevision", contentsRevision);
		map.put("locationId", locationId);
		map.put("force", force);
		return map;
	}
}
