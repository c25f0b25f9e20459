/*
 * ORMLite entity in its own table; it inherits all columns and reports the item library type.
 */
package com.zenvitec.dm.impl.metadata.entity;

import com.j256.ormlite.table.DatabaseTable;
import com.zenvitec.dm.DmLibraryType;

/**
 * ライブラリアイテムのコンテンツ・メタ同期データ
 */
@DatabaseTable(tableName = "DmLibraryItemSyncData")
public class DmLibraryItemSyncData extends DmLibraryContentsSyncData {

	@Override
	public DmLibraryType getLibraryType() {
		return DmLibraryType.LibraryTypeItem;
	}
}
