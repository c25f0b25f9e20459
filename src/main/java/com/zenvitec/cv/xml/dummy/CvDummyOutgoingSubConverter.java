/*
 * Exports a "$dummy" model. accept takes any item in a directory context and passes the dummy
 * prefix and xml extension to fillOutgoingItem. convert builds a document whose dummy root holds
 * the model's geometric properties and one unit element per child; each child is exported through
 * the context's converter. The document is then saved to the item's external path.
 */
package com.zenvitec.cv.xml.dummy;

import com.zenvitec.cm.CmUtils;
import com.zenvitec.cv.CvConvertItem;
import com.zenvitec.cv.CvConverterUtils;
import com.zenvitec.cv.ICvSubconverter;
import com.zenvitec.cv.xml.CvDirectoryConvertContext;
import com.zenvitec.cv.xml.XmlUtils;
import com.zenvitec.df.model.IModel;

import org.w3c.dom.Document;
import org.w3c.dom.Element;

/**
 * Writes a dummy unit (placeholder frame) as a dummy XML file: its geometric props and a reference
 * to each child unit's file.
 */
public class CvDummyOutgoingSubConverter implements ICvSubconverter
{
	public boolean accept(CvConvertItem item)
	{
		CvDirectoryConvertContext xml_ctx = CmUtils.as(item.context, CvDirectoryConvertContext.class);
		if (xml_ctx == null) { return false; }

		xml_ctx.fillOutgoingItem(item, CvDummyDef.FILE_PREFIX, CvDummyDef.FILE_EXTENSION);
		return true;
	}

	public void convert(CvConvertItem item)
	{
		CvDirectoryConvertContext xml_ctx = (CvDirectoryConvertContext)item.context;

		Document doc = XmlUtils.newDocument();
		Element elem = doc.createElementNS(CvDummyDef.NAMESPACE_URI, CvDummyDef.ELEMENT_DUMMY);
		CvConverterUtils.generateGeometricPropsElementFromModel(elem, item.model, CvDummyDef.NAMESPACE_URI);

		// the units put into the frame are written by their own subconverters
		for (IModel child = item.model.getFirstChild(); child != null; child = child.getNextSibling())
		{
			Element unit_elem = XmlUtils.Outgoing.addElement(elem, CvDummyDef.ELEMENT_UNIT, CvDummyDef.NAMESPACE_URI);
			// When a child's export returns no reference, its unit element stays without a ref and
			// the reader skips it.
			XmlUtils.Outgoing.addRefAttribute(unit_elem, child, xml_ctx, CvDummyDef.ATTR_REF);
		}
		// The root is attached only once it is complete; a Document accepts a single element
		// child.
		doc.appendChild(elem);

		XmlUtils.saveXMLFile(doc, xml_ctx.makeExternalFilePath(item.externalRef, true));
	}

	public String getKey()
	{
		return "$dummy";
	}
}
