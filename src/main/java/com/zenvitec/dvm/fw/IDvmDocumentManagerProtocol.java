/*
 * Declares everything a document manager offers: turning tag or folder paths into document IDs and
 * counts, importing and exporting content, editing folders and tags, trash handling, locks and
 * edit flags, opening and closing editors, and sync checks. Most mutating calls answer with a
 * DvmDocumentManagerResult, whose succeeded() is true exactly when no SdError was set, while calls
 * that create a document return a result type carrying an ID or an editor. Tag and folder paths
 * are usually List<Object>, and two copy methods take a second IDvmDocumentManagerProtocol so
 * documents can pass between managers.
 */
package com.zenvitec.dvm.fw;

import com.zenvitec.dm.DmDocumentManagerCloseMode;
import com.zenvitec.dvm.DvmDocumentSearchConditions;
import com.zenvitec.dvm.fw.bean.DvmDocumentMetaDataBean;
import com.zenvitec.dvm.fw.bean.DvmFolderBean;
import com.zenvitec.dvm.fw.bean.DvmTagBean;
import com.zenvitec.dvm.fw.result.DvmDMResultWithDocId;
import com.zenvitec.dvm.fw.result.DvmDMResultWithEditor;
import com.zenvitec.dvm.fw.result.DvmDMResultWithOfflineFlag;
import com.zenvitec.nt.NtNoteTemplateSettings;
import com.zenvitec.sd.cs.SdRequestCanceller;

import java.io.File;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.Map;

public interface IDvmDocumentManagerProtocol {

    public DvmDocumentManagerResult migration();

    public boolean isNewOpenDocument(String docID);
    public String generateDocumentId();


    public  boolean isDisplayedMultiFolders(String docID);


    public List<Object> getTagNameListForDocument( String inDocumentIDX);
    public DvmDocumentManagerResult  setTagToDocument( String inObjectID,
                                                   List<Object> inTagNamesOfPath);

    public List<Object> getAbsPathMatchTags(List<Object> inTagNamesOfPath);

    /**
     * Generics are invariant, so a List<String> of path names does not compile here; callers must
     * build a List<Object>, as for the other List<Object> path parameters.
     */
    public List<String> getDocumentIDs(List<Object> inFolderNamesOfPath,
                                       DvmDocumentSearchConditions inSearchConditions);

    public long getDocumentCount(List<Object> inTagsOfPath,
                                 DvmDocumentSearchConditions inConditions);


    /**
     * Paging overload of getDocumentIDs: it is chosen only when both numeric arguments are
     * present, and int literals such as 0 and 50 widen to long.
     */
    public List<String> getDocumentIDs(List<Object> inTagsOfPath, DvmDocumentSearchConditions searchCondi, long offset, long limit);




    public long getDocumentCountInFolder(List<Object> taggedFolderPath,
                                         List<String> inMimeTypeIdentifiers);

    public List<String> getDocumentIDsInFolder(List<Object>  taggedFolderPath,
                                               String inMimeTypeIdentifiers);


    public String getDocumentSearchData(String inDocumentID);  //index
    public DvmDocumentMetaDataBean getDocumentInfo(String inDocumentID);  //info

    public List<DvmDocumentMetaDataBean> getDocumentsInfo(List<String> inDocumentID);  //info

    public String getDocumentIconImageFile(String inDocumentID ); //image

    public boolean exportDocumentBinaryFromStorage(String inDocumentID, String exportfilepath ); //コンテンツをローカルにエクスポート
    /**
     * Neither import overload is a default method, so an implementer supplies both;
     * DvmDocumentManager names this boolean fromRemote, but position alone binds it.
     */
    public DvmDMResultWithDocId importDocumentBinaryToStorage(String filePath, String newTitle, List<Object> atFolderOfPath, boolean isCopy); //インポート　ローカルからコンテンツを持っていく
    public DvmDMResultWithDocId importDocumentBinaryToStorage(String filePath, String newTitle, List<Object> atFolderOfPath, boolean isCopy, Map<String, Object> opt); //インポート　ローカルからコンテンツを持っていく

    /// 文書名の変更
    public DvmDocumentManagerResult updateDocumentTitle(String documentIDX, String inNewTitle);


    /// フォルダのオブジェクトリストを取得する

    public List<DvmFolderBean> getSubFolderList(String parentItemsPath);

    // 全てのタグ一覧のリクエスト
    public List<DvmTagBean> getTagList();

    // 指定のタグを返す
    public DvmTagBean getTag(String tagName);

    public List<DvmTagBean> getTagsForRenameAtFolder(String absPath);

    public List<DvmTagBean> getTagsInFolder(String absPath);

    public DvmDocumentManagerResult createFolder(DvmFolderBean newFolder);

    // fileItemをsubFolderItemsのそれぞれのフォルダに登録する。
    public DvmDocumentManagerResult copyDocument(List<String> inDocumentIDX,List<Object> fromFolderTagNames, List<Object> toFolderTagNames);
    // fileItemをsubFolderItemsのそれぞれのフォルダに登録する。
    public DvmDocumentManagerResult moveDocument(List<String> inDocumentIDX,List<Object> fromFolderTagNames, List<Object> toFolderTagNames);

    public DvmDocumentManagerResult deleteDocument(String inDocugmentIDX);
    // folderのpathのみを受け取って削除しフォルダとドキュメントの関連を(全て）一括削除する
    public DvmDocumentManagerResult deleteFolder(String absPath);

    // 子フォルダを指定の順序で並び替える
    public DvmDocumentManagerResult reorderFolderIn(List<Object> subFolderItems, List<Object> withoutParentFolderItems);

    // folderItemsにsubFolderItemsのフォルダ群をコピーする
    public DvmDocumentManagerResult copyFolderFrom(List<Object> fromSubFolderItems, List<Object> toWithoutParentFolderItems , List<Object> toAllWithParent, boolean withDocuments);
    // folderItemsにsubFolderItemsのフォルダ群を移動する
    public DvmDocumentManagerResult moveFolderFrom(List<Object> fromSubFolderItems, List<Object> toWithoutParentFolderItems, List<Object> toAllWithParent, boolean withDocuments);
    public DvmDocumentManagerResult renameFolder(List<Object> folderItems, String newTitle);

    public DvmDocumentManagerResult createTag(DvmTagBean newTag);
    public DvmDocumentManagerResult reorderTag(List<Object> tagNameArray);
    public DvmDocumentManagerResult updateTag(DvmTagBean tag);

    public DvmDocumentManagerResult deleteTags(List<Object> Arrayoftagobject);


    public String getRoomId(String arg);

    public List<String> getDocumentIDsFromRoom(String roomId, String companyId);

    public boolean isInTrash(String docId);

    public DvmDocumentManagerResult deleteDocumentInTrash(String documentID);

    public boolean hasTrash();
    public boolean hasChangedContents(boolean force);
    public boolean saveDocumentThumbnailWithData( byte[] data, String docID, String contentsRevision, Date updatetime);

    public void saveDocumentBinaryFileToStorage(File sourcepath, String docID);

    public String thumbnailPathWithDocId(String docID, String contentsRevision, Date updateTime);
    public String contentsPathWithDocId(String docID);

    public String getDocumentIdFromEntityId(String entityID);




    public DvmDMResultWithEditor openEditorForQuickEdit(String documentID);

    /**
     * Only lockDocument reports an outcome; unlockDocument is void, so a failed unlock cannot be
     * seen by the caller through this signature.
     */
    public boolean lockDocument(String documentIDX);
    public void unlockDocument(String documentIDX);
    public boolean isLatestRevision(String docID,
                                    SdRequestCanceller canceller);



    public  DvmDMResultWithOfflineFlag getDocumentContents(String documentIDX, SdRequestCanceller canceller)  ;


    // 作成系

    public DvmDMResultWithEditor copyDocumentAsNew(String newTitle, ArrayList<Object> atFolderOfPath);

    /**
     * Takes ArrayList<Object>, like the copyDocumentAsNew overloads, so a caller holding a plain
     * List must copy it into an ArrayList first.
     */
    public DvmDMResultWithEditor copyDocumentFromSheetTemplate(
                                                          String sourceNoteID
                                                           ,ArrayList<Object> atFolderOfPath);




    // ひな形からコピーしてコピー先を開く処理
    public DvmDMResultWithEditor copyDocumentAsNew(String sourceDocumentID, ArrayList<Object> atFolderOfPath, IDvmDocumentManagerProtocol toDocumentManager);

    /**
     * Receives the editor itself, whose setMetaData and metaDataForKey form the key-value store
     * available to fill.
     */
    public  void doInitMetaData(IDvmDocumentEditor docObject);
    public  boolean checkUpdate();
    /**
     * Here needSyncFlag's parameter is called withoutSending and hasChangedContents' is called
     * force, while DvmDocumentManager swaps those names; since binding is positional, callers are
     * unaffected by either choice.
     */
    public  boolean needSyncFlag(boolean withoutSending);
    public  void clearNeedSyncFlag();
    public  String getChangedShareNoteInfoListInJsonString();

    /**
     * Unlike the list-based copyDocument, this form names a destination manager and returns a
     * DvmDMResultWithDocId instead of a plain result.
     */
    public DvmDMResultWithDocId copyDocument(String documentID, IDvmDocumentManagerProtocol destinationDM, List<Object> toFolderTagNames, boolean onDownload);

    public String makeDuplicatedTitleFrom(String inTitle );

    public  DvmDMResultWithDocId newNoteTemplateBasedOnNoteWithDocId(String sourceDocID
            , NtNoteTemplateSettings settings);


    /**
     * Of the three copyDocumentAsNew overloads, a literal true or false as second argument selects
     * this one, while null can only match the ArrayList forms, since a boolean cannot be null.
     */
    public  DvmDMResultWithEditor copyDocumentAsNew(String inDocumentID,  boolean isLinkedExternalApp);
    /**
     * colorNo is a boxed Integer, so null is an allowed argument, unlike an int parameter.
     */
    public  DvmDocumentManagerResult renameTag(String  nameKey1, String nameKey2, Integer colorNo);
    /**
     * Returns a String while turnOffEditFlag is void, so only turning the flag on hands a value
     * back.
     */
    public  String turnOnEditFlag(String pageIdentifier, boolean force);

    public  DvmDMResultWithEditor editCopiedDocument(String inSourceDocumentID);

    public  DvmDMResultWithEditor editDocument(String inDocumentID, boolean readOnly);

    public  void turnOffEditFlag(String pageIdentifier);
    /**
     * Single and list trash operations are separate abstract methods, so an implementer must
     * supply both; nothing makes the list form call the single one.
     */
    public DvmDocumentManagerResult moveDocumentToTrash(String documentIDs);
    public DvmDocumentManagerResult restoreDocumentFromTrash(String docid);
    public DvmDocumentManagerResult setDisplayPriorityToDocuments(List<String> sourceDocumentOfIDs, boolean displayPriority);
    public DvmDocumentManagerResult restoreDocumentsFromTrash(List<String> inDoc);
    public DvmDocumentManagerResult moveDocumentsToTrash(List<String> documentIDs);
    /**
     * Takes the same DmDocumentManagerCloseMode type as the editor's closeInMode, so the mode
     * given here can be passed on unchanged.
     */
    public DvmDocumentManagerResult closeDocument(IDvmDocumentEditor nEditor, DmDocumentManagerCloseMode closeMode);

    public boolean isThumbnailMissingForDocument(String docID, String contentsRevision);


}
