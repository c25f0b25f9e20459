/*
 * Holds the parameter names, servlet paths and response JSON keys that the media request classes
 * share. The paths are passed to MediaUtil.baseURLForEditIt to build request URLs. The parameter
 * names become GET query keys or multipart form field names.
 */
package com.zenvitec.media.service;

public final class MediaServiceConstants {
    public static final int MEDIA_TIMEOUT_INTERVAL = 60;

    public static final String POST_MEDIA_PARAM_USER_ID = "userId";
    public static final String POST_MEDIA_PARAM_RECORD_ID_0 = "recordId0";
    /**
     * Also used as a prefix: requests for several items append an index, giving recordId0,
     * recordId1 and so on. RECORD_ID_0 is the first of these keys written out in full.
     */
    public static final String POST_MEDIA_PARAM_RECORD_ID = "recordId";
    /**
     * Used on its own for a single item, and like recordId as an indexed prefix in the status and
     * title requests.
     */
    public static final String POST_MEDIA_PARAM_CLIENT_MEDIA_ID = "clientMediaId";
    public static final String POST_MEDIA_PARAM_COMPANY_ID = "companyID";
    public static final String POST_MEDIA_PARAM_PRODUCT_NAME = "productName";
    public static final String POST_MEDIA_PARAM_PRODUCT_VERSION = "productVersion";
    public static final String POST_MEDIA_PARAM_TIME_ZONE = "timeZone";

    public static final String POST_MEDIA_PARAM_LOGIN_NAME = "loginName";
    public static final String POST_MEDIA_PARAM_QWD = "qwd";
    public static final String POST_MEDIA_PARAM_PASSWORD = "password";
    public static final String POST_MEDIA_PARAM_OWNER_TYPE = "ownerType";
    public static final String POST_MEDIA_PARAM_ROOM_ID = "roomId";
    public static final String POST_MEDIA_PARAM_DRIVE_ID = "driveId";
    public static final String POST_MEDIA_PARAM_NICKNAME = "nickname";
    /**
     * MediaSetMediaTitle indexes this key (title0, title1, ...) so that each title pairs with the
     * id of the same index.
     */
    public static final String POST_MEDIA_PARAM_TITLE = "title";
    
    // 初回登録API"TentativeRegistMedia"用のパラメータ
    public static final String POST_MEDIA_PARAM_SUFFIX = "suffix";
    public static final String POST_MEDIA_PARAM_CONTENT_TYPE = "contentType";
    public static final String POST_MEDIA_PARAM_CREATE_MEDIA_TIME = "createMediaTime";
    
    /**
     * The field name of the multipart file part in the upload request.
     */
    public static final String POST_MEDIA_PARAM_MEDIA_FILE = "mediaFile";

    public static final String SERVLET_GET_MEDIA_LIST = "gallery/GetMediaList";
    public static final String SERVLET_GET_MEDIA_LOGIN = "gallery/LoginMedia";
    /**
     * Unlike the other servlet paths, this one ends with '/', and MediaGetMediaFile appends '?' to
     * the base URL built from it.
     */
    public static final String SERVLET_GET_MEDIA_FILE = "gallery/GetMediaFile/";
    public static final String SERVLET_GET_MEDIA_STATUS = "gallery/GetMediaStatus";
    public static final String SERVLET_POST_SET_MEDIA_TITLE = "gallery/SetMediaTitle";
    public static final String SERVLET_POST_DELETE_MEDIA = "gallery/DeleteMediaFile";
    public static final String SERVLET_POST_UPLOAD_MEDIA = "gallery/UploadMedia";
    public static final String SERVLET_POST_TENTATIVE_REGIST_MEDIA = "gallery/TentativeRegistMedia";
    

    //
    // メディアサーバーAPIレスポンスとして返ってくるJSONオブジェクトの辞書のキー
    //
    public static final String RESPONSE_JSONDIC_KEY_ERRORCODE = "errorCode";
    public static final String RESPONSE_JSONDIC_KEY_ERRORMESSAGE = "errorMessage";
    public static final String RESPONSE_JSONDIC_KEY_RESPONSECODE = "responseCode";
}
