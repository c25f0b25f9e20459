/*
 * Stores, finds, copies and deletes thumbnail images for documents and templates in a file cache,
 * using the write, path, copy and delete helpers of DmCacheManagerBaseAbstract under the cache
 * type "thumbnails". Each entity has one icon image named iconthmb and a numbered run of page
 * images named pagethmb.1, pagethmb.2 and so on. Saving page images also writes the page count and
 * a creation time into the entity's DmDocumentContentsMetaData. The path lookups read that count
 * back to decide which page numbers to check, and they return null when the entity has no
 * metadata.
 */
package com.zenvitec.dm.impl.contents;

import com.zenvitec.cm.Blob;
import com.zenvitec.dm.fw.DmUtils;
import com.zenvitec.dm.fw.contents.DmCacheContext;
import com.zenvitec.dm.fw.contents.DmCacheManagerBaseAbstract;
import com.zenvitec.dm.impl.metadata.DmDocumentContentsMetaDataManager;
import com.zenvitec.dm.impl.metadata.entity.DmDocumentContentsMetaData;

import java.io.File;
import java.io.FilenameFilter;
import java.util.ArrayList;

/**
 * 文書・テンプレートのサムネイルキャッシュを管理するクラス
 */
public class DmDocumentThumbnailsCacheManager extends DmCacheManagerBaseAbstract {

	/**
	 * Cache type given to DmCacheContext when the shared instance is built.
	 */
	static public final String CONTENTS_FILE_TYPE = "thumbnails";

	/**
	 * Icon images use this fixed name; page images use PAGE_THUMBNAIL_FILE_NAME_PRE plus "." plus
	 * a page number starting at 1, e.g. pagethmb.1 for the first page.
	 */
	static public final String ICON_THUMBNAIL_FILE_NAME = "iconthmb";
	static public final String PAGE_THUMBNAIL_FILE_NAME_PRE = "pagethmb";


	/**
	 * シングルトンインスタンス
	 */
	static private DmDocumentThumbnailsCacheManager _instance = new DmDocumentThumbnailsCacheManager(new DmCacheContext(CONTENTS_FILE_TYPE));

	/**
	 * コンストラクタ
	 * @param context ContentsManagerContext
	 */
	protected DmDocumentThumbnailsCacheManager(DmCacheContext context) {
		super(context);
	}

	/**
	 * Returns the one instance created when the class is loaded.
	 */
	static public DmDocumentThumbnailsCacheManager getInstance(){
		return _instance;
	}
	


	/*
	 * アイコンサムネイルの操作
	 */
	/**
	 * アイコンサムネイル画像を保存
	 * @param data 保存するデータ
	 * @param entityId 文書ID
	 * @return true：成功
	 */
	public boolean saveIconThumbnail(byte[] data, String entityId) {
		boolean isSuccess = writeCacheDataFromData(data, entityId, ICON_THUMBNAIL_FILE_NAME);
		
		return isSuccess;
	}
	
	/**
	 * アイコンサムネイル画像を保存
	 * @param blob 保存するBlob
	 * @param entityId 文書ID
	 * @return true：成功
	 */
	public boolean saveIconThumbnailFromBlob(Blob blob, String entityId) {
		// A null blob throws NullPointerException here, whereas the list savers skip null entries.
		return saveIconThumbnail(blob.getData(), entityId);
	}
	
	/**
	 * アイコンサムネイル画像のパスを取得
	 * @param entityId 文書ID
	 * @return パス
	 */
	public String getIconThumbnailPath(String entityId) {
		return getCacheFilePath(entityId, ICON_THUMBNAIL_FILE_NAME);
	}
	
	/**
	 * アイコンサムネイルが存在するかどうかを判断
	 * @param entityId 文書ID
	 * @return
	 * 		true 存在する
	 * 		false 存在しない
	 */
	public boolean isExistsIconThumbnailFile(String entityId){
		// Existence is checked on the file at the path the base class builds for the icon name.
		String path = getIconThumbnailPath(entityId);
		File file = new File(path);
		
		return file.exists();
	}

	/**
	 * アイコンサムネイル画像を削除
	 * @param entityId 文書ID
	 * @return true：成功
	 */
	public boolean deleteIconThumbnail(String entityId) {
		return deleteCacheData(entityId, ICON_THUMBNAIL_FILE_NAME);
	}
	
	/**
	 * アイコンサムネイル画像をコピー
	 * @param fromEntityId コピー元の文書ID
	 * @param toEntityId コピー先の文書ID
	 * @return true：成功
	 */
	public boolean copyIconThumbnail(String fromEntityId, String toEntityId) {
		return copyCacheData(fromEntityId, ICON_THUMBNAIL_FILE_NAME, toEntityId, ICON_THUMBNAIL_FILE_NAME);
	}
	
	
	/*
	 * 全てのページサムネイルの操作
	 */
	/**
	 * ページサムネイル画像を保存
	 * @param dataList 保存するデータ（byte[]のリスト）
	 * @param entityId 文書ID
	 * @return true：成功
	 */
	public boolean savePageThumbnailFromList(ArrayList<byte[]> dataList, String entityId) {
		// A null list fails at once without touching metadata; an empty list writes no images but
		// still records a page count of 0.
		if (dataList == null) return false;
		
		// cnt is both the 1-based page number and the final page count; it advances before the
		// null check so a null entry keeps its slot, e.g. [a, null, b] writes pagethmb.1 and
		// pagethmb.3 and records a count of 3.
		int cnt = 0;
		for (byte[] data : dataList) {
			cnt++;
			if (data == null) {
				continue;
			}
			boolean isSuccess = writeCacheDataFromData(data, entityId, PAGE_THUMBNAIL_FILE_NAME_PRE + "." + cnt);
			// The first failed write returns false at once; images already written stay on disk
			// and the metadata is not updated.
			if (isSuccess == false) return false;
		}
		
		DmDocumentContentsMetaDataManager mgr = DmDocumentContentsMetaDataManager.getInstance();
		// Reuses the entity's existing metadata record if there is one, otherwise creates one
		// keyed by entityId, so other stored fields are kept.
		DmDocumentContentsMetaData meta = (DmDocumentContentsMetaData) mgr.getMetaData(entityId);
		if (meta == null) {
			meta = (DmDocumentContentsMetaData) mgr.newMutableDataObject();
			meta.setEntityId(entityId);
		}
		meta.setPageThumbnailsCount(cnt);
		// Records the current time as the page thumbnail creation time, passed through DmUtils'
		// numeric date form.
		meta.setPageThumbnailsCreate(DmUtils.dateFromNumber(DmUtils.nowDateAsNumber()));
		mgr.putMetaData(meta);
		
		return true;
	}
	
	/**
	 * ページサムネイル画像を保存
	 * @param blobList 保存するBlobのリスト
	 * @param entityId 文書ID
	 * @return true：成功
	 */
	public boolean savePageThumbnailFromBlobList(ArrayList<Blob> blobList, String entityId) {
		// Same flow as savePageThumbnailFromList; a null Blob and a Blob with null data each still
		// use up a page number, leaving a gap.
		if (blobList == null) return false;
		
		int cnt = 0;
		for (Blob blob : blobList) {
			cnt++;
			if (blob == null) {
				continue;
			}
			
			byte[] data = blob.getData();
			if (data == null) {
				continue;
			}
			boolean isSuccess = writeCacheDataFromData(data, entityId, PAGE_THUMBNAIL_FILE_NAME_PRE + "." + cnt);
			if (isSuccess == false) return false;
		}
		
		DmDocumentContentsMetaDataManager mgr = DmDocumentContentsMetaDataManager.getInstance();
		DmDocumentContentsMetaData meta = (DmDocumentContentsMetaData) mgr.getMetaData(entityId);
		if (meta == null) {
			meta = (DmDocumentContentsMetaData) mgr.newMutableDataObject();
			meta.setEntityId(entityId);
		}
		meta.setPageThumbnailsCount(cnt);
		meta.setPageThumbnailsCreate(DmUtils.dateFromNumber(DmUtils.nowDateAsNumber()));
		mgr.putMetaData(meta);
		
		return true;
	}

	/**
	 * 全てのページサムネイル画像のパスを取得
	 * @param entityId 文書ID
	 * @return パスのリスト
	 */
	public ArrayList<String> getThumbnailsPath(String entityId) {
		DmDocumentContentsMetaDataManager mgr = DmDocumentContentsMetaDataManager.getInstance();
		DmDocumentContentsMetaData meta = (DmDocumentContentsMetaData) mgr.getMetaData(entityId);
		// Without metadata there is no page count, so the result is null rather than an empty
		// list.
		if (meta == null) return null;
		
		int count = meta.getPageThumbnailsCount();
		ArrayList<String> pathList = new ArrayList<String>(count);
		// Builds exactly count entries for pages 1..count, so list index i-1 matches page i; a
		// page without a path or file gets null in its slot.
		for (int i = 1; i < count + 1; i++ ) {
			String fileName = PAGE_THUMBNAIL_FILE_NAME_PRE + "." + i;
			String path = getCacheFilePath(entityId, fileName);
			// 追加
			if (path != null & existsCacheData(entityId, fileName)) {
				pathList.add(path);
			} else {
				// パスが取得できない、またはファイルが存在しない場合はnullを追加
				pathList.add(null);
			}
		}
		
		return pathList;
	}
	
	/**
	 * 指定したページのページサムネイル画像のパスを取得
	 * @param entityId 文書ID
	 * @param position ページ位置（0始まり）
	 * @return パス
	 */
	public String getThumbnailsPath(String entityId, int position){
		DmDocumentContentsMetaDataManager mgr = DmDocumentContentsMetaDataManager.getInstance();
		DmDocumentContentsMetaData meta = (DmDocumentContentsMetaData) mgr.getMetaData(entityId);
		if (meta == null) return null;
		
		String path = null;
		// position is 0-based while file numbers are 1-based: position 2 maps to pagethmb.3 and
		// needs a recorded count of at least 3.
		if ((0 <= position) && (meta.getPageThumbnailsCount() > position)){
			// 指定したページが存在する
			String fileName = PAGE_THUMBNAIL_FILE_NAME_PRE + "." + (position + 1);
			path = getCacheFilePath(entityId, fileName);
			
			if (path != null && existsCacheData(entityId, fileName)) {
				return path;
			}
		}
		return null;
	}

	/**
	 * 全てのページサムネイル画像を削除
	 * @param entityId 文書ID
	 * @return true：成功
	 */
	public boolean deletePageThumbnails(String entityId) {
		// An entity with no cache directory has nothing to delete, which counts as success.
		File dir = getCacheDir(entityId);
		if (dir.exists() == false) return true;

		File[] list = dir.listFiles(new FilenameFilter() {
			public boolean accept(File outDir, String name) {
				// Matches every file whose name starts with the page prefix, so the icon file
				// iconthmb is left alone.
				return name.startsWith(PAGE_THUMBNAIL_FILE_NAME_PRE);
			}
		});

		for(File file : list){
			String name = file.getName();
			deleteCacheData(entityId, name.substring(0, name.lastIndexOf(".")));
		}
		return true;
	}
	
	
	/**
	 * 全てのページサムネイル画像をコピー
	 * <p>コピー先のサムネイル画像は削除される</p>
	 * @param fromEntityId コピー元の文書ID
	 * @param toEntityId コピー先の文書ID
	 * @return true：成功
	 */
	public boolean copyPageThumbnails(String fromEntityId, String toEntityId) {
		// The target's page images are removed before copying, so none from its previous set
		// remain.
		boolean res = deletePageThumbnails(toEntityId);
		if (res == false) return false;
		
		File dir = getCacheDir(fromEntityId);
		// A source with no cache directory returns false, after the target's page images have
		// already been removed.
		if (dir.exists() == false) return false;

		File toDir = getCacheDir(toEntityId);
		// Makes sure the target directory exists before any copy.
		if (toDir.exists() == false) toDir.mkdirs();
		
		File[] list = dir.listFiles();
		
		// Files are copied by sequence number, not by their listed names: with three matching
		// files, pagethmb.1, pagethmb.2 and pagethmb.3 are copied, whatever order listFiles
		// returns them in.
		int cnt = 1;
		for(File file : list){
			String name = file.getName();
			// Non-page files such as the icon are neither copied nor counted in cnt.
			if (name.startsWith(PAGE_THUMBNAIL_FILE_NAME_PRE) == false) continue;
			
			String fileName = PAGE_THUMBNAIL_FILE_NAME_PRE + "." + cnt;
			copyCacheData(fromEntityId, fileName, toEntityId, fileName);
			cnt++;
		}
		
		return true;
	}


}
