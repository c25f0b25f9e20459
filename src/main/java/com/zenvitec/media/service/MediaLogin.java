/*
 * Logs in to the media server with a multipart form POST. The form carries the user id, a
 * password, the product name, version, time zone and company id. The password's field name comes
 * from MediaUtil, based on the user info. setUserInfo must be called before sendRequest, because
 * every user field is read from _userInfo without a null check.
 */
package com.zenvitec.media.service;

import static com.zenvitec.media.service.MediaServiceConstants.*;

import com.zenvitec.cs.dc.user.CsDCUserInfo;
import com.zenvitec.mazec.purchase.LbInAppPurchaseUtils;
import com.zenvitec.media.MediaUtil;
import com.zenvitec.noteanytime.ModelInfo;

import okhttp3.MultipartBody;

class MediaLogin extends MediaURLConnection {

        /**
         * Set through setUserInfo and read directly by sendRequest.
         */
        private CsDCUserInfo _userInfo;
        public void setUserInfo(CsDCUserInfo userInfo) {
                _userInfo = userInfo;
        }

        public MediaLogin(MediaBgTask parent) {
                super(parent);
        }

        @Override
        public boolean sendRequest() {
                String url = MediaUtil.baseURLForEditIt(SERVLET_GET_MEDIA_LOGIN);
                MultipartBody.Builder bodyBuilder = new MultipartBody.Builder().setType(MultipartBody.FORM);

                // login key
                addContent(bodyBuilder, POST_MEDIA_PARAM_USER_ID, _userInfo.userId);

                // The password's form field name comes from MediaUtil together with the value, not
                // from a constant here.
                String password = MediaUtil.getLoginPassword(_userInfo);
                String keyPassword = MediaUtil.getPasswordParamName(_userInfo);
                addContent(bodyBuilder, keyPassword, password);

                addContent(bodyBuilder, POST_MEDIA_PARAM_PRODUCT_NAME, "Android-Share-G-ClassRoom");
                String productVersion = ModelInfo.getProductVersion();
                addContent(bodyBuilder, POST_MEDIA_PARAM_PRODUCT_VERSION, productVersion);
                String timeZone = LbInAppPurchaseUtils.systemTimeZone();
                addContent(bodyBuilder, POST_MEDIA_PARAM_TIME_ZONE, timeZone);

                addContent(bodyBuilder, POST_MEDIA_PARAM_COMPANY_ID, _userInfo.companyId);
                return postRequest(url, bodyBuilder.build());
        }
}
