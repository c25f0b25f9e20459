package com.zenvitec.dm;

/**
 * 同期するライブラリの種別
 */
public enum DmLibraryType {
	/** ライブラリアイテム (部品) */
	LibraryTypeItem,
	/** 用紙テンプレート */
	LibraryTypeSheetTemplate,
	/** ノートスタイル (文書テンプレート) */
	LibraryTypeNoteStyle,
}
