/*
 * Names shared by the dummy reader and writer, so the element names, attribute and file naming
 * they use always agree.
 */
package com.zenvitec.cv.xml.dummy;

public class CvDummyDef
{
	/**
	 * Both the dummy converters read and write elements in this namespace.
	 */
	public final static String NAMESPACE_URI     = "http://xmlns.zenvitec.com/noteanytime/dummy/1.0";
	public final static String FILE_EXTENSION    = "xml";
	/**
	 * Names the dummy files ("dummy.1.xml", ...); it is also the incoming converter's key.
	 */
	public final static String FILE_PREFIX       = "dummy";

	/**
	 * The root element of every dummy file.
	 */
	public final static String ELEMENT_DUMMY     = "dummy";
	/** One element per child unit, referring to the child's own file. */
	public final static String ELEMENT_UNIT      = "unit";
	/**
	 * Holds the child's file reference, as written by addRefAttribute.
	 */
	public final static String ATTR_REF          = "ref";
}
