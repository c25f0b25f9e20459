/*
 * Eager singleton managing the library item thumbnail cache through a DmCacheContext of its own
 * type.
 */
package com.zenvitec.dm.impl.contents;

import com.zenvitec.dm.fw.contents.DmCacheContext;
import com.zenvitec.dm.fw.contents.DmCacheManagerBaseAbstract;

/**
 * ライブラリアイテムのサムネイルキャッシュを管理するクラス
 */
public class DmLibraryItemThumbnailsCacheManager extends DmCacheManagerBaseAbstract {

	/**
	 * Type name of this cache area, passed to the DmCacheContext that the singleton is built with.
	 */
	static public final String CONTENTS_FILE_TYPE = "library_item_thumbnails";

	/**
	 * シングルトンインスタンス
	 */
	static private DmLibraryItemThumbnailsCacheManager _instance = new DmLibraryItemThumbnailsCacheManager(new DmCacheContext(CONTENTS_FILE_TYPE));

	/**
	 * コンストラクタ
	 * @param context ContentsManagerContext
	 */
	protected DmLibraryItemThumbnailsCacheManager(DmCacheContext context) {
		// Protected, so subclasses can supply another context; outside code uses getInstance.
		super(context);
	}

	/**
	 * Returns the one instance made during class loading.
	 */
	static public DmLibraryItemThumbnailsCacheManager getInstance(){
		return _instance;
	}
}
