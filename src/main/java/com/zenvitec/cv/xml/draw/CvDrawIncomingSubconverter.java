/*
 * Reads an XML drawing document from the external file named by a convert item and fills the
 * item's model with header attributes, contents and additionals. convert loads the file and finds
 * the root draw element in the draw namespace. parseDrawElement then records versions, revisions
 * and geometry, rejects versions above 5, and hands the contents element to parseContentsElement.
 * That method parses styles first, then elements, then groups, branching on m_version: version 3
 * and above read ids and groups as written, while lower versions go through the old* methods,
 * which renumber ids and rebuild groups from nested element trees. The instance fields carry state
 * between these steps and are reset for each contents element, so calls on one instance must not
 * interleave.
 */
package com.zenvitec.cv.xml.draw;

import com.zenvitec.cm.Blob;
import com.zenvitec.cm.CmException;
import com.zenvitec.cm.CmUtils;
import com.zenvitec.cm.HashGenerator;
import com.zenvitec.cm.PointArray;
import com.zenvitec.cv.CvConvertItem;
import com.zenvitec.cv.CvConverterUtils;
import com.zenvitec.cv.ICvSubconverter;
import com.zenvitec.cv.xml.CvDirectoryConvertContext;
import com.zenvitec.cv.xml.XmlUtils;
import com.zenvitec.df.model.IModel;
import com.zenvitec.un.draw2.library.style.DrStStyleType;
import com.zenvitec.un.draw2.library.style.pen.DrStPenType;
import com.zenvitec.un.draw2.library.utility.id.DrUtIdGenerator;
import com.zenvitec.un.draw2.library.utility.id.DrUtOldIdGenerator;
import com.zenvitec.un.draw2.module.element.DrElementBaseType;
import com.zenvitec.un.draw2.module.element.DrElementType;
import com.zenvitec.un.draw2.module.element.stroke.DrStrokeType;

import java.io.File;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

import org.w3c.dom.Attr;
import org.w3c.dom.Element;
import org.w3c.dom.NamedNodeMap;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;

public class CvDrawIncomingSubconverter implements ICvSubconverter
{
	//	MARK: - Constructor
	public CvDrawIncomingSubconverter()
	{
	}
	/**
	 * Holds the draw model being filled, set at the start of parseDrawElement. Unit elements
	 * append their imported model to it. While it is null, the import still happens but nothing is
	 * appended.
	 */
	IModel _drawModel = null;
	
	//	MARK: - public Methods
	@Override
	public String getKey()
	{
		// accept joins this key with a leading "$" to form "$draw" before passing it to
		// fillIncomingItem.
		return "draw";
	}
	
	/**
	 * Only items whose context is a CvDirectoryConvertContext are taken; a null result from
	 * CmUtils.as means the item is refused. Accepting also fills the item through the context, so
	 * accept must run before convert.
	 */
	@Override
	public boolean accept(CvConvertItem convertItem)
	{
		CvDirectoryConvertContext context = CmUtils.as(convertItem.context, CvDirectoryConvertContext.class);
		if(context==null)
			return false;
		
		context.fillIncomingItem(convertItem, "$"+getKey());
		return true;
	}
	
	/**
	 * Casts the context without checking, so it relies on accept having returned true; any other
	 * context type would fail here with a ClassCastException.
	 */
	@Override
	public void convert(CvConvertItem convertItem)
	{
		CvDirectoryConvertContext context = (CvDirectoryConvertContext)convertItem.context;
		File filePath = context.makeExternalFilePath(convertItem.externalRef, false);

		// The loaded document must have a draw child in the draw namespace. Otherwise the lookup
		// gives null, which is reported below as CV0021.
		final Element drawElem = XmlUtils.Incoming.getChildElementByName(XmlUtils.loadXMLFile(filePath), "draw", "http://xmlns.zenvitec.com/noteanytime/draw/1.0");
		if(drawElem==null)
		{
			String reason = String.format("invalid file. root element is null for %s", "draw");
			throw new CmException("CV0021",reason);
		}
		
		// Parsing writes straight into the item's model, so a failure partway through leaves that
		// model partly filled.
		parseDrawElement(drawElem, convertItem.model, context);
	}

	//	MARK: - private Methods
	void parseDrawElement(final Element drawElem, final IModel drawModel, CvDirectoryConvertContext context)
	{
		// Must be set before contents parsing, because unit elements found there append their
		// imported models to this field.
		_drawModel = drawModel;
		
		//	version		Integer	--	-
		if(XmlUtils.Incoming.getAttributeAsModelVersion(drawElem, drawModel, "version") < 0){
			// When the version helper returns a negative value, "!version" is forced to 2. This
			// sends such documents through the old pre-version-3 parsing paths below.
			drawModel.setProperty("!version", 2);
		}
		
		//	unitId		String	--	-
		XmlUtils.Incoming.getAttributeAsString(drawElem, drawModel, "unitId", "unit-id");
		
		// Read back after the defaulting above, so m_version is 2 when the helper reported a
		// negative value. Every later branch between old and new parsing depends on this field.
		m_version = drawModel.getPropertyAsInt("!version", 0);
		// Only an upper bound is checked. For example, version 6 throws CV0050, while 0 through 5
		// and the forced default of 2 pass.
		if(m_version > 5)
		{
			String reason = String.format("invalid version. %s version is %d; expected: %s",
				"draw", m_version,getKey());
			throw new CmException("CV0050",reason);
		}
		// Each call copies one attribute into a short model key, key first and attribute name
		// second; "revision" goes to "R", "loaded-version" to "LV", and so on.
		XmlUtils.Incoming.getAttributeAsInt(drawElem, drawModel, "R", "revision");
		XmlUtils.Incoming.getAttributeAsInt(drawElem, drawModel, "LV", "loaded-version");
		XmlUtils.Incoming.getAttributeAsInt(drawElem, drawModel, "LR", "loaded-revision");
		XmlUtils.Incoming.getAttributeAsInt(drawElem, drawModel, "MV", "modified-version");
		XmlUtils.Incoming.getAttributeAsInt(drawElem, drawModel, "MR", "modified-revision");
		// The start count is kept as a string, not parsed as a number.
		XmlUtils.Incoming.getAttributeAsString(drawElem, drawModel, "SC", "start-count");
		
		// Frame geometry is stored as doubles under keys that match the attribute names.
		XmlUtils.Incoming.getAttributeAsDouble(drawElem, drawModel, "x", "x");
		XmlUtils.Incoming.getAttributeAsDouble(drawElem, drawModel, "y", "y");
		XmlUtils.Incoming.getAttributeAsDouble(drawElem, drawModel, "width", "width");
		XmlUtils.Incoming.getAttributeAsDouble(drawElem, drawModel, "height", "height");
		XmlUtils.Incoming.getAttributeAsDouble(drawElem, drawModel, "rotation", "rotation");
		XmlUtils.Incoming.getAttributeAsDouble(drawElem, drawModel, "contentScale", "contentScale");
		
		//	contents	Object
		Element contentsElem = XmlUtils.Incoming.getChildElementByName(drawElem,
			"contents", "http://xmlns.zenvitec.com/noteanytime/draw/1.0");
		// Contents are optional. Without them no "M" property is set and the style, element and
		// group state fields are left untouched.
		if(contentsElem!=null)
		{
			// Must come after m_version is set, since styles, elements and groups choose their
			// parser by version.
			IModel contentsModel = parseContentsElement(contentsElem, drawModel, context);
			drawModel.setProperty("M", contentsModel);
		}

		//	the model version is at least 4
		int version = m_version;
		// The stored model version is clamped up to 4. A file at version 2 is saved as 4, and a
		// file at version 5 stays 5.
		if(version < 4){
			version = 4;
		}
		drawModel.setVersion(version);
		
		//	additionals	Object
		Element additionalsElem = CvConverterUtils.childAdditionalsElement(drawElem);
		// Additionals are optional; when present they are parsed and saved onto the draw model.
		if(additionalsElem!=null)
		{
			CvConverterUtils.saveAdditionalsProperty(CvConverterUtils.parseAdditionalsElement(additionalsElem), drawModel);
		}
	}
	
	IModel parseContentsElement(final Element contentsElem, final IModel drawModel, CvDirectoryConvertContext context)
	{
		// Styles, elements and groups of this drawing are attached to this "M" model, which the
		// caller stores on the draw model.
		IModel contentsModel = drawModel.getModelManager().newModel("M");
		
		//	styles		Object
		m_stylesModel = null;
		// A fresh old-to-new style id map is created for each contents element. Only the pre-3
		// style parser fills it, so for version 3 and above it stays empty.
		m_stylesIdMap = new HashMap<String, String>();
		Element stylesElem = XmlUtils.Incoming.getChildElementByName(contentsElem,
			"styles", "http://xmlns.zenvitec.com/noteanytime/draw/1.0");
		if(stylesElem!=null)
		{
			// Version 3 and above keep style ids as written. Older files are renumbered by
			// oldParseStylesElement, which also fills m_stylesIdMap for later stroke lookups.
			if(m_version >= 3){
				m_stylesModel = parseStylesElement(stylesElem, contentsModel, context);
			} else {
				m_stylesModel = oldParseStylesElement(stylesElem, contentsModel, context);
			}
			// The styles model is stored only when a styles element exists.
			contentsModel.setProperty("SM", m_stylesModel);
		}
		
		// extra styles
		if(m_stylesModel == null)
		{
			// Without a styles element, a new "SM" model is still made so stroke parsing always
			// has a model to resolve style ids against and to add its default pen to. The default
			// id is cleared so a fresh default is created on demand.
			m_stylesModel = contentsModel.getModelManager().newModel("SM");
			m_defaultStyleId = null;
		}
		
		//	elements	Object
		Element elemsElem = XmlUtils.Incoming.getChildElementByName(contentsElem,
				"elements", "http://xmlns.zenvitec.com/noteanytime/draw/1.0");
		// Elements must be parsed after styles, because strokes resolve their pen from
		// m_stylesModel and may add a default style to it.
		if(elemsElem!=null)
		{
			IModel elemsModel;
			// The old element parser also renumbers ids and records group membership in
			// m_groupIdMap, which oldCreateGroup reads below.
			if(m_version >= 3){
				elemsModel = parseElemsElement(elemsElem, contentsModel, context);
			} else {
				elemsModel = oldParseElemsElement(elemsElem, contentsModel, context);
			}
			contentsModel.setProperty("EM", elemsModel);
		}
		
		//	groups
		if(m_version >= 3){
			Element groupsElem = XmlUtils.Incoming.getChildElementByName(contentsElem,
					"groups", "http://xmlns.zenvitec.com/noteanytime/draw/1.0");
			if(groupsElem!=null)
			{
				IModel groupsModel = parseGroupsElement(groupsElem, contentsModel, context);
				contentsModel.setProperty("GM", groupsModel);
			}
		} else {
			//	using old functions
			IModel groupsModel = oldCreateGroup(contentsModel);
			// For old versions "GM" is always set, even when no groups were found; the groups
			// model is then empty apart from its "C!" counter.
			contentsModel.setProperty("GM", groupsModel);
		}
		
		return contentsModel;
	}
	
	// MARK: - models

	protected IModel parseStylesElement(final Element stylesElem, final IModel contentsModel, CvDirectoryConvertContext context)
	{
		// Each parsed style becomes a property of this model keyed by its own id, next to the "C!"
		// id counter.
		IModel stylesModel = contentsModel.getModelManager().newModel("SM");
		// The id counter is copied as a string and later read by stroke parsing to pick the next
		// free style number.
		XmlUtils.Incoming.getAttributeAsString(stylesElem, stylesModel, "C!", "id-count");

		// Cleared so a default pen created while parsing a previous contents element is not
		// reused.
		m_defaultStyleId = null;

		//	style	Object
		NodeList styles = XmlUtils.Incoming.listChildElementsByName(stylesElem,
			"style", "http://xmlns.zenvitec.com/noteanytime/draw/1.0");
		if(styles!=null)
		{
			// Only element nodes are parsed; any other node in the list is skipped.
			for(int i=0; i<styles.getLength(); ++i)
			{
				Node styleNode = styles.item(i);
				if(styleNode!=null && styleNode instanceof Element)
				{
					Element styleElem = (Element)styleNode;
					// A style without an "I" id is parsed but not stored, so stroke elements
					// cannot refer to it.
					IModel styleModel = parseStyleElement(styleElem, stylesModel, context);
					String styleId = styleModel.getPropertyAsString("I");
					if(styleId!=null){
						stylesModel.setProperty(styleId, styleModel);
					}
				}
			}
		}
		return stylesModel;
	}

	/**
	 * File format version taken from "!version" after defaulting; it chooses between the old and
	 * new parsing paths.
	 */
	protected int m_version;
	/**
	 * Id of the generated fallback pen style, or null until one has been created for the current
	 * contents.
	 */
	String m_defaultStyleId;
	/**
	 * Styles model of the contents being parsed. Stroke, shape and arrow elements look up their
	 * "style-id" in it.
	 */
	protected IModel m_stylesModel;
	
	/**
	 * Maps old-format style ids to renumbered ids; filled by oldParseStylesElement and read by
	 * oldParseElemElement.
	 */
	protected HashMap<String, String> m_stylesIdMap;
	/**
	 * Maps a renumbered group id to the renumbered ids of every element nested anywhere inside it.
	 * Built during old element parsing and turned into group models by oldCreateGroup.
	 */
	protected HashMap<String, ArrayList<String>> m_groupIdMap;
	/**
	 * Highest decoded old element number seen; it becomes the "C" id counter of the old elements
	 * model.
	 */
	protected int m_maxIdCount;
	
	/**
	 * Mutable holder that lets parseGroupElement hand back the group id along with the group
	 * model.
	 */
	class ResultString
	{
		/**
		 * Set by parseGroupElement to the group's id attribute; the caller uses it as the key for
		 * the group model.
		 */
		public String value;
		
		public ResultString()
		{
		}
	}

	/**
	 * Parses pre-version-3 styles, converting each old id into the new id format. Styles with an
	 * empty id are dropped and replaced by one generated default pen style.
	 */
	protected IModel oldParseStylesElement(final Element stylesElem, final IModel contentsModel, CvDirectoryConvertContext context)
	{
		IModel stylesModel = contentsModel.getModelManager().newModel("SM");

		m_stylesIdMap = new HashMap<String, String>();
		m_defaultStyleId = null;


		//	style	Object
		NodeList styles = XmlUtils.Incoming.listChildElementsByName(stylesElem,
			"style", "http://xmlns.zenvitec.com/noteanytime/draw/1.0");
		// Tracks the highest decoded style number. The "C!" counter is written from it at the end.
		int maxId = 0;
		if(styles!=null)
		{
			// Set when any style has an empty id. Such styles are not parsed, and a single default
			// pen is created after the loop instead.
			boolean makeDefault = false;
			for(int i=0; i<styles.getLength(); ++i)
			{
				Node styleNode = styles.item(i);
				if(styleNode instanceof Element)
				{
					Element nodeElem = (Element)styleNode;
					// DOM getAttribute returns an empty string for an absent attribute, so a style
					// without an id also lands in the empty-id case.
					String id = nodeElem.getAttribute("id");
					if(id==null || id.length()==0)
					{
						makeDefault = true;
						continue;
					}
				}
				// Non-element nodes fall past both checks and are ignored.
				if(styleNode!=null && styleNode instanceof Element)
				{
					Element styleElem = (Element)styleNode;
					IModel styleModel = parseStyleElement(styleElem, stylesModel, context);
					String oldId = styleModel.getPropertyAsString("I");
					// The old id is decoded to a number and re-encoded by the new generator, so
					// the number is kept and only its string form changes.
					int oldNumber = DrUtOldIdGenerator.Decode(oldId);
					if(maxId < oldNumber){
						maxId = oldNumber;
					}

					String styleId = DrUtIdGenerator.stringFromNumber(oldNumber);
					styleModel.setProperty("I", styleId);
					
					// Keeps the old id so stroke elements, which still carry old style ids, can be
					// resolved to the renumbered style.
					m_stylesIdMap.put(oldId, styleId);
					if(styleId!=null){
						stylesModel.setProperty(styleId, styleModel);
					}
				}
			}
			// The default style takes the next number after the highest one seen. For example,
			// styles decoding to 3 and 7 give the default number 8, and "C!" is then written from
			// 8.
			if(makeDefault)
			{
				maxId += 1;
				String styleId = DrUtIdGenerator.stringFromNumber(maxId);
				m_defaultStyleId = styleId;

				// The default is a simple pen of width 2, the same shape as the fallback created
				// during stroke parsing.
				IModel styleModel = stylesModel.getModelManager().newModel("S");

				styleModel.setProperty("I", styleId);
				styleModel.setProperty("T", DrStStyleType.PEN.intValue());
				styleModel.setProperty("P", DrStPenType.SIMPLE.intValue());
				styleModel.setProperty("W", 2);

				stylesModel.setProperty(styleId, styleModel);
			}
		}
		// Written even when there are no styles, in which case the counter encodes 0.
		stylesModel.setProperty("C!", DrUtIdGenerator.stringFromNumber(maxId));

		return stylesModel;
	}

	/**
	 * Builds one style model from the attributes of a style element. Keys are short codes and
	 * attribute names follow the XML, as the comments beside each call list.
	 */
	IModel parseStyleElement(final Element styleElem, final IModel stylesModel, CvDirectoryConvertContext context)
	{
		IModel styleModel = stylesModel.getModelManager().newModel("S");
		//	I	String	--	-
		XmlUtils.Incoming.getAttributeAsString(styleElem, styleModel, "I", "id");
		//	T	Integer	--	-
		if(m_version >= 3){
			XmlUtils.Incoming.getAttributeAsInt(styleElem, styleModel, "T", "type");
		}else{
			// Old style types are passed through toNewStyleType, which turns every old code into
			// PEN; a missing value stays null.
			XmlUtils.Incoming.getAttributeAsInt(styleElem, styleModel, "T", "type", new XmlUtils.Incoming.IChecker<Integer>()
			{
				@Override
				public Integer check(Integer oldStyleType)
				{
					return (oldStyleType!=null) ? toNewStyleType(oldStyleType) : null;
				}
			});
		}
		//	P	Integer	--	-
		if(m_version >= 3){
			XmlUtils.Incoming.getAttributeAsInt(styleElem, styleModel, "P", "pen-type");
		}else{
			// Old pen types map -1 to calligraphic and every other code to simple.
			XmlUtils.Incoming.getAttributeAsInt(styleElem, styleModel, "P", "pen-type", new XmlUtils.Incoming.IChecker<Integer>()
			{
				@Override
				public Integer check(Integer oldPenType)
				{
					return (oldPenType!=null) ? toNewPenType(oldPenType) : null;
				}
			});
		}
		//	W	Double	--	-
		XmlUtils.Incoming.getAttributeAsDouble(styleElem, styleModel, "W", "width");
		//	C	String	--	16進文字列
		XmlUtils.Incoming.getAttributeAsString(styleElem, styleModel, "C", "color");
		//	A	Double	--	-
		XmlUtils.Incoming.getAttributeAsDouble(styleElem, styleModel, "A", "alpha");
		//	c	Integer	--	-
		XmlUtils.Incoming.getAttributeAsInt(styleElem, styleModel, "c", "cap");
		//	j	Integer	--	-
		XmlUtils.Incoming.getAttributeAsInt(styleElem, styleModel, "j", "join");
		//	m	Double	--	-
		XmlUtils.Incoming.getAttributeAsDouble(styleElem, styleModel, "m", "miter-limit");
		//	d	String	--	comma separated real numbers.
		XmlUtils.Incoming.getAttributeAsDoubleList(styleElem, styleModel, "d", "dash");
		//	ft	Integer	--	-
		XmlUtils.Incoming.getAttributeAsInt(styleElem, styleModel, "ft", "fill-type");
		//	fc	List[String]	--	-
		XmlUtils.Incoming.getAttributeAsStringList(styleElem, styleModel, "fc", "fill-color");
		//	fa	Double	--	-
		XmlUtils.Incoming.getAttributeAsDouble(styleElem, styleModel, "fa", "fill-alpha");
		//	h	Integer	--	-
		XmlUtils.Incoming.getAttributeAsInt(styleElem, styleModel, "h", "arrow-type");
		//	p	Integer	--	-
		XmlUtils.Incoming.getAttributeAsInt(styleElem, styleModel, "p", "arrow-pos");
		//	r	Integer	--	-
		XmlUtils.Incoming.getAttributeAsInt(styleElem, styleModel, "r", "arrow-ratio");
		//	t	Integer	--	-
		XmlUtils.Incoming.getAttributeAsInt(styleElem, styleModel, "t", "ink-type");

		//	c	List[String]	--	-
		if(m_version >= 3){
			XmlUtils.Incoming.getAttributeAsStringList(styleElem, styleModel, "c", "ink-colors");
		}else{
			// Old files store ink colours as comma-separated integer triples, which are converted
			// to hex strings. An absent attribute comes back as an empty string and yields null,
			// so nothing is set.
			ArrayList<Object> colors = colorArrayFromNumArrayString(styleElem.getAttribute("ink-colors"));
			if(colors!=null){
				styleModel.setProperty("c", colors);
			}
		}

		//	a	Double	--	-
		XmlUtils.Incoming.getAttributeAsDouble(styleElem, styleModel, "a", "pen-angle");
		//	r	Double	--	-
		XmlUtils.Incoming.getAttributeAsDouble(styleElem, styleModel, "r", "pen-rate");
		//	r	Double	--	-
		XmlUtils.Incoming.getAttributeAsDouble(styleElem, styleModel, "r", "trans");
		//	b0	Double	--	-
		XmlUtils.Incoming.getAttributeAsDouble(styleElem, styleModel, "b0", "b0");
		//	b1	Double	--	-
		XmlUtils.Incoming.getAttributeAsDouble(styleElem, styleModel, "b1", "b1");
		//	b2	Double	--	-
		XmlUtils.Incoming.getAttributeAsDouble(styleElem, styleModel, "b2", "b2");
		//	b3	Double	--	-
		XmlUtils.Incoming.getAttributeAsDouble(styleElem, styleModel, "b3", "b3");
		//	b4	Double	--	-
		XmlUtils.Incoming.getAttributeAsDouble(styleElem, styleModel, "b4", "b4");
		//	b5	Double	--	-
		XmlUtils.Incoming.getAttributeAsDouble(styleElem, styleModel, "b5", "b5");
		//	e0	Double	--	-
		XmlUtils.Incoming.getAttributeAsDouble(styleElem, styleModel, "e0", "e0");
		//	e1	Double	--	-
		XmlUtils.Incoming.getAttributeAsDouble(styleElem, styleModel, "e1", "e1");
		//	e2	Double	--	-
		XmlUtils.Incoming.getAttributeAsDouble(styleElem, styleModel, "e2", "e2");
		//	e3	Double	--	-
		XmlUtils.Incoming.getAttributeAsDouble(styleElem, styleModel, "e3", "e3");
		//	e4	Double	--	-
		XmlUtils.Incoming.getAttributeAsDouble(styleElem, styleModel, "e4", "e4");
		//	e5	Double	--	-
		XmlUtils.Incoming.getAttributeAsDouble(styleElem, styleModel, "e5", "e5");
		//	t0	Double	--	-
		XmlUtils.Incoming.getAttributeAsDouble(styleElem, styleModel, "t0", "t0");
		//	t1	Double	--	-
		XmlUtils.Incoming.getAttributeAsDouble(styleElem, styleModel, "t1", "t1");
		//	t2	Double	--	-
		XmlUtils.Incoming.getAttributeAsDouble(styleElem, styleModel, "t2", "t2");
		//	t3	Double	--	-
		XmlUtils.Incoming.getAttributeAsDouble(styleElem, styleModel, "t3", "t3");
		//	t4	Double	--	-
		XmlUtils.Incoming.getAttributeAsDouble(styleElem, styleModel, "t4", "t4");
		//	t5	Double	--	-
		XmlUtils.Incoming.getAttributeAsDouble(styleElem, styleModel, "t5", "t5");

		return styleModel;
	}
	
	IModel parseElemsElement(final Element elemsElem, final IModel contentsModel, CvDirectoryConvertContext context)
	{
		// Elements are appended to this model as children in document order, next to the "C" id
		// counter.
		IModel elemsModel = contentsModel.getModelManager().newModel("EM");
		XmlUtils.Incoming.getAttributeAsString(elemsElem, elemsModel, "C", "id-count");
		//	Element
		NodeList eles = XmlUtils.Incoming.listChildElementsByName(elemsElem,
			"element", "http://xmlns.zenvitec.com/noteanytime/draw/1.0");
		if(eles!=null)
		{
			for(int i=0, length=eles.getLength(); i<length; ++i)
			{
				Node elemNode = eles.item(i);
				if(elemNode!=null && elemNode instanceof Element)
				{
					Element elemElem = (Element)elemNode;
					// The new element model is built with the elements model's manager and only
					// becomes a child through the add below.
					IModel elemModel = parseElemElement(elemElem, elemsModel, context);
					elemsModel.add(elemModel);
				}
			}
		}
		return elemsModel;
	}

	protected IModel parseElemElement(final Element elemElem, final IModel elemsModel, CvDirectoryConvertContext context)
	{
		// Common attributes are read first, then a branch on the element type reads the attributes
		// specific to strokes, shapes, units or arrows. Any other type keeps only the common
		// attributes.
		IModel elemModel = elemsModel.getModelManager().newModel("E");
		XmlUtils.Incoming.getAttributeAsString(elemElem, elemModel, "I", "id");
		XmlUtils.Incoming.getAttributeAsInt(elemElem, elemModel, "T", "type");
		XmlUtils.Incoming.getAttributeAsInt(elemElem, elemModel, "B", "base-type");
		XmlUtils.Incoming.getAttributeAsDouble(elemElem, elemModel, "A", "angle");
		XmlUtils.Incoming.getAttributeAsDouble(elemElem, elemModel, "C", "contentscale");
		// Boolean flags accept either numbers, where non-zero means true, or text parsed by
		// Boolean.valueOf.
		getAttributeAsBool(elemElem, elemModel, "S?", "is-select");
		getAttributeAsBool(elemElem, elemModel, "M?", "is-move");
		getAttributeAsBool(elemElem, elemModel, "R?", "is-resize");
		getAttributeAsBool(elemElem, elemModel, "V?", "is-reverse");
		getAttributeAsBool(elemElem, elemModel, "O?", "is-rotate");
		getAttributeAsBool(elemElem, elemModel, "E?", "is-erase");
		getAttributeAsBool(elemElem, elemModel, "PE", "pre-edit");
		XmlUtils.Incoming.getAttributeAsDouble(elemElem, elemModel, "PR", "pre-angle");
		XmlUtils.Incoming.getAttributeAsDouble(elemElem, elemModel, "PS", "pre-contentscale");
		XmlUtils.Incoming.getAttributeAsString(elemElem, elemModel, "uIC", "creator");
		XmlUtils.Incoming.getAttributeAsDouble(elemElem, elemModel, "uIT", "creation-time");
		XmlUtils.Incoming.getAttributeAsString(elemElem, elemModel, "uIR", "collaboration-room");
		// The type is read again from the raw attribute for branching, with UNKNOWN given as the
		// fallback when it is absent or not a number.
		int type = CmUtils.toInt(elemElem.getAttribute("type"), DrElementType.UNKNOWN.intValue());
		if(type==DrElementType.STROKE.intValue())
		{
			//	t	Integer	--	-
			XmlUtils.Incoming.getAttributeAsInt(elemElem, elemModel, "t", "stroke-type");
			//	p	Object	--	0 or 1
			IModel pen = null;
			// Stroke styles are looked up directly by id in m_stylesModel; for version 3 and above
			// ids are stored as written.
			String style_id = elemElem.getAttribute("style-id");
			if(style_id!=null){
				pen = m_stylesModel.getPropertyAsModel(style_id);
			}
			// When no style resolves, every such stroke shares one generated default pen. Its
			// stroke type is forced to REDUCED, which replaces any "stroke-type" read above.
			if(pen==null)
			{
				if(m_defaultStyleId==null)
				{
					// The default id is the styles counter plus one, and the counter is advanced.
					// For example, a "C!" that decodes to 5 gives the default number 6 and "C!" is
					// rewritten as 6, so later ids do not collide with it.
					String defStyleIdCount = m_stylesModel.getPropertyAsString("C!");
					int count = (defStyleIdCount!=null) ? (int)DrUtIdGenerator.numberFromString(defStyleIdCount) : 0;
					count += 1;
					m_defaultStyleId = DrUtIdGenerator.stringFromNumber(count);

					IModel defaultStyle = m_stylesModel.getModelManager().newModel("S");

					defaultStyle.setProperty("I", m_defaultStyleId);
					defaultStyle.setProperty("T", DrStStyleType.PEN.intValue());
					defaultStyle.setProperty("P", DrStPenType.SIMPLE.intValue());
					defaultStyle.setProperty("W", 2);
					m_stylesModel.setProperty("C!", DrUtIdGenerator.stringFromNumber(count));
					m_stylesModel.setProperty(m_defaultStyleId, defaultStyle);
				}
				// Looked up again so a default created earlier for another stroke in the same
				// contents is reused.
				pen = m_stylesModel.getPropertyAsModel(m_defaultStyleId);
				elemModel.setProperty("t", DrStrokeType.REDUCED.intValue());
			}
			//	p	Object	--	0 or 1
			if(pen!=null)
				elemModel.setProperty("p", pen);
			//	s	Double	--	-
			XmlUtils.Incoming.getAttributeAsDouble(elemElem, elemModel, "s", "start-index");
			//	e	Double	--	-
			XmlUtils.Incoming.getAttributeAsDouble(elemElem, elemModel, "e", "end-index");
			//	b	String	--	-
			XmlUtils.Incoming.getAttributeAsString(elemElem, elemModel, "b", "base-id");
			//	P	Object	--	0 or 1
			XmlUtils.Incoming.getAttributeAsPointArray(elemElem, elemModel, "P", "points");
			//	TA	Double	--	-
			XmlUtils.Incoming.getAttributeAsDouble(elemElem, elemModel, "TA", "ta");
			//	TB	Double	--	-
			XmlUtils.Incoming.getAttributeAsDouble(elemElem, elemModel, "TB", "tb");
			//	TC	Double	--	-
			XmlUtils.Incoming.getAttributeAsDouble(elemElem, elemModel, "TC", "tc");
			//	TD	Double	--	-
			XmlUtils.Incoming.getAttributeAsDouble(elemElem, elemModel, "TD", "td");
			//	TX	Double	--	-
			XmlUtils.Incoming.getAttributeAsDouble(elemElem, elemModel, "TX", "tx");
			//	TY	Double	--	-
			XmlUtils.Incoming.getAttributeAsDouble(elemElem, elemModel, "TY", "ty");
			//	PA	Double	--	-
			XmlUtils.Incoming.getAttributeAsDouble(elemElem, elemModel, "PA", "pa");
			//	PB	Double	--	-
			XmlUtils.Incoming.getAttributeAsDouble(elemElem, elemModel, "PB", "pb");
			//	PC	Double	--	-
			XmlUtils.Incoming.getAttributeAsDouble(elemElem, elemModel, "PC", "pc");
			//	PD	Double	--	-
			XmlUtils.Incoming.getAttributeAsDouble(elemElem, elemModel, "PD", "pd");
			//	PX	Double	--	-
			XmlUtils.Incoming.getAttributeAsDouble(elemElem, elemModel, "PX", "px");
			//	PY	Double	--	-
			XmlUtils.Incoming.getAttributeAsDouble(elemElem, elemModel, "PY", "py");
			//	d	Double	--	-
			XmlUtils.Incoming.getAttributeAsDouble(elemElem, elemModel, "d", "reducer-delta");
			//	z	Double	--	-
			XmlUtils.Incoming.getAttributeAsDouble(elemElem, elemModel, "z", "zoom");
			//	g	Object	--	0 or 1
			if (elemElem.getAttributeNode("segment-data") != null) {
				// When the attribute is present, a non-empty value is decoded from hex into a byte
				// blob, and an empty value still yields an empty blob under "g".
				String segmentdata = elemElem.getAttribute("segment-data");
				if (XmlUtils.isEmpty(segmentdata) == false) {
					byte[] newdata = HashGenerator.decodeHexString(segmentdata);
					Blob blob = new Blob(newdata, "application/octet-stream");
					elemModel.setProperty("g", blob);
				} else {
					// 明示的にBlob作成
					Blob blob = new Blob(new byte[0], "application/octet-stream");
					elemModel.setProperty("g", blob);
				}
			} else {
				// 明示がない場合にBlob作成するかどうかはstroke type依存
				int st = elemModel.getPropertyAsInt("t", DrStrokeType.SIMPLE.intValue());
				if (st == DrStrokeType.CALLIGRAPHIC.intValue() || st == DrStrokeType.REDUCED.intValue() || st == DrStrokeType.FOUNTAIN.intValue()) {
					Blob blob = new Blob(new byte[0], "application/octet-stream");
					elemModel.setProperty("g", blob);
				}
			}
			
			// q	Object	--	0 or 1	hex string
			if (elemElem.getAttributeNode("penattr-data") != null) {
				// Handled like segment-data except that no blob is created when the attribute is
				// absent.
				String penattrdata = elemElem.getAttribute("penattr-data");
				if (XmlUtils.isEmpty(penattrdata) == false) {
					byte[] newdata = HashGenerator.decodeHexString(penattrdata);
					Blob blob = new Blob(newdata, "application/octet-stream");
					elemModel.setProperty("q", blob);
				} else {
					// 明示的にBlob作成
					Blob blob = new Blob(new byte[0], "application/octet-stream");
					elemModel.setProperty("q", blob);
				}
			}
			//	sc	Double	--	-
			XmlUtils.Incoming.getAttributeAsDouble(elemElem, elemModel, "sc", "sc");
			//	wc	Double	--	-
			XmlUtils.Incoming.getAttributeAsDouble(elemElem, elemModel, "wc", "wc");
		}
		else if(type==DrElementType.SHAPE.intValue())
		{
			//	X	Double	--	-
			XmlUtils.Incoming.getAttributeAsDouble(elemElem, elemModel, "X", "x");
			//	Y	Double	--	-
			XmlUtils.Incoming.getAttributeAsDouble(elemElem, elemModel, "Y", "y");
			//	W	Double	--	-
			XmlUtils.Incoming.getAttributeAsDouble(elemElem, elemModel, "W", "w");
			//	H	Double	--	-
			XmlUtils.Incoming.getAttributeAsDouble(elemElem, elemModel, "H", "h");
			//	TX	Double	--	-
			XmlUtils.Incoming.getAttributeAsDouble(elemElem, elemModel, "TX", "tx");
			//	TY	Double	--	-
			XmlUtils.Incoming.getAttributeAsDouble(elemElem, elemModel, "TY", "ty");
			//	SW	Double	--	-
			XmlUtils.Incoming.getAttributeAsDouble(elemElem, elemModel, "SW", "sw");
			//	SH	Double	--	-
			XmlUtils.Incoming.getAttributeAsDouble(elemElem, elemModel, "SH", "sh");
			//	PX	Double	--	-
			XmlUtils.Incoming.getAttributeAsDouble(elemElem, elemModel, "PX", "px");
			//	PY	Double	--	-
			XmlUtils.Incoming.getAttributeAsDouble(elemElem, elemModel, "PY", "py");
			//	PW	Double	--	-
			XmlUtils.Incoming.getAttributeAsDouble(elemElem, elemModel, "PW", "pw");
			//	PH	Double	--	-
			XmlUtils.Incoming.getAttributeAsDouble(elemElem, elemModel, "PH", "ph");
			//	RX?	Boolean	--	-
			getAttributeAsBool(elemElem, elemModel, "RX?", "rx");
			//	RY?	Boolean	--	-
			getAttributeAsBool(elemElem, elemModel, "RY?", "ry");
			//	PRX?	Boolean	--	-
			getAttributeAsBool(elemElem, elemModel, "PRX?", "prx");
			//	PRY?	Boolean	--	-
			getAttributeAsBool(elemElem, elemModel, "PRY?", "pry");
			//	t	Integer	--	-
			XmlUtils.Incoming.getAttributeAsInt(elemElem, elemModel, "t", "shape-type");
			//	p	Object	--	0 or 1
			IModel pen = null;
			// Unlike strokes, shapes get no default pen; an id that does not resolve leaves "p"
			// unset.
			String style_id = elemElem.getAttribute("style-id");
			if(style_id!=null){
				pen = m_stylesModel.getPropertyAsModel(style_id);
			}
			if(pen!=null)
				elemModel.setProperty("p", pen);
			//	shape properties
			NamedNodeMap attrList = elemElem.getAttributes();
			int length = attrList.getLength();
			for(int idx=0; idx<length; idx++) {
				Node node = attrList.item(idx);
				String name = node.getNodeName();
				if(name==null || name.equals("id") || name.equals("type") || name.equals("base-type") || name.equals("angle") || name.equals("contentscale") ||
						name.equals("is-select") || name.equals("is-move") || 
						name.equals("is-resize") || name.equals("is-reverse") || name.equals("is-rotate") || name.equals("is-erase") || 
						name.equals("pre-edit") || name.equals("pre-angle") || name.equals("pre-contentscale") || 
						name.equals("creator") || name.equals("creation-time") || name.equals("collaboration-room") || 
						name.equals("x") || name.equals("y") || name.equals("w") || name.equals("h") ||
						name.equals("tx") || name.equals("ty") ||
						name.equals("sw") || name.equals("sh") ||
						name.equals("px") || name.equals("py") ||
						name.equals("pw") || name.equals("ph") ||
						name.equals("rx") || name.equals("ry") ||
						name.equals("prx") || name.equals("pry") ||
						name.equals("shape-type") || name.equals("style-id")) {
					continue;
				}
				
				if(name.startsWith("shapeProp-")){
					String val = node.getNodeValue();
					
					// Empty property values are skipped, so setPropertyAsBool below never sees an
					// empty string.
					if(val==null || val.length()<=0){
						continue;
					}
					// Cuts off the ten characters of "shapeProp-". For example, "shapeProp-radius"
					// becomes "radius", and its type is read from "shapePropType-radius".
					String propName = name.substring(10);
					
					Attr attrType = elemElem.getAttributeNode("shapePropType-" + propName);
					// Without a type attribute the raw text is stored as a string.
					if(attrType==null){
						elemModel.setProperty(propName, val);
						continue;
					}
					
					String propType = attrType.getValue();
					// Type codes: "s" stores text, "b" a boolean, and "n" a double only when the
					// text parses. "sa" and "na" store comma-split lists of strings or numbers,
					// and "pa" stores the raw text only when PointArray.parse accepts it.
					if("s".equals(propType)){
						elemModel.setProperty(propName, val);
					} else if("b".equals(propType)){
						setPropertyAsBool(elemModel, propName, val);
					} else if("n".equals(propType)){
						Double val_num = CmUtils.toDouble(val);
						if(val_num!=null){
							elemModel.setProperty(propName, val_num);
						}
					} else if("sa".equals(propType)){
						setPropertyAsArray(elemModel, propName, val, new XmlUtils.Incoming.IObjectGenerator(){
							@Override
							public Object generate(String value){
								return value;
							}
						});
					} else if("ba".equals(propType)){
					} else if("na".equals(propType)){
						setPropertyAsArray(elemModel, propName, val, new XmlUtils.Incoming.IObjectGenerator(){
							@Override
							public Object generate(String value){
								return CmUtils.toDouble(value);
							}
						});
					} else if("pa".equals(propType)){
						if(PointArray.parse(val)!=null){
							elemModel.setProperty(propName, val);
						}
					}
				}
			}
			// shape segments
			NodeList segmentElems = XmlUtils.Incoming.listChildElementsByName(elemElem, "shape-segment", "http://xmlns.zenvitec.com/noteanytime/draw/1.0");
			if(segmentElems!=null){
				for(int i = 0, nsegments = segmentElems.getLength(); i < nsegments; i++) {
					Node node = segmentElems.item(i);
					if(node!= null && node instanceof Element){
						IModel segmentModel = this.parseSegmentElement((Element)node, elemModel, context);
						if(segmentModel != null){
							elemModel.add(segmentModel);
						}
					}
				}
			}
		}
		else if(type==DrElementType.UNIT.intValue()) {
			//	X	Double	--	-
			XmlUtils.Incoming.getAttributeAsDouble(elemElem, elemModel, "X", "x");
			//	Y	Double	--	-
			XmlUtils.Incoming.getAttributeAsDouble(elemElem, elemModel, "Y", "y");
			//	W	Double	--	-
			XmlUtils.Incoming.getAttributeAsDouble(elemElem, elemModel, "W", "w");
			//	H	Double	--	-
			XmlUtils.Incoming.getAttributeAsDouble(elemElem, elemModel, "H", "h");
			//	SHAPE_TX	Double	--	-
			XmlUtils.Incoming.getAttributeAsDouble(elemElem, elemModel, "TX", "tx");
			//	SHAPE_TY	Double	--	-
			XmlUtils.Incoming.getAttributeAsDouble(elemElem, elemModel, "TY", "ty");
			//	SHAPE_SCALE_W	Double	--	-
			XmlUtils.Incoming.getAttributeAsDouble(elemElem, elemModel, "SW", "sw");
			//	SHAPE_SCALE_H	Double	--	-
			XmlUtils.Incoming.getAttributeAsDouble(elemElem, elemModel, "SH", "sh");
			//	SHAPE_PX	Double	--	-
			XmlUtils.Incoming.getAttributeAsDouble(elemElem, elemModel, "PX", "px");
			//	SHAPE_PY	Double	--	-
			XmlUtils.Incoming.getAttributeAsDouble(elemElem, elemModel, "PY", "py");
			//	SHAPE_PW	Double	--	-
			XmlUtils.Incoming.getAttributeAsDouble(elemElem, elemModel, "PW", "pw");
			//	SHAPE_PH	Double	--	-
			XmlUtils.Incoming.getAttributeAsDouble(elemElem, elemModel, "PH", "ph");
			//	SHAPE_REVERSE_X	Boolean	--	-
			getAttributeAsBool(elemElem, elemModel, "RX?", "rx");
			//	SHAPE_REVERSE_Y	Boolean	--	-
			getAttributeAsBool(elemElem, elemModel, "RY?", "ry");
			//	SHAPE_PREVIOS_REVERSE_X	Boolean	--	-
			getAttributeAsBool(elemElem, elemModel, "PRX?", "prx");
			//	SHAPE_PREVIOS_REVERSE_Y	Boolean	--	-
			getAttributeAsBool(elemElem, elemModel, "PRY?", "pry");
			
			// A non-empty ref is imported through the converter. The result is kept on the element
			// as "u" and also appended to the draw model.
			String ref = elemElem.getAttribute("ref");
			if(XmlUtils.isEmpty(ref)==false){
				IModel unitModel = context.converter.importModels(ref, context);
				elemModel.setProperty("u", unitModel);
				if(_drawModel!=null) _drawModel.add(unitModel);
			}
		}
		else if(type==DrElementType.ARROW.intValue())
		{
			//	P	Object	--	0 or 1
			XmlUtils.Incoming.getAttributeAsPointArray(elemElem, elemModel, "P", "points");
			//	TA	Double	--	-
			XmlUtils.Incoming.getAttributeAsDouble(elemElem, elemModel, "TA", "ta");
			//	TB	Double	--	-
			XmlUtils.Incoming.getAttributeAsDouble(elemElem, elemModel, "TB", "tb");
			//	TC	Double	--	-
			XmlUtils.Incoming.getAttributeAsDouble(elemElem, elemModel, "TC", "tc");
			//	TD	Double	--	-
			XmlUtils.Incoming.getAttributeAsDouble(elemElem, elemModel, "TD", "td");
			//	TX	Double	--	-
			XmlUtils.Incoming.getAttributeAsDouble(elemElem, elemModel, "TX", "tx");
			//	TY	Double	--	-
			XmlUtils.Incoming.getAttributeAsDouble(elemElem, elemModel, "TY", "ty");
			//	PA	Double	--	-
			XmlUtils.Incoming.getAttributeAsDouble(elemElem, elemModel, "PA", "pa");
			//	PB	Double	--	-
			XmlUtils.Incoming.getAttributeAsDouble(elemElem, elemModel, "PB", "pb");
			//	PC	Double	--	-
			XmlUtils.Incoming.getAttributeAsDouble(elemElem, elemModel, "PC", "pc");
			//	PD	Double	--	-
			XmlUtils.Incoming.getAttributeAsDouble(elemElem, elemModel, "PD", "pd");
			//	PX	Double	--	-
			XmlUtils.Incoming.getAttributeAsDouble(elemElem, elemModel, "PX", "px");
			//	PY	Double	--	-
			XmlUtils.Incoming.getAttributeAsDouble(elemElem, elemModel, "PY", "py");
			//	a	Integer	--	-
			XmlUtils.Incoming.getAttributeAsInt(elemElem, elemModel, "a", "arrow-type");
			//	p	Object	--	0 or 1
			IModel pen = null;
			// Arrows, like shapes, get no default pen when their style id does not resolve.
			String style_id = elemElem.getAttribute("style-id");
			if(style_id!=null){
				pen = m_stylesModel.getPropertyAsModel(style_id);
			}
			if(pen!=null)
				elemModel.setProperty("p", pen);
			
			//	i	List[Integer]	--	path info
			XmlUtils.Incoming.getAttributeAsIntList(elemElem, elemModel, "i", "path-info");
			
			getAttributeAsBool(elemElem, elemModel, "e", "extra-enabled");

			//	shape properties
			NamedNodeMap attrList = elemElem.getAttributes();
			int length = attrList.getLength();
			for(int idx=0; idx<length; idx++) {
				Node node = attrList.item(idx);
				String name = node.getNodeName();
				if(name==null || name.equals("id") || name.equals("type") || name.equals("base-type") || name.equals("angle") || name.equals("contentscale") ||
						name.equals("is-select") || name.equals("is-move") ||
						name.equals("is-resize") || name.equals("is-reverse") || name.equals("is-rotate") || name.equals("is-erase") ||
						name.equals("pre-edit") || name.equals("pre-angle") || name.equals("pre-contentscale") ||
						name.equals("creator") || name.equals("creation-time") || name.equals("collaboration-room") ||
						name.equals("points") || name.equals("ta") || name.equals("tb") || name.equals("tc") || name.equals("td") ||
						name.equals("tx") || name.equals("ty") ||
						name.equals("pa") || name.equals("pb") || name.equals("pc") || name.equals("pd") ||
						name.equals("px") || name.equals("py") ||
						name.equals("arrow-type") || name.equals("style-id") ||
						name.equals("path-info") || name.equals("extra-enabled")) {
					continue;
				}

				if(name.startsWith("shapeProp-")){
					String val = node.getNodeValue();

					if(val==null || val.length()<=0){
						continue;
					}
					String propName = name.substring(10);

					Attr attrType = elemElem.getAttributeNode("shapePropType-" + propName);
					if(attrType==null){
						elemModel.setProperty(propName, val);
						continue;
					}

					String propType = attrType.getValue();
					if("s".equals(propType)){
						elemModel.setProperty(propName, val);
					} else if("b".equals(propType)){
						setPropertyAsBool(elemModel, propName, val);
					} else if("n".equals(propType)){
						Double val_num = CmUtils.toDouble(val);
						if(val_num!=null){
							elemModel.setProperty(propName, val_num);
						}
					} else if("sa".equals(propType)){
						setPropertyAsArray(elemModel, propName, val, new XmlUtils.Incoming.IObjectGenerator(){
							@Override
							public Object generate(String value){
								return value;
							}
						});
					} else if("ba".equals(propType)){
					} else if("na".equals(propType)){
						setPropertyAsArray(elemModel, propName, val, new XmlUtils.Incoming.IObjectGenerator(){
							@Override
							public Object generate(String value){
								return CmUtils.toDouble(value);
							}
						});
					} else if("pa".equals(propType)){
						if(PointArray.parse(val)!=null){
							elemModel.setProperty(propName, val);
						}
					}
				}
			}
		}

		// Elements of any other type carry only the common attributes read at the top.
		return elemModel;
	}

	IModel parseSegmentElement(final Element segmentElem, final IModel elemModel, CvDirectoryConvertContext context)
	{
		// Each segment stores its type, its points and two visibility and bounds flags.
		IModel segmentModel = elemModel.getModelManager().newModel("S");
		XmlUtils.Incoming.getAttributeAsInt(segmentElem, segmentModel, "T", "type");
		XmlUtils.Incoming.getAttributeAsPointArray(segmentElem, segmentModel, "P", "points");
		getAttributeAsBool(segmentElem, segmentModel, "V", "is-visible");
		getAttributeAsBool(segmentElem, segmentModel, "B", "is-boundable");

		return segmentModel;
	}
	
	/**
	 * Parses pre-version-3 elements, whose groups are nested element trees rather than a separate
	 * groups list. The group map and id maximum are reset here because the recursive overload adds
	 * to them.
	 */
	IModel oldParseElemsElement(final Element elemsElem, final IModel contentsModel, CvDirectoryConvertContext context)
	{
		IModel elemsModel = contentsModel.getModelManager().newModel("EM");
		m_groupIdMap = new HashMap<String, ArrayList<String>>();
		m_maxIdCount = 0;

		//	Element
		NodeList elems = XmlUtils.Incoming.listChildElementsByName(elemsElem,
			"element", "http://xmlns.zenvitec.com/noteanytime/draw/1.0");
		if(elems!=null)
		{
			for(int i=0, length=elems.getLength(); i<length; ++i)
			{
				Node elemNode = elems.item(i);
				if(elemNode!=null && elemNode instanceof Element)
				{
					Element elemElem = (Element)elemNode;
					// Top-level elements start with a null group path, meaning they belong to no
					// group.
					oldParseElemsElement(elemElem, elemsModel, null, context);
				}
			}
		}
		
		// The id counter is the highest decoded element number. For example, elements decoding to
		// 4, 9 and 2 give a counter that encodes 9.
		elemsModel.setProperty("C", DrUtIdGenerator.stringFromNumber(m_maxIdCount));

		return elemsModel;
	}

	/**
	 * Handles one old element and, through oldParseElemElement, its nested children. A group comes
	 * back as null and is not added itself; its members are added and registered instead.
	 */
	protected void oldParseElemsElement(final Element elem, final IModel parentModel, ArrayList<String> groupIdPath, CvDirectoryConvertContext context)
	{
		IModel elemModel = oldParseElemElement(elem, parentModel, groupIdPath, context);
		if(elemModel==null)
			return;
		
		// The old id is decoded to a number, kept as the running maximum, and re-encoded in the
		// new format.
		int oldNumber = DrUtOldIdGenerator.Decode(elemModel.getPropertyAsString("I"));
		if(m_maxIdCount < oldNumber){
			m_maxIdCount = oldNumber;
		}

		String newId = DrUtIdGenerator.stringFromNumber(oldNumber);
		elemModel.setProperty("I", newId);

		// Every element, however deeply nested, is added flat to the same elements model, because
		// the recursion passes that model down unchanged.
		parentModel.add(elemModel);
		
		// The element is listed under every group on its path. An element inside group B, which is
		// inside group A, appears in the lists of both A and B.
		if(groupIdPath!=null){
			for(String groupId : groupIdPath){
				ArrayList<String> groupIds = m_groupIdMap.get(groupId);
				if(groupIds!=null){
					groupIds.add(newId);
				}
			}
		}
	}

	protected IModel oldParseElemElement(final Element elemElem, final IModel elemsModel, ArrayList<String> groupIdPath, CvDirectoryConvertContext context)
	{
		// Reads the id, the translated type and box geometry. The old "x" and "y" attributes go to
		// "BX" and "BY".
		IModel elemModel = elemsModel.getModelManager().newModel("E");
		XmlUtils.Incoming.getAttributeAsString(elemElem, elemModel, "I", "id");
		XmlUtils.Incoming.getAttributeAsInt(elemElem, elemModel, "T", "type", new XmlUtils.Incoming.IChecker<Integer>(){
			@Override
			public Integer check(Integer oldElementType){
				return (oldElementType!=null) ? toNewElementType(oldElementType) : null;
			}
		});
		XmlUtils.Incoming.getAttributeAsDouble(elemElem, elemModel, "A", "angle");
		XmlUtils.Incoming.getAttributeAsDouble(elemElem, elemModel, "BX", "x");
		XmlUtils.Incoming.getAttributeAsDouble(elemElem, elemModel, "BY", "y");
		XmlUtils.Incoming.getAttributeAsDouble(elemElem, elemModel, "W", "w");
		XmlUtils.Incoming.getAttributeAsDouble(elemElem, elemModel, "H", "h");

		// Branching uses the raw old type code, not the translated "T" value stored above.
		int type = CmUtils.toInt(elemElem.getAttribute("type"), DrElementType.UNKNOWN.intValue());
		if(type==DrElementTypeVer2.STROKE)
		{
			// Old strokes are point-based, so their base type is set explicitly.
			elemModel.setProperty("B", DrElementBaseType.POINTS.intValue());
			XmlUtils.Incoming.getAttributeAsInt(elemElem, elemModel, "t", "stroke-type", new XmlUtils.Incoming.IChecker<Integer>(){
				@Override
				public Integer check(Integer oldStrokeType){
					return (oldStrokeType!=null) ? toNewStrokeType(oldStrokeType) : null;
				}
			});

			IModel pen = null;
			String style_id = elemElem.getAttribute("style-id");
			// Old style ids are mapped to renumbered ones first. An id with no entry in
			// m_stylesIdMap leads to the default pen below.
			String newStyleId = m_stylesIdMap.get(style_id);
			if(newStyleId!=null){
				pen = m_stylesModel.getPropertyAsModel(newStyleId);
			}
			// Same default pen logic as for new-format strokes. A default already created by
			// oldParseStylesElement for empty-id styles is reused here.
			if(pen==null)
			{
				if(m_defaultStyleId==null)
				{
					String defStyleIdCount = m_stylesModel.getPropertyAsString("C!");
					int count = (defStyleIdCount!=null) ? (int)DrUtIdGenerator.numberFromString(defStyleIdCount) : 0;
					count += 1;
					m_defaultStyleId = DrUtIdGenerator.stringFromNumber(count);

					IModel defaultStyle = m_stylesModel.getModelManager().newModel("S");

					defaultStyle.setProperty("I", m_defaultStyleId);
					defaultStyle.setProperty("T", DrStStyleType.PEN.intValue());
					defaultStyle.setProperty("P", DrStPenType.SIMPLE.intValue());
					defaultStyle.setProperty("W", 2);
					m_stylesModel.setProperty("C!", DrUtIdGenerator.stringFromNumber(count));
					m_stylesModel.setProperty(m_defaultStyleId, defaultStyle);
				}
				pen = m_stylesModel.getPropertyAsModel(m_defaultStyleId);
				elemModel.setProperty("t", DrStrokeType.REDUCED.intValue());
			}
			if(pen!=null){
				elemModel.setProperty("p", pen);
			}
			XmlUtils.Incoming.getAttributeAsPointArray(elemElem, elemModel, "P", "points");

			XmlUtils.Incoming.getAttributeAsDouble(elemElem, elemModel, "d", "reducer-delta");
			XmlUtils.Incoming.getAttributeAsDouble(elemElem, elemModel, "z", "zoom");

			if (elemElem.getAttributeNode("segment-data") != null) {
				String segmentdata = elemElem.getAttribute("segment-data");
				if (XmlUtils.isEmpty(segmentdata) == false) {
					byte[] newdata = HashGenerator.decodeHexString(segmentdata);
					Blob blob = new Blob(newdata, "application/octet-stream");
					elemModel.setProperty("g", blob);
				} else {
					// 明示的にBlob作成
					Blob blob = new Blob(new byte[0], "application/octet-stream");
					elemModel.setProperty("g", blob);
				}
			} else {
				// 明示がない場合にBlob作成するかどうかはstroke type依存
				int st = elemModel.getPropertyAsInt("t", DrStrokeType.SIMPLE.intValue());
				if (st == DrStrokeType.CALLIGRAPHIC.intValue() || st == DrStrokeType.REDUCED.intValue() || st == DrStrokeType.FOUNTAIN.intValue()) {
					Blob blob = new Blob(new byte[0], "application/octet-stream");
					elemModel.setProperty("g", blob);
				}
			}

			// The internal angle is copied as "oi" only when it parses as a number.
			Double oldAngleInternal = CmUtils.toDouble(elemElem.getAttribute("internal-angle"));
			if(oldAngleInternal!=null){
				elemModel.setProperty("oi", (double)oldAngleInternal);
			}
		}
		else if(type==DrElementTypeVer2.GROUP)
		{
			// The group id is renumbered the same way as element ids, so it matches the key used
			// in the membership map.
			String groupId = DrUtIdGenerator.stringFromNumber(DrUtOldIdGenerator.Decode(elemModel.getPropertyAsString("I")));
			ArrayList<String> groupIds = new ArrayList<String>();
			m_groupIdMap.put(groupId, groupIds);
			
			// The path list is shared down the recursion: this group's id is pushed before the
			// children are parsed and popped afterwards, so siblings see only their own ancestors.
			if(groupIdPath!=null){
				groupIdPath.add(groupId);
			} else {
				groupIdPath = new ArrayList<String>();
				groupIdPath.add(groupId);
			}

			//	Element
			NodeList elems = XmlUtils.Incoming.listChildElementsByName(elemElem,
				"element", "http://xmlns.zenvitec.com/noteanytime/draw/1.0");
			if(elems!=null)
			{
				for(int i=0, length=elems.getLength(); i<length; ++i)
				{
					Node elemNode = elems.item(i);
					if(elemNode!=null && elemNode instanceof Element)
					{
						Element elemElem2 = (Element)elemNode;
						oldParseElemsElement(elemElem2, elemsModel, groupIdPath, context);
					}
				}
				// Only when a child list exists is the group consumed and null returned. Otherwise
				// the group model itself is returned and added like an ordinary element.
				groupIdPath.remove(groupIdPath.size()-1);
				
				return null;
			}
		}
		else if(type==DrElementTypeVer2.UNIT)
		{
			// Sets "E?" to false on the containing elements model rather than on this element.
			elemsModel.setProperty("E?", false);
			// Old units are treated as rectangles.
			elemModel.setProperty("B", DrElementBaseType.RECT.intValue());
			
			String ref = elemElem.getAttribute("ref");
			if(XmlUtils.isEmpty(ref)==false){
				IModel unitModel = context.converter.importModels(ref, context);
				elemModel.setProperty("u", unitModel);
				if(_drawModel!=null) _drawModel.add(unitModel);
			}
		}

		return elemModel;
	}

	/**
	 * Builds a reverse map from element id to the ids of the groups that list it. Listing the same
	 * element twice in one group adds that group id twice.
	 */
	protected void parseGroupElementForParts(final Element groupElem, CvDirectoryConvertContext context, HashMap<String, ArrayList<String>> groupMap)
	{
		String groupId = groupElem.getAttribute("id");
		if(groupId==null){
			return;
		}

		NodeList groupElems = XmlUtils.Incoming.listChildElementsByName(groupElem,
				"group-element", "http://xmlns.zenvitec.com/noteanytime/draw/1.0");
		if(groupElems!=null)
		{
			for(int i=0, length=groupElems.getLength(); i<length; ++i)
			{
				Node groupElemNode = groupElems.item(i);
				if(groupElemNode!=null && groupElemNode instanceof Element)
				{
					Element groupElement = (Element)groupElemNode;
					//	id	String	--	-
					String id = groupElement.getAttribute("id");
					// The list for an element is created the first time the element is seen and
					// then extended for each further group.
					if(id!=null){
						ArrayList<String> groupIds = groupMap.get(id);
						if(groupIds==null){
							groupIds = new ArrayList<String>();
							groupMap.put(id, groupIds);
						}
						groupIds.add(groupId);
					}
				}
			}
		}
	}

	IModel parseGroupsElement(final Element groupsElem, final IModel contentsModel, CvDirectoryConvertContext context)
	{
		IModel groupsModel = contentsModel.getModelManager().newModel("GM");
		// The group id counter is copied as a string into "C!".
		XmlUtils.Incoming.getAttributeAsString(groupsElem, groupsModel, "C!", "id-count");

		NodeList groupElems = XmlUtils.Incoming.listChildElementsByName(groupsElem,
				"group", "http://xmlns.zenvitec.com/noteanytime/draw/1.0");
		if(groupElems!=null)
		{
			for(int i=0, length=groupElems.getLength(); i<length; ++i)
			{
				Node groupElemNode = groupElems.item(i);
				if(groupElemNode!=null && groupElemNode instanceof Element)
				{
					Element groupElement = (Element)groupElemNode;
					ResultString groupId = new ResultString();
					IModel groupModel = parseGroupElement(groupElement, groupsModel, context, groupId);
					// Groups are keyed by their own id; a group whose id comes back null is not
					// stored.
					if(groupId.value!=null){
						groupsModel.setProperty(groupId.value, groupModel);
					}
				}
			}
		}
		return groupsModel;
	}
	
	/**
	 * A group model is a set of member element ids, each stored as a key with the value 0. The id
	 * is passed back through groupId so the caller can key the model.
	 */
	IModel parseGroupElement(final Element groupElem, final IModel groupsModel, CvDirectoryConvertContext context, ResultString groupId)
	{
		IModel groupModel = groupsModel.getModelManager().newModel("G");
		//	id	String	--	-
		groupId.value = groupElem.getAttribute("id");
		if(groupId.value==null){
			return null;
		}
		NodeList groupElems = XmlUtils.Incoming.listChildElementsByName(groupElem,
				"group-element", "http://xmlns.zenvitec.com/noteanytime/draw/1.0");
		if(groupElems!=null)
		{
			for(int i=0, length=groupElems.getLength(); i<length; ++i)
			{
				Node groupElemNode = groupElems.item(i);
				if(groupElemNode!=null && groupElemNode instanceof Element)
				{
					Element groupElement = (Element)groupElemNode;
					//	id	String	--	-
					String value = groupElement.getAttribute("id");
					if(value!=null){
						groupModel.setProperty(value, 0);
					}
				}
			}
		}
		
		return groupModel;
	}

	/**
	 * Turns the membership gathered by old element parsing into group models, one per group id,
	 * with members stored as keys mapped to 0. With no map yet, the result holds only a counter of
	 * 0.
	 */
	IModel oldCreateGroup(final IModel parentModel)
	{
		IModel groupsModel = parentModel.getModelManager().newModel("GM");
		int maxid = 0;

		if(m_groupIdMap!=null)
		{
			//idList
			for(String groupId : m_groupIdMap.keySet())
			{
				IModel groupModel = parentModel.getModelManager().newModel("G");

				// The highest group number becomes the "C!" counter. For example, groups numbered
				// 2 and 9 give a counter that encodes 9.
				int id = (int)DrUtIdGenerator.numberFromString(groupId);
				if(maxid < id){
					maxid = id;
				}

				//elementList
				ArrayList<String> elementIdList = m_groupIdMap.get(groupId);
				if(elementIdList!=null)
				{
					for(String elementId : elementIdList)
					{
						groupModel.setProperty(elementId, 0);
					}
				}
				groupsModel.setProperty(groupId, groupModel);
			}
		}
		groupsModel.setProperty("C!", DrUtIdGenerator.stringFromNumber(maxid));
		return groupsModel;
	}

	// MARK: - Utility Methods
	private ArrayList<Object> colorArrayFromNumArrayString(String value)
	{
		// Converts comma-separated integer triples into six-digit hex colour strings. For example,
		// "255,0,16,0,128,255" gives "ff0010" and "0080ff".
		if(value==null){
			return null;
		}

		String[] array = value.split(",");
		ArrayList<Object> colors = new ArrayList<Object>();
		// Only whole triples count. Seven numbers give 6 and the last is ignored, while fewer than
		// six numbers produce no colours.
		int cnt = array.length/3 * 3;
		if(cnt >= 6){
			ArrayList<Integer> temp = new ArrayList<Integer>(array.length);
			for(String s : array){
				// Every entry is parsed, including a trailing partial triple, so any non-integer
				// entry throws NumberFormatException.
				temp.add(Integer.valueOf(s));
			}
			for(int idx = 0; idx < cnt; idx += 3){
				String color = String.format("%02x", (int)temp.get(idx)) + String.format("%02x", (int)temp.get(idx+1)) + String.format("%02x", (int)temp.get(idx+2));
				colors.add(color);
			}
		}
		// A result with fewer than two colours is returned as null, so the caller sets nothing.
		return (colors.size() > 1) ? colors : null;
	}

	void getAttributeAsBool(Element elem, IModel model, String key, String attrName)
	{
		// Absent or empty attributes set nothing. Integer text maps non-zero to true, as "2" gives
		// true and "0" gives false, and any other text goes through Boolean.valueOf, where only
		// "true" in any case gives true.
		String value = elem.getAttribute(attrName);
		if(XmlUtils.isEmpty(value)) return;
		try {
			model.setProperty(key, (Integer.valueOf(value).intValue() != 0));
		} catch (Exception e) {
			model.setProperty(key, Boolean.valueOf(value).booleanValue());
		}
	}
	void setPropertyAsBool(IModel model, String propName, String attrValue)
	{
		// Same numeric-then-text rule as getAttributeAsBool but with no empty check; callers skip
		// empty values first.
		try {
			model.setProperty(propName, (Integer.valueOf(attrValue).intValue() != 0));
		} catch (Exception e) {
			model.setProperty(propName, Boolean.valueOf(attrValue).booleanValue());
		}
	}
	
	void setPropertyAsArray(IModel model, String propName, String attrValue, XmlUtils.Incoming.IObjectGenerator converter)
	{
		// Splits on commas and converts each piece. For example, "1,2.5" with the number converter
		// gives [1.0, 2.5]; String.split drops trailing empty pieces, so "a,b," gives two entries.
		if(XmlUtils.isEmpty(attrValue)) return;
		
		String[] array = attrValue.split(",");
		if(array!=null){
			List<Object> arrayModel = new ArrayList<Object>(array.length);
			for(String value : array){
				arrayModel.add(converter.generate(value));
			}
			model.setProperty(propName, arrayModel);
		}
	}

	//	MARK: - DrElemType
	static int toNewElementType(int oldElementType){
		// Old stroke becomes STROKE, old group becomes NONE, old unit becomes UNIT, and any other
		// code becomes UNKNOWN.
		switch (oldElementType) {
			case DrElementTypeVer2.STROKE:
				return DrElementType.STROKE.intValue();
			case DrElementTypeVer2.GROUP:
				return DrElementType.NONE.intValue();
			case DrElementTypeVer2.UNIT:
				return DrElementType.UNIT.intValue();
			default:
				// fallback
				return DrElementType.UNKNOWN.intValue();
		}
	}
	static int toOldElementType(int newElementType){
		// Inverse of toNewElementType; any new type without an old counterpart maps to the old
		// UNKNOWN code.
		if(newElementType == DrElementType.STROKE.intValue()){
			return DrElementTypeVer2.STROKE;
		}
		if(newElementType == DrElementType.UNIT.intValue()){
			return DrElementTypeVer2.UNIT;
		}
		if(newElementType == DrElementType.NONE.intValue()){
			return DrElementTypeVer2.GROUP;
		}
		// fallback
		return DrElementTypeVer2.UNKNOWN;
	}
	/**
	 * Element type codes of the pre-version-3 format; old unit elements use -1.
	 */
	class DrElementTypeVer2
	{
		public static final int UNKNOWN = 0;
		
		public static final int STROKE  = 1;	// pen stroke
		public static final int GROUP   = 2;	// note group
		public static final int UNIT    = -1;	// unit group
	}
	
	//	MARK: - DrStrokeType
	class DrStrokeTypeVer2
	{
		/**
		 * Old stroke type codes: 0 for an ordinary stroke, and negative codes for the calligraphic
		 * and reduced kinds.
		 */
		public static final int DEFAULT      = 0;
		
		public static final int CALLIGRAPHIC = -1;	// 書道モード.
		public static final int REDUCED      = -2;
	}
	
	static int toNewStrokeType(int oldStrokeType){
		// -1 maps to calligraphic and -2 to reduced; every other code, including 0, becomes
		// simple.
		switch(oldStrokeType){
			case DrStrokeTypeVer2.CALLIGRAPHIC:
				return DrStrokeType.CALLIGRAPHIC.intValue();
			case DrStrokeTypeVer2.REDUCED:
				return DrStrokeType.REDUCED.intValue();
			default:
				return DrStrokeType.SIMPLE.intValue();
		}
	}
	static int toOldStrokeType(int newStrokeType){
		// Calligraphic and reduced map back to their old codes; every other stroke type, fountain
		// included, maps to the old default 0.
		if(newStrokeType == DrStrokeType.CALLIGRAPHIC.intValue()){
			return DrStrokeTypeVer2.CALLIGRAPHIC;
		}
		if(newStrokeType == DrStrokeType.REDUCED.intValue()){
			return DrStrokeTypeVer2.REDUCED;
		}
		return DrStrokeTypeVer2.DEFAULT;
	}
	
	//	MARK: - DrStyleType
	class DrStyleTypeVer2
	{
		/**
		 * Old style type codes. toNewStyleType turns every one of them into PEN.
		 */
		public static final int UNKNOWN  = 0;
		public static final int PEN      = 1;
		public static final int ERASER   = 2;
		public static final int LASSO    = 3;
		public static final int GROUP    = 4;
		public static final int UNIT     = -1;
	};
	
	static int toNewStyleType(int oldStyleType){
		// Every old style type, whatever its value, becomes PEN.
		switch(oldStyleType){
			default:
				return DrStStyleType.PEN.intValue();
		}
	}
	static int toOldStyleType(int newStyleType){
		if(newStyleType == DrStStyleType.PEN.intValue()){
		}
		// Returns the old PEN code for every input.
		return DrStyleTypeVer2.PEN;
	}
	
	//	MARK: - DrPenType
	class DrPenTypeVer2
	{
		/**
		 * Old pen type codes: 0 for the default pen and -1 for calligraphic.
		 */
		public static final int DEFAULT      = 0;
		
		public static final int CALLIGRAPHIC = -1;
	}
	
	static int toNewPenType(int oldPenType){
		// -1 maps to calligraphic and every other code to simple.
		switch(oldPenType){
			case DrPenTypeVer2.CALLIGRAPHIC:
				return DrStPenType.CALLIGRAPHIC.intValue();
			default:
				return DrStPenType.SIMPLE.intValue();
		}
	}
	static int toOldPenType(int newPenType){
		// Only calligraphic keeps a distinct old code; every other pen type maps to 0.
		if(newPenType == DrStPenType.CALLIGRAPHIC.intValue()){
			return DrPenTypeVer2.CALLIGRAPHIC;
		}
		return DrPenTypeVer2.DEFAULT;
	}
	
	//	MARK: - UnInkType
	class UnDrInkTypeVer2
	{
		/**
		 * Old ink type codes. The "ink-type" attribute is read into "t" as a plain integer without
		 * any translation.
		 */
		public static final int STANDARD     = 0;	// 標準.
		public static final int GRADATION    = 1;	// グラデーション.
		public static final int TWOCOLORS    = 2;	// ２色.
	}
}
