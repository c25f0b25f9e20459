/*
 * ORMLite entity stored in its own table; it inherits every column and only reports the note-style
 * library type.
 */
package com.zenvitec.dm.impl.metadata.entity;

import com.j256.ormlite.table.DatabaseTable;
import com.zenvitec.dm.DmLibraryType;

/**
 * ノートスタイル(文書テンプレート)のインデックスXML同期データ
 */
@DatabaseTable(tableName = "DmLibraryDocumentTemplateIndexXMLSyncData")
public class DmLibraryDocumentTemplateIndexXMLSyncData extends DmLibraryIndexXMLSyncData {

	@Override
	public DmLibraryType getLibraryType() {
		return DmLibraryType.LibraryTypeNoteStyle;
	}
}
