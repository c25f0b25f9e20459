/*
 * Eager singleton that manages document contents through a DmContentsContext for the document
 * contents type.
 */
package com.zenvitec.dm.impl.contents;

import com.zenvitec.dm.fw.contents.DmContentsContext;
import com.zenvitec.dm.fw.contents.DmContentsManagerBaseAbstract;

/**
 * 文書のコンテンツ (実体ファイル) を管理するクラス
 */
public class DmDocumentContentsManager extends DmContentsManagerBaseAbstract {

	public static final String CONTENTS_TYPE_DOCUMENT = "document";

	/**
	 * シングルトンインスタンス
	 */
	static private DmDocumentContentsManager _instance = new DmDocumentContentsManager(new DmContentsContext(CONTENTS_TYPE_DOCUMENT));

	/**
	 * コンストラクタ
	 * @param context ContentsManagerContext
	 */
	protected DmDocumentContentsManager(DmContentsContext context) {
		super(context);
	}

	/**
	 * The instance is built when the class loads, and building it fetches the contents database
	 * helper, so the pool must be ready by then.
	 */
	static public DmDocumentContentsManager getInstance(){
		return _instance;
	}
}
