/*
 * Wraps the drive REST endpoints. Each request method builds a fresh SdHttpClient from the shared
 * context, sets that call's client options (timeout, no-cache, keep-alive, cookie discard),
 * formats a path that in most cases embeds the context's drive id, and sends the request.
 * setupErrorFromResponse then fills in the status and error code, and body fields are copied into
 * the typed result only while errorCode is 0. Maintenance info takes its own path through
 * getMaintenanceText and localized string resources. executeWithAutoLoginFor calls any request
 * method by name through reflection; on error 11001 it logs in again under a shared lock and
 * retries once.
 */
package com.zenvitec.sd.cs;

import com.zenvitec.cm.CmJson;
import com.zenvitec.cm.CmLog;
import com.zenvitec.cm.CmUtils;
import com.zenvitec.cs.dc.CsCloudService;
import com.zenvitec.cs.dc.user.CsDCUserInfo;
import com.zenvitec.cs.dc.user.CsDCUserInfoSettings;
import com.zenvitec.noteanytime.R;
import com.zenvitec.nt.NtLocaleUtils;
import com.zenvitec.sd.cs.params.SdDeleteDocumentDataParams;
import com.zenvitec.sd.cs.params.SdGetDocumentDataParams;
import com.zenvitec.sd.cs.params.SdGetDocumentMetaParams;
import com.zenvitec.sd.cs.params.SdGetDocumentSearchDataParams;
import com.zenvitec.sd.cs.params.SdGetDocumentThumbnailParams;
import com.zenvitec.sd.cs.params.SdGetDriveDataParams;
import com.zenvitec.sd.cs.params.SdGetDriveLastUpdateRevisionParams;
import com.zenvitec.sd.cs.params.SdGetDrivePropertiesParams;
import com.zenvitec.sd.cs.params.SdGetMaintenanceInfoParams;
import com.zenvitec.sd.cs.params.SdLoginParams;
import com.zenvitec.sd.cs.params.SdPutDocumentDataParams;
import com.zenvitec.sd.cs.params.SdPutDriveDataParams;
import com.zenvitec.sd.cs.params.SdRequestParams;
import com.zenvitec.sd.cs.params.SdSyncStartParams;
import com.zenvitec.sd.cs.params.SdTurnOffEditFlagParams;
import com.zenvitec.sd.cs.params.SdTurnOnEditFlagParams;
import com.zenvitec.sd.cs.response.SdDeleteDocumentDataResult;
import com.zenvitec.sd.cs.response.SdFileResult;
import com.zenvitec.sd.cs.response.SdGetDocumentMetaResult;
import com.zenvitec.sd.cs.response.SdGetDriveLastUpdateRevisionResult;
import com.zenvitec.sd.cs.response.SdGetDrivePropertiesResult;
import com.zenvitec.sd.cs.response.SdGetMaintenanceInfoResult;
import com.zenvitec.sd.cs.response.SdLoginResult;
import com.zenvitec.sd.cs.response.SdPutDocumentDataResult;
import com.zenvitec.sd.cs.response.SdPutDriveDataResult;
import com.zenvitec.sd.cs.response.SdResponseResult;
import com.zenvitec.sd.cs.response.SdSyncStartResult;
import com.zenvitec.sd.cs.response.SdTurnOffEditFlagResult;
import com.zenvitec.sd.cs.response.SdTurnOnEditFlagResult;

import java.io.File;
import java.lang.reflect.Method;
import java.util.HashMap;
import java.util.Map;

import org.json.JSONException;

/**
 * Cloud Service Class
 *
 * 1) provide services for request and response by calling Web API
 * 2) analyze received data into objects
 *     :
 * 3) NO KNOWLEDGE of Business logic, so MUST not implement Business logic here
 *
 */
public class SdCloudService {

	// ============= /* constant */ =============
	private static final String HTTP_GET 		= "GET";
	private static final String HTTP_PUT 		= "PUT";
	private static final String HTTP_POST 		= "POST";
	private static final String HTTP_DELETE 	= "DELETE";

	/**
	 * Keys under which the HTTP client places the raw body text, the downloaded file and its MIME
	 * type in bodyJsonMap. Only the maintenance check reads the raw-body key; file-returning calls
	 * read the other two.
	 */
	private final String BODY_JSON_RESPONSE_BODY = "responseBody";
	private final String BODY_JSON_RESPONSE_BODY_FILE = "responseBodyFile";
	private final String BODY_JSON_RESPONSE_MIME_TYPE = "responseMimeType";
	// ============= /* variable */ =============

	/** context used invoke command */
	private SdCloudServiceContext m_context;

	// ============= /* property method */ =============

	/**
	 * Constracta
	 * Invoke command on the context set.
	 *
	 * @param context Context information used invoke command.
	 */
	public SdCloudService(SdCloudServiceContext context) {
		// Every client this service creates is built from this context, and the drive id and user
		// id are read from it on every call, so later changes to the context affect later
		// requests.
		m_context = context;
	}

	/**
	 * Get context
	 *
	 * @return Context set inside.
	 */
	public SdCloudServiceContext getContext(){
		return m_context;
	}

	// ============= /* protected method */ =============

	/**
	 * setup error from reponce.
	 *
	 * @param responce response from the server.
	 * @param result setup result object.
	 */
	protected void setupErrorFromResponse(HttpClientResponse responce, SdResponseResult result) {
		// A null response or status 0 means no HTTP exchange completed, so the code is -100 and
		// httpStatusCode is left as it was on the result.
		if (responce == null || responce.httpStatusCode == 0) {
			result.errorCode = -100;
			return;
		}
		result.httpStatusCode = responce.httpStatusCode;

		// For 5xx the code defaults to 10000 and is replaced by data.errorCode when the body has
		// one; name and message come from the top level of the body, not from data. Example:
		// status 503 with body {"data":{"errorCode":11001}} gives errorCode 11001, the value
		// executeWithAutoLoginFor treats as needing re-login.
		if (result.httpStatusCode >= 500) {
			//If received error status code from server. (500-599).
			result.errorCode = 10000;

			try {
				// A malformed body, such as data that is not a map or a non-numeric errorCode, is
				// caught and logged, which leaves 10000 or whatever was already set.
				if (responce.bodyJsonMap != null && responce.bodyJsonMap.get("data") != null) {
					Map<String, Object> data = (Map<String, Object>) responce.bodyJsonMap.get("data");
					if (data.get("errorCode") != null) {
						result.errorCode = Integer.parseInt(data.get("errorCode").toString());
					}
					result.errorName = (String)responce.bodyJsonMap.get("name");
					result.errorMessage = (String)responce.bodyJsonMap.get("message");
				}
			} catch (Exception e) {
				CmLog.error("[SdCloudService] :: ERROR setupErrorFromResponse: %s", e.getMessage());
			}
		} else if (result.httpStatusCode < 200 || result.httpStatusCode >= 300) {
			result.errorCode = -100;
		}

		return;
	}
	/**
	 * Executes login inside this method.
	 *
	 * @param requestParams {@link SdLoginParams} instance.
	 *
	 * @return {@link SdLoginResult} instance.
	 * 		null if requestParams is null.
	 */
	public SdLoginResult executeLoginWithParams(SdLoginParams requestParams){
		if (requestParams == null) return null;

		SdHttpClient sdHttpClient = new SdHttpClient(m_context);
		// Login is the only call here that asks its client to discard cookies.
		sdHttpClient.setDiscardCookie(true);

		// The canceller is bound to this client before sending so a cancel can reach the in-flight
		// request. The same pattern recurs in the data, meta and maintenance calls.
		if(requestParams.getRequestCanceller() != null){
			requestParams.getRequestCanceller().setHttpClient(sdHttpClient);
		}

		Map<String, Object> params = new HashMap<String, Object>();
		String body = requestParams.stringify();
		params.put("requestBody", body);

		HttpClientResponse responce = sdHttpClient.sendRequestWithCommand("/rest/users/login", HTTP_POST, params);

		SdLoginResult result = new SdLoginResult();
		setupErrorFromResponse(responce, result);

		// On success the body map is assumed non-null; only userId is read from it.
		if(result.errorCode == 0) {
			CmLog.debug("data:::%s", debugDescription(responce.bodyJsonMap));

			result.userId = (String) responce.bodyJsonMap.get("userId");
		}

		return result;
	}

	/**
	 * Executes sync start inside this method.
	 *
	 * @param requestParams {@link SdSyncStartParams} instance.
	 *
	 * @return {@link SdSyncStartResult} instance.
	 * 		null if requestParams is null.
	 */
	public SdSyncStartResult executeSyncStartWithParams(SdSyncStartParams requestParams){
		if (requestParams == null) return null;

		SdHttpClient sdHttpClient = new SdHttpClient(m_context);

		// Sync start uses no-cache and a timeout value of 10, larger than the 5 set on the
		// thumbnail, search data, last-revision and edit-flag calls.
		sdHttpClient.setNoCache(true);
		sdHttpClient.setTimeout(10);

		final String url = String.format("/rest/drives/%s/syncstart", m_context.getDriveId());
		HttpClientResponse responce = sdHttpClient.sendRequestWithCommand(url, HTTP_GET, null);

		SdSyncStartResult result = new SdSyncStartResult();
		setupErrorFromResponse(responce, result);

		if(result.errorCode == 0) {
			CmLog.debug("data:::%s", debugDescription(responce.bodyJsonMap));

			result.driveId = (String) responce.bodyJsonMap.get("driveId");
			result.entryType = (Integer) responce.bodyJsonMap.get("entryType");

		}

		return result;
	}

	/**
	 * Executes getDocument Thumbnail  inside this method.
	 *
	 * @param requestParams {@link SdGetDocumentThumbnailParams} instance.
	 *
	 * @return {@link SdFileResult} instance.
	 * 		null if requestParams is null
	 */
	public SdFileResult executeGetDocumentThumbnailWithParams(SdGetDocumentThumbnailParams requestParams){
		if (requestParams == null) return null;

		SdHttpClient sdHttpClient = new SdHttpClient(m_context);

		sdHttpClient.setTimeout(5);

		// A null revision becomes an empty string, so the query ends in "revision=". Example:
		// document "d1" on drive "v9" with no revision gives
		// /rest/drives/v9/documents/d1/thumbnail?revision=.
		final String url = String.format("/rest/drives/%s/documents/%s/thumbnail?revision=%s", m_context.getDriveId(), requestParams.documentId, requestParams.revision != null? requestParams.revision: "");
		HttpClientResponse responce = sdHttpClient.sendRequestWithCommand(url, HTTP_GET, null);

		SdFileResult result = new SdFileResult();
		setupErrorFromResponse(responce, result);

		if(result.errorCode == 0) {

			CmLog.debug("data:::%s", debugDescription(responce.bodyJsonMap));

			// For file downloads the client stores the saved file and its MIME type in the body
			// map under the key constants rather than parsed JSON fields.
			result.file = (File) responce.bodyJsonMap.get(BODY_JSON_RESPONSE_BODY_FILE);
			result.mimeType = (String) responce.bodyJsonMap.get(BODY_JSON_RESPONSE_MIME_TYPE);
		}

		return result;
	}

	/**
	 * Executes getDocument Data  inside this method.
	 *
	 * @param requestParams {@link SdGetDocumentDataParams} instance.
	 *
	 * @return {@link SdFileResult} instance.
	 * 		null if requestParams is null
	 */
	public SdFileResult executeGetDocumentDataWithParams(SdGetDocumentDataParams requestParams){
		if (requestParams == null) return null;

		SdHttpClient sdHttpClient = new SdHttpClient(m_context);

		// Document data downloads keep the connection alive and bypass caching, the same settings
		// as the drive data download.
		sdHttpClient.setConnectionKeepAlive(true);

		sdHttpClient.setNoCache(true);

		if(requestParams.getRequestCanceller() != null){
			requestParams.getRequestCanceller().setHttpClient(sdHttpClient);
		}

		String url = String.format("/rest/drives/%s/documents/%s/data?revision=%s", m_context.getDriveId(), requestParams.documentId, requestParams.revision != null? requestParams.revision: "");
		// caching=1 is appended only when the context has no user id. Example: revision "r3" with
		// no user id gives ...data?revision=r3&caching=1.
		if (m_context.getUserId() == null) {
			url += "&caching=" + 1;
		}

		HttpClientResponse responce = sdHttpClient.sendRequestWithCommand(url, HTTP_GET, null);

		SdFileResult result = new SdFileResult();
		setupErrorFromResponse(responce, result);

		if(result.errorCode == 0) {

			CmLog.debug("data:::%s", debugDescription(responce.bodyJsonMap));

			result.file = (File) responce.bodyJsonMap.get(BODY_JSON_RESPONSE_BODY_FILE);
			result.mimeType = (String) responce.bodyJsonMap.get(BODY_JSON_RESPONSE_MIME_TYPE);
		}

		return result;
	}


	/**
	 * Executes getDocument Meta  inside this method.
	 *
	 * @param requestParams {@link SdGetDocumentMetaParams} instance.
	 *
	 * @return {@link SdGetDocumentMetaResult} instance.
	 * 		null if requestParams is null
	 */
	public SdGetDocumentMetaResult executeGetDocumentMetaWithParams(SdGetDocumentMetaParams requestParams){
		if (requestParams == null) return null;

		SdHttpClient sdHttpClient = new SdHttpClient(m_context);

		sdHttpClient.setNoCache(true);

		// The shorter timeout applies only when the caller asks for the contents revision alone; a
		// full meta request keeps the client default.
		if (requestParams.contentsRevisionOnly) {
			sdHttpClient.setTimeout(5);
		}

		if(requestParams.getRequestCanceller() != null){
			requestParams.getRequestCanceller().setHttpClient(sdHttpClient);
		}

		final String url = String.format("/rest/drives/%s/documents/%s/meta", m_context.getDriveId(), requestParams.documentId);
		HttpClientResponse responce = sdHttpClient.sendRequestWithCommand(url, HTTP_GET, null);

		SdGetDocumentMetaResult result = new SdGetDocumentMetaResult();
		setupErrorFromResponse(responce, result);

		if(result.errorCode == 0) {

			CmLog.debug("data:::%s", debugDescription(responce.bodyJsonMap));

			result.documentId = (String) responce.bodyJsonMap.get("documentId");
			result.driveId = (String) responce.bodyJsonMap.get("driveId");
			result.meta = (Map<String, Object>) responce.bodyJsonMap.get("meta");
		}

		return result;
	}

	/**
	 * Executes put Document Data  inside this method.
	 *
	 * @param requestParams {@link SdPutDocumentDataParams} instance.
	 *
	 * @return {@link SdPutDocumentDataResult} instance.
	 * 		null if requestParams is null
	 */
	public SdPutDocumentDataResult executePutDocumentDataWithParams(SdPutDocumentDataParams requestParams){
		if (requestParams == null) return null;

		SdHttpClient sdHttpClient = new SdHttpClient(m_context);

		// check may be null and is then sent empty, fromV2 is sent as "true" or "false", and
		// cnechk is always 1. Example: check null, fromV2 true gives
		// ...data?check=&fromv2=true&cnechk=1.
		final String url = String.format("/rest/drives/%s/documents/%s/data?check=%s&fromv2=%s&cnechk=1",
				m_context.getDriveId(),
				requestParams.documentId,
				requestParams.check == null ? "" : requestParams.check,
				requestParams.fromV2? "true": "false"

		);

		Map<String, Object> params = new HashMap<String, Object>();
		// Uploads send the file itself as a zip body through requestBodyFile instead of a JSON
		// requestBody.
		params.put("contentType", "application/zip");
		params.put("requestBodyFile", requestParams.dataFile);
		HttpClientResponse responce = sdHttpClient.sendRequestWithCommand(url, HTTP_PUT, params);

		SdPutDocumentDataResult result = new SdPutDocumentDataResult();
		setupErrorFromResponse(responce, result);

		if(result.errorCode == 0) {
			CmLog.debug("data:::%s", debugDescription(responce.bodyJsonMap));

			result.documentId = (String) responce.bodyJsonMap.get("documentId");
			result.driveId = (String) responce.bodyJsonMap.get("driveId");

			result.revision = (String) responce.bodyJsonMap.get("revision");
			// A missing registeredFromV2 field reads as false.
			result.registeredFromV2 = responce.bodyJsonMap.get("registeredFromV2") != null ? ((Boolean) responce.bodyJsonMap.get("registeredFromV2")).booleanValue() : false;
		}

		return result;
	}

	/**
	 * Executes put Drive Data  inside this method.
	 *
	 * @param requestParams {@link SdPutDriveDataParams} instance.
	 *
	 * @return {@link SdPutDriveDataResult} instance.
	 * 		null if requestParams is null
	 */
	public SdPutDriveDataResult executePutDriveDataWithParams(SdPutDriveDataParams requestParams){
		if (requestParams == null) return null;

		SdHttpClient sdHttpClient = new SdHttpClient(m_context);

		// Drive data upload carries no query string and sets no timeout, cache or canceller
		// options.
		final String url = String.format("/rest/drives/%s/data", m_context.getDriveId());

		Map<String, Object> params = new HashMap<String, Object>();
		params.put("contentType", "application/zip");
		params.put("requestBodyFile", requestParams.dataFile);
		HttpClientResponse responce = sdHttpClient.sendRequestWithCommand(url, HTTP_PUT, params);

		SdPutDriveDataResult result = new SdPutDriveDataResult();
		setupErrorFromResponse(responce, result);

		if(result.errorCode == 0) {
			CmLog.debug("data:::%s", debugDescription(responce.bodyJsonMap));

			result.driveId = (String) responce.bodyJsonMap.get("driveId");
			result.revision = (String) responce.bodyJsonMap.get("revision");
		}

		return result;
	}

	/**
	 * Executes delete Document Data  inside this method.
	 *
	 * @param requestParams {@link SdDeleteDocumentDataParams} instance.
	 *
	 * @return {@link SdDeleteDocumentDataResult} instance.
	 * 		null if requestParams is null
	 */
	public SdDeleteDocumentDataResult executeDeleteDocumentDataWithParams(SdDeleteDocumentDataParams requestParams){
		if (requestParams == null) return null;

		SdHttpClient sdHttpClient = new SdHttpClient(m_context);

		// update must be non-null; it is sent as epoch milliseconds. Example: a Date at 1000 ms
		// gives update=1000.
		final String url = String.format("/rest/drives/%s/documents/%s/data?check=%s&update=%s",
				m_context.getDriveId(),
				requestParams.documentId,
				requestParams.check == null ? "" : requestParams.check,
				String.valueOf(requestParams.update.getTime()));

		HttpClientResponse responce = sdHttpClient.sendRequestWithCommand(url, HTTP_DELETE, null);

		SdDeleteDocumentDataResult result = new SdDeleteDocumentDataResult();
		setupErrorFromResponse(responce, result);

		if(result.errorCode == 0) {
			CmLog.debug("data:::%s", debugDescription(responce.bodyJsonMap));

			result.documentId = (String) responce.bodyJsonMap.get("documentId");
			result.driveId = (String) responce.bodyJsonMap.get("driveId");
		}

		return result;
	}

	/**
	 * Executes getDrive Data  inside this method.
	 *
	 * @param requestParams {@link SdGetDriveDataParams} instance.
	 *
	 * @return {@link SdFileResult} instance.
	 * 		null if requestParams is null
	 */
	public SdFileResult executeGetDriveDataWithParams(SdGetDriveDataParams requestParams){
		if (requestParams == null) return null;

		SdHttpClient sdHttpClient = new SdHttpClient(m_context);

		sdHttpClient.setConnectionKeepAlive(true);
		sdHttpClient.setNoCache(true);
		// A null lastSyncRevision is sent as an empty lastsyncrev value, which asks for the data
		// without a prior sync revision.
		final String url = String.format("/rest/drives/%s/data?lastsyncrev=%s", m_context.getDriveId(), requestParams.lastSyncRevision == null? "": requestParams.lastSyncRevision);
		HttpClientResponse responce = sdHttpClient.sendRequestWithCommand(url, HTTP_GET, null);

		SdFileResult result = new SdFileResult();
		setupErrorFromResponse(responce, result);

		if(result.errorCode == 0) {

			CmLog.debug("data:::%s", debugDescription(responce.bodyJsonMap));

			result.file = (File) responce.bodyJsonMap.get(BODY_JSON_RESPONSE_BODY_FILE);
			result.mimeType = (String) responce.bodyJsonMap.get(BODY_JSON_RESPONSE_MIME_TYPE);
		}

		return result;

	}

	/**
	 * Executes turnOn EditFlag inside this method.
	 *
	 * @param requestParams {@link SdTurnOnEditFlagParams} instance.
	 *
	 * @return {@link SdTurnOnEditFlagResult} instance.
	 * 		null if requestParams is null
	 */
	public SdTurnOnEditFlagResult executeTurnOnEditFlagWithParams(SdTurnOnEditFlagParams requestParams){
		if (requestParams == null) return null;

		SdHttpClient sdHttpClient = new SdHttpClient(m_context);
		sdHttpClient.setTimeout(5);

		final String url = String.format("/rest/drives/%s/documents/%s/editflag/turnon", m_context.getDriveId(), requestParams.documentId);

		Map<String, Object> params = new HashMap<String, Object>();
		// The edit-flag request body is the params' own JSON from stringify, posted as
		// requestBody.
		String body = requestParams.stringify();
		params.put("requestBody", body);

		HttpClientResponse responce = sdHttpClient.sendRequestWithCommand(url, HTTP_POST, params);

		SdTurnOnEditFlagResult result = new SdTurnOnEditFlagResult();
		setupErrorFromResponse(responce, result);

		if(result.errorCode == 0) {
			CmLog.debug("data:::%s", debugDescription(responce.bodyJsonMap));

			// On success, turn-on returns the holder's userId and locationId with editFlag and
			// hasEditFlag as read from the body.
			result.userId = (String) responce.bodyJsonMap.get("userId");
			result.locationId = (String) responce.bodyJsonMap.get("locationId");
			result.editFlag = (Boolean) responce.bodyJsonMap.get("editFlag");
			result.hasEditFlag = (Boolean) responce.bodyJsonMap.get("hasEditFlag");
		}

		return result;
	}

	/**
	 * Executes turnOff EditFlag inside this method.
	 *
	 * @param requestParams {@link SdTurnOffEditFlagParams} instance.
	 *
	 * @return {@link SdTurnOffEditFlagResult} instance.
	 * 		null if requestParams is null
	 */
	public SdTurnOffEditFlagResult executeTurnOffEditFlagWithParams(SdTurnOffEditFlagParams requestParams){
		if (requestParams == null) return null;

		SdHttpClient sdHttpClient = new SdHttpClient(m_context);
		sdHttpClient.setTimeout(5);

		final String url = String.format("/rest/drives/%s/documents/%s/editflag/turnoff", m_context.getDriveId(), requestParams.documentId);

		Map<String, Object> params = new HashMap<String, Object>();
		String body = requestParams.stringify();
		params.put("requestBody", body);

		HttpClientResponse responce = sdHttpClient.sendRequestWithCommand(url, HTTP_POST, params);

		SdTurnOffEditFlagResult result = new SdTurnOffEditFlagResult();
		setupErrorFromResponse(responce, result);

		// Turn-off copies nothing from the body; only the status and error code are meaningful.
		if(result.errorCode == 0) {
			CmLog.debug("data:::%s", debugDescription(responce.bodyJsonMap));
		}

		return result;
	}

	/**
	 * Executes get Drive Properties inside this method.
	 *
	 * @param requestParams {@link SdGetDrivePropertiesParams} instance.
	 *
	 * @return {@link SdGetDrivePropertiesResult} instance.
	 * 		null if requestParams is null
	 */
	public SdGetDrivePropertiesResult executeGetDrivePropertiesWithParams(SdGetDrivePropertiesParams requestParams){
		if (requestParams == null) return null;

		SdHttpClient sdHttpClient = new SdHttpClient(m_context);

		sdHttpClient.setNoCache(true);

		final String url = String.format("/rest/drives/%s/properties", m_context.getDriveId());
		HttpClientResponse responce = sdHttpClient.sendRequestWithCommand(url, HTTP_GET, null);

		SdGetDrivePropertiesResult result = new SdGetDrivePropertiesResult();
		setupErrorFromResponse(responce, result);

		if(result.errorCode == 0) {
			CmLog.debug("data:::%s", debugDescription(responce.bodyJsonMap));

			result.driveId = (String) responce.bodyJsonMap.get("driveId");
			// amountUsed is read as a String, not a number.
			result.amountUsed = (String) responce.bodyJsonMap.get("amountUsed");
		}

		return result;
	}

	/**
	 * Executes getDocument SearchData  inside this method.
	 *
	 * @param requestParams {@link SdGetDocumentSearchDataParams} instance.
	 *
	 * @return {@link SdFileResult} instance.
	 * 		null if requestParams is null
	 */
	public SdFileResult executeGetDocumentSearchDataWithParams(SdGetDocumentSearchDataParams requestParams){
		if (requestParams == null) return null;

		SdHttpClient sdHttpClient = new SdHttpClient(m_context);

		sdHttpClient.setNoCache(true);
		sdHttpClient.setTimeout(5);

		// Search data follows the thumbnail pattern: a null revision becomes an empty query value,
		// and the file comes back through the body map.
		final String url = String.format("/rest/drives/%s/documents/%s/searchdata?revision=%s", m_context.getDriveId(), requestParams.documentId, requestParams.revision != null? requestParams.revision: "");
		HttpClientResponse responce = sdHttpClient.sendRequestWithCommand(url, HTTP_GET, null);

		SdFileResult result = new SdFileResult();
		setupErrorFromResponse(responce, result);

		if(result.errorCode == 0) {

			CmLog.debug("data:::%s", debugDescription(responce.bodyJsonMap));

			result.file = (File) responce.bodyJsonMap.get(BODY_JSON_RESPONSE_BODY_FILE);
			result.mimeType = (String) responce.bodyJsonMap.get(BODY_JSON_RESPONSE_MIME_TYPE);
		}

		return result;
	}


	/**
	 * Executes get Drive LastUpdateRevision inside this method.
	 *
	 * @param requestParams {@link SdGetDriveLastUpdateRevisionParams} instance.
	 *
	 * @return {@link SdGetDriveLastUpdateRevisionResult} instance.
	 * 		null if requestParams is null
	 */
	public SdGetDriveLastUpdateRevisionResult executeGetDriveLastUpdateRevisionWithParams(SdGetDriveLastUpdateRevisionParams requestParams){
		if (requestParams == null) return null;

		SdHttpClient sdHttpClient = new SdHttpClient(m_context);

		sdHttpClient.setNoCache(true);
		sdHttpClient.setTimeout(5);

		// Drive-level call with no document id; only driveId and lastUpdateRevision are read back.
		final String url = String.format("/rest/drives/%s/lastupdaterevision", m_context.getDriveId());
		HttpClientResponse responce = sdHttpClient.sendRequestWithCommand(url, HTTP_GET, null);

		SdGetDriveLastUpdateRevisionResult result = new SdGetDriveLastUpdateRevisionResult();
		setupErrorFromResponse(responce, result);

		if(result.errorCode == 0) {
			CmLog.debug("data:::%s", debugDescription(responce.bodyJsonMap));

			result.driveId = (String) responce.bodyJsonMap.get("driveId");
			result.lastUpdateRevision = (String) responce.bodyJsonMap.get("lastUpdateRevision");
		}

		return result;
	}

	/**
	 * Executes get Maintenance Info inside this method.
	 *
	 * @param requestParams {@link SdGetMaintenanceInfoParams} instance.
	 *
	 * @return {@link SdGetMaintenanceInfoResult} instance.
	 * 		null if an error occurred.
	 */
	public SdGetMaintenanceInfoResult executeGetMaintenanceInfoWithParams(SdGetMaintenanceInfoParams requestParams) {
		// requestParams may be null here; it is only consulted for an optional canceller.
		SdHttpClient httpClient = new SdHttpClient(m_context);
		if(requestParams != null  && requestParams.getRequestCanceller() != null) {
			requestParams.getRequestCanceller().setHttpClient(httpClient);
		}

		HttpClientResponse response = httpClient.getMaintenanceText();

		boolean maintenance = false;
		String maintenanceText = null;
		try {
			// No response, a non-positive status, or a cancelled request are all reported as
			// maintenance with the network-error message, so callers block on connection failures
			// too.
			if (response == null || response.httpStatusCode <= 0 || response.isCancel) {
				maintenanceText = CmUtils.getApplicationContext().getResources().getString(R.string.Cabinet_User_Msg_Network_Error);
				maintenance = true;
			} else {
				int statusCode = response.httpStatusCode;
				if (statusCode >= 200 && statusCode < 300) {
					String bodyText = null;
					// The maintenance text arrives as raw body text under the responseBody key,
					// not as JSON fields.
					if (response.bodyJsonMap != null && response.bodyJsonMap.get(BODY_JSON_RESPONSE_BODY) != null) {
						bodyText = response.bodyJsonMap.get(BODY_JSON_RESPONSE_BODY).toString();
					}

					String[] lines = null;
					if (bodyText != null) {
						// Splitting on CRLF, CR or LF accepts any line-ending style.
						lines = bodyText.split("\r\n|\r|\n");
					}

					// The body counts as maintenance only if its first line starts with
					// "maintenance". Later lines are matched against "<locale name>=" and the
					// first match wins. Example: if name() returns X, the line "X=Back soon"
					// yields "Back soon".
					if (lines != null && lines[0].startsWith("maintenance")) {
						String locale = NtLocaleUtils.getCurrentLocale().name() + "=";
						for (int i = 1; i < lines.length; i++) {
							if (lines[i].startsWith(locale)) {
								maintenanceText = lines[i].substring(locale.length());
								CmLog.debug("maintenance text:%s", maintenanceText);
								break;
							}
						}

						// With no line for the current locale, the generic under-maintenance
						// string is used.
						if (maintenanceText == null) {
							maintenanceText = CmUtils.getApplicationContext().getResources().getString(R.string.Server_Msg_UnderMaintenance);
						}
						maintenance = true;
					}
				} else if (statusCode != 404) {
					maintenanceText = CmUtils.getApplicationContext().getResources().getString(R.string.Cabinet_User_Msg_Network_Error);
					maintenance = true;
				}
			}

			return new SdGetMaintenanceInfoResult(maintenance, maintenanceText);
		}
		catch(Exception e) {
			// Any exception, such as a resource lookup failure, is logged and the method returns
			// null instead of a result.
			CmLog.error("[SdCloudService] :: ERROR executeGetMaintenanceInfoWithParams: %s", e.getMessage());
		}

		return null;
	}

	/**
	 * Executes method For autologin function
	 *
	 * @param methodName execute api method name.
	 * @param requestParams request parameters.
	 *
	 * @return return api result.
	 */
	public SdResponseResult executeWithAutoLoginFor(
			String 			methodName,
			SdRequestParams 		requestParams) {
		SdResponseResult result = null;
		try {
			// getMethod needs a public method named methodName whose parameter type is exactly the
			// runtime class of requestParams. Otherwise NoSuchMethodException is caught below and
			// null is returned; a null requestParams ends the same way.
			final Class<?>	paramClass = requestParams.getClass();
			final Class<?> sdcsService   = getClass();
			final Method sdMethod     = sdcsService.getMethod(methodName, paramClass);
			final Object paramObject = paramClass.cast(requestParams);
			//メソッドを実行する。
			result = (SdResponseResult) sdMethod.invoke(this, paramObject);

			//返値の結果にログイン切れがある場合。
			if(result != null) {
				// Only error 11001 triggers a re-login, and at most one retry follows.
				if(result.errorCode == 11001){
					SdLoginResult loginResult = null;

					// Re-login runs under the lock object shared with CsCloudService, so
					// concurrent expired sessions log in one at a time.
					synchronized(CsCloudService.getDisconnectLockObject()){
						String loginedPassword = null;
						String loginedQwd = null;

						CsDCUserInfoSettings userInfoSettings = CsDCUserInfoSettings.getInstanceFromSystemSettings();
						CsDCUserInfo userInfo = userInfoSettings.getUserInfo();

						//login type check
						//通常ログインの場合のみ自動ログインさせる。
						if(userInfo !=null && userInfo.userType == 4){

							//check credentials
							if(userInfo.autologin){
								// Stored password and qwd are used only when autologin is enabled
								// on the user info.
								loginedPassword = userInfo.password;
								loginedQwd = userInfo.qwd;
							}

							// Login is attempted if any of the four candidate credentials is
							// non-empty.
							if(      (userInfo.loginedPassword != null && userInfo.loginedPassword.length() != 0)
									||    (loginedPassword != null      && loginedPassword.length() != 0)
									|| (userInfo.loginedQwd != null         && userInfo.loginedQwd.length() != 0)
									|| (loginedQwd!=null &&loginedQwd.length()!=0)){

								// login
								SdLoginParams loginParams = new SdLoginParams();
								loginParams.userId = userInfo.userId;

								// Non-empty loginedPassword and loginedQwd take precedence over
								// the stored autologin values. Example: loginedPassword empty and
								// autologin on gives the stored password.
								if(userInfo.loginedPassword != null && userInfo.loginedPassword.length() != 0 ){
									loginParams.password = userInfo.loginedPassword;
								}else{
									loginParams.password = loginedPassword;
								}

								if(userInfo.loginedQwd != null && userInfo.loginedQwd.length() != 0 ){
									loginParams.qwd = userInfo.loginedQwd;
								}else{
									loginParams.qwd = loginedQwd;
								}

								// The original canceller is passed on so cancelling also aborts
								// the re-login.
								if(requestParams.getRequestCanceller() != null){
									loginParams.setRequestCanceller(requestParams.getRequestCanceller());
								}

								//ログイン処理
								loginResult = executeLoginWithParams(loginParams);
							}
						}
					}

					// The retry runs outside the lock and its result replaces the first even if it
					// fails again. If login fails or is skipped, the original 11001 result is
					// returned.
					if(loginResult != null && loginResult.errorCode == 0){
						result = (SdResponseResult) sdMethod.invoke(this, paramObject);
					}
				}
			}
		} catch (Exception e){
			// Exceptions from reflection or from the invoked method are logged, and whatever
			// result was already held, possibly null, is returned.
			CmLog.error(e);
		}

		return result;
	}

	// ============= /* private method */ =============

	private String debugDescription(Map<String, Object> map) {
		// Returns null for a null map or when JSON conversion fails; used only to format debug
		// logs.
		if (map == null) return null;

		String description = null;

		try {
			description = CmJson.createJsonFromMap(map).toString();
		} catch (JSONException e) {
			CmLog.error(e);
		}

		return description;
	}
}
