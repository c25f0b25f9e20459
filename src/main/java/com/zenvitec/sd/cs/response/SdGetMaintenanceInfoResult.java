/*
 * Only sets the two inherited fields; the drive sync's setup step stops when isUnderMaintenance is
 * true.
 */
package com.zenvitec.sd.cs.response;

/**
 * Whether the drive server is under maintenance, with the text to show; it uses the
 * isUnderMaintenance and maintMessage fields of the base class.
 */
public class SdGetMaintenanceInfoResult extends SdResponseResult {
	public SdGetMaintenanceInfoResult(boolean underMaintenance, String message) {
		isUnderMaintenance = underMaintenance;
		maintMessage = message;
	}
}
