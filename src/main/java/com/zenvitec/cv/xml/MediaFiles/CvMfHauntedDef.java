/*
 * Holds the names for the mfcompat XML file, a flat list of entry elements that each pair a ticket
 * with a server ID as attributes. Both mfcompat converters take their namespace, tags and
 * attribute names from here.
 */
package com.zenvitec.cv.xml.MediaFiles;

public class CvMfHauntedDef {

	//	ファイル拡張子
	public static final String FILE_EXTENSION = "xml";

	//	ネームスペースURI
	public static final String NAMESPACE_URI = "http://xmlns.zenvitec.com/noteanytime/mfcompat/1.0";

	//	ネームスペースprefix
	public static final String NAMESPACE_PREFIX = "";

	//	ファイル名接頭辞
	public static final String FILE_PREFIX = "mfcompat";

	//	プロシージャ・インストラクション
	public static final String XML_TYPE = "xml";
	public static final String XML_PROCINSTRUCTION = "version=\"1.0\" encoding=\"utf-8\"";

	//	タグ定義
	public static final String ELEMENT_ROOT		= "mfcompat";
	public static final String ELEMENT_ENTRY	= "entry";			//	エントリ要素

	//	属性名定義
	public static final String ATTR_TICKET 		= "ticket";					//	チケット
	/**
	 * This is lowercase serverid, unlike server_id in the media files format.
	 */
	public static final String ATTR_SERVER_ID	= "serverid";				//	サーバーID

	//	モデルタイプ
	public static final String MODELTYPE = "MfKarma";
}
