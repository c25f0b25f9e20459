/*
 * Keeps local library items, each made of a zipped document stored as contents, a metadata record
 * that is searched and sorted by type, and a thumbnail cached from inside the zip. Per-type index
 * XML groups items into pages. Loading merges the parsed index with a metadata search, and saving
 * writes a fresh index through a temporary directory. Registration writes contents before metadata
 * and removes the contents if the metadata cannot be stored. When Config.isLibraryDm3Enabled() is
 * true, user items go through the share and drive managers instead, and migration() moves older
 * local user items there.
 */
package com.zenvitec.lb;

import com.zenvitec.Config;
import com.zenvitec.cm.Blob;
import com.zenvitec.cm.CmJson;
import com.zenvitec.cm.CmLocalIdManager;
import com.zenvitec.cm.CmLog;
import com.zenvitec.cm.CmTaskManager;
import com.zenvitec.cm.CmUtils;
import com.zenvitec.cm.TimeUtils;
import com.zenvitec.cv.CvResult;
import com.zenvitec.cv.xml.CvZippedXMLConvertUtils;
import com.zenvitec.dm.DmLibraryType;
import com.zenvitec.dm.fw.metadata.DmManagedObjectBase;
import com.zenvitec.dm.fw.metadata.DmSortCondition;
import com.zenvitec.dm.impl.contents.DmLibraryItemContentsManager;
import com.zenvitec.dm.impl.contents.DmLibraryItemThumbnailsCacheManager;
import com.zenvitec.dm.impl.metadata.DmLibraryIndexXMLSyncDataManager;
import com.zenvitec.dm.impl.metadata.DmLibraryItemMetaDataManager;
import com.zenvitec.dm.impl.metadata.DmLibraryItemSearchCondition;
import com.zenvitec.dm.impl.metadata.entity.DmLibraryItemMetaData;
import com.zenvitec.dvm.DvmDriveManager;
import com.zenvitec.dvm.DvmUtil;
import com.zenvitec.nt.NtLocale;
import com.zenvitec.nt.NtLocaleUtils;
import com.zenvitec.sd.SdDriveDocumentManager;

import java.io.File;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import okhttp3.Headers;

import org.json.JSONObject;

public class LbLibraryItemManager {
    /**
     * Entity ids under which each page type's index XML is stored as contents with
     * CONTENTS_FILE_TYPE_INDEX; libraryIndexEntityId maps page types to them.
     */
    private static final String ID_INDEX_USER		= "index_user";
    private static final String ID_INDEX_BOOKMARK	= "index_bookmark";
    private static final String ID_INDEX_SYSTEM     = "index_system";
    private static final String ID_INDEX_DOWNLOAD	= "index_download";
    
    /**
     * Values stored in the metadata "type" field; searchItems filters on them and itemTypeForDic
     * maps them back to page types.
     */
    public  static final String META_TYPE_USER		= "user";
    public  static final String META_TYPE_SYSTEM	= "system";
    public  static final String META_TYPE_DOWNLOAD  = "download";
    
    /**
     * Prefix handed to CmLocalIdManager.generateRootId when a new user item needs an entity id.
     */
    private static final String CONTENTS_TYPE_LIBRARY_ITEM	= "library_item";
    /**
     * Cache key for an item's thumbnail in DmLibraryItemThumbnailsCacheManager; it is also used by
     * deleteItem and checkThumbnail.
     */
    private static final String THUMBNAIL_FILE_NAME = "thumbnail";
    /**
     * File name given to a downloaded or asset-copied product archive inside its temporary
     * directory before it is unzipped there.
     */
    private static final String DOWNLOAD_TEMP_FILE	= "download_lb_item.product";
    
    /**
     * Contents file kinds: an index entry holds a page type's index XML, and an item entry holds
     * one item's zipped document.
     */
    private static final String CONTENTS_FILE_TYPE_INDEX = "index";
    private static final String CONTENTS_FILE_TYPE_ITEM = "item";
    
    /**
     * Created eagerly when the class loads, so getInstance never returns null and needs no
     * locking.
     */
    private static LbLibraryItemManager s_sharedInstance = new LbLibraryItemManager();

    public static LbLibraryItemManager getInstance() {
        return s_sharedInstance;
    }
    
    private LbLibraryItemManager(){
    }
    
    //
    // Page Data Array
    //
    
    private List<LbConstants.LbPageType> getPageTypes() {
        // Fixes the order of pages returned by loadPageDataArray: history, bookmark, user, system,
        // download, then store.
        List<LbConstants.LbPageType> pageTypes = new ArrayList<LbConstants.LbPageType>();
        pageTypes.add(LbConstants.LbPageType.LbPageType_HISTORY);
        pageTypes.add(LbConstants.LbPageType.LbPageType_BOOKMARK);
        pageTypes.add(LbConstants.LbPageType.LbPageType_USER);
        pageTypes.add(LbConstants.LbPageType.LbPageType_SYSTEM);
        pageTypes.add(LbConstants.LbPageType.LbPageType_DOWNLOAD);
        pageTypes.add(LbConstants.LbPageType.LbPageType_STORE);
        return pageTypes;
    }
    
    /**
     * Builds the page maps shown by the library, each holding a "type" and usually a "partsArray"
     * of item maps. History is built straight from a metadata search, and store contributes one
     * status-only map. User comes from LbShareItem when DM3 is enabled. Every other type is read
     * through loadPageDataArrayWithType, which merges its index file with the stored items.
     */
    public List<Map<String, Object>> loadPageDataArray() {
        
        List<LbConstants.LbPageType> pageTypes = this.getPageTypes();
        List<Map<String, Object>> result = new ArrayList<Map<String, Object>>();
        
        for (LbConstants.LbPageType pageType : pageTypes) {
            switch ( pageType ) {
                case LbPageType_HISTORY:
                    result.addAll(this.createHistoryPageDataArray());
                    break;

                case LbPageType_STORE:
                    result.add(this.createStoreInitPageData());
                    break;

                case LbPageType_USER: {
                    // Under DM3 the user page is a single map from the share layer, and it is
                    // added only when that layer returns one.
                    if ( Config.isLibraryDm3Enabled() ) {
                        Map<String, Object> map = LbShareItem.getInstance().createMyPageDataArray();
                        if ( null != map ) {
                            result.add(map);
                        }
                    } else {
                        result.addAll(this.loadPageDataArrayWithType(pageType));
                    }
                    break;
                }

                default:
                    result.addAll(this.loadPageDataArrayWithType(pageType));
                    break;
            }
        }
        
        return result;
    }
    
    /**
     * Returns null for history and for every type without a stored index, such as store. Callers
     * that pass null on to the contents manager rely on it tolerating a null id.
     */
    String libraryIndexEntityId(LbConstants.LbPageType pageType) {
        String indexEntityId = null;
        switch ( pageType ) {
            case LbPageType_USER:
                indexEntityId = LbLibraryItemManager.ID_INDEX_USER;
                break;
            case LbPageType_BOOKMARK:
                indexEntityId = LbLibraryItemManager.ID_INDEX_BOOKMARK;
                break;
            case LbPageType_SYSTEM:
                indexEntityId = LbLibraryItemManager.ID_INDEX_SYSTEM;
                break;
            case LbPageType_DOWNLOAD:
                indexEntityId = LbLibraryItemManager.ID_INDEX_DOWNLOAD;
                break;
            case LbPageType_HISTORY:
                break;
            default:
                break;
        }
        return indexEntityId;
    }
    
    /**
     * Reads the index for a page type when one exists, and falls back to a single empty page when
     * the index is missing or cannot be parsed. For example, an index listing A, B and C with a
     * search returning A, C and D gives A and C as stored maps. B is removed and marks the data as
     * updated, and D is appended. The caller receives maps from the search, not the raw index
     * entries.
     */
    List<Map<String, Object>> loadPageDataArrayWithType(LbConstants.LbPageType pageType) {
        String indexEntityId = libraryIndexEntityId(pageType);
        List<Map<String, Object>> indexData = null;
        DmLibraryItemContentsManager contentsManager = DmLibraryItemContentsManager.getInstance();
        
        // The file path is requested only after existsContentsData reports the index present, so a
        // missing index goes to the empty-page fallback without a parse attempt.
        if ( contentsManager.existsContentsData(indexEntityId, CONTENTS_FILE_TYPE_INDEX) ) {
            String indexFilePath = contentsManager.getContentsFilePath(indexEntityId, CONTENTS_FILE_TYPE_INDEX);
            if ( indexFilePath != null ) {
                try {
                    CmLog.debug("[MMJLbLibraryItemManager] LibraryIndex : entityId=" + indexEntityId + " filePath=" + indexFilePath);
                    indexData = LbLibraryIndexParser.parse(pageType, new File(indexFilePath));
                } catch (Exception e) {
                    CmLog.error(e, "[MMJLbLibraryItemManager] :: ERROR parseIndexData");
                    indexData = null;
                }
            }
        }
        
        if ( indexData == null ) {
            indexData = new ArrayList<Map<String, Object>>();
            indexData.add(createPageData(pageType));
        }
        
        // Replace index entries with the stored item data; entries without stored data are dropped
        List<Map<String, Object>> list = searchItems(pageType);
        // A failed or unsupported search returns null; an empty list lets the merge proceed and
        // drop every index entry.
        if ( list == null ) {
            list = new ArrayList<Map<String, Object>>();
        }
        boolean updated = false;
        for ( Map<String, Object> data : indexData ) {
            List<Map<String, Object>> dataList = (List<Map<String, Object>>) data.get("partsArray");
            // Walks backwards so that removing index i does not shift the positions still to be
            // visited.
            for ( int i = dataList.size()-1; i >= 0; i-- ) {
                String entityId = (String)dataList.get(i).get("entityId");
                Map<String, Object> meta = contentWithEntityId(entityId, list);
                if ( meta != null ) {
                    dataList.set(i, meta);
                    // Removing the matched map from the search list keeps it from being appended
                    // again below, and a second index entry with the same entityId then finds no
                    // match and is dropped.
                    list.remove(meta);
                } else {
                    dataList.remove(i);
                    updated = true;
                }
            }
        }
        
        // Stored items not listed in the index are appended
        for ( Map<String, Object> meta : list) {
            // Picks the first page whose list holds fewer than Integer.MAX_VALUE entries. A new
            // page is created only when none qualifies, so leftovers normally join the first page.
            List<Map<String, Object>> dataList = null;
            for ( Map<String, Object> data : indexData ) {
                dataList = (List<Map<String, Object>>) data.get("partsArray");
                if ( dataList.size() < Integer.MAX_VALUE ) {
                    break;
                }
                dataList = null;
            }
            if ( dataList == null ) {
                Map<String, Object> data = createPageData(pageType);
                indexData.add(data);
                dataList = (List<Map<String, Object>>) data.get("partsArray");
            }
            dataList.add(meta);
        }
        
        // Pages can be emptied only by dropped entries, so the cleanup runs only then. At least
        // one empty page is kept so the caller always gets a page of this type.
        if ( updated ) {
            for ( int i = indexData.size()-1; i >= 0; i-- ) {
                Map<String, Object> data = indexData.get(i);
                if ( ((List<Map<String, Object>>)data.get("partsArray")).size() == 0 ) {
                    indexData.remove(i);
                }
            }
            if ( indexData.size() == 0 ) {
                indexData.add(createPageData(pageType));
            }
        }
        
        return indexData;
    }
    
    /**
     * Returns the first map whose "entityId" equals the given id, or null. The entityId must be
     * non-null, because equals is called on it.
     */
    Map<String, Object> contentWithEntityId(String entityId, List<Map<String, Object>> contentArray) {
        Map<String, Object> result = null;
        for ( Map<String, Object> content : contentArray ) {
            if ( entityId.equals(content.get("entityId")) ) {
                result = content;
                break;
            }
        }
        return result;
    }

    /**
     * Queues the save on a background task and returns at once. Passing LbPageType_MAX saves the
     * user, system and download indexes together.
     */
    public void savePageDataArray(final List<Map<String, Object>> indexData) {
        CmTaskManager.getInstance().ensureRunOnBackground(new Runnable() {
            @Override
            public void run() {
                savePageDataArray(indexData, LbConstants.LbPageType.LbPageType_MAX);
            }
        }, null, null);
    }
    
    /**
     * Groups the given page maps by their "type" into user, system and download lists. Maps of any
     * other type, such as bookmark, history or store, are not saved. With LbPageType_MAX, each of
     * the three lists is written even when empty, so a type missing from indexData gets an empty
     * index.
     */
    public void savePageDataArray(List<Map<String, Object>> indexData, LbConstants.LbPageType pageType) {
        Map<LbConstants.LbPageType, List<Map<String, Object>>> temp = new HashMap<LbConstants.LbPageType, List<Map<String, Object>>>();
        temp.put(LbConstants.LbPageType.LbPageType_USER, new ArrayList<Map<String, Object>>());
        temp.put(LbConstants.LbPageType.LbPageType_SYSTEM, new ArrayList<Map<String, Object>>());
        temp.put(LbConstants.LbPageType.LbPageType_DOWNLOAD, new ArrayList<Map<String, Object>>());
        
        for ( Map<String, Object> data : indexData ) {
            List<Map<String, Object>> list = temp.get((LbConstants.LbPageType) data.get("type"));
            if ( list != null ) {
                list.add(data);
            }
        }

        for ( LbConstants.LbPageType type : temp.keySet()) {
            if ( pageType == LbConstants.LbPageType.LbPageType_MAX || pageType == type ) {
                this.savePageDataArrayExec(temp.get(type), type);
            }
        }
        return;
    }
 
    /**
     * Writes one type's index. Under DM3 the user index goes to LbShareItem. Otherwise it is
     * serialised to index.xml in a fresh temporary directory and copied into the contents store. A
     * successful user save is also queued with the index sync manager. The temporary directory is
     * deleted in every case.
     */
    boolean savePageDataArrayExec(List<Map<String, Object>> libraryData, LbConstants.LbPageType pageType) {
        CmLog.debug("[MMJLbLibraryItemManager] save PageDataArray type: " + pageType );
        
        if ( Config.isLibraryDm3Enabled() && pageType == LbConstants.LbPageType.LbPageType_USER ) {
            return LbShareItem.getInstance().saveUserIndex(libraryData);
        }

        boolean result = false;
        File tempDirectory = null;
        String contentsEntityId = libraryIndexEntityId(pageType);
        try {
            tempDirectory = createTempDirectory();
            if (tempDirectory == null) {
                return false;
            }

            File indexXmlFile = new File(tempDirectory, "index.xml");
            LbLibraryIndexParser.save(libraryData, indexXmlFile);

            result = DmLibraryItemContentsManager.getInstance().writeContentsDataFromFile(indexXmlFile, contentsEntityId, CONTENTS_FILE_TYPE_INDEX);
            CmLog.debug("[MMJLbLibraryItemManager] save PageDataArray write : " + result );
            if ( result ) {
                if ( pageType == LbConstants.LbPageType.LbPageType_USER ) {
                    DmLibraryIndexXMLSyncDataManager.getInstance().putIndexXMLSyncDataForUpdate(contentsEntityId, DmLibraryType.LibraryTypeItem);
                }
            }
        } catch (Exception e) {
            CmLog.error(e, "[MMJLbLibraryItemManager] :: ERROR save PageDataArray write type=" + pageType);
            result = false;
        } finally {
            CmUtils.deleteDirOrFile(tempDirectory);
        }
        return result;
    }
    
    /**
     * Returns a new page map with the given type and an empty mutable "partsArray" that callers
     * fill in place.
     */
    Map<String, Object> createPageData(LbConstants.LbPageType pageType) {
        List<Map<String, Object>> dataList = new ArrayList<Map<String, Object>>();
        Map<String, Object> data = new HashMap<String, Object>();
        data.put("type", pageType);
        data.put("partsArray", dataList);
        return data;
    }
    
    //
    // For User Library Item
    //
    
    public boolean registerLibraryMyItemFromFile(File partsContentsFile, Blob thumbnaiImage) {
        // Under DM3 the file is imported into the share library, otherwise it is registered
        // locally under a newly generated entity id.
        if ( Config.isLibraryDm3Enabled() ) {
            return registerLibraryMyItemFromFileV3(partsContentsFile, thumbnaiImage);
        } else {
            return registerLibraryMyItemFromFileV2(partsContentsFile);
        }
    }
    
    /**
     * Uses the caller's thumbnail when given, otherwise extracts thumbnail.jpg from the zipped
     * file. The import succeeds when LbShareUtils returns a document id.
     */
    public boolean registerLibraryMyItemFromFileV3(File partsContentsFile, Blob thumbnaiImage) {

        Blob thumbnail = ( null == thumbnaiImage ) ? getThumbnail(partsContentsFile) : thumbnaiImage;
        String documetId = LbShareUtils.importShareLibrary(partsContentsFile, thumbnail, null, "", LbShareItem.dataModelType(), LbShareItem.dataModelVer());
        return null != documetId;
    }
    
    /**
     * Local registration with default user metadata; registerLibraryItemFromFile deletes
     * partsContentsFile afterwards whether or not it succeeds.
     */
    public boolean registerLibraryMyItemFromFileV2(File partsContentsFile) {
        String entityId = CmLocalIdManager.getInstance().generateRootId(LbLibraryItemManager.CONTENTS_TYPE_LIBRARY_ITEM);
        CmLog.info("[MMJLbLibraryItemManager] register item entityId: " + entityId + " filePath: " + partsContentsFile.getPath());
        return this.registerLibraryItemFromFile(partsContentsFile, this.createLibraryMyItemMetaData(), entityId);
    }
    
    boolean registerLibraryItemFromFile(File partsContentsFile, DmLibraryItemMetaData metaData, String entityId) {
        return registerLibraryItemFromFile(partsContentsFile, metaData, entityId, false);
    }
    
    /**
     * Stores the zipped file as item contents, then stores the metadata under the same entityId.
     * If the metadata cannot be stored, the contents are deleted so no item exists without
     * metadata. The thumbnail is extracted last, and its outcome does not change the true result.
     * The finally block deletes partsContentsFile on every path, including early returns, so the
     * caller must not reuse it.
     */
    public boolean registerLibraryItemFromFile(File partsContentsFile, DmLibraryItemMetaData metaData,
                                               String entityId, boolean updateFlag) {
        boolean result = false;
        try {
            try {
                result = DmLibraryItemContentsManager.getInstance().writeContentsDataFromFile(partsContentsFile, entityId, CONTENTS_FILE_TYPE_ITEM);
            } catch (Exception e) {
                CmLog.error(e, "[MMJLbLibraryItemManager] :: ERROR register Content:");
                return false;
            }
            if ( result == false ) {
                return false;
            }

            try {
                DmLibraryItemMetaDataManager manager = DmLibraryItemMetaDataManager.getInstance();
                metaData.setEntityId(entityId);
                // On update the previous bookmark flag and use date are read from the record about
                // to be overwritten, so replacing an item keeps them.
                if ( updateFlag ) {
                    this.copyMetaData(metaData, entityId);
                }
                result = manager.putMetaData(metaData);
                if ( result == false ) {
                    cleanContent(entityId);
                    return false;
                }
            } catch (Exception e) {
                CmLog.error(e, "[MMJLbLibraryItemManager] :: ERROR register MetaData: ");
                result = false;
                cleanContent(entityId);
                return false;
            }

            this.updateThumbnail(entityId);
            
            result = true;
        } finally {
            CmUtils.deleteDirOrFile(partsContentsFile);
        }
        return result;
    }
    
    /**
     * Copies only the bookmark flag and use date from the record stored under sourceEntityId into
     * metaData. If no record exists, metaData keeps its own values.
     */
    void copyMetaData(DmLibraryItemMetaData metaData, String sourceEntityId) {
        DmLibraryItemMetaData sourceMetaData = (DmLibraryItemMetaData) DmLibraryItemMetaDataManager.getInstance().getMetaData(sourceEntityId);
        if ( sourceMetaData == null ) {
            CmLog.debug("[MMJLbLibraryItemManager] copyMetaData target item : Not Found!");
            return;
        }
        
        metaData.setBookmarked(sourceMetaData.isBookmarked());
        metaData.setUseDate(sourceMetaData.getUseDate());
    }

    /**
     * True only for the user and share page types while DM3 is enabled, which are the cases that
     * getLibraryItem and getThumbnailPath read from the drive.
     */
    public boolean isSharedDriveData(LbConstants.LbPageType pageType) {
        boolean hasShareDrive = false;

        switch( pageType ) {
            case LbPageType_USER:
            case LbPageType_SHARE:
                hasShareDrive = Config.isLibraryDm3Enabled();
                break;

            default:
                break;
        }

        return hasShareDrive;
    }

    /**
     * Reads user and share items from the drive under DM3, and every other item from local
     * contents. Any exception is caught and leaves the result null.
     */
    public File getLibraryItem(String documentId, String entityId, LbConstants.LbPageType pageType) {
        File file = null;
        try {
            switch( pageType ) {
                case LbPageType_USER:
                case LbPageType_SHARE:
                    file = Config.isLibraryDm3Enabled() ? LbShareUtils.getBody(documentId, entityId) : getLibraryItemFile(entityId);
                    break;
                default:
                    file = getLibraryItemFile(entityId);
                    break;
            }

        }
        catch( Exception e ) {}
        return file;
    }
    /**
     * Resolves thumbnails along the same split as getLibraryItem, returning null when an exception
     * is thrown.
     */
    public String getThumbnailPath(String documentId, String entityId, LbConstants.LbPageType pageType) {
        String path = null;
        try {
            switch( pageType ) {
                case LbPageType_USER:
                case LbPageType_SHARE:
                    path = Config.isLibraryDm3Enabled() ? itemThumbnailPathV3(documentId, entityId) : itemThumbnailPath(entityId);
                    break;

                default:
                    path = itemThumbnailPath(entityId);
                    break;
            }

        }
        catch( Exception e ) {}
        return path;
    }
    /**
     * Builds a File from the stored contents path without checking that it exists; existsItem
     * performs that check.
     */
    public File getLibraryItemFile(String entityId) {
        File file = null;
        try {
            String filePath = DmLibraryItemContentsManager.getInstance().getContentsFilePath(entityId, CONTENTS_FILE_TYPE_ITEM);
            CmLog.debug("[MMJLbLibraryItemManager] read content entityId: %s filePath: %s", entityId, filePath);
            file = new File(filePath);
        } catch (Exception e) {
            CmLog.error(e, "[MMJLbLibraryItemManager] :: ERROR read content filePath entityId: " + entityId);
            file = null;
        }
        return file;
    }
    
    public boolean existsItem(String entityId) {
        File file = this.getLibraryItemFile(entityId);
        if (file == null) {
            return false;
        }
        return file.exists();
    }
    
    /**
     * Returns null when no metadata exists or the read throws; the exception is logged, not
     * rethrown.
     */
    public DmLibraryItemMetaData itemMetaData(String entityId) {
        DmLibraryItemMetaData metaData = null;
        try {
            metaData = (DmLibraryItemMetaData) DmLibraryItemMetaDataManager.getInstance().getMetaData(entityId);
            CmLog.debug("[MMJLbLibraryItemManager] itemMetaData read entityId: "+entityId+": "+(metaData != null));
        } catch (Exception e) {
            CmLog.error(e, "[MMJLbLibraryItemManager] :: ERROR itemMetaData read entityId:" + entityId);
        }
        return metaData;
    }
    
    /**
     * Returns the cache path for the thumbnail key without checking whether the cache file exists.
     */
    String itemThumbnailPath(String entityId) {
        String path = null;
        try {
            path = DmLibraryItemThumbnailsCacheManager.getInstance().getCacheFilePath(entityId, THUMBNAIL_FILE_NAME);
        } catch (Exception e) {
            CmLog.error(e, "[MMJLbLibraryItemManager] :: ERROR itemThumbnailPath read entityId:" + entityId);
            path = null;
        }
        return path;
    }

    /**
     * Prefers the document's icon image and falls back to its cached thumbnail path, which may
     * also be null.
     */
    String itemThumbnailPathV3(String documentId, String entityId) {

        SdDriveDocumentManager sdDocumentManager = DvmUtil.sdDocumentManager(documentId);
        String path = sdDocumentManager.getDocumentIconImagePath(entityId);
        if ( null == path ) {
            path = sdDocumentManager.getDocumentThumbnailCachePathWithDocId(entityId);
        }
        return path;
    }
    
    /**
     * Under DM3 the id is passed to the drive document manager as a document id; otherwise the
     * local item is deleted.
     */
    public void deleteMyItem(String entityId) {
        if ( Config.isLibraryDm3Enabled() ) {
            DvmDriveManager.getInstance().getDvmDocumentManager(null).deleteDocument(entityId);
        }
        else {
            deleteItem(entityId);
        }
    }

    /**
     * Deletes metadata first and stops if that fails, which leaves contents and thumbnail in
     * place. The contents and thumbnail log lines print the metadata result, not their own.
     */
    public void deleteItem(String entityId) {
        CmLog.debug("[MMJLbLibraryItemManager] delete item entityId: "+entityId);
        try {
            boolean result = DmLibraryItemMetaDataManager.getInstance().deleteMetaData(entityId);
            CmLog.debug("[MMJLbLibraryItemManager] delete item metadata : "+result);
            if ( result == false ) {
                return;
            }

            DmLibraryItemContentsManager.getInstance().deleteContentsData(entityId, CONTENTS_FILE_TYPE_ITEM);
            CmLog.debug("[MMJLbLibraryItemManager] delete item content : "+result);
            
            DmLibraryItemThumbnailsCacheManager.getInstance().deleteCacheData(entityId, THUMBNAIL_FILE_NAME);
            CmLog.debug("[MMJLbLibraryItemManager] delete item thumbnail : "+result);
        } catch (Exception e) {
            CmLog.error(e, "[MMJLbLibraryItemManager] :: ERROR delete item entityId: "+entityId);
        }
        return;
    }
    
    /**
     * Stamps both use date and last access with the same instant; a non-null use date is what
     * places the item in the history page.
     */
    public void updateItemUseDate(String entityId) {
        CmLog.debug("[MMJLbLibraryItemManager] update lastaccess of item entityId: " + entityId);
        try {
            DmLibraryItemMetaDataManager mgr = DmLibraryItemMetaDataManager.getInstance();
            DmLibraryItemMetaData metaData = (DmLibraryItemMetaData) mgr.getMetaData(entityId);
            if (metaData == null) {
                CmLog.debug("[MMJLbLibraryItemManager] update lastaccess of item : Not Found!");
                return;
            }
            
            Date now = new Date();
            metaData.setUseDate(now);
            metaData.setLastAccess(now);
            
            boolean result = mgr.putMetaData(metaData);
            CmLog.debug("[MMJLbLibraryItemManager] update lastaccess of item : "+result);
        }
        catch (Exception e) {
            CmLog.error(e, "[MMJLbLibraryItemManager] :: ERROR update lastaccess of item entityId: "+entityId);
        }
        return;
    }
    
    /**
     * Renames the item and refreshes last access; a missing record is logged and ignored.
     */
    public void updateItemName(String entityId, String name) {
        CmLog.debug("[MMJLbLibraryItemManager] update name of item entityId: "+entityId);
        try {
            DmLibraryItemMetaDataManager mgr = DmLibraryItemMetaDataManager.getInstance();
            DmLibraryItemMetaData metaData = (DmLibraryItemMetaData) mgr.getMetaData(entityId);
            if (metaData == null) {
                CmLog.debug("[MMJLbLibraryItemManager] update name of item : Not Found!");
                return;
            }
            metaData.setName(name);
            metaData.setLastAccess(new Date());
            
            boolean result = mgr.putMetaData(metaData);
            CmLog.debug("[MMJLbLibraryItemManager] update name of item : "+result);
        }
        catch (Exception e) {
            CmLog.error(e, "[MMJLbLibraryItemManager] :: ERROR update name of item entityId: "+entityId);
        }
        return;
    }
    
    /**
     * Sets the bookmark flag and refreshes last access; the flag is what the bookmark page search
     * reads.
     */
    public void updateItemBookmarked(String entityId, boolean bookmarked) {
        CmLog.debug("[MMJLbLibraryItemManager] update bookmarked of item entityId: " + entityId);
        try {
            DmLibraryItemMetaDataManager mgr = DmLibraryItemMetaDataManager.getInstance();
            DmLibraryItemMetaData metaData = (DmLibraryItemMetaData) mgr.getMetaData(entityId);
            if (metaData == null) {
                CmLog.debug("[MMJLbLibraryItemManager] update bookmarked of item : Not Found!");
                return;
            }
            
            metaData.setBookmarked(bookmarked);
            metaData.setLastAccess(new Date());
            
            boolean result = mgr.putMetaData(metaData);
            CmLog.debug("[MMJLbLibraryItemManager] update bookmarked of item : "+result);
        }
        catch (Exception e) {
            CmLog.error(e, "[MMJLbLibraryItemManager] :: ERROR bookmarked name of item entityId: "+entityId);
        }
        return;
    }
    
    /**
     * Counts items with this product id whose trial condition is set to 0; the result is a count
     * of matching ids, not a boolean.
     */
    public int searchItemByProductId(String productId) {
        DmLibraryItemSearchCondition searchCondition = new DmLibraryItemSearchCondition();
        searchCondition.setProductId(productId);
        searchCondition.setIsTrial(0);
        
        List<String> result = DmLibraryItemMetaDataManager.getInstance().searchLibraryItemId(searchCondition, 0);
        return result.size();
    }
    
    /**
     * Returns true when no local record exists or when the part's "updateDate" is later than the
     * stored update date. It also returns true when the stored item is a trial and the new one is
     * not. For example, a stored update date of day 1 with a part dated day 2 gives true, and an
     * empty or absent date skips that test.
     */
    @SuppressWarnings("unchecked")
    public boolean needUpdate(String entityId, Map<String, Object> partDic, boolean isTrial) {
        DmLibraryItemMetaData metaData = (DmLibraryItemMetaData) DmLibraryItemMetaDataManager.getInstance().getMetaData(entityId);
        if (metaData == null) {
            CmLog.debug("[MMJLbLibraryItemManager] needUpdate check item : Not Found!");
            return true;
        }
        
        Date updateDate = null;
        String wkDateString = (String) partDic.get("updateDate");
        if ( ( wkDateString != null ) && ( wkDateString.length() > 0 ) ) {
            updateDate = TimeUtils.isoStringToDate(wkDateString);
        }
        
        if ( ( updateDate != null ) && ( updateDate.after(metaData.getUpdate()) ) ) {
            return true;
        }
        
        if ( metaData.isTrial() && ( isTrial == false ) ) {
            return true;
        }
        
        return false;
    }
    
    //
    // Inner Logic
    //
    
    List<Map<String, Object>> createHistoryPageDataArray() {
        // The history page is a single page whose parts come straight from the search, which lists
        // items by use date from newest first and returns at most 30; no index file is involved.
        List<Map<String, Object>> result = new ArrayList<Map<String, Object>>();
        
        Map<String, Object> data = createPageData(LbConstants.LbPageType.LbPageType_HISTORY);
        result.add(data);
        List<Map<String, Object>> dataList = (List<Map<String, Object>>) data.get("partsArray");
        List<Map<String, Object>> list = searchItems(LbConstants.LbPageType.LbPageType_HISTORY);
        dataList.addAll(list);
        
        return result;
    }
    
    /**
     * The store page carries no parts, only an initial status that tells the page to check server
     * availability.
     */
    Map<String, Object> createStoreInitPageData() {
        Map<String, Object> result = new HashMap<String, Object>();
        result.put("type", LbConstants.LbPageType.LbPageType_STORE);
        result.put("g_pageStatus", LbConstants.StorePageStatus.SERVER_MAINTENANCE_CHECKING);
        return result;
    }
    
    /**
     * Returns null when the index file is null or fails to parse.
     */
    private List<Map<String, Object>> getIndexData(LbConstants.LbPageType pageType) {
        File indexFile = getIndexFile(pageType);
        List<Map<String, Object>> indexData = getIndexDatafromFile(indexFile, pageType);
        return indexData;
    }
    
    private List<Map<String, Object>> getIndexDatafromFile(File file, LbConstants.LbPageType pageType) {
        List<Map<String, Object>> indexData = null;
        if ( file != null ) {
            try {
                indexData = LbLibraryIndexParser.parse(pageType, file);
            } catch (Exception e) {
                CmLog.error(e, "[MMJLbLibraryItemManager] :: ERROR parseIndexData");
                indexData = null;
            }
        }
        return indexData;
    }
    
    private File getIndexFile(LbConstants.LbPageType pageType) {
        String indexEntityId = libraryIndexEntityId(pageType);
        return DmLibraryItemContentsManager.getInstance().getContentsFile(indexEntityId, CONTENTS_FILE_TYPE_INDEX);
    }

    /**
     * Builds a metadata search per page type, always sorting by entityId ascending as the second
     * key so items with equal primary keys keep a stable order. User and system items are filtered
     * by type and sorted by create date, bookmarks by the bookmarked condition, and downloads by
     * download date. Only history passes a nonzero limit of 30. Other page types return null, and
     * any exception also yields null.
     */
    List<Map<String, Object>> searchItems(LbConstants.LbPageType pageType) {
        List<Map<String, Object>> result = null;
        
        try {
            DmSortCondition dmSortCondition = new DmSortCondition();
            dmSortCondition.setSortKey("entityId");
            dmSortCondition.setAscending(true);
            
            DmLibraryItemSearchCondition dmSearchCondition = new DmLibraryItemSearchCondition();
            int limit = 0;
            
            switch( pageType ) {
                case LbPageType_USER:
                    dmSearchCondition.setType(LbLibraryItemManager.META_TYPE_USER);
                    DmSortCondition tmp = new DmSortCondition();
                    tmp.setSortKey("create");
                    tmp.setAscending(true);
                    ArrayList<DmSortCondition> sortArray = new ArrayList<DmSortCondition>();
                    sortArray.add(tmp);
                    sortArray.add(dmSortCondition);
                    dmSearchCondition.setSort(sortArray);
                    break;
                case LbPageType_BOOKMARK:
                    // The flag values of -1 are passed to DmLibraryItemSearchCondition as they
                    // stand.
                    dmSearchCondition.setBookmarked(-1);
                    tmp = new DmSortCondition();
                    tmp.setSortKey("create");
                    tmp.setAscending(true);
                    sortArray = new ArrayList<DmSortCondition>();
                    sortArray.add(tmp);
                    sortArray.add(dmSortCondition);
                    dmSearchCondition.setSort(sortArray);
                    break;
                case LbPageType_HISTORY:
                    dmSearchCondition.setUseDateIsNotNULL(-1);
                    tmp = new DmSortCondition();
                    tmp.setSortKey("useDate");
                    tmp.setAscending(false);
                    sortArray = new ArrayList<DmSortCondition>();
                    sortArray.add(tmp);
                    sortArray.add(dmSortCondition);
                    dmSearchCondition.setSort(sortArray);
                    limit = 30;
                    break;
                case LbPageType_SYSTEM:
                    dmSearchCondition.setType(LbLibraryItemManager.META_TYPE_SYSTEM);
                    tmp = new DmSortCondition();
                    tmp.setSortKey("create");
                    tmp.setAscending(true);
                    sortArray = new ArrayList<DmSortCondition>();
                    sortArray.add(tmp);
                    sortArray.add(dmSortCondition);
                    dmSearchCondition.setSort(sortArray);

                    break;
                case LbPageType_DOWNLOAD:
                    dmSearchCondition.setType(LbLibraryItemManager.META_TYPE_DOWNLOAD);
                    tmp = new DmSortCondition();
                    tmp.setSortKey("download");
                    tmp.setAscending(true);
                    sortArray = new ArrayList<DmSortCondition>();
                    sortArray.add(tmp);
                    sortArray.add(dmSortCondition);
                    dmSearchCondition.setSort(sortArray);

                    break;

                default:
                    return null;
            }
            
            List<DmManagedObjectBase> searchResult = DmLibraryItemMetaDataManager.getInstance().searchLibraryItem(dmSearchCondition, limit, null);
            CmLog.debug("[MMJLbLibraryItemManager] searchItems type=%s result:%d", pageType, searchResult.size());
            
            result = new ArrayList<Map<String, Object>>();
            // Each stored record is turned into a part map, which may regenerate a missing
            // thumbnail as a side effect.
            for ( DmManagedObjectBase object : searchResult ) {
                Map<String, Object> partMap = createPartDic((DmLibraryItemMetaData) object);
                if ( partMap != null ) {
                    result.add(partMap);
                }
            }
        } catch (Exception e) {
            CmLog.error(e, "[MMJLbLibraryItemManager] :: ERROR searchItems");
            result = null;
        } finally {
        }
        
        return result;
    }
    
    public Map<String, Object> createPartDic(DmLibraryItemMetaData li) {
        return createPartDic(li, null);
    }
    
    /**
     * Regenerates the thumbnail from the item zip when the cache has none, then reports the cache
     * path. The map carries entityId, page type, image path and the trial flag.
     */
    public Map<String, Object> createPartDic(DmLibraryItemMetaData li, Map<String, String> dic) {
        String entityId = li.getEntityId();
        DmLibraryItemThumbnailsCacheManager cacheManager = DmLibraryItemThumbnailsCacheManager.getInstance();
        if ( cacheManager.existsCacheData(entityId, THUMBNAIL_FILE_NAME) == false )  {
            updateThumbnail(entityId);
        }
        String thumbnailPath = itemThumbnailPath(entityId);
        Map<String, Object> partDic = new HashMap<String, Object>();
        partDic.put("entityId", entityId);
        partDic.put("type", itemTypeForDic(li.getType()));
        partDic.put("imagePath", thumbnailPath);
        partDic.put("isTrial", li.isTrial());
        return partDic;
    }
    
    /**
     * Maps a stored type string to its page type, or returns null for any other string; metaType
     * must be non-null.
     */
    LbConstants.LbPageType itemTypeForDic(String metaType) {
        LbConstants.LbPageType pageType = null;
        if ( metaType.equals(META_TYPE_USER) ) {
            pageType = LbConstants.LbPageType.LbPageType_USER;
        } else if ( metaType.equals(META_TYPE_SYSTEM) ){
            pageType = LbConstants.LbPageType.LbPageType_SYSTEM;
        } else if ( metaType.equals(META_TYPE_DOWNLOAD) ){
            pageType = LbConstants.LbPageType.LbPageType_DOWNLOAD;
        }
        return pageType;
    }
    
    /**
     * Defaults for a new user item: it is created, updated and last accessed now. It is free, not
     * a trial, not bookmarked, and has no use date, so it does not appear in history until it is
     * used.
     */
    DmLibraryItemMetaData createLibraryMyItemMetaData() {
        DmLibraryItemMetaDataManager metaDataManager = DmLibraryItemMetaDataManager.getInstance();
        DmLibraryItemMetaData metaData = (DmLibraryItemMetaData) metaDataManager.newMutableDataObject();
        Date today = new Date();
        metaData.setType(META_TYPE_USER);
        metaData.setName(null);
        metaData.setCreate(today);
        metaData.setUpdate(today);
        metaData.setLastAccess(today);
        metaData.setUseDate(null);
        metaData.setBookmarked(false);
        metaData.setDownload(null);
        metaData.setProductId(null);
        metaData.setProductName(null);
        metaData.setCreatorId(null);
        metaData.setCreatorName(null);
        metaData.setIsFree(true);
        metaData.setIsTrial(false);
        return metaData;
    }
    
    /**
     * Dates come from the part's ISO strings. The update date falls back to the create date, and
     * the create date falls back to now. The title is resolved for clientLocale, and productId
     * links the item to its bundled product.
     */
    DmLibraryItemMetaData createLibrarySystemItemMetaData(Map<String, Object> jsonPartDic, String productId, String clientLocale) {
        DmLibraryItemMetaDataManager metaDataManager = DmLibraryItemMetaDataManager.getInstance();
        DmLibraryItemMetaData metaData = (DmLibraryItemMetaData) metaDataManager.newMutableDataObject();
        Date today = new Date();
        Date createDate = null;
        Date updateDate = null;
        String wkDateString = (String) jsonPartDic.get("createDate");
        if ( ( wkDateString != null ) && ( wkDateString.length() > 0 ) ) {
            createDate = TimeUtils.isoStringToDate(wkDateString);
        }
        updateDate = createDate;
        wkDateString = (String) jsonPartDic.get("updateDate");
        if ( ( wkDateString != null ) && ( wkDateString.length() > 0 ) ) {
            updateDate = TimeUtils.isoStringToDate(wkDateString);
        }
        String title = titleStringFromJsonPartDic(jsonPartDic, clientLocale);
        metaData.setType(META_TYPE_SYSTEM);
        metaData.setName(title);
        metaData.setCreate(( createDate != null ) ? createDate : today);
        metaData.setUpdate(updateDate);
        metaData.setLastAccess(today);
        metaData.setUseDate(null);
        metaData.setBookmarked(false);
        metaData.setDownload(null);
        metaData.setProductId(productId);
        metaData.setProductName(null);
        metaData.setCreatorId(null);
        metaData.setCreatorName(null);
        metaData.setIsFree(true);
        metaData.setIsTrial(false);
        return metaData;
    }

    /**
     * A plain string title is returned as is. A map title is looked up by locale, then by "*",
     * then by the English locale string, and yields null when none is present.
     */
    String titleStringFromJsonPartDic(Map<String, Object> jsonPartDic, String locale) {
        Object titleObj = jsonPartDic.get("title");
        String title = null;
        if ( ( titleObj != null ) && ( titleObj instanceof Map ) ) {
            Map<String, Object> titleDic = (Map<String, Object>) titleObj;
            Object obj = titleDic.get(locale);
            if ( obj == null ) {
                obj = titleDic.get("*");
                if ( obj == null ) {
                    obj = titleDic.get(NtLocaleUtils.localeStringFromLocale(NtLocale.en));
                }
            }
            title = (String) obj;
        } else {
            title = (String) titleObj;
        }
        return title;
    }
    
    /**
     * The title is taken from the product's "p_partsArray" entry whose entityId matches the part,
     * falling back to the part's own localized title. The product must carry "p_partsArray" and
     * "p_isFree", and the part must carry an entityId, or an exception is thrown. "p_isFree" equal
     * to "0" marks the item as paid, and any other value marks it as free. The download date is
     * set to now, which is the download page's sort key.
     */
    @SuppressWarnings("unchecked")
    public DmLibraryItemMetaData createLibraryDownloadItemMetaData(Map<String, Object> jsonPartDic, Map<String, Object> jsonProductDic,
                                                                   boolean isTrial, String clientLocale) {
        DmLibraryItemMetaDataManager metaDataManager = DmLibraryItemMetaDataManager.getInstance();
        DmLibraryItemMetaData metaData = (DmLibraryItemMetaData) metaDataManager.newMutableDataObject();
        Date today = new Date();
        Date createDate = null;
        Date updateDate = null;
        String wkDateString = (String) jsonPartDic.get("createDate");
        if ( ( wkDateString != null ) && ( wkDateString.length() > 0 ) ) {
            createDate = TimeUtils.isoStringToDate(wkDateString);
        }
        updateDate = createDate;
        wkDateString = (String) jsonPartDic.get("updateDate");
        if ( ( wkDateString != null ) && ( wkDateString.length() > 0 ) ) {
            updateDate = TimeUtils.isoStringToDate(wkDateString);
        }
        String title = null;
        String entityId = (String) jsonPartDic.get("entityId");
        List<Map<String, Object>> jsonPartDicArray = (List<Map<String, Object>>) jsonProductDic.get("p_partsArray");
        for ( Map<String, Object> data : jsonPartDicArray ) {
            String wkId = (String) data.get("entityId");
            if ( entityId.equals(wkId) ) {
                title = (String) data.get("title");
                break;
            }
        }
        if ( title == null ) {
            title = titleStringFromJsonPartDic(jsonPartDic, clientLocale);
        }
        metaData.setType(META_TYPE_DOWNLOAD);
        metaData.setName(title);
        metaData.setCreate(( createDate != null ) ? createDate : today);
        metaData.setUpdate(updateDate);
        metaData.setLastAccess(today);
        metaData.setUseDate(null);
        metaData.setBookmarked(false);
        metaData.setDownload(today);
        metaData.setProductId((String)jsonProductDic.get("p_id"));
        metaData.setProductName((String)jsonProductDic.get("p_title"));
        metaData.setCreatorId((String)jsonProductDic.get("p_creatorID"));
        metaData.setCreatorName((String)jsonProductDic.get("p_creatorName"));
        metaData.setIsFree(!((String)jsonProductDic.get("p_isFree")).equals("0"));
        metaData.setIsTrial(isTrial);
        return metaData;
    }
    
    /**
     * Removes only the item contents; metadata and thumbnail are untouched, which matches the
     * state left when metadata registration fails.
     */
    void cleanContent(String entityId) {
        try {
            DmLibraryItemContentsManager.getInstance().deleteContentsData(entityId, CONTENTS_FILE_TYPE_ITEM);
            CmLog.debug("[MMJLbLibraryItemManager] cleanContent entityId:" + entityId);
        } catch (Exception e) {
            CmLog.error(e, "[MMJLbLibraryItemManager] :: ERROR cleanContent entityId:" + entityId);
        }
    }
    
    /**
     * createTempFile reserves a unique name in the app's temporary data directory. That file is
     * deleted and a directory is made at the same path. The method is synchronized so two callers
     * in this class do not race between the delete and the mkdir. It returns null if any step
     * fails.
     */
    private static synchronized File createTempDirectory() {
        try {
            File temporaryDirectory = File.createTempFile("lbItem", "",
                    CmUtils.getTemporaryDataDirectory());
            try {
                CmUtils.deleteDirOrFile(temporaryDirectory);
            } catch (Exception e) {
            }
            if (temporaryDirectory.mkdir() == false) {
                CmLog.warn("cannot create temporary directory.");
                temporaryDirectory = null;
            }
            return temporaryDirectory;
        } catch (Exception e) {
            CmLog.warn("failed to create temporary directory. : "+e.toString());
        }
        return null;
    }
    
    /**
     * The keys are entity ids and the values are hashes. A thumbnail is rebuilt when its hash is
     * null or empty or when the cache lacks it.
     */
    void checkThumbnail(Map<String, String> dic) {
        
        DmLibraryItemThumbnailsCacheManager cacheManager = DmLibraryItemThumbnailsCacheManager.getInstance();
        
        for ( String key : dic.keySet() ) {
            String hash = dic.get(key);
            if ( ( hash == null ) || ( hash.length() == 0 ) ||
                 ( cacheManager.existsCacheData(key, THUMBNAIL_FILE_NAME) == false ) ) {
                updateThumbnail(key);
            }
        }
    }
    
    /**
     * Unzips the item contents into a temporary directory and caches its thumbnail.jpg. It returns
     * false when the contents path, temporary directory, unzip or thumbnail is missing, and the
     * directory is always deleted afterwards.
     */
    boolean updateThumbnail(String entityId) {
        boolean result = false;
        
        File contentsFile = getLibraryItemFile(entityId);
        if ( contentsFile == null ) {
            return false;
        }
        File tempDirectory = null;
        try {
            tempDirectory = createTempDirectory();
            if(tempDirectory != null) {
                CvResult.Import rs = CvZippedXMLConvertUtils.uncompressDocument(contentsFile, tempDirectory, null);
                if (CvResult.Import.Success == rs) {
                    if ( new File(tempDirectory, "thumbnail.jpg").exists() ) {
                        result = updateThumbnail(entityId, new File(tempDirectory, "thumbnail.jpg"));
                    } else {
                        CmLog.warn("[MMJLbLibraryItemManager]thumbnail file not found in zip. entityId:" + entityId);
                    }
                }
            }
        } finally {
            CmUtils.deleteDirOrFile(tempDirectory);
        }
        return result;
    }
    
    /**
     * Copies the file into the thumbnail cache under the item's key; a thrown exception gives
     * false.
     */
    boolean updateThumbnail(String entityId, File file) {
        boolean result = false;
        try {
            try {
                result = DmLibraryItemThumbnailsCacheManager.getInstance().writeCacheDataFromFile(file, entityId, THUMBNAIL_FILE_NAME);
            } catch (Exception e) {
                CmLog.error(e, "[MMJLbLibraryItemManager] :: ERROR register Thumbnail:");
                return false;
            }
        } finally {
        }
        return result;
    }
    
    /**
     * Writes raw image bytes into the thumbnail cache under the item's key; a thrown exception
     * gives false.
     */
    boolean updateThumbnail(String entityId, byte[] data) {
        boolean result = false;
        try {
            try {
                result = DmLibraryItemThumbnailsCacheManager.getInstance().writeCacheDataFromData(data, entityId, THUMBNAIL_FILE_NAME);
            } catch (Exception e) {
                CmLog.error(e, "[MMJLbLibraryItemManager] :: ERROR register Thumbnail:");
                return false;
            }
        } finally {
        }
        return result;
    }
    
    /**
     * Same unzip path as updateThumbnail but returns the image bytes as a Blob instead of caching
     * them, so it also works for a file not yet registered; null when no thumbnail is found.
     */
    Blob getThumbnail(File contentsFile) {
        Blob result = null;

        File tempDirectory = null;
        try {
            tempDirectory = createTempDirectory();
            if(tempDirectory != null) {
                CvResult.Import rs = CvZippedXMLConvertUtils.uncompressDocument(contentsFile, tempDirectory, null);
                if (CvResult.Import.Success == rs) {
                    if ( new File(tempDirectory, "thumbnail.jpg").exists() ) {
                        File thumbnailFile = new File(tempDirectory, "thumbnail.jpg");
                        result = new Blob(CmUtils.loadFileInBuffer(thumbnailFile), null);
                    } else {
                        CmLog.warn("[MMJLbLibraryItemManager]thumbnail file not found in zip.");
                    }
                }
            }
        } finally {
            CmUtils.deleteDirOrFile(tempDirectory);
        }
        return result;
    }
    
    //
    // For System Library Item
    //
    
    private static final String[] SYSTEMITEM_FILE_NAME = {
        "init/library/com.zenvitec.classroom.item.system001.product",
    };
    
    /**
     * Product archives bundled as assets that setupSystemItem unpacks and registers as system
     * items.
     */
    private static final int SYSTEMITEM_FILE_MAX = SYSTEMITEM_FILE_NAME.length;
    
    /**
     * When upDate is true, all existing system items are deleted before re-registering. Each
     * bundled product's "p_parts" entry names an entityId and a partFile inside the unpacked
     * archive. A failing part sets the result to false, but the remaining parts and products are
     * still processed. Each product's temporary directory is deleted once its parts are done.
     */
    public boolean setupSystemItem(boolean upDate) {
        if (upDate) {
            cleanupSystemItem();
        }
        
        boolean result = true;
        String clientLocale = NtLocaleUtils.localeStringFromLocale(NtLocaleUtils.getCurrentLocale());

        for (int idx = 0; idx < SYSTEMITEM_FILE_MAX; idx++) {
            Map<String, Object> wrk = parseSystemItem(SYSTEMITEM_FILE_NAME[idx]);
            if (wrk == null) {
                result = false;
            }
            else {
                Map<String, Object> jsonDic = (Map<String, Object>) wrk.get("jsonDic");
                File tempDirectory = (File) wrk.get("tempDir");
                try {
                    String productId = (String) jsonDic.get("p_id");
                    List<Map<String, Object>> jsonPartDicArray = (List<Map<String, Object>>) jsonDic.get("p_parts");
                    for (Map<String, Object> jsonPartDic : jsonPartDicArray) {
                        String entityId = (String) jsonPartDic.get("entityId");
                        File file = new File(tempDirectory, (String)jsonPartDic.get("partFile"));
                        DmLibraryItemMetaData metaData = createLibrarySystemItemMetaData(jsonPartDic, productId, clientLocale);
                        // updateFlag is false, so bookmark and use date from an earlier
                        // registration of the same id are not carried over.
                        boolean ret = registerLibraryItemFromFile(file, metaData, entityId, false);
                        if (ret == false) {
                            result = false;
                            CmLog.warn("[MMJLbLibyraryItemManager] item regist FAILED! entityId="+entityId);
                        }
                    }
                }
                finally {
                    CmUtils.deleteDirOrFile(tempDirectory);
                }
            }
        }
        
        return result;
    }
    
    /**
     * Copies the asset into a temporary directory, unzips it there and parses index.dat as JSON.
     * On success, returns "jsonDic" and "tempDir", and the caller must delete tempDir once the
     * part files are registered. Any failed step returns null.
     */
    Map<String, Object> parseSystemItem(String filePath) {
        File tempDirectory = createTempDirectory();
        if (tempDirectory == null) {
            return null;
        }
        File downloadTemp = new File(tempDirectory, DOWNLOAD_TEMP_FILE);
        boolean result = CmUtils.copyFileFromAsset(filePath, downloadTemp);
        if (result == false) {
            CmLog.error("[MMJLbLibraryItemManager] archive copy error!");
            return null;
        }
        CvResult.Import rs = CvZippedXMLConvertUtils.uncompressDocumentNoCkeckAsync(downloadTemp, tempDirectory, null);
        if (CvResult.Import.Success != rs) {
            return null;
        }
        
        if (new File(tempDirectory, "index.dat").exists() == false) {
            CmLog.warn("[MMJLbLibraryItemManager] index file not found in zip.");
            return null;
        }
        
        try {
            String jsonString = CmUtils.readStringFromFile(new File(tempDirectory, "index.dat"));
            JSONObject jo = new JSONObject(jsonString);
            Map<String, Object> jsonDic = CmJson.createMapFromJson(jo);
            Map<String, Object> result2 = new HashMap<String, Object>();
            result2.put("jsonDic", jsonDic);
            result2.put("tempDir", tempDirectory);
            return result2;
        } catch (Exception e) {
            CmLog.error(e, "[MMJLbLibraryItemManager] product index file dos'nt read...");
        }
        return null;
    }
    
    /**
     * Always returns a map, unless no temporary directory can be made, and the map holds "tempDir"
     * for the caller to delete. "jsonDic" is added when the archive was fetched, unzipped and its
     * index.dat parsed, and "errorMessage" is added when the download or login reports one.
     */
    @SuppressWarnings("unchecked")
    public Map<String, Object> downloadProduct(String productId, String productURL, LbDownloadUtil.ILbDownloadUtilProgress progressDialog) {
        File tempDirectory = createTempDirectory();
        if (tempDirectory == null) {
            return null;
        }
        File tempFilePath = CmUtils.safeCreateFile(tempDirectory, DOWNLOAD_TEMP_FILE, CmUtils.CreationOption.REMOVE_EXISTING);
        CmLog.debug("[LbLibraryItemManager] download temp file path : "+tempFilePath.getPath());
        
        Map<String, Object> result = new HashMap<String, Object>();
        result.put("tempDir", tempDirectory);
        
        return downloadProductInner(result, tempFilePath, productId, productURL, progressDialog);
    }
    
    /**
     * A JSON response instead of an archive is treated as a server status and handed to
     * retryLogin. Otherwise the progress bar is switched to indeterminate on the UI thread while
     * the archive is unzipped into tempDir. The "jsonDic" key is set only after index.dat parses.
     */
    @SuppressWarnings("unchecked")
    protected Map<String, Object> downloadProductInner(Map<String, Object> result, File tempFilePath, String productId, String productURL, final LbDownloadUtil.ILbDownloadUtilProgress progressDialog) {
        Map<String, Object> wrk = LbDownloadUtil.downloadWithProgressDialog(productURL, tempFilePath, progressDialog);
        if (wrk == null) {
            return result;
        }
        else if ((Boolean)wrk.get("error")) {
            String errorMessage = (String) wrk.get("errorMessage");
            if (errorMessage != null) {
                result.put("errorMessage", errorMessage);
            }
            return result;
        }
        
        byte[] contents = (byte[]) wrk.get("contents");
        Headers headers = (Headers) wrk.get("headers");
        boolean jsonFlag = LbDownloadUtil.checkContentType(headers, "application/json");
        if (jsonFlag) {
            return retryLogin(result, tempFilePath, contents, productId, productURL, progressDialog);
        }
        
        CmTaskManager.getInstance().safeRunOnUIThread(new Runnable() {
            @Override
            public void run() {
                progressDialog.setProgressBarIndeterminate(true);
            }
        });
        
        File tempDirectory = (File) result.get("tempDir");
        CvResult.Import rs = CvZippedXMLConvertUtils.uncompressDocumentNoCkeckAsync(tempFilePath, tempDirectory, null);
        if (CvResult.Import.Success != rs) {
            return result;
        }
        
        if (new File(tempDirectory, "index.dat").exists() == false) {
            CmLog.warn("[LbLibraryItemManager] product index file not found in zip. productId:"+productId);
            return result;
        }
        
        try {
            String jsonString = CmUtils.readStringFromFile(new File(tempDirectory, "index.dat"));
            JSONObject jo = new JSONObject(jsonString);
            Map<String, Object> jsonDic = CmJson.createMapFromJson(jo);
            result.put("jsonDic", jsonDic);
        } catch (Exception e) {
            CmLog.error(e, "[LbLibraryItemManager] product index file dos'nt read...");
        }
        return result;
    }
    
    /**
     * A first response with "result" 1 triggers LbDownloadUtil.login. A login response with
     * "result" 0 repeats the download through downloadProductInner, and that download can reach
     * this method again if the server keeps answering with JSON. Other outcomes copy the first
     * response's "message" into "errorMessage". Parse failures put the exception message there
     * instead.
     */
    @SuppressWarnings("unchecked")
    protected Map<String, Object> retryLogin(Map<String, Object> result, File tempFilePath, byte[] contents,
                                             String productId, String productURL, LbDownloadUtil.ILbDownloadUtilProgress progressDialog) {
        Map<String, Object> wrk = null;
        try {
            String temp = new String(contents, "UTF-8");
            JSONObject jo = new JSONObject(temp);
            Map<String, Object> resultDic = CmJson.createMapFromJson(jo);
            CmLog.debug("[LbLibraryItemManager] downloadProduct responce==================================");
            CmLog.debug(temp);
            CmLog.debug("=================================================================================");
            String resultStr = (String)resultDic.get("result");
            if (resultStr != null && Integer.parseInt(resultStr) == 1) {
                wrk = LbDownloadUtil.login();
                if (wrk == null) {
                    return result;
                }
                if ((Boolean)wrk.get("error")) {
                    String errorMessage = (String) wrk.get("errorMessage");
                    if (errorMessage != null) {
                        result.put("errorMessage", errorMessage);
                    }
                    return result;
                }
                contents = (byte[]) wrk.get("contents");
                temp = new String(contents, "UTF-8");
                jo = new JSONObject(temp);
                Map<String, Object> retryResultDic = CmJson.createMapFromJson(jo);
                CmLog.debug("[LbLibraryItemManager] Retry login responce =====================================");
                CmLog.debug(temp);
                CmLog.debug("=================================================================================");
                resultStr = (String)retryResultDic.get("result");
                if (resultStr != null && Integer.parseInt(resultStr) == 0) {
                    return downloadProductInner(result, tempFilePath, productId, productURL, progressDialog);
                }
                String retryLoginMessage = (String) resultDic.get("message");
                if (retryLoginMessage != null) {
                    result.put("errorMessage", retryLoginMessage);
                }
            }
            else {
                String retryLoginMessage = (String) resultDic.get("message");
                if (retryLoginMessage != null) {
                    result.put("errorMessage", retryLoginMessage);
                }
            }
        } catch (Exception e) {
            CmLog.error(e, "[LbLibraryItemManager] downloadProduct parse FAILED!!");
            result.put("errorMessage", e.getMessage());
        }
        return result;
    }

    /**
     * Searches all ids of the given metadata type and deletes each through deleteItem, so an item
     * whose metadata deletion fails keeps its contents.
     */
    private void _cleanupItemByType(String type) {
        DmLibraryItemSearchCondition metaDataSearchCond = new DmLibraryItemSearchCondition();
        metaDataSearchCond.setType(type);
        List<String> list_entityID = DmLibraryItemMetaDataManager.getInstance()
                                        .searchLibraryItemId(metaDataSearchCond, 0);
        CmLog.debug("[LbLibraryItemManager] cleanupItemByType : " + type + " count:"+list_entityID.size());
        
        for (String entityID : list_entityID) {
            deleteItem(entityID);
        }
    }
    
    public void cleanupSystemItem() {
        _cleanupItemByType(META_TYPE_SYSTEM);
    }

    public void cleanupDownloadItem() {
        _cleanupItemByType(META_TYPE_DOWNLOAD);
    }
    
    /**
     * Deletes every local user item, then the user index, so the next load of the user page finds
     * neither.
     */
    public void handleItemsForLogout() {
        handleUserItemsForLogout();
        handleItemIndexesForLogout();
    }

    /**
     * Removes only locally stored user items; system and download items survive logout.
     */
    private void handleUserItemsForLogout() {
        DmLibraryItemSearchCondition dmSearchCondition = new DmLibraryItemSearchCondition();
        dmSearchCondition.setType(LbLibraryItemManager.META_TYPE_USER);
        ArrayList<String> indexDataArray = DmLibraryItemMetaDataManager.getInstance().searchLibraryItemId(
            dmSearchCondition,
            0);
        
        if ( indexDataArray != null && indexDataArray.size() > 0 ) {
            CmLog.debug("[LbLibraryItemManager] handleItemsForLogout : " + indexDataArray.size() + " user item(s)");
            
            for ( String entityId : indexDataArray ) {
                deleteItem(entityId);
            }
        }
    }

    /**
     * Failures here are logged at debug level and not reported to the caller.
     */
    private void handleItemIndexesForLogout() {
        try {
            String indexEntityId = libraryIndexEntityId(LbConstants.LbPageType.LbPageType_USER);
            DmLibraryItemContentsManager.getInstance().deleteContentsData(indexEntityId, CONTENTS_FILE_TYPE_INDEX);
        } catch (Exception e) {
            CmLog.debug("[LbLibraryItemManager] handleItemIndexesForLogout : Error in cleaning index files");
        }
    }

    /**
     * Runs only under DM3; otherwise it returns null. Each local user item with stored contents is
     * given a drive document, reusing an id already recorded for the entity or importing the zip
     * with its title, create and update dates. The collected document ids are returned. When at
     * least one exists and no share index document is found, a new share index is built from those
     * parts.
     */
    public List<String> migration() {
        if ( !Config.isLibraryDm3Enabled() ) {
            return null;
        }

        DmLibraryItemMetaDataManager metaDataManager = DmLibraryItemMetaDataManager.getInstance();

        List<String> list = new ArrayList<String>();
        for ( Map<String, Object> dic : loadPageDataArrayWithType(LbConstants.LbPageType.LbPageType_USER) ) {
            List<Map<String, Object>> partsArray = (List<Map<String,Object>>)dic.get("partsArray");
            if ( null == partsArray || 0 == partsArray.size() ) {
                continue;
            }
            for ( Map<String, Object> parts : partsArray ) {
                String entityId = (String)parts.get("entityId");
                String title = (String)parts.get("title");
                if ( null == entityId ) {
                    continue;
                }
                File file = getLibraryItemFile(entityId);
                if ( null == file ) {
                    continue;
                }
                String documentId = LbPartsUtils.getDocumentIdFromEntityId(entityId);
                if ( null == documentId ) {
                    // Reads the local metadata for the name and dates, which is expected to exist
                    // for an item listed on the user page.
                    DmLibraryItemMetaData metaData = (DmLibraryItemMetaData)metaDataManager.getMetaData(entityId);
                    HashMap<String, Object> zipMap = new HashMap<String, Object>();
                    zipMap.put("entityId", entityId);
                    zipMap.put("create", metaData.getCreate());
                    zipMap.put("update", metaData.getUpdate());
                    documentId = LbShareUtils.importShareLibrary(file, getThumbnail(file), null, ( null != title ) ? title : metaData.getName(), LbShareItem.dataModelType(), LbShareItem.dataModelVer(), true, zipMap);
                }

                if ( null != documentId ) {
                    list.add(documentId);
                }
            }
        }
        // The share index is created only when none exists, so an existing index is left as it is.
        if ( 0 < list.size() ) {
            String indexDocumentId = LbShareUtils.getShareLibraryDocumentId(null, LbShareItem.indexMimeType());
            if ( null == indexDocumentId ) {
                LbShareItem share = LbShareItem.getInstance();
                List<Map<String, Object>> shareParts = share.getShareParts(null, list);
                share.saveIndexWithPartsArray(null, shareParts);
            }
        }
        return list;
    }
}
