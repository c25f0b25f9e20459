/*
 * Writes an item's model to a form XML file. accept lets a directory context name the output with
 * the form prefix and the xml extension. convert serializes the whole model tree with
 * CvFormOutgoingSerializer as the root element of a new document, then saves it to the item's
 * external path.
 */
package com.zenvitec.cv.xml.form;

import com.zenvitec.cm.CmUtils;
import com.zenvitec.cv.CvConvertItem;
import com.zenvitec.cv.ICvSubconverter;
import com.zenvitec.cv.xml.CvDirectoryConvertContext;
import com.zenvitec.cv.xml.XmlUtils;
import com.zenvitec.df.model.IModel;

import org.w3c.dom.Document;

public class CvFormOutgoingSubconverter implements ICvSubconverter
{
	@Override
	public boolean accept(CvConvertItem item)
	{
		CvDirectoryConvertContext xml_ctx = CmUtils.as(item.context, CvDirectoryConvertContext.class);
		if (xml_ctx == null) { return false; }

		xml_ctx.fillOutgoingItem(item, "form", "xml");
		return true;
	}

	@Override
	public void convert(CvConvertItem item)
	{
		CvDirectoryConvertContext xml_ctx = (CvDirectoryConvertContext)item.context;

		Document doc = XmlUtils.newDocument();

		IModel obj = item.model;
		CvFormOutgoingSerializer ser = new CvFormOutgoingSerializer();
		doc.appendChild(ser.serializeModel(doc, obj, xml_ctx));

		XmlUtils.saveXMLFile(doc, xml_ctx.makeExternalFilePath(item.externalRef, true));
	}

	@Override
	public String getKey()
	{
		// $bgform is the same key the incoming form converter passes to fillIncomingItem.
		return "$bgform";
	}
}
