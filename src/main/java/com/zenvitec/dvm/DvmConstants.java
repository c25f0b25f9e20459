/*
 * Collects the string keys used in option maps and info dictionaries for imports, documents,
 * drives, members and shared notes, together with a private drive ID that is defined as null. The
 * class has only a private constructor and static finals, so it is never instantiated. Several
 * constants share the same value: "documentId" is used three times, and "id", "name", "roomId" and
 * "driveId" each appear under more than one constant. These therefore address the same map entry
 * when used as keys. The update, create and discard keys are plain action words with no group
 * prefix.
 */
package com.zenvitec.dvm;

/**
 * 各種ソースで使われる定数クラス
 */
public class DvmConstants {

    // コンストラクタ
    private DvmConstants () {
    }
    
    /** 
     * プライベートドライブID (nullを定義) 
     */
    public static final String DVM_PRIVATE_DRIVE_ID = null;

    
    /** 
     * 複数枚インポートの判断キー
     */
    public static final String DVM_IMPORT_OPT_KEY_MULTISHEET = "multiSheet";
    
    /**
     * ドキュメントＩＤ
     */
    public static final String DVM_IMPORT_OPT_KEY_DOCUMENTID = "documentId";

    /**
     * 実寸サイズで開くかどうか
     */
    public static final String DVM_IMPORT_OPT_KEY_REALSIZE = "realSize";
    
    /**
     * オリジナルの作成日時
     */
    public static final String DVM_IMPORT_OPT_KEY_ORGDATE = "orgDate";
    
    /**
     * エンティティID
     */
    public static final String DVM_IMPORT_OPT_KEY_ENTITYID = "entityId";
    
    /**
     * パッケージＩＤ
     */
    public static final String DVM_IMPORT_OPT_KEY_PACKAGEID = "packageId";
    
    /**
     * システムファイルかどうか
     */
    public static final String DVM_IMPORT_OPT_KEY_SYSTEMFILE = "systemFile";
    
    /**
     * update
     */
    public static final String DVM_IMPORT_OPT_KEY_UPDATE = "update";
    
    /**
     * create
     */
    public static final String DVM_IMPORT_OPT_KEY_CREATE = "create";

    /**
     * discard
     */
    public static final String DVM_IMPORT_OPT_KEY_DISCARD = "discard";

    /**
     * ドキュメントID
     */
    public static final String MMJ_DVM_DOCUMENT_KEY_DOCID = "documentId";

    /**
     * サムネイルパス
     */
    public static final String MMJ_DVM_DOCUMENT_KEY_THUMBNAIL_PATH = "thumbnailPath";

    /**
     * 編集者
     */
    public static final String MMJ_DVM_DOCUMENT_KEY_EDITOR = "editor";

    /**
     * オフライン
     */
    public static final String MMJ_DVM_DOCUMENT_KEY_OFFLINE = "isOffline";

    /**
     * タイトル
     */
    public static final String DOCUMENT_INFO_KEY_TITLE = "title";

    /**
     * オプション
     */
    public static final String DOCUMENT_INFO_KEY_OPTIONS = "options";

    /**
     * 更新日時
     */
    public static final String DVM_DOCUMENT_KEY_UPDATED = "updated";

    /**
     * ドライブＩＤ
     */
    public static final String  DRIVE_INFO_KEY_DRIVEID = "id";
    
    /**
     * 名前
     */
    public static final String  DRIVE_INFO_KEY_NAME = "name";

    /**
     * パート番号
     */
    public static final String DRIVE_INFO_KEY_PART = "part";

    /**
     * チームＩＤ
     */
    public static final String DRIVE_INFO_KEY_TEAMID = "teamId";

    /**
     * グループＩＤ
     */
    public static final String DRIVE_INFO_KEY_GROUPID = "groupId";

    /** 
     * 隠しフォルダかどうか 
     */
    public static final String DRIVE_INFO_KEY_HIDDEN = "hidden";

    /**
     * メンバーID
     */
    public static final String MMJ_DVM_MEMBER_INFO_KEY_ID = "id";
    
    /**
     * メンバー名前
     */
    public static final String MMJ_DVM_MEMBER_INFO_KEY_NAME = "name";
    
    /**
     * メンバータイプ
     */
    public static final String MMJ_DVM_MEMBER_INFO_KEY_TYPE = "type";

    /**
     * ステータス
     */
    public static final String MMJ_DVM_MEMBER_INFO_KEY_STATUS = "status";

    /**
     * オーナー
     */
    public static final String MMJ_DVM_MEMBER_INFO_KEY_IS_OWNER = "isOwner";

    /**
     * 先生フラグ
     */
    public static final String MMJ_DVM_MEMBER_INFO_KEY_IS_TEACHER = "isTeacher";

    /**
     * メンテナンスメッセージ
     */
    public static final String MMJ_DVM_DOCUMENT_ERROR_KEY_MAINT_MSG = "maintMessage";
    
    /* 
     * 共有ノート関連
     */
    public static final String MMJ_SHARE_NOTE_INFO_KEY_DRIVEID = "driveId";
    /**
     * This has the same value as DVM_GETSHARE_DOCINFO_KEY_ROOMID, so both constants reach the same
     * entry in a map.
     */
    public static final String MMJ_SHARE_NOTE_INFO_KEY_ROOMID = "roomId";
    /**
     * This matches DVM_IMPORT_OPT_KEY_DOCUMENTID and MMJ_DVM_DOCUMENT_KEY_DOCID, but not
     * MMJ_GETSHARE_KEY_DOCID, whose value is "docId".
     */
    public static final String MMJ_SHARE_NOTE_INFO_KEY_DOCID = "documentId";
    public static final String MMJ_SHARE_NOTE_INFO_KEY_CONTENTS_ATTRIBUTE = "contentsAttribute";
    /**
     * These are keys of the shared note info dictionary, grouped under the block comment above.
     */
    public static final String MMJ_SHARE_NOTE_INFO_KEY_LAST_SEQUENCE = "lastSequence";
    /**
     * 会社ＩＤキー
     */
    public static final String DVM_GETSHARE_DOCINFO_KEY_COMPANYID = "companyId";
    /**
     * ルームＩＤキー
     */
    public static final String DVM_GETSHARE_DOCINFO_KEY_ROOMID = "roomId";
    /**
     * DriveId
     */
    public static final String MMJ_GETSHARE_KEY_DRIVEID = "driveId";

    /**
     * ＤｏｃＩｄ
     */
    public static final String MMJ_GETSHARE_KEY_DOCID = "docId";

    /**
     * チームＩＤ辞書のprivateDriveキー
     */
    public static final String DVM_TEAM_ID_DIC_KEY_PRIVATE_DRIVE = "privateDrive";
}
