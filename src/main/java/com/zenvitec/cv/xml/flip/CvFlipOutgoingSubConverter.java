/*
 * Writes a model as a flip XML file, the inverse of the incoming flip converter. accept lets a
 * directory context assign the output file name from the flip prefix and the xml extension.
 * convert builds a new document whose root flip element carries the unit id and the geometric
 * properties, plus a flip-data child with background color and flip state. It then saves the
 * document to the item's external path.
 */
package com.zenvitec.cv.xml.flip;

import com.zenvitec.cm.CmUtils;
import com.zenvitec.cv.CvConvertItem;
import com.zenvitec.cv.CvConverterUtils;
import com.zenvitec.cv.ICvSubconverter;
import com.zenvitec.cv.xml.CvDirectoryConvertContext;
import com.zenvitec.cv.xml.XmlUtils;
import com.zenvitec.df.model.IModel;

import org.w3c.dom.Document;
import org.w3c.dom.Element;

public class CvFlipOutgoingSubConverter implements ICvSubconverter
{
	public boolean accept(CvConvertItem item)
	{
		CvDirectoryConvertContext xml_ctx = CmUtils.as(item.context, CvDirectoryConvertContext.class);
		if (xml_ctx == null) { return false; }

		xml_ctx.fillOutgoingItem(item, CvFlipDef.FILE_PREFIX, CvFlipDef.FILE_EXTENSION);
		return true;
	}

	public void convert(CvConvertItem item)
	{
		CvDirectoryConvertContext xml_ctx = (CvDirectoryConvertContext)item.context;

		Document doc = XmlUtils.newDocument();
		generateFlipElement(doc, item.model, xml_ctx, CvFlipDef.NAMESPACE_URI);

		XmlUtils.saveXMLFile(doc, xml_ctx.makeExternalFilePath(item.externalRef, true));
	}

	public String getKey()
	{
		return "$flipunit";
	}

	void generateFlipElement(Document doc, IModel obj, CvDirectoryConvertContext xml_ctx, String nsuri)
	{
		// convert always passes the flip namespace here, which is the namespace the incoming
		// converter searches for the root element.
		Element elem = doc.createElementNS(nsuri, CvFlipDef.ELEMENT_FLIP);

		generateFlipElementBaseContent(elem, obj, xml_ctx, nsuri);

		doc.appendChild(elem);
	}

	protected void generateFlipElementBaseContent(Element elem, IModel obj, CvDirectoryConvertContext xml_ctx, String namespace_uri)
	{
		XmlUtils.Outgoing.addAttribute(elem, obj, CvFlipDef.PROPERTY_UNIT_ID, CvFlipDef.ATTR_UNIT_ID);

		CvConverterUtils.generateGeometricPropsElementFromModel(elem, obj, namespace_uri);

		Element flip_data_elem = XmlUtils.Outgoing.addElement(elem, CvFlipDef.ELEMENT_FLIP_DATA, namespace_uri);

		// When addElement returns null, the flip-data attributes are skipped while the rest of the
		// element is still written.
		if (flip_data_elem != null)
		{
			XmlUtils.Outgoing.addAttribute(flip_data_elem, obj, "backgroundColor", CvFlipDef.ATTR_BACKGROUND_COLOR);
			XmlUtils.Outgoing.addAttribute(flip_data_elem, obj, "flipState",       CvFlipDef.ATTR_FLIP_STATE);
		}
	}
}
