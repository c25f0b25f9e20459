/*
 * ORMLite entity in its own table; it inherits every column and only reports the item library
 * type.
 */
package com.zenvitec.dm.impl.metadata.entity;

import com.j256.ormlite.table.DatabaseTable;
import com.zenvitec.dm.DmLibraryType;

/**
 * ライブラリアイテムのインデックスXML同期データ
 */
@DatabaseTable(tableName = "DmLibraryItemIndexXMLSyncData")
public class DmLibraryItemIndexXMLSyncData extends DmLibraryIndexXMLSyncData {

	@Override
	public DmLibraryType getLibraryType() {
		return DmLibraryType.LibraryTypeItem;
	}
}
