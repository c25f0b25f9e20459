/*
 * Eager singleton managing the thumbnail cache of document templates through a DmCacheContext of
 * its own type. All cache behaviour comes from DmCacheManagerBaseAbstract.
 */
package com.zenvitec.dm.impl.contents;

import com.zenvitec.dm.fw.contents.DmCacheContext;
import com.zenvitec.dm.fw.contents.DmCacheManagerBaseAbstract;

/**
 * ノートスタイル(文書テンプレート)のサムネイルキャッシュを管理するクラス
 */
public class DmLibraryDocumentTemplateThumbnailsCacheManager extends DmCacheManagerBaseAbstract {

	/**
	 * Type name of this cache area, passed to the DmCacheContext that the singleton is built with.
	 */
	static public final String CONTENTS_FILE_TYPE = "library_documenttemplate_thumbnails";

	/**
	 * シングルトンインスタンス
	 */
	static private DmLibraryDocumentTemplateThumbnailsCacheManager _instance = new DmLibraryDocumentTemplateThumbnailsCacheManager(new DmCacheContext(CONTENTS_FILE_TYPE));

	/**
	 * コンストラクタ
	 * @param context ContentsManagerContext
	 */
	protected DmLibraryDocumentTemplateThumbnailsCacheManager(DmCacheContext context) {
		// Protected, so subclasses can build a manager with another context; outside code uses
		// getInstance.
		super(context);
	}

	/**
	 * Returns the one instance made during class loading.
	 */
	static public DmLibraryDocumentTemplateThumbnailsCacheManager getInstance(){
		return _instance;
	}
}
