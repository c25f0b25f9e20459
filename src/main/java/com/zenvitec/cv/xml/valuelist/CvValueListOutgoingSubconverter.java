/*
 * Writes a model out as a value-list XML file, the reverse of the incoming value-list
 * subconverter, with subclasses supplying prefix, extension, model type and namespace. accept
 * binds the item to a directory context with the subclass file prefix and extension. convert
 * builds a fresh DOM document whose value-list root, in the subclass namespace, holds one keyed
 * element per model property, then saves it to the item's external path. generateValueElement maps
 * null, Number, Boolean, String, List and Map to the matching *-value elements, recursing into
 * lists and maps. Values of any other type produce no element and are left out of the file.
 */
package com.zenvitec.cv.xml.valuelist;

import com.zenvitec.cm.CmUtils;
import com.zenvitec.cv.CvConvertItem;
import com.zenvitec.cv.ICvSubconverter;
import com.zenvitec.cv.xml.CvDirectoryConvertContext;
import com.zenvitec.cv.xml.XmlUtils;
import com.zenvitec.df.model.IModel;

import java.util.List;
import java.util.Map;
import java.util.Set;

import org.w3c.dom.Document;
import org.w3c.dom.Element;

public abstract class CvValueListOutgoingSubconverter
implements ICvSubconverter
{
// Implements ICvSubconverter
    @Override
    public boolean accept(CvConvertItem item)
    {
        CvDirectoryConvertContext context = CmUtils.as(item.context, CvDirectoryConvertContext.class);
        if (context == null) {
            return false;
        }
        // The output file name is formed from the subclass prefix and extension.
        context.fillOutgoingItem(item, targetFilePrefix(), targetExtension());
        return true;
    }

    @Override
    public void convert(CvConvertItem item)
    {
        // Relies on accept having returned true for this item, since the context is cast without a
        // check.
        CvDirectoryConvertContext context = (CvDirectoryConvertContext)item.context;
        Document document = XmlUtils.newDocument();
        generateValueListElement(document, item.model, context);
        // The true flag marks the path as one being written, where the incoming side passes false.
        XmlUtils.saveXMLFile(document, context.makeExternalFilePath(item.externalRef, true));
    }

    @Override
    public String getKey()
    {
        // Keyed by model type, the mirror of the incoming side, which is keyed by file prefix.
        return targetModelType();
    }

// Apis For Subclass
    public abstract String targetFilePrefix();
    public abstract String targetExtension();
    public abstract String targetModelType();
    public abstract String namespaceURI();
    public String namespacePrefix() { return ""; }

// Utils
    private void generateValueListElement(Document doc, IModel valueListModel, CvDirectoryConvertContext context)
    {
        // The root is filled while still detached and attached to the document only afterwards;
        // children can still be created because addChildValues gets the document from the root's
        // owner, which createElementNS sets.
        Element valueListElem = doc.createElementNS(namespaceURI(), "value-list");
        addChildValues(valueListElem, valueListModel, context);
        doc.appendChild(valueListElem);
    }

    protected void addChildValues(Element parentElem, IModel parentModel, CvDirectoryConvertContext context)
    {
        // Elements are written in the order the model returns its property names, and a null name
        // list leaves the root empty.
        List<String> keys = parentModel.getAllPropertyNames();
        if (keys != null) {
            Document doc = parentElem.getOwnerDocument();

            for (String key : keys) {
                // skip internal keys.
                char firstChar = key.charAt(0);
                // Names starting with '!' stay out of the file, e.g. "!state" is skipped while
                // "state" is written.
                if (firstChar == '!') {
                    continue;
                }
                Object value = parentModel.getPropertyAsObject(key);
                Element valueElem = generateValueElement(doc, value, key, context);
                if (valueElem != null) {
                    parentElem.appendChild(valueElem);
                }
            }
        }
    }

    /**
     * Adds the key attribute to the element built by the keyless overload; when that overload
     * returns null, nothing is tagged and the caller writes nothing for this property.
     */
    protected Element generateValueElement(Document doc, Object value, String key, CvDirectoryConvertContext context)
    {
        Element valueElem = generateValueElement(doc, value, context);
        if (valueElem != null) {
            valueElem.setAttribute("key", key);
        }
        return valueElem;
    }

    @SuppressWarnings("unchecked")
    protected Element generateValueElement(Document doc, Object value, CvDirectoryConvertContext context)
    {
        Element valueElem = null;

        if (value == null) {
            // Read back by the incoming side as a property explicitly set to null.
            valueElem = doc.createElementNS(namespaceURI(), "null-value");

        } else if (value instanceof Number) {
            valueElem = doc.createElementNS(namespaceURI(), "number-value");
            // Any Number subtype goes through CmUtils.toString. The reader picks int when parseInt
            // succeeds and double otherwise, so a Long above int range comes back as a Double.
            valueElem.setAttribute("value", CmUtils.toString(value));

        } else if (value instanceof Boolean) {
            valueElem = doc.createElementNS(namespaceURI(), "boolean-value");
            // Always the lowercase literals "true" or "false".
            valueElem.setAttribute("value", (Boolean)value ? "true" : "false");

        } else if (value instanceof String) {
            valueElem = doc.createElementNS(namespaceURI(), "string-value");
            valueElem.setAttribute("value", (String)value);

        } else if (value instanceof List) {
            // Items are written without keys; an item of an unsupported type yields null and is
            // left out, so the written list can be shorter than the model's.
            valueElem = doc.createElementNS(namespaceURI(), "array-value");
            List<Object> list = (List<Object>)value;
            for (Object item : list) {
                Element itemElem = generateValueElement(doc, item, context);
                if (itemElem != null) {
                    valueElem.appendChild(itemElem);
                }
            }

        } else if (value instanceof Map) {
            valueElem = doc.createElementNS(namespaceURI(), "map-value");
            // Entries follow the map's own iteration order, and each child gets its entry key as
            // the key attribute.
            Map<String,Object> document = (Map<String,Object>)value;
            Set<Map.Entry<String,Object>> set = document.entrySet();
            for (Map.Entry<String,Object> entry : set) {
                Object propertyValue = entry.getValue();
                Element childElem = generateValueElement(doc, propertyValue, context);
                if (childElem != null) {
                    childElem.setAttribute("key", entry.getKey());
                    valueElem.appendChild(childElem);
                }
            }
        } else {
            // unsupport type.
        }
        return valueElem;
    }

}
