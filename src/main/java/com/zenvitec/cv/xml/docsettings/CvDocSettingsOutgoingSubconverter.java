/*
 * Writes a document-settings model out as an XML file during a directory-based conversion. accept
 * claims the item only when its context is a CvDirectoryConvertContext and gives it an outgoing
 * "documentsettings" reference with an "xml" extension. convert then builds a DOM rooted at
 * document-settings and saves it to the path that reference resolves to. The builder copies the
 * header, footer, front-cover, default text style and title rule into child elements. When
 * thumbnailType is 1 it either reuses a thumbnail file name held by a CvHayabusadocConvertContext
 * or writes the thumbnail blob to its own file and records that file's name.
 */
package com.zenvitec.cv.xml.docsettings;

import com.zenvitec.cm.Blob;
import com.zenvitec.cm.CmUtils;
import com.zenvitec.cv.CvConvertItem;
import com.zenvitec.cv.CvConverterUtils;
import com.zenvitec.cv.ICvSubconverter;
import com.zenvitec.cv.xml.CvDirectoryConvertContext;
import com.zenvitec.cv.xml.CvHayabusadocConvertContext;
import com.zenvitec.cv.xml.XmlUtils;
import com.zenvitec.df.model.IModel;
import com.zenvitec.noteanytime.ModelInfo;

import java.io.File;

import org.w3c.dom.Document;
import org.w3c.dom.Element;

public class CvDocSettingsOutgoingSubconverter implements ICvSubconverter
{

    /**
     * Returns false without touching the item when the context is not a directory context.
     * Otherwise it must fill the outgoing reference here, because convert later resolves
     * item.externalRef to a file path.
     */
    public boolean accept(CvConvertItem item)
    {
        CvDirectoryConvertContext context = CmUtils.as(item.context, CvDirectoryConvertContext.class);
        if (context == null)
            return false;

        context.fillOutgoingItem(item, "documentsettings", "xml");
        return true;
    }

    public void convert(CvConvertItem item)
    {
        // The unchecked cast depends on accept having returned true for this item first.
        CvDirectoryConvertContext context = (CvDirectoryConvertContext)item.context;
        IModel docSettingsModel = item.model;

                Document doc = XmlUtils.newDocument();
                generateDocSettingsElement(doc, docSettingsModel, context);
                
                // The document is saved only after generateDocSettingsElement returns, because the
                // root element is attached to the document only at the end of that method.
                File saveFile = context.makeExternalFilePath(item.externalRef, true);
                XmlUtils.saveXMLFile(doc, saveFile);
    }

    public String getKey()
    {
        return "MMJNtDocumentSettings";
    }
    

    /**
     * Children are appended in a fixed order: header, footer, optional thumbnail, front-cover,
     * default text unit style, title rule.
     */
    void generateDocSettingsElement(Document doc, IModel docSettingsModel, CvDirectoryConvertContext context)
    {
        String ns = "http://xmlns.zenvitec.com/noteanytime/documentsettings/1.0";
        Element docSettingsElem =
            doc.createElementNS(ns, "document-settings");
                
        {
            XmlUtils.Outgoing.addElementWithAttribute(docSettingsElem, docSettingsModel,
                                          "header", "page-header", ns, "format");
        }

        {
            XmlUtils.Outgoing.addElementWithAttribute(docSettingsElem, docSettingsModel,
                                          "footer", "page-footer", ns, "format");
        }

        {
            // The thumbnail is handled only when thumbnailType is exactly 1. A missing property
            // reads as -1 and skips the whole block.
            if (docSettingsModel.getPropertyAsInt("thumbnailType", -1) == 1)
            {
                String fileName = null;
                // A file name already held by a Hayabusadoc context is used as is and no blob is
                // written. Other contexts, or a null name, fall through to writing the blob.
                if (context instanceof CvHayabusadocConvertContext)  {
                	fileName = ((CvHayabusadocConvertContext)context).docThumbnailFileName;
                }
                
                if (fileName == null)
                {
	                IModel thumbnailModel = docSettingsModel.getPropertyAsModel("thumbnail");
	                if (thumbnailModel != null)
	                {
	                    Blob thumbnailBlob = thumbnailModel.getPropertyAsBlob("thumbnail");
	                    if (thumbnailBlob != null)
	                    {
	                        // The image extension comes from the blob's MIME type. A throwaway
	                        // CvConvertItem exists only to obtain a fresh outgoing "docthumbnail"
	                        // reference and its file path.
	                        String ext = CvConverterUtils.imageExtensionFromMimeType(thumbnailBlob.getMimeType());
	                        CvConvertItem sItem = new CvConvertItem();
	                        context.fillOutgoingItem(sItem, "docthumbnail", ext);
	                        File thumbnailFile = context.makeExternalFilePath(sItem.externalRef, true);
	                        
	                        CmUtils.saveBufferToFile(thumbnailFile, thumbnailBlob.getData());
	                        
	                        // Only the bare file name, not the full path, ends up in the XML.
	                        fileName = thumbnailFile.getName();
	                    }
	                }
                }
                // If no name was found, because there was no thumbnail model or no blob, no
                // thumbnail element is written.
                if (fileName != null)
                {
                    XmlUtils.Outgoing.addElementWithAttribute(docSettingsElem, fileName,
                                                   "thumbnail", ns, "data");
                }
            }
        }

        {
            // front-cover is always written, and both flags default to false when missing. For
            // example, frontCover true with noFrontCoverOnPrinting true gives value="true"
            // print="false", while both missing gives value="false" print="true".
            boolean hasFrontCover = docSettingsModel.getPropertyAsBool("frontCover", false);
            boolean isNoFrontCoverPrinting = docSettingsModel.getPropertyAsBool("noFrontCoverOnPrinting", false);
            
            Element frontCoverElem = doc.createElementNS(ns,"front-cover");
            frontCoverElem.setAttribute("value", hasFrontCover ? "true" : "false");
            frontCoverElem.setAttribute("print", isNoFrontCoverPrinting ? "false" : "true");
            docSettingsElem.appendChild(frontCoverElem);
        }

        {
            generateDefaultTextUnitStyleElement(docSettingsElem, docSettingsModel, context, ns);
        }
        
        {
            XmlUtils.Outgoing.addElementWithAttribute(docSettingsElem, docSettingsModel,
                                          "titleRule", "titlerule", ns, "value");
        }
        
        // The root is attached only after every child has been built.
        doc.appendChild(docSettingsElem);
    }

    /**
     * This helper is static so other converters can build the same element. parentElem must
     * already belong to a document, since its owner document creates every new element, and the
     * finished element is appended to parentElem only at the end.
     */
    public static void generateDefaultTextUnitStyleElement(Element parentElem, IModel docSettingsModel, CvDirectoryConvertContext context, String ns)
    {
        Document doc = parentElem.getOwnerDocument();
        Element textUnitStyleElem = doc.createElementNS(ns, "default-text-unit-style");

        {
            Element fontFamilyElem = XmlUtils.Outgoing.addElementWithAttribute(textUnitStyleElem, docSettingsModel,
                                                                   "textUnitFontFamily", "font-family", ns, "value");
            // When a font-family element came back, the G5 family goes onto it as a g5-value
            // attribute. Otherwise a separate font-family element carries g5-value on its own, so
            // the G5 value is still written.
            if (fontFamilyElem != null)
                XmlUtils.Outgoing.addAttribute(fontFamilyElem, docSettingsModel,
                                   "textUnitFontFamilyForG5", "g5-value");
            else
                XmlUtils.Outgoing.addElementWithAttribute(textUnitStyleElem, docSettingsModel,
                                              "textUnitFontFamilyForG5", "font-family", ns, "g5-value");
        }

        {
            XmlUtils.Outgoing.addElementWithDoubleAttribute(textUnitStyleElem, docSettingsModel,
                                                "textUnitFontSize", "font-size", ns, "value");
        }

        {
            XmlUtils.Outgoing.addElementWithAttribute(textUnitStyleElem, docSettingsModel,
                                          "textUnitFontColor", "char-color", ns, "value");
        }

        {
            XmlUtils.Outgoing.addElementWithDoubleAttribute(textUnitStyleElem, docSettingsModel,
                                                "textUnitLineHeight", "line-height", ns, "value");
        }

        {
            XmlUtils.Outgoing.addElementWithAttribute(textUnitStyleElem, docSettingsModel,
                                          "textUnitRuledLineStyle", "ruled-line", ns, "value");
        }
        
        {
            String bgcolor = docSettingsModel.getPropertyAsString("textUnitBackgroundColor");
            Object bgalphaObj = docSettingsModel.getPropertyAsObject("textUnitBackgroundColorAlpha");
            // The element is written if either the colour or the alpha is present. Alpha is
            // converted with a default of -1, and a negative result leaves the alpha attribute
            // off. A colour with no alpha gives only value, and alpha 0.5 with no colour gives
            // only alpha.
            if (bgcolor != null || bgalphaObj != null)
            {
                float bgalpha = CmUtils.toFloat(bgalphaObj, -1);
                Element bgcolorElem = doc.createElementNS(ns, "unit-background-color");
                if (bgcolor != null)
                    bgcolorElem.setAttribute("value", bgcolor);
                if (bgalpha >= 0)
                    bgcolorElem.setAttribute("alpha", CmUtils.toString(bgalpha));
                textUnitStyleElem.appendChild(bgcolorElem);
            }
        }

        {
            XmlUtils.Outgoing.addElementWithAttribute(textUnitStyleElem, docSettingsModel, 
                                        "textUnitBorderStyle", "unit-border-style", ns, "value");
        }

        {
            // This is written as an attribute of the style element itself, not as a child, and
            // only when the property exists. The stored object is converted to a boolean.
            Object useSys = docSettingsModel.getPropertyAsObject("useSystemTextSettings");
            
            if (useSys != null) {
            	textUnitStyleElem.setAttribute("useSystemTextSettings",
            			CmUtils.toBool(useSys) ? "true": "false");
            }
        }

        // Vertical writing is emitted only when the global ModelInfo flag is on and the model
        // actually has the property.
        if (ModelInfo.isTextVerticalWritingEnabled) {
            if (docSettingsModel.hasProperty("textUnitVerticalWriting")) {
                String val = docSettingsModel.getPropertyAsBool("textUnitVerticalWriting", false) ? "true" : "false";
                // always in the document settings namespace, whatever ns was passed in
                Element e = doc.createElementNS("http://xmlns.zenvitec.com/noteanytime/documentsettings/1.0", "unit-verticalwriting");
                e.setAttribute("value", val);
                textUnitStyleElem.appendChild(e);
            }
        }

        parentElem.appendChild(textUnitStyleElem);
    }
    
    /**
     * Returns the thumbnail blob only when thumbnailType is 1 and a thumbnail submodel exists, and
     * null otherwise. Unlike generateDocSettingsElement, it never consults a context file name.
     */
    public static Blob documentThumbnailFromDocumentSettingsModel(IModel docSettingsModel) 
    {
        if (docSettingsModel.getPropertyAsInt("thumbnailType", -1) == 1) {
	        IModel thumbnailModel = docSettingsModel.getPropertyAsModel("thumbnail");
	        if (thumbnailModel != null) {
	            return thumbnailModel.getPropertyAsBlob("thumbnail");
	        }
        }
        return null;
    }
}
