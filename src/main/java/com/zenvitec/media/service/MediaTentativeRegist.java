/*
 * Registers a media item on the server as a multipart form POST, sending only metadata. It needs a
 * non-empty share file path, from which it derives the content type and suffix; the file itself is
 * not attached. The form then carries whichever credentials the user info holds, an owner type
 * with a room or drive id, product name and version, creation time, time zone, content type,
 * suffix, title, target id and company id. The creation time is sent in milliseconds. The date and
 * user info must be set before sendRequest.
 */
package com.zenvitec.media.service;

import static com.zenvitec.media.service.MediaServiceConstants.*;

import com.zenvitec.cm.CmLog;
import com.zenvitec.cm.CmUtils;
import com.zenvitec.cm.TimeUtils;
import com.zenvitec.cs.dc.user.CsDCUserInfo;
import com.zenvitec.mazec.purchase.LbInAppPurchaseUtils;
import com.zenvitec.media.MediaUtil;
import com.zenvitec.noteanytime.ModelInfo;

import java.util.Date;

import okhttp3.MultipartBody;

class MediaTentativeRegist extends MediaURLConnection {
        /**
         * Path of the local file; only its extension is used in this request.
         */
        private String _shareFile;
        public String getShareFile() { return _shareFile; }
        public void setShareFile(String shareFile) { _shareFile = shareFile; }

        private String _title;
        public String getTitle() { return _title; }
        public void setTitle(String title) { _title = title; }

        /**
         * A non-null room id makes the owner type 1, even when a drive id is also set.
         */
        private String _roomId;
        public String getRoomId() { return _roomId; }
        public void setRoomId(String roomId) { _roomId = roomId; }

        private String _driveId;
        public String getDriveId() { return (_driveId); }
        public void setDriveId(String driveId) { _driveId = driveId; }

        private String _nickname;
        public String getNickname() { return _nickname; }
        public void setNickname(String nickname) { _nickname = nickname; }

        /**
         * The creation time, scaled by 1000 and sent as createMediaTime.
         */
        private Date _date;
        public Date getDate() { return (_date); }
        public void setDate(Date date) { _date = date; }

        private String _targetId;
        public String getTargetId() { return _targetId; }
        public void setTargetId(String targetId) { _targetId = targetId; }

        private boolean _isMediaId;
        public boolean getIsMediaId() { return (_isMediaId); }
        public void setIsMediaId(boolean isMediaId) { _isMediaId = isMediaId; }

        private CsDCUserInfo _userInfo;
        public CsDCUserInfo getUserInfo() { return _userInfo; }
        public void setUserInfo(CsDCUserInfo userInfo) { _userInfo = userInfo; }

        public MediaTentativeRegist(MediaBgTask parent) {
                super(parent);
        }

        @Override
        public boolean sendRequest() {
                // Returns false without any network call when no path is set.
                if ((_shareFile == null) || (_shareFile.length() == 0)) {
                        return false; // ファイルがなければ、何も送信しない
                }

                String extension = CmUtils.getExtension(_shareFile);
                // The MIME type is looked up from the extension as returned, before the leading
                // dot is removed below.
                String mimeType = MediaUtil.mimeTypeFromFileExtension(extension);
                // A ".jpg" extension is sent as the suffix "jpg". A result of one character or
                // fewer is kept unchanged.
                if (extension.length() > 1) {
                        extension = extension.substring(1); // 先頭の '.' を取り除く
                }

                // リクエスト
                String url = MediaUtil.baseURLForEditIt(SERVLET_POST_TENTATIVE_REGIST_MEDIA);
                MultipartBody.Builder bodyBuilder = new MultipartBody.Builder().setType(MultipartBody.FORM);
                
                // The nickname, not the email, fills the loginName field, and only when it is set.
                if (_nickname != null) {
                        addContent(bodyBuilder, POST_MEDIA_PARAM_LOGIN_NAME, _nickname);
                }

                // ★ここでuserIdを投げる
                if (_userInfo.userId != null) {
                        addContent(bodyBuilder, POST_MEDIA_PARAM_USER_ID, _userInfo.userId);
                }

                String password = MediaUtil.getLoginPassword(_userInfo);
                String keyPassword = MediaUtil.getPasswordParamName(_userInfo);
                if ((password != null) && (password.length() > 0)) {
                        addContent(bodyBuilder, keyPassword, password);
                }

                // 所有者のタイプ (ルーム: 1, ドライブ: 2, それ以外: 0)
                int ownerType = (_roomId != null) ? 1 : (_driveId != null) ? 2 : 0;
                String ownerTypeStr = Integer.toString(ownerType);
                addContent(bodyBuilder, POST_MEDIA_PARAM_OWNER_TYPE, ownerTypeStr);
                // Each id is sent whenever it is non-null, regardless of the owner type chosen
                // above.
                if (_roomId != null) {
                        addContent(bodyBuilder, POST_MEDIA_PARAM_ROOM_ID, _roomId);
                }

                if (_driveId != null) {
                        addContent(bodyBuilder, POST_MEDIA_PARAM_DRIVE_ID, _driveId);
                }
                
                // 製品名とバージョン
                addContent(bodyBuilder, POST_MEDIA_PARAM_PRODUCT_NAME, "Android-Share-G-ClassRoom");
                String productVersion = ModelInfo.getProductVersion();
                addContent(bodyBuilder, POST_MEDIA_PARAM_PRODUCT_VERSION, productVersion);
                
                // 作成時間
                double unixtime = TimeUtils.date2unixtime(_date) * 1000.0;
                CmLog.debug("media upload time = %.0f", unixtime);
                // %.0f rounds to a whole number with no decimal point. If date2unixtime gives
                // 12.3456, the product 12345.6 is sent as "12346".
                String unixtimeStr = String.format("%.0f", unixtime);
                addContent(bodyBuilder, POST_MEDIA_PARAM_CREATE_MEDIA_TIME, unixtimeStr);
                
                String timeZone = LbInAppPurchaseUtils.systemTimeZone();
                addContent(bodyBuilder, POST_MEDIA_PARAM_TIME_ZONE, timeZone);
                
                // コンテントタイプと接尾辞を抜いて、タイトルも送る。
                addContent(bodyBuilder, POST_MEDIA_PARAM_CONTENT_TYPE, mimeType);
                // The content type and the suffix both come from the share file's extension.
                addContent(bodyBuilder, POST_MEDIA_PARAM_SUFFIX, extension);
                addContent(bodyBuilder, POST_MEDIA_PARAM_TITLE, _title);
                
                // ID キーは mediaId は clientMediaId
                String keyTargetId = (_isMediaId) ? POST_MEDIA_PARAM_CLIENT_MEDIA_ID : POST_MEDIA_PARAM_RECORD_ID;
                // True sends the id under clientMediaId; false sends it under recordId.
                addContent(bodyBuilder, keyTargetId, _targetId);
                addContent(bodyBuilder, POST_MEDIA_PARAM_COMPANY_ID, _userInfo.companyId);
                return postRequest(url, bodyBuilder.build());
        }
}
