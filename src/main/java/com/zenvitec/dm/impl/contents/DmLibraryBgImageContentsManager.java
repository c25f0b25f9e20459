/*
 * Eager singleton managing library background image contents.
 */
package com.zenvitec.dm.impl.contents;

import com.zenvitec.dm.fw.contents.DmContentsContext;
import com.zenvitec.dm.fw.contents.DmContentsManagerBaseAbstract;

/**
 * ライブラリ背景画像のコンテンツ (実体ファイル) を管理するクラス
 */
public class DmLibraryBgImageContentsManager extends DmContentsManagerBaseAbstract {

	/**
	 * Contents type name handed to the DmContentsContext that the singleton is built with.
	 */
	public static final String CONTENTS_TYPE_LIBRARY_BGIMAGE = "library_bgimage";

	/**
	 * シングルトンインスタンス
	 */
	static private DmLibraryBgImageContentsManager _instance = new DmLibraryBgImageContentsManager(new DmContentsContext(CONTENTS_TYPE_LIBRARY_BGIMAGE));

	/**
	 * コンストラクタ
	 * @param context ContentsManagerContext
	 */
	protected DmLibraryBgImageContentsManager(DmContentsContext context) {
		super(context);
	}

	/**
	 * Class loading builds the instance and fetches the contents database helper, so the pool must
	 * be ready first.
	 */
	static public DmLibraryBgImageContentsManager getInstance(){
		return _instance;
	}
}
