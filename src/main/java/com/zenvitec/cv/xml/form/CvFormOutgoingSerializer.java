/*
 * Turns a model tree into the generic serializer XML that CvFormIncomingSerializer reads back.
 * serializeModel writes the type, version and id attributes, then a properties element holding
 * each non-meta property, then a children element holding each child model serialized recursively.
 * serializeValue picks the type attribute from the Java class of the value. It writes models whose
 * type starts with $ as references and other models inline, and it recurses through lists.
 */
package com.zenvitec.cv.xml.form;

import com.zenvitec.cm.CmUtils;
import com.zenvitec.cv.xml.CvDirectoryConvertContext;
import com.zenvitec.df.model.IModel;

import java.util.List;

import org.w3c.dom.Document;
import org.w3c.dom.Element;

public class CvFormOutgoingSerializer
{
	public Element serializeModel(Document doc, IModel model, CvDirectoryConvertContext xml_ctx)
	{
		Element model_elem = doc.createElementNS("http://xmlns.zenvitec.com/noteanytime/serializer/1.0", "model");
		model_elem.setAttribute("type",    model.getModelType());
		// Version and id are written for every model, so the reader can restore the version and
		// register the id for references.
		model_elem.setAttribute("version", CmUtils.toString(model.getVersion()));
		model_elem.setAttribute("id",      CmUtils.toString(model.getModelID()));

		List<String> propNames = model.getAllPropertyNames();
		if (propNames.size() > 0)
		{
			Element properties_elem = null;

			for (String propName : propNames)
			{
				// Names starting with ! are skipped, so the !type meta property set by the reader
				// is never written back.
				if (propName.startsWith("!")) { continue; } // skip meta property

				// The properties element is created lazily, so a model whose properties are all
				// meta ones gets no properties element.
				if (properties_elem == null) { properties_elem = doc.createElementNS("http://xmlns.zenvitec.com/noteanytime/serializer/1.0", "properties"); }

				Object obj = model.getPropertyAsObject(propName);
				Element prop_elem = doc.createElementNS("http://xmlns.zenvitec.com/noteanytime/serializer/1.0", "property");
				prop_elem.setAttribute("name", propName);
				serializeValue(obj, prop_elem, xml_ctx);
				properties_elem.appendChild(prop_elem);
			}
			if (properties_elem != null)
			{
				model_elem.appendChild(properties_elem);
			}
		}

		List<IModel> modelList = model.getChildModels();
		// Children are written after the properties here, but the reader looks elements up by name
		// and parses children first either way.
		if (modelList.size() > 0)
		{
			Element children_elem = doc.createElementNS("http://xmlns.zenvitec.com/noteanytime/serializer/1.0", "children");
			for (IModel mdl : modelList)
			{
				children_elem.appendChild(serializeModel(doc, mdl, xml_ctx));
			}
			model_elem.appendChild(children_elem);
		}

		return model_elem;
	}

	/**
	 * A reference carries type, version and id, but the reader uses only id. It resolves only if a
	 * model with that id was parsed earlier by the same serializer instance.
	 */
	private Element serializeModelRef(Document doc, IModel model, CvDirectoryConvertContext xml_ctx)
	{
		Element model_elem = doc.createElementNS("http://xmlns.zenvitec.com/noteanytime/serializer/1.0", "model-reference");

		model_elem.setAttribute("type",    model.getModelType());
		model_elem.setAttribute("version", CmUtils.toString(model.getVersion()));
		model_elem.setAttribute("id",      CmUtils.toString(model.getModelID()));

		return model_elem;
	}

	private void serializeValue(Object obj, Element parent_elem,  CvDirectoryConvertContext xml_ctx)
	{
		if (obj instanceof IModel)
		{
			IModel mdl = (IModel)obj;

			// Example: a property holding a model of type $bgform becomes a model-reference
			// element, while a model of any type without the $ prefix is written in full.
			if (mdl.getModelType().startsWith("$"))
			{
				parent_elem.setAttribute("type", "model-reference");
				parent_elem.appendChild(serializeModelRef(parent_elem.getOwnerDocument(), mdl, xml_ctx));
			}
			else
			{
				parent_elem.setAttribute("type", "model");
				parent_elem.appendChild(serializeModel(parent_elem.getOwnerDocument(), mdl, xml_ctx));
			}
		}
		else if (obj instanceof String)
		{
			parent_elem.setAttribute("type", "string");
			parent_elem.appendChild(parent_elem.getOwnerDocument().createTextNode((String)obj));
		}
		else if (obj instanceof Integer || obj instanceof Double || obj instanceof Float)
		{
			parent_elem.setAttribute("type", "number");
			parent_elem.setAttribute("value", CmUtils.toString(obj));
		}
		else if (obj instanceof List)
		{
			List<?> arr = (List<?>)obj;
			parent_elem.setAttribute("type", "array");
			// size is informational; the reader counts item elements instead.
			parent_elem.setAttribute("size", CmUtils.toString(arr.size()));
			for (Object o : arr)
			{
				Element item_elem = parent_elem.getOwnerDocument().createElementNS("http://xmlns.zenvitec.com/noteanytime/serializer/1.0", "item");
				serializeValue(o, item_elem, xml_ctx);
				parent_elem.appendChild(item_elem);
			}
		}
		else
		{
			// A null value is written as unknown without a detail attribute.
			parent_elem.setAttribute("type", "unknown");
			if (obj != null) { parent_elem.setAttribute("detail", obj.getClass().getName()); }
		}
	}
}
