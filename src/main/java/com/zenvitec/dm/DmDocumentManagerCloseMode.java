package com.zenvitec.dm;

/**
 * 文書エディタを閉じるときの扱い
 */
public enum DmDocumentManagerCloseMode {
	/** 変更を保存して閉じる */
	Save,
	/** 変更を捨てて閉じる */
	Discard,
}
