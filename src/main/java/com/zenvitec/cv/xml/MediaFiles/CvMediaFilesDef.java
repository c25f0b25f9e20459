/*
 * Defines the names used to read the media files XML: the namespace, the root and record element
 * names, the attributes on each record, and the tag names of the local-collection fields. The
 * incoming converter reads these names, while the outgoing one uses only FILE_PREFIX and
 * FILE_EXTENSION.
 */
package com.zenvitec.cv.xml.MediaFiles;

/**
 * オンラインコラボレーション・メディアファイルに関するXML変換定義
 */
public class CvMediaFilesDef {

	//	ファイル拡張子
	public static final String FILE_EXTENSION = "xml";

	//	ネームスペースURI
	public static final String NAMESPACE_URI = "http://xmlns.zenvitec.com/noteanytime/mediafiles/1.0";

	//	ネームスペースprefix
	public static final String NAMESPACE_PREFIX = "";

	//	ライブラリ展開時に使用する固有名
	public static final String OPTION_MEDIAFILES_TICKETS = "mediaFilesTickets";

	//	ファイル名接頭辞
	public static final String FILE_PREFIX = "mediafiles";

	//	プロシージャ・インストラクション
	public static final String XML_TYPE = "xml";
	public static final String XML_PROCINSTRUCTION = "version=\"1.0\" encoding=\"utf-8\"";

	//	タグ定義
	public static final String ELEMENT_MEDIAFILES		= "mediafiles";		//	root要素
	/**
	 * Each record child of the mediafiles root becomes one entry, but only when its ticket
	 * attribute is non-empty.
	 */
	public static final String ELEMENT_MEDIAFILE		= "record";			//	エントリ要素

	//	子要素
	public static final String ELEMENT_MEDIAFILE_LID	= "local-collection";	//	ローカルDB用

	//	属性名定義
	public static final String TICKET 				= "ticket";					//	チケット
	/**
	 * ticket, local_id, server_id and server_name are read as attributes of a record element.
	 */
	public static final String ATTR_LOCALID			= "local_id";				//	ローカルID
	public static final String ATTR_SERVERID		= "server_id";				//	サーバーID
	public static final String ATTR_SERVERNAME		= "server_name";			//	サーバー名

	/**
	 * Unlike the names above, these eight are looked up as element tag names under a record, and
	 * each maps to a property key of the stored local record, such as uuid or fileName.
	 */
	public static final String ATTR_UUID			= "uuid";					//	UUID：
	/**
	 * file_name and data_size are required: if either element is present with empty text, no local
	 * record is stored.
	 */
	public static final String ATTR_FILENAME		= "file_name";				//	ファイル名
	public static final String ATTR_IDENTIFIER		= "identifire";				//	識別子
	public static final String ATTR_DATASIZE		= "data_size";				//	ファイルサイズ
	public static final String ATTR_CREATION		= "creation_date";			//	作成日時
	public static final String ATTR_MODIFICATION	= "modification_date";		//	最終更新日時
	public static final String ATTR_SERVER_ID_ACTIVE = "server_id_active";		//	有効なサーバーのID
	public static final String ATTR_STATUS			= "status";					//	ステータス

}
