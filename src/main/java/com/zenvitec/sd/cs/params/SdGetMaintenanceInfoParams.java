/*
 * Sends an empty map, so this request carries no parameters of its own.
 */
package com.zenvitec.sd.cs.params;

import java.util.HashMap;

/**
 * Parameters for the maintenance check; nothing is sent, only the canceller is used.
 */
public class SdGetMaintenanceInfoParams extends SdRequestParams {

	@Override
	protected HashMap<String, Object> toMap() {
		return new HashMap<String, Object>();
	}
}
