package com.zenvitec.dm.fw.metadata;

/**
 * 文書検索の対象種別
 */
public enum DmSearchDocumentType {
	/** 文書とテンプレートの両方 */
	SearchAllType,
	/** 文書のみ */
	SearchDocument,
	/** テンプレートのみ */
	SearchTemplate,
}
