/*
 * Writes a web model out as an XML file during a directory-based conversion. convert picks the
 * namespace from the model: 2.0 when the model has a "maskQCurvePath" property, otherwise 1.0. It
 * stores that choice in _rootURI, builds the DOM in generateWebElement and saves it to the path
 * the context makes for the item's external ref. generateWebElement reads _rootURI, so it depends
 * on convert having set it first.
 */
package com.zenvitec.cv.xml.web;

import com.zenvitec.cm.CmUtils;
import com.zenvitec.cv.CvConvertItem;
import com.zenvitec.cv.CvConverterUtils;
import com.zenvitec.cv.xml.CvDirectoryConvertContext;
import com.zenvitec.cv.xml.XmlUtils;
import com.zenvitec.cv.xml.image.CvImageOutgoingSubconverter;
import com.zenvitec.df.model.IModel;

import java.io.File;
import java.util.Map;

import org.w3c.dom.Document;
import org.w3c.dom.Element;

/**
 * WEBモデルからWEBファイルを生成する
 */
public class CvWebOutgoingSubconverter extends CvImageOutgoingSubconverter {
	private String _rootURI;
	
	public CvWebOutgoingSubconverter() {
		
	}
	
	@Override
	public boolean accept(CvConvertItem argItem) {
		CvDirectoryConvertContext ctx = CmUtils.as(argItem.context, CvDirectoryConvertContext.class);
		if (ctx == null) {
			return false;
		}
		// The context fills the item using "web" and "xml"; for any other context type accept
		// returns false and nothing is filled.
		ctx.fillOutgoingItem(argItem, "web", "xml");
		return true;
	}
	
	@Override
	public void convert(CvConvertItem argItem) {
		_rootURI = null;
		CvDirectoryConvertContext cvCtx = (CvDirectoryConvertContext)argItem.context;
		Document doc = XmlUtils.newDocument();
		IModel model = argItem.model;

		// Example: a model that carries maskQCurvePath produces a root in the 2.0 namespace, one
		// of the two URIs the incoming side tries.
		if(model.hasProperty( "maskQCurvePath")){
			_rootURI = "http://xmlns.zenvitec.com/noteanytime/web/2.0";
		}else{
			_rootURI = "http://xmlns.zenvitec.com/noteanytime/web/1.0";
		}
		
		generateWebElement(doc, model, cvCtx);
		// save xml
		Object extRef = argItem.externalRef;
		File xmlPath = cvCtx.makeExternalFilePath(extRef, true);
		XmlUtils.saveXMLFile(doc, xmlPath);
	}
	@Override
	public String getKey() {
		return "$web";
	}
	
	/**
	 * Every element is created in _rootURI. The image base content goes first, then a url child
	 * taken from "requestURL", then an additionals child only when the model yields a map. The
	 * root is attached to doc last.
	 */
	void generateWebElement(Document doc, IModel memoModel, CvDirectoryConvertContext ctx) {
		Element webElem = doc.createElementNS(_rootURI, "web");
		generateImageElementBaseContent(webElem, memoModel, ctx, _rootURI);
		// url node
		Element urlElem = doc.createElementNS(_rootURI, "url");
		XmlUtils.Outgoing.addTextNode(urlElem, memoModel, "requestURL");
		webElem.appendChild(urlElem);

		// addtional properties
		Map<String,String> addMap = CvConverterUtils.loadAdditionalsPropertyFromModel(memoModel);
		if (addMap != null) {
			Element addElem = CvConverterUtils.generateAdditionalsElement(doc, addMap);
			webElem.appendChild(addElem);
		}
		doc.appendChild(webElem);
	}
	
}
