/*
 * Converts between a library's index.xml and the in-memory list of page maps that keeps page order
 * and each part's entityId order. parse walks only direct page and part children of a libraryIndex
 * root, building one map per part and per page; save writes the same shape back, replacing the
 * file. Parts without an entityId are dropped both ways, and optional attributes are copied only
 * when present.
 */
package com.zenvitec.lb;

import com.zenvitec.cv.xml.XmlUtils;
import com.zenvitec.lb.LbConstants.LbPageType;

import java.io.File;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;

/**
 * ライブラリのインデックス(index.xml)と、ページ配列(ini表記のネスト配列)との変換.
 * <pre>
 * &lt;libraryIndex version="1.0"&gt;
 *   &lt;page&gt;
 *     &lt;part entityId="..." title="..." isTrial="false"/&gt;
 *   &lt;/page&gt;
 * &lt;/libraryIndex&gt;
 * </pre>
 * ページ配列は [{"type": LbPageType, "partsArray": [{"entityId": ..., "type": LbPageType, ...}]}].
 * インデックスはページの並びと各パーツの entityId の順序を保持する。
 */
public class LbLibraryIndexParser {

	/**
	 * Written by save as the version attribute; parse never reads it, so files of any version are
	 * accepted.
	 */
	static final String INDEX_VERSION = "1.0";

	static final String ELEMENT_INDEX = "libraryIndex";
	static final String ELEMENT_PAGE = "page";
	static final String ELEMENT_PART = "part";
	static final String ATTR_VERSION = "version";

	/**
	 * インデックスファイルを読み込み、ページ配列を返す.
	 * 各ページとパーツの "type" は指定のページタイプになる。entityId の無いパーツは読み飛ばす。
	 * @param pageType ページタイプ
	 * @param indexFile index.xml
	 * @return ページ配列
	 * @throws Exception 読み込み・解析に失敗した場合、またはインデックスではない場合
	 */
	public static List<Map<String, Object>> parse(LbPageType pageType, File indexFile) throws Exception {
		Document doc = XmlUtils.loadXMLFile(indexFile);
		Element root = doc.getDocumentElement();
		// A document whose root is missing or has another name is rejected before any page is
		// read.
		if (root == null || !ELEMENT_INDEX.equals(localName(root))) {
			throw new Exception("not a library index: " + indexFile);
		}

		List<Map<String, Object>> pages = new ArrayList<Map<String, Object>>();
		for (Element pageElem : childElements(root, ELEMENT_PAGE)) {
			List<Map<String, Object>> partsArray = new ArrayList<Map<String, Object>>();
			for (Element partElem : childElements(pageElem, ELEMENT_PART)) {
				String entityId = partElem.getAttribute(LbConstants.PARTDIC_KEY_ENTITYID);
				// DOM getAttribute returns an empty string for an absent attribute, so parts with
				// no entityId and with an empty one are both skipped.
				if (entityId.length() == 0) {
					continue;
				}
				Map<String, Object> part = new HashMap<String, Object>();
				part.put(LbConstants.PARTDIC_KEY_ENTITYID, entityId);
				// The type comes from the pageType argument, not from the file, which stores no
				// type.
				part.put(LbConstants.PARTDIC_KEY_TYPE, pageType);
				if (partElem.hasAttribute(LbConstants.PARTDIC_KEY_TITLE)) {
					part.put(LbConstants.PARTDIC_KEY_TITLE, partElem.getAttribute(LbConstants.PARTDIC_KEY_TITLE));
				}
				if (partElem.hasAttribute(LbConstants.PARTDIC_KEY_ISTRIAL)) {
					// Boolean.valueOf yields true only for "true" in any letter case; any other
					// text reads as false.
					part.put(LbConstants.PARTDIC_KEY_ISTRIAL, Boolean.valueOf(partElem.getAttribute(LbConstants.PARTDIC_KEY_ISTRIAL)));
				}
				if (partElem.hasAttribute(LbConstants.PARTDIC_KEY_DRIVEID)) {
					part.put(LbConstants.PARTDIC_KEY_DRIVEID, partElem.getAttribute(LbConstants.PARTDIC_KEY_DRIVEID));
				}
				partsArray.add(part);
			}
			// A page is kept even when all its parts were skipped, so page count and order survive
			// with an empty partsArray.
			Map<String, Object> page = new HashMap<String, Object>();
			page.put(LbConstants.PAGEDIC_KEY_TYPE, pageType);
			page.put(LbConstants.PAGEDIC_KEY_PARTSARRAY, partsArray);
			pages.add(page);
		}
		return pages;
	}

	/**
	 * ページ配列をインデックスファイルに書き出す(既存のファイルは置き換える).
	 * パーツは entityId と、あれば title, isTrial, driveId を保存する。
	 * @param pages ページ配列
	 * @param indexFile 出力先
	 * @throws Exception 書き出しに失敗した場合
	 */
	@SuppressWarnings("unchecked")
	public static void save(List<Map<String, Object>> pages, File indexFile) throws Exception {
		Document doc = XmlUtils.newDocument();
		Element root = doc.createElement(ELEMENT_INDEX);
		root.setAttribute(ATTR_VERSION, INDEX_VERSION);
		doc.appendChild(root);

		if (pages != null) {
			for (Map<String, Object> page : pages) {
				Element pageElem = doc.createElement(ELEMENT_PAGE);
				root.appendChild(pageElem);
				List<Map<String, Object>> partsArray = (List<Map<String, Object>>) page.get(LbConstants.PAGEDIC_KEY_PARTSARRAY);
				// A page map without partsArray still gets an empty page element, which parse
				// reads back as an empty page.
				if (partsArray == null) {
					continue;
				}
				for (Map<String, Object> part : partsArray) {
					Object entityId = part.get(LbConstants.PARTDIC_KEY_ENTITYID);
					// A part whose entityId is missing or not a String is omitted, so it is lost
					// after a save and parse round trip.
					if (!(entityId instanceof String)) {
						continue;
					}
					Element partElem = doc.createElement(ELEMENT_PART);
					partElem.setAttribute(LbConstants.PARTDIC_KEY_ENTITYID, (String) entityId);
					Object title = part.get(LbConstants.PARTDIC_KEY_TITLE);
					if (title instanceof String) {
						partElem.setAttribute(LbConstants.PARTDIC_KEY_TITLE, (String) title);
					}
					Object isTrial = part.get(LbConstants.PARTDIC_KEY_ISTRIAL);
					if (isTrial instanceof Boolean) {
						// toString gives "true" or "false", which parse turns back into the same
						// Boolean.
						partElem.setAttribute(LbConstants.PARTDIC_KEY_ISTRIAL, isTrial.toString());
					}
					Object driveId = part.get(LbConstants.PARTDIC_KEY_DRIVEID);
					if (driveId instanceof String) {
						partElem.setAttribute(LbConstants.PARTDIC_KEY_DRIVEID, (String) driveId);
					}
					pageElem.appendChild(partElem);
				}
			}
		}
		XmlUtils.saveXMLFile(doc, indexFile);
	}

	private static String localName(Node node) {
		// getLocalName is null for nodes from a parser that is not namespace-aware, so the node
		// name is used instead.
		return (node.getLocalName() != null) ? node.getLocalName() : node.getNodeName();
	}

	private static List<Element> childElements(Element parent, String name) {
		List<Element> ret = new ArrayList<Element>();
		NodeList children = parent.getChildNodes();
		for (int i = 0; i < children.getLength(); i++) {
			Node child = children.item(i);
			// Child nodes include text such as whitespace between tags; only element nodes with
			// the wanted name are kept, and deeper descendants are not searched.
			if (child.getNodeType() == Node.ELEMENT_NODE && name.equals(localName(child))) {
				ret.add((Element) child);
			}
		}
		return ret;
	}
}
