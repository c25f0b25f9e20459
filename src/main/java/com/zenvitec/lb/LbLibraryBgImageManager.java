/*
 * Manages background image library items through one shared instance. It installs the bundled
 * system items from zip archives, registers and deletes items, and builds the page and part maps
 * the library screens read. Each item is stored under its entity id as two content files, the full
 * image and its thumbnail, plus a metadata record. setupSystemItem and downloadProduct both unpack
 * an archive into a fresh temporary directory and read its index.dat JSON, and setupSystemItem
 * then registers each entry of p_parts through registerLibraryItemFromFile. If a download returns
 * a JSON reply instead of an archive, the class attempts a login and then downloads again.
 */
package com.zenvitec.lb;

import com.zenvitec.cm.CmJson;
import com.zenvitec.cm.CmLog;
import com.zenvitec.cm.CmTaskManager;
import com.zenvitec.cm.CmUtils;
import com.zenvitec.cm.TimeUtils;
import com.zenvitec.cv.CvResult;
import com.zenvitec.cv.xml.CvZippedXMLConvertUtils;
import com.zenvitec.dm.fw.metadata.DmManagedObjectBase;
import com.zenvitec.dm.fw.metadata.DmSortCondition;
import com.zenvitec.dm.impl.contents.DmLibraryBgImageContentsManager;
import com.zenvitec.dm.impl.contents.DmLibraryItemThumbnailsCacheManager;
import com.zenvitec.dm.impl.metadata.DmLibraryBgImageMetaDataManager;
import com.zenvitec.dm.impl.metadata.DmLibraryItemSearchCondition;
import com.zenvitec.dm.impl.metadata.entity.DmLibraryBgImageMetaData;
import com.zenvitec.lb.LbConstants.LbPageType;
import com.zenvitec.lb.LbConstants.StorePageStatus;
import com.zenvitec.lb.LbDownloadUtil.ILbDownloadUtilProgress;
import com.zenvitec.nt.NtLocale;
import com.zenvitec.nt.NtLocaleUtils;
import com.zenvitec.un.bgimage.UnBGImageUnit.Style;

import java.io.File;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import okhttp3.Headers;

import org.json.JSONObject;

public class LbLibraryBgImageManager {
	/**
	 * Created eagerly when the class loads, so getInstance never returns null and needs no
	 * locking.
	 */
	static private LbLibraryBgImageManager s_sharedInstance = new LbLibraryBgImageManager();
	
	public static LbLibraryBgImageManager getInstance() {
		return s_sharedInstance;
	}
	
	private LbLibraryBgImageManager() {
	}

	
	/**
	 * シートバックで使用する背景画像用
	 * 
	 */
	public List<Map<String, Object>> loadPageDataArray(boolean isSheet) {
		// Builds only the system page. The result is a fresh list holding exactly one page map,
		// whose partsArray contains the system items that match isSheet.
		List<Map<String, Object>> pageDataArray = new ArrayList<Map<String, Object>>();
		
		List<Map<String, Object>> systemItemPage = loadPageDataArrayWithType(LbPageType.LbPageType_SYSTEM, isSheet);
		pageDataArray.addAll(systemItemPage);
		
		return pageDataArray;
	}
	
	/**
	 * The page map is added to the result before its parts are filled. The parts list is then
	 * filled through the reference stored under partsArray, so the returned page sees every part
	 * added below. If searchItems returns null (every type except SYSTEM, or a failed search), the
	 * page is returned with an empty parts list.
	 */
	List<Map<String, Object>> loadPageDataArrayWithType(LbPageType type, boolean isSheet) {
		DmLibraryBgImageContentsManager cManager = DmLibraryBgImageContentsManager.getInstance();
		List<Map<String, Object>> pageDataArray = new ArrayList<Map<String, Object>>();
		
		Map<String, Object> pageData = createPageData(type);
		
		pageDataArray.add(pageData);

		List<DmManagedObjectBase> searchItems = searchItems(type);
		
		Object itemsPartsObj = pageData.get("partsArray");
		
		// createPageData always stores a List under partsArray, so in practice this guard only
		// returns early when searchItems gives null.
		if((itemsPartsObj == null) || (!(itemsPartsObj instanceof List)) || (searchItems == null)) {
			return pageDataArray;
		}
		
		List<Object> itemsParts = (List<Object>)itemsPartsObj;
		
		for(DmManagedObjectBase item : searchItems) {
			if((item instanceof DmLibraryBgImageMetaData) == false) {
				continue;
			}
			
			DmLibraryBgImageMetaData meta = (DmLibraryBgImageMetaData)item;
			// Sheet and non-sheet backgrounds share the same system type, so this flag is the only
			// thing that separates the two sets. For example, loadPageDataArray(true) keeps only
			// items whose metadata says isSheet() is true.
			if(isSheet != meta.isSheet()){
				continue;
			}
			
			Map<String, Object> dic = createPartDic(meta, cManager);
			itemsParts.add(dic);
		}
		
		return pageDataArray;
	}
	
	/**
	 * Linear scan that returns the first part map whose entityId equals the given one, or null if
	 * none does. entityId must be non-null, and every element of contentsArray must be a Map, or
	 * the cast in the loop fails.
	 */
	Map<String, Object> contentWithEntityId(String entityId,
		List<Object> contentsArray) {
		for(Map<String, Object> dic : (List<Map<String, Object>>)(List<?>)contentsArray) {
			if(entityId.equals(dic.get("entityId"))) {
				return dic;
			}
		}
		
		return null;
	}

	/**
	 * Returns a new map on each call, holding the page type and an empty mutable partsArray that
	 * callers fill in place.
	 */
	Map<String, Object> createPageData(LbPageType type) {
		ArrayList<Object> partsDics = new ArrayList<Object>();
		Map<String, Object> dic = new HashMap<String, Object>();
		
		dic.put("type", type);
		dic.put("partsArray", partsDics);
		
		return dic;
	}
	
	/**
	 * searchItems returns null for HISTORY, so the returned page keeps an empty parts list. When
	 * items are found, the raw metadata objects are added as they are, not converted to part maps.
	 */
	List<Object> createHistoryPageDataArray() {
		List<Object> pageDataArray = new ArrayList<Object>();
		
		Map<String, Object> pageData = createPageData(LbPageType.LbPageType_HISTORY);
		pageDataArray.add(pageData);

		List<DmManagedObjectBase> items = searchItems(LbPageType.LbPageType_HISTORY);
		
		Object itemsPartsObj = pageData.get("partsArray");
		if((itemsPartsObj != null) && (itemsPartsObj instanceof List) && (items != null)) {
			@SuppressWarnings("unchecked")
			List<Object> items2 = (List<Object>)itemsPartsObj;
			items2.addAll(items);
		}
		
		return pageDataArray;
	}
	
	/**
	 * The store page starts in the server-maintenance-checking status and has no partsArray entry,
	 * unlike the pages from createPageData.
	 */
	Map<String, Object> createStoreInitPageData() {
		Map<String, Object> dic = new HashMap<String, Object>();
		
		dic.put("type", LbPageType.LbPageType_STORE);
		dic.put("g_pageStatus", StorePageStatus.SERVER_MAINTENANCE_CHECKING);
		
		return dic;
	}

	/**
	 * Only SYSTEM runs a query. The other types leave items null. Any exception from building or
	 * running the query is logged and also turns into null, so callers must treat null as "nothing
	 * to show".
	 */
	@SuppressWarnings("unchecked")
	List<DmManagedObjectBase> searchItems(LbPageType type) {
		/*
		 * コンテンツの検索
		 */
		List<DmManagedObjectBase> items = null;
		try {
			// Secondary sort key, used as a tie-breaker for items that have the same creation
			// date.
			DmSortCondition sortCond = new DmSortCondition();
			sortCond.setSortKey("entityId");
			sortCond.setAscending(true);

			DmLibraryItemSearchCondition cond = new DmLibraryItemSearchCondition();
			switch(type) {
			case LbPageType_HISTORY:
				// 未対応
				break;
			case LbPageType_SYSTEM:
				cond.setType(META_TYPE_SYSTEM);
				// The list order makes creation date the primary key, so system items come out
				// oldest first, then by entityId.
				DmSortCondition sortCond2 = new DmSortCondition();
				sortCond2.setSortKey("create");
				sortCond2.setAscending(true);
				ArrayList<DmSortCondition> sortOptions = new ArrayList<DmSortCondition>();
				sortOptions.add(sortCond2);
				sortOptions.add(sortCond);
				cond.setSort(sortOptions);
				items = (List<DmManagedObjectBase>)(List<?>)DmLibraryBgImageMetaDataManager.getInstance().searchLibraryItem(cond, 0, null);
				break;
			case LbPageType_USER:
			case LbPageType_DOWNLOAD:
				// 未対応
				break;
			default:
				items = null;	// とりあえず
				break;
			}
		} catch (Exception e) {
			// エラー情報を残してnullを返す
			CmLog.error(e, "[MMJLbLibraryItemManager] :: ERROR searchItems");
			items = null;
		}
		return items;
	}
	
	/**
	 * PageArrayのひとつのパーツのデータを作成する処理
	 * 
	 */
	public Map<String, Object> createPartDic(DmLibraryBgImageMetaData itemMeta, DmLibraryBgImageContentsManager cManager) {
		// Passes null for the third argument. That overload builds the same map whatever is passed
		// there.
		return createPartDic(itemMeta, cManager, null);
	}

	/**
	 * PageArrayのひとつのパーツのデータを作成する処理
	 * 
	 */
	public Map<String, Object> createPartDic(DmLibraryBgImageMetaData itemMeta, DmLibraryBgImageContentsManager cManager, Map<String, String> checkthumbnailCheckDic) {
		// Both content files are looked up by entity id plus a content type key, the same keys
		// registerLibraryItemFromFile uses when writing them.
		final String entityId = itemMeta.getEntityId();
		File imageFile = cManager.getContentsFile(entityId, LbLibraryBgImageManager.CONTENTS_FILE_TYPE_BGIMAGE);
		File imageThumbnailFile = cManager.getContentsFile(entityId, LbLibraryBgImageManager.CONTENTS_FILE_TYPE_BGIMAGE_THUMBNAIL);
		
		// Any repeat type other than exactly "Tiling" (case-sensitive) becomes FIT_TO_PAPER, so a
		// non-tiling item uses the paper and print sizes below. repeatType() must not return null
		// here.
		final Style style = itemMeta.repeatType().equals("Tiling") ? Style.TILED : Style.FIT_TO_PAPER;
		
		// A missing content file becomes an empty path string rather than null, so readers of the
		// map can use the value as a String without a null check.
		String imagepath = (imageFile != null) ? imageFile.getAbsolutePath() : "";
		String thumbnailpath = (imageThumbnailFile != null) ? imageThumbnailFile.getAbsolutePath() : "";
		
		Map<String, Object> dic = new HashMap<String, Object>();
		dic.put("entityId", entityId);					// EntityID
		// The part is tagged SYSTEM whatever type the metadata itself carries.
		dic.put("type", LbPageType.LbPageType_SYSTEM);	// タイプ
		dic.put("imagePath", thumbnailpath);			// サムネイルのパス
		dic.put("image", imagepath);					// 原寸画像のパス
		dic.put("isTrial", itemMeta.isTrial());			// 試用版フラグ
		dic.put("imageStyle", style);					// スタイル（並べる/フィットさせる）
		dic.put("index", itemMeta.index());				// インデックス
		dic.put("paperWidth", itemMeta.paperWidth());		// 用紙幅
		dic.put("paperHeight", itemMeta.paperHeight());	// 用紙高さ
		dic.put("printWidth", itemMeta.printWidth());		// 印刷幅
		dic.put("printHeight", itemMeta.printHeight());	// 印刷高さ
		
		return dic;
	}
	
	/**
	 * Inverse of the META_TYPE_* strings stored in metadata: "user", "system" and "download" map
	 * to their page types, and anything else gives null. type must be non-null, because equals is
	 * called on it.
	 */
	LbPageType itemTypeForDic(
		String type					// アイテムタイプ（MetaData時のもの）
		) {
		if(type.equals(META_TYPE_USER)) {
			return LbPageType.LbPageType_USER;
		} else if(type.equals(META_TYPE_SYSTEM)) {
			return LbPageType.LbPageType_SYSTEM;
		} else if(type.equals(META_TYPE_DOWNLOAD)) {
			return LbPageType.LbPageType_DOWNLOAD;
		} else {
			return null;
		}
	}

	/**
	 * コンテンツのファイルを取得する
	 * @param entityId　エンティティIdを指定する
	 * @return コンテンツのファイル。失敗した場合はnull
	 */
	public File getLibraryItemFile(final String entityId) {
		try {
			
			// コンテンツの取得
			DmLibraryBgImageContentsManager cm = DmLibraryBgImageContentsManager.getInstance();
			// The File is built from the path without checking that it exists, so a non-null
			// result does not mean the item is present. null comes back only when an exception is
			// thrown.
			String filepath = cm.getContentsFilePath(entityId, CONTENTS_FILE_TYPE_BGIMAGE);
			CmLog.debug("[MMJLbLibraryBgImageManager] read content entityId: %s filePath: %s", entityId, filepath);
			return new File(filepath);
			
		} catch (Exception e){
			CmLog.error(e, "[MMJLbLibraryBgImageManager] :: ERROR read content filePath entityId: " + entityId);
			return null;
		}
	}
	
	/**
	 * 指定されたエンティティIDのライブラリーアイテムが存在するかを返す
	 * @param entityId エンティティIdを指定する
	 * @return 存在する場合はtrue, 存在しない場合はfalseを返す
	 */
	public boolean existsItem(String entityId) {
		// A null file (lookup threw) and a path with no file on disk both report false.
		File file = getLibraryItemFile(entityId);
		if(file == null) {
			return false;
		}

		return file.exists();
	}
	
	/**
	 * アイテムのメタ情報を取得する
	 * 
	 */
	public DmLibraryBgImageMetaData itemMetaData(
			String entityId 				// EntityID
			) {
		try {
			DmLibraryBgImageMetaDataManager mm = DmLibraryBgImageMetaDataManager.getInstance();
			// Returns null both when the manager finds no record and when reading throws; the
			// debug line records which entity was looked up and whether a record came back.
			DmLibraryBgImageMetaData metaData = (DmLibraryBgImageMetaData)mm.getMetaData(entityId);
			CmLog.debug("[MMJLbLibraryItemManager] itemMetaData read entityId: " + entityId + ": " + (metaData != null));
			return metaData;
			
		} catch (Exception e) {
			CmLog.error(e, "[MMJLbLibraryItemManager] :: ERROR itemMetaData read entityId:" + entityId);
			return null;
		}
	}

	/**
	 * アイテムのサムネイルのファイルパスを取得する
	 * 
	 */
	String itemThumbnailPath(
		String entityId 			// EntityID
		) {
		try {
			DmLibraryItemThumbnailsCacheManager cm = DmLibraryItemThumbnailsCacheManager.getInstance();
			// The thumbnail is resolved in the thumbnails cache under the fixed file name
			// THUMBNAIL_FILE_NAME, not through the contents manager used by createPartDic.
			String filepath = cm.getCacheFilePath(entityId, THUMBNAIL_FILE_NAME);
			return filepath;
			
		} catch (Exception e) {
			CmLog.error(e, "[MMJLbLibraryItemManager] :: ERROR itemThumbnailPath read entityId:" + entityId);
			return null;
		}
	}
	
	
	
	/**
	 * 画像ファイルとメタファイルからライブラリーアイテムを登録するメソッド</br>
	 * システムアイテムデフォルト用		
	 */
	boolean registerLibraryItemFromFile(
		File partImageFile,				// 画像ファイル
		File partThumbnailFile,			// サムネイルファイル
		DmLibraryBgImageMetaData itemMeta,			// ライブラリーアイテムのメタデータ
		String entityId					// 登録用EntityID
		) {
	
		// Registers as a new item, so no bookmark or use date is carried over from an existing
		// record.
		return registerLibraryItemFromFile(partImageFile, partThumbnailFile, itemMeta, entityId, false);
	}

	/**
	 * 
	 * 画像ファイルとメタファイルからライブラリーアイテムを登録するメソッド</br>
	 * updateがtrueの場合は、お気に入り、使用日時などのデータも引き継ぐ。
	 */
	public boolean registerLibraryItemFromFile(
		File partImageFile,				// 画像ファイル
		File partThumbnailFile,			// サムネイルファイル
		
		DmLibraryBgImageMetaData itemMeta,			// ライブラリーアイテムのメタデータ
		String entityId,					// 登録用EntityID
		boolean	isUpdate
		) {
		boolean ret = false;
		
		boolean coverTemplate = false;
		// These two fixed entity ids are the only ones allowed to continue when a content write
		// reports failure. Every other id aborts registration at the first failed write.
		if(entityId.equals("com.zenvitec.noteanytime.coversheetbgimage001.cover.0")
				|| entityId.equals("com.zenvitec.noteanytime.sheetbgimage001.sheet.0")){
			coverTemplate = true;
		}
		
		try {
			/**
			 * コンテンツを登録 */
			try {
				// コンテンツの書き込み
				boolean writeOk = DmLibraryBgImageContentsManager.getInstance().writeContentsDataFromFile(partImageFile, entityId, CONTENTS_FILE_TYPE_BGIMAGE);
				// For an ordinary id, a false result returns here before the thumbnail and
				// metadata are written. The finally block still deletes both input files, so the
				// caller cannot retry with the same files.
				if(!writeOk) {
					// 書き込み失敗
					if(coverTemplate == true){
						//カバーとシートのテンプレートは書き込みに失敗しても続行する
					}else{
						ret = false;
						return ret;
					}
				}
			} catch(Exception e) {
				// An exception, unlike a false result, is only logged. Registration then continues
				// to the next write and to the metadata, so an item can end up registered with its
				// image content missing.
				CmLog.error(e, "[MMJLbLibraryBgImageManager] :: ERROR register Content:");
			}

			try {
				// コンテンツの書き込み
				boolean writeOk = DmLibraryBgImageContentsManager.getInstance().writeContentsDataFromFile(partThumbnailFile, entityId, CONTENTS_FILE_TYPE_BGIMAGE_THUMBNAIL);
				// The same rule as for the image: a false result aborts unless the id is one of
				// the two fixed ones, and nothing written so far is removed on this path.
				if(!writeOk) {
					// 書き込み失敗
					if(coverTemplate == true){
					}else{
						ret = false;
						return ret;
					}
				}
			} catch(Exception e) {
				CmLog.error(e, "[MMJLbLibraryBgImageManager] :: ERROR register Content:");
			}
			
			/**
			 * メタデータを登録 */
			try {
				DmLibraryBgImageMetaDataManager metaManager = DmLibraryBgImageMetaDataManager.getInstance();
				// The entity id passed in overrides whatever id the metadata object held, so the
				// stored record always matches the content files just written.
				itemMeta.setEntityId(entityId);
				// Done before putMetaData, so the bookmark and use date read from the current
				// record replace the values in itemMeta. If no record exists yet, itemMeta is left
				// as it is.
				if(isUpdate) {
					this.copyMetaData(itemMeta, entityId);
				}

				// メタデータの書き込み
				boolean result = metaManager.putMetaData(itemMeta);
				// Only a metadata failure rolls back the content files, through cleanContent, so
				// no content is left behind without a record.
				if(!result) {
					// 書き込み失敗
					// すでに書き込んだコンテンツより削除 
					cleanContent(entityId);
					ret = false;
					return ret;
				}
			} catch(Exception e) {
				// 例外発生
				CmLog.error(e, "[MMJLbLibraryBgImageManager] :: ERROR register MetaData: ");

				// すでに書き込んだコンテンツより削除
				cleanContent(entityId);
				ret = false;
				return ret;
			}

		}finally {
			// Runs on every exit, including the early returns above. The caller's image and
			// thumbnail files are always consumed, whatever the result.
			CmUtils.deleteDirOrFile(partImageFile);
			CmUtils.deleteDirOrFile(partThumbnailFile);

		}
		// Reached even when a content write threw, because those exceptions were only logged.
		ret = true;
		return ret;
	}
	
	/**
	 * Removes both content files of an entity. Failures are logged and swallowed, because this is
	 * called from rollback paths that are already returning false.
	 */
	void cleanContent(
		String entityId
		) {
		try {
			DmLibraryBgImageContentsManager cManager = DmLibraryBgImageContentsManager.getInstance();
			cManager.deleteContentsData(entityId, CONTENTS_FILE_TYPE_BGIMAGE);
			cManager.deleteContentsData(entityId, CONTENTS_FILE_TYPE_BGIMAGE_THUMBNAIL);
			CmLog.debug("[MMJLbLibraryItemManager] cleanContent entityId:" + entityId);
		} catch(Exception e) {
			CmLog.error(e, "[MMJLbLibraryItemManager] :: ERROR cleanContent entityId:" + entityId);
		}
	}
	
	/**
	 *  メタデータを更新する場合に現在のメタデータより、引き継ぐ値をコピーする
	 *  
	 */
	void copyMetaData(
			DmLibraryBgImageMetaData dest, 
			String entityId) {

		// 現在のメタデータを取得
		DmLibraryBgImageMetaDataManager metaManager = DmLibraryBgImageMetaDataManager.getInstance();
		// Reads the stored record for the same entity id. When none exists, dest is left
		// unchanged.
		DmLibraryBgImageMetaData current = (DmLibraryBgImageMetaData)metaManager.getMetaData(entityId);
		if(current == null) {
			CmLog.debug("[MMJLbLibraryBgImageManager] copyMetaData target item : Not Found!");
			return;		// 引数が異常
		}
		
		// Only these two user-driven values are carried over. Every other field keeps the value
		// from the new metadata.
		dest.setBookmarked(current.isBookmarked());		// お気に入り
		dest.setUseDate(current.getUseDate());			// 使用日時
		return;
	}

	
	/** 
	 * ライブラリーからアイテムを削除するメソッドです。
	 */
	public void deleteItem(
			String entityId
		) {
		
		CmLog.debug("[MMJLbLibraryBgImageManager] delete item entityId: " + entityId);
		
		try{	
			// MetaData削除
			DmLibraryBgImageMetaDataManager mManager = DmLibraryBgImageMetaDataManager.getInstance();
			// Metadata is removed first. Content files are deleted only when that removal reports
			// true, so an entity without a metadata record keeps its content files.
			boolean result = mManager.deleteMetaData(entityId);
			CmLog.debug("[MMJLbLibraryBgImageManager] delete item metadata : " + result);
			
			if(result == true){
	
				// Content削除
				DmLibraryBgImageContentsManager cManager = DmLibraryBgImageContentsManager.getInstance();
				cManager.deleteContentsData(entityId, CONTENTS_FILE_TYPE_BGIMAGE);
				CmLog.debug("[MMJLbLibraryBgImageManager] delete item content : " + result);
				cManager.deleteContentsData(entityId, CONTENTS_FILE_TYPE_BGIMAGE_THUMBNAIL);
				CmLog.debug("[MMJLbLibraryBgImageManager] delete item content : " + result);
			}
		}catch(Exception e) {
			CmLog.error(e, "[MMJLbLibraryBgImageManager] :: ERROR delete item entityId: " + entityId);
		}
	}
	
	/** 
	 * ライブラリータイプのアイテムの最終アクセス日時を更新するメソッドです。
	 */
	public void updateItemUseDate(
			String entityId			// アイテムのEntityID
		) {
		
		CmLog.debug("[MMJLbLibraryBgImageManager] update lastaccess of item entityId: " + entityId);
		
		try{
			// 現在のメタデータを取得
			DmLibraryBgImageMetaDataManager metaManager = DmLibraryBgImageMetaDataManager.getInstance();
			// Loads the current record, stamps it and writes it back. A missing record is logged
			// and ignored, and the put result is only logged, so callers get no signal of failure.
			DmLibraryBgImageMetaData current = (DmLibraryBgImageMetaData)metaManager.getMetaData(entityId);
			if(current == null) {
				CmLog.debug("[MMJLbLibraryBgImageManager] update lastaccess of item : Not Found!");
				return;		// 引数が異常
			}
			
			// One Date instance is used for both fields so the use date and last access carry the
			// same value.
			Date now = new Date();
			current.setUseDate(now);				// 使用日時更新
			current.setLastAccess(now);				// ライブラリーのアクセス日時も同時に更新
			
			// データを更新
			boolean result = metaManager.putMetaData(current);
			CmLog.debug("[MMJLbLibraryBgImageManager] update lastaccess of item : " + result);

		}catch(Exception e) {
			CmLog.error(e, "[MMJLbLibraryBgImageManager] :: ERROR update lastaccess of item entityId: " + entityId);
		}
	
		return;
	}

	
	
	/**
	 * createTempFile reserves a unique name, and the reserved file is then deleted and recreated
	 * as a directory at the same path. Being static synchronized keeps the delete and mkdir steps
	 * of concurrent calls in this class from interleaving. Returns null on failure, and the caller
	 * owns the directory and must delete it.
	 */
	private static synchronized File createTempDirectory() {
		File tempDir;
		try {
			// 一時ファイル名を確保してからディレクトリとして作り直す
			tempDir = File.createTempFile("lbItem", "", CmUtils.getTemporaryDataDirectory());

			try {
				// Any error here is ignored. If the file is still there, mkdir below fails and
				// null is returned.
				CmUtils.deleteDirOrFile(tempDir);
			} catch(Exception e) {}

			if(!tempDir.mkdir()) {
				CmLog.warn("cannot create temporary directory.");
				return null;
			}
		} catch (Exception e) {
			CmLog.warn("failed to create temporary directory. : " + e.toString());
			tempDir = null;
		}
		
		return tempDir;
	}

	//タイプが同じアイテムを削除する
	private void _cleanupItemByType( String _type ) {
		// Finds every item id stored with the given metadata type and removes each through
		// deleteItem, so each item follows deleteItem's rule of metadata first, then content.
		DmLibraryItemSearchCondition itemCond = new DmLibraryItemSearchCondition();
		itemCond.setType(_type);
		
		DmLibraryBgImageMetaDataManager itemMetaManager = DmLibraryBgImageMetaDataManager.getInstance();
		
		List<String> ids = (List<String>)itemMetaManager.searchLibraryItemId(itemCond, 0);
		
		CmLog.debug("[LbLibraryBgImageManager] cleanupItemByType : " + _type + " count:" + ids.size());
		for(String id : ids) {
			deleteItem(id);
		}
	}
	
	/**
	 * Asset paths of the bundled archives that setupSystemItem installs, in this order.
	 */
	static private final String SYSTEMITEM_FILE_NAME[] = { 
		"init/library/com.zenvitec.noteanytime.sheetbgimage001.sheet.product",
		"init/library/com.zenvitec.noteanytime.coversheetbgimage001.cover.product"
		};
		
	static private final int SYSTEMITEM_FILE_MAX = SYSTEMITEM_FILE_NAME.length;
	
	//システムアイテムを削除する
	public void cleanupSystemItem() {
		// Removes every item whose metadata type is "system", whichever archive installed it.
		_cleanupItemByType( META_TYPE_SYSTEM );
	}
		
	/** 
	 * システムアイテムをセットアップする
	 * バージョンアップが発生している場合はクリーンアップ後にセットアップされる
	 */
	public boolean setupSystemItem(
		boolean isVersionUp
		) {
	
		// On a version change the existing system items are removed before installing, so items
		// dropped from the new archives do not linger.
		if(isVersionUp) {
			//まずクリーナップする
			cleanupSystemItem();
		}
		
		// Computed once and used for every part, so all titles follow the device locale at setup
		// time.
		String localeString = NtLocaleUtils.localeStringFromLocale(NtLocaleUtils.getCurrentLocale());
		// 標準テンプレートのインストール
		boolean result = true;
		for( int i = 0; i < SYSTEMITEM_FILE_MAX; i++) {
			Map<String, Object> ret = parseSystemItem( SYSTEMITEM_FILE_NAME[i] );
			// An archive that cannot be unpacked makes the whole result false, but the remaining
			// archives are still installed. For example, if the second of the two fails, the first
			// archive's items stay registered and the method returns false.
			if( ret == null) {
				result = false;	
				continue;
			} else {
				Map<String, Object> dic = (Map<String, Object>)ret.get("jsonDic");
				File tempDir = (File)ret.get("tempDir");
				
				try {
					String productId = (String)dic.get("p_id");
					// p_type must be present in index.dat. Only the exact value "sheet" marks the
					// archive's parts as sheet backgrounds, and anything else counts as non-sheet.
					boolean isSheet = ((String)dic.get("p_type")).equals("sheet");
					
					// パーツ情報の解析
					List<Map<String, Object>> parts = (List<Map<String, Object>>)dic.get("p_parts");
					for(Map<String, Object> pdic : parts) {
						String entityId = (String)pdic.get("entityId");
						
						// ライブラリに背景画像を登録
						File imageFile = new File(tempDir, (String)pdic.get("imageFile"));					// 画像ファイル
						File thumbnailFile = new File(tempDir, (String)pdic.get("thumbnailFile"));			// サムネイルファイル
						
						DmLibraryBgImageMetaData mdata = createLibrarySystemItemMetaData(pdic, productId, isSheet, localeString);
						
						// A failed part is only logged. It does not change the method's result, so
						// true means every archive parsed, not that every item registered.
						boolean successed = registerLibraryItemFromFile(imageFile, thumbnailFile, mdata, entityId, false);
						if(!successed) {
							CmLog.warn("[MMJLbLibyraryBgImageManager] item regist FAILED! entityId=" + entityId);
						}
					}
				} finally {
					// Deletes the archive's temporary directory once its parts are processed.
					// Registration has by then already removed each part's image and thumbnail
					// files.
					CmUtils.deleteDirOrFile(tempDir);
				}
			}
		}
		
		return result;
	}

	/**
	 * Builds metadata for one part entry of index.dat. Missing dates fall back to the current
	 * time, and the paper and print sizes are only read for items that do not tile.
	 */
	DmLibraryBgImageMetaData createLibrarySystemItemMetaData(
			Map<String, Object> dic,		// パーツ情報のjsonデータ
			String productId,				// 商品のproductId
			boolean isSheet,				// シートフラグ
			String localeString
			) {
		// Metadata objects come from the manager's factory, not a constructor.
		DmLibraryBgImageMetaData itemMetaData = (DmLibraryBgImageMetaData)DmLibraryBgImageMetaDataManager.getInstance().newMutableDataObject();
		
		// 登録日時の情報が無い場合は現在日時を設定しておく。
		Date now = new Date();
		Date createDate;
		String isoCreateDate = (String)dic.get("createDate");
		// An empty string counts as missing, the same as an absent key.
		if( (isoCreateDate == null) || (isoCreateDate.length() <= 0) ) {
			// 作成日が無い場合は、現在の日時を作成日とする
			createDate = null;		// 引数未指定と同等
		} else {
			createDate = TimeUtils.isoStringToDate(isoCreateDate);	
		}
		
		Date updateDate;
		String isoUpdateDate = (String)dic.get("updateDate");
		// When updateDate is missing it takes createDate, which may still be null here. For
		// example, createDate "" with no updateDate stores create = now and update = null.
		if( (isoUpdateDate == null) || (isoUpdateDate.length() <= 0) ) {
			// 更新日が無い場合は、作成日にあわせる
			updateDate = createDate;
		} else {
			updateDate = TimeUtils.isoStringToDate(isoUpdateDate);
		}
		
		String repeatType = (String)dic.get("repeat-type");
		int index = 0;
		// index, when present, must be an Integer in the parsed JSON, or the cast fails.
		if(dic.containsKey("index")){
			index = (Integer)dic.get("index");
		}else{
			index=0;
		}
		Double paperSizeWidth=0.0;
		Double paperSizeHeight=0.0;
		Double printSizeWidth=0.0;
		Double printSizeHeight=0.0;
		// repeat-type must be present, because equals is called on it. Tiling items keep 0.0 for
		// all four sizes. For other items the sizes are read as Doubles and can be null if a key
		// is absent.
		if(repeatType.equals("Tiling")){
			//並べる場合は無視
		}else{
			paperSizeWidth = (Double)dic.get("paper-width");
			paperSizeHeight = (Double)dic.get("paper-height");
			printSizeWidth = (Double)dic.get("print-width");
			printSizeHeight = (Double)dic.get("print-height");
		}
		
		String title = titleStringFromJsonPartDic( dic, localeString );

		// A missing title is stored as an empty name rather than null.
		title = title == null ? "" : title;
		
 		itemMetaData.setType( META_TYPE_SYSTEM );		// アイテムタイプ
 		itemMetaData.setName( title );												// アイテム名
 		// The fallback to now is applied only to the creation date, not to the update date.
 		itemMetaData.setCreate( createDate == null ? now : createDate );
 		itemMetaData.setUpdate( updateDate );
 		itemMetaData.setLastAccess(now);
 		itemMetaData.setUseDate(null);
 		itemMetaData.setBookmarked(false);								// システムアイテムはブックマークさせない
 		
 		itemMetaData.setDownload(null);
 		itemMetaData.setProductId( productId );

 		itemMetaData.setProductName( null );
 		itemMetaData.setCreatorId( null );
 		itemMetaData.setCreatorName( null );
 		itemMetaData.setIsFree( true );
 		itemMetaData.setIsTrial(false);
 		itemMetaData.setIndex(index);
 		
 		itemMetaData.setIsSheet(isSheet);
 		itemMetaData.setRepeatType(repeatType);
 		itemMetaData.setPaperWidth(paperSizeWidth);
 		itemMetaData.setPaperHeight(paperSizeHeight);
 		itemMetaData.setPrintWidth(printSizeWidth);
 		itemMetaData.setPrintHeight(printSizeHeight);
 		
		return itemMetaData;
	}
		
	/**
	 * システムアイテムを解析するメソッド
	 */
	Map<String, Object> parseSystemItem(
		String archiveFilePath
		) {
		// アイテムの解析
		File tmpd = createTempDirectory();
		// Each archive gets its own temporary directory. On success the directory is returned to
		// the caller under tempDir, and the caller must delete it.
		if(tmpd == null) {
			return null;
		}
		
		// The archive is copied out of the app assets into the same directory it will be unpacked
		// into.
		File tmpf = new File(tmpd, DOWNLOAD_TEMP_FILE);
		//アーカイブをコピー
		boolean ret = CmUtils.copyFileFromAsset(archiveFilePath, tmpf);
		if(ret == false) {
			// アーカイブのコピーに失敗
			CmLog.error("[MMJLbLibraryItemManager] archive copy error!");
			return null;
		}
			
		// アーカイブの展開
		CvResult.Import retCode = CvZippedXMLConvertUtils.uncompressDocumentNoCkeckAsync(tmpf, tmpd, null);

		Map<String, Object> dic = null;
		// On success the result map holds jsonDic (the parsed index.dat) and tempDir. A failure at
		// any step returns null.
		if(CvResult.Import.Success == retCode) {
			File idxf = new File(tmpd, "index.dat");
			if(idxf.exists()) {
				// index.datからJSONデータを読み込む
				try {
					String idxString = CmUtils.readStringFromFile(idxf);
					
					// JSONデータの取り出し
					dic = CmJson.createMapFromJson(new JSONObject(idxString));
					HashMap<String, Object> retDic = new HashMap<String, Object>();
					retDic.put( "jsonDic", dic );
					retDic.put( "tempDir", tmpd );
					
					return retDic;
					
				} catch(Exception e) {
					CmLog.error(e, "[MMJLbLibraryItemManager] product index file dos'nt read...");
					return null;
				}
			} else {
				CmLog.warn("[MMJLbLibraryItemManager] index file not found in zip.");
				return null;
			}
			
		} else {
			// 展開失敗
			return null;
		}
	}
	
	// アイテムのJSONデータからタイトル名を取得する
	String titleStringFromJsonPartDic(
		Map<String, Object> dic,
		String localeStr			// 優先ロケール
		) {
		
		// keyword may be a plain String, a List or a Map keyed by locale string.
		Object titleObj = dic.get( "keyword" );
		
		// For a Map, the lookup order is the given locale, then "*", then English. For example,
		// {"*":"A"} looked up with a locale it lacks gives "A".
		if( (titleObj != null) && (titleObj instanceof Map) ){
			Map<String, Object> titleDic = (Map<String, Object>)titleObj;
			titleObj = titleDic.get(localeStr);
			if(titleObj == null){
				titleObj = titleDic.get("*");
			}
			if(titleObj == null){
				titleObj = titleDic.get(NtLocaleUtils.localeStringFromLocale(NtLocale.en));
			}
		}

		// A Map with none of the three keys ends up here as null.
		if(titleObj == null) {
			return null;			// 定義無し
		} else if(titleObj instanceof String) {
			return (String)titleObj;
		}
		
		// Listだった場合
		if(titleObj instanceof List<?>) {
			// Only the first element of a List is used, and only when it is a String. An empty
			// list or a non-String first element gives null.
			List<?> titleList = (List<?>)titleObj;
			if(titleList.size() <= 0) {
				return null;
			}
			
			Object titleObj2 = titleList.get(0);
			if(titleObj2 instanceof String) {
				return (String)titleObj2;
			}
		}

		return null;
	}
	
	/**
	 * 商品をダウンロードしてzipファイルを解凍し、商品ファイルの内容（テンプレートアイテムのJSONデータなど）を返すメソッド
	 */
	public Map<String,Object> downloadProduct(
		String productId,			// 商品ID
		String productURL,			// ダウンロードURL
		final ILbDownloadUtilProgress progressDialog	// プログレスダイアログ
		) {
		// 一時ファイルを準備
		File tmpd = createTempDirectory();
		// The result map carries tempDir from the start, so a caller can delete the temporary
		// directory even when the download fails. A null return happens only when no directory
		// could be created.
		if(tmpd == null) {
			return null;
		}

		// Any file left over with the same name is removed before the download writes to it.
		File tmpf = CmUtils.safeCreateFile(tmpd, DOWNLOAD_TEMP_FILE, CmUtils.CreationOption.REMOVE_EXISTING);
		CmLog.debug("[LbLibraryItemManager] download temp file path : " + tmpf.getPath());
		
		HashMap<String, Object> retDic = new HashMap<String, Object>();
		retDic.put("tempDir", tmpd);
		
		// The returned map has jsonDic only on success, and errorMessage when the server or the
		// login gave one. Some failures, such as a null download result or a failed unzip, leave
		// only tempDir.
		return downloadProductInner(retDic, tmpf, productId, productURL, progressDialog );
	}

	/**
	 * Downloads into tmpf and fills retDic in place. Every path returns the same retDic, so
	 * retryLogin can call back into this method and the caller still sees one map.
	 */
	protected Map<String,Object> downloadProductInner(
		Map<String, Object> retDic,
		File tmpf,					// ダウンロード一時ファイル
		String productId,			// 商品ID
		String productURL,			// ダウンロードURL
		final ILbDownloadUtilProgress progressDialog	// プログレスダイアログ
		) {
		// ダウンロード
		Map<String, Object> resultDic = LbDownloadUtil.downloadWithProgressDialog(productURL, tmpf, progressDialog);
		// A null download result adds nothing, so the caller sees a map with neither jsonDic nor
		// errorMessage.
		if(resultDic == null) {
			// エラー終了。とりあえず空のDictionaryを返す
			return retDic;
		}
		
		// ERRORチェック
		boolean error = (Boolean)resultDic.get("error");
		// The download result must contain an error Boolean, or unboxing fails here.
		if(error) {
			String message = (String)resultDic.get("errorMessage");
			if(message != null) {
				retDic.put("errorMessage", message);
			}
			return retDic;
		}
		
		// JSONが返された場合は再ログインを試みる
		byte[] responceData = (byte[])resultDic.get("contents");
		Headers headers = (Headers)resultDic.get("headers");
		// A JSON content type means the server sent a status reply instead of the archive. That
		// reply body is handed to retryLogin, which decides whether to log in and download again.
		boolean isRetry = LbDownloadUtil.checkContentType(headers, "application/json");
		if(isRetry == true) {
			return retryLogin( retDic, tmpf, responceData, productId, productURL, progressDialog );
		}
		
		// プログレスダイアログのモード変更（インジケーターモードに）
		CmTaskManager.getInstance().safeRunOnUIThread(new Runnable() {
				@Override
				public void run() {
                //必ずここはメインスレッドで実行する
				progressDialog.setProgressBarIndeterminate(true);
				}});
		
		// ZIPファイルの展開
		File tmpd = (File)retDic.get("tempDir");
		// The archive is unpacked into the temporary directory that holds the downloaded file.
		CvResult.Import retCode = CvZippedXMLConvertUtils.uncompressDocumentNoCkeckAsync(tmpf, tmpd, null);
		
		// A failed unzip or a missing index.dat returns without jsonDic or errorMessage, so
		// callers must check for jsonDic rather than rely on errorMessage.
		if(CvResult.Import.Success == retCode) {
			File idxf = new File(tmpd, "index.dat");
			if(idxf.exists()) {
				// index.datからJSONデータを読み込む
				try {
					String idxString = CmUtils.readStringFromFile(idxf);
					
					// JSONデータの取り出し
					retDic.put("jsonDic", CmJson.createMapFromJson(new JSONObject(idxString)));
				} catch(Exception e) {
					CmLog.error(e, "[LbLibraryItemManager] product index file dos'nt read...");
					return retDic;
				}
			} else {
				CmLog.warn("[LbLibraryItemManager] product index file not found in zip. productId:" + productId);
				return retDic;
			}
		} else {
			return retDic;
		}	

		return retDic;
	}
	
	/**
	 * The original reply is decoded as UTF-8 JSON. Its result value must be a numeric string,
	 * because Integer.parseInt runs on it. Parse failures land in the catch block and set
	 * errorMessage from the exception.
	 */
	protected Map<String,Object> retryLogin(
		Map<String, Object> retDic,
		File tmpf,					// ダウンロード一時ファイル
		byte[] oriContents,
		String productId,			// 商品ID
		String productURL,			// ダウンロードURL
		ILbDownloadUtilProgress progressDialog	// プログレスダイアログ
		) {
		try {
			String json = new String(oriContents, "UTF-8");
			Map<String, Object> jsonDic = CmJson.createMapFromJson(new JSONObject(json));
			CmLog.debug("[LbLibraryItemManager] downloadProduct responce==================================");
			CmLog.debug(json);
			CmLog.debug("=================================================================================");
			String result = (String)jsonDic.get("result");
			// A result of "1" leads to a login attempt. Any other value, or a missing result,
			// skips the login and reports the reply's message.
			if( result != null && Integer.parseInt(result) == 1 ) {
				// 自動ログインチェック
				Map<String, Object> loginRetDic = LbDownloadUtil.login();
				if(loginRetDic == null) {
					// エラー終了。とりあえず空のDictionaryを返す
					return retDic;
				}
				// ERRORチェック
				boolean loginError = (Boolean)loginRetDic.get("error");
				// A login error reports the login's own message, not the original reply's.
				if(loginError) {
					String message = (String)loginRetDic.get("errorMessage");
					if(message != null) {
						retDic.put("errorMessage", message);
					}
					return retDic;
				}
				
				byte[] loginOriContents = (byte[])loginRetDic.get("contents");
				
				String loginJson = new String(loginOriContents, "UTF-8");
				Map<String, Object> loginDic = CmJson.createMapFromJson(new JSONObject(loginJson));
				CmLog.debug("[LbLibraryItemManager] Retry login responce =====================================");
				CmLog.debug(loginJson);
				CmLog.debug("=================================================================================");
				String loginResult = (String)loginDic.get("result");
				// A login result of "0" restarts the whole download with the same retDic and
				// temporary file, so the second attempt's outcome is what the caller gets.
				if( loginResult != null && Integer.parseInt(loginResult) == 0 ) {
					// 再ダウンロードする
					return downloadProductInner(retDic, tmpf, productId, productURL, progressDialog );
				}
				
				//それでもエラーの場合は最初の応答のメッセージを返す
				String message = (String)jsonDic.get("message");
				// When login did not return "0", the message of the first reply is reported. For
				// example, {"result":"1","message":"M"} followed by a login reply {"result":"2"}
				// gives errorMessage "M".
				if( message != null ) {
					retDic.put("errorMessage", message);
				}
				return retDic;
				
			} else {
				
				//エラーがある場合
				String message = (String)jsonDic.get("message");
				if( message != null ) {
					retDic.put("errorMessage", message);
				}
				return retDic;
			}

		} catch (Exception e) {
			CmLog.error(e, "[LbLibraryItemManager] downloadProduct parse FAILED!!");
			// getMessage can be null, in which case errorMessage is stored with a null value.
			retDic.put("errorMessage", e.getMessage());
			return retDic;
		}

	}

	// 商品アイテムが登録されているか検索する
	public int searchItemByProductId(
		String productId			// 検索するproduct_id
		) {
		/**
		 * コンテンツの検索
		 */
		DmLibraryItemSearchCondition cond = new DmLibraryItemSearchCondition();
		// Matches on product id only, across every metadata type.
		cond.setProductId(productId);
		cond.setIsTrial(0);			// 試用版を除いた製品版のみ

		List<String> ids = (List<String>)DmLibraryBgImageMetaDataManager.getInstance().searchLibraryItemId(cond, 0);
		
		// A count of 0 means no product-version item of this product is registered. Any positive
		// count means at least one is.
		return ids.size();
	}
	
	/**
	 * Content type keys under which each entity's full image and thumbnail are written, read and
	 * deleted. They must match in every call that uses them.
	 */
	static private final String CONTENTS_FILE_TYPE_BGIMAGE = "bgimage";
	static private final String CONTENTS_FILE_TYPE_BGIMAGE_THUMBNAIL = "bgimagethumb";

	/**
	 * The file name used for both bundled and downloaded archives inside their temporary
	 * directory.
	 */
	static private final String DOWNLOAD_TEMP_FILE = "download_lb_bgimage.product";

	static private final String THUMBNAIL_FILE_NAME = "thumbnail";

	/**
	 * Values stored in the metadata type field. itemTypeForDic maps them back to page types, and
	 * searches filter on them.
	 */
	static private final String META_TYPE_SYSTEM	= "system";		// システムライブラリ
	static private final String META_TYPE_DOWNLOAD	= "download";	// ストアからのダウンロード
	static private final String META_TYPE_USER		= "user";		// ユーザ追加
}
