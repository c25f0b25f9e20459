/*
 * Posts a file-conversion job request as a multipart form to the remote converter service. The
 * caller sets both job ids, the source and target MIME type and suffix, and the file, then calls
 * sendRequest. If any of these seven values is null it returns false without contacting the
 * server. Otherwise the text fields and the file are added as form parts and the result of the
 * inherited postRequest is returned.
 */
package com.zenvitec.rc;

import com.zenvitec.ns.task.NsCollaboBgTaskBase;

import java.io.File;

import okhttp3.MultipartBody;
import okhttp3.RequestBody;

public class RcConvertRequestURLConnection extends RcRemoteConverterURLConnection {
	private String _jobId1 = null;
	private String _jobId2 = null;
	private String _fromMime = null;
	private String _fromSuffix = null;
	private String _toMime = null;
	private String _toSuffix = null;
	private File _file = null;	// ファイル変換ジョブ要求で使用

	public RcConvertRequestURLConnection(NsCollaboBgTaskBase bgTask) {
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
	
	public String getFromMime() {
		return _fromMime;
	}
	public void setFromMime(String fromMime) {
		_fromMime = fromMime;
	}
	
	public String getFromSuffix() {
		return _fromSuffix;
	}
	public void setFromSuffix(String fromSuffix) {
		_fromSuffix = fromSuffix;
	}	
	
	public String getToMime() {
		return _toMime;
	}
	public void setToMime(String toMime) {
		_toMime = toMime;
	}
	
	public String getToSuffix() {
		return _toSuffix;
	}
	public void setToSuffix(String toSuffix) {
		_toSuffix = toSuffix;
	}


	public File getFile() {
		return _file;
	}
	public void setFile(File file) {
		_file = file;
	}
	
	@Override
	public boolean sendRequest() {
		// Every field is required; a single null aborts the request before any form part is built.
		if(_jobId1 == null || _jobId2 == null || _fromMime == null || _fromSuffix == null || _toMime == null || _toSuffix == null || _file == null) {
			return false;
		}
		
		String path = baseURL(RcRemoteConverterServiceConstants.CONVERT_REQUEST_PATH);
		
		MultipartBody.Builder bodyBuilder = new MultipartBody.Builder().setType(MultipartBody.FORM);
		addContent(bodyBuilder, RcRemoteConverterServiceConstants.CONVERT_REQUEST_PARAM_JOB_ID_1, _jobId1);
		addContent(bodyBuilder, RcRemoteConverterServiceConstants.CONVERT_REQUEST_PARAM_JOB_ID_2, _jobId2);
		addContent(bodyBuilder, RcRemoteConverterServiceConstants.CONVERT_REQUEST_PARAM_FROM_MIME, _fromMime);
		addContent(bodyBuilder, RcRemoteConverterServiceConstants.CONVERT_REQUEST_PARAM_FROM_SUFFIX, _fromSuffix);
		addContent(bodyBuilder, RcRemoteConverterServiceConstants.CONVERT_REQUEST_PARAM_TO_MIME, _toMime);
		addContent(bodyBuilder, RcRemoteConverterServiceConstants.CONVERT_REQUEST_PARAM_TO_SUFFIX, _toSuffix);
		// The uploaded part carries the file's own name and is typed with the source MIME type, so
		// _fromMime must be a valid media type string.
		addContent(bodyBuilder, RcRemoteConverterServiceConstants.CONVERT_REQUEST_PARAM_FILE_ENTITY, _file, _fromMime);
		RequestBody body = bodyBuilder.build();
		
		// The boolean from postRequest is passed straight back to the caller.
		return postRequest(path, body);
	}
}
