package com.zenvitec.cv.xml.docsettings;

/**
 * This class defines constants about document settings file.
 */
public class CvDocSettingsDef {

	// model names
	/** Document settings model name */
	public static final String MODEL_DOCSETTINGS = "MMJNtDocumentSettings";

	/** Document settings thumbnail model name */
	public static final String MODEL_THUMBNAIL = "thumbnail";

	/** A property name in 'docsettings' model */
	public static final String PROPERTY_TEXT_UNIT_BORDER_STYLE = "textUnitBorderStyle";
	
	/** Document settings file name prefix */
	public static final String FILE_PREFIX = "documentsettings";
	
	/** Document settings thumbnail file name prefix */
	public static final String THUMBNAIL_FILE_PREFIX = "docthumbnail";
	
	/** Document settings file extension. */
	public static final String FILE_EXTENSION = "xml";
	
	/** Namespace prefix */
	public static final String NAMESPACE_PREFIX = "";

	/** Namespace URI */
	public static final String NAMESPACE_URI = "http://xmlns.zenvitec.com/noteanytime/documentsettings/1.0";

	/** Element name of Document settings element. */
	public static final String ELEMENT_DOCSETTINGS = "document-settings";

	/**
	 * Element holding the header format; read into the docsettings "header" property.
	 */
	public static final String ELEMENT_PAGE_HEADER = "page-header";

	/**
	 * Element holding the footer format; read into the docsettings "footer" property.
	 */
	public static final String ELEMENT_PAGE_FOOTER = "page-footer";

	/** Thumbnail element's name */
	public static final String ELEMENT_THUMBNAIL = "thumbnail";
	
	/** front-cover element's name */
	public static final String ELEMENT_FRONT_COVER = "front-cover";
	
	/**
	 * Element grouping the default text-unit font, color, line, border and writing direction
	 * settings.
	 */
	public static final String ELEMENT_DEFAULT_TEXT_UNIT_STYLE = "default-text-unit-style";
	
	/**
	 * Element whose value attribute becomes the docsettings "titleRule" property.
	 */
	public static final String ELEMENT_TITLERULE = "titlerule";
	
	/** Font family element's name */
	public static final String ELEMENT_FONT_FAMILY = "font-family";
	
	/** Character size element's name */
	public static final String ELEMENT_FONT_SIZE = "font-size";
	
	/** Character color element's name */
	public static final String ELEMENT_CHAR_COLOR = "char-color";
	
	/** Character line height element's name */
	public static final String ELEMENT_LINE_HEIGHT = "line-height";
	
	/** Ruled line element's name */
	public static final String ELEMENT_RULED_LINE = "ruled-line";
	
	/** Character background color element's name */
	public static final String ELEMENT_UNIT_BACKGROUND_COLOR = "unit-background-color";
	
	/** Unit border style element's name */
	public static final String ELEMENT_UNIT_BORDER_STYLE = "unit-border-style";

	/** Unit vertical writing style element's name */
	public static final String ELEMENT_UNIT_VERTICALWRITING = "unit-verticalwriting";
	
	// attribute name
	public static final String ATTR_FORMAT = "format";
	/**
	 * Thumbnail attribute holding the image file name relative to the document directory.
	 */
	public static final String ATTR_DATA = "data";
	public static final String ATTR_VALUE = "value";
	public static final String ATTR_PRINT = "print";
	/**
	 * Font-family attribute holding the alternative family read into "textUnitFontFamilyForG5".
	 */
	public static final String ATTR_VALUE_FOR_G5 = "g5-value";
	public static final String ATTR_ALPHA = "alpha";
	
	// attribute value
	public static final String VALUE_TRUE = "true";
	/**
	 * Boolean attributes are matched exactly against these strings; any other text is treated as
	 * absent, except for vertical writing.
	 */
	public static final String VALUE_FALSE = "false";
}
