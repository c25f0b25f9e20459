/*
 * Sends new titles for one or more media items as a multipart form POST. It adds the login name,
 * user id and password only when they are present, then the product name, version and time zone.
 * Next it adds one id/title pair per map entry, both sharing an index, and finally the company id.
 * The title map, id kind and user info must all be set before sendRequest.
 */
package com.zenvitec.media.service;

import static com.zenvitec.media.service.MediaServiceConstants.*;

import com.zenvitec.cs.dc.user.CsDCUserInfo;
import com.zenvitec.mazec.purchase.LbInAppPurchaseUtils;
import com.zenvitec.media.MediaUtil;
import com.zenvitec.noteanytime.ModelInfo;

import java.util.Iterator;
import java.util.Map;

import okhttp3.MultipartBody;

/**
 *	SetMediaTitle 用のタスク。
 */
class MediaSetMediaTitle extends MediaURLConnection {

        /**
         * Maps each target id to its new title. The map's iteration order decides which index each
         * pair gets.
         */
        private Map<String, String> _titles;

        public Map<String, String> getTitles() { return _titles; }
        public void setTitles(Map<String, String> titles) { _titles = titles; }

        /**
         * Chooses clientMediaId or recordId as the prefix of every id key.
         */
        private boolean _isMediaId;
        public void setIsMediaId(boolean isMediaId) { _isMediaId = isMediaId; }

        private CsDCUserInfo _userInfo;
        public void setUserInfo(CsDCUserInfo userInfo) { _userInfo = userInfo; }

        public MediaSetMediaTitle(MediaBgTask parent) {
                super(parent);
        }

        @Override
        public boolean sendRequest() {
                String url = MediaUtil.baseURLForEditIt(SERVLET_POST_SET_MEDIA_TITLE);
                MultipartBody.Builder bodyBuilder = new MultipartBody.Builder().setType(MultipartBody.FORM);

                // The email is sent as the login name only when it is non-null; otherwise the
                // field is left out.
                if (_userInfo.email != null) {
                        addContent(bodyBuilder, POST_MEDIA_PARAM_LOGIN_NAME, _userInfo.email);
                }

                if (_userInfo.userId != null) {
                        addContent(bodyBuilder, POST_MEDIA_PARAM_USER_ID, _userInfo.userId);
                }

                String password = MediaUtil.getLoginPassword(_userInfo);
                String keyPassword = MediaUtil.getPasswordParamName(_userInfo);
                // A null or empty password leaves the password field out of the form.
                if ((password != null) && (password.length() > 0)) {
                        addContent(bodyBuilder, keyPassword, password);
                }

                addContent(bodyBuilder, POST_MEDIA_PARAM_PRODUCT_NAME, "Android-Share-G-ClassRoom");
                String productVersion = ModelInfo.getProductVersion();
                addContent(bodyBuilder, POST_MEDIA_PARAM_PRODUCT_VERSION, productVersion);
                String timeZone = LbInAppPurchaseUtils.systemTimeZone();
                addContent(bodyBuilder, POST_MEDIA_PARAM_TIME_ZONE, timeZone);

                // recordId 群
                String baseKey = (_isMediaId) ? POST_MEDIA_PARAM_CLIENT_MEDIA_ID : POST_MEDIA_PARAM_RECORD_ID;
                // Each entry uses one index for both of its keys. Entries {"r1":"A","r2":"B"},
                // iterated in that order, give recordId0=r1, title0=A, recordId1=r2, title1=B. An
                // empty map sends no id or title fields at all.
                int i = 0;
                Iterator<Map.Entry<String, String>> iterator = _titles.entrySet().iterator();
                while (iterator.hasNext()) {
                        Map.Entry<String, String> entry = iterator.next();
                        String targetId = entry.getKey();
                        String targetIdKey = baseKey + i;
                        String title = entry.getValue();
                        String titleKey = POST_MEDIA_PARAM_TITLE + i;
                        addContent(bodyBuilder, targetIdKey, targetId);
                        addContent(bodyBuilder, titleKey, title);
                        ++i;
                }
                // The company id is added after all the indexed pairs, as the last form field.
                addContent(bodyBuilder, POST_MEDIA_PARAM_COMPANY_ID, _userInfo.companyId);
                return postRequest(url, bodyBuilder.build());
        }
}
