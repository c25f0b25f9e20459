/*
 * Builds a GET request for the media list of the user stored in the system settings, then sends it
 * through the inherited getRequest. The query string carries the user id, a fixed product name,
 * the product version and the time zone. Each value is URL-encoded, and each parameter after the
 * first is preceded by '&'.
 */
package com.zenvitec.media.service;

import static com.zenvitec.media.service.MediaServiceConstants.*;

import com.zenvitec.cs.dc.user.CsDCUserInfo;
import com.zenvitec.cs.dc.user.CsDCUserInfoSettings;
import com.zenvitec.mazec.purchase.LbInAppPurchaseUtils;
import com.zenvitec.media.MediaUtil;
import com.zenvitec.noteanytime.ModelInfo;

import java.io.UnsupportedEncodingException;
import java.net.URLEncoder;

class MediaGetList extends MediaURLConnection {
        public MediaGetList(MediaBgTask parent) {
                super(parent);
        }

        @Override
        public boolean sendRequest() {
                // The user info is read from the system settings on each call rather than kept in
                // a field, so a change of user shows up in the next request.
                CsDCUserInfo userInfo
                        = CsDCUserInfoSettings.getInstanceFromSystemSettings().getUserInfo();
                String url = MediaUtil.baseURLForEditIt(SERVLET_GET_MEDIA_LIST);
                StringBuilder urlBuilder = new StringBuilder();
                urlBuilder.append(url);
                urlBuilder.append('?');
                addCgiParam(urlBuilder, POST_MEDIA_PARAM_USER_ID, userInfo.userId);
                urlBuilder.append('&');
                addCgiParam(urlBuilder, POST_MEDIA_PARAM_PRODUCT_NAME,
                            "Android-Share-G-ClassRoom");
                urlBuilder.append('&');
                addCgiParam(urlBuilder, POST_MEDIA_PARAM_PRODUCT_VERSION,
                            ModelInfo.getProductVersion());
                urlBuilder.append('&');
                addCgiParam(urlBuilder, POST_MEDIA_PARAM_TIME_ZONE,
                            LbInAppPurchaseUtils.systemTimeZone());
                return getRequest(urlBuilder.toString());
        }
        
        /**
         * Appends key=value and percent-encodes only the value as UTF-8, leaving the key as given.
         * Every Java platform must support UTF-8, so in practice the catch is never entered.
         */
        void addCgiParam(StringBuilder builder, String key, String value) {
                builder.append(key);
                builder.append('=');
                try {
                        builder.append(URLEncoder.encode(value, "UTF-8"));
                } catch (UnsupportedEncodingException e) {
                }
        }
}
