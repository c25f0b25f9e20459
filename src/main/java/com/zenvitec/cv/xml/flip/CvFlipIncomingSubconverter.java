/*
 * Reads a flip XML file into a model. accept claims an item only when its context is a directory
 * conversion context, and lets that context fill the item for the $flipunit key. convert then
 * loads the file named by the item's external reference and finds the root flip element in the
 * flip namespace. It copies the unit id, the geometric properties and the flip-data attributes
 * into the item's model. convert casts the context without a check, so it relies on accept having
 * returned true for the same item.
 */
package com.zenvitec.cv.xml.flip;

import com.zenvitec.cm.CmException;
import com.zenvitec.cm.CmUtils;
import com.zenvitec.cv.CvConvertItem;
import com.zenvitec.cv.CvConverterUtils;
import com.zenvitec.cv.ICvSubconverter;
import com.zenvitec.cv.xml.CvDirectoryConvertContext;
import com.zenvitec.cv.xml.XmlUtils;
import com.zenvitec.df.model.IModel;

import java.io.File;
import java.util.Map;

import org.w3c.dom.Document;
import org.w3c.dom.Element;

public class CvFlipIncomingSubconverter implements ICvSubconverter
{
	public boolean accept(CvConvertItem item)
	{
		CvDirectoryConvertContext xml_ctx = CmUtils.as(item.context, CvDirectoryConvertContext.class);
		// Returning false declines the item, and the context is left untouched.
		if (xml_ctx == null) { return false; }

		xml_ctx.fillIncomingItem(item, "$flipunit");
		return true;
	}

	public void convert(CvConvertItem item)
	{
		CvDirectoryConvertContext xml_ctx = (CvDirectoryConvertContext)item.context;

		File file_path = xml_ctx.makeExternalFilePath(item.externalRef, false);
		Document doc = XmlUtils.loadXMLFile(file_path);
		Element flip_elem = XmlUtils.Incoming.getChildElementByName(doc, CvFlipDef.ELEMENT_FLIP, CvFlipDef.NAMESPACE_URI);
		// A file without a root flip element in the flip namespace fails with error code CV0029
		// instead of leaving the model unchanged.
		if (flip_elem == null) { throw new CmException("CV0029", "not a flip data file."); }

		parseFlipElement(flip_elem, item.model, xml_ctx, CvFlipDef.NAMESPACE_URI);
	}

	public String getKey()
	{
		return "flip";
	}

	void parseFlipElement(Element elem, IModel obj, CvDirectoryConvertContext xml_ctx, String nsuri)
	{
		parseFlipElementBaseContent(elem, obj, xml_ctx, nsuri);
	}

	protected void parseFlipElementBaseContent(Element elem, IModel obj, CvDirectoryConvertContext xml_ctx, String nsuri)
	{
		// Attributes are copied straight into model properties, so the unit-id attribute becomes
		// the unitId property.
		XmlUtils.Incoming.getAttributeAsString(elem, obj, CvFlipDef.PROPERTY_UNIT_ID, CvFlipDef.ATTR_UNIT_ID);

		CvConverterUtils.parseGeometricPropsElementFromParent(elem, obj, nsuri);

		// flip-data may be absent; then backgroundColor and flipState are not set on the model at
		// all.
		Element flip_data_elem = XmlUtils.Incoming.getChildElementByName(elem, CvFlipDef.ELEMENT_FLIP_DATA, nsuri);

		Map<String, Object> options = xml_ctx.options;
		if (options != null && options.containsKey("uploadRequiredMedias"))
		{
			@SuppressWarnings("unused")
			Map uploadRequiredMedias = (Map)options.get("uploadRequiredMedias");
		}

		if (flip_data_elem != null)
		{
			// The keys backgroundColor and flipState are written inline rather than taken from
			// CvFlipDef, so they must match the keys the outgoing flip converter writes.
			XmlUtils.Incoming.getAttributeAsString(flip_data_elem, obj, "backgroundColor", CvFlipDef.ATTR_BACKGROUND_COLOR);
			XmlUtils.Incoming.getAttributeAsString(flip_data_elem, obj, "flipState",       CvFlipDef.ATTR_FLIP_STATE);
		}
	}
}
