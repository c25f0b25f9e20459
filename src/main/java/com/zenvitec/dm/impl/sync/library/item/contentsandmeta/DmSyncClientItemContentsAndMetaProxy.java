/*
 * Binds the generic library contents-and-meta proxy to items. It passes the item library type, the
 * item metadata manager, the "item" label and the item contents manager to the base constructor.
 * Each override casts the shared metadata objects to DmLibraryItemMetaData to read trial status,
 * export a sync dictionary, create a new object or apply sync values.
 */
package com.zenvitec.dm.impl.sync.library.item.contentsandmeta;

import com.zenvitec.dm.DmLibraryType;
import com.zenvitec.dm.fw.metadata.DmManagedObjectBase;
import com.zenvitec.dm.impl.contents.DmLibraryItemContentsManager;
import com.zenvitec.dm.impl.metadata.DmLibraryItemMetaDataManager;
import com.zenvitec.dm.impl.metadata.entity.DmLibraryItemMetaData;
import com.zenvitec.dm.impl.sync.library.common.contentsandmeta.DmSyncClientLibraryContentsAndMetaProxy;

import java.util.HashMap;

public class DmSyncClientItemContentsAndMetaProxy extends DmSyncClientLibraryContentsAndMetaProxy {
    
    public DmSyncClientItemContentsAndMetaProxy() {

        super(DmLibraryType.LibraryTypeItem,
              DmLibraryItemMetaDataManager.getInstance(),
              "item",
              DmLibraryItemContentsManager.getInstance());
    }
    
    @Override
    public boolean isTrialClientContents(String clientId) {
        
        // An unknown client id counts as not trial instead of raising an error.
        DmLibraryItemMetaData metaData = (DmLibraryItemMetaData)metaDataManager.getMetaData(clientId);
        if(metaData==null){
            return false;
        }else{
            return metaData.isTrial();
        }
    }

    @Override
    public HashMap<String, Object> getClientMetaDictionaryForJson(String clientKeyId) {
        
        // Returns null for an unknown id, so callers must handle a missing dictionary.
        DmLibraryItemMetaData metaData = (DmLibraryItemMetaData)metaDataManager.getMetaData(clientKeyId);
        if(metaData==null){
            return null;
        }else{
            return metaData.dictionaryForSync();
        }
    }

    @Override
    public DmManagedObjectBase newMutableObject(String clientId) {
        
        // The new mutable object is tagged with the given client id as its entity id before it is
        // returned.
        DmLibraryItemMetaData result = (DmLibraryItemMetaData)metaDataManager.newMutableDataObject();
        result.setEntityId(clientId);
        return result;
    }
    
    @Override
    public DmManagedObjectBase putJsonDictionaryForMetaData(HashMap<String, Object> props, DmManagedObjectBase metaData) {
        
        DmLibraryItemMetaData itemObject = (DmLibraryItemMetaData)metaData;
        // Updates the passed object in place and returns that same object. An object that is not
        // an item fails the cast with ClassCastException.
        itemObject.setValuesForSync(props);
        return itemObject;
    }

}
