/*
 * Shared base of the response classes shown, holding the body message, HTTP status, error details,
 * current and required EULA versions, and maintenance state with its message.
 */
package com.zenvitec.cs.dc.response;

import java.util.HashMap;

public abstract class CsResponseBaseAbstract {

	public HashMap<String, Object> bodyMessage;
	public int httpStatusCode;
	public int errorCode;
	public String errorMessage;
	public String errorName;
	public HashMap<String, Object> errorData;
	public int currentEULAVersion;
	public int requiredEULAVersion;

	/// メンテナンス中かどうか
	public boolean isUnderMaintenance;
	public String maintMessage;
}
