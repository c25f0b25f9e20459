/*
 * Runtime exception that carries an HTTP status and a string error code from the collaboration
 * server, plus static helpers to read and compare those codes. Every constructor runs
 * checkErrorCode, so merely creating an instance can reset the shared device identity.
 */
package com.zenvitec.ns.service;

import com.zenvitec.ns.NsCollaboDeviceInfo;

public class NsCollaboServiceException extends RuntimeException {
	private static final long serialVersionUID = 1L;

	public int getResponseCode()	{ return m_responseCode; }
	public String getErrorCode()	{ return m_errorCode; }

	int m_responseCode;
	String m_errorCode;
	
	/**
	 * Null or non-numeric text such as "abc" yields 0, so it cannot be told apart from a real "0".
	 */
	public static int errorCode(String errorCode)
	{
		int ec = 0;
		if (errorCode != null) {
			try {
				ec = Integer.parseInt(errorCode);
			}
			catch (Exception e0) {
			}
		}
		return ec;
	}
	
	public NsCollaboServiceException(int responseCode, String errorCode, String message)
	{
		super(message);
		m_responseCode = responseCode;
		m_errorCode = errorCode;
		checkErrorCode();
	}

	public NsCollaboServiceException(int responseCode, String errorCode, String message, Throwable throwable)
	{
		super(message, throwable);
		m_responseCode = responseCode;
		m_errorCode = errorCode;
		checkErrorCode();
	}

	/**
	 * Emptying the device ID and code in the singleton affects every later request that reads them
	 * from NsCollaboDeviceInfo.
	 */
	void checkErrorCode()
	{
		if (checkResponseCode(m_responseCode, NsCollaboServiceErrorConstants.LOBBY_SV_RESPONSECODE_400) &&
		    errorCode(m_errorCode) == NsCollaboServiceErrorConstants.LOBBY_SV_ERRORCODE_100)
		{
			NsCollaboDeviceInfo deviceInfo = NsCollaboDeviceInfo.getInstance();
			deviceInfo.setDeviceId("");
			deviceInfo.setDeviceCode("");
		}
	}

	@Override
	public String toString()
	{
		// Example output: [404] (100) some text; a null error code prints as null.
		return String.format("[%d] (%s) %s", m_responseCode, m_errorCode, getMessage());
	}

	//
	// Statics
	//
	
	public static int responseCodeFromException(Exception e)
	{
		int code = 0;
		if (e instanceof NsCollaboServiceException) {
			code = ((NsCollaboServiceException)e).getResponseCode();
		}
		return code;
	}
	
	public static String errorCodeFromException(Exception e)
	{
		String code = null;
		if (e instanceof NsCollaboServiceException) {
			code = ((NsCollaboServiceException)e).getErrorCode();
		}
		return code;
	}
	
	/**
	 * True when responseCode lies in the hundred-wide block that starts at targetCode: 404 with
	 * target 400 matches (400 <= 404 < 500), but 500 does not.
	 */
	public static boolean checkResponseCode(int responseCode, int targetCode)
	{
		return (targetCode <= responseCode && responseCode < targetCode + 100);
	}
}
