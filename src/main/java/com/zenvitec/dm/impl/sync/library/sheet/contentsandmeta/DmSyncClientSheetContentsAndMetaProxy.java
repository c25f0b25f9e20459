/*
 * Adapts the shared library contents-and-meta proxy to sheet templates. The constructor binds the
 * sheet-template library type, metadata manager, the "sheettemplate" string and contents manager.
 * Each override reads or builds metadata through metaDataManager and casts it to
 * DmLibrarySheetTemplateMetaData, so every bean handled here must be of that type.
 */
package com.zenvitec.dm.impl.sync.library.sheet.contentsandmeta;

import com.zenvitec.dm.DmLibraryType;
import com.zenvitec.dm.fw.metadata.DmManagedObjectBase;
import com.zenvitec.dm.impl.contents.DmLibrarySheetTemplateContentsManager;
import com.zenvitec.dm.impl.metadata.DmLibrarySheetTemplateMetaDataManager;
import com.zenvitec.dm.impl.metadata.entity.DmLibrarySheetTemplateMetaData;
import com.zenvitec.dm.impl.sync.library.common.contentsandmeta.DmSyncClientLibraryContentsAndMetaProxy;

import java.util.HashMap;

/**
 * クライアント上のシートテンプレートのコンテンツと情報取得・設定する為のユーティリティ
 */
public class DmSyncClientSheetContentsAndMetaProxy extends DmSyncClientLibraryContentsAndMetaProxy {

	public DmSyncClientSheetContentsAndMetaProxy() {

		super(DmLibraryType.LibraryTypeSheetTemplate, DmLibrarySheetTemplateMetaDataManager.getInstance(), "sheettemplate", DmLibrarySheetTemplateContentsManager.getInstance());

	}

	@Override
	public boolean isTrialClientContents(String client_id) {

		// Looks up the sheet-template metadata stored under this client id.
		DmLibrarySheetTemplateMetaData metaData = (DmLibrarySheetTemplateMetaData)metaDataManager.getMetaData(client_id);

		// An id with no stored metadata is reported as not trial instead of failing.
		if (metaData == null)
			return false;

		return metaData.isTrial();
	}

    @Override
    public HashMap<String, Object> getClientMetaDictionaryForJson( String libId ){

    	// Returns null rather than an empty map when no metadata exists for libId, so callers must
    	// check for null.
    	DmLibrarySheetTemplateMetaData metaData = (DmLibrarySheetTemplateMetaData)metaDataManager.getMetaData(libId);
		if (metaData == null)
			return null;


        return metaData.dictionaryForSync();
    }
    @Override
    public DmManagedObjectBase newMutableObject(String client_id ) {
    	// The new bean gets the client id as its entity id, tying the fresh object to the entry it
    	// will describe.
    	DmLibrarySheetTemplateMetaData metaData = (DmLibrarySheetTemplateMetaData)metaDataManager.newMutableDataObject();
	    metaData.setEntityId(client_id);
    	return metaData;
    }

	@Override
	public DmManagedObjectBase putJsonDictionaryForMetaData(HashMap<String, Object>metadata, DmManagedObjectBase current_meta_bean) {
    	// The cast throws ClassCastException if the bean was not created as sheet-template
    	// metadata.
    	DmLibrarySheetTemplateMetaData bean = (DmLibrarySheetTemplateMetaData)current_meta_bean;
    	// The sync values are written into the given bean in place, and that same bean is
    	// returned.
    	bean.setValuesForSync(metadata);
    	return bean;
    }
}
