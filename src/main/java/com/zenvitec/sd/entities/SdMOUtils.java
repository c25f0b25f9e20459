/*
 * Static helpers give newly created entities their starting values and later apply changes to
 * search data, options and drive info. Each helper writes straight into the object it is handed
 * and returns nothing, so the caller keeps hold of that object before and after the call.
 */
package com.zenvitec.sd.entities;

import com.zenvitec.sd.SdUtils;

import java.util.Date;
import java.util.List;
import java.util.Map;

public class SdMOUtils
{
    /**
     * Protected, so the class can't be instantiated from outside its package except through a
     * subclass; every other member is static.
     */
    protected SdMOUtils(){
        
    }
    
    public static void initializeMOPrivateDrive(SdMOPrivateDrive moPrivateDrive, String userId) {
        // arguments
        moPrivateDrive.setUserId(userId);
        // initialize others
        moPrivateDrive.setStatus(0);
        moPrivateDrive.setMerging(false);
    }
    
    public static void initializeMODocument(Date nowDate, SdMODocument moDocument, String docId, String title, String mimeType, Integer contentsAttrinute) {
        // arguments
        moDocument.setId(docId);
        moDocument.setTitle(title);
        moDocument.setTitleUpdate(nowDate);
        // Title, tags, contents and options each get nowDate as their update time and their update
        // flag set to true, so a new document starts with all four update flags true.
        moDocument.setTitleUpdateFlag(true);
        moDocument.setTagsUpdate(nowDate);
        moDocument.setTagsUpdateFlag(true);
        moDocument.setContentsMimeType(mimeType);
        moDocument.setContentsCreate(nowDate);
        moDocument.setContentsUpdate(nowDate);
        moDocument.setContentsUpdateFlag(true);
        moDocument.setDeleteFlag(false);
        moDocument.setContentsAttribute(contentsAttrinute);
        // initialize others
        moDocument.setOptions(0);
        moDocument.setOptionsOrigin(0);
        moDocument.setOptionsUpdate(nowDate);
        moDocument.setOptionsUpdateFlag(true);

        // These three false values match options 0 under the bit mapping in setOptionsRelatedInfo,
        // so a new document starts consistent without calling it.
        moDocument.setTrashed(false);
        moDocument.setPriority(false);
        moDocument.setIsCopiedShareNote(false);
        moDocument.setLocalOptions(0);
    }
    
    public static void initializeMOTag(Date nowDate, SdMOTag moTag, String name, Integer color) {
        moTag.setName(name);
        moTag.setColor(color);
        moTag.setUpdate(nowDate);
        moTag.setUpdateFlag(true);
    }

    public static void initializeMOFolder(Date nowDate, SdMOFolder moFolder, String absPath) {
        List<String> tags = SdUtils.tagsFromPath(absPath);
        // The last path component becomes the name and the component count becomes the depth; if
        // tagsFromPath returns an empty list, tags.get(-1) throws IndexOutOfBoundsException.
        String name = tags.get(tags.size()-1);
        moFolder.setAbsPath(SdUtils.pathFromTags(tags));
        moFolder.setDepth(tags.size());
        moFolder.setName(name);
        moFolder.setChildrenOrder("");
        moFolder.setChildrenOrderUpdate(nowDate);
        moFolder.setChildrenOrderUpdateFlag(false);
        moFolder.setUpdate(nowDate);
        moFolder.setUpdateFlag(true);
        moFolder.setDeleteFlag(false);
    }

    public static void setSearchData(Date nowDate,SdMODocumentSearchData moSearchData,  int type, String xmlData) {
        moSearchData.setType(type);
        moSearchData.setData(xmlData);
        moSearchData.setLastUpdate(nowDate);
    }

    /**
     * Only the raw options value, its date and its flag change here; trashed, priority and the
     * copied share note flag keep their old values until setOptionsRelatedInfo is called.
     */
    public static void setOptions(Date nowDate, SdMODocument moDocument, int options) {
        moDocument.setOptions(options);
        moDocument.setOptionsUpdate(nowDate);
        moDocument.setOptionsUpdateFlag(true);
    }

    // option bits: 1 = trashed, 2 = priority, 4 = copied share note
    public static void setOptionsRelatedInfo(SdMODocument moDocument) {
        // For example, options 5 has bits 1 and 4 set, which gives trashed true, priority false
        // and copied share note true.
        moDocument.setTrashed(SdUtils.isOnBitFlag(moDocument.getOptions(), 1));
        moDocument.setPriority(SdUtils.isOnBitFlag(moDocument.getOptions(), 2));
        moDocument.setIsCopiedShareNote(SdUtils.isOnBitFlag(moDocument.getOptions(), 4));
    }

    public static void setDriveInfo(SdMODrive moDrive, Map<String, Object> driveInfo){
        moDrive.setName((String)driveInfo.get("name"));
        // The cast and the == 1 comparison unbox the value, so a missing isOwner key throws
        // NullPointerException and a non-Integer value throws ClassCastException; any number other
        // than 1 gives false.
        moDrive.setOwner(((Integer)driveInfo.get("isOwner") == 1)? Boolean.TRUE: Boolean.FALSE);
        // type and hidden fall back to 0 when their keys are absent, while a missing string key
        // sets its field to null.
        moDrive.setType(driveInfo.get("type") != null? (Integer)driveInfo.get("type"): 0);
        moDrive.setGroupName((String)driveInfo.get("groupName"));
        moDrive.setGroupId((String)driveInfo.get("groupId"));
        moDrive.setGroupOrder((String)driveInfo.get("groupOrder"));
        moDrive.setOrder((String)driveInfo.get("order"));
        moDrive.setHidden(driveInfo.get("hidden") != null? (Integer)driveInfo.get("hidden"): 0);
    }
    public static void initializeMODrive(SdMODrive moDrive, String driveId, String localCacheId, Map<String, Object> driveInfo) {
        // arguments
        moDrive.setId(driveId);
        moDrive.setLocalCacheId(localCacheId);
        // initialize others
        moDrive.setStatus(0);
        moDrive.setHidden(0);
        // Called last so that the map's hidden value, when present, replaces the 0 set just above;
        // when it is absent, setDriveInfo writes 0 again.
        setDriveInfo(moDrive, driveInfo);
    }
}
