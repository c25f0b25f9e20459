/*
 * Writes a text model out as an XML file in a directory-based conversion context, producing the
 * layout that the incoming text converter reads back. The convert method picks the root namespace
 * from the model version, then builds a "text" root holding the id generator state, unit id,
 * geometric properties, a head with a style block, and a body with the paragraphs. Every element
 * is created in the namespace held in _rootURI, so convert must set it before the generate methods
 * run.
 */
package com.zenvitec.cv.xml.text;

import com.zenvitec.cm.CmUtils;
import com.zenvitec.cm.ColorUtils;
import com.zenvitec.ctold.CtIdGenerator;
import com.zenvitec.cv.CvConvertItem;
import com.zenvitec.cv.CvConverterUtils;
import com.zenvitec.cv.ICvSubconverter;
import com.zenvitec.cv.xml.CvDirectoryConvertContext;
import com.zenvitec.cv.xml.XmlUtils;
import com.zenvitec.noteanytime.ModelInfo;
import com.zenvitec.un.text.model.TextModel;
import com.zenvitec.un.text.model.UnitStyles;

import java.io.File;
import java.util.Locale;

import org.w3c.dom.Document;
import org.w3c.dom.Element;

public class CvTextOutgoingSubconverter implements ICvSubconverter {

    /**
     * Namespace used for every created element; chosen per call in convert.
     */
    private String _rootURI;

    //######################################################################//
    //    Implementing ICvSubconverter
    //######################################################################//

    @Override
    public boolean accept(CvConvertItem item)
    {
	CvDirectoryConvertContext context = CmUtils.as(item.context, CvDirectoryConvertContext.class);

	if (context == null) { return false; }

	context.fillOutgoingItem(item, "text", "xml");
	return true;
    }

    @Override
    public void convert(CvConvertItem item)
    {
	CvDirectoryConvertContext context = (CvDirectoryConvertContext)item.context;
	Document document = XmlUtils.newDocument();
	TextModel textModel = (TextModel)item.model;

	// Version 4 is written with the 2.0 namespace only while vertical writing is enabled; all
	// other models get 1.0, matching how the incoming converter derives the version from the
	// namespace.
	if (ModelInfo.isTextVerticalWritingEnabled && textModel.getVersion() == 4) {
	    _rootURI = "http://xmlns.zenvitec.com/noteanytime/text/2.0";
	} else {
	    _rootURI = "http://xmlns.zenvitec.com/noteanytime/text/1.0";
	}

	generateTextElement(document, textModel);

	File path = context.makeExternalFilePath(item.externalRef, true);
	XmlUtils.saveXMLFile(document, path);
    }

    void generateTextElement(Document document, TextModel textModel)
    {
	Element textElement = document.createElementNS(_rootURI, "text");

	CtIdGenerator.storeToElement(textElement, textModel, "cTagIdGenerator");
	XmlUtils.Outgoing.addAttribute(textElement, textModel, "unitId", "unit-id");
	CvConverterUtils.generateGeometricPropsElementFromModel(textElement, textModel, _rootURI);
	generateHeadElement(textElement, textModel);
	generateBodyElement(textElement, textModel);
	// The root is attached only after its whole subtree is built, so the document stays empty if
	// any generate step throws.
	document.appendChild(textElement);
    }

    void generateHeadElement(Element parent, TextModel textModel)
    {
	Element headNode = parent.getOwnerDocument().createElementNS(_rootURI, "head");
	generateStyleElement(headNode, textModel);
	parent.appendChild(headNode);
    }

    void generateStyleElement(Element parent, TextModel textModel)
    {
	Document document = parent.getOwnerDocument();
	Element styleNode = document.createElementNS(_rootURI, "style");
	UnitStyles mUnitStyles = textModel.getUnitStyles();
	Element node;

	node = document.createElementNS(_rootURI, "font-family");
	node.setAttribute("value", mUnitStyles.fontFamilyName);
	styleNode.appendChild(node);

	node = document.createElementNS(_rootURI, "font-size");
	// Locale.US keeps a period as the decimal separator whatever the default locale, e.g. a size
	// of 12.5 is written as "12.500000px".
	node.setAttribute("value", String.format(Locale.US, "%fpx", mUnitStyles.fontSize));
	styleNode.appendChild(node);
	if (mUnitStyles.charColor != null)
	{
	    Element charColorNode = document.createElementNS(_rootURI, "char-color");
	    charColorNode.setAttribute("value", ColorUtils.composeColorString(mUnitStyles.charColor));
	    styleNode.appendChild(charColorNode);
	}
	// Optional style elements are written only when their value is non-null, so on reading a
	// missing element leaves the model's value unchanged.
	if (mUnitStyles.paddingRect != null)
	{
	    Element paddingNode = document.createElementNS(_rootURI, "unit-padding");
	    // Padding sides are written in em units with six decimals, e.g. a left of 1.5 becomes
	    // "1.500000em".
	    paddingNode.setAttribute("left",   String.format(Locale.US, "%fem", mUnitStyles.paddingRect.left));
	    paddingNode.setAttribute("top",    String.format(Locale.US, "%fem", mUnitStyles.paddingRect.top));
	    paddingNode.setAttribute("right",  String.format(Locale.US, "%fem", mUnitStyles.paddingRect.right));
	    paddingNode.setAttribute("bottom", String.format(Locale.US, "%fem", mUnitStyles.paddingRect.bottom));
	    styleNode.appendChild(paddingNode);
	}

	node = document.createElementNS(_rootURI, "line-height");
	node.setAttribute("value", String.format(Locale.US, "%fem", mUnitStyles.lineHeight));
	styleNode.appendChild(node);

	if (mUnitStyles.ruledLineStyle != null)
	{
	    Element ruledLineNode = document.createElementNS(_rootURI, "ruled-line");
	    ruledLineNode.setAttribute("style", CvTextDef.lineStyleToString(mUnitStyles.ruledLineStyle));
	    styleNode.appendChild(ruledLineNode);
	}
	if (mUnitStyles.bgColor != null)
	{
	    Element bgColorNode = document.createElementNS(_rootURI, "unit-background-color");
	    bgColorNode.setAttribute("value", ColorUtils.composeColorString(mUnitStyles.bgColor));
	    styleNode.appendChild(bgColorNode);
	}

	if (mUnitStyles.unitBorderStyle != null) {
	    Element unitBorderStyleNode = document.createElementNS(_rootURI, "unit-border-style");
	    // The border style is written as its integer value, the form the incoming converter turns
	    // back into the enum.
	    unitBorderStyleNode.setAttribute("style", CmUtils.toString(mUnitStyles.unitBorderStyle.getIntValue()));
	    styleNode.appendChild(unitBorderStyleNode);
	}

	String unitWidthAdjustmentStr = CvTextDef.unitWidthSelfAdjustmentToString(textModel.unitWidthSelfAdjustment);
	if (unitWidthAdjustmentStr != null) {
	    Element unitWidthAdjustmentNode = document.createElementNS(_rootURI, "unit-width-adjustment");
	    unitWidthAdjustmentNode.setAttribute("value", unitWidthAdjustmentStr);
	    styleNode.appendChild(unitWidthAdjustmentNode);
	}

	// Written whenever the model reports vertical writing, regardless of namespace, though the
	// incoming converter reads it only while vertical writing is enabled.
	if (textModel.getVerticalWriting()) {
	    Element unitVerticalWritingNode = document.createElementNS(_rootURI, "unit-vertical-writing");
	    unitVerticalWritingNode.setAttribute("value", "true");
	    styleNode.appendChild(unitVerticalWritingNode);
	}

	parent.appendChild(styleNode);
    }

    void generateBodyElement(Element parent, TextModel textModel)
    {
	Element bodyNode = parent.getOwnerDocument().createElementNS(_rootURI, "body");
	// Paragraph elements are generated from the model's text array directly into the body.
	CvTextSubconverterUtils.generateStringWsElementInto(bodyNode, textModel.getStringWsArrayObject().getTextArray(), _rootURI);
	parent.appendChild(bodyNode);
    }

    @Override
    public String getKey() {
	return "$text";
    }

}
