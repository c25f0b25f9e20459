/*
 * Reads a value-list XML file into a model, with subclasses supplying the file prefix, model type,
 * model version and namespace. accept binds the item to a directory context for the subclass model
 * type. convert loads the file at the item's external path, finds the value-list element, stamps
 * the model version and stores each keyed child as a property. parseValue turns each child into a
 * string, an int or double, a boolean, a list, a map or null, recursing through lists and maps. An
 * unreadable value throws ParseValueException, which is caught around every parseValue call, so
 * only that entry is dropped and the rest of the file still loads.
 */
package com.zenvitec.cv.xml.valuelist;

import com.zenvitec.cm.CmException;
import com.zenvitec.cm.CmUtils;
import com.zenvitec.cv.CvConvertItem;
import com.zenvitec.cv.ICvSubconverter;
import com.zenvitec.cv.xml.CvDirectoryConvertContext;
import com.zenvitec.cv.xml.XmlUtils;
import com.zenvitec.df.model.IModel;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.w3c.dom.Element;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;

public abstract class CvValueListIncomingSubconverter
implements ICvSubconverter
{
// Type
    class ParseValueException extends RuntimeException
    {
        /**
         * Carries no message or cause; within this class it is thrown only by parseValue, as a
         * signal that the current value element cannot be read and should be skipped.
         */
        public ParseValueException()
        {
        }

        /**
         * Prints just the bare name, so a logged instance shows neither the outer class nor a
         * message.
         */
        @Override
        public String toString()
        {
            return "ParseValueException";
        }

    }

// Implements ICvSubconverter
    @Override
    public boolean accept(CvConvertItem item)
    {
        // A context of any other type makes this subconverter decline the item; convert depends on
        // this check because it casts the context directly.
        CvDirectoryConvertContext context = CmUtils.as(item.context, CvDirectoryConvertContext.class);
        if (context == null) {
            return false;
        }
        // The item is filled for the model type chosen by the subclass.
        context.fillIncomingItem(item, targetModelType());
        return true;
    }

    @Override
    public void convert(CvConvertItem item)
    {
        // Only valid for items that accept returned true for; any other context type would fail
        // here with a ClassCastException.
        CvDirectoryConvertContext context = (CvDirectoryConvertContext)item.context;
        // The false flag marks the path as one being read, where the outgoing counterpart passes
        // true. A file without a value-list element in the subclass namespace is rejected with
        // CV0049 instead of producing an empty model.
        Element valueListElem = XmlUtils.Incoming.getChildElementByName(
                XmlUtils.loadXMLFile(context.makeExternalFilePath(item.externalRef, false)), "value-list", namespaceURI());
        if (valueListElem == null) {
            throw new CmException("CV0049", "invalid file.");
        }
        parseValueListElement(valueListElem, item.model, context);
    }

    @Override
    public String getKey()
    {
        // The incoming side is keyed by file prefix, while the outgoing counterpart is keyed by
        // model type.
        return targetFilePrefix();
    }

// Apis For Subclass
    public abstract String targetFilePrefix();
    public abstract String targetModelType();
    public abstract int targetModelVersion();

    public abstract String namespaceURI();

// Utils
    private void parseValueListElement(Element valueListElem, IModel valueModel, CvDirectoryConvertContext context)
    {
        // The version is set before any child is read, so even a value-list with no children
        // yields a versioned model.
        valueModel.setVersion(targetModelVersion());

        parseChildValues(valueListElem, valueModel, context);
    }

    /**
     * Only element children are visited, so whitespace and text between value elements are
     * ignored; each element goes through parseValueElement and becomes one property of
     * parentModel.
     */
    protected void parseChildValues(Element valueListElem, IModel parentModel, CvDirectoryConvertContext context)
    {
        NodeList list = valueListElem.getChildNodes();
        if (list != null) {
            int length = list.getLength();
            for (int i = 0; i < length; i++) {
                Node node = list.item(i);
                if (node != null && node instanceof Element) {
                    Element elem = (Element)node;
                    parseValueElement(elem, parentModel, context);
                }
            }
        }
    }

    /**
     * Decides between int and double for number-value: "42" parses and becomes an Integer, while
     * "4.5" or "3000000000" (beyond int range) fail parseInt and are read as double. Catching
     * Throwable means any parse failure counts as "not an integer".
     */
    private boolean isInteger(String str)
    {
        try {
            Integer.parseInt(str);
        } catch (Throwable e) {
            return false;
        }
        return true;
    }

    protected void parseValueElement(Element valueElem, IModel parentModel, CvDirectoryConvertContext context)
    {
        String key = valueElem.getAttribute("key");
        if (key == null) {
            return;
        }

        // A ParseValueException leaves the property unset, so one bad value does not abort the
        // file; a null-value element, by contrast, does set the property, to null.
        try {
            Object value = parseValue(valueElem);
            parentModel.setPropertyWithObject(key, value);
        } catch (ParseValueException e) {
            // unsupport value.
        }
    }

    private Object parseValue(Element valueElem)
    {
        // Dispatch uses the local name, so the namespace prefix written in the file does not
        // affect which branch is taken.
        String tagName = valueElem.getLocalName();
        Object result = null;
        if (tagName.equals("string-value")) {
            String value = valueElem.getAttribute("value");
            // When XmlUtils.isEmpty accepts the value attribute, the element counts as unreadable
            // and the caller skips it instead of storing a value.
            if (XmlUtils.isEmpty(value)) {
                throw new ParseValueException();
            }
            result = value;

        } else if (tagName.equals("number-value")) {
            String number = valueElem.getAttribute("value");
            if (XmlUtils.isEmpty(number)) {
                throw new ParseValueException();
            }
            // For example, value="7" yields Integer 7 and value="7.25" yields Double 7.25.
            if (isInteger(number)) {
                result = CmUtils.toInt(number);
            } else {
                result = CmUtils.toDouble(number);
            }

        } else if (tagName.equals("boolean-value")) {
            String value = valueElem.getAttribute("value");
            if (XmlUtils.isEmpty(value)) {
                throw new ParseValueException();
            }
            // The text is converted by CmUtils.toBool; only the empty case is rejected beforehand.
            result = CmUtils.toBool(value);

        } else if (tagName.equals("array-value")) {
            // Items have no keys and keep document order. An unreadable item is dropped and later
            // items move up, so a list of 1, an unknown tag and 3 is read as [1, 3].
            NodeList list = valueElem.getChildNodes();
            if (list != null) {
                List<Object> array = new ArrayList<Object>(list.getLength());
                int length = list.getLength();
                for (int i = 0; i < length; i++) {
                    Node node = list.item(i);
                    if (node != null && node instanceof Element) {
                        Element elem = (Element)node;
                        try {
                            Object value = parseValue(elem);
                            array.add(value);
                        } catch (ParseValueException e) {
                            // unsupport value
                        }
                    }
                }
                result = array;
            }

        } else if (tagName.equals("map-value")) {
            NodeList list = valueElem.getChildNodes();
            if (list != null) {
                // Each child's key attribute becomes the map key. A repeated key keeps the later
                // value, because HashMap.put overwrites, and the document order of entries is not
                // kept.
                Map<String,Object> map = new HashMap<String,Object>(list.getLength());
                int length = list.getLength();
                for (int i = 0; i < length; i++) {
                    Node node = list.item(i);
                    if (node != null && node instanceof Element) {
                        Element childElem = (Element)node;
                        String key = childElem.getAttribute("key");
                        if (key == null) {
                            continue;
                        }
                        try {
                            Object value = parseValue(childElem);
                            map.put(key, value);
                        } catch (ParseValueException e) {
                            // unsupport value
                        }
                    }
                }
                result = map;
            }

        } else if (tagName.equals("null-value")) {
            // This tag is a marker for null value.
            result = null;

        } else {
            // unsupport other tags.
            throw new ParseValueException();
        }
        return result;
    }
}
