/*
 * Reads a text unit's XML file from a directory-based conversion context and fills an existing
 * text model with it. The convert method loads the file, checks that the root is a "text" element
 * in an accepted namespace, and stores that namespace in _nsuri. Every later lookup (head, style,
 * body, paragraphs) searches children in that namespace, so the parse methods depend on convert
 * having set it first. The namespace also selects the model version, and the style and body
 * parsers copy values into the model's unit styles and paragraph array.
 */
package com.zenvitec.cv.xml.text;

import com.zenvitec.cm.CmException;
import com.zenvitec.cm.CmUtils;
import com.zenvitec.cm.ColorUtils;
import com.zenvitec.cm.EdgeInsets;
import com.zenvitec.ctold.CtIdGenerator;
import com.zenvitec.cv.CvConvertItem;
import com.zenvitec.cv.CvConverterUtils;
import com.zenvitec.cv.ICvSubconverter;
import com.zenvitec.cv.xml.CvDirectoryConvertContext;
import com.zenvitec.cv.xml.XmlUtils;
import com.zenvitec.df.model.IModel;
import com.zenvitec.noteanytime.ModelInfo;
import com.zenvitec.un.text.model.TextModel;
import com.zenvitec.un.text.model.UnitBorderStyle;
import com.zenvitec.un.text.model.UnitStyles;

import java.io.File;

import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.NodeList;

public class CvTextIncomingSubconverter implements ICvSubconverter {

    /**
     * Namespace of the accepted root element; set in convert and read by every child lookup, so it
     * must be set before parseTextElement runs.
     */
    private String _nsuri;

    //######################################################################//
    //    Implementing ICvSubconverter
    //######################################################################//

    @Override
    public boolean accept(CvConvertItem item)
    {
	// Only directory contexts are handled; any other context type yields null here and the item is
	// declined.
	CvDirectoryConvertContext context = CmUtils.as(item.context, CvDirectoryConvertContext.class);

	if (context == null) { return false; }

	context.fillIncomingItem(item, "$text");
	return true;
    }

    @Override
    public void convert(CvConvertItem item)
    {
	CvDirectoryConvertContext context = (CvDirectoryConvertContext)item.context;
	File path = context.makeExternalFilePath(item.externalRef, false);
	Document document = XmlUtils.loadXMLFile(path);
	Element root = document.getDocumentElement();

	// The 1.0 namespace is always accepted; the 2.0 namespace is accepted only when vertical
	// writing is enabled, otherwise _nsuri is left as it was.
	if (root != null  &&  root.getLocalName().equals("text"))
	{
	    String nsuri = root.getNamespaceURI();

	    boolean acceptText;
	    if (nsuri.equals("http://xmlns.zenvitec.com/noteanytime/text/1.0")) {
		acceptText = true;
	    } else if (ModelInfo.isTextVerticalWritingEnabled && nsuri.equals("http://xmlns.zenvitec.com/noteanytime/text/2.0")) {
		acceptText = true;
	    } else {
		acceptText = false;
	    }

	    if (acceptText) { _nsuri = nsuri; }
	}

	// A null _nsuri at this point means no accepted root was recorded, and the conversion fails
	// with error code CV0043, with a message for a missing root or a mismatched root.
	if (_nsuri == null)
	{
	    String message;

	    if (root == null) {
		message = String.format("invalid file. root element is null for %s", "text");
	    } else {
		message = String.format("invalid file. root element is %s (%s); expected: %s",
					root.getLocalName(), root.getNamespaceURI(), "text");
	    }
	    throw new CmException("CV0043", message);
	}

	parseTextElement(root, item.model);
    }

    void parseTextElement(Element textElem, IModel textModel)
    {
	//id generator
	CtIdGenerator.restoreFromElement( textElem, textModel, "cTagIdGenerator" );

	//version
	int mVersion = 3;
	// Version defaults to 3 and becomes 4 only for the 2.0 namespace with vertical writing
	// enabled; the outgoing converter reverses this mapping to choose its root namespace.
	if (ModelInfo.isTextVerticalWritingEnabled) {
	    if ("http://xmlns.zenvitec.com/noteanytime/text/2.0".equals(_nsuri)) {
		mVersion = 4;
	    }
	}
	textModel.setVersion(mVersion);

	//unitId
	XmlUtils.Incoming.getAttributeAsString(textElem, textModel, "unitId", "unit-id");
	//rect
	//rotation
	CvConverterUtils.parseGeometricPropsElementFromParent(textElem, textModel, _nsuri);

	//head element
	Element headElem = XmlUtils.Incoming.getChildElementByName(textElem, "head", _nsuri);
	// The generic model is cast here because the head and body parsers need TextModel-specific
	// style and paragraph setters; any other model type fails with ClassCastException.
	TextModel _textModel = (TextModel)textModel;
	parseHeadElement(headElem, _textModel);

	//body element
	Element bodyElem = XmlUtils.Incoming.getChildElementByName(textElem, "body", _nsuri);
	parseBodyElement(bodyElem, _textModel);
    }

    void parseHeadElement(Element headElem, TextModel textModel)
    {
	// A missing head leaves all unit styles as they already are in the model.
	if (headElem == null) { return; }

	Element styleElem = XmlUtils.Incoming.getChildElementByName(headElem, "style", _nsuri);
	if (styleElem != null) { parseStyleElement(styleElem, textModel); }
    }

    void parseStyleElement(Element styleElem, TextModel textModel)
    {
	UnitStyles unitStyles = textModel.getUnitStyles();

	// check font-family
	String fontFamilyName = null;
	Element fontFamElem = XmlUtils.Incoming.getChildElementByName(styleElem, "font-family", _nsuri);
	if (fontFamElem != null) { fontFamilyName = fontFamElem.getAttribute("value"); }

	// check font-size
	float fontSize = 0;
	Element fontSizeElem = XmlUtils.Incoming.getChildElementByName(styleElem, "font-size", _nsuri);
	if (fontSizeElem != null)
	{
	    String fsStr = fontSizeElem.getAttribute("value");
	    if (! XmlUtils.isEmpty(fsStr)) { fontSize = (float)CmUtils.extractDoubleFromString(fsStr, 0.0); }
	}

	// Family and size are written together once either is present, so a file with only a
	// font-family resets fontSize to 0, and one with only a size sets fontFamilyName to null.
	if (fontFamilyName != null  ||  0.0f != fontSize)
	{
	    unitStyles.fontFamilyName = fontFamilyName;
	    unitStyles.fontSize = fontSize;
	}

	// check char-color
	Element charColorElem = XmlUtils.Incoming.getChildElementByName(styleElem, "char-color", _nsuri);
	// Empty or unparseable colour strings are skipped, leaving the model's existing char colour.
	if (charColorElem != null)
	{
	    String colorStr = charColorElem.getAttribute("value");
	    if (! XmlUtils.isEmpty(colorStr))
	    {
		Integer color = ColorUtils.parseColor(colorStr);
		if (color != null) { unitStyles.charColor = color; }
	    }
	}
	// check unit-padding
	Element paddingElem = XmlUtils.Incoming.getChildElementByName(styleElem, "unit-padding", _nsuri);
	if (paddingElem != null)
	{
	    EdgeInsets paddingRect = null;

	    // Existing padding is updated in place, so a side whose attribute is absent or empty keeps
	    // its previous value, or 0 when no padding existed.
	    if (unitStyles.paddingRect != null) {
		paddingRect = unitStyles.paddingRect;
	    } else {
		paddingRect = new EdgeInsets(0, 0, 0, 0);
	    }

	    String paddStr = paddingElem.getAttribute("left");
	    if (! XmlUtils.isEmpty(paddStr)) { paddingRect.left = CmUtils.extractDoubleFromString(paddStr).floatValue(); }

	    paddStr = paddingElem.getAttribute("top");
	    if (! XmlUtils.isEmpty(paddStr)) { paddingRect.top = CmUtils.extractDoubleFromString(paddStr).floatValue(); }

	    paddStr = paddingElem.getAttribute("right");
	    if (! XmlUtils.isEmpty(paddStr)) { paddingRect.right = CmUtils.extractDoubleFromString(paddStr).floatValue(); }

	    paddStr = paddingElem.getAttribute("bottom");
	    if (! XmlUtils.isEmpty(paddStr)) { paddingRect.bottom = CmUtils.extractDoubleFromString(paddStr).floatValue(); }

	    unitStyles.paddingRect = paddingRect;
	}

	// check line-height
	Element lineHeightElem = XmlUtils.Incoming.getChildElementByName(styleElem, "line-height", _nsuri);
	if (lineHeightElem != null)
	{
	    String lineHeightStr = lineHeightElem.getAttribute("value");
	    if (! XmlUtils.isEmpty(lineHeightStr)) { unitStyles.lineHeight = CmUtils.extractDoubleFromString(lineHeightStr).floatValue(); }
	}

	// check ruled-line
	Element ruledLineElem = XmlUtils.Incoming.getChildElementByName(styleElem, "ruled-line", _nsuri);
	if (ruledLineElem != null)
	{
	    String lineStyleStr = ruledLineElem.getAttribute("style");
	    if (! XmlUtils.isEmpty(lineStyleStr)) { unitStyles.ruledLineStyle = CvTextDef.stringToLineStyle(lineStyleStr); }
	}

	// check bgColor
	Element bgColElem = XmlUtils.Incoming.getChildElementByName(styleElem, "unit-background-color", _nsuri);
	if (bgColElem != null)
	{
	    String colorStr = bgColElem.getAttribute("value");
	    if (! XmlUtils.isEmpty(colorStr))
	    {
		Integer color = ColorUtils.parseColor(colorStr);
		if (color != null) { unitStyles.bgColor = color; }
	    }
	}

	// check unitBorderStyle
	Element unitBorderStyleElem = XmlUtils.Incoming.getChildElementByName(styleElem, "unit-border-style", _nsuri);
	if (unitBorderStyleElem != null) {
	    String borderStyleStr = unitBorderStyleElem.getAttribute("style");
	    if (! XmlUtils.isEmpty(borderStyleStr)) {
		// The border style is stored as an integer; a value that does not parse falls back to 0
		// before the enum lookup.
		unitStyles.unitBorderStyle = UnitBorderStyle.valueOf(CmUtils.toInt(borderStyleStr, 0));
	    }
	}

	// Styles are pushed back to the model only after all style elements are read; the
	// width-adjustment and vertical-writing settings that follow are set directly on the model
	// instead.
	textModel.setUnitStyles(unitStyles, true);

	// check unit-width-adjustment
	Element unitWidthAjustmentElem = XmlUtils.Incoming.getChildElementByName(styleElem, "unit-width-adjustment", _nsuri);
	// A missing element passes null to the mapping, which then decides the default adjustment.
	textModel.unitWidthSelfAdjustment = CvTextDef.stringToUnitWidthSelfAdjustment(unitWidthAjustmentElem != null ? unitWidthAjustmentElem.getAttribute("value") : null);

	if (ModelInfo.isTextVerticalWritingEnabled) {
	    // check unit-vertical-writing
	    Element unitVerticalWritingElem = XmlUtils.Incoming.getChildElementByName(styleElem, "unit-vertical-writing", _nsuri);
	    if (unitVerticalWritingElem != null) {
		String verticalWritingStr = unitVerticalWritingElem.getAttribute("value");
		// Only the exact string "true" turns vertical writing on; any other value, or a missing
		// element, leaves the model's current setting unchanged.
		if ("true".equals(verticalWritingStr)) {
		    textModel.setVerticalWriting(true);
		}
	    }
	}
    }

    void parseBodyElement(Element bodyElement, TextModel textModel)
    {
	if (bodyElement == null) { return; }

	// Each "p" child in the namespace is parsed into the model's paragraph array; with no list
	// returned, the existing paragraphs stay.
	NodeList pList = XmlUtils.Incoming.listChildElementsByName(bodyElement, "p", _nsuri);

	if (pList != null)
	{
	    textModel.setStringWsArrayObject(CvTextSubconverterUtils.parseParagraphElements(pList, _nsuri), false);
	}
    }

    @Override
    public String getKey() {
	return "text";
    }

}
