/*
 * Singleton that manages library note templates. It builds the library's page lists by merging
 * each type's stored XML index with a fresh metadata search, and saves those lists back as one
 * index per type. It registers templates from documents or files along with thumbnails and sync
 * records, and it deletes and updates them. It also downloads and unpacks product archives. Page
 * data is plain maps: a page holds "type" and "partsArray", and each part is built by
 * createPartDic from metadata. Registration writes the contents first, and metadata and thumbnail
 * work only follow a successful contents write. Download results carry a working directory that
 * the caller deletes after installing.
 */
package com.zenvitec.lb;

import com.zenvitec.cm.Blob;
import com.zenvitec.cm.CmException;
import com.zenvitec.cm.CmJson;
import com.zenvitec.cm.CmLocalIdManager;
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
import com.zenvitec.dm.fw.metadata.DmManagedObjectContext;
import com.zenvitec.dm.fw.metadata.DmSortCondition;
import com.zenvitec.dm.impl.contents.DmDocumentContentsManager;
import com.zenvitec.dm.impl.contents.DmLibraryDocumentTemplateContentsManager;
import com.zenvitec.dm.impl.contents.DmLibraryDocumentTemplateThumbnailsCacheManager;
import com.zenvitec.dm.impl.metadata.DmDocumentMetaDataManager;
import com.zenvitec.dm.impl.metadata.DmLibraryContentsSyncDataManager;
import com.zenvitec.dm.impl.metadata.DmLibraryDocumentTemplateMetaDataManager;
import com.zenvitec.dm.impl.metadata.DmLibraryDocumentTemplateSearchCondition;
import com.zenvitec.dm.impl.metadata.DmLibraryIndexXMLSyncDataManager;
import com.zenvitec.dm.impl.metadata.entity.DmDocumentMetaData;
import com.zenvitec.dm.impl.metadata.entity.DmLibraryDocumentTemplateMetaData;
import com.zenvitec.dm.impl.metadata.entity.DmLibraryDocumentTemplateType;
import com.zenvitec.lb.LbConstants.LbPageType;
import com.zenvitec.lb.LbDownloadUtil.ILbDownloadUtilProgress;
import com.zenvitec.nt.NtLocale;
import com.zenvitec.nt.NtLocaleUtils;
import com.zenvitec.nt.NtUserDefaults;
import com.zenvitec.nt.doceditor.NtDocumentEditorForMetaData;

import java.io.File;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

import okhttp3.Headers;

import org.json.JSONObject;

/**
 * ライブラリノートテンプレート管理共通
 * 
 */
public class LbLibraryDocumentTemplateManager {

	/**
	 * Entity ids of the per-type index files. libraryIndexEntityId maps page types to these, and
	 * the same id keys both the stored index contents and its index sync record.
	 */
	private static final String ID_INDEX_BOOKMARK	= "index_bookmark";
	private static final String ID_INDEX_USER		= "index_user";
	private static final String ID_INDEX_SYSTEM		= "index_system";
	private static final String ID_INDEX_DOWNLOAD	= "index_download";

	/**
	 * Root id category passed to generateRootId when a user template gets a brand-new entity id.
	 */
	private static final String CONTENTS_TYPE_LIBRARY_DOCUMENTTEMPLATE = "library_documenttemplate";
	/**
	 * Contents kind for an index XML stored under an index id. The template body is stored under
	 * its own entity id with the next kind.
	 */
	private static final String CONTENTS_FILE_TYPE_INDEX = "index";
	private static final String CONTENTS_FILE_TYPE_DOCUMENTTEMPLATE   = "documenttemplate";
	/**
	 * Cache file name of the per-template thumbnail, used for existence checks, path lookup,
	 * writes and deletes.
	 */
	private static final String THUMBNAIL_FILE_NAME = "thumbnail";

	private static final String SYSTEMNOTETEMPLATE_FILE_NAME = "init/library/note-system-001.product";

	/**
	 * Archive name written into a fresh temporary directory by parseSystemDocumentTemplate and
	 * downloadProduct before unpacking.
	 */
	private static final String DOWNLOAD_TEMP_FILE = "download_lb_notetemplate.product";

	/**
	 * Order in which loadPageDataArray emits page groups: history first, then the four indexed
	 * types, then store last.
	 */
	private static final LbConstants.LbPageType[] types = { LbConstants.LbPageType.LbPageType_HISTORY,
		LbConstants.LbPageType.LbPageType_BOOKMARK,
		LbConstants.LbPageType.LbPageType_USER,
		LbConstants.LbPageType.LbPageType_SYSTEM,
		LbConstants.LbPageType.LbPageType_DOWNLOAD,
		LbConstants.LbPageType.LbPageType_STORE };

	/**
	 * Count of entries in types that loadPageDataArray walks, so it has to match the array length
	 * if entries are added or removed.
	 */
	private static final int types_MAX = 6;

	/**
	 * Created eagerly when the class loads, so getInstance needs no locking.
	 */
	private static LbLibraryDocumentTemplateManager s_sharedInstance = new LbLibraryDocumentTemplateManager();

	/**
	 * シングルトンでインスタンスを取得。
	 */
	public static LbLibraryDocumentTemplateManager getInstance() {
		return s_sharedInstance;
	}

	/**
	 * 構築
	 */
	private LbLibraryDocumentTemplateManager() {
	}

	/**
	 * まるごとロード
	 * @return	全ての内容が入ったResultList
	 */
	public List<Map<String, Object>> loadPageDataArray() {
		// Builds one flat list in the order of types. History yields one page filled by a search,
		// store yields one placeholder page without parts, and each indexed type yields one or
		// more pages from its index merged with search results.
		List<Map<String, Object>> ret = new ArrayList<Map<String, Object>>();

		for (int ix = 0; ix < types_MAX; ix++) {
			// History and store have no index id (libraryIndexEntityId returns null for them), so
			// they are built separately instead of going through loadPageDataArrayWithType.
			switch (types[ix]) {
			case LbPageType_HISTORY:
				// historyはインデックスファイルをもたない
				ret.addAll(this.createHistoryPageDataArray());
				break;
			case LbPageType_STORE:
				// storeは別データ
				ret.add(this.createStoreInitPageData());
				break;
			default:
				ret.addAll(this.loadPageDataArrayWithType(types[ix]));
				break;
			}
		}
		return ret;
	}

	/**
	 * タイプに応じたインデッスのIDを取得する。
	 * @param type
	 * @return	該当しないタイプはnull
	 */
	String libraryIndexEntityId(LbPageType type) {
		// Only the four indexed types map to an id. History, store and any other value return
		// null, which callers pass on unchanged as the index id.
		String ret = null;
		switch (type) {
		case LbPageType_BOOKMARK:
			ret = ID_INDEX_BOOKMARK;
			break;
		case LbPageType_USER:
			ret = ID_INDEX_USER;
			break;
		case LbPageType_SYSTEM:
			ret = ID_INDEX_SYSTEM;
			break;
		case LbPageType_DOWNLOAD:
			ret = ID_INDEX_DOWNLOAD;
			break;
		default:
			break;
		}
		return ret;
	}

	/**
	 * タイプ毎に読み込み
	 * @param type
	 * @return
	 */
	List<Map<String, Object>> loadPageDataArrayWithType(LbPageType type) {
		// ret stays null when there is no index file, no file path, or a parse error. All three
		// cases fall through to the single empty page below.
		List<Map<String, Object>> ret = null;
		String id = this.libraryIndexEntityId(type);

		DmLibraryDocumentTemplateContentsManager docTemplateContentsManager
			= DmLibraryDocumentTemplateContentsManager.getInstance();

		// インデックスファイルが存在するかどうか
		boolean exists = docTemplateContentsManager.existsContentsData(id, CONTENTS_FILE_TYPE_INDEX);

		// Without an index file, ret is null here and one empty page is made below, so every
		// search result is then appended to that page.
		if (exists) {
			// 存在するときだけ読み込み
			String docPartFilePath = docTemplateContentsManager.getContentsFilePath(id, CONTENTS_FILE_TYPE_INDEX);
			if (docPartFilePath != null) {

				try {
					File indexFile = null;
					CmLog.debug("[MMJLbLibraryDocumentTemplateManager] LibraryIndex : entityId="+id+" filePath="+docPartFilePath);
					indexFile = new File(docPartFilePath);
					// Any exception from the parser is treated like a missing file, so a corrupt
					// index rebuilds the type from the metadata search alone.
					ret = LbLibraryIndexParser.parse(type, indexFile);
				} catch (Exception e) {
					CmLog.error(e, "[MMJLbLibraryDocumentTemplateManager] :: ERROR parseIndexData");
					ret = null;	// エラー時の処理と同じにする。
				}
			}
		}

		// The empty page is enough because every template found by the search is merged in further
		// down.
		if (ret == null) {
			// 前回データの復旧に失敗したとき用。このあと、一括マージするのでここでは空でよい
			ret = new ArrayList<Map<String, Object>>();						
			Map<String, Object> page = this.createPageData(type);
			ret.add(page);
		}

		// 存在しないノートを消すためにDB取得
		List<Map<String, Object>> list = this.searchDocumentTemplates(type);
		// A failed search (null) is treated as "no templates". Every indexed part is then dropped
		// as not found: an index with 3 parts loses all 3, deleted becomes true, the empty pages
		// are pruned, and one empty page is added back.
		if (list == null) {
			list = new ArrayList<Map<String, Object>>();
		}

		// Records whether any indexed part was dropped. Empty pages are pruned only in that case,
		// so a page that was already empty in the index survives when nothing is deleted.
		boolean deleted = false;

		for (Map<String, Object> pageData : ret) {
			List<Map<String, Object>>	parts = (List<Map<String, Object>>) pageData.get("partsArray");
			// Walks backwards so that parts.remove(ix) shifts only the entries that have already
			// been visited.
			for (int ix = parts.size() - 1; ix >= 0; ix--) {
				Map<String, Object> part = parts.get(ix);
				// Matches the stored part against the current search results by entityId. A match
				// means the template still exists in the metadata store.
				Map<String, Object> entry = this.contentWithEntityId((String) part.get("entityId"), list);
				if (entry != null) {
					// インデックスに該当する物がある
					parts.set(ix, entry);
					// Removing the match leaves in list only templates that the index did not
					// mention; these are appended as new entries below.
					list.remove(entry);
				} else {			
					// 実配置が存在しないので消す必要あり。残りは新規追加
					parts.remove(ix);
					deleted = true;
				}
			}
		}

		// 新規ノートは入れてみる。
		for (Map<String, Object> nt : list) {	
			// Picks the target page for each remaining template: the first page in ret whose
			// partsArray is below Integer.MAX_VALUE entries. In the example above, D is appended
			// after C on the first page. If ret holds no pages, a new page is created and
			// appended.
			List<Map<String, Object>> found_parts = null;
			for (Map<String, Object> pageData : ret) {
				found_parts = (List<Map<String, Object>>) pageData.get("partsArray");
				if (found_parts.size() < Integer.MAX_VALUE)
					break;
				found_parts = null;
			}
			if (found_parts == null) {
				Map<String, Object> pageData = this.createPageData(type);
				ret.add(pageData);
				found_parts = (List<Map<String, Object>>) pageData.get("partsArray");
			}
			found_parts.add(nt);
		}

		// 削除されたノートがあった場合、0のページが生じていたらそのページは消す。
		// すべてのページが消えたら空のページをひとつ追加する。
		if (deleted) {
			// Backwards again so that removing an empty page does not skip the next one.
			for (int ix = ret.size() - 1; ix >= 0; ix--) {
				Map<String, Object> pageData = ret.get(ix);
				List<Map<String, Object>> partsArray = (List<Map<String, Object>>) pageData.get("partsArray");
				if (partsArray.size() == 0) {
					ret.remove(ix);
				}
			}
			// Keeps at least one page per indexed type after pruning, so the caller always has a
			// page to show or drop templates into.
			if (ret.size() == 0) {
				Map<String, Object> page = this.createPageData(type);
				ret.add(page);									
			}
		}
		return ret;
	}

	/**
	 * entityIdにあったtemplateを返却
	 * @param entityId
	 * @param list
	 * @return	見つかればTemplate、見つからなければnull
	 */
	Map<String, Object> contentWithEntityId(String entityId, List<Map<String, Object>> list) {
		// Linear scan that returns the first part whose "entityId" equals the given id, or null
		// when none matches.
		for (Map<String, Object> entry : list) {
			if (entityId.equals(entry.get("entityId"))) {
				return entry;
			}
		}
		return null;
	}

	/**
	 * さぁ、一括保存しよう
	 * @param resultPageDataArray
	 */
	public void savePageDataArray(List<Map<String, Object>> resultPageDataArray) {
		// LbPageType_MAX acts as the "all types" selector for the two-argument overload.
		this.savePageDataArray(resultPageDataArray, LbConstants.LbPageType.LbPageType_MAX);
	}

	/**
	 * さぁ、一括保存しよう(部分)
	 * @param resultPageDataArray
	 * @param pageType	LbPageType_MAXなら全タイプ
	 */
	public void savePageDataArray(List<Map<String, Object>> resultPageDataArray, LbConstants.LbPageType pageType) {

		// Only the four indexed types get buckets. Pages of history, store or any other type find
		// no bucket below and are never written.
		Map<LbPageType, List<Map<String, Object>>> typeTable = new HashMap<LbPageType, List<Map<String, Object>>>();
		typeTable.put(LbPageType.LbPageType_BOOKMARK, new ArrayList<Map<String, Object>>());
		typeTable.put(LbPageType.LbPageType_USER, new ArrayList<Map<String, Object>>());
		typeTable.put(LbPageType.LbPageType_SYSTEM, new ArrayList<Map<String, Object>>());
		typeTable.put(LbPageType.LbPageType_DOWNLOAD, new ArrayList<Map<String, Object>>());

		for (Map<String, Object>  pageData : resultPageDataArray) {
			// The page's "type" value is the LbPageType enum itself, set by createPageData or the
			// index parser, so it can be used directly as the lookup key.
			List<Map<String, Object>> _list = typeTable.get(pageData.get("type"));
			if (_list != null) {
				_list.add(pageData);
			}
		}

		// 一括保存
		for (LbPageType pd : typeTable.keySet()) {
			// With a specific type, only that bucket is written and the other types' index files
			// are left as they are. A selected type with no pages in the input still has its index
			// rewritten from an empty list.
			if (pageType == LbPageType.LbPageType_MAX || pageType == pd) {
				this.savePageDataArrayExec(typeTable.get(pd), pd);
			}
		}
	}

	/**
	 * 保存実行
	 * @param pageDataArray
	 * @param pageType
	 */
	boolean savePageDataArrayExec(List<Map<String, Object>> pageDataArray, LbPageType pageType) {

		CmLog.debug("[MMJLbLibraryDocumentTemplateManager] save PageDataArray type: "+pageType);

		boolean ret = true;

		// Callers here pass only the four indexed types, so indexId is one of the index entity
		// ids.
		String indexId = this.libraryIndexEntityId(pageType);

		File tempDir = null;
		try {
			// The XML is written into a private temporary directory and then copied into the
			// contents store. The finally block deletes that directory on every exit path after
			// the try begins.
			tempDir = this.createTempDirectory();
			if (tempDir == null) {
				// Dir作成失敗
				return false;
			}

			File indexFile = new File(tempDir, "index.xml");
			LbLibraryIndexParser.save(pageDataArray, indexFile);
			// The sync update for the index is queued only after the contents store accepted the
			// new file. A failed write leaves no sync record.
			ret = DmLibraryDocumentTemplateContentsManager.getInstance().writeContentsDataFromFile(indexFile, indexId, CONTENTS_FILE_TYPE_INDEX);
			CmLog.debug("[MMJLbLibraryDocumentTemplateManager] save PageDataArray write : " + ret);
			if (ret) {
				DmLibraryIndexXMLSyncDataManager.getInstance().putIndexXMLSyncDataForUpdate(indexId, DmLibraryType.LibraryTypeNoteStyle);
			}
		} catch (Exception e) {
			CmLog.error(e, "[MMJLbLibraryDocumentTemplateManager] :: ERROR save PageDataArray write type="+pageType);
			ret = false;
		}
		finally {
			// 作業ディレクトリのクリーンアップ
			CmUtils.deleteDirOrFile(tempDir);
		}
		return ret;
	}

	/**
	 * 1ページデータ作成
	 * @param pageType
	 * @return
	 */
	Map<String, Object> createPageData(LbPageType pageType) {
		// New page with an empty, mutable partsArray. The merge code in loadPageDataArrayWithType
		// adds parts to it in place.
		List<Map<String, Object>> parts = new ArrayList<Map<String,Object>>();
		Map<String, Object> page = new HashMap<String, Object>();
		page.put("type", pageType);
		page.put("partsArray", parts);
		return page;
	}

	/**
	 * 履歴用ページデータ作成
	 * @return
	 */
	List<Map<String, Object>> createHistoryPageDataArray() {
		// History is always one page. Its parts are the search results, at most 12 recently used
		// templates, and the page stays empty when the search fails.
		List<Map<String, Object>> ret = new ArrayList<Map<String,Object>>();
		Map<String, Object> page = this.createPageData(LbPageType.LbPageType_HISTORY);
		ret.add(page);
		List<Map<String, Object>>	parts = (List<Map<String, Object>>) page.get("partsArray");
		// 実データの挿入
		List<Map<String, Object>> list = this.searchDocumentTemplates(LbPageType.LbPageType_HISTORY);
		if (list != null) {
			parts.addAll(list);
		}
		return ret;
	}

	/**
	 * ストア用初期データ作成
	 * @return
	 */
	Map<String, Object> createStoreInitPageData() {
		// The store page carries only its type and a status, with no partsArray. Its status starts
		// at the maintenance-checking value until a later store query replaces it.
		Map<String, Object> entry = new HashMap<String, Object>();
		entry.put("type", LbPageType.LbPageType_STORE);
		// 検索しなきゃいけないんだけど、はじめはメンテナンスにしておく。
		entry.put("g_pageStatus", LbConstants.StorePageStatus.SERVER_MAINTENANCE_CHECKING);
		return entry;
	}

	/**
	 * ドキュメントテンプレート検索
	 * @param pageType
	 * @return
	 */
	List<Map<String, Object>> searchDocumentTemplates(LbPageType pageType) {

		List<Map<String, Object>> ret = null;
		try {
			// Secondary sort by entityId ascending, appended after each type's primary key, so
			// templates with equal dates still come back in a fixed order.
			DmSortCondition s2 = new DmSortCondition();
			s2.setSortKey("entityId");
			s2.setAscending(true);

			// Every type except history passes 0 as the fetch limit to the search.
			int fetch_limit = 0;
			DmLibraryDocumentTemplateSearchCondition cond = new DmLibraryDocumentTemplateSearchCondition();
			switch (pageType) {
			case LbPageType_HISTORY:
				// History selects templates whose useDate is set, sorted newest first, with at
				// most 12 results.
				cond.setUseDateIsNotNULL(DmLibraryDocumentTemplateSearchCondition.BOOL3_TRUE);
				fetch_limit = 12;
				// sort
				DmSortCondition s1 = new DmSortCondition();
				s1.setSortKey("useDate");
				s1.setAscending(false);
				List<DmSortCondition> sort = new ArrayList<DmSortCondition>();
				sort.add(s1);
				sort.add(s2);
				cond.setSort(sort);
				break;
			case LbPageType_BOOKMARK: 
				// Bookmarks are selected by flag and ordered by creation date. The user and system
				// cases below filter by template type with the same ordering.
				cond.setBookmarked(DmLibraryDocumentTemplateSearchCondition.BOOL3_TRUE);
				// sort
				s1 = new DmSortCondition();
				s1.setSortKey("create");
				s1.setAscending(true);
				sort = new ArrayList<DmSortCondition>();
				sort.add(s1);
				sort.add(s2);
				cond.setSort(sort);
				break;
			case	LbPageType_USER:
				cond.setType(DmLibraryDocumentTemplateType.UserAll);
				// sort
				s1 = new DmSortCondition();
				s1.setSortKey("create");
				s1.setAscending(true);
				sort = new ArrayList<DmSortCondition>();
				sort.add(s1);
				sort.add(s2);
				cond.setSort(sort);
				break;
			case	LbPageType_SYSTEM:
				cond.setType(DmLibraryDocumentTemplateType.System);
				// sort
				s1 = new DmSortCondition();
				s1.setSortKey("create");
				s1.setAscending(true);
				sort = new ArrayList<DmSortCondition>();
				sort.add(s1);
				sort.add(s2);
				cond.setSort(sort);
				break;
			case	LbPageType_DOWNLOAD:
				// Downloaded templates are ordered by their download date, so the newest download
				// comes last.
				cond.setType(DmLibraryDocumentTemplateType.Downloaded);
				// sort
				s1 = new DmSortCondition();
				s1.setSortKey("download");
				s1.setAscending(true);
				sort = new ArrayList<DmSortCondition>();
				sort.add(s1);
				sort.add(s2);
				cond.setSort(sort);
				break;
			// Store and any other type have no search; callers treat the null result as an empty
			// list.
			default:
				return null;
			}

			List<DmManagedObjectBase> list = DmLibraryDocumentTemplateMetaDataManager.getInstance().searchLibraryDocumentTemplate(cond, fetch_limit, null);

			// 最近使用ノートの場合、表示するものを作成。(みつからなくても何もしない。）
			// 履歴はひとつのページにすべてここでつめこむ
			CmLog.debug("[MMJLbLibraryDocumentTemplateManager] searchDocumentTemplates type=%s result:%d", pageType, (list != null ? list.size() : 0));

			List<Map<String, Object>> tmpParts = new ArrayList<Map<String,Object>>();
			List<String> uncompatibleList = null;
			// The user-defaults list of incompatible template ids is read only when there is at
			// least one result to mark.
			if (list != null && list.size() > 0) {
				uncompatibleList = (List<String>)NtUserDefaults.getInstance().getListValue("LibraryNoteUnCompatible");
			}
			for (DmManagedObjectBase object : list) {
				DmLibraryDocumentTemplateMetaData meta = (DmLibraryDocumentTemplateMetaData) object;
				boolean unCompatible = false;
				if (uncompatibleList != null) {
					// A part is flagged unCompatible when its entity id appears in that stored
					// list.
					unCompatible =  uncompatibleList.contains(meta.getEntityId());
				}
				// createPartDic may regenerate a missing thumbnail, so a search can write
				// thumbnail cache files as a side effect.
				Map<String, Object> partDic = this.createPartDic(meta, null, unCompatible);
				if (partDic != null) {
					tmpParts.add(partDic);
				}
			}
			ret = tmpParts;

		} catch (Exception e) {
			CmLog.error(e, "[MMJLbLibraryDocumentTemplateManager] :: ERROR searchDocumentTemplates");
			ret = null;
		}
		return ret;
	}

	/**
	 * createPartDic
	 * @param meta
	 * @return
	 */
	public Map<String, Object> createPartDic(DmLibraryDocumentTemplateMetaData meta) {
		// Shorthand that builds a part without a thumbnail-check map and marked as compatible.
		return this.createPartDic(meta, null, false);
	}

	/**
	 * createPartDic - 実体
	 * @param meta
	 * @param checkthumbnailCheckDic
	 * @param unCompatible
	 * @return
	 */
	public Map<String, Object> createPartDic(DmLibraryDocumentTemplateMetaData meta, Map<String, String> checkthumbnailCheckDic, boolean unCompatible) {

		String entityId = meta.getEntityId();
		DmLibraryDocumentTemplateThumbnailsCacheManager cacheMgr = DmLibraryDocumentTemplateThumbnailsCacheManager.getInstance();
		// A missing cached thumbnail is regenerated from the template body first. The image path
		// is looked up afterwards whether or not that regeneration succeeded.
		if (!cacheMgr.existsCacheData(entityId, THUMBNAIL_FILE_NAME)) {
			this.updateThumbnail(entityId);
		}

		String imagePath = this.documentTemplateThumbnailPath(entityId);
		Map<String, Object> base = new HashMap<String, Object>();
		base.put("entityId", entityId);
		// Stores the page type derived from the template type, which is null for template types
		// that documentTemplateTypeForDic does not map.
		base.put("type", this.documentTemplateTypeForDic(meta.getType()));
		base.put("imagePath", imagePath);
		base.put("isTrial", meta.isTrial());
		base.put("title", meta.getName());
		base.put("unCompatible", unCompatible);
		return base;
	}

	/**
	 * checkThumbnail
	 * @param checkDic
	 */
	void checkThumbnail(Map<String, String> checkDic) {
		// データはあるはずなので不整合だけ。
		DmLibraryDocumentTemplateThumbnailsCacheManager manager = DmLibraryDocumentTemplateThumbnailsCacheManager.getInstance();
		// Each entry maps an entity id to a revision string. The thumbnail is regenerated when the
		// revision is null or empty or the cache file is missing; a present revision is not
		// compared with anything.
		Iterator<String> itr = checkDic.keySet().iterator();
		while(itr.hasNext()) {
			String entity_id = itr.next();
			String rev = checkDic.get(entity_id);
			if (rev == null || rev.length() == 0 ||  !manager.existsCacheData(entity_id, THUMBNAIL_FILE_NAME)) {
				// revがnil
				// 該当するCache分がない
				this.updateThumbnail(entity_id);
			}
			// 同じだったらそのまま
		}
	}

	/**
	 * documentTemplateTypeForDic
	 * @param type
	 * @return
	 */
	LbPageType documentTemplateTypeForDic(DmLibraryDocumentTemplateType type) {
		// System, Downloaded and the two user variants map to page types. Any other template type
		// returns null.
		LbPageType ret = null;
		if(type.equals(DmLibraryDocumentTemplateType.System)) {
			ret = LbPageType.LbPageType_SYSTEM;
		}
		else if(type.equals(DmLibraryDocumentTemplateType.Downloaded)) {
			ret = LbPageType.LbPageType_DOWNLOAD;
		}
		else if((type.equals(DmLibraryDocumentTemplateType.UserNotDCSync)) ||
				(type.equals(DmLibraryDocumentTemplateType.UserDCSynced))) {
				ret = LbPageType.LbPageType_USER;
		}
		// いずれにも該当しない場合はnullを返却。
		return ret;
	}

	/**
	 * getLibraryDocumentTemplateFile
	 * @param entityId
	 * @return	ライブラリノートテンプレートデータ取得
	 */
	public File getLibraryDocumentTemplateFile(String entityId) {
		File ret = null;
		try {
			// A null path makes new File(null) throw NullPointerException, which is caught here,
			// so an unknown entity ends up as a null return.
			String pathName = DmLibraryDocumentTemplateContentsManager.getInstance().getContentsFilePath(entityId, CONTENTS_FILE_TYPE_DOCUMENTTEMPLATE);
			CmLog.debug("[MMJLbLibraryDocumentTemplateManager] read content entityId: %s filePath: %s", entityId, pathName);
			ret = new File(pathName);
		} catch (Exception e) {
			CmLog.error(e, "[MMJLbLibraryDocumentTemplateManager] :: ERROR read content filePath entityId: " + entityId);
			ret = null;
		}
		return ret;
	}

	/**
	 * existsDocumentTemplate
	 * @param entityId
	 * @return	あるかどうかを判定。
	 */
	public boolean existsDocumentTemplate(String entityId) {
		File file = this.getLibraryDocumentTemplateFile(entityId);
		if(file == null ) {
			return false;
		}
		else {
			// Checks the file on disk, so an id whose path is known but whose body was never
			// written reports false.
			return file.exists();
		}
	}

	/**
	 * documentTemplateMetaData
	 * @param entity_id
	 * @return メタデータ、取得できなければnull
	 */
	public DmLibraryDocumentTemplateMetaData documentTemplateMetaData(String entity_id) {
		DmLibraryDocumentTemplateMetaData ret = null;
		try {
			// Lookup failures are logged and turned into null, so callers cannot tell "not found"
			// from an error.
			ret = (DmLibraryDocumentTemplateMetaData) DmLibraryDocumentTemplateMetaDataManager.getInstance().getMetaData(entity_id);
			CmLog.debug("[MMJLbLibraryDocumentTemplateManager] documentTemplateMetaData read entityId: "+entity_id+": "+(ret != null));
		} catch (Exception e) {
			CmLog.error(e, "[MMJLbLibraryDocumentTemplateManager] :: ERROR documentTemplateMeta read entityId:"+entity_id);
			ret = null;
		}
		return ret;
	}

	/**
	 * documentTemplateThumbnailPath  - サムネイルファイルの在か所を取得。
	 * @param entity_id
	 * @return	
	 */
	String documentTemplateThumbnailPath(String entity_id) {
		String ret = null;
		try {
			// The cache path is returned as computed, with no check that the thumbnail file
			// exists; errors give null.
			ret = DmLibraryDocumentTemplateThumbnailsCacheManager.getInstance().getCacheFilePath(entity_id, THUMBNAIL_FILE_NAME);
		} catch (Exception e) {
			CmLog.error(e, "[MMJLbLibraryDocumentTemplateManager] :: ERROR documentTemplateThumbnailPath read entityId:"+entity_id);
			ret = null;
		}
		return ret;
	}

	/**
	 * ライブラリユーザノートテンプレータへの登録
	 * @param docEntityId
	 * @return 登録成功ならtrue
	 */
	public boolean registerLibraryUserDocumentTemplate(String docEntityId, String serverId, DmLibraryDocumentTemplateType libType) {
		boolean ret = false;
		DmLibraryDocumentTemplateMetaDataManager metaMgr = DmLibraryDocumentTemplateMetaDataManager.getInstance();

		// 登録先metaの構築
		DmLibraryDocumentTemplateMetaData tmeta = this.createLibraryUserDocumentTemplateMetaData(docEntityId, serverId, libType);

		// すでに登録済ノートがあるかを検索
		DmLibraryDocumentTemplateSearchCondition cond1 = new DmLibraryDocumentTemplateSearchCondition();
		// Looks for an existing template of the same type and resource id. The resource id is
		// serverId when given, otherwise the source document's entity id, the same rule the
		// metadata builder uses, so registering the same source again reuses the entry.
		cond1.setType(libType);
		String rId = (serverId == null) ? docEntityId : serverId;
		cond1.setResourceId(rId);

		List<String> dic = metaMgr.searchLibraryDocumentTemplateId(cond1);
		String entityId = null;
		boolean existParts = false;
		if (dic != null && dic.size() > 0) {
			// 既存ノートがあるので、あとでmetadataを引き継ぐ
			entityId = dic.get(0);
			existParts = true;
		}
		else {
			// コンテンツ登録時に再利用するのでここで生成
			entityId = CmLocalIdManager.getInstance().generateRootId(CONTENTS_TYPE_LIBRARY_DOCUMENTTEMPLATE);
		}

		// コンテンツの登録
		try {
			DmDocumentContentsManager dockMgr = DmDocumentContentsManager.getInstance();
			DmLibraryDocumentTemplateContentsManager librarydockMgr = DmLibraryDocumentTemplateContentsManager.getInstance();
			// The template body is the source document's "contents.bin". A null path aborts before
			// anything is written.
			String pathName = dockMgr.getContentsFilePath(docEntityId, "contents.bin");
			File sourceFile = null;
			if (pathName != null) {
				sourceFile = new File(pathName);
			} else {
				return false;
			}
			// Copies the body into the template store under entityId, which replaces the stored
			// body when an existing id is reused.
			ret = librarydockMgr.writeContentsDataFromFile(sourceFile, entityId, CONTENTS_FILE_TYPE_DOCUMENTTEMPLATE);
		} catch (Exception e) {
			CmLog.error(e, "[MMJLbLibraryDocumentTemplateManager] :: ERROR register Content:");
			return false;
		}
		// metaの登録 
		if (ret) {
			try {
				// The id is set only after the contents write succeeded, so a freshly generated id
				// links the new metadata to the body just stored.
				tmeta.setEntityId(entityId);

				// For a reused entry, the bookmark flag and use date are carried over from the
				// stored metadata; everything else comes from the source document.
				if (existParts) {
					// 既存のMetaDataから引き継ぐ
					this.copyMetaData(tmeta, entityId);
				}

				// The sync update is queued only when putMetaData reports success. The thumbnail
				// is still regenerated after a false put, as long as nothing threw.
				if (metaMgr.putMetaData(tmeta)) {
					// 同期情報を登録
					DmLibraryContentsSyncDataManager pageMgr = DmLibraryContentsSyncDataManager.getInstance();
					pageMgr.putContentsSyncDataForUpdate(entityId, DmLibraryType.LibraryTypeNoteStyle);
				}
			} catch (Exception e) {
				CmLog.error(e, "[MMJLbLibraryDocumentTemplateManager] :: ERROR register MetaData: ");
				return false;
			}
			// サムネイルを更新
			this.updateThumbnail(entityId);
		}

		// The result reflects the contents write; a false putMetaData does not change it.
		return ret;
	}

	/**
	 * ライブラリユーザノートテンプレータへの登録
	 * @param docEntityId
	 * @param updateSyncInfo	同期情報を登録する
	 * @param updateMetaInfo	メタデータを登録する
	 * @return 登録成功ならtrue
	 */
	public boolean registerLibraryUserDocumentTemplate(String docEntityId, String serverId, DmLibraryDocumentTemplateType libType, DmManagedObjectContext context, boolean updateSyncInfo, boolean updateMetaInfo) {
		boolean ret = false;
		DmLibraryDocumentTemplateMetaDataManager metaMgr = DmLibraryDocumentTemplateMetaDataManager.getInstance();

		// 登録先metaの構築
		DmLibraryDocumentTemplateMetaData tmeta = this.createLibraryUserDocumentTemplateMetaData(docEntityId, serverId, libType, context);

		// すでに登録済ノートがあるかを検索
		DmLibraryDocumentTemplateSearchCondition cond1 = new DmLibraryDocumentTemplateSearchCondition();
		cond1.setType(libType);
		String rId = (serverId == null) ? docEntityId : serverId;
		cond1.setResourceId(rId);

		List<String> dic = metaMgr.searchLibraryDocumentTemplateId(cond1);
		String entityId = null;
		boolean existParts = false;
		if (dic != null && dic.size() > 0) {
			// 既存ノートがあるので、あとでmetadataを引き継ぐ
			entityId = dic.get(0);
			existParts = true;
		}
		else {
			// コンテンツ登録時に再利用するのでここで生成
			entityId = CmLocalIdManager.getInstance().generateRootId(CONTENTS_TYPE_LIBRARY_DOCUMENTTEMPLATE);
		}

		// コンテンツの登録
		try {
			DmDocumentContentsManager dockMgr = DmDocumentContentsManager.getInstance();
			DmLibraryDocumentTemplateContentsManager librarydockMgr = DmLibraryDocumentTemplateContentsManager.getInstance();
			String pathName = dockMgr.getContentsFilePath(docEntityId, "contents.bin");
			File sourceFile = null;
			if (pathName != null) {
				sourceFile = new File(pathName);
			} else {
				return false;
			}
			ret = librarydockMgr.writeContentsDataFromFile(sourceFile, entityId, CONTENTS_FILE_TYPE_DOCUMENTTEMPLATE);
		} catch (Exception e) {
			CmLog.error(e, "[MMJLbLibraryDocumentTemplateManager] :: ERROR register Content:");
			return false;
		}
		if (ret) {
			// metaの登録 
			if (updateMetaInfo) {
				try {
					tmeta.setEntityId(entityId);

					if (existParts) {
						// 既存のMetaDataから引き継ぐ
						this.copyMetaData(tmeta, entityId);
					}

					// Short-circuit order: the sync record is queued only after a successful
					// transactional put and only when updateSyncInfo is set.
					if (metaMgr.putMetaDataTrans(tmeta, context) && updateSyncInfo) {
						// 同期情報を登録
						DmLibraryContentsSyncDataManager pageMgr = DmLibraryContentsSyncDataManager.getInstance();
						pageMgr.putContentsSyncDataForUpdate(entityId, DmLibraryType.LibraryTypeNoteStyle);
					}
				} catch (Exception e) {
					CmLog.error(e, "[MMJLbLibraryDocumentTemplateManager] :: ERROR register MetaData: ");
					return false;
				}
			}
			// サムネイルを更新
			this.updateThumbnail(entityId);
		}

		return ret;
	}

	/**
	 * ライブラリユーザノートテンプレートのメタデータ作成
	 * @param docEntityId
	 * @return	テンプレートのメタデータ
	 */
	DmLibraryDocumentTemplateMetaData createLibraryUserDocumentTemplateMetaData(String docEntityId, String serverId, DmLibraryDocumentTemplateType libType) {
		DmLibraryDocumentTemplateMetaData tmeta;
		DmDocumentMetaData docMeta = null;
		DmDocumentMetaDataManager docMetaMgr = DmDocumentMetaDataManager.getInstance();
		DmLibraryDocumentTemplateMetaDataManager tempMetaMgr = DmLibraryDocumentTemplateMetaDataManager.getInstance();

		// Document metadata is required here: a null result fails on getTitle, which escapes
		// registerLibraryUserDocumentTemplate before any contents are written.
		docMeta = (DmDocumentMetaData) docMetaMgr.getMetaData(docEntityId);
		tmeta = (DmLibraryDocumentTemplateMetaData) tempMetaMgr.newMutableDataObject();

		// Title and the three dates are copied from the document. All library fields are reset: no
		// use or download date, not bookmarked, free, not trial, and no product or creator.
		tmeta.setType(libType);
		tmeta.setName(docMeta.getTitle());
		tmeta.setCreate(docMeta.getCreate());
		tmeta.setUpdate(docMeta.getUpdate());
		tmeta.setLastAccess(docMeta.getLastAccess());
		tmeta.setUseDate(null);
		tmeta.setBookmarked(false);
		tmeta.setDownload(null);
		tmeta.setProductId(null);	// 初回登録時には製品IDをセットしない。
		tmeta.setProductName(null);
		tmeta.setCreatorId(null);
		tmeta.setCreatorName(null);
		tmeta.setIsFree(true);
		tmeta.setIsTrial(false);
		// Same resource-id rule as the duplicate search in the register methods, so the search can
		// find this entry again later.
		String rId = (serverId == null) ? docEntityId : serverId;
		tmeta.setResourceId(rId);

		return tmeta;
	}

	/**
	 * ライブラリユーザノートテンプレートのメタデータ作成
	 * @param docEntityId
	 * @return	テンプレートのメタデータ
	 */
	DmLibraryDocumentTemplateMetaData createLibraryUserDocumentTemplateMetaData(String docEntityId, String serverId, DmLibraryDocumentTemplateType libType, DmManagedObjectContext context) {
		DmLibraryDocumentTemplateMetaData tmeta;
		DmDocumentMetaData docMeta = null;
		DmDocumentMetaDataManager docMetaMgr = DmDocumentMetaDataManager.getInstance();
		DmLibraryDocumentTemplateMetaDataManager tempMetaMgr = DmLibraryDocumentTemplateMetaDataManager.getInstance();

		// Identical to the three-argument builder except that the document metadata is read
		// through the caller's context.
		docMeta = (DmDocumentMetaData) docMetaMgr.getMetaData(docEntityId, context);
		tmeta = (DmLibraryDocumentTemplateMetaData) tempMetaMgr.newMutableDataObject();

		tmeta.setType(libType);
		tmeta.setName(docMeta.getTitle());
		tmeta.setCreate(docMeta.getCreate());
		tmeta.setUpdate(docMeta.getUpdate());
		tmeta.setLastAccess(docMeta.getLastAccess());
		tmeta.setUseDate(null);
		tmeta.setBookmarked(false);
		tmeta.setDownload(null);
		tmeta.setProductId(null);	// 初回登録時には製品IDをセットしない。
		tmeta.setProductName(null);
		tmeta.setCreatorId(null);
		tmeta.setCreatorName(null);
		tmeta.setIsFree(true);
		tmeta.setIsTrial(false);
		String rId = (serverId == null) ? docEntityId : serverId;
		tmeta.setResourceId(rId);

		return tmeta;
	}

	/**
	 * ダウンロードやインストール時のファイルからの登録
	 * @param docemntTemplateFile
	 * @param documentTemplateMetadata
	 * @param documentTemplateEntityId
	 * @return	結果true/false
	 */
	boolean registerLibraryDocumentTemplateFromFile(File docemntTemplateFile, DmLibraryDocumentTemplateMetaData documentTemplateMetadata, String documentTemplateEntityId) {
		// Plain registration with isUpdated false, so no bookmark or use date is inherited from
		// stored metadata.
		return registerLibraryDocumentTemplateFromFile(docemntTemplateFile, documentTemplateMetadata, documentTemplateEntityId, false);
	}

	/**
	 * ダウンロードやインストール時のファイルからの登録
	 * @param docemntTemplateFile		入力データをコピーする場所
	 * @param documentTemplateMetadata	入力データをだいたいコピーしたもの
	 * @param documentTemplateEntityId	entity ID
	 * @return	結果true/false
	 */
	public boolean registerLibraryDocumentTemplateFromFile(File docemntTemplateFile, DmLibraryDocumentTemplateMetaData documentTemplateMetadata, String documentTemplateEntityId, boolean isUpdated) {

		boolean ret = false;

		try {
			// コンテンツの登録
			try {
				DmLibraryDocumentTemplateContentsManager ntCMgr = DmLibraryDocumentTemplateContentsManager.getInstance();

				// The input file is a working file. The outer finally deletes it on every outcome,
				// including success, so callers must not reuse it.
				ret = ntCMgr.writeContentsDataFromFile(docemntTemplateFile, documentTemplateEntityId, CONTENTS_FILE_TYPE_DOCUMENTTEMPLATE);
			} catch (Exception e) {
				CmLog.error(e, "[MMJLbLibraryDocumentTemplateManager] :: ERROR register Content:");
				return false;
			}
			if (!ret) {
				return false;
			}

			// metaの登録 
			try {
				DmLibraryDocumentTemplateMetaDataManager metaMgr = DmLibraryDocumentTemplateMetaDataManager.getInstance();

				documentTemplateMetadata.setEntityId(documentTemplateEntityId);

				// The resource id is derived from the template entity id by the metadata manager,
				// replacing any value in the passed metadata.
				String rId = metaMgr.getDocumentIdFromUserTemplateEntityId(documentTemplateEntityId);
				documentTemplateMetadata.setResourceId(rId);

				// For an update, the bookmark flag and use date are read from the currently stored
				// metadata before putMetaData replaces it.
				if (isUpdated) {
					// 既存のMetaDataから引き継ぐ
					this.copyMetaData(documentTemplateMetadata, documentTemplateEntityId);
				}

				ret = metaMgr.putMetaData(documentTemplateMetadata);

			} catch (Exception e) {
				CmLog.error(e, "[MMJLbLibraryDocumentTemplateManager] :: ERROR register MetaData: ");
				// When the metadata cannot be stored, the body just written is deleted so that no
				// contents remain without metadata; no thumbnail exists yet at this point.
				this.cleanContent(documentTemplateEntityId);
				return false;
			}
			if (!ret) {
				this.cleanContent(documentTemplateEntityId);
				return false;
			}
			// サムネイルを更新
			this.updateThumbnail(documentTemplateEntityId);

		} finally {
			// 作業ファイルのクリーンアップ
			CmUtils.deleteDirOrFile(docemntTemplateFile);
		}
		// True only when both contents and metadata were stored; the thumbnail outcome does not
		// affect the result.
		return true;
	}

	/**
	 * 登録失敗時にメタを戻すためにcontentを消しておく。
	 * @param documentTemplateEntityId
	 */
	void cleanContent(String documentTemplateEntityId) {
		// Runs on failure paths, so its own errors are only logged and never thrown.
		try {
			DmLibraryDocumentTemplateContentsManager docTempCMgr = DmLibraryDocumentTemplateContentsManager.getInstance();
			docTempCMgr.deleteContentsData(documentTemplateEntityId, CONTENTS_FILE_TYPE_DOCUMENTTEMPLATE);
			CmLog.debug("[MMJLbLibraryDocumentTemplateManager] cleanContent entityId:"+documentTemplateEntityId);

		} catch (Exception e) {
			CmLog.error(e, "[MMJLbLibraryDocumentTemplateManager] :: ERROR cleanContent entityId:"+documentTemplateEntityId);
		}
	}

	/**
	 * 利用日時と、ブックマークフラグを既存のmetaからコピーする。
	 * @param metadata	コピー先のmeta
	 * @param entityId	エンティティID
	 */
	void copyMetaData(DmLibraryDocumentTemplateMetaData metadata, String entityId) {
		// If no stored metadata exists, the target keeps its own values, which the builders set to
		// not bookmarked and no use date.
		DmLibraryDocumentTemplateMetaData oldt_meta = (DmLibraryDocumentTemplateMetaData) DmLibraryDocumentTemplateMetaDataManager.getInstance().getMetaData(entityId);
		if (oldt_meta == null) {
			CmLog.debug("[MMJLbLibraryDocumentTemplateManager] copyMetaData target documentTemplate : Not Found!");
			return;
		}
		metadata.setBookmarked(oldt_meta.isBookmarked());
		metadata.setUseDate(oldt_meta.getUseDate());
	}

	/**
	 * updateThumbnail
	 * @param entityId
	 * @return	 サムネイルを作成して、保存。
	 */
	boolean updateThumbnail(String entityId) {
		boolean ret = false;
		try {
			// Source of the thumbnail is the template body itself; a null file (unknown path)
			// returns false without touching the cache.
			File contentsPath = this.getLibraryDocumentTemplateFile(entityId);
			if (contentsPath == null) {
				return ret;
			}
			// Restores the document model from the body and reads its "thumbnail" metadata blob,
			// whose bytes are written to the cache. The editor is disposed in the inner finally
			// even when reading fails.
			IModelManager mm = ModelManagerFactory.restoreModelManager(contentsPath);
			NtDocumentEditorForMetaData docEditor = new NtDocumentEditorForMetaData(mm);
			try {
				Blob thumbImageBlob = (Blob)docEditor.metaDataForKey("thumbnail");
				if (thumbImageBlob != null && thumbImageBlob instanceof Blob) {
					ret = this.updateThumbnail(entityId, thumbImageBlob.getData());
				}
			} finally {
				docEditor.dispose();
			}
		}
		catch (Exception e) {
			CmLog.error(e, "[MMJLbLibraryDocumentTemplateManager] updateThumbnail failed. id=" + entityId);
		}
		return ret;
	}

	/**
	 * Copies an image file into the thumbnail cache. The result is the cache write's result, and
	 * exceptions give false.
	 */
	boolean updateThumbnail(String entityId, File thumbnailFile)
	{
		boolean ret = false;
		try {
			DmLibraryDocumentTemplateThumbnailsCacheManager manager = DmLibraryDocumentTemplateThumbnailsCacheManager.getInstance();
			ret = manager.writeCacheDataFromFile(thumbnailFile, entityId, THUMBNAIL_FILE_NAME);
		} catch (Exception e) {
			CmLog.error(e, "[MMJLbLibraryDocumentTemplateManager] :: ERROR register Thumbnail:");
			return false;
		}
		if (!ret) {
			return false;
		}
		return true;
	}

	/**
	 * Same as the file variant but writes raw bytes, as used by the model-based updateThumbnail.
	 */
	boolean updateThumbnail(String entityId, byte[] imageData) {
		boolean ret = false;
		try {
			DmLibraryDocumentTemplateThumbnailsCacheManager manager = DmLibraryDocumentTemplateThumbnailsCacheManager.getInstance();
			ret = manager.writeCacheDataFromData(imageData, entityId, THUMBNAIL_FILE_NAME);
		} catch (Exception e) {
			CmLog.error(e, "[MMJLbLibraryDocumentTemplateManager] :: ERROR register Thumbnail:");
			return false;
		}
		if (!ret) {
			return false;
		}
		return true;
	}

	/**
	 * ドキュメントテンプレート削除(一括削除有り)
	 * @param entityId	entity ID.
	 */
	public void deleteDocumentTemplate(String entityId) {
		// Default deletion: locks the id itself and records a delete sync entry.
		this.deleteDocumentTemplate(entityId, true, false);
	}

	/**
	 * DeleteDocumentTemplate(一括削除呼び出しで利用)
	 * @param entityId
	 * @param unlockId		一括削除で利用する場合、NOにして一括削除後にunlockすること
	 * @param preventSaveContentsSyncData	同期情報を登録しない
	 */
	public void deleteDocumentTemplate(String entityId, boolean unlockId, boolean preventSaveContentsSyncData) {

		// Locking happens before anything is removed. If the id is already locked, CmException is
		// thrown and nothing is deleted. A null entityId skips both lock and unlock.
		if (unlockId) {
			if (entityId != null) {
				if (!CmLocalIdManager.getInstance().lockId(entityId)) {
					throw new CmException("DM0001", "failed to delete DocumentTemplate for locked:"+entityId);
				}
			}
		}

		boolean ret = false;
		CmLog.debug("[MMJLbLibraryDocumentTemplateManager] delete documentTemplate entityId: "+entityId);
		try {
			// Metadata is deleted first. The sync record, body and thumbnail are touched only when
			// that succeeds, so a failed metadata delete leaves everything in place.
			ret = DmLibraryDocumentTemplateMetaDataManager.getInstance().deleteMetaData(entityId);
			CmLog.debug("[MMJLbLibraryDocumentTemplateManager] delete documentTemplate metadata : "+ret);
			if (ret) {
				// 同期情報
				if(!preventSaveContentsSyncData) {
					DmLibraryContentsSyncDataManager pageMgr = DmLibraryContentsSyncDataManager.getInstance();
					pageMgr.putContentsSyncDataForDelete(entityId, DmLibraryType.LibraryTypeNoteStyle );
				}
				DmLibraryDocumentTemplateContentsManager docTempCMgr = DmLibraryDocumentTemplateContentsManager.getInstance();
				docTempCMgr.deleteContentsData(entityId, CONTENTS_FILE_TYPE_DOCUMENTTEMPLATE);
				CmLog.debug("[MMJLbLibraryDocumentTemplateManager] delete documentTemplate content : "+ret);
				DmLibraryDocumentTemplateThumbnailsCacheManager thumCMgr = DmLibraryDocumentTemplateThumbnailsCacheManager.getInstance();
				thumCMgr.deleteCacheData(entityId, THUMBNAIL_FILE_NAME);

				CmLog.debug("[MMJLbLibraryDocumentTemplateManager] delete documentTemplate thumbnail : "+ret);
			}
		} catch (Exception e) {
			// Errors are logged and not rethrown, so callers get no signal that deletion failed.
			CmLog.error(e, "[MMJLbLibraryDocumentTemplateManager] :: ERROR delete documentTemplate entityId: "+entityId);
		}
		finally {
			// Unlocks only when this call did the locking. Callers passing false hold and release
			// the lock themselves.
			if (entityId != null && unlockId) {
				CmLocalIdManager.getInstance().unlockId(entityId);
			}
		}
	}


	/**
	 * deleteDocumentTemplate
	 * @param entityId
	 * @param contextTrans
	 * @return	成功失敗	
	 */
	public boolean deleteDocumentTemplate(String entityId,  DmManagedObjectContext contextTrans) {
		boolean ret = false;
		// Transactional variant without locking. Metadata and sync go through the given context,
		// while the body and thumbnail files are deleted directly.
		CmLog.debug("[MMJLbLibraryDocumentTemplateManager] delete documentTemplate entityId: "+entityId);
		try {
			ret = DmLibraryDocumentTemplateMetaDataManager.getInstance().deleteMetaDataTrans(entityId, contextTrans);
			CmLog.debug("[MMJLbLibraryDocumentTemplateManager] delete documentTemplate metadata : "+ret);
			// False is returned only when the metadata delete reports false. A thrown exception is
			// logged and the method still returns true.
			if (!ret) {
				return false;
			}
			// 同期情報
			DmLibraryContentsSyncDataManager pageMgr = DmLibraryContentsSyncDataManager.getInstance();
			pageMgr.putContentsSyncDataForDelete(entityId, DmLibraryType.LibraryTypeNoteStyle, contextTrans);
			DmLibraryDocumentTemplateContentsManager docTempCMgr = DmLibraryDocumentTemplateContentsManager.getInstance();
			docTempCMgr.deleteContentsData(entityId, CONTENTS_FILE_TYPE_DOCUMENTTEMPLATE);
			CmLog.debug("[MMJLbLibraryDocumentTemplateManager] delete documentTemplate content : "+ret);
			DmLibraryDocumentTemplateThumbnailsCacheManager docTempTCMgr = DmLibraryDocumentTemplateThumbnailsCacheManager.getInstance();
			docTempTCMgr.deleteCacheData(entityId, THUMBNAIL_FILE_NAME);
			CmLog.debug("[MMJLbLibraryDocumentTemplateManager] delete documentTemplate thumbnail : "+ret);
		} catch (Exception e) {
			CmLog.error(e, "[MMJLbLibraryDocumentTemplateManager] :: ERROR delete documentTemplate entityId: "+entityId);
			return true;
		}
		return true;
	}

	/**
	 * updateDocumentTemplateUseDate
	 * @param entityId
	 */
	public void updateDocumentTemplateUseDate(String entityId) {
		CmLog.debug("[MMJLbLibraryDocumentTemplateManager] update lastaccess of documentTemplate entityId: "+entityId);
		boolean ret = false;
		try {
			DmLibraryDocumentTemplateMetaDataManager metaMgr = DmLibraryDocumentTemplateMetaDataManager.getInstance();
			DmLibraryDocumentTemplateMetaData d_meta = (DmLibraryDocumentTemplateMetaData) metaMgr.getMetaData(entityId);
			if (d_meta == null) {
				CmLog.debug("[MMJLbLibraryDocumentTemplateManager] update lastaccess of documentTemplateMeta : Not Found!");
				return;
			}
			// The same instant goes into useDate and lastAccess. History sorts by useDate
			// descending, so this template moves to the front of the history page on the next
			// load.
			Date now = new Date();
			d_meta.setUseDate(now);
			d_meta.setLastAccess(now);
			ret = metaMgr.putMetaData(d_meta);
			CmLog.debug("[MMJLbLibraryDocumentTemplateManager] update lastaccess of documentTemplateMeta : "+ret);
			if (ret) {
				// 同期情報
				DmLibraryContentsSyncDataManager pageMgr = DmLibraryContentsSyncDataManager.getInstance();
				pageMgr.putContentsSyncDataForUpdate(entityId, DmLibraryType.LibraryTypeNoteStyle);
			}
		} catch (Exception e) {
			CmLog.error(e, "[MMJLbLibraryDocumentTemplateManager] :: ERROR update lastaccess of documentTemplateMeta entityId: "+entityId);
		}
	}

	/**
	 * updateDocumentTemplateName
	 * @param entityId
	 * @param name
	 */
	public void updateDocumentTemplateName(String entityId, String name) {
		CmLog.debug("[MMJLbLibraryDocumentTemplateManager] update name of documentTemplate entityId: "+entityId);
		boolean ret = false;
		try {
			DmLibraryDocumentTemplateMetaDataManager metaMgr = DmLibraryDocumentTemplateMetaDataManager.getInstance();
			DmLibraryDocumentTemplateMetaData d_meta = (DmLibraryDocumentTemplateMetaData) metaMgr.getMetaData(entityId);
			if (d_meta == null) {
				CmLog.debug("[MMJLbLibraryDocumentTemplateManager] update name of documentTemplate : Not Found!");
				return;
			}

			// Renaming updates lastAccess but leaves useDate alone, so the template's place in the
			// history page is unchanged.
			d_meta.setName(name);
			d_meta.setLastAccess(new Date());
			ret = metaMgr.putMetaData(d_meta);
			CmLog.debug("[MMJLbLibraryDocumentTemplateManager] update name of documentTemplate : "+ret);
			if (ret) {
				// 同期情報
				DmLibraryContentsSyncDataManager pageMgr = DmLibraryContentsSyncDataManager.getInstance();
				pageMgr.putContentsSyncDataForUpdate(entityId, DmLibraryType.LibraryTypeNoteStyle);
			}
		} catch (Exception e) {
			CmLog.error(e, "[MMJLbLibraryDocumentTemplateManager] :: ERROR update name of documentTemplate entityId: "+entityId);
		}
	}

	/**
	 * updateDocumentTemplateBookmarked
	 * @param entityId
	 * @param bookmarked
	 */
	public void updateDocumentTemplateBookmarked(String entityId, boolean bookmarked) {
		CmLog.debug("[MMJLbLibraryDocumentTemplateManager] update bookmarked of documentTemplate entityId: "+entityId);
		boolean ret = false;
		try {
			DmLibraryDocumentTemplateMetaDataManager metaMgr = DmLibraryDocumentTemplateMetaDataManager.getInstance();
			DmLibraryDocumentTemplateMetaData d_meta = (DmLibraryDocumentTemplateMetaData) metaMgr.getMetaData(entityId);
			if (d_meta == null) {
				CmLog.debug("[MMJLbLibraryDocumentTemplateManager] update bookmarked of documentTemplate : Not Found!");
				return;
			}
			// The bookmark page is rebuilt from this flag on the next load. A newly bookmarked
			// template is absent from the saved index and is appended to the first bookmark page.
			d_meta.setBookmarked(bookmarked);
			d_meta.setLastAccess(new Date());
			ret = metaMgr.putMetaData(d_meta);
			CmLog.debug("[MMJLbLibraryDocumentTemplateManager] update bookmarked of documentTemplate : "+ret);
			if (ret) {
				// 同期情報
				DmLibraryContentsSyncDataManager pageMgr = DmLibraryContentsSyncDataManager.getInstance();
				pageMgr.putContentsSyncDataForUpdate(entityId, DmLibraryType.LibraryTypeNoteStyle);
			}
		} catch (Exception e) {
			CmLog.error(e, "[MMJLbLibraryDocumentTemplateManager] :: ERROR bookmarked name of documentTemplate entityId: "+entityId);
		}
	}

	/**
	 * createTempDirectory
	 * @return	テンポラリフォルダの作成
	 */
	private static synchronized File createTempDirectory() {
		// Static and synchronized, so calls through this class create their directories one at a
		// time.
		File dir = null;
		try {
			// createTempFile reserves a unique name in the temporary data directory. That file is
			// then deleted and the same name is recreated as a directory.
			dir = File.createTempFile("lbDocumentTemplate", "", CmUtils.getTemporaryDataDirectory()); 

			// 作成された一時ファイルを消してからディレクトリとして作り直す
			try {
				// Deletion errors are ignored here; the mkdir result alone decides success or
				// null.
				CmUtils.deleteDirOrFile(dir);
			}
			catch (Exception e) {
				// nop :returnしない
			}
			if (!dir.mkdir()) {
				CmLog.warn("cannot create temporary directory.");
				return null;
			}
		}catch (Exception e) {
			CmLog.warn("failed to create temporary directory. : "+e.toString());
			dir = null;
		}
		return dir;
	}

	/**
	 * システムノートテンプレートのクリーンアップ
	 * @param noSync	同期情報を登録しない
	 */
	public void cleanupBasicDocumentTemplate(boolean noSync) {
		// Every System template is deleted one by one, each locking its own id. noSync suppresses
		// the delete sync records.
		DmLibraryDocumentTemplateSearchCondition cond1 = new DmLibraryDocumentTemplateSearchCondition();
		cond1.setType(DmLibraryDocumentTemplateType.System);
		// 削除する
		List<String> _list = DmLibraryDocumentTemplateMetaDataManager.getInstance().searchLibraryDocumentTemplateId(cond1, 0);
		CmLog.debug("[LbLibraryDocumentTemplateManager] cleanupBasicDocumentTemplate : "+_list.size());
		for (String docId : _list) {
			this.deleteDocumentTemplate(docId, true, noSync);
		}
	}

	/**
	 * setupSystemDocumentTemplate - システムノートテンプレートを同期情報なしで削除する
	 * @return	常にtrue
	 */
	public boolean setupSystemDocumentTemplate(boolean isVersionUped) {
		// Removes all system templates without sync records. The result is true whatever the
		// deletions did.
		this.cleanupBasicDocumentTemplate(true);
		return true;
	}

	/**
	 * parseSystemDocumentTemplate
	 * @param partName
	 * @return	
	 */
	Map<String, Object> parseSystemDocumentTemplate(String partName) {
		Map<String, Object> ret = null;
		// Copies an asset archive into a new temporary directory and unpacks it in place. It then
		// reads index.dat as JSON and returns {jsonDic, tempDir}, and the caller deletes tempDir.
		File tempDir = this.createTempDirectory();
		if (tempDir == null) {
			return ret;
		}
		File dlFile = new File(tempDir, DOWNLOAD_TEMP_FILE);

		boolean copyResult = CmUtils.copyFileFromAsset(partName, dlFile);
		if (!copyResult) {
			CmLog.error("[MMJLbLibraryDocumentTemplateManager] archive copy error!");
			return ret;
		}
	
		// Any import result other than Success ends the method with null.
		CvResult.Import cvresult = CvZippedXMLConvertUtils.uncompressDocumentNoCkeckAsync(dlFile, tempDir, null);
		if (CvResult.Import.Success != cvresult) {
			return null;
		}

		// index.dat is expected at the top level of the unpacked tree.
		File product_index = new File(tempDir, "index.dat");
		if (!product_index.exists()) {
			CmLog.warn("[MMJLbLibraryDocumentTemplateManager] index file not found in zip.");
			return null;
		}
    	Map<String, Object> partDic = null;
		try {
			JSONObject json_part = null;
			String index_str = CmUtils.readStringFromFile(new File(tempDir, "index.dat"));
			json_part = new JSONObject(index_str);
			partDic = CmJson.createMapFromJson(json_part);


			ret = new HashMap<String, Object>();
			ret.put("jsonDic", partDic);
			ret.put("tempDir", tempDir);
		}catch (Exception e) {
			// A read or JSON error leaves ret null even though the directory was created.
			CmLog.error(e, "[MMJLbLibraryDocumentTemplateManager] product index file dos'nt read...");
		}
		// 一時ファイルの削除は呼び出し元で行う。
		return ret;
	}

	/**
	 * createLibrarySystemDocumentTemplateMetaData - システムノートテンプレートのメタデータ作成
	 * @param jsonPartDic
	 * @param productId
	 * @param clientLocale
	 * @return	DM Metaデータ
	 */
	DmLibraryDocumentTemplateMetaData createLibrarySystemDocumentTemplateMetaData(Map<String, Object> jsonPartDic,
			String productId,
			String clientLocale) {

		DmLibraryDocumentTemplateMetaDataManager tempMetaMgr = DmLibraryDocumentTemplateMetaDataManager.getInstance();
		DmLibraryDocumentTemplateMetaData tmeta = (DmLibraryDocumentTemplateMetaData) tempMetaMgr.newMutableDataObject();

		// 日付の設定
		Date currentDate = new Date();
		Date createDate = null;
		// Dates come from ISO strings in the JSON. A missing updateDate falls back to createDate,
		// and a missing createDate falls back to now for the create field only. With both strings
		// absent, create is now and update is null.
		String createDateForJson = (String)jsonPartDic.get("createDate");
		if (createDateForJson != null && createDateForJson.length() > 0) {
			createDate = TimeUtils.isoStringToDate(createDateForJson);
		}
		Date updateDate = null;
		String updateDateForJson = (String)jsonPartDic.get("updateDate");
		if (updateDateForJson != null && updateDateForJson.length() > 0) {
			updateDate = TimeUtils.isoStringToDate(updateDateForJson);
		}
		else {
			updateDate = createDate;
		}

		// タイトルはJSONのtitleからロケールに応じて取得
		String dispSting = titleStringFromJsonPartDic(jsonPartDic, clientLocale);

		// 値をセットする。
		// 新規追加
		tmeta.setType(DmLibraryDocumentTemplateType.System);
		tmeta.setName(dispSting);
		tmeta.setCreate(createDate != null ? createDate : currentDate);
		tmeta.setUpdate(updateDate);
		// lastAccess is set to the registration time on every call, unlike useDate, which stays
		// empty until first use.
		tmeta.setLastAccess(currentDate);	// 常にLastAccessを入れる

		// システムは登録時のもの
		tmeta.setUseDate(null);	// システムも初回登録時の場合も登録時の利用履歴はない
		
		tmeta.setBookmarked(false);
		tmeta.setDownload(null);
		tmeta.setProductId(productId);
		tmeta.setProductName(null);
		tmeta.setCreatorId(null);
		tmeta.setCreatorName(null);
		tmeta.setIsFree(true);
		tmeta.setIsTrial(false);

		return tmeta;
	}

	/**
	 * JSONのtitleからロケールに応じた文字列を取得する。
	 * @param jsonPartDic
	 * @param clientLocale
	 * @return	
	 */
	String titleStringFromJsonPartDic(Map<String, Object> jsonPartDic, String clientLocale) {
		// When "title" is a map, keys are tried in order: the client locale, "*", then the English
		// locale string. Example: {"*": "Plain"} with an unlisted locale returns "Plain". A
		// non-map title is returned cast as a String, and null means no title was found.
		Object stringObj = jsonPartDic.get("title");
		if (stringObj != null && stringObj instanceof Map<?, ?>) {
			Map<String, String> titleDic = (Map<String, String>)stringObj;
			stringObj = titleDic.get(clientLocale);		// まず現在のロケール
			if (stringObj == null) {
				stringObj = titleDic.get("*");	
				if (stringObj == null) {
					stringObj = titleDic.get(NtLocaleUtils.localeStringFromLocale(NtLocale.en));	// 最後に英語
				}
			}
		}
		return (String)stringObj;
	}

	/**
	 * ドキュメントテンプレートダウンロード
	 * @param product_ID ModelのProductIDを指す。
	 * @param product_URL テンプレートファイルをダウンロードするための先。
	 * @param progressDialog	進捗表示
	 * @return
	 *Dictionary<String, Object>
	 * tempDir	-	作業ディレクトリ(ダウンロード後の作業ファイルがここにあるので、インストール完了後削除する)
	 * jsonDic	-	partのJSONのdic	
	 * errorMessage - エラーがある場合、セットされる。
	 */
	public Map<String, Object> downloadProduct(String product_ID, String product_URL, ILbDownloadUtilProgress progressDialog) {
		// Returns null only when the temporary directory cannot be created. Otherwise the map
		// always holds tempDir, even after errors, so the caller can delete it.
		File tempDir = this.createTempDirectory();
		if (tempDir == null) {
			return null;
		}
		// REMOVE_EXISTING clears any earlier file of the same name in the new directory before the
		// download writes to it.
		File dlFile = CmUtils.safeCreateFile(tempDir, DOWNLOAD_TEMP_FILE, CmUtils.CreationOption.REMOVE_EXISTING);
		CmLog.debug("[LbLibraryDocumentTemplateManager] download temp file path : " + dlFile.getPath());

		Map<String, Object> ret = new HashMap<String, Object>();
		ret.put("tempDir", tempDir);

		return this.downloadProductInner(ret, dlFile, product_ID, product_URL, progressDialog);
	}

	/**
	 * downloadProductInner
	 * @param ret
	 * @param dlFile
	 * @param product_ID
	 * @param product_URL
	 * @param progressDialog
	 * @return	
	 */
	protected Map<String, Object> downloadProductInner(Map<String, Object> ret, File dlFile, String product_ID, String product_URL, final ILbDownloadUtilProgress progressDialog) {
		// ダウンロードして展開後、index.datのチェック
		Map<String, Object> download_dic = LbDownloadUtil.downloadWithProgressDialog(product_URL, dlFile, progressDialog);
		// A null result means the user cancelled. ret then holds only tempDir, with neither
		// jsonDic nor errorMessage, which lets the caller tell a cancel from a failure.
		if (download_dic == null) {
			// ダウンロードのキャンセル nilが戻る
			// Dismissiするかどうかは戻り値で決まるのでここでは何もしない
		}
		else if (!(Boolean)download_dic.get("error")) {
			// NO ERROR
			byte[] data = (byte[])download_dic.get("contents");
			Headers headers = (Headers)download_dic.get("headers");
			String contentType = "application/json";
			// A JSON content type means the server sent an API answer instead of the archive, so
			// retryLogin decides whether to log in and download again.
			boolean isJson = LbDownloadUtil.checkContentType(headers, contentType);
			if (isJson) {
				// contentTypeがJSONの場合、apiの結果をみて、再度ログインおよびHTTPConnectionを試みる。
				return this.retryLogin(ret, dlFile, data, product_ID, product_URL,  progressDialog);
			}
			else {
				// retがJSONでないため、ダウンロード成功
				CmTaskManager.getInstance().safeRunOnUIThread(new Runnable() {
					@Override
					public void run() {
						// setting indeterminate style
						progressDialog.setProgressBarIndeterminate(true);
					}
				});

				// ファイルを戻す
				File tempDir = (File)ret.get("tempDir");
				// An unpack failure returns ret without jsonDic or errorMessage, the same shape as
				// a cancel.
				CvResult.Import cvresult = CvZippedXMLConvertUtils.uncompressDocumentNoCkeckAsync(dlFile, tempDir, null);
				if (CvResult.Import.Success != cvresult) {
					return ret;
				}

				File product_index = new File(tempDir, "index.dat");
				if (!product_index.exists()) {
					CmLog.warn("[LbLibraryDocumentTemplateManager] product index file not found in zip. productId:" + product_ID);
					return ret;
				}
		    	Map<String, Object> partDic = null;
				try {
					JSONObject json_part = null;
					String index_str = CmUtils.readStringFromFile(new File(tempDir, "index.dat"));
					json_part = new JSONObject(index_str);
					partDic = CmJson.createMapFromJson(json_part);
					// The presence of jsonDic is the success marker for callers.
					ret.put("jsonDic", partDic);
				} catch (Exception e) {
					CmLog.error(e, "[LbLibraryDocumentTemplateManager] product index file dos'nt read...");
				}
			}
		}
		else {
			// ダウンロードエラー
			String error = (String)download_dic.get("errorMessage");
			// errorMessage is added only when the download helper provided one.
			if (error != null ) {
				ret.put("errorMessage", error);
			}
		}
		return ret;
	}

	/**
	 * retryLogin
	 * @param ret
	 * @param dlFile
	 * @param oriData
	 * @param product_ID
	 * @param product_URL
	 * @param progressDialog
	 * @return	
	 */
	protected Map<String, Object> retryLogin(Map<String, Object> ret, File dlFile, byte[] oriData, String product_ID, String product_URL, ILbDownloadUtilProgress progressDialog) {
		String stringData;
		try {
			// The body is read as UTF-8 JSON. Its "result" string controls the path: "1" tries a
			// login, and any other value reports the response's "message" as the error.
			stringData = new String(oriData, "UTF-8");
			JSONObject retry = new JSONObject(stringData);
			Map<String, Object> dic = CmJson.createMapFromJson(retry);
			
			CmLog.debug("[LbLibraryDocumentTemplateManager] downloadProduct responce==================================");
			CmLog.debug(stringData);
			CmLog.debug("=================================================================================");
			
			String result = (String) dic.get("result");
			// A non-numeric result makes parseInt throw NumberFormatException, which is caught
			// below and turned into errorMessage.
			if (result != null && Integer.parseInt(result) == 1) {
				Map<String, Object> login_result_dic = LbDownloadUtil.login();
				if (login_result_dic == null) {
					// A null login result leaves ret unchanged, so it looks like a cancel to the
					// caller.
					return ret;	// Fetch失敗がエラー扱いにならないようにretをそのままにする。
				}
				else if ((Boolean)login_result_dic.get("error")) {
					// 初回ログイン失敗
					String error = (String)login_result_dic.get("errorMessage");
					if (error != null) {
						// 基本的はない
						ret.put("errorMessage", error);					
					}
				}
				else{
					stringData = new String((byte[])login_result_dic.get("contents"), "UTF-8");
					retry = new JSONObject(stringData);
					Map<String, Object> loginDic = CmJson.createMapFromJson(retry);

					CmLog.debug("[LbLibraryDocumentTemplateManager] Retry login responce =====================================");
					CmLog.debug(stringData);
					CmLog.debug("=================================================================================");

					result = (String) loginDic.get("result");
					// A login result of "0" is success, and the whole download runs again into the
					// same file and the same ret map.
					if (result != null && Integer.parseInt(result) == 0) {
						// 再度ログインが成功したらもう一度ダウンロード
						ret = this.downloadProductInner(ret, dlFile, product_ID,
								product_URL, progressDialog);
					}
					else {
						// 再度ログインも失敗（メッセージは最初の応答から取る）
						String message = (String)dic.get("message");
						// The message comes from the first download response, not from the login
						// response.
						if (message != null) {
							ret.put("errorMessage", message);
						}
					}
				}
			}
			else {
				// retry:resource check errorの場合
				String message = (String)dic.get("message");
				if (message != null) {
					ret.put("errorMessage", message);
				}
			}
		} catch (Exception e) {
			CmLog.error(e, "[LbLibraryDocumentTemplateManager] downloadProduct parse FAILED!!");
			// Any decoding, parsing or login error ends here, and the exception message becomes
			// errorMessage.
			ret.put("errorMessage", e.getMessage());
		}
		return ret;
	}

	/**
	 * 更新が必要かどうかを前の製品結果から判定
	 * @param docEntityId
	 * @param jsonPartDic
	 * @param isTrial
	 * @return	更新が必要なら真
	 */
	public boolean needUpdate(String docEntityId, Map<String, Object> jsonPartDic, boolean isTrial) {
		DmLibraryDocumentTemplateMetaDataManager metaMgr = DmLibraryDocumentTemplateMetaDataManager.getInstance();
		DmLibraryDocumentTemplateMetaData metaData = (DmLibraryDocumentTemplateMetaData) metaMgr.getMetaData(docEntityId);
		if (metaData == null) {
			// ここに来たら不正、とりあえずTRUEにする。
			CmLog.debug("[MMJLbLibraryDocumentTemplateManager] needUpdate check documentTemplateMeta : Not Found!");
			// Without stored metadata, the template is treated as needing an update.
			return true;
		}

		boolean ret = true;

		//　タイムスタンプの比較
		Date updateDate = null;
		String updateDateForJson = (String)jsonPartDic.get("updateDate");
		if (updateDateForJson != null && updateDateForJson.length() > 0) {
			updateDate = TimeUtils.isoStringToDate(updateDateForJson);	// JSON内のupdateDate
		}
		// True when the JSON updateDate is strictly later than the stored update date. Equal or
		// earlier dates fall through to the trial check.
		if (updateDate != null && updateDate.after(metaData.getUpdate())) {
			return ret;
		}

		// Trialキーの判断
		ret = metaData.isTrial();
		if (ret == true && !isTrial) {
			// Trial => Unlock
			return ret;
		}

		return false;
	}

	/**
	 * 製品ライブラリ登録時のmetadata生成ルーチン
	 * @param page dictionary
	 * @param product dictionary
	 * @param isTrial true/false
	 * @param clientLocale
	 * @return
	 */
	public DmLibraryDocumentTemplateMetaData createLibraryDownloadDocumentTemplateMetaData(Map<String, Object> page, Map<String, Object> product, boolean isTrial, String clientLocale) {
		DmLibraryDocumentTemplateMetaDataManager metaMgr = DmLibraryDocumentTemplateMetaDataManager.getInstance();
		DmLibraryDocumentTemplateMetaData metaData = (DmLibraryDocumentTemplateMetaData) metaMgr.newMutableDataObject();

		// 日付の設定
		Date currentDate = new Date();
		Date createDate = null;
		// Same date fallbacks as the system builder: update falls back to create, and create falls
		// back to now.
		String createDateForJson = (String)page.get("createDate");
		if (createDateForJson != null && createDateForJson.length() > 0) {
			createDate = TimeUtils.isoStringToDate(createDateForJson);
		}
		Date updateDate = null;
		String updateDateForJson = (String)page.get("updateDate");
		if (updateDateForJson != null && updateDateForJson.length() > 0) {
			updateDate = TimeUtils.isoStringToDate(updateDateForJson);
		}
		else {
			updateDate = createDate;
		}

		String entityId = (String) page.get("entityId");
		List<Map<String, Object>> productParts = (List<Map<String, Object>>) product.get("p_partsArray");
		Map<String, Object> part = null;
		String partTitle = null;
		// The title comes from the product's part with the matching entityId, and the loop stops
		// at the first match.
		for (Map<String, Object> part_ : productParts) {
			part = part_;
			if (entityId.equals(part.get("entityId"))) {
				// Title取得
				partTitle = (String) part.get("title");
				break;
			}
		}

		if (partTitle == null) {
			// Workarieで対応(本来はありえない)
			partTitle = this.titleStringFromJsonPartDic(page, clientLocale);
		}
		// 値をセットする。
		// 新規追加
		metaData.setType(DmLibraryDocumentTemplateType.Downloaded);
		metaData.setName(partTitle);
		metaData.setCreate(createDate != null ? createDate : currentDate);
		metaData.setUpdate(updateDate);
		metaData.setLastAccess(currentDate);	// 常にLastAccessを入れる

		// ダウンロードはdownloadのみを入れる
		metaData.setUseDate(null);
		metaData.setBookmarked(false);
		// The download date is set to now, which places this template last on the download page.
		metaData.setDownload(currentDate);
		metaData.setProductId((String)product.get("p_id"));
		metaData.setProductName((String)product.get("p_title"));
		metaData.setCreatorId((String)product.get("p_creatorID"));
		metaData.setCreatorName((String)product.get("p_creatorName"));
		// "0" in p_isFree marks a paid product; any other string marks it as free.
		metaData.setIsFree(!((String)product.get("p_isFree")).equals("0"));
		metaData.setIsTrial(isTrial);
		// The resource id is derived from the template entity id, the same way as in
		// registerLibraryDocumentTemplateFromFile.
		String rId = metaMgr.getDocumentIdFromUserTemplateEntityId(entityId);
		metaData.setResourceId(rId);

		return metaData;
	}

	/**
	 * searchDocumentTemplateByProductId - 体験版でないリソースカウントの取得
	 * @param productId
	 * @return
	 */
	public int searchDocumentTemplateByProductId(String productId) {
		// Counts templates of the product that are not trial copies, passing 0 as the search
		// limit.
		DmLibraryDocumentTemplateSearchCondition cond = new DmLibraryDocumentTemplateSearchCondition();
		cond.setProductId(productId);
		cond.setIsTrial(DmLibraryDocumentTemplateSearchCondition.BOOL3_FALSE);
		List<String> list = DmLibraryDocumentTemplateMetaDataManager.getInstance().searchLibraryDocumentTemplateId(cond, 0);
		return list.size();
	}

	/**
	 * cleanupTrialDocumentTemplate	- フラグ[Trial]の立ったテンプレートを消去する
	 */
	public void cleanupTrialDocumentTemplate() {
		DmLibraryDocumentTemplateSearchCondition cond1 = new DmLibraryDocumentTemplateSearchCondition();
		cond1.setIsTrial(DmLibraryDocumentTemplateSearchCondition.BOOL3_TRUE);
		// 削除する
		List<String> _list = DmLibraryDocumentTemplateMetaDataManager.getInstance().searchLibraryDocumentTemplateId(cond1, 0);
		CmLog.debug("[LbLibraryDocumentTemplateManager] cleanupTrialDocumentTemplate : "+_list.size());
		// Each trial template is deleted with its own lock, and a delete sync record is kept.
		for (String docId : _list) {
			this.deleteDocumentTemplate(docId, true, false);	// 消えた場合、同期情報を残す。
		}
	}

	/**
	 * purchaseTrialDocumentTemplate　フラグ[Trial=TRUE]のTrial解除
	 * @param productId	"*"なら全製品
	 */
	public void purchaseTrialDocumentTemplate(String productId) {
		if (productId == null) {
			return;
		}
		DmLibraryDocumentTemplateSearchCondition cond1 = new DmLibraryDocumentTemplateSearchCondition();
		// "*" leaves the product filter unset, so every trial template is converted.
		if (!productId.equals("*")) {
			cond1.setProductId(productId);
		}
		cond1.setIsTrial(DmLibraryDocumentTemplateSearchCondition.BOOL3_TRUE);

		List<String> list = (List)DmLibraryDocumentTemplateMetaDataManager.getInstance().searchLibraryDocumentTemplateId(cond1, 0);

		DmLibraryDocumentTemplateMetaDataManager metaMgr = DmLibraryDocumentTemplateMetaDataManager.getInstance();

		for (String documentTemplateId : list) {
			// Each template has its own try, so one failure is logged and the rest are still
			// converted.
			try {
				DmLibraryDocumentTemplateMetaData d_meta = (DmLibraryDocumentTemplateMetaData) metaMgr.getMetaData(documentTemplateId);
				if (d_meta == null) {
					CmLog.debug("[LbLibraryDocumentTemplateManager] purchaseTrialDocumentTemplate : Not Found! " + documentTemplateId);
					continue;
				}
				// Only the trial flag changes; dates are left as they are. A sync update follows
				// only after a successful put.
				d_meta.setIsTrial(false);
				boolean  ret2 = metaMgr.putMetaData(d_meta);

				CmLog.debug("[LbLibraryDocumentTemplateManager] purchaseTrialDocumentTemplate : entityId="+ documentTemplateId + " ,result=" + ret2 );
				if (ret2) {
					// 同期情報
					DmLibraryContentsSyncDataManager pageMgr = DmLibraryContentsSyncDataManager.getInstance();
					pageMgr.putContentsSyncDataForUpdate(documentTemplateId, DmLibraryType.LibraryTypeNoteStyle);
				}

			} catch (Exception e) {
				CmLog.error(e, "[LbLibraryDocumentTemplateManager] :: ERROR updatepurchaseTrialDocumentTemplate entityId:" + documentTemplateId);
			}
		}
	}

}
