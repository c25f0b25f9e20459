/*
 * Turns raw HTTP responses from the collaboration server into either a parsed JSON map or a thrown
 * NsCollaboServiceException. It also turns such an exception into user-facing text.
 * parseResponseJson reads the connection's status, body bytes and reason phrase, and
 * messageWithException later reads the codes that the exception carried.
 */
package com.zenvitec.ns.service;

import android.content.Context;

import com.zenvitec.cm.CmJson;
import com.zenvitec.cm.CmLog;
import com.zenvitec.cm.CmUtils;
import com.zenvitec.noteanytime.R;

import java.util.Map;

import org.json.JSONObject;

public class NsCollaboServiceUtil {
	static public Map<String, Object> parseResponseJson(NsCollaboURLConnection request)
	{
        Map<String, Object> dic = null;
        int statusCode = request.m_statusCode;
        boolean isSuccessStatusCode = isSuccessStatusCode(statusCode);
        String errorCode = null;
        String message = null;
        try {
        	// Decodes exactly getLength() bytes as UTF-8. A body that is not a JSON object,
        	// including a JSON array, ends up in the catch block.
        	String bStr = new String(request.m_responseData.getByteArray(), 0, request.m_responseData.getLength(), "UTF-8");
			dic = CmJson.createMapFromJson(new JSONObject(bStr));
			CmLog.debug("[MMJNsCollaboServiceUtil]Response JSON=\n%s", bStr);
        }
        catch (Exception e) {
        	// A parse failure always counts as an error. A 2xx status gets a fixed message, any
        	// other status uses the server's reason phrase, and the error code becomes "0".
        	message = isSuccessStatusCode ? "invalid response json." : request.m_responseReasonPhrase;
        	errorCode = "0";
        	isSuccessStatusCode = false;
        }
        if (isSuccessStatusCode) {
        	return dic;
        }
        // its json ?
        boolean isStatusCodeFallback = false;
        // dic is null after a parse failure, so the error code stays "0". Otherwise the body's
        // errorCode is used first, with statusCode as the fallback, and the fallback takes its
        // text from "message" in place of "errorMessage".
        if (dic != null) {
        	String errorCodeStr = CmUtils.toString(dic.get("errorCode"));
			if (errorCodeStr == null || errorCodeStr.length() == 0) {
				// errorCode -> statusCode
				errorCodeStr = CmUtils.toString(dic.get("statusCode"));
				if (errorCodeStr != null && errorCodeStr.length() > 0) {
					isStatusCodeFallback = true;
				}
			}
			String keyname = isStatusCodeFallback ? "message" : "errorMessage";
			message = CmUtils.toString(dic.get(keyname));
			errorCode = errorCodeStr;
        }
		// Constructing the exception may clear the device ID and code through checkErrorCode.
		throw new NsCollaboServiceException(statusCode, errorCode, message);
	}
	
	static public String messageWithException(Exception exception, int messageId)
	{
		String message = exception.getMessage();
		int responseCode = 0;
		String errorCode = "0";
		if (exception instanceof NsCollaboServiceException) {
			NsCollaboServiceException collaboException = (NsCollaboServiceException)exception;
			responseCode = collaboException.getResponseCode();
			errorCode = collaboException.getErrorCode();
		}
		
		// Non-service exceptions arrive here with 0 and "0", which never pass the 4xx test.
		if (NsCollaboServiceException.checkResponseCode(responseCode, NsCollaboServiceErrorConstants.LOBBY_SV_RESPONSECODE_400) &&
		    NsCollaboServiceException.errorCode(errorCode) == NsCollaboServiceErrorConstants.LOBBY_SV_ERRORCODE_221)
		{
			Context context = CmUtils.getApplicationContext();
			return context.getResources().getString(R.string.Error_Lobby_221);
		}
		String text = CmUtils.loadString(messageId);
		if (message != null && message.length() > 0) {
			// Example: text "Failed", message "Timeout", status 404 and code "105" give
			// "Failed\nTimeout(404:105)".
			return String.format("%s\n%s(%d:%s)", text, message, responseCode, errorCode);
		}
		return String.format("%s\n(%d:%s)", text, responseCode, errorCode);
	}
	
	static public boolean isSuccessStatusCode(int statusCode)
	{
		return (200 <= statusCode && statusCode < 300);
	}
}
