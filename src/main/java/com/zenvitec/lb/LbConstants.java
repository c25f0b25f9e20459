/*
 * Holds the shared constants of the library feature: history and display limits, index and content
 * file names, the keys used in page and part dictionaries and in server JSON replies, request
 * parameter patterns and servlet paths, and three enums for page type, store page status and
 * download mode. Only LbPageType has behaviour, and its int conversion depends on the order in
 * which its constants are declared.
 */
package com.zenvitec.lb;

public class LbConstants {

	// ** シート数の最大値 **
	public static final int LIBRARY_ITEM_MAX_HISTORY_COUNT = 30;	// 更新履歴スタック保持数
	public static final int LIBRARY_NOTE_MAX_HISTORY_COUNT = 12;	// 更新履歴スタック保持数
	public static final int LIBRARY_SHEET_MAX_HISTORY_COUNT = 12;	// 更新履歴スタック保持数
	
	/**
	 * Integer.MAX_VALUE is the largest int, so a count stored in an int can never exceed any of
	 * these four limits.
	 */
	public static final int LIBRARY_ITEM_MAX_DISP_COUNT = Integer.MAX_VALUE;	// 1インデックス辺りのアイテム数最大値
	public static final int LIBRARY_NOTE_MAX_DISP_COUNT = Integer.MAX_VALUE;	// 1インデックス辺りのノート数最大値
	public static final int LIBRARY_SHEET_MAX_DISP_COUNT = Integer.MAX_VALUE;	// 1インデックス辺りのシート数最大値
	public static final int LIBRARY_BGIMAGE_MAX_DISP_COUNT = Integer.MAX_VALUE; // 1パッケージ辺りのファイル数最大値
	
	// ** Packageディレクトリ配下の情報ファイル名 **
	public static final String LIBRARY_INDEX_USER = "index_user";				// ユーザインデックス
	public static final String LIBRARY_INDEX_BOOKMARK = "index_bookmark";		// ブックマークインデックス
	public static final String LIBRARY_INDEX_DOWNLOAD = "index_download";		// ダウンロードインデックス
	public static final String LIBRARY_INDEX_SYSTEM = "index_system";			// システムインデックス
	
	// ライブラリのコンテンツファイル種別
	public static final String LIBRARY_CONTENTS_FILE_TYPE_INDEX = "index";	
	public static final String LIBRARY_CONTENTS_FILE_TYPE_ITEM = "item";
	public static final String LIBRARY_CONTENTS_FILE_TYPE_DOCUMENTTEMPLATE = "documenttemplate";
	public static final String LIBRARY_CONTENTS_FILE_TYPE_SHEETTEMPLATE = "sheettemplate";
	public static final String LIBRARY_CONTENTS_FILE_TYPE_BGIMAGE = "bgimage";
	public static final String LIBRARY_CONTENTS_FILE_TYPE_BGIMAGE_THUMBNAIL = "bgimagethumb";
	
	/** ライブラリのタイプ */
	public enum LbPageType {
		LbPageType_HISTORY,			/** 履歴*/
		LbPageType_BOOKMARK,		/** お気に入り*/
		LbPageType_USER,			/** ユーザーライブラリ*/
		LbPageType_SYSTEM,			/** システムライブラリ*/
		LbPageType_DOWNLOAD,		/** ダウンロード */
		LbPageType_STORE,			/** マーケット*/
		lbPageType_OPERATION,		/** 動作設定*/
		LbPageType_SHARE,			/** 共有*/
		/**
		 * LbPageType_MAX has ordinal 8 and two more constants follow it, so it is not the number
		 * of values; LbPageType_EXTENSION is 9 and LbPageType_UNKNOWN is 10.
		 */
		LbPageType_MAX,				/** 最大タイプ*/
		LbPageType_EXTENSION,		/** 仕分けページ*/
		LbPageType_UNKNOWN;			/** Unknown*/

		/**
		 * Returns the declaration position, for example 3 for LbPageType_SYSTEM and 10 for
		 * LbPageType_UNKNOWN.
		 */
		public int intValue()
		{
			return ordinal();
		}
	
		/**
		 * Cached once because values() builds a new array on every call.
		 */
		private static final LbPageType[] MAP = LbPageType.values();
	
		/**
		 * Reverse of intValue: 0 to 10 map to the constant at that position, for example 5 gives
		 * LbPageType_STORE, while any negative number or 11 and above gives LbPageType_UNKNOWN
		 * instead of throwing. This overloads the built-in valueOf(String), which still looks a
		 * constant up by its name.
		 */
		public static LbPageType valueOf(final int value)
		{
			return (value >= 0 && value < MAP.length) ? MAP[value] : LbPageType_UNKNOWN;
		}	
	}	

	
	/** imageIndexの各項目キー名 */
	public static final String PAGEDIC_KEY_TYPE = "type";	// ラベル
	public static final String PAGEDIC_KEY_SHARE_DRIVESARRAY = "s_drivesArray";	// データ用配列
	public static final String PAGEDIC_KEY_PARTSARRAY = "partsArray";	// データ用配列
	/**
	 * The g_ prefixed keys hold store page data in a page dictionary: its id, title, URL, format,
	 * product list and current state.
	 */
	public static final String PAGEDIC_KEY_STORE_PAGE_ID = "g_pageId";
	public static final String PAGEDIC_KEY_STORE_PAGE_TITLE = "g_pageTitle";
	public static final String PAGEDIC_KEY_STORE_PAGE_URL = "g_pageURL";
	public static final String PAGEDIC_KEY_STORE_PAGE_FORMAT = "g_pageFormat";
	public static final String PAGEDIC_KEY_STORE_PRODUCTSARRAY = "g_productsArray";// 商品リスト
	public static final String PAGEDIC_KEY_STORE_STATUS = "g_pageStatus";			// ページの状態
	/**
	 * パートの開き先の種別のキー
	 */
	public static final String PARTDIC_KEY_LINKJUMP_TYPE = "linkjump_type";	
	/**
	 * パートの開き先のタイトルのキー
	 */
	public static final String  PARTDIC_KEY_LINKJUMP_TITLE = "jump_title";
	/**
	 * パートの開き先のオブジェクトのキー
	 */
	public static final String  PARTDIC_KEY_LINKJUMP_LINKOBJ = "jump_linkobj";
	
	/**
	 * Load states of a store page, split between the index request and the per-page request; both
	 * failed states also apply when the request could not be started at all.
	 */
	public enum StorePageStatus
	{
		SERVER_MAINTENANCE_CHECKING,	// サーバーメンテナンスチェック中
		INDEX_DATA_REQUESTING,			// インデックス情報リクエスト中
		PAGE_DATA_REQUESTING,			// ページ情報リクエスト中
		PAGE_DATA_COMPLETED,			// ページ情報生成完了
		PAGE_DATA_NOTHING,				// ページ情報を持っていない場合
		INDEX_REQUEST_FAILED,			// インデックス情報のリクエストに失敗した(リクエスト開始前も含む)
		PAGE_REQUEST_FAILED,			// ページ情報のリクエストに失敗した(リクエスト開始前も含む)
		SERVER_MAINTENANCE,				// サーバーメンテナンス
		INDEX_DATA_COMPLETED,			// インデックス情報を持っていて、さらにまだgetページを要求していない状態
	}
	
	/** Partsの各種項目キー名 */
	public static final String PARTDIC_KEY_ENTITYID = "entityId";	
	public static final String PARTDIC_KEY_DRIVEID = "driveId";
	/**
	 * Same string as PAGEDIC_KEY_TYPE, so page and part dictionaries use one key name for their
	 * type.
	 */
	public static final String PARTDIC_KEY_TYPE = "type";			// PartType
	public static final String PARTDIC_KEY_ISTRIAL = "isTrial";		// 試用版フラグ
	public static final String PARTDIC_KEY_CATEGORY = "category";	// 参照先パートのID
	public static final String PARTDIC_KEY_TITLE = "title";			// 埋め込みパートのタイトル
	public static final String PARTDIC_KEY_IMAGEPATH = "imagePath";	// パートの画像ファイルパス
	public static final String PARTDIC_KEY_REALSIZE = "realSize"; 	// 埋め込みパートの実サイズ
	public static final String PARTDIC_KEY_ISMULTISHEET = "isMultiSheet";	// 埋め込みPDF
	public static final String PARTDIC_KEY_ISHISTORY = "isHistory";	// 履歴フラグ
	public static final String PARTDIC_KEY_UNCOMPATIBLE = "unCompatible";	// 非互換フラグ 

	/** GetAllPages返信のキー名 */
	public static final String JSON_KEY_RESULT = "result";
	public static final String JSON_KEY_VERSION = "version";
	public static final String JSON_KEY_MESSAGE = "message";
	public static final String JSON_KEY_GETALLPAGES_PAGES = "pages";
	public static final String JSON_KEY_GETALLPAGES_PAGE_ID = "pageID";
	public static final String JSON_KEY_GETALLPAGES_PAGE_TYPE = "pageType";
	public static final String JSON_KEY_GETALLPAGES_PAGE_FORMAT = "pageFormat";
	public static final String JSON_KEY_GETALLPAGES_PAGE_TITLE = "pageTitle";
	public static final String JSON_KEY_GETALLPAGES_PAGE_URL = "pageURL";
	
	/** GetPage返信のキー名 */
	public static final String JSON_KEY_GETPAGE_MARKET_STORE_ID	= "m_storeID";
	public static final String JSON_KEY_GETPAGE_MARKET_ITEM_ID	= "m_itemID";
	public static final String JSON_KEY_GETPAGE_PRODUCTS 		= "products";
	public static final String JSON_KEY_GETPAGE_PRODUCT_TITLE    = "p_title";
	public static final String JSON_KEY_GETPAGE_PRODUCT_ISFREE   = "p_isFree";
	public static final String JSON_KEY_GETPAGE_PRODUCT_ID 		 = "p_id";
	public static final String JSON_KEY_GETPAGE_PRODUCT_MARKET 	 = "p_market";
	public static final String JSON_KEY_GETPAGE_PRODUCT_URL		 = "p_URL";
	public static final String JSON_KEY_GETPAGE_PRODUCT_CREATORID = "p_creatorId";
	public static final String JSON_KEY_GETPAGE_PRODUCT_CREATORNAME = "p_creatorName";
	public static final String JSON_KEY_GETPAGE_PRODUCT_COMMENT = "p_comment";
	public static final String JSON_KEY_GETPAGE_PRODUCT_PARTS = "p_parts";

	/** アドオンPartsのみやるパーツ情報キー名 */
	public static final String JSON_KEY_GETPAGE_PART_PRODUCTURL = "productURL";
	public static final String JSON_KEY_GETPAGE_PART_THUMBNAILURL = "thumbnailURL";
	public static final String JSON_KEY_GETPAGE_PART_ENTITYID = "entityId";
	public static final String JSON_KEY_GETPAGE_PART_TITLE = "title";

	/** プレビュー返信のキー名 */
	public static final String JSON_KEY_PROCUCTINFO_ID = "p_id";
	public static final String JSON_KEY_PROCUCTINFO_PARTS = "p_parts";
	public static final String JSON_KEY_PROCUCTINFO_PART_ID = "entityId";
	public static final String JSON_KEY_PROCUCTINFO_PART_TITLE = "title";
	public static final String JSON_KEY_PROCUCTINFO_PART_CREATEDATE = "createDate";
	public static final String JSON_KEY_PROCUCTINFO_PART_UPDATEDATE = "updateDate";
	public static final String JSON_KEY_PROCUCTINFO_PART_FILE = "partFile";
	
	// 背景画像パッケージ返信のキー名
	public static final String JSON_KEY_BGIMAGE_PKG_ID ="p_id";
	public static final String JSON_KEY_BGIMAGE_PKG_TYPE = "p_type";
	public static final String JSON_KEY_BGIMAGE_PKG_PARTS = "p_parts";
	public static final String JSON_KEY_BGIMAGE_PKG_PART_ID ="entityId";
	public static final String JSON_KEY_BGIMAGE_PKG_PART_INDEX ="index";
	public static final String JSON_KEY_BGIMAGE_PKG_PART_KEYWORD = "keyword";
	public static final String JSON_KEY_BGIMAGE_PKG_PART_FILE = "imageFile";
	public static final String JSON_KEY_BGIMAGE_PKG_PART_FILE_THUMBNAIL = "thumbnailFile";
	public static final String JSON_KEY_BGIMAGE_PKG_PART_CREATEDATE = "createDate";
	public static final String JSON_KEY_BGIMAGE_PKG_PART_UPDATEDATE = "updateDate";
	public static final String JSON_KEY_BGIMAGE_PKG_PART_PAPER_WIDTH  = "paper-width";
	public static final String JSON_KEY_BGIMAGE_PKG_PART_PAPER_HEIGHT  = "paper-height";
	public static final String JSON_KEY_BGIMAGE_PKG_PART_PRINT_WIDTH  = "print-width";
	public static final String JSON_KEY_BGIMAGE_PKG_PART_PRINT_HEIGHT  = "print-height";
	public static final String JSON_KEY_BGIMAGE_PKG_PART_REPEAT_TYPE  = "repeat-type";
	
	/**
	 * The two known values of the JSON_KEY_BGIMAGE_PKG_TYPE field, telling cover packages from
	 * sheet packages.
	 */
	public static final String JSON_VALUE_BGIMAGE_PKG_TYPE_COVER = "cover";
	public static final String JSON_VALUE_BGIMAGE_PKG_TYPE_SHEET = "sheet";

	/** GetAllPages, GetPagte用のパラメータ名 */
	public static final String PARAM_KEY_LOGINKEY = "key";
	public static final String PARAM_LOGIN = "?id=guest&pass=";
	public static final String PARAM_LOGIN_PASSWORD = "";
	/**
	 * String.format pattern with one integer placeholder; formatting it with 2 gives ?pageType=2.
	 */
	public static final String PARAM_GETALLPAGES = "?pageType=%d";
	/**
	 * Begins with & so it is appended after a query that already starts with ?; its eleven %s
	 * placeholders are filled in order with product, version, client locale, two OS locales, time
	 * zone, OS, OS version, device, network and resolution.
	 */
	public static final String PARAM_POST = "&product=%s&version=%s&clientLocale=%s&osLocale1=%s&osLocale2=%s&timezone=%s&os=%s&osVersion=%s&device=%s&network=%s&resolution=%s";
	/**
	 * One %s placeholder for the store id; formatting it with VALID_SOTORE_ID gives
	 * ?storeId=GooglePlay.
	 */
	public static final String PARAM_POSTRECEIPT = "?storeId=%s";
	
	public static final String  SERVLET_LOGIN = "/Login";
	public static final String  SERVLET_GETALLPAGES = "/GetAllPages";
	public static final String  SERVLET_PURCHASE = "/Purchase";
	public static final String  SERVLET_POSTRECEIPT = "/PostReceipt";
	
	public static final String	URL_MMJEDITOR2 = "/mmjeditor2";
	public static final String	URL_STORE = "store";

	/** GooglePlay購入で使用するパラメータキー名 */
	public static final String	PARAM_KEY_PRODUCT_ID = "productId";
	public static final String	PARAM_KEY_PRODUCT_IDS = "productIds";
	public static final String	PARAM_KEY_SUBS_PRODUCT_ID = "subsProductId";
	public static final String	PARAM_KEY_RECEIPT = "receipt";
	

	/** 通信結果チェック文字 */
	public static final String	VALID_RESPONSE_VERSION = "1.0";
	public static final String	VALID_SOTORE_ID = "GooglePlay";

	/** ストアのコンテンツ種別 */
	public static final int	STORE_CONTENT_TYPE_ITEM = 1;
	public static final int	STORE_CONTENT_TYPE_SHEET = 2;
	public static final int	STORE_CONTENT_TYPE_NOTE = 16;
	
	public static final String	PRODUCT_INDEX_FILE_NAME = "index.dat";			// プロダクト情報インデックス保存ファイル名
	
	/** ライブラリ面のセルの追加状況*/
	public enum DownloadMode {
		Purchase,	// 購入済み
		Trial,		// 試用
		Download,	//　ダウンロード（無料）
		AlreadyPurchased,	// 既に購入済み
	}
}
