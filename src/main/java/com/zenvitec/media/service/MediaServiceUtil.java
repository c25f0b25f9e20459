package com.zenvitec.media.service;

import com.zenvitec.cm.CmUtils;
import com.zenvitec.ns.service.NsCollaboServiceException;

/**
 * Messages of failed media server requests.
 */
class MediaServiceUtil {
	/**
	 * The text of messageId followed by the exception's message and the HTTP status and server
	 * error code, e.g. "Download failed\nNot Found(404:0)". Other exceptions show status 0 and
	 * code "0".
	 */
	static public String messageWithException(Exception exception, int messageId)
	{
		String message = exception.getMessage();
		int responseCode = 0;
		String errorCode = "0";
		if (exception instanceof NsCollaboServiceException) {
			NsCollaboServiceException serviceException = (NsCollaboServiceException)exception;
			responseCode = serviceException.getResponseCode();
			errorCode = serviceException.getErrorCode();
		}
		String text = CmUtils.loadString(messageId);
		if (message != null && message.length() > 0) {
			return String.format("%s\n%s(%d:%s)", text, message, responseCode, errorCode);
		}
		return String.format("%s\n(%d:%s)", text, responseCode, errorCode);
	}
}
