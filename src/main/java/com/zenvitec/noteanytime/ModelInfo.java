/*
 * Holds this build's feature flags, its service endpoints and helpers for the product version.
 * Most flags are static final, so branches on them are fixed when the code is built. The four
 * consumer-feature flags are not final and can be changed at run time. BuildOptions groups
 * identifiers and server paths, and the cloud REST host is looked up when it is called rather than
 * stored.
 */
package com.zenvitec.noteanytime;

import com.zenvitec.cm.CmUtils;
import com.zenvitec.cs.CsCloudServiceContext;

/**
 * モデルモジュールに定義された情報の管理
 */
public class ModelInfo {

    public static final boolean isForSeminar = false;

    /** プレミアム機能開放用フラグ */
    public static final boolean isPremium = false;

    public static final boolean isFree = false;
    public static final boolean isKindle = false;

    public static final boolean isShare = true;
    public static final boolean isPreOwl = false;
    public static final boolean isVoicePlayOnly = false;
    /** 評価板用フラグ */
    public static final boolean isEvalEdition = false;

    // consumer 機能
    /** 文字縦書き機能の実装 */
    public static boolean isTextVerticalWritingEnabled = true;
    /** 動画ユニット機能の実装 */
    public static boolean isVideoUnitEnabled = true;
    /** メディアファイルのアルバム外書き出しの実装 */
    public static boolean isMediaFilesGlobalExportEnabled = true;
    /** メディアファイルのアルバム取込の実装 */
    public static boolean isMediaFilesNotUsePhotoEnabled = true;

    /** docShare の option presenterOnPrivateMode */
    public static final boolean isPresenterOnPrivateModeEnabled = false;
    /** docShare の option presenterViewingPageIcon */
    public static final boolean isPresenterViewingPageIconEnabled = false;
    /** meetingshare:open, bluemeetingshare:open の action */
    public static final boolean isShareForMeetingEnabled = false;
    public static final boolean isShareNoteFromShareNoteEnabled = true;

    public static final boolean isShareExecActionAfterReceiveAllDataEnabled = true;
    /* meetingshare:open の時に prp 付きでオープンするかを制御する */
    public static final boolean isShareOpenInPrivateModeOptionEnabled = false;

    public static final boolean isForConsumer = false;
    public static final boolean isForBiz = true;
    public static final boolean isForSchool = true;
    public static final boolean isForKigyo = false;

    public static final boolean isBeta2 = false;

    public static final boolean isBeta = false;
    public static final boolean isThirdDmEnabled = true;
    public static final boolean isVoiceEnabled = true;

    public static final boolean isDefaultValueChangeOpenDate = false;
    public static final boolean isDefaultValueChangeCollaboDispPrivateModeType = false;
    public static final boolean isDefaultValueChangeCollaboDistributeCommand = false;


    /**
     * 製品のバージョンを返す
     * @return バージョン名
     */
    public static String getProductVersion() {
        // The other version helper in this class builds on this value.
        return CmUtils.getProductVersion();
    }

    /**
     * 2番目の「.」より前の部分のバージョン名を返す
     * @return バージョン名
     */
    public static String getProductVersionToMinor() {
        // Example traces: "3.2.1" has dots at 1 and 3, so idx becomes 3 and the result is "3.2".
        // For "3.2" no second dot exists, so idx stays 1 and the result is "3". A string with no
        // dot is returned whole.
        String version = getProductVersion();
        int len = -1;
        int idx = version.indexOf(".");
        if (idx != -1) {
            len = version.indexOf(".", idx + 1);
            if (len != -1) {
                idx = len;
            }
        }
        if (idx != -1)
            version = version.substring(0, idx);

        return version;
    }

    public static class BuildOptions {

        // バンドルID
        public static final String APP_BUNDLE_ID = "com.zenvitec.shareanytime";
        /**
         * NoteAnytimeApplication passes this name to the model module info, while CmLog.initialize
         * there repeats the same literal, so the two must be kept in step.
         */
        public static final String BUILD_PRODUCT_NAME = "Android-Share-G-ClassRoom";

        // デジタルキャビネット接続情報
        public static String DIGITAL_CABINET_URL_ROOT = "https://mps.example/";
        public static String DIGITAL_CABINET_URL_BASE() {
            // Resolved on every call from the cloud service context, so the result follows
            // whatever host that context currently holds.
            return CsCloudServiceContext.getInstance().getRestHost();
        }
        public static final String REST_BASE_PATH = "mmjeditor2/2.0";

        public static final String MAINT_CHECK_PATH = "maintenance2_common.txt";
        public static final String LICENSE_SERVER_BASE_PATH = "mmjeditor2";

        public static final String CDN_SERVER_URL_BASE = "http://cdn.example/";
        public static final String DOWNLOAD_SERVER_URL_BASE = "http://download.example/";

        /** authority */
        public static final String AUTHORITY = "com.zenvitec.share_classroom.provider";
    }
}
