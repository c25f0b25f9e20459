/*
 * Common response fields: the HTTP status; the error code, name, message and data; the maintenance
 * state and message; and a body map. errorCode starts at 0, which equals NO_ERROR.
 */
package com.zenvitec.sd.cs.response;

import java.util.HashMap;

public abstract class SdResponseResult {
	public int httpStatusCode;
	public int errorCode = 0;
	public String errorName;
	public String errorMessage;
	public HashMap<String, Object> errorData;

	public boolean isUnderMaintenance;
	public String maintMessage;

	public HashMap<String, Object> bodyMessage;
}
