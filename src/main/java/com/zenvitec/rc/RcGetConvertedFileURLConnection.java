/*
 * Asks the remote converter for the result of a job identified by two job ids.
 * downloadFileOrResponseJsonFromRequest switches the connection to download mode, sends the
 * request and inspects the status code and MIME type. A 200 response whose MIME type equals
 * _toMime is returned as the downloaded file; otherwise a JSON body is parsed into a Map. A 2xx
 * status with parsable JSON returns that Map, and every other outcome throws
 * NsCollaboServiceException. Null is returned only when sendRequest fails, for example when a job
 * id is missing.
 */
package com.zenvitec.rc;

import com.zenvitec.cm.CmJson;
import com.zenvitec.cm.CmLog;
import com.zenvitec.cm.CmUtils;
import com.zenvitec.ns.service.NsCollaboServiceException;
import com.zenvitec.ns.service.NsCollaboServiceUtil;
import com.zenvitec.ns.task.NsCollaboBgTaskBase;

import java.util.Map;

import okhttp3.MultipartBody;
import okhttp3.RequestBody;

import org.json.JSONObject;

// ファイル変換ジョブ取得リクエストクラス
public class RcGetConvertedFileURLConnection extends RcRemoteConverterURLConnection {
	private String _jobId1 = null;
	private String _jobId2 = null;
	private String _toMime = null;
	
	
	public RcGetConvertedFileURLConnection(NsCollaboBgTaskBase bgTask) {
		super(bgTask);
	}


	public String getJobId1() {
		return _jobId1;
	}
	public void setJobId1(String jobId1) {
		_jobId1 = jobId1;
	}

	public String getJobId2() {
		return _jobId2;
	}
	public void setJobId2(String jobId2) {
		_jobId2 = jobId2;
	}
	
	public String getToMime() {
		return _toMime;
	}
	public void setToMime(String toMime) {
		_toMime = toMime;
	}


	@Override
	public boolean sendRequest() {
		// Only the job ids are required here; _toMime is used later when judging the response.
		if(_jobId1 == null || _jobId2 == null) {
			return false;
		}
		
		String path = baseURL(RcRemoteConverterServiceConstants.GET_CONVERTED_FILE_PATH);
		
		MultipartBody.Builder bodyBuilder = new MultipartBody.Builder().setType(MultipartBody.FORM);
		addContent(bodyBuilder, RcRemoteConverterServiceConstants.GET_CONVERTED_FILE_PARAM_JOB_ID_1, _jobId1);
		addContent(bodyBuilder, RcRemoteConverterServiceConstants.GET_CONVERTED_FILE_PARAM_JOB_ID_2, _jobId2);
		RequestBody body = bodyBuilder.build();
		
		return postRequest(path, body);
	}
	
	
	/**
	 * downloadFileOrResponseJsonFromRequest() ＝ リクエストを送信し、ダウンロードしたファイルか、レスポンスのJSONを返します。<br>
	 * サーバーエラーか、リクエストエラーの場合は、NsCollaboServiceExceptionがthrowされます。<br>
	 * @return ダウンロードしたファイル、またはレスポンスJSONのMap
	 */
	@SuppressWarnings("unchecked")
	public Object downloadFileOrResponseJsonFromRequest() {
		Map<String, Object> jsonResponse = null;
		
		// Set before sending so the request runs in download mode.
		m_downloadMode = true;	// ダウンロードモード
		
		if(sendRequest() == false) {	// リクエスト送信
			return null;
		}

		String errorCode = null;
		String errorMessage = null;
		boolean isSuccessStatusCode = false;

		
		// ファイル変換サービスは、変換が済んでいる場合、Fileオブジェクトが返ってきます。
		// 変換が済んでいる場合は、この状態で以下の条件になります。
		// 　HTTPレスポンス＝200 と、MimeType＝Toのもの　ですね。
		int convertedFileExists = (m_statusCode == 200 && _toMime != null && _toMime.equals(m_mimeType)) ? 1 : 0;
		// The converted file is returned undeleted; the caller takes ownership of it. If _toMime
		// is null this branch is never taken.
		if(convertedFileExists != 0) {
			return m_downloadFile;	// 変換済みファイルあり
		}
		
		// MimeType＝application/json の場合は、以下のどれかの状態です。
		// 　HTTPレスポンス＝400,500 の場合。　
		// 　HTTPレスポンス＝200 でも、まだ変換中の場合。

		try {
			// Captured before parsing, so a 200 carrying a "still converting" JSON body still
			// counts as success.
			isSuccessStatusCode = NsCollaboServiceUtil.isSuccessStatusCode(m_statusCode);	// HTTPレスポンスコードで判断
			if("application/json".equals(m_mimeType)) {	// jsonデータの場合は、発生したエラーの詳細をGeneralErrorResponseとしてレスポンスします。
				try {
					String json;
					if(m_downloadFile != null) {
						json = CmUtils.readStringFromFile(m_downloadFile);	// m_downloadFileはjsonファイルになっているので直接読み込むことができます。
					}
					else {
						// Only the first getLength() bytes of the buffer are decoded as UTF-8.
						json = new String(m_responseData.getByteArray(), 0, m_responseData.getLength(), "UTF-8");	// read response to json string
					}
					jsonResponse = CmJson.createMapFromJson(new JSONObject(json));
					CmLog.debug("[MMJNsCollaboServiceUtil]Response JSON=\n%s", json);
	    		} catch (Exception e) {
					// A parse failure leaves jsonResponse null, which forces the exception path
					// with these values.
					errorCode = "0";
					errorMessage = "invalid response json.";
				}
			}
		}
		finally {
			// Runs even when parsing throws, so the temporary download is always removed once it
			// is not the converted result.
			if(m_downloadFile != null) {
				m_downloadFile.delete();
				m_downloadFile = null;
			}
		}

		// The Map is returned without checking its errorCode, e.g. the converting code "100"
		// reaches the caller as a normal result.
		boolean success = isSuccessStatusCode && jsonResponse != null;
		if(success) {
			return jsonResponse;
		}

		int statusCode = m_statusCode;
		// A 4xx or 5xx JSON body supplies the server's own error code and message; a 200 with
		// neither the target MIME type nor JSON throws with both still null.
		if(jsonResponse != null) {
			errorCode = CmUtils.toString(jsonResponse.get("errorCode"));
			errorMessage = CmUtils.toString(jsonResponse.get("errorMessage"));
		}
		NsCollaboServiceException exception = new NsCollaboServiceException(statusCode, errorCode, errorMessage);
		throw exception;
	}
}
