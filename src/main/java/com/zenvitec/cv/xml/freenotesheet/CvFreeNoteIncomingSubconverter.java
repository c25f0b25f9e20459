/*
 * Reads a free-note-sheet XML file into a tree of models under the note model. accept picks or
 * reuses the note model for an item, and convert loads the file, finds the root element and hands
 * it to parseFreeNoteSheetElement. From there the parser descends into pages, layers and layer
 * contents; each step creates a model with the shared model manager and attaches it as a child of
 * its parent. Layer contents and chats are not inline: they are imported from their ref through
 * the context's converter. A missing required element aborts the conversion with a CmException
 * carrying a CV code.
 */
package com.zenvitec.cv.xml.freenotesheet;

import com.zenvitec.cm.Blob;
import com.zenvitec.cm.CmException;
import com.zenvitec.cm.CmUtils;
import com.zenvitec.cv.CvConvertItem;
import com.zenvitec.cv.ICvSubconverter;
import com.zenvitec.cv.xml.CvAtCollaboConvertContext;
import com.zenvitec.cv.xml.CvHayabusadocConvertContext;
import com.zenvitec.cv.xml.XmlUtils;
import com.zenvitec.cv.xml.docsettings.CvDocSettingsIncomingSubconverter;
import com.zenvitec.df.model.IModel;
import com.zenvitec.df.model.IModelManager;
import com.zenvitec.df.model.ModelManagerSaveContext;
import com.zenvitec.nt.NtUserDefaults;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.NamedNodeMap;
import org.w3c.dom.Node;

public class CvFreeNoteIncomingSubconverter implements ICvSubconverter
{
	////////////////////////////////////////////////////////////////////////////
	// ICvSubconverter to implement
	
	@Override public String getKey()
	{
		return CvFreeNoteDef.FILE_PREFIX;
	}
	@Override public boolean accept(CvConvertItem item)
	{
		// Only items whose context is a CvHayabusadocConvertContext are accepted; CmUtils.as
		// yields null for any other context, which gives false.
		CvHayabusadocConvertContext ctx = CmUtils.as(item.context, CvHayabusadocConvertContext.class);
		if (ctx == null) return false;
		
		// The context keeps one free-note model per conversion, so a later accept on the same
		// context reuses that model instead of filling a second item.
		if (ctx.freenoteModel != null) {
			// 先にconvertされていた場合は下位のconvert(2回目以降)
			item.model = ctx.freenoteModel;
		} else {
			ctx.fillIncomingItem(item, getKey());			// 一回目のconvert
			ctx.freenoteModel = item.model;					// 重複チェックに備えてこの場でも登録
		}
		return true;
	}
	@Override public void convert(CvConvertItem item)
	{
		// freenotesheet (XML) to freenote model
		CvHayabusadocConvertContext ctx = (CvHayabusadocConvertContext)item.context;
		ctx.freenoteModel = item.model;
		
		// The external reference is resolved to a file through the context. The free-note-sheet
		// root must be a direct child of the document in the namespace; otherwise CV0023 is thrown
		// and nothing is parsed.
		File path = ctx.makeExternalFilePath(item.externalRef, false);
		Document doc = XmlUtils.loadXMLFile(path);
		Element root = XmlUtils.Incoming.getChildElementByName(doc, CvFreeNoteDef.ELEMENT_FREE_NOTE_SHEET, CvFreeNoteDef.NAMESPACE_URI);
		if (root == null) {
			String msg = String.format("invalid file. root element is null for %s.", CvFreeNoteDef.ELEMENT_FREE_NOTE_SHEET);
			throw new CmException("CV0023", msg);
		}
		parseFreeNoteSheetElement(root, item.model, ctx);
	}
	
	/**
	 * Pages are required and parsed first, so a file without a pages element throws CV0024 before
	 * any jump targets, chats or groups are read. The optional parts follow, then the personal
	 * mode type as an integer, then the pm attributes, and finally getAdditionals on the root.
	 */
	void parseFreeNoteSheetElement(Element fnsElem, IModel model, CvHayabusadocConvertContext ctx)
	{
		XmlUtils.Incoming.getAttributeAsString(fnsElem, model, "password", CvFreeNoteDef.ATTR_CREDENTIAL);
		Element pagesElem = XmlUtils.Incoming.getChildElementByName(fnsElem, CvFreeNoteDef.ELEMENT_PAGES, CvFreeNoteDef.NAMESPACE_URI);
		if (pagesElem == null) throw new CmException("CV0024", "pages element is not found.");
		parsePagesElement(pagesElem, model, ctx);

		// ここから「コラボノート」固有の処理
		boolean isCollaboNote = (ctx instanceof CvAtCollaboConvertContext);		// コラボノートかどうか判断
		if(isCollaboNote){
			Element canonicalPageListElems = XmlUtils.Incoming.getChildElementByName(fnsElem, CvCollaboNoteDef.ELEMENT_CANONICAL_PAGE_LIST, CvFreeNoteDef.NAMESPACE_URI);
			if(canonicalPageListElems != null)	{ parseCanonicalPageListElement(canonicalPageListElems, model, ctx); }
		}

		Element jumpTargetsElem = XmlUtils.Incoming.getChildElementByName(fnsElem, CvFreeNoteDef.ELEMENT_JUMP_TARGETS, CvFreeNoteDef.NAMESPACE_URI);
		if (jumpTargetsElem != null) parseJumpTargetsElement(jumpTargetsElem, model, ctx);
		
		// chat-listの中身を取り込む
		if(isCollaboNote){
			Element chatListElems = XmlUtils.Incoming.getChildElementByName(fnsElem, CvCollaboNoteDef.ELEMENT_CHAT_LIST, CvFreeNoteDef.NAMESPACE_URI);
			if(chatListElems != null) { parseChatListElement(chatListElems, model, ctx); }
		}
		
		// group-listの中身を取り込む
		if(isCollaboNote){
			Element groupListElems = XmlUtils.Incoming.getChildElementByName(fnsElem, CvFreeNoteDef.ELEMENT_FORSCHOOL_GROUP_LIST, CvFreeNoteDef.NAMESPACE_URI);
			if(groupListElems != null){ parseGroupListElement(groupListElems, model, ctx); }
		}

		XmlUtils.Incoming.getAttributeAsInt(fnsElem, model, CvFreeNoteDef.PROPERTY_FORSCHOOL_PERSONAL_MODE_TYPE, CvFreeNoteDef.ATTR_FORSCHOOL_PERSONAL_MODE_TYPE);
		
		// optionsがあればpm要素の属性をoptionsに保持する
		if (ctx.options != null)
		{
			Element mushroom = XmlUtils.Incoming.getChildElementByName(fnsElem, CvFreeNoteDef.ELEMENT_MUSHROOM, CvFreeNoteDef.NAMESPACE_URI);
			if (mushroom != null)
			{
				Map<String, Object> mushroomMap = new HashMap<>();
				NamedNodeMap attNodes = mushroom.getAttributes();
				for (int i = 0; i < attNodes.getLength(); i++)
				{
					Node attNode = attNodes.item(i);
					mushroomMap.put(attNode.getNodeName(), attNode.getNodeValue());
				}
				if (mushroomMap.size() > 0)
				{
					ctx.options.put(CvFreeNoteDef.POISONOUS_MUSHROOM, mushroomMap);
				}
			}
		}
		XmlUtils.Incoming.getAdditionals(fnsElem, model);
	}
	
	// ページ関連
	void parsePagesElement(final Element pagesElem, IModel model, CvHayabusadocConvertContext ctx)
	{
		// A missing page list throws CV0025; non-Element nodes are skipped, and pages are appended
		// as children in document order.
		XmlUtils.NodeListEx nl = XmlUtils.Incoming.listChildElementsByNameEx(pagesElem, CvFreeNoteDef.ELEMENT_PAGE, CvFreeNoteDef.NAMESPACE_URI);
		if (nl == null) throw new CmException("CV0025", "at least one page element is required.");
		for(Node node : nl) { if(node instanceof Element) { parsePageElement((Element)node, model, ctx); } }
		
		// pageCount is taken from the underlying node list and declared final so the anonymous
		// checker can capture it.
		final int pageCount = nl.getList().getLength();
		XmlUtils.Incoming.getAttributeAsInt(pagesElem, model, CvFreeNoteDef.PROPERTY_CURRENT_PAGE, CvFreeNoteDef.ATTR_CURRENT_PAGE,
			new XmlUtils.Incoming.IChecker<Integer>() { @Override public Integer check(Integer arg)
			{
				// Keeps current-page within 0..pageCount-1 and falls back to 0 otherwise; with 3
				// pages, 2 stays 2, while 3, -1 or null become 0.
				return (arg != null) && (arg >= 0) && (arg < pageCount) ? arg : 0;
			}}
		);
	}
	
	// page関連
	void parsePageElement(Element pageElem, IModel model, CvHayabusadocConvertContext ctx)
	{
		// Builds one page model and fills it from the element; only at the end is it attached
		// under the note model.
		IModelManager mgr = model.getModelManager();
		IModel pageModel = mgr.newModel(CvFreeNoteDef.MODEL_PAGE);
		Element layersElem = XmlUtils.Incoming.getChildElementByName(pageElem, CvFreeNoteDef.ELEMENT_LAYERS, CvFreeNoteDef.NAMESPACE_URI);
		// layers takes precedence and marks the page as version 1; only when it is absent is
		// layers2 tried, giving version 2, and a page with neither throws CV0026.
		if (layersElem != null) {
			pageModel.setVersion(1);
		} else {
			layersElem = XmlUtils.Incoming.getChildElementByName(pageElem, CvFreeNoteDef.ELEMENT_LAYERS2, CvFreeNoteDef.NAMESPACE_URI);
			if (layersElem == null) throw new CmException("CV0026", "layers element is required.");
			pageModel.setVersion(2);
		}
		parseLayersElement(layersElem, pageModel, ctx);
		XmlUtils.Incoming.getAdditionals(pageElem, pageModel);
		XmlUtils.Incoming.getAttributeAsString(pageElem, pageModel, CvFreeNoteDef.PROPERTY_PAGE_ID, CvFreeNoteDef.ATTR_PAGE_ID);
		XmlUtils.Incoming.getAttributeAsDouble(pageElem, pageModel, CvFreeNoteDef.PROPERTY_PAPER_WIDTH, CvFreeNoteDef.ATTR_PAPER_WIDTH);
		XmlUtils.Incoming.getAttributeAsDouble(pageElem, pageModel, CvFreeNoteDef.PROPERTY_PAPER_HEIGHT, CvFreeNoteDef.ATTR_PAPER_HEIGHT);
		XmlUtils.Incoming.getAttributeAsDouble(pageElem, pageModel, CvFreeNoteDef.PROPERTY_PRINT_WIDTH, CvFreeNoteDef.ATTR_PRINT_WIDTH);
		XmlUtils.Incoming.getAttributeAsDouble(pageElem, pageModel, CvFreeNoteDef.PROPERTY_PRINT_HEIGHT, CvFreeNoteDef.ATTR_PRINT_HEIGHT);
		
		// dw-lines holds space-separated numbers, and tokens that safeParseDouble cannot read are
		// dropped, so "10 x 20.5" gives [10.0, 20.5]. When no token parses, the property is not
		// set.
		String s = pageElem.getAttribute(CvFreeNoteDef.ATTR_DW_LINES);
		List<Double> lines = null;
		if(!XmlUtils.isEmpty(s)) {
			String[] split = s.split(" ");
			for(String v : split)
			{
				Double d = CmUtils.safeParseDouble(v);
				if(d == null) continue;
				if(lines == null) { lines = new ArrayList<Double>(); }
				lines.add(d);
			}
			if(lines != null) { pageModel.setProperty(CvFreeNoteDef.PROPERTY_DW_LINES, lines); }
		}
		
		// サムネイルの取り込み
		String thumbnail = pageElem.getAttribute(CvFreeNoteDef.ATTR_THUMBNAIL);
		// A thumbnail name is resolved only inside the conversion directory; an empty attribute,
		// or a name that resolves outside that directory, leaves the page without a thumbModel.
		File imgfile = XmlUtils.isEmpty(thumbnail) ? null : resolveThumbnailFile(ctx, thumbnail);
		if(imgfile != null) {												// thumbnail属性の指すファイルを読み込む
			Blob blob    = new Blob(CmUtils.loadFileInBuffer(imgfile), CmUtils.getMimeType(imgfile));
			IModel imgModel = mgr.newModel("pagethumbnail");
			imgModel.setProperty("v", blob);
			pageModel.setProperty("thumbModel", imgModel);
			// The thumbnail model is saved through its own manager with a cramped save context
			// before purgeMemory(true) is called on it.
			IModelManager imgModelMgr = imgModel.getModelManager();
			ModelManagerSaveContext mgrctx = new ModelManagerSaveContext();
			mgrctx.setCramped(true);
			imgModelMgr.ensureSavedToStateData(mgrctx);
			imgModel.purgeMemory(true);
		}

		Element styleElem = XmlUtils.Incoming.getChildElementByName(pageElem, CvFreeNoteDef.ELEMENT_DEFAULT_TEXT_UNIT_STYLE, CvFreeNoteDef.NAMESPACE_URI);
		if (styleElem != null)
		{
			// The default text-unit style is parsed into its own Settings model, version 1, by the
			// doc-settings subconverter under this file's namespace, and stored as
			// textUnitSettings.
			IModel tusModel = mgr.newModel("Settings");
			tusModel.setVersion(1);
			CvDocSettingsIncomingSubconverter.parseDefaultTextUnitStyleElement(styleElem, tusModel, ctx, CvFreeNoteDef.NAMESPACE_URI);
			pageModel.setProperty("textUnitSettings", tusModel);
		}
		
		// forschool-page-type属性が無ければユーザー設定の既定値を使う
		int defaultSchoolPageType = NtUserDefaults.getInstance().getIntValue("forSchoolDefaultSchoolPageType", 1);
		if(pageElem.hasAttribute(CvFreeNoteDef.ATTR_FORSCHOOL_PAGE_TYPE))
		{
			XmlUtils.Incoming.getAttributeAsInt(pageElem, pageModel, CvFreeNoteDef.PROPERTY_FORSCHOOL_PAGE_TYPE, CvFreeNoteDef.ATTR_FORSCHOOL_PAGE_TYPE);
		}
		else
		{
			pageModel.setProperty(CvFreeNoteDef.PROPERTY_FORSCHOOL_PAGE_TYPE, defaultSchoolPageType);
		}

		mgr.addChildModel(pageModel.getModelID(), model.getModelID());
	}
	
	// レイヤー
	void parseLayersElement(Element layersElem, IModel pageModel, CvHayabusadocConvertContext ctx)
	{
		// At least one layer is required (CV0027); unlike current-page, current-layer is stored as
		// read, with no range check.
		XmlUtils.NodeListEx nl = XmlUtils.Incoming.listChildElementsByNameEx(layersElem, CvFreeNoteDef.ELEMENT_LAYER, CvFreeNoteDef.NAMESPACE_URI);
		if (nl == null) throw new CmException("CV0027", "at least one layer element is required.");
		for(Node node : nl) { parseLayerElement(CmUtils.as(node, Element.class), pageModel, ctx); }
		XmlUtils.Incoming.getAttributeAsInt(layersElem, pageModel, CvFreeNoteDef.PROPERTY_CURRENT_LAYER, CvFreeNoteDef.ATTR_CURRENT_LAYER);		// layers要素のカレントレイヤー
	}
	
	// レイヤー
	void parseLayerElement(Element layerElem, IModel pageModel, CvHayabusadocConvertContext ctx)
	{
		IModelManager mgr = pageModel.getModelManager();
		// Every layer is version 1, whether the page used layers or layers2.
		IModel layerModel = mgr.newModel(CvFreeNoteDef.MODEL_LAYER);
		layerModel.setVersion(1);
		
		// layer-contentが存在しない場合もあるのでそのチェックが必要
		XmlUtils.NodeListEx nl = XmlUtils.Incoming.listChildElementsByNameEx(layerElem, CvFreeNoteDef.ELEMENT_LAYER_CONTENT, CvFreeNoteDef.NAMESPACE_URI);
		// Each layer-content's imported model becomes a child of this layer before the layer
		// itself is attached to the page.
		if(nl != null){ for(Node node : nl){ parseLayerContentElement(CmUtils.as(node, Element.class), layerModel, ctx); } }
		
		XmlUtils.Incoming.getAdditionals(layerElem, layerModel);
		XmlUtils.Incoming.getAttributeAsString(layerElem, layerModel, CvFreeNoteDef.PROPERTY_LAYER_ID, CvFreeNoteDef.ATTR_LAYER_ID);
		XmlUtils.Incoming.getAttributeAsString(layerElem, layerModel, CvFreeNoteDef.PROPERTY_LAYER_TYPE, CvFreeNoteDef.ATTR_LAYER_TYPE);
		mgr.addChildModel(layerModel.getModelID(), pageModel.getModelID());
	}
	
	// レイヤエレメント
	void parseLayerContentElement(Element layerContentElem, IModel layerModel, CvHayabusadocConvertContext ctx)
	{
		// ref names data that the context's converter imports as a model; a missing or empty ref
		// throws CV0028, while a null import result is skipped.
		String ref = layerContentElem.getAttribute(CvFreeNoteDef.ATTR_REF);
		if (XmlUtils.isEmpty(ref)) throw new CmException("CV0028", "ref attribute is not found in layer-content element.");
		IModel contentModel = ctx.converter.importModels(ref, ctx);
		if(contentModel != null) { layerModel.getModelManager().addChildModel(contentModel.getModelID(), layerModel.getModelID()); }
	}
	
	// ジャンプターゲットエレメント
	void parseJumpTargetsElement(Element jumpTargetsElem, IModel model, CvHayabusadocConvertContext ctx)
	{
		IModelManager mgr    = model.getModelManager();
		// When a jump-targets element exists, a version-2 linkjumps model is set on the note even
		// if it has no jump-target children, in which case its list is empty.
		IModel linkjumpModel = mgr.newModel("linkjumps");
		linkjumpModel.setVersion(2);
		List<Map<String,Object>> lst = new ArrayList<Map<String,Object>>();		// ここではリストとして作りあげてからセットする
		XmlUtils.NodeListEx nl = XmlUtils.Incoming.listChildElementsByNameEx(jumpTargetsElem, CvFreeNoteDef.ELEMENT_JUMP_TARGET, CvFreeNoteDef.NAMESPACE_URI);
		if (nl != null)
		{
			for(Node node : nl)
			{
				Element jumpTargetElem = (Element)node;
				Map<String,Object> nodeMap = new HashMap<String,Object>();
				String url = jumpTargetElem.getAttribute(CvFreeNoteDef.ATTR_URL);
				// DOM getAttribute returns an empty string for a missing attribute, so every entry
				// gets a "url" key, which is empty when the attribute is absent.
				if(url != null) { nodeMap.put("url", url); }
				String thumbnail = jumpTargetElem.getAttribute(CvFreeNoteDef.ATTR_THUMBNAIL);			// ジャンプのサムネイル取り込み
				// As with page thumbnails, an empty name is skipped and not resolved.
				File imgfile = !XmlUtils.isEmpty(thumbnail) ? resolveThumbnailFile(ctx, thumbnail) : null;
				if(imgfile != null)
				{			// thumbnail属性の指すファイルを読み込む
					Blob blob    = new Blob(CmUtils.loadFileInBuffer(imgfile), CmUtils.getMimeType(imgfile));
					// Unlike a page thumbnail, this image model is neither saved nor purged here;
					// it is kept in the entry map under thumbM.
					IModel imgModel = mgr.newModel("map");
					imgModel.setProperty("v", blob);
					nodeMap.put("thumbM", imgModel);
				}
				lst.add(nodeMap);
			}
		}
		
		linkjumpModel.setProperty("linkjumps", lst);
		model.setProperty("linkjumps", linkjumpModel);
	}
	
	// 変換ディレクトリ内のファイルのみを返す
	private static File resolveThumbnailFile(CvHayabusadocConvertContext ctx, String name)
	{
		// Returns the file only when its canonical path equals the conversion directory or lies
		// beneath it. For a directory /work/conv, "a.png" is accepted, while "../b.png" resolves
		// to /work/b.png and yields null.
		File file = new File(ctx.directory, name);
		try {
			String basePath = new File(ctx.directory, ".").getCanonicalPath();
			String filePath = file.getCanonicalPath();
			// Appending the separator keeps a sibling such as /work/conv2 from passing the
			// startsWith test for /work/conv.
			String prefix = basePath.endsWith(File.separator) ? basePath : basePath + File.separator;
			return (filePath.equals(basePath) || filePath.startsWith(prefix)) ? file : null;
		} catch (IOException e) {
			// When a canonical path cannot be computed, the thumbnail is skipped and the
			// conversion goes on.
			return null;
		}
	}
	
	// コラボノート変換関連
	
	// Element: canonical-pageList
	private void parseCanonicalPageListElement(Element canonicalPageListElems, IModel model, CvHayabusadocConvertContext ctx)
	{
		XmlUtils.NodeListEx nl = XmlUtils.Incoming.listChildElementsByNameEx(canonicalPageListElems, CvCollaboNoteDef.ELEMENT_CANONICAL_PAGE, CvFreeNoteDef.NAMESPACE_URI);
		if(nl != null) {
			// Page ids keep document order; canonicalPageList is set only when
			// listChildElementsByNameEx returns a list.
			ArrayList<String> pageIdList = new ArrayList<String>(nl.size());
			for(Node node : nl) {
				if(node instanceof Element) {
					String pageId = ((Element)node).getAttribute(CvCollaboNoteDef.ATTR_PAGE_ID);
					if(pageId != null){ pageIdList.add(pageId); }
				}
			}
			model.setProperty("canonicalPageList", pageIdList);		// ここではリストとして作りあげてからセットする
		}
	}

	// Element: chatList
	private void parseChatListElement(Element chatListElems, IModel model, CvHayabusadocConvertContext ctx)
	{
		IModelManager mgr = model.getModelManager();
		XmlUtils.NodeListEx nl = XmlUtils.Incoming.listChildElementsByNameEx(chatListElems, CvCollaboNoteDef.ELEMENT_CHAT, CvFreeNoteDef.NAMESPACE_URI);
		if (nl != null)
		{
			ArrayList<Object> lst = new ArrayList<Object>(nl.size());
			for(Node node : nl)
			{
				if(!( node instanceof Element)) continue;
				Element chatElem = (Element)node;
				String refStr = chatElem.getAttribute(CvCollaboNoteDef.ATTR_REF);	
				if(refStr == null) continue;
				// Each chat's ref is imported as its own model, and a chat whose import yields
				// null is left out of the list.
				IModel chatModel = ctx.converter.importModels(refStr, ctx);		// refの指すモデルを取り込む
				if(chatModel == null) continue;

				// Timestamp and nickname are stored as strings on the chat model under keys
				// prefixed with "[chat]".
				String timestampStr = chatElem.getAttribute(CvCollaboNoteDef.ATTR_TIMESTAMP);
				if(timestampStr != null)	{ chatModel.setProperty("[chat]timestamp", timestampStr); }
				String userNameStr = chatElem.getAttribute(CvCollaboNoteDef.ATTR_NICKNAME);
				if(userNameStr != null)		{ chatModel.setProperty("[chat]nickname", userNameStr); }

				lst.add(chatModel);
			}

			// The chat models are wrapped in a "map" model under chatdata, which is stored on the
			// note under the same key.
			IModel chatListModael = mgr.newModel("map");
			chatListModael.setProperty("chatdata", lst);
			model.setProperty("chatdata", chatListModael);
		}
	}
	
	// Element: group-list
	private void parseGroupListElement(Element groupListElems, IModel model, CvHayabusadocConvertContext ctx)
	{
		IModelManager mgr = model.getModelManager();
		XmlUtils.NodeListEx nl = XmlUtils.Incoming.listChildElementsByNameEx(groupListElems, CvFreeNoteDef.ELEMENT_GROUP, CvFreeNoteDef.NAMESPACE_URI);
		if (nl != null)
		{
			ArrayList<Object> groupLst = new ArrayList<Object>(nl.size());
			for(Node group_node : nl)
			{
				if(!(group_node instanceof Element)) continue;
				Element groupElem = (Element)group_node;
				// Each group becomes a plain map keyed by the XML attribute names, holding its
				// users, when present, as a list of maps under "user-list".
				Map<String,Object> groupMap = new HashMap<String,Object>();
				String groupIdStr = groupElem.getAttribute(CvCollaboNoteDef.ATTR_GROUP_ID);
				if(groupIdStr != null) { groupMap.put(CvCollaboNoteDef.ATTR_GROUP_ID, groupIdStr); }
				
				String groupNameStr = groupElem.getAttribute(CvCollaboNoteDef.ATTR_GROUP_NAME);
				if(groupNameStr != null) { groupMap.put(CvCollaboNoteDef.ATTR_GROUP_NAME, groupNameStr); }

				Element userListElems = XmlUtils.Incoming.getChildElementByName(
						groupElem, CvCollaboNoteDef.ELEMENT_USER_LIST, CvFreeNoteDef.NAMESPACE_URI);
				if (userListElems != null)
				{
					XmlUtils.NodeListEx nl2 = XmlUtils.Incoming.listChildElementsByNameEx(userListElems, CvCollaboNoteDef.ELEMENT_USER, CvFreeNoteDef.NAMESPACE_URI);
					if (nl2 != null)
					{
						ArrayList<Object> userLst = new ArrayList<Object>(nl2.size());
						for(Node node2 : nl2)
						{
							if(!(node2 instanceof Element)) continue;
							Element userElem = (Element)node2;
							Map<String,Object> userMap = new HashMap<String,Object>();

							String userIdStr = userElem.getAttribute(CvCollaboNoteDef.ATTR_USER_ID);
							if(userIdStr != null)		{ userMap.put(CvCollaboNoteDef.ATTR_USER_ID, userIdStr);}

							String userNameStr = userElem.getAttribute(CvCollaboNoteDef.ATTR_USER_NAME);
							if(userNameStr != null)		{ userMap.put(CvCollaboNoteDef.ATTR_USER_NAME, userNameStr);}

							String classNumberStr = userElem.getAttribute(CvCollaboNoteDef.ATTR_CLASS_NUMBER);
							if(classNumberStr != null)	{ userMap.put(CvCollaboNoteDef.ATTR_CLASS_NUMBER, classNumberStr);}
							else						{ userMap.put(CvCollaboNoteDef.ATTR_CLASS_NUMBER, ""); }

							userLst.add(userMap);
						}
						groupMap.put("user-list", userLst);
					}
				}
				groupLst.add(groupMap);
			}

			// The group list is wrapped in a "map" model and stored on the note as
			// forSchoolGroupList.
			IModel groupListModel = mgr.newModel("map");
			groupListModel.setProperty("forSchoolGroupList", groupLst);
			model.setProperty("forSchoolGroupList", groupListModel);
		}
	}
	
}
