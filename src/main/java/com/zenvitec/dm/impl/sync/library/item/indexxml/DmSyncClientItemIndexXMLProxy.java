package com.zenvitec.dm.impl.sync.library.item.indexxml;

import com.zenvitec.dm.DmLibraryType;
import com.zenvitec.dm.impl.contents.DmLibraryItemContentsManager;
import com.zenvitec.dm.impl.metadata.DmLibraryItemMetaDataManager;
import com.zenvitec.dm.impl.sync.library.common.indexxml.DmSyncClientLibraryIndexXMLProxy;

/**
 * Item variant of the library index XML proxy. It binds the Item library type, the Item metadata
 * and contents managers, and the "index" contents file.
 */
public class DmSyncClientItemIndexXMLProxy extends DmSyncClientLibraryIndexXMLProxy {

	public DmSyncClientItemIndexXMLProxy() {
		super(DmLibraryType.LibraryTypeItem,
			  DmLibraryItemMetaDataManager.getInstance(),
			  "index",
			  DmLibraryItemContentsManager.getInstance());
	}
}
