/*
 * Abstract base for the remote converter requests, adding helpers that append text and file parts
 * to an OkHttp multipart form. Each subclass checks its own required fields, builds the form with
 * these helpers and passes it to the inherited postRequest.
 */
package com.zenvitec.rc;

import com.zenvitec.ns.service.NsCollaboURLConnection;
import com.zenvitec.ns.task.NsCollaboBgTaskBase;

import java.io.File;

import okhttp3.MediaType;
import okhttp3.MultipartBody;
import okhttp3.RequestBody;

public abstract class RcRemoteConverterURLConnection extends NsCollaboURLConnection {

	public RcRemoteConverterURLConnection(NsCollaboBgTaskBase bgTask) {
		super(bgTask);
	}

	
	/**
	 * Adds a plain text form field.
	 */
	protected static void addContent(MultipartBody.Builder bodyBuilder, String name, String value) {
		bodyBuilder.addFormDataPart(name, value);
	}
	/**
	 * MediaType.get throws IllegalArgumentException on a malformed MIME string, and the file
	 * contents are read only when the body is written out.
	 */
	protected static void addContent(MultipartBody.Builder bodyBuilder, String name, File file, String mimeType) {
		RequestBody requestBody = RequestBody.create(file, MediaType.get(mimeType));
		bodyBuilder.addFormDataPart(name, file.getName(), requestBody);
	}
}
