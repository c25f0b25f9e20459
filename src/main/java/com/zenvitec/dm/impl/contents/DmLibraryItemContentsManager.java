/*
 * Eager singleton managing library item contents.
 */
package com.zenvitec.dm.impl.contents;

import com.zenvitec.dm.fw.contents.DmContentsContext;
import com.zenvitec.dm.fw.contents.DmContentsManagerBaseAbstract;

/**
 * ライブラリアイテムのコンテンツ (実体ファイル) を管理するクラス
 */
public class DmLibraryItemContentsManager extends DmContentsManagerBaseAbstract {

	/**
	 * Passed as the contents type name to the singleton's DmContentsContext.
	 */
	public static final String CONTENTS_TYPE_LIBRARY_ITEM = "library_item";

	/**
	 * シングルトンインスタンス
	 */
	static private DmLibraryItemContentsManager _instance = new DmLibraryItemContentsManager(new DmContentsContext(CONTENTS_TYPE_LIBRARY_ITEM));

	/**
	 * コンストラクタ
	 * @param context ContentsManagerContext
	 */
	protected DmLibraryItemContentsManager(DmContentsContext context) {
		super(context);
	}

	/**
	 * Building the instance at class load fetches the contents database helper, so the pool must
	 * be ready by then.
	 */
	static public DmLibraryItemContentsManager getInstance(){
		return _instance;
	}
}
