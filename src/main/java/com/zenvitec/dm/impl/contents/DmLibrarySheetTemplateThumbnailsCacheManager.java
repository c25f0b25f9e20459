/*
 * Eager singleton managing the sheet template thumbnail cache through a DmCacheContext of its own
 * type. Its behaviour comes from DmCacheManagerBaseAbstract.
 */
package com.zenvitec.dm.impl.contents;

import com.zenvitec.dm.fw.contents.DmCacheContext;
import com.zenvitec.dm.fw.contents.DmCacheManagerBaseAbstract;

/**
 * 用紙テンプレートのサムネイルキャッシュを管理するクラス
 */
public class DmLibrarySheetTemplateThumbnailsCacheManager extends DmCacheManagerBaseAbstract {

	/**
	 * Type name of this cache area, passed to the DmCacheContext that the singleton is built with.
	 */
	static public final String CONTENTS_FILE_TYPE = "library_sheettemplate_thumbnails";

	/**
	 * シングルトンインスタンス
	 */
	static private DmLibrarySheetTemplateThumbnailsCacheManager _instance = new DmLibrarySheetTemplateThumbnailsCacheManager(new DmCacheContext(CONTENTS_FILE_TYPE));

	/**
	 * コンストラクタ
	 * @param context ContentsManagerContext
	 */
	protected DmLibrarySheetTemplateThumbnailsCacheManager(DmCacheContext context) {
		// Protected, so subclasses can supply another context; outside code uses getInstance.
		super(context);
	}

	/**
	 * Returns the one instance made during class loading.
	 */
	static public DmLibrarySheetTemplateThumbnailsCacheManager getInstance(){
		return _instance;
	}
}
