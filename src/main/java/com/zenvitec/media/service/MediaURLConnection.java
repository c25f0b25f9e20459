/*
 * Base class for the media server requests. It adds multipart form helpers and a 403 check on top
 * of NsCollaboURLConnection. The subclasses use that class's getRequest, postRequest and
 * m_statusCode.
 */
package com.zenvitec.media.service;

import com.zenvitec.ns.service.NsCollaboURLConnection;

import java.io.File;

import okhttp3.MediaType;
import okhttp3.MultipartBody;
import okhttp3.RequestBody;

class MediaURLConnection extends NsCollaboURLConnection {

        public MediaURLConnection(MediaBgTask parent) {
                super(parent);
        }

        protected static void addContent(MultipartBody.Builder builder, String name, String value) {
                builder.addFormDataPart(name, value);
        }

        /**
         * Adds a file part under the given field name. The file's own name becomes the filename,
         * and mimeType is parsed with MediaType.get.
         */
        protected static void
        addContent(MultipartBody.Builder builder, String name, File file, String mimeType) {
                MediaType mediaType = MediaType.get(mimeType);
                RequestBody requestBody = RequestBody.create(file, mediaType);
                builder.addFormDataPart(name, file.getName(), requestBody);
        }

        /**
         * True only when the inherited status code is exactly 403.
         */
        public boolean isForbidden() {
                return (m_statusCode == 403) ? true : false;
        }
}
