/*
 * Uploads a local media file to the server as a multipart form POST. After checking that the path
 * is non-empty, it adds the user id and password, then the product name, version and time zone.
 * Next come the target id under clientMediaId or recordId, the file part named mediaFile with a
 * MIME type taken from its extension, and the company id. The path, target id, id kind and user
 * info must be set before sendRequest.
 */
package com.zenvitec.media.service;

import static com.zenvitec.media.service.MediaServiceConstants.*;

import com.zenvitec.cm.CmUtils;
import com.zenvitec.cs.dc.user.CsDCUserInfo;
import com.zenvitec.mazec.purchase.LbInAppPurchaseUtils;
import com.zenvitec.media.MediaUtil;
import com.zenvitec.noteanytime.ModelInfo;

import java.io.File;

import okhttp3.MultipartBody;

class MediaUpload extends MediaURLConnection {
        /**
         * Local file path, used both to find the MIME type and as the file attached to the form.
         */
        private String _shareFile;
        public String getShareFile() { return _shareFile; }
        public void setShareFile(String shareFile) { _shareFile = shareFile; }

        private String _targetId;
        public String getTargetId() { return _targetId; }
        public void setTargetId(String targetId) { _targetId = targetId; }

        private boolean _isMediaId;
        public boolean getIsMediaId() { return (_isMediaId); }
        public void setIsMediaId(boolean isMediaId) { _isMediaId = isMediaId; }

        private CsDCUserInfo _userInfo;
        public CsDCUserInfo getUserInfo() { return _userInfo; }
        public void setUserInfo(CsDCUserInfo userInfo) { _userInfo = userInfo; }

        public MediaUpload(MediaBgTask parent) {
                super(parent);
        }

        @Override
        public boolean sendRequest() {
                // Returns false before building anything when no path is set, so no request is
                // made.
                if ((_shareFile == null) || (_shareFile.length() == 0)) {
                        return false; // ファイルがなければ、何も送信しない
                }

                MultipartBody.Builder bodyBuilder = new MultipartBody.Builder().setType(MultipartBody.FORM);

                // コンテントタイプを得る。
                String suffix = CmUtils.getExtension(_shareFile);
                // The extension is used unchanged here, only to look up the MIME type; no suffix
                // field is sent.
                String mimeType = MediaUtil.mimeTypeFromFileExtension(suffix);

                // リクエスト
                String url = MediaUtil.baseURLForEditIt(SERVLET_POST_UPLOAD_MEDIA);

                // login key を送る
                addContent(bodyBuilder, POST_MEDIA_PARAM_USER_ID, _userInfo.userId);
                String password = MediaUtil.getLoginPassword(_userInfo);
                String keyPassword = MediaUtil.getPasswordParamName(_userInfo);
                // The password field is added as is, with no check for a null or empty value.
                addContent(bodyBuilder, keyPassword, password);

                addContent(bodyBuilder, POST_MEDIA_PARAM_PRODUCT_NAME, "Android-Share-G-ClassRoom");
                String productVersion = ModelInfo.getProductVersion();
                addContent(bodyBuilder, POST_MEDIA_PARAM_PRODUCT_VERSION, productVersion);
                String timeZone = LbInAppPurchaseUtils.systemTimeZone();
                addContent(bodyBuilder, POST_MEDIA_PARAM_TIME_ZONE, timeZone);

                String keyTargetId =
                        (_isMediaId) ? POST_MEDIA_PARAM_CLIENT_MEDIA_ID : POST_MEDIA_PARAM_RECORD_ID;
                addContent(bodyBuilder, keyTargetId, _targetId);
                // Uses the file overload of addContent, so the part's filename is the file's own
                // name.
                addContent(bodyBuilder, POST_MEDIA_PARAM_MEDIA_FILE, new File(_shareFile), mimeType);
                // Added after the file part, so the company id is the last form field.
                addContent(bodyBuilder, POST_MEDIA_PARAM_COMPANY_ID, _userInfo.companyId);
                return postRequest(url, bodyBuilder.build());
        }
}
