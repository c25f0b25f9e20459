/*
 * ORMLite entity stored in its own table; it inherits every column and reports the sheet template
 * library type.
 */
package com.zenvitec.dm.impl.metadata.entity;

import com.j256.ormlite.table.DatabaseTable;
import com.zenvitec.dm.DmLibraryType;

/**
 * 用紙テンプレートのインデックスXML同期データ
 */
@DatabaseTable(tableName = "DmLibrarySheetTemplateIndexXMLSyncData")
public class DmLibrarySheetTemplateIndexXMLSyncData extends DmLibraryIndexXMLSyncData {

	@Override
	public DmLibraryType getLibraryType() {
		return DmLibraryType.LibraryTypeSheetTemplate;
	}
}
