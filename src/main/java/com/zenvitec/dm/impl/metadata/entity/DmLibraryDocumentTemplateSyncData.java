/*
 * ORMLite entity stored in its own table; it inherits all columns and only reports the note-style
 * library type.
 */
package com.zenvitec.dm.impl.metadata.entity;

import com.j256.ormlite.table.DatabaseTable;
import com.zenvitec.dm.DmLibraryType;

/**
 * ノートスタイル(文書テンプレート)のコンテンツ・メタ同期データ
 */
@DatabaseTable(tableName = "DmLibraryDocumentTemplateSyncData")
public class DmLibraryDocumentTemplateSyncData extends DmLibraryContentsSyncData {

	@Override
	public DmLibraryType getLibraryType() {
		return DmLibraryType.LibraryTypeNoteStyle;
	}
}
