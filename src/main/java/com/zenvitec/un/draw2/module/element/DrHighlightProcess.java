package com.zenvitec.un.draw2.module.element;

/**
 * What a highlight pass does to an element's highlight.
 */
public enum DrHighlightProcess {
	/** 処理なし */
	NONE,
	/** ハイライトを付ける */
	ADD,
	/** ハイライトを外す */
	REMOVE,
	/** ハイライトを描き直す */
	REPAINT,
	/** 編集中のハイライト */
	EDIT,
}
