/*
 * Holds the shared string constants for the flip XML format: the namespace, the output file prefix
 * and extension, the element names, and pairs that map a model property name to the XML attribute
 * that carries it. The two flip subconverters read these, so writing and reading agree.
 */
package com.zenvitec.cv.xml.flip;

public class CvFlipDef
{
	public final static String NAMESPACE_URI     = "http://xmlns.zenvitec.com/noteanytime/flip/1.0";
	public final static String NAMESPACE_PREFIX  = "";
	public final static String FILE_EXTENSION    = "xml";
	public final static String FILE_PREFIX       = "flip";

	public final static String ATTR_FLIP_STATE = "flip-state";

	public final static String ELEMENT_FLIP          = "flip";
	public final static String ELEMENT_FLIP_DATA     = "flip-data";

	//unit-geometric-props
	public final static String PROPERTY_WIDTH  = "width";
	public final static String ATTR_WIDTH      = "width";
	public final static String PROPERTY_HEIGHT = "height";
	public final static String ATTR_HEIGHT     = "height";

	/**
	 * PROPERTY_ names are model property keys and ATTR_ names are XML attribute names; the unit id
	 * is the only pair whose two spellings differ.
	 */
	public final static String PROPERTY_UNIT_ID = "unitId";
	public final static String ATTR_UNIT_ID     = "unit-id";

	public final static String ATTR_BACKGROUND_COLOR = "background-color";
}
