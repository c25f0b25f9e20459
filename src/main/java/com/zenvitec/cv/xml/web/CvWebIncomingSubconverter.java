/*
 * Reads a web XML file into a model during a directory-based conversion. accept returns false for
 * any item whose context is not a CvDirectoryConvertContext; otherwise it has the context fill the
 * item under "$web". convert loads the XML, finds the root "web" element under one of two
 * namespace URIs and passes it to parseWebElement. The matched URI is kept in _rootURI, so
 * parseWebElement depends on convert having set it first.
 */
package com.zenvitec.cv.xml.web;

import com.zenvitec.cm.CmException;
import com.zenvitec.cm.CmUtils;
import com.zenvitec.cv.CvConvertItem;
import com.zenvitec.cv.CvConverterUtils;
import com.zenvitec.cv.xml.CvDirectoryConvertContext;
import com.zenvitec.cv.xml.XmlUtils;
import com.zenvitec.cv.xml.image.CvImageIncomingSubconverter;
import com.zenvitec.df.model.IModel;
import com.zenvitec.un.web.UnWebUnit;

import java.io.File;
import java.util.Map;

import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.Text;

/**
 * WEBファイルからWEBモデルを生成する
 */
public class CvWebIncomingSubconverter extends CvImageIncomingSubconverter {
	/**
	 * Namespace URI matched by the current convert call; it is reset to null at the start of each
	 * call and used by parseWebElement for every child lookup.
	 */
	private String _rootURI;
	
	public CvWebIncomingSubconverter() {}

	@Override
	public boolean accept(CvConvertItem item) {
		CvDirectoryConvertContext ctx = CmUtils.as(item.context, CvDirectoryConvertContext.class);
		if (ctx == null) {
			return false;
		}
		ctx.fillIncomingItem(item, "$web");
		return true;
	}
	
	@Override
	public void convert(CvConvertItem argItem) {
		_rootURI = null;
		CvDirectoryConvertContext cvCtx = (CvDirectoryConvertContext)argItem.context;
		Object extRef = argItem.externalRef;
		
		// load xml
		File xmlPath = cvCtx.makeExternalFilePath(extRef, false);
		Document doc = XmlUtils.loadXMLFile(xmlPath);
		Element e = null;
		// The 1.0 namespace is tried first, then 2.0; the first URI under which a "web" element is
		// found becomes _rootURI.
		for(String rootURI: new String[]{"http://xmlns.zenvitec.com/noteanytime/web/1.0", "http://xmlns.zenvitec.com/noteanytime/web/2.0"}){
			e = XmlUtils.Incoming.getChildElementByName(doc, "web", rootURI);
			if(e != null){
				_rootURI = rootURI;
				break;
			}
		}
		// Neither namespace matched, so the file is rejected with CV0045 instead of being parsed.
		if (e == null) {
			throw new CmException("CV0045", "not a web data file.");
		}
		// parse
		parseWebElement(e, argItem.model, cvCtx);
	}
	
	@Override
	public String getKey() {
		return "web";
	}
	
	/**
	 * Fills webModel in a fixed order: the shared image content, then the url text as
	 * "requestURL", then any additionals map, and finally the model version through UnWebUnit.
	 */
	void parseWebElement(Element webElem, IModel webModel, CvDirectoryConvertContext ctx) {
		parseImageElementBaseContent(webElem, webModel, ctx, _rootURI);
		Element urlElem = XmlUtils.Incoming.getChildElementByName(webElem, "url", _rootURI);
		if (urlElem != null) {
			// Only a Text first child is read, so an empty url element, or one whose first child
			// is another kind of node, leaves requestURL unset.
			Text txt = CmUtils.as(urlElem.getFirstChild(), Text.class);
			if (txt != null) {
				webModel.setProperty("requestURL", txt.getNodeValue());
			}
		}
		Element addElem = CvConverterUtils.childAdditionalsElement(webElem);
		if (addElem != null) {
			Map<String, String> addMap = CvConverterUtils.parseAdditionalsElement(addElem);
			CvConverterUtils.saveAdditionalsProperty(addMap, webModel);
		}

		UnWebUnit.updateModelVersion(webModel);
	}
	
}
