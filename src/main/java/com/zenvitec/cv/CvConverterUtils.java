/*
 * Helpers shared by converters: they move string key-value "additionals" between a namespaced XML
 * element and a child model, copy six geometric attributes between an XML element and a model, and
 * map image MIME types to file extensions and back. Reading goes from XML to a map to a model
 * through parseAdditionalsElement and saveAdditionalsProperty; writing goes from a model to a map
 * to XML through loadAdditionalsPropertyFromModel and generateAdditionalsElement.
 */
package com.zenvitec.cv;

import com.zenvitec.cm.CmUtils;
import com.zenvitec.cv.xml.XmlUtils;
import com.zenvitec.df.model.IModel;

import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;

//! 各コンバータのヘルパユーティリティ．
public class CvConverterUtils
{
    /**************定数定義**************/
	
	public static final String MMJCV_ADDITIONALS_NAMESPACE_URI = "http://xmlns.zenvitec.com/noteanytime/additionals/1.0";
	/**
	 * Declares the "prog" prefix that the XPath constants below rely on.
	 */
	public static final String MMJCV_ADDITIONALS_NAMESPACE_XMLNS = "xmlns:prog='http://xmlns.zenvitec.com/noteanytime/additionals/1.0'";
	/**
	 * Property name under which the additionals child model hangs on its owner.
	 */
	public static final String MMJCV_ADDITIONALS_PROPERTY_ADDITIONALS = "additionals";
	
	/***********Internal*****************/
	public static final String MMJCV_ADDITIONALS_ELEMENT_ADDITIONALS = "additionals";
	public static final String MMJCV_ADDITIONALS_ELEMENT_ADDITIONAL = "additional";
	public static final String MMJCV_ADDITIONALS_ATTR_KEY = "key";
	public static final String MMJCV_ADDITIONALS_ATTR_VALUE = "value";
	public static final String XPATH_ADDITIONALS = "./prog:additionals";
	public static final String XPATH_ADDITIONAL = "./prog:additional";	
	//! additionals モデルのモデルタイプ
    public static final String MMJCV_ADDITIONALS_MODEL_ADDITIONALS = "additionals";
    
    /* Unified Geometric Props */
	final static String MMJCV_GEOMETRICPROPS_ELEMENT_GEOMETRIC_PROPS = "geometric-props";
	final static String MMJCV_GEOMETRICPROPS_ATTR_X = "x";
	final static String MMJCV_GEOMETRICPROPS_ATTR_Y = "y";
	final static String MMJCV_GEOMETRICPROPS_ATTR_WIDTH = "width";
	final static String MMJCV_GEOMETRICPROPS_ATTR_HEIGHT = "height";
	final static String MMJCV_GEOMETRICPROPS_ATTR_ROTATION = "rotation";
	final static String MMJCV_GEOMETRICPROPS_ATTR_CONTENT_SCALE = "contentScale";

    //! Additionalsの追加要素を取り出す
	static public Element childAdditionalsElement( Element parentElem )
	{
		// getElementsByTagNameNS searches all descendants in document order, so a nested
		// additionals element is returned when no direct child exists; only the first match is
		// used.
		NodeList list = parentElem.getElementsByTagNameNS( MMJCV_ADDITIONALS_NAMESPACE_URI, MMJCV_ADDITIONALS_ELEMENT_ADDITIONALS );
		if ( list.getLength() > 0 ){
			return (Element)list.item(0);
		}
		return null;
	}

    //! additionalsの要素をすべて読み込む
	static public Map<String,String> parseAdditionalsElement( Element additionalsElem )
	{
		// This also collects additional elements at any depth below the given element, not only
		// its children.
		NodeList list = additionalsElem.getElementsByTagNameNS( MMJCV_ADDITIONALS_NAMESPACE_URI, MMJCV_ADDITIONALS_ELEMENT_ADDITIONAL );
		Map<String,String> retDic = new HashMap<String,String>();
		for ( int i = 0; i < list.getLength(); i++ ){
			Node elem = list.item(i);
			Node keyNode   = elem.getAttributes().getNamedItem(MMJCV_ADDITIONALS_ATTR_KEY);
			Node valueNode = elem.getAttributes().getNamedItem(MMJCV_ADDITIONALS_ATTR_VALUE);
			// Entries lacking a key or value attribute are dropped; a repeated key keeps the last
			// value seen.
			if (keyNode == null || valueNode == null) {
				continue;
			}
			String keyStr   = keyNode.getNodeValue();
			String valueStr = valueNode.getNodeValue();
			if (keyStr == null || valueStr == null) {
				continue;
			}
			retDic.put(keyStr, valueStr);
		}
		return retDic;
	}
	//! additionalsの要素をDOMツリーに組み込む
	static public Element generateAdditionalsElement( Document doc, Map<String,String> additionalsDic )
	{
		// The returned element is not attached to the document, so the caller must append it;
		// entry order follows the map's iteration order.
		Element retElem = doc.createElementNS(MMJCV_ADDITIONALS_NAMESPACE_URI, MMJCV_ADDITIONALS_ELEMENT_ADDITIONALS);
		for(Map.Entry<String, String> entry : additionalsDic.entrySet()) {
			Element additionalElem = doc.createElementNS(MMJCV_ADDITIONALS_NAMESPACE_URI, MMJCV_ADDITIONALS_ELEMENT_ADDITIONAL);
			// Key and value are plain attributes without a namespace, matching the getNamedItem
			// lookups in parseAdditionalsElement.
			additionalElem.setAttribute( MMJCV_ADDITIONALS_ATTR_KEY, entry.getKey() );
			additionalElem.setAttribute( MMJCV_ADDITIONALS_ATTR_VALUE, entry.getValue() );
			retElem.appendChild(additionalElem);
		}
		return retElem;
	}

    //! additionalsの要素をモデルのプロパティとして保存する．
	static public IModel saveAdditionalsProperty( Map<String,String>additionalsDic, IModel targetModel )
	{
		// Each call builds a fresh model holding only the given entries and sets it as the
		// property.
		IModel additionalModel = targetModel.getModelManager().newModel(MMJCV_ADDITIONALS_MODEL_ADDITIONALS);
		targetModel.setProperty(MMJCV_ADDITIONALS_PROPERTY_ADDITIONALS,additionalModel);
		for(Map.Entry<String, String> entry : additionalsDic.entrySet()) {
			additionalModel.setProperty(entry.getKey(),entry.getValue());
		}
		return additionalModel;
	}
	//! モデルがAdditionalProperyをもっていれば，additionalsの要素として読み込む．
	static public Map<String,String> loadAdditionalsPropertyFromModel( IModel targetModel )
	{
		Object obj  = targetModel.getPropertyAsObject(MMJCV_ADDITIONALS_PROPERTY_ADDITIONALS);
		IModel addModel = CmUtils.as(obj,IModel.class);
		if (obj == null) {
			return null;
		}
		// A property that is set but has another model type is treated the same as having no
		// additionals.
		if (!MMJCV_ADDITIONALS_MODEL_ADDITIONALS.equals(addModel.getModelType())) {
			return null;
		}
		// 中身全部を文字列としてadditionalsDicに押し込んで、そのまま返す
		List<String> propNames = addModel.getAllPropertyNames();
		Map<String,String> additionalsDic = new HashMap<String, String>();
		for(String key: propNames) {
			// Skipped so the reserved "!type" name never becomes an additional key.
			if ("!type".equals(key)) {
				continue;
			}
			additionalsDic.put(key,addModel.getPropertyAsString(key));
		}
		return additionalsDic;
	}

	static public boolean parseGeometricPropsElementFromParent(Element parent, IModel targetModel, String geometricPropsNamespace) {
		Element element = XmlUtils.Incoming.getChildElementByName(parent, MMJCV_GEOMETRICPROPS_ELEMENT_GEOMETRIC_PROPS, geometricPropsNamespace);
		// Each attribute is read as a double into the model property of the same name; the return
		// value tells only whether the geometric-props element was found.
		if (element != null) {
			XmlUtils.Incoming.getAttributeAsDouble(element, targetModel, MMJCV_GEOMETRICPROPS_ATTR_X, MMJCV_GEOMETRICPROPS_ATTR_X);
			XmlUtils.Incoming.getAttributeAsDouble(element, targetModel, MMJCV_GEOMETRICPROPS_ATTR_Y, MMJCV_GEOMETRICPROPS_ATTR_Y);
			XmlUtils.Incoming.getAttributeAsDouble(element, targetModel, MMJCV_GEOMETRICPROPS_ATTR_WIDTH, MMJCV_GEOMETRICPROPS_ATTR_WIDTH);
			XmlUtils.Incoming.getAttributeAsDouble(element, targetModel, MMJCV_GEOMETRICPROPS_ATTR_HEIGHT, MMJCV_GEOMETRICPROPS_ATTR_HEIGHT);
			XmlUtils.Incoming.getAttributeAsDouble(element, targetModel, MMJCV_GEOMETRICPROPS_ATTR_ROTATION, MMJCV_GEOMETRICPROPS_ATTR_ROTATION);
			XmlUtils.Incoming.getAttributeAsDouble(element, targetModel, MMJCV_GEOMETRICPROPS_ATTR_CONTENT_SCALE, MMJCV_GEOMETRICPROPS_ATTR_CONTENT_SCALE);
			return true;
		} else {
			return false;
		}
	}
	
	static public void generateGeometricPropsElementFromModel(Element parent, IModel targetModel, String geometricPropsNamespace) {
		// The element is made in the parent's own document under the caller's namespace, filled
		// from the same six model properties, and appended last.
		Element element = parent.getOwnerDocument().createElementNS(geometricPropsNamespace, MMJCV_GEOMETRICPROPS_ELEMENT_GEOMETRIC_PROPS);
		XmlUtils.Outgoing.addAttribute(element, targetModel, MMJCV_GEOMETRICPROPS_ATTR_X, MMJCV_GEOMETRICPROPS_ATTR_X);
		XmlUtils.Outgoing.addAttribute(element, targetModel, MMJCV_GEOMETRICPROPS_ATTR_Y, MMJCV_GEOMETRICPROPS_ATTR_Y);
		XmlUtils.Outgoing.addAttribute(element, targetModel, MMJCV_GEOMETRICPROPS_ATTR_WIDTH, MMJCV_GEOMETRICPROPS_ATTR_WIDTH);
		XmlUtils.Outgoing.addAttribute(element, targetModel, MMJCV_GEOMETRICPROPS_ATTR_HEIGHT, MMJCV_GEOMETRICPROPS_ATTR_HEIGHT);
		XmlUtils.Outgoing.addAttribute(element, targetModel, MMJCV_GEOMETRICPROPS_ATTR_ROTATION, MMJCV_GEOMETRICPROPS_ATTR_ROTATION);
		XmlUtils.Outgoing.addAttribute(element, targetModel, MMJCV_GEOMETRICPROPS_ATTR_CONTENT_SCALE, MMJCV_GEOMETRICPROPS_ATTR_CONTENT_SCALE);

		parent.appendChild(element);
	}	
	
	static public String imageExtensionFromMimeType(String mimeType) {
		String extension;
		
		// Matching ignores case and covers PNG and JPEG only; any other type gives an empty
		// string, and mimeType must not be null.
		if (mimeType.equalsIgnoreCase("image/png")) {
			extension = "png";
		} else if (mimeType.equalsIgnoreCase("image/jpeg")) {
			extension = "jpg";
		} else {
			extension = "";
		}
		
		return extension;
	}
	
	static public String imageMimeTypeFromExtension(String extension) {
		String mimeType;
		
		if (extension.equalsIgnoreCase("png")) {
			mimeType = "image/png";
		} else if (extension.equalsIgnoreCase("jpg")) {
			mimeType = "image/jpeg";
		} else {
			mimeType = "";
		}
		
		return mimeType;
	}
	
	static public String imageMimeTypeFromFilename(String filename) {
		String mimeType;
		
		// The extension is whatever follows the last dot, so "scan.v2.PNG" gives "PNG" and thus
		// image/png; no dot or a trailing dot gives an empty string.
		int rdot = filename.lastIndexOf('.');
		if (rdot >= 0) {
			mimeType = imageMimeTypeFromExtension(filename.substring(rdot + 1, filename.length()));
		} else {
			mimeType = "";
		}
		
		return mimeType;
	}
}
