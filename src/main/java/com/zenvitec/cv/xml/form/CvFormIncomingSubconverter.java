/*
 * Reads a form XML file into an existing model. accept lets a directory context fill the item for
 * the $bgform key. convert loads the file, finds the root model element in the serializer
 * namespace, and has a fresh CvFormIncomingSerializer populate item.model in place.
 */
package com.zenvitec.cv.xml.form;

import com.zenvitec.cm.CmUtils;
import com.zenvitec.cv.CvConvertItem;
import com.zenvitec.cv.ICvSubconverter;
import com.zenvitec.cv.xml.CvDirectoryConvertContext;
import com.zenvitec.cv.xml.XmlUtils;

import java.io.File;

import org.w3c.dom.Document;
import org.w3c.dom.Element;

public class CvFormIncomingSubconverter implements ICvSubconverter
{
	public boolean accept(CvConvertItem item)
	{
		CvDirectoryConvertContext xml_ctx = CmUtils.as(item.context, CvDirectoryConvertContext.class);
		if (xml_ctx == null) { return false; }

		xml_ctx.fillIncomingItem(item, "$bgform");
		return true;
	}

	public void convert(CvConvertItem item)
	{
		CvDirectoryConvertContext xml_ctx = (CvDirectoryConvertContext)item.context;

		File file_path = xml_ctx.makeExternalFilePath(item.externalRef, false);
		Document doc = XmlUtils.loadXMLFile(file_path);

		Element model_elem = XmlUtils.Incoming.getChildElementByName(doc, "model", "http://xmlns.zenvitec.com/noteanytime/serializer/1.0");
		// A file without that root element is skipped silently, whereas the flip converter throws
		// in the same case.
		if (model_elem == null) { return; }

		// A new serializer for each file keeps id lookups from mixing models of different files.
		CvFormIncomingSerializer ser = new CvFormIncomingSerializer();
		ser.parseModelElement(model_elem, item.model, item.model.getModelManager(), xml_ctx);
	}

	public String getKey()
	{
		return "form";
	}
}
