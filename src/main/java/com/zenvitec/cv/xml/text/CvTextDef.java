/*
 * Holds the element and attribute names, namespaces, file naming and value formats of the text XML
 * format. It also converts ruled line styles and the unit width auto-adjustment flag to and from
 * their string values. Every member is static, so the class is used without an instance.
 */
package com.zenvitec.cv.xml.text;

import com.zenvitec.cm.CmException;
import com.zenvitec.un.text.model.RuledLineStyle;

public class CvTextDef {
	public static final String MODEL_TEXT = "$text";
	
	public static final String NAMESPACE_PREFIX    = "";
	public static final String PREFIX_DATA         = "data";
	public static final String NAMESPACE_URI_1_0      = "http://xmlns.vendor.example/noteanytime/text/1.0";
	public static final String NAMESPACE_URI_2_0      = "http://xmlns.vendor.example/noteanytime/text/2.0";
	public static final String FILE_PREFIX         = "text";
	public static final String FILE_EXTENSION      = "xml";
	/**
	 * Holds only the pseudo-attributes of the XML declaration, without the surrounding "<?xml" and
	 * "?>" delimiters.
	 */
	public static final String XML_PROCINSTRUCTION = "version=\"1.0\" encoding=\"utf-8\"";
	public static final String MIME_STROKE         = "stroke/strk";
	public static final String TYPE_JSON           = "json";
	public static final String XML_TYPE            = "xml";
	
	public static final String ELEMENT_TEXT      = "text";
	public static final String ELEMENT_HEAD      = "head";
	public static final String ELEMENT_BODY      = "body";
	public static final String ELEMENT_P         = "p";
	public static final String ELEMENT_BR        = "br";	
	public static final String ELEMENT_CHAR_FORMAT = "char-format";
	public static final String ELEMENT_STYLE       = "style";
	public static final String ELEMENT_FONT_STYLE  = "font-style";
	public static final String ELEMENT_FONT_WEIGHT = "font-weight";
	public static final String ELEMENT_FONT_SIZE   = "font-size";
	public static final String ELEMENT_FONT_FAMILY = "font-family";
	public static final String ELEMENT_FONT_BACKGROUNDCOLOR = "background-color";
	public static final String ELEMENT_FONT_COLOR  = "color";
	public static final String ELEMENT_FONT_UNDERLINE = "underline";
	public static final String ELEMENT_FONT_STRIKEOUT = "strikeout";	
	public static final String ELEMENT_TAG_ID      = "tag-id";	
	public static final String ELEMENT_LIST_TYPE   = "list-type";
	public static final String ELEMENT_LIST_LEVEL  = "list-level";
	public static final String ELEMENT_LIST_STYLE_TYPE  = "list-style-type";
	public static final String ELEMENT_LIST_MARK   = "list-mark";	
	public static final String ELEMENT_ALGIN       = "align";
	public static final String ELEMENT_LINE_HEIGHT = "line-height";
	public static final String ELEMENT_RENDER_STROKES = "render-strokes";
	public static final String ELEMENT_RULED_LINE     = "ruled-line";
	public static final String ELEMENT_STROKE      = "stroke";
	public static final String ELEMENT_STROKE_SRC  = "src";
	
	public static final String ELEMENT_UNIT_BKCOLOR      = "unit-background-color";
	public static final String ELEMENT_UNIT_PADDING      = "unit-padding";
	public static final String ELEMENT_UNIT_BORDER_STYLE = "unit-border-style";
	/**
	 * Unlike its neighbours, this value has no "unit-" prefix, so element names can't be derived
	 * from the constant names.
	 */
	public static final String ELEMENT_UNIT_CHAR_COLOR   = "char-color";
	public static final String ELEMENT_UNIT_VERTICAL_WRITING = "unit-vertical-writing";
	public static final String ELEMENT_UNIT_WIDTH_ADJUSTMENT = "unit-width-adjustment";

	public static final String ATTR_STYLE    = "style";
	public static final String ATTR_VALUE    = "value";
	public static final String ATTR_TOP      = "top";
	public static final String ATTR_BOTTOM   = "bottom";
	public static final String ATTR_LEFT     = "left";
	public static final String ATTR_RIGHT    = "right";
	public static final String ATTR_WIDTH    = "width";
	public static final String ATTR_HEIGHT   = "height";
	public static final String ATTR_UNIT_ID  = "unit-id";	

	// noteなど、閉じたカテゴリ内の要素
	public static final String ATTR_ELEM_CREATOR               = "creator";
	public static final String ATTR_ELEM_CREATION_TIME         = "creation-time";
	public static final String ATTR_ELEM_COLLABORATION_ROOM    = "collaboration-room";

	/**
	 * PROPERTY_HEIGHT and PROPERTY_WIDTH match their ATTR_ counterparts, but PROPERTY_UNIT_ID is
	 * camel case ("unitId") while ATTR_UNIT_ID is "unit-id", so the two are not interchangeable.
	 */
	public static final String PROPERTY_HEIGHT  = "height";
	public static final String PROPERTY_WIDTH   = "width";
	public static final String PROPERTY_UNIT_ID = "unitId";	
	
	public static final String VALUE_AUTO          = "auto";
	public static final String VALUE_TRUE          = "true";
	public static final String VALUE_FALSE         = "false";	
	
	/**
	 * Takes four string arguments: formatting "a", "b", "c", "d" yields "a:b;c,d".
	 */
	public static final String STROKESRC_STRING_FORMAT = "%s:%s;%s,%s";
	
	/**
	 * %f prints six decimals, so 12 becomes "12.000000px". Without an explicit Locale,
	 * String.format uses the default locale's decimal separator.
	 */
	public static final String FORMAT_PX           = "%fpx";	
	public static final String FORMAT_EM           = "%fem";
	/**
	 * Takes four numbers printed with three decimals, for example 1, 0.5, 0, 1 gives "rgba(1.000,
	 * 0.500, 0.000, 1.000)".
	 */
	public static final String FORMAT_COLOR        = "rgba(%.3f, %.3f, %.3f, %.3f)";	
	public static final String VALUE_BOLD          = "bold";
	public static final String VALUE_ITALIC        = "italic";
	public static final String VALUE_NONE          = "none";
	public static final String TEXT_PREFIX_RSS_RGBA = "rgba";
	public static final String TEXT_PREFIX_RSS_COLORNUMBER  = "#";
	
	/**
	 * Maps each listed constant to "line" plus its digits, for example L13 gives "line13", and
	 * None gives "none". A constant not listed falls out of the switch into TX0000, and a null
	 * argument throws NullPointerException at the switch.
	 */
	public static String lineStyleToString (RuledLineStyle _lineStyle) {
		switch (_lineStyle) {
		case None:	return VALUE_NONE;
		case L10:	return "line10";
		case L11:	return "line11";
		case L12:	return "line12";
		case L13:	return "line13";
		case L14:	return "line14";
		case L15:	return "line15";
		case L16:	return "line16";
		case L17:	return "line17";
		case L20:	return "line20";
		case L22:	return "line22";
		}
		throw new CmException("TX0000", "Unknown RuledLineStyle " + _lineStyle.toString());
	}
		
	/**
	 * The inverse of lineStyleToString, using exact, case-sensitive matches: "line20" gives L20,
	 * while "Line20" throws TX0001. A null _str throws NullPointerException on the first equals.
	 */
	public static RuledLineStyle stringToLineStyle (String _str) {
		if (_str.equals(VALUE_NONE))	return RuledLineStyle.None;
		if (_str.equals("line10"))		return RuledLineStyle.L10;
		if (_str.equals("line11"))		return RuledLineStyle.L11;
		if (_str.equals("line12"))		return RuledLineStyle.L12;
		if (_str.equals("line13"))		return RuledLineStyle.L13;
		if (_str.equals("line14"))		return RuledLineStyle.L14;
		if (_str.equals("line15"))		return RuledLineStyle.L15;
		if (_str.equals("line16"))		return RuledLineStyle.L16;
		if (_str.equals("line17"))		return RuledLineStyle.L17;
		if (_str.equals("line20"))		return RuledLineStyle.L20;
		if (_str.equals("line22"))      return RuledLineStyle.L22;
		throw new CmException("TX0001", "Unknown RuledLineStyle " + _str);
	}
	
    /**
     * Only exactly "auto" gives true; null, "none" and any other string give false.
     */
    public static boolean stringToUnitWidthSelfAdjustment(String _value) {
        return VALUE_AUTO.equals(_value);
    }
    /**
     * true gives "auto" and false gives "none", so both values round-trip through
     * stringToUnitWidthSelfAdjustment.
     */
    public static String unitWidthSelfAdjustmentToString(boolean _value) {
        return _value ? VALUE_AUTO : VALUE_NONE;
    }	
}
