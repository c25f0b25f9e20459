/*
 * Manages library sheet templates for the library pages: it builds page lists, keeps each
 * template's stored contents, metadata and thumbnail cache in step, installs the bundled system
 * templates and downloads purchased product archives. loadPageDataArray is the read path,
 * combining a history page, per-type pages rebuilt from each saved index.xml checked against a
 * metadata search, and a store placeholder. savePageDataArray writes the system and download
 * layouts back as index.xml contents. Registration writes contents first, then metadata, then the
 * thumbnail, and deletion removes them in the reverse order. Methods that unpack archives create a
 * temporary directory via createTempDirectory, and whoever receives it must delete it.
 */
package com.zenvitec.lb;

import com.zenvitec.cm.Blob;
import com.zenvitec.cm.CmJson;
import com.zenvitec.cm.CmLog;
import com.zenvitec.cm.CmTaskManager;
import com.zenvitec.cm.CmUtils;
import com.zenvitec.cm.TimeUtils;
import com.zenvitec.cv.CvResult;
import com.zenvitec.cv.xml.CvZippedXMLConvertUtils;
import com.zenvitec.df.model.IModelManager;
import com.zenvitec.df.model.ModelManagerFactory;
import com.zenvitec.dm.DmLibraryType;
import com.zenvitec.dm.fw.metadata.DmManagedObjectBase;
import com.zenvitec.dm.fw.metadata.DmSortCondition;
import com.zenvitec.dm.impl.contents.DmLibrarySheetTemplateContentsManager;
import com.zenvitec.dm.impl.contents.DmLibrarySheetTemplateThumbnailsCacheManager;
import com.zenvitec.dm.impl.metadata.DmLibraryIndexXMLSyncDataManager;
import com.zenvitec.dm.impl.metadata.DmLibrarySheetTemplateMetaDataManager;
import com.zenvitec.dm.impl.metadata.DmLibrarySheetTemplateSearchCondition;
import com.zenvitec.dm.impl.metadata.entity.DmLibrarySheetTemplateMetaData;
import com.zenvitec.lb.LbConstants.LbPageType;
import com.zenvitec.nt.NtLocale;
import com.zenvitec.nt.NtLocaleUtils;
import com.zenvitec.nt.NtUserDefaults;
import com.zenvitec.nt.doceditor.NtDocumentEditorForMetaData;

import java.io.File;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import okhttp3.Headers;

import org.json.JSONObject;

/**
 * Stateless apart from the shared instance, so every caller goes through getInstance and works on
 * the same storage managers; page and part data travel as plain maps, with pages keyed by "type"
 * and "partsArray" and parts by "entityId", "type", "imagePath", "isTrial", "title" and
 * "unCompatible".
 */
public class LbLibrarySheetTemplateManager {

    //----------------------------------------------------------------------------------------------
    // 定数定義
    //----------------------------------------------------------------------------------------------
    // 使用ページ一覧
    private static final LbPageType types[] = new LbPageType[] {
            LbPageType.LbPageType_HISTORY,      // 使用シート
            LbPageType.LbPageType_BOOKMARK,     // ブックマーク
            LbPageType.LbPageType_SYSTEM,       // システム
            LbPageType.LbPageType_DOWNLOAD,     // ダウンロード済み
            LbPageType.LbPageType_STORE,	    // ストア
    };
    /**
     * Loop bound for loadPageDataArray over the types array above; it must equal that array's
     * length, so adding or removing a page type means changing both.
     */
    private static final int types_MAX = 5;

    // DBのエンティティ
    private static final String ID_INDEX_BOOKMARK = "index_bookmark";
    /**
     * Entity IDs under which each page type's index.xml is stored as contents;
     * libraryIndexEntityId maps only bookmark, system and download to these, because the history
     * and store pages are rebuilt every time and have no saved layout.
     */
    private static final String ID_INDEX_SYSTEM = "index_system";
    private static final String ID_INDEX_DOWNLOAD = "index_download";

    // DBのコンテンツファイル種別
    private static final String CONTENTS_FILE_TYPE_INDEX = "index";
    /**
     * Contents file type for a template's own archive, as opposed to the "index" type that holds a
     * page layout under the index entity IDs.
     */
    private static final String CONTENTS_FILE_TYPE_SHEETTEMPLATE = "sheettemplate";

    // DBのサムネイルファイル種別
    private static final String THUMBNAIL_FILE_NAME = "thumbnail";

    // シートメタデータのtype（LBの定型ページ対応）
    private static final String META_TYPE_SYSTEM = "system";
    /**
     * Values written into the metadata "type" field for bundled and downloaded templates;
     * searchSheetTemplates filters on them and sheetTemplateTypeForDic maps them back to page
     * types.
     */
    private static final String META_TYPE_DOWNLOAD = "download";

    // バンドルのシートテンプレートファイル
    private static final String SYSTEMSHEETTEMPLATE_FILE_NAME = "init/library/com.zenvitec.shareanytime.sheet.system001.product";

    // ダウンロードのシートテンプレートファイル
    private static final String DOWNLOAD_TEMP_FILE = "download_lb_sheettemplate.product";

    //----------------------------------------------------------------------------------------------
    // データメンバ
    //----------------------------------------------------------------------------------------------
    private static LbLibrarySheetTemplateManager s_sharedInstance;

    //----------------------------------------------------------------------------------------------
    // コンストラクタ
    //----------------------------------------------------------------------------------------------
    /**
     * @return the s_sharedInstance
     */
    public static LbLibrarySheetTemplateManager getInstance() {
        // Returns the instance built in the static initializer below; since the constructor is
        // private, this is the only way to obtain one.
        return s_sharedInstance;
    }

    // staticイニシャライザ
    static {
        // Eager creation when the class loads, so getInstance needs no lazy check or locking.
        s_sharedInstance = new LbLibrarySheetTemplateManager();
    }
    private LbLibrarySheetTemplateManager() {
    }

    //----------------------------------------------------------------------------------------------
    // 情報データの取得
    //----------------------------------------------------------------------------------------------
    // ページ情報をまとめて取得
    public List<Map<String, Object>> loadPageDataArray() {
        // Pages are appended in the order of the types array: history first, then bookmark, system
        // and download from their indexes, and the store placeholder last, so the caller sees one
        // flat list with each page tagged by its "type".
        List<Map<String, Object>> pagesArray = new ArrayList<Map<String, Object>>();

        for(int i = 0; i < types_MAX; i++) {
            switch(types[i]) {
            case LbPageType_HISTORY:        // 最近使用
                // History yields exactly one page, whose parts are the most recently used
                // templates.
                pagesArray.addAll(createHistoryPageDataArray());
                break;
            case LbPageType_STORE:
                // The store contributes one map with no partsArray; code that reads partsArray
                // must not be handed this page.
                pagesArray.add(createStoreInitPageData());
                break;
            default:
                // 通常は、インデックスからページデータを取得
                pagesArray.addAll(loadPageDataArrayWithType(types[i]));
            break;
            }
        }
        return pagesArray;
    }
    // 履歴以外の取得
    String libraryIndexEntityId(LbPageType type) {
        // Returns null for history, store and any other type, since only the three listed types
        // keep an index entity.
        String entityId = null;

        switch(type) {
        case LbPageType_BOOKMARK:       entityId = LbLibrarySheetTemplateManager.ID_INDEX_BOOKMARK; break;
        case LbPageType_SYSTEM:         entityId = LbLibrarySheetTemplateManager.ID_INDEX_SYSTEM; break;
        case LbPageType_DOWNLOAD:       entityId = LbLibrarySheetTemplateManager.ID_INDEX_DOWNLOAD; break;
        default: break;
        }

        return entityId;
    }
    /**
     * Rebuilds one type's pages in four steps: load the saved layout, replace each saved part with
     * fresh data or drop it if the template is gone, append templates the layout does not know
     * yet, then tidy empty pages. The result always holds at least one page for the type.
     */
    List<Map<String, Object>> loadPageDataArrayWithType(LbPageType type) {
        String entityId = libraryIndexEntityId(type);

        // index.xmlを読み込み
        List<Map<String, Object>> pagesArray = null;
        // If no index is stored, or its path is missing, or parsing throws, pagesArray stays null
        // and the fallback below supplies one empty page.
        boolean b = DmLibrarySheetTemplateContentsManager.getInstance().existsContentsData(
                entityId, CONTENTS_FILE_TYPE_INDEX);
        if(b == true) {
            String filePath = null;
            filePath = DmLibrarySheetTemplateContentsManager.getInstance().getContentsFilePath(entityId, CONTENTS_FILE_TYPE_INDEX);
            if(filePath != null) {
                try {
                    CmLog.debug("[MMJLbLibrarySheetTemplateManager] LibraryIndex : entityId=" + entityId + " filePath=" + filePath);
                    // A parse failure is only logged; the method then carries on as if no layout
                    // had been saved.
                    pagesArray = LbLibraryIndexParser.parse(type, new File(filePath));
                } catch(Exception e) {
                    CmLog.error(e, "[MMJLbLibrarySheetTemplateManager] :: ERROR parseIndexData");
                }
            }
        }
        if(pagesArray == null) {
            pagesArray = new ArrayList<Map<String, Object>>();
            pagesArray.add(createPageData(type));
        }

        // シートの一覧を取得
        List<Map<String, Object>> sheetTemplatesArray = searchSheetTemplates(type);
        // searchSheetTemplates returns null on error or for an unsupported type; treating that as
        // an empty list means every saved part is then removed as missing.
        if (sheetTemplatesArray == null) {
            sheetTemplatesArray = new ArrayList<Map<String, Object>>();
        }

        // 存在しないページ／パーツをリストから削除する
        boolean removeVacancy = false;
        // Each matched template is taken out of sheetTemplatesArray, so what is left afterwards is
        // exactly the templates the layout did not mention; a saved part is replaced by the fresh
        // map so titles, thumbnails and flags are current.
        for (Map<String, Object> pageData : pagesArray) {
            @SuppressWarnings("unchecked")
            List<Object> partsArray = (List<Object>)pageData.get("partsArray");
            // Walks backwards so removing an index does not shift entries still to be visited.
            // Example: parts [A, B, C] with B deleted from the database: idx 2 refreshes C, idx 1
            // removes B, idx 0 refreshes A, leaving [A, C]. If A appears twice, the later copy
            // matches first and consumes the search entry, so the earlier copy is removed.
            for (int idx = partsArray.size() - 1; idx >= 0; idx--) {
                @SuppressWarnings("unchecked")
                Map<String, Object> partData = (Map<String, Object>)partsArray.get(idx);
                String entityId2 = (String)partData.get("entityId");
                Map<String, Object> sheetTemplateDic = contentWithEntityId(entityId2, sheetTemplatesArray);
                if (sheetTemplateDic != null) {
                    // 存在するSheetTemplate
                    partsArray.set(idx, sheetTemplateDic); // 情報を更新する
                    sheetTemplatesArray.remove(sheetTemplateDic);
                } else {
                    // 存在しないSheetTemplate
                    partsArray.remove(idx);
                    removeVacancy = true;
                }
            }
        }

        // 未登録のものを追加
        for (Map<String, Object> sheetTemplateDic : sheetTemplatesArray) {
            // 追加先を探す
            Map<String, Object> pageData = null;
            for (Map<String, Object> existPageData : pagesArray) {
                @SuppressWarnings("unchecked")
                List<Object> partsArray = (List<Object>) existPageData.get("partsArray");
                // A list size never reaches Integer.MAX_VALUE in practice, so the first page in
                // pagesArray takes every new part; a new page is made only when pagesArray is
                // empty, which happens when a saved index parses to no pages.
                if (partsArray.size() < Integer.MAX_VALUE) {
                    // ページ＆パーツ空きあり
                    pageData = existPageData;
                    break;
                }
            }

            if (pageData == null) {
                // 全てのパーツがある -> 新ページを作成
                pageData = createPageData(type);
                pagesArray.add(pageData);
            }

            @SuppressWarnings("unchecked")
            List<Object> partsArray = (List<Object>) pageData.get("partsArray");
            partsArray.add(sheetTemplateDic);
        }

        // 空のページが生まれた場合は、ページを削除
        if (removeVacancy) {
            // 空のページを除外
            boolean isAny = false;
            // Backwards again so pagesArray.remove(idx) does not skip the next page.
            for (int idx = pagesArray.size() - 1; idx >= 0; idx--) {
                // いずれかのパーツがあるか確認する
                @SuppressWarnings("unchecked")
                List<Object> partsArray = (List<Object>)pagesArray.get(idx).get("partsArray");
                if (partsArray.size() == 0) {
                    pagesArray.remove(idx); // 空きのページは削除
                } else {
                    isAny = true; // パーツがある
                }
            }

            // If every page emptied out, one empty page is added back so the type still shows a
            // page.
            if (isAny == false) {
                pagesArray.add(createPageData(type)); // 空のページ追加を追加しておく
            }
        }

        return pagesArray;
    }
    // templateDataDicArrayから、entityIdが一致する要素を探す
    Map<String, Object> contentWithEntityId(String entityId, List<Map<String, Object>> contentsArray) {
        // Linear search returning the first map whose "entityId" equals the argument, or null when
        // none matches; the argument must not be null because equals is called on it.
        for (Map<String, Object> content : contentsArray) {
            if (entityId.equals((String)content.get("entityId"))) {
                return content;
            }
        }

        return null;
    }

    // ページ情報をまとめて保存
    public void savePageDataArray(List<Map<String, Object>> pagesArray) {
        // LbPageType_MAX acts as a wildcard here, meaning save every type that has a bucket below.
        savePageDataArray(pagesArray, LbPageType.LbPageType_MAX);
    }
    public void savePageDataArray(List<Map<String, Object>> pagesArray, LbPageType specificType) {
        // シートキーの配列を用意
        Map<LbPageType, List<Map<String, Object>>> keyedPages = new HashMap<LbPageType, List<Map<String, Object>>>();

        keyedPages.put(LbPageType.LbPageType_SYSTEM, 	new ArrayList<Map<String, Object>>());
        keyedPages.put(LbPageType.LbPageType_DOWNLOAD, 	new ArrayList<Map<String, Object>>());

        // 各LBPageTypeに分ける
        for (Map<String, Object> pageData : pagesArray) {
            LbPageType pageType = (LbPageType)pageData.get("type");

            List<Map<String, Object>> keyedPageDataArray = keyedPages.get(pageType);
            if (keyedPageDataArray != null) {
                keyedPageDataArray.add(pageData);
            }
        }

        // LBPageTypeごとに保存する（インデックスは変更の可能性あり）
        for (LbPageType pageType : keyedPages.keySet()) {
            // Each type is written on its own and the boolean result is ignored, so one type
            // failing does not stop the other; HashMap iteration gives no fixed order between
            // them.
            if(specificType == LbPageType.LbPageType_MAX || specificType == pageType) {
                savePageDataArrayExec(keyedPages.get(pageType), pageType);
            }
        }
    }
    /**
     * Serializes one type's pages to a temporary index.xml and hands that file to the contents
     * manager under the type's index entity ID; returns whether the write succeeded.
     */
    boolean savePageDataArrayExec(List<Map<String, Object>> pagesArray, LbPageType type) {
        CmLog.debug("[MMJLbLibrarySheetTemplateManager] save PageDataArray type: " + type);
        boolean result = false;
        String entityId = libraryIndexEntityId(type);

        // バイナリファイルを作成
        File tempDir = null;
        try {
            tempDir = createTempDirectory();
            // Returning here still runs the finally block below.
            if(tempDir == null) { return false; }

            File tempIndexFile = new File(tempDir, "index.xml");
            LbLibraryIndexParser.save(pagesArray, tempIndexFile);

            // Entityへ保存
            result = DmLibrarySheetTemplateContentsManager.getInstance().writeContentsDataFromFile(
                    tempIndexFile, entityId, CONTENTS_FILE_TYPE_INDEX);
            CmLog.debug("[MMJLbLibrarySheetTemplateManager] save PageDataArray write : " + result);

            // Sync data is updated only for the user page type and only after a successful write;
            // the two types routed here by savePageDataArray are system and download.
            if((result == true) && (type == LbPageType.LbPageType_USER)) {
                // 同期ステータスを更新
                DmLibraryIndexXMLSyncDataManager.getInstance().putIndexXMLSyncDataForUpdate(
                        entityId, DmLibraryType.LibraryTypeSheetTemplate);
            }
        } catch (Exception e) {
            CmLog.error(e, "[MMJLbLibrarySheetTemplateManager] :: ERROR save PageDataArray write type=" + type);
            result = false;
        } finally {
            // The temporary directory and its index.xml are removed whether the write succeeded,
            // failed or threw.
            CmUtils.deleteDirOrFile(tempDir);
        }

        return result;
    }
    // 空のPageDataを作成
    Map<String, Object> createPageData(LbPageType type) {
        // A fresh page always carries its own mutable partsArray, which the reconciliation code
        // adds to and removes from in place.
        List<Map<String, Object>> partsArray = new ArrayList<Map<String, Object>>();
        Map<String, Object> pageDic = new HashMap<String, Object>();
        pageDic.put("type", type);
        pageDic.put("partsArray", partsArray);

        return pageDic;
    }

    // 履歴ページ作成
    List<Map<String, Object>> createHistoryPageDataArray() {
        // History is always a single page with no saved layout; its parts are exactly the search
        // result, capped at 12 by searchSheetTemplates.
        List<Map<String, Object>> pagesArray = new ArrayList<Map<String,Object>>(); // 履歴は１ページのみ構成
        Map<String, Object> pageData = createPageData(LbPageType.LbPageType_HISTORY);
        pagesArray.add(pageData);

        List<Map<String, Object>> partsArray = searchSheetTemplates(LbPageType.LbPageType_HISTORY);
        @SuppressWarnings("unchecked")
        List<Object> objectArray = (List<Object>)pageData.get("partsArray");
        if (partsArray != null) {
            objectArray.addAll(partsArray);
        }

        return pagesArray;
    }
    // ストアページ情報を作成
    Map<String, Object> createStoreInitPageData() {

        // The store page has no parts, only a status that starts as the server maintenance check
        // state, to be updated elsewhere once the store is reached.
        Map<String, Object> pageDic = new HashMap<String, Object>();
        pageDic.put("type", LbPageType.LbPageType_STORE);
        pageDic.put("g_pageStatus", LbConstants.StorePageStatus.SERVER_MAINTENANCE_CHECKING);

        return pageDic;
    }
    // データベースから検索
    @SuppressWarnings("unchecked")
    List<Map<String, Object>> searchSheetTemplates(LbPageType type) {
        List<Map<String, Object>> ret = null;
        try {
            // entityId ascending is appended as the second sort key in every case below, so
            // templates with equal primary keys still come back in a stable order.
            DmSortCondition sort = new DmSortCondition();
            sort.setSortKey("entityId");
            sort.setAscending(true);

            DmLibrarySheetTemplateSearchCondition condition;
            int partsMax = 0;
            condition = new DmLibrarySheetTemplateSearchCondition();

            // タイプ別の検索パラメータ
            switch(type) {
            // History lists only templates with a use date, newest use first, limited to 12;
            // updateSheetTemplateUseDate is what moves a template to the top.
            case LbPageType_HISTORY:
                condition.setUseDateIsNotNULL(-1);
                DmSortCondition sortUse = new DmSortCondition();
                sortUse.setSortKey("useDate");
                sortUse.setAscending(false);
                List<DmSortCondition> useSorts = new ArrayList<DmSortCondition>();
                useSorts.add(sortUse); useSorts.add(sort);
                condition.setSort(useSorts);
                partsMax = 12; // 履歴の取得件数
                break;
            // Bookmarked templates in creation order.
            case LbPageType_BOOKMARK:
                condition.setBookmarked(-1);
                // set Sort
                DmSortCondition sortBook = new DmSortCondition();
                sortBook.setSortKey("create");
                sortBook.setAscending(true);
                List<DmSortCondition> bookSorts = new ArrayList<DmSortCondition>();
                bookSorts.add(sortBook); bookSorts.add(sort);
                condition.setSort(bookSorts);
                break;
            // Bundled templates, filtered on the "system" metadata type, in creation order.
            case LbPageType_SYSTEM:
                condition.setType(LbLibrarySheetTemplateManager.META_TYPE_SYSTEM);
                // set Sort
                DmSortCondition sortSys = new DmSortCondition();
                sortSys.setSortKey("create");
                sortSys.setAscending(true);
                List<DmSortCondition> sysSorts = new ArrayList<DmSortCondition>();
                sysSorts.add(sortSys); sysSorts.add(sort);
                condition.setSort(sysSorts);
                break;
            // Downloaded templates in download-date order, so the newest download ends up last
            // among the unplaced parts.
            case LbPageType_DOWNLOAD:
                condition.setType(LbLibrarySheetTemplateManager.META_TYPE_DOWNLOAD);
                // set Sort
                DmSortCondition sortDown = new DmSortCondition();
                sortDown.setSortKey("download");
                sortDown.setAscending(true);
                List<DmSortCondition> downSorts = new ArrayList<DmSortCondition>();
                downSorts.add(sortDown); downSorts.add(sort);
                condition.setSort(downSorts);
                break;
            default:
                // History, bookmark, system and download are the only searchable types; callers
                // treat null as an empty result.
                return null; // シートテンプレートは指定したタイプだけ
            }

            // partsMax is 12 for history and 0 for the other types.
            List metaDataArray = DmLibrarySheetTemplateMetaDataManager.getInstance().searchLibrarySheetTemplate(condition, partsMax, null);
            int count = 0;
            if (metaDataArray != null) {
                count = metaDataArray.size();
            }
            CmLog.debug("[MMJLbLibrarySheetTemplateManager] searchSheetTemplates type=%s result:%d", type, count);
            // A null search result is passed on as null after the count has been logged as 0.
            if (metaDataArray == null) {
                return null;
            }

            // オブジェクトを配列に格納していく
            ret = new ArrayList<Map<String, Object>>();

            List unCompatibleList = null;
            if (metaDataArray != null && metaDataArray.size() > 0) {
                // The list of entity IDs under this user-defaults key is read only when there is
                // at least one result; each matching template's part is flagged "unCompatible".
                unCompatibleList = NtUserDefaults.getInstance().getListValue("LibtatySheetUnCompatible");
            }

            for (DmManagedObjectBase managedObject : (List<DmManagedObjectBase>) metaDataArray) {
                DmLibrarySheetTemplateMetaData metaData = (DmLibrarySheetTemplateMetaData)managedObject;

                boolean uncompatible = false;
                if (unCompatibleList != null) {
                    if (unCompatibleList.contains(metaData.getEntityId())) {
                        uncompatible = true;
                    }
                }

                // createPartDic may regenerate a missing thumbnail by opening the template file,
                // so a search can be slowed by every template that lacks a cached image.
                Map<String, Object> tempMap = this.createPartDic(metaData,  null, uncompatible);
                if (tempMap != null) {
                    ret.add(tempMap);
                }
            }

        } catch(Exception e) {
            // Any exception discards partial results and returns null, which callers handle the
            // same as an empty list.
            CmLog.error(e, "[MMJLbLibrarySheetTemplateManager] :: ERROR searchSheetTemplates");
            return null;
        }

        return ret;
    }
    /**
     * サムネイルがなければ自動的に更新
     */
    public Map<String, Object> createPartDic(DmLibrarySheetTemplateMetaData metaData) {
        // Same as the three-argument form, without the incompatibility flag.
        return createPartDic(metaData, null, false);
    }

    /**
     * Builds the map for one part. A missing cached thumbnail is regenerated first so that the
     * path read afterwards refers to a written cache entry when regeneration succeeds.
     */
    public Map<String, Object> createPartDic(DmLibrarySheetTemplateMetaData metaData, Map<String, String> checkthumbnailCheckDic, boolean uncompatible) {
        Map<String, Object> ret = null;

        String entityId = metaData.getEntityId();
        boolean existsThumbNail;

        // thumbnail path
        existsThumbNail = DmLibrarySheetTemplateThumbnailsCacheManager.getInstance().existsCacheData(entityId, THUMBNAIL_FILE_NAME);
        if(!existsThumbNail) {
            updateThumbnail(entityId);
        }

        String thumbnailPath = this.sheetTemplateThumbnailPath(entityId);


        // ret 辞書に情報を追加する
        ret = new HashMap<String, Object>();
        ret.put("entityId", entityId);
        // Stored as a page type; sheetTemplateTypeForDic gives null for types other than system
        // and download.
        ret.put("type", sheetTemplateTypeForDic(metaData.getType()));
        ret.put("imagePath", thumbnailPath);
        ret.put("isTrial", metaData.isTrial());
        ret.put("title", metaData.getName());
        ret.put("unCompatible", uncompatible);

        return ret;
    }
    // async でチェックする場合(checkDic: entityId, filePath)
    void checkThumbnailAsync(Map<String, String> checkDic) {
        DmLibrarySheetTemplateThumbnailsCacheManager manager = DmLibrarySheetTemplateThumbnailsCacheManager.getInstance();
        for (String entityId : checkDic.keySet()) {
            String filePath = checkDic.get(entityId);
            if ((filePath == null || filePath.length() == 0) || (!manager.existsCacheData(entityId, THUMBNAIL_FILE_NAME))) {
                this.updateThumbnail(entityId); // サムネイル情報がない
            }
        }
    }
    // データベースの情報タイプ -> Plist情報に変換
    LbPageType sheetTemplateTypeForDic(String metaDataType) {
        // Maps "system" to the system page and "download" to the download page; any other metadata
        // type gives null.
        LbPageType libraryType = null;
        if (metaDataType.equals(LbLibrarySheetTemplateManager.META_TYPE_SYSTEM)) {
            libraryType = LbPageType.LbPageType_SYSTEM;
        } else if (metaDataType.equals(LbLibrarySheetTemplateManager.META_TYPE_DOWNLOAD)) {
            libraryType = LbPageType.LbPageType_DOWNLOAD;
        }
        return libraryType;
    }

    //----------------------------------------------------------------------------------------------
    // ユーザーデータに対する操作
    //----------------------------------------------------------------------------------------------
    /**
     * シートファイルの取得
     * @param entityId
     */
    public File getLibrarySheetTemplateFile(String entityId) {
        // Resolves the stored archive path for a template; returns null when there is no path or
        // the lookup throws, and does not check that the file exists.
        File file = null;
        try {
            // entityId から、シートファイルパスを取得
            String contentFilePath = DmLibrarySheetTemplateContentsManager.getInstance().
                    getContentsFilePath(entityId, LbLibrarySheetTemplateManager.CONTENTS_FILE_TYPE_SHEETTEMPLATE);
            CmLog.debug("[MMJLbLibrarySheetTemplateManager] read content entityId: %s filePath: %s" , entityId, contentFilePath);
            if(contentFilePath != null) {
                file = new File(contentFilePath);
            }
        } catch (Exception e) {
            CmLog.error(e, "[MMJLbLibrarySheetTemplateManager] :: ERROR read content filePath entityId: " + entityId);
        }
        return file;
    }
    /**
     * シートファイルの存在
     * @param entityId
     */
    public boolean existsSheetTemplate(String entityId) {
        // Combines the path lookup with File.exists, so a recorded path whose file has been
        // removed counts as absent.
        File file = null;
        file = getLibrarySheetTemplateFile(entityId);
        if (file == null) {
            return false;
        }

        return file.exists();
    }
    /**
     * シートテンプレートのメタデータ
     * @param entityId
     */
    public DmLibrarySheetTemplateMetaData sheetTemplateMetaData(String entityId) {
        // Null both when no metadata exists and when the read throws; the two cases differ only in
        // the log.
        DmLibrarySheetTemplateMetaData metaData = null;
        try {
            metaData = (DmLibrarySheetTemplateMetaData) DmLibrarySheetTemplateMetaDataManager.getInstance().getMetaData(entityId);
            CmLog.debug("[MMJLbLibrarySheetTemplateManager] sheetTemplateMetaData read entityId: " + entityId + ": " +(metaData != null));
        } catch (Exception e) {
            CmLog.error(e, "[MMJLbLibrarySheetTemplateManager] :: ERROR sheetTemplateMeta read entityId:" + entityId);
        }
        return metaData;
    }
    /**
     * サムネイルのファイルパス
     * @param entityId
     */
    String sheetTemplateThumbnailPath(String entityId) {
        // Path of the cached thumbnail, or null if the lookup throws.
        String path = null;
        try {
            path = DmLibrarySheetTemplateThumbnailsCacheManager.getInstance().getCacheFilePath(entityId, LbLibrarySheetTemplateManager.THUMBNAIL_FILE_NAME);
        } catch (Exception e) {
            CmLog.error(e, "[MMJLbLibrarySheetTemplateManager] :: ERROR sheetTemplateThumbnailPath read entityId:" + entityId);
        }
        return path;
    }

    boolean registerLibrarySheetTemplateFromFile(File archive, DmLibrarySheetTemplateMetaData metaData, String entityId) {
        // Registers without carrying over bookmark or use date from an existing record.
        return this.registerLibrarySheetTemplateFromFile(archive, metaData, entityId, false);
    }

    // シートファイルを登録（圧縮ファイル）
    public boolean registerLibrarySheetTemplateFromFile(File archive, DmLibrarySheetTemplateMetaData metaData, String entityId, boolean updateFlag) {
        // Starts true so that, when the metadata step is never reached, the returned value depends
        // on result alone.
        boolean metadata = true;
        // 新しくエントリ内容を保存します
        boolean result = false;
        // Order matters: contents first, then metadata, then thumbnail, because updateThumbnail
        // reads the stored archive back through getLibrarySheetTemplateFile. The archive passed in
        // is deleted in the finally block on every path, including early returns, so callers must
        // not reuse it.
        try {
            // コンテントを登録
            result = DmLibrarySheetTemplateContentsManager.getInstance().writeContentsDataFromFile(
                    archive, entityId, LbLibrarySheetTemplateManager.CONTENTS_FILE_TYPE_SHEETTEMPLATE);
            if(result == false) {
                // Nothing has been stored yet, so there is nothing to roll back.
                return false;
            }

            try {
                // メタデータを登録
                DmLibrarySheetTemplateMetaDataManager manager = DmLibrarySheetTemplateMetaDataManager.getInstance();
                metaData.setEntityId(entityId);
                if(updateFlag) {
                    // Must run before putMetaData so the record being written keeps the bookmark
                    // and use date of the template it replaces.
                    this.copyMetaData(metaData, entityId);
                }
                metadata = manager.putMetaData(metaData);
                if(metadata == false) {
                    // 失敗したらコンテントを削除
                    this.cleanContent(entityId);
                    return false;
                }

                // サムネイルを登録
                this.updateThumbnail(entityId);
            } catch (Exception e) {
                CmLog.error(e, "[MMJLbLibrarySheetTemplateManager] :: ERROR register MetaData: ");
                // 失敗したらコンテントを削除
                this.cleanContent(entityId);
                result = false;
            }


        } catch (Exception e) {
            // Reached when writing the contents throws; result is still false, so the method
            // reports failure.
            CmLog.error(e, "[MMJLbLibrarySheetTemplateManager] :: ERROR register Content:");
        } finally {
            // テンポラリを削除
            CmUtils.deleteDirOrFile(archive);
        }

        // Both flags are plain booleans, so & gives the same answer as &&: true only when the
        // contents and the metadata were both stored.
        return metadata & result;
    }
    // コンテントのロールバック
    void cleanContent(String entityId) {
        // Rollback helper that deletes only a template's archive contents; errors are logged, not
        // thrown, so callers continue with their own failure handling.
        try {
            // コンテントを削除
            DmLibrarySheetTemplateContentsManager.getInstance().deleteContentsData(entityId, LbLibrarySheetTemplateManager.CONTENTS_FILE_TYPE_SHEETTEMPLATE);
            CmLog.debug("[MMJLbLibrarySheetTemplateManager] cleanContent entityId:" + entityId);
        } catch (Exception e) {
            CmLog.error(e, "[MMJLbLibrarySheetTemplateManager] :: ERROR cleanContent entityId:" + entityId);
        }
    }

    /**
     * metadata間の差分をマージ(updateフラグ用)
     */
    void copyMetaData(DmLibrarySheetTemplateMetaData metaData, String entityId) {
        // Carries bookmark and use date from the stored record into the incoming one. When no
        // record exists, the incoming metadata keeps whatever it was built with; the creation
        // helpers below set bookmarked to false and use date to null.
        DmLibrarySheetTemplateMetaDataManager manager = DmLibrarySheetTemplateMetaDataManager.getInstance();
        DmLibrarySheetTemplateMetaData copyMetaData = (DmLibrarySheetTemplateMetaData) manager.getMetaData(entityId);
        if(copyMetaData == null) {
            CmLog.debug("[MMJLbLibrarySheetTemplateManager] copyMetaData target sheetTemplate : Not Found!");
            return;
        }
        // 情報を保持する
        metaData.setBookmarked(copyMetaData.isBookmarked());
        metaData.setUseDate(copyMetaData.getUseDate());
    }

    /**
     * サムネイルファイルの更新
     * @param entityId
     */
    @SuppressWarnings("deprecation")
    boolean updateThumbnail(String entityId) {
        // Rebuilds the cached thumbnail by opening the stored archive as a document model and
        // copying its "thumbnail" metadata blob into the cache. Returns false when the file, the
        // model or a Blob value is missing, or on any exception.
        File file = null;
        try {
            file = getLibrarySheetTemplateFile(entityId);
        } catch (Exception e) {
            CmLog.error(e, "[MMJLbLibrarySheetTemplateManager] updateThumbnail failed. id=" + entityId);

        }
        if(file == null) {
            return false;
        }


        IModelManager modelManager = null;
        try {
            modelManager = ModelManagerFactory.restoreModelManager(file);
            NtDocumentEditorForMetaData docEditor = new NtDocumentEditorForMetaData(modelManager);

            try {
                Object thumbData = docEditor.metaDataForKey("thumbnail");
                // The instanceof test already rejects null; any other value type, such as a path
                // string, is treated as having no thumbnail.
                if (thumbData != null && thumbData instanceof Blob) {
                    return this.updateThumbnail(entityId, ((Blob)thumbData).getData());
                }
            } finally {
                // Runs before the return above takes effect, so the editor is disposed on success,
                // on a missing thumbnail and on exceptions alike.
                docEditor.dispose(); docEditor = null;
            }
        } catch (Exception e) {
            CmLog.error(e, "[MMJLbLibrarySheetTemplateManager] updateThumbnail failed. id=" + entityId);
        }
        return false;
    }
    /**
     * Copies a thumbnail image file into the cache; false on failure or exception.
     */
    boolean updateThumbnail(String entityId, File file) {
        boolean ret = false;
        try {
            ret = DmLibrarySheetTemplateThumbnailsCacheManager.getInstance().writeCacheDataFromFile(
                    file, entityId, LbLibrarySheetTemplateManager.THUMBNAIL_FILE_NAME);
        } catch (Exception e) {
            CmLog.error(e, "[MMJLbLibrarySheetTemplateManager] :: ERROR register Thumbnail:");
        }

        return ret;
    }
    /**
     * Writes raw thumbnail bytes into the cache; this is the form used when the image comes out of
     * the template's own metadata.
     */
    boolean updateThumbnail(String entityId, byte[] data) {
        boolean ret = false;
        try {
            ret = DmLibrarySheetTemplateThumbnailsCacheManager.getInstance().writeCacheDataFromData(
                    data, entityId, LbLibrarySheetTemplateManager.THUMBNAIL_FILE_NAME);
        } catch (Exception e) {
            CmLog.error(e, "[MMJLbLibrarySheetTemplateManager] :: ERROR register Thumbnail:");
        }

        return ret;
    }

    /**
     * 指定のシートテンプレートを削除
     */
    public void deleteSheetTemplate(String entityId) {
        // Deletes metadata first and stops if that fails, so contents and thumbnail are kept
        // whenever the metadata deletion fails; once it succeeds, the contents and thumbnail
        // deletions follow and their own results are not checked. Saved index layouts are left
        // alone; the next load drops the missing part.
        CmLog.debug("[MMJLbLibrarySheetTemplateManager] delete sheetTemplate entityId: " + entityId);
        try {
            DmLibrarySheetTemplateMetaDataManager manager;
            // sheetTemplateMeta
            manager = DmLibrarySheetTemplateMetaDataManager.getInstance();
            boolean b = manager.deleteMetaData(entityId);
            CmLog.debug("[MMJLbLibrarySheetTemplateManager] delete sheetTemplate metadata : " + b);
            if(b == false) { return; } // 失敗したら処理しない
            // sheetTemplate
            DmLibrarySheetTemplateContentsManager.getInstance().deleteContentsData(entityId, LbLibrarySheetTemplateManager.CONTENTS_FILE_TYPE_SHEETTEMPLATE);
            CmLog.debug("[MMJLbLibrarySheetTemplateManager] delete sheetTemplate content : " + b);
            // thumbnail
            DmLibrarySheetTemplateThumbnailsCacheManager.getInstance().deleteCacheData(entityId, LbLibrarySheetTemplateManager.THUMBNAIL_FILE_NAME);
            CmLog.debug("[MMJLbLibrarySheetTemplateManager] delete sheetTemplate thumbnail : " + b);
        } catch (Exception e) {
            CmLog.error(e, "[MMJLbLibrarySheetTemplateManager] :: ERROR delete sheetTemplate entityId: " + entityId);
        }
    }

    /**
     * シートテンプレートの最終アクセス日の更新
     */
    public void updateSheetTemplateUseDate(String entityId) {
        // Sets use date and last access to the same instant; since the history search filters on a
        // non-null use date and sorts it descending, this call puts the template first on the
        // history page at the next load.
        CmLog.debug("[MMJLbLibrarySheetTemplateManager] update lastaccess of sheetTemplate entityId: " + entityId);
        try {
            DmLibrarySheetTemplateMetaDataManager manager = DmLibrarySheetTemplateMetaDataManager.getInstance();
            DmLibrarySheetTemplateMetaData metaData = (DmLibrarySheetTemplateMetaData)manager.getMetaData(entityId);
            if(metaData == null) {
                CmLog.debug("[MMJLbLibrarySheetTemplateManager] update lastaccess of sheetTemplateMeta : Not Found!");
                return;
            }
            // 日付更新
            Date now = new Date();
            metaData.setUseDate(now);
            metaData.setLastAccess(now);

            boolean b = manager.putMetaData(metaData);
            CmLog.debug("[MMJLbLibrarySheetTemplateManager] update lastaccess of sheetTemplateMeta : " + b);
        } catch (Exception e) {
            CmLog.error(e, "[MMJLbLibrarySheetTemplateManager] :: ERROR update lastaccess of sheetTemplateMeta entityId: " + entityId);
        }
    }

    /**
     * シートテンプレートの名前更新
     */
    public void updateSheetTemplateName(String entityId, String name) {
        // Changes the display name and last access only, so history order is unaffected; the new
        // title appears the next time the part map is rebuilt from metadata.
        CmLog.debug("[MMJLbLibrarySheetTemplateManager] update name of sheetTemplate entityId: " + entityId);
        try {
            DmLibrarySheetTemplateMetaDataManager manager = DmLibrarySheetTemplateMetaDataManager.getInstance();
            DmLibrarySheetTemplateMetaData metaData = (DmLibrarySheetTemplateMetaData)manager.getMetaData(entityId);
            if (metaData == null) {
                CmLog.debug("[MMJLbLibrarySheetTemplateManager] update name of sheetTemplate : Not Found!");
                return;
            }
            metaData.setName(name);
            metaData.setLastAccess(new Date());

            boolean b = manager.putMetaData(metaData);
            CmLog.debug("[MMJLbLibrarySheetTemplateManager] update name of sheetTemplate : " + b);
        } catch (Exception e) {
            CmLog.error(e, "[MMJLbLibrarySheetTemplateManager] :: ERROR update name of sheetTemplate entityId: " + entityId);
        }
    }

    /**
     * シートテンプレートのブックマーク更新
     */
    public void updateSheetTemplateBookmarked(String entityId, boolean bookmarked) {
        // The bookmark page is driven by this flag, so at the next load an unbookmarked template
        // is dropped from the saved layout and a newly bookmarked one is appended.
        CmLog.debug("[MMJLbLibrarySheetTemplateManager] update bookmarked of sheetTemplate entityId: " + entityId);
        try {
            DmLibrarySheetTemplateMetaDataManager manager = DmLibrarySheetTemplateMetaDataManager.getInstance();
            DmLibrarySheetTemplateMetaData metaData = (DmLibrarySheetTemplateMetaData)manager.getMetaData(entityId);
            if (metaData == null) {
                CmLog.debug("[MMJLbLibrarySheetTemplateManager] update bookmarked of sheetTemplate : Not Found!");
                return;
            }
            metaData.setBookmarked(bookmarked);
            metaData.setLastAccess(new Date());

            boolean b = manager.putMetaData(metaData);
            CmLog.debug("[MMJLbLibrarySheetTemplateManager] update bookmarked of sheetTemplate : " + b);
        } catch (Exception e) {
            CmLog.error(e, "[MMJLbLibrarySheetTemplateManager] :: ERROR bookmarked name of sheetTemplate entityId: " + entityId);
        }
    }

    /**
     * Reserves a unique name with createTempFile, deletes that file and creates a directory at the
     * same path. The method is synchronized, so calls from this class are serialized between the
     * delete and the mkdir. Returns null on any failure; the caller owns the directory and must
     * delete it.
     */
    static private synchronized File createTempDirectory() {
        try {
            File file = File.createTempFile("lbSheetTemplate", "", CmUtils.getTemporaryDataDirectory());
            try {
                // A failed delete is ignored here; mkdir then fails on the existing file and null
                // is returned.
                CmUtils.deleteDirOrFile(file);
            }
            catch (Exception e) {
            }
            if (! file.mkdir()) {
                CmLog.warn("cannot create temporary directory.");
                return null;
            }
            return file;
        }
        catch (Exception e) {
            CmLog.warn("failed to create temporary directory. : " + e.toString());
            return null;
        }
    }

    //----------------------------------------------------------------------------------------------
    // システムデータに対する操作
    //----------------------------------------------------------------------------------------------
    /**
     * システムシートテンプレート処理
     * IsOldSystemTemplateRegisted : バージョンアップ前に登録されていたシステムシートの削除費す
     */
    @SuppressWarnings("unchecked")
    public boolean setupSystemSheetTemplate(boolean isOldSystemTemplateRegisted) {
        // 旧シートファイルを削除
        if(isOldSystemTemplateRegisted) {
            // With the flag set, every template of the system type is first removed (metadata,
            // contents and thumbnail) before the bundled set is registered again.
            cleanupSystemSheetTemplate();
        }

        // クライアントが利用しているロケール
        String localeString = NtLocaleUtils.localeStringFromLocale(NtLocaleUtils.getCurrentLocale());

        // インデックスファイルをパース
        boolean result = true;

        // Unpacks the bundled archive; returns false at once if it cannot be copied, unpacked or
        // its index read.
        Map<String, Object> parsed = parseSystemSheetTemplate(SYSTEMSHEETTEMPLATE_FILE_NAME);
        if (parsed == null) { return false; }
        Map<String, Object> jsonDic = (Map<String, Object>)parsed.get("jsonDic");
        File tempDir = (File)parsed.get("tempDir");

        try {
            // システムシートを登録
            String archiveId = (String) jsonDic.get("p_id");
            List<Map<String, Object>> partsArray = (List<Map<String, Object>>)jsonDic.get("p_parts");
            // Parts are registered one at a time; a failed part clears the overall result but the
            // loop goes on, so one bad part does not block the others.
            for (Map<String, Object> partData : partsArray) {
                String entityId = (String)partData.get("entityId");
                String partFileName = (String)partData.get("partFile");

                // バンドルファイル読み込み
                File partFile = new File(tempDir, partFileName);

                // MetaData生成
                DmLibrarySheetTemplateMetaData sheetTemplateMeta = this.createLibrarySystemSheetTemplateMetaData(partData, archiveId, localeString);
                // Each part file is deleted by the registration call; with updateFlag false, no
                // bookmark or use date from an earlier record with the same entity ID is copied
                // into the new metadata.
                boolean partResult = this.registerLibrarySheetTemplateFromFile(partFile, sheetTemplateMeta, entityId, false);
                if (partResult == false) {
                    result = false;
                    CmLog.warn("[MMJLbLibyrarySheetTemplateManager] sheetTemplate regist FAILED! entityId=" + entityId);
                }
            }
        } finally {
            // テンポラリを削除
            CmUtils.deleteDirOrFile(tempDir);
        }

        return result;
    }

    // システムシートテンプレートのインデックスをパース
    // tempDirを返すので削除の責任は呼び出し側にある。
    Map<String, Object> parseSystemSheetTemplate(String fileName) {
        // アセット内のzipファイルを一時フォルダへコピー
        File tempDir = createTempDirectory();
        if (tempDir == null) { return null; }

        File tmpFile = new File(tempDir, DOWNLOAD_TEMP_FILE);
        boolean b = CmUtils.copyFileFromAsset(fileName, tmpFile);

        if(b == false) {
            CmLog.error("[MMJLbLibrarySheetTemplateManager] archive copy error!");
            return null;
        }
        // 圧縮ファイルを解凍
        CvResult.Import result = CvZippedXMLConvertUtils.uncompressDocumentNoCkeckAsync(tmpFile, tempDir, null);
        // Anything other than Success returns null without parsing.
        if (CvResult.Import.Success != result) { return null; }

        // インデックスファイルをパース
        File indexFile = new File(tempDir, "index.dat");
        if (! indexFile.exists()) {
            CmLog.warn("[MMJLbLibrarySheetTemplateManager] index file not found in zip.");
            return null;
        }
        try {
            String jsonString = CmUtils.readStringFromFile(indexFile);
            // The JSON object is converted to nested maps and lists, which is why callers can cast
            // "p_parts" to a list of maps.
            Map<String, Object> jsonDic = CmJson.createMapFromJson(new JSONObject(jsonString));

            // Map<String, Object>を返す
            Map<String, Object> retDic = new HashMap<String, Object>();
            retDic.put("jsonDic", jsonDic);
            retDic.put("tempDir", tempDir);
            return retDic;

        } catch (Exception e) {
            CmLog.error(e, "[MMJLbLibrarySheetTemplateManager] product index file dos'nt read...");
        }

        return null;
    }

    // システムシートのメタデータを作成
    DmLibrarySheetTemplateMetaData createLibrarySystemSheetTemplateMetaData(Map<String, Object> jsonPartDic, String archiveId, String localeString) {
        // Builds metadata for a bundled template from its index entry. Dates are ISO strings; a
        // missing create date becomes now, and a missing update date falls back to the create date
        // as parsed. Example: createDate "" and updateDate "" give create = now and update = null,
        // because the fallback uses the parsed value, not now.
        DmLibrarySheetTemplateMetaData sheetTemplateMeta = null;

        // 必要なパラメータを取得
        Date now = new Date();
        String cDateString = (String)jsonPartDic.get("createDate");
        Date createDate = null;
        if (cDateString != null && cDateString.length() > 0) createDate = TimeUtils.isoStringToDate(cDateString);

        String uDateString = (String)jsonPartDic.get("updateDate");
        Date updateDate;
        if (uDateString != null && uDateString.length() > 0) {
            updateDate = TimeUtils.isoStringToDate(uDateString);
        } else {
            updateDate = createDate;
        }

        // The title may be a per-locale map; see titleStringFromJsonPartDic for the fallback
        // order.
        String title = titleStringFromJsonPartDic(jsonPartDic, localeString);

        // 作成
        DmLibrarySheetTemplateMetaDataManager manager = DmLibrarySheetTemplateMetaDataManager.getInstance();
        // Starts from a new mutable object from the metadata manager; every field below is set
        // explicitly so nothing depends on its defaults.
        sheetTemplateMeta = (DmLibrarySheetTemplateMetaData)manager.newMutableDataObject();

        // 生成パラメータで上書き
        sheetTemplateMeta.setType(META_TYPE_SYSTEM);
        sheetTemplateMeta.setName(title);
        sheetTemplateMeta.setCreate((createDate != null) ? createDate : now);
        sheetTemplateMeta.setUpdate(updateDate);
        sheetTemplateMeta.setLastAccess(now);
        // A null use date keeps the template off the history page until it is first used.
        sheetTemplateMeta.setUseDate(null);
        sheetTemplateMeta.setBookmarked(false);
        sheetTemplateMeta.setDownload(null);
        // for NT
        sheetTemplateMeta.setProductId(archiveId);
        sheetTemplateMeta.setProductName(null);
        sheetTemplateMeta.setCreatorId(null);
        sheetTemplateMeta.setCreatorName(null);
        // Bundled templates are marked free and not trial.
        sheetTemplateMeta.setIsFree(true);
        sheetTemplateMeta.setIsTrial(false);

        return sheetTemplateMeta;
    }

    @SuppressWarnings("unchecked")
    String titleStringFromJsonPartDic(Map<String, Object> jsonPartDic, String localeString) {
        Object tStr = jsonPartDic.get("title");
        if (tStr != null && tStr instanceof Map) {
            Map<String, Object> tTitleTemp = (Map<String, Object>)tStr;
            tStr = tTitleTemp.get(localeString);
            if (tStr == null) {
                tStr = tTitleTemp.get("*"); // ロケール共通のタイトル
                if (tStr == null) {
                    // システムと同じロケールが無ければ英語が設定されているはず
                    String localeStr = NtLocaleUtils.localeStringFromLocale(NtLocale.en);
                    tStr = tTitleTemp.get(localeStr);
                }
            }
        }

        String title = (String)tStr;
        return title;
    }

    //----------------------------------------------------------------------------------------------
    // 購入データに対する操作
    //----------------------------------------------------------------------------------------------
    /**
     * シートテンプレートの解凍
     */
    public Map<String, Object> downloadProduct(String productId, String productURL, final LbDownloadUtil.ILbDownloadUtilProgress progressDialog) {
        // ダウンロードファイル
        File tempDir = createTempDirectory();
        if (tempDir == null) { return null; }
        // REMOVE_EXISTING makes sure an earlier download file at this path does not remain.
        File downloadFile = CmUtils.safeCreateFile(tempDir, DOWNLOAD_TEMP_FILE, CmUtils.CreationOption.REMOVE_EXISTING);
        CmLog.debug("[LbLibrarySheetTemplateManager] download temp file path : " + downloadFile.getPath());

        // container
        Map<String, Object> retDic = new HashMap<String, Object>();
        retDic.put("tempDir", tempDir);

        return downloadProductInner(retDic, downloadFile, productId, productURL, progressDialog);
    }

    // 内部メソッド
    protected Map<String, Object> downloadProductInner(Map<String, Object> retDic, File downloadFile, String productId,
                                             String productURL, final LbDownloadUtil.ILbDownloadUtilProgress progressDialog) {

        // Shared by the first attempt and the retry after login, so both write into the same
        // download file and fill in the same result map.
        File tempDir = (File)retDic.get("tempDir");

        // ダウンロードファイル
        Map<String, Object> productRetDic = LbDownloadUtil.downloadWithProgressDialog(productURL, downloadFile, progressDialog);
        if (productRetDic == null) {
            // A null download result leaves the map with neither "jsonDic" nor "errorMessage".
            return retDic;
        }

        // The download result must contain a Boolean "error"; its message, if any, is passed back
        // to the caller.
        boolean productIsError = (Boolean) productRetDic.get("error");
        if (productIsError) {
            String errorMessage = (String) productRetDic.get("errorMessage");
            if (errorMessage != null) {
                retDic.put("errorMessage", errorMessage);
            }
            return retDic;
        }

        byte[] contents = (byte[]) productRetDic.get("contents");
        Headers headers = (Headers) productRetDic.get("headers");

        // Content-TypeがJSONの場合、ログインが必要
        if (LbDownloadUtil.checkContentType(headers, "application/json")) {
            // A JSON body in place of the archive is a status reply from the server; retryLogin
            // reads it and decides whether to log in and try again.
            return retryLogin(retDic, downloadFile, contents, productId, productURL, progressDialog);
        }

        // ================================================
        // product download OK!!
        // ================================================
        // zipファイル解凍
        // インジケーターをindeterminateに
        CmTaskManager.getInstance().safeRunOnUIThread(new Runnable() {
            @Override
            public void run() {
                progressDialog.setProgressBarIndeterminate(true);
            }
        });

        // Unpacks into the same temporary directory that holds the download file.
        CvResult.Import result = CvZippedXMLConvertUtils.uncompressDocumentNoCkeckAsync(downloadFile, tempDir, null);
        if (CvResult.Import.Success != result) { return retDic; }

        // インデックスファイルをパース
        File indexFile = new File(tempDir, "index.dat");
        if (! indexFile.exists()) {
            CmLog.warn("[LbLibrarySheetTemplateManager] product index file not found in zip. productId:" + productId);
            return retDic;
        }
        try {
            String jsonString = CmUtils.readStringFromFile(indexFile);
            // The presence of "jsonDic" is what marks a successful download to the caller.
            Map<String, Object> jsonDic = CmJson.createMapFromJson(new JSONObject(jsonString));

            // Map<String, Object>をセットする
            retDic.put("jsonDic", jsonDic);


        } catch (Exception e) {
            CmLog.error(e, "[LbLibrarySheetTemplateManager] product index file dos'nt read...");
        }

        return retDic;
    }

    // ログイン
    protected Map<String, Object> retryLogin(Map<String, Object> retDic, File downloadFile, byte[] oriContents, 
                                             String productId, String productURL, final LbDownloadUtil.ILbDownloadUtilProgress progressDialog) {
        // Reads the JSON status reply. A "result" of 1 means login is needed: the method logs in,
        // and if the login reply's "result" is 0 it runs downloadProductInner again, which comes
        // back here if the server again answers with JSON. Example: reply {"result":"1"}, then a
        // login reply {"result":"0"}, leads to a second download. Any other code puts the reply's
        // "message" into "errorMessage".
        try {
            String responceString = new String(oriContents, "UTF-8");
            Map<String, Object> responceMap = CmJson.createMapFromJson(new JSONObject(responceString));

            CmLog.debug("[LbLibrarySheetTemplateManager] downloadProduct responce==================================");
            CmLog.debug(responceString);
            CmLog.debug("=================================================================================");

            String resultCode = (String)responceMap.get("result");
            // Integer.parseInt throws on a non-numeric code; the catch at the end then stores the
            // exception message as "errorMessage".
            if (resultCode != null && Integer.parseInt(resultCode) == 1) {
                // ========================
                // ログインが必要
                // ========================
                Map<String, Object> loginRetDic = LbDownloadUtil.login();
                if (loginRetDic == null) {
                    return retDic;
                }

                // The login result must contain a Boolean "error", as with the download result.
                boolean isError = (Boolean) loginRetDic.get("error");
                if (isError) {
                    String errorMessage = (String) loginRetDic.get("errorMessage");
                    if (errorMessage != null) {
                        retDic.put("errorMessage", errorMessage);
                    }
                    return retDic;
                }

                byte[] loginContents = (byte[]) loginRetDic.get("contents");
                String loginContentsString = new String(loginContents, "UTF-8");
                Map<String, Object> loginContentsMap = CmJson.createMapFromJson(new JSONObject(loginContentsString));

                CmLog.debug("[LbLibrarySheetTemplateManager] Retry login responce =====================================");
                CmLog.debug(loginContentsString);
                CmLog.debug("=================================================================================");

                String loginCode = (String)loginContentsMap.get("result");
                if (loginCode != null && Integer.parseInt(loginCode) == 0) {
                    // ================================================
                    // product download OK!!
                    // ================================================
                    return downloadProductInner(retDic, downloadFile, productId, productURL, progressDialog);

                } else {
                    // ================================================
                    // ログインに失敗
                    // ================================================
                    String message = (String)responceMap.get("message");
                    if (message != null) {
                        retDic.put("errorMessage", message);
                    }
                    return retDic;

                }

            } else {
                // ================================================
                // その他のエラー
                // ================================================
                String message = (String)responceMap.get("message");
                if (message != null) {
                    retDic.put("errorMessage", message);
                }
                return retDic;
            }

        } catch (Exception e) {
            CmLog.error(e, "[LbLibrarySheetTemplateManager] downloadProduct parse FAILED!!");

            // The exception message can be null, in which case "errorMessage" is stored with a
            // null value.
            retDic.put("errorMessage", e.getMessage());
            return retDic;
        }
    }

    /**
     * needUpdate
     * @param entityId
     * @param jsonPartDic
     * @return
     */
    public boolean needUpdate(String entityId, Map<String, Object> jsonPartDic, boolean isTrial) {
        // Returns true when no metadata exists yet, when the index's update date is later than the
        // stored one, or when the stored copy is trial and the new one is not. Example: stored
        // update earlier than the JSON updateDate gives true; equal dates and trial on both sides
        // give false.
        boolean ret = false;

        DmLibrarySheetTemplateMetaDataManager manager = DmLibrarySheetTemplateMetaDataManager.getInstance();
        DmLibrarySheetTemplateMetaData sheetTemplateMeta = (DmLibrarySheetTemplateMetaData)manager.getMetaData(entityId);
        if (sheetTemplateMeta == null) {
            CmLog.debug("[MMJLbLibrarySheetTemplateManager] needUpdate check sheetTemplateMeta : Not Found!");
            return true;
        }

        String uDateString = (String)jsonPartDic.get("updateDate");
        Date updateDate = null;

        if (uDateString != null && uDateString.length() > 0) {
            updateDate = TimeUtils.isoStringToDate(uDateString);
        }

        // An empty or missing updateDate skips the date test, leaving only the trial-to-full
        // check.
        if (updateDate != null && updateDate.after(sheetTemplateMeta.getUpdate())) {
            ret = true;
        } else {
            // 会員化なら更新
            if (sheetTemplateMeta.isTrial() && isTrial == false) {
                ret = true;
            }
        }

        return ret;
    }

    // ダウンロードしたシートテンプレートのメタデータを作成
    public DmLibrarySheetTemplateMetaData createLibraryDownloadSheetTemplateMetaData(Map<String, Object> jsonPartDic, Map<String, Object> jsonProductDic, boolean isTrial, String localeString) {
        DmLibrarySheetTemplateMetaData sheetTemplateMeta = null;

        // 必要なパラメータを取得
        Date now = new Date();
        String cDateString = (String)jsonPartDic.get("createDate");
        Date createDate = null;
        if (cDateString != null && cDateString.length() > 0) {
            createDate = TimeUtils.isoStringToDate(cDateString);
        }

        String uDateString =(String)jsonPartDic.get("updateDate");
        Date updateDate = null;
        if (uDateString != null && uDateString.length() > 0) {
            updateDate = TimeUtils.isoStringToDate(uDateString);
        } else {
            updateDate = createDate;
        }

        // p_parts内のtitleがparts内のtitleよりも優先される
        String title = null;
        String partEntityId = (String)jsonPartDic.get("entityId");
        @SuppressWarnings("unchecked")
        List<Map<String, Object>> jsonPartsArray = (List<Map<String, Object>>)jsonProductDic.get("p_partsArray");
        // The first entry with a matching entity ID decides the title; if it has no title, the
        // part's own title is used below.
        for (Map<String, Object> json : jsonPartsArray) {
            if (partEntityId.equals((String)json.get("entityId"))) {
                title = (String)json.get("title");
                break;
            }
        }

        if (title == null) {
            // 必要なパラメータを取得（p_parts内のtitle【なければそれぞれのシートのtitle】）
            title = titleStringFromJsonPartDic(jsonPartDic, localeString);
        }

        // 作成
        DmLibrarySheetTemplateMetaDataManager manager = DmLibrarySheetTemplateMetaDataManager.getInstance();
        sheetTemplateMeta = (DmLibrarySheetTemplateMetaData)manager.newMutableDataObject();

        // 生成パラメータで上書き
        sheetTemplateMeta.setType(META_TYPE_DOWNLOAD);
        sheetTemplateMeta.setName(title);
        // Dates follow the same rules as for system templates: a missing create date becomes now,
        // and a missing update date copies the parsed create date.
        sheetTemplateMeta.setCreate((createDate != null) ? createDate : now);
        sheetTemplateMeta.setUpdate(updateDate);
        sheetTemplateMeta.setLastAccess(now);
        sheetTemplateMeta.setUseDate(null);
        sheetTemplateMeta.setBookmarked(false);
        // The download date is the primary sort key of the download page search, so re-downloading
        // a template moves it after older downloads among the parts not yet placed in the layout.
        sheetTemplateMeta.setDownload(now);

        sheetTemplateMeta.setProductId((String)jsonProductDic.get("p_id"));
        sheetTemplateMeta.setProductName((String)jsonProductDic.get("p_title"));
        sheetTemplateMeta.setCreatorId((String)jsonProductDic.get("p_creatorID"));
        sheetTemplateMeta.setCreatorName((String)jsonProductDic.get("p_creatorName"));
        sheetTemplateMeta.setIsFree(!((String)jsonProductDic.get("p_isFree")).equals("0"));
        sheetTemplateMeta.setIsTrial(isTrial);

        return sheetTemplateMeta;
    }
    /**
     * 指定したproductIdにあるシートテンプレートが存在しているか確認
     */
    public int searchSheetTemplateByProductId(String productId) {
        // Counts stored templates for a product ID, with the trial condition set to 0, by the size
        // of the ID search result.
        DmLibrarySheetTemplateSearchCondition condition = new DmLibrarySheetTemplateSearchCondition();
        condition.setProductId(productId);
        condition.setIsTrial(0);

        List productSheetTemplateIdArray = DmLibrarySheetTemplateMetaDataManager.getInstance().searchLibrarySheetTemplateId(condition, 0);

        return productSheetTemplateIdArray.size();
    }

    /**
     * システムシートテンプレートの削除
     */
    public void cleanupSystemSheetTemplate() {
        // Removes every template whose metadata type is "system".
        _cleanupSheetTemplateByType(META_TYPE_SYSTEM);
    }
    /**
     * ダウンロードシートテンプレートの削除
     */
    public void cleanupDownloadSheetTemplate() {
        // Removes every template whose metadata type is "download".
        _cleanupSheetTemplateByType(META_TYPE_DOWNLOAD);
    }
    // タイプ別の削除
    @SuppressWarnings("unchecked")
    private void _cleanupSheetTemplateByType(String type) {
        // Finds the IDs of all templates of the given metadata type and deletes each one through
        // deleteSheetTemplate, which logs its own errors, so one failure does not stop the loop.
        // Saved index layouts are not rewritten; their parts disappear at the next load because
        // the templates are gone.
        DmLibrarySheetTemplateSearchCondition condition = new DmLibrarySheetTemplateSearchCondition();
        condition.setType(type);
        List sheetTemplateIdArray =DmLibrarySheetTemplateMetaDataManager.getInstance().searchLibrarySheetTemplateId(condition, 0);

        CmLog.debug("[LbLibrarySheetTemplateManager] cleanupSheetTemplateByType: " + type + " count:" + sheetTemplateIdArray.size());
        for (String entityId : (List<String>) sheetTemplateIdArray) {
            this.deleteSheetTemplate(entityId);
        }

    }
}
