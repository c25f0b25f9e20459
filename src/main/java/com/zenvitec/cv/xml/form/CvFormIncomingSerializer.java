/*
 * Rebuilds a model tree from the generic serializer XML. parseModelElement creates or reuses a
 * model for each model element, then walks its children and then its properties. parsePropElement
 * and parseItemElement turn each property or array item into a string, a Double, a list, a nested
 * model or a reference. Every model with an id is recorded in m_modelMap, and model-reference
 * entries look it up there. A reference therefore resolves only to a model this instance has
 * already parsed. Because children are parsed before properties, a property can refer to a child.
 */
package com.zenvitec.cv.xml.form;

import com.zenvitec.cm.CmLog;
import com.zenvitec.cm.CmUtils;
import com.zenvitec.cv.xml.CvDirectoryConvertContext;
import com.zenvitec.cv.xml.XmlUtils;
import com.zenvitec.df.model.IModel;
import com.zenvitec.df.model.IModelManager;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

import org.w3c.dom.Element;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;

public class CvFormIncomingSerializer
{
	/**
	 * Maps id attribute values to the models built from them. The map is never cleared, and a
	 * later model with the same id replaces the earlier entry.
	 */
	HashMap<String, IModel> m_modelMap = new HashMap<String,IModel>();

	public IModel parseModelElement(Element modelElem, IModel newObj, IModelManager mgr, CvDirectoryConvertContext xml_ctx)
	{
		// An element whose local name is not model yields null; the recursive callers then log a
		// warning.
		if ("model".equals(modelElem.getLocalName()) == false) { return null; }

		String modelType = modelElem.getAttribute("type");
		if (modelType == null) { return null; }

		IModel obj;

		// When a target model is supplied, its own type is kept and a differing serialized type is
		// stored in the !type meta property. Otherwise the manager creates a new model of the
		// serialized type.
		if (newObj != null)
		{
			obj = newObj;
			if (obj.getModelType().equals(modelType) == false)
			{
				obj.setProperty("!type", modelType);
			}
		}
		else
		{
			obj = mgr.newModel(modelType);
		}

		String version = modelElem.getAttribute("version");
		// 0 is the fallback passed to toInt for a version that does not parse.
		if (version != null) { obj.setVersion(CmUtils.toInt(version, 0)); }

		String modelID = modelElem.getAttribute("id");
		// The model is registered before its children and properties are parsed, so references
		// inside them to this model already resolve.
		if (modelID != null) { m_modelMap.put(modelID, obj); }

		NodeList children = XmlUtils.Incoming.listChildElementsByName(modelElem, "children", "http://xmlns.zenvitec.com/noteanytime/serializer/1.0");
		if (children != null && children.getLength() > 0)
		{
			// Only the first children element is read; any further ones are ignored.
			Element childElems = (Element)children.item(0);
			NodeList childItems = XmlUtils.Incoming.listChildElementsByName(childElems, "model", "http://xmlns.zenvitec.com/noteanytime/serializer/1.0");
			int count = childItems.getLength();
			for (int i = 0; i < count; ++i)
			{
				IModel child = parseModelElement((Element)childItems.item(i), null, mgr, xml_ctx);
				if (child != null)
				{
					// Invalid children are logged and dropped, unlike array items, which get a
					// blank placeholder.
					obj.add(child);
				}
				else
				{
					CmLog.warn("Model XML Element invalid.");
				}
			}
		}

		NodeList properties = XmlUtils.Incoming.listChildElementsByName(modelElem, "properties", "http://xmlns.zenvitec.com/noteanytime/serializer/1.0");
		if (properties != null && properties.getLength() > 0)
		{
			Element propertyElems = (Element)properties.item(0);
			NodeList props = XmlUtils.Incoming.listChildElementsByName(propertyElems, "property", "http://xmlns.zenvitec.com/noteanytime/serializer/1.0");
			if (props != null && props.getLength() > 0)
			{
				int count = props.getLength();
				for (int i = 0; i < count; ++i)
				{
					parsePropElement((Element)props.item(i), obj, xml_ctx);
				}
			}
		}

		return obj;
	}

	private void parsePropElement(Element propElem, IModel obj, CvDirectoryConvertContext xml_ctx)
	{
		String name = propElem.getAttribute("name");
		if (name == null) { return; }

		String type = propElem.getAttribute("type");
		if (type == null) { return; }

		// A model-typed property uses only the first nested model element, and that child is
		// created through the owning model's manager.
		if ("model".equals(type))
		{
			IModelManager mgr = obj.getModelManager();
			NodeList models = XmlUtils.Incoming.listChildElementsByName(propElem, "model", "http://xmlns.zenvitec.com/noteanytime/serializer/1.0");
			if (models.getLength() > 0)
			{
				Element model = (Element)models.item(0);
				IModel child = parseModelElement(model, null, mgr, xml_ctx);
				if (child != null)
				{
					obj.setProperty(name, child);
				}
				else
				{
					CmLog.warn("Model XML Element invalid.");
				}
			}
		}
		else if ("model-reference".equals(type))
		{
			NodeList refs = XmlUtils.Incoming.listChildElementsByName(propElem, "model-reference", "http://xmlns.zenvitec.com/noteanytime/serializer/1.0");
			int count = refs.getLength();
			// Each reference sets the same property in turn, so with several references the last
			// one wins. An id not yet in the map passes null to setProperty.
			for (int i = 0; i < count; ++i)
			{
				Element ref = (Element)refs.item(i);
				String modelID = ref.getAttribute("id");

				if (modelID != null)
				{
					IModel mdl = m_modelMap.get(modelID);
					obj.setProperty(name, mdl);
				}
			}
		}
		else if ("string".equals(type))
		{
			String val = "";

			// Text comes from the first child node only; an element with no children gives the
			// empty string.
			Node xnode = propElem.getFirstChild();
			Object oval;
			if (xnode != null && (oval = xnode.getNodeValue()) != null) { val = oval.toString(); }

			obj.setProperty(name, val);
		}
		else if ("number".equals(type))
		{
			String val = propElem.getAttribute("value");
			if (val == null) { return; }

			// Numbers are always stored as Double, so a value written as 3 comes back as 3.0, and
			// text that does not parse becomes 0.
			obj.setProperty(name, CmUtils.toDouble(val, 0));
		}
		else if ("array".equals(type))
		{
			NodeList items = XmlUtils.Incoming.listChildElementsByName(propElem, "item", "http://xmlns.zenvitec.com/noteanytime/serializer/1.0");
			// An array with no item elements leaves the property unset instead of storing an empty
			// list.
			if (items.getLength() > 0)
			{
				ArrayList<Object> list = new ArrayList<Object>();

				int count = items.getLength();
				for (int i = 0; i < count; ++i)
				{
					Element item = (Element)items.item(i);
					parseItemElement(item, list, obj.getModelManager(), xml_ctx);
				}

				obj.setProperty(name, list);
			}
		}
	}

	/**
	 * Appends one value per item element, with these exceptions: a model item adds one entry per
	 * nested model element, an empty array adds nothing, and an unknown type adds nothing. A
	 * failed model or reference appends a blank model so that the positions of later entries are
	 * kept.
	 */
	private void parseItemElement(Element itemElem, List<Object> array, IModelManager mgr, CvDirectoryConvertContext xml_ctx)
	{
		String type = itemElem.getAttribute("type");
		if (type == null) { return; }

		if ("model".equals(type))
		{
			NodeList models = XmlUtils.Incoming.listChildElementsByName(itemElem, "model", "http://xmlns.zenvitec.com/noteanytime/serializer/1.0");
			if (models.getLength() > 0)
			{
				int count = models.getLength();
				for (int i = 0; i < count; ++i)
				{
					Element model = (Element)models.item(i);
					IModel child = parseModelElement(model, null, mgr, xml_ctx);
					if (child != null)
					{
						array.add(child);
					}
					else
					{
						CmLog.warn("Model XML Element invalid.");
						array.add(mgr.newModel("blank"));
					}
				}
			}
			else
			{
				CmLog.warn("Model XML Element invalid.");
				array.add(mgr.newModel("blank"));
			}
		}
		else if ("model-reference".equals(type))
		{
			NodeList refs = XmlUtils.Incoming.listChildElementsByName(itemElem, "model-reference", "http://xmlns.zenvitec.com/noteanytime/serializer/1.0");
			if (refs.getLength() > 0)
			{
				Element ref = (Element)refs.item(0);
				String modelID = ref.getAttribute("id");

				if (modelID != null)
				{
					// An id missing from the map appends null here rather than a blank model.
					IModel mdl = m_modelMap.get(modelID);

					array.add(mdl);
				}
				else
				{
					CmLog.warn("Reference Model not exist.");
					array.add(mgr.newModel("blank"));
				}
			}
			else
			{
				CmLog.warn("Reference Model XML Element not exist.");
				array.add(mgr.newModel("blank"));
			}
		}
		else if ("string".equals(type))
		{
			String val = "";

			Node xnode = itemElem.getFirstChild();
			Object oval;
			if (xnode != null && (oval = xnode.getNodeValue()) != null) { val = oval.toString(); }

			array.add(val);
		}
		else if ("number".equals(type))
		{
			String val = itemElem.getAttribute("value");
			if (val != null)
			{
				array.add(CmUtils.toDouble(val, 0.));
			}
			else
			{
				CmLog.warn("value attribute no exist.");
				array.add(0);
			}
		}
		else if ("array".equals(type))
		{
			NodeList items = XmlUtils.Incoming.listChildElementsByName(itemElem, "item", "http://xmlns.zenvitec.com/noteanytime/serializer/1.0");
			// Nested arrays recurse with the same manager and list handling, so items can nest to
			// any depth.
			if (items.getLength() > 0)
			{
				ArrayList<Object> newArray = new ArrayList<Object>();;

				int count = items.getLength();
				for (int i = 0; i < count; ++i)
				{
					Element item = (Element)items.item(i);
					parseItemElement(item, newArray, mgr, xml_ctx);
				}

				array.add(newArray);
			}
		}
		else
		{
			// This branch also catches the unknown type that the outgoing serializer writes for
			// null and unsupported values, so those are logged and skipped.
			CmLog.warn("Unknown property type type:"+type);
		}
	}
}
