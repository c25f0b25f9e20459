/*
 * ORMLite entity stored in its own table; it inherits all columns and reports the sheet template
 * library type.
 */
package com.zenvitec.dm.impl.metadata.entity;

import com.j256.ormlite.table.DatabaseTable;
import com.zenvitec.dm.DmLibraryType;

/**
 * 用紙テンプレートのコンテンツ・メタ同期データ
 */
@DatabaseTable(tableName = "DmLibrarySheetTemplateSyncData")
public class DmLibrarySheetTemplateSyncData extends DmLibraryContentsSyncData {

	@Override
	public DmLibraryType getLibraryType() {
		return DmLibraryType.LibraryTypeSheetTemplate;
	}
}
