/*
 * Defines integer error codes that are compared with the errorCode field of cloud-service results.
 * Each value is distinct. The ranges are 0 for success, 1xx for request and user problems, 200 and
 * 300, 4xx for service-specific codes, 5xx, 800, and 995 to 999 at the end. Within blocks the
 * values are not declared in order.
 */
package com.zenvitec.dvm.cs;

/**
 * ドリルサービス クラウドサービスエラーコード
 *
 */
public class DvmCloudServiceErrorCode {
    /**
     * Matches the default 0 of an unset int errorCode, and showDvmCsAlertDialog shows nothing for
     * it.
     */
    public static final int SC_SUCCESS = 0;

    public static final int SC_INVAL_PARAM = 100;
    public static final int SC_NOT_FOUND_USER = 101;
    public static final int SC_NOT_MPS = 102;
    public static final int SC_NOT_FOUND_DATA = 103;
    public static final int SC_INVAL_SEQUENCE = 104;
    public static final int SC_FORBIDDEN = 105;
    public static final int SC_FAILED_PASSWORD = 106;
    public static final int SC_NOT_HAS_LICENSE = 107;
    /** ユーザ削除済み */
    public static final int SC_DELETE_USER = 108;
    public static final int SC_INVAL_COMMAND = 109;
    /** 有効期限が過ぎた */
    public static final int SC_EXPIRED = 110;
    /** 認証エラー SC_FAILED_PASSWORD 以外 認証に失敗 */
    public static final int SC_NOTSET_PASSWORD = 162;

    /** 配信済みのため不可 */
    public static final int SC_CAN_NOT_SENT_MULTI_FILE = 120;
    /**
     * Declared after 120 and out of order. Codes in this block and the next are not sequential, so
     * always compare against the names.
     */
    public static final int SC_NOT_APPLICABLE = 119;

    public static final int SC_NOT_FOUND = 131;
    public static final int SC_ALREADY_EXIST = 132;
    public static final int SC_SERVER_ISBUSY = 128;

    /** 既に処理中 */
    public static final int SC_PROCESSING = 151;

    /**
     * Single codes, not ranges: only exactly 200 and 300 are defined here.
     */
    public static final int SC_DB = 200;
    public static final int SC_STORAGE = 300;

    /**
     * This 5xx group runs 500 to 503; 511 is declared separately further down.
     */
    public static final int SC_INVAL_COMPANY = 500;
    public static final int SC_INVAL_USER = 501;
    public static final int SC_NOT_LOGIN = 502;
    public static final int SC_INVAL_SHAREGUEST = 503;

    /** 並存制御 */
    public static final int SC_COLLABO_SEQUENCE_CONFLICT = 421;

    public static final int SC_OTHER_SERVER = 800;

    /** ドリルユーザ数制限エラー */
    public static final int SC_DRIVE_USER_COUNT_LIMIT_OVER = 407;

    /** ドリル数制限エラー */
    public static final int SC_DRIVE_COUNT_LIMIT_OVER = 402;

    /** セキュアパスワード検索エラー */
    public static final int SC_SECURE_PASSWORD = 511;

    ///////////////////////////////////////////////////////////
    // Cabinet-API 独自のエラーコード
    public static final int SC_LICENSE_INVALID = 401;
    /**
     * With 401 above and 402 and 407 declared earlier, these fill every code from 401 through 421.
     */
    public static final int SC_FOLDER_ALREADY_EXISTS = 403;
    public static final int SC_FOLDER_NOT_EXISTS = 404;
    public static final int SC_INVALID_FOLDER_PATH = 405;
    public static final int SC_INVALID_FOLDER_NAME = 406;
    public static final int SC_PERMISSON_DENIED = 408;
    public static final int SC_INVALID_DRIVE_NAME = 409;
    public static final int SC_DRIVE_NOT_EXISTS = 410;
    public static final int SC_LICENSE_EXPIRED = 411;
    public static final int SC_INVALID_DOC_TITLE = 412;
    public static final int SC_DOCUMENT_NOT_FOUND = 413;
    public static final int SC_DRIVE_ALREADY_DELETED = 414;
    public static final int SC_INVALID_DRIVE_PART = 415;
    public static final int SC_REQUIRED_PRIVILEGE_NOT_GIVEN = 416;
    public static final int SC_NODE_NOT_FOUND = 417;
    public static final int SC_NODE_HAS_CHILDNODES = 418;
    public static final int SC_FILE_NOT_FOUND = 419;
    public static final int SC_DOCUMENT_NOT_EXISTS = 420;

    /**
     * These interleave with the 1xx block above; 162 sits next to them numerically but is declared
     * earlier.
     */
    public static final int SC_UPDATE_INTERRUPTED = 150;
    public static final int SC_INVALID_ACCESSTOKEN = 160;
    public static final int SC_INVALID_REFRESHTOKEN = 161;


    //////////////////////////////////////////////////////////////////
    //                        ドリル独自のエラーコード
    public static final int SC_UNKNOWN = 999;
    /** 即座にエラー */
    public static final int SC_IMMEDIATE_ERROR = 996;
    /** リトライ必要 */
    public static final int SC_NEED_RETRY = 995;
    /** 実装していない */
    public static final int SC_NOT_IMPLEMENT = 998;
    /** 例外発生 */
    public static final int SC_EXCEPTION_OCCURED = 997;
}
