/*
 * Holds only static final constants, with no state or behaviour. They cover document metadata
 * keys, sync status values and event names, event parameter keys and action values, sync
 * work-folder names, TaggedDrive file paths, and sort-field names for several searches. Every
 * field is a String or int literal, so Java copies the value into any class that reads it when
 * that class is built; a changed value reaches other classes only after they are rebuilt. Many
 * literals are reused across groups with different meanings, such as "create", "update",
 * "entityId" and "download", so the same string can stand for a metadata key, a sort field or an
 * action.
 */
package com.zenvitec.dm;

/**
 * Dmの定数定義クラス。
 */
public class DmConstants
{
	/**
	 * ドキュメント、などのIDの桁数
	 */
	public static final int UUID_LENGTH = 36;

	/**
	 * ドキュメントの種類。
	 */
	public static final String MMJDM_DOCUMENT_TYPE_SYSTEM = "system";
	/**
	 * Pairs with MMJDM_DOCUMENT_TYPE_SYSTEM above; these two literals are the only document type
	 * values defined here.
	 */
	public static final String MMJDM_DOCUMENT_TYPE_USER = "user";
	
	/** ドキュメントのIDの種類。 */
	public static final String MMJDM_DOCUMENT_ID_TYPE = "DOCUMENT";
	
	/** コンテンツファイルの名前 */
	public static final String MMJDM_CONTENTS_EXT = "contents.bin";
	
	/**
	 * The literal "create" is the same as MMJDM_SYNC_PROP_KEY_CREATE. The update key below is
	 * "update", while the sync property update key is "syncUpdate", so the metadata keys and sync
	 * property keys are not interchangeable one for one.
	 */
	public static final String MMJDM_DOCUMENT_EDITOR_META_KEY_CREATE = "create";
	public static final String MMJDM_DOCUMENT_EDITOR_META_KEY_UPDATE = "update";
	/**
	 * All lowercase ("lastaccess"), unlike camelCase keys such as "mimeType" and "offlineLayer".
	 * Each literal must be used exactly as written, because keys are plain case-sensitive strings.
	 */
	public static final String MMJDM_DOCUMENT_EDITOR_META_KEY_LASTACCESS = "lastaccess";
	/**
	 * MMJDM_MAX_DOCUMENT_TITLE_LENGTH below sets 64 as the title length limit. Document search
	 * also sorts titles by "title", while the library sort lists use "name".
	 */
	public static final String MMJDM_DOCUMENT_EDITOR_META_KEY_TITLE = "title";
	public static final String MMJDM_DOCUMENT_EDITOR_META_KEY_TEMPLATE = "template";
	public static final String MMJDM_DOCUMENT_EDITOR_META_KEY_MIME_TYPE = "mimeType";
	public static final String MMJDM_DOCUMENT_EDITOR_META_KEY_OFFLINE_LAYER = "offlineLayer";
	public static final String MMJDM_DOCUMENT_EDITOR_META_KEY_HAS_RECORDINGS = "hasRecordings";
	public static final String MMJDM_DOCUMENT_EDITOR_META_KEY_PAGE_THUMBNAILS = "pageThumbnails";
	public static final String MMJDM_DOCUMENT_EDITOR_META_KEY_THUMBNAIL = "thumbnail";
	public static final String MMJDM_DOCUMENT_EDITOR_META_KEY_PROTECTED = "protected";
	public static final String MMJDM_DOCUMENT_EDITOR_META_KEY_HASHED_PASSWORD = "hashedPassword";
	public static final String MMJDM_DOCUMENT_EDITOR_META_KEY_TAGS = "tags";
	/**
	 * The constant name shortens the key to CT, but the key string itself is the full
	 * "contentsTagSearchData".
	 */
	public static final String MMJDM_DOCUMENT_EDITOR_META_KEY_CT_SEARCH_DATA = "contentsTagSearchData";
	public static final String MMJDM_DOCUMENT_EDITOR_META_KEY_META_VESION = "metaVersion"; // 内部管理用メタデータのバージョン
	public static final String MMJDM_DOCUMENT_EDITOR_META_KEY_COLLABO_ROOM_ID = "collaboRoomId"; // コラボレーション・ルームのID
	public static final String MMJDM_DOCUMENT_EDITOR_META_KEY_COLLABO_COMPANY_ID = "collaboCompanyId"; // コラボレーションの会社ID
	/**
	 * Sits with the room and company ID keys above as the third collaboration key; its literal is
	 * "collaboLastSequence".
	 */
	public static final String MMJDM_DOCUMENT_EDITOR_META_KEY_COLLABO_LAST_SEQUENCE = "collaboLastSequence";
	public static final String MMJDM_DOCUMENT_EDITOR_META_KEY_AT_SHARE_PATH = "atSharePath"; // DMドキュメントのメタキー atSharePath
	/** システム管理の情報を持つ、システムメタデータのキー */
	public static final String MMJDM_SYSTEM_META_KEY_DOCUMENT_STATUS_LIST = "system_meta_doc_status_list";
	/**
	 * Sub-keys used with MMJDM_SYSTEM_META_KEY_DOCUMENT_STATUS_LIST above. Like that key they are
	 * snake_case, unlike the camelCase editor metadata keys.
	 */
	public static final String MMJDM_SYSTEM_META_SUB_KEY_NEW_DOC_LIST = "new_doc_list";
	public static final String MMJDM_SYSTEM_META_SUB_KEY_UPDATE_DOC_LIST = "update_doc_list";

	/** DMドキュメントの最大数。 */
	public static final int MMJDM_DOCUMENT_COUNT_MAX = 10000;

	/** ドキュメントのタイトル文字列の長さ上限 */
	public static final int MMJDM_MAX_DOCUMENT_TITLE_LENGTH = 64;

	/** 同期状態をあらわすキー */
	public static final String MMJDM_SYNC_STATUS = "syncStatus";
	/**
	 * Values for the MMJDM_SYNC_STATUS key. "skipped" here is a status value and is a different
	 * string from the per-item skipped event names below, such as "onenoteSyncSkipped".
	 */
	public static final String MMJDM_SYNCSTATUS_SKIPPED = "skipped";
	public static final String MMJDM_SYNCSTATUS_START = "start";
	/**
	 * "start" and "end" as status values are separate from the event names that end in "Start" or
	 * "End". For example, "start" never equals "notesSyncStart".
	 */
	public static final String MMJDM_SYNCSTATUS_END = "end";
	/** 処理対象となったドキュメントを表す。*/
	public static final String MMJDM_SYNCSTATUS_TARGET = "target";
	/** 処理対象のドキュメントではない場合。*/
	public static final String MMJDM_SYNCSTATUS_NOP = "nop";
	
	/** 同期イベント： 種類 */
	/** 同期処理の開始前。*/
	public static final String MMJDM_SYNC_EVENT_NAME_PROCESSES_BEFORE_START = "backgroundProcessesBeforeStart";
	/** 同期全体の処理開始。*/
	public static final String MMJDM_SYNC_EVENT_NAME_PROCESSES_START = "backgroundProcessesStart";
	/** 同期全体の処理終了。*/
	public static final String MMJDM_SYNC_EVENT_NAME_PROCESSES_END = "backgroundProcessesEnd";
	/** 同期処理が開始されなかったとき。*/
	public static final String MMJDM_SYNC_EVENT_NAME_PROCESSES_NOT_STARTED = "backgroundProcessDidNotStarted";
	
	/** エラー(同期処理を停止する)：支払いが必要 */
	public static final String MMJDM_SYNC_EVENT_NAME_STOP_ERROR_PAYMENT_REQUIRED = "syncStopPaymentRequired";

	/**
	 * Each Start/End event pair in this class shares one prefix and differs only in the suffix, as
	 * in "productLicenseSyncStart" and "productLicenseSyncEnd". Prefix casing varies: "onenote",
	 * "onelibrary" and "onefolder" are lowercase, while "oneTagDef" has a capital T, so an
	 * exact-string match must copy the literal.
	 */
	public static final String MMJDM_SYNC_EVENT_NAME_PRODUCTLICENSE_START = "productLicenseSyncStart";
	public static final String MMJDM_SYNC_EVENT_NAME_PRODUCTLICENSE_END = "productLicenseSyncEnd";
	/**
	 * 同期イベント： TaggedDriveのロック開始
	 */
	public static final String MMJDM_SYNC_EVENT_NAME_TAGGEDDRIVE_LOCK_START = "taggedDriveLockStart";
	/**
	 * 同期イベント： TaggedDriveのロック終了
	 */
	public static final String MMJDM_SYNC_EVENT_NAME_TAGGEDDRIVE_LOCK_END = "taggedDriveLockEnd";
	/** TaggedDrive同期の開始。*/
	public static final String MMJDM_SYNC_EVENT_NAME_TAGGEDDRIVE_START = "taggedDriveSyncStart";
	/** TaggedDrive同期の終了。*/
	public static final String MMJDM_SYNC_EVENT_NAME_TAGGEDDRIVE_END = "taggedDriveSyncEnd";
	/** TaggedDrive同期のエラー */
	public static final String MMJDM_SYNC_EVENT_NAME_TAGGEDDRIVE_ERROR = "taggedDriveSyncError";
	/** インク量の同期開始*/
	public static final String MMJDM_SYNC_EVENT_NAME_INKAMOUNT_START = "inkAmountSyncStart";
	/** インク量の同期終了*/
	public static final String MMJDM_SYNC_EVENT_NAME_INKAMOUNT_END = "inkAmountSyncEnd";
	/** Tag定義同期の開始*/
	public static final String MMJDM_SYNC_EVENT_NAME_TAGS_START = "tagDefsSyncStart";
	/** Tag定義同期の終了*/
	public static final String MMJDM_SYNC_EVENT_NAME_TAGS_END = "tagDefsSyncEnd";
	/** 一つのタグに対する同期：始まり。*/
	public static final String MMJDM_SYNC_EVENT_NAME_A_TAG_START = "oneTagDefSyncStart";
	/** 一つのタグに対する同期：終了。*/
	public static final String MMJDM_SYNC_EVENT_NAME_A_TAG_END = "oneTagDefSyncEnd";
	/** 一つのノートに対する同期：始まり。*/
	public static final String MMJDM_SYNC_EVENT_NAME_A_NOTE_START = "onenoteSyncStart";
	/** 一つのノートに対する同期：終了。*/
	public static final String MMJDM_SYNC_EVENT_NAME_A_NOTE_END = "onenoteSyncEnd";
	/** 一つのノートに対する同期：スキップされたとき。*/
	public static final String MMJDM_SYNC_EVENT_NAME_A_NOTE_SKIPPED = "onenoteSyncSkipped";
	/** Note同期の開始*/
	public static final String MMJDM_SYNC_EVENT_NAME_NOTES_START = "notesSyncStart";
	/** Note同期の終了*/
	public static final String MMJDM_SYNC_EVENT_NAME_NOTES_END = "notesSyncEnd";
	/** 各保存ドキュメントに対する同期:開始。*/
	public static final String MMJDM_SYNC_EVENT_NAME_A_LIBITEM_START = "onelibraryItemSyncStart";
	/** 各保存ドキュメントに対する同期:終了。*/
	public static final String MMJDM_SYNC_EVENT_NAME_A_LIBITEM_END = "onelibraryItemSyncEnd";
	/**  一つの保存ドキュメントに対する同期：スキップされたとき。*/
	public static final String MMJDM_SYNC_EVENT_NAME_A_LIBITEM_SKIPPED = "onelibraryItemSyncSkipped";
	/** 保存ドキュメント同期の開始*/
	public static final String MMJDM_SYNC_EVENT_NAME_LIBITEMS_START = "libraryItemsSyncStart";
	/** 保存ドキュメント同期の終了*/
	public static final String MMJDM_SYNC_EVENT_NAME_LIBITEMS_END = "libraryItemsSyncEnd";
	/** 各ドキュメントテンプレートに対する同期:開始。*/
	public static final String MMJDM_SYNC_EVENT_NAME_A_LIBTEMPLATE_START = "onelibraryTemplateSyncStart";
	/** 各ドキュメントテンプレートに対する同期:終了。*/
	public static final String MMJDM_SYNC_EVENT_NAME_A_LIBTEMPLATE_END = "onelibraryTemplateSyncEnd";
	/**  1つのドキュメントテンプレートに対する同期：スキップされたとき。*/
	public static final String MMJDM_SYNC_EVENT_NAME_A_LIBTEMPLATE_SKIPPED = "onelibraryTemplateSyncSkipped";
	/** ドキュメントテンプレート同期の開始 */
	public static final String MMJDM_SYNC_EVENT_NAME_LIBTEMPLATES_START = "libraryTemplatesSyncStart";
	/** ドキュメントテンプレート同期の終了*/
	public static final String MMJDM_SYNC_EVENT_NAME_LIBTEMPLATES_END = "libraryTemplatesSyncEnd";
	/** 各シートに対する同期:開始。*/
	public static final String MMJDM_SYNC_EVENT_NAME_A_LIBSHEET_START = "onelibrarySheetSyncStart";
	/** 各シートに対する同期:終了。*/
	public static final String MMJDM_SYNC_EVENT_NAME_A_LIBSHEET_END = "onelibrarySheetSyncEnd";
	/**  1つのシートに対する同期：スキップされたとき。*/
	public static final String MMJDM_SYNC_EVENT_NAME_A_LIBSHEET_SKIPPED = "onelibrarySheetSyncSkipped";
	/** シート同期の開始 */
	public static final String MMJDM_SYNC_EVENT_NAME_LIBSHEETS_START = "librarySheetsSyncStart";
	/** シート同期の終了*/
	public static final String MMJDM_SYNC_EVENT_NAME_LIBSHEETS_END = "librarySheetsSyncEnd";
	/** フォルダ同期の開始 */
	public static final String MMJDM_SYNC_EVENT_NAME_FOLDERS_START = "foldersSyncStart";
	/** フォルダ同期の終了*/
	public static final String MMJDM_SYNC_EVENT_NAME_FOLDERS_END = "foldersSyncEnd";
	/** 各フォルダに対する同期:開始*/
	public static final String MMJDM_SYNC_EVENT_NAME_A_FOLDER_START = "onefolderSyncStart";
	/** 各フォルダに対する同期:終了*/
	public static final String MMJDM_SYNC_EVENT_NAME_A_FOLDER_END = "onefolderSyncEnd";

	/** 同期イベント： イベントの種類に対するパラメータのキー */
	public static final String MMJDM_SYNC_EVENT_PARAM_KEY_TAGID = "tagId"; // Tag同期
	/**
	 * The document ID parameter key is "entityId", the same literal as the entityId sort keys in
	 * the library search lists below.
	 */
	public static final String MMJDM_SYNC_EVENT_PARAM_KEY_DOCID = "entityId";
	/**
	 * The literal "entityIds" is the plural of the DOCID key's "entityId"; the constant's name
	 * does not reflect this.
	 */
	public static final String MMJDM_SYNC_EVENT_PARAM_KEY_CLIENTSYNCTARGET = "entityIds";
	/**
	 * The values defined for an action are the five MMJDM_SYNC_EVENT_PARAM_ACTION_TYPE_* strings
	 * below.
	 */
	public static final String MMJDM_SYNC_EVENT_PARAM_KEY_ACTION = "action";
	public static final String MMJDM_SYNC_EVENT_PARAM_KEY_LOCKTOKEN = "lockToken";
	public static final String MMJDM_SYNC_EVENT_PARAM_KEY_ERROR_CODE = "errorCode"; // Errorの種別(TaggedDrive)
	public static final String MMJDM_SYNC_EVENT_PARAM_KEY_ABSPATH = "absPath"; // for folder
	public static final String MMJDM_SYNC_EVENT_PARAM_KEY_COUNT = "count";
	/** アクションの種類 */
	public static final String MMJDM_SYNC_EVENT_PARAM_ACTION_TYPE_UPLOAD = "upload";
	public static final String MMJDM_SYNC_EVENT_PARAM_ACTION_TYPE_DOWNLOAD = "download";
	/**
	 * "update" is also the literal of the editor update metadata key and of the update sort keys,
	 * so its meaning depends on which map or field it is looked up in.
	 */
	public static final String MMJDM_SYNC_EVENT_PARAM_ACTION_TYPE_UPDATE = "update";
	public static final String MMJDM_SYNC_EVENT_PARAM_ACTION_TYPE_DELETE = "delete";
	/**
	 * "deleteUpload" is its own value: an equals check against "delete" or "upload" does not match
	 * it, though a startsWith check on "delete" would.
	 */
	public static final String MMJDM_SYNC_EVENT_PARAM_ACTION_TYPE_DELETE_UPLOAD = "deleteUpload";


	/** 追加・更新された同期ドキュメント一時記録ディレクトリの接頭文字列 */
	public static final String MMJDM_SYNC_DOCUMENTS_WORK_DIR_PREFIX = "dmsyncwork";
	/** 同期ドキュメントの一時記録ディレクトリのうち、エクスポート用フォルダの名前 */
	public static final String MMJDM_SYNC_DOCUMENTS_WORK_EXPORT_DIR  = "export";
	/**
	 * The document and library work folders both use the names "export" and "temp"; only their
	 * prefixes, "dmsyncwork" and "lbsyncwork", differ.
	 */
	public static final String MMJDM_SYNC_DOCUMENTS_WORK_TEMP_DIR  = "temp";
	/**
	 * 同期フレームワークへの追加引数のキー(deadProperties)。
	 */
	public static final String MMJDM_SYNC_FW_EXTPARAM_KEY_DEADPROPERTIES = "mmjdm.sync.fw.extparam.key.deadProperties";
	
	/**
	 * 同期フレームワークへの追加引数のキー(UserInfoBean)。
	 */
	public static final String MMJDM_SYNC_FW_EXTPARAM_KEY_USERINFOBEAN = "mmjdm.sync.fw.extparam.key.userInfoBean";
	
	// 以下プロパティー同期関連----
	public static final String MMJDM_SYNC_PROP_KEY_CREATE = "create";
	/**
	 * Unlike the create key, which shares "create" with the editor metadata key, the sync update
	 * key is "syncUpdate" and not "update".
	 */
	public static final String MMJDM_SYNC_PROP_KEY_UPDATE = "syncUpdate";
	/**
	 * The stored key is spelled "lastSyncedRevision", which differs from the constant's name
	 * LASTSYNCREVISION.
	 */
	public static final String MMJDM_SYNC_PROP_KEY_LASTSYNCREVISION = "lastSyncedRevision";

	/** リソースIDのキー*/
	public static final String MMJDM_SYNC_PROP_KEY_SERVER_RESOURCE_ID = "serverId";

	// 保存ドキュメント（ライブラリアイテム）の同期処理のコンテンツワーク処理----
	/** コンテンツ同期の一時記録ディレクトリの接頭文字列 */
	public static final String MMJDM_SYNC_LIBRARY_WORK_DIR_PREFIX = "lbsyncwork";
	/** 同期ライブラリアイテムの一時記録ディレクトリのうち、エクスポート用フォルダの名前。*/
	public static final String MMJDM_SYNC_LIBRARY_WORK_CONTENTS_EXPORT_DIR  = "export";
	public static final String MMJDM_SYNC_LIBRARY_WORK_CONTENTS_TEMP_DIR  = "temp";

	/** 同期ライブラリアイテムの一時記録ディレクトリのうち、Indexエクスポート用フォルダの名前 */
	public static final String MMJDM_SYNC_LIBRARY_WORK_INDEX_EXPORT_DIR  = "exportIndex";
	/**
	 * The index work folders "exportIndex" and "tempIndex" differ from the contents folders
	 * "export" and "temp" only by the "Index" suffix.
	 */
	public static final String MMJDM_SYNC_LIBRARY_WORK_INDEX_TEMP_DIR  = "tempIndex";

	/**
	 * INIT_TAGGED_DRIVE_DB_FILE below is exactly TD_ASSETS_FOLDER_PATH followed by this file name.
	 */
	public static final String TAGGED_DRIVE_DB_FILE_NAME = "taggeddrive.db";
	/**
	 * Uses backslash separators and ends with one, so appending a name gives a full relative path:
	 * "Assets\\Init\\td\\" + "taggeddrive.db" equals INIT_TAGGED_DRIVE_DB_FILE. On a system whose
	 * separator is '/', java.io.File reads a backslash as part of a name rather than as a
	 * separator.
	 */
	public static final String TD_ASSETS_FOLDER_PATH = "Assets\\Init\\td\\";
	/**
	 * Written as a full literal rather than built from the two constants above. A change to either
	 * of them must be repeated here to keep the three in step.
	 */
	public static final String INIT_TAGGED_DRIVE_DB_FILE = "Assets\\Init\\td\\taggeddrive.db";

	/** TD同期のワークディレクトリの接頭文字列 */
	public static final String MMJDM_SYNC_TAGGEDDRIVE_WORK_DIR_PREFIX = "tdsyncwork";
	/** TDのダウンロードディレクトリ */
	public static final String MMJDM_SYNC_TAGGEDDRIVE_DOWNLOAD_DIR_PREFIX = "download";
	/** Tagged Driveのエクスポートディレクトリ(Folder状態) */
	public static final String MMJDM_SYNC_TAGGEDDRIVE_EXPORT_DIR_PREFIX = "export";
	/** Tagged Driveのエクスポートディレクトリ(Zip状態) */
	public static final String MMJDM_SYNC_TAGGEDDRIVE_EXPORT_ZIP_DIR_PREFIX = "exportzipped";
	/** クライアントDBの作業ディレクトリ */
	public static final String MMJDM_SYNC_TAGGEDDRIVE_CLIENT_DB_WORK_DIR_PREFIX = "clientdb";
	/** マスターDBの作業ディレクトリ */
	public static final String MMJDM_SYNC_TAGGEDDRIVE_MASTER_DB_WORK_DIR_PREFIX = "masterdb";
	/** TaggedDriveリソースのファイル名 */
	public static final String MMJDM_SYNC_TAGGEDDRIVE_RESOURCE_FILENAME = "taggeddrive.zip";
	/** 一時アンジップディレクトリの接頭文字列 */
	public static final String MMJDM_SYNC_TAGGEDDRIVE_UNZIP_DIR_PREFIX = "unzip";

	// 各種ライブラリドキュメントの検索系の設定
	// ドキュメントテンプレの検索に使う
	public static final String MMJDM_LIBRARY_DOCUMENTTEMPLATE_SEARCH_SORT_ENTITYID = "entityId";
	/**
	 * Template search sorts titles by the field "name", while document search uses "title" for the
	 * same purpose.
	 */
	public static final String MMJDM_LIBRARY_DOCUMENTTEMPLATE_SEARCH_SORT_TITLE = "name";
	public static final String MMJDM_LIBRARY_DOCUMENTTEMPLATE_SEARCH_SORT_UPDATE = "update";
	public static final String MMJDM_LIBRARY_DOCUMENTTEMPLATE_SEARCH_SORT_CREATE = "create";
	public static final String MMJDM_LIBRARY_DOCUMENTTEMPLATE_SEARCH_SORT_LASTACCESS = "lastaccess";
	public static final String MMJDM_LIBRARY_DOCUMENTTEMPLATE_SEARCH_SORT_TYPE = "type";
	public static final String MMJDM_LIBRARY_DOCUMENTTEMPLATE_SEARCH_SORT_CREATORID = "creatorId";
	public static final String MMJDM_LIBRARY_DOCUMENTTEMPLATE_SEARCH_SORT_CREATORNAME = "creatorName";
	public static final String MMJDM_LIBRARY_DOCUMENTTEMPLATE_SEARCH_SORT_PRODUCTID = "productId";
	public static final String MMJDM_LIBRARY_DOCUMENTTEMPLATE_SEARCH_SORT_PRODUCTNAME = "productName";
	/**
	 * "download" here is a sort field. It is the same literal as
	 * MMJDM_SYNC_EVENT_PARAM_ACTION_TYPE_DOWNLOAD, so its meaning depends on where the string is
	 * used.
	 */
	public static final String MMJDM_LIBRARY_DOCUMENTTEMPLATE_SEARCH_SORT_DOWNLOAD = "download";
	public static final String MMJDM_LIBRARY_DOCUMENTTEMPLATE_SEARCH_SORT_BOOKMARKED = "bookmarked";
	public static final String MMJDM_LIBRARY_DOCUMENTTEMPLATE_SEARCH_SORT_ISFREE = "isFree";
	public static final String MMJDM_LIBRARY_DOCUMENTTEMPLATE_SEARCH_SORT_ISTRIAL = "isTrial";
	public static final String MMJDM_LIBRARY_DOCUMENTTEMPLATE_SEARCH_SORT_USEDATE = "useDate";
	/**
	 * Only the template sort list has "serverId", the same literal as
	 * MMJDM_SYNC_PROP_KEY_SERVER_RESOURCE_ID. The sheet and library item lists end at "useDate".
	 */
	public static final String MMJDM_LIBRARY_DOCUMENTTEMPLATE_SEARCH_SORT_SERVERID = "serverId";

	// シートの検索に使う
	public static final String MMJDM_LIBRARY_SHEET_SEARCH_SORT_ENTITYID = "entityId";
	/**
	 * Sheet sort literals match the template list one for one, except that the sheet list has no
	 * "serverId".
	 */
	public static final String MMJDM_LIBRARY_SHEET_SEARCH_SORT_TITLE = "name";
	public static final String MMJDM_LIBRARY_SHEET_SEARCH_SORT_UPDATE = "update";
	public static final String MMJDM_LIBRARY_SHEET_SEARCH_SORT_CREATE = "create";
	public static final String MMJDM_LIBRARY_SHEET_SEARCH_SORT_LASTACCESS = "lastaccess";
	public static final String MMJDM_LIBRARY_SHEET_SEARCH_SORT_TYPE = "type";
	public static final String MMJDM_LIBRARY_SHEET_SEARCH_SORT_CREATORID = "creatorId";
	public static final String MMJDM_LIBRARY_SHEET_SEARCH_SORT_CREATORNAME = "creatorName";
	public static final String MMJDM_LIBRARY_SHEET_SEARCH_SORT_PRODUCTID = "productId";
	public static final String MMJDM_LIBRARY_SHEET_SEARCH_SORT_PRODUCTNAME = "productName";
	public static final String MMJDM_LIBRARY_SHEET_SEARCH_SORT_DOWNLOAD = "download";
	public static final String MMJDM_LIBRARY_SHEET_SEARCH_SORT_BOOKMARKED = "bookmarked";
	public static final String MMJDM_LIBRARY_SHEET_SEARCH_SORT_ISFREE = "isFree";
	public static final String MMJDM_LIBRARY_SHEET_SEARCH_SORT_ISTRIAL = "isTrial";
	public static final String MMJDM_LIBRARY_SHEET_SEARCH_SORT_USEDATE = "useDate";

	// ドキュメントの検索に使う
	public static final String MMJDM_DOCUMENT_SEARCH_SORT_TITLE = "title";
	/**
	 * Document search has three sort fields. Its title field is "title", matching the editor title
	 * metadata key rather than the "name" used by the library lists.
	 */
	public static final String MMJDM_DOCUMENT_SEARCH_SORT_UPDATE = "update";
	public static final String MMJDM_DOCUMENT_SEARCH_SORT_CREATE = "create";

	// ライブラリアイテムドキュメントの検索に使う
	public static final String MMJDM_LIBRARY_ITEM_SEARCH_SORT_ENTITYID = "entityId";
	/**
	 * Same literals in the same order as the sheet sort list; only the constant names differ.
	 */
	public static final String MMJDM_LIBRARY_ITEM_SEARCH_SORT_TITLE = "name";
	public static final String MMJDM_LIBRARY_ITEM_SEARCH_SORT_UPDATE = "update";
	public static final String MMJDM_LIBRARY_ITEM_SEARCH_SORT_CREATE = "create";
	/**
	 * "lastaccess" is also the literal of the editor last-access metadata key.
	 */
	public static final String MMJDM_LIBRARY_ITEM_SEARCH_SORT_LASTACCESS = "lastaccess";
	public static final String MMJDM_LIBRARY_ITEM_SEARCH_SORT_TYPE = "type";
	public static final String MMJDM_LIBRARY_ITEM_SEARCH_SORT_CREATORID = "creatorId";
	public static final String MMJDM_LIBRARY_ITEM_SEARCH_SORT_CREATORNAME = "creatorName";
	public static final String MMJDM_LIBRARY_ITEM_SEARCH_SORT_PRODUCTID = "productId";
	public static final String MMJDM_LIBRARY_ITEM_SEARCH_SORT_PRODUCTNAME = "productName";
	public static final String MMJDM_LIBRARY_ITEM_SEARCH_SORT_DOWNLOAD = "download";
	public static final String MMJDM_LIBRARY_ITEM_SEARCH_SORT_BOOKMARKED = "bookmarked";
	public static final String MMJDM_LIBRARY_ITEM_SEARCH_SORT_ISFREE = "isFree";
	public static final String MMJDM_LIBRARY_ITEM_SEARCH_SORT_ISTRIAL = "isTrial";
	public static final String MMJDM_LIBRARY_ITEM_SEARCH_SORT_USEDATE = "useDate";

	/**
	 * The private constructor means no instance can be created from outside, so the class serves
	 * only as a holder of its static fields.
	 */
	private DmConstants ()
	{
	}

}
