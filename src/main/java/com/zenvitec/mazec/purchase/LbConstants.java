/*
 * Gathers the shared constants for the library and store code: the page-type enum with its int
 * mapping, history and display limits, content type codes, servlet paths and query format strings,
 * and the keys used in JSON responses and in the product, part and page dictionaries. It also
 * defines the DownloadMode and StorePageStatus enums and the store request timeout. The only logic
 * is LbPageType's mapping between ints and constants.
 */
package com.zenvitec.mazec.purchase;

/**
 * ライブラリ定数群
 * 
 */
public class LbConstants {
	
	/**
	 * The int form of a page type is its declaration position, so reordering or inserting
	 * constants changes every stored or transmitted value. LbPageType_MAX has ordinal 6, which
	 * counts the six pages declared before it; EXTENSION and UNKNOWN come after it.
	 */
	public enum LbPageType {
		LbPageType_HISTORY,		// ヒストリーページ
		LbPageType_BOOKMARK,	// ブックマークページ
		LbPageType_USER,		// ユーザページ
		LbPageType_SYSTEM,		// システムページ
		LbPageType_DOWNLOAD,	// 購入済みページ
        LbPageType_STORE,       // ストアページ
		LbPageType_MAX,			// ページ数
		LbPageType_EXTENSION,	// 拡張ページID
		LbPageType_UNKNOWN;		// 未定義・不明（無効な値として使用する）
		/**
		 * values() returns a new array on each call, so it is read once and kept here for lookups.
		 */
		private static final LbPageType[] MAP = values();
		public int intValue() {
			return ordinal();
		}
		public static LbPageType valueOf(int intValue) {
			// An int outside the enum maps to UNKNOWN instead of throwing: valueOf(2) gives
			// LbPageType_USER, while valueOf(9) and valueOf(-1) give LbPageType_UNKNOWN because
			// MAP has 9 entries. valueOf(8) also gives UNKNOWN because that is its own position.
			if( intValue < 0 || intValue >= MAP.length ){
				return LbPageType_UNKNOWN;
			}
			return MAP[intValue];
		}
	};

	/** ライブラリページ履歴保持数 */
	public static final int LIBRARY_ITEM_MAX_HISTORY_COUNT		= 30;				// Item
	/**
	 * Sheets and notes each keep 12 history entries, fewer than the 30 kept for items.
	 */
	public static final int LIBRARY_SHEET_MAX_HISTORY_COUNT		= 12;				// Sheet
	public static final int LIBRARY_NOTE_MAX_HISTORY_COUNT		= 12;				// Note
	
	/** ライブラリページの表示限界数 */
	public static final int LIBRARY_ITEM_MAX_DISP_COUNT			= Integer.MAX_VALUE;// Item
	public static final int LIBRARY_SHEET_MAX_DISP_COUNT		= Integer.MAX_VALUE;// Sheet
	public static final int LIBRARY_NOTE_MAX_DISP_COUNT			= Integer.MAX_VALUE;// Note

	/** リンク種別 */
	public static final int STORE_CONTENT_TYPE_ITEM				= 1;				// 1:Item
	public static final int STORE_CONTENT_TYPE_SHEET			= 2;				// 2:Sheet
	public static final int STORE_CONTENT_TYPE_NOTE				= 16;				// 16:Note
	
	/** ライブラリファイル：インデックス */
	public static final String LIBRARY_INDEX_USER			= "index_user";			// ユーザライブラリインデックス
	public static final String LIBRARY_INDEX_SYSTEM			= "index_system";		// サンプルライブラリインデックス
	public static final String LIBRARY_INDEX_DOWNLOAD		= "index_download";		// ダウンロードライブラリインデックス
	public static final String LIBRARY_INDEX_BOOKMARK		= "index_bookmark";		// ブックマークライブラリインデックス

	/** コンテンツファイルタイプ */
	public static final String LIBRARY_CONTENTS_FILE_TYPE_DOCUMENTTEMPLATE	= "documenttemplate";	// 文書
	public static final String LIBRARY_CONTENTS_FILE_TYPE_SHEETTEMPLATE		= "sheettemplate";		// シート
	public static final String LIBRARY_CONTENTS_FILE_TYPE_ITEM				= "item";				// コンテンツ
	public static final String LIBRARY_CONTENTS_FILE_TYPE_INDEX				= "index";				// インデックス


	/**
	 * Unlike the servlet paths below, this value has no leading slash.
	 */
	public static final String URL_STORE							= "store";				// STOREのＵＲＬ
	
	/**
	 * The servlet paths start with a slash so that a query string such as PARAM_GETALLPAGES can be
	 * appended directly.
	 */
	public static final String SERVLET_LOGIN						= "/Login";				// サーブレットのログイン
	public static final String SERVLET_GETALLPAGES					= "/GetAllPages";		// サーブレットの全ページ取得
	public static final String SERVLET_PURCHASE						= "/Purchase";			// サーブレットのpurchase
	public static final String SERVLET_POSTRECEIPT					= "/PostReceipt";		// サーブレットの領収書送信
	
	
	/** ライブラリサービスからの URL 引数 はここに記述する */
	public static final String PARAM_LOGIN							= "?id=guest&pass=";
	public static final String PARAM_LOGIN_PASSWORD					= "";
	/**
	 * Used with String.format: %d needs an integer argument, for example 2 gives "?pageType=2",
	 * and a String argument makes String.format throw.
	 */
	public static final String PARAM_GETALLPAGES					= "?pageType=%d";

	/**
	 * Begins with & so it goes after a query that already starts with ?. It holds 11 %s slots
	 * filled in order; String.format throws if fewer arguments are given, writes null as "null",
	 * and does not URL-encode the values.
	 */
	public static final String PARAM_POST							= "&product=%s&version=%s&clientLocale=%s&osLocale1=%s&osLocale2=%s&timezone=%s&os=%s&osVersion=%s&device=%s&network=%s&resolution=%s";
	/**
	 * SERVLET_POSTRECEIPT followed by this string, formatted with "abc", gives
	 * "/PostReceipt?storeId=abc".
	 */
	public static final String PARAM_POSTRECEIPT					= "?storeId=%s";
	
	/** ライブラリサービスからのレスポンス */
	public static final String PRODUCT_INDEX_FILE_NAME				= "index.dat";

	/**
	 * The m_ prefix separates these store keys from the p_ product keys below.
	 */
	public static final String JSON_KEY_GETPAGE_MARKET_ITEM_ID		= "m_itemID";
	public static final String JSON_KEY_GETPAGE_MARKET_STORE_ID		= "m_storeID";

	public static final String PARAM_KEY_LOGINKEY					= "key";

	/**
	 * Keys in the response to the GetAllPages servlet.
	 */
	public static final String JSON_KEY_GETALLPAGES_PAGES			= "pages";
	public static final String JSON_KEY_GETALLPAGES_PAGE_FORMAT		= "pageFormat";
	public static final String JSON_KEY_GETALLPAGES_PAGE_ID			= "pageID";
	public static final String JSON_KEY_GETALLPAGES_PAGE_TITLE		= "pageTitle";
	public static final String JSON_KEY_GETALLPAGES_PAGE_TYPE		= "pageType";
	public static final String JSON_KEY_GETALLPAGES_PAGE_URL		= "pageURL";


	/**
	 * Product keys in a page response; each product holds a p_parts array whose entries use the
	 * part keys below.
	 */
	public static final String JSON_KEY_GETPAGE_PRODUCTS			= "products";
	public static final String JSON_KEY_GETPAGE_PRODUCT_COMMENT		= "p_comment";
	public static final String JSON_KEY_GETPAGE_PRODUCT_CREATORID	= "p_creatorId";
	public static final String JSON_KEY_GETPAGE_PRODUCT_CREATORNAME	= "p_creatorName";
	public static final String JSON_KEY_GETPAGE_PRODUCT_ID			= "p_id";
	public static final String JSON_KEY_GETPAGE_PRODUCT_ISFREE		= "p_isFree";
	public static final String JSON_KEY_GETPAGE_PRODUCT_PARTS		= "p_parts";
	public static final String JSON_KEY_GETPAGE_PRODUCT_MARKET		= "p_market";
	public static final String JSON_KEY_GETPAGE_PRODUCT_TITLE		= "p_title";
	public static final String JSON_KEY_GETPAGE_PRODUCT_URL			= "p_URL";

	/**
	 * Part keys have no prefix, and productURL is shared with PRODUCTDIC_KEY_URL and
	 * PAGEDIC_KEY_PRODUCTURL.
	 */
	public static final String JSON_KEY_GETPAGE_PART_ENTITYID		= "entityId";
	public static final String JSON_KEY_GETPAGE_PART_PRODUCTURL		= "productURL";
	public static final String JSON_KEY_GETPAGE_PART_THUMBNAILURL	= "thumbnailURL";
	public static final String JSON_KEY_GETPAGE_PART_TITLE			= "title";

	// Index Data Key
	public static final String PRODUCTDIC_KEY_ITEMID		= "p_itemId";
	/**
	 * Several dictionary keys reuse response key strings (p_id, p_title, p_isFree, p_creatorName,
	 * p_comment). PRODUCTDIC_KEY_CREATORID is spelled p_creatorID with a capital D, so it and the
	 * response key p_creatorId are different strings.
	 */
	public static final String PRODUCTDIC_KEY_ID			= "p_id";
	public static final String PRODUCTDIC_KEY_TITLE			= "p_title";
	public static final String PRODUCTDIC_KEY_ISFREE		= "p_isFree";
	public static final String PRODUCTDIC_KEY_CREATORID		= "p_creatorID";
	public static final String PRODUCTDIC_KEY_CREATORNAME	= "p_creatorName";
	public static final String PRODUCTDIC_KEY_COMMENT		= "p_comment";
	public static final String PRODUCTDIC_KEY_PARTSARRAY	= "p_partsArray";
	public static final String PRODUCTDIC_KEY_URL			= "productURL";
	/**
	 * The tmp_ prefix keeps these keys apart from the p_ keys copied from responses.
	 */
	public static final String PRODUCTDIC_KEY_TEMP_CARTLABEL= "tmp_cartLabel";
	public static final String PRODUCTDIC_KEY_TEMP_CARTICON	= "tmp_cartIcon";
	
	// Parts Data Key
	public static final String PARTDIC_KEY_TYPE				= "type";
	public static final String PARTDIC_KEY_TITLE			= "title";
	public static final String PARTDIC_KEY_IMAGEPATH		= "imagePath";
	public static final String PARTDIC_KEY_ENTITYID			= "entityId";
	public static final String PARTDIC_KEY_ISTRIAL			= "isTrial";
	public static final String PARTDIC_KEY_UNCOMPATIBLE		= "unCompatible";
	/**
	 * The jump keys describe a part's link; the linkjump_type key does not share the jump_ prefix
	 * of the other two.
	 */
	public static final String PARTDIC_KEY_LINKJUMP_TYPE	= "linkjump_type";
	public static final String PARTDIC_KEY_LINKJUMP_TITLE	= "jump_title";
	public static final String PARTDIC_KEY_LINKJUMP_LINKOBJ	= "jump_linkobj";

	// Page Data Key
	public static final String PAGEDIC_KEY_STORE_PAGE_ID		= "g_pageId";
	public static final String PAGEDIC_KEY_STORE_PAGE_URL		= "g_pageURL";
	public static final String PAGEDIC_KEY_STORE_PAGE_FORMAT	= "g_pageFormat";
	public static final String PAGEDIC_KEY_STORE_PAGE_TITLE		= "g_pageTitle";
	public static final String PAGEDIC_KEY_PARTSARRAY			= "partsArray";
	public static final String PAGEDIC_KEY_STORE_PRODUCTSARRAY	= "g_productsArray";
	public static final String PAGEDIC_KEY_PRODUCTURL			= "productURL";
	public static final String PAGEDIC_KEY_TYPE					= "type";
	public static final String PAGEDIC_KEY_STORE_STATUS			= "g_pageStatus";
	
	/**
	 * mode/toastのインテント名
	 */
	public static final String INTENT_NAME_SHOWMSG				= "com.zenvitec.mazecshowmsg";
	/**
	 * Key of the message field.
	 */
	public static final String JSON_KEY_MESSAGE					= "message";

	/** その他定数 */
	public static final String VALID_SOTORE_ID					= "GooglePlay";
	public static final String VALID_RESPONSE_VERSION			= "1.0";
	public static final String JSON_KEY_RESULT					= "result";
	public static final String JSON_KEY_VERSION					= "version";
	/**
	 * Starts with a slash like the servlet paths.
	 */
	public static final String URL_MMJEDITOR2					= "/mmjeditor2";
	public static final String PARAM_KEY_RECEIPT				= "receipt";			// 「POSTRECEIPT」サーブレットに渡すpost解析キー
	public static final String PARAM_KEY_PRODUCT_ID				= "productId";			// 「GET Product」サーブレットに渡すgetキー
	public static final String PARAM_KEY_PRODUCT_IDS			= "productIds";			// 「GET Product」サーブレットに渡すgetキー
	/**
	 * The PROCUCTINFO keys share values with the page response keys: p_id, p_parts, entityId and
	 * title.
	 */
	public static final String JSON_KEY_PROCUCTINFO_ID			= "p_id";
	public static final String JSON_KEY_PROCUCTINFO_PARTS		= "p_parts";
	public static final String JSON_KEY_PROCUCTINFO_PART_ID		= "entityId";
	public static final String JSON_KEY_PROCUCTINFO_PART_TITLE	= "title";
	public static final String JSON_KEY_PROCUCTINFO_PART_CREATEDATE= "createDate";
	public static final String JSON_KEY_PROCUCTINFO_PART_UPDATEDATE= "updateDate";
	public static final String JSON_KEY_PROCUCTINFO_PART_FILE	= "partFile";
	/**
	 * A literal one-character string.
	 */
	public static final String JSON_VALUE_PROCUCTINFO_PART_TITLE_ALMIGHTY	= "*";
	
	/** ストアページの選択内容（処理内容） */
	public enum DownloadMode {
        /**
         * Declaration order fixes ordinal(), so any code that stores or compares ordinals depends
         * on this order.
         */
        Purchase,                   /// 購入
        Trial,                      /// 試し読み
        Download,                   /// ダウンロード
        AlreadyPurchased            /// ダウンロード済み（すでに購入済み）
    }
	
	/**
	 * ストアページダウンロード状態
	 */
	public enum StorePageStatus {
		/**
		 * Index statuses and page statuses share this enum; the declaration order is not the order
		 * of progress, since INDEX_DATA_COMPLETED is declared last.
		 */
		SERVER_MAINTENANCE_CHECKING,		//  サーバメンテナンス確認中
		INDEX_DATA_REQUESTING,				//  Indexデータの要求（Index用のStatus）
		PAGE_DATA_REQUESTING,				//  PageDataの要求（Page用のStatus）
		PAGE_DATA_COMPLETED,				//  PageDataの要求完了（Pageの最終的なstatus）
		PAGE_DATA_NOTHING,					//  何もないブランク状態
		INDEX_REQUEST_FAILED,				//  IndexDataの要求失敗
		PAGE_REQUEST_FAILED,				//  PageDataの要求失敗（Pageの最終的な status）
		SERVER_MAINTENANCE,					//  サーバメンテナンス中（最終Pageのstatus）
		INDEX_DATA_COMPLETED				//  IndexのDataの要求完了（Indexの最終的なstatus）

	}
	
	/** 各種動作設定値 */
	public static final long TIMEOUT_INTERVAL 					= 60 * 1000;			// storeリクエストのタイムアウト

}
