/*
 * Imports a dummy file. accept claims any item in a directory context and passes the "$dummy" key
 * to fillIncomingItem. convert then loads the referenced file, requires the dummy root element,
 * reads the geometric properties, and imports each unit's referenced file through the context's
 * converter. The resulting models are added to the item's model in file order.
 */
package com.zenvitec.cv.xml.dummy;

import com.zenvitec.cm.CmException;
import com.zenvitec.cm.CmUtils;
import com.zenvitec.cv.CvConvertItem;
import com.zenvitec.cv.CvConverterUtils;
import com.zenvitec.cv.ICvSubconverter;
import com.zenvitec.cv.xml.CvDirectoryConvertContext;
import com.zenvitec.cv.xml.XmlUtils;

import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.Node;

/**
 * Reads a dummy XML file back into a "$dummy" model, with the child units it refers to.
 */
public class CvDummyIncomingSubconverter implements ICvSubconverter
{
	public boolean accept(CvConvertItem item)
	{
		CvDirectoryConvertContext xml_ctx = CmUtils.as(item.context, CvDirectoryConvertContext.class);
		// Items from any other context type are left to other subconverters.
		if (xml_ctx == null) { return false; }

		xml_ctx.fillIncomingItem(item, "$dummy");
		return true;
	}

	public void convert(CvConvertItem item)
	{
		CvDirectoryConvertContext xml_ctx = (CvDirectoryConvertContext)item.context;

		Document doc = XmlUtils.loadXMLFile(xml_ctx.makeExternalFilePath(item.externalRef, false));
		Element elem = XmlUtils.Incoming.getChildElementByName(doc, CvDummyDef.ELEMENT_DUMMY, CvDummyDef.NAMESPACE_URI);
		if (elem == null) { throw new CmException("CV0029", "not a dummy data file."); }

		CvConverterUtils.parseGeometricPropsElementFromParent(elem, item.model, CvDummyDef.NAMESPACE_URI);

		XmlUtils.NodeListEx units = XmlUtils.Incoming.listChildElementsByNameEx(elem, CvDummyDef.ELEMENT_UNIT, CvDummyDef.NAMESPACE_URI);
		if (units != null)
		{
			for (Node unit : units)
			{
				String ref = ((Element)unit).getAttribute(CvDummyDef.ATTR_REF);
				// Units with an empty or missing ref are skipped, because getAttribute returns ""
				// for a missing attribute.
				if (!XmlUtils.isEmpty(ref))
				{
					item.model.add(xml_ctx.converter.importModels(ref, xml_ctx));
				}
			}
		}
	}

	public String getKey()
	{
		return CvDummyDef.FILE_PREFIX;
	}
}
