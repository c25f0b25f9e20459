/*
 * Asks the server for the status of several media items in one GET. The query holds the user id,
 * product name, version and time zone, then one indexed key per target id, then the company id.
 * All of these are read from the public fields, which must be set before sendRequest. isMediaId
 * chooses the prefix of every id key.
 */
package com.zenvitec.media.service;

import static com.zenvitec.media.service.MediaServiceConstants.*;

import com.zenvitec.cs.dc.user.CsDCUserInfo;
import com.zenvitec.mazec.purchase.LbInAppPurchaseUtils;
import com.zenvitec.media.MediaUtil;
import com.zenvitec.noteanytime.ModelInfo;

import java.io.UnsupportedEncodingException;
import java.net.URLEncoder;
import java.util.Iterator;
import java.util.List;

public class MediaGetStatus extends MediaURLConnection {
        /**
         * The order of this list decides which index suffix each id gets in the query.
         */
        public List<String> targetIds;
        public boolean isMediaId;
        public CsDCUserInfo userInfo;

        public MediaGetStatus(MediaBgTask parent) {
                super(parent);
        }

        @Override
        public boolean sendRequest() {
                String url = MediaUtil.baseURLForEditIt(SERVLET_GET_MEDIA_STATUS);
                StringBuilder urlBuilder = new StringBuilder();
                urlBuilder.append(url);
                urlBuilder.append('?');
                addCgiParam(urlBuilder, POST_MEDIA_PARAM_USER_ID, this.userInfo.userId);
                urlBuilder.append('&');
                addCgiParam(urlBuilder, POST_MEDIA_PARAM_PRODUCT_NAME,
                            "Android-Share-G-ClassRoom");
                urlBuilder.append('&');
                addCgiParam(urlBuilder, POST_MEDIA_PARAM_PRODUCT_VERSION,
                            ModelInfo.getProductVersion());
                urlBuilder.append('&');
                addCgiParam(urlBuilder, POST_MEDIA_PARAM_TIME_ZONE,
                            LbInAppPurchaseUtils.systemTimeZone());

                // targetIds
                String baseKey = (this.isMediaId) ?
                        POST_MEDIA_PARAM_CLIENT_MEDIA_ID : POST_MEDIA_PARAM_RECORD_ID;
                // This counter is appended to the base key. With isMediaId false and the ids
                // ["x","y"], the query gains "&recordId0=x&recordId1=y". An empty list adds no id
                // keys and goes straight to the company id.
                int i = 0;
                for (Iterator<String> iter = this.targetIds.iterator(); iter.hasNext(); ) {
                        String targetId = iter.next();
                        String key = baseKey + i;
                        urlBuilder.append('&');
                        addCgiParam(urlBuilder, key, targetId);
                        ++i;
                }
                // Each id parameter adds its own leading '&', so this separator is needed before
                // the company id whether or not the list is empty.
                urlBuilder.append('&');
                addCgiParam(urlBuilder, POST_MEDIA_PARAM_COMPANY_ID, this.userInfo.companyId);
                return getRequest(urlBuilder.toString());
        }

        /**
         * Percent-encodes only the value as UTF-8 and appends the key as given.
         */
        static void addCgiParam(StringBuilder builder, String key, String value) {
                builder.append(key);
                builder.append('=');
                try {
                        builder.append(URLEncoder.encode(value, "UTF-8"));
                } catch (UnsupportedEncodingException e) {
                }
        }
}
