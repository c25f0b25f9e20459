/*
 * Fetches one media file by GET, naming it either by client media id or by record id, as isMediaId
 * chooses. The two static URL builders can also be used without an instance. sendRequest picks one
 * of them and passes the resulting URL to getRequest, so both public fields must be set first.
 */
package com.zenvitec.media.service;

import static com.zenvitec.media.service.MediaServiceConstants.*;

import com.zenvitec.media.MediaUtil;

import java.io.UnsupportedEncodingException;
import java.net.URLEncoder;

public class MediaGetMediaFile extends MediaURLConnection {
        /**
         * True sends targetId under the clientMediaId key; false sends it under recordId.
         */
        public boolean isMediaId;
        public String targetId;

        public MediaGetMediaFile(MediaBgTask parent) {
                super(parent);
        }
        
        @Override
        public boolean sendRequest() {
                String url;
                if (isMediaId) {
                        url = urlForGetMediaFileForMediaId(targetId);
                }
                else {
                        url = urlForGetMediaFileForRecordId(targetId);
                }
                return this.getRequest(url);
        }

        /**
         * Percent-encodes the value as UTF-8 and appends the key as given, the same way as the
         * other request classes.
         */
        static void addCgiParam(StringBuilder builder, String key, String value) {
                builder.append(key);
                builder.append('=');
                try {
                        builder.append(URLEncoder.encode(value, "UTF-8"));
                } catch (UnsupportedEncodingException e) {
                }
        }

        /**
         * GetMediaFile のURLを生成する。
         */
        public static String urlForGetMediaFileForMediaId(String clientMediaId) {
                // Only one parameter is added, so no '&' is needed. For the id "a b" the query
                // ends in "?clientMediaId=a+b", because URLEncoder turns a space into '+'.
                String url = MediaUtil.baseURLForEditIt(SERVLET_GET_MEDIA_FILE);
                StringBuilder urlBuilder = new StringBuilder();
                urlBuilder.append(url);
                urlBuilder.append('?');
                MediaGetMediaFile.addCgiParam(urlBuilder,
                                              POST_MEDIA_PARAM_CLIENT_MEDIA_ID,
                                              clientMediaId);
                return urlBuilder.toString();
        }

        /**
         * Does the same as the media-id builder, but uses recordId as the only key.
         */
        public static String urlForGetMediaFileForRecordId(String recordId) {
                String url = MediaUtil.baseURLForEditIt(SERVLET_GET_MEDIA_FILE);
                StringBuilder urlBuilder = new StringBuilder();
                urlBuilder.append(url);
                urlBuilder.append('?');
                MediaGetMediaFile.addCgiParam(urlBuilder,
                                              POST_MEDIA_PARAM_RECORD_ID,
                                              recordId);
                return urlBuilder.toString();
        }
}
