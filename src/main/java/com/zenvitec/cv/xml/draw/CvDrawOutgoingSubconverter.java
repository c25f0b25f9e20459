/*
 * Writes a drawing model tree to an XML file as a "draw" root element, with the layout chosen by
 * the model's "!version" property. Versions below 3 are copied in the version-2 layout. Version 3
 * outside share mode is rewritten into the version-2 layout, with fresh sequential ids and groups
 * nested as elements. Version 3 in share mode and versions 4 and 5 are written as styles, elements
 * and groups sections, and merge targets from the context are appended after the drawing's own
 * entries under renumbered ids. Id maps, group buffers and merge state live in instance fields
 * that each pass sets up and then clears, so the order of the section generators matters.
 */
package com.zenvitec.cv.xml.draw;

import com.zenvitec.cm.Blob;
import com.zenvitec.cm.CmException;
import com.zenvitec.cm.CmUtils;
import com.zenvitec.cm.HashGenerator;
import com.zenvitec.cm.PointArray;
import com.zenvitec.cv.CvConvertItem;
import com.zenvitec.cv.CvConverterUtils;
import com.zenvitec.cv.ICvSubconverter;
import com.zenvitec.cv.xml.CvAtCollaboConvertContext;
import com.zenvitec.cv.xml.CvDirectoryConvertContext;
import com.zenvitec.cv.xml.CvHayabusadocConvertContext;
import com.zenvitec.cv.xml.CvMergeInfo;
import com.zenvitec.cv.xml.CvPartConvertContext;
import com.zenvitec.cv.xml.XmlUtils;
import com.zenvitec.df.model.IModel;
import com.zenvitec.un.draw2.library.accessor.DrAcModel;
import com.zenvitec.un.draw2.library.group.DrGrGroupManager;
import com.zenvitec.un.draw2.library.style.DrStStyleType;
import com.zenvitec.un.draw2.library.style.pen.DrStPenType;
import com.zenvitec.un.draw2.library.utility.id.DrUtId;
import com.zenvitec.un.draw2.library.utility.id.DrUtIdGenerator;
import com.zenvitec.un.draw2.library.utility.id.DrUtOldIdGenerator;
import com.zenvitec.un.draw2.module.element.DrElementType;
import com.zenvitec.un.draw2.module.element.stroke.DrStrokeType;
import com.zenvitec.un.draw2.unit.tag.DrUnTaggableObject;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;

import org.w3c.dom.Document;
import org.w3c.dom.Element;

/**
 * Each conversion sets and clears the instance fields below, so two conversions running at once on
 * one instance would overwrite each other's id maps and group buffers.
 */
public class CvDrawOutgoingSubconverter implements ICvSubconverter {
	
	/**
	 * Every element this class creates, the root "draw" element included, is created in this
	 * namespace.
	 */
	private static final String NAMESPACE = "http://xmlns.zenvitec.com/noteanytime/draw/1.0";
	
	/**
	 * Object-id map for the merge target being processed, from old ids to new ones. It is the same
	 * map object stored in the merge info's contentsTagObjectMap under the target's unit id, so
	 * entries added here stay reachable through the merge info after this field is set back to
	 * null.
	 */
	protected Map<String, String> m_contentIdMap;
	/**
	 * Old-to-new element id map. In the version 3 to 2 pass it collects every element's encoded
	 * id. In the merge pass it holds one target's map, and generateGElement uses it to rewrite
	 * member ids.
	 */
	protected HashMap<String, String> m_elemIdMap;
	/**
	 * Element id maps from the merge pass, keyed by merge target unit id. generateEMElement fills
	 * it and generateGMElement reads it back, so elements have to be written before groups.
	 */
	protected HashMap<String, HashMap<String, String>> m_elemIdMapForMerge;
	/**
	 * Members of the buffered group that have not yet been seen in the element stream; when this
	 * reaches zero the buffered group tree is written out.
	 */
	protected int m_groupCount;
	/**
	 * Root node of the buffered group tree, which is the node for the outermost group of the first
	 * buffered member.
	 */
	protected DrCvElem m_groupElem;
	/**
	 * Group manager built from the "GM" model in the version 3 to 2 pass; when it is null, every
	 * element is written directly without grouping.
	 */
	protected DrGrGroupManager m_groupManager;
	/**
	 * Group id to node of the buffered tree, so a nested group shared by several members is
	 * created once and reused.
	 */
	protected HashMap<DrUtId, DrCvElem> m_groupMap;
	/**
	 * Members of the group being buffered; null means no group is pending and the next grouped
	 * element starts a new buffer.
	 */
	protected HashSet<DrUtId> m_groupMembers;
	/**
	 * Last number handed out in the version 3 to 2 pass. Styles, elements and group elements share
	 * this counter, and it is pre-incremented, so the first id encodes 1.
	 */
	protected int m_idCount;
	/**
	 * Merge info of a Hayabusadoc context; it is set only while a version 3 share-mode, 4 or 5
	 * drawing is being written.
	 */
	protected CvMergeInfo m_mergeInfo;
	/**
	 * Drawings to be merged into this one. Null makes every merge branch in the section generators
	 * skip.
	 */
	protected List<IModel> m_mergeTargetModels;
	/**
	 * True when the context is a collaboration context; it decides whether version 3 data keeps
	 * its own layout.
	 */
	private boolean m_shareMode;
	/**
	 * Old-to-new style id map. In the version 3 to 2 pass generateStyleElementFromV3 fills it. In
	 * the merge pass it holds one target's map, which generateEElement reads when it is given a
	 * replacement id.
	 */
	protected HashMap<String, String> m_styleIdMap;
	/**
	 * Style id maps from the merge pass, keyed by merge target unit id; written while styles are
	 * generated and read while elements are generated.
	 */
	protected HashMap<String, HashMap<String, String>> m_styleIdMapForMerge;
	
	/**
	 * Maps a legacy element type code to the current enumeration's int value. Legacy GROUP becomes
	 * NONE, and any code other than the three known ones becomes UNKNOWN; for example, -1 (legacy
	 * UNIT) gives DrElementType.UNIT.
	 */
	static int toNewElementType(int oldElementType) {
		if (oldElementType == DrElementTypeVer2.UNIT) {
			return DrElementType.UNIT.intValue();
		}
		if (oldElementType == DrElementTypeVer2.STROKE) {
			return DrElementType.STROKE.intValue();
		}
		if (oldElementType == DrElementTypeVer2.GROUP) {
			return DrElementType.NONE.intValue();
		}
		return DrElementType.UNKNOWN.intValue();
	}
	
	/**
	 * Inverse of toNewElementType: NONE maps back to legacy GROUP, and any other unmatched type
	 * gives legacy UNKNOWN (0), for which generateElemElementFromV3 writes no stroke or unit
	 * attributes.
	 */
	static int toOldElementType(int newElementType) {
		if (newElementType == DrElementType.STROKE.intValue()) {
			return DrElementTypeVer2.STROKE;
		}
		if (newElementType == DrElementType.UNIT.intValue()) {
			return DrElementTypeVer2.UNIT;
		}
		if (newElementType == DrElementType.NONE.intValue()) {
			return DrElementTypeVer2.GROUP;
		}
		return DrElementTypeVer2.UNKNOWN;
	}
	
	/**
	 * Legacy stroke codes other than calligraphic (-1) and reduced (-2) map to SIMPLE, so the
	 * legacy DEFAULT 0 gives SIMPLE.
	 */
	static int toNewStrokeType(int oldStrokeType) {
		if (oldStrokeType == DrStrokeTypeVer2.REDUCED) {
			return DrStrokeType.REDUCED.intValue();
		}
		if (oldStrokeType == DrStrokeTypeVer2.CALLIGRAPHIC) {
			return DrStrokeType.CALLIGRAPHIC.intValue();
		}
		return DrStrokeType.SIMPLE.intValue();
	}
	
	/**
	 * Every type other than calligraphic and reduced, including the NONE default used by
	 * generateElemElementFromV3, becomes legacy DEFAULT (0).
	 */
	static int toOldStrokeType(int newStrokeType) {
		if (newStrokeType == DrStrokeType.CALLIGRAPHIC.intValue()) {
			return DrStrokeTypeVer2.CALLIGRAPHIC;
		}
		if (newStrokeType == DrStrokeType.REDUCED.intValue()) {
			return DrStrokeTypeVer2.REDUCED;
		}
		return DrStrokeTypeVer2.DEFAULT;
	}
	
	/**
	 * Both branches return PEN, so the result is PEN for every input.
	 */
	static int toNewStyleType(int oldStyleType) {
		if (oldStyleType != DrStyleTypeVer2.PEN) {
			return DrStStyleType.PEN.intValue();
		}
		return DrStStyleType.PEN.intValue();
	}
	
	/**
	 * The result is legacy PEN (1) whatever the argument, so every style written by
	 * generateStyleElementFromV3 gets type "1".
	 */
	static int toOldStyleType(int newStyleType) {
		if (newStyleType == DrStStyleType.PEN.intValue()) {
		}
		return DrStyleTypeVer2.PEN;
	}
	
	/**
	 * Only legacy CALLIGRAPHIC (-1) maps to a non-simple pen; every other code gives SIMPLE.
	 */
	static int toNewPenType(int oldPenType) {
		if (oldPenType == DrPenTypeVer2.CALLIGRAPHIC) {
			return DrStPenType.CALLIGRAPHIC.intValue();
		}
		return DrStPenType.SIMPLE.intValue();
	}
	
	/**
	 * Pen types other than calligraphic, such as ARROW or FOUNTAIN, collapse to legacy DEFAULT
	 * (0).
	 */
	static int toOldPenType(int newPenType) {
		if (newPenType == DrStPenType.CALLIGRAPHIC.intValue()) {
			return DrPenTypeVer2.CALLIGRAPHIC;
		}
		return DrPenTypeVer2.DEFAULT;
	}
	
	/**
	 * Claims the item only when its context is a directory context, and before returning true it
	 * fills the item through that context with the strings "draw" and "xml". For any other context
	 * it returns false and leaves the item untouched.
	 */
	@Override
	public boolean accept(CvConvertItem item) {
		CvDirectoryConvertContext context = CmUtils.as(item.context, CvDirectoryConvertContext.class);
		if (context == null) {
			return false;
		}
		context.fillOutgoingItem(item, "draw", "xml");
		return true;
	}
	
	/**
	 * The unchecked cast depends on accept having returned true for the same item; another context
	 * type would throw ClassCastException here.
	 */
	@Override
	public void convert(CvConvertItem item) {
		CvDirectoryConvertContext context = (CvDirectoryConvertContext) item.context;
		Document doc = XmlUtils.newDocument();
		generateDrawElement(doc, item.model, context);
		XmlUtils.saveXMLFile(doc, context.makeExternalFilePath(item.externalRef, true));
	}
	
	/**
	 * Builds the whole "draw" subtree and then attaches it as the document root. Each branch below
	 * resets the state it used, so the same instance can be reused for the next model.
	 */
	void generateDrawElement(Document doc, IModel drawModel, CvDirectoryConvertContext context) {
		Element drawElement = doc.createElementNS(NAMESPACE, "draw");
		
		XmlUtils.Outgoing.addAttribute(drawElement, drawModel, "unitId", "unit-id");
		// Set on every call, before the version check, so share mode never carries over from a
		// previous conversion.
		m_shareMode = context instanceof CvAtCollaboConvertContext;
		
		// A missing version reads as 0 and so takes the version-2 copy path at the end.
		int version = drawModel.getPropertyAsInt("!version", 0);
		// For example, version 6 throws CmException with code "CV0051"; versions 0 through 5 are
		// accepted.
		if (version > 5) {
			String message = String.format("invalid version. %s version is %d; expected: %s", "draw",
					Integer.valueOf(version), "draw");
			throw new CmException("CV0051", message);
		}
		if (version >= 3) {
			// Only version 3 outside share mode is downgraded. Version 3 in share mode and
			// versions 4 and 5 keep their layout in the else branch.
			if (!m_shareMode && version < 4) {
				// 共有モードでないバージョン3のデータは旧形式(バージョン2)で出力する
				drawElement.setAttribute("version", "2");
				// Without an "M" model the root holds only the unit id and version "2" attributes.
				IModel mModel = drawModel.getPropertyAsModel("M");
				if (mModel != null) {
					generateContentsElementFromV3(drawElement, mModel, context);
				}
			}
			else {
				// The version and revision attributes are copied under their model keys, so the
				// output keeps the stored version instead of "2".
				XmlUtils.Outgoing.addAttribute(drawElement, drawModel, "!version", "version");
				XmlUtils.Outgoing.addAttribute(drawElement, drawModel, "R", "revision");
				XmlUtils.Outgoing.addAttribute(drawElement, drawModel, "LV", "loaded-version");
				XmlUtils.Outgoing.addAttribute(drawElement, drawModel, "LR", "loaded-revision");
				XmlUtils.Outgoing.addAttribute(drawElement, drawModel, "MV", "modified-version");
				XmlUtils.Outgoing.addAttribute(drawElement, drawModel, "MR", "modified-revision");
				XmlUtils.Outgoing.addAttribute(drawElement, drawModel, "SC", "start-count");
				XmlUtils.Outgoing.addAttribute(drawElement, drawModel, "x", "x");
				XmlUtils.Outgoing.addAttribute(drawElement, drawModel, "y", "y");
				XmlUtils.Outgoing.addAttribute(drawElement, drawModel, "width", "width");
				XmlUtils.Outgoing.addAttribute(drawElement, drawModel, "height", "height");
				XmlUtils.Outgoing.addAttribute(drawElement, drawModel, "rotation", "rotation");
				XmlUtils.Outgoing.addAttribute(drawElement, drawModel, "contentScale", "contentScale");
				
				// マージ対象
				if (context instanceof CvHayabusadocConvertContext) {
					// Merge setup applies only to Hayabusadoc contexts whose merge info carries a
					// target map.
					CvMergeInfo mergeInfo = ((CvHayabusadocConvertContext) context).mergeInfo;
					m_mergeInfo = mergeInfo;
					if (mergeInfo != null && mergeInfo.mergeTargetMap != null) {
						// Targets are looked up by this drawing's model id. A null or empty list
						// leaves m_mergeTargetModels null, so the section generators write only
						// the drawing's own content.
						List<IModel> mergeTargetModels = m_mergeInfo.mergeTargetMap.get(drawModel.getModelID());
						m_mergeTargetModels = mergeTargetModels;
						if (mergeTargetModels != null && mergeTargetModels.size() != 0) {
							m_styleIdMapForMerge = new HashMap<String, HashMap<String, String>>();
							m_elemIdMapForMerge = new HashMap<String, HashMap<String, String>>();
							// Records, for each target unit id, the unit id of the drawing it is
							// merged into.
							String unitId = DrAcModel.stringPropertyForName("unitId", drawModel);
							for (IModel model : m_mergeTargetModels) {
								String modelUnitId = DrAcModel.stringPropertyForName("unitId", model);
								m_mergeInfo.contentsTagOwnerMap.put(modelUnitId, unitId);
							}
						}
						else {
							m_mergeTargetModels = null;
						}
					}
				}
				
				// generateMElement reads the merge fields set above, so they must be in place
				// before this call.
				IModel mModel = drawModel.getPropertyAsModel("M");
				if (mModel != null) {
					generateMElement(drawElement, mModel, context);
				}
				// Cleared even when no merge took place, so a later call on this instance never
				// sees this drawing's targets or id maps.
				m_mergeInfo = null;
				m_mergeTargetModels = null;
				m_styleIdMapForMerge = null;
				m_elemIdMapForMerge = null;
			}
		}
		else {
			// Versions below 3, including a missing version, copy the version-2 "contents" model
			// as it is.
			XmlUtils.Outgoing.addAttribute(drawElement, drawModel, "!version", "version");
			IModel contentsModel = drawModel.getPropertyAsModel("contents");
			if (contentsModel != null) {
				generateContentsElementFromV2(drawElement, contentsModel, context);
			}
		}
		
		// The root is attached only after its subtree is complete, and it becomes the document's
		// single root element.
		doc.appendChild(drawElement);
	}

	/**
	 * Sections are generated in the order styles, elements, groups because the merge pass relies
	 * on it: styles fill m_styleIdMapForMerge for the elements, and elements fill
	 * m_elemIdMapForMerge for the groups.
	 */
	void generateMElement(Element parent, IModel mModel, CvDirectoryConvertContext context) {
		Element contentsElement = parent.getOwnerDocument().createElementNS(NAMESPACE, "contents");
		
		IModel smModel = mModel.getPropertyAsModel("SM");
		if (smModel != null) {
			generateSMElement(contentsElement, smModel, context);
		}
		IModel emModel = mModel.getPropertyAsModel("EM");
		if (emModel != null) {
			generateEMElement(contentsElement, emModel, context);
		}
		IModel gmModel = mModel.getPropertyAsModel("GM");
		if (gmModel != null) {
			generateGMElement(contentsElement, gmModel, context);
		}
		
		parent.appendChild(contentsElement);
	}
	
	/**
	 * The drawing's own styles keep their ids. Each merge target's styles get new ids from a
	 * generator seeded with the drawing's "C!" count, so the merged ids continue from that count.
	 * The written "id-count" is the generator count after merging, and it is omitted when that
	 * count is 0.
	 */
	protected void generateSMElement(Element parent, IModel smModel, CvDirectoryConvertContext context) {
		Element stylesElement = parent.getOwnerDocument().createElementNS(NAMESPACE, "styles");
		
		String countString = DrAcModel.stringPropertyForName("C!", smModel);
		DrUtIdGenerator idGenerator = new DrUtIdGenerator();
		idGenerator.setCount(countString != null ? DrUtIdGenerator.numberFromString(countString) : 0L);
		
		for (String key : smModel.getAllPropertyNames()) {
			IModel sModel = smModel.getPropertyAsModel(key);
			if (sModel != null) {
				generateSElement(stylesElement, sModel, context);
			}
		}
		
		// マージ対象
		List<IModel> mergeTargetModels = m_mergeTargetModels;
		if (mergeTargetModels != null) {
			for (IModel model : mergeTargetModels) {
				smModel = getSMModelFromDrawModel(model);
				String modelUnitId = DrAcModel.stringPropertyForName("unitId", model);
				// A fresh map is made for each target and stored under its unit id even when the
				// target has no styles, so the element pass always finds a map for that unit id.
				m_styleIdMap = new HashMap<String,String>();
				if (smModel != null) {
					generateSMElementSub(stylesElement, smModel, idGenerator, context);
				}
				// IDマップはユニットIDで区別する
				m_styleIdMapForMerge.put(modelUnitId, m_styleIdMap);
				m_styleIdMap = null;
			}
		}
		
		long count = idGenerator.count();
		if (count != 0) {
			stylesElement.setAttribute("id-count", DrUtIdGenerator.stringFromNumber(count));
		}
		parent.appendChild(stylesElement);
	}

	/**
	 * Gives each style of one merge target a new id from the shared generator and records old "I"
	 * to new id in m_styleIdMap, which the caller must have set to a non-null map.
	 */
	void generateSMElementSub(Element parent, IModel smModel, DrUtIdGenerator idGenerator,
			CvDirectoryConvertContext context) {
		for (String key : smModel.getAllPropertyNames()) {
			IModel sModel = smModel.getPropertyAsModel(key);
			if (sModel != null) {
				String newId = DrUtIdGenerator.stringFromId(idGenerator.generateId());
				String oldId = DrAcModel.stringPropertyForName("I", sModel);
				m_styleIdMap.put(oldId, newId);
				generateSElement(parent, sModel, newId, context);
			}
		}
	}
	
	/**
	 * A null replacement id keeps the style's own "I" as its XML id.
	 */
	void generateSElement(Element parent, IModel sModel, CvDirectoryConvertContext context) {
		generateSElement(parent, sModel, null, context);
	}
	void generateSElement(Element parent, IModel sModel, String replacedId, CvDirectoryConvertContext context) {
		Element sElement = parent.getOwnerDocument().createElementNS(NAMESPACE, "style");

		// Strings pass through unchanged, and any other value is cast to a List and joined with
		// commas; for example, [4, 2] becomes "4,2", and a value of another type would fail the
		// cast.
		XmlUtils.Outgoing.IStringConverter ics = new XmlUtils.Outgoing.IStringConverter() {
			@Override
			public String convert(Object value) {
				// 文字列はそのまま、配列はカンマ区切りにする。
				if (value instanceof String) {
					return (String)value;
				}
				StringBuilder buf = new StringBuilder();
				for (Object element : (List<?>)value) {
					if (buf.length() > 0) {
						buf.append(",");
					}
					buf.append(element);
				}
				return buf.toString();
			}
		};
		
		if (replacedId == null) {
			XmlUtils.Outgoing.addAttribute(sElement, sModel, "I", "id");
		}
		else {
			sElement.setAttribute("id", replacedId);
		}
		XmlUtils.Outgoing.addAttribute(sElement, sModel, "T", "type");
		XmlUtils.Outgoing.addAttribute(sElement, sModel, "P", "pen-type");
		XmlUtils.Outgoing.addAttribute(sElement, sModel, "W", "width");
		XmlUtils.Outgoing.addAttribute(sElement, sModel, "C", "color");
		XmlUtils.Outgoing.addAttribute(sElement, sModel, "A", "alpha");
		
		// A missing "P" counts as SIMPLE. The same short keys map to different attributes by pen
		// type: "c" is cap for simple and arrow pens but ink-colors for calligraphic and fountain
		// pens, and "r" becomes arrow-ratio, pen-rate or trans.
		int penType = sModel.getPropertyAsInt("P", DrStPenType.SIMPLE.intValue());
		if (penType == DrStPenType.SIMPLE.intValue()
			|| penType == DrStPenType.ARROW.intValue()) {
			if (penType == DrStPenType.ARROW.intValue()) {
				XmlUtils.Outgoing.addAttribute(sElement, sModel, "h", "arrow-type");
				XmlUtils.Outgoing.addAttribute(sElement, sModel, "p", "arrow-pos");
				XmlUtils.Outgoing.addAttribute(sElement, sModel, "r", "arrow-ratio");
			}
			
			XmlUtils.Outgoing.addAttribute(sElement, sModel, "c", "cap");
			XmlUtils.Outgoing.addAttribute(sElement, sModel, "j", "join");
			XmlUtils.Outgoing.addAttribute(sElement, sModel, "m", "miter-limit");

			XmlUtils.Outgoing.addAttribute(sElement, sModel, "d", "dash", ics);
			
			XmlUtils.Outgoing.addAttribute(sElement, sModel, "ft", "fill-type");
			XmlUtils.Outgoing.addAttribute(sElement, sModel, "fc", "fill-color", ics);
			XmlUtils.Outgoing.addAttribute(sElement, sModel, "fa", "fill-alpha");
		}
		else if (penType == DrStPenType.CALLIGRAPHIC.intValue()) {
			XmlUtils.Outgoing.addAttribute(sElement, sModel, "t", "ink-type");
			XmlUtils.Outgoing.addAttribute(sElement, sModel, "c", "ink-colors", ics);
			
			XmlUtils.Outgoing.addAttribute(sElement, sModel, "a", "pen-angle");
			XmlUtils.Outgoing.addAttribute(sElement, sModel, "r", "pen-rate");
		}
		else if (penType == DrStPenType.FOUNTAIN.intValue()) {
			XmlUtils.Outgoing.addAttribute(sElement, sModel, "t", "ink-type");
			XmlUtils.Outgoing.addAttribute(sElement, sModel, "c", "ink-colors", ics);
			
			XmlUtils.Outgoing.addAttribute(sElement, sModel, "r", "trans");
			
			XmlUtils.Outgoing.addAttribute(sElement, sModel, "b0", "b0");
			XmlUtils.Outgoing.addAttribute(sElement, sModel, "b1", "b1");
			XmlUtils.Outgoing.addAttribute(sElement, sModel, "b2", "b2");
			XmlUtils.Outgoing.addAttribute(sElement, sModel, "b3", "b3");
			XmlUtils.Outgoing.addAttribute(sElement, sModel, "b4", "b4");
			XmlUtils.Outgoing.addAttribute(sElement, sModel, "b5", "b5");
			XmlUtils.Outgoing.addAttribute(sElement, sModel, "e0", "e0");
			XmlUtils.Outgoing.addAttribute(sElement, sModel, "e1", "e1");
			XmlUtils.Outgoing.addAttribute(sElement, sModel, "e2", "e2");
			XmlUtils.Outgoing.addAttribute(sElement, sModel, "e3", "e3");
			XmlUtils.Outgoing.addAttribute(sElement, sModel, "e4", "e4");
			XmlUtils.Outgoing.addAttribute(sElement, sModel, "e5", "e5");
			XmlUtils.Outgoing.addAttribute(sElement, sModel, "t0", "t0");
			XmlUtils.Outgoing.addAttribute(sElement, sModel, "t1", "t1");
			XmlUtils.Outgoing.addAttribute(sElement, sModel, "t2", "t2");
			XmlUtils.Outgoing.addAttribute(sElement, sModel, "t3", "t3");
			XmlUtils.Outgoing.addAttribute(sElement, sModel, "t4", "t4");
			XmlUtils.Outgoing.addAttribute(sElement, sModel, "t5", "t5");
		}
		
		parent.appendChild(sElement);
	}

	/**
	 * Works like generateSMElement, but the element count is read from "C" instead of "C!", and
	 * the drawing's own elements are taken in child order rather than by property name.
	 */
	void generateEMElement(Element parent, IModel emModel, CvDirectoryConvertContext context) {
		Element elementsElement = parent.getOwnerDocument().createElementNS(NAMESPACE, "elements");
		
		String countString = DrAcModel.stringPropertyForName("C", emModel);
		DrUtIdGenerator idGenerator = new DrUtIdGenerator();
		idGenerator.setCount(countString != null ? DrUtIdGenerator.numberFromString(countString) : 0L);
		
		for (IModel eModel = emModel.getFirstChild(); eModel != null; eModel = eModel.getNextSibling()) {
			generateEElement(elementsElement, eModel, context);
		}

		// マージ対象
		List<IModel> mergeTargetModels = m_mergeTargetModels;
		if (mergeTargetModels != null) {
			for (IModel model : mergeTargetModels) {
				emModel = getEMModelFromDrawModel(model);
				String modelUnitId = DrAcModel.stringPropertyForName("unitId", model);
				// The target's style map comes from the styles pass, and its object-id map is
				// reused from the merge info when present, so the groups pass adds to the same
				// map.
				m_styleIdMap = m_styleIdMapForMerge.get(modelUnitId);
				m_elemIdMap = new HashMap<String,String>();
				m_contentIdMap = m_mergeInfo.contentsTagObjectMap.get(modelUnitId);
				if (m_contentIdMap == null) {
					m_contentIdMap = new HashMap<String,String>();
					m_mergeInfo.contentsTagObjectMap.put(modelUnitId, m_contentIdMap);
				}
				
				if (emModel != null) {
					generateEMElementSub(elementsElement, emModel, idGenerator, context);
				}
				// IDマップはユニットIDで区別する
				m_elemIdMapForMerge.put(modelUnitId, m_elemIdMap);
				// Cleared after each target so the next target, or a later non-merge element,
				// never resolves ids through this target's maps.
				m_styleIdMap = null;
				m_elemIdMap = null;
				m_contentIdMap = null;
			}
		}
		
		long count = idGenerator.count();
		if (count != 0) {
			elementsElement.setAttribute("id-count", DrUtIdGenerator.stringFromNumber(count));
		}
		parent.appendChild(elementsElement);
	}

	/**
	 * Renumbers each child element of one merge target from the shared generator. It records the
	 * id change both as plain ids in m_elemIdMap and as ELEMENT object ids in m_contentIdMap, so
	 * both maps must be non-null.
	 */
	void generateEMElementSub(Element parent, IModel emModel, DrUtIdGenerator idGenerator,
			CvDirectoryConvertContext context) {
		for (IModel eModel = emModel.getFirstChild(); eModel != null; eModel = eModel.getNextSibling()) {
			String newId = DrUtIdGenerator.stringFromId(idGenerator.generateId());
			String oldId = DrAcModel.stringPropertyForName("I", eModel);
			m_elemIdMap.put(oldId, newId);
			// 旧IDと新IDのオブジェクトIDを対応付ける
			String oldObjectId = DrUnTaggableObject.objectIdFromType(DrUnTaggableObject.Type.ELEMENT, DrUtIdGenerator.idFromString(oldId));
			String newObjectId = DrUnTaggableObject.objectIdFromType(DrUnTaggableObject.Type.ELEMENT, DrUtIdGenerator.idFromString(newId));
			m_contentIdMap.put(oldObjectId, newObjectId);

			generateEElement(parent, eModel, newId, context);
		}
	}

	/**
	 * Keeps the element's own "I" as its XML id, and with it the element's own style id.
	 */
	protected void generateEElement(Element parent, IModel eModel, CvDirectoryConvertContext context) {
		generateEElement(parent, eModel, null, context);
	}
	protected void generateEElement(Element parent, IModel eModel, String replacedId, CvDirectoryConvertContext context) {
		Element eElement = parent.getOwnerDocument().createElementNS(NAMESPACE, "element");
		
		// Boolean true becomes "1"; false and any non-Boolean value become "0".
		XmlUtils.Outgoing.IStringConverter bcs = new XmlUtils.Outgoing.IStringConverter() {
			@Override
			public String convert(Object value) {
				return (value instanceof Boolean && (Boolean)value) ? "1" : "0";
			}
		};
		
		if (replacedId == null) {
			XmlUtils.Outgoing.addAttribute(eElement, eModel, "I", "id");
		}
		else {
			eElement.setAttribute("id", replacedId);
		}
		XmlUtils.Outgoing.addAttribute(eElement, eModel, "T", "type");
		XmlUtils.Outgoing.addAttribute(eElement, eModel, "B", "base-type");
		XmlUtils.Outgoing.addAttribute(eElement, eModel, "A", "angle");
		XmlUtils.Outgoing.addAttribute(eElement, eModel, "C", "contentscale");
		XmlUtils.Outgoing.addAttribute(eElement, eModel, "S?", "is-select", bcs);
		XmlUtils.Outgoing.addAttribute(eElement, eModel, "M?", "is-move", bcs);
		XmlUtils.Outgoing.addAttribute(eElement, eModel, "R?", "is-resize", bcs);
		XmlUtils.Outgoing.addAttribute(eElement, eModel, "V?", "is-reverse", bcs);
		XmlUtils.Outgoing.addAttribute(eElement, eModel, "O?", "is-rotate", bcs);
		XmlUtils.Outgoing.addAttribute(eElement, eModel, "E?", "is-erase", bcs);
		XmlUtils.Outgoing.addAttribute(eElement, eModel, "PE", "pre-edit", bcs);
		XmlUtils.Outgoing.addAttribute(eElement, eModel, "PR", "pre-angle");
		XmlUtils.Outgoing.addAttribute(eElement, eModel, "PS", "pre-contentscale");
		// Part conversions leave out the creator, creation time and room attributes.
		if (!(context instanceof CvPartConvertContext)) { // パーツ変換では作成者情報を出力しない
			XmlUtils.Outgoing.addAttribute(eElement, eModel, "uIC", "creator");
			XmlUtils.Outgoing.addAttribute(eElement, eModel, "uIT", "creation-time");
			XmlUtils.Outgoing.addAttribute(eElement, eModel, "uIR", "collaboration-room");
		}
		
		// A missing "T" reads as NONE, which matches no branch below, so only the common
		// attributes are written.
		int type = eModel.getPropertyAsInt("T", DrElementType.NONE.intValue());
		if (type == DrElementType.STROKE.intValue()) {
			XmlUtils.Outgoing.addAttribute(eElement, eModel, "t", "stroke-type");
			IModel sModel = eModel.getPropertyAsModel("p");
			if (sModel != null) {
				// IDを置き換える場合は新しいスタイルIDを使う
				if (replacedId == null) {
					eElement.setAttribute("style-id", sModel.getPropertyAsString("I"));
				}
				else {
					String oldId = DrAcModel.stringPropertyForName("I", sModel);
					eElement.setAttribute("style-id", m_styleIdMap.get(oldId));
				}
			}
			
			XmlUtils.Outgoing.addAttribute(eElement, eModel, "s", "start-index");
			XmlUtils.Outgoing.addAttribute(eElement, eModel, "e", "end-index");
			XmlUtils.Outgoing.addAttribute(eElement, eModel, "b", "base-id");
			XmlUtils.Outgoing.addAttribute(eElement, eModel, "P", "points");
			XmlUtils.Outgoing.addAttribute(eElement, eModel, "TA", "ta");
			XmlUtils.Outgoing.addAttribute(eElement, eModel, "TB", "tb");
			XmlUtils.Outgoing.addAttribute(eElement, eModel, "TC", "tc");
			XmlUtils.Outgoing.addAttribute(eElement, eModel, "TD", "td");
			XmlUtils.Outgoing.addAttribute(eElement, eModel, "TX", "tx");
			XmlUtils.Outgoing.addAttribute(eElement, eModel, "TY", "ty");
			XmlUtils.Outgoing.addAttribute(eElement, eModel, "PA", "pa");
			XmlUtils.Outgoing.addAttribute(eElement, eModel, "PB", "pb");
			XmlUtils.Outgoing.addAttribute(eElement, eModel, "PC", "pc");
			XmlUtils.Outgoing.addAttribute(eElement, eModel, "PD", "pd");
			XmlUtils.Outgoing.addAttribute(eElement, eModel, "PX", "px");
			XmlUtils.Outgoing.addAttribute(eElement, eModel, "PY", "py");
			XmlUtils.Outgoing.addAttribute(eElement, eModel, "d", "reducer-delta");
			XmlUtils.Outgoing.addAttribute(eElement, eModel, "z", "zoom");
			
			// Binary data is written as hex; an empty blob gives an empty "segment-data" and a
			// missing blob gives no attribute.
			Blob blob = eModel.getPropertyAsBlob("g");
			if (blob != null) {
				if (blob.getData().length > 0) {
					eElement.setAttribute("segment-data", HashGenerator.encodeHexString(blob.getData()));
				}
				else {
					eElement.setAttribute("segment-data", "");
				}
			}

			blob = eModel.getPropertyAsBlob("q");
			if (blob != null) {
				if (blob.getData().length > 0) {
					eElement.setAttribute("penattr-data", HashGenerator.encodeHexString(blob.getData()));
				}
				else{
					eElement.setAttribute("penattr-data", "");
				}
			}
			
			XmlUtils.Outgoing.addAttribute(eElement, eModel, "sc", "sc");
			XmlUtils.Outgoing.addAttribute(eElement, eModel, "wc", "wc");
		}
		else if (type == DrElementType.SHAPE.intValue()) {
			XmlUtils.Outgoing.addAttribute(eElement, eModel, "X", "x");
			XmlUtils.Outgoing.addAttribute(eElement, eModel, "Y", "y");
			XmlUtils.Outgoing.addAttribute(eElement, eModel, "W", "w");
			XmlUtils.Outgoing.addAttribute(eElement, eModel, "H", "h");
			XmlUtils.Outgoing.addAttribute(eElement, eModel, "TX", "tx");
			XmlUtils.Outgoing.addAttribute(eElement, eModel, "TY", "ty");
			XmlUtils.Outgoing.addAttribute(eElement, eModel, "SW", "sw");
			XmlUtils.Outgoing.addAttribute(eElement, eModel, "SH", "sh");
			XmlUtils.Outgoing.addAttribute(eElement, eModel, "PX", "px");
			XmlUtils.Outgoing.addAttribute(eElement, eModel, "PY", "py");
			XmlUtils.Outgoing.addAttribute(eElement, eModel, "PW", "pw");
			XmlUtils.Outgoing.addAttribute(eElement, eModel, "PH", "ph");
			XmlUtils.Outgoing.addAttribute(eElement, eModel, "RX?", "rx");
			XmlUtils.Outgoing.addAttribute(eElement, eModel, "RY?", "ry");
			XmlUtils.Outgoing.addAttribute(eElement, eModel, "PRX?", "prx");
			XmlUtils.Outgoing.addAttribute(eElement, eModel, "PRY?", "pry");
			XmlUtils.Outgoing.addAttribute(eElement, eModel, "t", "shape-type");
			IModel sModel = eModel.getPropertyAsModel("p");
			if (sModel != null) {
				// IDを置き換える場合は新しいスタイルIDを使う
				if (replacedId == null) {
					eElement.setAttribute("style-id", sModel.getPropertyAsString("I"));
				}
				else {
					String oldId = DrAcModel.stringPropertyForName("I", sModel);
					eElement.setAttribute("style-id", m_styleIdMap.get(oldId));
				}
			}

			// 上で出力していない図形固有のプロパティを型情報付きで出力する
			for (String key : eModel.getAllPropertyNames()) {
				// 先頭に!のついているものはスキップ。
				if (key.startsWith("!")) {
					continue;
				}
				
				// These keys are the ones written above, plus "p" and the BX to BH keys, which
				// shapes never output. Any other key, for example "k" holding a Number, becomes
				// shapeProp-k with shapePropType-k "n".
				if (key.equals("I") || key.equals("T") || key.equals("B")
					|| key.equals("A") || key.equals("C") || key.equals("S?")
					|| key.equals("M?") || key.equals("R?") || key.equals("V?")
					|| key.equals("O?") || key.equals("E?") || key.equals("PE")
					|| key.equals("PR") || key.equals("PS") 
					|| key.equals("uIC") || key.equals("uIT") || key.equals("uIR")
					|| key.equals("X") || key.equals("Y") || key.equals("W") || key.equals("H") 
					|| key.equals("TX") || key.equals("TY") || key.equals("SW") || key.equals("SH") 
					|| key.equals("PX") || key.equals("PY") || key.equals("PW") || key.equals("PH") 
					|| key.equals("RX?") || key.equals("RY?") || key.equals("t")
					|| key.equals("PRX?") || key.equals("PRY?")
					|| key.equals("p") || key.equals("BX") || key.equals("BY")
					|| key.equals("BW") || key.equals("BH") ) {
					continue;
				}
				// Properties that are not set are skipped, so neither the value attribute nor the
				// type attribute appears for them.
				Object obj = eModel.getPropertyAsObject(key);
				if (obj != null) {
					String objType = null;
					eElement.setAttribute("shapeProp-".concat(key), propertyToString(obj));
					if (obj instanceof java.lang.String) {
						objType = "s";
					}
					else if (obj instanceof java.lang.Boolean) {
						objType = "b";
					}
					else if (obj instanceof java.lang.Number) {
						objType = "n";
					}
					else if (obj instanceof java.util.List) {
						List<?> objAsList = (List<?>)obj;
						// A list's type code comes from its first entry only. An empty list, or
						// one starting with another type, gets a value attribute but no type
						// attribute.
						if (objAsList.size() > 0){
							if (objAsList.get(0) instanceof java.lang.String) {
								objType = "sa";
							}
							else if (objAsList.get(0) instanceof java.lang.Boolean || objAsList.get(0) instanceof java.lang.Number) {
								objType = "na";
							}
						}
					}
					else if (obj instanceof PointArray) { // 座標データ
						objType = "pa";
					}			

					if (objType != null) {
						eElement.setAttribute("shapePropType-".concat(key), objType);
					}
				}
			}
			
			// Each child model of a shape becomes one "shape-segment" child, in child order.
			for (IModel segModel = eModel.getFirstChild(); segModel != null; segModel = segModel.getNextSibling()) {
				generateSegmentElement(eElement, segModel, context);
			}
		}
		else if (type == DrElementType.UNIT.intValue()) {
			XmlUtils.Outgoing.addAttribute(eElement, eModel, "X", "x");
			XmlUtils.Outgoing.addAttribute(eElement, eModel, "Y", "y");
			XmlUtils.Outgoing.addAttribute(eElement, eModel, "W", "w");
			XmlUtils.Outgoing.addAttribute(eElement, eModel, "H", "h");
			XmlUtils.Outgoing.addAttribute(eElement, eModel, "TX", "tx");
			XmlUtils.Outgoing.addAttribute(eElement, eModel, "TY", "ty");
			XmlUtils.Outgoing.addAttribute(eElement, eModel, "SW", "sw");
			XmlUtils.Outgoing.addAttribute(eElement, eModel, "SH", "sh");
			XmlUtils.Outgoing.addAttribute(eElement, eModel, "PX", "px");
			XmlUtils.Outgoing.addAttribute(eElement, eModel, "PY", "py");
			XmlUtils.Outgoing.addAttribute(eElement, eModel, "PW", "pw");
			XmlUtils.Outgoing.addAttribute(eElement, eModel, "PH", "ph");
			XmlUtils.Outgoing.addAttribute(eElement, eModel, "RX?", "rx");
			XmlUtils.Outgoing.addAttribute(eElement, eModel, "RY?", "ry");
			XmlUtils.Outgoing.addAttribute(eElement, eModel, "PRX?", "prx");
			XmlUtils.Outgoing.addAttribute(eElement, eModel, "PRY?", "pry");
			
			// The nested unit model is exported through the context's converter, and the element
			// references it by a relative path; no "ref" is written when the path is null.
			IModel uModel = eModel.getPropertyAsModel("u");
			if (uModel != null) {
				String path = context.makeExternalFilePathRelative(context.converter.exportModels(uModel, context));
				if (path != null) {
					eElement.setAttribute("ref", path);
				}
			}
		}
		else if (type == DrElementType.ARROW.intValue()) {
			XmlUtils.Outgoing.addAttribute(eElement, eModel, "P", "points");
			XmlUtils.Outgoing.addAttribute(eElement, eModel, "TA", "ta");
			XmlUtils.Outgoing.addAttribute(eElement, eModel, "TB", "tb");
			XmlUtils.Outgoing.addAttribute(eElement, eModel, "TC", "tc");
			XmlUtils.Outgoing.addAttribute(eElement, eModel, "TD", "td");
			XmlUtils.Outgoing.addAttribute(eElement, eModel, "TX", "tx");
			XmlUtils.Outgoing.addAttribute(eElement, eModel, "TY", "ty");
			XmlUtils.Outgoing.addAttribute(eElement, eModel, "PA", "pa");
			XmlUtils.Outgoing.addAttribute(eElement, eModel, "PB", "pb");
			XmlUtils.Outgoing.addAttribute(eElement, eModel, "PC", "pc");
			XmlUtils.Outgoing.addAttribute(eElement, eModel, "PD", "pd");
			XmlUtils.Outgoing.addAttribute(eElement, eModel, "PX", "px");
			XmlUtils.Outgoing.addAttribute(eElement, eModel, "PY", "py");
			
			XmlUtils.Outgoing.addAttribute(eElement, eModel, "a", "arrow-type");
			
			IModel sModel = eModel.getPropertyAsModel("p");
			if (sModel != null) {
				// IDを置き換える場合は新しいスタイルIDを使う
				if (replacedId == null) {
					eElement.setAttribute("style-id", sModel.getPropertyAsString("I"));
				}
				else {
					String oldId = DrAcModel.stringPropertyForName("I", sModel);
					eElement.setAttribute("style-id", m_styleIdMap.get(oldId));
				}
			}

			// Joins the path-info list with commas, for example [0, 3, 1] as "0,3,1"; a value that
			// is not a List would fail the cast.
			XmlUtils.Outgoing.addAttribute(eElement, eModel, "i", "path-info", new XmlUtils.Outgoing.IStringConverter() {
				@Override
				public String convert(Object value) {
					StringBuilder buf = new StringBuilder();
					for (Object element : (List<?>)value) {
						if (buf.length() > 0) {
							buf.append(",");
						}
						buf.append(element);
					}
					return buf.toString();
				}
			});
			XmlUtils.Outgoing.addAttribute(eElement, eModel, "e", "extra-enabled");
			
			// Uses the same typed extra-property output as shapes, excluding the keys the arrow
			// branch has already written.
			for (String key : eModel.getAllPropertyNames()) {
				// 先頭に!のついているものはスキップ。
				if (key.charAt(0) == '!') {
					continue;
				}
				
				if (key.equals("I") || key.equals("T") || key.equals("B")
					|| key.equals("A") || key.equals("C") || key.equals("S?")
					|| key.equals("M?") || key.equals("R?") || key.equals("V?")
					|| key.equals("O?") || key.equals("E?") || key.equals("PE")
					|| key.equals("PR") || key.equals("PS") 
					|| key.equals("uIC") || key.equals("uIT") || key.equals("uIR")
					|| key.equals("P") || key.equals("TA") || key.equals("TB")
					|| key.equals("TC") || key.equals("TD")  || key.equals("TX")
					|| key.equals("TY") || key.equals("PA") || key.equals("PB")
					|| key.equals("PC") || key.equals("PD")|| key.equals("PX")
					|| key.equals("PY") || key.equals("a") || key.equals("p")
					|| key.equals("i") || key.equals("e") 
					|| key.equals("BX") || key.equals("BY")
					|| key.equals("BW") || key.equals("BH") ) {
					continue;
				}
				Object obj = eModel.getPropertyAsObject(key);
				if (obj != null) {
					String objType = null;
					eElement.setAttribute("shapeProp-".concat(key), propertyToString(obj));
					if (obj instanceof java.lang.String) {
						objType = "s";
					}
					else if (obj instanceof java.lang.Boolean) {
						objType = "b";
					}
					else if (obj instanceof java.lang.Number) {
						objType = "n";
					}
					else if (obj instanceof java.util.List) {
						List<?> objAsList = (List<?>)obj;
						if (objAsList.size() > 0){
							if (objAsList.get(0) instanceof java.lang.String) {
								objType = "sa";
							}
							else if (objAsList.get(0) instanceof java.lang.Boolean || objAsList.get(0) instanceof java.lang.Number) {
								objType = "na";
							}
						}
					}
					else if (obj instanceof PointArray) { // 座標データ
						objType = "pa";
					}			

					if (objType != null) {
						eElement.setAttribute("shapePropType-".concat(key), objType);
					}
				}
			}
		}
		parent.appendChild(eElement);
	}
	
	/**
	 * Copies type, points, visibility and boundability of one shape segment into a "shape-segment"
	 * child.
	 */
	protected void generateSegmentElement(Element parent, IModel segModel, CvDirectoryConvertContext context){
		Element segElement = parent.getOwnerDocument().createElementNS(NAMESPACE, "shape-segment");
		XmlUtils.Outgoing.addAttribute(segElement, segModel, "T", "type");
		XmlUtils.Outgoing.addAttribute(segElement, segModel, "P", "points");
		XmlUtils.Outgoing.addAttribute(segElement, segModel, "V", "is-visible");
		XmlUtils.Outgoing.addAttribute(segElement, segModel, "B", "is-boundable");		
		parent.appendChild(segElement);
	}

	/**
	 * Group entries are the property names of "GM" that hold models, and the name is used as the
	 * group's XML id. Merge targets are then renumbered from a generator seeded from "C!", as for
	 * styles.
	 */
	protected void generateGMElement(Element parent, IModel gmModel, CvDirectoryConvertContext context) {
		Element groupsElement = parent.getOwnerDocument().createElementNS(NAMESPACE, "groups");
		
		String countString = DrAcModel.stringPropertyForName("C!", gmModel);
		DrUtIdGenerator idGenerator = new DrUtIdGenerator();
		idGenerator.setCount(countString != null ? DrUtIdGenerator.numberFromString(countString) : 0L);
		for (String key : gmModel.getAllPropertyNames()) {
			IModel gModel = gmModel.getPropertyAsModel(key);
			if (gModel != null) {
				generateGElement(groupsElement, gModel, key, context);
			}
		}
		
		// マージ対象
		List<IModel> mergeTargetModels = m_mergeTargetModels;
		if (mergeTargetModels != null) {
			for (IModel model : mergeTargetModels) {
				gmModel = getGMModelFromDrawModel(model);
				String modelUnitId = DrAcModel.stringPropertyForName("unitId", model);
				// The target's element map from the elements pass lets generateGElement rewrite
				// member ids to the renumbered elements.
				m_elemIdMap = m_elemIdMapForMerge.get(modelUnitId);
				m_contentIdMap = m_mergeInfo.contentsTagObjectMap.get(modelUnitId);
				if (m_contentIdMap == null) {
					m_contentIdMap = new HashMap<String,String>();
					m_mergeInfo.contentsTagObjectMap.put(modelUnitId, m_contentIdMap);
				}
				if (gmModel != null) {
					generateGMElementSub(groupsElement, gmModel, idGenerator, context);
				}
				m_elemIdMap = null;
				m_contentIdMap = null;
			}
		}
		
		long count = idGenerator.count();
		if (count != 0) {
			groupsElement.setAttribute("id-count", DrUtIdGenerator.stringFromNumber(count));
		}
		parent.appendChild(groupsElement);
	}

	/**
	 * The property name is the target's old group id; the group is written under a new id, and the
	 * change is recorded as GROUP object ids in m_contentIdMap.
	 */
	void generateGMElementSub(Element parent, IModel gmModel, DrUtIdGenerator idGenerator,
			CvDirectoryConvertContext context) {
		for (String key : gmModel.getAllPropertyNames()) {
			IModel gModel = gmModel.getPropertyAsModel(key);
			if (gModel != null) {
				String newId = DrUtIdGenerator.stringFromId(idGenerator.generateId());
				String oldId = key;
				// 旧IDと新IDのオブジェクトIDを対応付ける
				String oldObjectId = DrUnTaggableObject.objectIdFromType(DrUnTaggableObject.Type.GROUP, DrUtIdGenerator.idFromString(oldId));
				String newObjectId = DrUnTaggableObject.objectIdFromType(DrUnTaggableObject.Type.GROUP, DrUtIdGenerator.idFromString(newId));
				m_contentIdMap.put(oldObjectId, newObjectId);
				generateGElement(parent, gModel, newId, context);
			}
		}

	}

	/**
	 * Only properties whose value reads as 0 become "group-element" children; for example, in
	 * {"x1": 0, "x2": 1} only x1 is listed. In a merge pass, with a non-empty element map, member
	 * ids are replaced by their renumbered ids.
	 */
	void generateGElement(Element parent, IModel gModel, String id, CvDirectoryConvertContext context) {
		Document doc = parent.getOwnerDocument();
		Element groupElement = doc.createElementNS(NAMESPACE, "group");
		groupElement.setAttribute("id", id);
		
		for (String key : gModel.getAllPropertyNames()) {
			int value = gModel.getPropertyAsInt(key, -1);
			if (value == 0) {
				Element groupElementElement = doc.createElementNS(NAMESPACE, "group-element");
				String elemIdFromOldContents = key;
				// マージ対象の場合
				if (m_elemIdMap != null && m_elemIdMap.size() != 0) {
					elemIdFromOldContents = m_elemIdMap.get(key);
				}
				groupElementElement.setAttribute("id", elemIdFromOldContents);
				groupElement.appendChild(groupElementElement);
			}
		}
		
		parent.appendChild(groupElement);
	}

	/**
	 * Styles go first so m_styleIdMap is filled before strokes look up their style. The group
	 * manager is built before elements so they can be buffered by group. For example, two styles
	 * and three strokes forming one group get ids 1 and 2, then 3 for the group and 4 to 6 for the
	 * strokes, so "c" is "6".
	 */
	void generateContentsElementFromV3(Element parent, IModel mModel, CvDirectoryConvertContext ctx) {
		Element contentsElement = parent.getOwnerDocument().createElementNS(NAMESPACE, "contents");
		m_idCount = 0;
		m_styleIdMap = new HashMap<String,String>();
		m_elemIdMap = new HashMap<String,String>();
		
		m_groupManager = null;
		
		IModel smModel = mModel.getPropertyAsModel("SM");
		if (smModel != null) {
			generateStylesElementFromV3(contentsElement, smModel, ctx);
		}

		IModel gmModel = mModel.getPropertyAsModel("GM");
		if (gmModel != null) {
			m_groupManager = new DrGrGroupManager(gmModel);
		}

		IModel emModel = mModel.getPropertyAsModel("EM");
		if (emModel != null) {
			generateElemsElementFromV3(contentsElement, emModel, ctx);
		}
		contentsElement.setAttribute("c", String.valueOf(m_idCount));

		parent.appendChild(contentsElement);

		// Resets the counter, maps and manager so the next conversion starts numbering at 1 again.
		m_idCount = 0;
		m_styleIdMap.clear();
		m_styleIdMap = null;
		m_elemIdMap.clear();
		m_elemIdMap = null;
		m_groupManager = null;
	}
	
	/**
	 * Writes one legacy "style" per model-valued property, in property-name order, each with a new
	 * sequential id.
	 */
	protected void generateStylesElementFromV3(Element parent, IModel stylesModel, CvDirectoryConvertContext ctx) {
		Element stylesElement = parent.getOwnerDocument().createElementNS(NAMESPACE, "styles");
		
		for (String key : stylesModel.getAllPropertyNames()) {
			IModel styleModel = stylesModel.getPropertyAsModel(key);
			if (styleModel != null) {
				generateStyleElementFromV3(stylesElement, styleModel, ctx);
			}
		}
		
		parent.appendChild(stylesElement);
	}
	
	void generateStyleElementFromV3(Element parent, IModel styleModel, CvDirectoryConvertContext ctx) {
		Element styleElement = parent.getOwnerDocument().createElementNS(NAMESPACE, "style");
		
		XmlUtils.Outgoing.IStringConverter ics = new XmlUtils.Outgoing.IStringConverter() {
			@Override
			public String convert(Object value) {
				StringBuilder buf = new StringBuilder();
				for (Object element : (List<?>)value) {
					if (buf.length() > 0) {
						buf.append(",");
					}
					buf.append(element);
				}
				return buf.toString();
			}
		};
		
		String oldId = styleModel.getPropertyAsString("I");
		// The new id is drawn from the counter shared with elements and is remembered under the
		// old "I" for the style-id lookup in generateElemElementFromV3.
		String newId = DrUtOldIdGenerator.Encode(++m_idCount);
		m_styleIdMap.put(oldId, newId);
		styleElement.setAttribute("id", newId);
		styleElement.setAttribute("type", String.valueOf(toOldStyleType(styleModel.getPropertyAsInt("T", DrStStyleType.PEN.intValue()))));
		styleElement.setAttribute("pen-type", String.valueOf(toOldPenType(styleModel.getPropertyAsInt("P", DrStPenType.SIMPLE.intValue()))));
		XmlUtils.Outgoing.addAttribute(styleElement, styleModel, "W", "width"); 
		XmlUtils.Outgoing.addAttribute(styleElement, styleModel, "C", "color"); 
		XmlUtils.Outgoing.addAttribute(styleElement, styleModel, "A", "alpha");
		XmlUtils.Outgoing.addAttribute(styleElement, styleModel, "d", "dash", ics); // 配列
		XmlUtils.Outgoing.addAttribute(styleElement, styleModel, "a", "pen-angle"); 
		XmlUtils.Outgoing.addAttribute(styleElement, styleModel, "r", "pen-rate");
		XmlUtils.Outgoing.addAttribute(styleElement, styleModel, "t", "ink-type");
		// ink-colors is written only for a List value, because the converter above always casts to
		// List.
		if (styleModel.getPropertyAsObject("c") instanceof List) {
			XmlUtils.Outgoing.addAttribute(styleElement, styleModel, "c", "ink-colors", ics); // 配列
		}
		
		parent.appendChild(styleElement);
	}

	/**
	 * Passes each child element in order through the group-buffering overload, which decides
	 * whether it is written at once or held back for its group.
	 */
	void generateElemsElementFromV3(Element parent, IModel emModel, CvDirectoryConvertContext ctx) {
		Element elemsElement = parent.getOwnerDocument().createElementNS(NAMESPACE, "elements");
		
		for (IModel eModel = emModel.getFirstChild(); eModel != null; eModel = eModel.getNextSibling()) {
			generateElemsElementFromV3(eModel, elemsElement, ctx);
		}
		
		parent.appendChild(elemsElement);
	}

	// グループに属する要素は、グループの全メンバーが揃うまで溜めてから出力する。
	protected void generateElemsElementFromV3(IModel emModel, Element elemsElem, CvDirectoryConvertContext ctx) {
		
		// An element that is not in any group is written at once, even while a group is being
		// buffered.
		DrUtId elemId = DrUtIdGenerator.idFromString(emModel.getPropertyAsString("I"));
		if (m_groupManager == null || !m_groupManager.checkMember(elemId)) {
			generateElemElementFromV3(elemsElem, emModel, ctx); // グループ化されていなければ直接elementsに
		}
		else {
			if (m_groupMembers == null) {
				// When a new buffer starts, the last group returned wins, and its member count and
				// member set define what must arrive before the buffer is written.
				for (DrUtId groupId : m_groupManager.getGroupsContainingMember(elemId, true, false)) {
					m_groupCount = m_groupManager.getMemberCountOfGroup(groupId);
					m_groupMembers = m_groupManager.getMembersOfGroup(groupId);
				}
				m_groupMap = new HashMap<DrUtId, DrCvElem>();
			}
			
			// Counts down the members still awaited; when the last one arrives, the group tree is
			// written and all buffer state is cleared.
			if (m_groupMembers.contains(elemId)) {
				--m_groupCount; // decrement groupcount
				constructGroup(elemId, m_groupElem, emModel);
				if (m_groupCount == 0) { // グループの全メンバーが揃ったら出力する
					generateGroupElementFromV3(elemsElem, m_groupElem, ctx);
					m_groupMap.clear();
					m_groupMap = null;
					m_groupElem = null;
					m_groupMembers = null;
					m_groupCount = 0;
				}
			}
			else {
				// グループ外の要素が来たので、作りかけのグループを出力してからこの要素を処理し直す
				generateGroupElementFromV3(elemsElem, m_groupElem, ctx);
				// The buffer state is reset before the retry below, so the retried element starts
				// a new buffer or is written directly instead of coming back to this branch.
				m_groupMap.clear();
				m_groupMap = null;
				m_groupElem = null;
				m_groupMembers = null;
				m_groupCount = 0;
				
				generateElemsElementFromV3(emModel, elemsElem, ctx);
			}
		}
	}
	
	/**
	 * Writes one node of the buffered tree. A leaf (type 0) becomes a normal legacy element. A
	 * group (type 2) gets its id before its children do and contains them in the order
	 * constructGroup added them.
	 */
	void generateGroupElementFromV3(Element parent, DrCvElem grElem, CvDirectoryConvertContext ctx) {
		if (grElem.type == 0) { // if not group
			generateElemElementFromV3(parent, grElem.model, ctx);
			return;
		}
		
		Element grouElement = parent.getOwnerDocument().createElementNS(NAMESPACE, "element");
		if (grElem.type == 2) { // group
			grouElement.setAttribute("id", DrUtOldIdGenerator.Encode(++m_idCount));
			grouElement.setAttribute("type", String.valueOf(DrElementTypeVer2.GROUP));
			for (DrCvElem child : grElem.children) {
				generateGroupElementFromV3(grouElement, child, ctx);
			}
		}
		parent.appendChild(grouElement);
	}
	
	/**
	 * Writes one legacy element with a new sequential id and records old to new in m_elemIdMap.
	 */
	void generateElemElementFromV3(Element parent, IModel eModel, CvDirectoryConvertContext ctx){
		Element elem = parent.getOwnerDocument().createElementNS(NAMESPACE, "element");
		
		String oldId = eModel.getPropertyAsString("I");
		String newId = DrUtOldIdGenerator.Encode(++m_idCount);
		m_elemIdMap.put(oldId, newId);
		elem.setAttribute("id",  newId);

		// A missing or unmapped type gives legacy UNKNOWN (0), so only id, type and position are
		// written.
		int type = toOldElementType(eModel.getPropertyAsInt("T", DrElementType.UNKNOWN.intValue()));
		elem.setAttribute("type", String.valueOf(type));
		
		// The legacy x and y come from the BX and BY properties.
		XmlUtils.Outgoing.addAttribute(elem, eModel, "BX", "x");
		XmlUtils.Outgoing.addAttribute(elem, eModel, "BY", "y");

		if (type == DrElementTypeVer2.STROKE) {
			int strokeType = toOldStrokeType(eModel.getPropertyAsInt("t", DrStrokeType.NONE.intValue()));
			elem.setAttribute("stroke-type", String.valueOf(strokeType));
			
			XmlUtils.Outgoing.addAttribute(elem, eModel, "P", "points");
			IModel styleEntry = eModel.getPropertyAsModel("p");
			// A stroke whose style was not written in this pass gets no style-id attribute.
			if (styleEntry != null) {
				String key = styleEntry.getPropertyAsString("I");
				String id = m_styleIdMap.get(key);
				if(id != null) {
					elem.setAttribute("style-id", id);
				}
			}
			
			Blob segBlob = eModel.getPropertyAsBlob("g");
			if (segBlob != null) {
				if (segBlob.getData().length > 0) {
					elem.setAttribute("segment-data", HashGenerator.encodeHexString(segBlob.getData()));
				}
				else {
					elem.setAttribute("segment-data", ""); // 空のストローク情報の場合
				}
			}
			XmlUtils.Outgoing.addAttribute(elem, eModel, "d", "reducer-delta");
			XmlUtils.Outgoing.addAttribute(elem, eModel, "z", "zoom");
			// The angle is written negated, and only for calligraphic strokes with a non-zero
			// angle; for example, "A" of 15.0 gives internal-angle for -15.0.
			if (strokeType == DrStrokeTypeVer2.CALLIGRAPHIC) {
				double angle = eModel.getPropertyAsDouble("A", 0.0);
				if (angle != 0.0) {
					elem.setAttribute("internal-angle", CmUtils.toString(Double.valueOf(- angle)));
				}
			}
		}
		else if (type == DrElementTypeVer2.UNIT) {
			// Width and height are written only for part conversions, while the angle is always
			// copied.
			if (ctx instanceof CvPartConvertContext) {
				XmlUtils.Outgoing.addAttribute(elem, eModel, "W", "w");
				XmlUtils.Outgoing.addAttribute(elem, eModel, "H", "h");		
			}
			XmlUtils.Outgoing.addAttribute(elem, eModel, "A", "angle");
			IModel uModel = eModel.getPropertyAsModel("u");
			if (uModel != null) {
				String path = ctx.makeExternalFilePathRelative(ctx.converter.exportModels(uModel, ctx));
				if (path != null) {					
					elem.setAttribute("ref", path);
				}
			}
		}
		
		parent.appendChild(elem);
	}
	
	/**
	 * Walks the member's group chain from outermost to innermost, reusing a node already in
	 * m_groupMap or creating one, then hangs the member leaf under the innermost group.
	 */
	void constructGroup (DrUtId memberId, DrCvElem topElem, IModel eModel) {
		for (DrUtId id : getIncludingGroupHier(memberId)) { // groupがネストしていることもあるのでmapをつくる
			DrCvElem e = m_groupMap.get(id);
			if (e == null) {
				e = new DrCvElem();
				// The first group node created becomes the buffer root, and each later new node is
				// attached under the node reached so far.
				if (m_groupElem == null) {
					m_groupElem = e;
				}
				else {
					topElem.children.add(e);
				}
				e.id = id;
				e.type = 2; // group
				m_groupMap.put(id, e);
			}
			topElem = e; // 現在の位置を記憶
		}
		
		DrCvElem elem = new DrCvElem();
		elem.id = memberId;
		elem.type = 0; // element
		elem.model = eModel;
		topElem.children.add(elem);
	}
	
	/**
	 * Starts at the smallest group holding the member and climbs through the smallest enclosing
	 * group each time, inserting at the front. For example, a member in G1 (2 members) inside G2
	 * (5 members) gives [G2, G1].
	 */
	List<DrUtId> getIncludingGroupHier(DrUtId memberId) {
		ArrayList<DrUtId> list = new ArrayList<DrUtId>();
		DrUtId groupId = getMinimumGroupContainingMember(memberId);
		
		while (groupId != null) {
			list.add(0, groupId);
			groupId = getMinimumGroupContainingGroup(groupId);
		}
		
		return list;
	}
	
	//最小のGroupを提供する
	DrUtId getMinimumGroupContainingMember(DrUtId memberId) {
		// Picks the group with the fewest members; on a tie the first one in the set's iteration
		// order wins. A null or empty set gives null.
		HashSet<DrUtId> groups = m_groupManager.getGroupsContainingMember(memberId, false, false);
		
		if (groups == null) {
			return null;
		}

		int minCount = Integer.MAX_VALUE;
		DrUtId minGroupId = null;
		for (DrUtId groupId : groups) {
			int count = m_groupManager.getMemberCountOfGroup(groupId);
			if (count < minCount) {
				minCount = count;
				minGroupId = groupId;
			}
		}

		return minGroupId;
	}
	
	DrUtId getMinimumGroupContainingGroup(DrUtId groupId) {
		// Same smallest-by-member-count choice, over the groups that enclose the given group; null
		// ends the climb in getIncludingGroupHier.
		HashSet<DrUtId> groups = m_groupManager.getGroupsIncludingGroup(groupId);
		
		if (groups == null) {
			return null;
		}

		int minCount = Integer.MAX_VALUE;
		DrUtId minGroupId = null;
		for (DrUtId grId : groups) {
			int count = m_groupManager.getMemberCountOfGroup(grId);
			if (count < minCount) {
				minCount = count;
				minGroupId = grId;
			}
		}

		return minGroupId;
	}

	/**
	 * Copies the version-2 contents as they are, and appends any additional properties as their
	 * own child after styles and elements.
	 */
	void generateContentsElementFromV2(Element parent, IModel contentsModel, CvDirectoryConvertContext context) {
		Document doc = parent.getOwnerDocument();
		Element contentsElement = doc.createElementNS(NAMESPACE, "contents");
		
		XmlUtils.Outgoing.addAttribute(contentsElement, contentsModel, "c", "c");

		IModel stylesModel = contentsModel.getPropertyAsModel("S");
		if (stylesModel != null) {
			generateStylesElementFromV2(contentsElement, stylesModel, context);
		}

		IModel elemsModel = contentsModel.getPropertyAsModel("E");
		if (elemsModel != null) {
			generateElemsElementFromV2(contentsElement, elemsModel, context);
		}

		Map<String,String> additionals = CvConverterUtils.loadAdditionalsPropertyFromModel(contentsModel);
		if (additionals != null) {
			contentsElement.appendChild(CvConverterUtils.generateAdditionalsElement(doc, additionals));
		}
		
		parent.appendChild(contentsElement);
	}

	/**
	 * Writes each model-valued property as a "style", in property-name order, keeping the stored
	 * ids.
	 */
	protected void generateStylesElementFromV2(Element parent, IModel stylesModel, CvDirectoryConvertContext context) {
		Element stylesElement = parent.getOwnerDocument().createElementNS(NAMESPACE, "styles");
		
		for (String key : stylesModel.getAllPropertyNames()) {
			IModel styleModel = stylesModel.getPropertyAsModel(key);
			if (styleModel != null) {
				generateStyleElementFromV2(stylesElement, styleModel, context);
			}
		}
		
		parent.appendChild(stylesElement);
	}
	
	/**
	 * Version-2 models use their own short keys, for example "k" for pen type and "s" for width;
	 * the converter joins the dash and ink-color arrays with commas.
	 */
	void generateStyleElementFromV2(Element parent, IModel styleModel, CvDirectoryConvertContext context) {
		Element styleElement = parent.getOwnerDocument().createElementNS(NAMESPACE, "style");
		
		XmlUtils.Outgoing.IStringConverter ics = new XmlUtils.Outgoing.IStringConverter() {
			@Override
			public String convert(Object value) {
				StringBuilder buf = new StringBuilder();
				for (Object element : (List<?>)value) {
					if (buf.length() > 0) {
						buf.append(",");
					}
					buf.append(element);
				}
				return buf.toString();
			}
		};
		
		XmlUtils.Outgoing.addAttribute(styleElement, styleModel, "i", "id");
		XmlUtils.Outgoing.addAttribute(styleElement, styleModel, "t", "type");
		XmlUtils.Outgoing.addAttribute(styleElement, styleModel, "k", "pen-type");
		XmlUtils.Outgoing.addAttribute(styleElement, styleModel, "s", "width");
		XmlUtils.Outgoing.addAttribute(styleElement, styleModel, "c", "color");
		XmlUtils.Outgoing.addAttribute(styleElement, styleModel, "a", "alpha");
		XmlUtils.Outgoing.addAttribute(styleElement, styleModel, "d", "dash", ics); // 配列
		XmlUtils.Outgoing.addAttribute(styleElement, styleModel, "C", "cap");
		XmlUtils.Outgoing.addAttribute(styleElement, styleModel, "J", "join");

		XmlUtils.Outgoing.addAttribute(styleElement, styleModel, "A", "pen-angle"); 
		XmlUtils.Outgoing.addAttribute(styleElement, styleModel, "R", "pen-rate"); 
		XmlUtils.Outgoing.addAttribute(styleElement, styleModel, "IT", "ink-type"); 
		XmlUtils.Outgoing.addAttribute(styleElement, styleModel, "CA", "ink-colors", ics); // 配列
		
		parent.appendChild(styleElement);
	}

	/**
	 * Writes each child element in child order; groups recurse inside generateElemElementFromV2.
	 */
	void generateElemsElementFromV2(Element parent, IModel elemsModel, CvDirectoryConvertContext context) {
		Element elemsElement = parent.getOwnerDocument().createElementNS(NAMESPACE, "elements");
		
		for (IModel elemModel = elemsModel.getFirstChild();
				elemModel != null;
				elemModel = elemModel.getNextSibling()) {
			generateElemElementFromV2(elemsElement, elemModel, context);
		}
		parent.appendChild(elemsElement);
	}

	/**
	 * A missing "t" reads as 0, matching no branch, so only the common attributes are written.
	 * Unlike the version 3 path, an empty segment blob is left out.
	 */
	protected void generateElemElementFromV2(Element parent, IModel elemModel, CvDirectoryConvertContext context) {
		Element elemElement = parent.getOwnerDocument().createElementNS(NAMESPACE, "element");
		
		XmlUtils.Outgoing.addAttribute(elemElement, elemModel, "i", "id");
		XmlUtils.Outgoing.addAttribute(elemElement, elemModel, "t", "type");
		XmlUtils.Outgoing.addAttribute(elemElement, elemModel, "a", "angle");
		XmlUtils.Outgoing.addAttribute(elemElement, elemModel, "x", "x");
		XmlUtils.Outgoing.addAttribute(elemElement, elemModel, "y", "y");
		
		int type = elemModel.getPropertyAsInt("t", 0);
		if (type == DrElementTypeVer2.STROKE) { // stroke
			XmlUtils.Outgoing.addAttribute(elemElement, elemModel, "k", "stroke-type");
			XmlUtils.Outgoing.addAttribute(elemElement, elemModel, "p", "points");
			XmlUtils.Outgoing.addAttribute(elemElement, elemModel, "s", "style-id");
			
			Blob blob = elemModel.getPropertyAsBlob("S");
			if (blob != null && blob.getData().length > 0) {
				elemElement.setAttribute("segment-data", HashGenerator.encodeHexString(blob.getData()));
			}
			
			XmlUtils.Outgoing.addAttribute(elemElement, elemModel, "RD", "reducer-delta");
			XmlUtils.Outgoing.addAttribute(elemElement, elemModel, "z", "zoom");
			
			XmlUtils.Outgoing.addAttribute(elemElement, elemModel, "A", "internal-angle");
		}
		else if (type == DrElementTypeVer2.GROUP) { // group
			// the group element is "inline"
			for (IModel gelemModel = elemModel.getFirstChild();
				gelemModel != null;
				gelemModel = gelemModel.getNextSibling()) {
				// Group members are nested as child "element" nodes of the group element,
				// recursively for nested groups.
				generateElemElementFromV2(elemElement, gelemModel, context);
			}
		}
		else if (type == DrElementTypeVer2.UNIT) {// unit
			IModel uModel = elemModel.getPropertyAsModel("u");
			if (uModel != null) {
				String path = context.makeExternalFilePathRelative(context.converter.exportModels(uModel, context));
				if (path != null) {					
					elemElement.setAttribute("ref", path);
				}
			}
		}
		
		parent.appendChild(elemElement);
	}
	
	/**
	 * Lists are joined with commas, with booleans written as 1 or 0 and other entries passed
	 * through CmUtils.toString, so [true, false] becomes "1,0". A single Boolean becomes "1" or
	 * "0", and null returns null.
	 */
	private String propertyToString(Object obj){
		String retStr = null;
		
		if(obj == null){
			return retStr;
		}
		
		if(obj instanceof List<?>){
			StringBuilder buf = new StringBuilder();
			List<?> objAsList = (List<?>)obj;
			for (Object element : objAsList) {
				if(buf.length() > 0){
					buf.append(",");
				}
				if(element instanceof Boolean){
					Boolean val = (Boolean)element;
					buf.append(val ? "1" : "0" );
				}
				else{
					buf.append(CmUtils.toString(element));
				}
			}
			retStr = buf.toString();
		}
		else if(obj instanceof Boolean){
			Boolean val = (Boolean)obj;
			retStr = val ? "1" : "0" ;
		}
		else if(obj instanceof Number){
			retStr = CmUtils.toString(obj);
		}
		else if(obj instanceof PointArray){
			retStr = CmUtils.toString(obj);
		}
		else{
			retStr = CmUtils.toString(obj);
		}
			
		return retStr;
	}

	/**
	 * Returns the merge target's "M"/"SM" model, or null when either level is missing.
	 */
	private IModel getSMModelFromDrawModel(IModel drawModel) {
		IModel ret = null;
		IModel mModel = drawModel.getPropertyAsModel("M");
		if (mModel != null ) {
			IModel smModel = mModel.getPropertyAsModel("SM");
			if (smModel != null) {
				ret = smModel;
			}
		}
		return ret;
	}

	/**
	 * Returns the merge target's "M"/"EM" model, or null when either level is missing.
	 */
	private IModel getEMModelFromDrawModel(IModel drawModel) {
		IModel ret = null;
		IModel mModel = drawModel.getPropertyAsModel("M");
		if (mModel != null ) {
			IModel emModel = mModel.getPropertyAsModel("EM");
			if (emModel != null) {
				ret = emModel;
			}
		}
		return ret;
	}

	/**
	 * Returns the merge target's "M"/"GM" model, or null when either level is missing.
	 */
	private IModel getGMModelFromDrawModel(IModel drawModel) {
		IModel ret = null;
		IModel mModel = drawModel.getPropertyAsModel("M");
		if (mModel != null ) {
			IModel gmModel = mModel.getPropertyAsModel("GM");
			if (gmModel != null) {
				ret = gmModel;
			}
		}
		return ret;
	}
	
	@Override
	public String getKey() {
		// Fixed key under which this subconverter is looked up.
		return "$draw";
	}
	
	/**
	 * Legacy pen type codes used by toNewPenType and toOldPenType.
	 */
	class DrPenTypeVer2 {
		/** @brief 筆の標準状態。*/
		public static final int DEFAULT = 0;
		/** @brief カリグラフィック筆。*/
		public static final int CALLIGRAPHIC = -1;
	}
	
	/**
	 * Legacy stroke type codes; calligraphic and reduced are negative, and 0 is the default.
	 */
	class DrStrokeTypeVer2 {
		/** @brief なし。*/
		public static final int DEFAULT = 0;
		/** @brief カリグラフィックタイプ。*/
		public static final int CALLIGRAPHIC = -1;
		/** @brief reduced ストローク。*/
		public static final int REDUCED = -2;
	}
	
	/**
	 * Legacy style type codes; this converter writes only PEN (1).
	 */
	class DrStyleTypeVer2 {
		/** @brief いずれのスタイルでもない。*/
		public static final int UNKNOWN = 0;
		/** @brief 筆ペンスタイル。*/
		public static final int PEN = 1;
		/** @brief イレーザースタイル。*/
		public static final int ERASER = 2;
		/** @brief 投げ縄スタイル。*/
		public static final int LASSO = 3;
		/** @brief グループスタイル。*/
		public static final int GROUP = 4;
		/** @brief ユニットスタイル。*/
		public static final int UNIT = -1;
	}
	
	/**
	 * Legacy ink type codes.
	 */
	class UnDrInkTypeVer2
	{
		/** @brief 標準 */
		public static final int STANDARD =   0;
		/** @brief グラデーション */
		public static final int GRADATION	=1;
		/** @brief ２色 */
		public static final int TWOCOLORS    =2;
	}
	
	/**
	 * Legacy element type codes, written as the "type" attribute in both version-2 paths.
	 */
	class DrElementTypeVer2 {
		/** @brief なし。*/
		public static final int UNKNOWN = 0;
		/** @brief ワンストローク。*/
		public static final int STROKE = 1;
		/** @brief グループ。*/
		public static final int GROUP = 2;
		/** @brief ユニット。*/
		public static final int UNIT = -1;
	};
}
