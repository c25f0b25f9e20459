/*
 * Reads a document settings XML file from a directory into a docsettings model. accept claims any
 * item whose context is a directory convert context and fills it with the document settings model
 * name. convert loads the file named by the item's external ref, requires a document-settings root
 * in the settings namespace, and hands it to parseDocSettingsElement, which copies optional child
 * elements into model properties. A thumbnail image named by the thumbnail element is loaded into
 * a child thumbnail model, but only when its name stays inside the document directory.
 * parseDefaultTextUnitStyleElement is public and static and takes the namespace as a parameter, so
 * the same text-style children can be read under another namespace.
 */
package com.zenvitec.cv.xml.docsettings;

import com.zenvitec.cm.Blob;
import com.zenvitec.cm.CmException;
import com.zenvitec.cm.CmUtils;
import com.zenvitec.cv.CvConvertItem;
import com.zenvitec.cv.ICvSubconverter;
import com.zenvitec.cv.xml.CvDirectoryConvertContext;
import com.zenvitec.cv.xml.XmlUtils;
import com.zenvitec.df.model.IModel;
import com.zenvitec.noteanytime.ModelInfo;

import java.io.File;

import org.w3c.dom.Attr;
import org.w3c.dom.Document;
import org.w3c.dom.Element;

/**
 * This class is subconverter for incoming convert of documentsettings file.
 */
public class CvDocSettingsIncomingSubconverter implements ICvSubconverter {

	/**
	 * Accept to convert a documentsettings file.
	 * @return true if accepted
	 */
	@Override
	public boolean accept(CvConvertItem ci) {
		// cast to directory convert context
		CvDirectoryConvertContext dcc = CmUtils.as(ci.context, CvDirectoryConvertContext.class);
		// Returning false leaves items from other kinds of context to other subconverters.
		if(dcc == null) {
			return false;
		}
		
		// fill incoming item
		dcc.fillIncomingItem(ci, CvDocSettingsDef.MODEL_DOCSETTINGS);
		// Every item with a directory context is accepted; there is no check of the file name or
		// content here.
		return true;
	}

	/**
	 * Read a document settings file to a 'docsettings' model.
	 * The companion document settings thumbnail file will be read to a 'thumbnail' model referenced from 'docsettings' model.
	 */
	@Override
	public void convert(CvConvertItem ci) {
		// initialize
		CvDirectoryConvertContext dcc = (CvDirectoryConvertContext)ci.context;

		// load
		Document doc = XmlUtils.loadXMLFile(dcc.makeExternalFilePath(ci.externalRef, false));
		// The root must be a document-settings element in the settings namespace; otherwise CV0016
		// is thrown before any property is written to the model.
		Element docSettingsElem = XmlUtils.Incoming.getChildElementByName(doc, CvDocSettingsDef.ELEMENT_DOCSETTINGS, CvDocSettingsDef.NAMESPACE_URI);
		if(docSettingsElem == null) {
			throw new CmException("CV0016", "not a document settings file." + " (no root element)");
		}
		
		// parse
		parseDocSettingsElement(docSettingsElem, ci.model, dcc);
	}
	
	/**
	 * Parse 'document settings' element to a 'docsettings' model.
	 * @param docSettingsElem Element object of 'document settings' element
	 * @param docSettingsModel Model object of 'docsettings'
	 */
	void parseDocSettingsElement(Element docSettingsElem, IModel docSettingsModel, CvDirectoryConvertContext dcc) {
		// The version is set first, so it is stamped even if a later step throws.
		docSettingsModel.setVersion(1);
		
		// page-header/format [docsettings/header]
		{
			// Each block reads one optional element; when it is absent, the matching model
			// property is not written at all.
			Element elem = XmlUtils.Incoming.getChildElementByName(docSettingsElem, CvDocSettingsDef.ELEMENT_PAGE_HEADER, CvDocSettingsDef.NAMESPACE_URI);
			if(elem != null) {
				XmlUtils.Incoming.getAttributeAsString(elem, docSettingsModel, "header", CvDocSettingsDef.ATTR_FORMAT);
			}
		}
		 
		// page-footer/format [docsettings/footer]
		{
			Element elem = XmlUtils.Incoming.getChildElementByName(docSettingsElem, CvDocSettingsDef.ELEMENT_PAGE_FOOTER, CvDocSettingsDef.NAMESPACE_URI);
			if(elem != null) {
				XmlUtils.Incoming.getAttributeAsString(elem, docSettingsModel, "footer", CvDocSettingsDef.ATTR_FORMAT);
			}
		}

		{
			// thumbnail element
			boolean thumbnailExists = false;
			{
				Element elem = XmlUtils.Incoming.getChildElementByName(docSettingsElem, CvDocSettingsDef.ELEMENT_THUMBNAIL, CvDocSettingsDef.NAMESPACE_URI);
				String imgFileName;
				// The path check runs before any File is built, so a data value such as "../x.png"
				// or "/tmp/x.png" is never read; the thumbnail is then skipped just as if the
				// element were missing.
				if(elem != null && !XmlUtils.isEmpty(imgFileName = elem.getAttribute(CvDocSettingsDef.ATTR_DATA))
				&& isPathWithinDirectory(imgFileName)) {

					// read thumbnail image file to thumbnail model
					File imgFile = new File(dcc.directory, imgFileName);
					// The MIME type comes from the image file itself, so the blob carries whatever
					// format the directory holds.
					Blob docThumbnailImageBlob = new Blob(CmUtils.loadFileInBuffer(imgFile), CmUtils.getMimeType(imgFile));

					// The new model is of type thumbnail, and it stores the blob under a property
					// of that same name; it is then attached to the settings model under that name
					// again.
					IModel model=docSettingsModel.getModelManager().newModel(CvDocSettingsDef.MODEL_THUMBNAIL);
					model.setProperty(CvDocSettingsDef.MODEL_THUMBNAIL, docThumbnailImageBlob);

					docSettingsModel.setProperty(CvDocSettingsDef.MODEL_THUMBNAIL, model);
					thumbnailExists=true;
				}
			}
			// thumbnailType: 1 if a thumbnail file was read, otherwise 0
			if(thumbnailExists){
			   // Unlike the other properties, thumbnailType is always written: 1 when an image was
			   // read, and 0 when the element is missing, its data is empty, or the path was
			   // rejected.
			   docSettingsModel.setProperty("thumbnailType", 1);
			}else{
			   docSettingsModel.setProperty("thumbnailType", 0);
			}
		}

		// front-cover/value [docsettings/frontCover]
		// front-cover/print [docsettings/noFrontCoverOnPrinting]
		{
			Element frontCoverElem = XmlUtils.Incoming.getChildElementByName(docSettingsElem, CvDocSettingsDef.ELEMENT_FRONT_COVER, CvDocSettingsDef.NAMESPACE_URI);
			if(frontCoverElem != null) {
				String frontCover = frontCoverElem.getAttribute(CvDocSettingsDef.ATTR_VALUE);
				if(!XmlUtils.isEmpty(frontCover)) {
					// Only the exact strings "true" and "false" are honoured; a value such as
					// "TRUE" or "1" leaves frontCover unset.
					if(CvDocSettingsDef.VALUE_TRUE.equals(frontCover)) {
						docSettingsModel.setProperty("frontCover", true);
					} else if(CvDocSettingsDef.VALUE_FALSE.equals(frontCover)) {
						docSettingsModel.setProperty("frontCover", false);
					}
				}
				String print = frontCoverElem.getAttribute(CvDocSettingsDef.ATTR_PRINT);
				if(!XmlUtils.isEmpty(print)) {
					// The print flag is stored inverted, so print="true" gives
					// noFrontCoverOnPrinting false, and print="false" gives true.
					if(CvDocSettingsDef.VALUE_TRUE.equals(print)) {
						docSettingsModel.setProperty("noFrontCoverOnPrinting", false); //前表紙を印刷する
					} else if(CvDocSettingsDef.VALUE_FALSE.equals(print)) {
						docSettingsModel.setProperty("noFrontCoverOnPrinting", true); //前表紙を印刷しない
					}
				}
			}
		}
		
		// default-text-unit-style [docsettings/default-text-unit-style]
		{
			Element defaultTextUnitStyleElem = XmlUtils.Incoming.getChildElementByName(docSettingsElem, CvDocSettingsDef.ELEMENT_DEFAULT_TEXT_UNIT_STYLE, CvDocSettingsDef.NAMESPACE_URI);
			if(defaultTextUnitStyleElem != null) {
				// docsettings/useSystemTextSettings
				{
					// getAttributeNode tells a missing attribute apart from an empty one; either a
					// missing attribute or a value other than true or false leaves
					// useSystemTextSettings unset.
					Attr attr = defaultTextUnitStyleElem.getAttributeNode("useSystemTextSettings");
					if(attr != null) {
						String useSystemTextSetting = attr.getValue();
						if(CvDocSettingsDef.VALUE_TRUE.equals(useSystemTextSetting)) {
							docSettingsModel.setProperty("useSystemTextSettings", true);
						} else if(CvDocSettingsDef.VALUE_FALSE.equals(useSystemTextSetting)) {
							docSettingsModel.setProperty("useSystemTextSettings", false);
						}
					}
				}
				// The style children are read with the document settings namespace; other callers
				// of this method may pass a different one.
				parseDefaultTextUnitStyleElement(defaultTextUnitStyleElem, docSettingsModel, dcc, CvDocSettingsDef.NAMESPACE_URI);
			}
		}
		
		
		// titlerule [docsettings/titleRule]
		{
			Element elem = XmlUtils.Incoming.getChildElementByName(docSettingsElem, CvDocSettingsDef.ELEMENT_TITLERULE, CvDocSettingsDef.NAMESPACE_URI);
			if(elem != null) {
				XmlUtils.Incoming.getAttributeAsString(elem, docSettingsModel, "titleRule", CvDocSettingsDef.ATTR_VALUE);
			}
		}
	}
	
	/**
	 * Fills text-unit default properties on docSettingsModel from the child elements of a
	 * default-text-unit-style element whose namespace is namespaceUri.
	 */
	public static void parseDefaultTextUnitStyleElement(Element defaultTextUnitStyleElem, IModel docSettingsModel, CvDirectoryConvertContext dcc, String namespaceUri) {
		// font-family [docsettings/textUnitFontFamily | textUnitFontFamilyForG5]
		{
			Element elem = XmlUtils.Incoming.getChildElementByName(defaultTextUnitStyleElem, CvDocSettingsDef.ELEMENT_FONT_FAMILY, namespaceUri);
			if(elem != null) {
				//   textUnit
				XmlUtils.Incoming.getAttributeAsString(elem, docSettingsModel, "textUnitFontFamily", CvDocSettingsDef.ATTR_VALUE);
				
				//   textUnit for G5
				XmlUtils.Incoming.getAttributeAsString(elem, docSettingsModel, "textUnitFontFamilyForG5", CvDocSettingsDef.ATTR_VALUE_FOR_G5);
			}
		}
		
		// font-size [docsettings/textUnitFontSize]
		{
			Element elem = XmlUtils.Incoming.getChildElementByName(defaultTextUnitStyleElem, CvDocSettingsDef.ELEMENT_FONT_SIZE, namespaceUri);
			if(elem != null) {
				//   textUnit
				XmlUtils.Incoming.getAttributeAsDouble(elem, docSettingsModel, "textUnitFontSize", CvDocSettingsDef.ATTR_VALUE);
			}
		}
		 
		// char-color [docsettings/textUnitFontColor]
		{
			Element elem = XmlUtils.Incoming.getChildElementByName(defaultTextUnitStyleElem, CvDocSettingsDef.ELEMENT_CHAR_COLOR, namespaceUri);
			if(elem != null) {
				//  textUnit
				XmlUtils.Incoming.getAttributeAsString(elem, docSettingsModel, "textUnitFontColor", CvDocSettingsDef.ATTR_VALUE);
			}
		}
		
		// line-height [docsettings/textUnitLineHeight]
		{
			Element elem = XmlUtils.Incoming.getChildElementByName(defaultTextUnitStyleElem, CvDocSettingsDef.ELEMENT_LINE_HEIGHT, namespaceUri);
			if(elem != null) {
				//   textUnit
				XmlUtils.Incoming.getAttributeAsDouble(elem, docSettingsModel, "textUnitLineHeight", CvDocSettingsDef.ATTR_VALUE);
			}
		}
		
		// ruled-line [docsettings/textUnitRuledLineStyle]
		{
			Element elem = XmlUtils.Incoming.getChildElementByName(defaultTextUnitStyleElem, CvDocSettingsDef.ELEMENT_RULED_LINE, namespaceUri);
			if(elem != null) {
				//   textUnit
				XmlUtils.Incoming.getAttributeAsString(elem, docSettingsModel, "textUnitRuledLineStyle", CvDocSettingsDef.ATTR_VALUE);
			}
		}
		
		// unit-background-color
		{
			Element elem = XmlUtils.Incoming.getChildElementByName(defaultTextUnitStyleElem, CvDocSettingsDef.ELEMENT_UNIT_BACKGROUND_COLOR, namespaceUri);
			if(elem != null) {
				//   textUnit
				XmlUtils.Incoming.getAttributeAsString(elem, docSettingsModel, "textUnitBackgroundColor", CvDocSettingsDef.ATTR_VALUE);
				// Colour and alpha come from one element, stored as a string and a double under
				// separate properties.
				XmlUtils.Incoming.getAttributeAsDouble(elem, docSettingsModel, "textUnitBackgroundColorAlpha", CvDocSettingsDef.ATTR_ALPHA);
			}
		}
		
		// unit-border-style [docsettings/textUnitBorderStyle]
		{
			Element elem = XmlUtils.Incoming.getChildElementByName(defaultTextUnitStyleElem, CvDocSettingsDef.ELEMENT_UNIT_BORDER_STYLE, namespaceUri);
			if(elem != null) {
				//   textUnit
				XmlUtils.Incoming.getAttributeAsString(elem, docSettingsModel, CvDocSettingsDef.PROPERTY_TEXT_UNIT_BORDER_STYLE, CvDocSettingsDef.ATTR_VALUE);
			}
		}
		// unit-verticalwriting [docsettings/textUnitVerticalWriting]
		if(ModelInfo.isTextVerticalWritingEnabled) {
			// Reached only while ModelInfo.isTextVerticalWritingEnabled is set; otherwise any
			// unit-verticalwriting element is ignored.
			Element elem = XmlUtils.Incoming.getChildElementByName(defaultTextUnitStyleElem, CvDocSettingsDef.ELEMENT_UNIT_VERTICALWRITING, namespaceUri);
			if(elem != null) {
				String val = elem.getAttribute(CvDocSettingsDef.ATTR_VALUE);
				if(!XmlUtils.isEmpty(val)) {
					// Unlike front-cover, any non-empty value other than "true", such as "yes",
					// stores false; only an empty or missing value leaves the property unset.
					if(CvDocSettingsDef.VALUE_TRUE.equals(val)) {
						docSettingsModel.setProperty("textUnitVerticalWriting", true);
					}else {
						docSettingsModel.setProperty("textUnitVerticalWriting", false);
					}
				}
			}
		}
	}

	/**
	 * Check that a file name refers to a file below the document directory.
	 * @param fileName File name relative to the document directory
	 * @return true if the name is relative and has no parent segments
	 */
	private static boolean isPathWithinDirectory(String fileName) {
		// Absolute names are rejected first, because joining them with the directory would escape
		// it.
		if(new File(fileName).isAbsolute()) {
			return false;
		}
		// Splitting on both slash and backslash catches ".." written with either separator;
		// "a/../b.png" is rejected, while "..b.png" passes, because only whole ".." segments
		// count.
		for(String part : fileName.split("[/\\\\]")) {
			if("..".equals(part)) {
				return false;
			}
		}
		return true;
	}

	/**
	 * get key of this subconverter.
	 */
	@Override
	public String getKey() {
		// Returns the document settings file name prefix, "documentsettings", as this
		// subconverter's key.
		return CvDocSettingsDef.FILE_PREFIX;
	}
}
