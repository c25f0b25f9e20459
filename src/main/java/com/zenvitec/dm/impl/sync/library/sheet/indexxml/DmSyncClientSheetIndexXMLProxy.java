package com.zenvitec.dm.impl.sync.library.sheet.indexxml;

import com.zenvitec.dm.DmLibraryType;
import com.zenvitec.dm.impl.contents.DmLibrarySheetTemplateContentsManager;
import com.zenvitec.dm.impl.metadata.DmLibrarySheetTemplateMetaDataManager;
import com.zenvitec.dm.impl.sync.library.common.indexxml.DmSyncClientLibraryIndexXMLProxy;

/**
 * Sheet template variant of the library index XML proxy. It binds the sheet template library
 * type, its metadata and contents managers, and the "index" contents file.
 */
public class DmSyncClientSheetIndexXMLProxy extends DmSyncClientLibraryIndexXMLProxy {

	public DmSyncClientSheetIndexXMLProxy() {
		super(DmLibraryType.LibraryTypeSheetTemplate,
			  DmLibrarySheetTemplateMetaDataManager.getInstance(),
			  "index",
			  DmLibrarySheetTemplateContentsManager.getInstance());
	}
}
