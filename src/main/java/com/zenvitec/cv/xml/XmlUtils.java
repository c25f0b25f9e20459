/*
 * Static DOM helpers shared by the XML subconverters. Documents come from namespace-aware builders
 * that refuse DTDs where the parser allows it, and any load or save failure is rethrown as a
 * CmException. Incoming reads attribute text back into model properties through parseInt,
 * parseDouble and parsePointArray, optionally passing each value through an IChecker. Outgoing
 * renders properties with valueToString, whose output those same parsers accept, so written values
 * read back. Child lookup compares local names and, when a namespace is given, namespace URIs, and
 * returns fixed lists built at call time.
 */
package com.zenvitec.cv.xml;

import android.graphics.PointF;

import com.zenvitec.cm.CmException;
import com.zenvitec.cm.CmLog;
import com.zenvitec.cm.PointArray;
import com.zenvitec.cv.CvConverterUtils;
import com.zenvitec.df.model.IModel;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.NoSuchElementException;

import javax.xml.parsers.DocumentBuilder;
import javax.xml.parsers.DocumentBuilderFactory;
import javax.xml.transform.OutputKeys;
import javax.xml.transform.Transformer;
import javax.xml.transform.TransformerFactory;
import javax.xml.transform.dom.DOMSource;
import javax.xml.transform.stream.StreamResult;

import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;

/**
 * DOM helpers for the XML converters: loading and saving documents, finding child elements by
 * local name and namespace, and copying values between model properties and attributes
 * (Incoming: XML to model, Outgoing: model to XML).
 */
public class XmlUtils
{
	/**
	 * Not instantiable; every member is static or a nested helper.
	 */
	private XmlUtils() {
	}

	//==== documents =============================================================================

	/**
	 * A new, empty, namespace-aware document.
	 */
	public static Document newDocument() {
		try {
			return newDocumentBuilder().newDocument();
		} catch (Exception e) {
			throw new CmException("CV0019", "cannot create xml document: " + e.getMessage(), e);
		}
	}

	/**
	 * Parses the file into a namespace-aware document. Failure to read or parse throws
	 * CmException CV0004.
	 */
	public static Document loadXMLFile(File file) {
		// Declared outside the try so the finally block can close it even when parse throws; it
		// stays null when opening the file fails, which closeQuietly skips.
		InputStream in = null;
		try {
			in = new BufferedInputStream(new FileInputStream(file));
			// A fresh builder is made for each call because DocumentBuilder instances are not safe
			// to share between threads.
			return newDocumentBuilder().parse(in);
		} catch (Exception e) {
			// Any exception, whether a missing file or malformed XML, is wrapped with the file
			// path and the cause's message.
			throw new CmException("CV0004", String.format("cannot load xml file %s: %s", file, e.getMessage()), e);
		} finally {
			closeQuietly(in);
		}
	}

	public static Document loadXMLFile(String filePath) {
		return loadXMLFile(new File(filePath));
	}

	/**
	 * Writes the document as UTF-8 with an XML declaration, replacing the file. Failure throws
	 * CmException CV0006.
	 */
	public static void saveXMLFile(Document doc, File file) {
		OutputStream out = null;
		try {
			// The default identity transformer copies the DOM tree as it is; only the output
			// properties set below shape the text.
			Transformer transformer = TransformerFactory.newInstance().newTransformer();
			transformer.setOutputProperty(OutputKeys.METHOD, "xml");
			transformer.setOutputProperty(OutputKeys.ENCODING, "UTF-8");
			transformer.setOutputProperty(OutputKeys.OMIT_XML_DECLARATION, "no");
			// Opened only after the transformer is configured, so a configuration error leaves an
			// existing file untouched; FileOutputStream truncates the file as soon as it opens.
			out = new BufferedOutputStream(new FileOutputStream(file));
			transformer.transform(new DOMSource(doc), new StreamResult(out));
			// Flushing inside the try makes a write error surface as CV0006; an error raised later
			// by close would only be logged by closeQuietly.
			out.flush();
		} catch (Exception e) {
			throw new CmException("CV0006", String.format("cannot save xml file %s: %s", file, e.getMessage()), e);
		} finally {
			closeQuietly(out);
		}
	}

	public static void saveXMLFile(Document doc, String filePath) {
		saveXMLFile(doc, new File(filePath));
	}

	/**
	 * Close errors are logged rather than thrown, so they never replace an exception already
	 * leaving the try block.
	 */
	private static void closeQuietly(java.io.Closeable closeable) {
		if (closeable != null) {
			try {
				closeable.close();
			} catch (Exception e) {
				CmLog.error(e);
			}
		}
	}

	/**
	 * Text containing only white space, such as " ", does not count as empty here; the number
	 * parsers trim afterwards.
	 */
	public static boolean isEmpty(String str) {
		return str == null || str.length() == 0;
	}

	private static DocumentBuilder newDocumentBuilder() throws Exception {
		DocumentBuilderFactory factory = DocumentBuilderFactory.newInstance();
		// Namespace awareness is needed because matches() compares getLocalName and
		// getNamespaceURI, which a non-aware parser leaves null.
		factory.setNamespaceAware(true);
		factory.setExpandEntityReferences(false);
		// Documents come from imported archives, so DTDs and external entities are refused where
		// the parser supports it.
		trySetFeature(factory, "http://apache.org/xml/features/disallow-doctype-decl", true);
		// Each feature is set in its own try, so a parser that rejects one of them still receives
		// the rest.
		trySetFeature(factory, "http://xml.org/sax/features/external-general-entities", false);
		trySetFeature(factory, "http://xml.org/sax/features/external-parameter-entities", false);
		return factory.newDocumentBuilder();
	}

	/**
	 * setFeature throws for a feature the parser does not know; the exception is swallowed and the
	 * builder is made without that restriction.
	 */
	private static void trySetFeature(DocumentBuilderFactory factory, String feature, boolean value) {
		try {
			factory.setFeature(feature, value);
		} catch (Exception e) {
			// not supported by this parser
		}
	}

	//==== value text ============================================================================

	/**
	 * Text of a model value as written to attributes: integral numbers without a fraction
	 * ("3", not "3.0"), booleans as "1"/"0", lists comma separated, point arrays as
	 * "x,y x,y ...".
	 */
	static String valueToString(Object value) {
		// Null passes through so that callers treat a missing value as "write nothing".
		if (value == null) {
			return null;
		}
		if (value instanceof String) {
			return (String)value;
		}
		if (value instanceof Boolean) {
			return ((Boolean)value) ? "1" : "0";
		}
		if (value instanceof Double || value instanceof Float) {
			double d = ((Number)value).doubleValue();
			// For example 3.0 and -0.0 give "3" and "0". Values such as 2.5, NaN (which never
			// equals its rint), the infinities and magnitudes from 1e15 up go to Double.toString,
			// so 1e15 gives "1.0E15"; the bound keeps the long cast exact.
			if (d == Math.rint(d) && !Double.isInfinite(d) && Math.abs(d) < 1e15) {
				return Long.toString((long)d);
			}
			return Double.toString(d);
		}
		if (value instanceof Number) {
			// Integer, Long and other Number types use their own toString, so 42 gives "42".
			return value.toString();
		}
		if (value instanceof PointArray) {
			return pointArrayToString((PointArray)value);
		}
		// Elements are rendered recursively and a null element becomes an empty piece: [1, null,
		// 2] gives "1,,2", which getAttributeAsIntList reads back as 1, null, 2.
		if (value instanceof List) {
			StringBuilder buf = new StringBuilder();
			for (Object element : (List<?>)value) {
				if (buf.length() > 0) {
					buf.append(",");
				}
				String s = valueToString(element);
				buf.append(s != null ? s : "");
			}
			return buf.toString();
		}
		return String.valueOf(value);
	}

	static String pointArrayToString(PointArray points) {
		StringBuilder buf = new StringBuilder();
		// Points (1, 2) and (0.5, 3) give "1,2 0.5,3", which parsePointArray reads back as the
		// same two points.
		int size = points.size();
		for (int i = 0; i < size; i++) {
			PointF p = points.get(i);
			if (i > 0) {
				buf.append(' ');
			}
			// Each float coordinate is widened to double first, so 0.1f is written as
			// "0.10000000149011612", while whole coordinates stay short, for example "1".
			buf.append(valueToString((double)p.x)).append(',').append(valueToString((double)p.y));
		}
		return buf.toString();
	}

	/**
	 * Reads numbers separated by commas and/or white space as x,y pairs. Returns null when a
	 * number does not parse or the count is odd.
	 */
	static PointArray parsePointArray(String text) {
		if (text == null) {
			return null;
		}
		String trimmed = text.trim();
		// Blank text is a valid empty array, which is different from null (absent attribute).
		if (trimmed.length() == 0) {
			return new PointArray(0);
		}
		// Commas and white space are interchangeable separators, so "1,2 3,4", "1 2 3 4" and "1,
		// 2,3 ,4" all give two points.
		String[] tokens = trimmed.split("[\\s,]+");
		// An odd count such as "1,2,3" cannot form pairs, so the whole text is rejected.
		if (tokens.length % 2 != 0) {
			return null;
		}
		PointArray points = new PointArray(tokens.length / 2);
		try {
			for (int i = 0; i < tokens.length; i += 2) {
				points.add(new PointF(Float.parseFloat(tokens[i]), Float.parseFloat(tokens[i + 1])));
			}
		} catch (NumberFormatException e) {
			return null;
		}
		return points;
	}

	static Integer parseInt(String text) {
		if (isEmpty(text)) {
			return null;
		}
		// Trimmed first, so " 7 " gives 7.
		String s = text.trim();
		try {
			return Integer.valueOf(s);
		} catch (NumberFormatException e) {
			// "3.0" written from a double property
			try {
				double d = Double.parseDouble(s);
				// "3.0" gives 3, while "3.5" (not whole) and "1e10" (beyond the int range) give
				// null.
				if (d == Math.rint(d) && d >= Integer.MIN_VALUE && d <= Integer.MAX_VALUE) {
					return (int)d;
				}
			} catch (NumberFormatException e2) {
				// fall through
			}
		}
		return null;
	}

	static Double parseDouble(String text) {
		if (isEmpty(text)) {
			return null;
		}
		try {
			// Double.valueOf also accepts exponent forms such as "1e3" and the words "NaN" and
			// "Infinity".
			return Double.valueOf(text.trim());
		} catch (NumberFormatException e) {
			return null;
		}
	}

	//==== NodeListEx ============================================================================

	/**
	 * A NodeList that can be used in for-each loops.
	 */
	public static class NodeListEx implements Iterable<Node>
	{
		/**
		 * Holds the given list rather than a copy, so iteration sees whatever the list reports at
		 * each step.
		 */
		public NodeListEx(NodeList list) {
			this.list = list;
		}

		public NodeList getList() {
			return list;
		}

		public int size() {
			return list.getLength();
		}

		public Node get(int index) {
			return list.item(index);
		}

		@Override
		public Iterator<Node> iterator() {
			// Each call starts a new cursor at 0 and rereads getLength on every hasNext, so
			// separate loops over one NodeListEx do not affect each other.
			return new Iterator<Node>() {
				private int index = 0;

				@Override
				public boolean hasNext() {
					return index < list.getLength();
				}

				@Override
				public Node next() {
					if (!hasNext()) {
						throw new NoSuchElementException();
					}
					return list.item(index++);
				}

				@Override
				public void remove() {
					// NodeList offers no removal, so remove is refused.
					throw new UnsupportedOperationException();
				}
			};
		}

		private final NodeList list;
	}

	/**
	 * A fixed list of nodes.
	 */
	static class ArrayNodeList implements NodeList
	{
		/**
		 * Holds the given list rather than copying it; listChildElementsByName passes a fresh
		 * ArrayList that it does not touch again.
		 */
		ArrayNodeList(List<Node> nodes) {
			this.nodes = nodes;
		}

		@Override
		public Node item(int index) {
			// An out-of-range index returns null instead of throwing, matching the DOM contract
			// for item().
			return (index >= 0 && index < nodes.size()) ? nodes.get(index) : null;
		}

		@Override
		public int getLength() {
			return nodes.size();
		}

		private final List<Node> nodes;
	}

	//==== Incoming (XML to model) ===============================================================

	public static class Incoming
	{
		private Incoming() {
		}

		/**
		 * Adjusts or rejects a value read from an attribute before it is stored. It is called
		 * with null when the attribute is missing or does not parse; returning null stores
		 * nothing.
		 */
		public interface IChecker<T>
		{
			T check(T value);
		}

		/**
		 * Makes a list item from one comma-separated piece of text.
		 */
		public interface IObjectGenerator
		{
			Object generate(String value);
		}

		/**
		 * Non-element nodes never match. When getLocalName is null, the full node name is compared
		 * instead. A null namespaceURI skips the namespace test; a non-null one must equal the
		 * node's URI exactly, so an element that has no namespace never matches it.
		 */
		static boolean matches(Node node, String localName, String namespaceURI) {
			if (node.getNodeType() != Node.ELEMENT_NODE) {
				return false;
			}
			String name = node.getLocalName();
			if (name == null) {
				name = node.getNodeName();
			}
			if (!localName.equals(name)) {
				return false;
			}
			return namespaceURI == null || namespaceURI.equals(node.getNamespaceURI());
		}

		/**
		 * The first child element (of an element, or the root of a document) with the local
		 * name in the namespace; null when there is none or parent is null. A null namespace
		 * matches any.
		 */
		public static Element getChildElementByName(Node parent, String localName, String namespaceURI) {
			if (parent == null) {
				return null;
			}
			// Only direct children are scanned; deeper descendants are never reached.
			for (Node child = parent.getFirstChild(); child != null; child = child.getNextSibling()) {
				if (matches(child, localName, namespaceURI)) {
					return (Element)child;
				}
			}
			return null;
		}

		/**
		 * All child elements with the local name in the namespace, in document order; an empty
		 * list when there are none.
		 */
		public static NodeList listChildElementsByName(Node parent, String localName, String namespaceURI) {
			// The result is never null, even when parent is null; callers that prefer null for no
			// match use listChildElementsByNameEx.
			List<Node> nodes = new ArrayList<Node>();
			if (parent != null) {
				for (Node child = parent.getFirstChild(); child != null; child = child.getNextSibling()) {
					if (matches(child, localName, namespaceURI)) {
						nodes.add(child);
					}
				}
			}
			return new ArrayNodeList(nodes);
		}

		/**
		 * As listChildElementsByName, but null when there are no matching elements.
		 */
		public static NodeListEx listChildElementsByNameEx(Node parent, String localName, String namespaceURI) {
			NodeList list = listChildElementsByName(parent, localName, namespaceURI);
			// Returning null when nothing matches lets callers guard the loop with one null check,
			// as the dummy reader does.
			return (list.getLength() > 0) ? new NodeListEx(list) : null;
		}

		static String attributeOf(Element elem, String attrName) {
			// hasAttribute is checked first because getAttribute returns "" for a missing
			// attribute, which would look the same as an attribute that is present but empty.
			if (elem == null || !elem.hasAttribute(attrName)) {
				return null;
			}
			return elem.getAttribute(attrName);
		}

		static <T> T checked(T value, IChecker<T> checker) {
			// Without a checker the value passes unchanged; a checker also sees null for a missing
			// or unparsable value and may return a default in its place.
			return (checker != null) ? checker.check(value) : value;
		}

		/**
		 * Copies the attribute text to the property. Returns true when a value was stored.
		 */
		public static boolean getAttributeAsString(Element elem, IModel model, String propName, String attrName) {
			return getAttributeAsString(elem, model, propName, attrName, null);
		}

		public static boolean getAttributeAsString(Element elem, IModel model, String propName, String attrName, IChecker<String> checker) {
			// An attribute present but empty is stored as ""; only a missing attribute, or a
			// checker returning null, stores nothing.
			String value = checked(attributeOf(elem, attrName), checker);
			if (value == null) {
				return false;
			}
			model.setProperty(propName, value);
			return true;
		}

		public static boolean getAttributeAsInt(Element elem, IModel model, String propName, String attrName) {
			return getAttributeAsInt(elem, model, propName, attrName, null);
		}

		public static boolean getAttributeAsInt(Element elem, IModel model, String propName, String attrName, IChecker<Integer> checker) {
			// Because parseInt accepts "3.0", an attribute written from a double property still
			// reads as 3.
			Integer value = checked(parseInt(attributeOf(elem, attrName)), checker);
			if (value == null) {
				return false;
			}
			model.setProperty(propName, value.intValue());
			return true;
		}

		public static boolean getAttributeAsDouble(Element elem, IModel model, String propName, String attrName) {
			// There is no checker overload here; a missing or unparsable value leaves the property
			// unchanged.
			Double value = parseDouble(attributeOf(elem, attrName));
			if (value == null) {
				return false;
			}
			model.setProperty(propName, value.doubleValue());
			return true;
		}

		/**
		 * As getAttributeAsDouble, storing defValue when the attribute is missing or does not
		 * parse.
		 */
		public static boolean getAttributeAsDouble(Element elem, IModel model, String propName, String attrName, double defValue) {
			Double value = parseDouble(attributeOf(elem, attrName));
			// For attribute "abc" with defValue 1.0, the property becomes 1.0 and false is
			// returned, so callers can still tell that the attribute was absent or bad.
			model.setProperty(propName, (value != null) ? value.doubleValue() : defValue);
			return value != null;
		}

		/**
		 * Reads the model version from the attribute and sets it on the model. Returns the
		 * version, or -1 when the attribute is missing or not a number.
		 */
		public static int getAttributeAsModelVersion(Element elem, IModel model, String attrName) {
			Integer version = parseInt(attributeOf(elem, attrName));
			// A negative number counts as missing: -1 is returned and the model's version is not
			// touched; "2.0" is accepted as 2.
			if (version == null || version < 0) {
				return -1;
			}
			model.setVersion(version);
			return version;
		}

		public static boolean getAttributeAsPointArray(Element elem, IModel model, String propName, String attrName) {
			// A missing attribute is silent; only text that is present but malformed is logged.
			String text = attributeOf(elem, attrName);
			if (text == null) {
				return false;
			}
			// "" stores an empty array, while "1,2,3" or "1,x" is logged and stores nothing.
			PointArray points = parsePointArray(text);
			if (points == null) {
				CmLog.warn("invalid point array in attribute " + attrName);
				return false;
			}
			model.setProperty(propName, points);
			return true;
		}

		static boolean getAttributeAsList(Element elem, IModel model, String propName, String attrName, IObjectGenerator generator) {
			String text = attributeOf(elem, attrName);
			if (text == null) {
				return false;
			}
			List<Object> list = new ArrayList<Object>();
			// An empty attribute gives an empty list, because "".split(",", -1) would yield one
			// empty piece.
			if (text.length() > 0) {
				// The -1 limit keeps trailing empty pieces, so "a,b," gives three items and the
				// count matches what valueToString wrote for a list ending in null.
				for (String item : text.split(",", -1)) {
					// Each piece is trimmed before the generator sees it, so "1, 2" gives 1 and 2.
					list.add(generator.generate(item.trim()));
				}
			}
			model.setProperty(propName, list);
			return true;
		}

		/**
		 * A comma-separated attribute as a list of strings.
		 */
		public static boolean getAttributeAsStringList(Element elem, IModel model, String propName, String attrName) {
			return getAttributeAsList(elem, model, propName, attrName, new IObjectGenerator() {
				@Override
				public Object generate(String value) {
					return value;
				}
			});
		}

		/**
		 * A comma-separated attribute as a list of integers; pieces that do not parse are null.
		 */
		public static boolean getAttributeAsIntList(Element elem, IModel model, String propName, String attrName) {
			return getAttributeAsList(elem, model, propName, attrName, new IObjectGenerator() {
				@Override
				public Object generate(String value) {
					// An empty or non-numeric piece becomes null, keeping its position in the
					// list.
					return parseInt(value);
				}
			});
		}

		/**
		 * A comma-separated attribute as a list of doubles; pieces that do not parse are null.
		 */
		public static boolean getAttributeAsDoubleList(Element elem, IModel model, String propName, String attrName) {
			return getAttributeAsList(elem, model, propName, attrName, new IObjectGenerator() {
				@Override
				public Object generate(String value) {
					return parseDouble(value);
				}
			});
		}

		/**
		 * Stores the key/value pairs of the element's own additionals child, if any, as the
		 * model's additionals property.
		 */
		public static boolean getAdditionals(Element elem, IModel model) {
			// Only a direct child in the additionals namespace is read; additionals nested deeper
			// belong to other elements.
			Element additionalsElem = getChildElementByName(elem,
					CvConverterUtils.MMJCV_ADDITIONALS_ELEMENT_ADDITIONALS, CvConverterUtils.MMJCV_ADDITIONALS_NAMESPACE_URI);
			if (additionalsElem == null) {
				return false;
			}
			CvConverterUtils.saveAdditionalsProperty(CvConverterUtils.parseAdditionalsElement(additionalsElem), model);
			return true;
		}
	}

	//==== Outgoing (model to XML) ===============================================================

	public static class Outgoing
	{
		private Outgoing() {
		}

		/**
		 * Turns a property value into attribute or text content; returning null writes nothing.
		 */
		public interface IStringConverter
		{
			String convert(Object value);
		}

		/**
		 * Writes the property as the attribute when the model has it. Returns true when the
		 * attribute was written.
		 */
		public static boolean addAttribute(Element elem, IModel model, String propName, String attrName) {
			return addAttribute(elem, model, propName, attrName, null);
		}

		public static boolean addAttribute(Element elem, IModel model, String propName, String attrName, IStringConverter converter) {
			if (model == null) {
				return false;
			}
			// A missing property writes nothing and leaves any attribute already on elem as it
			// was.
			Object value = model.getPropertyAsObject(propName);
			if (value == null) {
				return false;
			}
			// Without a converter, valueToString decides the text, so true becomes "1" and 2.0
			// becomes "2".
			String text = (converter != null) ? converter.convert(value) : valueToString(value);
			if (text == null) {
				return false;
			}
			// setAttribute replaces an existing attribute of the same name.
			elem.setAttribute(attrName, text);
			return true;
		}

		/**
		 * Exports the model through the context's converter and writes the file reference as the
		 * attribute.
		 */
		public static boolean addRefAttribute(Element elem, IModel model, CvDirectoryConvertContext context, String attrName) {
			if (model == null) {
				return false;
			}
			// The child model is exported before the attribute is set; a null reference leaves
			// elem without the attribute.
			Object externalRef = context.converter.exportModels(model, context);
			if (externalRef == null) {
				return false;
			}
			// The stored text is what makeExternalFilePathRelative makes of the reference, not the
			// raw reference object.
			elem.setAttribute(attrName, context.makeExternalFilePathRelative(externalRef));
			return true;
		}

		/**
		 * Appends a new element in the namespace to parent and returns it.
		 */
		public static Element addElement(Element parent, String localName, String namespaceURI) {
			// Created by the parent's own document, since the DOM refuses to append a node that
			// belongs to another document.
			Element elem = parent.getOwnerDocument().createElementNS(namespaceURI, localName);
			parent.appendChild(elem);
			return elem;
		}

		/**
		 * Appends an element carrying the property as its attribute; nothing (null) when the
		 * model lacks the property.
		 */
		public static Element addElementWithAttribute(Element parent, IModel model, String propName,
				String localName, String namespaceURI, String attrName) {
			// A null model and a missing property are handled the same way: valueToString(null) is
			// null, so no element is added.
			Object value = (model != null) ? model.getPropertyAsObject(propName) : null;
			String text = valueToString(value);
			if (text == null) {
				return null;
			}
			return addElementWithAttribute(parent, text, localName, namespaceURI, attrName);
		}

		/**
		 * Appends an element carrying the given text as its attribute; nothing (null) for null.
		 */
		public static Element addElementWithAttribute(Element parent, String value,
				String localName, String namespaceURI, String attrName) {
			if (value == null) {
				return null;
			}
			Element elem = addElement(parent, localName, namespaceURI);
			elem.setAttribute(attrName, value);
			return elem;
		}

		/**
		 * As addElementWithAttribute for a numeric property; a value that is not a number writes
		 * nothing.
		 */
		public static Element addElementWithDoubleAttribute(Element parent, IModel model, String propName,
				String localName, String namespaceURI, String attrName) {
			Object obj = (model != null) ? model.getPropertyAsObject(propName) : null;
			// A Number is used as it is and a String is parsed, so "2.50" writes "2.5" and the
			// integer 3 writes "3"; any other type, or unparsable text, writes nothing.
			Double value = (obj instanceof Number) ? Double.valueOf(((Number)obj).doubleValue())
					: (obj instanceof String) ? parseDouble((String)obj) : null;
			if (value == null) {
				return null;
			}
			return addElementWithAttribute(parent, valueToString(value), localName, namespaceURI, attrName);
		}

		/**
		 * Appends the property as a text node of elem.
		 */
		public static boolean addTextNode(Element elem, IModel model, String propName) {
			return addTextNode(elem, model, propName, null);
		}

		public static boolean addTextNode(Element elem, IModel model, String propName, IStringConverter converter) {
			if (model == null) {
				return false;
			}
			Object value = model.getPropertyAsObject(propName);
			if (value == null) {
				return false;
			}
			String text = (converter != null) ? converter.convert(value) : valueToString(value);
			if (text == null) {
				return false;
			}
			// The text is appended after any existing children, so calling this twice adds two
			// text nodes.
			elem.appendChild(elem.getOwnerDocument().createTextNode(text));
			return true;
		}

		/**
		 * Appends the model's additionals property, if any, as an additionals element.
		 */
		public static boolean addAdditionals(Element elem, IModel model) {
			Map<String, String> additionals = CvConverterUtils.loadAdditionalsPropertyFromModel(model);
			// Only a null map skips the element; any map that is returned is written.
			if (additionals == null) {
				return false;
			}
			elem.appendChild(CvConverterUtils.generateAdditionalsElement(elem.getOwnerDocument(), additionals));
			return true;
		}
	}
}
