/*
 * Collects the shared numeric and string constants for the sd package: bit flags for document
 * options, local options and contents attributes, user type and status codes, map keys, folder and
 * tag limits, sync event names, and extra sync parameter keys with their drive entry sync modes.
 * The class has only static members and a private constructor, so it is never instantiated, and
 * the nested classes only group the user codes. Each flag constant is a single bit, so several can
 * be combined with bitwise OR into one int and tested with AND.
 */
package com.zenvitec.sd;

public class SdConstants {

    //------------------------------------------------------------------------
    // MMJ_SD INITIALIZATION PARAMETERS
    //------------------------------------------------------------------------


    public static final float COPYABLE_META_VERSION = 1.0f;
    public static final int   DOCID_MAX_LENGTH      = 64;

    //------------------------------------------------------------------------
    // MMJ_SD DOCUMENT OPTIONS
    //------------------------------------------------------------------------
    // Locked Options
    public static final int OPTIONS_TRASHED                = 1 << 0;                                            // ノートがゴミ箱にある
    /**
     * Each option has its own bit, so a document that is both trashed and priority holds 1 | 2 = 3
     * in its options int.
     */
    public static final int OPTIONS_PRIORITY               = 1 << 1;                                            // ノート優先オプションがON
    public static final int OPTIONS_COPIED_SHARE           = 1 << 2;                                            // 共有ノートからコピーされたノート
    public static final int OPTIONS_SYSTEMFILE             = 1 << 3;                                            // システムファイル

    //------------------------------------------------------------------------
    // MMJ_SD LOCAL OPTIONS
    //------------------------------------------------------------------------
    public static final int LOCALOPTIONS_FROM_V2_DOCUMENT  = 1 << 0;
    /**
     * Local options are a separate bit space from the document options above, stored in their own
     * f_localOptions column (added in the contents database upgrade), so a value of 2 here does
     * not mean OPTIONS_PRIORITY.
     */
    public static final int LOCALOPTIONS_FORCE_DOWNLOAD    = 1 << 1;                                            // 強制ダウンロード
    public static final int LOCALOPTIONS_EXIST_SENDING_DATA= 1 << 2;
    public static final int LOCALOPTIONS_IMPORT_PACKAGE    = 1 << 3;                                            // パッケージファイルのインポート関連
    public static final int LOCALOPTIONS_DISCARD           = 1 << 4;                                            // ファイル破棄


    // ユーザ種別定義
    public class SdUserType {
        /**
         * Sequential codes 0 to 3 rather than bit flags, so they are compared for equality, not
         * masked.
         */
        public static final int MMJ_SD_USER_TYPE_EDITOR  = 0;
        public static final int MMJ_SD_USER_TYPE_OWNER   = 1;
        public static final int MMJ_SD_USER_TYPE_ADMIN   = 2;
        /* 閲覧者ユーザ */
        public static final int MMJ_SD_USER_TYPE_VIEWER  = 3;
    }

    // ユーザ設定状態
    public class SdUserStatus {
        /**
         * Two-state code: 0 is non-participating and 1 is participating.
         */
        public static final int MMJ_SD_USER_STATUS_NON_PARTICIPATING = 0;
        public static final int MMJ_SD_USER_STATUS_PARTICIPATING     = 1;
    }

    public static final String DOCUMENT_KEY_DOCID          = "documentId";
    public static final String DOCUMENT_KEY_EDITOR         = "editor";

    public static final String DOCUMENT_KEY_OFFLINE        = "isOffline";

    public static final String DOCUMENT_KEY_ARCHIVEFILE    = "archiveFile";

    public static final String DOCUMENT_ERROR_KEY_MAINT_MSG= "maintMessage";

    /**
     * Held as the string "-1" so it has the same type as other String user IDs, such as the
     * VARCHAR user-ID columns, rather than being an int.
     */
    public static final String NOT_DC_USER_ID  = "-1";

    // Contents Attributes (contentsAttributes のフラグ定義)
    public static final int    CONTENTS_ATTRIBUTE_PROTECTED       = 1 << 0;
    public static final int    CONTENTS_ATTRIBUTE_TEMPLATE        = 1 << 1;
    public static final int    CONTENTS_ATTRIBUTE_VOICE           = 1 << 2;
    public static final int    CONTENTS_ATTRIBUTE_TEMPLATE_SHARE  = 1 << 3;
    public static final int    CONTENTS_ATTRIBUTE_ATTACHMENT      = 1 << 4;
    /**
     * These are not declared in bit order: MULTI_SHEET is bit 6 (64) and PACKAGE is bit 5 (32).
     * Each value is still a distinct power of two, covering bits 0 to 11 (1 to 2048).
     */
    public static final int    CONTENTS_ATTRIBUTE_MULTI_SHEET     = 1 << 6;
    public static final int    CONTENTS_ATTRIBUTE_PACKAGE         = 1 << 5;
    public static final int    CONTENTS_ATTRIBUTE_UNNUMBERED      = 1 << 7;
    public static final int    CONTENTS_ATTRIBUTE_LOCKED_PACKAGE  = 1 << 8;
    public static final int    CONTENTS_ATTRIBUTE_OFFLINE_SHARE   = 1 << 9;
    public static final int    CONTENTS_ATTRIBUTE_REAL_SIZE       = 1 << 10;
    public static final int    CONTENTS_ATTRIBUTE_OFFLINE_LAYER   = 1 << 11;

    // search data change type
    public static final int    SEARCHDATA_TYPE_ADD                = 1;
    /**
     * Change kinds are sequential codes 1 to 3, not bit flags, so one change carries exactly one
     * kind.
     */
    public static final int    SEARCHDATA_TYPE_UPDATE             = 2;
    public static final int    SEARCHDATA_TYPE_DELETE             = 3;

    //------------------------------------------------------------------------
    // PUBLIC CONSTANT DEFINITIONS
    //------------------------------------------------------------------------
    //
    public static final String TAGNAME_PROHIBITION        = "?\\/:*?\"<>|";

    // タグフォルダ制限
    public static final int    FOLDER_SIBLING_MAX         = 200;
    /**
     * Limits of 200 for siblings and for depth, and 1000 for the total folder count. The root
     * folder seeded by the contents database starts at depth 0.
     */
    public static final int    FOLDER_DEPTH_MAX           = 200;
    public static final int    FOLDER_COUNT_MAX           = 1000;

    /**
     * Limit of 10000 tag definitions.
     */
    public static final int TAGDEF_COUNT_MAX = 10000;

    // 同期イベント名
    public static final String SYNC_EVENT_NAME_SHAREDDRIVE_START = "sharedDriveSyncStart";
    /**
     * Event names come in start/end pairs, one pair per sync kind. The drive-list update name has
     * no matching end event.
     */
    public static final String SYNC_EVENT_NAME_SHAREDDRIVE_END = "sharedDriveSyncEnd";
    public static final String SYNC_EVENT_NAME_A_SHAREDDRIVE_START = "sharedOneDriveSyncStart";
    public static final String SYNC_EVENT_NAME_A_SHAREDDRIVE_END = "sharedOneDriveSyncEnd";
    public static final String SYNC_EVENT_NAME_NOTES_START = "sharedNotesSyncStart";
    public static final String SYNC_EVENT_NAME_NOTES_END = "sharedNotesSyncEnd";
    public static final String SYNC_EVENT_NAME_A_NOTE_START = "sharedOnenoteSyncStart";
    public static final String SYNC_EVENT_NAME_A_NOTE_END = "sharedOnenoteSyncEnd";
    public static final String SYNC_EVENT_NAME_SHAREDDRIVE_LIST_UPDATED = "sharedDriveListSyncUpdated";
    
    /**
     * Extra sync parameter keys share one dotted prefix, so they stay distinct from plain keys
     * such as the document keys above.
     */
    public static final String SYNC_EXTPARAM_KEY_DRIVEID = "mmjsd.sync.extparam.key.driveId";
    public static final String SYNC_EXTPARAM_KEY_DRIVE_ENTRY_SYNC_MODE = "mmjsd.sync.extparam.key.driveEntrySyncMode";
    /**
     * Values for the driveEntrySyncMode parameter. They are sequential codes 0 to 5, not bits, so
     * exactly one mode is chosen for a sync.
     */
    public static final int DRIVE_ENTRY_SYNC_MODE_NORMAL = 0;
    public static final int DRIVE_ENTRY_SYNC_MODE_ADDITION_ONLRY = 1;
    public static final int DRIVE_ENTRY_SYNC_MODE_SPECIFIED_IDS = 2;
    public static final int DRIVE_ENTRY_SYNC_MODE_TO_DISPLAY_ONLY = 3;
    public static final int DRIVE_ENTRY_SYNC_MODE_GROUP_ONLY = 4;
    public static final int DRIVE_ENTRY_SYNC_MODE_ADD_SPECIFIED = 5;

    /**
     * These key names match the SPECIFIED_IDS and GROUP_ONLY modes above, plus one key for a
     * private ID.
     */
    public static final String SYNC_EXTPARAM_KEY_SPECIFIED_IDS = "mmjsd.sync.extparam.key.specifiedIds";
    public static final String SYNC_EXTPARAM_KEY_GROUP_IDS = "mmjsd.sync.extparam.key.groupIds";
    public static final String SYNC_EXTPARAM_KEY_PRIVATEID = "mmjsd.sync.extparam.key.privateId";

    //---------------------------------------------------------------
    // Private Constructor
    //---------------------------------------------------------------

    private SdConstants() {
    }
}
