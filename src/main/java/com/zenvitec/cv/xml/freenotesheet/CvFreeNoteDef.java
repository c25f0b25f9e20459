/*
 * Collects the names shared by the free-note-sheet reader: XML element and attribute names, the
 * namespace passed to every element lookup, model type names, and the property keys under which
 * parsed values are stored on the models. ATTR_ constants name attributes in the file and
 * PROPERTY_ constants name model properties, so one value often has a pair; for example, the
 * attribute page-id becomes the property pageId.
 */
package com.zenvitec.cv.xml.freenotesheet;

public class CvFreeNoteDef {
	
	// Modelデータ管理関連
	public static final String MODEL_PAGE			= "$page";
	/**
	 * Page and layer model type names passed to newModel; each page becomes a child of the note
	 * and each layer a child of its page.
	 */
	public static final String MODEL_LAYER			= "$layer";
	
	// ファイル名
	public static final String FILE_PREFIX					= "freenotesheet";
	public static final String FILE_EXTENSION				= "xml";
	public static final String THUMBNAIL_FILE_PREFIX		= "thumbnail";
	public static final String JUMP_THUMBNAIL_FILE_PREFIX	= "jumpthumb";
	
	// XML基本情報
	public static final String NAMESPACE_PREFIX = "";
	/**
	 * Every child element lookup in the subconverter, collaboration elements included, uses this
	 * namespace, so an element in another namespace is not found.
	 */
	public static final String NAMESPACE_URI    = "http://xmlns.zenvitec.com/noteanytime/freenotesheet/1.0";
	public static final String XML_PROCINSTRUCTION = "version=\"1.0\" encoding=\"utf-8\"";
	public static final String XML_TYPE = "xml";
	
	// free-note-sheet要素
	public static final String ELEMENT_FREE_NOTE_SHEET			= "free-note-sheet";
	public static final String ELEMENT_USER_LIST				= "user-list";
	public static final String ELEMENT_USER						= "user";
	public static final String ELEMENT_FORSCHOOL_GROUP_LIST 	= "forschool-group-list";
	public static final String ELEMENT_GROUP 					= "group";
	public static final String ELEMENT_PAGES					= "pages";
	public static final String ELEMENT_PAGE						= "page";
	public static final String ELEMENT_JUMP_TARGETS				= "jump-targets";
	public static final String ELEMENT_JUMP_TARGET				= "jump-target";
	public static final String ELEMENT_LAYERS					= "layers";
	/**
	 * A page whose layers sit under layers2 instead of layers gets model version 2; layers wins
	 * when both are present.
	 */
	public static final String ELEMENT_LAYERS2					= "layers2";
	public static final String ELEMENT_LAYER					= "layer";
	public static final String ELEMENT_LAYER_CONTENT			= "layer-content";
	public static final String ELEMENT_DEFAULT_TEXT_UNIT_STYLE	= "default-text-unit-style";
	/**
	 * When conversion options exist, the attributes of this element are copied into them under
	 * POISONOUS_MUSHROOM.
	 */
	public static final String ELEMENT_MUSHROOM					= "pm";
	
	// サービスで使用するプロパティ名
	public static final String PROPERTY_CURRENT_PAGE 	= "currentPage";
	public static final String PROPERTY_PAGE_ID 		= "pageId";
	public static final String PROPERTY_PAPER_WIDTH		= "paperWidth";
	public static final String PROPERTY_PAPER_HEIGHT	= "paperHeight";
	public static final String PROPERTY_PRINT_WIDTH		= "printWidth";
	public static final String PROPERTY_PRINT_HEIGHT	= "printHeight";
	public static final String PROPERTY_ZOOM			= "zoom";
	public static final String PROPERTY_OFFSET_X		= "offsetX";
	public static final String PROPERTY_OFFSET_Y		= "offsetY";
	public static final String PROPERTY_CURRENT_LAYER	= "currentLayer";
	public static final String PROPERTY_LAYER_ID		= "layerId";
	public static final String PROPERTY_LAYER_TYPE		= "layerType";
	/**
	 * Stored as a list of doubles parsed from the space-separated dw-lines attribute.
	 */
	public static final String PROPERTY_DW_LINES		= "dw_lines";
	
	// for school関連
	public static final String PROPERTY_FORSCHOOL_HIDDEN_STUDENT_NAME = "forSchoolHiddenStudentName";
	public static final String PROPERTY_FORSCHOOL_PAGE_TYPE = "forSchoolPageType";
	public static final String PROPERTY_FORSCHOOL_PERSONAL_MODE_TYPE = "forSchoolPersonalModeType";
	/**
	 * Read as an integer onto the note model itself, unlike forschool-page-type, which is read for
	 * each page.
	 */
	public static final String ATTR_FORSCHOOL_PERSONAL_MODE_TYPE = "forschool-personal-mode-type";
	public static final String ATTR_FORSCHOOL_PAGE_TYPE = "forschool-page-type";

	// 属性名
	public static final String ATTR_GROUP_ID 		= "group-id";
	public static final String ATTR_GROUP_NAME 		= "group-name";
	public static final String ATTR_REF 			= "ref";
	public static final String ATTR_USER_ID 		= "user-id";
	public static final String ATTR_USER_NAME 		= "user-name";
	/**
	 * Its value is stored on the note model under the property "password", not under a PROPERTY_
	 * constant.
	 */
	public static final String ATTR_CREDENTIAL 		= "credential";
	public static final String ATTR_PAGE_ID 		= "page-id";
	public static final String ATTR_PAPER_WIDTH 	= "paper-width";
	public static final String ATTR_PAPER_HEIGHT 	= "paper-height";
	public static final String ATTR_PRINT_WIDTH 	= "print-width";
	public static final String ATTR_PRINT_HEIGHT 	= "print-height";
	public static final String ATTR_OFFSET_X 		= "offset-x";
	public static final String ATTR_OFFSET_Y 		= "offset-y";
	public static final String ATTR_ZOOM 			= "zoom";
	public static final String ATTR_CURRENT_LAYER 	= "current-layer";
	public static final String ATTR_CURRENT_PAGE 	= "current-page";
	public static final String ATTR_LAYER_ID 		= "layer-id";
	public static final String ATTR_LAYER_TYPE 		= "layer-type";
	public static final String ATTR_DW_LINES 		= "dw-lines";
	public static final String ATTR_THUMBNAIL 		= "thumbnail";
	/**
	 * Each jump-target's url goes into its entry map under the key "url".
	 */
	public static final String ATTR_URL 	= "url";
	
	// オプション関連
	public final static String OPTION_DROP_PRIVATE_LAYER = "dropPrivateLayer";
	public final static String POISONOUS_MUSHROOM = "PoisonousMushroom";
	public final static String OPTION_SCHOOL_LAYER_INFO = "schoolLayerInfo";
	
	public static final String MODELTYPE = "$freenote";

}
