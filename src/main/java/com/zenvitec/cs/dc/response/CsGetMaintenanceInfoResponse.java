/*
 * Maintenance status built straight from two constructor arguments and written into fields
 * inherited from the base response.
 */
package com.zenvitec.cs.dc.response;

/**
 * メンテナンス情報。isUnderMaintenance と maintMessage は基底クラスのものを使う。
 */
public class CsGetMaintenanceInfoResponse extends CsResponseBaseAbstract{

	public CsGetMaintenanceInfoResponse(boolean underMaintenance, String message) {
		isUnderMaintenance = underMaintenance;
		maintMessage = message;
	}
}
