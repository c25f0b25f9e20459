/*
 * Turns a free-note model tree into an XML document and writes it to an external file, along with
 * separate image files for page thumbnails and jump-target thumbnails. accept checks the context
 * type and the manifest flag, then registers the item through fillOutgoingItem; convert relies on
 * that and casts item.context without checking. convert builds the root element and walks down
 * through pages, layers and layer contents. It then adds the jump-target, group and option-driven
 * parts, plus the canonical-page and chat lists when the context is a collabo context. All parts
 * share the context's options map, firstPageThumbnailFileName and mergeInfo; page export adds
 * entries to mergeInfo that pair edit-layer content with the school layers to import.
 */
package com.zenvitec.cv.xml.freenotesheet;

import com.zenvitec.cm.Blob;
import com.zenvitec.cm.CmUtils;
import com.zenvitec.cv.CvConvertItem;
import com.zenvitec.cv.CvConverterUtils;
import com.zenvitec.cv.ICvSubconverter;
import com.zenvitec.cv.xml.CvAtCollaboConvertContext;
import com.zenvitec.cv.xml.CvHayabusadocConvertContext;
import com.zenvitec.cv.xml.CvMergeInfo;
import com.zenvitec.cv.xml.XmlUtils;
import com.zenvitec.cv.xml.docsettings.CvDocSettingsOutgoingSubconverter;
import com.zenvitec.df.model.IModel;
import com.zenvitec.forSchool.ScSchoolManager;
import com.zenvitec.ns.NsCollaboUtils;
import com.zenvitec.nt.NtUserDefaults;

import java.io.File;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import org.w3c.dom.Document;
import org.w3c.dom.Element;

/** フリーノートモデル→XML エクスポート・サブコンバータ
 */
public class CvFreeNoteOutgoingSubconverter implements ICvSubconverter {

    /** サブコンバータ自己識別キー
     */
    @Override
    public String getKey() {
        return "$freenote";
    }

    /** 実行可否判定
     * @param item 処理アイテム
     * @return 実行可否
     */
    @Override
    public boolean accept(CvConvertItem item) {
        // The null check relies on CmUtils.as yielding null for contexts of any other type; such
        // items are declined.
        CvHayabusadocConvertContext ctx = CmUtils.as(item.context, CvHayabusadocConvertContext.class);
        if(ctx == null) {
            return false;
        }
        // The item is declined until the context reports its manifest as treated.
        if(!ctx.isManifestTreated) {
            return false;
        }

        // accept is not a pure check: before returning true it registers the item as an outgoing
        // "freenotesheet" item with extension "xml", and convert later uses item.externalRef for
        // the output path.
        ctx.fillOutgoingItem(item, "freenotesheet", "xml");
        return true;
    }

    /** 変換の実行
     * @param item 処理アイテム
     */
    @Override
    public void convert(CvConvertItem item) {
        // This unchecked cast is valid only because accept has already returned true for this
        // item.
        CvHayabusadocConvertContext ctx = (CvHayabusadocConvertContext)item.context;
        IModel freenoteModel = item.model;

        // The whole tree is built in memory first. Thumbnail files are written during generation,
        // so they reach disk before the XML file that names them.
        Document docFreenote = XmlUtils.newDocument();

        generateFreeNoteSheetElement(docFreenote, freenoteModel, ctx);

        // The path comes from the external reference that accept prepared, so convert must not be
        // called on an item that accept has not seen.
        File fp = ctx.makeExternalFilePath(item.externalRef, true);

        XmlUtils.saveXMLFile(docFreenote, fp);
    }

    // --- Freenote 構造

    private void generateFreeNoteSheetElement(Document doc, IModel freenoteModel, CvHayabusadocConvertContext ctx) {
        // Every element in this document uses the same namespace URI. The root is attached to the
        // document only at the very end, after all children have been appended to it.
        Element elemFreenote = doc.createElementNS("http://xmlns.zenvitec.com/noteanytime/freenotesheet/1.0", "free-note-sheet");

        // free-note-sheet.password
        XmlUtils.Outgoing.addAttribute(elemFreenote, freenoteModel, "password", "credential");

        // free-note-sheet/pages
        generatePagesElement(elemFreenote, freenoteModel, ctx);

        // free-note-sheet/canonical-page-list
        boolean isCollabo = ctx instanceof CvAtCollaboConvertContext;
        // The canonical page list is written only for collabo contexts; other contexts omit it
        // entirely.
        if(isCollabo) {
            generateCanonicalPageListElement(elemFreenote, freenoteModel, ctx);
        }

        // free-note-sheet/jump-targets
        generateJumpTargetsElement(elemFreenote, freenoteModel, ctx);

        // Chat entries are exported only for collabo contexts. The child order is therefore pages,
        // canonical-page-list, jump-targets, chat-list, forschool-group-list, then pm.
        if(isCollabo) {
            // free-note-sheet/chat-list
            generateChatListElement(elemFreenote, freenoteModel, ctx);
        }

        // free-note-sheet/ForSchool
        generateGroupListElement(elemFreenote, freenoteModel, ctx);

        //forSchoolPersonalModeType
        XmlUtils.Outgoing.addAttribute(elemFreenote, freenoteModel, "forSchoolPersonalModeType", "forschool-personal-mode-type");

        // free-note-sheet/PoisonousMushroom
        if(ctx.options != null) {
            // The "PoisonousMushroom" option is used only when it is a Map. Each key and value is
            // cast to String, so the map must hold only Strings.
            Object POISONOUS_MUSHROOM = ctx.options.get("PoisonousMushroom");
            if(POISONOUS_MUSHROOM != null && POISONOUS_MUSHROOM instanceof Map) {
                Map poisonousMushroomParams = (Map)POISONOUS_MUSHROOM;

                Element elemPM = doc.createElementNS("http://xmlns.zenvitec.com/noteanytime/freenotesheet/1.0", "pm");
                for(Object key : poisonousMushroomParams.keySet()) {
                    String keyStr = (String)key;
                    // Each map entry becomes one attribute of the pm element, named by its key.
                    elemPM.setAttribute(keyStr, (String)poisonousMushroomParams.get(keyStr));
                }
                elemFreenote.appendChild(elemPM);
            }
        }

        // --additionals
        XmlUtils.Outgoing.addAdditionals(elemFreenote, freenoteModel);

        // Appending the finished root last gives the document exactly one root element.
        doc.appendChild(elemFreenote);
    }

    private void generatePagesElement(Element elemFreenote, IModel freenoteModel, CvHayabusadocConvertContext ctx) {
        Element elemPages = elemFreenote.getOwnerDocument().createElementNS("http://xmlns.zenvitec.com/noteanytime/freenotesheet/1.0", "pages");

        // free-note-sheet/pages.current-page
        XmlUtils.Outgoing.addAttribute(elemPages, freenoteModel, "currentPage", "current-page");

        // free-note-sheet/pages/page
        int pageIndex = 0;
        // pageIndex counts every child, not only "$page" models. For example, if the first child
        // is not a page, the first page gets index 1 and skips the pre-written first-page
        // thumbnail.
        for( IModel childModel = freenoteModel.getFirstChild(); childModel != null; childModel = childModel.getNextSibling() ) {
            if("$page".equals(childModel.getModelType())) {
                generatePageElement(elemPages, childModel, pageIndex, ctx);
            }
            ++pageIndex;
        }

        elemFreenote.appendChild(elemPages);
    }

    private void generatePageElement(Element elemPages, IModel pageModel, int pageIndex, CvHayabusadocConvertContext ctx) {
        Element elemPage = elemPages.getOwnerDocument().createElementNS("http://xmlns.zenvitec.com/noteanytime/freenotesheet/1.0", "page");

        // free-note-sheet/pages/page.page-id
        XmlUtils.Outgoing.addAttribute(elemPage, pageModel, "pageId", "page-id");
        // free-note-sheet/pages/page.paper-width
        XmlUtils.Outgoing.addAttribute(elemPage, pageModel, "paperWidth", "paper-width");
        // free-note-sheet/pages/page.paper-height
        XmlUtils.Outgoing.addAttribute(elemPage, pageModel, "paperHeight", "paper-height");
        // free-note-sheet/pages/page.print-width
        XmlUtils.Outgoing.addAttribute(elemPage, pageModel, "printWidth", "print-width");
        // free-note-sheet/pages/page.print-height
        XmlUtils.Outgoing.addAttribute(elemPage, pageModel, "printHeight", "print-height");
        // free-note-sheet/pages/page.dw-lines
        XmlUtils.Outgoing.addAttribute(elemPage, pageModel, "dw_lines", "dw-lines", new XmlUtils.Outgoing.IStringConverter() {
            // Converts the dw_lines value to text by joining the items of a List with single
            // spaces. For example, a list of 10, 20, 30 gives "10 20 30". A null or non-List value
            // gives an empty string.
            @Override
            public String convert(Object srcObj) {
                StringBuilder cumulatedDwLines = new StringBuilder();
                if(srcObj != null && srcObj instanceof List) {
                    List listOfDwLines = (List)srcObj;
                    for(Object dwLine : listOfDwLines) {
                        // A separator is added only before the second and later items, so there is
                        // no leading or trailing space.
                        if(cumulatedDwLines.length() > 0) {
                            cumulatedDwLines.append(" ");
                        }
                        cumulatedDwLines.append(CmUtils.toString(dwLine));
                    }
                }
                return cumulatedDwLines.toString();
            }
        });

        // free-note-sheet/pages/page.thumbnail
        if(pageIndex == 0 && ctx.firstPageThumbnailFileName != null) {
            // 1ページ目のサムネイルは先行出力されている
            elemPage.setAttribute("thumbnail", ctx.firstPageThumbnailFileName);
        }
        else {
            // ページモデルを参照してサムネイルをエクスポートする
            Blob thumb = pageThumbnailFromPageModel(pageModel);
            // When the page has a thumbnail blob, it is saved as a separate "thumbnail" item whose
            // extension comes from the blob's MIME type. The thumbnail model's memory is purged in
            // this branch even when there was no blob. The first page that reuses the pre-written
            // thumbnail is not purged here.
            if(thumb != null) {
                String extension = CvConverterUtils.imageExtensionFromMimeType(thumb.getMimeType());

                CvConvertItem subItem = new CvConvertItem();
                ctx.fillOutgoingItem(subItem, "thumbnail", extension );
                File fpThumbnail = ctx.makeExternalFilePath(subItem.externalRef, true);
                CmUtils.saveBufferToFile(fpThumbnail, thumb.getData());

                // Only the file name is stored in the attribute, not the full path.
                elemPage.setAttribute("thumbnail", fpThumbnail.getName());
            }

            // サムネイルモデルのメモリをパージする
            purgeThumbnailModelFromPageModel(pageModel);
        }

        // free-note-sheet/pages/page/(layers|layers2)
        generateLayersElement(elemPage, pageModel, ctx);

        // free-note-sheet/pages/page/--additionals
        XmlUtils.Outgoing.addAdditionals(elemPage, pageModel);

        // free-note-sheet/pages/page/defaultTextUnitStyle ?
        IModel textUnitStyle = pageModel.getPropertyAsModel("textUnitSettings");
        // Default text-unit style output is delegated to the docsettings subconverter, using this
        // sheet's namespace for its element.
        if(textUnitStyle != null) {
            // textUnitSettings は docsettings サブコンバータの出力処理を使う
            CvDocSettingsOutgoingSubconverter.generateDefaultTextUnitStyleElement(elemPage, textUnitStyle, ctx, "http://xmlns.zenvitec.com/noteanytime/freenotesheet/1.0");
        }

        // ForSchool ページタイプ
        XmlUtils.Outgoing.addAttribute(elemPage, pageModel, "forSchoolPageType", "forschool-page-type");

        // ForSchool レイヤ情報
        Map schoolLayerInfo = (Map)ctx.options.get("schoolLayerInfo");
        // ctx.options is dereferenced here without a null check, so page export requires the
        // options map to be set. When no schoolLayerInfo is present, no merge targets are
        // recorded.
        if(schoolLayerInfo != null) {

            // 共通レイヤをインポートすべきか
            boolean visibleCommonLayer = schoolLayerInfo.containsKey("visibleCommonLayer")
                                ? (Boolean)NsCollaboUtils.GetValue(schoolLayerInfo, "visibleCommonLayer")
                                : false;
            // These two maps are optional. When either is null or empty, its layer kind is simply
            // not collected.
            Map visibleLayerInfo = (Map)NsCollaboUtils.GetValue(schoolLayerInfo, "visiblePersonalLayerIdSuffixDic");
            Map visibleTeacherPersonalLayerInfo = (Map)NsCollaboUtils.GetValue(schoolLayerInfo, "visibleTeacherPersonalLayerIdSuffixDic");

            // レイヤモデル群
            List<IModel>    layerModelList = pageModel.getChildModels();
            // Collects the content roots (the first children of matching layers) of the school
            // layers to merge into this page's edit layer.
            List<IModel>    importRootModelList = new ArrayList<IModel>();

            // 共通レイヤ
            if(visibleCommonLayer) {
                IModel rootModel = getRootModel(layerModelList, "system:common", null);
                if(rootModel != null) {
                    importRootModelList.add(rootModel);
                }
            }
            
            // 自分の個人レイヤ
            if(visibleLayerInfo != null && visibleLayerInfo.size() > 0) {
                // The lookup key is the page's forSchoolPageType as an Integer. When the page has
                // none, it falls back to the user default, and then to 1. For example, a page type
                // of 2 looks up entry 2, and that entry's suffix selects the personal layer whose
                // layerId ends with it.
                String targetLayerIdSuffix = (String)visibleLayerInfo.get(  pageModel.getPropertyAsInt("forSchoolPageType", NtUserDefaults.getInstance().getIntValue("forSchoolDefaultSchoolPageType", 1))    );
                if(targetLayerIdSuffix != null) {
                    IModel rootModel = getRootModel(layerModelList, "system:personal", targetLayerIdSuffix);
                    if(rootModel != null) {
                        importRootModelList.add(rootModel);
                    }
                }            
            }
            
            // 先生レイヤ
            if(visibleTeacherPersonalLayerInfo != null && visibleTeacherPersonalLayerInfo.size() > 0) {
                // The teacher layer's suffix always comes from the fixed
                // "visibleTeacherPersonalLayerId" entry, whatever the page type.
                String targetLayerIdSuffix = (String)visibleTeacherPersonalLayerInfo.get("visibleTeacherPersonalLayerId");
                if(targetLayerIdSuffix != null) {
                    IModel rootModel = getRootModel(layerModelList, "system:teacher_personal", targetLayerIdSuffix);
                    if(rootModel != null) {
                        importRootModelList.add(rootModel);
                    }
                }            
            }
            
            // Merge info is touched only when at least one root was found and the page has an edit
            // layer with content.
            if(importRootModelList.size() > 0) {
                // 編集レイヤを取得
                IModel editLayerModel = getRootModel(layerModelList, "system:edit", null);
                if(editLayerModel != null) {
                    // マージ対象を設定する
                    if(ctx.mergeInfo == null) {
                        // mergeInfo is created lazily on the shared context, so entries from all
                        // pages accumulate in one map. A repeated model ID replaces the earlier
                        // list.
                        ctx.mergeInfo = new CvMergeInfo();
                    }
                    // The key is the model ID of the edit layer's first child, not of the layer
                    // itself, because getRootModel returns first children.
                    ctx.mergeInfo.mergeTargetMap.put(editLayerModel.getModelID(), importRootModelList);
                }
            }

        }

        elemPages.appendChild(elemPage);
    }

    /**
     * Chooses which layers to export, decides between <layers> and <layers2>, and translates the
     * page's current layer into an index among the exported layers only.
     */
    void generateLayersElement(Element elemPage, IModel pageModel, CvHayabusadocConvertContext ctx) {
        Document doc = elemPage.getOwnerDocument();

        // This is the standard layer sequence. Output stays <layers> only while the exported
        // layers match a prefix of it in order. For example, background, form, edit gives
        // <layers2>, because the third entry expected is bgdata. Background and form alone stay
        // <layers>, and any sixth layer forces <layers2>.
        final String[] EXPORT_LAYERS_TYPES = {
                "system:background",
                "system:form",
                "system:bgdata",
                "system:grid",
                "system:edit",
        };

        // private レイヤーをドロップすべきか？
        boolean dropPrivateLayer = false;
        // Private layers are dropped only when the "dropPrivateLayer" option converts to true. An
        // absent option keeps them.
        Object dropPrivate = ctx.options.get("dropPrivateLayer");
        if(dropPrivate != null) {
            dropPrivateLayer = CmUtils.toBool(dropPrivate);
        }

        // コラボ以外へのエクスポートではスクールモードのレイヤーは不要
        boolean isForSchool = !(ctx instanceof CvAtCollaboConvertContext) ;

        // <layer>エレメントの配列
        List<Element> elemLayerList = new ArrayList<Element>();
        // エクスポートしたレイヤーモデルの配列
        List<IModel> exportedLayerModelList = new ArrayList<IModel>();
        // エクスポートしたレイヤー数
        int importedLayerCount = 0;
        // <layers2> で出力するか
        boolean isLayers2 = false;
        // 編集レイヤー
        int editLayerIndex = -1;
        // エクスポート対象内での現在のレイヤー位置
        int currentLayerIndex = -1;
        // モデル上の現在のレイヤー
        int currentLayer = pageModel.getPropertyAsInt("currentLayer", -1);

        // Loop indices are positions among all page children, which is how currentLayer is
        // compared below. importedLayerCount counts only the layers actually exported.
        List<IModel> layerModelList = pageModel.getChildModels();
        for( int layerIndex = 0; layerIndex < layerModelList.size(); ++layerIndex ) {
            IModel layerModel = layerModelList.get(layerIndex);
            if(!"$layer".equals(layerModel.getModelType())) {
                continue;
            }
            // editLayerIndex records the position the edit layer takes among the exported layers.
            // The drop checks below never skip that layer type.
            String layerType = layerModel.getPropertyAsString("layerType");

            // 編集レイヤーのインデックスを退避
            editLayerIndex = "system:edit".equals(layerType) ? importedLayerCount : editLayerIndex;

            // スクールモードのレイヤーはドロップ
            if(isForSchool) {
                // For non-collabo contexts, common, personal and teacher_personal layers are
                // always dropped. personal_template layers are dropped only when the current user
                // is not a teacher.
                if(    ("system:common".equals(layerType))                                                            // 共通
                    || ("system:personal_template".equals(layerType) && !ScSchoolManager.sharedInstance().isTeacher())    // かつ教師ではない
                    || ("system:personal".equals(layerType))                                                          //個人
                    || ("system:teacher_personal".equals(layerType))                                                 //先生レイヤ
                       ) {
                    continue;
                }
            }
            if( dropPrivateLayer &&  "system:private".equals(layerType)) {
                continue;
            }

            // 標準のレイヤー構成から外れたら <layers2> とする
            if(! isLayers2) {
                // Once a mismatch sets isLayers2, it is never reset for this page.
                if(   importedLayerCount < EXPORT_LAYERS_TYPES.length
                   && EXPORT_LAYERS_TYPES[importedLayerCount].equals(layerType) ) {
                    ; // <layers> 継続
                }
                else {
                    isLayers2 = true; // <layers2> に！
                }
            }

            elemLayerList.add(_generateLayerElement(doc, layerModel, ctx));
            exportedLayerModelList.add(layerModel);
            // This maps the model's current layer to its exported position. For example, with
            // children background, form, common (dropped), edit and currentLayer 3, the result is
            // 2. If the current layer was dropped, the value stays -1 and falls back to the last
            // exported layer.
            currentLayerIndex =  (layerIndex == currentLayer) ? importedLayerCount: currentLayerIndex;
            ++importedLayerCount;
        }

        // 見つからなければ最後のレイヤー
        currentLayerIndex = (-1 == currentLayerIndex) ? (importedLayerCount - 1) : currentLayerIndex;


        // 現在のレイヤーがプライベートテンプレートレイヤなら編集レイヤに向ける
       IModel editLayerModel = (currentLayerIndex >= 0) ? exportedLayerModelList.get(currentLayerIndex) : null;
       // If the current layer is a personal_template, the current position is moved to the edit
       // layer. It is left unchanged when no edit layer was seen.
       if(  editLayerModel != null && "$layer".equals( editLayerModel.getModelType())
          &&("system:personal_template".equals(editLayerModel.getPropertyAsString("layerType")))
          ){
           currentLayerIndex = (editLayerIndex != -1) ? editLayerIndex : currentLayerIndex;
       }

       // 構築する
        Element elemLayers = doc.createElementNS("http://xmlns.zenvitec.com/noteanytime/freenotesheet/1.0", isLayers2 ? "layers2" : "layers");
        // When no layers were exported, the fallback leaves -1, and that value is written as the
        // current layer.
        elemLayers.setAttribute("current-layer", CmUtils.toString(currentLayerIndex));

        // Layers are appended in export order, so the current-layer index refers to these
        // positions.
        for(Element elemLayer : elemLayerList) {
            elemLayers.appendChild(elemLayer);
        }

        elemPage.appendChild(elemLayers);
    }


    /**
     * Writes a layer's ID, its type and a reference to its content. Only the first child is
     * treated as content; any other children are not exported.
     */
    Element _generateLayerElement(Document doc, IModel layerModel, CvHayabusadocConvertContext ctx) {
        Element elemLayer = doc.createElementNS("http://xmlns.zenvitec.com/noteanytime/freenotesheet/1.0", "layer");
        // free-note-sheet/pages/page/layer.layer-id
        XmlUtils.Outgoing.addAttribute(elemLayer, layerModel, "layerId", "layer-id");
        // free-note-sheet/pages/page/layer.layer-type
        XmlUtils.Outgoing.addAttribute(elemLayer, layerModel, "layerType", "layer-type");

        // free-note-sheet/pages/page/layer/layer-content
        IModel layerContentModel = layerModel.getFirstChild();
        if(layerContentModel != null) {
            generateLayerContentElement(elemLayer, layerContentModel, ctx);
        }

        // free-note-sheet/pages/page/layer/--additionals
        XmlUtils.Outgoing.addAdditionals(elemLayer, layerModel);

        return elemLayer;
    }

    void generateLayerContentElement(Element elemLayer, IModel layerContentModel, CvHayabusadocConvertContext ctx) {
        Element elemLayerContent = elemLayer.getOwnerDocument().createElementNS("http://xmlns.zenvitec.com/noteanytime/freenotesheet/1.0", "layer-content");

        // The content is written as a reference attribute named "ref", resolved through the shared
        // context, rather than inlined.
        XmlUtils.Outgoing.addRefAttribute(elemLayerContent, layerContentModel, ctx, "ref");

        elemLayer.appendChild(elemLayerContent);
    }

    /**
     * Returns the blob stored under "v" of the page's thumbModel, or null when either is missing.
     */
    public static Blob pageThumbnailFromPageModel(IModel pageModel) {
        IModel thumbModel = pageModel.getPropertyAsModel("thumbModel");
        if(thumbModel != null) {
            return thumbModel.getPropertyAsBlob("v");
        }

        return null;
    }

    private static void purgeThumbnailModelFromPageModel(IModel pageModel) {
        IModel thumbModel = pageModel.getPropertyAsModel("thumbModel");
        if(thumbModel != null) {
            // Releases the thumbnail model's memory once its bytes have been written out, so large
            // page sets do not keep every thumbnail loaded.
            thumbModel.purgeMemory(false);
        }
    }

    void generateJumpTargetsElement(Element elemFreenote, IModel freenoteModel, CvHayabusadocConvertContext ctx) {
        Document doc = elemFreenote.getOwnerDocument();

        IModel linkJumpModel = freenoteModel.getPropertyAsModel("linkjumps");
        // If the linkjumps model or its list is missing, no jump-targets element is written at
        // all. An empty list still produces an empty element.
        if(linkJumpModel == null) {
            return;
        }

        List listOfLinkjumps = linkJumpModel.getPropertyAsList("linkjumps");
        if(listOfLinkjumps == null) {
            return;
        }

        Element elemJumpTargets = doc.createElementNS("http://xmlns.zenvitec.com/noteanytime/freenotesheet/1.0", "jump-targets");
        for(Object objJumpTarget : listOfLinkjumps) {
            // Entries that are not Maps are skipped silently.
            if(objJumpTarget == null || !(objJumpTarget instanceof Map)) {
                continue;
            }

            Map linkjump = (Map)objJumpTarget;

            Element elemJumpTarget = doc.createElementNS("http://xmlns.zenvitec.com/noteanytime/freenotesheet/1.0", "jump-target");

            Object URL = linkjump.get("url");
            if(URL != null) {
                elemJumpTarget.setAttribute("url", URL.toString());
            }


            Blob thumb_file = null;

            // A "thumbM" model takes precedence over a raw "thumb" blob. If thumbM is a model
            // without "v", the "thumb" entry is not consulted, and no thumbnail is written.
            Object thumbM = linkjump.get("thumbM");
            if(thumbM != null && thumbM instanceof IModel) {
                thumb_file = ((IModel)thumbM).getPropertyAsBlob("v");
            }
            else {
                Object thumb = linkjump.get("thumb");
                if(thumb != null && thumb instanceof Blob) {
                    thumb_file = (Blob)thumb;
                }
            }

            // Each jump thumbnail becomes its own "jumpthumb" item, and only its file name is
            // recorded.
            if(thumb_file != null) {
                String extension = CvConverterUtils.imageExtensionFromMimeType(thumb_file.getMimeType());
                CvConvertItem subItem = new CvConvertItem();
                ctx.fillOutgoingItem(subItem, "jumpthumb", extension);
                File fpThumbnail = ctx.makeExternalFilePath(subItem.externalRef, true);
                CmUtils.saveBufferToFile(fpThumbnail, thumb_file.getData());

                elemJumpTarget.setAttribute("thumbnail", fpThumbnail.getName());
            }

            // Every Map entry yields a jump-target element, even one with neither a url nor a
            // thumbnail.
            elemJumpTargets.appendChild(elemJumpTarget);
        }

        elemFreenote.appendChild(elemJumpTargets);
    }

    private void generateCanonicalPageListElement(Element elemFreenote,
                                                  IModel freenoteModel,
                                                  CvHayabusadocConvertContext ctx) {
        // Without a canonicalPageList property, no element is written. Non-String entries in the
        // list are skipped.
        List listIds = freenoteModel.getPropertyAsList("canonicalPageList");
        if(listIds == null) {
            return;
        }

        Document doc = elemFreenote.getOwnerDocument();

        Element elemCanonicalPageList = doc.createElementNS("http://xmlns.zenvitec.com/noteanytime/freenotesheet/1.0", "canonical-page-list");
        for(Object objPageId : listIds) {
            if(!(objPageId instanceof String)) {
                continue;
            }

            String pageId = (String)objPageId;

            Element elemCanonicalPage = doc.createElementNS("http://xmlns.zenvitec.com/noteanytime/freenotesheet/1.0", "canonical-page");
            elemCanonicalPage.setAttribute("page-id", pageId);

            elemCanonicalPageList.appendChild(elemCanonicalPage);
        }

        elemFreenote.appendChild(elemCanonicalPageList);
    }

    /**
     * Each chat entry that is a model is exported separately through the context's converter. The
     * chat element holds only a relative reference to that output, plus optional timestamp and
     * nickname attributes.
     */
    private void generateChatListElement(Element elemFreenote, IModel freenoteModel, CvHayabusadocConvertContext ctx) {
        Document doc = elemFreenote.getOwnerDocument();

        IModel chatdata = freenoteModel.getPropertyAsModel("chatdata");
        if(chatdata == null) {
            return;
        }

        // A missing chatdata model or list leaves out the chat-list element. Entries that are not
        // models are skipped.
        List chatlist = chatdata.getPropertyAsList("chatdata");
        if(chatlist == null) {
            return;
        }

        Element elemChatList = doc.createElementNS("http://xmlns.zenvitec.com/noteanytime/freenotesheet/1.0", "chat-list");
        for(Object objEntry : chatlist) {
            if(!(objEntry instanceof IModel)) {
                continue;
            }
            IModel chatEntry = (IModel)objEntry;

            Element elemChat = doc.createElementNS("http://xmlns.zenvitec.com/noteanytime/freenotesheet/1.0", "chat");

            // ref: 実データ
            {
                // The converter's result for this entry is turned into a path relative to the
                // export location before it is stored as "ref".
                String for_ref = ctx.makeExternalFilePathRelative(ctx.converter.exportModels(chatEntry, ctx));
                elemChat.setAttribute("ref", for_ref);
            }

            // timestamp
            {
                String timestamp = chatEntry.getPropertyAsString("[chat]timestamp");
                if(timestamp != null) {
                    elemChat.setAttribute("timestamp", timestamp);
                }
            }

            // nick
            {
                String nickname = chatEntry.getPropertyAsString("[chat]nickname");
                if(nickname != null) {
                    elemChat.setAttribute("nickname", nickname);
                }
            }

            elemChatList.appendChild(elemChat);
        }

        elemFreenote.appendChild(elemChatList);
    }


    /**
     * Group entries are cast to Map without a type check, and each group must carry a "user-list";
     * the loop below iterates it directly.
     */
    private void generateGroupListElement(Element elemFreenote, IModel freenoteModel, CvHayabusadocConvertContext ctx) {
        Document doc = elemFreenote.getOwnerDocument();

        IModel elmSchool = freenoteModel.getPropertyAsModel("forSchoolGroupList");
        if(elmSchool == null) {
            return;
        }

        List list = elmSchool.getPropertyAsList("forSchoolGroupList");
        if(list == null) {
            return;
        }

        Element elemGroupList = doc.createElementNS("http://xmlns.zenvitec.com/noteanytime/freenotesheet/1.0", "forschool-group-list");
        for(Object groupDic : list) {
            Map groupDic_Map = (Map)groupDic;

            Element elemGroup = doc.createElementNS("http://xmlns.zenvitec.com/noteanytime/freenotesheet/1.0", "group");

            // group.group-id: グループID
            {
                // group-id and group-name are written only when present.
                String groupId = (String)NsCollaboUtils.GetValue(groupDic_Map,"group-id");
                if( groupId != null ) {
                    elemGroup.setAttribute("group-id", groupId);
                }
            }
            // group.group-name: グループ名
            {
                String groupName = (String)NsCollaboUtils.GetValue(groupDic_Map,"group-name");
                if( groupName != null ) {
                    elemGroup.setAttribute("group-name", groupName);
                }
            }

            // group.user-list: ユーザリスト
            Element elemUserList = doc.createElementNS("http://xmlns.zenvitec.com/noteanytime/freenotesheet/1.0", "user-list");
            {
                List listUser = (List)NsCollaboUtils.GetValue(groupDic_Map,"user-list");
                for(Object userDic : listUser) {
                    Map userDic_Map = (Map)userDic;

                    Element elemUser = doc.createElementNS("http://xmlns.zenvitec.com/noteanytime/freenotesheet/1.0", "user");

                    // user.user-id: ユーザID
                    {
                        String userId = (String)NsCollaboUtils.GetValue(userDic_Map,"user-id");
                        if( userId != null ) {
                            elemUser.setAttribute("user-id", userId);
                        }
                    }
                    // user.user-name: ユーザ名
                    {
                        String userName = (String)NsCollaboUtils.GetValue(userDic_Map,"user-name");
                        if( userName != null ) {
                            elemUser.setAttribute("user-name", userName);
                        }
                    }
                    // user.class-number: クラス番号
                    {
                        String userClassNumber = (String)NsCollaboUtils.GetValue(userDic_Map,"class-number");
                        if(userClassNumber != null) {
                            elemUser.setAttribute("class-number", userClassNumber);
                        }
                        else
                        {
                            // class-number is always written; it is an empty string when missing,
                            // unlike the other user attributes, which are left out.
                            elemUser.setAttribute("class-number", "");
                        }
                    }
                    elemUserList.appendChild(elemUser);
                }
            }
            elemGroup.appendChild(elemUserList);
            elemGroupList.appendChild(elemGroup);
        }
        elemFreenote.appendChild(elemGroupList);
    }

    /**
     * Returns the first child of the first "$layer" whose layerType matches and, when a suffix is
     * given, whose layerId ends with it. It returns null when no layer matches. The search stops
     * at the first match even if that layer has no child.
     */
    private IModel getRootModel(List<IModel> layerModelList, String targetLayerType,String targetLayerIdSuffix) {
        for(int i = 0;i < layerModelList.size();i++) {
            IModel tmp = layerModelList.get(i);
            if(!"$layer".equals(tmp.getModelType())) {
                continue;
            }
            
            String strLayerType = tmp.getPropertyAsString("layerType");
            if(!targetLayerType.equals(strLayerType)) {
                continue;
            }
            if(targetLayerIdSuffix != null) {
                String strLayerId = tmp.getPropertyAsString("layerId");
                // A layer without a layerId never matches a suffix search.
                if(strLayerId == null || !strLayerId.endsWith(targetLayerIdSuffix)) {
                    continue;
                }
            }
            
            return tmp.getFirstChild();
        }
        
        return null;
    }


}
